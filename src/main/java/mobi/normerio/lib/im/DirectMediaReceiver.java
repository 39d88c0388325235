/*
 * Downloads one media file from a URL to a local path on the calling thread, retrying the
 * transfer, and reports the outcome to AsyncMessageManager. The media type passed in only picks
 * which audio, image or video callback is used, so a type with no case gets no callback. A null or
 * empty URL fails at once as INVALID_URL, and a FileNotFoundException from the transfer stops all
 * further attempts. A success also bumps the ControlRxTx download event.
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
import mobi.normerio.lib.wire.control.ChatMessage;

public class DirectMediaReceiver implements Runnable {

	private static final String TAG = "DirectMediaReceiver";

	private String sourceUrl;

	private String destPath;

	private int mediaType;

	/**
	 * Nothing is checked here; the URL and path are only validated when run() executes.
	 */
	public DirectMediaReceiver(String sourceUrl, String destPath, int mediaType) {
		this.sourceUrl = sourceUrl;
		this.destPath = destPath;
		this.mediaType = mediaType;
	}

	/**
	 * Both voice codecs share the audio callback; any other media type falls to the empty default
	 * and nobody is told.
	 */
	private void notifyFailure(ArcError error, Exception e) {
		switch (mediaType) {
		case ChatMessage.MediaType.VOICE_AMR:
		case ChatMessage.MediaType.VOICE_SPEEX:
			AsyncMessageManager.INSTANCE.notifyAudioFileDownloadFailure(sourceUrl, destPath, error, e);
			break;
		case ChatMessage.MediaType.IMAGE:
			AsyncMessageManager.INSTANCE.notifyImageFileDownloadFailure(sourceUrl, destPath, error, e);
			break;
		case ChatMessage.MediaType.VIDEO:
			AsyncMessageManager.INSTANCE.notifyVideoFileDownloadFailure(sourceUrl, destPath, error, e);
			break;
		default:
		}
	}
	
	private void notifySuccess() {
		switch (mediaType) {
		case ChatMessage.MediaType.VOICE_AMR:
		case ChatMessage.MediaType.VOICE_SPEEX:
			AsyncMessageManager.INSTANCE.notifyAudioFileDownloadSuccess(sourceUrl, destPath);
			break;
		case ChatMessage.MediaType.IMAGE:
			AsyncMessageManager.INSTANCE.notifyImageFileDownloadSuccess(sourceUrl, destPath);
			break;
		case ChatMessage.MediaType.VIDEO:
			AsyncMessageManager.INSTANCE.notifyVideoFileDownloadSuccess(sourceUrl, destPath);
			break;
		default:
		}
	}

	@Override
	public void run() {
		if (sourceUrl == null || sourceUrl.isEmpty()) {
			notifyFailure(ArcError.INVALID_URL, null);
			return;
		}

		File fDest;
		try {
			// A null destPath makes the File constructor throw NullPointerException, which is
			// reported here as INVALID_FILE before any network work.
			fDest = new File(destPath);
		} catch (Exception e) {
			notifyFailure(ArcError.INVALID_FILE, e);
			return;
		}

		boolean downloaded = false;
		Exception ex = null;

		try {
			int numRetries = 0;
			// retry the download up to 5 times
			while (numRetries < 5) {
				try {
					downloaded = ProgressTransfer.downloadObject(sourceUrl,
							destPath);
				} catch (FileNotFoundException e) {
					notifyFailure(ArcError.INVALID_FILE, e);
					return;
				} catch (Exception e) {
					downloaded = false;
					// The exception is kept so the final DOWNLOAD_FAILURE report carries the cause
					// of the last failed attempt.
					ex = e;
				}

				if (downloaded) {
					ControlRxTx.getInstance().eventFileDownloaded();
					break;
				}

				// wait a bit
				int sleep = 1000;

				if (numRetries >= 5) {
					sleep *= 30;
				}

				// Each failed attempt waits 1000 ms, so five failures add about 5 seconds of
				// waiting before failure is reported.
				TimeUtils.realTimeSleep(sleep);

				numRetries++;
			}

			if (!downloaded) {
				Log.e(TAG, "Could not download message");
				// ex is null here when every attempt returned false without throwing.
				notifyFailure(ArcError.DOWNLOAD_FAILURE, ex);
				return;
			}

		} catch (Exception e) {

			Log.e(TAG, "Could not download message ", e);
			notifyFailure(ArcError.DOWNLOAD_FAILURE, e);
			return;
		}

		Log.v(TAG, "Finished downloading media..." + "downloaded="
				+ downloaded);

		notifySuccess();
	}
}
