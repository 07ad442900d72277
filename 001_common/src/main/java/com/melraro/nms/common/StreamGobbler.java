/*
 * Drains an input stream on its own daemon thread, which the constructor starts, keeping each line
 * in a buffer and passing it to an optional listener. Callers join() before toString() to read the
 * full text once the stream reaches its end.
 */
package com.melraro.nms.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;

public class StreamGobbler implements Runnable {

	private InputStream input;
	private Listener listener;

	private StringBuilder text;
	private Thread thread;

	public StreamGobbler(InputStream input, Listener listener) {
		this.input = input;
		this.listener = listener;
		text = new StringBuilder();

		// As a daemon, an unfinished read does not keep the JVM alive.
		thread = Executors.defaultThreadFactory().newThread(this);
		thread.setName("[StreamGobbler]");
		thread.setDaemon(true);
		thread.start();
	}

	public StreamGobbler(InputStream input) {
		this(input, null);
	}

	@Override
	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			String line = null;
			while((line = reader.readLine()) != null) {
				// readLine drops the original line ending, so every stored line ends in \n
				// whatever the stream used.
				text.append(line).append("\n");
				if(listener != null) {
					listener.lineRead(line);
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public void join() throws InterruptedException {
		thread.join();
	}

	@Override
	public String toString() {
		return text.toString();
	}

	public static interface Listener {

		public void lineRead(String line);
	}
}
