/*
 * Recording contract; sampleRate and fileName are given once for each recording.
 */
package api.pwrd.sdk.speech;

/** Records a voice message to a .dat file, from StartListener to StopListener. */
public interface ISpeechListener {
	void StartListener(Integer sampleRate, String fileName);

	void StopListener();
}
