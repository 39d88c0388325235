/*
 * Robolectric tests that drive the VoiceManager singleton, registered as "alice", through
 * one-to-one and group calls against bare protocol clients (Phone), each made of a control
 * connection and a UDP socket that talks to the ArcServer's relay port. setUp starts a fresh
 * server, points the SDK at its control port through a system property, feeds the microphone a 440
 * Hz tone and waits for registration. Every handler callback is appended to events, which await
 * consumes by name. The Speaker shadow counts loud writes to AudioTrack, so a test can tell that a
 * peer's voice was played. tearDown ends any session, closes the phones, unregisters and then
 * stops the server, in that order.
 */
package com.zenviro.arcvoice.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.zenviro.arcvoice.ArcAudioRecorderHandler;
import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.ArcRegion;
import com.zenviro.arcvoice.ArcSessionState;
import com.zenviro.arcvoice.ArcVoiceEventHandler;
import com.zenviro.arcvoice.MemberCallStatus;
import com.zenviro.arcvoice.standin.ArcServer;
import com.zenviro.arcvoice.standin.StunServer;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mobi.normerio.lib.audio.AudioConverter;
import mobi.normerio.lib.audio.AudioFocuser;
import mobi.normerio.lib.audio.IlbcCodec;
import mobi.normerio.lib.audio.TiklSounds;
import mobi.normerio.lib.auth.DeterministicAuth;
import mobi.normerio.lib.session.P2PUtil;
import mobi.normerio.lib.session.SessionManager;
import mobi.normerio.lib.session.VoiceUdpSocket;
import mobi.normerio.lib.wire.data.MediaFrame;
import mobi.normerio.lib.wire.data.MediaFrameFactory;
import mobi.tikl.wire.control.TiklMessages;
import mobi.tikl.wire.control.TiklMessages.ControlEnvelope;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Calls between the SDK ("alice") and bare protocol clients, through the stand-in server and relay. */
@RunWith(RobolectricTestRunner.class)
// SessionTask (instrumented) reads Robolectric's clock, so the 40 s without an answer can be skipped.
@Config(shadows = VoiceCallTest.Speaker.class, instrumentedPackages = "mobi.normerio.lib.session")
public class VoiceCallTest {
    /** The device speaker: counts the frames played loud. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * Counts writes holding at least one sample above 2000 in magnitude. It is static because
         * Robolectric makes the shadow instances, so it survives between tests and is reset in
         * setUp and before each new check; atomic because the player thread writes while the test
         * thread reads.
         */
        static final AtomicInteger loud = new AtomicInteger();

