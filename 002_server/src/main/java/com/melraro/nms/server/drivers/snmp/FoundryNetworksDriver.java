/*
 * Monitors a device through three fixed scalar OIDs: one-minute CPU utilisation, total dynamic
 * memory and free dynamic memory. Discovery always lists a processor, and adds a memory resource
 * sized from the total when that read succeeds. The processor and storage stats hooks each build
 * one row for their own resource type, and used memory is derived as size minus free. Errors in
 * those hooks are logged, and the hook returns null instead of throwing.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * The Driver for Foundry Networks devices.
 */
public class FoundryNetworksDriver extends GenericDriver{
    private static final Logger log = LoggerFactory.getLogger(FoundryNetworksDriver.class);

    /**
     * Represents the value of the percentage of CPU usage in the last minute
     * which is the average of the utilization percentage of a task in this interval of time.
     */
    private static final int[] SN_AG_GBL_CPU_UTIL1_MIN_AVG =    new int[] {1, 3, 6, 1, 4, 1, 1991, 1, 1, 2, 1, 52, 0};
    /**
     * OID instances are built once from the arrays and reused for every get.
     */
    private static final OID SN_AG_GBL_CPU_UTIL1_MIN_AVG_OID =  new OID(SN_AG_GBL_CPU_UTIL1_MIN_AVG);

    private static final int[] SN_AG_GBL_DYN_MEM_TOTAL =  new int[] {1, 3, 6, 1, 4, 1, 1991, 1, 1, 2, 1, 54, 0};
    private static final OID SN_AG_GBL_DYN_MEM_TOTAL_OID =  new OID(SN_AG_GBL_DYN_MEM_TOTAL);

    private static final int[] SN_AG_GBL_DYN_MEM_FREE =  new int[] {1, 3, 6, 1, 4, 1, 1991, 1, 1, 2, 1, 55, 0};
    private static final OID SN_AG_GBL_DYN_MEM_FREE_OID =  new OID(SN_AG_GBL_DYN_MEM_FREE);

    @Override
    public List<DeviceResource> getDeviceResources() throws SnmpConnectorException {
        final List<DeviceResource> deviceResources = new ArrayList<DeviceResource>(4);
        // Processor and Memory both use subindex "0". The stats hooks tell them apart only by
        // type.
        deviceResources.add(new DeviceResource("0", "Processor", 0, DeviceResource.Type.DEVICE_PROCESSOR));
        final Variable memoryTotal = snmpConnector.get(SN_AG_GBL_DYN_MEM_TOTAL_OID);
        // Memory is left out when the total cannot be read, so the list then holds only the
        // processor. Otherwise the total becomes the resource size used later to derive usage.
        if ((memoryTotal != null) && !memoryTotal.isException()) {
            deviceResources.add(new DeviceResource("0", "Memory", 1, memoryTotal.toLong(), 0, DeviceResource.Type.STORAGE_RAM));
        }
        return deviceResources;
    }

    @Override
    protected SqlInsertableRowDescriptor getProcessorStats(DeviceResource deviceResource, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        // Resources of any type other than DEVICE_PROCESSOR get null from this hook.
        if (DeviceResource.Type.DEVICE_PROCESSOR.equals(deviceResource.getResourceType())) {
            try {
                final Variable processorLoad = snmpConnector.get(SN_AG_GBL_CPU_UTIL1_MIN_AVG_OID);

                final Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);

                // The one-minute CPU reading goes to checkNAddLong for the used column.
                checkNAddLong(processorLoad, properties, ZzDeviceResourceStatsEntry.Prop.used.getColumnName());
                descriptor = new SqlInsertableRowDescriptor(tableName, properties);
            } catch (Exception e) {
                log.warn("error while getting device {} processor stats {}", getDevice().getIp(), e);
            }
        }
        return descriptor;
    }

    @Override
    protected SqlInsertableRowDescriptor getStorageResourceStats(final DeviceResource deviceResource, final long time, final String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        if (DeviceResource.Type.STORAGE_RAM.equals(deviceResource.getResourceType())) {
            try {

                final Variable freeMemory = snmpConnector.get(SN_AG_GBL_DYN_MEM_FREE_OID);
                // No row is produced when free memory cannot be read, so a failed read never
                // yields a computed usage.
                if ((freeMemory != null) && !freeMemory.isException()) {
                    final Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
                    properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
                    properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
                    properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
                    // Used memory is the size stored at discovery minus the current free value, so
                    // size 1048576 and free 262144 give 786432. The total is not re-read here.
                    long usedMemory = deviceResource.getSize() - freeMemory.toLong();
                    properties.put(ZzDeviceResourceStatsEntry.Prop.used.getColumnName(), usedMemory);

                    descriptor = new SqlInsertableRowDescriptor(tableName, properties);
                }
            } catch (Exception e) {
                log.warn("error while getting device {} memory stats {}", getDevice().getIp(), e);
            }
        }
        return descriptor;
    }
}
