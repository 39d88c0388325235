/*
 * Wraps the KTPlay community SDK behind static calls that return early when the KTPlay classes are
 * not in the build or KTPlay reports itself disabled. init must run with an activity before the
 * others, and onResume and onPause forward the activity lifecycle. Login and the forum both sign
 * in to KTPlay with an id built from the game code and the current user's uid. A successful login
 * routes KTPlay's activity-status changes into the session user's forum flag and into the listener
 * held in statusListener.
 */
package com.lannorio.sdk.base.utils;

import android.app.Activity;

import com.google.firebase.crash.FirebaseCrash;
import com.ktplay.open.KTAccountManager;
import com.ktplay.open.KTError;
import com.ktplay.open.KTPlay;
import com.ktplay.open.KTUser;
import com.lannorio.sdk.OASISKtplayListener;
import com.lannorio.sdk.base.entity.PhoneInfo;

/**
 * 管理KTPlay API；未集成KTPlay时，会阻止对KTPlay API的调用
 *
 */
public class KtplayManager {
	private static String TAG = "GameSdkKTPlay";
	/**
	 * Set only through setStatusListener and read by the status callback that login installs, so
	 * it may still be null there.
	 */
	static OASISKtplayListener.OnStatusChangedListener statusListener;

	public static void setStatusListener(OASISKtplayListener.OnStatusChangedListener statusChangedListener) {
		// The class check comes first so that short-circuit evaluation never touches KTPlay when
		// its class is absent; if either check fails, the stored listener is left as it was.
		if(SdkHelper.isKtplayAvailable() && KTPlay.isEnabled()){
			statusListener = statusChangedListener;
		}
	}

	public static void login() {
		if (!SdkHelper.isKtplayAvailable() || !KTPlay.isEnabled()) {
			return;
		}
		// Dereferences SessionState.currentUser, so a user must be set before calling; e.g. game
		// code g1 and uid 42 give the KTPlay id g1_42.
		KTAccountManager.loginWithGameUser(PhoneInfo.instance().gameCode + "_" + SessionState.currentUser.uid, new KTAccountManager.KTGameUserLoginListener() {
			@Override
			public void onLoginResult(boolean bSuccess, String error, KTUser user, KTError ktError) {
				if (bSuccess) {
					SdkUtils.log(TAG, "Ktplay 登录成功：gameUserId=" + user.gameUserId);
					KTPlay.setOnActivityStatusChangedListener(new KTPlay.OnActivityStatusChangedListener() {
						@Override
						public void onActivityChanged(boolean b) {
							if (SessionState.currentUser != null){
								SessionState.currentUser.setBbsIsNewInfo(b);
							}
							if (statusListener != null) {
								statusListener.onStatusChangedListener(b);
							}
						}
					});
				} else {
					SdkUtils.log(TAG, "Ktplay 登录失败");
				}
			}
		});
	}

	public static void init(Activity activity) {
		if (!SdkHelper.isKtplayAvailable()) {
			return;
		}

		// Notifications are switched off before KTPlay is started.
		KTPlay.setNotificationEnabled(false);
		try {
			// The app key and secret come from string resources looked up by name; any failure is
			// printed and reported to Firebase crash reporting instead of propagating.
			KTPlay.startWithAppKey(activity,
					activity.getResources().getString(SdkUtils.getResourceId("string", "ktplay_app_key")),
					activity.getResources().getString(SdkUtils.getResourceId("string", "ktplay_app_secret")));
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrash.report(new Exception("SDK上报：GameSdkKTPlay.startWithAppKey; 4.9.1", e));
		}
	}

	public static void onResume(Activity activity) {
		if (!SdkHelper.isKtplayAvailable()) {
			return;
		}
		KTPlay.onResume(activity);
	}

	public static void onPause(Activity activity) {
		if (!SdkHelper.isKtplayAvailable()) {
			return;
		}
		KTPlay.onPause(activity);
	}

	public static void showForum(final Activity activity) {
		// If any of the three conditions fails, the same forum notice is shown and nothing else
		// happens.
		if (!SdkHelper.isKtplayAvailable() || !SdkUtils.isLoggedIn() || !KTPlay.isEnabled()) {
			SdkUtils.showNotice(activity, "oasisgames_sdk_forum_2");
			return;
		}
		// An existing KTPlay session opens the forum at once; otherwise it logs in first and opens
		// the forum only on success, showing the notice on failure.
		if (KTAccountManager.isLoggedIn()) {
			KTPlay.show();
		} else {
			KTAccountManager.loginWithGameUser(PhoneInfo.instance().gameCode + "_" + SessionState.currentUser.uid, new KTAccountManager.KTGameUserLoginListener() {
				@Override
				public void onLoginResult(boolean bSuccess, String error, KTUser user, KTError ktError) {
					if (bSuccess) {
						SdkUtils.log(TAG, "Ktplay 登录成功：gameUserId=" + user.gameUserId);
						KTPlay.show();
					} else {
						SdkUtils.log(TAG, "Ktplay 登录失败");
						SdkUtils.showNotice(activity, "oasisgames_sdk_forum_2");
					}
				}
			});
		}
	}

	public static void setLanguage(String language, String country) {
		if (!SdkHelper.isKtplayAvailable() || !KTPlay.isEnabled()) {
			return;
		}
		// Only the language "tw", in any letter case, is rewritten; a null language throws here.
		if (language.equalsIgnoreCase("tw")) {
			language = "zh-TW";
		}
		KTPlay.setLanguage(language, country);
	}

	public static void logout() {
		if (!SdkHelper.isKtplayAvailable() || !KTPlay.isEnabled()) {
			return;
		}
		KTAccountManager.logout();
	}

	public static void setOnSoundStartListener(final OASISKtplayListener.OnSoundStartListener listener) {
		if (!SdkHelper.isKtplayAvailable() || !KTPlay.isEnabled()) {
			return;
		}
		// The caller's listener is invoked without a null check when sound starts, and likewise
		// when it stops below.
		KTPlay.setOnSoundStartListener(new KTPlay.OnSoundStartListener() {
			@Override
			public void onSoundStart() {
				listener.onSoundStart();
			}
		});
	}

	public static void setOnSoundStopListener(final OASISKtplayListener.OnSoundStopListener listener) {
		if (!SdkHelper.isKtplayAvailable() || !KTPlay.isEnabled()) {
			return;
		}
		KTPlay.setOnSoundStopListener(new KTPlay.OnSoundStopListener() {
			@Override
			public void onSoundStop() {
				listener.onSoundStop();
			}
		});
	}
}
