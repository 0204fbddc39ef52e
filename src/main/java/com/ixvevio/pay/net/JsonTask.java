/*
 * Adds a JSON envelope and callback delivery on top of BaseHttpTask. onPreExecute registers the
 * task under its callback in a static map. The worker thread parses the body as a JSON object and
 * passes its data string to the subclass's parseData. onPostExecute then calls onSuccess or
 * onError and unregisters the task. Cancellation only unregisters, so the callback receives no
 * call. PayApi.cancel finds a running task through getTask, with the callback as the key.
 */
package com.ixvevio.pay.net;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract class JsonTask extends BaseHttpTask {
    /**
     * These are the codes passed to onError, chosen in request and in the parse hooks; 0 also
     * covers a result that has neither data nor error.
     */
    public interface Callback {
        public static final int ERROR_AUTH_FAILURE = 5;
        public static final int ERROR_CONNECTION = 1;
        public static final int ERROR_NETWORK = 3;
        public static final int ERROR_OTHER = 0;
        public static final int ERROR_PARSE = 6;
        public static final int ERROR_SERVER = 4;
        public static final int ERROR_TIMEOUT = 2;

        void onError(int code, String message, Throwable cause);

        void onSuccess(Object data);
    }

    private Callback callback;
    /**
     * Keyed by callback, so a second task started with the same callback replaces the first entry;
     * all access goes through the synchronized static methods.
     */
    private static volatile Map<Object, JsonTask> pendingTasks = new HashMap<>();

    @Override
    protected void onCancelled(TaskResult result) {
        onTaskCancelled(result);
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        deliverResult(result);
    }

    private static synchronized void register(Object token, JsonTask task) {
        pendingTasks.put(token, task);
    }

    public static synchronized JsonTask getTask(Object token) {
        return pendingTasks.get(token);
    }

    private static synchronized void unregister(Object token, JsonTask task) {
        if (pendingTasks.get(token) == task) {
            pendingTasks.remove(token);
        }
    }

    public JsonTask(String url, Callback c) {
        super(url);
        this.callback = c;
    }

    public JsonTask(String url, HttpMethod method, Callback c) {
        super(url, method);
        this.callback = c;
    }

    @Override
    protected final void onPreExecute() {
        // This runs before doInBackground and before execute returns, so getTask can find the task
        // right away.
        register(this.callback, this);
    }

    @Override
    protected final TaskResult parseString(String type, String str) {
        try {
            JSONObject object;
            try {
                object = new JSONObject(str);
            } catch (JSONException e) {
                throw new TaskException(Callback.ERROR_PARSE, e);
            }
            // Envelope rule: when success is true, the "data" string goes to parseData. Otherwise
            // "msg" becomes the error text. Both that case and a missing field end up as code 3; a
            // body that is no JSON is ERROR_PARSE.
            if (object.optBoolean("success")) {
                // getString throws JSONException when data is missing; that exception is not
                // wrapped here.
                return TaskResult.success(parseData(object.getString("data")));
            }
            throw new Exception(object.getString("msg"));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    protected abstract Object parseData(String str);

    protected final void deliverResult(TaskResult result) {
        if (this.callback != null) {
            int errorCode;
            String errorMsg;
            Throwable err;
            // Example: if parseData returns null the result is success(null), so onError(0, null,
            // null) is called rather than onSuccess.
            if (result != null && result.data != null) {
                this.callback.onSuccess(result.data);
            } else if (result == null || result.error == null) {
                errorCode = 0;
                errorMsg = null;
                err = null;
                this.callback.onError(errorCode, errorMsg, err);
            } else {
                errorCode = result.error.getCode();
                errorMsg = result.error.getMessage();
                err = result.error.getCause();
                this.callback.onError(errorCode, errorMsg, err);
            }
        }
        // Removes the entry only while it is this task, so a newer task under the same callback stays.
        unregister(this.callback, this);
    }

    protected final void onTaskCancelled(TaskResult result) {
        unregister(this.callback, this);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }
}
