/*
 * Reports the output sample rate that Android gives as native for the voice-call stream.
 */
package mobi.normerio.lib.audio;

import android.media.AudioTrack;
import android.media.AudioManager;

/**
 * The device's native output sample rate.
 */
public class ModelToSample {
	public static int getNativeSampleRate() {
		return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);
	}
}
