/*
 * Tests the SDK's login as the game runs it, against a local OasisServer whose URL the tests place
 * in the OASIS_SERVER_URL meta-data. Each provider's sign-in activity gets its account through a
 * static setAccount call, so a provider without an account fails. The play helper takes the place
 * of the system. It launches each activity started for a result and hands that activity's result
 * code and intent back to the one below it. Logins are observed as LoginSuccess lines logged under
 * "DevelopActivity", server calls through received(path), and the saved session through
 * SessionState. setUp resets the static state that the tests change, and tearDown destroys the
 * platform and stops the server.
 */
package api.pwrd.sdk.oasis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lannorio.sdk.OASISPlatform;
import com.lannorio.sdk.OasisCallback;
import com.lannorio.sdk.activity.OasisSdkLoginByGoogle;
import com.lannorio.sdk.activity.OasisSdkLoginByLine;
import com.lannorio.sdk.activity.OasisSdkLoginByTwitter;
import com.lannorio.sdk.activity.OasisSdkLoginByVK;
import com.lannorio.sdk.base.entity.UserInfo;
import com.lannorio.sdk.base.utils.SdkHelper;
import com.lannorio.sdk.base.utils.SdkUtils;
import com.lannorio.sdk.base.utils.SessionState;
import com.lannorio.sdk.server.OasisServer;
import com.linecorp.linesdk.auth.LineAuthenticationActivity;
import com.twitter.sdk.android.core.identity.OAuthActivity;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import api.pwrd.develop.DevelopActivity;
import api.pwrd.sdk.base.PlatformManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login of the Oasis SDK as the game starts it: DevelopActivity with SDK type 8, the stand-in server and sign-ins. */
@RunWith(RobolectricTestRunner.class)
public class OasisLoginTest {
    private OasisServer server;
    private DevelopActivity activity;
    private PlatformManager pm;
    /**
     * The activities play has launched: index 0 is the root, and the last entry is the one on top.
     */
    private final List<Activity> stack = new ArrayList<>();
    /**
     * For each activity above the root, the intent that started it, in the same order, so a
     * finishing activity's result goes back with its own request.
     */
    private final List<Intent> requests = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Every provider starts each test without an account, Play services report success, and
        // VKSdk's appId is reset through reflection to 0.
        SignInHubActivity.setAccount(null, null, null);
        OAuthActivity.setAccount(0, null, null, null, null);
        VKServiceActivity.setAccount(null, null, null, null, null);
        LineAuthenticationActivity.setAccount(null, null, null);
        GoogleApiAvailability.status = ConnectionResult.SUCCESS;
        Field appId = VKSdk.class.getDeclaredField("appId");
        appId.setAccessible(true);
        appId.set(null, 0);
        // The server's URL must be in the meta-data before startGame builds the activity that
        // reads it.
        server = OasisServer.start(0);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.metaData.putString("OASIS_SERVER_URL", server.url());
        startGame();
    }

    /** The game's activity starts and grants the start-up permissions. */
    private void startGame() {
        activity = Robolectric.buildActivity(DevelopActivity.class).setup().get();
        // Idling lets the activity start its activity for a result, and the test then answers it
        // with RESULT_OK. The second idle runs the handling of that answer before the platform
        // manager is read.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        pm = activity.getPlatformManager();
    }

    @After
    public void tearDown() {
        OASISPlatform.destroy(activity);
        server.stop();
    }

    /** The activity manager's part: launches each started activity, hands each result back, until quiet. */
    private void play(Activity root) throws Exception {
        // Calling play again with the same root keeps the activities that are still open from the
        // previous call.
        if (stack.isEmpty() || stack.get(0) != root) {
            stack.clear();
            stack.add(root);
        }
        // Stops after 20 rounds in a row with nothing started or finished; any progress resets the
        // count. Each 20 ms sleep gives work on other threads, such as server replies, time to
        // post back to the main looper.
        for (int quiet = 0; quiet < 20; quiet++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(root).getNextStartedActivityForResult();
            Activity top = stack.get(stack.size() - 1);
            if (started != null) {
                requests.add(started.intent);
                // The started activity is built as the class its component names, with the
                // starting intent, so it sees its own extras.
                stack.add(Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), started.intent).setup().get());
                quiet = 0;
            } else if (top != root && top.isFinishing()) {
                stack.remove(top);
                shadowOf(stack.get(stack.size() - 1)).receiveResult(requests.remove(requests.size() - 1),
                        shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                quiet = 0;
            }
        }
    }

    /** A provider screen run on its own. */
    private ShadowActivity screen(Class<? extends Activity> cls) throws Exception {
        // The provider screen itself is the root, so the sign-in activity it starts is played for
        // it, and the screen must have finished with a result by the end.
        Activity screen = Robolectric.buildActivity(cls).setup().get();
        play(screen);
        assertTrue(screen.isFinishing());
        return shadowOf(screen);
    }

    private void choose(int item) throws Exception {
        // Clicks an item in the latest list dialog, which is the provider choice, and then plays
        // from the game activity so the chosen screen runs.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        play(activity);
    }

    private static CharSequence[] choice() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless the dialog is still on screen, so calling choice() alone asserts that the
        // choice is showing.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getItems();
    }

    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DevelopActivity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 250 times at 20 ms each, about five seconds, idling each time; the final
        // assert makes a timeout fail the test.
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** Waits for the n-th LoginSuccess; checks it is uid,token,,platform,isThirdPay and answers the token. */
    private static String awaitLogin(final int n, String uid, String platform) throws Exception {
        // The groups capture the uid as digits, the token as word characters and the platform,
        // around an empty field and a final false. For example,
        // "LoginSuccess(100001,abc,,google,false)" gives uid 100001, token abc and platform
        // google.
        final Pattern login = Pattern.compile("LoginSuccess\\((\\d+),(\\w+),,(\\w+),false\\)");
        final List<Matcher> logins = new ArrayList<>();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The log is read again from the start on every poll, so the list is rebuilt
                // instead of added to.
                logins.clear();
                for (String message : messages()) {
                    Matcher m = login.matcher(message);
                    if (m.matches()) {
                        logins.add(m);
                    }
                }
                return logins.size() >= n;
            }
        });
        // Exactly n lines must have matched, so an extra login would also fail here.
        assertEquals(n, logins.size());
        Matcher last = logins.get(n - 1);
        // The uid and platform are compared as one string, so a failure shows both.
        assertEquals(uid + " " + platform, last.group(1) + " " + last.group(3));
        return last.group(2);
    }

    private String notice(int id) {
        return activity.getString(id);
    }

    @Test
    public void firstLoginGoesThroughTheChosenProviderAndTheServer() throws Exception {
        SignInHubActivity.setAccount("Ann", "ann@example.com", "gid-1");
        pm.Login();
        // Only Google and Twitter are offered by default; VK and LINE appear only after
        // setSocialVisibility.
        assertArrayEquals(new CharSequence[]{"Google", "Twitter"}, choice());
        choose(0);
        // The first user the server creates gets uid 100001.
        String token = awaitLogin(1, "100001", "google");
        Map<String, String> form = server.received("/login").get(0);
        // The /login form carries the platform, the account's email as platform_id, its display
        // name and its Google id token.
        assertEquals("google ann@example.com Ann gid-1",
                form.get("platform") + " " + form.get("platform_id") + " " + form.get("name") + " " + form.get("token"));
        assertEquals("100001", pm.GetUserId());
        assertEquals(token, pm.GetUserToken());
        // A first login leaves the operation empty; after an account switch it becomes "2".
        assertEquals("", SessionState.currentUser.getOperation());
        // The saved user under "currentuserinfos" holds the issued token, which lets later logins
        // skip the choice.
        assertTrue(SessionState.prefs.getString("currentuserinfos", "").contains(token));
        final String[] valid = new String[1];
        // The server accepts the token it issued. Its answer comes back through a callback, so the
        // test waits for it.
        SdkHelper.validateToken(token, "eu", new OasisCallback() {
            public void success(Object data) {
                valid[0] = "ok";
            }

            public void error(String msg) {
                valid[0] = msg;
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return valid[0] != null;
            }
        });
        assertEquals("ok", valid[0]);
    }

    @Test
    public void theSavedUserLogsInAgainWithoutAskingUnlessTheServerRefuses() throws Exception {
        OAuthActivity.setAccount(7, "ann", "ann@example.com", "tw-token", "tw-secret");
        pm.Login();
        choose(1);
        String token = awaitLogin(1, "100001", "twitter");
        assertEquals("tw-secret", server.received("/login").get(0).get("secret"));
        // The first choice dialog is kept so the test can tell later whether a new one was shown.
        AlertDialog firstChoice = ShadowAlertDialog.getLatestAlertDialog();

        // With a saved user, Login goes to /login/auto with the saved token and reports the same
        // token, while the only choice dialog stays the old, hidden one.
        pm.Login();
        assertEquals(token, awaitLogin(2, "100001", "twitter"));
        assertEquals(firstChoice, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(firstChoice.isShowing());
        assertEquals(token, server.received("/login/auto").get(0).get("token"));

        // A saved token the server does not know makes the automatic login fail. The notice is
        // toasted, the saved user is cleared to "", and a fresh choice dialog opens, which the
        // test waits for because the refusal arrives later.
        SdkUtils.savePreference("currentuserinfos", "{\"uid\":\"100001\",\"token\":\"forged\"}");
        pm.Login();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != firstChoice;
            }
        });
        assertEquals(notice(com.wanmei.ff.R.string.oasisgames_sdk_login_notice_autologin_exception), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new CharSequence[]{"Google", "Twitter"}, choice());
        assertEquals("", SessionState.prefs.getString("currentuserinfos", null));
    }

    @Test
    public void aLoginReachesTheEngineWithoutMetaDataAndWithACommaInTheToken() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The package's meta-data is removed entirely to show that the report to the game does not
        // depend on it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.metaData = null;
        UserInfo user = new UserInfo();
        user.uid = "100001";
        user.token = "a,b";
        user.platform = "google";
        // reloadGame hands the user straight to the game; the comma in the token arrives as %2C,
        // so it cannot be mistaken for a separator between the fields.
        SessionState.platformInterface.reloadGame(user);
        assertTrue(messages().toString(), messages().contains("LoginSuccess(100001,a%2Cb,,google,false)"));
    }

    @Test
    public void switchingAccountLogsOutThenLogsInTheNewUser() throws Exception {
        SignInHubActivity.setAccount("Ann", "ann@example.com", "gid-1");
        pm.Login();
        choose(0);
        awaitLogin(1, "100001", "google");
        // VK and LINE are made visible only after the first login, so the choice shown after the
        // logout lists all four.
        SdkHelper.setSocialVisibility("vk", true);
        SdkHelper.setSocialVisibility("line", true);
        LineAuthenticationActivity.setAccount("U42", "Bob", "line-token");
        // Counting the messages first lets the test check which message the logout produces first.
        int before = messages().size();

        // Logout reports "Logout(suc)" before anything else and then shows the choice; picking
        // LINE, at index 3, creates the second user, 100002.
        pm.Logout();
        assertArrayEquals(new CharSequence[]{"Google", "Twitter", "VK", "LINE"}, choice());
        choose(3);
        awaitLogin(2, "100002", "line");
        assertEquals("Logout(suc)", messages().get(before));
        assertEquals("2", SessionState.currentUser.getOperation());
        Map<String, String> form = server.received("/login").get(1);
        // LINE's form sends the LINE user id as platform_id, the display name and the access
        // token.
        assertEquals("U42 Bob line-token", form.get("platform_id") + " " + form.get("name") + " " + form.get("token"));
    }

    @Test
    public void aFailedSignInLeavesTheUserAtTheChoiceWithItsNotice() throws Exception {
        SdkHelper.setSocialVisibility("line", true);
        pm.Login();
        // With only LINE added, it is at index 2, which the choices below use.
        assertArrayEquals(new CharSequence[]{"Google", "Twitter", "LINE"}, choice());
        // No Google account is set, so the sign-in ends with the cancel notice and the choice
        // stays on screen.
        choose(0);
        assertEquals(notice(com.wanmei.ff.R.string.oasisgames_sdk_login_notice_cancel), ShadowToast.getTextOfLatestToast());
        choice();

        // With Play services missing, the Google screen shows a dialog; dismissing it finishes the
        // screen, and playing again hands that result back, which brings the unavailable notice.
        GoogleApiAvailability.status = ConnectionResult.SERVICE_MISSING;
        choose(0);
        ShadowDialog.getLatestDialog().dismiss();
        play(activity);
        assertEquals(notice(com.wanmei.ff.R.string.oasisgames_sdk_login_notice_unavailable), ShadowToast.getTextOfLatestToast());
        choice();

        // An empty LINE user id is still sent to the server, as the empty platform_id shows, but
        // the login fails with the failed notice, no current user and the choice shown again.
        LineAuthenticationActivity.setAccount("", "Ann", "line-token");
        choose(2);
        // The failure reaches the dialog later, so the test waits until the choice is showing
        // again.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        assertEquals(notice(com.wanmei.ff.R.string.oasisgames_sdk_login_notice_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("/login").get(0).get("platform_id").isEmpty());
        assertNull(SessionState.currentUser);

        // A login that succeeds takes the choice left showing away.
        AlertDialog left = ShadowAlertDialog.getLatestAlertDialog();
        LineAuthenticationActivity.setAccount("U42", "Ann", "line-token");
        pm.Login();
        choose(2);
        awaitLogin(1, "100001", "line");
        // The choice dialog that was still showing from the failures above is gone after the later
        // login succeeds.
        assertFalse(left.isShowing());
    }

    @Test
    public void theSavedUserOutlivesARestartOfTheGameButNotALogout() throws Exception {
        SignInHubActivity.setAccount("Ann", "ann@example.com", "gid-1");
        pm.Login();
        choose(0);
        String token = awaitLogin(1, "100001", "google");
        // onDestroy followed by a new activity acts as a restart; the saved user survives it and
        // logs in again with the same token.
        pm.onDestroy();
        startGame();
        pm.Login();
        assertEquals(token, awaitLogin(2, "100001", "google"));
        pm.Logout();
        // Logout clears the saved user to "", so the next Login would ask again.
        assertEquals("", SessionState.prefs.getString("currentuserinfos", null));
    }

    @Test
    public void googleScreenAnswersItsCodes() throws Exception {
        // Run on its own, the Google screen answers 2 with no account. An account with an empty
        // name answers -1 and uses the email as the name, and a missing id token answers 5.
        assertEquals(2, screen(OasisSdkLoginByGoogle.class).getResultCode());
        SignInHubActivity.setAccount("", "ann@example.com", "gid-1");
        ShadowActivity google = screen(OasisSdkLoginByGoogle.class);
        assertEquals(-1, google.getResultCode());
        Intent data = google.getResultIntent();
        assertEquals("ann@example.com ann@example.com gid-1",
                data.getStringExtra("name") + " " + data.getStringExtra("email") + " " + data.getStringExtra("token"));
        SignInHubActivity.setAccount("Ann", "ann@example.com", null);
        assertEquals(5, screen(OasisSdkLoginByGoogle.class).getResultCode());

        Activity failed = Robolectric.buildActivity(OasisSdkLoginByGoogle.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // When the screen's own sign-in request comes back with code 7, the screen finishes with
        // 4.
        shadowOf(failed).receiveResult(shadowOf(failed).getNextStartedActivityForResult().intent, 7, null);
        assertEquals(4, shadowOf(failed).getResultCode());

        // A connection failure the user resolves: the client connects again and signs in.
        SignInHubActivity.setAccount("Ann", "ann@example.com", "gid-1");
        // The screen is only created, and the test calls onConnectionFailed itself with a result
        // that can be resolved. The screen starts the resolution for a result; answering it with
        // RESULT_OK makes the screen connect again, sign in and finish with -1.
        OasisSdkLoginByGoogle resolved = Robolectric.buildActivity(OasisSdkLoginByGoogle.class).create().get();
        resolved.onConnectionFailed(new ConnectionResult(4) {
            public boolean hasResolution() {
                return true;
            }

            public void startResolutionForResult(Activity activity, int requestCode) {
                activity.startActivityForResult(new Intent("resolve"), requestCode);
            }
        });
        shadowOf(resolved).receiveResult(shadowOf(resolved).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        play(resolved);
        assertEquals(-1, shadowOf(resolved).getResultCode());
        assertEquals("ann@example.com", shadowOf(resolved).getResultIntent().getStringExtra("email"));

        // With Play services missing, the screen stays open behind its dialog; it only finishes,
        // with 3, after the dialog is dismissed and the looper runs.
        GoogleApiAvailability.status = ConnectionResult.SERVICE_MISSING;
        Activity unusable = Robolectric.buildActivity(OasisSdkLoginByGoogle.class).setup().get();
        assertFalse(unusable.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, shadowOf(unusable).getResultCode());
        assertTrue(unusable.isFinishing());
    }

    @Test
    public void lineScreenAnswersItsCodes() throws Exception {
        // LINE answers 2 with no account and 0 without an access token. A full account gives -1,
        // with the display name, user id and access token as extras.
        assertEquals(2, screen(OasisSdkLoginByLine.class).getResultCode());
        LineAuthenticationActivity.setAccount("U1", "Ann", null);
        assertEquals(0, screen(OasisSdkLoginByLine.class).getResultCode());
        LineAuthenticationActivity.setAccount("U1", "Ann", "line-token");
        ShadowActivity line = screen(OasisSdkLoginByLine.class);
        assertEquals(-1, line.getResultCode());
        Intent data = line.getResultIntent();
        assertEquals("Ann U1 line-token", data.getStringExtra("display_name") + " " + data.getStringExtra("user_id")
                + " " + data.getStringExtra("accessToken"));
    }

    @Test
    public void twitterScreenAnswersItsCodes() throws Exception {
        // Twitter answers 2 with no account and 0 without an email. A full account gives -1 with
        // four extras and stores the session in SessionState.twitterSession.
        assertEquals(2, screen(OasisSdkLoginByTwitter.class).getResultCode());
        OAuthActivity.setAccount(7, "ann", null, "tw-token", "tw-secret");
        assertEquals(0, screen(OasisSdkLoginByTwitter.class).getResultCode());
        OAuthActivity.setAccount(7, "ann", "ann@example.com", "tw-token", "tw-secret");
        ShadowActivity twitter = screen(OasisSdkLoginByTwitter.class);
        assertEquals(-1, twitter.getResultCode());
        Intent data = twitter.getResultIntent();
        assertEquals("ann ann@example.com tw-token tw-secret", data.getStringExtra("name") + " " + data.getStringExtra("email")
                + " " + data.getStringExtra("token") + " " + data.getStringExtra("secret"));
        assertEquals("ann", SessionState.twitterSession.getUserName());
    }

    /** VK answers only when the SDK's start initialised it (SdkHelper.initSocial). */
    @Test
    public void vkScreenAnswersItsCodes() throws Exception {
        // With no VK account, the screen answers 0.
        assertEquals(0, screen(OasisSdkLoginByVK.class).getResultCode());
        VKServiceActivity.setAccount("5", "Ann", "Lee", "ann@example.com", "vk-token");
        ShadowActivity vk = screen(OasisSdkLoginByVK.class);
        assertEquals(-1, vk.getResultCode());
        Intent data = vk.getResultIntent();
        // The name joins the first and last names with a space, and the trailing "|" shows the
        // secret extra is an empty string, since a missing one would print "null".
        assertEquals("Ann Lee|ann@example.com|vk-token|", data.getStringExtra("name") + "|" + data.getStringExtra("email")
                + "|" + data.getStringExtra("token") + "|" + data.getStringExtra("secret"));
    }

    /** VK and LINE as if their SDKs were not in the app. */
    @Implements(SdkHelper.class)
    public static class ShadowNoSocialSdks {
        @Implementation
        protected static boolean isVkAvailable() {
            return false;
        }

        @Implementation
        protected static boolean isLineAvailable() {
            return false;
        }
    }

    /**
     * Shadows only apply to instrumented classes, so SdkHelper's package is listed for
     * instrumentation alongside the shadow.
     */
    @Test
    @Config(instrumentedPackages = "com.lannorio.sdk.base.utils", shadows = ShadowNoSocialSdks.class)
    public void withoutTheirSdksVkAndLineAreNotOfferedAndTheirScreensAnswerOne() throws Exception {
        // Even when made visible, VK and LINE are not offered while their availability checks say
        // false, and both screens answer 1.
        SdkHelper.setSocialVisibility("vk", true);
        SdkHelper.setSocialVisibility("line", true);
        pm.Login();
        assertArrayEquals(new CharSequence[]{"Google", "Twitter"}, choice());
        assertEquals(1, screen(OasisSdkLoginByVK.class).getResultCode());
        assertEquals(1, screen(OasisSdkLoginByLine.class).getResultCode());
    }

    @Test
    public void lineSaltIsMadeOnce() throws Exception {
        // The LINE SDK's preferences file, opened here to read its "salt" entry directly.
        final android.content.SharedPreferences prefs = activity.getSharedPreferences(
                "com.linecorp.linesdk.sharedpreference.encryptionsalt", 0);
        com.linecorp.linesdk.a.c.a(activity);
        // The test waits until the salt has been written after the call with the activity, since
        // it may not be there when the call returns.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getString("salt", null) != null;
            }
        });
        String salt = prefs.getString("salt", null);
        // A second call with the activity, given 100 ms, must leave the stored salt as it was.
        com.linecorp.linesdk.a.c.a(activity);
        Thread.sleep(100);
        assertEquals(salt, prefs.getString("salt", null));
        // Two calls without an argument must return equal values.
        assertEquals(com.linecorp.linesdk.a.c.a(), com.linecorp.linesdk.a.c.a());
    }
}
