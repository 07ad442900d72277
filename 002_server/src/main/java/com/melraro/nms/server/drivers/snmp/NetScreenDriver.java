/*
 * Extends the generic SNMP driver with fixed processor, memory and session resources read from
 * scalar objects under a private enterprise subtree. getDeviceResources builds the same four
 * resources on every call, all with sub-index 0, and sizes memory and sessions from live values.
 * getStats maps each resource's type, plus the numeric type code for session resources, back to a
 * single scalar OID whose value becomes the used column.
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

public class NetScreenDriver extends GenericDriver {

    private static final Logger log = LoggerFactory.getLogger(NetScreenDriver.class);

    /** Resource type of the allocated sessions resource. */
    public static final int ALLOCATED_SESSIONS_TYPE = 0;
    /** Resource type of the failed sessions resource. */
    public static final int FAILED_SESSIONS_TYPE = 1;
    

    /*
     * CPU utilization in the last 5 minutes, in percent.
     */
    private static final int[] NS_RES_CPU_LAST_5_MIN = { 1, 3, 6, 1, 4, 1, 3224, 16, 1, 3, 0 };

    /*
     * Allocated memory.
     */
    private static final int[] NS_RES_MEM_ALLOCATE = { 1, 3, 6, 1, 4, 1, 3224, 16, 2, 1, 0 };
    /*
     * Memory left.
     */
    private static final int[] NS_RES_MEM_LEFT = { 1, 3, 6, 1, 4, 1, 3224, 16, 2, 2, 0 };

    /*
     * Session resource related objects: allocated, maximum and failed sessions.
     */
    private static final int[] NS_RES_SESS_ALLOCATE = { 1, 3, 6, 1, 4, 1, 3224, 16, 3, 2, 0 };
    /**
     * The maximum-sessions value serves as the size of both session resources; getStats later
     * polls the allocated and failed counts.
     */
    private static final int[] NS_RES_SESS_MAXIMUM = { 1, 3, 6, 1, 4, 1, 3224, 16, 3, 3, 0 };
    private static final int[] NS_RES_SESS_FAILED = { 1, 3, 6, 1, 4, 1, 3224, 16, 3, 4, 0 };

    @Override
    public List<DeviceResource> getDeviceResources() throws SnmpConnectorException {
        // The processor resource is created without a size; the value later polled for it is a
        // 5-minute percentage.
        final List<DeviceResource> deviceResources = new ArrayList<>(4);

        // PROCESSOR
        deviceResources.add(new DeviceResource("0", "Processor", 0, DeviceResource.Type.DEVICE_PROCESSOR));

        // STORAGE-RAM
        final OID memAllocateOid = new OID(NS_RES_MEM_ALLOCATE);
        final OID memLeftOid = new OID(NS_RES_MEM_LEFT);
        final Map<OID, Variable> variables = snmpConnector.get(Arrays.asList(memAllocateOid, memLeftOid));
        final Variable memAllocate = variables.get(memAllocateOid);
        final Variable memLeft = variables.get(memLeftOid);
        // Both memory values come from one get, and the total size is allocated plus left. For
        // example, 300 allocated and 700 left give a resource size of 1000.
        deviceResources.add(new DeviceResource("0", "Memory", 1, memAllocate.toLong() + memLeft.toLong(), 0, DeviceResource.Type.STORAGE_RAM));

        // Sessions
        final long sessMaximum = snmpConnector.get(new OID(NS_RES_SESS_MAXIMUM)).toLong();
        // allocated sessions
        deviceResources.add(new DeviceResource("0", "Allocated sessions", 0, sessMaximum, 0, DeviceResource.Type.OTHER));
        // failed sessions
        deviceResources.add(new DeviceResource("0", "Failed sessions", 0, sessMaximum, 1, DeviceResource.Type.OTHER));

        // The two session resources differ only in the 0 or 1 passed before their type, which are
        // the values of ALLOCATED_SESSIONS_TYPE and FAILED_SESSIONS_TYPE that getStats checks.
        return deviceResources;
    }

    @Override
    public SqlInsertableRowDescriptor getStats(DeviceResource deviceResource, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        OID oid = null;

        if (DeviceResource.Type.DEVICE_PROCESSOR.equals(deviceResource.getResourceType())) {
            oid = new OID(NS_RES_CPU_LAST_5_MIN);
        }
        else if (DeviceResource.Type.STORAGE_RAM.equals(deviceResource.getResourceType())) {
            // Memory is polled as the allocated amount and measured against the
            // allocated-plus-left size set at discovery.
            oid = new OID(NS_RES_MEM_ALLOCATE);
        }
        else if (DeviceResource.Type.OTHER.equals(deviceResource.getResourceType())) {
            // OTHER resources are told apart by their type code; any code besides 0 and 1 leaves
            // oid null.
            if (ALLOCATED_SESSIONS_TYPE == deviceResource.getType()) {
                oid = new OID(NS_RES_SESS_ALLOCATE);
            }
            else if (FAILED_SESSIONS_TYPE == deviceResource.getType()) {
                oid = new OID(NS_RES_SESS_FAILED);
            }
        }

        // When no OID matched, no SNMP request is made and null is returned.
        if (oid != null) {

            try {
                final Variable variable = snmpConnector.get(oid);

                final Map<String, Object> properties = new HashMap<>(MapUtil.getSize(5));
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
                
                checkNAddInt(variable, properties, ZzDeviceResourceStatsEntry.Prop.used.getColumnName());
                descriptor = new SqlInsertableRowDescriptor(tableName, properties);
            } catch (Exception e) {
                // Failures are logged with the device address and resource id, and the method
                // returns null.
                log.warn("error while getting device " + getDevice().getIp()+" resource " + deviceResource.getId() + " stats", e);
            }

        }

        return descriptor;
    }

}
