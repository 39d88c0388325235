/*
 * Runs one voice session over a single UDP socket. run() points the socket at the media server and
 * starts the heartbeat service, the codec's full-duplex audio and a PlayerThread. It then records
 * and sends frames on its own thread until shouldRun_ goes false. The player thread receives every
 * datagram and routes it by frame type to voice playback, to server control (heartbeats and peer
 * announcements) or to peer-to-peer control; it also watches for interface changes and silence
 * timeouts. The two threads share shouldRun_, the peer flags, the member counts and
 * transmitEncoding, so a heartbeat or an incoming iLBC frame can change what the recorder sends.
 * stop(), an exception in either loop or the idle limit ends both loops, after which run() stops
 * audio and heartbeats, closes the socket and reports the call's statistics.
 */
package mobi.normerio.lib.session;

import android.util.Log;

import com.zenviro.arcvoice.client.VoiceManager;
import com.zenviro.arcvoice.utils.MetricsManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.normerio.lib.audio.AudioUtils;
import mobi.normerio.lib.audio.BaseCodec;
import mobi.normerio.lib.audio.PleaseHold;
import mobi.normerio.lib.audio.TiklSounds;
import mobi.normerio.lib.net.transport.DataPlaneDataDecorator;
import mobi.normerio.lib.net.transport.DecoratedInputStream;
import mobi.normerio.lib.wire.data.MediaFrame;
import mobi.normerio.lib.wire.data.MediaFrameFactory;
import mobi.tikl.wire.control.TiklMessages;

public class SessionTask implements Runnable {

	private static final String TAG = "SessionTask";

	/**
	 * Largest active member count at which direct peer-to-peer media is kept; above it every P2P
	 * path is switched off and all media goes through the server.
	 */
	private static final int P2P_ACTIVE_COUNT = 2;

	// Number of recent sequence numbers kept for duplicate detection
	private static final int dupePacketWindow = 750;
	
	/**
	 * Receive timeout in milliseconds that VoiceUdpSocket applies; each timeout is one idle tick
	 * in play(), so 150 ticks give the 15-second hang-up and more than 300 ticks give the
	 * 30-second stop.
	 */
	static final int PLAYER_UDP_SOCK_SO_TIMEOUT = 100;

	/**
	 * Static, so they apply to every session; the recorder reads muteMicAudio for each frame and
	 * the player reads mutePlayback for each voice frame.
	 */
	public static volatile boolean muteMicAudio = false;
	public static volatile boolean mutePlayback = false;

	private BaseCodec fdCodec;
	private byte[] txbuf = new byte[65000];
	private DatagramPacket txpacket = new DatagramPacket(txbuf, txbuf.length);
	/**
	 * Volatile flag polled by both the recorder loop in run() and the player loop; clearing it
	 * from any thread ends the session.
	 */
	private volatile boolean shouldRun_ = true;

	private HeartbeatService heartbeatService_;
	private long lastHeartbeatTimestamp_ = System.currentTimeMillis();

	/**
	 * Set only from server announcements; P2P control frames are accepted only from exactly this
	 * host and port.
	 */
	private String peerHostServerView_; // Public peer ip address and port
										// according to the media server.
	private int peerPortServerView_;

	// 1 = Opus, 0 = iLBC
	private int transmitEncoding = 1;

	// Stats for SessionEnd MO
	private int totalHbCount = 0;
	private int duplicateAudioPacketCount = 0;
	/**
	 * Slot seqNum mod 750 holds the last sequence number stored there, or -1 when empty; reset at
	 * player start and whenever the active count changes.
	 */
	private int[] dupeAudioPackets = new int[dupePacketWindow];
	/**
	 * Active plus inactive members from the last heartbeat; the recorder sends the PleaseHold
	 * frame only when this is exactly 2.
	 */
	private int callParticipantCount = 1;
	private int currentActiveCount = 1;
	/**
	 * Highest active count seen; first reaching 2 marks the call as started, and the value also
	 * drives isDialing() and the nobody-home check.
	 */
	private int maxActiveCount = 1;

