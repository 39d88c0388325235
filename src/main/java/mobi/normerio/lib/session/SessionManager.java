/*
 * Runs one voice call session at a time for the whole process through a single enum instance.
 * startSession saves the device's audio mode, ringer mode and speakerphone state, switches to
 * communication mode with the speaker on, takes audio focus, and runs a SessionTask on a new
 * single-thread executor. stopSession tears down only the active session id: it stops the task,
 * waits briefly for its thread, tells VoiceManager how the call ended and restores the saved audio
 * state. Mute and speaker controls change AudioManager and copy the resulting flags into
 * SessionTask. setAudioManager must be called before startSession, which uses the manager without
 * a null check.
 */
package mobi.normerio.lib.session;

import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.zenviro.arcvoice.client.VoiceManager;
import com.zenviro.arcvoice.utils.MetricsManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import mobi.normerio.lib.audio.AudioFocuser;
import mobi.normerio.lib.audio.BluetoothHeadsetManager;
import mobi.normerio.lib.audio.HeadsetControlReceiver;
import mobi.normerio.lib.audio.TiklSounds;
import mobi.tikl.wire.control.TiklMessages;

public enum SessionManager {
	INSTANCE;

	private static final String TAG = "SessionManager";
	/**
	 * Marks that no session is active; a session started with id -1 would therefore look idle to
	 * stopSession.
	 */
	private static final int NO_SESSION = -1;

	/**
	 * Volatile so that a manager set on one thread is seen by calls made on other threads.
	 */
	private volatile AudioManager audioManager_;
	private boolean allowSession_;
	private ExecutorService executor_;
	private SessionTask task_;

	private String storedSessionHost;
	private int storedSessionId;
	private int storedSessionPort;

	/**
	 * The single pre-call snapshot; startSession rejects a second session before saving, so the
	 * snapshot from the first call is never overwritten.
	 */
	private boolean originalSpeakerSetting;
	private volatile int preCallMediaVolume;
	private int originalAudioMode;
	private int originalRingerMode;

	private String reason_;
	private boolean isReasonSet_;

	private int currentActiveSessionId_ = NO_SESSION;
	private volatile boolean inComingCall = false;
	private boolean isChatroom = false;

