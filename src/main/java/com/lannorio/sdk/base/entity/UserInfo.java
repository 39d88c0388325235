/*
 * Holds the signed-in user's identity and role as public fields, with a few getters that return
 * them as stored. ApiService.userParams reads uid, roleID and serverID for each payment request
 * and sends them as empty values while they are unset.
 */
package com.lannorio.sdk.base.entity;

/**
 * The signed-in player and the role the game reported for him.
 */
public class UserInfo {
    public String uid;
    public String token;
    public String platform;
    /** "2" when the user came from an account switch. */
    public String operation = "";
    public String serverID = "";
    public String serverName;
    public String serverType;
    public String roleID;
    public String roleName;
    /** 0: may pay; 1 or another value: may not, each with its notice. */
    public int chargeable;

    public String getOperation() {
        return operation;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public String getPlatform() {
        return platform;
    }

    /** Whether the forum has news for the user. */
    public boolean bbsIsNewInfo;

    public void setBbsIsNewInfo(boolean news) {
        bbsIsNewInfo = news;
    }
}
