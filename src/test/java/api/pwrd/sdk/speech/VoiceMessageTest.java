/*
 * Exercises voice recording, encoding and playback on the host. A shadowed AudioRecord source
 * feeds a synthetic 440 Hz tone at 8 kHz, and the shadowed AudioTrack adds the energy of
 * everything played to the static counter. Tests drive either the activity's speech manager, whose
 * results appear as SpeechEngineCallback log lines, or VoiceManage and AudioDataWriter directly.
 * Both fakes sleep in proportion to the data size, so a sleep in a test maps to an amount of
 * audio. setUp installs a tone of amplitude 8000 and zeroes the counter; tearDown removes the
 * source.
 */
package api.pwrd.sdk.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.fenbevo.voiceengine.AudioDataWriter;
import com.fenbevo.voiceengine.AudioDataWriterClient;
import com.fenbevo.voiceengine.EncodeType;
import com.fenbevo.voiceengine.Speex;
import com.fenbevo.voiceengine.VoiceManage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicLong;

import api.pwrd.develop.DevelopActivity;

/** Voice messages as the engine drives them through MainActivity's speech manager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceMessageTest.ShadowSpeaker.class)
public class VoiceMessageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AndroidSpeechManager speech;
    /** Energy of the audio played, summed over all samples. */
    private static final AtomicLong played = new AtomicLong();

    /** The speaker: plays 8 kHz in real time and sums the energy of the samples written. */
    @Implements(AudioTrack.class)
    public static class ShadowSpeaker extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // The total is kept in a long: one full-scale sample squares to about 1.07e9, so only
            // two such samples would already overflow an int.
            for (int i = offset; i < offset + size; i++)
                played.addAndGet((long) data[i] * data[i]);
            // At 8 kHz there are 8 samples per millisecond, so a 160-sample frame sleeps 20 ms.
            sleep(size / 8);
            return size;
        }
    }

    /** A microphone hearing a 440 Hz tone of the given amplitude, or failing with a read error. */
    private static void microphone(final int amplitude, final int error) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n = 0;

            @Override
            public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
                // A non-zero error is returned on every read, before any data is produced.
                if (error != 0)
                    return error;
                sleep(size / 16); // 8 kHz, 16 bits: real time
                // Samples are stored little-endian, low byte first. n keeps counting across calls,
                // so the sine stays continuous from one read to the next. The i + 1 < size test
                // leaves out an odd trailing byte.
                for (int i = 0; i + 1 < size; i += 2, n++) {
                    int s = (int) (amplitude * Math.sin(2 * Math.PI * 440 * n / 8000.0));
                    buf[off + i] = (byte) s;
                    buf[off + i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
    }

    /**
     * Turns an interruption into a RuntimeException, so callers, including the audio fakes, need
     * not declare InterruptedException.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Matches the whole message, parameters included, not a prefix.
     */
    private static boolean sent(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DevelopActivity"))
            if (item.msg.equals("SpeechEngineCallback." + message))
                return true;
        return false;
    }

    /**
     * Waits at most 200 × 50 ms, about 10 s.
     */
    private static boolean waitSent(String message) {
        for (int i = 0; i < 200 && !sent(message); i++)
            sleep(50);
        return sent(message);
    }

    /**
     * Reads the fixed 64-byte header; readFully throws if the file is shorter than that.
     */
    private static byte[] header(File dat) throws Exception {
        byte[] h = new byte[64];
        RandomAccessFile f = new RandomAccessFile(dat, "r");
        f.readFully(h);
        f.close();
        return h;
    }

    /**
     * Records for ms milliseconds of real time. Callers check the compress report with sent() as
     * soon as this returns, so StopListener is expected to have reported by then.
     */
    private File record(String name, int ms) {
        File dat = new File(tmp.getRoot(), name);
        speech.StartListener(dat.getPath());
        sleep(ms);
        speech.StopListener();
        return dat;
    }

    @Before
    public void setUp() {
        speech = Robolectric.buildActivity(DevelopActivity.class).setup().get().getSpeechManager();
        microphone(8000, 0);
        played.set(0);
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsAVoiceMessageAsSilk() throws Exception {
        File dat = record("a.dat", 600);
        assertTrue(sent("OnCompressFileFinish(1)"));
        byte[] h = header(dat);
        // Header fields as read here: byte 0 is 1, byte 1 is the codec, bytes 2–3 hold the sample
        // rate and bytes 6–7 the frame count, both little-endian.
        assertEquals(1, h[0]);
        assertEquals(EncodeType.ACT_SILK.Value(), h[1]);
        assertEquals(8000, (h[2] & 0xff) | (h[3] & 0xff) << 8);
        int frames = (h[6] & 0xff) | (h[7] & 0xff) << 8;
        // At 160 samples, or 20 ms, per frame, 600 ms could give about 30 frames; the floor of 10
        // leaves room for start-up delay.
        assertTrue("frames " + frames + " size " + dat.length(), frames > 10);
        // The records after the header hold exactly the counted frames.
        RandomAccessFile f = new RandomAccessFile(dat, "r");
        f.seek(64);
        int records = 0;
        while (f.getFilePointer() < f.length()) {
            // Each record starts with a two-byte little-endian length of 1 to 256. The records
            // must fill the rest of the file exactly, so their count must equal the header's frame
            // count.
            int len = f.read() | f.read() << 8;
            assertTrue(len > 0 && len <= 256);
            f.skipBytes(len);
            records++;
        }
        f.close();
        assertEquals(frames, records);
        // No intermediate .pcm file may be left next to the output.
        assertFalse(new File(tmp.getRoot(), "a.pcm").exists());
    }

    @Test
    public void aRecordingThatCannotBeWrittenReportsFailure() {
        // The subdirectory missing is never created, so the output file cannot be opened and only
        // the failure report 0 may be sent.
        record("missing/a.dat", 100);
        assertTrue(sent("OnCompressFileFinish(0)"));
        assertFalse(sent("OnCompressFileFinish(1)"));
    }

    @Test
    public void aMicrophoneErrorEndsTheRecordingAndStopReturns() throws Exception {
        // -1 is returned on every read. Stop runs on another thread, so a recorder stuck on the
        // error fails the test after 5 s instead of hanging it.
        microphone(0, -1); // AudioRecord.ERROR
        final VoiceManage voice = new VoiceManage();
        assertTrue(voice.Open(true, new File(tmp.getRoot(), "e.dat").getPath()));
        assertTrue(voice.Start());
        sleep(100);
        assertTrue(returns(new Runnable() {
            @Override
            public void run() {
                voice.Stop();
            }
        }));
    }

    /** Whether the call, run on another thread, returns within 5 s. */
    private static boolean returns(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        // A thread that times out is left running; isAlive then reports the hang.
        thread.join(5000);
        return !thread.isAlive();
    }

    @Test
    public void theWriterTakesASecondInOneChunkAndStopsAfterEitherStart() throws Exception {
        byte[] pcm = new byte[16000]; // 50 frames at 8 kHz, more than the writer's buffer holds encoded
        for (int i = 0; i < 8000; i++) {
            int s = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        // One writer encodes on its own thread, fed by PutData, and is polled until it has written
        // something. The other is handed all the data with PutTotalData and writes on StartWrite.
        // Both must stop within 5 s and report the same length, 1000, for the same second of
        // input.
        final AudioDataWriter threaded = new AudioDataWriter(8000);
        assertTrue(threaded.Open(new File(tmp.getRoot(), "t.dat").getPath()));
        assertTrue(threaded.Start());
        threaded.PutData(pcm, pcm.length);
        for (int i = 0; i < 100 && threaded.GetFileLength() == 0; i++)
            sleep(50);
        assertTrue(returns(new Runnable() {
            @Override
            public void run() {
                threaded.Stop();
            }
        }));
        final AudioDataWriter here = new AudioDataWriter(8000);
        assertTrue(here.Open(new File(tmp.getRoot(), "h.dat").getPath()));
        here.PutTotalData(pcm);
        assertTrue(here.StartWrite());
        assertTrue(returns(new Runnable() {
            @Override
            public void run() {
                here.Stop();
            }
        }));
        assertEquals(1000, threaded.GetFileLength());
        assertEquals(1000, here.GetFileLength());
    }

    @Test
    public void playsARecordingToTheEndAndReportsIt() {
        File dat = record("a.dat", 600);
        speech.StartPlay(dat.getPath());
        // Playback must reach the end on its own for the auto-stop report to appear; the clip is
        // about 600 ms, well within the 10 s wait.
        assertTrue(waitSent("PlatformCalledPlayAudioAutoStop()"));
        // SILK at 8 kbit/s keeps most of the tone's energy (8000 amplitude: 3.2e7 per sample).
        assertTrue("played " + played.get(), played.get() > 1e7 * 8000 * 0.4);
    }

    @Test
    public void stopPlayStopsWithoutTheEndReport() {
        File dat = record("a.dat", 600);
        speech.StartPlay(dat.getPath());
        // StopPlay is called right after StartPlay. played must not grow over the next 200 ms and
        // no end report may follow, so the output must halt before StopPlay returns.
        speech.StopPlay();
        long stopped = played.get();
        sleep(200);
        assertEquals(stopped, played.get());
        assertFalse(sent("PlatformCalledPlayAudioAutoStop()"));
    }

    @Test
    public void playsASpeexMessage() throws Exception {
        File dat = new File(tmp.getRoot(), "s.dat");
        AudioDataWriterClient client = new AudioDataWriterClient();
        client.SetParam(EncodeType.ACT_SPEEX, 8000);
        assertTrue(client.Start(dat.getPath()));
        Speex speex = new Speex();
        speex.open(8000, 4);
        short[] pcm = new short[160];
        byte[] frame = new byte[256];
        // Builds a Speex file by hand: 25 frames of 160 samples, 0.5 s in all. Each frame is
        // stored as a record whose first byte is the length and whose second byte stays 0,
        // matching the two-byte length read in the SILK test; a frame must therefore be under 256
        // bytes.
        for (int k = 0; k < 25; k++) {
            for (int i = 0; i < 160; i++)
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (k * 160 + i) / 8000.0));
            int len = speex.encode(pcm, 0, frame);
            byte[] record = new byte[len + 2];
            record[0] = (byte) len;
            System.arraycopy(frame, 0, record, 2, len);
            client.WriteTag(record, record.length, (short) 1);
        }
        client.Stop();
        speech.StartPlay(dat.getPath());
        assertTrue(waitSent("PlatformCalledPlayAudioAutoStop()"));
        // 4000 samples × 8000²/2 mean energy × 0.4 = 5.12e10. At least 40% of the tone's energy
        // over 4000 samples must reach the speaker.
        assertTrue(played.get() > 4000L * 8000 * 8000 / 2 * 0.4);
    }

    /** Records the tone through VoiceManage, then plays it back: {record level, play level}. */
    private int[] recordAndPlay(boolean denoise, double amplification) {
        VoiceManage voice = new VoiceManage();
        // Only 8000 is accepted as a sample rate, and an amplification of 31 is rejected. Each
        // meter is read while its side is running, before Stop. The player must report the
        // recorder's file length, so that length comes from the file itself.
        assertFalse(voice.SetSamplerate(11025));
        assertTrue(voice.SetSamplerate(8000));
        voice.SetDenoise(denoise);
        String path = new File(tmp.getRoot(), "v.dat").getPath();
        assertTrue(voice.Open(true, path));
        assertTrue(voice.Start());
        sleep(500);
        int level = voice.GetVolume();
        voice.Stop();
        assertTrue(voice.GetFileLength() >= 200);

        VoiceManage player = new VoiceManage();
        assertTrue(player.Open(false, path));
        assertEquals(voice.GetFileLength(), player.GetFileLength());
        assertFalse(player.SetPlayVolAmplification(31));
        assertTrue(player.SetPlayVolAmplification(amplification));
        assertTrue(player.Start());
        sleep(150);
        int playLevel = player.GetVolume();
        player.Stop();
        return new int[] {level, playLevel};
    }

    @Test
    public void voiceEngineRecordsWithLevelMeterAndFileLength() {
        int[] levels = recordAndPlay(false, 0);
        // Levels run from 0 to 100, and the 8000-amplitude tone must read above 50.
        assertTrue(levels[0] > 50 && levels[0] <= 100);
        // Amplification 0 mutes; the meter reads the decoded frame before amplification.
        assertEquals(0, played.get());
        assertTrue(levels[0] + " " + levels[1], Math.abs(levels[0] - levels[1]) < 6);
        // Denoise takes a steady hum down in the file, not in the recording meter.
        levels = recordAndPlay(true, 1);
        assertTrue(levels[0] > 50 && levels[1] < levels[0] / 2);
    }

    @Test
    public void quietInputReadsAsLevelZeroNotNegative() {
        // Amplitude 20 is a very quiet input; the meter must clamp it to 0 rather than go
        // negative.
        microphone(20, 0);
        VoiceManage voice = new VoiceManage();
        assertTrue(voice.Open(true, new File(tmp.getRoot(), "q.dat").getPath()));
        assertTrue(voice.Start());
        sleep(300);
        int level = voice.GetVolume();
        voice.Stop();
        assertEquals(0, level);
    }
}
