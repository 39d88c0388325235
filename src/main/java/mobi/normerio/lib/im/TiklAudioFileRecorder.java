/*
 * Records microphone audio on its own thread and writes each iLBC frame from TiklCodec to one
 * file. When a second path is given, it also writes the frame's PCM, resampled from 8 kHz to 16
 * kHz, to that file. startRecording stops all players and recorders, marks this instance as latest
 * with keepRunning set, and starts run. The loop continues while recordingInProgress, keepRunning
 * and latest all still allow it, so stopRecording, TiklAudioFilePlayer.forceStopAll or a newer
 * startRecording each end it. The handler is told of success after the codec starts, and of
 * failure on an exception or a repeated start.
 */
package mobi.normerio.lib.im;

import android.util.Log;

import com.zenviro.arcvoice.ArcAudioRecorderHandler;
import com.zenviro.arcvoice.ArcError;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import mobi.normerio.lib.audio.AudioFrame;
import mobi.normerio.lib.audio.Resampler;
import mobi.normerio.lib.audio.TiklCodec;

/**
 * Record Microphone Audio and write into a given file
 */
public class TiklAudioFileRecorder implements Runnable {

	private static final String TAG = "TiklAudioFileRecorder";
	private String writeFilePath;
	private File writeFile;
	private File writePCMFile;
	private volatile boolean recordingInProgress = false;
	/**
	 * Reset at the start of run and incremented after each written frame; getDuration gives 20 ms
	 * per frame, so 150 frames give 3000 ms.
	 */
	private int totalPackets = 0;
	private ArcAudioRecorderHandler audioRecorderHandler;
	/**
	 * Shared by all recorders. run of the latest recorder clears it when it ends, so each recording
	 * needs startRecording to set it again.
	 */
	public static volatile boolean keepRunning = false;
	/** The recorder started last; an earlier one still running stops and leaves keepRunning alone. */
	private static volatile TiklAudioFileRecorder latest;

	public TiklAudioFileRecorder(String writeFilePath, String writePCMFilePath,ArcAudioRecorderHandler audioRecorderHandler) 
	{
		this.writeFilePath = writeFilePath;
		this.writeFile = new File(writeFilePath);

		if(writePCMFilePath != null)
			this.writePCMFile = new File(writePCMFilePath);
		else
			this.writePCMFile = null;

		this.audioRecorderHandler = audioRecorderHandler;
	}

	public int getDuration() 
	{
		int packets = totalPackets;
		return 20 * packets; // miliseconds *packets - each packet is 20 ms
	}

	public double getRealTimeVolume()
	{
		// Reads TiklCodec's static last-frame power, not a value kept by this recorder.
		return TiklCodec.getLastFramePower();
	}

	@Override
	public void run()
	{
		totalPackets = 0;

		TiklCodec codec = new TiklCodec();
		Resampler resampler = new Resampler();

		BufferedOutputStream os = null;
		BufferedOutputStream pcmOs = null;

		try 
		{
			os = new BufferedOutputStream
					(new FileOutputStream(writeFile));

			if (writePCMFile != null)
			{
				pcmOs =	new BufferedOutputStream(new FileOutputStream(writePCMFile));
			}

			codec.startRecorder();
			Log.e(TAG, "recorder started");

			if (audioRecorderHandler != null)
				audioRecorderHandler.onAudioRecordingStartSuccess(writeFilePath);

			while (recordingInProgress && keepRunning && latest == this) 
			{
				AudioFrame audioFrame = codec.getRecordedFrame();

				os.write(audioFrame.ilbcFrame);

				if (pcmOs != null) {
					resampler.Write8kTo16kFile (audioFrame.pcmFrame, pcmOs);
				}
				totalPackets++;
			}

			// The streams are closed inside the try so that a flush or close error reaches the
			// catch and is reported; the finally block closes them again and swallows any
			// exception.
			os.flush();
			os.close();

			if (pcmOs != null) 
			{
				pcmOs.flush();
				pcmOs.close();
			}

			Log.d(TAG,"ended recorder loop");
		}
		catch (Exception e) 
		{
			Log.e(TAG,"recorder busted",e);

			// Every exception is reported as INVALID_FILE, including a failure to open the files
			// or start the codec.
			recordingInProgress = false;
			if (audioRecorderHandler != null) 
			{
				audioRecorderHandler.onAudioRecordingFailed(writeFilePath, ArcError.INVALID_FILE);
			}
		} 
		finally
		{
			try { if (os != null) os.close(); } catch (Exception e) {}
			try { if (pcmOs != null) pcmOs.close(); } catch (Exception e) {}
			codec.stopRecorder();
			recordingInProgress = false;
			Log.d(TAG,"Speex File Recorder Stopped");
		}
		// Locks the same class monitor as startRecording, so an older run that ends after a newer
		// recorder has started cannot clear the newer recorder's keepRunning flag.
		synchronized (TiklAudioFileRecorder.class) {
			if (latest == this) keepRunning = false;
		}
	}

	public void startRecording()
	{
		// recordingInProgress stays true until run's finally block, so a second start on this
		// instance during a recording is rejected and reported.
		if (recordingInProgress) 
		{
			Log.v(TAG, "Already Recording..");
			if (audioRecorderHandler != null) {
				audioRecorderHandler.onAudioRecordingFailed(writeFilePath, ArcError.AUDIO_MESSAGE_ALREADY_RECORDING);
			}
			return;
		}
		TiklAudioFilePlayer.forceStopAll();
		// Set before the thread starts, so a second startRecording right after this one is
		// rejected.
		recordingInProgress = true;
		synchronized (TiklAudioFileRecorder.class) {
			latest = this;
			keepRunning = true;
		}
		new Thread(this).start();
	}

	public void stopRecording() 
	{
		try
		{
			// Blocks the caller for 300 ms in all; the first 200 ms leave room for about ten more
			// 20 ms frames before the flag is cleared.
			Thread.sleep(200);
			recordingInProgress = false;
			Thread.sleep(100);
		}
		catch(Exception e){}
	}
}
