/*
 * Runs one HTTP request on a background thread and turns it into a TaskResult that holds either
 * parsed data or a TaskException. doInBackground calls request, which opens the connection,
 * applies the overridable timeout, headers, TLS settings and body, picks GET or POST, and then
 * passes the status, headers and stream to parseResponse. parseResponse reads the whole stream and
 * calls parseBytes, which decodes the text and calls parseString; subclasses override these hooks
 * to build the result. Anything thrown along that chain, including checked exceptions rethrown
 * through sneakyThrow, is caught in request and mapped to a JsonTask.Callback error code.
 */
package com.ixvevio.pay.net;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Subclasses describe the request through getParams, getHeaders and the other protected hooks, and
 * build the result in parseString or parseBytes; request calls every hook on the worker thread.
 */
abstract class BaseHttpTask extends AsyncTask<Void, Void, BaseHttpTask.TaskResult> {
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String ENCODING = "UTF-8";
    /**
     * In milliseconds; request uses it for both the connect timeout and the read timeout, each
     * applied on its own.
     */
    private static final int TIMEOUT = 5000;
    private String url;
    /**
     * Null means request picks the method from whether a body exists, and then stores the choice
     * here.
     */
    private HttpMethod method;

    public enum HttpMethod {
        GET,
        POST
    }

    /**
     * success(null) leaves both fields null, which JsonTask.deliverResult reports as error code 0
     * with no message.
     */
    public static class TaskResult {
        public final Object data;
        public final TaskException error;

        private TaskResult(Object data, TaskException error) {
            this.data = data;
            this.error = error;
        }

        public static TaskResult success(Object data) {
            return new TaskResult(data, null);
        }

        public static TaskResult failure(TaskException error) {
            return new TaskResult(null, error);
        }
    }

    @Override
    protected TaskResult doInBackground(Void... params) {
        return request(params);
    }

    public BaseHttpTask(String url) {
        this(url, null);
    }

    public BaseHttpTask(String url, HttpMethod method) {
        this.url = url;
        this.method = method;
    }

    public final String getUrl() {
        return this.url;
    }

    protected int getTimeout() {
        return TIMEOUT;
    }

    protected Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    protected String getEncoding() {
        return ENCODING;
    }

    protected String getContentType() {
        return "application/x-www-form-urlencoded; charset=" + getEncoding();
    }

    /**
     * Null when there are no params, which leads request to pick GET if no method was given; for
     * example {a="1 2"} encodes to the bytes of a=1+2&.
     */
    protected byte[] getBody() {
        Map<String, String> params = getParams();
        return (params == null || params.size() <= 0) ? null : encodeParams(params, getEncoding());
    }

    protected Map<String, String> getParams() {
        return null;
    }

    protected SSLSocketFactory getSslSocketFactory() {
        return null;
    }

    protected HostnameVerifier getHostnameVerifier() {
        return null;
    }

