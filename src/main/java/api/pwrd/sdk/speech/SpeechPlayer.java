/*
 * Plays voice files through a VoiceManage instance and reports automatic stops to Unity. The
 * playback callback is registered once in the constructor. StartPlay opens the file and starts it,
 * calling Stop and logging an error when either step returns false.
 */
package api.pwrd.sdk.speech;

import com.fenbevo.voiceengine.PlayEventCallBack;
import com.fenbevo.voiceengine.VoiceManage;

public class SpeechPlayer {
	private VoiceManage mFenbeVoManager = new VoiceManage();
	private AndroidSpeechManager mSpeechManager;

	private class VoicePlayEvent implements PlayEventCallBack {
		@Override
        public void PlayingIsAutoStop() {
            // Delegates to the enclosing player, which logs and sends
            // "PlatformCalledPlayAudioAutoStop" to Unity.
            SpeechPlayer.this.OnVoicePlayAutoStop();
        }
	}

	public SpeechPlayer(AndroidSpeechManager manager) {
		mSpeechManager = manager;
		mFenbeVoManager.SetPlayEventCallBack(new VoicePlayEvent());
	}

	private void OnVoicePlayAutoStop() {
		mSpeechManager.Log("OnVoicePlayAutoStop");
		mSpeechManager.CallUnity("PlatformCalledPlayAudioAutoStop");
    }

	public void StartPlay(String playFilePathName) {
		mSpeechManager.Log("StartPlay： fileName = " + playFilePathName);

        // The file is opened with false as the first argument. On failure the player is stopped
        // and an error is logged.
        if (!mFenbeVoManager.Open(false, playFilePathName)) {
            mFenbeVoManager.Stop();
            AndroidSpeechManager.LogError(" play voice failed mFenbeVoManager.Open(false, fileName) is false. fileName is " + playFilePathName);
        }

        // Stop is also called when Start fails, before logging.
        if (!mFenbeVoManager.Start()) {
            mFenbeVoManager.Stop();
            AndroidSpeechManager.LogError(" play voice failed mFenbeVoManager.Start() is false. fileName is " + playFilePathName);
        }
	}

	public void StopPlay() {
		mSpeechManager.Log("StopPlay called!");
		mFenbeVoManager.Stop();
	}
}
