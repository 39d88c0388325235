/*
 * Plays a recorded voice file. Open parses and checks a fixed-size header, builds a VoicePlayer
 * and both decoders, and leaves the stream at the first frame. Start then runs ReadAudioProc on
 * its own thread, which reads length-prefixed frames, decodes them with the codec named in the
 * header, optionally scales the samples and pushes them to the player. The reader thread holds
 * lock for its whole run, then sets isFinished and notifies as it exits; Stop waits on that before
 * it releases the player, the decoders and the stream. Calls go Open, Start, Stop, and Stop also
 * works when Start never ran.
 */
package com.fenbevo.voiceengine;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;

public class AudioDataReader {
  private VoiceCallBack audio_callback = null;
  
  /**
   * Stop clears this to end the read loop. It stays true when the loop ends by itself, and that is
   * how the end-of-playback callback is told apart from a stop.
   */
  volatile boolean isReading = false;
  DataInputStream inputStream = null;
  private final Object lock = new Object();
  /**
   * Starts true, so a Stop with no reader thread never waits. Start clears it, and the reader
   * thread sets it again under lock before notifying.
   */
  private volatile boolean isFinished = true;   //是否结束
  
  /**
   * Holds the last frame's level from CalcSoundVolume, 0 to 100. Stop resets it to 0.
   */
  private volatile int volume = 0;
  private EncodeType codecID = EncodeType.ACT_SILK;     //编码器类型
  private int samplerate = PublicConstVar.DEFAULT_SAMPLERATE;   //采样率
  private byte channel = PublicConstVar.DEFAULT_CHANNELS;     //通道数
  /**
   * Frame duration in milliseconds read from the header, 20 or 40; it is not a byte count.
   */
  private byte framesize = PublicConstVar.TIME_PER_FRAME;  //帧长度
  private int framecount = 0;   //帧总数
  
  private VoicePlayer player = null;    //语音播放对象
  private Speex speex = null;
  private Silk silk = null;
  
  private boolean isOpen = false;
  private double  volAmplification = 1;//音量放大倍数        比如1.2.或者2，3
  /**
   * Until SetVolAmplification accepts a value, samples pass through unscaled.
   */
  private boolean isSetVolAmplification = false;//是否设置过倍数
  
  public  AudioDataReader(final VoiceCallBack audio_callback){
	  this.audio_callback = audio_callback;
  }
  
