/*
 * Feeds a pipeline station's readings into stats tables from a SQL table rather than SNMP.
 * getDeviceResources declares six fixed sensors. getPipelineStats turns the bound device's pending
 * rows into one stats row per reading for a given sensor. Rows are fetched once per polling time
 * and cached in the rows field, so every sensor polled with that time shares a single query. The
 * fetched ids are then flagged in the database so the next query skips them. The SNMP overrides
 * return empty or fixed results, and bind only stores the device.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.Resource;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PipelineDriver extends GenericDriver {

	/**
	 * Column positions in STATS_QUERY's select list; for example, corriente_p sits at 4, which is
	 * SOLAR_PANEL_CURRENT.
	 */
	private final static int BATTERY_VOLTAGE = 0;
	private final static int RTU_VOLTAGE = 1;
	private final static int INPUT_CURRENT = 2;
	private final static int OUTPUT_CURRENT = 3;
	private final static int SOLAR_PANEL_CURRENT = 4;
	private final static int TEMPERATURE = 5;

	/**
	 * Positions of fecha and id, the last two selected columns.
	 */
	private final static int TIME = 6;
	private final static int ID = 7;

	private static final Resource RESOURCE = new Resource("com.melraro.nms.common.pipeline.strings");

	/**
	 * Selects only this device's rows with estados_id 1, oldest first; parameter 1 is the device's
	 * IP.
	 */
	private static final String STATS_QUERY =
		"select voltaje1, voltaje2, corriente1, corriente2, corriente_p, temperatura, fecha, id from " +
		"informacion_subestacion where estados_id = 1 and id_device = ? order by fecha";

	/**
	 * %s receives a comma list of ids. Setting estados_id to 2 keeps those rows out of later
	 * STATS_QUERY results.
	 */
	private static final String UPDATE_QUERY =
		"update informacion_subestacion set estados_id = 2 where estados_id != 2 and id in (%s)";

	/**
	 * lastQueryTime starts at 0, so only a positive time triggers the first query. rows is shared
	 * between calls and its ID cells get overwritten.
	 */
	private long lastQueryTime;
	private List<Object[]> rows;

	@Override
	public List<DeviceResource> getDeviceResources() throws SnmpConnectorException {
		// A fixed list with no connector or database access; subIndex and type codes run 1 to 6.
		List<DeviceResource> deviceResources = new ArrayList<DeviceResource>(5);

		deviceResources.add(new DeviceResource(
				String.valueOf(BATTERY_VOLTAGE + 1),
				RESOURCE.getString("Pipeline.batteryVoltageSensor"),
				1,
				DeviceResource.Type.PIPELINE_BATTERY_VOLTAGE_SENSOR)
			);
		deviceResources.add(new DeviceResource(
				String.valueOf(RTU_VOLTAGE + 1),
				RESOURCE.getString("Pipeline.rtuVoltageSensor"),
				2,
				DeviceResource.Type.PIPELINE_RTU_VOLTAGE_SENSOR)
			);
		deviceResources.add(new DeviceResource(
				String.valueOf(INPUT_CURRENT + 1),
				RESOURCE.getString("Pipeline.inputCurrentSensor"),
				3,
				DeviceResource.Type.PIPELINE_INPUT_CURRENT_SENSOR)
			);
		deviceResources.add(new DeviceResource(
				String.valueOf(OUTPUT_CURRENT + 1),
				RESOURCE.getString("Pipeline.outputCurrentSensor"),
				4,
				DeviceResource.Type.PIPELINE_OUTPUT_CURRENT_SENSOR)
			);
		deviceResources.add(new DeviceResource(
				"5",
				RESOURCE.getString("Pipeline.temperatureSensor"),
				5,
				DeviceResource.Type.PIPELINE_TEMPERATURE_SENSOR)
			);
		deviceResources.add(new DeviceResource(
				"6",
				RESOURCE.getString("Pipeline.solarPanelCurrentSensor"),
				6,
				DeviceResource.Type.PIPELINE_SOLAR_PANEL_CURRENT_SENSOR)
			);
		return deviceResources;
	}

	public List<SqlInsertableRowDescriptor> getPipelineStats(
			DeviceResource deviceResource, long time, String tableName
			) throws SnmpConnectorException {

		List<SqlInsertableRowDescriptor> descriptors = null;
		StringBuilder processedIds = null;
		Number used;
		EntityServiceLocal entityService = ServerManager.getInstance().getEntityService();

		// A newer polling time refreshes the cache; a repeat of the same time reuses the rows
		// already fetched.
		if (time > lastQueryTime) {
			rows = entityService.executeNativeQuery(STATS_QUERY, Collections.singletonMap(1, (Object)getDevice().getIp()), null);
			lastQueryTime = time;
		}

		// A time older than the last query, or a null result, makes the method return null rather
		// than an empty list.
		if (time == lastQueryTime && rows != null) {
			descriptors = new ArrayList<SqlInsertableRowDescriptor>(rows.size());
			for (Object[] row : rows) {

				Integer id = (Integer) row[ID];
				// The first sensor polled at a given time collects every id and zeroes it in the
				// cached row. Later sensors at that time add no ids and send no update. Ids 7 and
				// 9 give "7,9".
				if (id > 0) {
					row[ID] = 0;
					processedIds = processedIds == null ? new StringBuilder() : processedIds;
					processedIds.append(processedIds.length() == 0 ? "" : ",").append(id);
				}

				used = null;
				// Chooses the column from the resource type; any other type leaves used null, so
				// the row adds no descriptor.
				switch (deviceResource.getResourceType()) {
					case PIPELINE_BATTERY_VOLTAGE_SENSOR:
						used = (Number) row[BATTERY_VOLTAGE];
						break;
					case PIPELINE_RTU_VOLTAGE_SENSOR:
						used = (Number) row[RTU_VOLTAGE];
						break;
					case PIPELINE_INPUT_CURRENT_SENSOR:
						used = (Number) row[INPUT_CURRENT];
						break;
					case PIPELINE_OUTPUT_CURRENT_SENSOR:
						used = (Number) row[OUTPUT_CURRENT];
						break;
					case PIPELINE_TEMPERATURE_SENSOR:
						used = (Number) row[TEMPERATURE];
						break;
					case PIPELINE_SOLAR_PANEL_CURRENT_SENSOR:
						used = (Number) row[SOLAR_PANEL_CURRENT];
						break;
				}

				if (used != null) {
					Timestamp rowTime = (Timestamp) row[TIME];
					Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
					// Scales to thousandths and truncates toward zero: 12.5 becomes 12500, while
					// 0.0004 becomes 0.
					used = (long) (used.doubleValue() * 1000.0);
					properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
					properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
					// Uses the row's own fecha in epoch milliseconds, not the polling time passed
					// in.
					properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), rowTime.getTime());
					properties.put(ZzDeviceResourceStatsEntry.Prop.used.getColumnName(), used.longValue());
					descriptors.add(new SqlInsertableRowDescriptor(tableName, properties));
				}
			}
			// The rows are flagged as done in the database here, before the caller receives the
			// descriptors, even when this resource type matched no column.
			if (processedIds != null) {
				entityService.executeNativeUpdate(String.format(UPDATE_QUERY, processedIds.toString()), null);
			}
		}
		return descriptors;
	}

	@Override
	public Map<NmsEntity, Map<NmsProperty, Object>> retrieveChanges() throws SnmpConnectorException {
		return new HashMap<NmsEntity, Map<NmsProperty, Object>>(0);
	}

	@Override
	public Map<NmsProperty, Object> discoverDevice() throws SnmpConnectorException {
		return new HashMap<NmsProperty, Object>(0);
	}

	@Override
	public String getSysOid() throws SnmpConnectorException {
		// A fixed value; no device is contacted.
		return "1.3.6.1.4.1.0.2.1.1";
	}

	/**
	 * Produces no SNMP stats; this driver's readings are returned by getPipelineStats.
	 */
	@Override
	public SqlInsertableRowDescriptor getStats(long time, String tableName, boolean measureLatency) throws SnmpConnectorException {
		return null;
	}

	/**
	 * Stores the device without calling the parent's bind, so no connector is set up; unbind below
	 * has nothing to release.
	 */
	@Override
	public void bind(Device device) {
		super.device = device;
	}

	@Override
	public void unbind() {
	}
}
