package com.lannorio.sdk;

import com.lannorio.sdk.base.entity.FBPageInfo;
import com.lannorio.sdk.base.entity.UserInfo;

/**
 * The game's side of the SDK: the callbacks the SDK makes to the game.
 */
public interface OASISPlatformInterface {
    void reloadGame(UserInfo userInfo);

    void connectCallbak(String type, int status, String extInfo);

    void paymentCallback(String accountType, int status, String desc);

    void fbRequestCallback(int actionType, int status, String param);

    void getExtendValue(String payWay, String productId, String priceProductId, String packageType, OasisCallback callback);

    void fbFriendsListCallback(int action, int status, FBPageInfo fbPageInfo);

    void quitApplication(int type, String data);
}
