package com.melraro.nms.common;

import java.text.SimpleDateFormat;

/**
 * Application constants
 * 
 */
public class Constants {

	/* System constants */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/* Time - related constants */
	public static final int SECOND = 1000;
	/**
	 * Time constants are in milliseconds; DAY is 86,400,000 and still fits in an int.
	 */
	public static final int MINUTE = 60 * SECOND;
	public static final int HOUR = 60 * MINUTE;
	public static final int DAY = 24 * HOUR;

	/* Connection related constants */
	public static final int CONNECTION_TEST_TIMEOUT = 2 * SECOND;
	/**
	 * Two minutes, which is 120,000 milliseconds.
	 */
	public static final int INTENSIVE_CONNECTION_TEST_DURATION = 2 * MINUTE;

	/* SNMP related constants */
	public static final int SNMP_TIMEOUT = 5 * SECOND;
	/**
	 * One retry after the first attempt, each limited by SNMP_TIMEOUT.
	 */
	public static final int SNMP_RETRIES = 1;

	/* JMS related constants */
	public static final String SERVER_JMS_TOPIC_NAME = "ServerJmsTopic";
	public static final String SERVER_CONNECTION = "ServerConnectionUp";
	public static final String SERVER_STOP_COMMAND = "stop";

	/* Stats related constants */
	public static final char STATS_TABLE_ID_SEPARATOR = '_';
	public static final int DEFAULT_ENTITIES_PER_STATS_TABLE = 3;
	public static final int DEFAULT_MAX_GET_SIZE = 50;
	/**
	 * SimpleDateFormat is not thread-safe, so concurrent use of this shared instance needs outside
	 * synchronization.
	 */
	public static final SimpleDateFormat MYSQL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/* CLI proxy related properties */
	public static final String TOPIC_SEPARATOR = ".";
	/**
	 * Topic prefixes end with the separator, so a name can be appended directly, as in
	 * "cli.input.".
	 */
	public static final String CLI_PROXY_PREFIX = "cli" + TOPIC_SEPARATOR;
	public static final String CLI_PROXY_INPUT = "input" + TOPIC_SEPARATOR;
	public static final String CLI_PROXY_OUTPUT = "output" + TOPIC_SEPARATOR;
	/**
	 * Negative codes, so they can't collide with non-negative values.
	 */
	public static final int CLI_PROXY_DISCONNECTED = -1;
	public static final int CLI_PROXY_AUTH_FAILED = -2;

	/* String constants */
	public static final String GREEN_HEX = "#88bb8b";
	public static final String YELLOW_HEX = "#f3ea75";
	public static final String RED_HEX = "#d95554";

	/**
	 * Utility class, no reason to create an instance of this class.
	 */
	private Constants() {
	}
}
