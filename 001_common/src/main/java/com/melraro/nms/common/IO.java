package com.melraro.nms.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IO {

	private IO() {
	}

	/**
	 * Copies the input into the output and closes both streams.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		}
		finally {
			try {
				out.close();
			}
			finally {
				in.close();
			}
		}
	}
}
