package com.melraro.nms.common;

import java.util.Comparator;
import java.util.regex.Pattern;

public class StringIPComparator implements Comparator<String> {

	@Override
	public int compare(String ip1, String ip2) {
		try {
			String[] ip1Split = ip1.split(Pattern.quote("."));
			String[] ip2Split = ip2.split(Pattern.quote("."));

			int val1;
			int val2;
			for (int i = 0; i < 4; i++) {
				val1 = Integer.parseInt(ip1Split[i]);
				val2 = Integer.parseInt(ip2Split[i]);
				if (val1 == val2) {
					continue;
				} else if (val1 < val2) {
					return -1;
				} else {
					return 1;
				}
			}
			return 0;
		} catch (Exception e) {
			// Null input, fewer than four parts or a non-numeric part is reported as an
			// IllegalArgumentException naming both inputs.
			throw new IllegalArgumentException("Illegal argument ip1:" + ip1 + " ip2:" + ip2, e);
		}
	}

}
