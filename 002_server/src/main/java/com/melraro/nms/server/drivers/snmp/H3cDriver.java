/*
 * Polls one family of SNMP devices by overriding GenericDriver hooks with the driver's own table
 * columns. Discovery methods walk tables to build QosClass, IpSla and DeviceResource objects, and
 * the stats methods later issue GETs keyed by the indexes those objects carry, turning replies
 * into SqlInsertableRowDescriptor rows of column name to value. retrieveChanges adds SLA
 * alert-flag changes to the superclass's changes by comparing each SLA's last good probe time with
 * its frequency. Column OIDs go through protected accessors that subclasses can override, and main
 * shows the call order: set a connector, bind a device, query, then unbind.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.StringUtil;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.model.stats.ZzIpSlaStatsEntry;
import com.melraro.nms.model.stats.ZzQosClassStatsEntry;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class H3cDriver extends GenericDriver {
    private static final Logger log = LoggerFactory.getLogger(H3cDriver.class);

    /**
     * Column prefixes without an instance suffix; the three entity-ext columns get the INSTANCE
     * arc appended below, while the other arrays are combined with per-row indexes at call time.
     */
    private static final int[] HH3C_ENTITY_EXT_CPU_USAGE =
            new int[] { 1, 3, 6, 1, 4, 1, 25506, 2, 6, 1, 1, 1, 1, 6 };

    private static final int[] HH3C_ENTITY_EXT_MEM_SIZE =
            new int[] { 1, 3, 6, 1, 4, 1, 25506, 2, 6, 1, 1, 1, 1, 10 };

    private static final int[] HH3C_ENTITY_EXT_MEM_USAGE =
            new int[] { 1, 3, 6, 1, 4, 1, 25506, 2, 6, 1, 1, 1, 1, 8 };

    /**
     * Instance arc appended to the CPU and memory column OIDs and also turned into the identifier
     * string of the processor and memory resources, via processorInstance().
     */
    private static final int INSTANCE = 3;

    /**
     * Precomputed full OIDs (prefix plus instance), read with a single GET each by the processor
     * and memory methods.
     */
    private static final OID HH3C_ENTITY_EXT_CPU_USAGE_OID = new OID(HH3C_ENTITY_EXT_CPU_USAGE, new int[] { INSTANCE });

    private static final OID HH3C_ENTITY_EXT_MEM_SIZE_OID = new OID(HH3C_ENTITY_EXT_MEM_SIZE, new int[] { INSTANCE });

    private static final OID HH3C_ENTITY_EXT_MEM_USAGE_OID = new OID(HH3C_ENTITY_EXT_MEM_USAGE, new int[] { INSTANCE });

    private static final int[] HH3C_CB_QOS_IF_APPLY_POLICY_NAME =
            new int[] { 1, 3, 6, 1, 4, 1, 25506, 2, 65, 2, 1, 4, 1, 1, 3 };

    private static final int[] HH3C_CB_QOS_POLICY_NAME =
            new int[] { 1, 3, 6, 1, 4, 1, 25506, 2, 65, 2, 1, 3, 2, 1, 2 };

    private static final int[] HH3C_CB_QOS_POLICY_CLASS_CLASSIFIER_NAME =
            new int[] { 1, 3, 6, 1, 4, 1, 25506, 2, 65, 2, 1, 3, 3, 1, 3 };

    private static final int[] HH3C_CB_QOS_CLASS_MATCHED_BYTES =
            new int[] { 1, 3, 6, 1, 4, 1, 25506, 2, 65, 2, 1, 5, 6, 2, 1, 2 };

    private static final int[] HH3C_CB_QOS_CLASS_FWD_PKTBPS =
            new int[] { 1, 3, 6, 1, 4, 1, 25506, 2, 65, 2, 1, 5, 6, 2, 1, 4 };

    private static final int[] HH3C_CB_QOS_CLASS_DROP_PKTBPS=
            new int[] { 1, 3, 6, 1, 4, 1, 25506, 2, 65, 2, 1, 5, 6, 2, 1, 6 };

    private static final int[] HH3C_NQA_CTL_LIFE_TIME =
            new int[] { 1, 3, 6, 1, 4, 1, 25506, 8, 3, 1, 10, 1, 5 };

    private static final int[] HH3C_NQA_JITTER_STATS_PACKET_LOSS_SD =
            new int[] { 1, 3, 6, 1, 4, 1, 25506, 8, 3, 1, 4, 1, 22 };

    private static final int[] HH3C_NQA_JITTER_STATS_PACKET_LOSS_DS =
            new int[] { 1, 3, 6, 1, 4, 1, 25506, 8, 3, 1, 4, 1, 23 };

    private static final int[] HH3C_NQA_JITTER_STATS_AVE_POSITIVES_SD =
            new int[] { 1, 3, 6, 1, 4, 1, 25506, 8, 3, 1, 4, 1, 24 };

    private static final int[] HH3C_NQA_JITTER_STATS_AVE_NEGATIVES_SD =
            new int[] { 1, 3, 6, 1, 4, 1, 25506, 8, 3, 1, 4, 1, 25 };

    private static final int[] HH3C_NQA_JITTER_STATS_AVE_POSITIVES_DS =
            new int[] { 1, 3, 6, 1, 4, 1, 25506, 8, 3, 1, 4, 1, 26 };

    private static final int[] HH3C_NQA_JITTER_STATS_AVE_NEGATIVES_DS =
            new int[] { 1, 3, 6, 1, 4, 1, 25506, 8, 3, 1, 4, 1, 27 };

    /**
     * Read-only lookup from a ping control type value (itself an OID) to an SLA type, used by
     * getIpSlaType only when the superclass mapping yields unknown.
     */
    private static final Map<OID, IpSla.Type> IP_SLA_TYPES;

    static {
        Map<OID, IpSla.Type> ipSlaTypes = new HashMap<OID, IpSla.Type>();
        ipSlaTypes.put(new OID(new int[] { 1, 3, 6, 1, 4, 1, 25506, 8, 3, 2, 1 }), IpSla.Type.udpEcho);
        ipSlaTypes.put(new OID(new int[] { 1, 3, 6, 1, 4, 1, 25506, 8, 3, 2, 2 }), IpSla.Type.tcpConnect);
        ipSlaTypes.put(new OID(new int[] { 1, 3, 6, 1, 4, 1, 25506, 8, 3, 2, 3 }), IpSla.Type.jitter);
        ipSlaTypes.put(new OID(new int[] { 1, 3, 6, 1, 4, 1, 25506, 8, 3, 2, 4 }), IpSla.Type.http);
        ipSlaTypes.put(new OID(new int[] { 1, 3, 6, 1, 4, 1, 25506, 8, 3, 2, 5 }), IpSla.Type.dlsw);
        ipSlaTypes.put(new OID(new int[] { 1, 3, 6, 1, 4, 1, 25506, 8, 3, 2, 6 }), IpSla.Type.dhcp);
        ipSlaTypes.put(new OID(new int[] { 1, 3, 6, 1, 4, 1, 25506, 8, 3, 2, 7 }), IpSla.Type.ftp);
        IP_SLA_TYPES = Collections.unmodifiableMap(ipSlaTypes);
    }

    /**
     * Created lazily on the first decoded timestamp and reused for every later one; each use
     * resets it with setTimeInMillis(0) so no field from the previous decode survives.
     */
    private Calendar calendar = null;

    @Override
    public Map<NmsEntity, Map<NmsProperty, Object>> retrieveChanges() throws SnmpConnectorException {
        // The superclass map is returned with SLA entries merged in, so it must be mutable; putAll
        // replaces any entry the superclass already made for the same IpSla.
        Map<NmsEntity, Map<NmsProperty, Object>> changes = super.retrieveChanges();
        Set<IpSla> ipSlas = device.getIpSlas();
        if (!ipSlas.isEmpty()) {
            // Only SLAs already attached to the device are checked; with none, no SNMP request is
            // made and the superclass changes are returned unchanged.
            int size = MapUtil.getSize(ipSlas.size());
            List<OID> oids = new ArrayList<OID>(size);
            Map<OID, IpSla> ipSlaMap = new HashMap<OID, IpSla>(size);
            for (IpSla ipSla : ipSlas) {
                // Each SLA's stored sub-index is turned back into raw arcs and appended to the
                // last-good-probe column; ipSlaMap lets each reply OID be matched back to its SLA.
                int[] oidSubIndex = IpSla.getRawSubIndex(ipSla.getSubIndex());
                OID oid = new OID(StandardOid.PING_RESULTS_LAST_GOOD_PROBE, oidSubIndex);
                ipSlaMap.put(oid, ipSla);
                oids.add(oid);
            }
            // Taken before the GET, so time spent waiting for the reply does not count toward the
            // staleness measured for each SLA.
            long now = System.currentTimeMillis();
            Map<NmsEntity, Map<NmsProperty, Object>> ipSlaChanges = new HashMap<NmsEntity, Map<NmsProperty, Object>>();
            Map<OID, Variable> values = snmpConnector.get(oids);
            for (OID oid : values.keySet()) {
                IpSla ipSla = ipSlaMap.get(oid);
                Variable variable = values.get(oid);
                // Anything other than a non-exception OctetString of at least eight bytes is
                // skipped, so the alert flags keep their previous values.
                if (variable instanceof OctetString && !variable.isException()
                        && ((OctetString) variable).length() >= 8) {
                    byte[] bytes = ((OctetString) variable).toByteArray();
                    // Decodes the first eight bytes as year (two bytes, high byte first), month,
                    // day, hour, minute, second and tenths of a second, in the calendar's default
                    // time zone; any further bytes are not read.
                    int year = (bytes[0] << 8) + (bytes[1] & 0xFF);
                    if (this.calendar == null) {
                        this.calendar = Calendar.getInstance();
                    }
                    this.calendar.setTimeInMillis(0L);
                    // Calendar months are zero-based, so the month byte is reduced by one.
                    this.calendar.set(year, bytes[2] - 1, bytes[3], bytes[4], bytes[5], bytes[6]);
                    // The eighth byte counts tenths of a second; a value of 5 gives 50
                    // milliseconds.
                    this.calendar.set(Calendar.MILLISECOND, bytes[7] * 10);
                    long lastGoodProbeMillis = this.calendar.getTimeInMillis();
                    // An SLA counts as stopped when its last good probe is older than its
                    // frequency plus ten seconds; with frequency 60 the limit is (60 + 10) * 1000
                    // = 70000 ms, so a probe 71 s old yields true and one 69 s old yields false.
                    boolean generateAlert = (now - lastGoodProbeMillis) > (ipSla.getFrequency() + 10L) * 1000L;
                    if (ipSla.isTunnel()) {
                        // A change is recorded only when the computed flag differs from the stored
                        // one, so steady states produce no entries. Tunnel SLAs update
                        // tunnelDownAlertOpened and others update stoppedAlertOpened.
                        if (generateAlert != ipSla.isTunnelDownAlertOpened()) {
                            MapUtil.checkKey(ipSlaChanges, ipSla, HashMap.class)
                                    .put(IpSla.Prop.tunnelDownAlertOpened, generateAlert);
                        }
                    } else if (generateAlert != ipSla.isStoppedAlertOpened()) {
                        // A single-entry map is enough because a non-tunnel SLA gets only this one
                        // property here.
                        ipSlaChanges.put(ipSla, Collections.<NmsProperty, Object>singletonMap(
                                IpSla.Prop.stoppedAlertOpened, generateAlert));
                    }
                }
            }
            changes.putAll(ipSlaChanges);
        }
        return changes;
    }

    @Override
    public List<QosClass> getQosClasses(List<Integer> ifIndexes) throws SnmpConnectorException {
        List<QosClass> qosClasses = new ArrayList<QosClass>();
        // Builds policy name to policy index from the last arc of each walked row; if two rows
        // share a name, the one iterated later wins.
        Map<OID, Variable> policyNameWalk = snmpConnector.walk(new OID(qosPolicyName()));
        Map<String, Integer> policiesIndex = new HashMap<String, Integer>(MapUtil.getSize(policyNameWalk.size()));
        for (OID policyNameOid : policyNameWalk.keySet()) {
            policiesIndex.put(
                    toString(policyNameWalk.get(policyNameOid)),
                    policyNameOid.get(policyNameOid.size() - 1)
            );
        }

        for (int ifIndex : ifIndexes) {
            // Walks the applied-policy column under one interface index; the last arc of each row
            // is the direction, and the value is the policy name, which is resolved through
            // policiesIndex.
            Map<OID, Variable> appliedPolicyNameWalk = snmpConnector.walk(new OID(qosIfApplyPolicyName(), new int[] { ifIndex }));
            for (OID appliedPolicyNameOid : appliedPolicyNameWalk.keySet()) {
                int direction = appliedPolicyNameOid.get(appliedPolicyNameOid.size() - 1);
                String policy = toString(appliedPolicyNameWalk.get(appliedPolicyNameOid));
                Integer policyIndex = policiesIndex.get(policy);
                // Applied policy names that do not appear in the policy table are skipped, so they
                // yield no classes.
                if (policyIndex != null) {
                    int[] subIndex = { policyIndex };
                    // Walks the classifier-name column under the policy index; the last arc of
                    // each row is the class index within that policy, later used with the policy
                    // index to read that class's stats.
                    Map<OID, Variable> classifierNameWalk = snmpConnector.walk(
                            Arrays.asList(new OID(qosPolicyClassClassifierName(), subIndex)));
                    for (OID classifierNameOid : classifierNameWalk.keySet()) {
                        int policyClassIndex = classifierNameOid.get(classifierNameOid.size() - 1);
                        QosClass qosClass = new QosClass(ifIndex);
                        qosClass.setPrimaryIndex(policyClassIndex);
                        qosClass.setPolicyIndex(policyIndex);
                        qosClass.setName(toString(classifierNameWalk.get(classifierNameOid)));
                        qosClass.setPolicy(policy);
                        // Direction 1 maps to IN and every other value to OUT; a row ending in
                        // .12.2 for interface 12 becomes an OUT class.
                        qosClass.setDirection(direction == 1 ? QosClass.Direction.IN : QosClass.Direction.OUT);
                        qosClasses.add(qosClass);
                    }
                }
            }
        }
        return qosClasses;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IpSla> getIpSlas() throws SnmpConnectorException {
        List<IpSla> ipSlas = new ArrayList<IpSla>();
        try {
            // The type walk alone decides which SLAs exist; the later frequency, life and address
            // walks only fill in SLAs whose sub-index was found here and ignore other rows.
            Map<OID, Variable> types = snmpConnector.walk(new OID(StandardOid.PING_CTL_TYPE));
            Map<String, IpSla> ipSlaMap = new HashMap<String, IpSla>(MapUtil.getSize(types.size()));
            for (OID oid : types.keySet()) {
                int[] rawOid = oid.getValue();
                String subIndex = IpSla.getSubIndex(rawOid, StandardOid.PING_CTL_TYPE.length);
                IpSla ipSla = new IpSla(subIndex);
                // The name is built by StringUtil.toAscii from the OID arcs past the ping control
                // type prefix, joined with '.'.
                ipSla.setName(StringUtil.toAscii(rawOid, StandardOid.PING_CTL_TYPE.length, '.'));
                // The type column's value is cast to OID; a value of any other kind throws
                // ClassCastException, which the catch below logs.
                ipSla.setType(getIpSlaType((OID) types.get(oid)));
                ipSlas.add(ipSla);
                ipSlaMap.put(subIndex, ipSla);
            }
            Map<OID, Variable> frequencies = snmpConnector.walk(new OID(StandardOid.PING_CTL_FREQUENCY));
            for (OID oid : frequencies.keySet()) {
                int[] rawOid = oid.getValue();
                String subIndex = IpSla.getSubIndex(rawOid, StandardOid.PING_CTL_FREQUENCY.length);
                IpSla ipSla = ipSlaMap.get(subIndex);
                if (ipSla != null) {
                    ipSla.setFrequency(frequencies.get(oid).toLong());
                }
            }
            // Life comes from the driver's own control column, not a standard ping column, so a
            // subclass can change it through nqaCtlLifeTime().
            Map<OID, Variable> lifes = snmpConnector.walk(new OID(nqaCtlLifeTime()));
            for (OID oid : lifes.keySet()) {
                int[] rawOid = oid.getValue();
                String subIndex = IpSla.getSubIndex(rawOid, nqaCtlLifeTime().length);
                IpSla ipSla = ipSlaMap.get(subIndex);
                if (ipSla != null) {
                    ipSla.setLife(lifes.get(oid).toLong());
                }
            }
            Map<OID, Variable> targetAddresses = snmpConnector.walk(new OID(StandardOid.PING_CTL_TARGET_ADDRESS));
            for (OID oid : targetAddresses.keySet()) {
                int[] rawOid = oid.getValue();
                String subIndex = IpSla.getSubIndex(rawOid, StandardOid.PING_CTL_TARGET_ADDRESS.length);
                IpSla ipSla = ipSlaMap.get(subIndex);
                if (ipSla != null) {
                    ipSla.setTargetAddress(targetAddresses.get(oid).toString());
                }
            }
        } catch (Exception e) {
            log.error("error while retrieving " + getDevice().getIp() + " IP SLAs", e);
        }
        return ipSlas;
    }

    @Override
    public Set<Integer> getIfIndexesWithQos() throws SnmpConnectorException {
        Set<Integer> ifIndexesWithQos = new HashSet<Integer>();
        // Walks the whole applied-policy column; each row index ends with interface index then
        // direction, so the arc second from last is taken, and a set collapses the two directions
        // of one interface.
        Map<OID, Variable> walk = snmpConnector.walk(new OID(qosIfApplyPolicyName()));
        for (OID policyNameOid : walk.keySet()) {
            ifIndexesWithQos.add(policyNameOid.get(policyNameOid.size() - 2));
        }
        return ifIndexesWithQos;
    }

    @Override
    protected List<DeviceResource> getProcessors() throws SnmpConnectorException {
        // Always reports exactly one processor resource, built from processorInstance() rather
        // than discovered by a walk.
        List<DeviceResource> deviceResources = new ArrayList<DeviceResource>(1);
        deviceResources.add(
                new DeviceResource(String.valueOf(processorInstance()), "Processor", 0, DeviceResource.Type.DEVICE_PROCESSOR));
        return deviceResources;
    }

    @Override
    protected SqlInsertableRowDescriptor getProcessorStats(DeviceResource deviceResource, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        try {
            Variable cpuUsageVar = snmpConnector.get(entityExtCpuUsage());
            Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
            properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
            properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
            properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
            if (cpuUsageVar != null && !cpuUsageVar.isException()) {
                properties.put(ZzDeviceResourceStatsEntry.Prop.used.getColumnName(), cpuUsageVar.toLong());
                descriptor = new SqlInsertableRowDescriptor(tableName, properties);
            }
        } catch (Exception e) {
            log.warn("error while getting processor stats for H3C device " + this.device.getIp(), e);
        }
        return descriptor;
    }

    @Override
    protected List<DeviceResource> getStorageResources(DeviceResource.Type ... storageDeviceResourceTypes)
            throws SnmpConnectorException {
        List<DeviceResource> storageResources = new ArrayList<DeviceResource>(1);
        // Only RAM is reported and only when the caller asks for STORAGE_RAM; the resource carries
        // the memory size read from the device, and a missing or exception value yields an empty
        // list.
        if (Arrays.asList(storageDeviceResourceTypes).contains(DeviceResource.Type.STORAGE_RAM)) {
            Variable memSizeVar = snmpConnector.get(entityExtMemSize());
            if (memSizeVar != null && !memSizeVar.isException()) {
                storageResources.add(
                        new DeviceResource(String.valueOf(processorInstance()), "Memory", 1, memSizeVar.toLong(), 0,
                                DeviceResource.Type.STORAGE_RAM));
            }
        }
        return storageResources;
    }

    @Override
    protected SqlInsertableRowDescriptor getStorageResourceStats(
            DeviceResource deviceResource, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        // Resources of any type other than STORAGE_RAM get null without any SNMP request.
        if (DeviceResource.Type.STORAGE_RAM.equals(deviceResource.getResourceType())) {
            try {
                Variable memUsageVar = snmpConnector.get(entityExtMemUsage());
                Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
                if (memUsageVar != null && !memUsageVar.isException()) {
                    // The device reports usage as a percentage, converted to a byte count of the
                    // stored size; size 1048576 at 37 gives 1048576 * 37 / 100 = 387973.
                    // Multiplying before dividing keeps whole-percent precision, and the long size
                    // keeps the product from overflowing int.
                    long memUsage = deviceResource.getSize() * memUsageVar.toInt() / 100L;
                    properties.put(ZzDeviceResourceStatsEntry.Prop.used.getColumnName(), memUsage);
                    descriptor = new SqlInsertableRowDescriptor(tableName, properties);
                }
            } catch (Exception e) {
                log.warn("error while getting memory stats for H3C device " + this.device.getIp(), e);
            }
        }
        return descriptor;
    }

    @Override
    public SqlInsertableRowDescriptor getStats(QosClass qosClass, long time, String tableName)
            throws SnmpConnectorException {
        SqlInsertableRowDescriptor descriptor = null;
        // Stats rows are indexed by policy index then class index, the same pair getQosClasses
        // stored on each QosClass.
        int[] oidSubIndex = { qosClass.getPolicyIndex(), qosClass.getPrimaryIndex() };
        OID matchedBytesOid = new OID(qosClassMatchedBytes(), oidSubIndex);
        OID fwBpsOid = new OID(qosClassFwdPktbps(), oidSubIndex);
        OID dropBpsOid = new OID(qosClassDropPktbps(), oidSubIndex);
        List<OID> oids = Arrays.asList(matchedBytesOid, fwBpsOid, dropBpsOid);
        Map<OID, Variable> values = snmpConnector.get(oids);
        Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(7));
        properties.put(ZzQosClassStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
        properties.put(ZzQosClassStatsEntry.Prop.interfaceId.getColumnName(), qosClass.getIface().getId());
        properties.put(ZzQosClassStatsEntry.Prop.qosClassId.getColumnName(), qosClass.getId());
        properties.put(ZzQosClassStatsEntry.Prop.time.getColumnName(), time);
        checkNAddUnsigned64(
                values.get(matchedBytesOid), properties, ZzQosClassStatsEntry.Prop.inboundOctets.getColumnName());
        // The forwarded and dropped columns are rates, turned into bytes over a fixed 300-second
        // polling window; 8000 bits per second gives 8000 * 300 / 8 = 300000 bytes.
        long secondsPerSnmpIteration = 300L;
        Variable fwBpsVar = values.get(fwBpsOid);
        Variable dropBpsVar = values.get(dropBpsOid);
        if (fwBpsVar != null && !fwBpsVar.isException()) {
            long fwBytes = fwBpsVar.toLong() * secondsPerSnmpIteration / 8L;
            properties.put(ZzQosClassStatsEntry.Prop.outboundOctets.getColumnName(), fwBytes);
        }
        if (dropBpsVar != null && !dropBpsVar.isException()) {
            long dropBytes = dropBpsVar.toLong() * secondsPerSnmpIteration / 8L;
            properties.put(ZzQosClassStatsEntry.Prop.droppedOctets.getColumnName(), dropBytes);
        }
        // Four fixed columns are always present, so a size above four means at least one counter
        // was added; with none, null is returned instead of an empty row.
        if (properties.size() > 4) {
            descriptor = new SqlInsertableRowDescriptor(tableName, properties);
        }
        return descriptor;
    }

    @Override
    public SqlInsertableRowDescriptor getStats(IpSla ipSla, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        int[] oidSubIndex = IpSla.getRawSubIndex(ipSla.getSubIndex());
        // Jitter SLAs fetch six extra columns in the same GET; for other types those OIDs stay
        // null and are never read.
        boolean isJitter = ipSla.getType() == IpSla.Type.jitter;
        OID averageRttOid = new OID(StandardOid.PING_RESULTS_AVERAGE_RTT, oidSubIndex);
        OID avePositivesSdOid = isJitter ? new OID(nqaJitterStatsAvePositivesSd(), oidSubIndex) : null;
        OID aveNegativesSdOid = isJitter ? new OID(nqaJitterStatsAveNegativesSd(), oidSubIndex) : null;
        OID avePositivesDsOid = isJitter ? new OID(nqaJitterStatsAvePositivesDs(), oidSubIndex) : null;
        OID aveNegativesDsOid = isJitter ? new OID(nqaJitterStatsAveNegativesDs(), oidSubIndex) : null;
        OID packetLossSdOid = isJitter ? new OID(nqaJitterStatsPacketLossSd(), oidSubIndex) : null;
        OID packetLossDsOid = isJitter ? new OID(nqaJitterStatsPacketLossDs(), oidSubIndex) : null;
        try {
            Map<OID, Variable> values = snmpConnector.get(isJitter
                    ? Arrays.asList(averageRttOid, avePositivesSdOid, aveNegativesSdOid, avePositivesDsOid,
                    aveNegativesDsOid, packetLossSdOid, packetLossDsOid)
                    : Arrays.asList(averageRttOid));
            Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(isJitter ? 8 : 4));
            properties.put(ZzIpSlaStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
            properties.put(ZzIpSlaStatsEntry.Prop.ipSlaId.getColumnName(), ipSla.getId());
            properties.put(ZzIpSlaStatsEntry.Prop.time.getColumnName(), time);
            checkNAddInt(values.get(averageRttOid), properties, ZzIpSlaStatsEntry.Prop.latency.getColumnName());
            if (isJitter) {
                // Source-to-destination and destination-to-source jitter are each the integer mean
                // of the positive and negative averages; Integer.MIN_VALUE from getAverage means
                // neither was returned and the column is left out.
                int sdAvg = getAverage(values.get(avePositivesSdOid), values.get(aveNegativesSdOid));
                if (sdAvg != Integer.MIN_VALUE) {
                    properties.put(ZzIpSlaStatsEntry.Prop.a.getColumnName(), sdAvg);
                }
                int dsAvg = getAverage(values.get(avePositivesDsOid), values.get(aveNegativesDsOid));
                if (dsAvg != Integer.MIN_VALUE) {
                    properties.put(ZzIpSlaStatsEntry.Prop.b.getColumnName(), dsAvg);
                }
                checkNAddInt(values.get(packetLossSdOid), properties, ZzIpSlaStatsEntry.Prop.c.getColumnName());
                checkNAddInt(values.get(packetLossDsOid), properties, ZzIpSlaStatsEntry.Prop.d.getColumnName());
            }
            // Unlike the QoS stats, the row is built even when no measurement was added, as long
            // as the GET did not throw; a failure is logged and null returned.
            descriptor = new SqlInsertableRowDescriptor(tableName, properties);
        } catch (Exception e) {
            log.warn("error while getting device " + device.getIp() + " IP SLA " + ipSla.getSubIndex() + " stats", e);
        }
        return descriptor;
    }

    @Override
    protected IpSla.Type getIpSlaType(OID oid) {
        // Superclass types take precedence; this driver's own table only fills in values the
        // superclass reports as unknown, and an OID found in neither stays unknown.
        IpSla.Type type = super.getIpSlaType(oid);
        if (type == IpSla.Type.unknown) {
            type = getIpSlaTypes().get(oid);
            type = (type != null) ? type : IpSla.Type.unknown;
        }
        return type;
    }

    /**
     * Averages whichever of the two values are non-null, with integer division truncating: 10 and
     * 3 give 13 / 2 = 6, a lone 7 gives 7. Both null returns Integer.MIN_VALUE, which callers
     * treat as absent.
     */
    protected final int getAverage(Variable v1, Variable v2) {
        int sum = 0;
        int factor = 0;
        if (v1 != null) {
            sum += v1.toInt();
            factor++;
        }
        if (v2 != null) {
            sum += v2.toInt();
            factor++;
        }
        return (factor > 0) ? sum / factor : Integer.MIN_VALUE;
    }

    /**
     * The accessors below return the shared constants and are the only way the logic reaches them,
     * so a subclass can override any one to poll a different column or instance.
     */
    protected int processorInstance() {
        return INSTANCE;
    }

    protected OID entityExtCpuUsage() {
        return HH3C_ENTITY_EXT_CPU_USAGE_OID;
    }

    protected OID entityExtMemSize() {
        return HH3C_ENTITY_EXT_MEM_SIZE_OID;
    }

    protected OID entityExtMemUsage() {
        return HH3C_ENTITY_EXT_MEM_USAGE_OID;
    }

    protected int[] qosPolicyName() {
        return HH3C_CB_QOS_POLICY_NAME;
    }

    protected int[] qosIfApplyPolicyName() {
        return HH3C_CB_QOS_IF_APPLY_POLICY_NAME;
    }

    protected int[] qosPolicyClassClassifierName() {
        return HH3C_CB_QOS_POLICY_CLASS_CLASSIFIER_NAME;
    }

    protected int[] qosClassMatchedBytes() {
        return HH3C_CB_QOS_CLASS_MATCHED_BYTES;
    }

    protected int[] qosClassFwdPktbps() {
        return HH3C_CB_QOS_CLASS_FWD_PKTBPS;
    }

    protected int[] qosClassDropPktbps() {
        return HH3C_CB_QOS_CLASS_DROP_PKTBPS;
    }

    protected int[] nqaCtlLifeTime() {
        return HH3C_NQA_CTL_LIFE_TIME;
    }

    protected int[] nqaJitterStatsAvePositivesSd() {
        return HH3C_NQA_JITTER_STATS_AVE_POSITIVES_SD;
    }

    protected int[] nqaJitterStatsAveNegativesSd() {
        return HH3C_NQA_JITTER_STATS_AVE_NEGATIVES_SD;
    }

    protected int[] nqaJitterStatsAvePositivesDs() {
        return HH3C_NQA_JITTER_STATS_AVE_POSITIVES_DS;
    }

    protected int[] nqaJitterStatsAveNegativesDs() {
        return HH3C_NQA_JITTER_STATS_AVE_NEGATIVES_DS;
    }

    protected int[] nqaJitterStatsPacketLossSd() {
        return HH3C_NQA_JITTER_STATS_PACKET_LOSS_SD;
    }

    protected int[] nqaJitterStatsPacketLossDs() {
        return HH3C_NQA_JITTER_STATS_PACKET_LOSS_DS;
    }

    protected Map<OID, IpSla.Type> getIpSlaTypes() {
        return IP_SLA_TYPES;
    }

    /**
     * Manual run against one device: binds, prints discovered resources and SLAs, attaches the
     * SLAs to the device so retrieveChanges has something to check, prints the changes, and always
     * unbinds in finally.
     */
    public static void main(String[] args) throws SnmpConnectorException {
        Device dev = new Device("192.168.253.226");
        dev.setSnmpPublicCommunity("<snmp-community>");
        Driver driver = new H3cDriver();
        try {
            SnmpConnector snmp = new Snmp2Connector();
            driver.setSnmpConnector(snmp);
            driver.bind(dev);
            for (DeviceResource deviceResource : driver.getDeviceResources()) {
                System.out.println(deviceResource.getName());
            }
            List<IpSla> ipSlas = driver.getIpSlas();
            for (IpSla ipSla : ipSlas) {
                System.out.println("Index: " + ipSla.getSubIndex()
                        + ", Name: " + ipSla.getName()
                        + ", Type: " + ipSla.getType()
                        + ", Address: " + ipSla.getTargetAddress()
                        + ", Frequency: " + ipSla.getFrequency()
                        + ", Life: " + ipSla.getLife()
                );
            }
            dev.addIpSlas(new HashSet<IpSla>(ipSlas));
            System.out.println(driver.retrieveChanges());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            driver.unbind();
        }
    }
}
