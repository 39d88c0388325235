/*
 * Region-named alias of the oversea SpeechListener; the manager, compressor and cloud pass
 * unchanged to its constructor.
 */
package api.pwrd.sdk.speech.domestic;

import api.pwrd.sdk.speech.AndroidSpeechManager;
import api.pwrd.sdk.speech.ISpeechCloud;
import api.pwrd.sdk.speech.SpeechCompress;

/** Records like the oversea listener: nothing in the tree sets the regions apart. */
public class SpeechListener extends api.pwrd.sdk.speech.oversea.SpeechListener {
	public SpeechListener(AndroidSpeechManager mgr, SpeechCompress compress, ISpeechCloud cloud) {
		super(mgr, compress, cloud);
	}
}