	private long callStartTimestamp_;
	private int interfaceHopCount;
	private String recorderExceptionString, playerExceptionString;
	String callEndReason = "Normal";
	String possibleSilentCall = "No";
	private boolean pstnCallInProgress = false;

	private PleaseHold holder = new PleaseHold();
	private PhoneHookState phoneState = new PhoneHookState();
	
	/**
	 * Reused buffer for an incoming frame's payload; its 5000-byte size is also the largest voice
	 * payload accepted.
	 */
	private byte[] incomingVoiceFrame = new byte[5000];

	private int lastSeqNum = 0;
	private int currentSeqNum = 0;
	
	private final int sessionId_;
	private final String serverHost_;
	private final int serverPort_;
	private final MediaFrameFactory mfFactory_;
	
	/**
	 * Direct sending needs both flags: receivedFromPeer once a type 1 control frame arrives from
	 * the peer, and sendToPeer when that frame's P2P value is 1.
	 */
	private boolean sendToPeer = false;
	private boolean receivedFromPeer = false;
	private boolean incomingCall_;
	private boolean isChatroom;

	
	/**
	 * Runs play() at urgent-audio priority and calls it again after each return until shouldRun_
	 * is false.
	 */
	private class PlayerThread extends Thread {
		/**
		 * Set the {@link Thread} priority to {@link android.os.Process}
		 * THREAD_PRIORITY_URGENT_AUDIO
		 * 
		 * @see Runnable#run()
		 */
		@Override
		public void run() {
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			while (shouldRun_) {
				play();
			}
		}
	}

	public SessionTask(int sessionId, String serverHost, int serverPort,
			boolean incomingCall, boolean isChatroom) {
		sessionId_ = sessionId;
		serverHost_ = serverHost;
		serverPort_ = serverPort;
		mfFactory_ = new MediaFrameFactory(sessionId_);
		this.incomingCall_ = incomingCall;
		this.isChatroom = isChatroom;
	}
	
	/**
	 * Handles a server announcement of the peer's public address. Above two active members it only
	 * disables P2P. When the address differs from the stored view, P2P is reset, the new
	 * destination is set and three link checks go out. One more goes out on every announcement, so
	 * a new address gets four checks and an unchanged one gets one.
	 */
	private void handleIncomingPeerAddress(TiklMessages.HostAndPort listenerPeerIp) {
		if (currentActiveCount > P2P_ACTIVE_COUNT) {
			Log.e(TAG, "Peer Address skipped currentActiveCount:"
					+ currentActiveCount);
			p2pOff();
			return;
		}
		// Slashes are removed so the string can be compared with the slash-free getHostAddress()
		// form used in handleP2PControlFrame.
		String peerHost = listenerPeerIp.getHost().replace("/", "");
		int peerPort = listenerPeerIp.getPort();
		try {
			Log.d(TAG, "Handling peer address from server " + peerHost + ":"
					+ peerPort);

			if (!peerHost.equals(peerHostServerView_)
					|| peerPortServerView_ != peerPort) {
				Log.d(TAG, "Server sees a change in peer...");

				p2pOff(); // Disable P2P mode until resolution to the new peer
							// is done.
				// Stored once resolved, so a failed lookup is tried again on the next announcement.
				VoiceUdpSocket.INSTANCE.setPeerDest(peerHost, peerPort);
				peerHostServerView_ = peerHost;
				peerPortServerView_ = peerPort;

				sendPeerLinkCheckMessage();
				sendPeerLinkCheckMessage();
				sendPeerLinkCheckMessage();
			}
			if (!receivedFromPeer){
				Log.d(TAG,"LinkCheck to: "+peerHostServerView_+":"+peerPortServerView_+" received:"+receivedFromPeer+" send:"+sendToPeer);

			}
			
			sendPeerLinkCheckMessage();

		} catch (UnknownHostException e) {
			Log.d(TAG, "Unknown host exception" + e);
		}
	}

