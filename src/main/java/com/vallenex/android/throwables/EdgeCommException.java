package com.vallenex.android.throwables;

/**
 * A request to the operator's backend failed: the HTTP-like response code and, when the backend
 * said why, its error.
 */
public class EdgeCommException extends Exception {
    private final int responseCode;
    private final EdgeCommError error;

    public EdgeCommException(String message) {
        super(message);
        this.responseCode = 0;
        this.error = null;
    }

    public EdgeCommException(int responseCode) {
        this(responseCode, null);
    }

    public EdgeCommException(int responseCode, EdgeCommError error) {
        super("response " + responseCode + (error != null ? ": " + error : ""));
        this.responseCode = responseCode;
        this.error = error;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /** The backend's error, or null when it gave none. */
    public EdgeCommError getError() {
        return error;
    }
}
