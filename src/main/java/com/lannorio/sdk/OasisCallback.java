package com.lannorio.sdk;

/**
 * The SDK's answer to a caller: success with the data, or error with a message.
 */
public interface OasisCallback {
    void success(Object data);

    void error(String msg);
}
