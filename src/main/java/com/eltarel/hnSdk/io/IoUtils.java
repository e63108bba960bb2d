/*
 * Helpers for transfer progress and for metadata messages that carry a length prefix.
 * writeMetaInfo and getMetaInfo are a matching pair. The length is sent as a run of 254 bytes that
 * ends with one byte below 254, and the reader adds these bytes up to learn how many data bytes
 * follow. getTime and getPercent format progress figures.
 */
package com.eltarel.hnSdk.io;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {
	public static int SIZE = 512 * 1024;
	private static String TAG = "IoUtils";

	/**
	 * Splits seconds into hours, minutes and seconds and leaves out zero parts. For example, 3725
	 * gives "1 hr 2 min 5 sec " with a trailing space, and 0 gives "".
	 */
	public static String getTime(long remainingSecs) {
		long hour = remainingSecs / 3600;
		remainingSecs = remainingSecs % 3600;
		long min = remainingSecs / 60;
		remainingSecs = remainingSecs % 60;
		long sec = remainingSecs;
		String time = "";
		time = (hour != 0) ? (hour + " hr ") : "";
		time += (min != 0) ? (min + " min ") : "";
		time += (sec != 0) ? (sec + " sec ") : "";
		return time;
	}

	public static float getPercent(long sentBytes, long totalSizeInBytes) {
		// Divides as doubles, so a zero total gives NaN or Infinity rather than an exception.
		return (float) (((double) sentBytes / totalSizeInBytes) * 100);
	}


	static String getMetaInfo(InputStream inputstream) throws IOException {
		int size;
		long totalSize = 0;
		// Length bytes are summed until one below 254 ends the header
		do {
			// For example, a length of 300 arrives as 254 then 46. Because a byte of 254 cannot
			// end the header, a length of exactly 254 arrives as 254 then 0.
			size = inputstream.read();
			Log.v("tag", size + " read");
			if (size == -1)
				throw new EOFException("stream ended while reading meta length");
			totalSize += size;
			// Keeps the sum small enough to cast to int for the buffer size below.
			if (totalSize > Integer.MAX_VALUE)
				throw new IOException("meta length too large: " + totalSize);
		} while (size >= 254);
		Log.v("tag", "size = " + totalSize);
		ByteArrayOutputStream readBytes = new ByteArrayOutputStream();
		// The buffer holds at most SIZE bytes, and the data is read in chunks. A zero length skips
		// the loop and gives an empty string.
		byte[] buffer = new byte[(int) Math.min(totalSize, SIZE)];
		long remaining = totalSize;
		while (remaining > 0) {
			int read = inputstream.read(buffer, 0, (int) Math.min(remaining, buffer.length));
			// If the stream ends early, the bytes that did arrive are returned without an error.
			if (read == -1)
				break;
			readBytes.write(buffer, 0, read);
			remaining -= read;
		}
		// Decodes with the platform default charset, the same one getBytes uses in writeMetaInfo,
		// so both devices must share it.
		return new String(readBytes.toByteArray());


	}

	// Writes the length as 254-byte markers followed by a final byte below 254, then the data
	public static void writeMetaInfo(OutputStream out, String metaData) throws IOException {
		byte[] metaBytes = metaData.getBytes();
		// The length counts encoded bytes, not characters, which is what the reader adds up.
		int sizeOfMeta = metaBytes.length;
		Log.v("tag", "size of meta = " + sizeOfMeta);
		while (sizeOfMeta >= 254) {

			sizeOfMeta = sizeOfMeta - 254;
			out.write(254);
			Log.v("tag", "254 written");

		}
		out.write(sizeOfMeta);
		Log.v("tag", sizeOfMeta + "written");
		out.write(metaBytes);
		out.flush();

	}


}
