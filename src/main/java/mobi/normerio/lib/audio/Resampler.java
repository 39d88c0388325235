/*
 * Upsamples 8 kHz PCM to 16 kHz by writing, before each input sample, the average of it and the
 * sample before it. Both values go out as little-endian 16-bit samples. The previous sample is
 * kept across calls (starting at 0), so consecutive buffers join without a step.
 */
package mobi.normerio.lib.audio;

import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * Doubles the rate of 8 kHz PCM by linear interpolation and writes 16 kHz 16-bit little-endian PCM.
 */
public class Resampler {
	private short last;

	public void Write8kTo16kFile(short[] pcm8k, BufferedOutputStream out) throws IOException {
		for (short s : pcm8k) {
			// Example: last 100 and s 300 write 200, then 300. Integer division truncates toward
			// zero, so last -3 and s 0 give -1.
			writeSample(out, (last + s) / 2);
			writeSample(out, s);
			last = s;
		}
	}

	private static void writeSample(BufferedOutputStream out, int s) throws IOException {
		out.write(s & 0xff);
		// Low byte first: 0x1234 writes 0x34, then 0x12. The arithmetic shift keeps negatives
		// right, so -2 writes 0xFE, then 0xFF.
		out.write((s >> 8) & 0xff);
	}
}
