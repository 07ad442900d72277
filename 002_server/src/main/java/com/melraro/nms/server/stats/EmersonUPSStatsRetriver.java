/*
 * Collects UPS stats: the driver returns one row per device resource at a shared timestamp, each
 * row is passed to the device's SnmpAgent retriever for validateStats, and then getDeviceStats
 * appends the device-level rows. An SNMP error on one resource skips only that resource, and any
 * failure while getting device stats is ignored, so whatever rows were gathered are returned.
 */
package com.melraro.nms.server.stats;

import com.melraro.nms.common.DeviceUtil;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.server.agent.SnmpAgent;
import com.melraro.nms.server.agent.snmp.DeviceSnmpRetriever;
import com.melraro.nms.server.drivers.snmp.SnmpConnectorException;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles retrieval of statistics for the Emerson UPS.
 *
 */
public class EmersonUPSStatsRetriver extends GenericStatsRetriever {

    @Override
    public List<SqlInsertableRowDescriptor> getStats() {
        // time and statsTableId are fields set here, so every row in this poll shares one
        // timestamp and one table suffix.
        time = System.currentTimeMillis();
        statsTableId = DeviceUtil.formatStatsTableId(device.getStatsTableId());
        String tableName = ZzDeviceResourceStatsEntry.class.getSimpleName().toUpperCase() + statsTableId;

        List<SqlInsertableRowDescriptor> des = new ArrayList<SqlInsertableRowDescriptor>();
        for (DeviceResource deviceResource : device.getDeviceResources()) {
            try {
                SqlInsertableRowDescriptor stats = driver.getStats(deviceResource, time, tableName);
                if (stats != null) {
                    des.add(stats);
                    ((DeviceSnmpRetriever)SnmpAgent.getInstance().getDeviceSnmpRetrievers().get(device.getId())).validateStats(deviceResource, stats);
                }
            } catch (SnmpConnectorException e) {
                e.printStackTrace();
            }
        }
        try {
            getDeviceStats(des, false);

        } catch (Exception e) {
        }

        return des;
    }

}
