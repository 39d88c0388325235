/*
 * Builds the P2PControl link-check datagram that the members send each other, framed as
 * P2P_CONTROL for the session SessionManager reports as current.
 */
package mobi.normerio.lib.session;

import java.net.DatagramPacket;

import mobi.normerio.lib.wire.data.MediaFrame;
import mobi.normerio.lib.wire.data.MediaFrameFactory;
import mobi.tikl.wire.control.TiklMessages;

/**
 * Datagrams exchanged directly between the two members of a call.
 */
public class PeerMessages {

	/**
	 * A link check (P2PControl type 1) of the current session; p2pvalue 1 tells the peer its own
	 * checks arrive. The caller sets the peer's address.
	 */
	public static DatagramPacket buildPeerLinkCheckMessage(boolean receivedFromPeer) {
		// Type and value are plain integers in the protobuf; only 0 or 1 is ever sent as the
		// value.
		byte[] payload = TiklMessages.P2PControl.newBuilder().setType(1).setP2Pvalue(receivedFromPeer ? 1 : 0)
				.build().toByteArray();
		// A new factory on each call starts every message's sequence number at a fresh random
		// value.
		MediaFrame frame = new MediaFrameFactory(SessionManager.INSTANCE.getCurrentActiveSessionId())
				.constructMediaFrame(MediaFrame.FrameType.P2P_CONTROL, payload, 0, (short) payload.length);
		return new DatagramPacket(frame.asRawBytes(), frame.getTotalSize());
	}
}
