/*
 * Copies one stream into another in 8 KB chunks until end of input.
 */
package com.syririo.karaokegallery.aboutme;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

	/**
	 * Neither stream is flushed or closed; the caller owns both.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) {
			os.write(buffer, 0, n);
		}
	}
}
