/*
 * Reads an input stream to its end into a byte array, 16 KB at a time; the caller is left to close
 * the stream.
 */
package com.x1y9.app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		for (;;){
			int n = in.read(buffer, 0, buffer.length);
			if (n == -1) break;
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
