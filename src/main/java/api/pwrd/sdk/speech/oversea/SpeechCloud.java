/*
 * Implements ISpeechCloud on the voice chat SDK's singletons. InitArc must run first, with
 * MainActivity.currentActivity set and the platform user known, because it registers mFileEvents,
 * the only path by which transfer results reach the engine. Upload and download just hand the path
 * to AsyncMessageManager and return at once. The result comes later through one of the four
 * handler methods.
 */
package api.pwrd.sdk.speech.oversea;

import android.util.Log;

import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.ArcFileEventHandler;
import com.zenviro.arcvoice.ArcRegion;
import com.zenviro.arcvoice.client.AsyncMessageManager;
import com.zenviro.arcvoice.client.VoiceManager;

import api.pwrd.core.main.MainActivity;
import api.pwrd.core.unity.UnityMessenger;
import api.pwrd.sdk.speech.AndroidSpeechManager;
import api.pwrd.sdk.speech.ISpeechCloud;

/**
 * Voice messages through the voice chat SDK: InitArc signs the game's logged-in user in, then
 * files go up and down through AsyncMessageManager. Each outcome reaches SpeechEngineCallback:
 * OnUploadVoiceFileFinish "1|url" or "0|filePath", OnDownloadVoiceFileFinish "1|filePath" or
 * "0|filePath".
 */
public class SpeechCloud implements ISpeechCloud {
	private static final String CALLBACK = "SpeechEngineCallback";

	/**
	 * One handler for the object's whole lifetime; each callback turns one SDK outcome into one
	 * engine message.
	 */
	private final ArcFileEventHandler mFileEvents = new ArcFileEventHandler() {
		@Override
		public void onAudioFileDownloadFailure(String url, String filePath, ArcError error, Exception exception) {
			Log.i(AndroidSpeechManager.TAG, "download failed: " + url + " " + error);
			UnityMessenger.SendMessageToGameObject(CALLBACK, "OnDownloadVoiceFileFinish", "0|" + filePath);
		}

		@Override
		public void onAudioFileDownloadSuccess(String url, String filePath) {
			UnityMessenger.SendMessageToGameObject(CALLBACK, "OnDownloadVoiceFileFinish", "1|" + filePath);
		}

		@Override
		public void onAudioFileUploadFailure(String filePath, ArcError error) {
			Log.i(AndroidSpeechManager.TAG, "upload failed: " + filePath + " " + error);
			UnityMessenger.SendMessageToGameObject(CALLBACK, "OnUploadVoiceFileFinish", "0|" + filePath);
		}

		@Override
		public void onAudioFileUploadSuccess(String filePath, String url) {
			// The url passed here is the fileId that DownloadVoiceFile expects back.
			UnityMessenger.SendMessageToGameObject(CALLBACK, "OnUploadVoiceFileFinish", "1|" + url);
		}
	};

	@Override
	public void InitArc(String arcAppkey, String arcSecretkey) {
		// The cast fails unless the current activity is a MainActivity, DevelopActivity included.
		MainActivity activity = (MainActivity) MainActivity.currentActivity;
		String userId = activity.getPlatformManager().GetUserId();
		VoiceManager.INSTANCE.init(activity, arcAppkey, arcSecretkey, ArcRegion.LOCAL, userId, null, null);
		// The message manager gets the app's cache directory path together with the handler.
		AsyncMessageManager.INSTANCE.init(activity.getCacheDir().getPath(), mFileEvents, null);
	}

	@Override
	public void UploadVoiceFile(String filePath) {
		AsyncMessageManager.INSTANCE.uploadVoiceFile(filePath);
	}

	@Override
	public void DownloadVoiceFile(String fileId, String filePath) {
		// fileId is the url the upload reported.
		AsyncMessageManager.INSTANCE.downloadVoiceFile(fileId, filePath);
	}
}
