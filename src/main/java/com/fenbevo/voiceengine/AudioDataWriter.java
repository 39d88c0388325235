/*
 * Encodes captured 16-bit PCM into length-prefixed codec frames for AudioDataWriterClient. Callers
 * queue raw chunks with PutData or PutTotalData. A background thread started by Start drains the
 * queue until Stop clears isRecording; alternatively, StartWrite encodes one queued chunk on the
 * calling thread and StopCompressFile finishes the file. Each chunk is cut into whole frames,
 * converted to samples, measured for volume, optionally denoised by Speex preprocessing and
 * SILK-encoded. Each encoded frame is packed into encodeData behind a two-byte little-endian
 * length, and WriteTag hands over the batches. Open must succeed first, because it writes the file
 * header and creates the codecs.
 */
package com.fenbevo.voiceengine;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioDataWriter{
  private AudioData audioData;//音频数据
  /**
   * Read for every frame, so SetDenoise takes effect on the next frame. Open also copies it into
   * Speex's own denoise setting.
   */
  private volatile boolean isDenoise = false;
  private final Object lock = new Object();
  private final Object listLock = new Object();
  /**
   * Starts true, so Stop with no writer thread does not wait.
   */
  private volatile boolean isFinished = true;   //结束标准位
  
  private AudioDataWriterClient client = null;
  private static final EncodeType encodeType = EncodeType.ACT_SILK;
  private boolean isOpen = false;
  /**
   * Starts true, so PutData queues chunks even before Start.
   */
  private volatile boolean isRecording = true;//是否正在录音
  
  private int samplerate = PublicConstVar.DEFAULT_SAMPLERATE;   //采样率
  private Speex speex = null;
  private Silk  silk = null;

  int framesize = 0;//每帧PCM数据字节数
  private volatile int volume = 0;
  private List<AudioData> list;//用于存放音频数据的列表
  
  class AudioData{
	private int size = 0;
	private byte[] buf = null;
	  
	/**
	 * Copies the first len bytes, so the caller may reuse its buffer right away.
	 */
	public  AudioData(final byte[] data, int len){
		size = len;
		buf = new byte[size];
		System.arraycopy(data, 0, buf, 0, size);
	}
	
	/**
	 * Keeps the caller's array itself, so that array must not change until it is encoded.
	 */
	public  AudioData(final byte[] data){
			size = data.length;
			buf = data;
		}

  }
  
  public AudioDataWriter(int rate){
	  samplerate = rate;
	  // Bytes in one PCM frame: 2 bytes times 16000 Hz times 20 ms / 1000 = 640 at the default
	  // rate.
	  framesize = PublicConstVar.SIZE_PER_FRAME(samplerate, PublicConstVar.DEFAULT_CHANNELS);
	  // A synchronized list, because producers add from other threads while the writer thread
	  // checks the size and removes.
	  list = Collections.synchronizedList(new LinkedList<AudioData>());
	  client = new AudioDataWriterClient();
  }
  

  private void WriteAudioProcSynchronous(){
	// Room for two raw frames. Each encoded frame plus its two-byte length must fit, and the block
	// is flushed before a frame that would not.
	final byte[] encodeData = new byte[framesize * 2];
    byte[] buf = new byte[framesize];//取出参数中的所需要长度，并压入buf
    // Takes only the oldest chunk. On an empty queue remove throws, so a chunk must be queued
    // first.
    audioData = list.remove(0);
    
    short len = 0;
    // Trailing bytes short of a whole frame are dropped: 1500 bytes at 640 per frame give 2 frames
    // and 220 unused bytes.
    short count = (short)(audioData.size / framesize);//一个包里多少帧
    
	int  encodeDataLen = 0;
	short written = 0; // frames in encodeData; a skipped frame is not one
    
	if (count < 1)return;
	//将数据一帧一帧进行编码
	for (int i = 0; i < count; i++){
		System.arraycopy(audioData.buf, i * framesize, buf, 0, framesize);
		final short[] pcm = byteToShortArray(buf, framesize / PublicConstVar.DEFAULT_BYTES_PER_SAMPLE);				//从帧数据转化为PCM音频数据
		//计算音频音量大小，这里根据音频数据算出来的
		volume = PublicConstVar.CalcSoundVolume(pcm, pcm.length);
		
		//是否去除噪音
		if (isDenoise)
			speex.preprocess(pcm, pcm.length);
		
		// buf holds the raw frame until pcm is built and is then overwritten with the encoded
		// frame, so the conversion has to come first.
		len = 0;
		if (encodeType == EncodeType.ACT_SPEEX) {//speex编码
			len = (short)speex.encode(pcm, 0, buf);	//访问speex这个类的native
			if (len <= 0)
				continue;
		}
		else if (encodeType == EncodeType.ACT_SILK) {//silk编码
			len = (short)silk.encode(pcm, 0, buf, framesize / PublicConstVar.DEFAULT_BYTES_PER_SAMPLE);	//访问的是silk类的native
			if (len <= 0)
				continue;
		}
		
		//缓冲区放不下时先写出已编码的帧
		if (encodeDataLen + len + 2 > encodeData.length){
			// Reached when, for example, 1200 of 1280 bytes are used and a 90-byte frame needs 92
			// more. The 1200 bytes go out with their frame count, and packing restarts at 0.
			client.WriteTag(encodeData, encodeDataLen, written);
			written = 0;
			encodeDataLen = 0;
		}
		
		//写入编码数据长度（2字节，低位在前）
		encodeData[encodeDataLen] = (byte)(len & 0xFF);
		encodeData[encodeDataLen + 1] = (byte)((len >>> 8) & 0xFF);
		encodeDataLen += 2;
		
		Log.i("test", String.format("end write  framecount %d  i %d  buf.length %d  encodeData.length %d   encodeDataLen %d   len %d", count,i,buf.length,encodeData.length,encodeDataLen,len));
		System.arraycopy(buf, 0, encodeData, encodeDataLen, len);
		Log.i("test", " arraycopy end !");
		encodeDataLen += len;
		// Counted only after the frame is packed, so the total WriteTag adds up matches the frames
		// actually in the file.
		written++;
	}
	if (encodeDataLen > 0) {
		client.WriteTag(encodeData, encodeDataLen, written);
	}
  }

 private short[] byteToShortArray(final byte[] data, int items) {//从帧数据转化为PCM音频数据
	  // Builds samples from little-endian byte pairs, so 0x34, 0x12 become 0x1234. items is the
	  // sample count, framesize / 2.
	  final short[] retVal = new short[items];
	  for(int i = 0; i < retVal.length; i++)
		retVal[i] = (short)((data[i * 2] & 0xff) | (data[i * 2 + 1] & 0xff) << 8);
	  return retVal;
  }
  
  public int GetFileLength() {
    return client.GetFileLength();
  }

  public int GetVolume(){
    return volume;
  }

  public boolean Open(final String path) {
    isOpen = false;
    client.SetParam(encodeType, samplerate);
	if (client.Start(path)) {	//创建音频文件成功
		// Speex is created even though SILK does the encoding, because denoising runs through
		// speex.preprocess.
		speex = new Speex();
		speex.open(samplerate, 4);
		speex.setAGC(false, 0.0f);
		speex.setDenoise(true, -30);
		speex.setVAD(false);
		
		// Overrides the setDenoise(true) above. SetDenoise after Open only decides whether preprocess runs.
		speex.setDenoise(isDenoise, -30);
		if (encodeType == EncodeType.ACT_SILK) {
			silk = new Silk();
			silk.open(samplerate, Silk.GetBitrate(samplerate),
					Silk.GetComplexity(samplerate));
		}

		isOpen = true;
	}
    return isOpen;
  }

  public void PutData(final byte[] data, final int len) {
	// Chunks offered after Stop or StopCompressFile cleared isRecording are dropped. PutTotalData
	// has no such check.
	if(isRecording){
      synchronized (listLock)	{
    	  list.add(new AudioData(data, len));//往列表后面加
      }
	}
  }
  
  public void PutTotalData(final byte[] data) {
	synchronized (listLock)	{
	      list.add(new AudioData(data));//往列表后面加
	}
  }

  public void SetDenoise(final boolean isDenoise) {
    this.isDenoise = isDenoise;
  }

  //实时压缩
  public boolean Start() {
    boolean ok = false;
    if (isOpen) {
      isRecording = true;
      isFinished = false;
      new Thread(new Runnable() {
        public void run() {
          WriteAudioProc();
        }
      }, "AudioData_Writer_Thread").start();

      ok = true;
    }

    return ok;
  }
  
  //在当前线程中压缩
  public boolean StartWrite(){
	    boolean ok = false;
	    if (isOpen)	{
	      isRecording = true;
	      isFinished = false;
	      
	      // Processes just one queued chunk; anything queued later stays in the list.
	      WriteAudioProcSynchronous();
	      // Written on this thread: no writer thread will notify, so Stop must not wait.
	      isFinished = true;

	      ok = true;
	    }
	    return ok;
	  }

  public void Stop(){
    isRecording = false;
    // Blocks until the writer thread leaves its loop, since that thread holds lock the whole time.
    // Chunks still queued at that point are not encoded.
    synchronized (lock)	{
      if (!isFinished)    //如果写入没有结束，就等待结束
        try	{
          lock.wait();
        } catch (final InterruptedException e)  {
          e.printStackTrace();
        }

      // The client flushes its buffer and writes the frame count, so this call has to follow the
      // thread's last WriteTag.
      client.Stop();
      if (speex != null) {
        speex.close();
      }
      if (silk != null) {
        silk.close();
      }

      isFinished = true;
      isOpen = false;
      volume = 0;
    }
  }

  public void StopCompressFile()
  {
	// Finishes the file without taking lock or waiting for a writer thread.
	isRecording = false;
        client.Stop();
        if (speex != null) {
          speex.close();
        }

        if (silk != null){
          silk.close();
        }
        
        isFinished = true;
        isOpen = false;
        volume = 0;
  }
  

  
  /**
   * Holds lock for its whole run and polls every 20 ms while the queue is empty. PutData blocks on
   * listLock while a chunk is being encoded.
   */
  public void WriteAudioProc(){
	  synchronized (lock)	{
	      byte[] buf = new byte[framesize];//取出参数中的所需要长度，并压入buf
	      final byte[] encodeData = new byte[framesize * 2];
	      int encodeDataLen = 0;
	    
	    while (isRecording){
	    	// Empty queue: poll again after 20 ms without giving up lock.
	    	if (list.size() <= 0) {
	    		try{
		    		Thread.sleep(20);
		    	}catch(InterruptedException e){
		    		e.printStackTrace();
		    	}
	    		continue;
	    	}
	    	
	        synchronized (listLock)	{
				audioData = list.remove(0);
				
				short len = 0;
				short count = (short)(audioData.size / framesize);//一个包里多少帧
				
				// continue leaves the listLock block, which releases it before the next poll.
				if (count < 1)continue;
				encodeDataLen = 0;
				short written = 0; // a skipped frame is not counted
				//将数据一帧一帧进行编码
				for (int i = 0; i < count; i++){
					System.arraycopy(audioData.buf, i * framesize, buf, 0, framesize);
					final short[] pcm = byteToShortArray(buf, framesize / PublicConstVar.DEFAULT_BYTES_PER_SAMPLE);				//从帧数据转化为PCM音频数据
					//计算音频音量大小，这里根据音频数据算出来的
					volume = PublicConstVar.CalcSoundVolume(pcm, pcm.length);
					
					//是否去除噪音
					if (isDenoise)
						speex.preprocess(pcm, pcm.length);
					
					len = 0;
					if (encodeType == EncodeType.ACT_SPEEX) {//speex编码
						len = (short)speex.encode(pcm, 0, buf);	//访问speex这个类的native
						if (len <= 0)
							continue;
					}
					else if (encodeType == EncodeType.ACT_SILK) {//silk编码
						len = (short)silk.encode(pcm, 0, buf, framesize / PublicConstVar.DEFAULT_BYTES_PER_SAMPLE);	//访问的是silk类的native
						if (len <= 0)
							continue;
					}

					//缓冲区放不下时先写出已编码的帧
					if (encodeDataLen + len + 2 > encodeData.length){
						client.WriteTag(encodeData, encodeDataLen, written);
						written = 0;
						encodeDataLen = 0;
					}

					//写入编码数据长度（2字节，低位在前）
					encodeData[encodeDataLen] = (byte)(len & 0xFF);
					encodeData[encodeDataLen + 1] = (byte)((len >>> 8) & 0xFF);
					encodeDataLen += 2;
					
					System.arraycopy(buf, 0, encodeData, encodeDataLen, len);
					encodeDataLen += len;
					written++;
				}
				if (encodeDataLen > 0) {
					client.WriteTag(encodeData, encodeDataLen, written);
				}
				
			}      
	      }
	      isFinished = true;
	      lock.notifyAll();
	    }
	  }
}
