/*
 * Adds Opus to the base class's iLBC path. Sending pulls two 20 ms recorded frames through the
 * base class's iLBC pull, keeps their echo-processed samples and encodes the 320 samples as one
 * Opus packet. It sends nothing when neither half is voice. Receiving decodes a packet and plays
 * the output in 160-sample pieces through the base class's playPcmFrame. One encoder and one
 * decoder hold Opus state across calls for the codec's life.
 */
package mobi.normerio.lib.audio;

import android.util.Log;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusSignal;

/**
 * The codec for current devices: the Java full-duplex codec (iLBC through IlbcCodec) that also sends
 * and plays Opus (Concentus), one Opus frame carrying 40 ms, two of the recorder's 20 ms frames.
 */
public class ExpCodec extends STFDCodec {
	private static final String TAG = "ExpCodec";
	private static final int SAMPLES_20MS = 160;
	private static final int OPUS_FRAME_SAMPLES = 2 * SAMPLES_20MS;

	private final OpusEncoder encoder;
	private final OpusDecoder decoder;
	private final byte[] ilbc = new byte[38];
	private final short[] recorded = new short[OPUS_FRAME_SAMPLES];
	private final short[] decoded = new short[6 * OPUS_FRAME_SAMPLES]; // 120 ms, Opus' longest frame

	public ExpCodec() {
		try {
			// Mono VOIP encoder at the base class's frequency, 16 kbit/s, tuned for voice; an
			// OpusException becomes an unchecked IllegalStateException, so construction fails
			// outright.
			encoder = new OpusEncoder(frequency, 1, OpusApplication.OPUS_APPLICATION_VOIP);
			encoder.setBitrate(16000);
			encoder.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);
			decoder = new OpusDecoder(frequency, 1);
		} catch (OpusException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int getRecordedOpusFrame(byte[] opusFrame) {
		boolean voice = false;
		for (int half = 0; half < 2; half++) {
			// Only the return value is used here; ilbc is scratch space, and any positive length
			// marks the 40 ms as containing voice.
			if (getRecordedIlbcFrame(ilbc) > 0) {
				voice = true;
			}
			// Copied after each pull, so the first 20 ms lands in recorded[0..159] and the second
			// in recorded[160..319].
			System.arraycopy(echoRemovedBuf, 0, recorded, half * SAMPLES_20MS, SAMPLES_20MS);
		}
		if (!voice) {
			return 0;
		}
		try {
			// The output is capped at the buffer length or 1275 bytes, the largest single Opus
			// frame; an encode error is logged and sends nothing.
			return encoder.encode(recorded, 0, OPUS_FRAME_SAMPLES, opusFrame, 0, Math.min(opusFrame.length, 1275));
		} catch (OpusException e) {
			Log.e(TAG, "Opus encode failed", e);
			return 0;
		}
	}

	@Override
	public void playOpusFrame(byte[] opusFrame, int frameSize, int seqNum) {
		try {
			int n = decoder.decode(opusFrame, 0, frameSize, decoded, 0, decoded.length, false);
			// Plays whole 160-sample pieces only: an output of 320 samples gives calls at offsets
			// 0 and 160, and a remainder under 160 is not played.
			for (int off = 0; off + SAMPLES_20MS <= n; off += SAMPLES_20MS) {
				playPcmFrame(decoded, off);
			}
		} catch (OpusException e) {
			Log.e(TAG, "Opus frame " + seqNum + " not decoded", e);
		}
	}

	@Override
	public boolean supportsOpus() {
		return true;
	}
}
