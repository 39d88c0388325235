package mobi.normerio.lib.im;

import android.util.Log;

import com.zenviro.arcvoice.client.AsyncMessageManager;

public class ChatUtils {

	private final static String TAG = "ChatUtils";

	private static final String TIKL_GENERIC_FILE_EXT = ".tmf";

	/**
	 * Gets the extension of a file name, without the leading period.
	 * 
	 * @param f
	 * @return the extension, or blank if the name has none
	 */
	public static String getFileNameExtension(String f) {
		if (f == null) {
			throw new IllegalArgumentException("file name == null");
		}
		int dot = f.lastIndexOf('.');

		// A dot at index 0, as in ".tmf", or a trailing dot gives blank. "a.b.mp3" gives "mp3".
		return dot > 0 && dot < f.length() - 1 ? f.substring(dot + 1) : "";
	}

	/**
	 * fileExt is appended after a period, so pass it without one. Returns null when there is no
	 * attachment save path.
	 */
	public static String getNextFileNameWithExt(String fileExt) {
		String s = getNextFileNameWithoutExtension();
		if (s==null) {
			return null;
		}
		
		return s + "." + fileExt;
	}

	private static long lastFileName;

	private static synchronized String getNextFileNameWithoutExtension() {
		// Generate file name based on save directory
		String folderName = AsyncMessageManager.getAttachmentSavePath();
		String fileName;
		if (folderName != null) {
			// The name is the current time in milliseconds, moved on past the last name given so
			// that two calls in the same millisecond get different paths.
			lastFileName = Math.max(System.currentTimeMillis(), lastFileName + 1);
			fileName = folderName + "/" + lastFileName;
		} else {
			Log.v(TAG,
					"Cannot create file..something is wrong..");
			return null;
		}
		return fileName;

	}

	/**
	 * Returns next file name for TiKL generic file ext (.tmf)
	 * 
	 * @return the file name, or null if there is no save path
	 */
	public static String getNextGenericFileName() {
		String s = getNextFileNameWithoutExtension();
		if (s==null) {
			return null;
		}

		return s + TIKL_GENERIC_FILE_EXT;
	}
}
