package com.vk.sdk.api;

/**
 * Stand-in for the VK SDK's (1.x) error of a call.
 */
public class VKError {
    public String errorMessage;

    public VKError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "VKError{" + errorMessage + "}";
    }
}
