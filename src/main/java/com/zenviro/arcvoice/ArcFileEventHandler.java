/*
 * Callback interface for voice file transfers: each upload or download reports success or failure
 * with its local path, url and error.
 */
package com.zenviro.arcvoice;

/**
 * Results of uploadVoiceFile and downloadVoiceFile.
 */
public interface ArcFileEventHandler {
	void onAudioFileDownloadFailure(String url, String filePath, ArcError error, Exception exception);
	void onAudioFileDownloadSuccess(String url, String filePath);
	void onAudioFileUploadFailure(String filePath, ArcError error);
	void onAudioFileUploadSuccess(String filePath, String url);
}
