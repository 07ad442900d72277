/*
 * Collects QoS class stats for Vyatta based devices over a dedicated QoS stats connection on the
 * driver. The connection is opened on the first QoS class of a managed, stats-tracking interface
 * and is closed in the finally block, even when it was never opened or the open failed. If opening
 * fails, no QoS stats are requested for the rest of the poll. An error on a single class is
 * logged, and that class is left out of the returned map.
 */
package com.melraro.nms.server.stats;

import com.melraro.nms.model.Interface;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.stats.ZzQosClassStatsEntry;
import com.melraro.nms.server.drivers.snmp.GdcVyattaBasedDriver;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles retrieval of statistics for Vyatta based devices.
 *
 */

public class GdcVyattaBasedStatsRetriever extends GenericStatsRetriever {
    private static final Logger log = LoggerFactory.getLogger(GdcVyattaBasedStatsRetriever.class);

    @Override
    protected Map<QosClass, SqlInsertableRowDescriptor> getQosClassesStats() {
        Map<QosClass, SqlInsertableRowDescriptor> statsMap = new HashMap<QosClass, SqlInsertableRowDescriptor>();
        // The driver field must be a GdcVyattaBasedDriver; any other driver throws
        // ClassCastException before a connection is attempted.
        GdcVyattaBasedDriver driver = (GdcVyattaBasedDriver)this.driver;
        String tableName = ZzQosClassStatsEntry.class.getSimpleName().toUpperCase() + statsTableId;
        // connectionOpened is set before the attempt, so a failed open is not retried for every
        // following class.
        boolean connectionOpened = false;
        boolean retrieveQosStats = true;

        try {
            for(Interface iface : device.getInterfaces()) {
                // Once retrieveQosStats is false, the remaining interfaces are skipped.
                if (iface.isManaged() && iface.isTrackingStats() && retrieveQosStats) {
                    for(QosClass qosClass : iface.getQosClasses()) {
                        // open the QoS stats connection once, on the first QoS class
                        if (!connectionOpened) {
                            connectionOpened = true;
                            try {
                                driver.openQosStatsConnection();
                            } catch (Exception e) {
                                retrieveQosStats = false;
                                log.warn("couldn't open connection to Vyatta device {} for QoS classes stats", device.getIp());
                            }
                        }
                        if (retrieveQosStats) {
                            try {
                                SqlInsertableRowDescriptor descriptor = driver.getStats(qosClass, time, tableName);
                                if (descriptor != null) {
                                    statsMap.put(qosClass, descriptor);
                                }
                            } catch (Exception e) {
                                log.warn("error while retrieving stats for device " + device.getIp() + " QoS Class " + qosClass.getName(), e);
                            }
                        }
                    }
                }
            }
        } finally {
            driver.closeQosStatsConnection();
        }

        return statsMap;
    }
}
