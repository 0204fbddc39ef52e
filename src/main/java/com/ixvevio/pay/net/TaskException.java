package com.ixvevio.pay.net;

/**
 * The failure of one task. The code is one of the JsonTask.Callback error codes. Unchecked, so the
 * parse hooks can throw it and request passes it on with its own code.
 */
public class TaskException extends RuntimeException {
    private final int code;

    public TaskException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * The message is the cause's, so a server's msg reaches the callback as it was sent.
     */
    public TaskException(int code, Throwable cause) {
        this(code, cause.getMessage(), cause);
    }

    public TaskException(int code, String message) {
        this(code, message, null);
    }

    public int getCode() {
        return this.code;
    }
}