	/**
	 * Handles a P2P control frame that arrived directly from the peer. It is dropped above two
	 * active members or when its source differs from the server-announced peer. A type 1 frame
	 * marks the peer as heard and sets sendToPeer from its value; a parse failure is logged and
	 * changes nothing.
	 */
	private void handleP2PControlFrame(InetAddress inetAddress, int port,
			byte[] data, int len) {
		// Parsing starts after the media frame header; len already excludes the header.
		ByteArrayInputStream bis = new ByteArrayInputStream(data,
				MediaFrame.HEADER_SIZE, len);
		if (currentActiveCount > P2P_ACTIVE_COUNT) {
			Log.e(TAG, "Skipping P2P Messages:" + currentActiveCount);
			p2pOff();
			return;
		}
		// Only the peer address the server announced may take the peer's place.
		if (!inetAddress.getHostAddress().equals(peerHostServerView_)
				|| port != peerPortServerView_) {
			return;
		}
		try {
			TiklMessages.P2PControl p2PControl = TiklMessages.P2PControl.parseFrom(bis);
			if (p2PControl.getType() == 1) {
				receivedFromPeer = true;
				// Points peer sends at the address the frame actually came from; setPeerDest skips
				// the lookup when host and port are unchanged.
				VoiceUdpSocket.INSTANCE.setPeerDest(inetAddress.getHostAddress(), port);
				if (p2PControl.getP2Pvalue() == 1) {
					sendToPeer = true;

				} else {
					sendToPeer = false;
				}
				Log.d(TAG, "Direct Peer Address: " + inetAddress.getHostAddress()
						+ ":" + port + " received:" + receivedFromPeer
						+ " send:" + sendToPeer);
			} else {
				Log.e(TAG, "Unknown p2p control msg!");
			}
		} catch (IOException e) {
			Log.w(TAG, "Failed to parse P2PControl: ", e);
		}
	}

	/**
	 * Handle an incoming control message frame from the server.
	 * 
	 * @param data
	 *            assumed to contain a properly serialized session control
	 *            message
	 * @param len
	 *            length of true data
	 */
	private void handleServerControlFrame(byte[] data, int len) {
		// The payload passes through DataPlaneDataDecorator before parsing; if a message carries
		// both a heartbeat and a peer address, only the heartbeat is handled.
		ByteArrayInputStream bais = new ByteArrayInputStream(data,
				MediaFrame.HEADER_SIZE, len);
		DataPlaneDataDecorator dpdd = DataPlaneDataDecorator.INSTANCE;
		InputStream in = new DecoratedInputStream(dpdd, bais);
		try {
			TiklMessages.SessionControlS sessionControl = TiklMessages.SessionControlS.parseFrom(in);
			if (sessionControl.hasHeartbeat()) {
				handleServerHeartbeat(sessionControl.getHeartbeat());
			} else if (sessionControl.hasPeerAddress()) {
				handleIncomingPeerAddress(sessionControl.getPeerAddress());
			} else {
				Log.e(TAG, "Unknown session control msg!");
			}
		} catch (IOException e) {
			Log.w(TAG, "Failed to parse SessionControlS: ", e);
		}
	}

