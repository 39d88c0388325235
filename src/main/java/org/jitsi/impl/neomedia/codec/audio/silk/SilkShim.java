/*
 * Keeps one SILK encoder and one decoder with their control structs, set up once in the
 * constructor for a single sample rate. A one-element count array serves as the in-out size
 * argument of every SDK call.
 */
package org.jitsi.impl.neomedia.codec.audio.silk;

/**
 * Opens libjitsi's pure-Java SILK (package-private API) to com.fenbevo.voiceengine.Silk: one 20 ms
 * frame per encode, one SILK payload per decode.
 */
public class SilkShim {
    private final SKP_Silk_encoder_state_FLP encState = new SKP_Silk_encoder_state_FLP();
    private final SKP_SILK_SDK_EncControlStruct encControl = new SKP_SILK_SDK_EncControlStruct();
    private final SKP_Silk_decoder_state decState = new SKP_Silk_decoder_state();
    private final SKP_SILK_SDK_DecControlStruct decControl = new SKP_SILK_SDK_DecControlStruct();
    /**
     * Goes in as the buffer capacity and comes back as the number of bytes or samples produced.
     */
    private final short[] count = new short[1];

    public SilkShim(int samplerate, int bitrate, int complexity) {
        // InitEncoder reports the fresh state into the control struct: set the settings after it.
        EncAPI.SKP_Silk_SDK_InitEncoder(encState, encControl);
        encControl.API_sampleRate = samplerate;
        encControl.maxInternalSampleRate = samplerate;
        // One packet every 20 ms: at 16000 Hz that is 320 samples.
        encControl.packetSize = samplerate / 50;
        encControl.bitRate = bitrate;
        encControl.complexity = complexity;
        decControl.API_sampleRate = samplerate;
        DecAPI.SKP_Silk_SDK_InitDecoder(decState);
    }

    /** Returns the encoded byte count, or a value below 1 on error. */
    public int encode(short[] pcm, int offset, byte[] out, int samples) {
        // The SDK takes the output size as a short, so larger buffers are capped at 32767.
        count[0] = (short) Math.min(out.length, Short.MAX_VALUE);
        int ret = EncAPI.SKP_Silk_SDK_Encode(encState, encControl, pcm, offset, samples, out, 0, count);
        return ret != 0 ? -1 : count[0];
    }

    /** Returns the decoded sample count; an empty payload conceals one lost frame. */
    public int decode(byte[] in, int length, short[] pcm) {
        int total = 0;
        do {
            // Each pass offers only the room left after the samples already decoded.
            count[0] = (short) (pcm.length - total);
            // A zero or negative length sets the lost flag, so the decoder fills in one frame.
            if (DecAPI.SKP_Silk_SDK_Decode(decState, decControl, length <= 0 ? 1 : 0, in, 0, length, pcm, total, count) != 0)
                return -1;
            total += count[0];
        } while (decControl.moreInternalDecoderFrames != 0 && total < pcm.length);
        return total;
    }
}
