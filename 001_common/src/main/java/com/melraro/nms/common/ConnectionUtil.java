/*
 * Opens an HTTP connection to a host and path, trying port 8080 first and then the URL's default
 * port.
 */
package com.melraro.nms.common;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class ConnectionUtil {

	public static URLConnection getConnection(String hostName, String path) throws IOException {
		String url = "http://" + hostName;
		int portIndex = url.length();
		url += path;
		URLConnection conn = null;
		try {
			conn = new URL(url.substring(0, portIndex) + ":8080" + url.substring(portIndex)).openConnection();
			conn.connect();
		}
		catch (Exception e) {
			conn = new URL(url).openConnection();
			conn.connect();
		}
		return conn;
	}
}
