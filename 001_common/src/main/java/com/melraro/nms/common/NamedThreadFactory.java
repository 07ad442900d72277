package com.melraro.nms.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named after the given name followed by a sequence number, e.g. "ConnectionAgent-1".
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String name;
	/**
	 * The atomic counter gives concurrent calls distinct numbers, starting at 1.
	 */
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		return new Thread(runnable, name + "-" + count.incrementAndGet());
	}
}
