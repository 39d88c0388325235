/*
 * Entry point Unity calls for voice messages. It builds one compressor and one player, then picks
 * a cloud and listener pair by SDK type. Recording, compression, upload, download and playback
 * calls are forwarded to those helpers, and results go back to the Unity object
 * "SpeechEngineCallback".
 */
package api.pwrd.sdk.speech;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import api.pwrd.core.unity.UnityMessenger;
import api.pwrd.sdk.speech.oversea.SpeechCloud;
import api.pwrd.sdk.speech.oversea.SpeechListener;

public class AndroidSpeechManager {
	/**
	 * Must be set before the listener is built, because SpeechListenerBase reads it through
	 * GetUnityPlayer in its constructor.
	 */
	private Activity mMainUnityActivity = null;

	private int sdkType;
	private SpeechPlayer mPlayer;
	private SpeechCompress mCompress;
	private ISpeechCloud mCloud;
	private ISpeechListener mListener;

	public static final String TAG = "com.freejoy.ff.speech";
	public static final String ERROR_TAG = "com.freejoy.ff.voiceengine error";

	public AndroidSpeechManager(Activity mainActivity, int type) {
        mMainUnityActivity = mainActivity;
		sdkType = type;
        // The compressor is created before initArc because each listener takes it as a constructor
        // argument.
        mCompress   = new SpeechCompress(this);
    	mPlayer     = new SpeechPlayer(this);

    	initArc();
    }

	/**
	 * The lint check is suppressed because ERROR_TAG is longer than the length Android's log-tag
	 * check allows.
	 */
	@SuppressLint("LongLogTag")
	public static void LogError(String msg) {
        Log.e(ERROR_TAG, msg);
    }

	private void initArc() {
		// Types above 5 use the imported oversea classes, 5 uses the taiwan package and the rest
		// use domestic. Example: 8 selects oversea.
		if (sdkType > 5) {
			mCloud = new SpeechCloud();
	    	mListener = new SpeechListener(this, mCompress, mCloud);
		} else if (sdkType == 5) {
			mCloud = new api.pwrd.sdk.speech.taiwan.SpeechCloud(this);
	    	mListener = new api.pwrd.sdk.speech.taiwan.SpeechListener(this, mCompress, mCloud);
		} else {
			mCloud = new api.pwrd.sdk.speech.domestic.SpeechCloud(this);
	    	mListener = new api.pwrd.sdk.speech.domestic.SpeechListener(this, mCompress, mCloud);
		}
	}

	// PUBLIC METHOD FOR UNITY CALLING
	public void CallUnity(String method) {
        // Sends an empty data string.
        CallUnity(method, "");
    }

	public void CallUnity(String method, String data) {
        UnityMessenger.SendMessageToGameObject("SpeechEngineCallback", method, data);
    }

	// PUBLIC METHOD FOR UNITY CALLING
	public void DownloadVoiceFile(String fileId, String filePath) {
		mCloud.DownloadVoiceFile(fileId, filePath);
	}

	public Activity GetUnityPlayer() {
        return mMainUnityActivity;
    }

	/**
	 * Distinct from the private initArc: this only passes keys to the cloud already chosen by
	 * initArc.
	 */
	public void InitArc(String arcAppkey, String arcSecretkey) {
    	mCloud.InitArc(arcAppkey, arcSecretkey);
    }

	public void Log(String msg) {
    	Log.i(TAG, msg);
    }

    public void StartListener(String fileName) {
    	// Always starts recording with 8000 as the sample rate argument.
    	mListener.StartListener(8000, fileName);
    }

    public void StartPlay(String filePath) {
    	Log("Manager.StartPlay: start play audio");
    	mPlayer.StartPlay(filePath);
    }

    public void StopListener() {
    	mListener.StopListener();
    }

    public void StopPlay() {
    	mPlayer.StopPlay();
    }

    // PUBLIC METHOD FOR UNITY CALLING
    public void UploadVoiceFile(String filePath) {
    	mCloud.UploadVoiceFile(filePath);
    }
}
