/*
 * Plays an iLBC recording from a file on its own thread, passing it one frame at a time to
 * TiklCodec, and reports the end of playback to a callback. startPlaying stops every player and
 * recorder through forceStopAll, sets the static keepRunning flag and this instance's isPlaying
 * flag, and then starts run. The loop continues while both flags are set, so stopPlaying ends one
 * player and forceStopAll ends all of them. The callback handler is held statically, so the
 * handler from the latest startPlaying gets the events of whichever player thread ends. Duration
 * is derived from the file length at 20 ms per frame.
 */
package mobi.normerio.lib.im;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenviro.arcvoice.ArcAudioRecorderHandler;
import com.zenviro.arcvoice.ArcError;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;

import mobi.normerio.lib.audio.TiklCodec;

/**
 * Play a saved ilbc file 
 */
public class TiklAudioFilePlayer implements Runnable
{
	private static final String TAG = "TiklAudioFilePlayer";
	private String filePath;
	private File readFile;
	/**
	 * Static and shared by all players; startPlaying sets it and forceStopAll clears it.
	 */
	private static volatile boolean keepRunning = false;
	private volatile boolean isPlaying = false;
	
	private static ArcAudioRecorderHandler playbackHandler;
	
	public TiklAudioFilePlayer(String filePath)
	{
		this.filePath = filePath;
		readFile = new File(filePath);
	}
	
	/**
	 * After clearing the players' and the recorders' shared flags, this waits 100 ms so a running
	 * playback or recording loop can exit before a new player or recorder starts.
	 */
	public static void forceStopAll()
	{
		
		keepRunning = false;
		TiklAudioFileRecorder.keepRunning = false;
		
		try 
		{
			Thread.sleep(100);
		}catch(Exception e){}
		
		Log.v(TAG, "Force Stopped All Players and Recorders...");
	}
	
	private void invokeStopCallBack(final boolean naturalStop)
    {
		// The finish callback is posted to the main looper, while onAudioPlaybackFailed is called
		// directly on the playback thread.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run() 
			{
				if(playbackHandler!=null){
					playbackHandler.onAudioPlaybackFinished(filePath, naturalStop);
				}				
			}
		});
    }
	
	public int getDuration()
	{
		try {
            long size = readFile.length();
            // Integer division drops a trailing partial frame: a file of 100 whole frames plus a
            // few extra bytes gives 100 packets and a duration of 2000 ms.
            long packets = size / TiklCodec.ilbcFrameSizeBytes;
        	return (int) (20L * packets); // miliseconds *packets - each packet is 20 ms
		} catch (Exception e) {
        	return 0;
        }		
	}
	
	@Override
	public void run() 
	{
		byte[] data = new byte[TiklCodec.ilbcFrameSizeBytes];		
    	TiklCodec codec = new TiklCodec();	    	
    	boolean naturalStop = false;
    	BufferedInputStream is = null;
    	
		try
		{
			is = new BufferedInputStream(new FileInputStream(readFile));

            // Counts down once per frame, so the loop ends after the last whole frame as a natural
            // stop, and a trailing partial frame is not played.
            int packets = (int) (readFile.length() / TiklCodec.ilbcFrameSizeBytes);
            
			codec.startPlayer();
				
			Log.e(TAG,"Audio File Player started....");

			while (isPlaying && keepRunning )
			{
				try
				{
					is.read(data);
					codec.playFrame(data);
					packets--;
                    if(packets<=0){
                    	isPlaying = false;
                    	naturalStop = true;
                    }
				}catch(EOFException e){
                    isPlaying = false;
                    naturalStop = true;
                }
			}

			// Waits up to 20 times 25 ms, about 500 ms, before the finally block stops the codec;
			// once keepRunning is cleared, the remaining passes skip their sleep.
			for(int i=0 ; i<20 ;i++)
            {
            	if(keepRunning){
            		Thread.sleep(25);
            	}
            }

			Log.v(TAG, "Finished playing audio file...");
			
			Log.d(TAG,"ended player loop");
			// naturalStop stays false when stopPlaying or forceStopAll ended the loop.
			invokeStopCallBack(naturalStop);
		}
		catch(Exception e)
		{
			Log.e(TAG,"Player busted",e);
			if(playbackHandler!=null){
				playbackHandler.onAudioPlaybackFailed(filePath, ArcError.RECORDING_PLAYBACK_FAILURE);
			}
		}
		finally
		{
			try { if (is != null) is.close(); } catch (Exception e) {}
			// The codec is stopped and isPlaying is cleared on every exit, so this instance can be
			// started again.
			codec.stopPlayer();
			Log.v(TAG, "TiKLCode Player is stopped...");
		    isPlaying = false;
		    Log.d(TAG, "Player finished...");
		}
	}
	
	public void startPlaying(ArcAudioRecorderHandler playbackCallbackHandler) 
	{					
		// The handler is replaced even when this call then returns because playback is already
		// running.
		playbackHandler = playbackCallbackHandler;
		if(isPlaying)
		{
			Log.v(TAG, "Already Playing..");
			return;
		}
		// Blocks the caller for 100 ms before this player sets keepRunning again.
		forceStopAll();
		keepRunning = true;
		isPlaying = true;
		Thread t = new Thread(this);
		t.start();
	}
	
	public void stopPlaying()
	{
		// Ends only this instance's loop; the shared keepRunning flag stays set.
		isPlaying = false;
	}
}