    protected final TaskResult request(Void... params) {
        HttpURLConnection connection = null;
        InputStream in = null;
        // -1 means no status line has been read yet; the IOException handler relies on it to tell
        // a failed connection from a failed response.
        int responseCode = -1;
        try {
            URL url = new URL(getUrl());
            connection = (HttpURLConnection) url.openConnection();
            int timeout = getTimeout();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // The TLS hooks apply only to https connections, and a null factory or verifier leaves
            // the connection's defaults in place.
            if ((connection instanceof HttpsURLConnection) && "https".equals(url.getProtocol())) {
                SSLSocketFactory socketFactory = getSslSocketFactory();
                if (socketFactory != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
                }
                HostnameVerifier hostnameVerifier = getHostnameVerifier();
                if (hostnameVerifier != null) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
                }
            }
            Map<String, String> headers = getHeaders();
            if (headers != null && !headers.isEmpty()) {
                for (String name : headers.keySet()) {
                    connection.addRequestProperty(name, headers.get(name));
                }
            }
            byte[] body = getBody();
            // Example: with no method given, a null getParams gives GET and a non-empty map gives
            // POST with the encoded body.
            if (this.method == null) {
                this.method = body == null ? HttpMethod.GET : HttpMethod.POST;
            }
            switch (this.method) {
                case GET:
                    connection.setRequestMethod("GET");
                    break;
                case POST:
                    connection.setRequestMethod("POST");
                    // A POST without a body sends no output and no Content-Type header.
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.addRequestProperty(CONTENT_TYPE_HEADER, getContentType());
                        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                        out.write(body);
                        out.close();
                    }
                    break;
                default:
                    break;
            }
            // If this throws, responseCode stays -1 and the failure is reported as
            // ERROR_CONNECTION.
            responseCode = connection.getResponseCode();
            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                // non-2xx responses deliver their body on the error stream
                in = connection.getErrorStream();
            }
            // parseResponse has to consume the stream before it returns, because the finally block
            // closes the stream and disconnects right afterwards; getContentLength gives -1 when
            // the length is unknown.
            return parseResponse(responseCode, connection.getResponseMessage(), connection.getContentType(), connection.getContentEncoding(), connection.getContentLength(), in);
        } catch (MalformedURLException e) {
            return TaskResult.failure(new TaskException(JsonTask.Callback.ERROR_OTHER, "Bad URL " + getUrl(), e));
        } catch (SocketTimeoutException e) {
            return TaskResult.failure(new TaskException(JsonTask.Callback.ERROR_TIMEOUT, "socket timeout", e));
        } catch (ConnectTimeoutException e) {
            return TaskResult.failure(new TaskException(JsonTask.Callback.ERROR_TIMEOUT, "connect timeout", e));
        } catch (IOException e) {
            // The checks run in this order: no status means ERROR_CONNECTION, a status with no
            // stream means ERROR_NETWORK, 401 or 403 means ERROR_AUTH_FAILURE, and anything else,
            // such as a 500 that parseResponse turned into an IOException, is ERROR_SERVER.
            if (responseCode < 0) {
                return TaskResult.failure(new TaskException(JsonTask.Callback.ERROR_CONNECTION, e));
            }
            if (in == null) {
                return TaskResult.failure(new TaskException(JsonTask.Callback.ERROR_NETWORK, e));
            }
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                return TaskResult.failure(new TaskException(JsonTask.Callback.ERROR_AUTH_FAILURE, e));
            }
            return TaskResult.failure(new TaskException(JsonTask.Callback.ERROR_SERVER, e));
        } catch (Throwable e) {
            // A TaskException that reaches this point keeps its own code; any other throwable
            // becomes ERROR_NETWORK.
            if (e instanceof TaskException) {
                return TaskResult.failure((TaskException) e);
            }
            return TaskResult.failure(new TaskException(JsonTask.Callback.ERROR_NETWORK, e));
        } finally {
            // Close errors are swallowed so that they cannot replace the result already being
            // returned.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads in 1024-byte chunks until read returns -1, then passes the whole body to parseBytes; a
     * null stream with a 2xx code throws NullPointerException, which request reports as
     * ERROR_NETWORK.
     */
    protected TaskResult parseResponse(int responseCode, String responseMessage, String type, String encoding, int length, InputStream inputStream) {
        try {
            // A non-2xx code becomes an IOException, which request maps to code 5 or 4.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException(responseCode + ": " + responseMessage);
            }
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            while (true) {
                int len = inputStream.read(buff);
                if (len < 0) {
                    return parseBytes(type, bs.toByteArray(), encoding);
                }
                bs.write(buff, 0, len);
            }
        } catch (Throwable th) {
            // The original throwable leaves unchanged, checked or not, so the catch blocks in
            // request match its real type.
            throw sneakyThrow(th);
        }
    }

    /**
     * A null or empty encoding falls back to UTF-8; an unknown charset name throws
     * UnsupportedEncodingException, an IOException that request reports as ERROR_SERVER.
     */
    protected TaskResult parseBytes(String type, byte[] buff, String encoding) {
        try {
            String charset;
            if (encoding == null || encoding.length() == 0) {
                charset = ENCODING;
            } else {
                charset = encoding;
            }
            return parseString(type, new String(buff, charset));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Without an override the result is null.
     */
    protected TaskResult parseString(String type, String str) {
        return null;
    }

    /**
     * Each pair is written as key=value followed by '&', so the output ends with '&'; a null key
     * or value makes URLEncoder throw NullPointerException.
     */
    private static byte[] encodeParams(Map<String, String> params, String encoding) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                stringBuilder.append(URLEncoder.encode(entry.getKey(), encoding));
                stringBuilder.append('=');
                stringBuilder.append(URLEncoder.encode(entry.getValue(), encoding));
                stringBuilder.append('&');
            }
            return stringBuilder.toString().getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Encoding not supported: " + encoding, e);
        }
    }

    /**
     * The cast to T is unchecked under erasure, so the throwable propagates as it is, while
     * callers can still write throw sneakyThrow(th) where a return value is expected.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }
}
