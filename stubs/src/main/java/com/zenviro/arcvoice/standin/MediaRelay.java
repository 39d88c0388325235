package com.zenviro.arcvoice.standin;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobi.normerio.lib.net.transport.DataPlaneDataDecorator;
import mobi.normerio.lib.net.transport.DecoratedInputStream;
import mobi.normerio.lib.wire.data.MediaFrame;
import mobi.normerio.lib.wire.data.MediaFrameFactory;
import mobi.tikl.wire.control.TiklMessages;
import mobi.tikl.wire.control.TiklMessages.ControlEnvelope;

/**
 * Stand-in for the voice SDK's call servers: the session requests ArcServer hands on (1:1 calls with
 * the incoming-call push, chatroom calls by topic with an optional ring push, the chatroom session
 * state) and the UDP media relay on 127.0.0.1. The relay learns each member from its heartbeats,
 * relays voice frames unchanged to the other members (with more than two, one talker's at a time,
 * another's after that one is silent for a while), sends every member the member list about
 * once a second (and the other's address while there are two), expires members silent for 5 s, and
 * ends a 1:1 session when a member leaves, or when its caller leaves before it is answered (telling
 * the invited user too).
 */
public class MediaRelay {
	private static final String TAG = "MediaRelay";
	private static final int TICK_MS = 1000;
	private static final int SILENT_TICKS = 5;
	/** With more than two members, another member gets the room after its talker is this long silent. */
	private static final long TALKER_HOLD_MS = 500;

	private final ArcServer control;
	private final DatagramSocket socket;
	private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	private int nextSessionId = 1000;

	private static class Member {
		TiklMessages.GlobalizedNumber gnum;
		InetSocketAddress address;
		int silentTicks;
		boolean speaking;
	}

	private static class Session {
		int id;
		String topic;
		List<TiklMessages.GlobalizedNumber> invited = new ArrayList<TiklMessages.GlobalizedNumber>();
		Map<String, Member> members = new LinkedHashMap<String, Member>();
		int idleTicks;
		boolean hadTwo;
		MediaFrameFactory frames;
		InetSocketAddress talker;
		long talkerLast;
	}

