/*
 * Converts one iLBC file to raw PCM through a decoder made for that call alone. Frames are read 38
 * bytes at a time, each giving 160 samples, or 320 output bytes. It returns 0 on success and -1
 * after logging an IOException.
 */
package mobi.normerio.lib.audio;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jitsi.impl.neomedia.codec.audio.ilbc.IlbcShim;

/**
 * Decodes a voice-message file (38-byte iLBC frames) to raw 8 kHz 16-bit little-endian PCM, each
 * file with a fresh decoder.
 */
public class IlbcToRaw {
	private static final String TAG = "IlbcToRaw";

	/** 0 when the whole file was converted, -1 on a read or write error. */
	public static int convert(String inFile, String outFile) {
		byte[] frame = new byte[38];
		short[] pcm = new short[160];
		IlbcShim decoder = new IlbcShim();
		try {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(inFile));
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
			try {
				// Stops at the first read that does not fill all 38 bytes, so a trailing partial
				// frame is left out.
				while (in.read(frame) == frame.length) {
					decoder.decode(frame, pcm);
					for (short s : pcm) {
						// Low byte first: sample 0x1234 writes 0x34 then 0x12, and -2 writes 0xFE
						// then 0xFF.
						out.write(s & 0xff);
						out.write((s >> 8) & 0xff);
					}
				}
			} finally {
				in.close();
				out.close();
			}
			return 0;
		} catch (IOException e) {
			Log.e(TAG, "conversion failed", e);
			return -1;
		}
	}
}
