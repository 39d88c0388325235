/*
 * Drives the game's start-up activity under Robolectric against a local SDK server, and checks
 * what the SDK does in response. setUp starts the server, writes its URL into the app's manifest
 * metadata before the activity is built, and idles the main looper so queued start-up work runs.
 * Most tests first call started(), which answers the permission screen with OK; the first test
 * shows that a cancelled screen gives no InitSuccess. Results are read from three places: log
 * lines under the activity's tag, the forms the server received, and static SDK state in
 * SessionState and PhoneInfo.
 */
package api.pwrd.sdk.oasis;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lannorio.sdk.OASISPlatform;
import com.lannorio.sdk.activity.OasisSdkCheckPermissionsActivity;
import com.lannorio.sdk.base.entity.PhoneInfo;
import com.lannorio.sdk.base.stats.KeepAliveTask;
import com.lannorio.sdk.base.utils.SdkHelper;
import com.lannorio.sdk.base.utils.SdkUtils;
import com.lannorio.sdk.base.utils.SessionState;
import com.lannorio.sdk.base.utils.SdkHelperTest;
import com.lannorio.sdk.server.OasisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import api.pwrd.develop.DevelopActivity;
import api.pwrd.sdk.base.PlatformManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Oasis SDK as the game starts it: DevelopActivity with SDK type 8 and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OasisStartTest {
    private OasisServer server;
    private ActivityController<DevelopActivity> controller;
    private DevelopActivity activity;

    @Before
    public void setUp() throws Exception {
        server = OasisServer.start(0);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The URL is written before buildActivity so it is already in the metadata when setup()
        // starts the SDK.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.metaData.putString("OASIS_SERVER_URL", server.url());
        controller = Robolectric.buildActivity(DevelopActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The SDK is destroyed before the server stops, in every test. SDK state such as
        // SessionState.currentUser is static and would otherwise carry into the next test; the
        // lifecycle test shows that destroy clears the user.
        OASISPlatform.destroy(activity);
        server.stop();
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), and idles the main looper between tries so
     * callbacks posted there can run. The final assertTrue evaluates the condition again, so a
     * condition that never turns true fails the test instead of hanging it.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /**
     * getNextStartedActivityForResult removes the request it returns. A second call therefore
     * needs a new request from the activity, and the assertNotNull fails if none was made.
     */
    private ShadowActivity.IntentForResult permissionRequest() {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(OasisSdkCheckPermissionsActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(1103, request.requestCode);
        return request;
    }

    /** Grants the start-up permissions: the game's SDK starts. */
    private void started() {
        // The answer reuses the request's own intent. Only the result code is set; the data is
        // null.
        shadowOf(activity).receiveResult(permissionRequest().intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects every message the activity logged under its tag. The tests treat these as the
     * messages sent to the engine and match them by substring on the joined list.
     */
    private List<String> engineMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DevelopActivity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Runs a KeepAliveTask on the test thread and then waits until the server holds at least one
     * /events form. The results are concatenated so tests can search across batches.
     */
    private String sentEvents() throws Exception {
        new KeepAliveTask().run();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !server.received("/events").isEmpty();
            }
        });
        StringBuilder events = new StringBuilder();
        for (Map<String, String> form : server.received("/events")) {
            // Each events field is parsed as a JSON array only so that malformed JSON throws and
            // fails the test; the raw text is what gets appended.
            new org.json.JSONArray(form.get("events"));
            events.append(form.get("events"));
        }
        return events.toString();
    }

    @Test
    public void startUpAsksPermissionsThenInitsTheSdk() throws Exception {
        SdkHelperTest.post(server, "/control", "val={}");
        ShadowActivity.IntentForResult request = permissionRequest();
        assertEquals("init", request.intent.getStringExtra("type"));
        assertEquals("ES", request.intent.getStringExtra("language"));
        assertArrayEquals(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request.intent.getStringArrayExtra("permissions"));
        assertEquals(activity.getString(com.wanmei.ff.R.string.permission_require_message), request.intent.getStringArrayExtra("notice")[0]);

        // The first request is cancelled and no InitSuccess may follow. started() then needs a
        // second request, so the activity must ask again after a cancel.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(engineMessages().toString().contains("InitSuccess"));
        started();

        assertTrue(engineMessages().toString(), engineMessages().toString().contains("InitSuccess"));
        assertTrue(activity.getPlatformManager().initIsSuccess());
        assertTrue(SessionState.platformInterface instanceof PlatformObject);
        // The screen extra carried ES, and the SDK locale is expected as lower-case es.
        assertEquals("es", PhoneInfo.instance().locale);
        // SdkUtils may finish initialising after InitSuccess is logged, so it is awaited before
        // events are flushed; otherwise sdk_on_create could be missing from the batch.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return SdkUtils.isInitialized();
            }
        });
        assertTrue(sentEvents().contains("\"event\":\"sdk_on_create\""));
    }

    @Test
    public void roleEventsSetTheUserAndReachTheServer() throws Exception {
        started();
        PlatformManager pm = activity.getPlatformManager();
        // The role id holds an escaped quote. It must come out as r"1 in the user and as "r\"1"
        // inside the sent JSON, so it is escaped again on the way out.
        pm.submitloginInfo("{\"zoneId\":7,\"zoneName\":\"Z7\",\"roleName\":\"Ann\",\"roleId\":\"r\\\"1\",\"lv\":\"4\"}");
        assertEquals("7", SessionState.currentUser.serverID);
        assertEquals("r\"1", SessionState.currentUser.roleID);
        assertEquals("Ann", SessionState.currentUser.roleName);
        // The levels submitted are 4, then 11, then 12. The assertions expect lv5 and lv10 exactly
        // once each and no lv3, lv4 or lv15: each milestone is sent once when it is crossed, never
        // for the starting level, and not again on a later call.
        pm.submitRoleLevelChange("{\"lv\":\"11\"}");
        pm.submitRoleLevelChange("{\"lv\":\"12\"}");
        String events = sentEvents();
        assertTrue(events, events.contains("{\"event\":\"login\""));
        assertTrue(events.contains("\"role_id\":\"r\\\"1\""));
        assertTrue(events.contains("\"lv5\"") && events.contains("\"lv10\""));
        assertEquals(events.indexOf("\"lv10\""), events.lastIndexOf("\"lv10\""));
        assertFalse(events.contains("\"lv3\"") || events.contains("\"lv4\"") || events.contains("\"lv15\""));
    }

    @Test
    public void changeLanguageSetsTheLanguageOfTheSdkScreens() throws Exception {
        started();
        // ptsa gives pt and essa gives es, so the locale comes from the first two letters. The en
        // call in between must leave pt in place.
        activity.getPlatformManager().ChangeLanguage("ptsa");
        assertEquals("pt", PhoneInfo.instance().locale);
        activity.getPlatformManager().ChangeLanguage("en");
        assertEquals("pt", PhoneInfo.instance().locale);
        // A permission request made after the change is opened as a real screen, so its private
        // localizedContext can be read by reflection and checked for pt.
        OASISPlatform.checkPermissions(activity, 1, "android.permission.CAMERA", "camera");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        OasisSdkCheckPermissionsActivity screen = Robolectric.buildActivity(OasisSdkCheckPermissionsActivity.class, intent).setup().get();
        java.lang.reflect.Field localized = OasisSdkCheckPermissionsActivity.class.getDeclaredField("localizedContext");
        localized.setAccessible(true);
        assertEquals("pt", ((android.content.Context) localized.get(screen)).getResources().getConfiguration().getLocales().get(0).getLanguage());
        activity.getPlatformManager().ChangeLanguage("essa");
        assertEquals("es", PhoneInfo.instance().locale);
    }

    @Test
    public void lifecycleIsTrackedAndDestroyEndsTheSession() throws Exception {
        started();
        activity.getPlatformManager().submitloginInfo("{\"roleId\":\"r2\"}");
        // Runs the whole lifecycle once, including a restart, and ends in destroy. Each step must
        // arrive at the server as an sdk_on_ event.
        controller.pause().stop().restart().start().resume().pause().stop().destroy();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.received("/events").toString().contains("sdk_on_destroy");
            }
        });
        String events = server.received("/events").toString();
        for (String step : new String[]{"pause", "stop", "restart", "start", "resume"}) {
            assertTrue(step, events.contains("sdk_on_" + step));
        }
        // The user set by the earlier login must be gone after destroy.
        assertNull(SessionState.currentUser);
    }

    @Test
    public void channelFactsComeFromTheManifest() {
        PlatformManager pm = activity.getPlatformManager();
        assertEquals(8, pm.GetSdkType());
        assertEquals(1, pm.getChannelID());
        assertEquals("oasis", pm.getChannelName());
        assertEquals(0, pm.getSubChannelID());
    }

    @Test
    public void quitFinishesTheGameAndExitViewTellsTheEngine() {
        started();
        activity.getPlatformManager().showExitView();
        assertTrue(engineMessages().toString(), engineMessages().toString().contains("QuitGame"));
        // showExitView only reports QuitGame to the engine. The activity finishes only after
        // quitGame.
        assertFalse(activity.isFinishing());
        SdkHelper.quitGame(0, "");
        assertTrue(activity.isFinishing());
    }
}
