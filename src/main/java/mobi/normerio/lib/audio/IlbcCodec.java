/*
 * Static iLBC frame encode and decode over one shared IlbcShim. Both methods are synchronized on
 * the class, so concurrent callers take turns.
 */
package mobi.normerio.lib.audio;

import org.jitsi.impl.neomedia.codec.audio.ilbc.IlbcShim;

/**
 * iLBC 20 ms codec: 160 samples of 8 kHz PCM to a 38-byte frame and back (libjitsi's pure-Java
 * iLBC). One shared encoder and decoder, as the callers use it statically.
 */
public class IlbcCodec {
	private static final IlbcShim shim = new IlbcShim();

	public static synchronized int encodeFrame(short[] pcm, int offset, byte[] out, int nSamples) {
		return shim.encode(pcm, offset, out);
	}

	public static synchronized int decodeFrame(byte[] in, short[] out, int inLen) {
		// Input under 38 bytes is passed to the shim as null instead of the buffer.
		return shim.decode(inLen >= 38 ? in : null, out);
	}
}
