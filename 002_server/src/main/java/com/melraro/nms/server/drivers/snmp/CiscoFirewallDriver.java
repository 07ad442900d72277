/*
 * Discovers processors from the per-CPU load column and memory pools from the inherited pool name,
 * used and free columns. Each pool's size is the sum of its used and free values.
 * getProcessorStats reads one processor's load by the sub-index stored during discovery. Memory
 * stats are left to the inherited implementation.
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

public class CiscoFirewallDriver extends CiscoDriver {
    private static final Logger log = LoggerFactory.getLogger(CiscoFirewallDriver.class);
    
    /**
     * Base of the CPU load column; the processor index is appended as the last arc.
     */
    private static final int[] CPU_TOTAL_USE = {1, 3, 6, 1, 4, 1, 9, 9, 109, 1, 1, 1, 1, 8};
    
    @Override
    public List<DeviceResource> getDeviceResources() throws SnmpConnectorException {
        List<DeviceResource> deviceResources = new ArrayList<DeviceResource>();
        Map<OID, Variable> walkProcessors = snmpConnector.walk(new OID(CPU_TOTAL_USE));
        for(OID oid : walkProcessors.keySet()) {
            // The last arc is the processor index, which becomes both the sub-index and the number
            // in the name.
            int index = oid.last();
            deviceResources.add(new DeviceResource(String.valueOf(index), "Processor " + index, 0, DeviceResource.Type.DEVICE_PROCESSOR));
        }
        Map<Integer, DeviceResource> memoryPools = new HashMap<Integer, DeviceResource>();
        // One walk covers all three pool columns. Results are told apart by their column arc, not
        // by which base they came from.
        Map<OID, Variable> walk = snmpConnector.walk(Arrays.asList(new OID(MEMORY_POOL_NAME),new OID(MEMORY_POOL_USED),new OID(MEMORY_POOL_FREE)));
        for(OID oid : walk.keySet()) {
            // In this layout, the second-to-last arc is the column number and the last arc is the
            // pool index.
            int variableType = oid.get(oid.size() - 2);
            int index = oid.last();
            // Compares against the last element of each base OID, which is the column number.
            if( variableType == MEMORY_POOL_NAME[MEMORY_POOL_NAME.length - 1] ) {
                String name = toString(walk.get(oid));
                DeviceResource deviceResource = new DeviceResource(String.valueOf(index), name, 0, DeviceResource.Type.STORAGE_RAM);
                // Size starts at 0 with an allocation unit of 1, so the size below is the raw sum
                // of the used and free values.
                deviceResource.setAllocationUnits(1);
                memoryPools.put(index, deviceResource);
            } 
            else if( variableType == MEMORY_POOL_FREE[MEMORY_POOL_FREE.length - 1] ||
                    variableType == MEMORY_POOL_USED[MEMORY_POOL_USED.length - 1]) {
                // Used and free values are added only if this pool's name entry was already
                // visited in this loop; otherwise they are skipped.
                DeviceResource deviceResource = memoryPools.get(index);
                if( deviceResource != null ) {
                    long partialSize = walk.get(oid).toLong();
                    // The size accumulates used plus free; for example, used 300 and free 700 give
                    // a size of 1000.
                    deviceResource.setSize(deviceResource.getSize() + partialSize);
                }
            }
        }
        // Pools are appended after all processors.
        deviceResources.addAll(memoryPools.values());
        return deviceResources;
    }

    @Override
    protected SqlInsertableRowDescriptor getProcessorStats(DeviceResource deviceResource, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        if( DeviceResource.Type.DEVICE_PROCESSOR.equals(deviceResource.getResourceType()) ) {
            // The parse sits outside the try block, so a non-numeric sub-index throws to the
            // caller.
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
}
