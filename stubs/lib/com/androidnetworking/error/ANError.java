// Stand-in for the Fast Android Networking library, written for this app: a failed request.
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int errorCode;
    private final String errorBody;

    /** A non-2xx answer, or a 2xx body that is not a JSON object. */
    public ANError(int errorCode, String errorBody, Throwable cause) {
        super("HTTP " + errorCode, cause);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    /** No answer (IOException): code 0, no body. */
    public ANError(Throwable cause) {
        this(0, null, cause);
    }

    /** Null when no answer came. */
    public String getErrorBody() {
        return errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
