/*
 * String key names for goods and order fields; each constant's value equals its own field name,
 * for example goodFee holds "goodFee".
 */
package com.talbemex.paysdk.utils;

public interface PayKey {
	//商品
	public final static String goodId = "goodId";
	public final static String goodName = "goodName";
	public final static String goodFee = "goodFee";
	public final static String goodCount = "goodCount";
	public final static String extra = "extra";
		
	public final static String orderId = "orderId";
	public final static String isPayActive = "isPayActive";

}
