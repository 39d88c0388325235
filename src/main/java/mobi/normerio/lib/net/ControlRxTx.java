/*
 * Runs one background thread that connects to the region's control host, sends a registration, and
 * then reads envelopes and routes each by body type to VoiceManager, ChatManager,
 * AsyncMessageManager, UrlManager or a waiting session caller. Any thread may send through write,
 * which shares the current output stream with the reader thread. When a connection fails or is
 * closed, the thread waits one second and connects again until stopRunning. Callers must call
 * setRunningEnabled before startConnectionThread, which otherwise does nothing.
 */
package mobi.normerio.lib.net;

import android.util.Log;

import com.zenviro.arcvoice.ArcRegion;
import com.zenviro.arcvoice.client.AsyncMessageManager;
import com.zenviro.arcvoice.client.VoiceManager;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import mobi.normerio.app.ptt.client.BlockingServerCaller;
import mobi.normerio.lib.im.ChatManager;
import mobi.normerio.lib.im.UrlManager;
import mobi.normerio.lib.net.transport.MsgConverter;
import mobi.normerio.lib.phone.GlobalizedNumber;
import mobi.normerio.lib.session.SessionManager;
import mobi.normerio.lib.wire.control.ChatControlReqM;
import mobi.normerio.lib.wire.control.ChatControlStatusReqM;
import mobi.normerio.lib.wire.control.ChatKeyPair;
import mobi.normerio.lib.wire.control.ChatMessage;
import mobi.normerio.lib.wire.control.ChatMessageAck;
import mobi.normerio.lib.wire.control.ChatroomChatMessage;
import mobi.normerio.lib.wire.control.ChatroomSessionReqM;
import mobi.normerio.lib.wire.control.SessionReqM;
import mobi.normerio.lib.wire.control.TiklMessage;
import mobi.tikl.wire.control.TiklMessages;
import mobi.tikl.wire.control.TiklMessages.ControlEnvelope;

/**
 * The one persistent connection to the control server (TCP, one varint-delimited ControlEnvelope
 * per unit). It registers on each connect, reconnects while running, writes the outbound messages
 * and hands every inbound message to the part of the SDK that waits for it.
 */
public class ControlRxTx {
	private static final String TAG = "ControlRxTx";
	private static final long RECONNECT_DELAY_MS = 1000;
	private static final int CONNECT_TIMEOUT_MS = 5000;
	/**
	 * Created eagerly; every part of the SDK reaches the connection through getInstance.
	 */
	private static final ControlRxTx instance = new ControlRxTx();

	/** Wall-clock time of the last message received from the server. */
	public volatile long timeOfLastGoodConnection;

	private volatile boolean running;
	/**
	 * Identity of the one live loop: a loop keeps going only while this still refers to its own
	 * thread, so clearing or replacing it retires the old loop.
	 */
	private volatile Thread connectionThread;
	private volatile Socket socket;
	private volatile OutputStream out;
	/**
	 * Becomes true only after the first envelope arrives on a connection; closeSocket resets it.
	 */
	private volatile boolean serverContacted;
	/**
	 * A single slot: a later sendSessionReq overwrites it, and the next SESSION_RESP goes to
	 * whichever caller it holds at that moment.
	 */
	private volatile BlockingServerCaller pendingSessionCaller;
	private int filesUploaded, filesDownloaded;

	public static ControlRxTx getInstance() {
		return instance;
	}

	public void setRunningEnabled() {
		running = true;
	}

	/**
	 * Synchronized with the loop's socket hand-over, so a connect finishing concurrently sees the
	 * stop and closes its new socket instead of publishing it.
	 */
	public synchronized void stopRunning() {
		running = false;
		connectionThread = null;
		// Closing the socket makes the blocked read throw, which wakes the loop so it can notice
		// it is retired.
		closeSocket();
	}

	/** Starts the connection thread unless one is already running. */
	public synchronized void startConnectionThread() {
		if (!running || connectionThread != null) {
			return;
		}
		Thread t = new Thread("ControlRxTx") {
			public void run() {
				// The thread passes itself so the loop can compare against connectionThread.
				connectLoop(this);
			}
		};
		connectionThread = t;
		t.start();
	}

	/** Drops the connection; the connection thread connects and registers again. */
	public void forceRestart() {
		// The blocked read then fails, the loop cleans up, sleeps one second and connects and
		// registers anew.
		closeSocket();
	}

