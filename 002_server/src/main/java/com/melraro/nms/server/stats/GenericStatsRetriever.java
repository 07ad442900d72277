/*
 * Collects one polling round of statistics for a device through an SNMP driver and returns them as
 * rows to insert into per-device stats tables. Callers set the device and driver, call getStats,
 * then dispose. getStats stamps one time and one table suffix into shared fields, then runs the
 * interface, QoS class, IP SLA, resource and device steps in that order. Subclasses override
 * single steps or wrap getStats, and rely on those fields already being set. Most rows are also
 * passed to the device's validator, held by SnmpAgent, as they are gathered.
 */
package com.melraro.nms.server.stats;

import com.melraro.nms.common.DeviceUtil;
import com.melraro.nms.common.StringUtil;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.model.stats.ZzDeviceStatsEntry;
import com.melraro.nms.model.stats.ZzInterfaceStatsEntry;
import com.melraro.nms.model.stats.ZzIpSlaStatsEntry;
import com.melraro.nms.model.stats.ZzMobileInterfaceStatsEntry;
import com.melraro.nms.model.stats.ZzQosClassStatsEntry;
import com.melraro.nms.server.agent.SnmpAgent;
import com.melraro.nms.server.drivers.snmp.Driver;
import com.melraro.nms.server.drivers.snmp.SnmpConnectorException;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for retrieving device statistics.
 */
public class GenericStatsRetriever implements StatsRetriever {

    private static final Logger log = LoggerFactory.getLogger(GenericStatsRetriever.class);
    protected Device device;
    protected Driver driver;
    /**
     * Timestamp of the current round, set once by getStats so every row of a round carries the
     * same time; the protected steps only have a meaningful value here after getStats has set it.
     */
    protected long time;
    /**
     * Formatted table suffix for this device, also set by getStats; each step appends it to an
     * uppercased entity class name, so device rows go to ZZDEVICESTATSENTRY followed by this
     * suffix.
     */
    protected String statsTableId;

    public GenericStatsRetriever() {
    }

    @Override
    public void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    /**
     * Unbinds the driver before dropping it; after this, getStats would dereference a null device
     * until setDevice and setDriver are called again.
     */
    @Override
    public void dispose() {
        device = null;

        if (driver != null) {
            driver.unbind();
            driver = null;
        }
    }

    /**
     * Requires device and driver to be set and builds a fresh list per call; per-entity SNMP
     * failures are logged inside the steps and that entity is left out, so the list can be partial
     * or empty.
     */
    @Override
    public List<SqlInsertableRowDescriptor> getStats() {
        List<SqlInsertableRowDescriptor> descriptors = new ArrayList<>();
        time = System.currentTimeMillis();
        statsTableId = DeviceUtil.formatStatsTableId(device.getStatsTableId());
        // The && short-circuits, so the driver is asked about latency support only when the device
        // has a non-blank latency measurement IP.
        boolean measureLatency = StringUtil.isNotBlank(device.getLatencyMeasurementIp())
                && driver.measureLatency();

        // get Interface stats
        getInterfacesStats(descriptors);

        // get QosClass stats
        addAndValidateStats(getQosClassesStats(), descriptors);

        // get IpSla stats
        getIpSlasStats(descriptors);

        // get DeviceResource stats
        getDeviceResourcesStats(descriptors);

        // get Device stats
        getDeviceStats(descriptors, measureLatency);

        return descriptors;
    }

    /**
     * Adds every QoS row and validates it against its QosClass; the map is a HashMap, so the order
     * of rows and validations is not fixed, and unlike the other steps an exception from
     * validateStats here is not caught and ends getStats.
     */
    private void addAndValidateStats(Map<QosClass, SqlInsertableRowDescriptor> qosClassesStats, List<SqlInsertableRowDescriptor> descriptors) {
        for (Iterator<Map.Entry<QosClass, SqlInsertableRowDescriptor>>
                it = qosClassesStats.entrySet().iterator(); it.hasNext();) {

            Map.Entry<QosClass, SqlInsertableRowDescriptor> e = it.next();
            descriptors.add(e.getValue());
            SnmpAgent.getInstance().getDeviceSnmpRetrievers().get(device.getId())
                .validateStats(e.getKey(), e.getValue());
        }
    }

    /**
     * Fetches the single device-level row, passing the latency flag computed in getStats; a null
     * result adds nothing.
     */
    protected void getDeviceStats(List<SqlInsertableRowDescriptor> descriptors, boolean measureLatency) {
        final String tableName = ZzDeviceStatsEntry.class.getSimpleName().toUpperCase() + statsTableId;
        try {
            SqlInsertableRowDescriptor stats = driver.getStats(time, tableName, measureLatency);

            if ( stats != null ) {
                descriptors.add(stats);
                SnmpAgent.getInstance().getDeviceSnmpRetrievers().get(device.getId())
                    .validateStats(stats);
            }
        } catch (SnmpConnectorException e) {
            // Only SnmpConnectorException is caught, leaving the device row out of this round;
            // other exceptions, including those from validateStats, propagate out of getStats.
            log.warn( "SnmpConnectorException while retrieving stats for device " + device.getIp() );
        }

    }

