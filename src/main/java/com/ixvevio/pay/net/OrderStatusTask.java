package com.ixvevio.pay.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GETs one order's status. The envelope's data is {"order_id": ..., "paid": true|false}; the
 * callback gets Boolean paid for the order that was asked about.
 */
final class OrderStatusTask extends JsonTask {
    private final String orderId;

    OrderStatusTask(String url, Callback callback, String orderId) {
        super(url, HttpMethod.GET, callback);
        this.orderId = orderId;
    }

    @Override
    protected Object parseData(String str) {
        try {
            JSONObject data = new JSONObject(str);
            if (!this.orderId.equals(data.getString("order_id"))) {
                throw new TaskException(Callback.ERROR_PARSE, "status of another order: " + data.getString("order_id"));
            }
            return data.getBoolean("paid");
        } catch (JSONException e) {
            throw new TaskException(Callback.ERROR_PARSE, e);
        }
    }
}