	/**
	 * HONEYCOMB (API 11) and later use the music stream, older releases the ring stream;
	 * startSession uses the result to request audio focus.
	 */
	public static int getStreamType() {
		if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
			return AudioManager.STREAM_MUSIC;
		}
		else {
			return AudioManager.STREAM_RING;
		}
	}

	private SessionManager() {
		audioManager_ = null;
		allowSession_ = false;

		reason_ = null;
		isReasonSet_ = false;
	}

	/**
	 * Sets MODE_NORMAL first, so communication mode is always entered from normal mode, whatever
	 * mode was active before.
	 */
	private void initSpeaker() {
		if (audioManager_ != null) {
			audioManager_.setMode(AudioManager.MODE_NORMAL);
			audioManager_.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}
	}

	/**
	 * Needs a non-null audioManager_ and a prior saveOriginalAudioSettings; otherwise it writes
	 * the fields' default values.
	 */
	private void restoreOriginalAudioSettings() {
		audioManager_.setSpeakerphoneOn(this.originalSpeakerSetting);
		audioManager_.setMode(this.originalAudioMode);
		audioManager_.setRingerMode(this.originalRingerMode);
	}

	private void saveOriginalAudioSettings() {
		this.originalAudioMode = audioManager_.getMode();
		this.originalRingerMode = audioManager_.getRingerMode();
		this.originalSpeakerSetting = audioManager_.isSpeakerphoneOn();

		this.preCallMediaVolume = audioManager_.getStreamVolume(AudioManager.STREAM_MUSIC);
		audioManager_.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Reads the speaker state back after the change and passes that actual state to the running
	 * task.
	 */
	private void turnSpeakerOff() {
		if (audioManager_ != null) {
			audioManager_.setSpeakerphoneOn(false);
			setAudioVolume();
			boolean speakerState = audioManager_.isSpeakerphoneOn();
			Log.d(TAG, "speakerState Off?: " + speakerState);
			if (task_ != null) {
				task_.setSpeakerMode(speakerState);
			}

		}
	}

	private void turnSpeakerOn() {
		if (audioManager_ != null) {
			audioManager_.setSpeakerphoneOn(true);
			MetricsManager.INSTANCE.trackSpeakerOn();
			setAudioVolume();
			boolean speakerState = audioManager_.isSpeakerphoneOn();
			if (task_ != null) {
				task_.setSpeakerMode(speakerState);
			}
		}
	}

	/**
	 * Records the disconnect together with the incoming flag and stops any playing sound;
	 * stopSession then tears down the session, or only reports the end if no task is running.
	 */
	public synchronized void callDisconnected() {
			MetricsManager.INSTANCE.callDisconnected(inComingCall);
			Log.v(TAG, "Call Disconnected No Hb or Packet");
			TiklSounds.getInstance().stopSound();
			stopSession();
	}

	public boolean getAllowSession() {
		return allowSession_;
	}

	public AudioManager getAudioManager() {
		return audioManager_;
	}

	public int getCurrentActiveSessionId() {
		return currentActiveSessionId_;
	}

	public boolean isDialing() {
		// Only outgoing calls can be dialing. task_ is read once: stopSession clears it on another thread.
		SessionTask task = task_;
		return task != null && task.isRunning() && !inComingCall && task.isDialing();
	}

	public boolean isInSession() {
		SessionTask task = task_;
		return task != null && task.isRunning();
	}

	public boolean isIncomingCall() {
		return inComingCall;
	}

	public boolean isMicMute() {
		return (audioManager_ == null ? false : audioManager_.isMicrophoneMute());
	}

	/**
	 * Reports the shared SessionTask flag, but only once an audio manager has been set.
	 */
	public boolean isPlaybackMuted() {
		return (audioManager_ == null ? false : SessionTask.mutePlayback);
	}

	public boolean isSpeakerOn() {
		return (audioManager_ == null ? false : audioManager_.isSpeakerphoneOn());
	}

	public void mutePlayback() {
		if (audioManager_ != null) {

			SessionTask.mutePlayback = true;
		}
	}

	/**
	 * Passes noAnswer=true so VoiceManager gets a no-answer notice (group or user) instead of
	 * call-ended.
	 */
	public void nobodyHomeEndCall() {
		if (isInSession()) {
			stopSession(currentActiveSessionId_, true);
		}
	}

	public synchronized void onCallMembersUpdated(List<TiklMessages.SessionMemberState> memberList,
			TiklMessages.GlobalizedNumberList myNumbers) {
		Log.d(TAG, "onCallMembersUpdated");
		VoiceManager.INSTANCE.updateCurrentCallMembers(memberList, myNumbers);
	}

	public void setAllowSession(boolean allowSession) {
		allowSession_ = allowSession;
	}

	public void setAudioManager(AudioManager audioManager) {
		audioManager_ = audioManager;
	}

	/**
	 * Writes the current music volume back unchanged; the speaker toggles call it after switching
	 * the audio route.
	 */
	public void setAudioVolume() {
		if (audioManager_ != null) {
			int currentVolume = audioManager_.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager_.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0); // No flags, so no volume UI is shown
		}
	}

	public void setMicMuted() {
		if (audioManager_ != null) {
			audioManager_.setMicrophoneMute(true);
			SessionTask.muteMicAudio = true;
		}
	}

	public void setMicUnmuted() {
		if (audioManager_ != null) {
			audioManager_.setMicrophoneMute(false);
			SessionTask.muteMicAudio = false;
		}
	}

	public void setSpeaker(boolean enable) {
		if (audioManager_ != null) {
			if (enable == true) {
				turnSpeakerOn();
			}
			else {
				turnSpeakerOff();
			}
		}
	}

	public void setSpeakerOn() {
		turnSpeakerOn();
	}

	public void startSession(int sessionId, String host, int port, boolean incoming, boolean isGroup) {
		isChatroom = isGroup;
		// Any running task blocks a new session; the active session keeps going and only a warning
		// is logged.
		if (isInSession()) {
			Log.w(TAG,
					"in session " + currentActiveSessionId_ + ", rejecting session " + sessionId);
		}
		else {
			// Saved before any audio change, so that stopSession can return the device to its
			// pre-call state.
			saveOriginalAudioSettings();
			inComingCall = incoming;

			if (!inComingCall) TiklSounds.getInstance().zenviroOutgoingSound();

			currentActiveSessionId_ = sessionId;
			initSpeaker();
			turnSpeakerOn();
			AudioFocuser.requestAudioFocus(audioManager_, getStreamType());
			audioManager_.setMicrophoneMute(false);
			// Each session gets its own executor; stopSession shuts it down and drops the task
			// reference.
			task_ = new SessionTask(sessionId, host, port, inComingCall, isGroup);
			executor_ = Executors.newSingleThreadExecutor();
			executor_.execute(task_);

			if (!incoming) {
				VoiceManager.INSTANCE.notifyCallDialing();
			}
			else {
				VoiceManager.INSTANCE.notifyCallStarted();
			}
			Log.d(TAG, "started session " + currentActiveSessionId_ + " at " + host + ":" + port);
			BluetoothHeadsetManager.listenForDevices(audioManager_);
		}
	}

	/**
	 * With no running task it still reports call-ended, for example when the call never got a
	 * running task.
	 */
	public void stopSession() {
		if (isInSession()) {
			stopSession(currentActiveSessionId_, false);
		}
		else {
			VoiceManager.INSTANCE.notifyCallEnded();
		}
	}

	/**
	 * Tears down only when stopSessionId matches the active id: with session 42 active, a stop for
	 * 41 is logged and ignored.
	 */
	public void stopSession(int stopSessionId, boolean noAnswer) {

		Log.v(TAG, "Attempting to stop session: " + stopSessionId);
		if (currentActiveSessionId_ == NO_SESSION) {
			Log.d(TAG, "No session to stop");
		}
		else if (currentActiveSessionId_ != stopSessionId) {
			Log.d(TAG, "Ignored EndSession for sessionId " + stopSessionId + " while in session "
					+ currentActiveSessionId_);
		}
		else {
			BluetoothHeadsetManager.stopListening(audioManager_);
			AudioFocuser.abandonAudioFocus();
			HeadsetControlReceiver.unregisterMediaButtons(audioManager_);
			// Cleared before the task is stopped, so a repeated stop for the same id takes the "No
			// session to stop" branch.
			currentActiveSessionId_ = NO_SESSION;

			if (task_ != null) {
				task_.stop();
				executor_.shutdown();
				try {
					// Waits at most two seconds; teardown continues whether or not the task thread
					// has finished.
					executor_.awaitTermination(2, TimeUnit.SECONDS);
				}
				catch (InterruptedException e) {
					Log.e(TAG, "playbackExecutor_ did not terminate normally");
				}
			}
			else {
				Log.e(TAG, "Warning...stop Session called on a NULL Task !!!!");
			}
			task_ = null;
			Log.d(TAG, "End the call!");
			if (noAnswer) {
				if (isChatroom) {
					VoiceManager.INSTANCE.notifyGroupCallNoAnswer();
				}
				else {
					VoiceManager.INSTANCE.notifyUserNoAnswer();
				}
			}
			else {
				VoiceManager.INSTANCE.notifyCallEnded();
			}
			// Speaker off, then normal mode, then the saved snapshot, so the snapshot's mode,
			// ringer and speaker values are what remain.
			turnSpeakerOff();
			audioManager_.setMode(AudioManager.MODE_NORMAL);
			audioManager_.setMicrophoneMute(false);
			restoreOriginalAudioSettings();
		}

	}

	/**
	 * Returns the mute state read back from the device, or false when no audio manager is set.
	 */
	public boolean toggleMute() {
		boolean muted = false;
		if (audioManager_ != null) {
			if (audioManager_.isMicrophoneMute()) {
				audioManager_.setMicrophoneMute(false);
				SessionTask.muteMicAudio = false;
			}
			else {
				audioManager_.setMicrophoneMute(true);
				SessionTask.muteMicAudio = true;
			}
			muted = audioManager_.isMicrophoneMute();
		}
		return muted;
	}

	/**
	 * Returns the speaker state read back after toggling, so the caller sees what the device
	 * reports.
	 */
	public boolean toggleSpeaker() {
		if (audioManager_ == null) {
			return false;
		}

		if (audioManager_.isSpeakerphoneOn()) {
			turnSpeakerOff();
		}
		else {
			turnSpeakerOn();
		}

		return audioManager_.isSpeakerphoneOn();
	}

	public void unmutePlayback() {
		if (audioManager_ != null) {
			SessionTask.mutePlayback = false;
		}
	}
}