	/**
	 * Updates member counts from a server heartbeat. A rise stops the current sound, plays the
	 * join sound and, above two members, forces iLBC sending. A fall plays the leave sound. Both
	 * clear the de-dupe window. Example: counts 1, 2, 3 give a join with the started notice for
	 * outgoing or chatroom calls, then a join with iLBC and P2P off.
	 */
	private void handleServerHeartbeat(TiklMessages.SessionServerHeartbeat hb) {
		Log.d(TAG, "Handling server hb");
		totalHbCount++;
		lastHeartbeatTimestamp_ = System.currentTimeMillis();

		int activeCount = hb.getActiveMembersCount();

		if (activeCount > currentActiveCount) {
			Log.d(TAG, "Somebody Joined the Call");

			if (activeCount > 2) {
				Log.d(TAG, "Group Call..switch to iLBC");
				transmitEncoding = 0;
			}
			initDeDupeArray();
			outGoingCallConnected();
			TiklSounds.getInstance().zenviroCallJoinSound();

		} else if (activeCount < currentActiveCount) {
			Log.d(TAG, "Somebody dropped off the call..");
			initDeDupeArray();
			TiklSounds.getInstance().zenviroCallLeftSound();
		}
		currentActiveCount = activeCount;

		if (currentActiveCount > P2P_ACTIVE_COUNT) {
			p2pOff();
		}

		if (currentActiveCount > maxActiveCount) {
			// True only the first time the maximum goes from below 2 to 2 or more, so the
			// call-started notice fires at most once; incoming non-chatroom calls never send it
			// here.
			boolean reachedTwo = maxActiveCount < 2 && currentActiveCount >= 2;
			maxActiveCount = currentActiveCount;
			if (reachedTwo && !incomingCall_ && !isChatroom) {
				VoiceManager.INSTANCE.notifyCallStarted();
			} else if (reachedTwo && isChatroom) {
				VoiceManager.INSTANCE.notifyCallStarted();
			}
		}
		List<TiklMessages.SessionMemberState> activeMembersList = hb.getActiveMembersList();
		TiklMessages.GlobalizedNumberList inactiveMembers = hb.getInactiveMembers();

		// Member updates are withheld while an outgoing call is still dialing; the check uses
		// maxActiveCount as just updated.
		if (!isDialing()) {
			SessionManager.INSTANCE.onCallMembersUpdated(activeMembersList,
					inactiveMembers);
		}
		callParticipantCount = activeCount
				+ inactiveMembers.getGlobalizedNumberCount();

	}

	/**
	 * Fills every slot with -1 so that sequence numbers seen before a membership change are not
	 * taken as duplicates.
	 */
	private void initDeDupeArray() {
		Log.d(TAG, "Duplicate array initialized...");
		for (int q = 0; q < dupePacketWindow; q++) {
			dupeAudioPackets[q] = -1;
		}
	}

	private void outGoingCallConnected() {
		Log.d(TAG, "Phone call Connected...");
		TiklSounds.getInstance().stopSound();

	}

	/**
	 * Clearing either flag is enough to route sendTxFrame back through the server.
	 */
	private void p2pOff() {
		sendToPeer = false;
		receivedFromPeer = false;
	}

