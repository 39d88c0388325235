/*
 * Tests the SDK's helpers with the SDK initialised on a plain Activity, against a local server
 * whose URL is written into the manifest metadata before init. They cover country and dialling
 * code lookup, preference-backed settings, step tracking, token and request calls answered through
 * OasisCallback, ping back-off, JSON binding, country sorting and the RC4 hex codec. setUp clears
 * EventReporter after init, so a test's report holds only the events that test queued. post and
 * Answer are also used by other test classes.
 */
package com.lannorio.sdk.base.utils;

import android.app.Activity;
import android.os.Looper;

import com.lannorio.sdk.OASISPlatform;
import com.lannorio.sdk.OasisCallback;
import com.lannorio.sdk.base.entity.CountryInfo;
import com.lannorio.sdk.base.entity.PhoneInfo;
import com.lannorio.sdk.base.json.JsonBinder;
import com.lannorio.sdk.base.stats.BackoffPingTask;
import com.lannorio.sdk.base.stats.EventReporter;
import com.lannorio.sdk.server.OasisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The public helpers of the SDK core, with the SDK started against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SdkHelperTest {
    private OasisServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = OasisServer.start(0);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.metaData.putString("OASIS_SERVER_URL", server.url());
        // The activity is only built, not created; init receives it directly.
        activity = Robolectric.buildActivity(Activity.class).get();
        OASISPlatform.init(activity);
        EventReporter.clear();
    }

    @After
    public void tearDown() {
        OASISPlatform.destroy(activity);
        server.stop();
    }

    /** Calls back the answer it got, as "ok:data" or "error:msg". */
    static class Answer implements OasisCallback {
        String got;

        public void success(Object data) {
            got = "ok:" + data;
        }

        public void error(String msg) {
            got = "error:" + msg;
        }

        /**
         * Polls up to 250 × 20 ms, idling the main looper so callbacks posted to it can run. It
         * returns null if no answer arrives, and the callers' assertions then fail.
         */
        String await() throws InterruptedException {
            for (int i = 0; i < 250 && got == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return got;
        }
    }

    /** Posts a form to the server stand-in, as another client of it would. */
    public static void post(OasisServer server, String path, String body) throws Exception {
        // setDoOutput makes HttpURLConnection send the body as a POST. The 200 check fails the
        // caller's test if the server refuses the form.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void countryComesFromSimThenLocale() {
        // The SIM country wins: br gives BR and +55. Without it, the IP country ru still gives +7,
        // but getCountry2 falls back to the default locale's country. With neither country set, +1
        // is expected.
        PhoneInfo.instance().iso2Country = "br";
        assertEquals("BR", SdkHelper.getCountry2());
        assertEquals("+55", SdkHelper.getCountryCode());
        PhoneInfo.instance().iso2Country = null;
        PhoneInfo.instance().ipToCountry = "ru";
        assertEquals("+7", SdkHelper.getCountryCode());
        assertEquals(java.util.Locale.getDefault().getCountry(), SdkHelper.getCountry2());
        PhoneInfo.instance().ipToCountry = null;
        assertEquals("+1", SdkHelper.getCountryCode());
        // As asserted, a leading plus causes every plus to be removed, a string without one is
        // kept unchanged, and null gives an empty string.
        assertEquals("12", SdkHelper.stripPlus("+1+2"));
        assertEquals("1+2", SdkHelper.stripPlus("1+2"));
        assertEquals("", SdkHelper.stripPlus(null));
    }

    @Test
    public void settingsAreKeptInThePreferences() {
        // Making vk visible must write isShowVK into the preferences, while line stays hidden.
        SdkHelper.setSocialVisibility("vk", true);
        assertTrue(SdkHelper.isVkShown(activity));
        assertFalse(SdkHelper.isLineShown(activity));
        assertTrue(SessionState.prefs.getBoolean("isShowVK", false));
        SdkHelper.setGameArea(Collections.singletonMap("area", "eu"));
        assertEquals("eu", PhoneInfo.instance().gameArea);
    }

    @Test
    public void stepsAreTrackedUntilStepThree() throws Exception {
        // Step 1 must be reported with type 2 and from_prev 0, and step 3 must be reported, but
        // step 4 must not be.
        SdkHelper.trackStep("sdk_track_step1");
        SdkHelper.trackStep("sdk_track_step3");
        SdkHelper.trackStep("sdk_track_step4");
        EventReporter.report();
        for (int i = 0; i < 250 && server.received("/events").isEmpty(); i++) {
            Thread.sleep(20);
        }
        String events = server.received("/events").get(0).get("events");
        assertTrue(events, events.contains("\"event\":\"sdk_track_step1\",\"type\":\"2\""));
        assertTrue(events.contains("\"from_prev\":\"0\""));
        assertTrue(events.contains("sdk_track_step3"));
        assertFalse(events.contains("sdk_track_step4"));
    }

    @Test
    public void tokensAndRequestsGoToTheServer() throws Exception {
        // %2B is the form encoding of +, so the server learns the token +123 for area eu, and +124
        // stays unknown.
        post(server, "/token", "account_data=%2B123&server_area=eu");
        Answer known = new Answer();
        SdkHelper.validateToken("+123", "eu", known);
        assertTrue(known.await(), known.await().startsWith("ok:"));
        Answer unknown = new Answer();
        SdkHelper.validateToken("+124", "eu", unknown);
        assertEquals("error:unknown token", unknown.await());

        Answer sent = new Answer();
        ServiceCallbackHelper.sendRequest("who=me", sent);
        assertEquals("ok:true", sent.await());
        assertEquals("who=me", server.received("/request").get(0).get("data"));
        // Once the server has stopped, the same request must fail with error:false within Answer's
        // 5 s poll.
        server.stop();
        Answer failed = new Answer();
        ServiceCallbackHelper.sendRequest("who=me", failed);
        assertEquals("error:false", failed.await());
    }

    @Test
    public void aPostWhoseAnswerIsLostIsNotSentAgain() throws Exception {
        // A raw socket that reads a request, counts it and closes without answering, so every
        // answer is lost. It is bound to loopback with a backlog of 5.
        final java.net.ServerSocket taker = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        final java.util.concurrent.atomic.AtomicInteger posts = new java.util.concurrent.atomic.AtomicInteger();
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        java.net.Socket s = taker.accept();
                        s.getInputStream().read(new byte[4096]);
                        posts.incrementAndGet();
                        s.close();
                    }
                } catch (Exception closed) {
                }
            }
        }).start();
        // init has already run, so the test relies on the URL being taken from the metadata when
        // the request is made.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("OASIS_SERVER_URL", "http://127.0.0.1:" + taker.getLocalPort());
        Answer lost = new Answer();
        ServiceCallbackHelper.sendRequest("who=me", lost);
        assertEquals("error:false", lost.await());
        // Closing the socket makes accept throw, which ends the thread through its empty catch.
        taker.close();
        // Exactly one connection is allowed: the lost answer is reported as error:false and the
        // post is not retried.
        assertEquals(1, posts.get());
    }

    @Test
    public void aNetworkWithoutTypeNameIsKeptAsNone() {
        // The host's network has no type name; the ping report lowercases what init kept.
        PhoneInfo.instance().init(activity);
        assertEquals("none", PhoneInfo.instance().netWorkType);
    }

    @Test
    public void thePingIntervalGrowsAfterARun() {
        // A daemon timer, cancelled before the assertion, so it cannot fire during the test or
        // keep the JVM alive.
        java.util.Timer timer = new java.util.Timer(true);
        BackoffPingTask task = new BackoffPingTask(null, 4);
        timer.schedule(task, 60000, 60000);
        task.run();
        // The next run less the period: 60 s ahead less the grown 960 s, not the first 60 s.
        long scheduled = task.scheduledExecutionTime();
        timer.cancel();
        assertTrue(scheduled < System.currentTimeMillis() - 800000);
    }

    /** A JSON target with String setters. */
    public static class Target {
        public String name = "unset";
        public String level = "unset";

        public void setName(String name) {
            this.name = name;
        }

        public void setLevel(String level) {
            this.level = level;
        }
    }

    @Test
    public void jsonBinderFillsSettersAndSkipsNulls() throws Exception {
        Target target = new Target();
        // A JSON null skips the setter, so level keeps unset.
        JsonBinder.getInstance().fromJson("{\"name\":\"ann\",\"level\":null}", target);
        assertEquals("ann", target.name);
        assertEquals("unset", target.level);
        // The list items come back as Target objects, which is why Target is public and static
        // with a default constructor. The number 3 reaches the String setter as "3".
        List<Object> list = JsonBinder.getInstance().listFromJson("[{\"level\":3},{\"name\":null}]", new Target());
        assertEquals("3", ((Target) list.get(0)).level);
        assertEquals("unset", ((Target) list.get(1)).name);
        Map<String, String> map = JsonBinder.getInstance().getStringMap("{\"r\":{\"k\":\"v\"}}", "r");
        assertEquals(Collections.singletonMap("k", "v"), map);
        // A missing key gives null, not an empty map.
        assertNull(JsonBinder.getInstance().getStringMap("{}", "r"));
    }

    @Test
    public void countriesWithTheSameSortLetterCompareEqual() {
        CountryInfo a = new CountryInfo();
        CountryInfo b = new CountryInfo();
        a.sortLetters = b.sortLetters = "#";
        assertEquals(0, new CountryInfoComparator().compare(a, b));
        a.sortLetters = b.sortLetters = "@";
        assertEquals(0, new CountryInfoComparator().compare(a, b));
    }

    @Test
    public void rc4HexIsStandardRc4InTwoDigitHex() throws Exception {
        // The expected text comes from the JDK's own ARCFOUR cipher with the same key, built fresh
        // for one doFinal so its keystream starts at the beginning. Each byte is masked with 0xff
        // before %02x so negative bytes give two lowercase digits rather than sign-extended ones.
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("RC4_KEY_PLACEHOLDER".getBytes("US-ASCII"), "ARCFOUR"));
        StringBuilder hex = new StringBuilder();
        for (byte b : rc4.doFinal("uid=42&t=1".getBytes("US-ASCII"))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        assertEquals(hex.toString(), Rc4HexCodec.encryptToHex("uid=42&t=1"));
    }
}
