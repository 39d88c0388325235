package com.lannorio.sdk.base.Exception;

public class OasisSdkException extends Exception {
    public OasisSdkException(String message) {
        super(message);
    }
}
