/*
 * Voice file transfer contract; the shown implementation reports transfers only after InitArc has
 * run.
 */
package api.pwrd.sdk.speech;

/** Uploads and downloads voice messages; its results go to the engine's SpeechEngineCallback. */
public interface ISpeechCloud {
	void DownloadVoiceFile(String fileId, String filePath);

	void InitArc(String arcAppkey, String arcSecretkey);

	void UploadVoiceFile(String filePath);
}
