package com.talbemex.payhandlers;

import android.app.Activity;

import org.json.JSONObject;

/**
 * One pay channel's SDK as PaySdkUtils drives it. The manifest's GAME_PAY_CHANNEL_HANDLER names
 * the implementation, which needs a public no-argument constructor.
 */
public interface PayHandler {
	void initSdk(Activity activity, JSONObject json) throws Exception;

	/**
	 * Pays for the good that json describes (keys in PayKey) and ends with
	 * PaySdkUtils.sendUnityPayResult.
	 */
	void sendPay(Activity activity, JSONObject json);

	void onDestroy();
}
