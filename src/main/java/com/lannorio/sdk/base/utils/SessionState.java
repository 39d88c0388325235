/*
 * Process-wide static session state: the signed-in user, the game's callbacks, pay info, the
 * preference store and control info. The SDK's other classes read and write these fields directly.
 * clear() returns the session to a signed-out state and also resets EventReporter and stops the
 * Google Play retry task. It leaves prefs, prefsEditor, platformInterface, paymentInterface,
 * screenOrientation, firstRun and status as they were.
 */
package com.lannorio.sdk.base.utils;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import com.lannorio.sdk.OASISPlatformInterface;
import com.lannorio.sdk.OASISPlatformInterfaceForPayment;
import com.lannorio.sdk.OASISPlatfromMenu;
import com.lannorio.sdk.base.entity.ControlInfo;
import com.lannorio.sdk.base.entity.PayInfoList;
import com.lannorio.sdk.base.entity.UserInfo;
import com.lannorio.sdk.base.stats.EventReporter;
import com.lannorio.sdk.pay.googleplay.utils.GooglePlayPayHelper;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.HashMap;
import java.util.Map;

/**
 * A class store some status or information temporarily.
 *
 */
public class SessionState {
	/** Current user information */
	public static UserInfo currentUser;
	public static UserInfo backupUser;
	public static UserInfo pendingUser;
	public static OASISPlatformInterface platformInterface;
	public static OASISPlatformInterfaceForPayment paymentInterface;
	public static OASISPlatfromMenu platformMenu;
	/** Hashmap of pay info */
	public static Map<String, PayInfoList> payInfoMap;
	/** sharedpreference object */
	public static SharedPreferences prefs;
	/** sharedpreference editor object */
	public static SharedPreferences.Editor prefsEditor;
	/** The orientation the SDK screens ask for. */
	public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	public static String accessToken = "";
	public static ControlInfo controlInfo = new ControlInfo();
	public static boolean firstRun = true;
	public static String userTag = "";
	public static boolean loading = false;
	public static long startTime = 0;
	public static long lastTrackTime = 0;
	public static TwitterSession twitterSession = null;

	public static WebView webView = null;
	public static Map<String, String> extraParams = new HashMap<String, String>();
	/** status of SDK */
	public static String status = "online";
	
	public static void clear(){
		if(currentUser != null){
			// Blanks serverID on the user object itself before the reference is dropped, so any
			// other holder of that same object sees it empty.
			currentUser.serverID = "";
		}
		platformMenu = null;
		currentUser = null;
		pendingUser = null;
		backupUser = null;
		controlInfo = new ControlInfo();
		if(payInfoMap != null)
			payInfoMap = null;
		platformMenu = null;
		EventReporter.clear();
		// cancel stops later runs but leaves pendingTask set; startPendingTask cancels it again
		// harmlessly and replaces it.
		if(GooglePlayPayHelper.pendingTask != null){
			GooglePlayPayHelper.pendingTask.cancel();
		}
		loading = false;
		SessionCleaner.reset();
		startTime = 0;
		lastTrackTime = 0;
		webView = null;
	}
}
