/*
 * Collects QoS class stats for Vyatta devices over a separate QoS stats connection and keeps the
 * rest of the generic collection. The connection is opened lazily at the first QoS class of a
 * monitored interface. It is closed in a finally block once all interfaces have been processed.
 */
package com.melraro.nms.server.stats;

import com.melraro.nms.model.Interface;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.stats.ZzQosClassStatsEntry;
import com.melraro.nms.server.drivers.snmp.VyattaDriver;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves stats for Vyatta devices.
 * QoS class stats are retrieved through a separate QoS stats connection.
 *
 */
public class VyattaStatsRetriever extends GenericStatsRetriever {

    private static final Logger log = LoggerFactory.getLogger(VyattaStatsRetriever.class);

    @Override
    protected Map<QosClass, SqlInsertableRowDescriptor> getQosClassesStats() {
        Map<QosClass, SqlInsertableRowDescriptor> statsMap = new HashMap<>();
        VyattaDriver driver = (VyattaDriver) this.driver;
        final String tableName = ZzQosClassStatsEntry.class.getSimpleName().toUpperCase()
            + statsTableId;
        // Set before the open attempt, so a failed open is not retried for later classes in this
        // round.
        boolean connectionOpened = false;
        // Becomes false when opening fails, and the filter below then skips all remaining
        // interfaces.
        boolean retrieveQosStats = true;

        try {
            for ( Interface iface: device.getInterfaces() ) {
                if ( !iface.isManaged() || !iface.isTrackingStats() ||
                        !retrieveQosStats /*problem with QoS stats connection*/) {
                    continue;
                }

                for ( QosClass qosClass: iface.getQosClasses() ) {
                    // A device with no QoS classes on monitored interfaces never opens the
                    // connection.
                    if ( !connectionOpened ) {
                        //open Qos stats connection
                        connectionOpened = true;
                        try {
                            driver.openQosStatsConnection();
                        } catch (Exception e) {
                            //don't get QoS stats for this device
                            retrieveQosStats = false;
                            log.warn("couldn't open connection to Vyatta device {} for QoS classes stats",
                                device.getIp());
                        }
                    }

                    if ( retrieveQosStats ) {
                        try {
                            // Per-class failures are caught here so one class does not stop the
                            // rest; null results are left out of the map.
                            SqlInsertableRowDescriptor descriptor = driver.getStats( qosClass, time, tableName );
                            if ( descriptor != null ) {
                                statsMap.put( qosClass, descriptor );
                            }
                        } catch (Exception e) {
                            //log the exception but keep retrieving the remaining classes
                            log.warn( "error while retrieving stats for device " + device.getIp()
                                    + " QoS Class " + qosClass.getName(), e );
                        }
                    }
                }
            }
        } finally {
            // Runs on every path, including when the connection was never opened or failed to
            // open.
            driver.closeQosStatsConnection();
        }

        return statsMap;
    }

}
