/*
 * Captures, encodes, decodes and plays 8 kHz mono voice, one 160-sample frame at a time, with no
 * jitter buffer or echo cancellation. getRecordedFrame reads the mic, computes a smoothed loudness
 * mapped to 0..1, iLBC-encodes the frame, and returns everything in one reused AudioFrame.
 * playFrame decodes a 38-byte frame, scales it by playVolume and writes it to the track. Loudness
 * state and volume settings are static, so all instances share them. startRecorder and startPlayer
 * must run before frames are read or played, and the stop methods release the devices.
 */
package mobi.normerio.lib.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

/**
 * This class facilitates voice encode & decode as well as capture
 * of outgoing mic audio. Currently using ILBC codec.
 */

public class TiklCodec {

    
	private static final String TAG = "TiKLCodec";

    public static final int pcmFrameSizeShorts = 80*2;   // frame size in shorts
    public static final int pcmFrameSizeBytes = 80*4;    // frame size in bytes
    public static final int ilbcFrameSizeBytes = 38;

	private static int volumeBoost = 1;
	public static int currentBoostStep = 0;
    
	/**
	 * Boost steps 0 to 4 map to factors 1 to 5.
	 */
	private static final int volumeMap[] = {1,2,3,4,5};
	
    /**
     * Number of per-frame dB values averaged by getPower.
     */
    private static final int PWR_SLIDE_SIZE_FRAMES = 5;  // k
    
    int frequency = 8000;
    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    int recBufferSize, playBufferSize;

    AudioRecord audioRecorder;
    AudioTrack audioPlayer;
    int framesRecorded, framesPlayed;

    short[] recBuffer = new short[pcmFrameSizeShorts];    // recorder buffer
    short[] playBuffer = new short[pcmFrameSizeShorts];  // player buffer
    byte[] encFrame = new byte[ilbcFrameSizeBytes];                   // encoded buffer
    
	/**
	 * Latest 0..1 loudness from getPower, shared by all instances.
	 */
	private static double recPower;

    private static double[] pwrWindow = new double[PWR_SLIDE_SIZE_FRAMES];
    /**
     * Incremented before each store, so values go into slot pwrIndx % 5 starting at slot 1.
     */
    private static int pwrIndx = 0;
    
	
	public static double getLastFramePower() {
		return recPower;
	}
	
	/**
	 * Computes frame RMS in dB, averages the last 5 values, and maps the average onto
	 * minPower..maxPower as 0..1. Example: samples all 1000 give RMS 1000, dB 60; once the window
	 * holds only 60s, 60 on 50..70 gives 0.5. Slots start at 0, so the first such frame averages
	 * to only 12 dB. A silent frame gives log10(0), infinite dB, and returns 0 without touching
	 * the window.
	 */
	private double getPower(short[] buffer) {

		double dB = 0;
		double sum = 0;
		double rms = 0;
		double range = 0;
		
		// summation for the average of accumulative audio samples
		for (int i = 0; i < buffer.length; i++)
			sum += buffer[i] * buffer[i];

		//calculate the root mean square (rms)
		rms = Math.sqrt(sum / buffer.length);
		
		if (!Double.isNaN(rms) && (! Double.isInfinite(rms))) {
			dB = 20 * Math.log10(rms);
			if ((! Double.isNaN(dB)) && (! Double.isInfinite(dB))) {
				pwrIndx++;
				pwrWindow[pwrIndx%PWR_SLIDE_SIZE_FRAMES] = dB;
				double dbSum = 0;
				for (int i=0; i<PWR_SLIDE_SIZE_FRAMES; i++) {
					dbSum += pwrWindow[i];
				}
				double dbAvg = dbSum / PWR_SLIDE_SIZE_FRAMES;
				
				// After 10 frames, the bounds track the quietest and loudest averages. minPower
				// then creeps up 0.15 dB per frame and is clamped to 20..50, so a quiet spell of
				// 40 dB is forgotten over about 67 frames. maxPower only grows.
				if (framesRecorded > 10) {
					if (dbAvg < minPower) minPower = dbAvg;
					if (dbAvg > maxPower) maxPower = dbAvg;
					double step = 0.15;
					double minCapVal = 20;
					double maxCapVal = 50;
				
					minPower = minPower + step;
					minPower = Math.max(minCapVal, minPower);
					minPower = Math.min(maxCapVal, minPower);
				}
				// the averaged dB between minPower and maxPower is mapped to 0-1 range
				range = powerScale(dbAvg,minPower,maxPower,0,1);
				if (range > 1) range = 1;
				if (range < 0) range = 0;
				if (framesRecorded % 10 == 0) {
					Log.v(TAG, "\tRMS:"+dB+"\trmsAvg: "+dbAvg+"\tMin:"+minPower+"\tMax:"+maxPower + "\tScaled:"+range);
				} 
				
			} else {
				Log.v(TAG, "Signal rmdB:" + dB + " sqr:" + sum + " len:" + buffer.length);
				
			}
		} else {
			Log.v(TAG, "Signal rms:" + rms + " sqr:" + sum + " len:" + buffer.length);
			
		} 
	
		return range;
	}
	
