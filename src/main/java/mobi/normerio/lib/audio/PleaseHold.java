/*
 * Encodes one all-zero 160-sample PCM frame once, at construction, and hands out that encoded
 * frame whenever hold audio is needed.
 */
package mobi.normerio.lib.audio;

/**
 * The audio sent while the user is on a phone call: iLBC silence frames, as TiklSounds has no
 * "please hold" clip.
 */
public class PleaseHold {
	/**
	 * Holds one encoded frame. The getter returns this same array every time, so callers must not
	 * modify it.
	 */
	private final byte[] silence = new byte[38];

	public PleaseHold() {
		IlbcCodec.encodeFrame(new short[160], 0, silence, 160);
	}

	public byte[] getPleaseHold() {
		return silence;
	}
}
