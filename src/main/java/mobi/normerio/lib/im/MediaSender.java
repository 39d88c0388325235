package mobi.normerio.lib.im;

import android.util.Log;

import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.client.AsyncMessageManager;

import java.io.File;

import mobi.normerio.lib.aws.ProgressTransfer;
import mobi.normerio.lib.net.ControlRxTx;
import mobi.normerio.lib.phone.TimeUtils;
import mobi.normerio.lib.wire.control.StorageRespS;

/**
 * Handles sending a single message from one user to another
 * 
 * @see ChatManager
 * 
 */
public class MediaSender implements Runnable {

	private static final String TAG = "MediaSender";

	private static final int MAX_MB_ALLOWED = 50;
	
	/**
	 * Returns null when the file is within the limit, otherwise a suffix such as " (62 MB/50 MB)".
	 * A megabyte here is 1,000,000 bytes and the division truncates, so 50.9 MB passes. A missing
	 * file has length 0 and passes.
	 */
	public static String checkFileSize(String path) {	
		long fileSizeInMB = (new File(path)).length() / 1000000;
		
		if (fileSizeInMB > MAX_MB_ALLOWED) { 
			return " ("+fileSizeInMB+" MB/"+MAX_MB_ALLOWED+" MB)";
		}
		
		return null;
	}
	
	/**
	 * AWS pending upload descriptor
	 */
	private final PendingChatMsgDescriptor pendingChat;

	/**
	 * Tag for this sender
	 */
	private final String SENDER;

	/**
	 * @param pendingChat
	 *            the pending message to send
	 */
	public MediaSender(PendingChatMsgDescriptor pendingChat) {
		this.pendingChat = pendingChat;
		SENDER = "MediaSender " + this.pendingChat.getMsgId() + ": ";
	}

	/**
	 * Helper to get the AWS s3 url pair
	 * 
	 * @return pair if successful or null
	 */
	private UrlManager.UrlPairDescriptor getUrlPair() {
		UrlManager.UrlPairDescriptor urlPair = null;

		for (int tryCount = 0; tryCount < 3; tryCount++) {
			Log.d(TAG, SENDER + "Getting URL - attempt #" + tryCount);

			urlPair = UrlManager.INSTANCE.getSignedUrl();

			if (urlPair != null) {
				Log.d(TAG, SENDER + "Getting URL succeeded on attempt #"
						+ tryCount);
				break;
			} else {
				Log.d(TAG, SENDER + "Getting URL failed on attempt #" + tryCount
						+ ", requesting another URL");
				// failed to get one, make extra request
				UrlManager.INSTANCE
						.requestStorage(2);
			}
		}

		return urlPair;
	}

