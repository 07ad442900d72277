/*
 * Picks a native library by OS platform and architecture, copies it from the classpath into the
 * NMS bin/libnms directory and loads it. The native ping methods can be called only after that.
 * isLoaded lets callers such as Ip choose between the native path and a Java fallback.
 */
package com.melraro.nms.common;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class LibNms {

	private static final String LIB_NMS_DIR = SystemUtil.getNmsPath() + File.separator + "bin" + File.separator
			+ "libnms" + File.separator;

	private static final String LIB_NMS_RESOURCE_PATH = "/bin/libnms/";

	private static final String LIB_NMS;

	private static boolean LOADED;

	static {

		Map<String, String> libraries = new HashMap<String, String>();

		libraries.put("solaris|sparc", "libnms-solaris-sparc.so");
		libraries.put("solaris|sparcv9", "libnms-solaris-sparcv9.so");
		libraries.put("solaris|x86", "libnms-solaris-x86.so");
		libraries.put("solaris|amd64", "libnms-solaris-amd64.so");
		libraries.put("linux|i386", "libnms-linux-x86.so");
		libraries.put("linux|x86", "libnms-linux-x86.so");
		// This explicit null entry, like any combination missing from the map, leaves LIB_NMS
		// null, so load does nothing.
		libraries.put("linux|x86_64", null);

		// The key has the form platform + "|" + architecture, e.g. "linux|i386".
		LIB_NMS = libraries.get(SystemUtil.getPlatform() + "|" + SystemUtil.getOsArch());

		System.out.println("System information: " + SystemUtil.getOsName() + " - " + SystemUtil.getPlatform() + " - "
				+ SystemUtil.getOsArch());

	}

	public static boolean isLoaded() {
		return LOADED;
	}

	/**
	 * Synchronized so that concurrent callers cannot both copy and load the file; once LOADED is
	 * true, later calls return at once.
	 */
	public static synchronized void load() {
		if (!LOADED && LIB_NMS != null) {
			try {
				File libNmsDir = new File(LIB_NMS_DIR);
				File libNms = new File(libNmsDir, LIB_NMS);
				if (!libNmsDir.exists()) {
					libNmsDir.mkdirs();
				}
				// Any existing copy is deleted and rewritten from the bundled resource before it
				// is loaded.
				if (libNms.exists()) {
					libNms.delete();
				}
				IO.copy(LibNms.class.getResourceAsStream(LIB_NMS_RESOURCE_PATH + LIB_NMS), new FileOutputStream(
						libNms));
				System.load(libNms.getAbsolutePath());
				LOADED = true;
				System.out.println("libnms loaded successfully");
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Calling either native method before load() has succeeded throws UnsatisfiedLinkError.
	 */
	public static native int pingRtt(String ip, int timeout);

	public static native Ip.PingResult ping(String ip, int duration, int interval);

	private LibNms() {
	}
}
