/*
 * Replaces SNMP collection with a single ping and returns one device stats row holding the device
 * id, the round time and the ping round-trip time. The driver is never used, and time and the
 * table suffix are kept in locals, so the inherited fields stay unset and no validator is called.
 * The result is a one-element immutable list.
 */
package com.melraro.nms.server.stats;

import com.melraro.nms.common.DeviceUtil;
import com.melraro.nms.common.Ip;
import com.melraro.nms.common.MapUtil;
import com.melraro.nms.model.stats.ZzDeviceStatsEntry;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Retrieves stats for ping only devices.
 * Data collection is only a ping.
 *
 */
public class PingOnlyStatsRetriever extends GenericStatsRetriever {

    @Override
    public List<SqlInsertableRowDescriptor> getStats() {
        long time = System.currentTimeMillis();
        // name of the device stats table for this device
        final String statsTableId = DeviceUtil.formatStatsTableId( device.getStatsTableId() );
        final String tableName = ZzDeviceStatsEntry.class.getSimpleName().toUpperCase()
            + statsTableId;
        // column name-value map
        Map<String, Object> properties = new HashMap<>( MapUtil.getSize(4) );
        properties.put( ZzDeviceStatsEntry.Prop.deviceId.getColumnName(), device.getId() );
        properties.put( ZzDeviceStatsEntry.Prop.time.getColumnName(), time );

        // do ping
        int pingRtt = Ip.getPingRtt( device.getIp(), device.getTestTimeout() );
        // Stored as Ip.getPingRtt returns it, with no check on its value.
        properties.put( ZzDeviceStatsEntry.Prop.pingRtt.getColumnName(), pingRtt );

        return Collections.singletonList(
                new SqlInsertableRowDescriptor( tableName, properties ) );

    }

}
