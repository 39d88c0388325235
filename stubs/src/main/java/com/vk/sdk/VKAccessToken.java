package com.vk.sdk;

/**
 * Stand-in for the VK SDK's (1.x) access token of a signed-in user.
 */
public class VKAccessToken {
    public String accessToken;
    public String userId;
    public String secret;
    public String email;
}
