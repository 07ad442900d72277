/*
 * Resolves per-device settings from a classpath properties file, keyed by a sysObjectID plus a
 * suffix, and turns comma-separated class names found there into new instances. getProperty tries
 * the exact OID, then progressively shorter OID prefixes through getBrandOID, then the default key
 * "0" plus the suffix. getInstances and getInstance build on that lookup. The properties are
 * loaded once, in the static initializer, and every caller shares them.
 */
package com.melraro.nms.common;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceUtil {

	private static final Logger log = LoggerFactory.getLogger(DeviceUtil.class);

	/*
	 * Properties constants
	 */
	public static final String DEVICE_CONNECTION_RETRIEVER = ".connection";
	/**
	 * These suffixes, like DEVICE_CONNECTION_RETRIEVER above, are appended to a sysObjectID to
	 * form the key, e.g. getProperty(oid, STATS_RETRIEVER) looks up oid + ".stats.retriever".
	 */
	public static final String STATS_RETRIEVER = ".stats.retriever";
	public static final String STATS_TYPES = ".stats.types";
	public static final String QOS_CLASS = ".qosClass";
	public static final String QOS_CLASS_PROTOCOL = ".qosClassProtocol";
	public static final String LATENCY_ENABLED = ".latencyEnabled";
	public static final String IP_SLA = ".ipSla";
	public static final String INVENTORY_ENABLED = ".inventoryEnabled";
	public static final String TRAP_PROCESSOR = ".trap.processor";

	public static final String IMAGESTREAM_OLD_SYS_OID = "1.3";

	public static final String LINUX_SYS_OID = "1.3.6.1.4.1.8072.3.2.10";
	public static final String LINUX_TYPE_PROPERTY = "linux.type";
	public static final String LINUX_TYPE_GDC = "1";
	public static final String LINUX_TYPE_NTI = "2";
	/**
	 * Wrapped as unmodifiable, so any attempt to change the list throws.
	 */
	public static final List<String> LINUX_TYPES = Collections.unmodifiableList(Arrays
			.asList(LINUX_TYPE_GDC, LINUX_TYPE_NTI));

	/**
	 * getDeviceProperties returns this same instance, so changes made through it affect every
	 * later lookup.
	 */
	private static final Properties DEVICE_PROPERTIES = new Properties();

	// Loads the device properties
	static {

		try {
			Reader reader = new InputStreamReader(DeviceUtil.class
					.getResourceAsStream("/com/melraro/nms/common/device.properties"));
			try {
				// If loading fails with an IOException, the error is logged and the table stays
				// empty, so lookups then return null.
				DEVICE_PROPERTIES.load(reader);
			}
			finally {
				reader.close();
			}
		}
		catch (IOException e) {
			log.error("error while loading device properties", e);
		}
	}

	public static Properties getDeviceProperties() {
		return DEVICE_PROPERTIES;
	}

	public static String getProperty(String sysObjectID) {
		return getProperty(sysObjectID, "");
	}

	/**
	 * Gets the property for the OID, falling back to its brand OID and then to the default property.
	 */
	public static String getProperty(String sysObjectID, String suffix) {

		if (sysObjectID == null) {
			throw new IllegalArgumentException("sysObjectID can't be null");
		}

		if (suffix == null) {
			throw new IllegalArgumentException("suffix can't be null");
		}

		String property = DEVICE_PROPERTIES.getProperty(sysObjectID + suffix);

		if (property == null) {
			property = getBrandOID(sysObjectID, suffix);
		}

		if (property == null) {
			// The default key is "0" followed by the suffix, e.g. "0.stats.retriever"; with the
			// empty suffix used by the one-argument overload it is just "0".
			property = DEVICE_PROPERTIES.getProperty(0 + suffix);
		}

		return property;
	}

	public static String formatStatsTableId(String statsTableId) {
		// The char separator concatenates with the id, so "A" yields "_A"; a blank id yields an
		// empty string, so the result can be appended unconditionally.
		return StringUtil.isNotBlank(statsTableId) ? Constants.STATS_TABLE_ID_SEPARATOR + statsTableId : "";
	}

	/**
	 * Returns the longest possible OIDbrand available. Check what is the last possible base OIDBrand we should reach
	 * (3Com = 1.3.6.1.4.1.43) and after that, iterate trough a string representing Oids, delimiting with . dots
	 * 
	 * @return a OidBrand, if any found. Null otherwise.
	 */
	public static String getBrandOID(String oid, String suffix) {
		// Counts dots up to the seventh and records its character position; prefixes that end
		// before that position are never looked up.
		int oidBrandIndex = 7;
		char[] oids = oid.toCharArray();
		int indexCount = 0;
		for (int index = 0; index < oids.length; index++) {
			if (oids[index] == '.') {
				indexCount++;
				if (indexCount == oidBrandIndex) {
					oidBrandIndex = index;
					break;
				}
			}
		}

		int subIndex = oid.length();
		String property = null;
		// Trace for "1.3.6.1.4.1.9.1.5": the seventh dot is at index 13, so the keys tried are the
		// full OID, "1.3.6.1.4.1.9.1" and "1.3.6.1.4.1.9", stopping at the first one found; the
		// loop also ends when no dot remains, since lastIndexOf then returns -1.
		do {
			final String subStringIndex = oid.substring(0, subIndex);
			property = DEVICE_PROPERTIES.getProperty(subStringIndex + suffix);
			subIndex = subStringIndex.lastIndexOf('.');
		}
		while (subIndex >= oidBrandIndex && property == null);
		return property;
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> getInstances(String sysOid, String suffix) {
		// The empty default is immutable; a new list is created only when the property has text.
		List<T> contributors = Collections.emptyList();
		String property = DeviceUtil.getProperty(sysOid, suffix);
		if (StringUtil.isNotBlank(property)) {
			contributors = new ArrayList<T>(5);
			// Entries are loaded as classes and instantiated through their no-argument
			// constructors, in listed order, and they are not trimmed; a failing entry is printed
			// and skipped, so the list can be shorter than the entry count.
			for (String popupContributor : property.split(",")) {
				try {
					Class<T> type = (Class<T>) Class.forName(popupContributor);
					contributors.add(type.newInstance());
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return contributors;
	}

	public static <T> T getInstance(String sysOid, String suffix) {
		List<T> instances = getInstances(sysOid, suffix);
		// Yields the first instance built, or null when no property is set or no entry could be
		// instantiated.
		return !instances.isEmpty() ? instances.get(0) : null;
	}

	private DeviceUtil() {
	}
}