	/**
	 * Receive loop of the player thread. Each datagram is classified by its header, and a change
	 * in network events rebuilds the socket first. Receive timeouts count as idles. An outgoing
	 * call with no second member after 40 s ends as NobodyHome. From 150 idles (15 s) a
	 * disconnection is reported on every further tick, and more than 300 idles stop the session.
	 * One received packet resets the idle count. Any other exception ends the session as
	 * PlayerBusted.
	 */
	private void play() {
		int len;
		lastSeqNum = 0;
		currentSeqNum = 0;
		int ioCount = 0;
		byte[] data = new byte[65000];
		DatagramPacket packet = new DatagramPacket(data, data.length);
		initDeDupeArray();
		// Snapshot of the global network event counter; a different value later means the
		// interface changed.
		int lastNetworkEvents = ConnectivityReceiver.networkEvents;

		try {
			Log.e(TAG, "player started");
			int idles = 0;
			while (shouldRun_) {
				try {
					// Restores the full capacity, because receive() shrinks the length to that of
					// the previous datagram.
					packet.setLength(data.length);
					if (lastNetworkEvents != ConnectivityReceiver.networkEvents) {
						Log.d(TAG, "Interface change detected...redo socket");
						interfaceHopCount++;
						p2pOff();
						lastNetworkEvents = ConnectivityReceiver.networkEvents;
						redoUdpSocket();

					}
					
					VoiceUdpSocket.INSTANCE.getCurrentVoiceUdpSocket().receive(packet);
					idles = 0;
					if (ioCount % 100 == 0) {
						Log.d(TAG, "Frame: " + ioCount + " Len: "
								+ packet.getLength() + " bytes from "
								+ packet.getAddress() + ":" + packet.getPort());
					}
					ioCount++;
					data = packet.getData();
					// Payload length after the header; a negative value means the datagram was
					// shorter than a header.
					len = packet.getLength() - MediaFrame.HEADER_SIZE;
					if (len < 0) {
						Log.w(TAG, "Discarded packet shorter than a header");
						continue;
					}

					if (MediaFrame.isIlbcPacket(data)
							|| MediaFrame.isOpusPacket(data)) {
						handleIncomingVoiceFrame(data, len);
						continue;
					} else if (MediaFrame.isSessionControl(data)) {
						Log.d(TAG, "Received udp server control packet");
						handleServerControlFrame(data, len);
						continue;
					} else if (MediaFrame.isP2PControl(data)) {
						handleP2PControlFrame(packet.getAddress(),
								packet.getPort(), data, len);
						continue;
					} else {
						Log.w(TAG, "Received and discarded unknown packet");
						continue;
					}
				} catch (PortUnreachableException e) {
					Log.d(TAG,
							"Port Unreachable Exception in Player...hope interface changes",
							e);
					// PortUnreachable counts as an idle but skips the timeout thresholds; the
					// pause keeps the loop from spinning.
					Thread.sleep(50);
					idles++;
					continue;
				} catch (SocketTimeoutException e) {
					// Check if nobody home has transpired
					if (!incomingCall_
							&& maxActiveCount < P2P_ACTIVE_COUNT
							&& System.currentTimeMillis() - callStartTimestamp_ > 40000) {
						callEndReason = "NobodyHome";
						SessionManager.INSTANCE.nobodyHomeEndCall();
					}

					idles++;
					if (idles >= 150) {
						// Just exit the call somebody if isn't communicating
						// with us after 15 seconds
						Log.d(TAG, "No packets for 15 seconds..hanging up.");
						callEndReason = "NoHB";
						SessionManager.INSTANCE.callDisconnected();
					}
					// Logs only on every 16th idle tick.
					if ((idles & 0x0f) == 0) {
						Log.d(TAG, "idleCount=" + idles);
					}
					if (idles * PLAYER_UDP_SOCK_SO_TIMEOUT > 30 * 1000) {
						shouldRun_ = false;
						Log.w(TAG, "Stopping session, idleCount reached "
								+ idles);
					}
					continue;
				}

			}
			Log.d(TAG, "ended player loop");
		} catch (Exception e) {
			Log.e(TAG, "player busted", e);
			callEndReason = "PlayerBusted";
			playerExceptionString = e.getMessage();
			shouldRun_ = false;
		} finally {
			Log.d(TAG, "player stopped");
		}
	}

