/*
 * Records one voice message at a time to a file through a static TiklAudioFileRecorder, and
 * reports the live recording volume and the file's duration. startRecording refuses to start while
 * the recorder thread's keepRunning flag is set; otherwise it unmutes the microphone, requests
 * storage and starts a new recorder. stopRecording stops the recorder and drops both it and the
 * handler. All state is static and shared, so start and stop calls must alternate.
 */
package mobi.normerio.lib.im;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.zenviro.arcvoice.ArcAudioRecorderHandler;
import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.client.VoiceManager;

import java.io.File;

import mobi.normerio.lib.audio.TiklCodec;

public class AudioRecorder {

	private static TiklAudioFileRecorder tiklAudioFileRecorder = null;

	/**
	 * Set only after a successful start and cleared by stopRecording; a failed start leaves it
	 * unchanged.
	 */
	protected static boolean isRecording;

	private static final String TAG = "AudioRecorder";

	public static final int MAX_REC_TIME	= 30;	// Seconds
	public static final int MIN_REC_TIME	= 1;	// Seconds

	private static ArcAudioRecorderHandler audioRecorderHandler = null;

	public static double getCurrentRecordingVolume()
	{
		// Returns 0 when no recorder is active.
		if(tiklAudioFileRecorder != null)
		{
			return(tiklAudioFileRecorder.getRealTimeVolume());
		}
		else
		{
			return(0);
		}
	}


	private static int getFileDuration(File file)
	{
		int ret = 0;
		try
		{
			// 38 bytes per 20 ms speex frame
			if(file == null)
			{
				return(-1);
			}
			// Whole frames times 20 ms; integer division drops a partial frame, so a file of 100
			// frames gives 2000 ms. Any exception leaves 0.
			ret = (int) (20L * (file.length() / TiklCodec.ilbcFrameSizeBytes));
		}
		catch(Exception err)
		{

		}
		return(ret);
	}


	public static int getFileDurationSeconds(File file)
	{
		// Integer division, so a null file (-1) and anything under 1000 ms both give 0.
		return(getFileDuration(file)/1000);
	}


	public static void startRecording(String dir, String filename, ArcAudioRecorderHandler recorderHandler) {

		// A second start while a recorder thread runs is refused rather than leaking that thread.
		if (TiklAudioFileRecorder.keepRunning) {
			if (recorderHandler != null) recorderHandler.onAudioRecordingFailed(dir, ArcError.AUDIO_MESSAGE_ALREADY_RECORDING);
			return;
		}
		// Kept static so that stopRecording can clear it.
		audioRecorderHandler = recorderHandler;

		// Making sure mic is not muted
		AudioManager audioManager =(AudioManager) VoiceManager.INSTANCE.appLevelContext.getSystemService(Context.AUDIO_SERVICE);
		// Needs VoiceManager's app-level Context to be set before recording starts.
		audioManager.setMicrophoneMute(false);

		Log.d( TAG, "startRecording requestStorage" );

		// request storage space
		UrlManager.INSTANCE.requestStorage(2);

		try {
			tiklAudioFileRecorder = new TiklAudioFileRecorder(dir, filename, audioRecorderHandler);
			tiklAudioFileRecorder.startRecording();

			Log.v(TAG, "Speex Recording To File Started...");

			isRecording = true;

		} catch (Exception err) {
			Log.v(TAG, "Exception while recording.. " + err);

			if (audioRecorderHandler != null)
			{
				// Any failure to create or start is reported as INVALID_FILE with dir as the path;
				// isRecording keeps its old value.
				audioRecorderHandler.onAudioRecordingFailed(dir, ArcError.INVALID_FILE);
			}
		}
	}

	public static void stopRecording() {
		// Cleared first, so the flag is false even when no recorder exists.
		isRecording = false;

		if (tiklAudioFileRecorder != null) {
			tiklAudioFileRecorder.stopRecording();
		}

		Log.v(TAG, "Speex Recorder Stopped...");
		tiklAudioFileRecorder = null;
		audioRecorderHandler = null;
	}
}
