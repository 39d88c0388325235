/*
 * Wraps one encoder and one decoder, both made by open, plus a preprocess step for use before
 * encoding. The setters store flags that preprocess reads on every call. VAD is the exception: it
 * is also passed to the encoder and applied again by open, so setVAD may be called before or after
 * open.
 */
package com.fenbevo.voiceengine;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.io.StreamCorruptedException;

/**
 * Speex over the pure-Java JSpeex codec: one 20 ms frame per encode and decode (160 samples at
 * 8 kHz, 320 at 16 kHz, 640 at 32 kHz). The preprocessor (AGC, denoise, VAD) is a plain energy
 * based form of speexdsp's.
 */
public class Speex {
    private SpeexEncoder encoder = null;
    private SpeexDecoder decoder = null;

    private boolean agc = false;
    private float agcLevel = 8000;
    private boolean denoise = false;
    private double noiseGain = 1;
    private boolean vad = false;
    private double noiseFloor = -1;

    public int open(int samplerate, int quality) {
        // 8000 selects mode 0 and 16000 selects mode 1; any other rate, 32000 included, falls to
        // mode 2.
        int mode = samplerate == 8000 ? 0 : (samplerate == 16000 ? 1 : 2);
        encoder = new SpeexEncoder();
        decoder = new SpeexDecoder();
        if (!encoder.init(mode, quality, samplerate, 1) || !decoder.init(mode, samplerate, 1, true))
            return -1;
        encoder.getEncoder().setVad(vad);
        return 0;
    }

    /** Encodes one frame of pcm from offset into out; returns the byte count. */
    public int encode(short[] pcm, int offset, byte[] out) {
        // Reads exactly one encoder frame from offset, so pcm must hold a full frame of samples
        // from there; returns -1 when processData refuses.
        if (!encoder.processData(pcm, offset, encoder.getFrameSize()))
            return -1;
        return encoder.getProcessedData(out, 0);
    }

    /** Decodes size bytes of one frame; returns the sample count, or -1 for a corrupt frame. */
    public int decode(byte[] in, short[] pcm, int size) {
        try {
            decoder.processData(in, 0, size);
        } catch (StreamCorruptedException e) {
            return -1;
        }
        return decoder.getProcessedData(pcm, 0);
    }

    public void close() {
        encoder = null;
        decoder = null;
    }

    /** level is the RMS amplitude that gain control aims for. */
    public void setAGC(boolean enable, float level) {
        agc = enable;
        // A level of 0 or less keeps the previous target.
        if (level > 0)
            agcLevel = level;
    }

    /** dB (negative) is the attenuation applied to frames at the noise floor. */
    public void setDenoise(boolean enable, int dB) {
        denoise = enable;
        // dB is capped at 0, so the gain never exceeds 1: -20 gives 10^(-1) = 0.1, and +6 gives 1.
        noiseGain = Math.pow(10, Math.min(0, dB) / 20.0);
    }

    public void setVAD(boolean enable) {
        vad = enable;
        if (encoder != null)
            encoder.getEncoder().setVad(enable);
    }

    /** Processes len samples in place; returns 1 when the frame holds speech, else 0. */
    public int preprocess(short[] pcm, int len) {
        double sum = 0;
        for (int i = 0; i < len; i++)
            sum += (double) pcm[i] * pcm[i];
        double rms = Math.sqrt(sum / Math.max(1, len));
        // The floor follows quiet frames at once and rises slowly under speech.
        noiseFloor = (noiseFloor < 0 || rms < noiseFloor) ? rms : noiseFloor * 1.01 + 1;
        // The floor is updated before this test, and the first frame sets the floor to its own
        // rms, so it is never speech. With a previous floor of 100 and rms 300, the floor first
        // becomes 100*1.01+1 = 102, and 300 > 2*102+64 = 268 counts as speech.
        boolean speech = rms > 2 * noiseFloor + 64;
        double gain = 1;
        // Quiet frames get the denoise gain when denoise is on; otherwise AGC, if on, scales
        // toward agcLevel, capped at 30x, so 8000/300 gives 26.7.
        if (denoise && !speech)
            gain = noiseGain;
        else if (agc && rms > 0)
            gain = Math.min(30, agcLevel / rms);
        // Samples are clamped to the short range, so 2000*26.7 = 53400 becomes 32767.
        if (gain != 1)
            for (int i = 0; i < len; i++)
                pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, pcm[i] * gain));
        return speech ? 1 : 0;
    }
}
