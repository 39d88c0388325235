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
import com.zenviro.arcvoice.messaging.ArcMessagingHandler;
import com.zenviro.arcvoice.standin.ArcServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;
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

/** Two clients against the stand-in server: the SDK as "alice", a bare protocol client as "bob". */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessagingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ArcServer server;
    private Peer bob;
    /** Every handler call the SDK makes, as {method name, args...}. */
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
    private Object handler;

    @Before
    public void setUp() throws Exception {
        server = new ArcServer(0, 0);
        System.setProperty("arcvoice.server.port", String.valueOf(server.getControlPort()));
        handler = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
                ArcVoiceEventHandler.class, ArcMessagingHandler.class, ArcFileEventHandler.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        Object[] e = new Object[(args == null ? 0 : args.length) + 1];
                        e[0] = m.getName();
                        if (args != null) System.arraycopy(args, 0, e, 1, args.length);
                        events.add(e);
                        return null;
                    }
                });
        AsyncMessageManager.INSTANCE.init(tmp.newFolder("inbox").getPath(), (ArcFileEventHandler) handler, (ArcMessagingHandler) handler);
    }

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.socket.close();
        server.stop();
    }

    private void initAlice(String token) {
        VoiceManager.INSTANCE.init(RuntimeEnvironment.getApplication(), "app", token, ArcRegion.LOCAL, "alice", "gcm",
                (ArcVoiceEventHandler) handler);
    }

    private void registerAlice() throws Exception {
        initAlice(DeterministicAuth.calculateAuthToken("alice"));
        await("onRegister");
    }

    /** The next event of that name, skipping others; fails after 10 s. */
    private Object[] await(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Object[] e;
        while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (e[0].equals(name)) return e;
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void initRegistersReauthenticatesAndUnregisters() throws Exception {
        registerAlice();
        assertTrue(VoiceManager.INSTANCE.isServerConnectionLive());
        VoiceManager.INSTANCE.updateAuthentication("0aff", "sig");
        for (int i = 0; i < 100 && server.getRegistrations() < 2; i++) Thread.sleep(50);
        assertEquals(2, server.getRegistrations());

        VoiceManager.INSTANCE.unregister(true);
        await("onUnregister");
        assertTrue(!VoiceManager.INSTANCE.isInitialized());

        registerAlice();
        VoiceManager.INSTANCE.unregister(false);
        await("onUnregister");
        VoiceManager.INSTANCE.unregister(false);
        // the handler went with the configuration: nothing more is reported
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void wrongTokenIsRefused() throws Exception {
        initAlice("wrong");
        Thread.sleep(1000);
        assertEquals(0, server.getRegistrations());
        VoiceManager.INSTANCE.unregister(true);
        assertEquals(ArcError.NOT_REGISTERED, await("onUnregisterFailure")[1]);
    }

    @Test
    public void voiceFileUploadsAndDownloads() throws Exception {
        registerAlice();
        File voice = tmp.newFile("a.tmf");
        byte[] frames = new byte[38 * 50];
        frames[7] = 42;
        Files.write(voice.toPath(), frames);
        AsyncMessageManager.INSTANCE.uploadVoiceFile(voice.getPath());
        Object[] up = await("onAudioFileUploadSuccess");
        assertEquals(voice.getPath(), up[1]);
        String url = (String) up[2];
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getStoragePort() + "/"));

        File back = new File(tmp.getRoot(), "back.tmf");
        AsyncMessageManager.INSTANCE.downloadVoiceFile(url, back.getPath());
        assertEquals(back.getPath(), await("onAudioFileDownloadSuccess")[2]);
        assertArrayEquals(frames, Files.readAllBytes(back.toPath()));

        File image = new File(tmp.getRoot(), "img.jpg");
        AsyncMessageManager.INSTANCE.downloadMediaFile(url, image.getPath(), 20);
        assertEquals(image.getPath(), await("onImageFileDownloadSuccess")[2]);
    }

    /** A bare protocol client. */
    static class Peer {
        final Socket socket;
        final LinkedBlockingQueue<ControlEnvelope> inbox = new LinkedBlockingQueue<ControlEnvelope>();

        Peer(int port, String user) throws Exception {
            socket = new Socket("127.0.0.1", port);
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
            assertTrue(next(ControlEnvelope.BodyCase.REGISTER_RESP).getRegisterResp().getSuccess());
        }

        static TiklMessages.GlobalizedNumber gnum(String user) {
            return TiklMessages.GlobalizedNumber.newBuilder().setCountryCode("xy").setPhoneNumber("app/" + user).build();
        }

        void send(ControlEnvelope e) throws Exception {
            e.writeDelimitedTo(socket.getOutputStream());
        }

        ControlEnvelope next(ControlEnvelope.BodyCase kind) throws InterruptedException {
            ControlEnvelope e;
            while ((e = inbox.poll(10, TimeUnit.SECONDS)) != null) {
                if (e.getBodyCase() == kind) return e;
            }
            throw new AssertionError("no " + kind);
        }
    }
}
