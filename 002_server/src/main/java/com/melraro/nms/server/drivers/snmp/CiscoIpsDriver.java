/*
 * Discovers processors from the per-CPU load column and memory pools from class-local pool columns
 * whose rows end in an extra trailing arc. Each pool gets a size equal to used plus free, and a
 * type whose name is appended to the pool name. Stats for a processor or a pool are read with
 * single gets built from the stored sub-index. For pools, the trailing arc LAST_SUBINDEX is
 * appended so the get matches the walked layout.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class CiscoIpsDriver extends CiscoDriver {
    private static final Logger log = LoggerFactory.getLogger(CiscoIpsDriver.class);
    
    private static final int[] CPU_TOTAL_USE = {1, 3, 6, 1, 4, 1, 9, 9, 109, 1, 1, 1, 1, 8};
    /**
     * These pool bases are declared here and are the ones this class's code uses for discovery and
     * stats.
     */
    private static final int[] MEMORY_TYPE = {1, 3, 6, 1, 4, 1, 9, 9, 221, 1, 1, 1, 1, 2};
    private static final int[] MEMORY_POOL_NAME = {1, 3, 6, 1, 4, 1, 9, 9, 221, 1, 1, 1, 1, 3};
    private static final int[] MEMORY_POOL_USED = {1, 3, 6, 1, 4, 1, 9, 9, 221, 1, 1, 1, 1, 7};
    private static final int[] MEMORY_POOL_FREE = {1, 3, 6, 1, 4, 1, 9, 9, 221, 1, 1, 1, 1, 8};
    /**
     * The trailing arc appended after the pool index when reading a pool's used value.
     */
    private static final int LAST_SUBINDEX = 1;

    @Override
    public List<DeviceResource> getDeviceResources() throws SnmpConnectorException {
        List<DeviceResource> deviceResources = new ArrayList<DeviceResource>();
        Map<OID, Variable> walkProcessors = snmpConnector.walk(new OID(CPU_TOTAL_USE));
        for(OID oid : walkProcessors.keySet()) {
            int index = oid.last();
            deviceResources.add(new DeviceResource(String.valueOf(index), "Processor " + index, 0, DeviceResource.Type.DEVICE_PROCESSOR));
        }
        Map<Integer, DeviceResource> memoryPools = new HashMap<Integer, DeviceResource>();
        Map<OID, Variable> walk = snmpConnector.walk(Arrays.asList(
                new OID(MEMORY_POOL_NAME), new OID(MEMORY_TYPE), new OID(MEMORY_POOL_FREE), new OID(MEMORY_POOL_USED)));
        for(OID oid : walk.keySet()) {
            // Each row here has one more arc than the pool index. The column is third from the end
            // and the pool index second from the end; for example, an OID ending in 7.4.1 is
            // column 7, pool 4.
            int variableType = oid.get(oid.size() - 3);
            int index = oid.get(oid.size() - 2);
            if( variableType == MEMORY_POOL_NAME[MEMORY_POOL_NAME.length - 1] ) {
                String name = toString(walk.get(oid));
                DeviceResource deviceResource = new DeviceResource(String.valueOf(index), name, 0, DeviceResource.Type.STORAGE_RAM);
                // With an allocation unit of 1, the size is the plain sum of used and free.
                deviceResource.setAllocationUnits(1);
                memoryPools.put(index, deviceResource);
            } 
            else if( variableType == MEMORY_POOL_FREE[MEMORY_POOL_FREE.length - 1] ||
                    variableType == MEMORY_POOL_USED[MEMORY_POOL_USED.length - 1]) {
                // Used and free values are added only if the pool's name entry was already visited
                // in this loop; otherwise they are skipped.
                DeviceResource deviceResource = memoryPools.get(index);
                if( deviceResource != null ) {
                    long partialSize = walk.get(oid).toLong();
                    // For example, used 300 and free 700 give a size of 1000.
                    deviceResource.setSize(deviceResource.getSize() + partialSize);
                }
            }
            else if( variableType == MEMORY_TYPE[MEMORY_TYPE.length - 1] ) {
                DeviceResource deviceResource = memoryPools.get(index);
                if( deviceResource != null ) {
                    int resourceType = walk.get(oid).toInt();
                    deviceResource.setType(resourceType);
                    String name = deviceResource.getName();
                    deviceResource.setName(name + CiscoNxDriver.getTypeName(resourceType));
                }
            }
        }
        deviceResources.addAll(memoryPools.values());
        return deviceResources;
    }

    @Override
    protected SqlInsertableRowDescriptor getProcessorStats(DeviceResource deviceResource, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        if( DeviceResource.Type.DEVICE_PROCESSOR.equals(deviceResource.getResourceType()) ) {
            // The parse sits outside the try block, so a non-numeric sub-index throws to the
            // caller instead of being logged.
            int[] oidSubIndex = {Integer.parseInt(deviceResource.getSubIndex())};
            OID hrProcessorLoadOid = new OID(CPU_TOTAL_USE, oidSubIndex);
            try {
                Variable hrProcessorLoadVar = snmpConnector.get(hrProcessorLoadOid);
                Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
                checkNAddLong(hrProcessorLoadVar, properties, ZzDeviceResourceStatsEntry.Prop.used.getColumnName());
                descriptor = new SqlInsertableRowDescriptor(tableName, properties);
            }
            catch(Exception e) {
                log.warn("error while getting processor  stats {}",e);
            }
        }
        return descriptor;
    }
    
    @Override
    protected SqlInsertableRowDescriptor getStorageResourceStats(DeviceResource deviceResource, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        // Only RAM resources are read; any other type returns null without a request.
        if( DeviceResource.Type.STORAGE_RAM.equals(deviceResource.getResourceType()) ) {
            int subIndex = Integer.parseInt(deviceResource.getSubIndex());
            // Builds the pool's used-value OID as the base plus pool index plus the trailing arc;
            // for example, pool 4 gives an OID ending in 7.4.1, the same row that discovery
            // walked.
            int[] oidSubIndex = {subIndex, LAST_SUBINDEX};
            OID memoryPoolUsedOid = new OID(MEMORY_POOL_USED, oidSubIndex);
            try {
                Variable memoryPoolUsedVar = snmpConnector.get(memoryPoolUsedOid);
                Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
                // Only the used value is stored; the pool size comes from discovery.
                checkNAddLong(memoryPoolUsedVar, properties, ZzDeviceResourceStatsEntry.Prop.used.getColumnName());
                descriptor = new SqlInsertableRowDescriptor(tableName, properties);
            }
            catch(Exception e) {
                log.warn("error while getting memory " + subIndex + " stats",e);
            }
        }
        return descriptor;
    }
}
