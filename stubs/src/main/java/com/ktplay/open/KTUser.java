package com.ktplay.open;

/**
 * Stand-in for KTPlay's user: the game user logged into the forum.
 */
public class KTUser {
    public String gameUserId;
}
