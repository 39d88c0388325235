/*
 * Shared audio constants and helpers: frame and packet sizes derived from the 20 ms frame time, a
 * 0..100 loudness score computed from 16-bit samples, and a one-time load of the native codec
 * library.
 */
package com.fenbevo.voiceengine;

public class PublicConstVar{
  public static final int TIME_PER_FRAME = 20;
  public static final int FRAMES_PER_PACKET = 4;
  public static final int DEFAULT_SAMPLERATE = 16000;
  public static final int DEFAULT_CHANNELS = 1;
  public static final int AUDIODATA_HEADER_SIZE = 64;
  public static final int DEFAULT_BYTES_PER_SAMPLE = 2;

  // 计算一帧的采样点数据数
  public static synchronized int SAMPLES_PER_FRAME(final int samplerate) {
    // At 16000 Hz: 16000 times 20 / 1000 = 320 samples.
    return samplerate * TIME_PER_FRAME / 1000;
  }

  // 计算一帧的PCM数据字节数
  public static synchronized int SIZE_PER_FRAME(final int samplerate, final int channels) {
    // At 16000 Hz mono: 1 times 2 times 16000 times 20 / 1000 = 640 bytes.
    return (channels * DEFAULT_BYTES_PER_SAMPLE) * samplerate * TIME_PER_FRAME / 1000;
  }

  // 计算一个包的PCM数据字节数
  public static synchronized int SIZE_PER_PACKET(final int samplerate, final int channels) {
    // Four frames, so 2560 bytes at 16000 Hz mono.
    return (channels * FRAMES_PER_PACKET) * (DEFAULT_BYTES_PER_SAMPLE) * samplerate * TIME_PER_FRAME / 1000;
  }
  
  
  /**
   * sum / size is integer division, and the score is cut to int before the times 100 / 50 step.
   * For example, an RMS near 3277 is -20 dB, giving 100 times (1 - 20/96) - 50 = 29.17, then 29
   * times 100 / 50 = 58.
   */
  public static int CalcSoundVolume(final short[] data, final int size){
    // Starts at 1 so all-zero input still gives a finite log. A size of 0 makes the long division
    // throw ArithmeticException.
    long sum = 1;

    for (int i = 0; i < size; i++) {
      final short pcm = (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, data[i]));//这里是为了防止溢出
      sum += pcm * pcm;
    }

    // 均方根值换算为分贝，再按96dB的范围映射为音量值
    final double db = 20 * Math.log(Math.sqrt(sum / size) / 32768.0) / Math.log(10);
    // An RMS of 32768 gives 0 dB and a result of 100. -48 dB and quieter input give 0.
    return Math.max(0, Math.min(100, (int)(100.0 * (1.0 + db / 96.0) - 50.0) * 100 / 50));
  }

  public static synchronized void LoadCodecLibrary()
  {
      // A system property serves as a process-wide once flag. It is set before loading, so a
      // failed load is not retried.
      if (System.getProperty("FenbeVoCodecDllLoadedFlag", "false").equals("false")){
        System.setProperty("FenbeVoCodecDllLoadedFlag", "true");
        try {
          System.loadLibrary("codec");
        } catch (final java.lang.Throwable e) {
          e.printStackTrace();
        }
      }
  }
}
