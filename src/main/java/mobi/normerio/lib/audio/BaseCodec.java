/*
 * Abstract call codec. startFullDuplex and stopFullDuplex bracket recording and playback. The
 * getRecorded methods pull encoded frames to send, and the play methods take received frames with
 * their sequence numbers. ExpCodec answers true to supportsOpus.
 */
package mobi.normerio.lib.audio;

/**
 * A full-duplex call codec: records and encodes outgoing frames, decodes and plays incoming ones.
 */
public abstract class BaseCodec {
	/** Copies the next recorded iLBC frame into the buffer; returns its length, 0 for nothing to send. */
	public abstract int getRecordedIlbcFrame(byte[] ilbcFrame);

	/** Copies the next recorded Opus frame into the buffer; returns its length, 0 for nothing to send. */
	public abstract int getRecordedOpusFrame(byte[] opusFrame);

	public abstract void playIlbcFrame(byte[] buffer, int seqNum);

	public abstract void playOpusFrame(byte[] opusFrame, int frameSize, int seqNum);

	public abstract boolean supportsOpus();

	public abstract void startFullDuplex();

	public abstract void stopFullDuplex();

	public abstract void setSpeakerOn(boolean speaker);
}