    /**
     * One try per resource, so an SNMP failure on one resource is logged and the loop goes on with
     * the next.
     */
    protected void getDeviceResourcesStats(List<SqlInsertableRowDescriptor> descriptors) {
        final String tableName = ZzDeviceResourceStatsEntry.class.getSimpleName().toUpperCase() + statsTableId;
        for ( DeviceResource deviceResource: device.getDeviceResources() ) {
            try {
                SqlInsertableRowDescriptor stats = driver.getStats( deviceResource, time, tableName );
                if ( stats != null ) {
                    descriptors.add( stats );
                    SnmpAgent.getInstance().getDeviceSnmpRetrievers().get(device.getId())
                        .validateStats(deviceResource, stats);
                }
            } catch (SnmpConnectorException e) {
                log.warn( "SnmpConnectorException while retrieving stats for DeviceResource {} in device({}) ",
                        deviceResource.getName(), device.getIp());
            }
        }

    }

    /**
     * Retrieves a standard row for each monitored interface and, for mobile interfaces, a second
     * row for the mobile interface table.
     */
    protected void getInterfacesStats(List<SqlInsertableRowDescriptor> descriptors) {
        final String tableName = ZzInterfaceStatsEntry.class.getSimpleName().toUpperCase() + statsTableId;
        final String mobileTableName = ZzMobileInterfaceStatsEntry.class.getSimpleName().toUpperCase() + statsTableId;
        for ( Interface iface: device.getInterfaces() ) {
            // Unmanaged interfaces and those not tracking stats get no rows; getQosClassesStats
            // applies the same filter, so their QoS classes are skipped too.
            if ( !iface.isManaged() || !iface.isTrackingStats() ) {
                continue;
            }

            try {
                SqlInsertableRowDescriptor stats = driver.getStats(iface, time, tableName);
                if ( stats != null ) {
                    descriptors.add( stats );
                    // The row is added before validation and any validation exception is logged
                    // here, so a failed validation keeps the row and does not stop the loop.
                    try {
                        SnmpAgent.getInstance().getDeviceSnmpRetrievers().get(device.getId())
                            .validateStats(iface, stats);
                    } catch(Exception e) {
                        log.error("Problem while validating iface stats " + stats.toString(), e);
                    }
                }
                // Mobile rows are not validated, and they are not fetched at all when the standard
                // fetch threw, since that exception leaves the try block first.
                if ( iface.isMobile() ) {
                    stats = driver.getMobileStats(iface, time, mobileTableName);
                    if ( stats != null ) {
                        descriptors.add( stats );
                    }
                }
            } catch (SnmpConnectorException e) {
                log.warn( "SnmpConnectorException while retrieving stats for Interface {} in device({})",
                        iface.getName(), device.getIp());
            }
        }

    }

    /**
     * Returns rows keyed by QosClass instead of adding them, so getStats can pair each row with
     * its class for validation; classes whose fetch returned null are absent from the map.
     */
    protected Map<QosClass, SqlInsertableRowDescriptor> getQosClassesStats() {
        final String tableName = ZzQosClassStatsEntry.class.getSimpleName().toUpperCase() + statsTableId;
        Map<QosClass, SqlInsertableRowDescriptor> statsMap = new HashMap<>();
        for ( Interface iface: device.getInterfaces() ) {
            if ( !iface.isManaged() || !iface.isTrackingStats() ) {
                continue;
            }

            for ( QosClass qosClass: iface.getQosClasses() ) {
                try {
                    SqlInsertableRowDescriptor stats = driver.getStats( qosClass, time, tableName );
                    if ( stats != null ) {
                        statsMap.put( qosClass, stats );
                    }
                } catch (Exception e) {
                    // Any exception is caught, not only SNMP ones, so a failing class is logged
                    // with its exception type and the remaining classes still run.
                    log.warn( e.getClass() + " while retrieving stats for QoSClass {} in {} ",
                            qosClass.getName(), device.getIp() + "/" + iface.toString() );
                }
            }
        }

        return statsMap;
    }

    /**
     * Collects a row for each IP SLA not under an open stopped, failed or tunnel-down alert; each
     * IP SLA has its own try, so any failure affects only that IP SLA.
     */
    protected void getIpSlasStats(List<SqlInsertableRowDescriptor> descriptors) {
        final String tableName = ZzIpSlaStatsEntry.class.getSimpleName().toUpperCase() + statsTableId;
        for ( IpSla ipSla: device.getIpSlas() ) {
            try {
                if ( ipSla.isStoppedAlertOpened() || ipSla.isFailedAlertOpened()
                        || ipSla.isTunnelDownAlertOpened() ) {
                    //skip IPSLAs with an open stopped, failed or tunnel down alert
                    continue;
                }

                SqlInsertableRowDescriptor stats = driver.getStats( ipSla, time, tableName );
                if ( stats != null ) {
                    descriptors.add( stats );
                    SnmpAgent.getInstance().getDeviceSnmpRetrievers().get(device.getId())
                        .validateStats(ipSla, stats);
                }
            } catch (Exception e) {
                // Also catches exceptions from validateStats; because the row was added first, it
                // stays in the list even when validation throws.
                log.warn( e.getClass() + " while retrieving stats for device IPSLA {} in device({}) ",
                        ipSla.getSubIndex(), device.getIp());
            }
        }

    }
}
