package com.vk.sdk.api;

import com.vk.sdk.api.methods.VKApiUsers;

/**
 * Stand-in for the VK SDK's (1.x) API method groups.
 */
public class VKApi {
    /**
     * Only the users group exists in this stub, while the SDK's VKApi also offers friends, wall
     * and other groups.
     */
    public static VKApiUsers users() {
        return new VKApiUsers();
    }
}
