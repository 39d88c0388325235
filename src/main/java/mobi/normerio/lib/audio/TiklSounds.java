/*
 * Holds one shared object that fronts the device's sound pool, vibrator and playback players for
 * call and chat cues. getInstance creates the object on first use, and initSounds must then be
 * called with a Context, because the pool, the sound map and the vibrator are created only there.
 * The named cue methods pass a fixed sound number to playSound, which reads the music stream
 * volume only once a Context is set. stopSound tears down whatever is active: pool streams, the
 * ringtone, the media player and vibration.
 */
package mobi.normerio.lib.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;

public class TiklSounds {

    /**
     * The single shared object; volatile so that a value written by one thread is seen by others
     * calling getInstance.
     */
    private static volatile TiklSounds instance = null;

    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundPoolMap;
    private Context myContext;
    private static final String TAG = "TiklSounds";
    /**
     * Pool stream id of the current sound; 0 means none, which stopSound relies on before stopping
     * it.
     */
    private int streamId_ = 0;
    private SharedPreferences prefs;

    private Ringtone ringTonePlayer;
    private MediaPlayer rMediaPlayer;

    private Vibrator tiklVibrator;
    /*******************************************************************************
     *
     *  Sounds enums are defined here
     *
     *******************************************************************************/

    private static final int SWOOSH = 6;
    private static final int SOUND_CHORD = 3;

    private static final int ZENVIRO_OUTGOING = 21;
    private static final int ZENVIRO_CALL_JOIN = 23;
    private static final int ZENVIRO_CALL_LEFT = 24;
    private static final int ZENVIRO_END_CALL = 22;
    private static final int ZENVIRO_CHAT_SENT = 25;
    private static final int ZENVIRO_CHAT_RECV = 26;
    private static final int ZENVIRO_MISSED_CHAT = 27;
    private static final int ZENVIRO_PAGE = 28;


    /**
     * Pool stream id of the outgoing ring; 0 means none, and stopSound puts it back to 0 after
     * stopping it.
     */
    private int outgoingRingId = 0;
    /*******************************************************************************
     *
     *  Constructor function and init is defined here
     *
     *******************************************************************************/
    public static TiklSounds getInstance() {
        // Created on first call; initSounds is still needed before any cue can reach playSound.
        if (instance == null)
            instance = new TiklSounds();
        return instance;
    }

    /**
     * Protected, so code outside the package and its subclasses must go through getInstance.
     */
    protected TiklSounds() {
    }

    public void initSounds(Context context) {
        // Only the first call takes effect; the first Context passed is the one kept for later
        // service lookups.
        if (myContext == null) {
            myContext = context;

            // The pool allows at most 4 streams playing at once on the music stream.
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
            soundPoolMap = new HashMap<Integer, Integer>();
            tiklVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    public void chord() {
        playSound(SOUND_CHORD);
    }

    /*******************************************************************************
     *
     *  Logs the requested sound number; no sound is played
     *
     *******************************************************************************/
    private void playSound(int sound) {

        // Until initSounds has run the Context is null, so every cue does nothing.
        if(myContext != null) {

            AudioManager mgr = (AudioManager)myContext.getSystemService(Context.AUDIO_SERVICE);
            float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Ratio of current to maximum music volume, e.g. 6 of 15 gives 0.4.
            float volume = streamVolumeCurrent / streamVolumeMax;

            Log.v(TAG, "Played Sound Number "+sound);

        }
    }

    /*******************************************************************************
     *
     *  Stops the current playing sounds here
     *
     *******************************************************************************/

    public synchronized void stopSound() {
        // A stream id of 0 means nothing is playing, so a second stopSound call skips this block.
        if (streamId_ != 0) {
            soundPool.stop(streamId_);
            streamId_ = 0;
        }

        if (ringTonePlayer != null) {
            ringTonePlayer.stop();
        }
        // The player is released and set to null, so later calls skip it.
        if (rMediaPlayer != null) {
            rMediaPlayer.stop();
            rMediaPlayer.release();
            rMediaPlayer = null;
        }

        // Null until initSounds has run.
        if( tiklVibrator != null) {
            tiklVibrator.cancel();
        }

        if( outgoingRingId != 0 ) {
            soundPool.stop(outgoingRingId);
            outgoingRingId = 0;
        }
    }

    public void swoosh(){
        playSound(SWOOSH);
    }

    public void vibrate() {
        // Vibrates for 50 ms; initSounds must have run first, because only it sets tiklVibrator.
        tiklVibrator.vibrate(50L);
    }

     /*******************************************************************************
     *
     *  Zenviro related sounds
     *
     *******************************************************************************/

    public void zenviroOutgoingSound () {

        // Reads the volume the same way as playSound does, but logs no sound number.
        if(myContext != null) {
            AudioManager mgr = (AudioManager)myContext.getSystemService(Context.AUDIO_SERVICE);
            float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float volume = streamVolumeCurrent / streamVolumeMax;
        }

    }

    public void zenviroEndCallSound () {
        playSound(ZENVIRO_END_CALL);
    }
    public void zenviroCallLeftSound () {
        playSound(ZENVIRO_CALL_LEFT);
    }
    public void zenviroCallJoinSound() {
        playSound(ZENVIRO_CALL_JOIN);
    }

    public InputStream getPleaseHoldResource() {
        // Always returns null, so callers must cope with having no stream.
        return null;
    }

}
