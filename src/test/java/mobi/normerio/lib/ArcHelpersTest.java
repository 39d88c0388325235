/*
 * Pins the results of the SDK's static helpers under Robolectric, one small scenario per
 * behaviour. The tests share only singletons such as AsyncMessageManager.INSTANCE and the JVM's
 * default locale and time zone, and the tests that change those defaults restore them in finally
 * blocks. Two tests start helper threads that end or interrupt calls which block the test thread.
 */
package mobi.normerio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenviro.arcvoice.client.AsyncMessageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import mobi.normerio.lib.audio.AudioConverter;
import mobi.normerio.lib.audio.IlbcCodec;
import mobi.normerio.lib.auth.DeterministicAuth;
import mobi.normerio.lib.hash.MD5;
import mobi.normerio.lib.im.ChatUtils;
import mobi.normerio.lib.im.MediaTypes;
import mobi.normerio.lib.phone.GlobalizedNumber;
import mobi.normerio.lib.phone.GlobalizedNumberFactory;
import mobi.normerio.lib.phone.PhoneNumberFormatter;
import mobi.normerio.lib.phone.TimeUtils;
import mobi.normerio.lib.util.FastRandom;
import mobi.normerio.lib.util.FreshItemQueue;
import mobi.normerio.lib.util.IdDelayQueue;
import mobi.normerio.lib.util.StringUtils;
import mobi.normerio.lib.util.TimeFormatter;
import mobi.normerio.lib.util.TimeZoneUtil;
import mobi.normerio.lib.wire.control.SessionReqM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The SDK's helpers as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class ArcHelpersTest {

    @Test
    public void helpers() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.hash("abc"));
        // Pins how the token is made: the MD5 of the id placed between "auth" and "token", so
        // "bob" hashes "authbobtoken".
        assertEquals(MD5.hash("authbobtoken"), DeterministicAuth.calculateAuthToken("bob"));
        assertTrue(DeterministicAuth.isFreePass("ae#123"));
        assertTrue(AsyncMessageManager.INSTANCE.generateMessageId() != AsyncMessageManager.INSTANCE.generateMessageId());
        assertTrue(MediaTypes.isVoice(11) && MediaTypes.isImage(20) && MediaTypes.isVideo(30));
        assertEquals("Voice", MediaTypes.getTypeString(11));

        // Comes before the file-name calls below, which must give names under the "/inbox" folder
        // set here.
        AsyncMessageManager.INSTANCE.init("/inbox", null, null);
        // Only the text after the last dot counts: "a.b.mp3" gives "mp3", not "b.mp3".
        assertEquals("mp3", ChatUtils.getFileNameExtension("a.b.mp3"));
        String a = ChatUtils.getNextFileNameWithExt("tmf");
        String b = ChatUtils.getNextFileNameWithExt("tmf");
        assertTrue(a.startsWith("/inbox/") && a.endsWith(".tmf") && !a.equals(b));

        GlobalizedNumber gn = GlobalizedNumberFactory.unverifiedInstance("xy", "app/bob");
        assertEquals("xy#app/bob", gn.toString());
        assertEquals("(415) 555-0123", new PhoneNumberFormatter("us").format("us", "4155550123"));
        // special country codes have no formatting: shown as given
        assertEquals("app/bob", new PhoneNumberFormatter("us").format("xy", "app/bob"));

        FastRandom random = new FastRandom(7);
        // The bounds are passed larger first; the test accepts any value from 3 to 5, both ends
        // included.
        long r = random.rand(5, 3);
        assertTrue(r >= 3 && r <= 5);
        FreshItemQueue<String> fresh = new FreshItemQueue<String>(2);
        fresh.offer("u");
        // The item offered just before comes back. The next call must give null, so a taken item
        // is not handed out again.
        assertEquals("u", fresh.getItemFresherThan(1000, 0, TimeUnit.MILLISECONDS));
        assertNull(fresh.getItemFresherThan(1000, 10, TimeUnit.MILLISECONDS));
        IdDelayQueue<String> delayed = new IdDelayQueue<String>(10);
        delayed.enqueue("x");
        assertEquals("x", delayed.dequeue());
        assertEquals("1415", StringUtils.stripNonDigit("+1 (415)"));
        // The sign covers the whole offset: -(2 × 60 + 30) = -150, not -120 + 30.
        assertEquals(-150, TimeZoneUtil.gmtOffsetString2Minutes("-02:30"));
        assertEquals("-01:30", TimeZoneUtil.minutesOffset2String(-90));
        // a network change ends a background sleep before its time is up
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
                mobi.normerio.lib.net.ConnectivityReceiver.networkEvents++;
                ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
            }
        }.start();
        assertFalse(TimeUtils.bgSleep(60000));
    }

    @Test
    public void phoneNumbersAnyLocaleCaseAndLeadingZero() throws Exception {
        Locale before = Locale.getDefault();
        try {
            // Turkish case rules upper-case i to a dotted capital İ, so "in" upper-cased with the
            // default locale becomes "İN". The factory must still give "in".
            Locale.setDefault(new Locale("tr", "TR"));
            assertEquals("in#9876543210", GlobalizedNumberFactory.newInstance("in", "9876543210").toString());
        } finally {
            // Restored in finally so that later tests never run under the Turkish locale, even
            // when the assertion fails.
            Locale.setDefault(before);
        }
        assertEquals("it#0612345678", GlobalizedNumberFactory.newInstance("it", "0612345678").toString());
        assertEquals("(415) 555-0123", new PhoneNumberFormatter("US").format("us", "4155550123"));
        // For the same special code, the formatter shows the number unchanged, but
        // getFormattedNumber gives null.
        assertNull(GlobalizedNumberFactory.getFormattedNumber("xy", "app/bob"));
        // a Toronto number: Canada is among the regions guessed
        assertTrue(GlobalizedNumber.guessCountryCode("4165550123").contains("ca"));
    }

    @Test
    public void voiceFileConvertsToPcm() throws Exception {
        File ilbc = File.createTempFile("voice", ".tmf");
        File raw = File.createTempFile("voice", ".raw");
        FileOutputStream out = new FileOutputStream(ilbc);
        short[] pcm = new short[160];
        byte[] frame = new byte[38];
        for (int f = 0; f < 25; f++) {
            // The sample index runs on across frames (f × 160 + i), so the 440 Hz wave at 8000
            // samples a second has no jump at frame edges. Its amplitude of 8000 fits in a short.
            for (int i = 0; i < 160; i++) pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * 160 + i) / 8000));
            // Every 160-sample frame must encode to exactly 38 bytes, so the file holds 25 × 38 =
            // 950 bytes of frames with no header.
            assertEquals(38, IlbcCodec.encodeFrame(pcm, 0, frame, 160));
            out.write(frame);
        }
        out.close();
        new AudioConverter(ilbc.getPath(), raw.getPath()).run();
        byte[] decoded = Files.readAllBytes(raw.toPath());
        assertEquals(25 * 320, decoded.length);
        long energy = 0;
        // Byte 4000 is sample 2000, so the loop sums the squares of samples 2000 to 3999, the
        // second half of the 0.5 s of audio.
        for (int i = 4000; i < decoded.length; i += 2) {
            // The samples are little-endian 16-bit. The low byte is masked to 0–255 and the high
            // byte keeps its sign; the short cast brings the result back into range.
            int s = (short) ((decoded[i] & 0xff) | (decoded[i + 1] << 8));
            energy += (long) s * s;
        }
        // 1000 decoded samples of an 8000-amplitude sine: mean square near 3.2e7
        assertTrue(energy / 2000 > 1e7);
    }

    @Test
    public void minutesAndSecondsIgnoreHalfHourZones() {
        TimeZone before = TimeZone.getDefault();
        try {
            // Asia/Kolkata is UTC+5:30. Treating 65 seconds as a time of day in the default zone
            // would shift the minutes by 30; the expected "01:05" is 1 min 5 s.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            assertEquals("01:05", TimeFormatter.formatMinSecFromSeconds(65));
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void sessionRequestsDifferInDestinationsAndInterruptedDequeueReturns() throws Exception {
        GlobalizedNumber me = GlobalizedNumberFactory.unverifiedInstance("xy", "app/me");
        SessionReqM toBob = new SessionReqM(me, new GlobalizedNumber[] {GlobalizedNumberFactory.unverifiedInstance("xy", "app/bob")});
        SessionReqM toCarol = new SessionReqM(me, new GlobalizedNumber[] {GlobalizedNumberFactory.unverifiedInstance("xy", "app/carol")});
        assertFalse(toBob.equals(toCarol));

        final IdDelayQueue<String> empty = new IdDelayQueue<String>(10);
        Thread consumer = new Thread() {
            public void run() {
                empty.dequeue();
            }
        };
        consumer.setDaemon(true);
        consumer.start();
        // The 100 ms sleep lets the consumer reach the blocking dequeue on the empty queue before
        // it is interrupted.
        Thread.sleep(100);
        consumer.interrupt();
        // The join is bounded by 5 s, so an ignored interrupt fails the assertion below instead of
        // hanging the test.
        consumer.join(5000);
        assertFalse(consumer.isAlive());
    }
}
