package com.ixvevio.pay.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the signed parameter string that PayApi sends as a query string or a POST body: the
 * parameters URL-encoded in key order, then "sign", the HMAC-SHA256 of that text under the channel
 * key in hex. A server that knows the channel key encodes the received parameters again, less the
 * sign, and compares the two strings.
 */
public final class ParamEncoder {
    private static final String ENCODING = "UTF-8";
    private static final String ALGORITHM = "HmacSHA256";

    private ParamEncoder() {
    }

    public static String encode(Map<String, String> params, String channelKey) {
        try {
            // The "k=v&" form of a task's own body, written here again so that the pay server
            // stand-in can sign without Android's classes.
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
                query.append(URLEncoder.encode(entry.getKey(), ENCODING));
                query.append('=');
                query.append(URLEncoder.encode(entry.getValue(), ENCODING));
                query.append('&');
            }
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(channelKey.getBytes(ENCODING), ALGORITHM));
            StringBuilder sign = new StringBuilder();
            for (byte b : mac.doFinal(query.toString().getBytes(ENCODING))) {
                sign.append(String.format("%02x", b));
            }
            return query.append("sign=").append(sign).toString();
        } catch (UnsupportedEncodingException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
