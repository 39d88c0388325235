package mobi.normerio.lib.audio;

import java.io.File;

import mobi.normerio.lib.im.AudioRecorder;
import mobi.normerio.lib.system.BackgroundRunner;

/**
 * Converts a recording in the background. It does nothing if a path is null or empty, the duration
 * cannot be read, or the recording is over 30 seconds.
 */
public class AudioConverter implements Runnable {
	String inputFile=null;
	String outputFile=null;
	
	public AudioConverter(String inputFile, String outputFile) {
		this.inputFile = inputFile;
		this.outputFile = outputFile;	
	}

	public void convert() {
		// Run in background, respond immediately
		BackgroundRunner.run(this);
	}
	
	@Override
	public void run() {

		if(inputFile == null || inputFile.isEmpty()
		  || outputFile == null || outputFile.isEmpty())
			return;
		
		// First check the duration of the recording
		int speakingTimeInSeconds;
		try {
			speakingTimeInSeconds = AudioRecorder.getFileDurationSeconds(
					new File(inputFile));
		} catch (Exception ex) {
			return;
		}
		// Exactly 30 seconds is still converted.
		if (speakingTimeInSeconds>30) return;
		
		// Then convert it
		int sts = IlbcToRaw.convert(inputFile, outputFile);
		// A status of 0 means the conversion succeeded.
		if (sts == 0) {
			// success converting ilbc to raw
		} else {
			// fail
		}
	}
}
