/*
 * Encodes and parses the fixed header of call datagrams. The package-private constructor writes
 * the header and a copy of the payload into one array, and the static helpers read type, session
 * id and sequence number straight from received bytes. MediaFrameFactory builds the frames and
 * supplies their sequence numbers.
 */
package mobi.normerio.lib.wire.data;

/**
 * One UDP datagram of a call: a 10-byte header (type, version, session id, sequence number,
 * payload length; big-endian) followed by the payload.
 */
public class MediaFrame {
	public static final int HEADER_SIZE = 10;
	public static final int VERSION = 1;

	public enum FrameType {
		DATA_AUDIO_ILBC(1), DATA_AUDIO_OPUS(2), SESSION_CONTROL(16), P2P_CONTROL(17);

		public final int code;

		FrameType(int code) {
			this.code = code;
		}
	}

	private final byte[] raw;

	/**
	 * The payload length is a short, so at most 32767 bytes fit, and offset plus len must lie
	 * within data.
	 */
	MediaFrame(FrameType type, int sessionId, short seqNum, byte[] data, int offset, short len) {
		raw = new byte[HEADER_SIZE + len];
		raw[0] = (byte) type.code;
		raw[1] = VERSION;
		// Session id 0x01020304 is written as the bytes 01 02 03 04, most significant first.
		raw[2] = (byte) (sessionId >> 24);
		raw[3] = (byte) (sessionId >> 16);
		raw[4] = (byte) (sessionId >> 8);
		raw[5] = (byte) sessionId;
		raw[6] = (byte) (seqNum >> 8);
		raw[7] = (byte) seqNum;
		raw[8] = (byte) (len >> 8);
		raw[9] = (byte) len;
		System.arraycopy(data, offset, raw, HEADER_SIZE, len);
	}

	public byte[] asRawBytes() {
		return raw;
	}

	public int getTotalSize() {
		return raw.length;
	}

	private static boolean isType(byte[] data, FrameType type) {
		// Masking reads the type byte as 0..255; null or too-short input never counts as any type.
		return data != null && data.length >= HEADER_SIZE && (data[0] & 0xff) == type.code;
	}

	public static boolean isIlbcPacket(byte[] data) {
		return isType(data, FrameType.DATA_AUDIO_ILBC);
	}

	public static boolean isOpusPacket(byte[] data) {
		return isType(data, FrameType.DATA_AUDIO_OPUS);
	}

	public static boolean isSessionControl(byte[] data) {
		return isType(data, FrameType.SESSION_CONTROL);
	}

	public static boolean isP2PControl(byte[] data) {
		return isType(data, FrameType.P2P_CONTROL);
	}

	/**
	 * There is no length check here: data must hold at least 6 bytes, which every array that
	 * passes an isX check does.
	 */
	public static int getSessionId(byte[] data) {
		return ((data[2] & 0xff) << 24) | ((data[3] & 0xff) << 16) | ((data[4] & 0xff) << 8) | (data[5] & 0xff);
	}

	public static short getSeqNum(byte[] data) {
		// Bytes FF FE give 0xFFFE, which the cast turns into -2.
		return (short) (((data[6] & 0xff) << 8) | (data[7] & 0xff));
	}
}
