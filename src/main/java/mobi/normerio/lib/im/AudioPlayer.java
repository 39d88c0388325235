/*
 * Plays one recorded voice file at a time through a static TiklAudioFilePlayer and records how
 * many progress steps the playback spans. play checks the path, stops any current player, starts a
 * new one and sets maxProgress from its duration. Every failure is reported to the handler, never
 * thrown. setPlayVolume clamps the value to 0..1 and passes it to TiklCodec.
 */
package mobi.normerio.lib.im;

import android.util.Log;

import com.zenviro.arcvoice.ArcAudioRecorderHandler;
import com.zenviro.arcvoice.ArcError;

import java.io.File;

import mobi.normerio.lib.audio.TiklCodec;

public class AudioPlayer {

	/**
	 * The one active player; replaced on each play and cleared by stopPlaying.
	 */
	private static TiklAudioFilePlayer tiklAudioFilePlayer = null;

	private static final String TAG = "AudioPlayer";

	private static final int PROGRESS_STEPS_PER_SECOND = 2;
	private static int maxProgress;

	private static final int MAX_RECORDING_TIME = 179;
	public static final int MIN_REC_TIME = 1;

	/**
	 * plays a voice recording
	 * @param filePath the audio file location
	 * @param audioPlayerHandler notified when playback fails
	 */
	public static void play(String filePath, ArcAudioRecorderHandler audioPlayerHandler) {


		if (filePath == null) {
			if (audioPlayerHandler != null) {
				audioPlayerHandler.onAudioPlaybackFailed(filePath, ArcError.INVALID_FILE);
			}
			return;
		}

		// do sanity check
		File file = null;
		try
		{
			// Creating a File does not touch the disk, so a missing file surfaces only when the
			// player opens it.
			file = new File (filePath);
		}
		catch (Exception err)
		{
			if (audioPlayerHandler != null) {
				audioPlayerHandler.onAudioPlaybackFailed(filePath, ArcError.INVALID_FILE);
			}
			return;
		}

		// stop existing player if any.
		stopPlaying();

		try {
			// Any earlier player has already been stopped, so two recordings never play at the
			// same time.
			tiklAudioFilePlayer = new TiklAudioFilePlayer(filePath);

			tiklAudioFilePlayer.startPlaying(audioPlayerHandler);

			// Duration in milliseconds cut to whole seconds, then 2 steps each, e.g. 4500 ms gives
			// 4 s and 8 steps.
			maxProgress = tiklAudioFilePlayer.getDuration() / 1000;

			Log.e(TAG, "Playing speex file... "+filePath);
			maxProgress = maxProgress * PROGRESS_STEPS_PER_SECOND;

			Log.e("maxProgress", String.valueOf(maxProgress));

		} catch (IllegalArgumentException e) {
			Log.w("AudioPlayer", "play failed:", e);
			if (audioPlayerHandler != null) {
				audioPlayerHandler.onAudioPlaybackFailed(filePath, ArcError.RECORDING_PLAYBACK_FAILURE);
			}
		} catch (IllegalStateException e) {
			Log.w("AudioPlayer", "play failed:", e);
			if (audioPlayerHandler != null) {
				audioPlayerHandler.onAudioPlaybackFailed(filePath, ArcError.RECORDING_PLAYBACK_FAILURE);
			}
		} catch (Exception e) {
			Log.w("AudioPlayer", "play failed:", e);
			if (audioPlayerHandler != null) {
				audioPlayerHandler.onAudioPlaybackFailed(filePath, ArcError.RECORDING_PLAYBACK_FAILURE);
			}
		}
	}


	public static void setPlayVolume(double playVolume) {

		// Out-of-range input is clamped, e.g. -0.2 becomes 0.0 and 1.5 becomes 1.0.
		if(playVolume < 0 ){
			TiklCodec.setPlayVolume(0.0);
		}
		else if(playVolume > 1)
		{
			TiklCodec.setPlayVolume(1.0);
		}
		else
		{
			TiklCodec.setPlayVolume(playVolume);
		}

	}

	/**
	 * stops current voice recording playing if any
	 */
	public static void stopPlaying() {

		if (tiklAudioFilePlayer != null) {
			tiklAudioFilePlayer.stopPlaying();
		}
		// Cleared even when already null, so the next play starts from a clean state.
		tiklAudioFilePlayer = null;
	}

}
