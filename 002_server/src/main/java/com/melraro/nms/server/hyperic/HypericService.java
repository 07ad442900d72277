/*
 * Declares lookup of Hyperic server and service resources for a device, given either the entity or
 * its id.
 */
package com.melraro.nms.server.hyperic;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;

import java.io.IOException;
import java.util.List;

public interface HypericService
{
	
	List<DeviceResource> getServers(long deviceId) throws IOException;
	
	List<DeviceResource> getServers(Device device) throws IOException;
	
}