    private static double minPower = 50;   // will be 0 in the range 0-1
    private static double maxPower = 70;   // will be 1 in the range 0-1
    
    private double powerScale(double inVal, double inMin, double inMax,
			double outMin, double outMax) {
		return (inVal - inMin)/(inMax-inMin) * (outMax-outMin) + outMin;
	}
    
	private short[] tempResult = new short[pcmFrameSizeShorts];

	/**
	 * step must be 0 to 4; any other value throws ArrayIndexOutOfBoundsException before anything
	 * is changed.
	 */
	public static void setBoostVolume(int step){
		currentBoostStep = step;
		volumeBoost = volumeMap[step];
		Log.v(TAG, "Volume Step = " + currentBoostStep + " and Volume Boost = " + volumeBoost);
	}
	
    /**
     * Playback gain used by every instance's playFrame.
     */
    private static double playVolume = 1.0;
    
	public static void setPlayVolume(double vol){
		playVolume = vol;
	}
	
	/**
	* Adjust the volume
	* 
	*/
	void adjustVolume(short[] audioSamples, float volume){
		
		int samplesPerFrame = pcmFrameSizeShorts;
		int tempPlayVol;
		for (int i = 0; i < samplesPerFrame; i++){
			
			tempPlayVol = (int) (audioSamples[i] *volume);
			
			audioSamples[i] = (short) tempPlayVol;
			
		 }
		
		
	}
 
    /**
     * One object returned by every getRecordedFrame call, so callers must use its contents before
     * the next read.
     */
    AudioFrame recFrame = new AudioFrame();
			
    /**
     * Blocks in read for one frame. On a short read, it returns recFrame unchanged, holding the
     * previous frame's data, or null fields if no full frame was read yet.
     */
    public synchronized AudioFrame getRecordedFrame() {
       
    	int samples;
        samples = audioRecorder.read(recBuffer, 0, pcmFrameSizeShorts);
        
      framesRecorded++;
      if (samples < pcmFrameSizeShorts) {
            Log.v(TAG, "Error samples.read is less than 160..:= " + samples);
            return recFrame;
        } else {
	           
        	// References recBuffer directly, so the next read overwrites this PCM.
        	this.recFrame.pcmFrame = recBuffer;
        	
        	//compute and store power of the outgoing short buffer
       	    this.recPower = getPower(recBuffer);
       	    this.recFrame.recPower = this.recPower;
       	    
            IlbcCodec.encodeFrame(recBuffer, 0, encFrame, pcmFrameSizeShorts);
            this.recFrame.ilbcFrame = encFrame;
            
            return this.recFrame;
        }
    }
    
    
    /**
     * Rejects any frame not exactly 38 bytes long. It decodes into playBuffer, scales it in place,
     * then writes it with a blocking stream write.
     */
    public synchronized  void playFrame(byte[] ilbcFrame) {
        
    	short[] decodedFrame = playBuffer;
    	if (ilbcFrame.length != ilbcFrameSizeBytes) {
            Log.v(TAG, "Input Speex Frame Incorrect Len:" + ilbcFrame.length);
            return;
        }
        try {
            IlbcCodec.decodeFrame(ilbcFrame, playBuffer, ilbcFrameSizeBytes);
            
            adjustVolume(playBuffer, (float)this.playVolume); //Adjust Playback volume
            
            framesPlayed++;
            audioPlayer.write(decodedFrame, 0, decodedFrame.length);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception while decoding:  " + e.getMessage());
        }
    }
    
