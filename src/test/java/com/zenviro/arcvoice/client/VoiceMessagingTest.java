/*
 * Drives the messaging SDK end to end against a local ArcServer under Robolectric, with "alice"
 * going through VoiceManager and AsyncMessageManager and "bob" (plus "carol") speaking the wire
 * protocol directly through Peer. One dynamic proxy serves as every SDK handler and appends each
 * callback to events, and the tests assert by taking callbacks out of that list by method name.
 * setUp must publish the server's control port in the "arcvoice.server.port" property and init
 * AsyncMessageManager before any test calls initAlice. The managers are singletons, so each test
 * starts by initialising them again.
 */
package com.zenviro.arcvoice.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.ArcFileEventHandler;
import com.zenviro.arcvoice.ArcRegion;
import com.zenviro.arcvoice.ArcVoiceEventHandler;
import com.zenviro.arcvoice.messaging.ArcAudioMessage;
import com.zenviro.arcvoice.messaging.ArcImageMessage;
import com.zenviro.arcvoice.messaging.ArcMessagingHandler;
import com.zenviro.arcvoice.messaging.ArcMutedState;
import com.zenviro.arcvoice.messaging.ArcTextMessage;
import com.zenviro.arcvoice.messaging.ArcTransparentMessage;
import com.zenviro.arcvoice.messaging.ArcVideoMessage;
import com.zenviro.arcvoice.standin.ArcServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mobi.normerio.lib.auth.DeterministicAuth;
import mobi.tikl.wire.control.TiklMessages;
import mobi.tikl.wire.control.TiklMessages.ControlEnvelope;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Two clients against the stand-in server: the SDK as "alice", a bare protocol client as "bob". */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessagingTest {
    /**
     * Gives each test its own inbox folder and message files, deleted after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Recreated in setUp, so each test gets a fresh server with its own registration count and
     * stored messages.
     */
    private ArcServer server;
    /**
     * Stays null in tests that never connect a raw peer, which is why tearDown checks it before
     * closing.
     */
    private Peer bob;
    /** Every handler call the SDK makes, as {method name, args...}. */
    private final List<Object[]> events = new ArrayList<Object[]>();
    /**
     * One proxy implementing the voice, messaging and file handler interfaces, cast to whichever
     * interface each init call needs.
     */
    private Object handler;

    @Before
    public void setUp() throws Exception {
        // The ports are read back with getControlPort and getStoragePort, and the property is set
        // from them before the SDK is started.
        server = new ArcServer(0, 0);
        System.setProperty("arcvoice.server.port", String.valueOf(server.getControlPort()));
        handler = recorder(events, ArcVoiceEventHandler.class, ArcMessagingHandler.class, ArcFileEventHandler.class);
        // Must run before any send, upload or receive, because it hands the SDK the inbox folder
        // and the handlers that the awaits depend on.
        AsyncMessageManager.INSTANCE.init(tmp.newFolder("inbox").getPath(), (ArcFileEventHandler) handler, (ArcMessagingHandler) handler);
    }

    @After
    public void tearDown() throws Exception {
        // Closing the socket ends the Peer reader thread, because parseDelimitedFrom then throws
        // and the thread exits quietly.
        if (bob != null) bob.socket.close();
        server.stop();
    }

    private void initAlice(String token) {
        VoiceManager.INSTANCE.init(RuntimeEnvironment.getApplication(), "app", token, ArcRegion.LOCAL, "alice", "gcm",
                (ArcVoiceEventHandler) handler);
    }

    private void registerAlice() throws Exception {
        // The token comes from DeterministicAuth for the same user name, the same way Peer builds
        // bob's credentials.
        initAlice(DeterministicAuth.calculateAuthToken("alice"));
        await("onRegister");
    }

    /** Takes the first event of that name; fails after 10 s. */
    private Object[] await(String name) throws InterruptedException {
        return await(events, name);
    }

    /** A handler of those interfaces that adds each call to events, as {method name, args...}. */
    static Object recorder(final List<Object[]> events, Class<?>... types) {
        // Every call on any of the given interfaces lands in invoke, so the SDK can call a handler
        // method without the test implementing it.
        return Proxy.newProxyInstance(VoiceMessagingTest.class.getClassLoader(), types, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method m, Object[] args) {
                // Slot 0 holds the method name and the arguments follow, so args[0] is e[1]; a
                // call with no arguments gives a one-element entry.
                Object[] e = new Object[(args == null ? 0 : args.length) + 1];
                e[0] = m.getName();
                if (args != null) System.arraycopy(args, 0, e, 1, args.length);
                // SDK callbacks come from its own threads, so adding is guarded by the same lock
                // that await holds while scanning.
                synchronized (events) {
                    events.add(e);
                }
                // Returns null for every call, since the recorded handlers are used only for their
                // calls and not for any value they return.
                return null;
            }
        });
    }

    /**
     * Polls 500 times at 20 ms each, which gives the 10 s limit.
     */
    static Object[] await(List<Object[]> events, String name) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            synchronized (events) {
                for (Object[] e : events) {
                    // Removing the entry and returning right away, still under the lock, keeps the
                    // loop from iterating again after the change. It also means a second await for
                    // the same name gets the next such callback, as the two audio messages rely
                    // on.
                    if (e[0].equals(name) && events.remove(e)) return e;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void initRegistersReauthenticatesAndUnregisters() throws Exception {
        registerAlice();
        assertTrue(VoiceManager.INSTANCE.isServerConnectionLive());
        VoiceManager.INSTANCE.updateAuthentication("0aff", "sig");
        // Re-authenticating reconnects and registers a second time; this polls up to 100 times at
        // 50 ms, or 5 s, for that second registration.
        for (int i = 0; i < 100 && server.getRegistrations() < 2; i++) Thread.sleep(50);
        assertEquals(2, server.getRegistrations());

        VoiceManager.INSTANCE.unregister(true);
        await("onUnregister");
        // Polls up to 1 s, because the flag is cleared after onUnregister has been reported.
        for (int i = 0; i < 50 && VoiceManager.INSTANCE.isInitialized(); i++) Thread.sleep(20);
        assertTrue(!VoiceManager.INSTANCE.isInitialized());

        // Registering again shows that init still works after a full unregister.
        registerAlice();
        VoiceManager.INSTANCE.unregister(false);
        await("onUnregister");
        // Clearing the list first lets the isEmpty check see only what the repeated unregister
        // produced.
        events.clear();
        VoiceManager.INSTANCE.unregister(false);
        Thread.sleep(200);
        // the handler went with the configuration: nothing more is reported
        assertTrue(events.isEmpty());
    }

    @Test
    public void unregisterLeftUnansweredDoesNotFailTheNextOne() throws Exception {
        registerAlice();
        // Port 1 makes any reconnect attempt fail, so the unregister below never reaches the
        // server.
        System.setProperty("arcvoice.server.port", "1"); // no reconnect
        server.dropConnections();
        VoiceManager.INSTANCE.unregister(true); // never answered: still waiting when init comes
        initAlice(DeterministicAuth.calculateAuthToken("alice"));
        // Restored only after initAlice, yet registration still succeeds; this relies on the SDK
        // connecting after init returns.
        System.setProperty("arcvoice.server.port", String.valueOf(server.getControlPort()));
        await("onRegister");
        VoiceManager.INSTANCE.unregister(true);
        await("onUnregister");
        // Only the leftover events are scanned, which is enough because onUnregisterFailure is
        // never taken by an await.
        for (Object[] e : events) assertTrue(Arrays.toString(e), !e[0].equals("onUnregisterFailure"));
    }

    @Test
    public void wrongTokenIsRefused() throws Exception {
        initAlice("wrong");
        // There is no rejection callback to wait for, so a fixed second is allowed for any
        // registration before counting.
        Thread.sleep(1000);
        assertEquals(0, server.getRegistrations());
        VoiceManager.INSTANCE.unregister(true);
        // The unregister failure carries the error as its first argument, at e[1].
        assertEquals(ArcError.NOT_REGISTERED, await("onUnregisterFailure")[1]);
    }

    @Test
    public void voiceFileUploadsAndDownloads() throws Exception {
        registerAlice();
        File voice = tmp.newFile("a.tmf");
        // 50 frames of 38 bytes; the nonzero byte keeps the file from being all zeros, so the byte
        // comparison after the round trip means something.
        byte[] frames = new byte[38 * 50];
        frames[7] = 42;
        Files.write(voice.toPath(), frames);
        AsyncMessageManager.INSTANCE.uploadVoiceFile(voice.getPath());
        Object[] up = await("onAudioFileUploadSuccess");
        // The upload success reports the local path first and then the URL the server stored the
        // file under.
        assertEquals(voice.getPath(), up[1]);
        String url = (String) up[2];
        // The URL must point at the server's storage port on loopback, which is what the downloads
        // below fetch from.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getStoragePort() + "/"));

        File back = new File(tmp.getRoot(), "back.tmf");
        AsyncMessageManager.INSTANCE.downloadVoiceFile(url, back.getPath());
        assertEquals(back.getPath(), await("onAudioFileDownloadSuccess")[2]);
        assertArrayEquals(frames, Files.readAllBytes(back.toPath()));

        File image = new File(tmp.getRoot(), "img.jpg");
        // The same stored file is fetched a third time through the media path, and this is
        // reported through onImageFileDownloadSuccess.
        AsyncMessageManager.INSTANCE.downloadMediaFile(url, image.getPath(), 20);
        assertEquals(image.getPath(), await("onImageFileDownloadSuccess")[2]);
    }

    private File voiceFile(String name) throws Exception {
        File voice = tmp.newFile(name);
        // Each call writes the same bytes, 60 frames of 38 with byte 7 set, so a second file made
        // here can serve as the expected content of a download.
        byte[] frames = new byte[38 * 60];
        frames[7] = 42;
        Files.write(voice.toPath(), frames);
        return voice;
    }

    @Test
    public void sendsEachKindAndGetsServerAcks() throws Exception {
        registerAlice();
        bob = new Peer(server.getControlPort(), "bob");
        AsyncMessageManager amm = AsyncMessageManager.INSTANCE;
        String voice = voiceFile("v.tmf").getPath();
        // Ids 1 to 5 go to bob and id 6 to "room" with the group flag set; the voice file also
        // serves as the image, video and thumbnail paths.
        amm.sendTextMessage("bob", 1, "hi", false, true, false, null, null);
        amm.sendTransparentMessage("bob", 2, "{}", false, false, false, null, null);
        amm.sendImageMessage("bob", 3, voice, null, false, false, false, null, null);
        amm.sendVideoMessage("bob", 4, voice, voice, false, false, false, null, null);
        amm.sendVoiceMessage(5, "bob", voice, false, false, false, null, null);
        amm.sendTextMessage("room", 6, "all", true, false, false, null, null);
        // Listed in the same order as the sends, so ok[i] must report message id i + 1.
        String[] ok = { "onSendTextMessageSuccess", "onSendTransparentMessageSuccess", "onSendImageMessageSuccess",
                "onSendVideoMessageSuccess", "onSendAudioMessageSuccess" };
        Set<Integer> types = new HashSet<Integer>();
        for (int i = 0; i < 5; i++) {
            assertEquals(i + 1, await(ok[i])[1]);
            // bob receives the five direct messages in send order, one per success callback, with
            // each sender's number built as appId/userId.
            TiklMessages.ChatMessage m = bob.next(ControlEnvelope.BodyCase.CHAT_MESSAGE).getChatMessage();
            types.add(m.getMediaType());
            assertEquals("app/alice", m.getFrom().getPhoneNumber());
        }
        // Compared as a set, so each kind must use a distinct media type, but which kind uses
        // which code is not checked here.
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1000, 20, 30, 11)), types);
        assertEquals(6, await("onSendTextMessageSuccess")[1]);
        // The group send reaches bob as a chatroom message rather than a direct chat message.
        assertEquals("room", bob.next(ControlEnvelope.BodyCase.CHATROOM_CHAT_MESSAGE).getChatroomChatMessage().getChatroomId());
    }

    @Test
    public void receivesEachKindAndExchangesDeliveryAcks() throws Exception {
        registerAlice();
        bob = new Peer(server.getControlPort(), "bob");
        // The upload supplies a real storage URL, so the two incoming voice messages have
        // something to download.
        AsyncMessageManager.INSTANCE.uploadVoiceFile(voiceFile("v.tmf").getPath());
        String url = (String) await("onAudioFileUploadSuccess")[2];
        // The codes follow the order of the awaits below, and the last two both arrive as audio
        // messages; message ids run from 10 to 15.
        int[] types = { 0, 1000, 20, 30, 11, 11 };
        for (int i = 0; i < types.length; i++) {
            bob.send(ControlEnvelope.newBuilder().setChatMessage(TiklMessages.ChatMessage.newBuilder().setMsgId(10 + i)
                    .setMediaType(types[i]).setMessage("m" + i).setUrl(url).setLength(1).setAttachmentExt("tmf")
                    .setFrom(Peer.gnum("bob")).addTo(Peer.gnum("alice"))).build());
        }
        ArcTextMessage text = (ArcTextMessage) await("onReceiveTextMessage")[1];
        assertEquals("bob", text.fromUserId);
        assertEquals("m0", text.message);
        assertNull(text.chatroomId);
        assertEquals("m1", ((ArcTransparentMessage) await("onReceiveTransparentMessage")[1]).message);
        assertEquals(url, ((ArcImageMessage) await("onReceiveImageMessage")[1]).url);
        assertEquals(url, ((ArcVideoMessage) await("onReceiveVideoMessage")[1]).url);
        // two voice messages back to back land in two files of the attachment folder
        ArcAudioMessage a = (ArcAudioMessage) await("onReceiveAudioMessage")[1];
        ArcAudioMessage b = (ArcAudioMessage) await("onReceiveAudioMessage")[1];
        // Two downloads in a row must not overwrite each other, so their local paths differ.
        assertTrue(!a.localPath.equals(b.localPath));
        assertEquals(AsyncMessageManager.getAttachmentSavePath(), new File(a.localPath).getParent());
        // A fresh voiceFile has the same bytes as the uploaded one, so this checks that the
        // downloaded attachment matches the upload exactly.
        assertArrayEquals(Files.readAllBytes(voiceFile("w.tmf").toPath()), Files.readAllBytes(new File(b.localPath).toPath()));
        assertEquals(1, a.durationSeconds);

        // Acknowledges bob's first message, id 10, and bob must see the ack with alice's number as
        // the sender.
        AsyncMessageManager.INSTANCE.sendReceivedAck(10, "bob");
        TiklMessages.ChatMessageAck ack = bob.next(ControlEnvelope.BodyCase.CHAT_MESSAGE_ACK).getChatMessageAck();
        assertEquals(10, ack.getMsgId());
        assertEquals("app/alice", ack.getFrom().getPhoneNumber());
        // This envelope sets only the recipient, yet the handler below reports "bob" as the
        // sender.
        bob.send(ControlEnvelope.newBuilder().setChatMessageAck(TiklMessages.ChatMessageAck.newBuilder().setMsgId(1)
                .setTo(Peer.gnum("alice"))).build());
        Object[] delivered = await("onReceiveDeliveryAck");
        assertEquals(1, delivered[1]);
        assertEquals("bob", delivered[2]);
    }

    @Test
    public void messageToUserNotConnectedArrivesWhenItRegisters() throws Exception {
        registerAlice();
        AsyncMessageManager.INSTANCE.sendTextMessage("bob", 9, "later", false, false, false, null, null);
        // The success only means the server accepted the message; bob registers afterwards and
        // still receives it, so the server keeps it for later delivery.
        assertEquals(9, await("onSendTextMessageSuccess")[1]);
        bob = new Peer(server.getControlPort(), "bob");
        assertEquals("later", bob.next(ControlEnvelope.BodyCase.CHAT_MESSAGE).getChatMessage().getMessage());
    }

    @Test
    public void blockedUserAndRoomDoNotReachTheBlocker() throws Exception {
        registerAlice();
        bob = new Peer(server.getControlPort(), "bob");
        // carol is needed to send to the room, because a chatroom message from the blocked user
        // bob would not tell the two blocks apart.
        Peer carol = new Peer(server.getControlPort(), "carol");
        AsyncMessageManager.INSTANCE.blockMessages("bob", true, false, true);
        await("onSetBlockSuccess");
        AsyncMessageManager.INSTANCE.blockMessages("room", false, true, true);
        await("onSetBlockSuccess");
        // The builder is reused for the room message, and clearTo removes alice as a direct
        // recipient before it becomes a chatroom message.
        TiklMessages.ChatMessage.Builder text = TiklMessages.ChatMessage.newBuilder().setMsgId(1).setMediaType(0).setMessage("x");
        bob.send(ControlEnvelope.newBuilder().setChatMessage(text.setFrom(Peer.gnum("bob")).addTo(Peer.gnum("alice"))).build());
        carol.send(ControlEnvelope.newBuilder().setChatroomChatMessage(text.clearTo().setFrom(Peer.gnum("carol")).setChatroomId("room")).build());
        // delivery acks are not blocked: each comes after that peer's message
        for (Peer p : new Peer[] { bob, carol }) {
            p.send(ControlEnvelope.newBuilder().setChatMessageAck(TiklMessages.ChatMessageAck.newBuilder().setMsgId(1)
                    .setTo(Peer.gnum("alice"))).build());
            await("onReceiveDeliveryAck");
        }
        // By this point each blocked message was sent before an ack that alice did receive, so a
        // text that got through would already be in the list.
        for (Object[] e : events) assertTrue(Arrays.toString(e), !e[0].equals("onReceiveTextMessage"));
    }

    @Test
    public void sendWithoutServerAckTimesOutAfter15s() throws Exception {
        registerAlice();
        // With the server gone, no server ack can arrive, so only the SDK's timer can end the
        // send.
        server.stop();
        AsyncMessageManager.INSTANCE.sendTextMessage("bob", 7, "lost", false, false, false, null, null);
        // The clock is Robolectric's shadow clock, so the 15 s limit is crossed without real
        // waiting; the short real sleep lets SDK threads react to the 14 s step.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(14));
        Thread.sleep(300);
        for (Object[] e : events) assertTrue(e[0] + " " + Arrays.toString(e), !e[0].equals("onSendTextMessageFailure"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The failure appears only after the total reaches 15 s, with message id 7 and TIMEOUT.
        Object[] e = await("onSendTextMessageFailure");
        assertEquals(7, e[1]);
        assertEquals(ArcError.TIMEOUT, e[2]);
    }

    @Test
    public void textToNobodyFailsWithoutHandlerOrWithIt() throws Exception {
        // With no handler and no inbox folder, a send to an empty recipient must fail without
        // throwing, since nothing can report it.
        AsyncMessageManager.INSTANCE.init(null, null, null);
        AsyncMessageManager.INSTANCE.sendTextMessage("", 8, "x", false, false, false, null, null);
        AsyncMessageManager.INSTANCE.init(null, null, (ArcMessagingHandler) handler);
        // The empty id with the group flag set is reported as INVALID_GROUP_ID once a messaging
        // handler is in place.
        AsyncMessageManager.INSTANCE.sendTransparentMessage("", 8, "x", true, false, false, null, null);
        assertEquals(ArcError.INVALID_GROUP_ID, await("onSendTransparentMessageFailure")[2]);
    }

    @Test
    public void mutesBlocksAndQueriesStates() throws Exception {
        registerAlice();
        AsyncMessageManager amm = AsyncMessageManager.INSTANCE;
        amm.muteMessages("bob", true, false, true);
        // The mute state returned carries the user id, and this call sets only the generic flag.
        ArcMutedState bobState = (ArcMutedState) await("onSetMuteSuccess")[1];
        assertEquals("bob", bobState.userId);
        assertEquals(Boolean.TRUE, bobState.isGenericMuted);
        assertEquals(Boolean.FALSE, bobState.isDeviceMuted);
        amm.blockMessages("room", false, true, true);
        ArcMutedState room = (ArcMutedState) await("onSetBlockSuccess")[1];
        assertEquals("room", room.groupId);
        assertEquals(Boolean.TRUE, room.isDeviceBlocked);
        // The same call with the last flag false clears device blocking for the room again.
        amm.blockMessages("room", false, true, false);
        assertEquals(Boolean.FALSE, ((ArcMutedState) await("onSetBlockSuccess")[1]).isDeviceBlocked);
        // An empty group id fails through the group-specific callback, with the error at e[2].
        amm.muteMessages("", false, true, true);
        assertEquals(ArcError.INVALID_GROUP_ID, await("onSetMuteGroupFailure")[2]);

        // The second argument false queries users; carol was never muted, so her state reads FALSE
        // rather than being missing.
        amm.queryMuteBlockStates(Arrays.asList("bob", "carol"), false);
        @SuppressWarnings("unchecked")
        Map<String, ArcMutedState> states = (Map<String, ArcMutedState>) await("onGetMutedStates")[1];
        assertEquals(Boolean.TRUE, states.get("bob").isGenericMuted);
        assertEquals(Boolean.FALSE, states.get("carol").isGenericMuted);
        amm.muteMessages("bob", true, false, false);
        await("onSetMuteSuccess");
        // The query with true reads back group states, and "room" shows the unblock made earlier
        // in this test.
        amm.queryMuteBlockStates(Arrays.asList("room"), true);
        @SuppressWarnings("unchecked")
        Map<String, ArcMutedState> rooms = (Map<String, ArcMutedState>) await("onGetMutedStates")[1];
        assertEquals(Boolean.FALSE, rooms.get("room").isDeviceBlocked);
    }

    @Test
    public void mediaWithoutPathFailsOnce() throws Exception {
        AsyncMessageManager.INSTANCE.sendImageMessage("bob", 1, null, null, false, false, false, null, null);
        AsyncMessageManager.INSTANCE.sendVideoMessage("bob", 2, "", null, false, false, false, null, null);
        assertEquals(ArcError.INVALID_FILE, await("onSendImageMessageFailure")[2]);
        assertEquals(ArcError.INVALID_FILE, await("onSendVideoMessageFailure")[2]);
        // Both failures have already been taken, so an empty list proves each was reported exactly
        // once and nothing else happened, even with no registration.
        assertEquals(0, events.size());
    }

    /** A bare protocol client. */
    static class Peer {
        final Socket socket;
        /**
         * Filled by the reader thread and drained by next, so envelopes of other kinds wait in the
         * queue for later calls.
         */
        final LinkedBlockingQueue<ControlEnvelope> inbox = new LinkedBlockingQueue<ControlEnvelope>();

        Peer(int port, String user) throws Exception {
            socket = new Socket("127.0.0.1", port);
            // Registration goes out before the reader starts; the reply only sits in the socket
            // buffer until the reader thread picks it up.
            send(ControlEnvelope.newBuilder().setRegisterReq(TiklMessages.RegisterReqM.newBuilder()
                    .setGnum(gnum(user)).setAppCredentials(DeterministicAuth.calculateAuthToken(user))).build());
            final InputStream in = socket.getInputStream();
            new Thread() {
                public void run() {
                    try {
                        ControlEnvelope e;
                        while ((e = ControlEnvelope.parseDelimitedFrom(in)) != null) inbox.add(e);
                    } catch (Exception ignored) {
                    }
                }
            }.start();
            // The constructor returns only after the server confirms the registration, so messages
            // sent to this user afterwards are routed to this socket.
            assertTrue(next(ControlEnvelope.BodyCase.REGISTER_RESP).getRegisterResp().getSuccess());
        }

        static TiklMessages.GlobalizedNumber gnum(String user) {
            // Gives "app/" plus the user name, the same form the tests expect in alice's outgoing
            // messages.
            return TiklMessages.GlobalizedNumber.newBuilder().setCountryCode("xy").setPhoneNumber("app/" + user).build();
        }

        void send(ControlEnvelope e) throws Exception {
            // Length-prefixed, matching parseDelimitedFrom on the server's side and in the reader.
            e.writeDelimitedTo(socket.getOutputStream());
        }

        /** Takes the first envelope of that kind; fails after 10 s. */
        ControlEnvelope next(ControlEnvelope.BodyCase kind) throws InterruptedException {
            // Polls 500 times at 20 ms each, or 10 s; iterating the queue while the reader adds to
            // it is allowed for LinkedBlockingQueue.
            for (int i = 0; i < 500; i++) {
                for (ControlEnvelope e : inbox) {
                    if (e.getBodyCase() == kind && inbox.remove(e)) return e;
                }
                Thread.sleep(20);
            }
            throw new AssertionError("no " + kind);
        }
    }
}
