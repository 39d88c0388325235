/*
 * Checks a voice file's round trip through the voice chat SDK's server. After the login SDK has
 * started, the test signs in a user and initialises the voice client with a token computed from
 * that user's uid. It then uploads a file, downloads it again by the returned address and compares
 * the bytes. Results come back as log lines of the form SpeechEngineCallback.Method(param), which
 * awaitSent polls.
 */
package api.pwrd.sdk.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.lannorio.sdk.OASISPlatform;
import com.lannorio.sdk.base.entity.UserInfo;
import com.lannorio.sdk.base.utils.SessionState;
import com.zenviro.arcvoice.standin.ArcServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import api.pwrd.develop.DevelopActivity;
import mobi.normerio.lib.auth.DeterministicAuth;

/** Voice messages up to the voice chat SDK's stand-in server and back, as the engine asks. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCloudTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ArcServer server;
    private DevelopActivity activity;
    private AndroidSpeechManager speech;

    @Before
    public void setUp() throws Exception {
        server = new ArcServer(0, 0);
        // The server's control port reaches the voice client through a system property. It is set
        // before the activity is built and cleared in tearDown so it cannot leak into other tests.
        System.setProperty("arcvoice.server.port", String.valueOf(server.getControlPort()));
        activity = Robolectric.buildActivity(DevelopActivity.class).setup().get();
        // The login SDK starts once its permission screen says yes.
        shadowOf(getMainLooper()).idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        speech = activity.getSpeechManager();
    }

    @After
    public void tearDown() {
        OASISPlatform.destroy(activity);
        server.stop();
        System.clearProperty("arcvoice.server.port");
    }

    /** The parameter of the first message of that name to SpeechEngineCallback; null after 10 s. */
    private static String awaitSent(String method) throws InterruptedException {
        // Polls 200 times, 50 ms apart, over all logged lines. It returns the text after the
        // opening parenthesis, minus the message's last character.
        String prefix = "SpeechEngineCallback." + method + "(";
        for (int i = 0; i < 200; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DevelopActivity"))
                if (item.msg.startsWith(prefix))
                    return item.msg.substring(prefix.length(), item.msg.length() - 1);
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void uploadsAVoiceMessageAndDownloadsItAgain() throws Exception {
        File dat = tmp.newFile("a.dat");
        // Arbitrary content; the test only needs these bytes to come back unchanged.
        Files.write(dat.toPath(), new byte[] {1, 5, 0x40, 0x1f, 1, 20, 1, 0, 3, 0, 7, 8, 9});
        // The login SDK reports its user; the voice chat user is that user, signed in with its credentials.
        UserInfo user = new UserInfo();
        user.uid = "100001";
        user.platform = "google";
        SessionState.platformInterface.reloadGame(user);
        // The token is calculated from the same uid that reloadGame reported, so the voice user
        // matches the login user.
        speech.InitArc("ff", DeterministicAuth.calculateAuthToken("100001"));
        speech.UploadVoiceFile(dat.getPath());
        String up = awaitSent("OnUploadVoiceFileFinish");
        // Results have the form status|value. Success is 1, followed by a URL on the server's
        // storage port.
        assertTrue(up, up.startsWith("1|http://127.0.0.1:" + server.getStoragePort() + "/"));
        File back = new File(tmp.getRoot(), "b.dat");
        // substring(2) drops the leading "1|" and leaves only the URL.
        speech.DownloadVoiceFile(up.substring(2), back.getPath());
        assertEquals("1|" + back.getPath(), awaitSent("OnDownloadVoiceFileFinish"));
        assertArrayEquals(Files.readAllBytes(dat.toPath()), Files.readAllBytes(back.toPath()));
        // The upload and the download together must register the user only once.
        assertEquals(1, server.getRegistrations());

        // The log is cleared so awaitSent cannot return the earlier success message.
        ShadowLog.clear();
        // An empty address must report status 0 together with the target path.
        speech.DownloadVoiceFile("", back.getPath());
        assertEquals("0|" + back.getPath(), awaitSent("OnDownloadVoiceFileFinish"));
    }
}
