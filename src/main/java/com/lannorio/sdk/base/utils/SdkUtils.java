/*
 * Static helpers shared by the SDK. They cover resource ids looked up by name, typed reads and
 * writes on SessionState's SharedPreferences, event tracking through EventReporter, and payment
 * and panel utilities. appContext must be set before any name lookup, and SessionState.prefsEditor
 * before any write; reads fall back to the default while prefs is null. The
 * getPreference/savePreference, getValue/putValue and getConfig/setConfig pairs all reach the same
 * store, so a key written through one is read by the others. Pay callbacks are kept in that store
 * under a key prefix and are listed and removed here for GooglePlayPayHelper's retry task.
 */
package com.lannorio.sdk.base.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lannorio.sdk.base.entity.PayInfoDetail;
import com.lannorio.sdk.base.service.ApiService;
import com.lannorio.sdk.base.stats.EventReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's shared helpers: resource lookup by name, the one preference store (SessionState's
 * prefs), event tracking and the init state.
 */
public class SdkUtils {
	private static final String TAG = "SdkUtils";

	/** Set by OASISPlatform.init. */
	public static Context appContext;

	/** Whether the control info came from the server; KeepAliveTask asks again until it did. */
	static boolean initialized = false;

	public static void setInitialized(boolean done) {
		initialized = done;
	}

	public static int getResourceId(String type, String name) {
		// getIdentifier returns 0 when the app package has no resource of that type and name, so a
		// mistyped name shows up only when the 0 is used.
		return appContext.getResources().getIdentifier(name, type, appContext.getPackageName());
	}

	public static int getResId(String type, String name) {
		return getResourceId(type, name);
	}

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static Object getPreference(String key, Object defValue) {
		// getAll copies the whole map on each call; the value comes back as the type
		// savePreference stored, for example Integer 5 after savePreference("n", 5), so callers
		// cast to that type.
		Object value = SessionState.prefs == null ? null : SessionState.prefs.getAll().get(key);
		// defValue is returned when the key is absent or prefs has not been set yet.
		return value == null ? defValue : value;
	}

	public static void savePreference(String key, Object value) {
		SharedPreferences.Editor editor = SessionState.prefsEditor;
		// The branch picks the typed put, so Integer, Boolean and Long values read back with their
		// own type.
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else {
			// Anything else, including Float, Double and null, is stored as String.valueOf text;
			// 1.5f reads back as the String "1.5", and null as "null".
			editor.putString(key, String.valueOf(value));
		}
		// apply updates the in-memory map at once and writes to disk later, so getPreference sees
		// the new value right away.
		editor.apply();
	}

	public static Object getValue(String key, Object defValue) {
		return getPreference(key, defValue);
	}

	public static void putValue(String key, Object value) {
		savePreference(key, value);
	}

	public static Object getConfig(String key, Object defValue) {
		return getPreference(key, defValue);
	}

	public static void setConfig(String key, Object value) {
		savePreference(key, value);
	}