	/**
	 * Record-and-send loop on the run() thread. Each pass takes one encoded frame from the codec,
	 * counting 1 for iLBC and 2 for Opus. Every 45 units a heartbeat goes out (after 45 iLBC or 23
	 * Opus frames). The phone hook state is sampled when loopCount mod 75 is 0 or 1. Non-empty
	 * frames are sent unless the mic is muted.
	 */
	private void record() {
		MediaFrame.FrameType frameType;
		int len;
		
		int loopCount = 0;
		byte[] recordBuf = new byte[5000];
		byte[] data;
		int noVoiceCount = 0;
		int heartbeatVoiceCount = 0;

		long callStarted = System.currentTimeMillis();

		// Determine encoding for this session
		if (fdCodec.supportsOpus()) {
			Log.d(TAG, "Initial transmit encoding is Opus");
			transmitEncoding = 1;
		} else {
			Log.d(TAG, "Initial transmit encoding is iLBC");
			transmitEncoding = 0;
		}

		try {
			Log.e(TAG, "recorder started");
			while (shouldRun_) {
				if (transmitEncoding == 0) {
					len = fdCodec.getRecordedIlbcFrame(recordBuf);
					frameType = MediaFrame.FrameType.DATA_AUDIO_ILBC;

					loopCount += 1;
					heartbeatVoiceCount += 1;
				} else {
					len = fdCodec.getRecordedOpusFrame(recordBuf);
					frameType = MediaFrame.FrameType.DATA_AUDIO_OPUS;
					loopCount += 2;
					heartbeatVoiceCount += 2;
				}

				data = recordBuf;
				// With Opus steps loopCount stays even, so both remainders are tested, which
				// samples at 76, 150, 226, 300 and so on.
				if (loopCount % 75 == 0 || loopCount % 75 == 1) {
					pstnCallInProgress = phoneState.isPhoneBeingUsed();
				}

				if (heartbeatVoiceCount >= 45) {
					heartbeatService_.sendHeartbeat();
					heartbeatVoiceCount = 0;
				}

				// While the phone is in use, a two-member call gets the PleaseHold frame, sent as
				// 38 bytes of iLBC, which also switches encoding to iLBC; larger calls get nothing
				// sent.
				if (pstnCallInProgress == true && callParticipantCount == 2) {
					data = holder.getPleaseHold();
					transmitEncoding = 0;
					frameType = MediaFrame.FrameType.DATA_AUDIO_ILBC;
					len = 38;
				} else if (pstnCallInProgress == true) {
					len = 0;
				}

				if (len == 0) {
					if (transmitEncoding == 0) {
						noVoiceCount += 1;
					} else {
						noVoiceCount += 2;
					}

					// Silence is counted in the same units; the flag is recorded only for incoming
					// calls, and only within 11 s of the recorder start.
					if (noVoiceCount == 500
							&& ((System.currentTimeMillis()-callStarted) <= 11000)) {
						Log.d(TAG,"Possible silent outgoing voice call detected...");
						if (incomingCall_) {
							possibleSilentCall = "Yes";
						}
					}
				} else {
					// Muting drops the frame, but heartbeats keep being sent.
					if (!muteMicAudio) {
						sendTxFrame(mfFactory_.constructMediaFrame(frameType,
								data, 0, (short) len));
						heartbeatService_.setSpeaking();
					}
				}
			}
			Log.d(TAG, "ended recorder loop");
		} catch (Exception e) {
			Log.e(TAG, "recorder busted", e);
			callEndReason = "RecorderBusted";
			recorderExceptionString = e.getMessage();
			shouldRun_ = false;
		} finally {
			Log.d(TAG, "recorder stopped");
		}
	}

	/**
	 * Rebuilds the socket after an interface change. Clearing peerHostServerView_ makes the next
	 * peer announcement count as a change, and the three heartbeats send traffic from the new
	 * socket straight away.
	 */
	private void redoUdpSocket() throws SocketException, UnknownHostException,
			IOException {
		VoiceUdpSocket.INSTANCE.establishSocket();
		p2pOff();
		peerHostServerView_ = ""; // Start fresh. A bit heavy handed maybe, but
									// hopefully min impact while we still
									// determine performance effect over time.
		heartbeatService_.sendHeartbeat(false);
		heartbeatService_.sendHeartbeat(false);
		heartbeatService_.sendHeartbeat(false);

		Log.d(TAG, "UDP socket is redone");
	}

	/**
	 * Builds a link check that carries whether the peer has been heard and sends it to the peer;
	 * errors are only logged, so announcement handling never fails on them.
	 */
	private void sendPeerLinkCheckMessage() {
		DatagramPacket pkt = PeerMessages
				.buildPeerLinkCheckMessage(receivedFromPeer);

		try {
			VoiceUdpSocket.INSTANCE.sendToPeer(pkt);
		} catch (Exception e) {
			Log.d(TAG, "Error sending peer message:" + e);
		}
	}

