package com.vk.sdk.api;

import org.json.JSONObject;

/**
 * Stand-in for the VK SDK's (1.x) answer to a request.
 */
public class VKResponse {
    public JSONObject json;

    public VKResponse(JSONObject json) {
        this.json = json;
    }
}
