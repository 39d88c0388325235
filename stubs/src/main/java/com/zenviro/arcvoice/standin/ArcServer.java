package com.zenviro.arcvoice.standin;

import android.util.Log;

import com.zenviro.arcvoice.ArcRegion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mobi.normerio.lib.auth.DeterministicAuth;
import mobi.tikl.wire.control.TiklMessages;
import mobi.tikl.wire.control.TiklMessages.ControlEnvelope;

/**
 * Stand-in for the voice SDK's control server (TCP on 127.0.0.1, one varint-delimited
 * ControlEnvelope per unit) with its object storage: registration checked against
 * DeterministicAuth's token, chat relay with the server ack (a user's chats kept until that user
 * registers, none delivered from a user or room that user has blocked), delivery-ack relay, mute
 * and block flags kept per user and key, and signed storage URLs. Calls go to its MediaRelay.
 */
public class ArcServer {
	private static final String TAG = "ArcServer";
	private static ArcServer running;

	private final ServerSocket serverSocket;
	private final ObjectStorageServer storage;
	/** Registered clients by routing number "cc#<appId>/<userId>" (no sub id). */
	private final Map<String, Client> clients = new ConcurrentHashMap<String, Client>();
	/** Flags by requesting user, then by chat key. */
	private final Map<String, Map<String, TiklMessages.ChatControl>> controls = new HashMap<String, Map<String, TiklMessages.ChatControl>>();
	/** Chats not delivered yet, by the routing number of the user who was not registered. */
	private final Map<String, List<ControlEnvelope>> held = new HashMap<String, List<ControlEnvelope>>();
	private volatile int registrations;
	private final MediaRelay relay;

	public ArcServer(int controlPort, int storagePort) throws IOException {
		serverSocket = new ServerSocket(controlPort, 50, InetAddress.getByName("127.0.0.1"));
		storage = new ObjectStorageServer(storagePort);
		relay = new MediaRelay(this);
		Thread accept = new Thread("ArcServer") {
			public void run() {
				acceptLoop();
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	/** Starts the server on the ports ArcRegion.LOCAL names (any free port for storage), once. */
	public static synchronized ArcServer start() throws IOException {
		if (running == null) {
			running = new ArcServer(ArcRegion.LOCAL.getPort(), 0);
		}
		return running;
	}

	public int getControlPort() {
		return serverSocket.getLocalPort();
	}

	public int getStoragePort() {
		return storage.getPort();
	}

	/** Number of accepted register requests so far. */
	public int getRegistrations() {
		return registrations;
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			Log.d(TAG, "close: " + e);
		}
		for (Client c : clients.values()) {
			c.close();
		}
		storage.stop();
		relay.stop();
	}

	/** The UDP media relay's port (on 127.0.0.1). */
	public int getRelayPort() {
		return relay.getPort();
	}

	boolean isRegistered(TiklMessages.GlobalizedNumber gn) {
		return clients.containsKey(route(gn));
	}

	/** Sends to the user's connection, if registered. */
	void push(TiklMessages.GlobalizedNumber to, ControlEnvelope env) {
		Client c = clients.get(route(to));
		if (c != null) {
			c.send(env);
		}
	}

	/** Sends to every registered client but the user's own. */
	void pushToOthers(TiklMessages.GlobalizedNumber from, ControlEnvelope env) {
		for (Map.Entry<String, Client> e : clients.entrySet()) {
			if (!e.getKey().equals(route(from))) {
				e.getValue().send(env);
			}
		}
	}

	/** Drops every client connection, as a server restart would. */
	public void dropConnections() {
		for (Client c : clients.values()) {
			c.close();
		}
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				final Client client = new Client(serverSocket.accept());
				Thread t = new Thread("ArcServer client") {
					public void run() {
						client.readLoop();
					}
				};
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				Log.d(TAG, "accept ended: " + e);
			}
		}
	}

	/** Sends a chat to the user's connection, or keeps it until that user registers. */
	private void deliver(String number, ControlEnvelope env) {
		Client c;
		synchronized (held) {
			c = clients.get(number);
			if (c == null) {
				List<ControlEnvelope> kept = held.get(number);
				if (kept == null) {
					kept = new ArrayList<ControlEnvelope>();
					held.put(number, kept);
				}
				kept.add(env);
				return;
			}
		}
		c.send(env);
	}

