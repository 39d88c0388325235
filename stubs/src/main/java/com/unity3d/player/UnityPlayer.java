package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player class (Unity's classes.jar is not served). It only logs
 * what the bridge sends to the engine; the real engine is not rebuilt.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String param) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + param + ")");
    }
}
