/*
 * Lists the processors of the device by walking the per-CPU load column and reads each processor's
 * load by index into a stats row. Discovery overrides getDeviceResources without calling super, so
 * only processors are returned. getProcessorStats depends on the sub-index string that discovery
 * stored.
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

public class CiscoAceDriver extends CiscoDriver {
    private static final Logger log = LoggerFactory.getLogger(CiscoAceDriver.class);
    
    /**
     * Base of the CPU load column. A processor's row index is appended to it as the last arc.
     */
    private static final int[] CPU_TOTAL_USE = {1, 3, 6, 1, 4, 1, 9, 9, 109, 1, 1, 1, 1, 8};
    

    @Override
    public List<DeviceResource> getDeviceResources() throws SnmpConnectorException {
        List<DeviceResource> deviceResources = new ArrayList<DeviceResource>();
        Map<OID, Variable> walkProcessors = snmpConnector.walk(new OID(CPU_TOTAL_USE));
        for(OID oid : walkProcessors.keySet()) {
            // The last arc of each returned OID is the row index; for example, an OID ending in
            // 1.8.7 yields sub-index "7" and the name "Processor 7".
            int index = oid.last();
            deviceResources.add(new DeviceResource(String.valueOf(index), "Processor " + index, 0, DeviceResource.Type.DEVICE_PROCESSOR));
        }
        return deviceResources;
    }

    @Override
    protected SqlInsertableRowDescriptor getProcessorStats(DeviceResource deviceResource, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        // Resources of any other type get null and no SNMP request.
        if( DeviceResource.Type.DEVICE_PROCESSOR.equals(deviceResource.getResourceType()) ) {
            // The sub-index is parsed outside the try block, so a non-numeric value throws
            // NumberFormatException to the caller instead of being logged.
            int[] oidSubIndex = {Integer.parseInt(deviceResource.getSubIndex())};
            OID hrProcessorLoadOid = new OID(CPU_TOTAL_USE, oidSubIndex);
            try {
                Variable hrProcessorLoadVar = snmpConnector.get(hrProcessorLoadOid);
                Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
                // The load value goes into the used column through the inherited checkNAddLong.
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
