/*
 * Polls a network device over SNMP through an injected SnmpConnector and turns the replies into
 * model properties, change maps and stats rows ready for SQL insertion. A caller sets the
 * connector, calls bind to hold the lock and open the session for one Device, runs discovery,
 * change detection or stats methods, then calls unbind from the same thread. Discovery builds
 * fresh Interface and DeviceResource objects, while retrieveChanges compares live values with the
 * bound Device and returns only the properties that differ, per entity. Latency is measured by
 * creating a remote ping row whose OIDs are fixed per instance in the constructor, and that row is
 * destroyed again after each read.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.Array;
import com.melraro.nms.common.CollectionUtil;
import com.melraro.nms.common.Ip;
import com.melraro.nms.common.Longs;
import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.Pair;
import com.melraro.nms.common.StringUtil;
import com.melraro.nms.common.bean.ClassUtil;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.model.stats.ZzDeviceStatsEntry;
import com.melraro.nms.model.stats.ZzInterfaceStatsEntry;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.mail.MethodNotSupportedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

public class GenericDriver implements Driver {
	private static final Logger log = LoggerFactory.getLogger(GenericDriver.class);
	/**
	 * Factor that turns an ifHighSpeed reading, which counts in millions of bits per second, into
	 * the units of ifSpeed; for example 10000 becomes 10,000,000,000.
	 */
	private static final long TO_SPEED_UNITS = 1000 * 1000;

	/**
	 * Returned by the checkNAdd methods when the value was stored in the properties map.
	 */
	protected static final int NO_ERROR = -1;
	/**
	 * Returned by the checkNAdd methods when the reply held no variable for the requested OID.
	 */
	protected static final int NO_VAR_FOUND = -2;

	/**
	 * Maps each interface table column that retrieveChanges polls to the Interface property it
	 * updates; both the 32-bit and the high-speed column feed the same speed property.
	 */
	protected static final Map<OID, Interface.Prop> interfacePropertiesMap;

	static {
		// The map is filled once and then wrapped as unmodifiable, so subclasses may share it but
		// never alter it.
		Map<OID, Interface.Prop> interfacePropertiesMapTmp = new HashMap<OID, Interface.Prop>(MapUtil.getSize(5));
		interfacePropertiesMapTmp.put(StandardOid.IF_OPER_STATUS, Interface.Prop.status);
		interfacePropertiesMapTmp.put(StandardOid.IF_ADMIN_STATUS, Interface.Prop.adminStatus);
		interfacePropertiesMapTmp.put(StandardOid.IF_LAST_CHANGE, Interface.Prop.lastStatusChangeTime);
		interfacePropertiesMapTmp.put(StandardOid.IF_SPEED, Interface.Prop.speed);
		interfacePropertiesMapTmp.put(StandardOid.IF_HIGHSPEED, Interface.Prop.speed);
		interfacePropertiesMapTmp.put(StandardOid.IF_NAME, Interface.Prop.name);
		interfacePropertiesMap = Collections.unmodifiableMap(interfacePropertiesMapTmp);
	}

	/**
	 * Columns walked by getInterfaces to build Interface objects; subclasses can replace the list
	 * by overriding getInterfacesOIDS.
	 */
	protected final static List<OID> interfaceOIDs = Collections.unmodifiableList(Arrays.asList(StandardOid.IF_INDEX,
			StandardOid.IF_NAME, StandardOid.IF_OPER_STATUS, StandardOid.IF_LAST_CHANGE, StandardOid.IF_ADMIN_STATUS,
			StandardOid.IF_SPEED, StandardOid.IF_HIGHSPEED, StandardOid.IF_TYPE, StandardOid.IF_PHYS_ADDRESS));

	protected SnmpConnector snmpConnector;

	protected Device device;

	/**
	 * Fair lock held from bind until unbind, so only one caller at a time works with this driver's
	 * connector and device.
	 */
	private final Lock lock = new ReentrantLock(true);

	private final OID pingCtlRowStatusOid;
	private final OID pingCtlAdminStatusOid;
	private final OID pingCtlTargetAddressTypeOid;
	private final OID pingCtlTargetAddressOid;
	private final OID pingCtlProbeCountOid;
	private final OID pingCtlDataSizeOid;
	private final OID pingResultsAverageRttOid;

	public GenericDriver() {
		// row index: owner "nms" (length 3) followed by a random numeric test
		// name (length + digits)
		int pingSerialNumber = (int) (Math.random() * 2147483647) + 1;
		byte[] pingSerialNumberBytes = String.valueOf(pingSerialNumber).getBytes();
		// The index holds five fixed slots (owner length, three owner characters, test name
		// length) followed by one slot for each digit of the serial.
		int[] oidSubIndex = new int[5 + pingSerialNumberBytes.length];
		oidSubIndex[0] = 3;
		oidSubIndex[1] = 110;
		oidSubIndex[2] = 109;
		oidSubIndex[3] = 115;
		oidSubIndex[4] = pingSerialNumberBytes.length;
		for (int i = 0; i < pingSerialNumberBytes.length; i++) {
			// Each digit is stored as its character code; for serial 42 the tail becomes length 2
			// followed by 52 and 50.
			oidSubIndex[i + 5] = pingSerialNumberBytes[i];
		}
		// Every ping column OID shares the same row index, so the set in measureLatency and the
		// get of the average RTT address the same row.
		pingCtlRowStatusOid = new OID(StandardOid.PING_CTL_ROW_STATUS, oidSubIndex);
		pingCtlAdminStatusOid = new OID(StandardOid.PING_CTL_ADMIN_STATUS, oidSubIndex);
		pingCtlTargetAddressTypeOid = new OID(StandardOid.PING_CTL_TARGET_ADDRESS_TYPE, oidSubIndex);
		pingCtlTargetAddressOid = new OID(StandardOid.PING_CTL_TARGET_ADDRESS, oidSubIndex);
		pingCtlProbeCountOid = new OID(StandardOid.PING_CTL_PROBE_COUNT, oidSubIndex);
		pingCtlDataSizeOid = new OID(StandardOid.PING_CTL_DATA_SIZE, oidSubIndex);
		pingResultsAverageRttOid = new OID(StandardOid.PING_RESULTS_AVERAGE_RTT, oidSubIndex);
	}

	@Override
	public void setSnmpConnector(SnmpConnector snmpConnector) {
		this.snmpConnector = snmpConnector;
	}

	@Override
	public SnmpConnector getSnmpConnector() {
		return snmpConnector;
	}

	@Override
	public void bind(Device device) {
		lock.lock();
		// The device is set even if opening the session fails, so later calls still see which
		// device was meant.
		this.device = device;
		try {
			snmpConnector.open(device);
		} catch (Exception e) {
			log.error("GenericDriver.lock exception for device " + device, e);
		}
	}

	@Override
	public void unbind() {
		try {
            snmpConnector.close();
		} catch (Exception e) {
			log.error("GenericDriver.unlock exception ", e);
		} finally {
			// Releasing in finally keeps the lock from staying held when closing the connector
			// throws.
			lock.unlock();
		}
	}

	@Override
	public String getSysOid() throws SnmpConnectorException {
		// The raw sysObjectID string is passed through getSysOid so a generic or truncated value
		// does not replace a stored one.
		return getSysOid(toString(snmpConnector.get(StandardOid.SYS_OID)));
	}

	@Override
	public String getHostname() throws SnmpConnectorException {
		return toString(snmpConnector.get(StandardOid.SYS_NAME));
	}

	@Override
	public long getSysUpTime() throws SnmpConnectorException {
		// The uptime comes back as TimeTicks, and the cast assumes the agent answered with that
		// type.
		return ((TimeTicks) snmpConnector.get(StandardOid.SYS_UP_TIME)).toMilliseconds();
	}

	@Override
	public Device getDevice() {
		return device;
	}

	@Override
	public Map<NmsProperty, Object> discoverDevice() throws SnmpConnectorException {
		Map<NmsProperty, Object> properties = new HashMap<NmsProperty, Object>(MapUtil.getSize(5));
		List<OID> pList = new ArrayList<OID>();
		pList.add(StandardOid.SYS_OID);
		pList.add(StandardOid.SYS_DESCR);
		pList.add(StandardOid.SYS_NAME);
		pList.add(StandardOid.SYS_CONTACT);
		pList.add(StandardOid.SYS_LOCATION);
		// This empty map is replaced straight away by the connector's reply.
		Map<OID, Variable> values = Collections.emptyMap();
		values = snmpConnector.get(pList);

		for (OID oid : values.keySet()) {
			String value = GenericDriver.toString(values.get(oid));
			if (StandardOid.SYS_OID.equals(oid)) {
				properties.put(Device.Prop.sysObjectID, getSysOid(value));
			} else if (StandardOid.SYS_DESCR.equals(oid)) {
				properties.put(Device.Prop.description, value);
			} else if (StandardOid.SYS_NAME.equals(oid)) {
				properties.put(Device.Prop.hostname, value);
			} else if (StandardOid.SYS_CONTACT.equals(oid)) {
				properties.put(Device.Prop.contact, value);
			} else if (StandardOid.SYS_LOCATION.equals(oid)) {
				properties.put(Device.Prop.location, value);
			}
		}
		return properties;
	}

	@Override
	public Map<NmsEntity, Map<NmsProperty, Object>> retrieveChanges() throws SnmpConnectorException {
		Map<NmsProperty, Object> deviceChanges = new HashMap<NmsProperty, Object>();
		Map<NmsEntity, Map<NmsProperty, Object>> changes = new HashMap<NmsEntity, Map<NmsProperty, Object>>();

		Map<OID, Variable> values = snmpConnector.get(Arrays.asList(StandardOid.SYS_UP_TIME, StandardOid.SYS_NAME,
				StandardOid.SYS_OID));
		for (OID oid : values.keySet()) {
			if (StandardOid.SYS_UP_TIME.equals(oid)) {
				// Converts uptime into a boot time: with uptime 3,600,000 ms read at time T the
				// value is T minus 3,600,000, which stays stable between polls as long as the
				// device does not reboot.
				long sysUpTimeMillis = System.currentTimeMillis() - ((TimeTicks) values.get(oid)).toMilliseconds();
				// A difference of 10 seconds or less is treated as clock jitter and not reported.
				if (Math.abs(device.getSysUpTime() - sysUpTimeMillis) > 10 * 1000) // 10
																					// seconds
																					// tolerance
				{
					deviceChanges.put(Device.Prop.sysUpTime, sysUpTimeMillis);
				}
			} else if (StandardOid.SYS_NAME.equals(oid)) {
				// A live hostname that differs from the stored one raises a warning instead of
				// changing the hostname, and only a flip of the warning state is reported.
				boolean warning = !GenericDriver.toString(values.get(oid)).equals(device.getHostname());
				if (device.isWarning() != warning) {
					deviceChanges.put(Device.Prop.warning, warning);
				}
			} else if (StandardOid.SYS_OID.equals(oid)) {
				String sysOID = getSysOid(GenericDriver.toString(values.get(oid)));
				if (!sysOID.equals(device.getSysObjectID())) {
					deviceChanges.put(Device.Prop.sysObjectID, sysOID);
				}
			}
		}
		if (!deviceChanges.isEmpty()) {
			changes.put(device, deviceChanges);
		}

		Set<Interface> interfaces = device.getInterfaces();
		if (!interfaces.isEmpty()) {
			Map<NmsEntity, Map<NmsProperty, Object>> interfacesChanges = getInterfacesChanges(interfaces,
					getPropertiesToTestInterfaceChanges(), false);
			for (Interface iface : interfaces) {
				// Interfaces whose counter table mode has not been found yet get probed, and a
				// non-null result is added to that interface's change map.
				if (iface.isManaged() && iface.getIfXTableMode() == null) {
					Interface.IfXTableMode ifXTableMode = getIfXTableMode(iface);
					if (ifXTableMode != null) {
						((Map<NmsProperty, Object>) MapUtil.checkKey(interfacesChanges, iface, HashMap.class, true, 2))
								.put(Interface.Prop.ifXTableMode, ifXTableMode);
					}
				}
			}
			changes.putAll(interfacesChanges);
		}

		// Resource changes are merged after BGP changes, so if both return an entry for the same
		// resource, the later map replaces the earlier one.
		changes.putAll(getBgpSessionsChanges()); // BGP Sessions State Changes
		changes.putAll(getDeviceResourceChanges()); // DeviceResource Changes

		return changes;
	}

	/**
	 * Keys each resource by resource type, sub-index and type joined as strings, the same key
	 * getDeviceResourceChanges builds for stored resources.
	 */
	private Map<String, DeviceResource> toMap(List<DeviceResource> resourceList) {
		HashMap<String, DeviceResource> hashMap = new HashMap<>();
		Iterator<DeviceResource> it = resourceList.iterator();
		while (it.hasNext()) {
			DeviceResource resource = it.next();
			String resourceKey = resource.getResourceType() + resource.getSubIndex() + resource.getType();
			hashMap.put(resourceKey, resource);
		}
		return hashMap;
	}

	/**
	 * Compares the size of every stored resource with a fresh discovery and reports only size
	 * changes. Resources that are new or have gone are ignored, and if discovery throws, the
	 * result is an empty map.
	 */
	protected Map<NmsEntity, Map<NmsProperty, Object>> getDeviceResourceChanges() {
		Map<NmsEntity, Map<NmsProperty, Object>> changes = new HashMap<NmsEntity, Map<NmsProperty, Object>>();
		try {
			Map<String, DeviceResource> freshResources = toMap(getDeviceResources());
			Iterator<DeviceResource> it = device.getDeviceResources().iterator();
			while (it.hasNext()) {
				DeviceResource resource = it.next();
				String resourceKey = resource.getResourceType() + resource.getSubIndex() + resource.getType();
				DeviceResource freshResource = freshResources.get(resourceKey);
				if (freshResource != null) {
					if (resource.getSize() != freshResource.getSize()) {
						Map<NmsProperty, Object> propsMap = CollectionUtil.uniqueMap(DeviceResource.Prop.size,
								freshResource.getSize());
						changes.put(resource, propsMap);
					}
				}
			}
		} catch (SnmpConnectorException e) {
			log.debug("Can't retrieve device resource changes");
		}

		return changes;
	}

	protected Map<OID, Interface.Prop> getPropertiesToTestInterfaceChanges() {
		return interfacePropertiesMap;
	}

	@Override
	public Set<Interface> getInterfaces() throws SnmpConnectorException {
		// One walk over all configured columns returns every row, keyed by the column OID followed
		// by the ifIndex.
		Map<OID, Variable> values = snmpConnector.walk(getInterfacesOIDS());
		log.debug("discoverInterfaces {}", values);

		Map<Integer, Interface> interfaceMap = new HashMap<Integer, Interface>();
		// The other columns look up the Interface created from the IF_INDEX entry with the same
		// ifIndex, so the walk result must hold that entry before them.
		for (OID oid : values.keySet()) {
			int ifIndex = oid.last();
			// Copies all but the last sub-identifier to get the column OID used to choose the
			// setter.
			OID tmpOid = new OID(oid.getValue(), 0, oid.size() - 1);
			if (StandardOid.IF_INDEX.equals(tmpOid)) {
				Interface iface = new Interface(ifIndex);
				interfaceMap.put(ifIndex, iface);
			} else if (StandardOid.IF_NAME.equals(tmpOid)) {
				interfaceMap.get(ifIndex).setName(toString(values.get(oid)));
			} else if (StandardOid.IF_OPER_STATUS.equals(tmpOid)) {
				interfaceMap.get(ifIndex).setStatus(values.get(oid).toInt());
			} else if (StandardOid.IF_LAST_CHANGE.equals(tmpOid)) {
				interfaceMap.get(ifIndex).setLastStatusChangeTime(((TimeTicks) values.get(oid)).toMilliseconds());
			} else if (StandardOid.IF_ADMIN_STATUS.equals(tmpOid)) {
				interfaceMap.get(ifIndex).setAdminStatus(values.get(oid).toInt());
			} else if (StandardOid.IF_SPEED.equals(tmpOid)) {
				Interface iface = interfaceMap.get(ifIndex);
				iface.setSpeed(values.get(oid).toLong());
				// ifSpeed stops at 4294967295, the largest unsigned 32-bit value, so for faster
				// links the speed is taken from the ifHighSpeed row of the same index and scaled
				// by TO_SPEED_UNITS.
				if (iface.getSpeed() == 4294967295L) {
					oid = getOID(values, new OID(StandardOid.IF_HIGHSPEED.toIntArray(), ifIndex));
					if (oid != null) {
						iface.setSpeed(values.get(oid).toLong() * TO_SPEED_UNITS);
					}
				}
			} else if (StandardOid.IF_TYPE.equals(tmpOid)) {
				interfaceMap.get(ifIndex).setType(values.get(oid).toInt());
			} else if (StandardOid.IF_ALIAS.equals(tmpOid)) {
				interfaceMap.get(ifIndex).setDescription(toString(values.get(oid)));
			} else if (StandardOid.IF_PHYS_ADDRESS.equals(tmpOid)) {
				Variable variable = values.get(oid);
				if (variable instanceof OctetString) {
					// The MAC is rendered as colon-separated hex and upper-cased, so the bytes
					// 0x00 and 0x1a give "00:1A".
					String macString = ((OctetString) variable).toHexString(':');
					interfaceMap.get(ifIndex).setPhysAddress(macString.toUpperCase());
				}
			}
		}
		return new HashSet<Interface>(interfaceMap.values());
	}

	/**
	 * Searches the keys linearly for one equal to oidToFind and returns that key, or null if the
	 * walk did not include it.
	 */
	private static OID getOID(Map<OID, Variable> values, OID oidToFind) {
		for (OID oid : values.keySet()) {
			if (oid.equals(oidToFind)) {
				return oid;
			}
		}
		return null;
	}

	protected List<OID> getInterfacesOIDS() {
		return interfaceOIDs;
	}

	@Override
	public List<DeviceResource> getDeviceResources() throws SnmpConnectorException {
		List<DeviceResource> deviceResources = new ArrayList<>();
		deviceResources.addAll(getProcessors());
		deviceResources.addAll(getStorageResources(DeviceResource.Type.STORAGE_RAM,
				DeviceResource.Type.STORAGE_VIRTUAL_MEMORY, DeviceResource.Type.STORAGE_FIXED_DISK));
		deviceResources.addAll(getBgpSessions()); // BGP Sessions State Analyze
		deviceResources.addAll(getOtherResources());
		return deviceResources;
	}

	/**
	 * Hook for subclasses to add resources of their own; the generic driver adds none.
	 */
	protected Collection<? extends DeviceResource> getOtherResources() {
		return Collections.emptyList();
	}

	@Override
	public List<QosClass> getQosClasses(List<Integer> ifIndexes) throws SnmpConnectorException {
		return new ArrayList<>(0);
	}

	@Override
	public List<IpSla> getIpSlas() throws SnmpConnectorException {
		return new ArrayList<>(0);
	}

	@Override
	public Interface.IfXTableMode getIfXTableMode(Interface iface) {
		Interface.IfXTableMode ifXTableMode = null;
		try {
			int ifIndex = iface.getIfIndex();
			int[] oidSubIndex = { ifIndex };
			OID inMulticastPkts64Oid = new OID(StandardOid.IF_HC_IN_MULTICAST_PKTS, oidSubIndex);
			OID inMulticastPktsOid = new OID(StandardOid.IF_IN_MULTICAST_PKTS, oidSubIndex);
			Map<OID, Variable> variables = snmpConnector.get(Arrays.asList(inMulticastPktsOid, inMulticastPkts64Oid));
			Variable inMulticastPkts64Variable = variables.get(inMulticastPkts64Oid);
			Variable inMulticastPktsVariable = variables.get(inMulticastPktsOid);

			if (inMulticastPkts64Variable != null && !inMulticastPkts64Variable.isException()) {
				ifXTableMode = Interface.IfXTableMode.MODE_64_BITS;
			} else if (inMulticastPktsVariable != null && !inMulticastPktsVariable.isException()) {
				ifXTableMode = Interface.IfXTableMode.MODE_32_BITS;
			} else {
				ifXTableMode = Interface.IfXTableMode.NONE;
			}
		} catch (SnmpConnectorException e) {
			// An SNMP error with code 2 is also taken as NONE. Any other failure is logged and
			// null is returned, which leaves the mode unset so retrieveChanges tries again on its
			// next run.
			if (e.isSnmpError() && e.getSnmpErrorCode() == 2) {
				ifXTableMode = Interface.IfXTableMode.NONE;
			} else {
				log.warn(String.format("error while getting the IfXTableMode for device %1$s interface %2$s",
						device.getIp(), iface.getIfIndex()), e);
			}
		}
		return ifXTableMode;
	}

	// Sets up a remote ping row:
	// pingCtlRowStatus - destroy(6), then createAndGo(4)
	// pingCtlTargetAddressType - ipv4(1)
	// pingCtlTargetAddress - latency measurement IP
	// pingCtlProbeCount, pingCtlDataSize
	// pingCtlAdminStatus - enabled(1)
	@Override
	public boolean measureLatency() {
		boolean sent = false;
		List<Pair<OID, ? extends Variable>> pingParameters = new ArrayList<>(7);
		pingParameters.add(Pair.of(pingCtlRowStatusOid, (Variable) new Integer32(6)));
		pingParameters.add(Pair.of(pingCtlRowStatusOid, (Variable) new Integer32(4)));
		pingParameters.add(Pair.of(pingCtlTargetAddressTypeOid, (Variable) new Integer32(1)));
		pingParameters
				.add(Pair.of(pingCtlTargetAddressOid, (Variable) new OctetString(getDevice().getLatencyMeasurementIp())));
		pingParameters.add(Pair.of(pingCtlProbeCountOid, (Variable) new UnsignedInteger32(5)));
		pingParameters.add(Pair.of(pingCtlDataSizeOid, (Variable) new UnsignedInteger32(100)));
		pingParameters.add(Pair.of(pingCtlAdminStatusOid, (Variable) new Integer32(1)));
		try {
			snmpConnector.set(pingParameters);
			sent = true;
		} catch (SnmpConnectorException e) {
			log.debug("error while measuring latency for device " + device.getIp(), e);
		}

		return sent;
	}

	@Override
	public SqlInsertableRowDescriptor getStats(long time, String tableName, boolean measureLatency)
			throws SnmpConnectorException {
		SqlInsertableRowDescriptor descriptor = null;

		try {
			Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(5));
			properties.put(ZzDeviceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
			properties.put(ZzDeviceStatsEntry.Prop.time.getColumnName(), time);

			List<OID> oids = measureLatency ? Arrays.asList(SnmpConstants.sysUpTime, getLatencyValueOid()) : Arrays
					.asList(SnmpConstants.sysUpTime);

			Map<OID, Variable> values = snmpConnector.get(oids);
			checkNAddLong(values.get(SnmpConstants.sysUpTime), properties,
					ZzDeviceStatsEntry.Prop.sysUpTime.getColumnName());
			checkNAddInt(values.get(getLatencyValueOid()), properties, ZzDeviceStatsEntry.Prop.latency
					.getColumnName());

			// A negative RTT counts as a failed ping, and it is retried at most twice: the counter
			// passes 0 and 1 and stops at 2, so there are three attempts in all.
			int pingRtt = Ip.getPingRtt(device.getIp(), device.getTestTimeout());
			int counter = 0;
			while (pingRtt < 0 && counter++ < 2) {
				pingRtt = Ip.getPingRtt(device.getIp(), device.getTestTimeout());
			}
			properties.put(ZzDeviceStatsEntry.Prop.pingRtt.getColumnName(), pingRtt);

			descriptor = new SqlInsertableRowDescriptor(tableName, properties);
		} finally {
			// The ping row is destroyed in finally whenever it was used, so it does not stay on
			// the device if the get or the row building throws.
			if (measureLatency) {
				destroyLatencyValue();
			}
		}

		return descriptor;
	}

	@Override
	public SqlInsertableRowDescriptor getStats(DeviceResource deviceResource, long time, String tableName)
			throws SnmpConnectorException {
		SqlInsertableRowDescriptor descriptor = null;

		if (DeviceResource.Type.DEVICE_PROCESSOR.equals(deviceResource.getResourceType())) {
			descriptor = getProcessorStats(deviceResource, time, tableName);
		} else if (DeviceResource.Type.isStorage(deviceResource.getResourceType())) {
			descriptor = getStorageResourceStats(deviceResource, time, tableName);
		} else if (DeviceResource.Type.BGP_SESSION.equals(deviceResource.getResourceType())) {
			// BGP Session status
			descriptor = getBGPStats(deviceResource, time, tableName);
		}

		return descriptor;
	}

	// BGP Sessions State Analyze
	protected SqlInsertableRowDescriptor getBGPStats(DeviceResource deviceResource, long time, String tableName) {
		SqlInsertableRowDescriptor descriptor = null;
		if (DeviceResource.Type.BGP_SESSION.equals(deviceResource.getResourceType())) {
			try {
				// The session sub-index string is appended to the peer state column to address
				// that peer's row.
				OID bgpPeerStateOid = new OID(StandardOid.BPG_PEER_STATE).append(deviceResource.getSubIndex());
				Variable bgpPeerStateVar = snmpConnector.get(bgpPeerStateOid);
				Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
				properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
				properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(),
						deviceResource.getId());
				properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
				checkNAddInt(bgpPeerStateVar, properties, ZzDeviceResourceStatsEntry.Prop.used.getColumnName());
				descriptor = new SqlInsertableRowDescriptor(tableName, properties);
			} catch (Exception e) {
				log.warn("error while getting bgp {} stats {}", deviceResource.getSubIndex(), e);
			}
		}
		return descriptor;
	}

	@Override
	public SqlInsertableRowDescriptor getStats(Interface iface, long time, String tableName)
			throws SnmpConnectorException {
		Map<String, Object> interfaceStats = getInterfaceStats(iface, time);
		// getInterfaceStats returns null when the SNMP get fails, and then no row is produced.
		return interfaceStats != null ? new SqlInsertableRowDescriptor(tableName, interfaceStats) : null;
	}

	@Override
	public SqlInsertableRowDescriptor getMobileStats(Interface iface, long time, String tableName)
			throws SnmpConnectorException {
		// NotImplemented
		return null;
	}

	@Override
	public SqlInsertableRowDescriptor getStats(QosClass qosClass, long time, String tableName)
			throws SnmpConnectorException {
		return null;
	}

	@Override
	public SqlInsertableRowDescriptor getStats(IpSla ipSla, long time, String tableName) throws SnmpConnectorException {
		return null;
	}

	@Override
	public String getInventory() throws SnmpConnectorException, MethodNotSupportedException {
		throw new MethodNotSupportedException();
	}

	@Override
	public int getLatency(int sleepMillis) throws SnmpConnectorException {
		int latency = -1;
		try {
			measureLatency();
			Thread.sleep(sleepMillis);
			Variable latencyVar = snmpConnector.get(getLatencyValueOid());
			if (latencyVar.isException()) {
				throw new SnmpConnectorException(1, latencyVar.toInt(), latencyVar.toString());
			}
			latency = latencyVar.toInt();
		} catch (InterruptedException e) {
			log.debug("interrupted while waiting for ping avg RTT of {} for device {}: {} ", Array.of(device
					.getLatencyMeasurementIp(), device.getIp(), e));
		} finally {
			destroyLatencyValue();
		}
		return latency;
	}

	@Override
	public Set<Integer> getIfIndexesWithQos() throws SnmpConnectorException {
		return new HashSet<Integer>(0);
	}

	protected Map<NmsEntity, Map<NmsProperty, Object>> getInterfacesChanges(Set<Interface> interfaces,
			Map<OID, Interface.Prop> map, boolean includeUnmanaged) throws SnmpConnectorException {
		Map<NmsEntity, Map<NmsProperty, Object>> ifacesChanges = new HashMap<NmsEntity, Map<NmsProperty, Object>>(
				MapUtil.getSize(interfaces.size()));
		Map<Integer, Interface> ifaceMap = new HashMap<Integer, Interface>(MapUtil.getSize(interfaces.size()));

		List<OID> oids = new ArrayList<OID>(map.size() * interfaces.size());
		for (Interface iface : interfaces) {
			if (iface.isManaged()) {
				int ifIndex = iface.getIfIndex();
				ifaceMap.put(ifIndex, iface);
				for (OID oid : map.keySet()) {
					// Only one speed column is polled per interface, chosen by the stored speed:
					// below 4294967295 it reads ifSpeed, and at or above it reads ifHighSpeed.
					if ((oid.equals(StandardOid.IF_SPEED) && iface.getSpeed() >= 4294967295L)
							|| (oid.equals(StandardOid.IF_HIGHSPEED) && iface.getSpeed() < 4294967295L)) {
						continue;
					}
					if (iface.isManaged() || includeUnmanaged) {
						oids.add(new OID(oid.getValue(), ifIndex));
					}
				}
			}
		}

		Map<OID, Variable> result = snmpConnector.get(oids);
		Integer propertiesSize = MapUtil.getSize(map.size());
		log.debug("update interface {} of device {}", result, device);
		for (OID oid : result.keySet()) {
			// The trailing sub-identifier of the reply OID is the ifIndex that maps back to the
			// Interface.
			Interface iface = ifaceMap.get(oid.last());
			Variable variable = null;

			if (iface != null && (variable = result.get(oid)) != null) {
				if (!variable.isException()) {
					// Dropping the ifIndex leaves the column OID, which is the key of the property
					// map.
					oid.removeLast();
					Interface.Prop property = map.get(oid);
					if (property != null) {
						Class<?> type = property.getType();
						Object newValue = null;
						if (type == int.class || type == Integer.class) {
							newValue = variable.toInt();
						} else if (type == long.class || type == Long.class) {
							if (variable instanceof TimeTicks) {
								newValue = ((TimeTicks) variable).toMilliseconds();
							} else {
								newValue = variable.toLong();
								if (oid.equals(StandardOid.IF_HIGHSPEED)) {
									// ifHighSpeed counts in millions, so a reading of 1000 is
									// stored as 1,000,000,000 to match ifSpeed units.
									newValue = (Long) newValue * TO_SPEED_UNITS;
								}
							}
						} else if (type == String.class) {
							newValue = toString(variable);
						}

						if (newValue != null) {
							if (generateWarning(property))
							{
								if (isCheckEnabled(iface, property)) {
									Object oldValue = ClassUtil.invokeMethod(iface, property.getGetter());
									if (!newValue.equals(oldValue)) {
										((Map<NmsProperty, Object>) MapUtil.checkKey(ifacesChanges, iface, HashMap.class,
												true, propertiesSize)).put(Interface.Prop.warning, true);
									}
								}
							} else
							{
								addChangedProperty(iface, property, newValue, ifacesChanges, propertiesSize);
							}
						}
					}
				} else if (variable.toInt() == SMIConstants.EXCEPTION_NO_SUCH_INSTANCE) {
					// An interface whose row no longer exists is flagged and removed from
					// ifaceMap, so the clearing loop below leaves its warning on.
					ifaceMap.remove(iface.getIfIndex());
					if (!iface.isWarning()) {
						((Map<NmsProperty, Object>) MapUtil.checkKey(ifacesChanges, iface, HashMap.class, true,
								propertiesSize)).put(Interface.Prop.warning, true);
					}
				}
			}
		}

		// For interfaces still present that already carry a warning: with no change entry, or an
		// entry without a warning, the warning is cleared to false. If this run set the warning to
		// true again, that redundant entry is dropped, along with the whole entry when nothing
		// else is left.
		for (Interface iface : ifaceMap.values()) {

			// clear previous alert
			if (iface.isWarning()) {
				Map<NmsProperty, Object> properties = ifacesChanges.get(iface);
				if (properties != null) {
					if (!properties.containsKey(Interface.Prop.warning)) {
						properties.put(Interface.Prop.warning, false);
					} else {
						properties.remove(Interface.Prop.warning);
						if (properties.isEmpty()) {
							ifacesChanges.remove(iface);
						}
					}
				} else {
					ifacesChanges.put(iface, CollectionUtil.uniqueMap(Interface.Prop.warning, false));
				}
			}
		}
		log.debug("interface changes {} of device {}", ifacesChanges, device);
		return ifacesChanges;
	}

	protected Map<String, Object> getInterfaceStats(Interface iface, long time) {
		// Picks counters by the interface's table mode. 64-bit mode uses the high-capacity
		// counters. 32-bit mode uses ifTable octets and unicast plus the 32-bit multicast and
		// broadcast columns. Any other mode uses the ifTable non-unicast counters and skips
		// broadcast. Virtual interfaces skip discards and errors.
		Map<String, Object> properties = null;
		boolean notVirtual = !iface.isVirtual();
		boolean ifXTable64 = iface.getIfXTableMode() == Interface.IfXTableMode.MODE_64_BITS;
		boolean ifXTable32 = iface.getIfXTableMode() == Interface.IfXTableMode.MODE_32_BITS;
		boolean ifXTable = ifXTable64 || ifXTable32;

		int ifIndex = iface.getIfIndex();
		int[] oidSubIndex = { ifIndex };
		OID operStatusOid = new OID(StandardOid.IF_OPER_STATUS.getValue(), oidSubIndex);
		OID lastChangeOid = new OID(StandardOid.IF_LAST_CHANGE.getValue(), oidSubIndex);
		OID inOctetsOid = new OID(ifXTable64 ? StandardOid.IF_HC_IN_OCTETS : StandardOid.IF_IN_OCTETS, oidSubIndex);
		OID outOctetsOid = new OID(ifXTable64 ? StandardOid.IF_HC_OUT_OCTETS : StandardOid.IF_OUT_OCTETS, oidSubIndex);
		OID inUcastPktsOid = new OID(ifXTable64 ? StandardOid.IF_HC_IN_UCAST_PKTS : StandardOid.IF_IN_UCAST_PKTS,
				oidSubIndex);
		OID outUcastPktsOid = new OID(ifXTable64 ? StandardOid.IF_HC_OUT_UCAST_PKTS : StandardOid.IF_OUT_UCAST_PKTS,
				oidSubIndex);
		OID inMulticastPktsOid = new OID(
				ifXTable64 ? StandardOid.IF_HC_IN_MULTICAST_PKTS
						: (ifXTable32 ? StandardOid.IF_IN_MULTICAST_PKTS : StandardOid.IF_IN_NUCAST_PKTS),
				oidSubIndex);
		OID outMulticastPktsOid = new OID(
				ifXTable64 ? StandardOid.IF_HC_OUT_MULTICAST_PKTS
						: (ifXTable32 ? StandardOid.IF_OUT_MULTICAST_PKTS : StandardOid.IF_OUT_NUCAST_PKTS),
				oidSubIndex);
		OID inBroadcastPktsOid = ifXTable ? new OID(ifXTable64 ? StandardOid.IF_HC_IN_BROADCAST_PKTS
				: StandardOid.IF_IN_BROADCAST_PKTS, oidSubIndex) : null;
		OID outBroadcastPktsOid = ifXTable ? new OID(ifXTable64 ? StandardOid.IF_HC_OUT_BROADCAST_PKTS
				: StandardOid.IF_OUT_BROADCAST_PKTS, oidSubIndex) : null;
		OID inDiscardsOid = notVirtual ? new OID(StandardOid.IF_IN_DISCARDS, oidSubIndex) : null;
		OID outDiscardsOid = notVirtual ? new OID(StandardOid.IF_OUT_DISCARDS, oidSubIndex) : null;
		OID inErrorsOid = notVirtual ? new OID(StandardOid.IF_IN_ERRORS, oidSubIndex) : null;
		OID outErrorsOid = notVirtual ? new OID(StandardOid.IF_OUT_ERRORS, oidSubIndex) : null;

		List<OID> oids = new ArrayList<OID>(14);
		oids.add(operStatusOid);
		oids.add(lastChangeOid);
		oids.add(inOctetsOid);
		oids.add(outOctetsOid);
		oids.add(inUcastPktsOid);
		oids.add(outUcastPktsOid);
		oids.add(inMulticastPktsOid);
		oids.add(outMulticastPktsOid);
		if (ifXTable) {
			oids.add(inBroadcastPktsOid);
			oids.add(outBroadcastPktsOid);
		}
		if (notVirtual) {
			oids.add(inDiscardsOid);
			oids.add(outDiscardsOid);
			oids.add(inErrorsOid);
			oids.add(outErrorsOid);
		}

		// If the get throws, properties is still null and the caller writes no row. A value that
		// is missing or an exception only leaves its column out.
		try {
			Map<OID, Variable> values = snmpConnector.get(oids);
			properties = new HashMap<String, Object>(MapUtil.getSize(oids.size()));
			properties.put(ZzInterfaceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
			properties.put(ZzInterfaceStatsEntry.Prop.interfaceId.getColumnName(), iface.getId());
			properties.put(ZzInterfaceStatsEntry.Prop.time.getColumnName(), time);

			checkNAddInt(values.get(operStatusOid), properties, ZzInterfaceStatsEntry.Prop.operativeStatus
					.getColumnName());
			checkNAddLong(values.get(lastChangeOid), properties, ZzInterfaceStatsEntry.Prop.lastChange.getColumnName());
			checkNAddUnsigned64(values.get(inOctetsOid), properties, ZzInterfaceStatsEntry.Prop.inOctets
					.getColumnName());
			checkNAddUnsigned64(values.get(outOctetsOid), properties, ZzInterfaceStatsEntry.Prop.outOctets
					.getColumnName());
			checkNAddUnsigned64(values.get(inUcastPktsOid), properties, ZzInterfaceStatsEntry.Prop.inUcastPkts
					.getColumnName());
			checkNAddUnsigned64(values.get(outUcastPktsOid), properties, ZzInterfaceStatsEntry.Prop.outUcastPkts
					.getColumnName());
			checkNAddUnsigned64(values.get(inMulticastPktsOid), properties, ZzInterfaceStatsEntry.Prop.inMulticastPkts
					.getColumnName());
			checkNAddUnsigned64(values.get(outMulticastPktsOid), properties, ZzInterfaceStatsEntry.Prop.outMulticastPkts
					.getColumnName());
			if (ifXTable) {
				checkNAddUnsigned64(values.get(inBroadcastPktsOid), properties,
						ZzInterfaceStatsEntry.Prop.inBroadcastPkts.getColumnName());
				checkNAddUnsigned64(values.get(outBroadcastPktsOid), properties,
						ZzInterfaceStatsEntry.Prop.outBroadcastPkts.getColumnName());
			}
			if (notVirtual) {
				checkNAddLong(values.get(inDiscardsOid), properties, ZzInterfaceStatsEntry.Prop.inDiscards
						.getColumnName());
				checkNAddLong(values.get(outDiscardsOid), properties, ZzInterfaceStatsEntry.Prop.outDiscards
						.getColumnName());
				checkNAddLong(values.get(inErrorsOid), properties, ZzInterfaceStatsEntry.Prop.inErrors.getColumnName());
				checkNAddLong(values.get(outErrorsOid), properties, ZzInterfaceStatsEntry.Prop.outErrors.getColumnName());
			}
		} catch (Exception e) {
			log.debug(String.format("error while getting device %1$s interface %2$s stats", device.getIp(), iface
					.getId()));
		}

		return properties;
	}

	protected List<DeviceResource> getProcessors() throws SnmpConnectorException {
		// Walks hrDeviceType and hrDeviceDescr and keeps only rows whose type OID ends in the
		// processor type. The row index becomes the sub-index, and the name starts empty.
		Map<Integer, DeviceResource> deviceResources = new HashMap<Integer, DeviceResource>();
		Map<OID, Variable> walk = snmpConnector.walk(Arrays.asList(new OID(StandardOid.HR_DEVICE_TYPE), new OID(
				StandardOid.HR_DEVICE_DESCR)));
		for (OID oid : walk.keySet()) {
			int index = oid.last();
			// The sub-identifier before the row index is the column number, compared below with
			// the last element of each column's OID.
			int variableType = oid.get(oid.size() - 2);
			if (variableType == StandardOid.HR_DEVICE_TYPE[StandardOid.HR_DEVICE_TYPE.length - 1]) {
				Variable variable = walk.get(oid);
				if (variable instanceof OID) {
					OID typeOid = (OID) variable;
					int type = typeOid.get(typeOid.size() - 1);
					if (type == DeviceResource.Type.DEVICE_PROCESSOR.getType()) {
						deviceResources.put(index, new DeviceResource(String.valueOf(index), "", type,
								DeviceResource.Type.DEVICE_PROCESSOR));
					}
				}
			} else if (deviceResources.containsKey(index)) {
				Variable variable = walk.get(oid);
				DeviceResource deviceResource = deviceResources.get(index);
				if (variableType == StandardOid.HR_DEVICE_DESCR[StandardOid.HR_DEVICE_DESCR.length - 1]) {
					deviceResource.setName(GenericDriver.toString(variable));
				}
			}
		}

		return new ArrayList<DeviceResource>(deviceResources.values());
	}

	protected List<DeviceResource> getStorageResources(DeviceResource.Type... storageDeviceResourceTypes)
			throws SnmpConnectorException {
		Map<Integer, DeviceResource> storageDeviceResources = new HashMap<Integer, DeviceResource>();
		Map<OID, Variable> walk = snmpConnector.walk(Arrays.asList(new OID(StandardOid.HR_STORAGE_TYPE), new OID(
				StandardOid.HR_STORAGE_DESCR), new OID(StandardOid.HR_STORAGE_ALLOCATION_UNITS), new OID(
				StandardOid.HR_STORAGE_SIZE)));
		for (OID oid : walk.keySet()) {
			int index = oid.last();
			int variableType = oid.get(oid.size() - 2);
			if (variableType == StandardOid.HR_STORAGE_TYPE[StandardOid.HR_STORAGE_TYPE.length - 1]) {
				Variable variable = walk.get(oid);
				if (variable instanceof OID) {
					OID typeOid = (OID) variable;
					int storageType = typeOid.get(typeOid.size() - 1);
					if (DeviceResource.Type.isOneOf(storageType, storageDeviceResourceTypes)) {
						storageDeviceResources.put(index, new DeviceResource(String.valueOf(index), "", storageType,
								DeviceResource.Type.getStorageType(storageType)));
					}
				}
			} else if (storageDeviceResources.containsKey(index)) {
				Variable variable = walk.get(oid);
				DeviceResource deviceResource = storageDeviceResources.get(index);
				if (variableType == StandardOid.HR_STORAGE_DESCR[StandardOid.HR_STORAGE_DESCR.length - 1]) {
					deviceResource.setName(GenericDriver.toString(variable));
				} else if (variableType == StandardOid.HR_STORAGE_ALLOCATION_UNITS[StandardOid.HR_STORAGE_ALLOCATION_UNITS.length - 1]) {
					deviceResource.setAllocationUnits(variable.toInt());
				} else if (variableType == StandardOid.HR_STORAGE_SIZE[StandardOid.HR_STORAGE_SIZE.length - 1]) {
					deviceResource.setSize(variable.toLong());
				}
			}
		}

		return new ArrayList<DeviceResource>(storageDeviceResources.values());
	}

	protected List<DeviceResource> getBgpSessions() {
		// Each peer state row found by the walk becomes a BGP resource whose name and sub-index
		// are both the dotted OID suffix after the peer state column.
		List<DeviceResource> bgpSessions = new LinkedList<DeviceResource>();
		OID bgpPeerStateOid = new OID(StandardOid.BPG_PEER_STATE);
		try {
			Map<OID, Variable> bgpPeerStates = snmpConnector.walk(bgpPeerStateOid);
			for (OID oid : bgpPeerStates.keySet()) {
				String subIndex = new OID(oid.getValue(), bgpPeerStateOid.size(), oid.size() - bgpPeerStateOid.size())
						.toString();
				bgpSessions.add(new DeviceResource(subIndex, subIndex, 0, DeviceResource.Type.BGP_SESSION));
			}
		} catch (SnmpConnectorException e) {
			// A noSuchName error means the device has no BGP table and is ignored silently; other
			// errors are logged, and in both cases the sessions found so far are returned.
			if (e.getSnmpErrorCode() != SnmpConstants.SNMP_ERROR_NO_SUCH_NAME) {
				log.error("error while getting BGP sessions", e);
			}
		}
		return bgpSessions;
	}

	protected Map<NmsEntity, Map<NmsProperty, Object>> getBgpSessionsChanges() throws SnmpConnectorException {
		// Polls the peer state of every stored BGP session in a single get; the map and list are
		// created only once a session exists, so a device without sessions sends no request.
		List<DeviceResource> deviceResources = device.getDeviceResources();
		Map<NmsEntity, Map<NmsProperty, Object>> changes = new HashMap<NmsEntity, Map<NmsProperty, Object>>();
		Map<OID, DeviceResource> bySubIndex = null;
		List<OID> oids = null;
		for (DeviceResource deviceResource : deviceResources) {
			if (deviceResource.getResourceType() == DeviceResource.Type.BGP_SESSION) {
				OID subIndex = new OID(deviceResource.getSubIndex());
				if (bySubIndex == null) {
					bySubIndex = new HashMap<OID, DeviceResource>(MapUtil.getSize(deviceResources.size()));
					oids = new LinkedList<OID>();
				}
				bySubIndex.put(subIndex, deviceResource);
				oids.add(new OID(StandardOid.BPG_PEER_STATE, subIndex.getValue()));
			}
		}

		if (oids != null) {
			Map<OID, Variable> result = snmpConnector.get(oids);
			int offset = StandardOid.BPG_PEER_STATE.length;
			for (OID oid : result.keySet()) {
				Variable bgpPeerStateVar = result.get(oid);
				// Cuts the column prefix off the reply OID to rebuild the sub-index used as the
				// lookup key.
				OID subIndex = new OID(oid.getValue(), offset, oid.size() - offset);
				DeviceResource deviceResource = bySubIndex.get(subIndex);
				if (deviceResource != null) {
					if (bgpPeerStateVar != null) {
						boolean exception = bgpPeerStateVar.isException();
						// An exception value means the peer row is unreadable, and this opens an
						// error alert once.
						if (exception) {
							if (!deviceResource.isErrorAlertOpened()) {
								changes.put(deviceResource, CollectionUtil.uniqueMap(
										DeviceResource.Prop.errorAlertOpened, true));
							}
						} else {
							boolean generateAlert = bgpPeerStateVar.toInt() != 6; // BGPPeerState[6]="Established"
							// Has BGP Session state changed?
							if (generateAlert != deviceResource.isBgpSessionAlertOpened()) {
								changes.put(deviceResource, CollectionUtil.uniqueMap(
										DeviceResource.Prop.bgpSessionAlertOpened, generateAlert));
							}
							// peer state readable again: clear the error alert
							if (deviceResource.isErrorAlertOpened()) {
								changes.put(deviceResource, CollectionUtil.uniqueMap(DeviceResource.Prop.errorAlertOpened,
										false));
							}
						}
					}
				}
			}
		}

		return changes;
	}

	protected SqlInsertableRowDescriptor getProcessorStats(DeviceResource deviceResource, long time, String tableName) {
		// Reads the processor load at the resource's numeric sub-index into the used column. A
		// sub-index that is not a number throws NumberFormatException before the try block, while
		// SNMP failures are logged and give null.
		SqlInsertableRowDescriptor descriptor = null;
		if (DeviceResource.Type.DEVICE_PROCESSOR.equals(deviceResource.getResourceType())) {
			int subIndex = Integer.parseInt(deviceResource.getSubIndex());
			int[] oidSubIndex = { subIndex };
			OID hrProcessorLoadOid = new OID(StandardOid.HR_PROCESSOR_LOAD, oidSubIndex);
			try {
				Variable hrProcessorLoadVar = snmpConnector.get(hrProcessorLoadOid);
				Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
				properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
				properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
				properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
				checkNAddLong(hrProcessorLoadVar, properties, ZzDeviceResourceStatsEntry.Prop.used.getColumnName());
				descriptor = new SqlInsertableRowDescriptor(tableName, properties);
			} catch (Exception e) {
				log.warn("error while getting processor {} stats {}", subIndex, e);
			}
		}
		return descriptor;
	}

	protected SqlInsertableRowDescriptor getStorageResourceStats(DeviceResource deviceResource, long time,
			String tableName) {
		SqlInsertableRowDescriptor descriptor = null;
		if (DeviceResource.Type.isStorage(deviceResource.getResourceType())) {
			int subIndex = Integer.parseInt(deviceResource.getSubIndex());
			int[] oidSubIndex = { subIndex };
			OID hrStorageUsedOid = new OID(StandardOid.HR_STORAGE_USED, oidSubIndex);
			try {
				Variable hrStorageUsedVar = snmpConnector.get(hrStorageUsedOid);
				Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
				properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
				properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
				properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
				checkNAddLong(hrStorageUsedVar, properties, ZzDeviceResourceStatsEntry.Prop.used.getColumnName());
				descriptor = new SqlInsertableRowDescriptor(tableName, properties);
			} catch (Exception e) {
				log.warn("error while getting memory {} stats {}", subIndex, e);
			}
		}
		return descriptor;
	}

	/**
	 * The four checkNAdd methods store a valid value under key and return NO_ERROR, return
	 * NO_VAR_FOUND for a null variable, and return the variable's own toInt result for exception
	 * or Null values without storing anything.
	 */
	protected int checkNAddString(Variable variable, Map<String, Object> properties, String key) {
		int errorCode = NO_VAR_FOUND;

		if (variable != null) {
			if (variable.isException() || variable instanceof Null) {
				errorCode = variable.toInt();
			} else {
				properties.put(key, GenericDriver.toString(variable));
				errorCode = NO_ERROR;
			}
		}

		return errorCode;
	}

	protected int checkNAddInt(Variable variable, Map<String, Object> properties, String key) {
		int errorCode = NO_VAR_FOUND;

		if (variable != null) {
			if (variable.isException() || variable instanceof Null) {
				errorCode = variable.toInt();
			} else {
				properties.put(key, variable.toInt());
				errorCode = NO_ERROR;
			}
		}

		return errorCode;
	}

	protected int checkNAddLong(Variable variable, Map<String, Object> properties, String key) {
		int errorCode = NO_VAR_FOUND;

		if (variable != null) {
			if (variable.isException() || variable instanceof Null) {
				errorCode = variable.toInt();
			} else {
				properties.put(key, variable.toLong());
				errorCode = NO_ERROR;
			}
		}

		return errorCode;
	}

	protected int checkNAddUnsigned64(Variable variable, Map<String, Object> properties, String key) {
		int errorCode = NO_VAR_FOUND;

		if (variable != null) {
			if (variable.isException() || variable instanceof Null) {
				errorCode = variable.toInt();
			} else {
				// The counter is passed through Longs.unsigned before being stored, unlike the
				// plain long columns.
				properties.put(key, Longs.unsigned(variable.toLong()));
				errorCode = NO_ERROR;
			}
		}

		return errorCode;
	}

	protected void addChangedProperty(NmsEntity entity, NmsProperty property, Object newValue,
			Map<NmsEntity, Map<NmsProperty, Object>> entitiesChanges, Integer propertiesSize) {
		Object oldValue = ClassUtil.invokeMethod(entity, property.getGetter());
		if (!newValue.equals(oldValue)) {
			((Map<NmsProperty, Object>) MapUtil.checkKey(entitiesChanges, entity, HashMap.class, true, propertiesSize))
					.put(property, newValue);
		}
	}

	/**
	 * Returns null for a missing or exception value. OctetString bytes are decoded with the
	 * platform default charset instead of being printed as hex, and other types use their own
	 * toString.
	 */
	public static String toString(Variable variable) {
		String str = null;
		if (variable != null && !variable.isException()) {
			str = (variable instanceof OctetString) ? new String(((OctetString) variable).getValue()) : variable
					.toString();
		}
		return str;
	}

	// check ifSpeed only if it is enabled
	protected boolean isCheckEnabled(Interface iface, Interface.Prop property) {
		// Returns false only for the speed property on an interface whose speed check is disabled;
		// every other property is always checked.
		return !(property == Interface.Prop.speed && !iface.isSpeedCheckEnabled());
	}

	/**
	 * Subclasses can point latency reads at a different OID by overriding this method.
	 */
	protected OID getLatencyValueOid() {
		return pingResultsAverageRttOid;
	}

	protected void destroyLatencyValue() {
		// Sets the row status to destroy; a failure is only logged, so cleanup never throws.
		try {
			snmpConnector.set(pingCtlRowStatusOid, new Integer32(6));
		} catch (SnmpConnectorException e) {
			log.debug("error while destroying latency for device " + device.getIp(), e);
		}
	}

	// IfName and IfSpeed change should generate warning instead of change in
	// properties
	protected boolean generateWarning(Interface.Prop property) {
		// Name and speed are the only properties that produce a warning in getInterfacesChanges
		// instead of a property change.
		return property == Interface.Prop.name || property == Interface.Prop.speed;
	}

	protected IpSla.Type getIpSlaType(OID oid) {
		// Any other ping type OID maps to unknown.
		if (StandardOid.PING_TYPE_ICMP_ECHO.equals(oid)) {
			return IpSla.Type.echo;
		}
		if (StandardOid.PING_TYPE_UDP_ECHO.equals(oid)) {
			return IpSla.Type.udpEcho;
		}
		if (StandardOid.PING_TYPE_SNMP_QUERY.equals(oid)) {
			return IpSla.Type.snmpQuery;
		}
		if (StandardOid.PING_TYPE_TCP_CONNECTION.equals(oid)) {
			return IpSla.Type.tcpConnect;
		}
		return IpSla.Type.unknown;
	}

	/* generic net-snmp or "1.3" sysOid keeps a stored net-snmp based sysOid; */
	/* "1.3" without a stored sysOid maps to the generic net-snmp sysOid */
	protected final String getSysOid(String sysOid) {
		String deviceSysOid = device.getSysObjectID();
		// For example, a live "1.3" or generic value keeps a stored sysOid that starts with the
		// generic prefix, while "1.3" with a blank stored value becomes the generic value. Any
		// other input is returned unchanged.
		if (("1.3.6.1.4.1.8072.3.2.10".equals(sysOid) || "1.3".equals(sysOid))
				&& deviceSysOid != null && deviceSysOid.startsWith("1.3.6.1.4.1.8072.3.2.10")) {
			sysOid = deviceSysOid;
		} else if ("1.3".equals(sysOid) && StringUtil.isBlank(deviceSysOid)) {
			sysOid = "1.3.6.1.4.1.8072.3.2.10";
		}
		return sysOid;
	}

	/**
	 * Manual run against one device: binds, starts a remote ping, waits five seconds for the
	 * probes, prints a stats row that includes latency, and unbinds in finally so the lock is
	 * released.
	 */
	public static void main(String[] args) throws SnmpConnectorException {
		Device dev = new Device("192.168.253.226");
		dev.setSnmpPublicCommunity("<snmp-community>");
		dev.setLatencyMeasurementIp("10.10.10.1");
		Interface iface = new Interface(1);
		dev.addInterfaces(Collections.singleton(iface));

		GenericDriver genericDriver = new GenericDriver();
		try {
			SnmpConnector snmp = new Snmp2Connector();
			genericDriver.setSnmpConnector(snmp);
			genericDriver.bind(dev);
			genericDriver.measureLatency();
			Thread.sleep(5 * 1000);
			System.out.println(genericDriver.getStats(0, "", true).getProperties());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			genericDriver.unbind();
		}
	}

}
