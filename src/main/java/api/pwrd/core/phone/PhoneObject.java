/*
 * Gathers device and app facts for the Unity side and keeps battery state current through
 * broadcasts. init registers a battery receiver, which caches level and charging state, and a
 * connectivity receiver; both send DeviceStatusChanged through UnityMessenger, and current values
 * are then read back through the getters. init also fetches the connectivity and Wi-Fi services
 * that getConnectivityType and getWifiSignalStrength rely on, so it must run before them and
 * before finish. The other methods query the platform on each call through the stored activity or
 * MainActivity.currentActivity, and several report failures as a string, -1, 0 or false instead of
 * throwing.
 */
package api.pwrd.core.phone;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import api.pwrd.core.main.MainActivity;
import api.pwrd.core.unity.UnityMessenger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class PhoneObject extends PhoneInterface {
    private static final String TAG = "com.freejoy.ff.PhoneObject"; // for adb logcat

    private BroadcastReceiver batteryLevelReceiver;
    private BroadcastReceiver phoneStatusReceiver;

    private MainActivity mMainActivity = null;
	public PhoneObject(MainActivity context) {
		mMainActivity = context;
	}

    /**
     * Cached by the battery receiver as a fraction of full charge; it stays zero until the first
     * battery broadcast arrives.
     */
    private float batteryPower;
    private boolean batteryCharging;
    private ConnectivityManager connectManager;
    private WifiManager wifiManager;

	public void init() {

        // Battery broadcasts are sticky, so registering delivers the current state right away and
        // batteryPower is filled without waiting for a change.
        batteryLevelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                // Level over scale gives a fraction, e.g. 45 of 100 gives 0.45; the float cast
                // keeps the division from truncating to 0.
                batteryPower = (float) level / scale;
                // Only the charging status counts as true; full or discharging give false.
                batteryCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING);

                UnityMessenger.SendMessageToMain("DeviceStatusChanged", "");
            }
        };

        // Sends only the event name with an empty payload on each connectivity change.
        phoneStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UnityMessenger.SendMessageToMain("DeviceStatusChanged", "");
            }
        };

        mMainActivity.registerReceiver(batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        mMainActivity.registerReceiver(phoneStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        connectManager = (ConnectivityManager) mMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        wifiManager = (WifiManager)mMainActivity.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Must follow init, because unregisterReceiver throws IllegalArgumentException for a receiver
	 * that was never registered.
	 */
	public void finish() {
        mMainActivity.unregisterReceiver(batteryLevelReceiver);
        mMainActivity.unregisterReceiver(phoneStatusReceiver);
	}

	public String GetOSInfo() {
		// E.g. SDK level 23 with release 6.0 yields SDK_INT23|6.0.
		return "SDK_INT" + Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE;
	}

	/**
	 * Returns the versionName of this app's own package, or the exception text if the package
	 * lookup fails.
	 */
	public String GetVersion() {
		PackageManager manager = MainActivity.currentActivity.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(
					MainActivity.currentActivity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return e.toString();
		}
		return info.versionName;
	}

	public PhoneInfo getPhoneInfo() {
		PhoneInfo info = new PhoneInfo();

		TelephonyManager tm = (TelephonyManager) mMainActivity
				.getSystemService(Context.TELEPHONY_SERVICE);

		info.mPhoneBrand = Build.BRAND;
		info.mPhoneModel = Build.MODEL;
		info.mPhoneRelease = Build.VERSION.RELEASE;
		info.mPhoneImie = tm.getDeviceId();
		return info;
	}

	/**
	 * Hands the APK to the system installer through a view intent. Success only means the
	 * installer activity was started, not that installation finished; a missing file is checked
	 * before a missing activity, and any exception is returned as text.
	 */
	public String Install(String apkPath) {
		File file = new File(apkPath);
		if (!file.exists()) {
			return "File Not Found";
		}
		if (MainActivity.currentActivity == null) {
			return "context == null";
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			MainActivity.currentActivity.startActivity(intent);
		} catch (Exception e) {
			return "JavaException \"" + e.toString() + "\"";
		}
		return "Success";
	}

	public float getBatteryPower() {
        return batteryPower;
	}

    public boolean isBatteryCharging() {
        return batteryCharging;
    }

    public int getWifiSignalStrength() {
        // Buckets RSSI into 0 to 4 bars, e.g. -65 dBm falls in -70 to -51 and returns 3; values
        // above 0 or below -100 return 0.
        int rssi = wifiManager.getConnectionInfo().getRssi();

        if (rssi <= 0 && rssi >= -50)
            return 4;
        else if (rssi < -50 && rssi >= -70)
            return 3;
        else if (rssi < -70 && rssi >= -80)
            return 2;
        else if (rssi < -80 && rssi >= -100)
            return 1;
        else
            return 0;
    }

	public int getConnectivityType() {
        NetworkInfo activeNetInfo = connectManager.getActiveNetworkInfo();
        // Returns the platform network type constant of the active network, or -1 when no network
        // is active.
        return activeNetInfo != null ? activeNetInfo.getType() : -1;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public long getFreeDiskSpace() {
		long freeSpace = 0L;

		// 获取可用分区大小等
		File sdcardDir = Environment.getExternalStorageDirectory();

		// Both disk methods measure the partition behind the external storage directory.
		StatFs sf = new StatFs(sdcardDir.getAbsolutePath());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			freeSpace = sf.getAvailableBlocksLong() * sf.getBlockSizeLong();
		} else {
			// Before the long getters existed, one factor is widened first so the product can't
			// overflow int: 3,000,000 blocks of 4096 bytes is 12,288,000,000, beyond the int
			// range.
			freeSpace = (long) sf.getAvailableBlocks() * sf.getBlockSize();
		}
		return freeSpace;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public long getTotalDiskSpace() {
		long totalSpace = 0;

		// 获取分区总大小
		File sdcardDir = Environment.getExternalStorageDirectory();

		StatFs sf = new StatFs(sdcardDir.getAbsolutePath());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			totalSpace = sf.getBlockCountLong() * sf.getBlockSizeLong();
		} else {
			// Same widening as in getFreeDiskSpace.
			totalSpace = (long) sf.getBlockCount() * sf.getBlockSize();
		}
		return totalSpace;
	}

	public int getAvailMemory() {
		// 获取android当前可用内存大小
		ActivityManager am = (ActivityManager) mMainActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// Shifting right by 10 converts bytes to KiB, e.g. 2,147,483,648 bytes gives 2,097,152,
		// which fits in an int where the byte count would not.
		return (int)(mi.availMem >> 10);
	}

	/**
	 * Returns this process's total private dirty memory in kB, or -1 when the activity service is
	 * missing or the result doesn't hold exactly one entry.
	 */
	public long getCurrentProcessMemory() {
		ActivityManager am = (ActivityManager) mMainActivity.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null) {
			int pid = android.os.Process.myPid();
			int[] pids = {pid};
			long totalPrivateDirty = -1;  // kB
			Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(pids);
			if (memInfo.length == 1)
				totalPrivateDirty = memInfo[0].getTotalPrivateDirty();
			return totalPrivateDirty;
		}
		return -1;
	}

	public void ShowMemoryInfo() {
		ActivityManager am = (ActivityManager) MainActivity.currentActivity
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> list = am
				.getRunningAppProcesses();
		// Matches by substring, so processes whose names contain the package name, including
		// longer names that extend it, are logged too; each match gets one log entry with per-heap
		// and total figures.
		for (ActivityManager.RunningAppProcessInfo procinfo : list) {
			if (procinfo.processName.indexOf(MainActivity.currentActivity
					.getPackageName()) != -1) {
				Debug.MemoryInfo[] memoryInfos = am
						.getProcessMemoryInfo(new int[] { procinfo.pid });
				StringBuilder memoryInfo = new StringBuilder();
				memoryInfo
						.append(" proccess Name:")
						.append(procinfo.processName)
						.append("\n pid:")
						.append(procinfo.pid)
						.append("\n dalvikPrivateDirty:")
						.append(memoryInfos[0].dalvikPrivateDirty)
						.append("\n dalvikPss:")
						.append(memoryInfos[0].dalvikPss)
						.append("\n dalvikSharedDirty:")
						.append(memoryInfos[0].dalvikSharedDirty)
						.append("\n nativePrivateDirty:")
						.append(memoryInfos[0].nativePrivateDirty)
						.append("\n nativePss:")
						.append(memoryInfos[0].nativePss)
						.append("\n nativeSharedDirty:")
						.append(memoryInfos[0].nativeSharedDirty)
						.append("\n otherPrivateDirty:")
						.append(memoryInfos[0].otherPrivateDirty)
						.append("\n otherPss:")
						.append(memoryInfos[0].otherPss)
						.append("\n otherSharedDirty:")
						.append(memoryInfos[0].otherSharedDirty)
						.append("\n TotalPrivateDirty:")
						.append(memoryInfos[0].getTotalPrivateDirty())
						.append("\n TotalPss:")
						.append(memoryInfos[0].getTotalPss())
						.append("\n TotalSharedDirty:")
						.append(memoryInfos[0].getTotalSharedDirty());
				Log.i(TAG, memoryInfo.toString());
			}
		}
	}
	
	public int getTotalMemory() {
		int total = 0;
		try {
			// Reads only the first line of SYSTEM_MEMORY_FILE, splits it on whitespace and takes
			// the second token as the total; e.g. a line with a label, 3809532 and a unit gives
			// 3809532. An IOException leaves 0.
			FileReader fr = new FileReader(SYSTEM_MEMORY_FILE);
			BufferedReader br = new BufferedReader(fr);

			String memLine = br.readLine();
			String[] memTemp = memLine.split("\\s+");

			total = Integer.valueOf(memTemp[1]);
			br.close();
		} catch (IOException e) {
		}
		return total;
	}
	
	public boolean isSimulator() {
		boolean isSimulator = false;
		try {
			// Runs getprop for one property and reports true only when its first output line trims
			// to 1; any exception, empty output or other value gives false.
			Process process = Runtime.getRuntime().exec("getprop microvirt.gles");
			InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String microvirt = bufferedReader.readLine();
			inputStreamReader.close();
			bufferedReader.close();
			process.destroy();
			if (microvirt != null && microvirt.trim().equals("1"))
				isSimulator = true;
		} catch (Exception e) {
		}
		return isSimulator;
	}
	
	public void cleanMemory() {
        ActivityManager activityManager = (ActivityManager) mMainActivity.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null)
            return;
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();

        for (int i = 0; i < procList.size(); i++) {
            ActivityManager.RunningAppProcessInfo appProcInfo = procList.get(i);
            // Lower importance values mean more important processes, so foreground and visible
            // ones are skipped and only those ranked below visible are targeted.
            if (appProcInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
                continue;
            String[] pkgList = appProcInfo.pkgList;
            for (String pkg : pkgList) {
                try {
                    activityManager.killBackgroundProcesses(pkg);
                } catch (SecurityException e) {
                    // A SecurityException ends the loop over this process's packages only; the
                    // next process is still tried.
                    break;
                }
            }
        }
	}

	/**
	 * Opens the store page for packageName through a market URI, optionally pinned to the store
	 * app named by marketPackage. Returns true only when startActivity returned without throwing;
	 * an empty packageName returns false without trying.
	 */
	public boolean openMarket(String packageName, String marketPackage) {
        boolean ok = false;
        if (!TextUtils.isEmpty(packageName)) {
			try {
                Uri uri = Uri.parse("market://details?id=" + packageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (!TextUtils.isEmpty(marketPackage))
                    intent.setPackage(marketPackage);
                // NEW_TASK lets the store open in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mMainActivity.startActivity(intent);
                ok = true;
            }catch(ActivityNotFoundException e) {
                e.printStackTrace();
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        return ok;
	}
}
