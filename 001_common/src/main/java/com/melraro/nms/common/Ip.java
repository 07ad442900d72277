/*
 * Utilities for dotted IP strings and reachability checks. getPingRtt measures one round trip,
 * through the native LibNms library once it has been loaded and otherwise through
 * InetAddress.isReachable. isReachable and ping are built on it. PingResult carries summary ping
 * figures and is the return type of LibNms's native ping.
 */
package com.melraro.nms.common;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Ip {

	public static final int TIMEOUT_INCREMENT = 500;

	public static class PingResult implements Serializable {

		private int sent;
		private int received;
		private int minTime;
		private int maxTime;
		private int avgTime;

		public PingResult(int sent, int received, int minTime, int maxTime, int avgTime) {
			this.sent = sent;
			this.received = received;
			this.minTime = minTime;
			this.maxTime = maxTime;
			this.avgTime = avgTime;
		}

		public int getSent() {
			return sent;
		}

		public int getReceived() {
			return received;
		}

		public int getMinTime() {
			return minTime;
		}

		public int getMaxTime() {
			return maxTime;
		}

		public int getAvgTime() {
			return avgTime;
		}
	}

	public static byte[] getOctets(String ip) {
		String[] parts = ip.split("\\.");
		byte[] octets = new byte[parts.length];
		int index = 0;
		for (String part : parts) {
			// Each part is narrowed to a byte, so values above 127 wrap, e.g. "200" becomes -56; a
			// non-numeric part throws NumberFormatException.
			octets[index++] = (byte) Integer.parseInt(part);
		}
		return octets;
	}

	public static boolean isReachable(String ip, int timeout) throws UnknownHostException {
		return getPingRtt(ip, timeout) >= 0;
	}

	public static int getPingRtt(String ip, int timeout) {
		// -1 means no reply or a failure; any non-negative value is the round trip in
		// milliseconds.
		int pingRtt = -1;
		try {
			if (LibNms.isLoaded()) {
				pingRtt = LibNms.pingRtt(ip, timeout);
			} else {
				// Builds the address from raw octets with no name lookup; getByAddress throws
				// UnknownHostException when the length is neither 4 nor 16, which leaves -1.
				InetAddress inetAddress = InetAddress.getByAddress(Ip.getOctets(ip));
				try {
					long begin = System.currentTimeMillis();
					// Elapsed wall-clock time counts as the round trip only when isReachable
					// returns true.
					if (inetAddress.isReachable(timeout))
						pingRtt = (int) (System.currentTimeMillis() - begin);
				}
				catch (Exception e) {}
			}
		}
		catch (UnknownHostException e) {
		}
		return pingRtt;
	}

	public static boolean ping(String ip, int duration, int interval) {
		boolean reachable = false;
		int t = interval;
		// Each attempt's timeout grows by TIMEOUT_INCREMENT, and d grows by the new timeout. For
		// duration 2000 and interval 500 the attempts use 500 and 1000, then d reaches 3000 and
		// the loop stops. When interval is not below duration, no attempt is made and false is
		// returned.
		for (int d = interval; !reachable && d < duration; d += t) {
			reachable = getPingRtt(ip, t) >= 0;
			t += TIMEOUT_INCREMENT;
		}
		return reachable;
	}

	public static String fromHexToDecimal(String hex) {
		String[] split = hex.split(":");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < split.length; i++) {
			// Each colon-separated field is read as hexadecimal and written in decimal, e.g.
			// "0a:ff:1" becomes "10.255.1".
			builder.append(i > 0 ? "." : "").append(Integer.parseInt(split[i], 16));
		}
		return builder.toString();
	}

	private Ip() {
	}
}
