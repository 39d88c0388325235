/*
 * Wraps the SILK codec behind SilkShim and adds helpers that pick bitrate and complexity for each
 * sample rate. open creates the shim, encode and decode pass straight through to it, and close
 * drops it, so open must come before the other calls.
 */
package com.fenbevo.voiceengine;

import org.jitsi.impl.neomedia.codec.audio.silk.SilkShim;

public class Silk{
  public Silk(){
  }
  
  public static int GetBitrate(final int samplerate){//获得比特率
    // 24000 Hz and up get 24000, exactly 16000 gets 12500, and any other rate, such as 8000 or
    // 12000, gets 8000.
    if (samplerate >= 24000)
      return 24000;
    else if (samplerate == 16000)
      return 12500;
    
    return 8000;
  }
  
  public static int GetComplexity(final int samplerate){//复杂度
    // Only 8000 Hz gets complexity 1; every other rate gets 0.
    if (samplerate == 8000)
      return 1;
    
    return 0;
  }

  // The codec is libjitsi's pure-Java SILK, reached through its same-package shim.
  private SilkShim codec = null;

  /**
   * Always returns 0.
   */
  public int open(int samplerate, int bitrate, int complexity) { codec = new SilkShim(samplerate, bitrate, complexity); return 0; }

  public int encode(short[] pcm, int offset, byte[] buf, int size) { return codec.encode(pcm, offset, buf, size); }

  /**
   * The shim takes the length before the output array. The returned sample count is what
   * AudioDataReader tests for being below 1.
   */
  public int decode(byte[] buf, short[] data, int size) { return codec.decode(buf, size, data); }

  /**
   * After close, encode and decode need a new open.
   */
  public void close() { codec = null; }
}
