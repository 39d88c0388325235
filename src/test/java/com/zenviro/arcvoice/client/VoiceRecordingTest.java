/*
 * Exercises voice recording through AsyncMessageManager and playback through AudioPlayer under
 * Robolectric, with ShadowAudioRecord sources swapped in to control what the microphone read
 * returns. One ArcAudioRecorderHandler turns each callback into a short string in events, and
 * await takes matching strings out while idling the main looper so callbacks posted there run.
 * setUp grants the audio and phone-state permissions and inits VoiceManager against port 1, so no
 * server connection is made while recording.
 */
package com.zenviro.arcvoice.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zenviro.arcvoice.ArcAudioRecorderHandler;
import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.ArcRegion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import mobi.normerio.lib.im.AudioPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Recording a voice message to a file and playing it back. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> events = new ArrayList<String>();
    /**
     * Callbacks arrive from recorder and player threads, so every one goes through the locked add.
     */
    private final ArcAudioRecorderHandler handler = new ArcAudioRecorderHandler() {
        public void onAudioRecordingStartSuccess(String p) { add("started"); }
        public void onAudioRecordingFailed(String p, ArcError e) { add("failed " + e); }
        public void onAudioPlaybackFinished(String p, boolean natural) { add("played " + natural); }
        public void onAudioPlaybackFailed(String p, ArcError e) { add("playFailed " + e); }
    };

    private void add(String e) {
        synchronized (events) {
            events.add(e);
        }
    }

    private void await(String e) throws InterruptedException {
        // Polls 250 times at 20 ms each, for a 5 s limit; idling the main looper each round runs
        // callbacks posted to it.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                if (events.remove(e)) return;
            }
            Thread.sleep(20);
        }
        // Lists what did arrive, so a failure shows the callbacks that came instead.
        throw new AssertionError("no " + e + " in " + events);
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        // Port 1 keeps the SDK from reaching a server, and these tests need none.
        System.setProperty("arcvoice.server.port", "1");
        VoiceManager.INSTANCE.init(app, "app", "t", ArcRegion.LOCAL, "alice", null, null);
    }

    @Test
    public void initCountsNetworkChanges() {
        // Both counters are static, so they are read before the broadcast and each must rise by
        // exactly one, which shows init registered both receivers.
        int net = mobi.normerio.lib.net.ConnectivityReceiver.networkEvents;
        int session = mobi.normerio.lib.session.ConnectivityReceiver.networkEvents;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast before the counters are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(net + 1, mobi.normerio.lib.net.ConnectivityReceiver.networkEvents);
        assertEquals(session + 1, mobi.normerio.lib.session.ConnectivityReceiver.networkEvents);
    }

    @Test
    public void recordsWithCopyAndPlaysBack() throws Exception {
        File voice = new File(tmp.getRoot(), "v.tmf");
        File copy = new File(tmp.getRoot(), "v.pcm");
        AsyncMessageManager.INSTANCE.startRecording(voice.getPath(), copy.getPath(), handler);
        await("started");
        assertTrue(AsyncMessageManager.INSTANCE.isRecording());
        double volume = AsyncMessageManager.INSTANCE.getCurrentRecordingVolume();
        assertTrue(volume >= 0 && volume <= 1);
        AsyncMessageManager.INSTANCE.stopRecording();
        assertFalse(AsyncMessageManager.INSTANCE.isRecording());
        // Gives the recorder thread time to finish writing after the stop.
        Thread.sleep(100);
        // The file length must be a whole number of 38-byte frames, and the copy must hold 640
        // bytes per frame; for example, 50 frames give 1900 bytes in v.tmf and 32000 in v.pcm.
        long frames = voice.length() / 38;
        assertTrue(frames > 0);
        assertEquals(0, voice.length() % 38);
        // each 20 ms frame: 160 samples at 8 kHz, 320 16-bit samples in the 16 kHz copy
        assertEquals(frames * 640, copy.length());

        AudioPlayer.setPlayVolume(2);
        AudioPlayer.play(voice.getPath(), handler);
        // "played true" means playback reached the end of the file rather than being stopped.
        await("played true");

        // playing stops a recording under way
        AsyncMessageManager.INSTANCE.startRecording(new File(tmp.getRoot(), "w.tmf").getPath(), handler);
        await("started");
        AudioPlayer.play(voice.getPath(), handler);
        // Checked right after play returns, so stopping the recording happens inside play itself
        // and not later.
        assertFalse(AsyncMessageManager.INSTANCE.isRecording());
        await("played true");
    }

    @Test
    public void secondStartIsRefusedAndFailedStartClearsTheFlag() throws Exception {
        String path = new File(tmp.getRoot(), "a.tmf").getPath();
        AsyncMessageManager.INSTANCE.startRecording(path, handler);
        await("started");
        AsyncMessageManager.INSTANCE.startRecording(new File(tmp.getRoot(), "b.tmf").getPath(), handler);
        // The refusal leaves the first recording running, which is why it still has to be stopped.
        await("failed " + ArcError.AUDIO_MESSAGE_ALREADY_RECORDING);
        AsyncMessageManager.INSTANCE.stopRecording();
        Thread.sleep(100);

        // the microphone fails: the recorder thread ends and the SDK no longer counts as recording
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                throw new IllegalStateException("mic gone");
            }
        });
        // Reuses the first path, so the failure here comes from the microphone read throwing and
        // not from the file.
        AsyncMessageManager.INSTANCE.startRecording(path, handler);
        await("failed " + ArcError.INVALID_FILE);
        Thread.sleep(100);
        // The short sleep lets the recorder thread end, and the recording flag must be clear after
        // it does.
        assertFalse(AsyncMessageManager.INSTANCE.isRecording());
    }

    @Test
    public void recordingAgainAfterPlaybackStopsTheEarlierRecorder() throws Exception {
        final AtomicBoolean slow = new AtomicBoolean();
        final AtomicInteger laterReads = new AtomicInteger();
        final AtomicReference<Thread> slowed = new AtomicReference<Thread>();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                // Only reads from the thread that took the slow read are counted, and the slow
                // read itself is not, because slowed is set only after this check.
                if (Thread.currentThread() == slowed.get()) laterReads.incrementAndGet();
                // getAndSet lets exactly one read, whichever recorder makes it next, sleep for 1
                // s.
                if (slow.getAndSet(false)) {
                    slowed.set(Thread.currentThread());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                }
                // Every read reports the full requested count, so recording runs steadily without
                // real audio.
                return n;
            }
        });
        AsyncMessageManager.INSTANCE.startRecording(new File(tmp.getRoot(), "a.tmf").getPath(), handler);
        await("started");
        // the first recorder is still in a mic read when playing stops it and a new one starts
        slow.set(true);
        while (slowed.get() == null) Thread.sleep(5);
        // The file is empty; play is used here only because it stops the recording under way.
        AudioPlayer.play(tmp.newFile("e.tmf").getPath(), handler);
        AsyncMessageManager.INSTANCE.startRecording(new File(tmp.getRoot(), "b.tmf").getPath(), handler);
        await("started");
        // 1.2 s is longer than the 1 s slow read, so the first recorder has woken and could have
        // read again before the count is checked.
        Thread.sleep(1200);
        // No further reads means the old recorder quit after its blocked read instead of reading
        // into the new recording.
        assertEquals(0, laterReads.get());
        // The new recording must stay active, so the old thread ending does not clear the flag
        // owned by its successor.
        assertTrue(AsyncMessageManager.INSTANCE.isRecording());
        AsyncMessageManager.INSTANCE.stopRecording();
    }
}
