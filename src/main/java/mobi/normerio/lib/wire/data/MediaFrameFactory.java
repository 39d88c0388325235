/*
 * Stamps every frame with the session id and the next sequence number; one counter serves all
 * frame types.
 */
package mobi.normerio.lib.wire.data;

import java.util.Random;

/**
 * Builds the frames one sender sends in one session, numbering them from a random start so that
 * two senders' numbers rarely collide.
 */
public class MediaFrameFactory {
	private final int sessionId;
	private short seqNum = (short) new Random().nextInt();

	public MediaFrameFactory(int sessionId) {
		this.sessionId = sessionId;
	}

	public synchronized MediaFrame constructMediaFrame(MediaFrame.FrameType type, byte[] data, int offset, short len) {
		// The lock gives each caller its own number; after 32767 the short wraps to -32768.
		return new MediaFrame(type, sessionId, seqNum++, data, offset, len);
	}
}