    // writes one second of silence
    public void playNull(){
    	for(int i=0; i<50; i++){
    		audioPlayer.write(nullArray, 0, nullArray.length);	
    	}
    }
    
    // writes 100ms of silence
    public void playNull100ms(){
    	for(int i=0; i<5; i++){
    		audioPlayer.write(nullArray, 0, nullArray.length);	
    	}
    }
    
    // writes half a second of silence
    public void playNullHalfSecond(){
    	for(int i=0; i<25; i++){
    		audioPlayer.write(nullArray, 0, nullArray.length);	
    	}
    }
    
    short[] nullArray = new short[pcmFrameSizeShorts]; //null array of same length
    
    /**
     * Raises the calling thread to audio priority. The buffer is fixed at 8000 bytes (4000 samples
     * at 16-bit mono), and the platform minimum is only logged.
     */
    public void startPlayer() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        
   // create the Audio Track
        int minPlayBufferSize = AudioTrack.getMinBufferSize(frequency, 
        		AudioFormat.CHANNEL_OUT_MONO, audioEncoding);
        
        playBufferSize = 8000;	// 0.5 seconds
        
        audioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, 
        		AudioFormat.CHANNEL_OUT_MONO, audioEncoding, playBufferSize, AudioTrack.MODE_STREAM);
        audioPlayer.play();

        Log.v(TAG, "Speex Player Started MinBuf in Bytes = " + minPlayBufferSize + " Ours:" + playBufferSize);
    }

    /**
     * Uses 20 times the platform minimum buffer and starts recording immediately, so reads can
     * begin right away.
     */
    public void startRecorder() {
    	Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        int minRecBufferSize = AudioRecord.getMinBufferSize(frequency, AudioFormat.CHANNEL_IN_MONO, audioEncoding);
        recBufferSize = 20*minRecBufferSize;
        audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, AudioFormat.CHANNEL_IN_MONO, audioEncoding, recBufferSize);
        audioRecorder.startRecording();
        framesRecorded = 0;
        Log.v(TAG,"TiKL Recording Min Buffer in Bytes:=" + minRecBufferSize + " Our Buffer:" + recBufferSize);
	}
	

	/**
	 * Release runs even if stop throws, and the field is nulled so a second call only logs.
	 */
	public void stopPlayer() {
		if (audioPlayer == null) {      // already closed
    		Log.v(TAG, "Cannot stop audio player..its null");
    		return;
    	}
		try{
			Log.v(TAG, "TiKL Audio player stopped");
			audioPlayer.stop();
		}catch (Exception exc){
			Log.v(TAG, "Exception while stopping player..." + exc.getMessage());
		}
		finally {
			audioPlayer.release();
	        audioPlayer = null;
		}
	}

	/**
	 * If the recorder is already null, both stop and release throw, and the outer catch logs it.
	 */
	public void stopRecorder() {
    	Log.v(TAG, "GSM Audio recorder Stopped Frames Recorded = " + framesRecorded);
    	try{
    		try{
    			audioRecorder.stop();
    		}
    		finally {
    			// Released and cleared even if stop throws.
    			audioRecorder.release();
    			audioRecorder = null;
    		}
    	}
    	catch (Exception exc){
    		Log.v(TAG, "Exception while closing stoping recorder " + exc.getMessage());
    	}
	}
	
}
