/*
 * Adapts the generic SNMP driver to one vendor's private MIB. Discovery methods walk table columns
 * to build DeviceResource, IpSla and QosClass objects. The stats methods then send targeted GETs
 * whose OIDs end with the indexes those objects carry, and turn the replies into
 * SqlInsertableRowDescriptor rows keyed by stats column names. QoS classes come from two parallel
 * tables, a per-interface one and a Frame Relay circuit one, which are later told apart by a
 * positive secondary index. retrieveChanges adds IP SLA alert flags to the generic change
 * detection, keeping per-SLA state between polls in the device's DeviceSnmpRetriever properties.
 * All SNMP traffic goes through the inherited snmpConnector, which main sets before binding a
 * device.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.Ip;
import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.Pair;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.model.stats.ZzIpSlaStatsEntry;
import com.melraro.nms.model.stats.ZzQosClassStatsEntry;
import com.melraro.nms.server.agent.SnmpAgent;
import com.melraro.nms.server.agent.snmp.DeviceSnmpRetriever;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

/**
 * TeldatDriver.java<br>
 * Specific management and monitoring operations for TELDAT devices.
 */
public class TeldatDriver extends GenericDriver {

    private static final Logger log = LoggerFactory.getLogger(TeldatDriver.class);

    // Device Resources
    private static final int[] TOTAL_MEMORY = {1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 1, 1, 26, 0};
    /**
     * Scalar read once in getDeviceResources; its value becomes the memory resource size that
     * getStorageResourceStats later subtracts the free memory from.
     */
    private static final OID TOTAL_MEMORY_OID = new OID(TOTAL_MEMORY);
    private static final int[] FREE_MEMORY = {1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 1, 1, 30, 0};
    private static final OID FREE_MEMORY_OID = new OID(FREE_MEMORY);

    /**
     * Scalar read on each processor poll and stored as the used value of the processor row.
     */
    private static final int[] PROCESSOR_LOAD = {1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 1, 2, 1, 1, 3, 0};
    private static final OID PROCESSOR_LOAD_OID = new OID(PROCESSOR_LOAD);

