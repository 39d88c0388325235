/*
 * Static helpers used by the SDK's other classes. They check for optional third-party SDKs by
 * loading a known class and keep social-plugin visibility flags in preferences. They resolve the
 * country from the SIM, locale and IP data in PhoneInfo, and track one-time startup steps timed
 * against SessionState. A background ping parses its statistics and reports them as an event. Most
 * methods read or write the shared PhoneInfo and SessionState singletons.
 */
package com.lannorio.sdk.base.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import com.lannorio.sdk.OasisCallback;
import com.lannorio.sdk.base.entity.CountryUtils;
import com.lannorio.sdk.base.entity.PhoneInfo;
import com.lannorio.sdk.base.service.ApiService;
import com.lannorio.sdk.base.stats.EventReporter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SdkHelper {
	public static boolean isVkAvailable() {
		boolean result = false;
		try{
			// Available means only that the class loads; a missing class is logged and yields
			// false on every call.
			Class.forName("com.vk.sdk.VKSdk");
			result = true;
		} catch (ClassNotFoundException e) {
			SdkUtils.log("SDKUtils","未接入VK");
		}
		return result;
	}

	public static boolean isKtplayAvailable() {
		boolean result = false;
		try{
			Class.forName("com.ktplay.open.KTPlay");
			result = true;
		} catch (ClassNotFoundException e) {
			SdkUtils.log("SDKUtils","未接入KTPlay");
		}
		return result;
	}

	public static boolean isLineAvailable(){
		boolean result = false;
		try{
			Class.forName("com.linecorp.linesdk.auth.LineLoginApi");
			result = true;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			SdkUtils.log("SDKUtils","可能原因：1、没有关联 line-sdk-*.aar\n2、trackinfo.xml中没有配置line_app_channelId参数\n"+e.toString());
		}
		return result;
	}

	public static void trackStep(String step) {
		// Once step three has been tracked the stored flag is 1, and every later call does
		// nothing, across launches as well.
		int sdkStep = (int) SdkUtils.getPreference("sdk_step_key", 0);
		if (sdkStep != 1) {
			long time = System.currentTimeMillis();
			Map<String, String> params = new HashMap<>();
			// from_origin is milliseconds since SessionState.startTime; from_prev is milliseconds
			// since the previous tracked step, forced to 0 for step one.
			params.put("from_origin", "" + (time - SessionState.startTime));
			if ("sdk_track_step1".equalsIgnoreCase(step)) {
				params.put("from_prev", "" + 0);
			} else {
				params.put("from_prev", "" + (time - SessionState.lastTrackTime));
			}
			SdkUtils.trackEvent(null,2, step, params, null);
			// Updated after the event so the next step measures its gap from this one.
			SessionState.lastTrackTime = time;
			if ("sdk_track_step3".equalsIgnoreCase(step)) {
				SdkUtils.savePreference("sdk_step_key", 1);
			}
		}
	}

	public static String stripPlus(String accountdata) {
		if (TextUtils.isEmpty(accountdata)) {
			accountdata = "";
		} else {
			// Only a leading plus triggers the replace, but replace then removes every plus, e.g.
			// "+86+1" becomes "861".
			if(accountdata.startsWith("+"))
				accountdata = accountdata.replace("+", "");
		}
		return accountdata;
	}

	public static String getCountry2() {
		// Tries the SIM country, then the default locale (the first locale-list entry on Android N
		// and above), then the IP country, and falls back to "US"; any non-empty result is
		// uppercased.
		String country2 = PhoneInfo.instance().iso2Country;
		if(!TextUtils.isEmpty(country2)){
			country2 = country2.toUpperCase(Locale.US);
		}else{
			try{
				Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? LocaleList.getDefault().get(0) : Locale.getDefault();
				country2 = locale.getCountry();
				if(!TextUtils.isEmpty(country2)){
					country2 = country2.toUpperCase(Locale.US);
					return country2;
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			if(TextUtils.isEmpty(country2))
				country2 = PhoneInfo.instance().ipToCountry;

			if (!TextUtils.isEmpty(country2)) {
				country2 = country2.toUpperCase(Locale.US);
			} else {
				country2 = "US";
			}
		}
		return country2;
	}

	/**
	 * Country code from the SIM country, else the IP country, else US.
	 */
	public static String getCountryCode() {
		if (!TextUtils.isEmpty(PhoneInfo.instance().iso2Country)) {
			return CountryUtils.getCode(PhoneInfo.instance().iso2Country);
		}
		if (!TextUtils.isEmpty(PhoneInfo.instance().ipToCountry)) {
			return CountryUtils.getCode(PhoneInfo.instance().ipToCountry);
		}
		return CountryUtils.getCode("US");
	}

	public static void quitGame(int type, String data) {
		if (SessionState.platformInterface != null) {
			// Does nothing when no platform interface has been set.
			SessionState.platformInterface.quitApplication(type, data);
		}
	}

	public static void validateToken(String accountData, String serverArea, OasisCallback callback){
		ApiService.getInstance().validateToken(accountData, serverArea, callback);
	}

	public static void requestPermissions(Activity activity, String... permissions){
		if (isVkAvailable()){
			SdkUtils.requestVkPermissions(activity, permissions);
		}
	}

	public static void setGameArea(Map<String, String> hashMap) {
		// A null map or a missing or empty area leaves gameArea unchanged.
		if(hashMap != null && hashMap.containsKey("area")){
			String str = hashMap.get("area");
			if(!TextUtils.isEmpty(str)){
				PhoneInfo.instance().gameArea = str;
			}
		}
	}

	public static boolean isLineShown(Activity activity){
		// Reads the flag saved by setSocialVisibility, defaulting to false if it was never set.
		return (boolean) SdkUtils.getPreference("isShowLine", false);
	}

	public static boolean isVkShown(Activity activity){
		return (boolean) SdkUtils.getPreference("isShowVK", false);
	}

	/**
	 * Sets whether the vk or line social plugin is shown.
	 * @param type social plugin name
	 * @param isShow is this social plugin be shown
     */
	public static void setSocialVisibility(String type, boolean isShow){
		// Types other than "vk" and "line" are ignored; a null type throws from the string switch.
		switch (type){
			case "vk": SdkUtils.savePreference("isShowVK", isShow);
				break;
			case "line": SdkUtils.savePreference("isShowLine", isShow);
				break;
			default:
				break;
		}
	}
	public static void initSocial(Application app){
		if (SdkHelper.isVkAvailable()){
			SdkUtils.initVk(app);
		}
	}

	public static void ping(final String domain , final int number){
		// arguments passed separately so the domain cannot add options to the command
		final String[] command = {"ping", "-c", String.valueOf(number), domain};
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> logs = new ArrayList<>();
				try{
					Process p = Runtime.getRuntime().exec(command);
					// Waits for the process to exit before reading its output, and the output
					// lines are joined with no separator.
					int status = p.waitFor();
					InputStream input = p.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(input));
					StringBuffer buffer = new StringBuffer();
					String line = "";
					while ((line = reader.readLine()) != null){
						buffer.append(line);
					}
					reader.close();
					p.destroy();
					if (status == 0){
						String result = buffer.toString();
						// The loss text lies between "received," and two chars before "packet",
						// e.g. "4 received, 0% packet loss" yields "0".
						int loss0 = result.lastIndexOf("received,");
						int loss1 = result.lastIndexOf("packet") - 2;
						logs.add("\"net_type\":\"" + PhoneInfo.instance().netWorkType.toLowerCase(Locale.US) + "\"");
						logs.add("\"net_subtype\":\"" + PhoneInfo.instance().netWorkSubType + "\"");
						if(loss0 != -1 && loss1 != -1){
							String lossStr = result.substring(loss0 + 9, loss1).trim();
							logs.add("\"loss\":\"" + lossStr + "\"");
						}
						// Round-trip stats sit between the last "=" and the last "ms", e.g. "=
						// 1.0/2.0/3.0/0.5 ms" splits into min 1.0, avg 2.0 and max 3.0. A missing
						// marker makes substring throw, and the catch absorbs it.
						int avg0 = result.lastIndexOf("=");
						int avg1 = result.lastIndexOf("ms");
						String avgStr = result.substring(avg0 + 1, avg1).trim();
						String[] avg = avgStr.split("/");
						if (avg != null && avg.length > 2){
							logs.add("\"min\":\"" + avg[0] + "\"");
							logs.add("\"max\":\"" + avg[2] + "\"");
							logs.add("\"avg\":\"" + avg[1] + "\"");
						}
						logs.add("\"time\":\"" + number + "\"");
						logs.add("\"target\":\"" + domain + "\"");
						// Eight entries means both loss and round-trip stats were parsed: two
						// network fields, loss, three times, count and target. Otherwise nothing
						// is reported.
						if (logs.size() == 8){
							EventReporter.report("sdk_ping", logs, null);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
