package com.vk.sdk.api;

import java.util.HashMap;

/**
 * Stand-in for the VK SDK's (1.x) parameters of a request.
 */
public class VKParameters extends HashMap<String, Object> {
    /** Parameters from key, value pairs. */
    public static VKParameters from(Object... pairs) {
        VKParameters parameters = new VKParameters();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            parameters.put(String.valueOf(pairs[i]), pairs[i + 1]);
        }
        return parameters;
    }
}
