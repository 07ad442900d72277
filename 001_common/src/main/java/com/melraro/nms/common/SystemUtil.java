/*
 * Reports the host OS and architecture from system properties, builds paths under the user's home
 * .nms folder, prepares a directory, and reads a serial number by running an OS-specific command
 * and scanning its output for a marker.
 */
package com.melraro.nms.common;

import java.io.File;

public class SystemUtil {
	/**
	 * Command and marker texts are held as long arrays and turned into text through toString() at
	 * the point of use.
	 */
	private static final ObfuscatedString LINUX_COMMAND = new ObfuscatedString(new long[]{7713549894586636528L,8245860324251012569L,3324215471995749690L,6649764991952757790L});
	private static final ObfuscatedString SOLARIS_COMMAND = new ObfuscatedString(new long[]{-8381653334250525059L,-955083455274554902L,-7741587280432408494L,-6072220370454679039L,5771635770076932356L});
	private static final ObfuscatedString SERIAL_NUMBER = new ObfuscatedString(new long[]{-2481653155549273465L,6579176222686006942L,-560964011787959201L});
	private static final String USER_HOME = "user.home";
	private static final String OS_NAME = "os.name";
	private static final String OS_ARCH = "os.arch";
	/**
	 * Per-host subfolder key; when this property is unset, getFilePath inserts the text null.
	 */
	private static final String HOST = "com.sun.aas.jws.download.host";
	private static final String NMS_FOLDER = ".nms";
	private static final String IMG_FOLDER = "images";

	private SystemUtil() {
	}

	public static String getOsName() {
		return System.getProperty(OS_NAME, "unknown");
	}

	public static String getOsArch() {
		return System.getProperty(OS_ARCH, "unknown");
	}

	public static String getPlatform() {
		// A missing os.name maps to generic; matching uses prefixes of the lower-cased name.
		String osname = System.getProperty(OS_NAME, "generic").toLowerCase();
		if (osname.startsWith("windows")) {
			return "windows";
		} else if (osname.startsWith("linux")) {
			return "linux";
		} else if (osname.startsWith("sunos")) {
			return "solaris";
		} else if (osname.startsWith("mac") || osname.startsWith("darwin")) {
			return "mac";
		} else {
			return "generic";
		}
	}

	public static boolean isWindows() {
		return getOsName().toLowerCase().indexOf("windows") >= 0;
	}

	public static boolean isLinux() {
		return getOsName().toLowerCase().indexOf("linux") >= 0;
	}

	public static boolean isUnix() {
		String os = getOsName().toLowerCase();
		// Mac counts as Unix only when os.version starts with 10.
		return os.indexOf("sunos") >= 0 || os.indexOf("linux") >= 0 || (isMac() && System.getProperty("os.version", "").startsWith("10."));
	}

	public static boolean isMac() {
		String os = getOsName().toLowerCase();
		return os.startsWith("mac") || os.startsWith("darwin");
	}

	public static boolean isSolaris() {
		String os = getOsName().toLowerCase();
		return os.indexOf("sunos") >= 0;
	}

	public static String getUserHomePath() {
		return System.getProperty(USER_HOME);
	}

	public static String getNmsPath() {
		return getUserHomePath() + File.separator + NMS_FOLDER;
	}

	public static String getFilePath() {
		// The property value and v1 are joined with no separator, and the result ends with a
		// separator.
		return getNmsPath() + File.separator + System.getProperty(HOST) + "v1" + File.separator;
	}

	public static String getImageFilePath() {
		
		return getFilePath() + File.separator + IMG_FOLDER + File.separator;
	}

	public static void createDirectory(String folder) {
		// Before creating the folder, removes the .nmsfiles directory with its direct files, and
		// deletes a plain file named .nms in the home directory.
		File directory = new File(SystemUtil.getUserHomePath() + File.separator + ".nmsfiles");
		if(directory.exists()) {
			if(directory.isDirectory()) {
				File[] files = directory.listFiles();
				for (File file : files) {
					file.delete();
				}
			}
			directory.delete();
		}

		directory = new File(SystemUtil.getUserHomePath() + File.separator + NMS_FOLDER);
		if(directory.exists() && !directory.isDirectory()) {
			directory.delete();
		}

		File directory1 = new File(folder);

		if(!directory1.exists())
			directory1.mkdirs();
		// If a plain file already occupies the path, it is deleted and the directories are created
		// again.
		if(!directory1.isDirectory()) {
			directory1.delete();
			directory1.mkdirs();
		}
	}

	public static String getSerialNumber() {
		String serialNumber = "";
		String command = "";
		if(isSolaris()) {
			command = SOLARIS_COMMAND.toString();
		} else if(isLinux()) {
			command = LINUX_COMMAND.toString();
		}
		// Other platforms skip the command and return an empty string.
		if (!command.isEmpty()) {
			try {
				Process process = Runtime.getRuntime().exec(command.toString());
				StreamGobbler input = new StreamGobbler(process.getInputStream());
				// Waits for the process, then joins the gobbler so the output text is complete
				// before it is searched.
				process.waitFor();

				input.join();
				String processOutput = input.toString();

				// The serial number is the trimmed text between the end of the marker and the next
				// newline; with no marker or no newline it stays empty.
				int beginIndex = processOutput.indexOf(SERIAL_NUMBER.toString());
				if (beginIndex >= 0) {
					beginIndex += SERIAL_NUMBER.toString().length();
					// look for the 0x0a after the serial number
					int endIndex = processOutput.indexOf(0x0a, beginIndex);
					if (endIndex >= 0) {
						serialNumber = processOutput.substring(beginIndex, endIndex).trim();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return serialNumber;
	}
}