	/** Whether the user has blocked (on a device or generically) the chat key: a user's routing number or a room id. */
	private boolean blocks(String number, String key) {
		synchronized (controls) {
			Map<String, TiklMessages.ChatControl> theirs = controls.get(number);
			TiklMessages.ChatControl c = theirs == null ? null : theirs.get(key);
			return c != null && (c.getIsDeviceBlocked() || c.getIsGenericBlocked());
		}
	}

	private static String route(TiklMessages.GlobalizedNumber gn) {
		return gn.getCountryCode() + "#" + gn.getPhoneNumber().split(":")[0];
	}

	private class Client {
		private final Socket socket;
		private final OutputStream out;
		private String number;
		private TiklMessages.GlobalizedNumber gnum;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		void send(ControlEnvelope env) {
			try {
				synchronized (out) {
					env.writeDelimitedTo(out);
					out.flush();
				}
			} catch (IOException e) {
				Log.d(TAG, "send to " + number + " failed: " + e);
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				Log.d(TAG, "close: " + e);
			}
		}

		void readLoop() {
			try {
				InputStream in = socket.getInputStream();
				ControlEnvelope env;
				while ((env = ControlEnvelope.parseDelimitedFrom(in)) != null) {
					handle(env);
				}
			} catch (IOException e) {
				Log.d(TAG, "client " + number + " gone: " + e);
			} finally {
				if (number != null) {
					clients.remove(number, this);
				}
				close();
			}
		}

		private void handle(ControlEnvelope env) {
			if (env.getBodyCase() == ControlEnvelope.BodyCase.REGISTER_REQ) {
				register(env.getRegisterReq());
				return;
			}
			if (number == null) {
				Log.w(TAG, "unregistered client sent " + env.getBodyCase());
				return;
			}
			switch (env.getBodyCase()) {
			case UNREGISTER_REQ:
				clients.remove(number, this);
				send(ControlEnvelope.newBuilder().setUnregisterResp(TiklMessages.UnregisterRespS.newBuilder().setSuccess(true)).build());
				break;
			case CHAT_MESSAGE:
			case CHATROOM_CHAT_MESSAGE:
				relayChat(env);
				break;
			case CHAT_MESSAGE_ACK:
				TiklMessages.ChatMessageAck ack = env.getChatMessageAck();
				Client sender = ack.hasTo() ? clients.get(route(ack.getTo())) : null;
				if (sender != null) {
					sender.send(ControlEnvelope.newBuilder().setChatMessageAck(ack.toBuilder().setFrom(gnum)).build());
				}
				break;
			case CHAT_CONTROL_REQ:
				setControl(env.getChatControlReq());
				break;
			case CHAT_CONTROL_STATUS_REQ:
				TiklMessages.ChatControlStatusRespS.Builder states = TiklMessages.ChatControlStatusRespS.newBuilder()
						.setMsgId(env.getChatControlStatusReq().getMsgId());
				for (TiklMessages.ChatKeyPair kp : env.getChatControlStatusReq().getChatKeyPairsList()) {
					states.addCheckStates(stateOf(kp));
				}
				send(ControlEnvelope.newBuilder().setChatControlStatusResp(states).build());
				break;
			case STORAGE_REQ:
				TiklMessages.StorageRespS.Builder urls = TiklMessages.StorageRespS.newBuilder();
				for (int i = 0; i < env.getStorageReq().getCount(); i++) {
					String url = storage.newObjectUrl();
					urls.addUrlPairs(TiklMessages.UrlPair.newBuilder().setPutUrl(url).setGetUrl(url).setBrowserGetUrl(url));
				}
				send(ControlEnvelope.newBuilder().setStorageResp(urls).build());
				break;
			case SESSION_REQ:
			case CHATROOM_SESSION_REQ:
			case CHATROOM_SESSION_STATE_REQ:
				relay.control(gnum, env);
				break;
			default:
				Log.d(TAG, "not served: " + env.getBodyCase());
			}
		}