	/** Queues an event of the given type with its parameters for the server. */
	public static void trackEvent(Context context, int type, String event, Map<String, String> params, List<String> settings) {
		List<String> fields = new ArrayList<>();
		// The type goes in as a quoted string: type 3 with params {level=5} gives the fields
		// "type":"3" and "level":"5", as separate members rather than one JSON object.
		fields.add("\"type\":\"" + type + "\"");
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// JSONObject.quote escapes quotes and backslashes in keys and values; a param
				// named type adds a second type member.
				fields.add(org.json.JSONObject.quote(entry.getKey()) + ":" + org.json.JSONObject.quote(entry.getValue()));
			}
		}
		EventReporter.report(event, fields, settings);
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/** Loads the control info from the server again. */
	public static void initialize() {
		// Does not change initialized; isInitialized keeps its value until setInitialized is
		// called.
		ApiService.getInstance().loadControlInfo();
	}

	/** Signs in to VK asking for the given permissions (callers check VK is there). */
	public static void requestVkPermissions(Activity activity, String... permissions) {
		com.vk.sdk.VKSdk.login(activity, permissions);
	}

	public static void initVk(Application app) {
		com.vk.sdk.VKSdk.initialize(app);
	}

	// Payment screens: system resources, logs, toasts, the pay result and the pending callbacks.

	private static final String PENDING_CALLBACK = "OASIS_PENDING_PAY_CALLBACK_";

	public static int getSystemResId(String type, String name) {
		// Searches the framework's "android" package rather than the app's, and returns 0 if there
		// is no match.
		return Resources.getSystem().getIdentifier(name, type, "android");
	}

	/** The scan-to-pay entry needs a camera. */
	public static boolean isChargeMenuEnabled(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Tells the game's paymentCallback the outcome of a pay screen: RESULT_OK (-1) is success,
	 * 4 (the user cancelled) the game's cancel 2, any other code a failure (0).
	 */
	public static void notifyPayResult(PayInfoDetail payInfo, int code, String message) {
		// Only code 4 maps to the cancel status 2, so Activity.RESULT_CANCELED (0) reaches the
		// game as a failure.
		int status = code == Activity.RESULT_OK ? -1 : code == 4 ? 2 : 0;
		Log.i(TAG, "pay result " + code + ": " + message);
		if (SessionState.platformInterface != null) {
			// With no platformInterface the result is only logged; a null payInfo sends an empty
			// pay way.
			SessionState.platformInterface.paymentCallback(payInfo == null ? "" : payInfo.pay_way, status, message);
		}
	}

	/** Keeps a pay callback until the server took it; GooglePlayPayHelper sends it again. */
	public static void cachePendingCallback(String orderId, String query) {
		// Key is the prefix plus the order id, e.g. order A1 gives OASIS_PENDING_PAY_CALLBACK_A1;
		// caching the same order again overwrites the query.
		savePreference(PENDING_CALLBACK + orderId, query);
	}

	public static void removePendingCallback(String orderId) {
		SessionState.prefsEditor.remove(PENDING_CALLBACK + orderId).apply();
	}

	/** The kept pay callbacks by order id. */
	public static Map<String, String> getPendingCallbacks() {
		// A fresh map, empty while prefs is null, so callers can remove entries while they iterate
		// over it.
		Map<String, String> pending = new HashMap<>();
		if (SessionState.prefs != null) {
			for (Map.Entry<String, ?> entry : SessionState.prefs.getAll().entrySet()) {
				if (entry.getKey().startsWith(PENDING_CALLBACK)) {
					// Strips the prefix to give the bare order id, and turns each value into its
					// String form.
					pending.put(entry.getKey().substring(PENDING_CALLBACK.length()), String.valueOf(entry.getValue()));
				}
			}
		}
		return pending;
	}

	// The panels' helpers: sign-in state, messages, input checks, list footers.
	public static boolean isLoggedIn() {
		// Signed in means a current user with a non-empty uid; a user object with a blank uid
		// counts as signed out.
		return SessionState.currentUser != null && !android.text.TextUtils.isEmpty(SessionState.currentUser.uid);
	}

	public static void showToast(Context context, String text) {
		android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
	}

	public static void showMessage(Context context, String text) {
		showToast(context, text);
	}

	/** Shows the string resource of that name. */
	public static void showNotice(Context context, String resName) {
		// An unknown name gives id 0, and getString then throws Resources.NotFoundException.
		showToast(context, context.getString(getResourceId("string", resName)));
	}

	public static boolean isValidEmail(String email) {
		return email != null && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isValidPhone(String phone) {
		// Digits only, 5 to 15 of them: "12345" passes, while "1234", "+4412345" and numbers with
		// spaces fail.
		return phone != null && phone.matches("[0-9]{5,15}");
	}

	public static boolean isAppInstalled(Context context, String pkg) {
		try {
			// getPackageInfo throws when the package is absent; any exception here reads as not
			// installed.
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static android.view.View inflateLoadingView(Activity activity, int layoutId) {
		// With a null root, the layout's own root layout_ attributes are not applied until the
		// view is added to a parent.
		return activity.getLayoutInflater().inflate(layoutId, null);
	}

	public static android.view.View inflateNoMoreView(Activity activity, int layoutId) {
		return activity.getLayoutInflater().inflate(layoutId, null);
	}

	public static void logInfo(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, msg);
	}
}