  private void ReadAudioProc(){
	    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
	    synchronized (lock)	{//获得锁对象
	      // 1024 bytes is room enough for the largest payload the length check below lets through
	      // (256).
	      final byte[] buf = new byte[1024];
	      final short[] pcm = new short[1024];
	      while (isReading) {//当没有停止读取时
		      try{
		    	  int len = 0;
		    	  int pcm_len = 0;
		 
		    	  // At a clean end of file, readFully throws EOFException, which is caught below.
		    	  // That is the normal way playback finishes.
		    	  inputStream.readFully(buf, 0, 2);
		    	  // The frame length is two little-endian bytes, e.g. 0x40, 0x00 give 64. A high
		    	  // byte of 0x80 or more makes readShort negative, so the range check rejects that
		    	  // too.
		    	  len = readShort(buf, 0);//获得音频段大小
		    	  // Any length outside 1..256 ends playback as if the file were over, and the end
		    	  // callback still fires because isReading is still true.
		    	  if ((len < 1) || (len > 256)) {
		    		  Log.i("AudioDataReader", "invalid audio data");
		    		  break;
		    	  }
		          
		          inputStream.readFully(buf, 0, len);//读取数据
		          
		          if (codecID == EncodeType.ACT_SPEEX) {//数据解码
		            pcm_len = speex.decode(buf, pcm, len);
		          }
		          else if (codecID == EncodeType.ACT_SILK) {
		            pcm_len = silk.decode(buf, pcm, len);
		          }

		    	  // A decode failure also ends playback through the same exit path as end of file.
		    	  if (pcm_len < 1){
				Log.i("AudioDataReader", "decode audio error");
		    		  break;
		    	  
		    	  }

		    	  // Volume is measured before amplification, so GetVolume reports the file's own
		    	  // level.
		    	  volume = PublicConstVar.CalcSoundVolume(pcm, pcm_len);
		    	  
		    	  //是否设置过音量放大
		    	  if(isSetVolAmplification){
		    		  // Scaling walks the whole 1024-sample array, not only pcm_len, and then
		    		  // clamps. For example, 20000 at a factor of 2 gives 40000, which is stored
		    		  // as 32767.
		    		  for (int i = 0; i < pcm.length; i++){
		    			  double sample = pcm[i];
		    			  sample = sample * volAmplification;
				  		  sample = Math.min(Short.MAX_VALUE, sample);   //音量放大，范围在(-32768~32767之间)
				  		  sample = Math.max( Short.MIN_VALUE, sample);  
				  		  pcm[i] = (short)sample;			        
		    		  }
		    	  }
		          
		    	  // Play is called whenever the player reports it is not playing, so the first
		    	  // decoded frame is queued before playback starts.
		    	  player.PushAudio(pcm, pcm_len);//将解码后的数据，交给播放
		    	  if (!player.IsPlaying())//如果还没播放就播放
		    		  player.Play();
		    	  // Only a fully handled frame skips the break below. Every catch falls through to
		    	  // it.
		    	  continue;//继续读下一段数据
	          }
	          catch(EOFException e){
		    	Log.i("AudioDataReader", "finish to read audio data");
		    	
	          }catch (final Exception e) {
		        e.printStackTrace();
		        Log.i("AudioDataReader", "failed to read  data");
	          }
	          break;
	      }
		      // The reader thread closes the stream itself, so Stop later finds it null and skips
		      // its own close.
		      if (inputStream != null) {
		        try	{
		          inputStream.close();//关闭文件读取流
		          inputStream = null;
		          Log.i("AudioDataReader", "success to close file");
		        }
	    		  catch (final Exception e) {
	    			  e.printStackTrace();
	    		  }
	    	  }
	    	  // Set while still holding lock. Stop either blocks entering lock until this point or
	    	  // wakes from wait here.
	    	  isFinished = true;
	    	  lock.notifyAll();
	  }
	    	  // Stop clears isReading before waiting, so the callback fires only when playback
	    	  // ended by itself. It runs after lock is released: it takes VoiceManage's monitor,
	    	  // which a concurrent StopPlay holds while it waits for lock.
	    	  if (isReading&&audio_callback!=null)
	    	  {
	    	      
	    		  audio_callback.OnPlayingIsDone();
	    	  }
  }
  

  protected static int readInt(final byte[] buf, final int offset) {
    return ((0xFF & buf[offset + 0]) << 0) | ((0xFF & buf[offset + 1]) << 8) | ((0xFF & buf[offset + 2]) << 16) | ((0xFF & buf[offset + 3]) << 24);
  }

  protected static long readLong(final byte[] buf, final int offset) {
    return ((0xFFL & buf[offset + 0]) << 0) | ((0xFFL & buf[offset + 1]) << 8) | ((0xFFL & buf[offset + 2]) << 16) | ((0xFFL & buf[offset + 3]) << 24) | ((0xFFL & buf[offset + 4]) << 32) | ((0xFFL & buf[offset + 5]) << 40) | ((0xFFL & buf[offset + 6]) << 48) | ((0xFFL & buf[offset + 7]) << 56);
  }

  protected static int readShort(final byte[] buf, final int offset) {
    // Little-endian 16-bit read. Only the low byte is masked, so the high byte sign-extends: bytes
    // 0x10, 0x80 give -32752.
    return ((0xFF & buf[offset + 0]) << 0) | (buf[offset + 1] << 8);
  }

  public int GetFileLength() {
    // Total duration in milliseconds, e.g. 20 ms times 150 frames is 3000. Stop resets framecount,
    // so this reads 0 afterward.
    return framesize * framecount;
  }

  public int GetVolume() {
    return volume;
  }

  public boolean Open(final String path) {
    if (OpenFile(path))
      return true;
    // A rejected header leaves the file open: close it.
    try {
      if (inputStream != null)
        inputStream.close();
    } catch (final Exception e) {
      e.printStackTrace();
    }
    inputStream = null;
    return false;
  }