	/**
	 * Uses the direct path only when both peer flags are set and the server otherwise; send errors
	 * are logged and the frame is lost.
	 */
	private void sendTxFrame(MediaFrame mediaFrame) {

		try {
			txpacket.setData(mediaFrame.asRawBytes(), 0,
					mediaFrame.getTotalSize());
			if (sendToPeer && receivedFromPeer) {
				VoiceUdpSocket.INSTANCE.sendToPeer(txpacket);
			} else {
				VoiceUdpSocket.INSTANCE.send(txpacket);
			}
		} catch (IOException e) {
			Log.e(TAG, "Error when sending media frame...", e);
		}
	}

	String getServerHost() {
		return serverHost_;
	}

	int getServerPort() {
		return serverPort_;
	}

	int getSessionId() {
		return sessionId_;
	}

	/**
	 * Executed when playback of an incoming voice frame is requested. Checks
	 * for possible corner cases such as P2P mode change or duplicate audio
	 * packet behavior. Will silently drop or call the FdCodec.play* method as
	 * is deemed appropriate.
	 * 
	 * @param data
	 *            the incoming MediaFrame as a byte[].
	 * @param len
	 *            the overall length of the frame.
	 */
	public void handleIncomingVoiceFrame(byte[] data, int len) {
		// Rejects lengths larger than the copy buffer or than the payload actually present.
		if (data == null || len < 0 || len > incomingVoiceFrame.length
				|| len > data.length - MediaFrame.HEADER_SIZE) {
			Log.w(TAG, "Discarding voice packet with invalid length: " + len);
			return;
		}

		short seqNum = MediaFrame.getSeqNum(data);

		System.arraycopy(data, MediaFrame.HEADER_SIZE, incomingVoiceFrame, 0, len);

		// Frames dropped while the phone is in use or playback is muted are not recorded for
		// de-dupe.
		if (pstnCallInProgress || mutePlayback) {
			return;
		}
		
		// First check for de-dupe
		int localSeqNum = ((seqNum % dupePacketWindow) + dupePacketWindow)
				% dupePacketWindow;
		// Adding the window before the second modulo maps negative short sequence numbers into
		// range, e.g. -5 gives (-5 + 750) % 750 = 745. A match means the same number was stored in
		// that slot since it was last cleared or overwritten.
		if (dupeAudioPackets[localSeqNum] == seqNum) {
			// We saw recent duplicate...just ignore the packet..
			Log.d(TAG, "Duplicate audio packet seen..sequence number: "
					+ seqNum);
			duplicateAudioPacketCount += 1;
			return;
		} else {
			// Save the packet sequence number for future de-dupe work.
			dupeAudioPackets[localSeqNum] = seqNum;
			// Now play the packet if not in PSTN mode
			if (MediaFrame.isIlbcPacket(data)) {
				// An incoming iLBC frame switches this side's sending to iLBC as well.
				if (transmitEncoding == 1) {
					// Dynamic switch to iLBC encoding
					Log.d(TAG, "Changed transmit encoding from Opus To iLBC");
				}
				transmitEncoding = 0;
				fdCodec.playIlbcFrame(incomingVoiceFrame, seqNum);
			} else if (MediaFrame.isOpusPacket(data)) {
				fdCodec.playOpusFrame(incomingVoiceFrame, len, seqNum);
			} else {
				Log.d(TAG, "Unknown Voice Packet Received..");
			}
		}
	}

	public boolean isDialing() {
		// Dialing means a running outgoing call that has never had two active members.
		return isRunning() && !incomingCall_ && maxActiveCount < 2;
	}

	public boolean isRunning() {
		return shouldRun_;
	}

