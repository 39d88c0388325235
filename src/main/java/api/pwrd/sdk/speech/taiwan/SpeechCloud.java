/*
 * Region-named alias of the oversea SpeechCloud; the manager argument is not kept.
 */
package api.pwrd.sdk.speech.taiwan;

import api.pwrd.sdk.speech.AndroidSpeechManager;

/** The voice chat SDK as for oversea: nothing in the tree sets the regions apart. */
public class SpeechCloud extends api.pwrd.sdk.speech.oversea.SpeechCloud {
	public SpeechCloud(AndroidSpeechManager mgr) {
		super();
	}
}
