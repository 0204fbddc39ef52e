package com.ixvevio.pay.net;

import com.ixvevio.pay.PayInfo;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs the signed order parameters. The envelope's data, {"order_id": ..., "qrcode": <URL of the
 * pay image>}, is written into the pay info, which is the callback's result.
 */
final class CreateOrderTask extends JsonTask {
    private final PayInfo payInfo;
    private final String encodedParams;

    CreateOrderTask(String url, Callback callback, PayInfo payInfo, String encodedParams) {
        super(url, HttpMethod.POST, callback);
        this.payInfo = payInfo;
        this.encodedParams = encodedParams;
    }

    @Override
    protected byte[] getBody() {
        return this.encodedParams.getBytes(Charset.forName(getEncoding()));
    }

    @Override
    protected Object parseData(String str) {
        try {
            JSONObject data = new JSONObject(str);
            this.payInfo.setOrder(data.getString("order_id"), data.getString("qrcode"));
            return this.payInfo;
        } catch (JSONException e) {
            throw new TaskException(Callback.ERROR_PARSE, e);
        }
    }
}
