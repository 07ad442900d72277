/*
 * Builds a resource list from the memory, disk and low-memory capacity scalars under fgSystemInfo,
 * plus a walk of the processor table. Later it maps each resource back to a matching usage OID to
 * store one stats row. The subindex links the two phases: capacity resources take the capacity
 * column number, processors take the last arc of their table OID, and getStatsOIDFor decodes both
 * by resource type. getStats reads the chosen OID, and buildProperties shapes the row keyed by
 * device, resource and time.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class FortinetDriver extends GenericDriver{
    private static final Logger log = LoggerFactory.getLogger(FortinetDriver.class);
    private static final int KB_UNITS = 1024;
    private static final int MB_UNITS = 1024 * 1024;

    /**
     * Processor rows are reached as fgProcessorTable.1.1 for the discovery walk and as
     * fgProcessorTable.1.2 plus the subindex for stats. Scalars under fgSystemInfo are read as
     * column plus a trailing 0.
     */
    private static final int[] fgProcessorTable =    new int[] {1, 3, 6, 1, 4, 1, 12356, 101, 4, 4, 2};
    private static final int[] fgSystemInfo =        new int[] {1, 3, 6, 1, 4, 1, 12356, 101, 4, 1};

    /**
     * Column numbers under fgSystemInfo. Each capacity column doubles as the subindex of the
     * resource it sizes, and getStatsOIDFor pairs that subindex with the matching usage column.
     */
    private static final int  fgSysCpuUsage = 3;
    private static final int  fgSysMemUsage = 4;
    private static final int  fgSysMemCapacity = 5;
    private static final int  fgSysDiskUsage = 6;
    private static final int  fgSysDiskCapacity = 7;
    private static final int  fgSysSesCount = 8;
    private static final int  fgSysLowMemUsage = 9;
    private static final int  fgSysLowmemCapacity = 10;

    /**
     * Adds a resource only when the reply is not an SNMP exception value, and uses the reading as
     * the resource size. The subindex is the second-to-last arc, so fgSystemInfo.5.0 yields "5".
     */
    private void findAndAddResource(OID oid, String resourceDescription, int allocationUnits, DeviceResource.Type deviceResourceType, final List<DeviceResource> deviceResources) throws SnmpConnectorException {
        log.debug("Looking for {} with OID : {} " , resourceDescription, oid.toString());
        Variable variable = snmpConnector.get(oid);
        if (!variable.isException()) {
            DeviceResource deviceResource = new DeviceResource(String.valueOf(oid.get(oid.size() - 2)), resourceDescription, allocationUnits, variable.toLong(), 0, deviceResourceType);
            deviceResources.add(deviceResource);
        }
    }

    @Override
    public List<DeviceResource> getDeviceResources() throws SnmpConnectorException {
        log.debug("Looking for DevcieResources");
        final List<DeviceResource> deviceResources = new ArrayList<DeviceResource>();

        // RAM
        findAndAddResource(new OID(fgSystemInfo).append(fgSysMemCapacity).append(0), "Physical memory (RAM)", KB_UNITS, DeviceResource.Type.STORAGE_RAM, deviceResources);

        // Hard disk
        findAndAddResource(new OID(fgSystemInfo).append(fgSysDiskCapacity).append(0), "Hard disk", MB_UNITS, DeviceResource.Type.STORAGE_FIXED_DISK, deviceResources);

        // Kernel memory
        findAndAddResource(new OID(fgSystemInfo).append(fgSysLowmemCapacity).append(0), "Kernel memory (Lowmem)", KB_UNITS, DeviceResource.Type.STORAGE_RAM, deviceResources);

        // Session count
        deviceResources.add(new DeviceResource("0", "Active sessions", 0, DeviceResource.Type.OTHER));

        // Active sessions and CPU Average both use subindex "0". getStatsOIDFor tells them apart
        // only by type, OTHER versus DEVICE_PROCESSOR.
        deviceResources.add(new DeviceResource("0", "CPU Average", 0, DeviceResource.Type.DEVICE_PROCESSOR));

        OID oid = new OID(fgProcessorTable).append(1).append(1);
        log.debug("Looking for fgProcessorTable with OID : {} " , oid.toString());
        // The last arc of each walked OID becomes a processor subindex. A key ending in .3 yields
        // "Processor 3", whose stats are then read from fgProcessorTable.1.2.3.
        Map<OID, Variable> cpmCPUTotalEntryMap = snmpConnector.walk(oid);
        Iterator<Map.Entry<OID, Variable>> it = cpmCPUTotalEntryMap.entrySet().iterator();
        while(it.hasNext()){
            OID resourceOid = it.next().getKey();
            String resourceSubindex = String.valueOf(resourceOid.last());
            DeviceResource deviceResource = new DeviceResource(
                    resourceSubindex,
                    "Processor " + resourceSubindex,
                    0,
                    DeviceResource.Type.DEVICE_PROCESSOR);
            deviceResources.add(deviceResource);
        }

        log.info("{} resources found : {}", deviceResources.size(), deviceResources.toString());
        return deviceResources;
    }

    @Override
    public SqlInsertableRowDescriptor getStats(final DeviceResource deviceResource, final long time, final String tableName) throws SnmpConnectorException {
        SqlInsertableRowDescriptor descriptor = null;

        // A null OID means the type and subindex have no known usage OID. A warning is logged and
        // null is returned instead of a row.
        final OID oid = getStatsOIDFor(deviceResource);
        if (oid != null) {
            log.debug("Gathering stats for {} with OID: {}", deviceResource, oid);
            final Variable var = snmpConnector.get(oid);
            descriptor = new SqlInsertableRowDescriptor(tableName, buildProperties(time, deviceResource.getId(), var));
        } else {
            log.warn("Unexpected type of resource for stats : {}", deviceResource.getResourceType());
        }

        return descriptor;
    }

    private OID getStatsOIDFor(final DeviceResource deviceResource) {
        final DeviceResource.Type type = deviceResource.getResourceType();
        final String subIndex = deviceResource.getSubIndex();

        switch(type) {
        case STORAGE_RAM:
        case STORAGE_FIXED_DISK:
            // Storage resources are matched on their capacity-column subindex and read from the
            // paired usage column: 5 to 4, 7 to 6, 10 to 9. Any other subindex breaks out to the
            // null return.
            if (String.valueOf(fgSysMemCapacity).equals(subIndex)) {
                return new OID(fgSystemInfo).append(fgSysMemUsage).append(0);
            } else if (String.valueOf(fgSysDiskCapacity).equals(subIndex))  {
                return new OID(fgSystemInfo).append(fgSysDiskUsage).append(0);
            } else if (String.valueOf(fgSysLowmemCapacity).equals(subIndex))  {
                return new OID(fgSystemInfo).append(fgSysLowMemUsage).append(0);
            }
            break;
        case DEVICE_PROCESSOR:
            // Subindex "0" is the CPU average scalar. Any other subindex is treated as a walked
            // processor index.
            if ("0".equals(deviceResource.getSubIndex())) {
                return new OID(fgSystemInfo).append(fgSysCpuUsage).append(0);
            } else {
                return new OID(fgProcessorTable).append(1).append(2).append(deviceResource.getSubIndex());
            }
        // Every OTHER resource is read as the session count, whatever its subindex.
        case OTHER:
            return new OID(fgSystemInfo).append(fgSysSesCount).append(0);
        }
        return null;
    }

    /**
     * Row of four columns: device id, resource id, time, and the used column filled by
     * checkNAddLong from the raw reading.
     */
    private Map<String, Object> buildProperties(final long time, final long deviceResourceId, Variable var) {
        final Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
        properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
        properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResourceId);
        properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);

        checkNAddLong(var, properties, ZzDeviceResourceStatsEntry.Prop.used.getColumnName());
        return properties;
    }
}
