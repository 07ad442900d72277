/*
 * Driver for one appliance type, built on GenericDriver. discoverDevice and retrieveChanges start
 * from the parent's result and add to it: discovery adds up to five strings reported by the device
 * as extra properties, and change retrieval turns two status readings into alert flags. Processor
 * statistics use one fixed processor resource whose load is read from a single OID. All SNMP
 * traffic goes through the snmpConnector inherited from the parent, and the device is the parent's
 * device field.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.CollectionUtil;
import com.melraro.nms.common.MapUtil;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class RiverbedSteelheadDriver extends GenericDriver {

	private static final Logger log = LoggerFactory.getLogger(RiverbedSteelheadDriver.class);

	private static final int[] MODEL = new int[] { 1, 3, 6, 1, 4, 1, 17163, 1, 1, 1, 1, 0 };
	private static final OID MODEL_OID = new OID(MODEL);
	private static final String MODEL_NAME = "Model";

	private static final int[] SERIAL_NUMBER = new int[] { 1, 3, 6, 1, 4, 1, 17163, 1, 1, 1, 2, 0 };
	private static final OID SERIAL_NUMBER_OID = new OID(SERIAL_NUMBER);
	private static final String SERIAL_NUMBER_NAME = "Serial number";

	private static final int[] SYSTEM_VERSION = new int[] { 1, 3, 6, 1, 4, 1, 17163, 1, 1, 1, 3, 0 };
	private static final OID SYSTEM_VERSION_OID = new OID(SYSTEM_VERSION);
	private static final String SYSTEM_VERSION_NAME = "System version";

	private static final int[] SYSTEM_HEALTH = new int[] { 1, 3, 6, 1, 4, 1, 17163, 1, 1, 2, 7, 0 };
	private static final OID SYSTEM_HEALTH_OID = new OID(SYSTEM_HEALTH);
	/**
	 * Any system health reading other than this value counts as an alert; for example, 9000 makes
	 * checkAlert report true.
	 */
	private static final int SYSTEM_HEALTH_HEALTHY = 10000;

	private static final int[] OPT_SERVICE_STATUS = new int[] { 1, 3, 6, 1, 4, 1, 17163, 1, 1, 2, 8, 0 };
	private static final OID OPT_SERVICE_STATUS_OID = new OID(OPT_SERVICE_STATUS);
	/**
	 * Any service status value other than 2 raises the alert flag.
	 */
	private static final int OPT_SERVICE_STATUS_RUNNING = 2;

	private static final int[] SH_MAX_CONNECTIONS = new int[] { 1, 3, 6, 1, 4, 1, 17163, 1, 1, 2, 13, 1, 0 };
	private static final OID SH_MAX_CONNECTIONS_OID = new OID(SH_MAX_CONNECTIONS);
	private static final String SH_MAX_CONNECTIONS_NAME = "Maximum connections";

	private static final int[] SH_MAX_BANDWIDTH = new int[] { 1, 3, 6, 1, 4, 1, 17163, 1, 1, 2, 13, 2, 0 };
	private static final OID SH_MAX_BANDWIDTH_OID = new OID(SH_MAX_BANDWIDTH);
	private static final String SH_MAX_BANDWIDTH_NAME = "Maximum bandwidth";

	private static final int[] CPU_LOAD_5 = new int[] { 1, 3, 6, 1, 4, 1, 17163, 1, 1, 5, 1, 2, 0 };
	private static final OID CPU_LOAD_5_OID = new OID(CPU_LOAD_5);

	@Override
	public Map<NmsProperty, Object> discoverDevice() throws SnmpConnectorException {
		// One GET fetches all five values before the parent discovery runs, so a failure here
		// throws before super.discoverDevice is called.
		Map<OID, Variable> values = snmpConnector.get(
			Arrays.asList(MODEL_OID, SERIAL_NUMBER_OID, SYSTEM_VERSION_OID, SH_MAX_CONNECTIONS_OID, SH_MAX_BANDWIDTH_OID)
		);
		Map<NmsProperty, Object> nmsProperties = super.discoverDevice();
		Map<String, Property> properties = new HashMap<String, Property>(MapUtil.getSize(3));
		// An OID missing from the response yields no property, and an OID that is not one of the
		// five matches no branch below and is ignored.
		for (OID oid : values.keySet()) {
			String value = toString(values.get(oid));
			if (MODEL_OID.equals(oid)) {
				properties.put(MODEL_NAME, new Property(MODEL_NAME, value));
			} else if (SERIAL_NUMBER_OID.equals(oid)) {
				properties.put(SERIAL_NUMBER_NAME, new Property(SERIAL_NUMBER_NAME, value));
			} else if (SYSTEM_VERSION_OID.equals(oid)) {
				properties.put(SYSTEM_VERSION_NAME, new Property(SYSTEM_VERSION_NAME, value));
			} else if (SH_MAX_CONNECTIONS_OID.equals(oid)) {
				properties.put(SH_MAX_CONNECTIONS_NAME, new Property(SH_MAX_CONNECTIONS_NAME, value));
			} else if (SH_MAX_BANDWIDTH_OID.equals(oid)) {
				properties.put(SH_MAX_BANDWIDTH_NAME, new Property(SH_MAX_BANDWIDTH_NAME, value));
			}
		}
		// The extra properties are attached only when at least one value came back, so a device
		// that answered none of them gets no addProperties entry.
		if (!properties.isEmpty()) {
			nmsProperties.put(Device.Prop.addProperties, properties);
		}

		return nmsProperties;
	}

	@Override
	public Map<NmsEntity, Map<NmsProperty, Object>> retrieveChanges()
		throws SnmpConnectorException
	{
		// The parent's changes are gathered first so that checkAlert can merge its flags into the
		// same per-device map.
		Map<NmsEntity, Map<NmsProperty, Object>> changes = super.retrieveChanges();
		Map<OID, Variable> values = snmpConnector.get(Arrays.asList(SYSTEM_HEALTH_OID, OPT_SERVICE_STATUS_OID));
		Variable systemHealth = values.get(SYSTEM_HEALTH_OID);
		Variable optServiceStatus = values.get(OPT_SERVICE_STATUS_OID);

		// Each reading is compared with its healthy value, against the alert state already stored
		// on the device.
		checkAlert(systemHealth, SYSTEM_HEALTH_HEALTHY, device.isSteelheadSystemHealth(), Device.Prop.steelheadSystemHealth, changes);
		checkAlert(optServiceStatus, OPT_SERVICE_STATUS_RUNNING, device.isSteelheadOptServiceStatus(), Device.Prop.steelheadOptServiceStatus, changes);

		return changes;
	}

	@Override
	protected List<DeviceResource> getProcessors() throws SnmpConnectorException {
		// The device is modelled as a single processor resource with id 0, whatever hardware it
		// reports.
		return Collections.singletonList(
			new DeviceResource("0", "Processor", 0, DeviceResource.Type.DEVICE_PROCESSOR)
		);
	}

	@Override
	protected SqlInsertableRowDescriptor getProcessorStats(
		DeviceResource deviceResource,
		long time,
		String tableName
	) {
		SqlInsertableRowDescriptor descriptor = null;

		// Resources of any other type get null.
		if (DeviceResource.Type.DEVICE_PROCESSOR.equals(deviceResource.getResourceType())) {
			try {
				// This load value fills the used column, and the row is keyed by device, resource
				// and the caller's time.
				Variable processorLoad = snmpConnector.get(CPU_LOAD_5_OID);
				Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));

				properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
				properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
				properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
				checkNAddLong(processorLoad, properties, ZzDeviceResourceStatsEntry.Prop.used.getColumnName());

				descriptor = new SqlInsertableRowDescriptor(tableName, properties);
			} catch (Exception e) {
				log.warn("error while getting device {} processor stats {}", getDevice().getIp(), e);
			}
		}

		return descriptor;
	}

	/**
	 * Records a property change only when the alert state flips. A valid reading is compared with
	 * expectedValue, and if the result differs from alertOpened, it is put into the device's entry
	 * in changes; when the parent added no entry, one is created with CollectionUtil.uniqueMap.
	 * Example: health 9000 with alertOpened false stores true, and health 10000 with alertOpened
	 * true stores false. A null variable, as from a missing OID, or an exception variable leaves
	 * changes untouched.
	 */
	private void checkAlert(
		Variable variable,
		int expectedValue,
		boolean alertOpened,
		NmsProperty property,
		Map<NmsEntity, Map<NmsProperty, Object>> changes
	) {
		Map<NmsProperty, Object> properties = changes.get(device);

		if ((variable != null) && !variable.isException()) {
			boolean generateAlert = (variable.toInt() != expectedValue);
			if (generateAlert != alertOpened) {
				if (properties != null) {
					properties.put(property, generateAlert);
				} else {
					changes.put(device, CollectionUtil.uniqueMap(property, generateAlert));
				}
			}
		}
	}

}
