package com.vk.sdk;

import com.vk.sdk.api.VKError;

/**
 * Stand-in for the VK SDK's (1.x) callback of the sign-in.
 */
public interface VKCallback<T> {
    void onResult(T res);

    void onError(VKError error);
}
