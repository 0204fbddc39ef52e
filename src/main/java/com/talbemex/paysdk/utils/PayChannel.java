/*
 * Public static string fields, each holding the name of one payment channel.
 */
package com.talbemex.paysdk.utils;

public class PayChannel {	
	public static String TEST = "Test";
	public static String YISHITENG = "Yishiteng";
	public static String HAIXIN = "Haixin";
	public static String SHAFAGUANJIA = "ShaFaGuanjia";
	public static String DANGBEI = "DangBei";
}
