/*
 * Shared state and steps for the speech listeners. StartListener records the target .dat path, a
 * temporary .pcm path derived from it, and the sample rate. CompressFile then reads the whole .pcm
 * file, has SpeechCompress write the compressed audio to the .dat path, and deletes the .pcm file.
 * Unity is always told the outcome through "OnCompressFileFinish".
 */
package api.pwrd.sdk.speech;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class SpeechListenerBase {
	protected Context mContext;
	protected ISpeechCloud mSpeechCloud;
	protected String mDatFileName;
	protected String mPcmFileName; //for temp

	protected Integer mSampleRate;
	protected String  voiceResult    = null;

	protected AndroidSpeechManager speechManager = null;
	protected SpeechCompress mSpeechCompress;

	public SpeechListenerBase(AndroidSpeechManager mgr, SpeechCompress compress, ISpeechCloud cloud) {
        speechManager = mgr;
		mSpeechCloud = cloud;
		mSpeechCompress = compress;

        // Takes the activity from the manager, so the manager must have its activity set before
        // building a listener.
        mContext = speechManager.GetUnityPlayer();
    }

	public void CompressFile() {
		Log.i(AndroidSpeechManager.TAG, "StartCompressFile called!, pcm: " + mPcmFileName);
		boolean isSuccess = false;
        try {
            File file = new File(mPcmFileName);
            // The whole file is read into one buffer sized by its length.
            int  numOfBytes = (int) file.length();
            FileInputStream in =  new FileInputStream(mPcmFileName);
            byte[] audioBuffer  = new byte[numOfBytes];
            in.read(audioBuffer,0,numOfBytes);
            in.close();

            mSpeechCompress.WriteCompressedAudio(mSampleRate, audioBuffer, mDatFileName);
            // The temporary .pcm file is deleted only after compression returns without throwing.
            file.delete();

            isSuccess = true;
        } catch (FileNotFoundException e) {
            Log.i(AndroidSpeechManager.TAG, "CompressFile failed[FileNotFoundException] " + e.toString());
        } catch (IOException e) {
            Log.i(AndroidSpeechManager.TAG, "CompressFile failed[IOException] " + e.toString());
        } catch (Exception e) {
			Log.i(AndroidSpeechManager.TAG, "CompressFile failed[Exception] " + e.toString());
		}

		Log.i(AndroidSpeechManager.TAG, "CompressFile complete!");
		// Runs on success and failure alike, sending "1" or "0", so Unity always gets an answer.
		speechManager.CallUnity("OnCompressFileFinish", (isSuccess ? 1 : 0) + "");
	}

	public void StartListener(Integer sampleRate, String fileName) {
		Log.i(AndroidSpeechManager.TAG, "StartListener called! fileName is " + fileName);
		mDatFileName = fileName;
		// Every ".dat" in the path is replaced. Example: "voice/a.dat" becomes "voice/a.pcm".
		mPcmFileName = fileName.replace(".dat", ".pcm");
		voiceResult  = "";
		mSampleRate  = sampleRate;
	}

	public void StopListener() {
		Log.i(AndroidSpeechManager.TAG, "StopListener called! ");
	}
}
