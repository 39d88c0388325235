/*
 * Callback interface for recording start or failure and playback end or failure, each keyed by
 * file path.
 */
package com.zenviro.arcvoice;

/**
 * Results of recording and playing voice messages.
 */
public interface ArcAudioRecorderHandler {
	void onAudioRecordingStartSuccess(String filePath);
	void onAudioRecordingFailed(String filePath, ArcError error);
	void onAudioPlaybackFinished(String filePath, boolean naturalStop);
	void onAudioPlaybackFailed(String filePath, ArcError error);
}
