package com.melraro.nms.common.diff;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One change between two line arrays a and b: the lines deleted from a (deletedStart to deletedEnd)
 * and the lines added from b (addedStart to addedEnd), ends inclusive. A side with no lines holds
 * {@link #NONE}.
 */
public class Difference {

	/**
	 * -1 is never a line index, so it marks a side with no lines.
	 */
	public static final int NONE = -1;

	/**
	 * Configuration lines that change on their own (timestamps, sizes, clock drift) and are no
	 * change of the configuration itself. Matched against whole, trimmed lines.
	 */
	public static final List<Pattern> EXCEPTIONPATTERNS = Collections.unmodifiableList(Arrays.asList(
			Pattern.compile("!\\s*Last configuration change at .*"),
			Pattern.compile("!\\s*NVRAM config last updated at .*"),
			Pattern.compile("!\\s*No configuration change since last restart.*"),
			Pattern.compile("!\\s*Time:.*"),
			Pattern.compile("Current configuration\\s*:.*"),
			Pattern.compile("Building configuration.*"),
			Pattern.compile("ntp clock-period \\d+"),
			Pattern.compile("#+\\s*Last (commit|changed):.*")));

	private final int deletedStart;
	private final int deletedEnd;
	private final int addedStart;
	private final int addedEnd;

	public Difference(int deletedStart, int deletedEnd, int addedStart, int addedEnd) {
		this.deletedStart = deletedStart;
		this.deletedEnd = deletedEnd;
		this.addedStart = addedStart;
		this.addedEnd = addedEnd;
	}

	public int getAddedStart() {
		return addedStart;
	}

	@Override
	public String toString() {
		// Example: "del: [3, 3] add: [-1, -1]" for one deleted line.
		return "del: [" + deletedStart + ", " + deletedEnd + "] add: [" + addedStart + ", " + addedEnd + "]";
	}
}
