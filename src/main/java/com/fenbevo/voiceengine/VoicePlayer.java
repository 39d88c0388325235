/*
 * Streams mono 16-bit PCM samples to an AudioTrack on the music stream. The constructor builds the
 * track through Init, Play starts it, rebuilding it first if an earlier Stop released it, and
 * PushAudio writes samples to it. Stop always releases the track and sets it to null, so the same
 * object can be played again only through Play.
 */
package com.fenbevo.voiceengine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

class VoicePlayer extends Thread {

    private AudioTrack audioTrack = null;
    /**
     * Set to the platform's minimum buffer size for the rate, mono, 16-bit.
     */
    private int playBufSize = 0;
    /**
     * True only after play() succeeds. Stop stops the track only in that state; it releases the
     * track in any state.
     */
    private boolean isPlay = false;

    //播放采样率16000或8000
    private int samplerate = PublicConstVar.DEFAULT_SAMPLERATE;

    public VoicePlayer(int samplerate) {

        this.samplerate = samplerate;
        Init();
    }

    public boolean Init() {
        isPlay = false;
        // A newly built track has not been started yet.
        playBufSize = AudioTrack.getMinBufferSize(samplerate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        try {
            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    samplerate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    playBufSize,
                    AudioTrack.MODE_STREAM);
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                Log.i("VoicePlayer", "failed to create AudioTrack");
                audioTrack.release();
                audioTrack = null;
                return false;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.i("VoicePlayer", "failed to create AudioTrack");
            if (audioTrack != null)
                audioTrack.release();
            audioTrack = null;
            return false;
        }
        return true;
    }

    public boolean IsPlaying() {
        return isPlay;
    }

    public boolean Play() {
        if (!isPlay) {
            // After Stop or a failed Init the track is null, so it is rebuilt here before playing.
            if (audioTrack == null) {
                if (!Init())
                    return false;
            }
            try {
                audioTrack.play();
                isPlay = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public void PushAudio(short[] audiosrc, int len) {

        // Without a track the samples are dropped, and write errors are only logged, so callers
        // never see a failure.
        if (audioTrack != null) {
            try {
                audioTrack.write(audiosrc, 0, len);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return;
    }

    public boolean Stop() {
        // Stop is called on the track only if play succeeded; a track that was built but never
        // started is only released.
        if (isPlay) {
            isPlay = false;
            try {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
        return true;
    }
}
