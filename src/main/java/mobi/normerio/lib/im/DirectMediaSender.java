/*
 * Checks a recorded audio file's length, uploads it through the inherited MediaSender.upload and
 * reports the URL or an error through the audio upload callbacks. The parent is given a descriptor
 * built from null, which upload uses for its counters and failure marks. A file longer than
 * AudioRecorder.MAX_REC_TIME, or one whose duration cannot be read, fails before any upload
 * starts.
 */
package mobi.normerio.lib.im;

import android.util.Log;

import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.client.AsyncMessageManager;

import java.io.File;

import mobi.normerio.lib.wire.control.StorageRespS;

public class DirectMediaSender extends MediaSender {

	private static final String TAG = "DirectMediaSender";

	private String filePath;

	public DirectMediaSender(String filePath) {
		super(new PendingChatMsgDescriptor(null));
		this.filePath = filePath;
	}

	@Override
	public void run() {
		if (filePath == null) {
			AsyncMessageManager.INSTANCE.notifyAudioFileUploadFailure(null, ArcError.INVALID_FILE);
			return;
		}

		try {
			File fileToSend = new File(filePath);
			// Any exception while reading the duration, such as a missing file, is reported as
			// INVALID_FILE.
			int mlength = AudioRecorder.getFileDurationSeconds(fileToSend);
			// audio messages are limited to 30 seconds
			if (mlength > AudioRecorder.MAX_REC_TIME) {
				Log.e(TAG, "media length seconds: " + mlength);
				AsyncMessageManager.INSTANCE.notifyAudioFileUploadFailure(filePath,
						ArcError.AUDIO_MESSAGE_TOO_LARGE);
				return;
			}
		} catch (Exception e) {
			AsyncMessageManager.INSTANCE.notifyAudioFileUploadFailure(filePath, ArcError.INVALID_FILE);
			return;
		}

		// upload returns null once signed URLs run out or three URLs each fail five upload
		// attempts.
		StorageRespS.UrlPair urlPair = upload(filePath, true);
		if (urlPair == null) {
			Log.v(TAG, "Could not upload file !!!");
			AsyncMessageManager.INSTANCE.notifyAudioFileUploadFailure(filePath, ArcError.UPLOAD_FAILURE);
			return;
		}

		String url = urlPair.getUrl;
		Log.v(TAG, "File URL is " + url);

		Log.v(TAG, "Sending file and preview to Peer...");
		if (url == null) {
			AsyncMessageManager.INSTANCE.notifyAudioFileUploadFailure(filePath, ArcError.UPLOAD_FAILURE);
		} else {
			AsyncMessageManager.INSTANCE.notifyAudioFileUploadSuccess(filePath, url);
		}
	}
}
