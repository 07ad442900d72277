/*
 * Declares the statistics operations: creating tables from an entity-class-to-table-name map,
 * resolving and checking stats table ids for an agent, and reading device resource and interface
 * statistics for a device or IP over a from/to time range. Results come either as maps keyed by
 * resource or interface or as byte arrays.
 */
package com.melraro.nms.server;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;

import java.util.List;
import java.util.Map;

public interface StatsService {

	public void createTables(Map<Class<?>, String> entitiesTableNames);

	public String getStatsTableId(String agentName, boolean checkTables);

	public void checkStatsTables(String tableId, String tableIdTemp);

	public Map<DeviceResource, List<ZzDeviceResourceStatsEntry>> getResourcesData(String ip,
			long fromTime, long toTime);

	public byte[] getResourcesData(Device device, long fromTime, long toTime);

	public byte[] getInterfaceStats(Device device, long fromTime, long toTime);

	public Map<Interface, List> getInterfaceStats(Device device,
			String statsTableName, long fromTime, long toTime)
			throws IllegalArgumentException, SecurityException,
			IllegalAccessException, NoSuchFieldException;

	public Map<Interface, List> getInterfaceStats(String ip, long fromTime, long toTime);

}