  @SuppressWarnings("resource")
private boolean OpenFile(final String path) {
    isOpen = false;
    try	{
      // The stream opened here stays with this object until ReadAudioProc or Stop closes it; Open
      // closes it when the header is rejected.
      inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
      Log.i("AudioDataReader", "success to open file");
    }
    catch (final Exception e) {
      e.printStackTrace();
      Log.i("AudioDataReader", "failed to open file");
      return false;
    }
    
    // The whole 64-byte header is consumed even though only its first 8 bytes are parsed. That
    // leaves the stream at the first frame, matching the header size AudioDataWriterClient writes.
    final byte[] buf = new byte[PublicConstVar.AUDIODATA_HEADER_SIZE];
    try {
    	int offset = 0;
        
    	//第一步：读取文件头信息  版本1个字节，编码类型1个，采样率2个，声道数1个，帧长度1个，帧总数2个
        inputStream.readFully(buf, 0, PublicConstVar.AUDIODATA_HEADER_SIZE);
        
        offset += 1;//去除音频版本号
        
        // 编码类型
        int val = buf[offset++];
        // fromValue maps 0 and 1 to ACT_SPEEX. Codecs other than SPEEX and SILK leave pcm_len at 0,
        // so playback stops at the first frame.
        if ((val < 0) || (val > 6)){
            Log.i("AudioDataReader", "failed to read header data: codec type");
            return false;
        }
        codecID = EncodeType.fromValue(val);
        
        // 采样率
        samplerate = readShort(buf, offset);
        if ((samplerate != 8000) && (samplerate != 16000) && (samplerate != 32000)){
            Log.i("AudioDataReader", "failed to read header data: samplerate");
            return false;
        }
        offset += 2;
        
        // 声道数
        channel = buf[offset++];
        if ((channel != 1) && (channel != 2)){
            Log.i("AudioDataReader", "failed to read header data: channel");
            return false;
        }

        // 帧长度
        framesize = buf[offset++];
        if ((framesize != 20) && (framesize != 40)) {
            Log.i("AudioDataReader", "failed to read header data: frame size");
            return false;
        }

        // 帧总数
        framecount = readShort(buf, offset);
        offset += 2;
        // A zero count is rejected, and zero is what the writer leaves in the header when no frame
        // was counted before it stopped.
        if (framecount <= 0) {
            Log.i("AudioDataReader", "failed to read header data: frame count");
            return false;
        }else{
            Log.i("AudioDataReader", String.format("total length:%d ms", framesize * framecount));
        }
        
        //第二步：初始化各种对象
        
        // 音频播放对象
        player = new VoicePlayer(samplerate);
        
        // 音频解码对象
        speex = new Speex();
        silk  = new Silk();
        speex.open(samplerate, 4);
        silk.open(samplerate, Silk.GetBitrate(samplerate), Silk.GetComplexity(samplerate));
        
    } catch (final Exception e)  {
      e.printStackTrace();
      Log.i("AudioDataReader", "failed to read header data");
      return false;
    }
    
    isOpen = true;
    return true;
  }
  
  public void SetVolAmplification(double val){
	  // Factors outside 0..30 are ignored and the previous setting stays. A factor of 0 silences
	  // the output while GetVolume still reflects the file.
	  if(val >= 0 && val <= 30){
		  volAmplification = val;
		  isSetVolAmplification = true;
	  }
  }

  public boolean Start(){
    boolean ok = false;
    // Only a successful Open allows a start. Stop clears isOpen, so a stopped reader needs Open
    // again.
    if (isOpen) {
      isReading = true;
      isFinished = false;

      new Thread(new Runnable() {
        public void run(){
          ReadAudioProc();
        }
      }, "AudioData_Reader_Thread").start();

      ok = true;
    }
    return ok;
  }

  public void Stop(){
    // Cleared before taking lock, so the reader loop exits and gives up lock. Clearing it also
    // suppresses the end-of-playback callback.
    isReading = false;//停止读取
    synchronized (lock)	{
      // If the reader thread has not taken lock yet, wait releases it so that thread can run its
      // exit path and notify.
      if (!isFinished){//如果读取没有结束，就等待结束
        try {
          lock.wait();
        } catch (final InterruptedException e) {
          e.printStackTrace();
        }
      }
      try{
        volume = 0;
        framecount = 0;
        if (player != null) {
          player.Stop();//关闭播放
        }
        if (speex != null) {
          speex.close();//speex编码关闭
        }
        if (silk != null) {
          silk.close();//silk编码关闭
        }
        // Still open only when the reader thread never ran.
        if (inputStream != null) {
          inputStream.close();
          inputStream = null;
        }
      } catch (final Exception e)  {
        e.printStackTrace();
      }
      isFinished = true;
      isOpen = false;//没有打开音频文件
    }
  }
}
