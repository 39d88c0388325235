/*
 * Drives the SDK's panels, shares, push handling, attribution events, image loading and verify
 * button through Robolectric, as a game calling the SDK would reach them. Each test starts a local
 * OasisServer, writes its URL into the app's metadata, launches DevelopActivity and answers its
 * startup permission request, then sends custom messages or calls PlatformManager methods. Results
 * are checked through toasts, dialogs, started intents, DevelopActivity log lines and the requests
 * the server recorded. Sign-in is faked by writing SessionState.currentUser directly, and
 * background work is waited on by polling a condition with OasisStartTest.await.
 */
package api.pwrd.sdk.oasis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.lannorio.sdk.OASISPlatform;
import com.lannorio.sdk.activity.OasisSdkCustomerServiceListActivity;
import com.lannorio.sdk.activity.OasisSdkLoginByTwitter;
import com.lannorio.sdk.activity.OasisSdkPayActivity;
import com.lannorio.sdk.activity.OasisSdkShareByTwitterActivity;
import com.lannorio.sdk.activity.OasisSdkShareImageActivity;
import com.lannorio.sdk.activity.OasisSdkSuggestionActivity;
import com.lannorio.sdk.base.communication.NotificationClickReceiver;
import com.lannorio.sdk.base.entity.TargetImageOptions;
import com.lannorio.sdk.base.entity.UserInfo;
import com.lannorio.sdk.base.list.CountrySelectView;
import com.lannorio.sdk.base.list.VerifyButton;
import com.lannorio.sdk.base.service.MyGcmListenerService;
import com.lannorio.sdk.base.stats.KeepAliveTask;
import com.lannorio.sdk.base.utils.ImageLoader;
import com.lannorio.sdk.base.utils.SessionState;
import com.lannorio.sdk.server.OasisServer;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import api.pwrd.develop.DevelopActivity;
import api.pwrd.sdk.base.PlatformManager;

import static api.pwrd.sdk.oasis.OasisStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's panels, shares, push and attribution, as the game reaches them (SDK type 8, stand-in server). */
@RunWith(RobolectricTestRunner.class)
public class OasisPanelsTest {
    private OasisServer server;
    private ActivityController<DevelopActivity> controller;
    private DevelopActivity activity;
    private PlatformManager pm;

    @Before
    public void setUp() throws Exception {
        // The metadata is written before the activity is built, so anything read while the
        // activity is set up already sees this server's URL.
        server = OasisServer.start(0);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("OASIS_SERVER_URL", server.url());
        controller = Robolectric.buildActivity(DevelopActivity.class).setup();
        activity = controller.get();
        // Idling runs the work posted during setup, which includes a startActivityForResult for
        // permissions; the test answers it with RESULT_OK and idles again so the granted path
        // finishes before the PlatformManager is taken.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult permissions = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(permissions.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        pm = activity.getPlatformManager();
    }

    @After
    public void tearDown() {
        // SDK, KTAccountManager and server state is static or process-wide, so each test releases
        // it here to keep one test's user, listeners or port from leaking into the next.
        OASISPlatform.destroy(activity);
        com.ktplay.open.KTAccountManager.logout();
        server.stop();
    }

    /**
     * Replaces the current user with a fresh UserInfo without any login flow; roleId may be null
     * when a test needs only a uid.
     */
    private static void signIn(String uid, String roleId) {
        SessionState.currentUser = new UserInfo();
        SessionState.currentUser.uid = uid;
        SessionState.currentUser.roleID = roleId;
    }

