/*
 * Both methods are synchronized on the listener, so a start and a stop never interleave.
 * StartListener opens mPcmFileName and starts a VoiceInput whose capture callback appends every
 * chunk to that file. StopListener stops the input, closes the file and compresses it, then clears
 * the name so that a second stop does nothing more.
 */
package api.pwrd.sdk.speech.oversea;

import android.util.Log;

import com.fenbevo.voiceengine.VoiceCallBack;
import com.fenbevo.voiceengine.VoiceInput;

import java.io.FileOutputStream;
import java.io.IOException;

import api.pwrd.sdk.speech.AndroidSpeechManager;
import api.pwrd.sdk.speech.ISpeechCloud;
import api.pwrd.sdk.speech.ISpeechListener;
import api.pwrd.sdk.speech.SpeechCompress;
import api.pwrd.sdk.speech.SpeechListenerBase;

/**
 * Records mono 16-bit PCM from the microphone to the .pcm name, and on StopListener compresses it
 * into the .dat (CompressFile, which reports OnCompressFileFinish).
 */
public class SpeechListener extends SpeechListenerBase implements ISpeechListener {
	private VoiceInput mInput = null;
	private FileOutputStream mPcmOut = null;

	public SpeechListener(AndroidSpeechManager mgr, SpeechCompress compress, ISpeechCloud cloud) {
		super(mgr, compress, cloud);
	}

	@Override
	public synchronized void StartListener(Integer sampleRate, String fileName) {
		// Starting while a recording is running first stops that recording, and so compresses it.
		if (mInput != null)
			StopListener();
		super.StartListener(sampleRate, fileName);
		try {
			mPcmOut = new FileOutputStream(mPcmFileName);
		} catch (IOException e) {
			Log.i(AndroidSpeechManager.TAG, "StartListener: cannot create " + mPcmFileName + " " + e);
			return;
		}
		mInput = new VoiceInput(sampleRate, new VoiceCallBack() {
			@Override
			public void OnPlayingIsDone() {
			}

			@Override
			public void OnCaptureData(byte[] databuffer) {
				try {
					mPcmOut.write(databuffer);
				} catch (IOException e) {
					Log.i(AndroidSpeechManager.TAG, "StartListener: cannot write " + mPcmFileName + " " + e);
				}
			}
		});
		// A failed start is only logged; mInput stays set, so a later StopListener still runs the
		// full stop.
		if (!mInput.Start())
			AndroidSpeechManager.LogError("StartListener: the microphone did not start");
	}

	@Override
	public synchronized void StopListener() {
		super.StopListener();
		// The input is stopped before the stream closes, and the stream closes before CompressFile
		// reads the recording.
		if (mInput != null)
			mInput.Stop();
		mInput = null;
		try {
			if (mPcmOut != null)
				mPcmOut.close();
		} catch (IOException e) {
			Log.i(AndroidSpeechManager.TAG, "StopListener: " + e);
		}
		mPcmOut = null;
		if (mPcmFileName != null)
			CompressFile();
		mPcmFileName = null;
	}
}
