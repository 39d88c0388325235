/*
 * Lists the codec ids stored in the file header's codec byte and maps them back from their
 * numbers.
 */
package com.fenbevo.voiceengine;

public enum EncodeType{
  ACT_SPEEX(1),
  ACT_CELT(2),
  ACT_OPUS_MONO(3),
  ACT_OPUS_STEREO(4),
  ACT_SILK(5),
  ACT_VORBIS(6);

  private int value = 0;
  
  EncodeType(int value) {
    this.value = value;
  }

  public static EncodeType fromValue(int val){
    // Any value outside 2..6, including 0 and negatives, falls back to ACT_SPEEX.
    EncodeType codec = ACT_SPEEX;
    if(val == 2){
      codec = ACT_CELT;
    }
    else if(val == 3){
      codec = ACT_OPUS_MONO;
    }
    else if(val == 4){
      codec = ACT_OPUS_STEREO;
    }
    else if(val == 5){
      codec = ACT_SILK;
    }
    else if(val == 6){
      codec = ACT_VORBIS;
    }
    return codec;
  }
  
  public int Value() { 
    return value; 
  }
}