	public boolean isServerContacted() {
		// out is non-null from socket hand-over until close, while serverContacted needs an
		// inbound envelope, so both together mean the server has answered on a live connection.
		return serverContacted && out != null;
	}

	private void closeSocket() {
		// Fields are cleared before closing, so concurrent writers see a null stream and drop
		// their envelope rather than write to a closing socket.
		Socket s = socket;
		socket = null;
		out = null;
		serverContacted = false;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				Log.d(TAG, "close: " + e);
			}
		}
	}

	private void connectLoop(Thread self) {
		// Each pass is one connection attempt; the check runs again after every disconnect and
		// one-second pause.
		while (running && connectionThread == self) {
			ArcRegion region = VoiceManager.INSTANCE.getRegion();
			if (region == null) {
				// With no region chosen, the connection goes to ArcRegion.LOCAL.
				region = ArcRegion.LOCAL;
			}
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(region.getHost(), region.getPort()), CONNECT_TIMEOUT_MS);
				// Rechecked under the lock because stopRunning may have run while connect blocked;
				// a retired loop closes its socket and ends.
				synchronized (this) {
					if (!running || connectionThread != self) {
						s.close();
						return;
					}
					socket = s;
					out = s.getOutputStream();
				}
				Log.d(TAG, "connected to " + region.getHost() + ":" + region.getPort());
				// URL pairs from the previous connection are discarded before registering on this
				// one.
				UrlManager.INSTANCE.dropUrls();
				// Fails with IOException when the own number is unknown or the write fails; the
				// catch below then treats it like a lost connection and retries.
				registerSimAndFb();
				InputStream in = s.getInputStream();
				ControlEnvelope env;
				// parseDelimitedFrom returns null at a clean end of stream, which ends this
				// connection the same way an exception does.
				while ((env = ControlEnvelope.parseDelimitedFrom(in)) != null) {
					timeOfLastGoodConnection = System.currentTimeMillis();
					serverContacted = true;
					dispatch(env);
				}
			} catch (IOException e) {
				Log.d(TAG, "connection lost: " + e);
			} catch (RuntimeException e) {
				Log.e(TAG, "inbound message failed", e);
			} finally {
				// Only the owner of the current socket clears shared state; if a restart or stop
				// already replaced or cleared it, only this local socket is closed.
				if (socket == s) {
					closeSocket();
				} else {
					try {
						s.close();
					} catch (IOException e) {
						Log.d(TAG, "close: " + e);
					}
				}
			}
			try {
				// Fixed pause between attempts. An interrupt ends the thread without retrying.
				Thread.sleep(RECONNECT_DELAY_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Runs on the connection thread, so a slow handler delays reading of every later envelope.
	 */
	private void dispatch(ControlEnvelope env) throws IOException {
		switch (env.getBodyCase()) {
		case REGISTER_RESP:
			if (env.getRegisterResp().getSuccess()) {
				// Only a successful registration enables sessions and tells VoiceManager; a
				// refusal is only logged and the connection stays open.
				SessionManager.INSTANCE.setAllowSession(true);
				VoiceManager.INSTANCE.notifyRegistered();
			} else {
				Log.e(TAG, "registration refused");
			}
			break;
		case UNREGISTER_RESP:
			VoiceManager.INSTANCE.unregisterResponse(env.getUnregisterResp().getSuccess());
			break;
		case SESSION_RESP:
			BlockingServerCaller caller = pendingSessionCaller;
			// Take and clear, so one response reaches at most one caller.
			pendingSessionCaller = null;
			if (caller != null) {
				caller.onResponse(env.getSessionResp());
			}
			break;
		case INCOMING_SESSION:
			TiklMessages.IncomingSessionS inc = env.getIncomingSession();
			GlobalizedNumber sender = MsgConverter.pb2jGlobalizedNumber(inc.getSender());
			// A chatroom id marks a chatroom call; otherwise it is a direct call with its own
			// session id, UDP server and port.
			if (inc.hasChatroomId()) {
				VoiceManager.INSTANCE.notifyIncomingCall(inc.getChatroomId(), sender, inc.getLoginCookie(), inc.getSubId());
			} else {
				VoiceManager.INSTANCE.notifyIncomingUserCall(sender, inc.getSessionId(), inc.getUdpServer(), inc.getDestPort());
			}
			break;
		case END_SESSION:
			VoiceManager.INSTANCE.serverEndCall(env.getEndSession().getSessionId());
			break;
		case CHATROOM_SESSION_STATE_RESP:
			VoiceManager.INSTANCE.activeSessionQueryResponse(env.getChatroomSessionStateResp().getSessionId(),
					env.getChatroomSessionStateResp().getSessionExists());
			break;
		case CHAT_MESSAGE:
		case CHATROOM_CHAT_MESSAGE:
			// Both body cases carry the same message type, so one converter handles them, with the
			// flag choosing chatroom or one-to-one fields.
			boolean chatroom = env.getBodyCase() == ControlEnvelope.BodyCase.CHATROOM_CHAT_MESSAGE;
			SuperChatMessage scm = MsgConverter.pb2jSuperChatMessage(
					chatroom ? env.getChatroomChatMessage() : env.getChatMessage(), chatroom);
			try {
				ChatManager.INSTANCE.addIncomingMessage(scm);
			} catch (Exception e) {
				Log.e(TAG, "incoming message " + scm.getMsgId() + " dropped", e);
			}
			break;
		case CHAT_MESSAGE_ACK:
			ChatManager.INSTANCE.processClientAck(env.getChatMessageAck());
			break;
		case CHAT_MESSAGE_SERVER_ACK:
			ChatManager.INSTANCE.processServerAck(env.getChatMessageServerAck());
			break;
		case CHAT_CONTROL_RESP:
			AsyncMessageManager.INSTANCE.chatControlAck(env.getChatControlResp().getMsgId(),
					MsgConverter.pb2jChatControl(env.getChatControlResp().getChatControl()),
					env.getChatControlResp().getErrorCode());
			break;
		case CHAT_CONTROL_STATUS_RESP:
			AsyncMessageManager.INSTANCE.notifyQueryChatControlStatesResponse(env.getChatControlStatusResp().getMsgId(),
					MsgConverter.pb2jChatControlList(env.getChatControlStatusResp().getCheckStatesList()));
			break;
		case STORAGE_RESP:
			UrlManager.INSTANCE.addUrls(MsgConverter.pb2jStorageRespS(env.getStorageResp()));
			break;
		default:
			// Body cases not listed, including an unset body, are ignored.
			break;
		}
	}

	/** Writes one envelope; false (and nothing sent) while not connected. */
	private boolean write(ControlEnvelope env) {
		// Read once, so a concurrent closeSocket nulling the field cannot make this write fail
		// halfway with a null stream.
		OutputStream o = out;
		if (o == null) {
			Log.w(TAG, "not connected, dropped " + env.getBodyCase());
			return false;
		}
		try {
			// Locking the stream keeps envelopes from different threads from interleaving: each is
			// one varint length followed by its bytes.
			synchronized (o) {
				env.writeDelimitedTo(o);
				o.flush();
			}
			return true;
		} catch (IOException e) {
			Log.w(TAG, "write failed: " + e);
			// A failed write drops the connection so that the loop reconnects and registers again.
			forceRestart();
			return false;
		}
	}

	/**
	 * Every optional field is set only when VoiceManager has a value; a nonce from getNextRandInt
	 * goes with every registration. Throws rather than returning false so that connectLoop
	 * abandons a connection it could not register.
	 */
	public void registerSimAndFb() throws IOException {
		VoiceManager vm = VoiceManager.INSTANCE;
		GlobalizedNumber me = vm.getMyGlobalizedNumber();
		if (me == null) {
			throw new IOException("not initialized");
		}
		TiklMessages.RegisterReqM.Builder b = TiklMessages.RegisterReqM.newBuilder()
				.setGnum(MsgConverter.j2pbGlobalizedNumber(me)).setNonce(vm.getNextRandInt());
		if (vm.getAuthToken() != null) b.setAppCredentials(vm.getAuthToken());
		if (vm.getGcmRegisterId() != null) b.setGcmRegisterId(vm.getGcmRegisterId());
		if (vm.getRegion() != null) b.setRegion(vm.getRegion().name());
		if (vm.getSignedData() != null) b.setSignedData(ByteString.copyFrom(vm.getSignedData()));
		if (vm.getSignedSignature() != null) b.setSignedSignature(vm.getSignedSignature());
		if (!write(ControlEnvelope.newBuilder().setRegisterReq(b).build())) {
			throw new IOException("not connected");
		}
	}

	public void sendUnregister() {
		GlobalizedNumber me = VoiceManager.INSTANCE.getMyGlobalizedNumber();
		TiklMessages.UnregisterReqM.Builder b = TiklMessages.UnregisterReqM.newBuilder();
		// Sent even when the own number is unknown, with no gnum set.
		if (me != null) b.setGnum(MsgConverter.j2pbGlobalizedNumber(me));
		write(ControlEnvelope.newBuilder().setUnregisterReq(b).build());
	}

	public void writeMesg(TiklMessage message) {
		ControlEnvelope.Builder env = ControlEnvelope.newBuilder();
		if (message instanceof ChatMessage) {
			env.setChatMessage(MsgConverter.j2pbChatMessage((ChatMessage) message));
		} else if (message instanceof ChatroomChatMessage) {
			// The chatroom message travels in its own envelope field, but with the same protobuf
			// ChatMessage type.
			env.setChatroomChatMessage(MsgConverter.j2pbChatroomChatMessage((ChatroomChatMessage) message));
		} else if (message instanceof ChatMessageAck) {
			ChatMessageAck ack = (ChatMessageAck) message;
			TiklMessages.ChatMessageAck.Builder b = TiklMessages.ChatMessageAck.newBuilder().setMsgId(ack.msgId);
			if (ack.from != null) b.setFrom(MsgConverter.j2pbGlobalizedNumber(ack.from));
			if (ack.to != null) b.setTo(MsgConverter.j2pbGlobalizedNumber(ack.to));
			env.setChatMessageAck(b);
		} else {
			Log.e(TAG, "cannot write " + message);
			return;
		}
		write(env.build());
	}

	public void sendChatControl(ChatControlReqM req) {
		write(ControlEnvelope.newBuilder().setChatControlReq(TiklMessages.ChatControlReqM.newBuilder()
				.setMsgId(req.msgId).setChatControl(MsgConverter.j2pbChatControl(req.chatControl))).build());
	}

	public void sendChatControlQuery(ChatControlStatusReqM req) {
		TiklMessages.ChatControlStatusReqM.Builder b = TiklMessages.ChatControlStatusReqM.newBuilder().setMsgId(req.msgId);
		for (ChatKeyPair kp : req.chatKeyPairs) {
			b.addChatKeyPairs(MsgConverter.j2pbChatKeyPair(kp));
		}
		write(ControlEnvelope.newBuilder().setChatControlStatusReq(b).build());
	}

	public void sendStorageReq(int count) {
		write(ControlEnvelope.newBuilder().setStorageReq(TiklMessages.StorageReqM.newBuilder().setCount(count)).build());
	}

	public void sendChatroomSessionStateReq(String sessionId) {
		write(ControlEnvelope.newBuilder().setChatroomSessionStateReq(
				TiklMessages.ChatroomSessionStateReqM.newBuilder().setSessionId(sessionId)).build());
	}

	public void sendSessionReq(SessionReqM req, BlockingServerCaller caller) {
		// Stored before the write so that a response read on the connection thread right after
		// sending finds the caller.
		pendingSessionCaller = caller;
		TiklMessages.SessionReqM.Builder b = TiklMessages.SessionReqM.newBuilder()
				.setSource(MsgConverter.j2pbGlobalizedNumber(req.Source));
		if (req.globalizedDestinations != null) {
			for (GlobalizedNumber gn : req.globalizedDestinations) {
				b.addGlobalizedDestinations(MsgConverter.j2pbGlobalizedNumber(gn));
			}
		}
		if (req.Group != null) {
			for (String g : req.Group) {
				b.addGroup(g);
			}
		}
		write(ControlEnvelope.newBuilder().setSessionReq(b).build());
	}

	public void sendSessionReq(ChatroomSessionReqM req, BlockingServerCaller caller) {
		// Shares the single pending-caller slot with the other sendSessionReq.
		pendingSessionCaller = caller;
		TiklMessages.ChatroomSessionReqM.Builder b = TiklMessages.ChatroomSessionReqM.newBuilder().setTopic(req.topic);
		if (req.source != null) b.setSource(MsgConverter.j2pbGlobalizedNumber(req.source));
		if (req.deliveryControl != null) b.setDeliveryControl(MsgConverter.j2pbDeliveryControl(req.deliveryControl));
		write(ControlEnvelope.newBuilder().setChatroomSessionReq(b).build());
	}

	/**
	 * Counters are only logged; synchronized because uploads and downloads may finish on different
	 * threads.
	 */
	public synchronized void eventFileUploaded() {
		filesUploaded++;
		Log.d(TAG, "files uploaded: " + filesUploaded);
	}

	public synchronized void eventFileDownloaded() {
		filesDownloaded++;
		Log.d(TAG, "files downloaded: " + filesDownloaded);
	}
}
