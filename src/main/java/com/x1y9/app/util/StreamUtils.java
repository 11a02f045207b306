package com.x1y9.app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

	/**
	 * Reads to end of stream into memory and leaves closing the stream to the caller.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] bb = new byte[16384];
		for (;;){
			int n = in.read(bb, 0, bb.length);
			if (n == -1) break;
			bo.write(bb, 0, n);
		}
		byte[] result = bo.toByteArray();
		return result;
	}
}