	@Override
	public void run() {
		Log.i(TAG, "Running recorder and player");

		playerExceptionString = "NoException";
		recorderExceptionString = "NoException";
		interfaceHopCount = 0;
		duplicateAudioPacketCount = 0;
		totalHbCount = 0;
		pstnCallInProgress = false;
		callEndReason = "Normal";
		possibleSilentCall = "No";

		fdCodec = AudioUtils.getCodecForPlatform();
		muteMicAudio = false;

		callStartTimestamp_ = System.currentTimeMillis();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		p2pOff(); // don't assume because we start with this not be in the off
					// position... some blowhard may have turned it on
					// previously

		try {
			// The server destination is set first because establishSocket() builds the socket from
			// the stored host and port; either failure plays the error chord and ends the session
			// before any thread starts.
			VoiceUdpSocket.INSTANCE.setServerDest(serverHost_, serverPort_);
			VoiceUdpSocket.INSTANCE.establishSocket();
		} catch (SocketException e) {
			Log.e(TAG, "Failed to create or configure UDP socket", e);
			TiklSounds.getInstance().chord();
			shouldRun_ = false;
			VoiceManager.INSTANCE.notifyCallError();
			return;
		} catch (UnknownHostException e) {
			Log.e(TAG, "Unresolvable media host. Should never happen", e);
			TiklSounds.getInstance().chord();
			shouldRun_ = false;
			VoiceManager.INSTANCE.notifyCallError();
			return;
		}

		MetricsManager.INSTANCE.startCall();
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		heartbeatService_ = new HeartbeatService(sessionId_);
		heartbeatService_.start();

		fdCodec.startFullDuplex();
		new PlayerThread().start();

		// record() returns only once shouldRun_ is false, whether through stop(), the player or
		// its own exception.
		while (shouldRun_) {
			record();
		}

		// Copy data before cleaning up the run state variable
		boolean peerToPeerMode = sendToPeer & receivedFromPeer;

		try {
			// The player's receive waits at most 100 ms, so this pause lets it leave its loop
			// before the codec and socket are shut down.
			Thread.sleep(200);
		} catch (Exception e) {
			Log.d(TAG, "Exception while sleeping..." + e);
		}

		fdCodec.stopFullDuplex();
		heartbeatService_.stop();

		// cleanup and final tasks here
		VoiceUdpSocket.INSTANCE.close();
		Log.i(TAG, "Finished recorder and player");

		Log.d(TAG, "Zenviro Call Ended with Voice Encoding: "
				+ transmitEncoding + " : P2P:" + (peerToPeerMode));
		
		// Reports the collected counts and end reasons after the socket is closed.
		MetricsManager.INSTANCE.endCall(incomingCall_, callParticipantCount, maxActiveCount,
				totalHbCount, callEndReason, possibleSilentCall,
				duplicateAudioPacketCount, transmitEncoding, peerToPeerMode,
				interfaceHopCount, playerExceptionString,
				recorderExceptionString, isChatroom);
		TiklSounds.getInstance().zenviroEndCallSound();
	}

	/**
	 * Set the stored in-call speakerMode to the specified value. Does not block
	 * on SessionTask.run() usage.
	 * 
	 * @param speakerOn
	 *            whether the speaker should be turned on.
	 */
	public void setSpeakerMode(final boolean speakerOn) {
		if (!shouldRun_) {
			return;
		}
		final Runnable speakerTask = new Runnable() {

			@Override
			public void run() {
				fdCodec.setSpeakerOn(speakerOn);

			}
		};
		// A new single-thread executor per call runs the codec change off the caller's thread, and
		// shutdown() lets that thread end after the task.
		ExecutorService inCallUpdater = Executors.newSingleThreadExecutor();
		inCallUpdater.execute(speakerTask);
		inCallUpdater.shutdown();
	}

	/**
	 * Only clears the flag; both loops exit at their next check and run() does the cleanup.
	 */
	void stop() {
		shouldRun_ = false;
	}
}
