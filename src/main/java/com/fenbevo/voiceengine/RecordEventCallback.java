/*
 * Single-method recording callback; each call carries one chunk of raw bytes.
 */
package com.fenbevo.voiceengine;

/** Gets each captured PCM chunk while recording. */
public interface RecordEventCallback {
    void RecordAudioData(byte[] data);
}
