package com.melraro.nms.common;

import java.util.regex.Pattern;

/**
 * IP4_BYTE_REGEX accepts 0 to 255 without leading zeros, so "07" and "256" fail a full match. Use
 * matches(), not find(), to reject surrounding text.
 */
public class Regex {

	private Regex() { }

	/**
	 * Regex for an IPv4 address byte
	 * or to be exact: anything between 0 and 255
	 */
    public static final String IP4_BYTE_REGEX = "(0|(1\\d?|[3-9])\\d?|2([0-4]\\d?|[5][0-5]?|[6-9])?)";

    /**
     * Regex for an IPv4 address
     */
    public static final String IP4_ADDRESS_REGEX = "(" + IP4_BYTE_REGEX + "\\.){3}" + IP4_BYTE_REGEX;

    /**
     * Compiled Pattern for an IP4 address
     */
    public static final Pattern IP4_ADDRESS_PATTERN = Pattern.compile(IP4_ADDRESS_REGEX);

    public static void main(String[] args) {
    	System.out.println("192.168.0.1".matches(IP4_ADDRESS_REGEX));
	}
}