    // QoS Commons
    public static final String FRAME_RELAY_CIRCUIT_PROPERTY = "FrameRelayCircuit";
    /**
     * Column prefixes of the per-interface QoS table, whose rows are indexed by
     * ifIndex.classIndex. The Frame Relay variants below are indexed by
     * ifIndex.circuitIndex.classIndex, so index positions counted from the OID end differ by one
     * between the two tables.
     */
    private static final int[] BRS_DEV_COUNT_CLASS = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 1, 1, 1, 4};
    private static final int[] BRS_DEV_COUNT_IN_BYT = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 1, 1, 1, 10};
    private static final int[] BRS_DEV_COUNT_TX_BYT = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 1, 1, 1, 6};
    private static final int[] BRS_DEV_COUNT_DISC_BYT = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 1, 1, 1, 7};
    private static final int[] BRS_FR_CIR_COUNT_CLASS = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 1, 3, 1, 5};
    private static final int[] BRS_FR_CIR_COUNT_IN_BYT = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 1, 3, 1, 11};
    private static final int[] BRS_FR_CIR_COUNT_TX_BYT = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 1, 3, 1, 7};
    private static final int[] BRS_FR_CIR_COUNT_DISC_BYT = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 1, 3, 1, 8};
    /**
     * Name of the per-table summary row, which is skipped when classes are built.
     */
    private static final String BRS_TOTAL_CLASS_NAME = "TOTAL";

    // IP SLAs
    private static final int[] NSM_CTRL_ADMIN_OWNER = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 6, 1, 2, 1, 1, 2};
    /**
     * IP SLA columns; each row OID ends with the SLA admin index, which getIpSlas stores as the
     * IpSla sub-index and the stats methods append back.
     */
    private static final int[] NSM_CTRL_ADMIN_FREQUENCY = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 6, 1, 2, 1, 1, 6};
    private static final int[] NSM_SCHEDULE_ADMIN_RTT_LIFE = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 6, 1, 2, 5, 1, 1};
    private static final int[] NSM__CTRL_ADMIN_RTT_TYPE = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 6, 1, 2, 1, 1, 4};
    private static final int[] NSM__ECHO_ADMIN_TARGET_ADDRESS = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 6, 1, 2, 2, 1, 2};
    private static final int[] NSM__LATEST_RTT_OPER_COMPLETATION_TIME = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 6, 1, 2, 10, 1, 1};
    private static final int[] NSM__LATEST_JITTER_OPER_PACKET_LOSS_SD = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 6, 1, 5, 2, 1, 26};
    private static final int[] NSM__LATEST_JITTER_OPER_PACKET_LOSS_DS = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 6, 1, 5, 2, 1, 27};
    private static final int[] NSM__LATEST_HTTP_OPER_DNS_RTT = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 6, 1, 5, 1, 1, 2};
    private static final int[] NSM__LATEST_HTTP_OPER_TCP_CONNECT_RTT = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 6, 1, 5, 1, 1, 3};
    private static final int[] NSM__LATEST_HTTP_OPER_TRANSACTION_RTT = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 6, 1, 5, 1, 1, 4};
    private static final int[] NSM__LATEST_RTT_OPER_SENSE = new int[]{1, 3, 6, 1, 4, 1, 2007, 4, 1, 2, 4, 6, 1, 2, 10, 1, 2};
    /**
     * Sense values that count as not failed; any other sense value read in retrieveChanges counts
     * as a failure.
     */
    private static final int RTT_MON_LATEST_RTT_OPER_SENSE_OTHER = 0;
    private static final int RTT_MON_LATEST_RTT_OPER_SENSE_OK = 1;
    // Indexes to identify which information from IP SLA have been retrieved
    private static final int RTT_MON_LATEST_RTT_OPER_TIME_INDEX = 1;
    /**
     * These match the next-to-last element of the completion-time and sense column OIDs, so once
     * the admin index is appended they tell which of the two values a reply carries.
     */
    private static final int RTT_MON_LATEST_RTT_OPER_SENSE_INDEX = 2;
    /**
     * Number of consecutive failing sense polls needed before a failed alert is raised.
     */
    private static final int RTT_MON_LATEST_RTT_OPER_SENSE_THRESHOLD = 2;

    // Keys used to store device information needed to generate alerts
    private static final String RTT_MON_LATEST_RTT_OPER_TIME_KEY = "rmlrotk|";
    /**
     * Prefixes joined with an IpSla id to form per-SLA keys in the retriever's property store, so
     * state survives from one retrieveChanges call to the next.
     */
    private static final String RTT_MON_LATEST_RTT_OPER_SENSE_KEY = "rmlrosk|";

    /**
     * Retrieves device CPU and memory common information, {@link DeviceResource}, for all devices and storage resource
     * for performance gathering
     *
     * @return the CPU and memory common information
     * @throws SnmpConnectorException
     *          if retrieving information from device fails
     */
    @Override
    public List<DeviceResource> getDeviceResources() throws SnmpConnectorException {
        // Exactly two resources are built: processor and RAM.
        List<DeviceResource> deviceResources = new ArrayList<DeviceResource>(2);
        // The processor resource is built without a size; only its type is used to pick
        // getProcessorStats.
        deviceResources.add(new DeviceResource("0", "Processor", 0, DeviceResource.Type.DEVICE_PROCESSOR));
        //memory
        Variable totalMemory = snmpConnector.get(TOTAL_MEMORY_OID);
        // The total memory read here is passed as the resource size. getStorageResourceStats later
        // derives used memory from it, so a device whose total changes keeps the discovery value
        // until resources are rebuilt.
        deviceResources.add(new DeviceResource("0", "Memory", 1, totalMemory.toLong(), 0, DeviceResource.Type.STORAGE_RAM));
        return deviceResources;
    }

    /**
     * Retrieves IP SLA configuration that are currently active in device and creates a list for each entry
     *
     * @return list with every IP SLA configured in device
     * @throws SnmpConnectorException
     *          if retrieving information from device fails
     */
    @Override
    public List<IpSla> getIpSlas() throws SnmpConnectorException {
        List<IpSla> ipSlas = null;
        try {
            // The owner column defines which SLAs exist. Each later column is matched to these
            // entries through the admin index taken from the last OID element.
            Map<OID, Variable> tags = snmpConnector.walk(new OID(NSM_CTRL_ADMIN_OWNER));
            ipSlas = new ArrayList<IpSla>(tags.size());
            // Map by admin index lets each later column walk fill the matching IpSla without
            // searching the list.
            Map<Integer, IpSla> ipSlaMap = new HashMap<Integer, IpSla>(MapUtil.getSize(tags.size()));
            for (OID oid: tags.keySet()) {
                int adminIndex = oid.last();
                IpSla ipSla = new IpSla(String.valueOf(adminIndex));
                ipSla.setName(tags.get(oid).toString());
                ipSlas.add(ipSla);
                ipSlaMap.put(adminIndex, ipSla);
            }

            Map<OID, Variable> type = snmpConnector.walk(new OID(NSM__CTRL_ADMIN_RTT_TYPE));
            for (OID oid: type.keySet()) {
                // The numeric type read from the device is used directly as the IpSla.Type
                // ordinal, so the constant order in that enum must follow the device's numbering.
                // A value past the end throws, and the exception is caught below.
                ipSlaMap.get(oid.last()).setType(IpSla.Type.values()[type.get(oid).toInt()]);
            }

            Map<OID, Variable> frequencies = snmpConnector.walk(new OID(NSM_CTRL_ADMIN_FREQUENCY));
            for (OID oid: frequencies.keySet()) {
                ipSlaMap.get(oid.last()).setFrequency(frequencies.get(oid).toInt());
            }
            
            Map<OID, Variable> lifes = snmpConnector.walk(new OID(NSM_SCHEDULE_ADMIN_RTT_LIFE));
            for (OID oid: lifes.keySet()) {
                ipSlaMap.get(oid.last()).setLife(lifes.get(oid).toInt());
            }

            Map<OID, Variable> target = snmpConnector.walk(new OID(NSM__ECHO_ADMIN_TARGET_ADDRESS));
            for (OID oid: target.keySet()) {
                // The target address arrives as a hex string and is converted to dotted decimal
                // form before storing.
                ipSlaMap.get(oid.last()).setTargetAddress(Ip.fromHexToDecimal(target.get(oid).toString()));
            }

        } catch (Exception e) {
            // Any failure is only logged. The return value is then null if the owner walk failed,
            // or the list built so far, with some fields unset, if a later column walk failed.
            log.error("error while retrieving " + getDevice().getIp() + " IP SLAs", e);
        }
        // An index that appears in a later column but not in the owner column makes the map lookup
        // return null. The resulting exception is caught above, so the list is returned as built
        // up to that point.
        return ipSlas;
    }

    /**
     * Retrieves QoS configuration used to limit network interface traffic
     *
     * @param ifIndexes list with all device interface indexes
     * @return list of {@link QosClass} with all QoS configuration
     * @throws SnmpConnectorException
     *          if retrieving information from device fails
     */
    @Override
    public List<QosClass> getQosClasses(List<Integer> ifIndexes) throws SnmpConnectorException {
        // For each interface, classes from both tables are collected; most interfaces yield
        // entries from only one of them.
        List<QosClass> qosClasses = new ArrayList<QosClass>();
        for (Integer ifIndex: ifIndexes) {
            qosClasses.addAll(getQosClasses(ifIndex, false));
            qosClasses.addAll(getQosClasses(ifIndex, true));
        }
        return qosClasses;
    }

    /**
     * Retrieves all interface indexes which have QoS configured
     *
     * @return the set with all interface indexes
     * @throws SnmpConnectorException
     *          if retrieving information from device fails
     */
    @Override
    public Set<Integer> getIfIndexesWithQos() throws SnmpConnectorException {
        // Union of both tables, so an interface with both kinds of QoS appears once.
        Set<Integer> ifIndexesWithQos = new HashSet<Integer>();
        ifIndexesWithQos.addAll(getIfIndexesWithQos(false));
        ifIndexesWithQos.addAll(getIfIndexesWithQos(true));
        return ifIndexesWithQos;
    }

    /**
     * Retrieves QoS classes which belong to the interface index
     *
     * @param ifIndex            the interface index for QoS
     * @param frCircuitClasses   true to retrieve Frame Relay Circuit QoS classes
     * @return list of {@link QosClass} which belong to the interface
     * @throws SnmpConnectorException
     *          if retrieving information from device fails
     */
    protected List<QosClass> getQosClasses(int ifIndex, boolean frCircuitClasses) throws SnmpConnectorException {
        List<QosClass> qosClasses = Collections.emptyList();
        // Walking from base column plus ifIndex limits the result to rows of that one interface.
        Map<OID, Variable> walk = snmpConnector.walk(new OID(frCircuitClasses ? BRS_FR_CIR_COUNT_CLASS : BRS_DEV_COUNT_CLASS, new int[]{ifIndex}));
        if (!walk.isEmpty()) {
            // Capacity leaves room for every row but one, the TOTAL summary row that is skipped
            // below.
            qosClasses = new ArrayList<QosClass>(walk.size() - 1);
            for (OID oid : walk.keySet()) {
                String name = walk.get(oid).toString();
                if (!BRS_TOTAL_CLASS_NAME.equals(name)) {
                    // The class index is always the last OID element in both tables. For example,
                    // reply OID base.5.3 gives class 3, and base.5.16.3 gives class 3 on circuit
                    // 16.
                    int classIndex = oid.get(oid.size() - 1);
                    QosClass qosClass = new QosClass(ifIndex);
                    qosClass.setPrimaryIndex(classIndex);
                    qosClass.setName(name);
                    // Every class from these tables is recorded as outbound.
                    qosClass.setDirection(QosClass.Direction.OUT);
                    qosClasses.add(qosClass);
                    if (frCircuitClasses) {
                        // Only Frame Relay rows carry a circuit index, one element before the
                        // class index. It is stored both as secondary index, which getStats uses
                        // to choose the table, and as a named property.
                        int frCircuitIndex = oid.get(oid.size() - 2);
                        qosClass.setSecondaryIndex(frCircuitIndex);
                        qosClass.addProperties(Collections.singletonList(new Property(FRAME_RELAY_CIRCUIT_PROPERTY, String.valueOf(frCircuitIndex))));
                    }
                }
            }
        }
        return qosClasses;
    }

    /**
     * Retrieves interface indexes which have QoS configured
     *
     * @param frCircuitClasses   true to retrieve Frame Relay Circuit QoS classes
     * @return the set with all interface indexes
     * @throws SnmpConnectorException
     *          if retrieving information from device fails
     */
    protected Set<Integer> getIfIndexesWithQos(boolean frCircuitClasses) throws SnmpConnectorException {
        Set<Integer> ifIndexes = new HashSet<Integer>();
        // Walks the whole column with no interface prefix, so every row of the table is visited.
        Map<OID, Variable> walk = snmpConnector.walk(new OID(frCircuitClasses ? BRS_FR_CIR_COUNT_CLASS : BRS_DEV_COUNT_CLASS));
        for (OID oid : walk.keySet()) {
            // The ifIndex sits two elements from the end in the per-interface table and three in
            // the Frame Relay one. For example, base.5.3 and base.5.16.3 both give interface 5.
            ifIndexes.add(oid.get(oid.size() - (frCircuitClasses ? 3 : 2)));
        }
        return ifIndexes;
    }

    /**
     * Retrieves processor statistics value
     */
    @Override
    protected SqlInsertableRowDescriptor getProcessorStats(DeviceResource deviceResource, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        // Only the processor resource is handled here; any other type returns null.
        if (DeviceResource.Type.DEVICE_PROCESSOR.equals(deviceResource.getResourceType())) {
            try {
                Variable processorLoad = snmpConnector.get(PROCESSOR_LOAD_OID);

                Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
                // The load reply is checked and added by the inherited helper rather than written
                // directly.
                checkNAddLong(processorLoad, properties, ZzDeviceResourceStatsEntry.Prop.used.getColumnName());

                descriptor = new SqlInsertableRowDescriptor(tableName, properties);
            } catch (Exception e) {
                // Failures are logged, and null is returned so no row is written for this poll.
                log.warn("error while getting device {} processor stats {}", getDevice().getIp(), e);
            }
        }
        return descriptor;
    }

    /**
     * Retrieves free memory stats value
     */
    @Override
    protected SqlInsertableRowDescriptor getStorageResourceStats(DeviceResource deviceResource, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        if (DeviceResource.Type.STORAGE_RAM.equals(deviceResource.getResourceType())) {
            try {
                Variable freeMemory = snmpConnector.get(FREE_MEMORY_OID);
                // A missing or exception-valued reply yields no row, since used memory cannot be
                // derived from it.
                if (freeMemory != null && !freeMemory.isException()) {
                    Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
                    properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
                    properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
                    properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
                    // For example, a resource size of 1000 with 250 free gives 750 used. The unit
                    // is whatever the device reports for both scalars.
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

    /**
     * Retrieves QoS class statistics value
     */
    @Override
    public SqlInsertableRowDescriptor getStats(QosClass qosClass, long time, String tableName) throws SnmpConnectorException {
        SqlInsertableRowDescriptor descriptor = null;
        int ifIndex = qosClass.getIfIndex();
        int classIndex = qosClass.getPrimaryIndex();
        int frCircuitIndex = qosClass.getSecondaryIndex();
        // Only a positive secondary index selects the Frame Relay table. Classes from the
        // per-interface table never get a secondary index set in getQosClasses.
        boolean frCircuitClass = frCircuitIndex > 0;
        // Index order must match the table layout: interface, then circuit, then class.
        int[] oidSubIndex = frCircuitClass ? new int[]{ifIndex, frCircuitIndex, classIndex} : new int[]{ifIndex, classIndex};

        OID inBytesOid = new OID(frCircuitClass ? BRS_FR_CIR_COUNT_IN_BYT : BRS_DEV_COUNT_IN_BYT, oidSubIndex);
        OID txBytesOid = new OID(frCircuitClass ? BRS_FR_CIR_COUNT_TX_BYT : BRS_DEV_COUNT_TX_BYT, oidSubIndex);
        OID discardedBytesOid = new OID(frCircuitClass ? BRS_FR_CIR_COUNT_DISC_BYT : BRS_DEV_COUNT_DISC_BYT, oidSubIndex);

        // The three counters are fetched in one request, and each reply is looked up by its own
        // OID.
        List<OID> oids = Arrays.asList(inBytesOid, txBytesOid, discardedBytesOid);
        Map<OID, Variable> values = snmpConnector.get(oids);
        Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(7));
        properties.put(ZzQosClassStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
        properties.put(ZzQosClassStatsEntry.Prop.interfaceId.getColumnName(), qosClass.getIface().getId());
        properties.put(ZzQosClassStatsEntry.Prop.qosClassId.getColumnName(), qosClass.getId());
        properties.put(ZzQosClassStatsEntry.Prop.time.getColumnName(), time);
        // The inbound counter is added first because its error code decides whether the row is
        // kept.
        int errorCode = checkNAddUnsigned64(values.get(inBytesOid), properties, ZzQosClassStatsEntry.Prop.inboundOctets.getColumnName());
        // A noSuchInstance code for the inbound counter means the class no longer exists
        // on the device, so null is returned and no row is written.
        if (errorCode == SMIConstants.EXCEPTION_NO_SUCH_INSTANCE) {
            // inbound bytes instance does not exist (noSuchInstance), so it's useless to proceed
        } else {
            // These two are added only when the inbound instance exists; their own errors are left
            // to the helper.
            checkNAddUnsigned64(values.get(txBytesOid), properties, ZzQosClassStatsEntry.Prop.outboundOctets.getColumnName());
            checkNAddUnsigned64(values.get(discardedBytesOid), properties, ZzQosClassStatsEntry.Prop.droppedOctets.getColumnName());

            descriptor = new SqlInsertableRowDescriptor(tableName, properties);
        }
        return descriptor;
    }

    /**
     * Retrieves IP SLA statistics value
     *
     * @see GenericDriver#getStats(IpSla, long, String)
     */
    @Override
    public SqlInsertableRowDescriptor getStats(IpSla ipSla, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        try {
            IpSla.Type type = ipSla.getType();
            // Jitter and HTTP SLAs have extra result columns. Every other type, including a null
            // type, falls to the generic latency-only row.
            if (type == IpSla.Type.jitter) {
                descriptor = getIpSlaJitterStats(ipSla, time, tableName);
            } else if (type == IpSla.Type.http) {
                descriptor = getIpSlaHttpStats(ipSla, time, tableName);
            } else {
                descriptor = getIpSlaStats(ipSla, time, tableName);
            }
        } catch (IllegalArgumentException e) {
            log.error("error while getting device " + device.getIp() + " IP SLA " + ipSla.getSubIndex() +
                    " stats, unkown type " + ipSla.getType(), e);
        }
        return descriptor;
    }

    /**
     * Retrieves generic IP SLA statistics value
     * 
     * @see #getStats(IpSla, long, String)
     */
    protected SqlInsertableRowDescriptor getIpSlaStats(IpSla ipSla, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        try {
            // The stored sub-index is the admin index from discovery and is appended to the column
            // OID.
            int adminIndex = Integer.parseInt(ipSla.getSubIndex());
            int[] oidSubIndex = new int[]{adminIndex};
            Variable completionTimeVar = snmpConnector.get(new OID(NSM__LATEST_RTT_OPER_COMPLETATION_TIME, oidSubIndex));
    
            Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
            properties.put(ZzIpSlaStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
            properties.put(ZzIpSlaStatsEntry.Prop.ipSlaId.getColumnName(), ipSla.getId());
            properties.put(ZzIpSlaStatsEntry.Prop.time.getColumnName(), time);
            // Latency is the completion time of the latest operation, added through the inherited
            // int helper.
            checkNAddInt(completionTimeVar, properties, ZzIpSlaStatsEntry.Prop.latency.getColumnName());

            descriptor = new SqlInsertableRowDescriptor(tableName, properties);
        } catch (Exception e) {
            log.warn("error while getting device " + device.getIp() + " IP SLA " + ipSla.getSubIndex() + " stats", e);
        }
        return descriptor;
    }

    /**
     * Retrieves IP SLA jitter statistics value
     *
     * @see #getStats(IpSla, long, String)
     */
    protected SqlInsertableRowDescriptor getIpSlaJitterStats(IpSla ipSla, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        int adminIndex = Integer.parseInt(ipSla.getSubIndex());
        int[] oidSubIndex = new int[]{adminIndex};
        // All OIDs end with the same admin index, so one request covers every column for this SLA.
        OID completionTimeOid = new OID(NSM__LATEST_RTT_OPER_COMPLETATION_TIME, oidSubIndex);
        OID packetLossSdOid = new OID(NSM__LATEST_JITTER_OPER_PACKET_LOSS_SD, oidSubIndex);
        OID packetLossDsOid = new OID(NSM__LATEST_JITTER_OPER_PACKET_LOSS_DS, oidSubIndex);

        try {
            Map<OID, Variable> values = snmpConnector.get(Arrays.asList(completionTimeOid, packetLossSdOid, packetLossDsOid));

            Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(8));
            properties.put(ZzIpSlaStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
            properties.put(ZzIpSlaStatsEntry.Prop.ipSlaId.getColumnName(), ipSla.getId());
            properties.put(ZzIpSlaStatsEntry.Prop.time.getColumnName(), time);
            checkNAddInt(values.get(completionTimeOid), properties, ZzIpSlaStatsEntry.Prop.latency.getColumnName());
            // Source-to-destination and destination-to-source packet loss go to the c and d
            // columns of the shared stats table.
            checkNAddInt(values.get(packetLossSdOid), properties, ZzIpSlaStatsEntry.Prop.c.getColumnName());
            checkNAddInt(values.get(packetLossDsOid), properties, ZzIpSlaStatsEntry.Prop.d.getColumnName());

            descriptor = new SqlInsertableRowDescriptor(tableName, properties);
        } catch (Exception e) {
            log.warn("error while getting device " + device.getIp() + " IP SLA jitter " + ipSla.getSubIndex() + " stats", e);
        }
        return descriptor;
    }

    /**
     * Retrieves IP SLA http statistics value
     *
     * @see #getStats(IpSla, long, String)
     */
    protected SqlInsertableRowDescriptor getIpSlaHttpStats(IpSla ipSla, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        int adminIndex = Integer.parseInt(ipSla.getSubIndex());
        int[] oidSubIndex = new int[]{adminIndex};
        OID completionTimeOid = new OID(NSM__LATEST_RTT_OPER_COMPLETATION_TIME, oidSubIndex);
        OID dnsRttOid = new OID(NSM__LATEST_HTTP_OPER_DNS_RTT, oidSubIndex);
        OID tcpConnectRttOid = new OID(NSM__LATEST_HTTP_OPER_TCP_CONNECT_RTT, oidSubIndex);
        OID transactionRttOid = new OID(NSM__LATEST_HTTP_OPER_TRANSACTION_RTT, oidSubIndex);

        try {
            Map<OID, Variable> values = snmpConnector.get(Arrays.asList(completionTimeOid, dnsRttOid, tcpConnectRttOid, transactionRttOid));
            Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(8));
            properties.put(ZzIpSlaStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
            properties.put(ZzIpSlaStatsEntry.Prop.ipSlaId.getColumnName(), ipSla.getId());
            properties.put(ZzIpSlaStatsEntry.Prop.time.getColumnName(), time);
            checkNAddInt(values.get(completionTimeOid), properties, ZzIpSlaStatsEntry.Prop.latency.getColumnName());
            // The DNS, TCP connect and transaction times go to the a, b and c columns. The same
            // table columns hold different meanings depending on SLA type.
            checkNAddInt(values.get(dnsRttOid), properties, ZzIpSlaStatsEntry.Prop.a.getColumnName());
            checkNAddInt(values.get(tcpConnectRttOid), properties, ZzIpSlaStatsEntry.Prop.b.getColumnName());
            checkNAddInt(values.get(transactionRttOid), properties, ZzIpSlaStatsEntry.Prop.c.getColumnName());

            descriptor = new SqlInsertableRowDescriptor(tableName, properties);
        } catch (Exception e) {
            log.warn("error while getting device " + device.getIp() + " IP SLA HTTP " + ipSla.getSubIndex() + " stats", e);
        }
        return descriptor;
    }

    /**
     * Retrieves Common resources changes define in generic driver, and Ip SLA changes to monitor if them had failed
     *
     * @see GenericDriver#retrieveChanges()
     */
    @Override
    public Map<NmsEntity, Map<NmsProperty, Object>> retrieveChanges() throws SnmpConnectorException {
        // Generic changes are taken first; IP SLA changes are merged into the same map at the end.
        Map<NmsEntity, Map<NmsProperty, Object>> changes = super.retrieveChanges();

        Set<IpSla> ipSlas = device.getIpSlas();
        if (!ipSlas.isEmpty()) {
            int size = MapUtil.getSize(ipSlas.size());
            // Two OIDs per SLA, completion time and sense, all fetched in one request.
            List<OID> oids = new ArrayList<OID>(ipSlas.size() * 2);
            Map<Integer, IpSla> ipSlaMap = new HashMap<Integer, IpSla>(size);
            for (IpSla ipSla : ipSlas) {
                int adminIndex = Integer.parseInt(ipSla.getSubIndex());
                ipSlaMap.put(adminIndex, ipSla);
                int[] oidSubIndex = new int[]{adminIndex};
                oids.add(new OID(NSM__LATEST_RTT_OPER_COMPLETATION_TIME, oidSubIndex));
                oids.add(new OID(NSM__LATEST_RTT_OPER_SENSE, oidSubIndex));
            }

            Map<NmsEntity, Map<NmsProperty, Object>> ipSlaChanges = new HashMap<NmsEntity, Map<NmsProperty, Object>>();
            Map<OID, Variable> values = snmpConnector.get(oids);
            // The retriever holds the per-SLA properties that carry state between polls of this
            // device.
            DeviceSnmpRetriever snmpRetriever = SnmpAgent.getInstance().getDeviceSnmpRetriever(device.getId());
            for (OID oid : values.keySet()) {
                Integer adminIndex = oid.last();
                IpSla ipSla = ipSlaMap.get(adminIndex);
                Variable variable = values.get(oid);
                // The next-to-last element is the column number, 1 or 2, matching the OPER_TIME
                // and OPER_SENSE index constants.
                int operation = oid.get(oid.size() - 2);
                if (RTT_MON_LATEST_RTT_OPER_TIME_INDEX == operation) {
                    String key = RTT_MON_LATEST_RTT_OPER_TIME_KEY + ipSla.getId();

                    //value: <timestamp, operation time>
                    Pair<Long, Long> previousLastOperation = (Pair<Long, Long>) snmpRetriever.getProperty(key);
                    Long lastOperationTime = null;
                    // Starts as alert when an earlier value exists. If the reply is not TimeTicks,
                    // it stays so, treating an unreadable time as stalled.
                    boolean generateAlert = previousLastOperation != null;
                    if (variable instanceof TimeTicks) {
                        lastOperationTime = ((TimeTicks) variable).toMilliseconds();
                        // The stored pair, holding when a value was first seen and the value
                        // itself, is replaced only when the completion time changes. Its timestamp
                        // therefore marks how long the current value has stood.
                        if (previousLastOperation == null || !lastOperationTime.equals(previousLastOperation.getObjectB())) {
                            snmpRetriever.setProperty(key, Pair.of(System.currentTimeMillis(), lastOperationTime));
                        }
                    }
                    if ((lastOperationTime != null) && (previousLastOperation != null)) {
                        // A changed completion time means the SLA ran since the last poll, so no
                        // stopped alert.
                        if (!lastOperationTime.equals(previousLastOperation.getObjectB())) {
                            generateAlert = false;
                        } else {
                            long seconds = (System.currentTimeMillis() - previousLastOperation.getObjectA()) / 1000;
                            // Ten seconds of slack over the frequency. For example, with frequency
                            // 60, a time unchanged since it was first seen 75 seconds ago gives 75
                            // > 70, so an alert; at 65 seconds there is none.
                            generateAlert = (seconds > ipSla.getFrequency() + 10);
                        }
                    }
                    // Tunnel SLAs report a stall through the tunnel-down flag; others use the
                    // stopped flag. A change is recorded only when the value differs from the
                    // current flag.
                    if (ipSla.isTunnel()) {
                        if (generateAlert != ipSla.isTunnelDownAlertOpened()) {
                            MapUtil.checkKey(ipSlaChanges, ipSla, HashMap.class).put(IpSla.Prop.tunnelDownAlertOpened, generateAlert);
                        }
                    } else if (generateAlert != ipSla.isStoppedAlertOpened()) {
                        MapUtil.checkKey(ipSlaChanges, ipSla, HashMap.class).put(IpSla.Prop.stoppedAlertOpened, generateAlert);
                    }
                } else if (RTT_MON_LATEST_RTT_OPER_SENSE_INDEX == operation) {
                    int sense = variable.toInt();
                    boolean generateAlert = (sense != RTT_MON_LATEST_RTT_OPER_SENSE_OTHER) && (sense != RTT_MON_LATEST_RTT_OPER_SENSE_OK);
                    // An already open failed or tunnel-down alert skips the counting below, and
                    // the failure stays flagged at once.
                    boolean alertOpened = ipSla.isFailedAlertOpened() || ipSla.isTunnelDownAlertOpened();
                    String key = RTT_MON_LATEST_RTT_OPER_SENSE_KEY + ipSla.getId();
                    Integer failedCount = (Integer) snmpRetriever.getProperty(key);
                    if (generateAlert && !alertOpened) {
                        int failedCounter = failedCount != null ? failedCount : 1;
                        // The counter starts at 1 when absent and is compared before it is
                        // incremented. The first failing poll checks 1 >= 2, no alert, and stores
                        // 2; the second checks 2 >= 2, alert, and stores 3. So an alert needs two
                        // consecutive failing polls.
                        generateAlert = (failedCounter++ >= RTT_MON_LATEST_RTT_OPER_SENSE_THRESHOLD);
                        snmpRetriever.setProperty(key, failedCounter);
                    } else if (failedCount != null) {
                        // A passing sense, or an already open alert, clears the stored counter so
                        // the next failure starts counting from 1 again.
                        snmpRetriever.removeProperty(key);
                    }
                    if (ipSla.isTunnel()) {
                        // The tunnel-down flag may already have been set for this SLA by the
                        // completion-time reply, if that reply was handled earlier in this loop.
                        Map<NmsProperty, Object> properties = ipSlaChanges.get(ipSla);
                        boolean propertyModified = (properties != null) && properties.containsKey(IpSla.Prop.tunnelDownAlertOpened);
                        boolean tunnelDownAlertClosed = propertyModified && !(Boolean) properties.get(IpSla.Prop.tunnelDownAlertOpened);
                        boolean alertStatusChanged = generateAlert != ipSla.isTunnelDownAlertOpened();
                        if (propertyModified) {
                            // If the time check is closing the tunnel alert and the sense result
                            // agrees with the flag's current value, the whole pending change entry
                            // for this SLA is dropped. When the time check is opening it, the
                            // sense result does not override it.
                            if (tunnelDownAlertClosed && !alertStatusChanged) {
                                ipSlaChanges.remove(ipSla);
                            }
                        } else if (alertStatusChanged) {
                            MapUtil.checkKey(ipSlaChanges, ipSla, HashMap.class).put(IpSla.Prop.tunnelDownAlertOpened, generateAlert);
                        }
                    } else if (generateAlert != ipSla.isFailedAlertOpened()) {
                        // Non-tunnel SLAs keep sense failures in a separate failed flag,
                        // independent of the stopped flag.
                        MapUtil.checkKey(ipSlaChanges, ipSla, HashMap.class).put(IpSla.Prop.failedAlertOpened, generateAlert);
                    }
                }
            }

            // Map.putAll replaces any IpSla entry already present in the generic changes with this
            // one.
            changes.putAll(ipSlaChanges);
        }
        return changes;
    }

    /**
     * Standalone run: binds one device, prints the sub-index of each discovered IP SLA, and always
     * unbinds in the finally block.
     */
    public static void main(String[] args) {
        Device device = new Device("192.168.148.51");
        device.setSnmpPublicCommunity("COMMUNITY_PLACEHOLDER");
        TeldatDriver driver = new TeldatDriver();
        SnmpConnector snmp = new Snmp2Connector();
        driver.setSnmpConnector(snmp);
        // The connector must be set before bind, since every SNMP call goes through it.
        driver.bind(device);
        try {
            for (IpSla ipSla : driver.getIpSlas()) {
                System.out.println("  ipSla: " + ipSla.getSubIndex());
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.toString());
        } finally {
            driver.unbind();
        }
    }
}
