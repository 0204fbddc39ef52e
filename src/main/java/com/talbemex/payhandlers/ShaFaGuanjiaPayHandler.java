package com.talbemex.payhandlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.ixvevio.pay.PayInfo;
import com.ixvevio.pay.net.PayApi;
import com.talbemex.paysdk.utils.PayKey;
import com.talbemex.paysdk.utils.PaySdkUtils;

import org.json.JSONObject;

/**
 * The handler of the channel PayChannel.SHAFAGUANJIA. It creates the order on the channel's pay
 * server, shows the order's pay image in a dialog and, when the player confirms, asks the server
 * whether the order is paid. The result reaches the game as one of the PAY_ codes.
 */
public class ShaFaGuanjiaPayHandler implements PayHandler {
	public static final int PAY_SUCCESS = 0;
	public static final int PAY_FAILED = 1;
	public static final int PAY_CANCEL = 2;
	// Neither the game's JSON nor the manifest gives these.
	private static final int PAY_WAY = 0;
	private static final String NOTIFY_URL = "";

	private String appKey;
	private String channelKey;
	private String goodId;
	private PayInfo payInfo;
	private PayApi.OrderCallback pending;
	private AlertDialog dialog;

	/**
	 * Any error of a step ends the pay with PAY_FAILED.
	 */
	private abstract class Step implements PayApi.OrderCallback {
		@Override
		public void onError(int code, String message, Throwable cause) {
			Log.e("sdk", "pay error " + code + ": " + message, cause);
			finish(PAY_FAILED);
		}
	}

	@Override
	public void initSdk(Activity activity, JSONObject json) throws Exception {
		Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
		appKey = metaData.getString("SHAFA_PAY_APP_KEY");
		channelKey = metaData.getString("SHAFA_PAY_CHANNEL_KEY");
	}

	/**
	 * The game calls from its own thread; the tasks and the dialog start on the UI thread.
	 */
	@Override
	public void sendPay(final Activity activity, JSONObject json) {
		goodId = json.optString(PayKey.goodId);
		payInfo = new PayInfo(json.optString(PayKey.goodName), json.optInt(PayKey.goodFee), json.optInt(PayKey.goodCount, 1), PAY_WAY, NOTIFY_URL, json.optString(PayKey.extra));
		activity.runOnUiThread(() -> PayApi.createOrder(payInfo, appKey, channelKey, pending = new Step() {
			@Override
			public void onSuccess(Object order) {
				PayApi.loadImage(payInfo.getPayImageUrl(), pending = new Step() {
					@Override
					public void onSuccess(Object payImage) {
						showDialog(activity, (Bitmap) payImage);
					}
				});
			}
		}));
	}

	private void showDialog(Activity activity, Bitmap payImage) {
		ImageView imageView = new ImageView(activity);
		imageView.setImageBitmap(payImage);
		dialog = new AlertDialog.Builder(activity).setTitle(payInfo.getName()).setView(imageView).setCancelable(false)
				.setPositiveButton(android.R.string.ok, (d, which) -> PayApi.queryOrder(payInfo.getOrderId(), appKey, channelKey, pending = new Step() {
					@Override
					public void onSuccess(Object paid) {
						finish(Boolean.TRUE.equals(paid) ? PAY_SUCCESS : PAY_FAILED);
					}
				}))
				.setNegativeButton(android.R.string.cancel, (d, which) -> {
					PayApi.cancel(pending);
					finish(PAY_CANCEL);
				})
				.show();
	}

	private void finish(int code) {
		PaySdkUtils.sendUnityPayResult(code, goodId, payInfo.getOrderId());
	}

	@Override
	public void onDestroy() {
		PayApi.cancel(pending);
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
