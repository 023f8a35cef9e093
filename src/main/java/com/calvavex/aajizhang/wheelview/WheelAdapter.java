package com.calvavex.aajizhang.wheelview;

/**
 * 轮选器适配器接口，包含轮选的项数，最大长度以及每个项的返回
 */
public interface WheelAdapter {
	/**
     * 获取轮选器项的个数
     * @return the count of wheel items
     */
    public int getItemsCount();
    
    /**
     * 返回轮选器项
     * @param index 项的索引
     * @return wheel item text
     */
	public String getItem(int index);
	
	/**
     * 获取最大长度 
     * @return the maximum length of wheel item text
     */
	public int getMaximumLength();
}
