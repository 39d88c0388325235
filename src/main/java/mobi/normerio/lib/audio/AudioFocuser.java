/*
 * Holds audio focus for the length of a call and keeps media-button handling in step with it.
 * requestAudioFocus stores the AudioManager and stream type in the singleton, asks for permanent
 * focus, and registers media buttons only if focus is granted. abandonAudioFocus gives focus up,
 * unregisters the buttons and forgets the manager. While a manager is stored, the singleton, as
 * focus listener, asks for focus again whenever it loses it during a session or an incoming call.
 */
package mobi.normerio.lib.audio;

import android.media.AudioManager;
import android.util.Log;

import mobi.normerio.lib.session.SessionManager;

public enum AudioFocuser implements AudioManager.OnAudioFocusChangeListener
{  
    INSTANCE;   /**< Singleton instantiation. */
    
    private static final String TAG = "AudioFocuser";

    /**
     * Non-null from a requestAudioFocus call with a manager until abandonAudioFocus;
     * onAudioFocusChange does nothing while it is null.
     */
    private AudioManager audioManager_ = null;
    private int streamType_ = 0;
    
    public static void abandonAudioFocus()
    {
    	Log.d(TAG, "abandonAudioFocus");
        // Null means nothing was requested since the last abandon, so a second abandon in a row
        // does nothing.
        if (null != AudioFocuser.INSTANCE.audioManager_) 
        {
            AudioFocuser.INSTANCE.audioManager_.abandonAudioFocus(AudioFocuser.INSTANCE);
            HeadsetControlReceiver.unregisterMediaButtons(AudioFocuser.INSTANCE.audioManager_);
            AudioFocuser.INSTANCE.audioManager_ = null;
        }       
    }

    public static void requestAudioFocus(AudioManager audioManager, int streamType)
    {
    	Log.d(TAG, "requestAudioFocus");
        if (null == audioManager) 
        {
            Log.d(TAG, "null == audioManager");
            return;
        }
        // Stored before the request, so the manager is kept even when focus is refused, and a
        // later abandon still releases it.
        AudioFocuser.setVars(audioManager, streamType);

        // Duration is permanent.
        int res = 
        		audioManager.requestAudioFocus(
        			AudioFocuser.INSTANCE,
        			streamType,
                    AudioManager.AUDIOFOCUS_GAIN);
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == res)
        {
        	Log.d(TAG, "registerMediaButtons");
            HeadsetControlReceiver.registerMediaButtons(audioManager);
        }
    }
    
    private static void setVars(AudioManager audioManager, int streamType)
    {
    	Log.d(TAG, "setVars");
        AudioFocuser.INSTANCE.audioManager_ = audioManager;
        AudioFocuser.INSTANCE.streamType_ = streamType;
    }

    @Override
    public void onAudioFocusChange(int focusChange) 
    {
    	Log.d(TAG, "onAudioFocusChange: " + focusChange);
        if(null != audioManager_)  
        {
	        // While in a call (outgoing or incoming), take focus back whenever it is
	        // lost, whether permanently, transiently or transiently with ducking.
	        if ((SessionManager.INSTANCE.isInSession() || SessionManager.INSTANCE.isIncomingCall())  
	                &&   
	                (AudioManager.AUDIOFOCUS_LOSS == focusChange || AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == focusChange || AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK == focusChange)) 
	        {
	            // Re-requests with the stored values, which also re-registers the media buttons if
	            // the new request is granted.
	            AudioFocuser.requestAudioFocus(
	                audioManager_, 
	                streamType_);
	        }
        }   
    }
}
