/*
 * Plain mutable holder; all three public fields stay unset until a caller fills them.
 */
package mobi.normerio.lib.audio;

/**
 * One 20 ms recorded frame: the PCM samples, their iLBC encoding and the recording power.
 */
public class AudioFrame {
	public short[] pcmFrame;
	public byte[] ilbcFrame;
	public double recPower;
}
