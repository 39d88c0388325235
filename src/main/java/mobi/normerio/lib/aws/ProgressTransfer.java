/*
 * Moves files between local storage and an HTTP URL over plain HttpURLConnection streams.
 * downloadObject sends a GET and copies the response body into a local file; it throws on bad URLs
 * or I/O errors and returns false on any status other than 200. uploadObject streams a local file
 * as a PUT body and reports every failure as false. Both log each request header before any bytes
 * are sent. Both close their streams in finally blocks, so an error partway through does not leave
 * a file handle open.
 */
package mobi.normerio.lib.aws;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ProgressTransfer {

    private static final String TAG = "ProgressTransfer";


    public static boolean downloadObject(String url, String localFilePath) throws Exception {

        Log.d(TAG, "Downloading from " + url);

        // Make sure the URL is valid
        URL urlObj;
        try {
            // A malformed URL is logged and rethrown, so the caller gets the exception rather than
            // false.
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            Log.w(TAG, "Failed to download due to bad URL:", e);
            throw e;
        }
        Log.d(TAG, "GET from S3 at " + url);

        HttpURLConnection connection = null;
        FileOutputStream fileOutputStream = null;
        BufferedInputStream bufferedInput = null;
        try {
            connection = (HttpURLConnection) urlObj.openConnection();
            // Asks the server to close the connection after this response rather than keep it open
            // for reuse.
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty(
                    "User-Agent", "TiklAndroidClient");
            connection.setRequestProperty("Content-Type",
                    "application/octet-stream");
            connection.setRequestMethod("GET");
            connection.setDoInput(true);

            // Header logging must come before connect, because request properties can't be read
            // once the connection is open.
            Set<String> propKeys = connection.getRequestProperties().keySet();
            for ( String key : propKeys ) {
                List<String> propEntries = connection.getRequestProperties().get(key);
                for (String entry : propEntries) {
                    Log.d(TAG, key + ": " + entry);
                }
            }

            Log.d(TAG, "I am making a "+ connection.getRequestMethod() + " request");
            connection.connect();
            // getResponseCode sends the request and blocks until the status line arrives.
            int rspCode = connection.getResponseCode();
            Log.d(TAG, "I am made a "+ connection.getRequestMethod() + " request");
            Log.d(TAG, "S3 GET response code:" + rspCode);

            if (rspCode == HttpURLConnection.HTTP_OK) {
                // The file is created only on a 200; FileOutputStream truncates any existing file
                // at that path.
                File outputFile = new File(localFilePath);

                fileOutputStream = new FileOutputStream(outputFile);
                bufferedInput = new BufferedInputStream(connection.getInputStream(), 8*1024);
                // -1 when the server sends no Content-Length; it is used only in logs, e.g.
                // "downloaded 5120 of -1".
                int totalSize = connection.getContentLength();
                int sizeSoFar = 0;
                Log.v(TAG, "Downloading totalSize of "+totalSize + " from url"+url);
                int readSize = 1024;
                byte[] buffer = new byte[readSize];

                while(true)
                {
                    int readIn = bufferedInput.read(buffer);
                    // read returns -1 at end of stream and never 0 for a non-empty buffer, so this
                    // test ends the loop only when the data runs out.
                    if(readIn <=0 )
                        break;
                    fileOutputStream.write(buffer, 0, readIn);
                    sizeSoFar = sizeSoFar + readIn;
                }
                // Closed here on success and again in finally; closing these streams a second time
                // does nothing.
                bufferedInput.close();
                fileOutputStream.close();

                Log.v(TAG, "Download Success downloaded "+ sizeSoFar + " of "+totalSize);
            } else {
                Log.d(TAG, "S3 get response code is not 200..returning false could not get file.."+connection.getResponseMessage());
                // A non-200 status returns false instead of throwing; the finally block still
                // disconnects.
                return false;
            }

        } catch (MalformedURLException e) {
            // I/O exceptions are rethrown without logging; only other exceptions reach the logging
            // branch below.
            throw e;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Log.w(TAG, "Failed to download:", e);
            throw e;
        } finally {
            try { if (bufferedInput != null) bufferedInput.close(); } catch (IOException e) {}
            try { if (fileOutputStream != null) fileOutputStream.close(); } catch (IOException e) {}
            // Runs on every path, including the early false return.
            if (connection != null) connection.disconnect();
        }
        return true;
    }


    public static boolean uploadObject(String localFilePath, String url, boolean useReducedRedundancy, boolean attachment) {

        // Make sure the URL is valid
        URL urlObj;
        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            Log.w(TAG, "Failed to upload due to bad URL:", e);
            // Unlike download, a bad URL returns false rather than throwing.
            return false;
        }
        Log.d(TAG, "PUT to S3 at " + url);

        InputStream input = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty(
                    "User-Agent", "TiklAndroidClient");
            connection.setRequestProperty("Content-Type",
                    "application/octet-stream");


            if( useReducedRedundancy == true )
            {
                // S3 request header that selects the reduced redundancy storage class for the
                // uploaded object.
                connection.setRequestProperty("x-amz-storage-class", "REDUCED_REDUNDANCY");
            }

            connection.setRequestMethod("PUT");
            // Without setDoOutput, getOutputStream below would throw; the whole body is written
            // before the response is read.
            connection.setDoOutput(true);

            // Raw types, hence the String casts on keys and values below.
            Set keys = connection.getRequestProperties().keySet();
            Iterator keyIter = keys.iterator();

            while( keyIter.hasNext() )
            {
                String key = (String) keyIter.next();

                List values = connection.getRequestProperties().get(key);
                Iterator iter = values.iterator();

                while( iter.hasNext() )
                {
                    String value = (String) iter.next();
                    Log.d(TAG, key + ": " + value);
                }
            }

            Log.d(TAG, "I am making a "+ connection.getRequestMethod() + " request");

            input = new FileInputStream(new File(localFilePath));

            // getOutputStream opens the connection, so the later connect call is ignored.
            bufferedOutputStream = new BufferedOutputStream(connection.getOutputStream(), 8*1024);

            int readSize = 1024;
            byte[] buffer = new byte[readSize];

            while(true)
            {
                int readIn = input.read(buffer);
                if(readIn <=0 )
                    break;
                bufferedOutputStream.write(buffer, 0, readIn);
            }
            // Pushes the last partly filled 8 KB buffer to the connection before the status is
            // requested.
            bufferedOutputStream.flush();
            input.close();
            bufferedOutputStream.close();


            connection.connect();
            // Only 200 counts as success, so e.g. 201 or 204 also return false.
            int rspCode = connection.getResponseCode();
            Log.d(TAG, "I am made a "+ connection.getRequestMethod() + " request");
            Log.d(TAG, "S3 PUT response code:" + rspCode);

            if (rspCode == HttpURLConnection.HTTP_OK) {
                return true;
            } else {
                Log.d(TAG, "S3 get response code is not 200..returning false could not get file.."+connection.getResponseMessage());
                return false;
            }


        } catch (MalformedURLException e) {
            // Every exception is logged and falls through to the final return false.
            Log.e(TAG, e.getMessage());
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "Failed to download:", e);
            Log.e(TAG, e.getMessage());
        } finally {
            try { if (input != null) input.close(); } catch (IOException e) {}
            try { if (bufferedOutputStream != null) bufferedOutputStream.close(); } catch (IOException e) {}
        }
        return false;
    }
}