		private void register(TiklMessages.RegisterReqM req) {
			String phone = req.getGnum().getPhoneNumber().split(":")[0];
			String userId = phone.substring(phone.indexOf('/') + 1);
			boolean ok = req.hasGnum() && phone.indexOf('/') > 0
					&& DeterministicAuth.calculateAuthToken(userId).equals(req.getAppCredentials());
			List<ControlEnvelope> kept = null;
			if (ok) {
				number = route(req.getGnum());
				gnum = req.getGnum().toBuilder().setPhoneNumber(phone).build();
				synchronized (held) {
					clients.put(number, this);
					kept = held.remove(number);
				}
				registrations++;
			}
			Log.d(TAG, "register " + req.getGnum().getPhoneNumber() + ": " + ok);
			send(ControlEnvelope.newBuilder().setRegisterResp(TiklMessages.RegisterRespS.newBuilder().setSuccess(ok)).build());
			if (kept != null) {
				for (ControlEnvelope e : kept) {
					send(e);
				}
			}
		}

		private void relayChat(ControlEnvelope env) {
			boolean room = env.getBodyCase() == ControlEnvelope.BodyCase.CHATROOM_CHAT_MESSAGE;
			TiklMessages.ChatMessage msg = room ? env.getChatroomChatMessage() : env.getChatMessage();
			send(ControlEnvelope.newBuilder().setChatMessageServerAck(
					TiklMessages.ChatMessageServerAck.newBuilder().setMsgId(msg.getMsgId())).build());
			TiklMessages.ChatMessage stamped = msg.toBuilder().setTimestamp(System.currentTimeMillis()).build();
			if (room) {
				// Room membership is not known here: every other registered client gets it, unless it
				// blocked the sender or the room.
				for (Client c : clients.values()) {
					if (c != this && !blocks(c.number, number) && !blocks(c.number, msg.getChatroomId())) {
						c.send(ControlEnvelope.newBuilder().setChatroomChatMessage(stamped).build());
					}
				}
			} else {
				for (TiklMessages.GlobalizedNumber to : msg.getToList()) {
					if (!blocks(route(to), number)) {
						deliver(route(to), ControlEnvelope.newBuilder().setChatMessage(stamped).build());
					}
				}
			}
		}

		private TiklMessages.ChatControl stateOf(TiklMessages.ChatKeyPair kp) {
			synchronized (controls) {
				Map<String, TiklMessages.ChatControl> mine = controls.get(number);
				TiklMessages.ChatControl c = mine == null ? null : mine.get(kp.getChatKey());
				if (c == null) {
					c = TiklMessages.ChatControl.newBuilder().setChatKeyPair(kp).setIsDeviceMuted(false)
							.setIsGenericMuted(false).setIsDeviceBlocked(false).setIsGenericBlocked(false).build();
				}
				return c;
			}
		}

		private void setControl(TiklMessages.ChatControlReqM req) {
			TiklMessages.ChatControl in = req.getChatControl();
			TiklMessages.ChatControlRespS.Builder resp = TiklMessages.ChatControlRespS.newBuilder().setMsgId(req.getMsgId());
			if (!in.getChatKeyPair().hasChatKey() || in.getChatKeyPair().getChatKey().isEmpty()) {
				resp.setChatControl(in).setErrorCode(1);
			} else {
				synchronized (controls) {
					TiklMessages.ChatControl.Builder state = stateOf(in.getChatKeyPair()).toBuilder();
					if (in.hasIsDeviceMuted()) state.setIsDeviceMuted(in.getIsDeviceMuted());
					if (in.hasIsGenericMuted()) state.setIsGenericMuted(in.getIsGenericMuted());
					if (in.hasIsDeviceBlocked()) state.setIsDeviceBlocked(in.getIsDeviceBlocked());
					if (in.hasIsGenericBlocked()) state.setIsGenericBlocked(in.getIsGenericBlocked());
					Map<String, TiklMessages.ChatControl> mine = controls.get(number);
					if (mine == null) {
						mine = new HashMap<String, TiklMessages.ChatControl>();
						controls.put(number, mine);
					}
					mine.put(in.getChatKeyPair().getChatKey(), state.build());
					resp.setChatControl(state).setErrorCode(0);
				}
			}
			send(ControlEnvelope.newBuilder().setChatControlResp(resp).build());
		}
	}
}
