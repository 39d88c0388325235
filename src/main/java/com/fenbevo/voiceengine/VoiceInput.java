/*
 * Captures mono 16-bit PCM from the microphone on a dedicated thread and hands it to a
 * VoiceCallBack in chunks of exactly two frames. Start creates the AudioRecord if it is missing,
 * then launches a thread running RecordingProc, which reads one frame at a time and gathers the
 * reads into micBuffer, delivering it whenever it fills. Stop clears isRecording, waits on lock
 * until the thread has left its loop, then stops and releases the recorder, so the next Start must
 * build a new one.
 */
package com.fenbevo.voiceengine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class VoiceInput{

	//采集数据回调
	private VoiceCallBack captureInterface = null;
	//录音机
	private AudioRecord audioRecord = null;
	//是否正在录音中
	private volatile boolean isRecording=false;
	//录音缓冲区长度
	private int recBufSize=0;
	//录音采样率
	private int samplerate=PublicConstVar.DEFAULT_SAMPLERATE;
	//处理数据,frame
	private int oneFrameBufSize=0;
	/**
	 * Accumulation buffer of two frames; micBufferLen counts how many of its bytes hold data not
	 * yet delivered, and the same array is passed to every callback and then overwritten.
	 */
	private int micBufferSize=0;
	private byte[] micBuffer=null;
	private int micBufferLen=0;
	/**
	 * The recording thread holds this monitor for its whole loop, so Stop cannot release the
	 * recorder while a read is in progress.
	 */
	private Object lock=new Object();
	/**
	 * Starts true so that a Stop with no thread ever started never waits.
	 */
	volatile private boolean isFinished=true;
	//录音线程	
	private Thread recordingThread=null;
	
	/**
	 * The recorder is created here; if that fails audioRecord stays null and Start tries again.
	 */
	public VoiceInput(int samplerate,VoiceCallBack captureInterface){

		this.captureInterface=captureInterface;
		this.samplerate=samplerate;
		oneFrameBufSize=PublicConstVar.SIZE_PER_FRAME(this.samplerate, PublicConstVar.DEFAULT_CHANNELS);
		//缓冲区为两帧
		micBufferSize=oneFrameBufSize*2;
		micBuffer=new byte[micBufferSize];
		CreateAudioRecord();
	}	
	
	/**
	 * Uses the platform's minimum buffer size for the rate; on any failure it returns false and
	 * leaves audioRecord null rather than half-built.
	 */
	public boolean CreateAudioRecord()
	{
		recBufSize = AudioRecord.getMinBufferSize(samplerate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		try{
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
										  samplerate,
										  AudioFormat.CHANNEL_CONFIGURATION_MONO,
										  AudioFormat.ENCODING_PCM_16BIT, recBufSize);
			if(audioRecord.getState()!=AudioRecord.STATE_INITIALIZED)
			{
				Log.i("VoiceInput", "failed to create AudioRecord");
				audioRecord.release();
				audioRecord=null;
				return false;
			}
		}catch(IllegalArgumentException e)
		{
			e.printStackTrace();
			Log.i("VoiceInput", "failed to create AudioRecord");
			if(audioRecord!=null)
				audioRecord.release();
			audioRecord=null;
			return false;
		}	
		return true;
	}
	
	public boolean Start()
	{
		if(null==audioRecord&&CreateAudioRecord()==false)
		{
			return false;
		}
		// Drops partial data left from an earlier session, so the first delivered chunk holds only
		// new audio.
		micBufferLen=0;
		try {
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		}
		// Cleared before the thread starts, so a Stop that arrives early still waits for the
		// thread to finish.
		isFinished=false;
		isRecording = true;
		recordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				RecordingProc();
			}
		},"Audio_Recorder_Thread");
		recordingThread.start();
		return true;
	}
	//录音线程处理函数
	private void RecordingProc()
	{
		
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		// If Stop takes the lock first, it sees isFinished false and waits, and wait releases the
		// lock so this loop can run, see isRecording false and exit.
		synchronized(lock)
		{
			byte[] buffer = new byte[oneFrameBufSize];

			try {
			while (isRecording)
			{
				//返回值为实际读取的字节数
				int status=audioRecord.read(buffer, 0, oneFrameBufSize);
				if(status==AudioRecord.ERROR_INVALID_OPERATION)
				{
					throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
				}
				else if(status==AudioRecord.ERROR_BAD_VALUE)
				{
					throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
				}
				else if(status<0)
				{
					throw new IllegalStateException("read() returned error " + status);
				}
				// Splits a read that overflows the buffer; for example, with a 640-byte buffer,
				// 500 bytes held and 320 read, 140 bytes fill the buffer, it is delivered and
				// reset, and the other 180 bytes start the next chunk.
				int bufferremains=0;
				if(micBufferLen+status>micBufferSize)
					bufferremains=micBufferLen+status-micBufferSize;
				System.arraycopy(buffer, 0, micBuffer, micBufferLen, status-bufferremains);
				micBufferLen+=(status-bufferremains);
				if(micBufferLen==micBufferSize)
				{
					if(captureInterface!=null)
						captureInterface.OnCaptureData(micBuffer);
					micBufferLen=0;
				}
				if(bufferremains>0)
				{
					System.arraycopy(buffer, status-bufferremains, micBuffer, 0, bufferremains);
					micBufferLen=bufferremains;
				}
			}
			} catch (IllegalStateException e) {
				// A read error ends the recording, and Stop still finds the thread finished.
				Log.i("VoiceInput", e.getMessage());
			}
			// Set even after a read error, so Stop's wait always ends.
			isFinished=true;
			lock.notifyAll();
		}
	}
	
	public boolean Stop()
	{
		if(isRecording)
		{
			isRecording = false;
			synchronized(lock)
			{
				if(!isFinished)
				{
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}			
				}
			
				// The thread has finished by now, so the recorder is no longer being read when it
				// is released.
				try {
					audioRecord.stop();
					audioRecord.release();
					audioRecord = null;
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
}
