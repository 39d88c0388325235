/*
 * Fetches the attachment of a received MediaMessage on a background thread. downloadFullMedia must
 * be called first: it reads the source URL from the message, picks a destination file through
 * ChatManager when none is set, marks the message as downloading and hands this object to
 * BackgroundRunner, and run() then uses the sourceUrl and destPath it stored. run tries up to 10
 * downloads, and a success is passed to AsyncMessageManager only for VOICE_SPEEX messages.
 */
package mobi.normerio.lib.im;

import android.util.Log;

import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.client.AsyncMessageManager;

import java.io.File;
import java.io.FileNotFoundException;

import mobi.normerio.lib.aws.ProgressTransfer;
import mobi.normerio.lib.net.ControlRxTx;
import mobi.normerio.lib.phone.TimeUtils;
import mobi.normerio.lib.system.BackgroundRunner;
import mobi.normerio.lib.wire.control.ChatMessage;

public class MediaReceiver implements Runnable {

	private static final String TAG = "MediaReceiver";
	
	private final String RECEIVER; 	
	private final MediaMessage msg;
	

	private String sourceUrl;

	private String destPath;

	public MediaReceiver(MediaMessage msg) {
		this.msg = msg;
		// The message id is built into a prefix so the log lines of parallel downloads can be told
		// apart.
		this.RECEIVER = "MediaReceiver " + this.msg.superChatMessage.getMsgId()+": ";
	}

	/**
	 * To be implemented....
	 */
	private void reportFailure(ArcError error, Exception e) {
		
	}
	
	/**
	 * Notifies listeners that the media was downloaded to destPath
	 * 
	 * @param destPath
	 */
	private void reportSuccess(String destPath) {
		// Only Speex voice messages raise a listener callback; every other type finishes without
		// one.
		switch (msg.getMediaType()) {
		case ChatMessage.MediaType.VOICE_SPEEX:
			AsyncMessageManager.INSTANCE.notifyReceivedVoiceMessage(msg, destPath);
		    break;
		default:				
		}
	}
		
	/**
	 * Starts a background receiving of the full media file
	 */
	public void downloadFullMedia() {	
		// starts the Thread
		sourceUrl = msg.superChatMessage.getUrl();
		
		// An existing path is reused, so downloading the same message again writes to the same
		// file.
		if (msg.attachMentPath == null) {
			msg.attachMentPath = ChatManager.getAttachmentFileName(msg
					.superChatMessage.getAttachmentExt());
		}
		
		destPath = msg.attachMentPath;		
		// The flag is raised before the background job starts, so callers see it straight away.
		msg.downloadingAttachment = true;		
		BackgroundRunner.run(this);
	}
	
	@Override
	public void run() {
		Log.v(TAG, RECEIVER +"In the thread to receive media message of type " + msg.superChatMessage.getMediaType());	
		File fDest;
		try {
			// destPath is null if run() executes without downloadFullMedia, and the resulting
			// exception is reported as INVALID_FILE.
			fDest = new File(destPath);
		} catch (Exception e) {
			reportFailure(ArcError.INVALID_FILE, e);
			return;
		}
		
		boolean downloaded = false;
		Exception ex = null;
		int numRetries;
		int sleep;
		
		try {
			{
				Log.v(TAG, RECEIVER + "Downloading media at..." + sourceUrl);
				Log.v(TAG, RECEIVER + "Destination Path is " + destPath);

				numRetries = 0;
				int triesToTry = 10;
				// Attempts 0 to 4 are followed by a 1000 ms wait and attempts 5 to 9 by 30000 ms,
				// so ten failures take about 5 + 150 = 155 seconds.
				int maxTriesToTransfer = 5;
				// retry the download up to 10 times, waiting longer after the first 5
				while (numRetries < triesToTry) { 
					try {
						downloaded = ProgressTransfer.downloadObject(
								sourceUrl, destPath);
					} catch (FileNotFoundException e) {
						reportFailure(ArcError.INVALID_FILE,
								e);
						return;
					} catch (Exception e) {
						downloaded = false;
						ex = e;
					}
	
					if (downloaded) {
						Log.d(TAG, RECEIVER + "Download succeeded on attempt #"+numRetries);
						ControlRxTx.getInstance().eventFileDownloaded();
						break;
					}
					
					// wait a bit
					sleep = 1000;
					
					if (numRetries >= maxTriesToTransfer) {
						sleep *= 30;
					}
					
					// sleep / 1000 is whole seconds, so the log shows 1 or 30.
					Log.d(TAG, RECEIVER + "Download failed on attempt #"+numRetries+". Retrying in " + (sleep / 1000)+ " second");
					TimeUtils.realTimeSleep(sleep);
					
					numRetries++;
				}
	
				if (!downloaded) {
					Log.e(TAG, RECEIVER + "Could not download message");
					reportFailure(ArcError.DOWNLOAD_FAILURE, ex);
					return;
				}
			}
		} catch (Exception e) {

			Log.e(TAG, RECEIVER + "Could not download message ", e);
			reportFailure( ArcError.DOWNLOAD_FAILURE, e);
			return;
		}

		Log.v(TAG, RECEIVER + "Finished downloading media..." + "downloaded="
				+ downloaded);

		reportSuccess(destPath);
		// The downloading flag is cleared only here, after the success callback.
		msg.downloadingAttachment = false;
		Log.v(TAG, RECEIVER + "done");
	}
}
