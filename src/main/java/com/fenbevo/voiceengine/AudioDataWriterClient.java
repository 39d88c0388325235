/*
 * Writes the voice file that AudioDataReader parses. Start creates the file and writes a 64-byte
 * header holding version, codec, sample rate, channels and frame duration. WriteTag appends
 * encoded blocks through a 20480-byte buffer and adds up their frame counts, and Stop flushes the
 * buffer and writes the final frame count into the header. The output handle is null before Start,
 * after a failed Start and after Stop, and WriteTag and Stop both do nothing in that state.
 */
package com.fenbevo.voiceengine;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioDataWriterClient {
	private byte version = 1;
	/**
	 * SetParam overwrites this; it must be called before Start, because Start writes the value
	 * into the header.
	 */
	private byte codecID = 5; // silk
	private short samplerate = PublicConstVar.DEFAULT_SAMPLERATE; // 采样率
	private byte channel = PublicConstVar.DEFAULT_CHANNELS; // 通道数
	/**
	 * Frame duration in milliseconds, not bytes.
	 */
	private byte framesize = PublicConstVar.TIME_PER_FRAME; // 帧长度

	private RandomAccessFile output = null;
	/**
	 * Ends at 6, the header offset where Stop writes the two-byte frame count.
	 */
	private int headerinfosize = 0;
	private int framecount = 0;

	private byte[] saveBuf = new byte[20480];
	private int curSaveBufLen = 0;

	public static void WriteInt(final byte[] buf, final int offset, final int val) {
		buf[offset + 0] = (byte) ((val >>> 0) & 0xFF);
		buf[offset + 1] = (byte) ((val >>> 8) & 0xFF);
		buf[offset + 2] = (byte) ((val >>> 16) & 0xFF);
		buf[offset + 3] = (byte) ((val >>> 24) & 0xFF);
	}

	public static void WriteLong(final byte[] buf, final int offset, final long val) {
		buf[offset + 0] = (byte) ((val >>> 0) & 0xFF);
		buf[offset + 1] = (byte) ((val >>> 8) & 0xFF);
		buf[offset + 2] = (byte) ((val >>> 16) & 0xFF);
		buf[offset + 3] = (byte) ((val >>> 24) & 0xFF);
		buf[offset + 4] = (byte) ((val >>> 32) & 0xFF);
		buf[offset + 5] = (byte) ((val >>> 40) & 0xFF);
		buf[offset + 6] = (byte) ((val >>> 48) & 0xFF);
		buf[offset + 7] = (byte) ((val >>> 56) & 0xFF);
	}

	public static void WriteShort(final byte[] buf, final int offset,final int val) {
		buf[offset + 0] = (byte) ((val >>> 0) & 0xFF);
		buf[offset + 1] = (byte) ((val >>> 8) & 0xFF);
	}

	public static void WriteString(final byte[] buf, final int offset,final String val) {
		final byte[] data = val.getBytes();
		System.arraycopy(data, 0, buf, offset, data.length);
	}

	public int GetFileLength() {
		// Milliseconds: 20 times framecount, counting only frames handed to WriteTag.
		return framesize * framecount;
	}

	public void SetParam(final EncodeType id, final int rate) {
		codecID = (byte) id.Value();
		samplerate = (short) rate;
	}

	public boolean Start(final String path) {
		try {
			final File file = new File(path);
			// The old file is deleted because "rw" does not truncate, and a longer old file would
			// leave stale bytes after the new data.
			if (file.isFile() && file.exists())
				file.delete();
			output = new RandomAccessFile(file, "rw");
			Log.i("AudioDataWriterClient", "success to create file");
		} catch (final IOException e) {
			e.printStackTrace();
			Log.i("AudioDataWriterClient", "failed to create file");
			return false;
		}
		curSaveBufLen = 0;

		// Bytes after offset 6 stay zero, and that includes the frame count slot until Stop fills
		// it.
		final byte[] buf = new byte[PublicConstVar.AUDIODATA_HEADER_SIZE];

		headerinfosize = 0;
		// 版本信息
		buf[headerinfosize++] = version;
		// 编码类型
		buf[headerinfosize++] = codecID;
		// 采样率
		WriteShort(buf, headerinfosize, samplerate);
		headerinfosize += 2;
		// 声道数
		buf[headerinfosize++] = channel;
		// 帧长度
		buf[headerinfosize++] = framesize;
		// 将文件头信息写入文件
		try {
			output.write(buf);//写入完整的文件头，帧总数在Stop时补写
		} catch (final IOException e) {
			e.printStackTrace();
			Log.i("AudioDataWriterClient", "failed to write header data");
			// Closed, so later WriteTag and Stop calls leave the broken file alone.
			try {
				output.close();
			} catch (final IOException e2) {
				e2.printStackTrace();
			}
			output = null;
			return false;
		}
		// 计数清0
		framecount = 0;
		return true;
	}

	//将缓存中剩余的数据写入文件，补写帧总数，然后关闭文件
	public void Stop() {
		if (output == null)
			return;
		if (curSaveBufLen > 0)
			try {
				output.write(saveBuf, 0, curSaveBufLen);
				curSaveBufLen = 0;
			} catch (final IOException e) {
				e.printStackTrace();
				Log.i("AudioDataWriterClient", "failed to write audio data");
			}
		// With no frames the count slot stays 0, and AudioDataReader rejects such a file.
		if (framecount > 0)
			try {
				// 写入帧总数信息
				output.seek(headerinfosize);
				final byte[] buf = new byte[2];
				// Stored as two little-endian bytes at offset 6.
				WriteShort(buf, 0, framecount);
				output.write(buf);
			} catch (final IOException e) {
				e.printStackTrace();
				Log.i("AudioDataWriterClient", "failed to write audio data");
			}

		// 关闭文件流
		try {
			output.close();
			Log.i("AudioDataWriterClient", "success to close file");
		} catch (final IOException e) {
			e.printStackTrace();
			Log.i("AudioDataWriterClient", "failed to close file");
		}
		output = null;
	}

	// 将编码后的数据存入缓存，缓存满时先写入文件
	public void WriteTag(final byte[] buf, final int size, final short framecount_) {
		Log.i("test", "buf.length "+buf.length+"_\u9286\ufffdsize  "+size+"_ frame_count  "+framecount_);
		

		// Calls after Stop or after a failed Start are ignored.
		if (output == null)
			return;
		
		// When the new block would overflow saveBuf, the buffered bytes are written first. If that
		// write fails, the block and its frame count are dropped.
		if (curSaveBufLen + size > saveBuf.length) {
			try {
				output.write(saveBuf, 0, curSaveBufLen);
				curSaveBufLen = 0;
			} catch (final IOException e) {
				e.printStackTrace();
				Log.i("AudioDataWriterClient", "failed to write audio data");
				return;
			}
		}
		
		Log.i("test", "buf.length "+buf.length+"_\u9286\ufffdsize  "+size+"_ frame_count  "+framecount_);
		

		
		System.arraycopy(buf, 0, saveBuf, curSaveBufLen, size);
		curSaveBufLen += size;
		 // The frame count grows only for blocks that reached saveBuf.
		 framecount+=framecount_;
	}
}
