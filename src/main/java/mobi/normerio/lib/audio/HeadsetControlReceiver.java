/*
 * Maps headset buttons to call controls. The hook button toggles mute through SessionManager, and
 * play/pause toggles the speaker. The receiver is registered for media buttons under
 * VoiceManager's app context.
 */
package mobi.normerio.lib.audio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.zenviro.arcvoice.client.VoiceManager;

import mobi.normerio.lib.session.SessionManager;

/**
 * Headset buttons during a call: the hook button toggles the mic mute, play/pause the speaker.
 */
public class HeadsetControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Acts only on key release, so one press, which sends both a down and an up event, toggles
		// once.
		if (event == null || event.getAction() != KeyEvent.ACTION_UP) {
			return;
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
			SessionManager.INSTANCE.toggleMute();
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
			SessionManager.INSTANCE.toggleSpeaker();
		}
	}

	/**
	 * Register and unregister build equal ComponentNames, so unregistering matches the earlier
	 * registration.
	 */
	private static ComponentName component() {
		return new ComponentName(VoiceManager.INSTANCE.appLevelContext, HeadsetControlReceiver.class);
	}

	@SuppressWarnings("deprecation")
	public static void registerMediaButtons(AudioManager audioManager) {
		// Skipped while the AudioManager or VoiceManager's context is null, since component()
		// needs that context.
		if (audioManager != null && VoiceManager.INSTANCE.appLevelContext != null) {
			audioManager.registerMediaButtonEventReceiver(component());
		}
	}

	@SuppressWarnings("deprecation")
	public static void unregisterMediaButtons(AudioManager audioManager) {
		if (audioManager != null && VoiceManager.INSTANCE.appLevelContext != null) {
			audioManager.unregisterMediaButtonEventReceiver(component());
		}
	}
}
