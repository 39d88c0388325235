/*
 * Two-method callback; SpeechListener implements it to append each captured chunk to its file.
 */
package com.fenbevo.voiceengine;

/** What the reader and the recorder report to VoiceManage. */
public interface VoiceCallBack {
    void OnPlayingIsDone();

    void OnCaptureData(byte[] databuffer);
}
