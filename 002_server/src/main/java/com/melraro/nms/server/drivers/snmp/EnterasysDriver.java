/*
 * Generic SNMP driver whose only override reports no device resources: getDeviceResources returns
 * a new, empty list.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.model.DeviceResource;

import java.util.ArrayList;
import java.util.List;

public class EnterasysDriver extends GenericDriver {

	public EnterasysDriver() {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<DeviceResource> getDeviceResources() throws SnmpConnectorException {
		List<DeviceResource> deviceResources = new ArrayList<DeviceResource>();

		return deviceResources;
	}
}