        @Implementation
        protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
            // Scans only the slice off..off+size, and the break makes one write count at most
            // once: a 320-sample write of the 8000-amplitude tone adds exactly 1.
            for (int i = off; i < off + size; i++) {
                if (Math.abs(data[i]) > 2000) {
                    loud.incrementAndGet();
                    break;
                }
            }
            // Reporting every sample as written means the player never sees a short write.
            return size;
        }
    }

    /**
     * Replaced in every setUp, and once within refusedAndUnansweredCalls by a new server on the
     * same control port.
     */
    private ArcServer server;
    /**
     * Filled by the recorder built in setUp; the tests read a callback's arguments from index 1
     * onward.
     */
    private final List<Object[]> events = new ArrayList<Object[]>();
    /**
     * Every Phone made through phone() lands here so that tearDown can close its sockets.
     */
    private final List<Phone> phones = new ArrayList<Phone>();
    /**
     * One object serving as both ArcVoiceEventHandler and ArcAudioRecorderHandler, cast to
     * whichever a call needs.
     */
    private Object handler;

    /** Ends the SDK's configuration; it hangs up on a thread of its own, let it finish. */
    private static void unconfigure() throws InterruptedException {
        // The guard makes this a no-op before the first init and after a test that unregistered
        // itself.
        if (VoiceManager.INSTANCE.isInitialized()) {
            VoiceManager.INSTANCE.unregister(false);
            // A fixed wait rather than an event, since nothing is awaited for the hang-up thread.
            Thread.sleep(200);
        }
    }

    @Before
    public void setUp() throws Exception {
        // VoiceManager is a singleton shared by all tests, so any configuration left behind is
        // cleared before the next init.
        unconfigure();
        // The ports the server took are read back through getControlPort and getRelayPort
        // everywhere below.
        server = new ArcServer(0, 0);
        // Set before init, so that the registration below goes to this test's server.
        System.setProperty("arcvoice.server.port", String.valueOf(server.getControlPort()));
        // Both permissions are granted; refusedAndUnansweredCalls denies READ_PHONE_STATE for a
        // while to reach INVALID_PERMISSIONS.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
        // The microphone: a 20 ms read of a loud tone every 20 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Sample counter kept across reads, so the tone stays continuous from one buffer to
            // the next.
            int t;

            @Override
            public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
                try {
                    // An interrupt while sleeping returns 0 samples read instead of throwing.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < len; i++) buf[off + i] = tone(t++);
                return len;
            }
        });
        // The counter is static, so a previous test's plays must not leak into this one.
        Speaker.loud.set(0);
        handler = VoiceMessagingTest.recorder(events, ArcVoiceEventHandler.class, ArcAudioRecorderHandler.class);
        // The token is derived from the user name; the tests later see the sender as "app/alice",
        // the app id joined to the user.
        VoiceManager.INSTANCE.init(RuntimeEnvironment.getApplication(), "app", DeterministicAuth.calculateAuthToken("alice"),
                ArcRegion.LOCAL, "alice", "gcm", (ArcVoiceEventHandler) handler);
        // Each test starts only once onRegister has been recorded.
        await("onRegister");
    }

    @After
    public void tearDown() throws Exception {
        // A call a test left up is ended and its onCallDisconnected awaited before unregistering,
        // so the two hang-ups don't overlap.
        if (SessionManager.INSTANCE.isInSession()) {
            VoiceManager.INSTANCE.endCall();
            await("onCallDisconnected");
        }
        // Closing the UDP sockets makes udp.receive throw, which ends each Phone's receiver thread
        // quietly.
        for (Phone p : phones) p.close();
        unconfigure();
        server.stop();
    }

    /**
     * A 440 Hz sine sampled at 8000 Hz with amplitude 8000, well above the 2000 threshold of
     * Speaker and opusPeak. For t = 5 the angle is 2π·0.275 ≈ 1.728 rad, and 8000·0.9877 gives
     * 7901 after the cast. The arithmetic is done in double, so a large t cannot overflow.
     */
    static short tone(int t) {
        return (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 8000));
    }

    /** Takes the first event of that name; fails after 10 s. */
    private Object[] await(String name) throws InterruptedException {
        // Entries are taken in order, so two awaits of the same name need two such callbacks.
        return VoiceMessagingTest.await(events, name);
    }

    private Phone phone(String user) throws Exception {
        Phone p = new Phone(user);
        phones.add(p);
        return p;
    }

    /** A bare client: a control connection and a UDP socket talking to the relay. */
    class Phone {
        /**
         * Used for the member id in heartbeats and for chatroom requests.
         */
        final String user;
        final VoiceMessagingTest.Peer ctl;
        /**
         * Bound on loopback to a free port; field initializers run before the constructor body, so
         * the socket exists when the receiver thread starts.
         */
        final DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        /**
         * Holds every datagram received; next and heard pick out frames by their first byte.
         */
        final LinkedBlockingQueue<DatagramPacket> in = new LinkedBlockingQueue<DatagramPacket>();
        /**
         * Null until join; volatile because the heartbeat thread reads it as well.
         */
        volatile MediaFrameFactory frames;
        volatile int sid;
        /**
         * Cleared by leave and close to stop the heartbeat loop.
         */
        volatile boolean beating;

        Phone(String user) throws Exception {
            this.user = user;
            // Opens a control connection to the server as this user.
            ctl = new VoiceMessagingTest.Peer(server.getControlPort(), user);
            new Thread() {
                public void run() {
                    try {
                        while (true) {
                            // A fresh buffer per packet, since queued packets keep their arrays;
                            // datagrams over 2000 bytes are cut short.
                            DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
                            udp.receive(p);
                            in.add(p);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }.start();
        }

        /** Joins the session: a heartbeat at once and every 300 ms. */
        void join(int session) throws Exception {
            // sid and frames must be set before the first beat, which uses both.
            sid = session;
            frames = new MediaFrameFactory(session);
            beating = true;
            // The first heartbeat goes out at once, so the server sees the member without waiting
            // 300 ms.
            beat(false);
            new Thread() {
                public void run() {
                    try {
                        while (beating) {
                            Thread.sleep(300);
                            // Checked again after the sleep, so a leave() during the sleep is not
                            // followed by another plain heartbeat from this thread.
                            if (beating) beat(false);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }.start();
        }

        void beat(boolean leaving) throws Exception {
            // Carries the session id, the member id built by gnum from the user and the leaving
            // flag.
            byte[] hb = TiklMessages.SessionControlM.newBuilder().setHeartbeat(TiklMessages.SessionClientHeartbeat.newBuilder()
                    .setSessionId(sid).setMemberId(VoiceMessagingTest.Peer.gnum(user)).setLeaving(leaving)).build().toByteArray();
            send(MediaFrame.FrameType.SESSION_CONTROL, hb);
        }

        void leave() throws Exception {
            // beating is cleared before the leaving heartbeat, so the loop stops sending.
            beating = false;
            beat(true);
        }

        void send(MediaFrame.FrameType type, byte[] payload) throws Exception {
            // Needs join first, since frames is null until then; each call builds a new frame from
            // the session's factory.
            MediaFrame f = frames.constructMediaFrame(type, payload, 0, (short) payload.length);
            // Sent to the relay on loopback; only getTotalSize bytes of the raw array are used.
            udp.send(new DatagramPacket(f.asRawBytes(), f.getTotalSize(), InetAddress.getByName("127.0.0.1"), server.getRelayPort()));
        }

        /** Speaks for n Opus frames of 40 ms. */
        void talk(int n) throws Exception {
            // 8000 Hz mono, so 320 samples make 40 ms; frame f encodes tone samples f·320 to
            // f·320+319, for example 640..959 when f = 2.
            OpusEncoder enc = new OpusEncoder(8000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            short[] pcm = new short[320];
            // 1275 bytes is the largest Opus packet.
            byte[] out = new byte[1275];
            for (int f = 0; f < n; f++) {
                for (int i = 0; i < 320; i++) pcm[i] = tone(f * 320 + i);
                int len = enc.encode(pcm, 0, 320, out, 0, out.length);
                // Copies the encoded bytes to an array of their exact length, so the payload
                // carries nothing past len.
                byte[] frame = new byte[len];
                System.arraycopy(out, 0, frame, 0, len);
                send(MediaFrame.FrameType.DATA_AUDIO_OPUS, frame);
                // Paces frames in real time: talk(25) speaks for about one second.
                Thread.sleep(40);
            }
        }

        /** The next datagram of that type; fails after 5 s. */
        DatagramPacket next(MediaFrame.FrameType type) throws InterruptedException {
            // Deadline of 5 s on the monotonic clock.
            long end = System.nanoTime() + 5000000000L;
            while (System.nanoTime() < end) {
                DatagramPacket p = in.poll(100, TimeUnit.MILLISECONDS);
                // The first byte of a datagram is its frame type; packets of other types are taken
                // from the queue and dropped, so later calls won't see them.
                if (p != null && (p.getData()[0] & 0xff) == type.code) return p;
            }
            throw new AssertionError(user + " got no " + type);
        }

        /**
         * Used by tearDown; the control socket may already be closed, hence the ignored exception.
         */
        void close() {
            beating = false;
            udp.close();
            try {
                ctl.socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** The peak of an Opus frame from alice, decoded. */
    private static int opusPeak(DatagramPacket p) throws Exception {
        // 960 samples hold 120 ms at 8 kHz, the longest Opus frame.
        short[] pcm = new short[960];
        // The first 10 bytes of the datagram are skipped as the frame header and the rest is
        // decoded as the Opus payload.
        int n = new OpusDecoder(8000, 1).decode(p.getData(), 10, p.getLength() - 10, pcm, 0, 960, false);
        int peak = 0;
        // Peaks above 2000 show the microphone tone came through the encoder, relay and decoder.
        for (int i = 0; i < n; i++) peak = Math.max(peak, Math.abs(pcm[i]));
        return peak;
    }

    private void awaitLoud() throws InterruptedException {
        // Polls every 20 ms for up to 250 tries, about 5 s, and stops at the first loud write.
        for (int i = 0; i < 250 && Speaker.loud.get() == 0; i++) Thread.sleep(20);
        assertTrue("nothing played", Speaker.loud.get() > 0);
    }

    @Test
    public void callsAUserBothWays() throws Exception {
        Phone bob = phone("bob");
        // The call first rings: the state stays DIALING until bob joins.
        VoiceManager.INSTANCE.startCallWithUser("bob");
        await("onOutgoingCallRinging");
        assertEquals(ArcSessionState.DIALING, VoiceManager.INSTANCE.getCurrentArcSessionState());
        // The incoming-session message names the caller with the app id prefix.
        TiklMessages.IncomingSessionS inc = bob.ctl.next(ControlEnvelope.BodyCase.INCOMING_SESSION).getIncomingSession();
        assertEquals("app/alice", inc.getSender().getPhoneNumber());
        // Bob's heartbeats make him a member, which connects alice's call.
        bob.join(inc.getSessionId());
        await("onCallConnected");
        assertEquals(ArcSessionState.CONNECTED, VoiceManager.INSTANCE.getCurrentArcSessionState());
        // Checks alice's microphone tone arrives at bob intact.
        assertTrue(opusPeak(bob.next(MediaFrame.FrameType.DATA_AUDIO_OPUS)) > 2000);
        // 25 frames of bob's tone must be played loud on alice's speaker.
        bob.talk(25);
        awaitLoud();
        // the network changes: the call goes on over a new socket
        int port = VoiceUdpSocket.INSTANCE.getCurrentVoiceUdpSocket().getLocalPort();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper so the broadcast is delivered to its receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls for up to 1 s (50 × 20 ms) for the new socket.
        for (int i = 0; i < 50 && VoiceUdpSocket.INSTANCE.getCurrentVoiceUdpSocket().getLocalPort() == port; i++) Thread.sleep(20);
        assertNotEquals(port, VoiceUdpSocket.INSTANCE.getCurrentVoiceUdpSocket().getLocalPort());
        // Resets the count so awaitLoud proves audio over the new socket, not the old one.
        Speaker.loud.set(0);
        bob.talk(25);
        awaitLoud();
        bob.leave();
        await("onCallDisconnected");
        assertEquals(ArcSessionState.DISCONNECTED, VoiceManager.INSTANCE.getCurrentArcSessionState());

        // bob calls; alice answers, then hangs up, which ends bob's session
        bob.ctl.send(ControlEnvelope.newBuilder().setSessionReq(TiklMessages.SessionReqM.newBuilder()
                .setSource(VoiceMessagingTest.Peer.gnum("bob")).addGlobalizedDestinations(VoiceMessagingTest.Peer.gnum("alice"))).build());
        int sid = bob.ctl.next(ControlEnvelope.BodyCase.SESSION_RESP).getSessionResp().getSessionId();
        bob.join(sid);
        assertEquals("bob", await("onIncomingCallFromUser")[1]);
        VoiceManager.INSTANCE.answerCallWithUser("bob");
        await("onCallConnected");
        // Drops whatever reached bob before the answer, so the next Opus frame is one sent after
        // alice answered.
        bob.in.clear();
        assertTrue(opusPeak(bob.next(MediaFrame.FrameType.DATA_AUDIO_OPUS)) > 2000);
        VoiceManager.INSTANCE.endCall();
        await("onCallDisconnected");
        // Alice's hang-up ends bob's session: he receives END_SESSION for the same id.
        assertEquals(sid, bob.ctl.next(ControlEnvelope.BodyCase.END_SESSION).getEndSession().getSessionId());
    }

    private static int taskRuns() {
        int n = 0;
        // Counts how often that line has been logged under the SessionTask tag; callers compare
        // against a count taken before starting the call.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SessionTask")) {
            if ("Running recorder and player".equals(item.msg)) n++;
        }
        return n;
    }

    /** Waits for the call's task to run: its clock starts then. */
    private static void awaitTaskRun(int runsBefore) throws InterruptedException {
        // Waits up to 5 s for a new run beyond runsBefore, then 100 ms more before the test moves
        // the clock.
        for (int i = 0; i < 250 && taskRuns() <= runsBefore; i++) Thread.sleep(20);
        Thread.sleep(100);
    }

    @Test
    public void noAnswerAfter40s() throws Exception {
        phone("bob");
        // The count is taken before starting the call, so only a run of this call ends the wait.
        int runs = taskRuns();
        VoiceManager.INSTANCE.startCallWithUser("bob");
        await("onOutgoingCallRinging");
        awaitTaskRun(runs);
        // 39 s is just under the limit: after a 300 ms pause the call must still be DIALING.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(39));
        Thread.sleep(300);
        assertEquals(ArcSessionState.DIALING, VoiceManager.INSTANCE.getCurrentArcSessionState());
        // Two more seconds make 41 s, past the limit, so the call gives up with onUserCallNoAnswer
        // for bob.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertEquals("bob", await("onUserCallNoAnswer")[1]);
        assertEquals(ArcSessionState.DISCONNECTED, VoiceManager.INSTANCE.getCurrentArcSessionState());
    }

    @Test
    public void callerGivesUpBeforeTheAnswer() throws Exception {
        Phone bob = phone("bob");
        bob.ctl.send(ControlEnvelope.newBuilder().setSessionReq(TiklMessages.SessionReqM.newBuilder()
                .setSource(VoiceMessagingTest.Peer.gnum("bob")).addGlobalizedDestinations(VoiceMessagingTest.Peer.gnum("alice"))).build());
        bob.join(bob.ctl.next(ControlEnvelope.BodyCase.SESSION_RESP).getSessionResp().getSessionId());
        assertEquals("bob", await("onIncomingCallFromUser")[1]);
        // Bob leaves before alice answers, which disconnects the incoming call.
        bob.leave();
        await("onCallDisconnected");
        // Answering a call that has already ended must start no session.
        VoiceManager.INSTANCE.answerCallWithUser("bob");
        assertFalse(SessionManager.INSTANCE.isInSession());
    }

    private Phone callBob() throws Exception {
        Phone bob = phone("bob");
        VoiceManager.INSTANCE.startCallWithUser("bob");
        // Bob joins the session from the incoming-session message; the helper returns once alice
        // is connected.
        bob.join(bob.ctl.next(ControlEnvelope.BodyCase.INCOMING_SESSION).getIncomingSession().getSessionId());
        await("onCallConnected");
        return bob;
    }

    /** Whether p gets a datagram of that type within ms (after what was on the way). */
    private boolean heard(Phone p, MediaFrame.FrameType type, long ms) throws InterruptedException {
        // The 100 ms sleep and the clear discard datagrams already on the way, so only those sent
        // afterwards count.
        Thread.sleep(100);
        p.in.clear();
        long end = System.nanoTime() + ms * 1000000L;
        while (System.nanoTime() < end) {
            // Returns at the first datagram of that type; other types are dropped.
            DatagramPacket d = p.in.poll(20, TimeUnit.MILLISECONDS);
            if (d != null && (d.getData()[0] & 0xff) == type.code) return true;
        }
        return false;
    }

    @Test
    public void controlsMuteAndSpeaker() throws Exception {
        Phone bob = callBob();
        VoiceManager vm = VoiceManager.INSTANCE;
        vm.muteSelf();
        assertTrue(vm.isSelfMuted());
        // While muted, no Opus frame may reach bob for 400 ms.
        assertFalse(heard(bob, MediaFrame.FrameType.DATA_AUDIO_OPUS, 400));
        // the headset's hook button unmutes (the manifest's receiver)
        KeyEvent hook = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, hook));
        // Delivering the broadcast on the main looper is what toggles the mute, before the checks
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(vm.isSelfMuted());
        assertTrue(heard(bob, MediaFrame.FrameType.DATA_AUDIO_OPUS, 3000));

        vm.muteOthers();
        assertTrue(vm.areOthersMuted());
        // With others muted, a second of bob's voice must produce no loud write; Speaker.loud is
        // still 0 here since bob has not talked before.
        bob.talk(25);
        Thread.sleep(300);
        assertEquals(0, Speaker.loud.get());
        vm.unmuteOthers();
        assertFalse(vm.areOthersMuted());
        bob.talk(25);
        awaitLoud();

        // The call starts with the speaker on.
        assertTrue(vm.isSpeakerOn());
        vm.setSpeakerMode(false);
        assertFalse(vm.isSpeakerOn());
        vm.setSpeakerMode(true);
        assertTrue(vm.isSpeakerOn());
        // The play/pause button turns the speaker off once delivered on the main looper.
        KeyEvent playPause = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, playPause));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(vm.isSpeakerOn());
    }

    @Test
    public void refusedAndUnansweredCalls() throws Exception {
        VoiceManager vm = VoiceManager.INSTANCE;
        // Recording a voice message blocks calls: the call fails with CANNOT_CALL_WHILE_RECORDING.
        AsyncMessageManager.INSTANCE.startRecording(File.createTempFile("rec", ".tmf").getPath(), (ArcAudioRecorderHandler) handler);
        await("onAudioRecordingStartSuccess");
        vm.startCallWithUser("bob");
        assertEquals(ArcError.CANNOT_CALL_WHILE_RECORDING, await("onError")[1]);
        AsyncMessageManager.INSTANCE.stopRecording();
        // Without READ_PHONE_STATE a chatroom call fails with INVALID_PERMISSIONS; the permission
        // is granted back right after.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        vm.startChatroomCall("room");
        assertEquals(ArcError.INVALID_PERMISSIONS, await("onError")[1]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // nobody named carol is registered: the server refuses
        vm.startCallWithUser("carol");
        assertEquals(ArcError.CALL_FAILED, await("onError")[1]);
        assertEquals(ArcSessionState.DISCONNECTED, vm.getCurrentArcSessionState());

        // the server goes away with the request; a new one comes up, the call fails after 10 s
        // and the client connects again
        int port = server.getControlPort();
        server.stop();
        vm.startChatroomCall("room");
        server = new ArcServer(port, 0);
        // Waits up to 8 s (400 × 20 ms) for the client's first registration with the new server.
        for (int i = 0; i < 400 && server.getRegistrations() < 1; i++) Thread.sleep(20);
        assertEquals(1, server.getRegistrations());
        assertEquals(ArcSessionState.CONNECTING, vm.getCurrentArcSessionState());
        // The chatroom call stays CONNECTING until it fails with CALL_FAILED and the state returns
        // to DISCONNECTED.
        assertEquals(ArcError.CALL_FAILED, await("onError")[1]);
        assertEquals(ArcSessionState.DISCONNECTED, vm.getCurrentArcSessionState());
        // Up to 3 s more for a second registration on the new server.
        for (int i = 0; i < 150 && server.getRegistrations() < 2; i++) Thread.sleep(20);
        assertEquals(2, server.getRegistrations());
    }

    @Test
    public void callsFailWhileSessionsAreNotAllowed() throws Exception {
        VoiceManager vm = VoiceManager.INSTANCE;
        // With sessions not allowed, all three kinds of call fail with CALL_FAILED and leave the
        // state DISCONNECTED.
        SessionManager.INSTANCE.setAllowSession(false);
        vm.startCallWithUser("bob");
        assertEquals(ArcError.CALL_FAILED, await("onError")[1]);
        vm.startChatroomCall("room");
        assertEquals(ArcError.CALL_FAILED, await("onError")[1]);
        vm.startChatroomCallWithRing("room", "join us", "ring.mp3");
        assertEquals(ArcError.CALL_FAILED, await("onError")[1]);
        assertEquals(ArcSessionState.DISCONNECTED, vm.getCurrentArcSessionState());
    }

    /** The users of the next status update with n members. */
    private String statusOf(int n) throws InterruptedException {
        // Reads up to 20 updates and skips those whose size differs from n, since updates with
        // other counts may come first.
        for (int i = 0; i < 20; i++) {
            Map<?, ?> m = (Map<?, ?>) await("onCallStatusUpdate")[1];
            if (m.size() == n) {
                // A TreeSet sorts the ids, so the result does not depend on map order: bob, alice
                // and carol give "[alice, bob, carol]".
                TreeSet<String> users = new TreeSet<String>();
                for (Object v : m.values()) users.add(((MemberCallStatus) v).getUserId());
                return users.toString();
            }
        }
        throw new AssertionError("no update with " + n);
    }

    @Test
    public void groupCallRingsJoinsAndLeaves() throws Exception {
        Phone bob = phone("bob");
        Phone carol = phone("carol");
        VoiceManager vm = VoiceManager.INSTANCE;
        // A ringing group call reaches every other registered user: both bob and carol get an
        // incoming session.
        vm.startChatroomCallWithRing("room", "join us", "ring.mp3");
        await("onOutgoingCallRinging");
        TiklMessages.IncomingSessionS ring = bob.ctl.next(ControlEnvelope.BodyCase.INCOMING_SESSION).getIncomingSession();
        assertEquals("room", ring.getChatroomId());
        // The message given to the ringing call arrives as the incoming session's subId.
        assertEquals("join us", ring.getSubId());
        assertEquals("app/alice", carol.ctl.next(ControlEnvelope.BodyCase.INCOMING_SESSION).getIncomingSession().getSender().getPhoneNumber());
        bob.join(ring.getSessionId());
        await("onCallConnected");
        // Alice and bob talk directly before carol joins.
        goDirect(bob);
        // Carol joins the same room with a chatroom session request of her own.
        carol.ctl.send(ControlEnvelope.newBuilder().setChatroomSessionReq(TiklMessages.ChatroomSessionReqM.newBuilder()
                .setSource(VoiceMessagingTest.Peer.gnum("carol")).setTopic("room")).build());
        carol.join(carol.ctl.next(ControlEnvelope.BodyCase.SESSION_RESP).getSessionResp().getSessionId());
        assertEquals("[alice, bob, carol]", statusOf(3));
        // three members: alice sends iLBC, no longer straight to bob, so carol hears her too
        assertTrue(heard(carol, MediaFrame.FrameType.DATA_AUDIO_ILBC, 3000));
        vm.queryActiveSession("room");
        // Index 2 holds the answer to the query: the room is active while members are in it.
        assertEquals(true, await("onGroupCallActiveQuery")[2]);
        carol.leave();
        assertEquals("[alice, bob]", statusOf(2));
        vm.endCall();
        await("onCallDisconnected");
        bob.leave();
        // Gives the server 300 ms to drop bob before the room is queried again.
        Thread.sleep(300);
        vm.queryActiveSession("room");
        assertEquals(false, await("onGroupCallActiveQuery")[2]);

        // bob rings a room: alice hears of it; a room alice calls that nobody joins ends after 40 s
        bob.ctl.send(ControlEnvelope.newBuilder().setChatroomSessionReq(TiklMessages.ChatroomSessionReqM.newBuilder()
                .setSource(VoiceMessagingTest.Peer.gnum("bob")).setTopic("room2").setDeliveryControl(
                        TiklMessages.DeliveryControl.newBuilder().setReadAckRequested(true).setPlatform("hi"))).build());
        Object[] incoming = await("onIncomingGroupCall");
        assertEquals("room2", incoming[1]);
        assertEquals("bob", incoming[2]);
        int runs = taskRuns();
        vm.startChatroomCall("room3");
        await("onOutgoingCallRinging");
        awaitTaskRun(runs);
        // 41 s with nobody joining room3 ends alice's call with onGroupCallNoAnswer.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(41));
        assertEquals("room3", await("onGroupCallNoAnswer")[1]);
    }

    @Test
    public void thirdMemberOfAGroupCallConnects() throws Exception {
        for (Phone p : new Phone[] { phone("bob"), phone("carol") }) {
            // Bob and carol each open or join the room before alice calls.
            p.ctl.send(ControlEnvelope.newBuilder().setChatroomSessionReq(TiklMessages.ChatroomSessionReqM.newBuilder()
                    .setSource(VoiceMessagingTest.Peer.gnum(p.user)).setTopic("room")).build());
            p.join(p.ctl.next(ControlEnvelope.BodyCase.SESSION_RESP).getSessionResp().getSessionId());
            // Waits for a SESSION_CONTROL frame at each phone before going on, so both are members
            // before alice's call starts.
            p.next(MediaFrame.FrameType.SESSION_CONTROL);
        }
        VoiceManager.INSTANCE.startChatroomCall("room");
        await("onCallConnected");
    }

    /** Alice's link check reaches bob directly; he answers that he hears her: her voice comes straight. */
    private SocketAddress goDirect(Phone bob) throws Exception {
        // The source of the first P2P_CONTROL frame bob receives is alice's UDP address.
        DatagramPacket check = bob.next(MediaFrame.FrameType.P2P_CONTROL);
        byte[] yes = TiklMessages.P2PControl.newBuilder().setType(1).setP2Pvalue(1).build().toByteArray();
        MediaFrame f = bob.frames.constructMediaFrame(MediaFrame.FrameType.P2P_CONTROL, yes, 0, (short) yes.length);
        // The reply goes straight to that address, not through the relay.
        bob.udp.send(new DatagramPacket(f.asRawBytes(), f.getTotalSize(), check.getSocketAddress()));
        boolean direct = false;
        // Examines up to 50 Opus frames, each waited for up to 5 s, until one arrives from alice's
        // checked port rather than the relay port.
        for (int i = 0; i < 50 && !direct; i++) {
            DatagramPacket p = bob.next(MediaFrame.FrameType.DATA_AUDIO_OPUS);
            direct = p.getPort() == check.getPort() && p.getPort() != server.getRelayPort();
        }
        assertTrue(direct);
        return check.getSocketAddress();
    }

    @Test
    public void peerToPeerOnceTheRelayGivesAddresses() throws Exception {
        Phone bob = callBob();
        SocketAddress alice = goDirect(bob);
        // a frame that comes both ways is played once
        byte[] opus = new byte[] { 8, 1, 2, 3 };
        MediaFrame voice = bob.frames.constructMediaFrame(MediaFrame.FrameType.DATA_AUDIO_OPUS, opus, 0, (short) opus.length);
        bob.udp.send(new DatagramPacket(voice.asRawBytes(), voice.getTotalSize(), alice));
        // The second copy goes through the relay, so alice receives it from both paths.
        bob.udp.send(new DatagramPacket(voice.asRawBytes(), voice.getTotalSize(), InetAddress.getByName("127.0.0.1"), server.getRelayPort()));
        // The log line expected when the second copy is recognized as a duplicate of the first.
        String dupe = "Duplicate audio packet seen..sequence number: " + MediaFrame.getSeqNum(voice.asRawBytes());
        boolean dropped = false;
        // Watches the SessionTask log for up to 2 s.
        for (int i = 0; i < 100 && !dropped; i++) {
            Thread.sleep(20);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SessionTask")) dropped |= dupe.equals(item.msg);
        }
        assertTrue(dropped);
    }

    @Test
    public void phoneCallFocusConverterAndStun() throws Exception {
        Phone bob = callBob();
        ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
        ShadowAudioManager.AudioFocusRequest focus = audio.getLastAudioFocusRequest();
        // Starting the call requested audio focus with AudioFocuser as listener.
        assertSame(AudioFocuser.INSTANCE, focus.listener);
        // another app takes the focus: the call takes it back
        AudioFocuser.INSTANCE.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNotSame(focus, audio.getLastAudioFocusRequest());
        // a phone call: bob gets the iLBC hold frames instead of Opus voice
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        // A phone call going off-hook makes alice send iLBC frames instead of Opus; the length of
        // the frame bob receives is checked exactly.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(48, bob.next(MediaFrame.FrameType.DATA_AUDIO_ILBC).getLength());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        VoiceManager.INSTANCE.endCall();
        await("onCallDisconnected");
        // Ending the call abandons focus with the same listener.
        assertSame(AudioFocuser.INSTANCE, audio.getLastAbandonedAudioFocusListener());
        TiklSounds.getInstance().vibrate();
        assertTrue(shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // a voice message (iLBC) converted to raw PCM
        File ilbc = File.createTempFile("msg", ".tmf");
        File raw = new File(ilbc.getPath() + ".raw");
        FileOutputStream out = new FileOutputStream(ilbc);
        short[] pcm = new short[160];
        byte[] frame = new byte[38];
        for (int f = 0; f < 50; f++) {
            for (int i = 0; i < 160; i++) pcm[i] = tone(f * 160 + i);
            IlbcCodec.encodeFrame(pcm, 0, frame, 160);
            out.write(frame);
        }
        out.close();
        new AudioConverter(ilbc.getPath(), raw.getPath()).convert();
        // The raw output is 16-bit PCM: 50 frames × 160 samples × 2 bytes = 16000 bytes. Polling
        // for up to 2 s lets a conversion that finishes later still pass.
        for (int i = 0; i < 100 && raw.length() < 50 * 320; i++) Thread.sleep(20);
        assertEquals(50 * 320, raw.length());

        // the public address of a UDP socket, from the STUN stand-in
        StunServer stun = new StunServer(0);
        // P2PUtil is pointed at the local STUN server through this property.
        System.setProperty("arcvoice.stun.server", "127.0.0.1:" + stun.getPort());
        P2PUtil p2p = new P2PUtil();
        DatagramSocket socket = p2p.getStunUdpSocket();
        // On loopback the address reported by STUN is the socket's own local address.
        assertEquals(new InetSocketAddress("127.0.0.1", socket.getLocalPort()), p2p.getExternalAddress());
        socket.close();
        stun.stop();
    }

    @Test
    public void unreachableMediaServerEndsTheCall() throws Exception {
        // A made-up incoming call whose media host can never resolve, since .invalid names never
        // do.
        VoiceManager.INSTANCE.notifyIncomingUserCall(VoiceManager.INSTANCE.createGnum("bob"), 7, "no-such-host.invalid", 1);
        VoiceManager.INSTANCE.answerCallWithUser("bob");
        // Answering fails with CALL_FAILED and no session is left running.
        assertEquals(ArcError.CALL_FAILED, await("onError")[1]);
        assertFalse(SessionManager.INSTANCE.isInSession());
        assertEquals(ArcSessionState.DISCONNECTED, VoiceManager.INSTANCE.getCurrentArcSessionState());
    }

    @Test
    public void endCallAfterUnregisterDoesNothing() throws Exception {
        // tearDown's unconfigure skips unregistering again, since the SDK is no longer
        // initialized.
        VoiceManager.INSTANCE.unregister(false);
        await("onUnregister");
        // With the SDK unregistered, endCall changes nothing and reports no disconnect.
        VoiceManager.INSTANCE.endCall();
        assertEquals(ArcSessionState.DISCONNECTED, VoiceManager.INSTANCE.getCurrentArcSessionState());
    }

    @Test
    public void peerControlFromAnotherSocketLeavesTheAudioAlone() throws Exception {
        Phone bob = callBob();
        Phone carol = phone("carol");
        // carol sends the link check bob would send, to the address alice checks bob from
        SocketAddress alice = bob.next(MediaFrame.FrameType.P2P_CONTROL).getSocketAddress();
        byte[] yes = TiklMessages.P2PControl.newBuilder().setType(1).setP2Pvalue(1).build().toByteArray();
        // Built from bob's frame factory, so it carries bob's session, but it is sent from carol's
        // socket.
        MediaFrame f = bob.frames.constructMediaFrame(MediaFrame.FrameType.P2P_CONTROL, yes, 0, (short) yes.length);
        carol.udp.send(new DatagramPacket(f.asRawBytes(), f.getTotalSize(), alice));
        // Alice must not start sending voice to carol's socket, and bob must still receive her
        // voice.
        assertFalse(heard(carol, MediaFrame.FrameType.DATA_AUDIO_OPUS, 1000));
        assertTrue(heard(bob, MediaFrame.FrameType.DATA_AUDIO_OPUS, 3000));
    }

    @Test
    public void callEndedWhileTheRequestIsPendingStartsNoSession() throws Exception {
        phone("bob");
        VoiceManager.INSTANCE.startCallWithUser("bob");
        // The call is ended before the server has answered the request.
        VoiceManager.INSTANCE.endCall();
        await("onCallDisconnected");
        boolean answered = false;
        // Waits up to 5 s for the server's answer to appear in the TouchSession log.
        for (int i = 0; i < 250 && !answered; i++) {
            Thread.sleep(20);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TouchSession")) answered |= "server session requested".equals(item.msg);
        }
        assertTrue(answered);
        // After the late answer arrives, no session may start from it.
        Thread.sleep(300);
        assertFalse(SessionManager.INSTANCE.isInSession());
        assertEquals(ArcSessionState.DISCONNECTED, VoiceManager.INSTANCE.getCurrentArcSessionState());
    }
}
