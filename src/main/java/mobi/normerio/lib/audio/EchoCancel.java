/*
 * Only echoCancelOutgoingAudio does any work; open, setIncomingAudio, setSpeakerMode and close
 * accept their calls and change nothing.
 */
package mobi.normerio.lib.audio;

/**
 * Outgoing-audio gate of the call codec. No echo canceller is available in Java here: it passes
 * the mic audio through and tells voice (1) from silence (0) by the frame's energy.
 */
public class EchoCancel {
	/** Mean square sample value below which a frame counts as silence. */
	private static final double VOICE_THRESHOLD = 100.0 * 100.0;

	public void open(int mode, int reserved, int mobile) {
	}

	public void setIncomingAudio(short[] farEnd) {
	}

	public int echoCancelOutgoingAudio(short[] mic, short[] out, short delayMs, int flags) {
		double sum = 0;
		for (int i = 0; i < mic.length && i < out.length; i++) {
			out[i] = mic[i];
			sum += (double) mic[i] * mic[i];
		}
		// Mean square over mic.length: 160 samples of ±150 give 22500, voice (1), and ±50 give
		// 2500, silence (0). An empty mic yields 0 because of the max(1, …).
		return sum / Math.max(1, mic.length) >= VOICE_THRESHOLD ? 1 : 0;
	}

	public void setSpeakerMode(boolean speaker) {
	}

	public void close() {
	}
}