	public MediaRelay(ArcServer control) throws IOException {
		this.control = control;
		socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread rx = new Thread("MediaRelay") {
			public void run() {
				receiveLoop();
			}
		};
		rx.setDaemon(true);
		rx.start();
		Thread tick = new Thread("MediaRelay tick") {
			public void run() {
				while (!socket.isClosed()) {
					try {
						Thread.sleep(TICK_MS);
					} catch (InterruptedException e) {
						return;
					}
					tick();
				}
			}
		};
		tick.setDaemon(true);
		tick.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() {
		socket.close();
	}

	private static String key(TiklMessages.GlobalizedNumber gn) {
		return gn.getCountryCode() + "#" + gn.getPhoneNumber().split(":")[0];
	}

	/** A session request, chatroom session request or chatroom state query from a registered client. */
	synchronized void control(TiklMessages.GlobalizedNumber from, ControlEnvelope env) {
		TiklMessages.SessionRespS.Builder resp = TiklMessages.SessionRespS.newBuilder();
		Session s;
		switch (env.getBodyCase()) {
		case SESSION_REQ:
			for (TiklMessages.GlobalizedNumber to : env.getSessionReq().getGlobalizedDestinationsList()) {
				if (!control.isRegistered(to)) {
					resp.addUnknownPeers(to.getPhoneNumber());
				}
			}
			if (resp.getUnknownPeersCount() > 0 || env.getSessionReq().getGlobalizedDestinationsCount() == 0) {
				control.push(from, ControlEnvelope.newBuilder().setSessionResp(resp.setProceed(false)).build());
				return;
			}
			s = open(null);
			s.invited.addAll(env.getSessionReq().getGlobalizedDestinationsList());
			control.push(from, ControlEnvelope.newBuilder().setSessionResp(granted(s)).build());
			for (TiklMessages.GlobalizedNumber to : s.invited) {
				control.push(to, ControlEnvelope.newBuilder().setIncomingSession(incoming(s, from)).build());
			}
			break;
		case CHATROOM_SESSION_REQ:
			TiklMessages.ChatroomSessionReqM req = env.getChatroomSessionReq();
			s = byTopic(req.getTopic());
			if (s == null) {
				s = open(req.getTopic());
			}
			control.push(from, ControlEnvelope.newBuilder().setSessionResp(granted(s)).build());
			// The ring: the push text comes in the platform slot, the ringtone in the endpoint slot.
			if (req.getDeliveryControl().getReadAckRequested()) {
				control.pushToOthers(from, ControlEnvelope.newBuilder().setIncomingSession(incoming(s, from)
						.setChatroomId(req.getTopic()).setSubId(req.getDeliveryControl().getPlatform())
						.setLoginCookie(req.getDeliveryControl().getEndpoint())).build());
			}
			break;
		case CHATROOM_SESSION_STATE_REQ:
			String topic = env.getChatroomSessionStateReq().getSessionId();
			s = byTopic(topic);
			control.push(from, ControlEnvelope.newBuilder().setChatroomSessionStateResp(TiklMessages.ChatroomSessionStateRespS
					.newBuilder().setSessionId(topic).setSessionExists(s != null && !s.members.isEmpty())).build());
			break;
		default:
			break;
		}
	}

	private Session open(String topic) {
		Session s = new Session();
		s.id = nextSessionId++;
		s.topic = topic;
		s.frames = new MediaFrameFactory(s.id);
		sessions.put(s.id, s);
		return s;
	}

	private Session byTopic(String topic) {
		for (Session s : sessions.values()) {
			if (topic.equals(s.topic)) {
				return s;
			}
		}
		return null;
	}

	private TiklMessages.SessionRespS.Builder granted(Session s) {
		return TiklMessages.SessionRespS.newBuilder().setProceed(true).setSessionId(s.id).setUdpServer("127.0.0.1")
				.setDestPort(getPort());
	}

	private TiklMessages.IncomingSessionS.Builder incoming(Session s, TiklMessages.GlobalizedNumber from) {
		return TiklMessages.IncomingSessionS.newBuilder().setSender(from).setSessionId(s.id).setUdpServer("127.0.0.1")
				.setDestPort(getPort());
	}

	private void receiveLoop() {
		byte[] buf = new byte[65000];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				if (p.getLength() >= MediaFrame.HEADER_SIZE) {
					byte[] data = new byte[p.getLength()];
					System.arraycopy(buf, 0, data, 0, data.length);
					received(data, (InetSocketAddress) p.getSocketAddress());
				}
			} catch (IOException e) {
				Log.d(TAG, "receive ended: " + e);
			}
		}
	}

	private synchronized void received(byte[] data, InetSocketAddress from) throws IOException {
		Session s = sessions.get(MediaFrame.getSessionId(data));
		if (s == null) {
			return;
		}
		if (MediaFrame.isSessionControl(data)) {
			TiklMessages.SessionControlM m = TiklMessages.SessionControlM.parseFrom(new DecoratedInputStream(
					DataPlaneDataDecorator.INSTANCE, new ByteArrayInputStream(data, MediaFrame.HEADER_SIZE, data.length - MediaFrame.HEADER_SIZE)));
			if (!m.hasHeartbeat() || !m.getHeartbeat().hasMemberId()) {
				return;
			}
			String k = key(m.getHeartbeat().getMemberId());
			if (m.getHeartbeat().getLeaving()) {
				if (s.members.remove(k) != null) {
					changed(s);
				}
				return;
			}
			Member mb = s.members.get(k);
			boolean joined = mb == null;
			if (joined) {
				mb = new Member();
				mb.gnum = m.getHeartbeat().getMemberId();
				s.members.put(k, mb);
			}
			mb.address = from;
			mb.silentTicks = 0;
			mb.speaking |= m.getHeartbeat().getSpeaking();
			if (joined) {
				changed(s);
			}
		} else if (MediaFrame.isIlbcPacket(data) || MediaFrame.isOpusPacket(data)) {
			// Frames carry no sender: a listener hears one talker at a time.
			long now = System.currentTimeMillis();
			if (s.members.size() > 2 && !from.equals(s.talker) && now - s.talkerLast < TALKER_HOLD_MS) {
				return;
			}
			s.talker = from;
			s.talkerLast = now;
			for (Member mb : s.members.values()) {
				if (from.equals(mb.address)) {
					mb.silentTicks = 0;
					mb.speaking = true;
				} else {
					socket.send(new DatagramPacket(data, data.length, mb.address));
				}
			}
		}
	}

	/**
	 * Membership changed: ends a 1:1 session a member left, or that its caller left before it was
	 * answered (telling the invited user, still being rung), else tells the members at once.
	 */
	private void changed(Session s) throws IOException {
		if (s.members.size() >= 2) {
			s.hadTwo = true;
		}
		if (s.topic == null && (s.hadTwo || s.members.isEmpty()) && s.members.size() < 2) {
			sessions.remove(s.id);
			List<TiklMessages.GlobalizedNumber> told = new ArrayList<TiklMessages.GlobalizedNumber>();
			if (!s.hadTwo) {
				told.addAll(s.invited);
			}
			for (Member mb : s.members.values()) {
				told.add(mb.gnum);
			}
			for (TiklMessages.GlobalizedNumber gn : told) {
				control.push(gn, ControlEnvelope.newBuilder().setEndSession(TiklMessages.EndSessionS.newBuilder()
						.setSessionId(s.id)).build());
			}
			return;
		}
		beat(s);
	}

	private synchronized void tick() {
		for (Session s : new ArrayList<Session>(sessions.values())) {
			try {
				List<String> silent = new ArrayList<String>();
				for (Map.Entry<String, Member> e : s.members.entrySet()) {
					if (++e.getValue().silentTicks > SILENT_TICKS) {
						silent.add(e.getKey());
					}
				}
				s.members.keySet().removeAll(silent);
				if (!silent.isEmpty()) {
					changed(s);
				} else {
					beat(s);
				}
				// A session nobody has been in for a while is over.
				s.idleTicks = s.members.isEmpty() ? s.idleTicks + 1 : 0;
				if (s.idleTicks > SILENT_TICKS) {
					sessions.remove(s.id);
				}
			} catch (IOException e) {
				Log.d(TAG, "session " + s.id + ": " + e);
			}
		}
	}

	/** The member list to every member, then each one's peer address while there are two. */
	private void beat(Session s) throws IOException {
		TiklMessages.SessionServerHeartbeat.Builder hb = TiklMessages.SessionServerHeartbeat.newBuilder();
		TiklMessages.GlobalizedNumberList.Builder inactive = TiklMessages.GlobalizedNumberList.newBuilder();
		for (Member mb : s.members.values()) {
			hb.addActiveMembers(TiklMessages.SessionMemberState.newBuilder().setMemberId(mb.gnum).setSpeaking(mb.speaking));
			mb.speaking = false;
		}
		for (TiklMessages.GlobalizedNumber gn : s.invited) {
			if (!s.members.containsKey(key(gn))) {
				inactive.addGlobalizedNumber(gn);
			}
		}
		hb.setInactiveMembers(inactive);
		List<Member> all = new ArrayList<Member>(s.members.values());
		for (Member mb : all) {
			send(s, mb, TiklMessages.SessionControlS.newBuilder().setHeartbeat(hb).build());
			if (all.size() == 2) {
				InetSocketAddress peer = all.get(all.get(0) == mb ? 1 : 0).address;
				send(s, mb, TiklMessages.SessionControlS.newBuilder().setPeerAddress(TiklMessages.HostAndPort.newBuilder()
						.setHost(peer.getAddress().getHostAddress()).setPort(peer.getPort())).build());
			}
		}
	}

	private void send(Session s, Member to, TiklMessages.SessionControlS msg) throws IOException {
		byte[] payload = DataPlaneDataDecorator.INSTANCE.decorate(msg.toByteArray());
		MediaFrame f = s.frames.constructMediaFrame(MediaFrame.FrameType.SESSION_CONTROL, payload, 0, (short) payload.length);
		socket.send(new DatagramPacket(f.asRawBytes(), f.getTotalSize(), to.address));
	}
}