	/**
	 * The runnable for the dispatch call
	 */
	@Override
	public void run() {
		Log.v(TAG, "message: " + pendingChat.getMessage());
		pendingChat.markRunning();
		Log.v(TAG, "Media Sender Uploading files...........................");
		StorageRespS.UrlPair urlPairPreview = null;
		String httpsUrlPreview = null;
		String previewBrowserUrl = null;
		int previewSize = 0;
		String previewPath = pendingChat.getPreviewPath();
		String filePath = pendingChat.getPath();
		File fPreview = null;
		File f = null;

		try {
			if (previewPath != null) {
				fPreview = new File(previewPath);
				Log.v(TAG, "Size of Preview is... " + fPreview.length());
			}
			f = new File(filePath);
			Log.v(TAG, "Size of Actual file is... " + f.length());
		} catch (Exception e) {
			// Maybe something is wrong the file does not exist
		}

		// The preview is uploaded first. If it fails, the message is reported as failed and the
		// main file is not uploaded.
		if (previewPath != null) {
			Log.v(TAG, ".............................Uploading Preview of Size "
					+ fPreview.length());

			urlPairPreview = upload(previewPath, false);

			if (urlPairPreview == null) {
				Log.v(TAG, "Could not upload Preview !!!");
				AsyncMessageManager.INSTANCE.notifySendMessageFailure(
						pendingChat.getMediaMessage().superChatMessage,
						ArcError.UPLOAD_FAILURE);
				return;
			}

			httpsUrlPreview = urlPairPreview.getUrl;
			previewBrowserUrl = urlPairPreview.browserGetUrl;
			Log.v(TAG, "Preview URL is " + httpsUrlPreview);
		} else {
			Log.v(TAG, "No Preview to upload...");
		}

		Log.v(TAG,
				"........................Uploading the actual file............................");

		StorageRespS.UrlPair urlPair = null;
		String httpsUrl = null;
		String browserUrl = null;

		Log.v(TAG, "We should be uploading an attachment...");
		urlPair = upload(filePath, true);

		if (urlPair == null) {
			Log.v(TAG, "Could not upload file !!!");
			AsyncMessageManager.INSTANCE.notifySendMessageFailure(
					pendingChat.getMediaMessage().superChatMessage,
					ArcError.UPLOAD_FAILURE);
			return;
		}

		httpsUrl = urlPair.getUrl;
		browserUrl = urlPair.browserGetUrl;
		Log.v(TAG, "File URL is " + httpsUrl);

		if (fPreview == null) {
			previewSize = 0;
		} else {
			// The preview size is cast to int, while the full file length is passed as a long.
			previewSize = (int) fPreview.length();
		}

		Log.v(TAG, "message: " + pendingChat.getMessage());
		Log.v(TAG, "Sending file and preview to Peer...");
		// When there is no preview, the preview URLs are null and the preview size is 0.
		pendingChat.sendToPeer(httpsUrl, httpsUrlPreview, browserUrl,
				previewBrowserUrl, previewSize, f.length());

	}

	/**
	 * Uploads the file or preview to s3
	 * 
	 * @param filePath
	 * @param attachment
	 *            - true if attachment (file uploaded is attachment), else it is
	 *            a preview
	 * @return the url pair used for the upload or null if failed
	 */
	public StorageRespS.UrlPair upload(String filePath, boolean attachment) {
		// Stays null unless an upload succeeds; callers treat null as failure.
		StorageRespS.UrlPair currentUrlPair = null;

		boolean success = false;

		// Up to 3 URLs with 5 attempts each gives at most 15 uploads, each followed by a 1 second
		// wait if it fails. Each URL fetch may itself take 3 tries.
		for (int tryCount = 0; tryCount < 3; tryCount++) {
			Log.d(TAG, SENDER + "Handling pending msg.. Waiting for URL #"
					+ tryCount);
			UrlManager.UrlPairDescriptor urlPair = getUrlPair();
			// When no URL can be obtained, the whole upload ends instead of trying the next round.
			if (urlPair == null) {
				Log.e(TAG, SENDER
						+ "Failed to send media chat due to no URL.");
				pendingChat.failedGettingUrl();
				return currentUrlPair;
			}

			/**
			 * Try to upload the same attachment or preview with this url
			 */
			pendingChat.incrementUploadCount();

			for (int txCount = 0; txCount < 5; txCount++) {
				Log.d(TAG, SENDER + "Attempting to upload audio msg to s3");
				try {
					Log.d(TAG, SENDER + "path to send: " + filePath);
					new File(filePath);
				} catch (Exception e) {
					e.printStackTrace();
				}

				success = ProgressTransfer.uploadObject(filePath,
						urlPair.urlPair.putUrl, urlPair.useS3Rrs, attachment);

				if (success) {
					Log.d(TAG, SENDER + "Upload succeeded on attempt #"
							+ txCount);
					ControlRxTx.getInstance().eventFileUploaded();
					break;
				}

				Log.d(TAG, SENDER + "Upload failed on attempt #" + txCount
						+ ". Retrying in 1 second");
				// wait a bit
				TimeUtils.realTimeSleep(1000);
			}
			if (success) {
				// we have successfully sent, then we return
				return urlPair.urlPair;
			}

			// the upload failed with this URL
			pendingChat.failedUploading();

			Log.e(TAG, SENDER + "Upload failed with URL #" + tryCount);

		}

		Log.v(TAG, SENDER + "done");

		return currentUrlPair;
	}

}
