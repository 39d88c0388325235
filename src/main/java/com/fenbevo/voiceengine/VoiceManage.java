/*
 * Runs one session at a time, either recording into a file or playing one back. Open picks the
 * mode and builds an AudioDataWriter with a VoiceInput, or an AudioDataReader; Start then starts
 * them, and Stop stops them and marks the session closed, so another Open is needed before the
 * next Start. As the VoiceCallBack, it receives captured chunks from VoiceInput and the
 * end-of-playback signal from the reader. The sample rate and denoise setting take effect only at
 * Open.
 */
package com.fenbevo.voiceengine;

import android.util.Log;

public class VoiceManage implements VoiceCallBack{

	private VoiceInput vinput=null;//录音输入
	private AudioDataWriter audioWriter=null;//录音数据处理
	
	private AudioDataReader audioReader=null;
	
	private PlayEventCallBack playEventCallback=null;//播放事件回调
	private RecordEventCallback recordEventCallback=null;
	
	private int samplerate=PublicConstVar.DEFAULT_SAMPLERATE;//采样率:8000或16000
	boolean isDenoise=false;//是否降噪,默认否
	boolean isRunning=false;//是否已经启动
	boolean isRecord=false;//录音或播放模式
	boolean isOpen=false;//是否已经打开
	
	public VoiceManage(){
		
	}
	public void SetPlayEventCallBack(PlayEventCallBack playEventCallback)
	{
		this.playEventCallback=playEventCallback;
	}
	public void SetRecordEventCallBack(RecordEventCallback recordEventCallback)
	{
		this.recordEventCallback=recordEventCallback;
	}
	/**
	 * VoiceStart
	 * @return
	 */
	public synchronized boolean Start(){
		
		// Returns false when nothing is open, and true without restarting when already running.
		if(isOpen)
		{
			if(isRunning)
			{
				return true;
			}
			else
			{
				if(isRecord)
				{
					if(audioWriter!=null)
					{
						if(!audioWriter.Start())
							return false;
					}
					if(vinput!=null)
					{
						vinput.Start();
					}
						
				}
				else
				{
					if(audioReader!=null)
					{
						if(!audioReader.Start())
							return false;
					}
				}
				isRunning=true;
			}
		}
		else
			return false;
		return true;
	}
	
	
	/**
	 * VoiceStop
	 */
	public synchronized void Stop(){
		if(isRecord)
		{
			if(vinput!=null)
			{
				vinput.Stop();
				// Dropped because each recording Open builds a new VoiceInput; the writer and
				// reader are kept, so GetFileLength still answers after Stop.
				vinput=null;
			}
			if(audioWriter!=null)
				audioWriter.Stop();
		}else
		{
			if(audioReader!=null)
				audioReader.Stop();
		}
			
		isOpen=false;
		isRunning=false;
	}
	
	@Override
	public void OnPlayingIsDone() {
		// Closes the session before telling the listener, so a listener that opens a new session
		// starts from a closed state.
		Stop();
		Log.i("VoiceManage", "playEventCallback.PlayingIsAutoStop()");
		if(playEventCallback!=null)
			playEventCallback.PlayingIsAutoStop();
	}
	@Override
	public void OnCaptureData(byte[] databuffer) {
		if(audioWriter!=null)
		{
			// Called on the recording thread; the writer gets each chunk before the listener does,
			// and nothing is forwarded when no writer exists.
			audioWriter.PutData(databuffer, databuffer.length);
			if(recordEventCallback!=null)
				recordEventCallback.RecordAudioData(databuffer);
		}		
	}
	
	/**
	 * 设置采样率(8K或16K)，默认为16K
	 * @param samplerate
	 */
	public boolean SetSamplerate(int samplerate)
	{		
		// Only 8000 and 16000 are accepted; any other value leaves the rate unchanged.
		if((samplerate!=8000)&&(samplerate!=16000))
			return false;
		this.samplerate=samplerate;
		return true;
	}
	
	public void SetDenoise(boolean isDenoise)
	{
		this.isDenoise=isDenoise;
	}
	
	public boolean Open(boolean isRecord,String filePath)
	{
		// A second Open while one is open returns true and keeps the old mode and file.
		if(!isOpen)
		{
			this.isRecord=isRecord;
			if(isRecord)
			{
				audioWriter=new AudioDataWriter(samplerate);
				audioWriter.SetDenoise(isDenoise);//设置降噪参数
				// On failure isOpen stays false, so Start also returns false.
				if(!audioWriter.Open(filePath))
				{
					return false;	
				}				
				vinput=new VoiceInput(samplerate, this);
			}
			else
			{
				audioReader=new AudioDataReader(this);
				if(!audioReader.Open(filePath))
				{															
					return false;
				}
			}
			isOpen=true;
		}
		return true;
	}
	public boolean SetPlayVolAmplification(double vol)
	{
		// Accepts 0 to 30 inclusive, and reports success only when a playback reader exists.
		if(!(vol>=0&&vol<=30))
			return false;
		if(audioReader!=null)
		{
			audioReader.SetVolAmplification(vol);
			return true;
		}
		return false;
	}
	public int GetFileLength()
	{
		if(isRecord)
		{
			if(audioWriter!=null)
				return audioWriter.GetFileLength();
		}
		else
		{
			if(audioReader!=null)
				return audioReader.GetFileLength();
		}
		return 0;
	}
	public int GetVolume() {
		int vol=0;
		// Returns 0 unless a session is running.
		if(isRunning)
		{
			if(isRecord)
			{
				if(audioWriter!=null)
					vol=audioWriter.GetVolume();
			}
			else
			{
				if(audioReader!=null)
					vol=audioReader.GetVolume();
			}
		}
		
		return vol;
	}
}