    /**
     * Joins every message logged under the DevelopActivity tag, one per line, so tests can search
     * it for outcome names such as ShareImageFailed.
     */
    private String engineMessages() {
        StringBuilder messages = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DevelopActivity")) {
            messages.append(item.msg).append('\n');
        }
        return messages.toString();
    }

    /**
     * Pops the next intent from the shadow's started-activity queue, so each call consumes one
     * intent and consecutive calls check consecutive launches.
     */
    private Intent started(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String text(int id) {
        return activity.getString(id);
    }

    @Test
    public void forumLogsTheUserInAndShowsIt() {
        // With no current user the forum is not opened and a toast is shown instead.
        pm.sendCustomMessage("show_bbs", "");
        assertEquals(text(com.lannorio.sdk.R.string.oasisgames_sdk_forum_2), ShadowToast.getTextOfLatestToast());

        signIn("u1", null);
        pm.sendCustomMessage("show_bbs", "");
        AlertDialog forum = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message is the package name joined to the uid, so user u1 gives
        // com.wanmei.ff_u1.
        assertEquals("com.wanmei.ff_u1", shadowOf(forum).getMessage().toString());

        // After an account switch the forum is the new user's.
        pm.Logout();
        // Logging out and signing in as u2 must yield a message ending in u2, showing the forum is
        // not reused from the previous user.
        signIn("u2", null);
        pm.sendCustomMessage("show_bbs", "");
        assertEquals("com.wanmei.ff_u2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void personalCentreListsTheScreensAndOpensEach() {
        pm.sendCustomMessage("show_personal_center", "");
        assertEquals(text(com.lannorio.sdk.R.string.oasisgames_sdk_pcenter_login), ShadowToast.getTextOfLatestToast());

        signIn("u1", null);
        String[] opened = {"com.lannorio.sdk.activity.OasisSdkPayHistoryActivity", OasisSdkSuggestionActivity.class.getName(),
                OasisSdkCustomerServiceListActivity.class.getName(), OasisSdkPayActivity.class.getName()};
        // The dialog is reopened for each of its five items; the first four must start the listed
        // activities in order, and the fifth opens the forum, whose dialog is checked after the
        // loop.
        for (int i = 0; i < 5; i++) {
            pm.sendCustomMessage("show_personal_center", "");
            ShadowAlertDialog centre = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            // The centre is rebuilt on every message and always offers five items.
            assertEquals(5, centre.getItems().length);
            centre.clickOnItem(i);
            if (i < 4) {
                assertEquals(opened[i], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
        }
        assertEquals("com.wanmei.ff_u1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Builds a single-pointer event at x 10 and the given y, with down time and event time both
     * set to now.
     */
    private static MotionEvent touch(int action, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
    }

    @Test
    public void customerServiceListsQuestionTypesAndSendsTheFeedback() throws Exception {
        // The server answers with two question types.
        server.keep("/question/types", "{\"question_types\":[{\"name\":\"Payment\"},{\"name\":\"Account\"}]}");
        pm.sendCustomMessage("show_customer_service", "");
        Intent intent = started(activity, OasisSdkCustomerServiceListActivity.class);
        OasisSdkCustomerServiceListActivity list = Robolectric.buildActivity(OasisSdkCustomerServiceListActivity.class, intent).setup().get();
        final ListView view = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter holds one row more than there are types, because of the header row
                // at position 0; so Payment is at 1 and Account at 2.
                return view.getAdapter() != null && view.getAdapter().getCount() == 3;
            }
        });
        assertEquals("Account", ((com.lannorio.sdk.base.entity.QuestionType) view.getItemAtPosition(2)).name);

        // A tap does not refresh; a pull past the header does.
        server.keep("/question/types", "{\"question_types\":[{\"name\":\"Payment\"},{\"name\":\"Account\"},{\"name\":\"Bug\"}]}");
        // A tap without movement must not reload, even though the server now has a third type;
        // after 300 ms and an idle the count is still 3.
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 0));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, view.getAdapter().getCount());
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
        // Moving from y 0 to 2000 pulls well past the header, which triggers the reload that
        // brings the count to 4.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1000));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 2000));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 2000));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return view.getAdapter().getCount() == 4;
            }
        });

        // Clicking position 1 picks Payment, and the suggestion later sent for it carries type
        // "2".
        view.performItemClick(null, 1, 1);
        OasisSdkSuggestionActivity form = Robolectric.buildActivity(OasisSdkSuggestionActivity.class,
                started(list, OasisSdkSuggestionActivity.class)).setup().get();
        EditText email = (EditText) form.findViewById(com.lannorio.sdk.R.id.oasisgames_sdk_feedback_view_email);
        EditText question = (EditText) form.findViewById(com.lannorio.sdk.R.id.oasisgames_sdk_feedback_view_discrip);
        TextView submit = (TextView) form.findViewById(com.lannorio.sdk.R.id.oasisgames_sdk_feedback_view_submit);
        // Email is validated before the description: an invalid address gives the email error even
        // though the description is empty as well.
        email.setText("ann@");
        submit.performClick();
        assertEquals(text(com.lannorio.sdk.R.string.oasisgames_sdk_feedback_submit_error_email), ShadowToast.getTextOfLatestToast());
        email.setText("ann@example.com");
        submit.performClick();
        assertEquals(text(com.lannorio.sdk.R.string.oasisgames_sdk_feedback_submit_error_descrip), ShadowToast.getTextOfLatestToast());
        question.setText("My gems are gone");
        submit.performClick();
        // A successful submission shows a dialog, so the test waits for it before reading what the
        // server received.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        Map<String, String> sent = server.received("/suggestion").get(0);
        assertEquals("ann@example.com", sent.get("email"));
        assertEquals("My gems are gone", sent.get("content"));
        assertEquals("2", sent.get("type"));
        // Confirming the result dialog is what finishes the suggestion form.
        ShadowDialog.getLatestDialog().findViewById(com.lannorio.sdk.R.id.oasisgames_sdk_common_dialog_notitle_sure).performClick();
        assertTrue(form.isFinishing());
    }

    @Test
    public void shareImageTellsTheGameTheOutcome() throws Exception {
        // The temp file exists, so adding the suffix gives a path that doesn't, which must report
        // ShareImageFailed.
        File image = File.createTempFile("shot", ".png");
        pm.ShareImage(image.getPath() + ".gone", "app", "title", "desc");
        assertTrue(engineMessages().contains("ShareImageFailed"));

        // Closing the chooser is a cancel; an OK from the target or a chosen target is a success.
        int[] results = {Activity.RESULT_CANCELED, Activity.RESULT_OK, Activity.RESULT_CANCELED};
        // Each result code pairs with the outcome at the same index; the third run returns
        // CANCELED yet must report success because a target was chosen first.
        String[] heard = {"ShareImageCanceled", "ShareImageSuccess", "ShareImageSuccess"};
        for (int i = 0; i < 3; i++) {
            pm.ShareImage(image.getPath(), "app", "title", "desc");
            OasisSdkShareImageActivity share = Robolectric.buildActivity(OasisSdkShareImageActivity.class,
                    started(activity, OasisSdkShareImageActivity.class)).setup().get();
            Intent chooser = shadowOf(share).getNextStartedActivityForResult().intent;
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            // The image is handed to the chooser as a content URI, not as a raw file path.
            assertEquals("content", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
            // FLAG_NO_CREATE returns only a pending intent the share activity already created, so
            // this send relies on that activity having registered it; the broadcast marks a target
            // as chosen.
            if (i == 2) {
                // The chooser's part: it sends the pending intent it was given.
                android.app.PendingIntent.getBroadcast(share, 0, new Intent("com.wanmei.ff.SHARE_CHOSEN").setPackage("com.wanmei.ff"),
                        android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_IMMUTABLE).send();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Logs are cleared so each run's check sees only that run's outcome message.
            ShadowLog.clear();
            shadowOf(share).receiveResult(chooser, results[i], null);
            assertTrue(share.isFinishing());
            assertTrue(engineMessages(), engineMessages().contains(heard[i]));
        }
    }

    @Test
    public void pushPostsANotificationThatBringsTheGameForward() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The service is given a receive intent carrying a sender and message, then started once
        // with flags 0 and start id 1.
        Robolectric.buildService(MyGcmListenerService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "sender").putExtra("message", "Your castle is ready")).create().startCommand(0, 1);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Your castle is ready", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("oasis_push", posted.get(0).getChannelId());
        // Tapping the notification sends a broadcast to NotificationClickReceiver rather than
        // opening an activity directly.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(NotificationClickReceiver.class.getName(), tap.getComponent().getClassName());

        // The receiver is called directly with the tap intent and must start DevelopActivity from
        // the application context.
        new NotificationClickReceiver().onReceive(app, tap);
        Intent launch = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertEquals(DevelopActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void attributionReportsTheChannelEvents() throws Exception {
        // A role id is set so the role-specific setuserinfo event is produced along with the
        // others.
        signIn("u1", "r1");
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.adgroup = "spring";
        attribution.creative = "banner";
        Adjust.attribute(attribution);
        // The task runs on the test thread; the events it sends arrive at the server later, hence
        // the wait for a non-empty record.
        new KeepAliveTask().run();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !server.received("/events").isEmpty();
            }
        });
        String events = server.received("/events").toString();
        for (String event : new String[]{"sdk_channel_init", "sdk_channel_login", "sdk_channel_setuserinfo", "sdk_channel_setuserinfo_roleid"}) {
            assertTrue(event, events.contains("\"event\":\"" + event + "\""));
        }
        // The attribution's adgroup is reported as channel3 and its creative as channel4.
        assertTrue(events.contains("\"channel3\":\"spring\"") && events.contains("\"channel4\":\"banner\""));
    }

    @Test
    public void imageLoaderShowsAFile() throws Exception {
        File file = File.createTempFile("img", ".png");
        FileOutputStream out = new FileOutputStream(file);
        // Writes a real 64 by 32 PNG so the loader has a file to decode.
        Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        final ImageView view = new ImageView(activity);
        ImageLoader.getInstance(2, ImageLoader.Type.FIFO).displayImage(file.getPath(), view, new TargetImageOptions(16, 16, 0, false, false, true));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return view.getDrawable() != null;
            }
        });
        // The shown bitmap is 16 wide, so the 64-pixel source was scaled down to the options'
        // size.
        assertEquals(16, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void verifyButtonChecksTheAccountRequestsACodeAndCountsDown() throws Exception {
        final VerifyButton button = new VerifyButton(activity, Robolectric.buildAttributeSet().build());
        // The button is attached to the window so that removing it at the end detaches it and runs
        // its teardown.
        activity.addContentView(button, new ViewGroup.LayoutParams(100, 40));
        EditText account = new EditText(activity);
        button.setVerifySource(new CountrySelectView(activity, null), account, "mobile", 1);
        // An empty account gives one notice; the non-numeric "12ab" under the mobile source gives
        // another.
        button.performClick();
        assertEquals(text(com.lannorio.sdk.R.string.oasisgames_sdk_login_notice_23), ShadowToast.getTextOfLatestToast());
        account.setText("12ab");
        button.performClick();
        assertEquals(text(com.lannorio.sdk.R.string.oasisgames_sdk_login_notice_29), ShadowToast.getTextOfLatestToast());

        // The email source needs no country view, so null is passed.
        button.setVerifySource(null, account, "email", 0);
        account.setText(" ann@example.com ");
        button.performClick();
        // The button is disabled at once on click, before any countdown text appears.
        assertFalse(button.isEnabled());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return button.getText().toString().startsWith("Again in 5");
            }
        });
        Map<String, String> request = server.received("/verify/code").get(0);
        // The spaces around the typed address are trimmed before it is sent.
        assertEquals("ann@example.com", request.get("account"));
        assertEquals("email", request.get("source"));
        // Closing the screen mid-countdown stops the countdown and its Timer.
        ((ViewGroup) button.getParent()).removeView(button);
        assertTrue(button.isEnabled());
        assertEquals(text(com.lannorio.sdk.R.string.oasisgames_sdk_get_verify_code), button.getText().toString());
    }

    /**
     * Opens the Twitter share screen and drives it through storage permission, when an image is
     * given, and then the Twitter login, answered with the given result code; the screen must
     * finish either way.
     */
    private OasisSdkShareByTwitterActivity shareToTwitter(String image, int login) throws Exception {
        Intent intent = new Intent(activity, OasisSdkShareByTwitterActivity.class).putExtra("share_text", "Come and play")
                .putExtra("share_img_url", image);
        OasisSdkShareByTwitterActivity share = Robolectric.buildActivity(OasisSdkShareByTwitterActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(share).getNextStartedActivityForResult();
        if (image != null) {
            // Only an image share asks for storage, with this request code and the write
            // permission first, before the login is requested.
            assertEquals(65534, asked.requestCode);
            assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", asked.intent.getStringArrayExtra("permissions")[0]);
            shadowOf(share).receiveResult(asked.intent, Activity.RESULT_OK, null);
            asked = shadowOf(share).getNextStartedActivityForResult();
        }
        assertEquals(OasisSdkLoginByTwitter.class.getName(), asked.intent.getComponent().getClassName());
        shadowOf(share).receiveResult(asked.intent, login, null);
        assertTrue(share.isFinishing());
        return share;
    }

    @Test
    public void shareToTwitterAsksStorageSignsInAndOpensTheComposer() throws Exception {
        File image = File.createTempFile("shot", ".png");
        // A Twitter session is set beforehand for the share flow after a successful login.
        SessionState.twitterSession = new TwitterSession(new TwitterAuthToken("t1", "s1"), 7, "ann");
        Intent composer = shadowOf(shareToTwitter(image.getPath(), Activity.RESULT_OK)).getNextStartedActivity();
        assertEquals(ComposerActivity.class.getName(), composer.getComponent().getClassName());
        assertEquals("Come and play", composer.getStringExtra("EXTRA_TWEET_TEXT"));
        assertNotNull(composer.getParcelableExtra("EXTRA_IMAGE_URI"));

        // With the Twitter app the tweet goes to it; a refused sign-in shares nothing.
        android.content.pm.PackageInfo twitter = new android.content.pm.PackageInfo();
        twitter.packageName = "com.twitter.android";
        // Once a package with the Twitter app's name is installed, the share goes to that app
        // instead of the composer.
        shadowOf(activity.getPackageManager()).installPackage(twitter);
        Intent tweet = shadowOf(shareToTwitter(null, Activity.RESULT_OK)).getNextStartedActivity();
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals("Come and play", tweet.getStringExtra(Intent.EXTRA_TEXT));
        // A result of 0, which equals RESULT_CANCELED, starts neither a composer nor a tweet; the
        // next started activity is the login screen.
        Intent last = shadowOf(shareToTwitter(null, 0)).getNextStartedActivity();
        assertEquals(OasisSdkLoginByTwitter.class.getName(), last.getComponent().getClassName());
    }
}
