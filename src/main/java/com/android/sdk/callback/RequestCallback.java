/*
 * Callback contract for server requests; code and msg are the server's strings, and data is the
 * success payload.
 */
package com.android.sdk.callback;

/**
 * The answer of a server request: success with the data, a failure with the server's code and
 * message, or an exception on the way.
 */
public interface RequestCallback {
    void success(Object data, String code, String msg);

    void fail(String code, String msg);

    void exception(Exception e);
}
