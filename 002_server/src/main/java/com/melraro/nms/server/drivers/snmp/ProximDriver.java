/*
 * Reuses GenericDriver unchanged apart from connector setup. Its main lists a device's interfaces
 * and resources for a manual check.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Driver that limits SNMP get requests to a single variable binding.
 */
public class ProximDriver extends GenericDriver {

	private final static Logger log = LoggerFactory.getLogger(ProximDriver.class);
	private static final int MAX_GET_SIZE = 1;

	/**
	 * The limit is applied right after the parent stores the connector, so every later get from
	 * this driver carries one binding per request.
	 */
	@Override
	public void setSnmpConnector(SnmpConnector snmpConnector) {
		super.setSnmpConnector(snmpConnector);
		snmpConnector.setMaxGetSize(MAX_GET_SIZE);
	}

	public static void main(String[] args) {

		Device dev = new Device("10.5.32.17");
		dev.setSnmpPublicCommunity("public");

		GenericDriver driver = new ProximDriver();

		try {
			SnmpConnector snmp = new Snmp2Connector();
			driver.setSnmpConnector(snmp);
			driver.bind(dev);

			// The connector is set before bind, so the one-binding limit is already in force for
			// these queries.
			Set<Interface> interfaces = driver.getInterfaces();
			for (Interface iface : interfaces) {
				System.out.println(iface.getName() + " - " + iface.getType());
			}

			List<DeviceResource> deviceResources = driver.getDeviceResources();
			for (DeviceResource deviceResource : deviceResources) {
				System.out.println(
						deviceResource.getResourceType().name() + " - " +
						deviceResource.getSubIndex() + " - " +
						deviceResource.getName() + " - " +
						deviceResource.getAllocationUnits() + " - " +
						deviceResource.getSize() + " - " +
						deviceResource.getType());
			}

		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			// Runs after success or failure, so the device is unbound even when a query throws.
			driver.unbind();
		}
	}
}
