/*
 * Discovers a device's resources by SNMP walks over four vendor tables: internal sensors, external
 * sensors, relay outputs and IP devices. Each table row becomes one DeviceResource.
 * getDeviceResources fetches both sensor lists through getSensors, then walks the relay and IP
 * device tables itself, returning everything in one list. A row is keyed by its last OID arc (the
 * row index). In two-column walks the arc before it picks the column, so one column's entry
 * creates the resource and the other column's entry for the same index edits its name. The walks
 * use the inherited snmpConnector; main shows the order: set a connector, bind, query, unbind.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class NtiDriver extends GenericDriver {

	// --- Internal sensors ----

	// Internal sensor type column (.1.3.6.1.4.1.3699.1.1.6.1.4.1.1.2)
	private final static int[] INT_SENSOR_TYPE = new int[] {1, 3, 6, 1, 4, 1, 3699, 1, 1, 6, 1, 4, 1, 1, 2};

	// Internal sensor description column (.1.3.6.1.4.1.3699.1.1.6.1.4.1.1.3)
	private final static int[] INT_SENSOR_DESCRIPTION = new int[] {1, 3, 6, 1, 4, 1, 3699, 1, 1, 6, 1, 4, 1, 1, 3};

	// Internal sensor type codes and their names
	private final static Map<Integer, String> INTERNAL_SENSOR_TYPES;
	static {
		// Only codes listed here get a readable name; for any other positive code, getSensors
		// passes the null from Map.get as the resource name.
		Map<Integer, String> tmp = new HashMap<Integer, String>();
		tmp.put(0 , "undefined");
		tmp.put(19, "breaker");
		tmp.put(23, "voltage");
		tmp.put(24, "current");
		tmp.put(25, "frequency");
		// Wrapped as unmodifiable so the shared static table cannot be altered by callers.
		INTERNAL_SENSOR_TYPES = Collections.unmodifiableMap(tmp);
	}

	// --- External sensors ---

	// External sensor table (.1.3.6.1.4.1.3699.1.1.6.1.5....)
	
	// External sensor type column (.1.3.6.1.4.1.3699.1.1.6.1.5.1.1.2)
	private final static int[] EXT_SENSOR_TYPE = new int[] {1, 3, 6, 1, 4, 1, 3699, 1, 1, 6, 1, 5, 1, 1, 2};

	// External sensor description column (.1.3.6.1.4.1.3699.1.1.6.1.5.1.1.3)
	private final static int[] EXT_SENSOR_DESCRIPTION = new int[] {1, 3, 6, 1, 4, 1, 3699, 1, 1, 6, 1, 5, 1, 1, 3};

	// External sensor type codes and their names
	private final static Map<Integer, String> EXTERNAL_SENSOR_TYPES;
	static {
		// Same lookup role as the internal table, and likewise an unlisted positive code yields a
		// null name.
		Map<Integer, String> tmp = new HashMap<Integer, String>();
		tmp.put(0    , "undefined");
		tmp.put(1    , "temperature");
		tmp.put(2    , "humidity");
		tmp.put(3    , "power");
		tmp.put(4    , "lowVoltage");
		tmp.put(5    , "current");
		tmp.put(6    , "aclmvVoltage");
		tmp.put(7    , "aclmpVoltage");
		tmp.put(8    , "aclmpPower");
		tmp.put(9    , "water");
		tmp.put(10   , "smoke");
		tmp.put(11   , "vibration");
		tmp.put(12   , "motion");
		tmp.put(13   , "glass");
		tmp.put(14   , "door");
		tmp.put(15   , "keypad");
		tmp.put(16   , "panicButton");
		tmp.put(17   , "keyStation");
		tmp.put(18   , "dryContact");
		tmp.put(22   , "light");
		tmp.put(513  , "tempHum");
		tmp.put(32767, "custom");
		tmp.put(32769, "temperatureCombo");
		tmp.put(32770, "humidityCombo");
		EXTERNAL_SENSOR_TYPES = Collections.unmodifiableMap(tmp);
	}

	// Relay output table (.1.3.6.1.4.1.3699.1.1.6.1.7.1....)

	// Relay output description column (.1.3.6.1.4.1.3699.1.1.6.1.7.1.1.2)
	private final static int[] RLY_OUTPUT_DESCRIPTION = new int[] {1, 3, 6, 1, 4, 1, 3699, 1, 1, 6, 1, 7, 1, 1, 2};

	// IP device table (.1.3.6.1.4.1.3699.1.1.6.1.8.1....)

	// IP device address column (.1.3.6.1.4.1.3699.1.1.6.1.8.1.1.2)
	private final static int[] IP_DEVICE_ADDRESS = new int[] {1, 3, 6, 1, 4, 1, 3699, 1, 1, 6, 1, 8, 1, 1, 2};

	// IP device description column (.1.3.6.1.4.1.3699.1.1.6.1.8.1.1.3)
	private final static int[] IP_DEVICE_DESCRIPTION = new int[] {1, 3, 6, 1, 4, 1, 3699, 1, 1, 6, 1, 8, 1, 1, 3};

	@Override
	public List<DeviceResource> getDeviceResources() throws SnmpConnectorException {

		List<DeviceResource> deviceResources = new ArrayList<DeviceResource>();

		// Internal sensors come first, then external ones, then relays and IP devices; callers see
		// the list in this order.
		deviceResources.addAll(getSensors(DeviceResource.Type.NTI_INTERNAL_SENSOR));
		deviceResources.addAll(getSensors(DeviceResource.Type.NTI_EXTERNAL_SENSOR));

		// Relay outputs

		Map<OID, Variable> relayOutputsWalk = snmpConnector.walk(new OID(RLY_OUTPUT_DESCRIPTION));
		// Each entry is one relay row: the key's last arc is the row index used as subIndex, and
		// the value's text is the name. The type code is the enum's own getType, not a value read
		// from the device.
		for (OID oid : relayOutputsWalk.keySet()) {

			String subIndex = String.valueOf(oid.get(oid.size() - 1));
			String name = relayOutputsWalk.get(oid).toString();

			deviceResources.add(new DeviceResource(
					subIndex,
					name,
					DeviceResource.Type.NTI_RELAY_OUTPUT.getType(),
					DeviceResource.Type.NTI_RELAY_OUTPUT)
					);
		}

		// IP devices

		Map<OID, Variable> ipDevicesWalk = snmpConnector.walk(
			Arrays.asList(
				new OID(IP_DEVICE_DESCRIPTION),
				new OID(IP_DEVICE_ADDRESS)
			)
		);

		// Maps row index to resource so an address entry can find the resource its description
		// entry created.
		Map<Integer, DeviceResource> ipDevices = new HashMap<Integer, DeviceResource>();
		for (OID oid : ipDevicesWalk.keySet()) {

			// For a key ending in .8.1.1.3.4, variable is 3 (the description column) and index is
			// 4.
			int variable = oid.get(oid.size() - 2);
			int index = oid.get(oid.size() - 1);
			String string = ipDevicesWalk.get(oid).toString();

			if (variable == IP_DEVICE_DESCRIPTION[IP_DEVICE_DESCRIPTION.length - 1]) {
				// This is IP device description. Add the basic device resource.
				DeviceResource deviceResource = new DeviceResource(String.valueOf(index), string, DeviceResource.Type.NTI_IP_DEVICE.getType(), DeviceResource.Type.NTI_IP_DEVICE);
				deviceResources.add(deviceResource);
				ipDevices.put(index, deviceResource);
			} else if (variable == IP_DEVICE_ADDRESS[IP_DEVICE_ADDRESS.length - 1]) {
				// This is IP device address. Append it to the name of the device resource.
				DeviceResource deviceResource = ipDevices.get(index);
				// The address is applied only if its row's description was handled earlier in the
				// walk's iteration; otherwise it is dropped. A name "Gateway" with address text A
				// becomes "Gateway (A)".
				if (deviceResource != null) {
					deviceResource.setName(deviceResource.getName() + " (" + string + ")");
				}
			}
		}

		return deviceResources;
	}

	private List<DeviceResource> getSensors(final DeviceResource.Type type) throws SnmpConnectorException {
		List<DeviceResource> deviceResources = new ArrayList<DeviceResource>();

		// Any type other than NTI_EXTERNAL_SENSOR selects the internal tables.
		boolean external = type == DeviceResource.Type.NTI_EXTERNAL_SENSOR;
		Map<Integer, String> sensorTypes = external ? EXTERNAL_SENSOR_TYPES : INTERNAL_SENSOR_TYPES;
		int[] typeOid = external ? EXT_SENSOR_TYPE : INT_SENSOR_TYPE;
		int[] descriptionOid = external ? EXT_SENSOR_DESCRIPTION : INT_SENSOR_DESCRIPTION;

		Map<OID, Variable> sensorsWalk = snmpConnector.walk(
				Arrays.asList(
						new OID(typeOid),
						new OID(descriptionOid)
						)
				);

		Map<Integer, DeviceResource> sensors = new HashMap<Integer, DeviceResource>();
		for (OID oid : sensorsWalk.keySet()) {

			// Both sensor tables use column 2 for type and 3 for description, so the same arc test
			// works for either table.
			int variable = oid.get(oid.size() - 2);
			int index = oid.get(oid.size() - 1);

			if (variable == typeOid[typeOid.length - 1]) {

				int sensorType = sensorsWalk.get(oid).toInt();

				// Rows with type 0 or a negative code get no resource, so their description
				// entries find nothing in sensors and are skipped.
				if (sensorType > 0) {
				// This is sensor type. Add the basic sensor resource.
					DeviceResource deviceResource = new DeviceResource(String.valueOf(index), sensorTypes.get(sensorType), sensorType, type);
					deviceResources.add(deviceResource);
					sensors.put(index, deviceResource);
				}

			} else if (variable == descriptionOid[descriptionOid.length - 1]) {
				// This is sensor description. Prepend it to the name of the sensor resource.
				DeviceResource deviceResource = sensors.get(index);
				if (deviceResource != null) {
					String description = sensorsWalk.get(oid).toString();
					// A description "Rack A" on a type-1 sensor gives "Rack A (temperature)". This
					// only happens when the type entry was iterated first.
					deviceResource.setName(description + " (" + deviceResource.getName() + ")");
				}
			}
		}
		return deviceResources;
	}

	/**
	 * Manual check: binds one device, prints every resource found, then unbinds.
	 */
	public static void main(String[] args) {

		Device device = new Device("192.168.253.69");
		device.setSnmpPublicCommunity("private");

		Driver driver = new NtiDriver();
		SnmpConnector snmp = new Snmp2Connector();
		driver.setSnmpConnector(snmp);
		driver.bind(device);
		try {
			List<DeviceResource> deviceResources = driver.getDeviceResources();
			for (DeviceResource deviceResource : deviceResources) {
				System.out.println("subIndex = " + deviceResource.getSubIndex() + ", name = " + deviceResource.getName() + ", type = " + deviceResource.getType() + ", resourceType: " + deviceResource.getResourceType());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			// Runs on both paths, including after the return in the catch block, so the connector
			// is always released.
			driver.unbind();
		}
	}
}
