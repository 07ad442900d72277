package com.melraro.nms.common;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * A {@code Duration} object represents a specific quantity of time expressed in the most
 * significant units.
 * 
 *
 */
public class Duration {

	private String str;

	/**
	 * The duration is in milliseconds; 90,061,000 renders as "1 days 1 hours 1 minutes 1 seconds
	 * ".
	 */
	public Duration(long duration) {
		StringBuilder builder = new StringBuilder();
		Iterator<TimeUnit> it = Arrays.asList(TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS)
				.iterator();
		while (it.hasNext()) {
			TimeUnit unit = it.next();
			long l = unit.toMillis(1);
			if (duration >= l) {
				// Units with a zero count are skipped, and the output keeps a trailing space.
				builder.append(duration / l).append(" ").append(unit.toString().toLowerCase()).append(" ");
				duration = duration % l;
			}
		}
		// Anything under 1000 milliseconds, including negative values, renders this text.
		str = builder.length() > 0 ? builder.toString() : "less than 1 second";
	}

	@Override
	public String toString() {
		return str;
	}

}
