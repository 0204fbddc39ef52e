/*
 * Bridges the game engine to a channel-specific PayHandler chosen at run time. init reads the
 * channel, app key, handler class and Unity callback target from the app's manifest meta-data,
 * then creates and initialises the handler by reflection. pay and exit forward to that handler, so
 * init must run first. Results go back to Unity as a single comma-joined message.
 */
package com.talbemex.paysdk.utils;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.talbemex.payhandlers.PayHandler;
import com.unity3d.player.UnityPlayer;

import java.util.UUID;

import org.json.JSONObject;

public class PaySdkUtils{
	public static PayHandler handler;
	public static String payCallBackHandler;
	public static String payCallBackMethd;
	public static String channelId;
	public static String umengAppKey;
		
	public static String init(Activity activity){
		String channelId = null;
		String umengAppKey = null;
		try{
			ApplicationInfo appInfo=activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
							
			umengAppKey = appInfo.metaData.getString("GAME_UMENG_APPKEY");
			channelId=appInfo.metaData.getString("GAME_PAY_CHANNEL");
			String handlerStr = appInfo.metaData.getString("GAME_PAY_CHANNEL_HANDLER");
		
			payCallBackHandler = appInfo.metaData.getString("UNITY_PAY_HANDLER_OBJECT");
			payCallBackMethd = appInfo.metaData.getString("UNITY_PAY_HANDLER_METHOD");					
			
			PaySdkUtils.channelId = channelId;
			PaySdkUtils.umengAppKey = umengAppKey;
			
			// The class named by GAME_PAY_CHANNEL_HANDLER needs a public no-argument constructor;
			// any failure in this block is only logged and leaves handler unset.
			handler=(PayHandler) Class.forName(handlerStr). newInstance();
			
			JSONObject json = new JSONObject();
			handler.initSdk(activity,json);
		}catch(Exception e){
			Log.e("sdk", "init error",e);
		}
		
		// Built from the locals, so a value not read before a failure prints as null; for example,
		// missing meta-data gives uuid|null|null.
		return UUID.randomUUID().toString()+"|"+channelId+"|"+umengAppKey;
	}
	
	public static void pay(Activity activity, String jsonStr){
		try{
			JSONObject json = new JSONObject(jsonStr);
			Log.i("sdk", "start pay " + channelId + "\t" + jsonStr+" handler is "+handler);
			handler.sendPay(activity, json);

		}catch(Exception e){
			Log.e("pay sdk", e.getMessage());
			// 1 is the handlers' PAY_FAILED, so the game still gets a result.
			sendUnityPayResult(1, null, null);
		}
	}
	
	/*
	参数
	int rltCode 结果码
	String goodId 商品id
	String orderId 订单id
	*/
	public static void sendUnityPayResult(int rltCode,String goodId, String orderId)
	{
			// Example: sendUnityPayResult(0, "g1", null) sends "0,g1,null", because string
			// concatenation turns null into the text null.
			UnityPlayer.UnitySendMessage(payCallBackHandler, payCallBackMethd, rltCode+","+goodId+","+orderId);	
	}
	
	public static void exit(){
		handler.onDestroy();
	}
	
	public static String generateOrderId()
	{
		// Removing the four dashes from a random UUID leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

}
