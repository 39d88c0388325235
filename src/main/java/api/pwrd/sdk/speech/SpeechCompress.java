/*
 * Wraps AudioDataWriter for one whole buffer: it opens the file, hands over all the PCM, writes,
 * then stops, and logs the result through the speech manager.
 */
package api.pwrd.sdk.speech;

import com.fenbevo.voiceengine.AudioDataWriter;

import java.io.IOException;

/** Compresses 16-bit little-endian mono PCM into the voice engine's .dat file. */
public class SpeechCompress {
	private AndroidSpeechManager mSpeechManager;

	public SpeechCompress(AndroidSpeechManager manager) {
		mSpeechManager = manager;
	}

	/** Throws when the file cannot be written or would hold no frame. */
	public void WriteCompressedAudio(Integer sampleRate, byte[] pcm, String datFileName) throws IOException {
		AudioDataWriter writer = new AudioDataWriter(sampleRate);
		if (!writer.Open(datFileName))
			throw new IOException("cannot create " + datFileName);
		writer.PutTotalData(pcm);
		boolean written = writer.StartWrite();
		// StopCompressFile runs whatever StartWrite returned, so the writer is stopped before any
		// failure is thrown.
		writer.StopCompressFile();
		if (!written || writer.GetFileLength() <= 0)
			throw new IOException("no audio frame in " + pcm.length + " bytes");
		mSpeechManager.Log("WriteCompressedAudio: " + datFileName + ", " + writer.GetFileLength() + " ms");
	}
}
