/*
 * Static entry points that start the payment network tasks: querying an order's status, creating
 * an order and loading an image. Each call creates a new task and runs execute on it, and results
 * arrive through the given OrderCallback. That same callback object is the key cancel uses to find
 * the task.
 */
package com.ixvevio.pay.net;

import android.os.AsyncTask;

import com.ixvevio.pay.PayInfo;

import java.util.HashMap;
import java.util.Map;

public class PayApi {
    /**
     * The system property paysdk.server (such as http://127.0.0.1:8765) points both URLs at
     * another server; without it they stay the channel's own.
     */
    private static final String SERVER = System.getProperty("paysdk.server", "https://pay.shafa.com");
    private static final String ORDER_STATUS_URL = SERVER + "/api/order-status";
    private static final String REQUEST_PAY_URL = SERVER + "/api/request-pay";

    public interface OrderCallback extends JsonTask.Callback {
    }

    /**
     * Only a task that is still pending or running gets cancelled, with interruption; its callback
     * then receives no call.
     */
    public static void cancel(Object key) {
        JsonTask oldTask = JsonTask.getTask(key);
        if (oldTask != null && oldTask.getStatus() != AsyncTask.Status.FINISHED) {
            oldTask.cancel(true);
        }
    }

    public static void queryOrder(String orderId, String appKey, String channelKey, OrderCallback callback) {
        Map<String, String> query = new HashMap<>();
        query.put("order_id", orderId);
        query.put("key", appKey);
        // The string ParamEncoder builds from the query map and channelKey is appended after '?'
        // to form the full URL.
        new OrderStatusTask(ORDER_STATUS_URL + "?" + ParamEncoder.encode(query, channelKey), callback, orderId).execute();
    }

    public static void createOrder(PayInfo payInfo, String appKey, String channelKey, OrderCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("name", payInfo.getName());
        params.put("price", String.valueOf(payInfo.getPrice()));
        params.put("quantity", String.valueOf(payInfo.getQuantity()));
        params.put("payment_type", "" + payInfo.getPayWay());
        params.put("notify_url", payInfo.getNotifyUrl());
        // getCustomData must not return null, because toString is called on it.
        params.put("custom_data", payInfo.getCustomData().toString());
        params.put("view_type", "small");
        params.put("key", appKey);
        new CreateOrderTask(REQUEST_PAY_URL, callback, payInfo, ParamEncoder.encode(params, channelKey)).execute();
    }

    public static void loadImage(String url, OrderCallback callback) {
        new ImageTask(url, callback).execute();
    }
}
