package com.calvavex.aajizhang.wheelview;

/**
 * 监听类wheelview被移动的监听器
 */
public interface OnWheelScrollListener {
	/**
	 * 滚轮开始滚动的方法
	 * @param wheel 开始滚动的轮选器
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * 滚轮滚动完成的方法
	 * @param wheel 完成滚动的轮选器
	 */
	void onScrollingFinished(WheelView wheel);
}
