package com.calvavex.aajizhang.wheelview;

/**
 * 监听类wheelview滚轮改变的监听器
 */
public interface OnWheelChangedListener {
	/**
	 * 调用改变方法，当轮选器改变后调用
	 * @param wheel 改变了的轮选器
	 * @param oldValue 老数值
	 * @param newValue 新数值
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
