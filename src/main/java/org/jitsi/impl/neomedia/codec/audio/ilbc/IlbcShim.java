/*
 * Converts between short samples and the little-endian byte buffer that the libjitsi encoder and
 * decoder use, through one reused buffer.
 */
package org.jitsi.impl.neomedia.codec.audio.ilbc;

/**
 * Opens libjitsi's pure-Java iLBC (package-private classes) to IlbcCodec: 20 ms mode, 160 samples
 * of 8 kHz PCM to 38 bytes and back.
 */
public class IlbcShim {
	private final ilbc_encoder encoder = new ilbc_encoder(20);
	private final ilbc_decoder decoder = new ilbc_decoder(20, 1);
	/**
	 * 320 bytes hold 160 samples; encode and decode share this buffer, so one instance must not
	 * run both at the same time.
	 */
	private final byte[] pcmBytes = new byte[320];

	/** Encodes 160 samples from pcm[offset] into out; returns the byte count (38). */
	public int encode(short[] pcm, int offset, byte[] out) {
		for (int i = 0; i < 160; i++) {
			short s = pcm[offset + i];
			// Each sample is stored low byte first.
			pcmBytes[2 * i] = (byte) s;
			pcmBytes[2 * i + 1] = (byte) (s >> 8);
		}
		return encoder.encode(out, 0, pcmBytes, 0);
	}

	/** Decodes one frame into out (160 samples); a null or short frame is concealed. */
	public int decode(byte[] in, short[] out) {
		boolean lost = in == null || in.length < 38;
		// A lost frame is decoded from 38 zero bytes with mode 0, which asks the decoder to fill
		// the gap.
		int n = decoder.decode(pcmBytes, 0, lost ? new byte[38] : in, 0, (short) (lost ? 0 : 1));
		for (int i = 0; i < n; i++) {
			// The low byte is masked so it stays unsigned; the high byte keeps its sign.
			out[i] = (short) ((pcmBytes[2 * i] & 0xff) | (pcmBytes[2 * i + 1] << 8));
		}
		return n;
	}
}
