package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

/**
 * Stand-in for the VK SDK's (1.x) users method group.
 */
public class VKApiUsers {
    public VKRequest get(VKParameters parameters) {
        return new VKRequest("users.get", parameters);
    }
}
