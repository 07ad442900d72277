/*
 * Carries one row to insert: a table name plus a map from column name to value, which Persister
 * turns into an insert statement. The static factories fill that map for device resource, NetFlow
 * and device stats rows, taking the column names from each entity's Prop constants.
 */
package com.melraro.nms.server.eclipselink;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.model.stats.ZzDeviceStatsEntry;
import com.melraro.nms.model.stats.netflow.ZzNetFlow;
import com.melraro.nms.server.netflow.V5Flow;

import java.util.HashMap;
import java.util.Map;

public class SqlInsertableRowDescriptor {
	
	private String tableName;
	private Map<String, Object> properties;
	
	public SqlInsertableRowDescriptor(String tableName, Map<String, Object> properties) {
		this.tableName = tableName;
		// The map is kept by reference, so later changes to it show up in the row.
		this.properties = properties;
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public Map<String, Object> getProperties() {
		return properties;
	}
	
	@Override
	public String toString() {
		// A null map prints as "null", so logging a descriptor without properties does not fail.
		return String.format("SqlInsertableRowDescriptor: %s / %s ", tableName, 
			(properties == null)?"null":properties.toString());
	}
	
	
	/**
	 * The device id is read through the resource, so the resource must have its device set.
	 */
	public static SqlInsertableRowDescriptor newDeviceResourceStats(String tableName, 
			DeviceResource resource, long time, long used) 
	{
		Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
		properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), resource.getDevice().getId());
		properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), resource.getId());
		properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
		properties.put(ZzDeviceResourceStatsEntry.Prop.used.getColumnName(), used);
		return new SqlInsertableRowDescriptor(tableName, properties);
	}
	
	
	
	/**
	 * The row's time is the moment the descriptor is built, not a time read from the flow record.
	 */
	public static SqlInsertableRowDescriptor newNetFlowDescriptor(String tableName, V5Flow v5Flow) {
		Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(7));
		properties.put(ZzNetFlow.Prop.srcAddr.getColumnName(), v5Flow.getSrcAddr());
		properties.put(ZzNetFlow.Prop.dstAddr.getColumnName(), v5Flow.getDstAddr());
		properties.put(ZzNetFlow.Prop.octets.getColumnName(), v5Flow.getOctets());
		properties.put(ZzNetFlow.Prop.time.getColumnName(), System.currentTimeMillis());
		properties.put(ZzNetFlow.Prop.srcPort.getColumnName(), v5Flow.getSrcPort());
		properties.put(ZzNetFlow.Prop.dstPort.getColumnName(), v5Flow.getDstPort());
		properties.put(ZzNetFlow.Prop.protocol.getColumnName(), v5Flow.getProtocol());
		
		return new SqlInsertableRowDescriptor(tableName, properties);
	}
	

	/**
	 * Builds a four-column row and takes the device id directly rather than from a device object.
	 */
	public static SqlInsertableRowDescriptor newDeviceStatsDescriptor(String tableName, long time, long deviceId,
			long pingRtt, long sysUpTimne)
	{
		Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(7));
		properties.put(ZzDeviceStatsEntry.Prop.time.getColumnName(), time);
		properties.put(ZzDeviceStatsEntry.Prop.deviceId.getColumnName(), deviceId);
		properties.put(ZzDeviceStatsEntry.Prop.pingRtt.getColumnName(), pingRtt);
		properties.put(ZzDeviceStatsEntry.Prop.sysUpTime.getColumnName(), sysUpTimne);
		
		return new SqlInsertableRowDescriptor(tableName, properties);
	}
	
	
}
