/*
 * Single-method playback callback contract, separate from VoiceCallBack's OnPlayingIsDone.
 */
package com.fenbevo.voiceengine;

/** Told when playback ends by itself at the end of the file. */
public interface PlayEventCallBack {
    void PlayingIsAutoStop();
}
