/*
 * Tests DevelopActivity as a host with no SDK, together with the UnityMessenger bridge. When the
 * activity starts, it becomes MainActivity.currentActivity, and its platform manager answers empty
 * defaults. Messages sent through UnityMessenger reach the activity, which logs each one under
 * "DevelopActivity" and appends it to an on-screen text view. Under the real MainActivity,
 * messages are instead logged under "UnityPlayer", and only once a main game object name is set.
 */
package api.pwrd.develop;

import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import api.pwrd.core.main.MainActivity;
import api.pwrd.core.unity.UnityMessenger;
import api.pwrd.sdk.base.PlatformManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DevelopActivityTest {

    /**
     * Collects the logged messages for the tag in the order they were logged.
     */
    private static List<String> messages(String tag) {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    @Test
    public void startsWithoutSdkAndGoesOnThroughTheSplashCheck() {
        DevelopActivity activity = Develop.start(-1).get();
        assertSame(activity, MainActivity.currentActivity);
        assertFalse(MainActivity.isUnity());
        PlatformManager platform = activity.getPlatformManager();
        // With SDK type -1, the platform manager has an empty user id and token, channel "none"
        // and SDK type 0.
        assertEquals("", platform.GetUserId());
        assertEquals("", platform.GetUserToken());
        assertEquals("none", platform.getChannelName());
        assertEquals(0, platform.GetSdkType());
        // This log line shows that start-up passes the splash check and goes on when there is no
        // video.
        assertTrue(messages("com.wanmei.ff.MainActivity").contains("checkSplashVideo: no splash video, start-up goes on"));
    }

    @Test
    public void messagesToTheGameReachCallFunctionAndShowOnScreen() {
        DevelopActivity activity = Develop.start(-1).get();
        // The shown formats are: a main message logs "name(arg)", a game-object message logs
        // "object.method(arg)", and the numeric form logs "SystemMessageHandler(code:args joined
        // by commas)", which gives "5:" when there are no arguments.
        UnityMessenger.SendMessageToMain("LoginSuccess", "u1");
        UnityMessenger.SendMessageToGameObject("SpeechEngineCallback", "OnCompressFileFinish", "1");
        UnityMessenger.SendMessageToMain(3, "a", "b");
        UnityMessenger.SendMessageToMain(5);
        // A message with an empty or null name, an empty game object or method, or a null argument
        // is dropped. Each of these names contains "ropped", so the loop below proves none of them
        // reached the log.
        UnityMessenger.SendMessageToMain("", "dropped");
        UnityMessenger.SendMessageToMain(null, "dropped");
        UnityMessenger.SendMessageToMain("Dropped", null);
        UnityMessenger.SendMessageToGameObject("", "Dropped", "x");
        UnityMessenger.SendMessageToGameObject("Go", "", "x");
        UnityMessenger.SendMessageToGameObject("Go", "Dropped", null);

        List<String> got = messages("DevelopActivity");
        assertTrue(got.contains("LoginSuccess(u1)"));
        assertTrue(got.contains("SpeechEngineCallback.OnCompressFileFinish(1)"));
        assertTrue(got.contains("SystemMessageHandler(3:a,b)"));
        assertTrue(got.contains("SystemMessageHandler(5:)"));
        for (String message : got) {
            assertFalse(message, message.contains("ropped"));
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The activity's content is a ScrollView whose first child is the TextView that shows the
        // messages.
        TextView log = (TextView) ((ScrollView) content.getChildAt(0)).getChildAt(0);
        assertTrue(log.getText().toString().contains("LoginSuccess(u1)"));
    }

    @Test
    public void underTheEngineMessagesWaitForTheMainGameObject() {
        // The main game object is static, so it is cleared first; building MainActivity then makes
        // isUnity true.
        UnityMessenger.SetMainGameObject(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MainActivity.isUnity());
        UnityMessenger.SendMessageToMain("InitSuccess", "");
        UnityMessenger.SendMessageToGameObject("SpeechEngineCallback", "OnCompressFileFinish", "1");
        // With no main game object set, neither send reaches the engine log, not even the one
        // naming its own game object.
        assertTrue(messages("UnityPlayer").isEmpty());

        UnityMessenger.SetMainGameObject("Main");
        UnityMessenger.SendMessageToMain("InitSuccess", "");
        UnityMessenger.SendMessageToGameObject("SpeechEngineCallback", "OnCompressFileFinish", "1");
        // Exactly two lines appear after the name is set, so the sends made before it were not
        // kept and delivered later.
        assertEquals(2, messages("UnityPlayer").size());
        // A main message goes to the named object, and an empty argument gives empty parentheses.
        assertEquals("Main.InitSuccess()", messages("UnityPlayer").get(0));
        assertEquals("SpeechEngineCallback.OnCompressFileFinish(1)", messages("UnityPlayer").get(1));
        // Clears the static name again so later tests start without it.
        UnityMessenger.SetMainGameObject(null);
    }
}
