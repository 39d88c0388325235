/*
 * Tests PhoneObject as the started DevelopActivity creates it. Battery and connectivity broadcasts
 * update the object's state, and each one also notifies the game, which the activity logs as
 * "DeviceStatusChanged()" under its own tag. Counting those lines checks that the receivers are
 * registered while the activity lives and are gone after it is destroyed. The device queries are
 * checked against Robolectric's shadows of Build, WifiManager, ConnectivityManager and
 * ActivityManager. Install and openMarket are judged by what they return and by the intents they
 * start.
 */
package api.pwrd.core.phone;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import api.pwrd.develop.Develop;
import api.pwrd.develop.DevelopActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneObjectTest {
    private ActivityController<DevelopActivity> controller;
    private DevelopActivity activity;
    private PhoneObject phone;

    @Before
    public void setUp() {
        controller = Develop.start(-1);
        activity = controller.get();
        phone = activity.getPhoneObject();
    }

    /**
     * ShadowLog keeps every line logged so far, so callers compare against a count taken earlier
     * rather than against zero.
     */
    private int statusMessages() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DevelopActivity")) {
            if (item.msg.equals("DeviceStatusChanged()")) n++;
        }
        return n;
    }

    /**
     * The scale is fixed at 100, so a level of 45 becomes a battery power of 0.45; idling delivers
     * the broadcast to the registered receivers before returning.
     */
    private void battery(int level, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryAndConnectivityBroadcastsReachTheGame() {
        int before = statusMessages();
        battery(45, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(0.45f, phone.getBatteryPower(), 0.0001f);
        assertTrue(phone.isBatteryCharging());
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(0.8f, phone.getBatteryPower(), 0.0001f);
        assertFalse(phone.isBatteryCharging());
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Two battery broadcasts and one connectivity broadcast give three notifications, one
        // each.
        assertEquals(before + 3, statusMessages());

        // After the activity is destroyed, a further broadcast adds no notification, so the
        // receivers were unregistered on the way down.
        controller.pause().stop().destroy();
        battery(10, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(before + 3, statusMessages());
    }

    @Test
    public void deviceQueries() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The OS info joins "SDK_INT", the API level, a "|" and the release string.
        assertEquals("SDK_INT" + Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE, phone.GetOSInfo());
        assertEquals("1.0", phone.GetVersion());
        PhoneInfo info = phone.getPhoneInfo();
        assertEquals(Build.BRAND, info.mPhoneBrand);
        assertEquals(Build.MODEL, info.mPhoneModel);
        assertEquals(Build.VERSION.RELEASE, info.mPhoneRelease);

        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // Each pair is an RSSI in dBm and the expected level from 0 to 4. They show -50 still
        // gives 4 while -51 gives 3, -75 gives 2, -90 gives 1, and both -101 and a positive
        // reading give 0.
        int[][] buckets = {{-40, 4}, {-50, 4}, {-51, 3}, {-70, 3}, {-75, 2}, {-90, 1}, {-101, 0}, {5, 0}};
        for (int[] bucket : buckets) {
            // Each round takes the current connection info, changes its RSSI and installs it
            // again, so the next query reads the new value.
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            shadowOf(wifiInfo).setRssi(bucket[0]);
            shadowOf(wifi).setConnectionInfo(wifiInfo);
            assertEquals("rssi " + bucket[0], bucket[1], phone.getWifiSignalStrength());
        }

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(ConnectivityManager.TYPE_WIFI, phone.getConnectivityType());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the connectivity type is -1.
        assertEquals(-1, phone.getConnectivityType());

        assertTrue(phone.getTotalDiskSpace() >= phone.getFreeDiskSpace());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3221225472 bytes of free memory must come back as 3145728, which is that value divided
        // by 1024, so getAvailMemory reports in KiB.
        memory.availMem = 3221225472L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(3145728, phone.getAvailMemory());
        // Total memory is only checked where the host machine has /proc/meminfo to read.
        if (new File("/proc/meminfo").exists()) {
            assertTrue(phone.getTotalMemory() > 0);
        }
        assertFalse(phone.isSimulator());
    }

    @Test
    public void installOpenMarketAndCleanMemory() throws Exception {
        // A missing path returns "File Not Found" without starting anything.
        assertEquals("File Not Found", phone.Install("/no/such/file.apk"));
        File apk = File.createTempFile("game", ".apk");
        String answer = phone.Install(apk.getAbsolutePath());
        // An existing file either returns "Success", after starting an activity for its file URI,
        // or returns a message beginning with "JavaException"; the test accepts both.
        assertTrue(answer, answer.equals("Success") || answer.startsWith("JavaException"));
        if (answer.equals("Success")) {
            assertEquals(Uri.fromFile(apk), shadowOf(activity).getNextStartedActivity().getData());
        }

        // An empty package name returns false; otherwise a market details URI for the package is
        // started, restricted to the given store package.
        assertFalse(phone.openMarket("", "com.android.vending"));
        assertTrue(phone.openMarket("com.wanmei.ff", "com.android.vending"));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.wanmei.ff", market.getData().toString());
        assertEquals("com.android.vending", market.getPackage());

        // The only check made on cleanMemory is that it completes without throwing.
        phone.cleanMemory();
    }
}
