/*
 * Collects CPU, memory and class-based QoS statistics from Huawei routers over SNMP by feeding
 * Huawei OIDs into the hooks of H3cDriver and overriding its resource and stats methods. The
 * entity index for CPU and memory is found by walking a table for the entry whose value is "SRU
 * Board", and the result is cached in resourceIndex. getStorageResources stores that index as the
 * memory resource's sub-index, and the stats methods append the sub-index to the usage OIDs. QoS
 * stats are read by building a per-class index suffix and fetching three counters in one request.
 * The memory and CPU stats methods return null when no row should be written.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.model.stats.ZzQosClassStatsEntry;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class HuaweiRoutersDriver extends H3cDriver {
    private static final Logger log = LoggerFactory.getLogger(HuaweiRoutersDriver.class);

    /**
     * Column OIDs with no instance suffix. They are protected so the switch drivers can append
     * their own fixed instance, while this driver appends the discovered index at query time.
     */
    protected static final int[] HW_ENTITY_CPU_USAGE = new int[]{ 1, 3, 6, 1, 4, 1, 2011, 5, 25, 31, 1, 1, 1, 1, 5 };
    protected static final int[] HW_ENTITY_MEM_SIZE = new int[]{ 1, 3, 6, 1, 4, 1, 2011, 5, 25, 31, 1, 1, 1, 1, 9 };
    protected static final int[] HW_ENTITY_MEM_USAGE = new int[]{ 1, 3, 6, 1, 4, 1, 2011, 5, 25, 31, 1, 1, 1, 1, 7 };

    private static final OID HW_ENTITY_CPU_USAGE_OID = new OID(HW_ENTITY_CPU_USAGE);
    private static final OID HW_ENTITY_MEM_SIZE_OID = new OID(HW_ENTITY_MEM_SIZE);
    private static final OID HW_ENTITY_MEM_USAGE_OID = new OID(HW_ENTITY_MEM_USAGE);

    private static final int[] HW_CB_QOS_IF_APPLY_POLICY_NAME = new int[]{ 1, 3, 6, 1, 4, 1, 2011, 5, 25, 32, 1, 1, 4, 1, 1, 3};
    private static final int[] HW_CB_QOS_POLICY_NAME = new int[]{ 1, 3, 6, 1, 4, 1, 2011, 5, 25, 32, 1, 1, 3, 2, 1, 2};
    private static final int[] HW_CB_QOS_POLICY_CLASS_CLASSIFIER_NAME = new int[]{ 1, 3, 6, 1, 4, 1, 2011, 5, 25, 32, 1, 1, 3, 3, 1, 3};

    private static final int[] HW_CB_QOS_POLICY_STAT_CLASSIFIER_MATCHED_BYTES = new int[]{ 1, 3, 6, 1, 4, 1, 2011, 5, 25, 32, 1, 1, 5, 6, 4, 1, 3};
    private static final int[] HW_CB_QOS_POLICY_STAT_CLASSIFIER_MATCHED_FWD_PKTBPS = new int[]{ 1, 3, 6, 1, 4, 1, 2011, 5, 25, 32, 1, 1, 5, 6, 4, 1, 6};
    private static final int[] HW_CB_QOS_POLICY_STAT_CLASSIFIER_MATCHED_DROP_PKTBPS = new int[]{ 1, 3, 6, 1, 4, 1, 2011, 5, 25, 32, 1, 1, 5, 6, 4, 1, 8};

    /**
     * Walked by getResourcesIndex. The last sub-identifier of the row whose value reads SRU_BOARD
     * becomes the entity index.
     */
    private static final int[] INDEX_WALK = new int[]{1, 3, 6, 1, 2, 1, 47, 1, 1, 1, 1, 2};
    private static final String SRU_BOARD = "SRU Board";

    /**
     * Cached entity index, kept per driver instance. A value of 0 means it has not been found, so
     * a failed or fruitless lookup is retried on the next call.
     */
    private int resourceIndex = 0;


    /**
     * The instance comes from the SRU Board lookup rather than from a fixed constant, so the first
     * call may trigger an SNMP walk.
     */
    @Override
    protected int processorInstance() {
        return getResourcesIndex();
    }

    @Override
    protected OID entityExtCpuUsage() {
        return HW_ENTITY_CPU_USAGE_OID;
    }

    @Override
    protected OID entityExtMemSize() {
        return HW_ENTITY_MEM_SIZE_OID;
    }

    @Override
    protected OID entityExtMemUsage() {
        return HW_ENTITY_MEM_USAGE_OID;
    }

    @Override
    protected int[] qosPolicyName() {
        return HW_CB_QOS_POLICY_NAME;
    }

    @Override
    protected int[] qosIfApplyPolicyName() {
        return HW_CB_QOS_IF_APPLY_POLICY_NAME;
    }

    @Override
    protected int[] qosPolicyClassClassifierName() {
        return HW_CB_QOS_POLICY_CLASS_CLASSIFIER_NAME;
    }

    @Override
    protected int[] qosClassMatchedBytes() {
        return HW_CB_QOS_POLICY_STAT_CLASSIFIER_MATCHED_BYTES;
    }

    @Override
    protected int[] qosClassFwdPktbps() {
        return HW_CB_QOS_POLICY_STAT_CLASSIFIER_MATCHED_FWD_PKTBPS;
    }

    @Override
    protected int[] qosClassDropPktbps() {
        return HW_CB_QOS_POLICY_STAT_CLASSIFIER_MATCHED_DROP_PKTBPS;
    }

    /**
     * Only a request that includes RAM yields a resource. Its size is read from the memory-size
     * column at the discovered index, and that index is stored as the sub-index. Any other type
     * list, a null reply or an error variable leaves the list empty. If the lookup found nothing,
     * index 0 is appended.
     */
    @Override
    protected List<DeviceResource> getStorageResources(DeviceResource.Type... storageDeviceResourceTypes)
            throws SnmpConnectorException{
        List<DeviceResource> storageResources = new ArrayList<DeviceResource>(1);
        int intResourceIndex = processorInstance();

        if (Arrays.asList(storageDeviceResourceTypes).contains(DeviceResource.Type.STORAGE_RAM)) {
            OID memSize = new OID(HW_ENTITY_MEM_SIZE).append(intResourceIndex);
            Variable memSizeVar = snmpConnector.get(memSize);
            if (memSizeVar != null && !memSizeVar.isException()) {
                storageResources.add(
                        new DeviceResource(
                                String.valueOf(intResourceIndex),
                                "Memory",
                                1,
                                memSizeVar.toLong(),
                                0,
                                DeviceResource.Type.STORAGE_RAM
                        )
                );
            }
        }

        return storageResources;
    }

    /**
     * The device reports memory usage as a percentage, so used bytes are derived from the size
     * stored at discovery. The method returns null for non-RAM resources or an unusable reply.
     * Exceptions are logged and also yield null.
     */
    @Override
    protected SqlInsertableRowDescriptor getStorageResourceStats(DeviceResource deviceResource,
                                                                 long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;

        if (DeviceResource.Type.STORAGE_RAM.equals(deviceResource.getResourceType())) {
            try {
                OID oid = new OID(HW_ENTITY_MEM_USAGE).append(deviceResource.getSubIndex());
                Variable memUsageVar = snmpConnector.get(oid);

                Map<String,Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);

                if (memUsageVar != null && !memUsageVar.isException()) {
                    // Multiplying before dividing keeps precision. For size 2048 at 37%, 2048 * 37
                    // = 75776, then / 100 = 757; dividing 37 by 100 first would give 0.
                    long memUsage = deviceResource.getSize() * memUsageVar.toInt() / 100L;

                    properties.put(ZzDeviceResourceStatsEntry.Prop.used.getColumnName(), memUsage);
                    descriptor = new SqlInsertableRowDescriptor(tableName, properties);
                }
            } catch (Exception e) {
                log.warn("error while getting memory stats for H3C device " + device.getIp(), e);
            }
        }

        return descriptor;
    }

    /**
     * Reads the CPU usage column at the resource's sub-index and stores the raw value as used. A
     * null or error variable, or any exception, yields null.
     */
    @Override
    protected SqlInsertableRowDescriptor getProcessorStats(DeviceResource processorResource,
                                                           long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        try {
            OID oid = new OID(HW_ENTITY_CPU_USAGE).append(processorResource.getSubIndex());
            Variable cpuUsageVar = snmpConnector.get(oid);

            Map<String, Object> properties = new HashMap<>(MapUtil.getSize(4));
            properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
            properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), processorResource.getId());
            properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);

            if (cpuUsageVar != null && !cpuUsageVar.isException()) {
                properties.put(ZzDeviceResourceStatsEntry.Prop.used.getColumnName(), cpuUsageVar.toLong());
                descriptor = new SqlInsertableRowDescriptor(tableName, properties);
            }

        } catch (Exception e) {
            log.warn("error while getting memory stats for H3C device " + device.getIp(), e);
        }
        return descriptor;
    }

    /**
     * Returns the cached index when it is set. Otherwise it walks INDEX_WALK and takes the last
     * sub-identifier of the first entry, in the map's iteration order, whose value equals
     * SRU_BOARD. It returns 0 when no entry matches or the walk throws, and the cache stays unset.
     */
    private int getResourcesIndex() {
        if (resourceIndex != 0) {
            return resourceIndex;
        }

        try {
            Map<OID, Variable> indexes = snmpConnector.walk(new OID(INDEX_WALK));

            for (OID oid : indexes.keySet()) {
                Variable variable = indexes.get(oid);
                // The comparison is exact and case-sensitive on the variable's string form.
                if (variable.toString().equals(SRU_BOARD)){
                    resourceIndex = oid.last();
                    break;
                }
            }
            return resourceIndex;

        } catch (SnmpConnectorException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Builds the index suffix as ifIndex.0.direction.length.'name'. The OID string parser turns
     * the quoted name into one sub-identifier per byte. For ifIndex 5, the first direction
     * constant (ordinal 0, so 1) and the name "voice", the text is 5.0.1.5.'voice'.
     */
    private OID getQosPolicyStatClassifierIndex(QosClass qosClass) {
        StringBuilder builder = new StringBuilder();
        int ifIndex = qosClass.getIfIndex();
        int direction = qosClass.getDirection().ordinal() + 1;
        String qosClassName = qosClass.getName();
        OctetString octectString = new OctetString(qosClassName);
        // The length is the byte count of the OctetString and is written just before the name.
        int nameSize = octectString.length();

        builder.append(ifIndex);
        builder.append(".");
        builder.append(0);
        builder.append(".");
        builder.append(direction);
        builder.append(".");
        builder.append(nameSize);
        builder.append(".");
        builder.append("'");
        builder.append(octectString.toString());
        builder.append("'");

        return new OID(builder.toString());
    }

    /**
     * Fetches the matched-bytes, forwarded and dropped counters for one QoS class in a single get,
     * then passes each to checkNAddUnsigned64 under its column. A descriptor holding the device,
     * interface, class and time keys is returned even if some counters are missing.
     */
    @Override
    public SqlInsertableRowDescriptor getStats(QosClass qosClass, long time, String tableName)
            throws SnmpConnectorException {
        SqlInsertableRowDescriptor descriptor = null;

        OID statsIndexOID = getQosPolicyStatClassifierIndex(qosClass);

        OID matchedBytesOid = new OID(qosClassMatchedBytes());
        // append extends matchedBytesOid in place, which is why its return value is not assigned.
        matchedBytesOid.append(statsIndexOID);

        OID fwBpsOid = new OID(qosClassFwdPktbps());
        fwBpsOid.append(statsIndexOID);

        OID dropBpsOid = new OID(qosClassDropPktbps());
        dropBpsOid.append(statsIndexOID);

        List<OID> oids = Arrays.asList(matchedBytesOid, fwBpsOid, dropBpsOid);
        Map<OID, Variable> values = snmpConnector.get(oids);

        Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(7));
        properties.put(ZzQosClassStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
        properties.put(ZzQosClassStatsEntry.Prop.interfaceId.getColumnName(), qosClass.getIface().getId());
        properties.put(ZzQosClassStatsEntry.Prop.qosClassId.getColumnName(), qosClass.getId());
        properties.put(ZzQosClassStatsEntry.Prop.time.getColumnName(), time);

        // Matched bytes go to inboundOctets, forwarded to outboundOctets and dropped to
        // droppedOctets.
        checkNAddUnsigned64(values.get(matchedBytesOid),
                properties,
                ZzQosClassStatsEntry.Prop.inboundOctets.getColumnName());

        checkNAddUnsigned64(values.get(fwBpsOid),
                properties,
                ZzQosClassStatsEntry.Prop.outboundOctets.getColumnName());

        checkNAddUnsigned64(values.get(dropBpsOid),
                properties,
                ZzQosClassStatsEntry.Prop.droppedOctets.getColumnName());

        descriptor = new SqlInsertableRowDescriptor(tableName, properties);

        return descriptor;
    }

    /**
     * Manual run: binds one device, lists its resources and requests processor stats for each with
     * time 0 and no table name, discarding the results. unbind runs in finally even after an
     * error.
     */
    public static void main(String[] args) {
        Device dev = new Device("203.0.113.10");
        dev.setSnmpPublicCommunity("<SNMP_COMMUNITY>");
        HuaweiRoutersDriver driver = new HuaweiRoutersDriver();
        try {
            SnmpConnector snmp = new Snmp2Connector();
            driver.setSnmpConnector(snmp);
            driver.bind(dev);

            List<DeviceResource> resources = driver.getDeviceResources();
            for (DeviceResource resource : resources) {
                System.out.println("Resource: " + resource.getName());
                System.out.println("index: " + resource.getSubIndex());
                driver.getProcessorStats(resource, 0, null);
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally{
            driver.unbind();
        }


    }
}
