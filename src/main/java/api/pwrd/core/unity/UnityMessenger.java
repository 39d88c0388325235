/*
 * Sends string messages from Java to a game-side receiver. In a Unity build it uses
 * UnityPlayer.UnitySendMessage. Otherwise it casts MainActivity.currentActivity to DevelopActivity
 * and calls CallFunction on it. Invalid input is logged and dropped rather than thrown. In Unity
 * mode nothing is delivered until SetMainGameObject stores a non-empty name.
 */
package api.pwrd.core.unity;

import android.util.Log;

import api.pwrd.core.main.MainActivity;
import api.pwrd.develop.DevelopActivity;

import com.unity3d.player.UnityPlayer;

public class UnityMessenger {
    private static String TAG = "com.freejoy.ff.unity";
    /**
     * Target object name for SendMessageToMain. While it is null or empty, SendMessageToGameObject
     * also delivers nothing in Unity mode.
     */
    public static String MAIN_GAMEOBJECT = null;


    /**
     * send message to the given gameObject
     */
    public static void SendMessageToGameObject(String gameObject, String function, String param) {
        if (gameObject == null || gameObject.isEmpty()) {
            Log.i(TAG, "gameObject is null or empty");
            return;
        }

        if (function == null || function.isEmpty()) {
            Log.i(TAG, "function is error");
            return;
        }

        if (param == null) {
            Log.i(TAG, "param is null");
            return;
        }

        // The target here is the caller's gameObject, but Unity delivery still waits for
        // MAIN_GAMEOBJECT to be set.
        if (MainActivity.isUnity()) {

            if (MAIN_GAMEOBJECT == null || MAIN_GAMEOBJECT.isEmpty()) {
                Log.i(TAG, "unity uninit!!! function:" + function);
            } else {
                UnityPlayer.UnitySendMessage(gameObject, function, param);
            }
        } else {
            // Outside Unity the current activity must be a DevelopActivity, or this cast throws
            // ClassCastException.
            DevelopActivity activity = (DevelopActivity) MainActivity.currentActivity;
            activity.CallFunction(function, param, gameObject);

        }
    }


    @Deprecated
    public static void SendMessageToMain(int messageType, String... params) {
        // Joins params with commas and prefixes the type: type 5 with "a", "b" gives "5:a,b", and
        // with no params it gives "5:".
        String paramString = "";
        for (int i = 0, j = params.length; i < j; i++) {
            if (i == 0) {
                paramString = params[i];
            } else {
                paramString += "," + params[i];
            }
        }
        SendMessageToMain("SystemMessageHandler", messageType + ":" + paramString);


    }

    /**
     * send message to main gameObject
     */
    public static void SendMessageToMain(String function, String param) {
        if (function == null || function.isEmpty()) {
            Log.i(TAG, "function is error");
            return;
        }

        if (param == null) {
            Log.i(TAG, "param is null");
            return;
        }

        if (MainActivity.isUnity()) {

            if (MAIN_GAMEOBJECT == null || MAIN_GAMEOBJECT.isEmpty()) {
                Log.i(TAG, "unity uninit!!! function:" + function);
            } else {
                UnityPlayer.UnitySendMessage(MAIN_GAMEOBJECT, function, param);
            }
        } else {
            DevelopActivity activity = (DevelopActivity) MainActivity.currentActivity;
            activity.CallFunction(function, param);

        }
    }


    /**
     * set main gameObject
     */
    public static void SetMainGameObject(String mainGameObject) {
        // Passing null or empty blocks Unity delivery again until a non-empty name is set.
        Log.i(TAG, "SetMainGameObject mainGameObject:" + mainGameObject);
        MAIN_GAMEOBJECT = mainGameObject;
    }


}
