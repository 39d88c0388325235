/*
 * Copies one file byte for byte in 8 KB chunks, creating missing parent folders, and reports the
 * outcome as a boolean instead of throwing.
 */
package api.pwrd.core.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyFileUtil {
    private static final String TAG = "CopyFileUtil";

    /**
     * Copies src to dest. An existing dest is replaced only when overwrite is true.
     */
    public static boolean copyFile(String src, String dest, boolean overwrite) {
        File srcFile = new File(src);
        // A missing source or a directory returns false before dest is touched.
        if (!srcFile.isFile()) {
            Log.e(TAG, "no file " + src);
            return false;
        }
        File destFile = new File(dest);
        // With overwrite false, an existing dest is left as it is and false is returned.
        if (destFile.exists() && !overwrite) {
            return false;
        }
        File parent = destFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at the end of the file; each pass writes exactly the n bytes
            // just read, so a short last chunk is copied without padding.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copy failed", e);
            return false;
        } finally {
            // Close errors are only logged, so the true or false already returned by the try or
            // catch still stands.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }
}
