/*
 * Polls network devices over SNMP for vendor-specific data on top of GenericDriver: interface
 * changes with an optional alias column, IP SLA alert flags, fan and temperature sensor states,
 * OSPF neighbor states, memory pools, QoS class trees, log history, inventory text and remote ping
 * latency. Discovery methods such as getDeviceResources, getIpSlas and getQosClasses walk SNMP
 * tables and build model objects whose sub-index is the row index taken from the returned OID.
 * Polling methods such as retrieveChanges and the getStats overloads rebuild OIDs from those
 * stored sub-indexes and return changed-property maps or SQL row descriptors. Debounce state for
 * IP SLA alerts is kept under string keys in the per-device DeviceSnmpRetriever between calls. A
 * driver must have an snmpConnector set and be bound to a device before any query, as main does.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.Array;
import com.melraro.nms.common.CollectionUtil;
import com.melraro.nms.common.Ip;
import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.Pair;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.Project;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.stats.ZzBgpSessionStatsEntry;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.model.stats.ZzIpSlaStatsEntry;
import com.melraro.nms.model.stats.ZzQosClassStatsEntry;
import com.melraro.nms.model.tran5ient.LogHistoryEntry;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.agent.SnmpAgent;
import com.melraro.nms.server.agent.snmp.DeviceSnmpRetriever;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

/**
 * SNMP Driver for Cisco devices.
 */
public class CiscoDriver extends GenericDriver {

    private static final Logger log = LoggerFactory.getLogger(CiscoDriver.class);

    /**
     * Scalar read by getSysUpTime as a whole number of seconds and then scaled to milliseconds.
     */
    private static final OID SYS_UP_TIME_IN_SECONDS = new OID(new int[] {1, 3, 6, 1, 6, 3, 10, 2, 1, 3, 0 });

    // cisco class qos OIDs
    private static final int[] QOS_POLICY_DIRECTION = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 1, 1, 1, 3 };
    /**
     * Walking this column yields one row per service policy: the policy index is the OID's last
     * sub-identifier and the value is the interface ifIndex it is attached to.
     */
    private static final int[] QOS_IF_INDEX = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 1, 1, 1, 4 };
    /**
     * Indexed by policyIndex.objectIndex; its value is the configuration index that the name,
     * queueing and police tables below are keyed by.
     */
    private static final int[] QOS_CONFIG_INDEX = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 5, 1, 1, 2 };
    /**
     * Walked under a single policy index; each value is compared with the QOS_OBJECT_TYPE_* codes
     * to decide which kind of object the row describes.
     */
    private static final int[] QOS_OBJECT_TYPE = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 5, 1, 1, 3 };
    /**
     * Walked under a policy index; each value is the parent object index of the row's object, and
     * a parent of 0 marks the root for getQosObjectDeep.
     */
    private static final int[] QOS_PARENT_INDEX = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 5, 1, 1, 4 };
    /**
     * Policy, class and match names are read from these three tables using only the configuration
     * index as the row index.
     */
    private static final int[] QOS_POLICY_MAP_NAME = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 6, 1, 1, 1 };
    private static final int[] QOS_CLASS_MAP_NAME = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 7, 1, 1, 1 };
    private static final int[] QOS_MATCH_STMT_NAME = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 8, 1, 1, 1 };
    /**
     * Bandwidth and its unit code; the unit code becomes an index into Queueing.BandwidthUnits.
     */
    private static final int[] QOS_QUEUEING_BANDWIDTH = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 9, 1, 1, 1 };
    private static final int[] QOS_QUEUEING_BANDWIDTH_UNITS = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 9, 1, 1, 2 };
    /**
     * 32-bit police rate; getPolice falls back to it only when the 64-bit rate column below
     * returns an exception value.
     */
    private static final int[] QOS_POLICE_RATE = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 12, 1, 1, 1 };
    private static final int[] QOS_POLICE_BURST_SIZE = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 12, 1, 1, 2 };
    private static final int[] QOS_POLICE_EXT_BURST_SIZE = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 12, 1, 1, 3 };
    /**
     * Conform and exceed action codes are turned into names through Police.Action, whose ordinal
     * order must match these codes.
     */
    private static final int[] QOS_POLICE_CONFORM_ACTION = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 12, 1, 1, 4 };
    private static final int[] QOS_POLICE_EXCEED_ACTION = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 12, 1, 1, 6 };
    private static final int[] QOS_POLICE_RATE_64 = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 12, 1, 1, 11 };

    // cisco class qos direction types
    private static final int QOS_POLICY_DIRECTION_INPUT = 1;
    /**
     * getServicePolicyClasses compares only against the input code; any other direction value,
     * this one included, is mapped to QosClass.Direction.OUT.
     */
    private static final int QOS_POLICY_DIRECTION_OUTPUT = 2;

    // cisco class qos object types
    private static final int QOS_OBJECT_TYPE_POLICY = 1;
    /**
     * Object type codes handled by getQosObjects; rows with any other type code are skipped and
     * get no entry in the object map.
     */
    private static final int QOS_OBJECT_TYPE_CLASS = 2;
    private static final int QOS_OBJECT_TYPE_MATCH = 3;
    private static final int QOS_OBJECT_TYPE_QUEUEING = 4;
    private static final int QOS_OBJECT_TYPE_POLICE = 7;

    // cisco IP SLA OIDs
    private static final int[] RTT_CONTROL_ROW_TAG = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 1, 1, 3 };
    /**
     * The value of this column is used directly as an ordinal into IpSla.Type.values(), so that
     * enum's order must follow the device's type codes.
     */
    private static final int[] RTT_CONTROL_ROW_TYPE = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 1, 1, 4 };
    private static final int[] RTT_CONTROL_ROW_FREQUENCY = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 1, 1, 6 };
    /**
     * Life value per admin index, copied onto each IpSla during discovery.
     */
    private static final int[] RTT_CONTROL_ROW_LIFE = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 5, 1, 1 };
    /**
     * Latest operation time and sense columns, both read once per poll in retrieveChanges for each
     * known IP SLA admin index.
     */
    private static final int[] RTT_MON_LATEST_RTT_OPER_TIME = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 10, 1, 5 };
    private static final int[] RTT_MON_LATEST_RTT_OPER_SENSE = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 10, 1, 2 };
    private static final int[] RTT_MON_ECHO_ADMIN_TARGET_ADDRESS = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 2, 1, 2 };
    /**
     * Sense values treated as not failed; every other sense value counts as a failed operation.
     */
    private static final int RTT_MON_LATEST_RTT_OPER_SENSE_OTHER = 0;
    private static final int RTT_MON_LATEST_RTT_OPER_SENSE_OK = 1;
    /**
     * Column numbers equal to the last element of the two OID arrays above; retrieveChanges
     * matches them against the second-to-last sub-identifier of each returned OID to tell the
     * columns apart.
     */
    private static final int RTT_MON_LATEST_RTT_OPER_TIME_INDEX = 5;
    private static final int RTT_MON_LATEST_RTT_OPER_SENSE_INDEX = 2;
    /**
     * Failures needed before a failed alert opens: the counter starts at 1 and is compared before
     * incrementing, so polls one and two store 2 and 3 without alerting and the third consecutive
     * failed poll compares 3 >= 3 and opens the alert.
     */
    private static final int RTT_MON_LATEST_RTT_OPER_SENSE_THRESHOLD = 3;
    /**
     * Key prefixes joined with the IpSla id to form retriever property keys; distinct prefixes
     * keep the time state and the failure counter of the same SLA apart.
     */
    private static final String RTT_MON_LATEST_RTT_OPER_TIME_KEY = "rmlrotk|";
    private static final String RTT_MON_LATEST_RTT_OPER_SENSE_KEY = "rmlrosk|";

    // cisco log history OIDs
    private static final int[] LOG_HISTORY_ENTRY = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 41, 1, 2, 3, 1 };
    /**
     * Column numbers inside the log history entry; getLogHistory compares them with the
     * second-to-last sub-identifier of each walked OID.
     */
    private static final int LOG_HISTORY_ENTRY_FACILITY = 2;
    private static final int LOG_HISTORY_ENTRY_SEVERITY = 3;
    private static final int LOG_HISTORY_ENTRY_NAME = 4;
    private static final int LOG_HISTORY_ENTRY_TEXT = 5;
    private static final int LOG_HISTORY_ENTRY_TIMESTAMP = 6;

    /**
     * Scalar CPU usage OID, read on its own by getProcessorStats whatever the processor resource's
     * sub-index is.
     */
    private static final int[] CPU_USE = {1, 3, 6, 1, 4, 1, 9, 2, 1, 58, 0 };
    private static final OID CPU_USE_OID = new OID(CPU_USE);
    private static final int[] FREE_MEM = {1, 3, 6, 1, 4, 1, 9, 2, 1, 8, 0 };
    private static final OID FREE_MEM_OID = new OID(FREE_MEM);
    /**
     * Memory pool name, used and free columns, walked together in getDeviceResources where used
     * plus free gives the pool size and later polled for used alone.
     */
    protected static final int[] MEMORY_POOL_NAME = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 48, 1, 1, 1, 2 };
    protected static final int[] MEMORY_POOL_USED = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 48, 1, 1, 1, 5 };
    protected static final int[] MEMORY_POOL_FREE = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 48, 1, 1, 1, 6 };

    /**
     * Ping table columns; the constructor appends one instance index to each so that all of them
     * address the same row.
     */
    private static final int[] PING_ENTRY_STATUS = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 16, 1, 1, 1, 16 };
    private static final int[] PING_ENTRY_OWNER = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 16, 1, 1, 1, 15 };
    private static final int[] PING_PROTOCOL = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 16, 1, 1, 1, 2 };
    private static final int[] PING_ADDRESS = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 16, 1, 1, 1, 3 };
    private static final int[] PING_PACKET_COUNT = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 16, 1, 1, 1, 4 };
    private static final int[] PING_PACKET_SIZE = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 16, 1, 1, 1, 5 };
    private static final int[] PING_MIN_RTT = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 16, 1, 1, 1, 11 };
    private static final int[] PING_AVG_RTT = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 16, 1, 1, 1, 12 };
    private static final int[] PING_MAX_RTT = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 16, 1, 1, 1, 13 };

    /**
     * Row status values written by measureLatency and destroyLatencyValue: destroy, then
     * create-and-wait while the row is filled, then active to start the ping.
     */
    private static final int PING_ENTRY_STATUS_ACTIVE = 1;
    private static final int PING_ENTRY_STATUS_CREATE_WAIT = 5;
    private static final int PING_ENTRY_STATUS_DESTROY = 6;

    /**
     * Environment monitor entries: column 2 of each is walked for sensor names, column 6 of the
     * temperature entry and column 3 of the fan entry hold the state.
     */
    private static final int[] ciscoEnvMonTemperatureStatusEntry = {1, 3, 6, 1, 4, 1, 9, 9, 13, 1, 3, 1 };
    private static final int[] ciscoEnvMonFanStatusEntry = {1, 3, 6, 1, 4, 1, 9, 9, 13, 1, 4, 1 };

    /**
     * OSPF neighbor entry: column 1 gives the neighbor address used as the resource name, column 6
     * the neighbor state.
     */
    private static final int[] ciscoOspfNbrEntry = {1, 3, 6, 1, 2, 1, 14, 10, 1};

    // Cisco interface stats OIDs
    public static final int[] IF_IN_BITS_SEC = new int[] { 1, 3, 6, 1, 4, 1, 9, 2, 2, 1, 1, 6 };
    public static final int[] IF_OUT_BITS_SEC = new int[] { 1, 3, 6, 1, 4, 1, 9, 2, 2, 1, 1, 8 };
    public static final int[] IF_IN_PKTS_SEC = new int[] { 1, 3, 6, 1, 4, 1, 9, 2, 2, 1, 1, 7 };
    public static final int[] IF_OUT_PKTS_SEC = new int[] { 1, 3, 6, 1, 4, 1, 9, 2, 2, 1, 1, 9 };

    // Cisco QoS stats OIDs
    private static final int[] INBOUND_OCTETS = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 15, 1, 1, 6 };
    /**
     * QoS octet counters indexed by policyIndex.objectIndex and read as unsigned 64-bit values in
     * getStats(QosClass, ...).
     */
    private static final int[] OUTBOUND_OCTETS = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 15, 1, 1, 10 };
    private static final int[] DROPPED_OCTETS = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 15, 1, 1, 17 };

    // Cisco IP SLA stats OIDs
    private static final int[] RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 10, 1, 1 };
    private static final int[] RTT_MON_LATEST_JITTER_OPER_PACKET_LOSS_SD = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 2, 1, 26 };
    private static final int[] RTT_MON_LATEST_JITTER_OPER_PACKET_LOSS_DS = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 2, 1, 27 };
    private static final int[] RTT_MON_LATEST_JITTER_OPER_AVG_SDJ = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 2, 1, 47 };
    private static final int[] RTT_MON_LATEST_JITTER_OPER_AVG_DSJ = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 2, 1, 48 };
    private static final int[] RTT_MON_LATEST_HTTP_OPER_DNS_RTT = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 1, 1, 2 };
    private static final int[] RTT_MON_LATEST_HTTP_OPER_TCP_CONNECT_RTT = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 1, 1, 3 };
    private static final int[] RTT_MON_LATEST_HTTP_OPER_TRANSACTION_RTT = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 1, 1, 4 };

    private static final int[] INVENTORY = new int[] {1, 3, 6, 1, 4, 1, 9, 9, 92, 1, 1, 1};
    /**
     * Walked in getInventory, with one output line per row; the row index is matched against the
     * rows found under MANUFACTURER.
     */
    private static final int[] HARDWARE_INVENTORY = new int[] {1, 3, 6, 1, 2, 1, 47, 1, 1, 1, 1, 2};
    /**
     * Per-entity detail columns; getInventory reads all six for an entity in a single GET.
     */
    private static final int[] MANUFACTURER = new int[] {1, 3, 6, 1, 4, 1, 9, 9, 92, 1, 1, 1, 1};
    private static final int[] SERIAL_NUMBER = new int[] {1, 3, 6, 1, 4, 1, 9, 9, 92, 1, 1, 1, 2};
    private static final int[] PART_NUMBER = new int[] {1, 3, 6, 1, 4, 1, 9, 9, 92, 1, 1, 1, 3};
    private static final int[] REVISION_HARDWARE = new int[] {1, 3, 6, 1, 4, 1, 9, 9, 92, 1, 1, 1, 4};
    private static final int[] ASSEMBLY_NUMBER = new int[] {1, 3, 6, 1, 4, 1, 9, 9, 92, 1, 1, 1, 5};
    private static final int[] REVISION = new int[] {1, 3, 6, 1, 4, 1, 9, 9, 92, 1, 1, 1, 6};

    //Cisco BGP OID
    private static final int[] CBGP_PEER_ACCEPTED_PREFIXES = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 187, 1, 2, 4, 1, 1 };
    private static final int[] CBGP_PEER_ADVERTISED_PREFIXES = new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 187, 1, 2, 4, 1, 6 };

    /**
     * Labels for getInventory's text; the dash-prefixed labels precede detail values printed under
     * a hardware line.
     */
    private static final String HARDWARE_NAME = "Hardware :";
    private static final String MANUFACTURER_NAME = "-Manufacturer :";
    private static final String SERIAL_NUMBER_NAME = "-Serial Number :";
    private static final String PART_NUMBER_NAME = "-Part Number :";
    private static final String REVISION_HARDWARE_NAME = "-Hardware Revision :";
    private static final String ASSEMBLY_NUMBER_NAME = "-Assembly Number :";
    private static final String REVISION_NAME = "-Revision :";
    private static final String NEW_LINE = "\n";

    /**
     * Ping row OIDs fixed at construction; all share one random instance index, so each driver
     * instance reuses its own row for every latency measurement.
     */
    private final OID pingStatusOid;
    private final OID pingOwnerOid;
    private final OID pingProtocolOid;
    private final OID pingAddressOid;
    private final OID pingPacketCountOid;
    private final OID pingPacketSizeOid;
    private final OID pingAvgRttOid;

    /**
     * Interface properties to compare when the bound device's project requires client interfaces;
     * it adds IF_ALIAS mapped to the description property.
     */
    protected static final Map<OID, Interface.Prop> interfacePropertiesMapWhitAlias;
    static {
        // Copies the inherited map into a new HashMap before adding the alias entry, so the base
        // map itself is not changed.
        Map<OID, Interface.Prop> interfacePropertiesMapModified = new HashMap<OID, Interface.Prop>(interfacePropertiesMap);
        interfacePropertiesMapModified.put(StandardOid.IF_ALIAS, Interface.Prop.description);

        // Wrapped as unmodifiable so callers of getPropertiesToTestInterfaceChanges cannot alter
        // the shared static map.
        interfacePropertiesMapWhitAlias = Collections.unmodifiableMap(interfacePropertiesMapModified);
    }

    /**
     * OID list matching interfacePropertiesMapWhitAlias: the inherited interface OIDs plus
     * IF_ALIAS appended at the end.
     */
    protected static final List<OID> interfaceOIDsWhitAlias;
    static {
        List<OID> interfaceOIDsModified = new ArrayList<OID>(interfaceOIDs);
        interfaceOIDsModified.add(StandardOid.IF_ALIAS);

        interfaceOIDsWhitAlias = Collections.unmodifiableList(interfaceOIDsModified);
    }


    /**
     * Chooses the ping row index once; (int)(Math.random() * Integer.MAX_VALUE) lies between 0 and
     * Integer.MAX_VALUE - 1, so adding 1 gives 1 to Integer.MAX_VALUE without overflow and never
     * 0.
     */
    public CiscoDriver() {
        // ping entry OIDs: random index
        int pingSerialNumber = (int) (Math.random() * Integer.MAX_VALUE) + 1;
        int[] oidSubIndex = new int[] { pingSerialNumber };

        // Each ping column gets the same one-element sub-index, making these OIDs cells of one
        // row.
        pingStatusOid = new OID(PING_ENTRY_STATUS, oidSubIndex);
        pingOwnerOid = new OID(PING_ENTRY_OWNER, oidSubIndex);
        pingProtocolOid = new OID(PING_PROTOCOL, oidSubIndex);
        pingAddressOid = new OID(PING_ADDRESS, oidSubIndex);
        pingPacketCountOid = new OID(PING_PACKET_COUNT, oidSubIndex);
        pingPacketSizeOid = new OID(PING_PACKET_SIZE, oidSubIndex);
        pingAvgRttOid = new OID(PING_AVG_RTT, oidSubIndex);
    }
    
    /**
     * Returns the interface OIDs to fetch; the Project is looked up through the entity service on
     * every call, and the alias column is included only when the project requires client
     * interfaces.
     */
    @Override
    protected List<OID> getInterfacesOIDS(){
        	EntityServiceLocal entityService = SnmpAgent.getInstance().getEntityService();
        	Project project = entityService.getEntity(Project.class, device.getProjectId(), true);
        	if(project.isClientInterfaceMandatory()){
        		return interfaceOIDsWhitAlias;
        	}
        	return interfaceOIDs;
    }
    
    /**
     * Uses the same project test as getInterfacesOIDS, so the properties compared always match the
     * columns fetched; a project without the flag gets the inherited map.
     */
    @Override
    protected Map<OID, Interface.Prop> getPropertiesToTestInterfaceChanges() {
        	EntityServiceLocal entityService = SnmpAgent.getInstance().getEntityService();
    		Project project = entityService.getEntity(Project.class, device.getProjectId(), true);
    		if(project.isClientInterfaceMandatory()){
    			return interfacePropertiesMapWhitAlias;
    		}
       return interfacePropertiesMap;
   }
    
    /**
     * Adds description changes to the inherited warning rule, which matters when the alias column
     * is mapped to description.
     */
    @Override
    protected boolean generateWarning(Interface.Prop property) {
        return super.generateWarning(property) || property == Interface.Prop.description;
    }

    /**
     * Extends the inherited change detection with IP SLA alert flags, sensor alerts and OSPF link
     * alerts, merged into the map returned by the base class.
     */
    @Override
    public Map<NmsEntity, Map<NmsProperty, Object>> retrieveChanges() throws SnmpConnectorException {
        Map<NmsEntity, Map<NmsProperty, Object>> changes = super.retrieveChanges();

        // IP SLAs
        Set<IpSla> ipSlas = device.getIpSlas();
        // With no IP SLAs no SNMP request is sent for them.
        if (!ipSlas.isEmpty()) {
            int size = MapUtil.getSize(ipSlas.size());
            // Two OIDs per SLA, the latest operation time and the latest sense, both indexed by
            // the admin index.
            List<OID> oids = new ArrayList<OID>(ipSlas.size() * 2);
            Map<Integer, IpSla> ipSlaMap = new HashMap<Integer, IpSla>(size);
            for (IpSla ipSla : ipSlas) {
                // The SLA sub-index must parse as an int; a NumberFormatException here leaves
                // retrieveChanges without returning any changes.
                int adminIndex = Integer.parseInt(ipSla.getSubIndex());
                ipSlaMap.put(adminIndex, ipSla);
                int[] oidSubIndex = new int[] { adminIndex };
                oids.add(new OID(RTT_MON_LATEST_RTT_OPER_TIME, oidSubIndex));
                oids.add(new OID(RTT_MON_LATEST_RTT_OPER_SENSE, oidSubIndex));
            }

            Map<NmsEntity, Map<NmsProperty, Object>> ipSlaChanges = new HashMap<NmsEntity, Map<NmsProperty, Object>>();
            // One GET covers every SLA; the loop below recovers the SLA and the column from each
            // returned OID.
            Map<OID, Variable> values = snmpConnector.get(oids);
            // Properties set on this retriever are read back by key on later calls, which is how
            // the stall detection and failure counter carry over between polls.
            DeviceSnmpRetriever snmpRetriever = SnmpAgent.getInstance().getDeviceSnmpRetriever(device.getId());
            for (OID oid : values.keySet()) {
                // The admin index is the last sub-identifier and maps back to the IpSla registered
                // above.
                Integer adminIndex = oid.last();
                IpSla ipSla = ipSlaMap.get(adminIndex);
                Variable variable = values.get(oid);
                // The second-to-last sub-identifier is the column number, 5 for operation time or
                // 2 for sense.
                int operation = oid.get(oid.size() - 2);
                if (RTT_MON_LATEST_RTT_OPER_TIME_INDEX == operation) {
                    String key = RTT_MON_LATEST_RTT_OPER_TIME_KEY + ipSla.getId();
                    // Stored pair: A is the local clock time at which a new operation time was
                    // last seen, B is that operation time in milliseconds.
                    Pair<Long, Long> previousLastOperation = (Pair<Long, Long>) snmpRetriever.getProperty(key);
                    Long lastOperationTime = null;
                    // Starts as true whenever earlier state exists, so a non-TimeTicks answer
                    // after a successful history leaves the alert raised.
                    boolean generateAlert = previousLastOperation != null;
                    if (variable instanceof TimeTicks) {
                        lastOperationTime = ((TimeTicks) variable).toMilliseconds();
                        // State is rewritten only on the first sighting or when the device reports
                        // a new operation time, keeping A at the moment of the last change.
                        if (previousLastOperation == null || !lastOperationTime.equals(previousLastOperation.getObjectB())) {
                            snmpRetriever.setProperty(key, Pair.of(System.currentTimeMillis(), lastOperationTime));
                        }
                    }
                    // A changed operation time clears the alert; an unchanged one raises it once
                    // the time since the last change exceeds frequency + 10 seconds, e.g.
                    // frequency 60 and last change 75 s ago gives 75 > 70 and an alert.
                    if (lastOperationTime != null && previousLastOperation != null) {
                        if (!lastOperationTime.equals(previousLastOperation.getObjectB())) {
                            generateAlert = false;
                        } else {
                            long seconds = (System.currentTimeMillis() - previousLastOperation.getObjectA()) / 1000;
                            generateAlert = seconds > ipSla.getFrequency() + 10;
                        }
                    }
                    // Tunnel SLAs report a stall through the tunnel-down flag, others through the
                    // stopped flag; a change is recorded only when the value differs from the
                    // current flag.
                    if (ipSla.isTunnel()) {
                        if (generateAlert != ipSla.isTunnelDownAlertOpened()) {
                            MapUtil.checkKey(ipSlaChanges, ipSla, HashMap.class).put(IpSla.Prop.tunnelDownAlertOpened,
                                    generateAlert);
                        }
                    } else {
                        if (generateAlert != ipSla.isStoppedAlertOpened()) {
                            MapUtil.checkKey(ipSlaChanges, ipSla, HashMap.class).put(IpSla.Prop.stoppedAlertOpened,
                                    generateAlert);
                        }
                    }

                } else if (RTT_MON_LATEST_RTT_OPER_SENSE_INDEX == operation) {
                    // Sense branch: decides the failed alert, or for tunnels the tunnel-down
                    // alert, from the latest operation result.
                    int sense = variable.toInt();
                    boolean generateAlert = sense != RTT_MON_LATEST_RTT_OPER_SENSE_OTHER
                            && sense != RTT_MON_LATEST_RTT_OPER_SENSE_OK;
                    // An alert counts as already open if either the failed or the tunnel-down flag
                    // is set.
                    boolean alertOpened = ipSla.isFailedAlertOpened() || ipSla.isTunnelDownAlertOpened();
                    String key = RTT_MON_LATEST_RTT_OPER_SENSE_KEY + ipSla.getId();
                    Integer failedCount = (Integer) snmpRetriever.getProperty(key);
                    // Failure while no alert is open: the counter is checked against the threshold
                    // and the next value stored, so the alert opens only after repeated failures.
                    if (generateAlert && !alertOpened) { // NOT open and failed
                        int failedCounter = failedCount != null ? failedCount : 1;
                        generateAlert = failedCounter++ >= RTT_MON_LATEST_RTT_OPER_SENSE_THRESHOLD;
                        snmpRetriever.setProperty(key, failedCounter);
                    } else if (failedCount != null) {
                        snmpRetriever.removeProperty(key);
                    }
                    
                    if(ipSla.isTunnel()){
                    	/*
                    	 * Avoid to check tunnel down if the alert is already open or is going to be opened
                    	 * It avoids that alerts are going to be opened and closed consecutively, because if not TUNNEL_DOWN is opened + TUNNEL_UP closed in the same interval
                    	 * 
                    	 */
                    	Map<NmsProperty, Object> properties = ipSlaChanges.get(ipSla);
                    	// Only sees an entry from the time branch if that SLA's time OID came
                    	// earlier in this loop's iteration over the returned map.
                    	boolean propertyModified = properties != null?properties.containsKey(IpSla.Prop.tunnelDownAlertOpened):false;
                    	boolean tunnelDownAlertClosed = propertyModified?!(Boolean)properties.get(IpSla.Prop.tunnelDownAlertOpened):false;
                    	boolean alertStatusChanged = generateAlert != ipSla.isTunnelDownAlertOpened();
                    	if(propertyModified){//Avoid: new tunnel down alert if an alert close will be notify and not continue open a new one
                    		if(tunnelDownAlertClosed && !alertStatusChanged){
                    			// Removes the whole entry for this SLA, so the pending close from
                    			// the time branch is dropped and the open tunnel-down alert stays
                    			// as it is.
                    			ipSlaChanges.remove(ipSla);
                    		}
                    	}else if(alertStatusChanged){
                    		MapUtil.checkKey(ipSlaChanges, ipSla, HashMap.class).put(IpSla.Prop.tunnelDownAlertOpened, generateAlert);
                    	}
                    }else if (generateAlert != ipSla.isFailedAlertOpened()) {
                        // Non-tunnel SLAs record only a change of the failed flag.
                        MapUtil.checkKey(ipSlaChanges, ipSla, HashMap.class).put(IpSla.Prop.failedAlertOpened, generateAlert);
                    }
                }
            }

            // putAll replaces any entry the base class produced for the same IpSla key.
            changes.putAll(ipSlaChanges);
        }

        // Sensors
        changes.putAll(getSensorChanges());
        
        // OSPF Links Session
        changes.putAll(getOspfLinkSessionChanges());

        return changes;
    }
    
    /**
     * Polls the state of every fan and temperature sensor resource and returns only those whose
     * sensor alert flag must change.
     */
    private Map<NmsEntity, Map<NmsProperty, Object>> getSensorChanges() {
    	log.debug("Reading sensor changes from device " + device);
    	Map<NmsEntity, Map<NmsProperty, Object>> changes = new HashMap<NmsEntity, Map<NmsProperty, Object>>();
    	
    	// state columns of the temperature and fan status tables
    	OID temperatureStateOID = new OID(ciscoEnvMonTemperatureStatusEntry).append(6);
    	// State column OIDs are built once here and copied per resource, because OID.append
    	// modifies the OID it is called on.
    	OID fanStateOID = new OID(ciscoEnvMonFanStatusEntry).append(3);
    	
    	// Resources of any other type map to a null state OID and are skipped.
    	for (DeviceResource resource : device.getDeviceResources()) {
    		DeviceResource.Type resourceType = resource.getResourceType();
    		OID sensorStateOID = 
    	    		(resourceType == DeviceResource.Type.FAN_SENSOR) ? fanStateOID : 
    	    			((resourceType == DeviceResource.Type.TEMPERATURE_SENSOR) ? temperatureStateOID : null);
    		if (sensorStateOID != null) {
    	    	try {
    	    		// One GET per sensor; any exception is logged at debug level and only that
    	    		// sensor is skipped, so one unreadable sensor does not stop the rest.
    	    		int value = snmpConnector.get(new OID(sensorStateOID).append(resource.getSubIndex())).toInt();
    	    		log.debug("Sensor state {} for resource {}", value, resource.getName());
    	    		boolean openAlert = value != 1; // 1 = normal
    	    		// Only a change from the stored flag is reported.
    	    		if (resource.isSensorAlertOpened() != openAlert) {
    	    			changes.put(resource, CollectionUtil.<NmsProperty, Object>uniqueMap(DeviceResource.Prop.sensorAlertOpened, openAlert));
    	    		}
    	    	}
    	    	catch (Exception e) {
    	    		log.debug("Can't read sensor changes from device " + resource.getName(), e);
    	    	}
    		}
    	}
    	return changes;
    }

    /**
     * Reads the state of every OSPF link resource; unlike the sensor method, it reports the alert
     * flag for each readable link whether or not it changed.
     */
    private Map<NmsEntity, Map<NmsProperty, Object>> getOspfLinkSessionChanges() {
    	Map<NmsEntity, Map<NmsProperty, Object>> changes = new HashMap<NmsEntity, Map<NmsProperty, Object>>();
    	
    	// ospf neighbor state column
    	OID ospfStateOID = new OID(ciscoOspfNbrEntry).append(6);
    	
    	for (DeviceResource resource : device.getDeviceResources()) {
    		if (DeviceResource.Type.OSPF_LINK.equals(resource.getResourceType())) {
    	    	try {
    	    		// The sub-index is a dotted string and is appended to a copy of the state
    	    		// column OID to address that neighbor's row.
    	    		OID oid = new OID(ospfStateOID).append(resource.getSubIndex());
    	    		int value = snmpConnector.get(oid).toInt();
    	    		log.debug("OSPF Link state {} for resource {} with oid " + oid.toString(), value, resource.getName());
    	    		boolean openAlert = (value != 8); // 8 = full
    	    		// Only SnmpConnectorException is caught, and only the failing link is skipped.
    	    		changes.put(resource, CollectionUtil.<NmsProperty, Object>uniqueMap(DeviceResource.Prop.ospfLinkAlertOpened, openAlert));        	    		
	    		} catch (SnmpConnectorException e) {
	    			log.debug("Cannot read a OSPF link state '{}' in device {}",  resource.getName(), resource.getDevice().getIp());
	    		}
    		}
    	}
    	return changes;
    }

    /**
     * Builds the resource list from a fixed processor entry, memory pools from one walk, and BGP,
     * sensor and OSPF resources from separate helpers.
     */
    @Override
    public List<DeviceResource> getDeviceResources() throws SnmpConnectorException {
        List<DeviceResource> deviceResources = new ArrayList<DeviceResource>();

        // processor
        deviceResources.add(new DeviceResource(String.valueOf(0), "Processor", 0,
                DeviceResource.Type.DEVICE_PROCESSOR));

        // memory
        Map<Integer, DeviceResource> memoryPools = new HashMap<Integer, DeviceResource>();
        // A walk failure on the memory pool columns ends getDeviceResources with the exception,
        // unlike the sensor and OSPF helpers, which swallow their errors.
        Map<OID, Variable> walk = snmpConnector.walk(Arrays.asList(new OID[] { new OID(MEMORY_POOL_NAME),
                new OID(MEMORY_POOL_USED), new OID(MEMORY_POOL_FREE) }));

        for (OID oid : walk.keySet()) {
            // The second-to-last sub-identifier is the column number and the last is the pool
            // index, so three columns walked together can be told apart.
            int variableType = oid.get(oid.size() - 2);
            int index = oid.last();
            if (variableType == MEMORY_POOL_NAME[MEMORY_POOL_NAME.length - 1]) {
                String name = toString(walk.get(oid));
                DeviceResource deviceResource = new DeviceResource(String.valueOf(index), name, 0,
                        DeviceResource.Type.STORAGE_RAM);
                deviceResource.setAllocationUnits(1);
                // Allocation units of 1 make the size a plain count as read from the device.
                memoryPools.put(index, deviceResource);
            } else if ((variableType == MEMORY_POOL_FREE[MEMORY_POOL_FREE.length - 1])
                    || (variableType == MEMORY_POOL_USED[MEMORY_POOL_USED.length - 1])) {
                // Used and free values are added only for pools whose name row has already been
                // seen; the size sums both, e.g. used 300 and free 700 give size 1000.
                DeviceResource deviceResource = memoryPools.get(index);
                if (deviceResource != null) {
                    long partialSize = walk.get(oid).toLong();
                    deviceResource.setSize(deviceResource.getSize() + partialSize);
                }
            }
        }

        // Pool order follows HashMap iteration, not the device's index order.
        deviceResources.addAll(memoryPools.values());

        deviceResources.addAll(getBgpSessions());
        deviceResources.addAll(getSensors());
        deviceResources.addAll(getOSPFLinkSesions());

        return deviceResources;
	}

    /**
     * Walks the name column of the temperature and fan tables separately; a failure on one table
     * leaves the other's sensors in the result and a failure on both yields an empty list.
     */
    private Collection<? extends DeviceResource> getSensors() {
    	List<DeviceResource> sensors = new LinkedList<DeviceResource>();
		try {
			Map<OID, Variable> walk = this.snmpConnector.walk(new OID(ciscoEnvMonTemperatureStatusEntry).append(2));
			for (Iterator<Map.Entry<OID, Variable>> it = walk.entrySet().iterator(); it.hasNext();) {
				Map.Entry<OID, Variable> entry = it.next();
				// The last sub-identifier becomes the sensor sub-index that getSensorChanges later
				// appends to the state column.
				String subIdx = Integer.toString(entry.getKey().last());
				sensors.add(new DeviceResource(subIdx, toString(entry.getValue()), 0, DeviceResource.Type.TEMPERATURE_SENSOR));
			}
		} catch (SnmpConnectorException e) {}
		try {
			Map<OID, Variable> walk = this.snmpConnector.walk(new OID(ciscoEnvMonFanStatusEntry).append(2));
			for (Iterator<Map.Entry<OID, Variable>> it = walk.entrySet().iterator(); it.hasNext();) {
				Map.Entry<OID, Variable> entry = it.next();
				String subIdx = Integer.toString(entry.getKey().last());
				sensors.add(new DeviceResource(subIdx, toString(entry.getValue()), 0, DeviceResource.Type.FAN_SENSOR));
			}
		} catch (SnmpConnectorException e) {}
		return sensors;
	}

    /**
     * Discovers OSPF neighbors and sets each link's initial alert flag from its state; the catch
     * sits outside the loop, so a failed GET keeps the links found so far and drops the rest.
     */
    private Collection<? extends DeviceResource> getOSPFLinkSesions() {
    	List<DeviceResource> ospfSessions = new LinkedList<DeviceResource>();
    	try {
    		OID ospfNbrIpAddr = new OID(ciscoOspfNbrEntry).append(1);
    		OID ospfStateOID = new OID(ciscoOspfNbrEntry).append(6);
    		// Neighbor indexes have several sub-identifiers, so the sub-index is cut out of the
    		// OID text instead of taken as the last value.
    		int ospfNbrIpAddrStrLength = ospfNbrIpAddr.toString().length();
    		Map<OID, Variable> walk = this.snmpConnector.walk(ospfNbrIpAddr);
    		for (Iterator<Map.Entry<OID, Variable>> it = walk.entrySet().iterator(); it.hasNext();) {
    			Map.Entry<OID, Variable> entry = it.next();
    			// Skips the column prefix and the following dot: for a key equal to the column OID
    			// followed by .x.y the sub-index is x.y.
    			String subIdx = entry.getKey().toString().substring(ospfNbrIpAddrStrLength+1);
 				DeviceResource resource = new DeviceResource(subIdx, toString(entry.getValue()), 0, DeviceResource.Type.OSPF_LINK);
				

				// One extra GET per neighbor reads its current state so the new resource starts
				// with the right alert flag.
				int value = this.snmpConnector.get(new OID(ospfStateOID).append(resource.getSubIndex())).toInt();
				log.debug("Discover OSPF Link state {} for resource {}", value, resource.getName());
				boolean openAlert = (value != 8); // 8 = full
				resource.setOspfLinkAlertOpened(openAlert);
				ospfSessions.add(resource);
			}
     	} catch (SnmpConnectorException e) {}
    	return ospfSessions;
    }

	/**
	 * Walks the policy-to-interface column and builds classes for each policy attached to a
	 * requested interface; any exception is logged and the classes gathered so far are returned.
	 */
	@Override
    public List<QosClass> getQosClasses(List<Integer> ifIndexes) {
        List<QosClass> qosClasses = new ArrayList<QosClass>();

        try {
            Map<OID, Variable> walk = snmpConnector.walk(new OID(QOS_IF_INDEX));
            for (OID oid : walk.keySet()) {
                int ifIndex = walk.get(oid).toInt();
                int policyIndex = oid.last();

                if (ifIndexes.contains(ifIndex)) {
                    qosClasses.addAll(getServicePolicyClasses(ifIndex, policyIndex));
                }
            }
        } catch (Exception e) {
            log.warn("error while retrieving " + getDevice().getIp() + " QoS classes for interfaces " + ifIndexes, e);
        }

        return qosClasses;
    }

    /**
     * Collects every interface that has at least one service policy; the set keeps one entry for
     * an interface with several policies, for example an input and an output one.
     */
    @Override
    public Set<Integer> getIfIndexesWithQos() throws SnmpConnectorException {
        Set<Integer> ifIndexes = new HashSet<Integer>();

        Map<OID, Variable> walk = snmpConnector.walk(new OID(QOS_IF_INDEX));
        for (OID oid : walk.keySet()) {
            int ifIndex = walk.get(oid).toInt();
            ifIndexes.add(ifIndex);
        }

        return ifIndexes;
    }

    /**
     * Discovers IP SLAs in passes: the tag walk creates one IpSla per admin index, and the type,
     * frequency, life and target walks fill them in by the same index.
     */
    @Override
    public List<IpSla> getIpSlas() {
        List<IpSla> ipSlas = null;
        try {
            Map<OID, Variable> tags = snmpConnector.walk(new OID(RTT_CONTROL_ROW_TAG));
            ipSlas = new ArrayList<IpSla>(tags.size());
            Map<Integer, IpSla> ipSlaMap = new HashMap<Integer, IpSla>(MapUtil.getSize(tags.size()));
            for (OID oid : tags.keySet()) {
                int adminIndex = oid.last();
                IpSla ipSla = new IpSla(String.valueOf(adminIndex));
                ipSla.setName(tags.get(oid).toString());
                ipSlas.add(ipSla);
                ipSlaMap.put(adminIndex, ipSla);
            }

            Map<OID, Variable> types = snmpConnector.walk(new OID(RTT_CONTROL_ROW_TYPE));
            for (OID oid : types.keySet()) {
                // An unknown type code throws ArrayIndexOutOfBoundsException, caught by the outer
                // handler, which then returns the SLAs built so far with their remaining fields
                // unset.
                ipSlaMap.get(oid.last()).setType(IpSla.Type.values()[types.get(oid).toInt()]);
            }

            Map<OID, Variable> frequencies = snmpConnector.walk(new OID(RTT_CONTROL_ROW_FREQUENCY));
            for (OID oid : frequencies.keySet()) {
                ipSlaMap.get(oid.last()).setFrequency(frequencies.get(oid).toInt());
            }

            Map<OID, Variable> lifes = snmpConnector.walk(new OID(RTT_CONTROL_ROW_LIFE));
            for (OID oid : lifes.keySet()) {
                ipSlaMap.get(oid.last()).setLife(lifes.get(oid).toInt());
            }

            Map<OID, Variable> targetAddresses = snmpConnector.walk(new OID(RTT_MON_ECHO_ADMIN_TARGET_ADDRESS));
            for (OID oid : targetAddresses.keySet()) {
                IpSla ipSla = ipSlaMap.get(oid.last());
                IpSla.Type type = ipSla.getType();
                String targetAddress = targetAddresses.get(oid).toString();
                // IP addresses shown in HEX format, convert to decimal
                if (type == IpSla.Type.echo || type == IpSla.Type.udpEcho || type == IpSla.Type.tcpConnect
                        || type == IpSla.Type.jitter || type == IpSla.Type.dlsw || type == IpSla.Type.dns
                        || type == IpSla.Type.http || type == IpSla.Type.dhcp) {
                    try {
                        targetAddress = Ip.fromHexToDecimal(targetAddress);
                    } catch (NumberFormatException e) {
                        log.error(
                                "IP address cannot be converted to decimal: ipAddress = '{}', ipSla = {}, device = '{}'",
                                new Object[] { targetAddress, ipSla.getSubIndex(), getDevice().getIp() });
                    }
                }
                ipSla.setTargetAddress(targetAddress);
            }
        } catch (Exception e) {
            log.error("error while retrieving device '" + getDevice().getIp() + "' IP SLAs", e);
        }
        // The list is null only when the first walk failed, in which case an empty list is
        // returned.
        return ipSlas != null ? ipSlas : new ArrayList<IpSla>(0);
    }

    /**
     *
     * @return The log history from the current device, or an empty list if there is no log or the device doesn't
     *         support log.
     * @throws SnmpConnectorException
     *             In case of low level SNMP error.
     */
    public List<LogHistoryEntry> getLogHistory() throws SnmpConnectorException {
        // Entries are keyed by row index so every column of the same row lands on one
        // LogHistoryEntry.
        Map<Integer, LogHistoryEntry> entries = new HashMap<Integer, LogHistoryEntry>();
        Map<OID, Variable> walk = snmpConnector.walk(new OID(LOG_HISTORY_ENTRY));

        for (OID oid : walk.keySet()) {
            int entryIndex = oid.last();
            // The second-to-last sub-identifier selects the field; columns without a matching
            // constant still create the entry but set nothing on it.
            int fieldType = oid.get(oid.size() - 2);
            Variable variable = walk.get(oid);
            LogHistoryEntry entry = MapUtil.checkKey(entries, entryIndex, LogHistoryEntry.class, true, entryIndex);
            if (fieldType == LOG_HISTORY_ENTRY_FACILITY) {
                entry.setFacility(variable.toString());
            } else if (fieldType == LOG_HISTORY_ENTRY_SEVERITY) {
                entry.setSeverity(variable.toString());
            } else if (fieldType == LOG_HISTORY_ENTRY_NAME) {
                entry.setName(variable.toString());
            } else if (fieldType == LOG_HISTORY_ENTRY_TEXT) {
                entry.setText(variable.toString());
            } else if (fieldType == LOG_HISTORY_ENTRY_TIMESTAMP) {
                // The timestamp column must be TimeTicks; the date is the device's stored
                // sysUpTime plus this offset in milliseconds.
                long milliseconds = ((TimeTicks) variable).toMilliseconds();
                entry.setTimestamp(milliseconds);
                entry.setDate(getDevice().getSysUpTime() + milliseconds);
            }
        }

        // Entry order follows HashMap iteration, not log order.
        return new ArrayList<LogHistoryEntry>(entries.values());
    }

    /**
     * Starts a remote ping from the device to its latency measurement IP using the driver's
     * private ping row; the result is read later through getLatencyValueOid and cleared by
     * destroyLatencyValue.
     */
    @Override
    public boolean measureLatency() {
        boolean sent = false;
        List<Pair<OID, ? extends Variable>> pingParameters = new ArrayList<Pair<OID, ? extends Variable>>(7);
        // The first batch destroys any row left at this index, recreates it in create-and-wait
        // state and fills owner, protocol, packet count 5, packet size 100 and target address.
        pingParameters.add(Pair.<OID, Variable> of(pingStatusOid, new Integer32(PING_ENTRY_STATUS_DESTROY)));
        pingParameters.add(Pair.<OID, Variable> of(pingStatusOid, new Integer32(PING_ENTRY_STATUS_CREATE_WAIT)));
        pingParameters.add(Pair.<OID, Variable> of(pingOwnerOid, new OctetString("nms")));
        pingParameters.add(Pair.<OID, Variable> of(pingProtocolOid, new Integer32(1))); // 1=ip
        pingParameters.add(Pair.<OID, Variable> of(pingPacketCountOid, new Integer32(5)));
        pingParameters.add(Pair.<OID, Variable> of(pingPacketSizeOid, new Integer32(100)));
        pingParameters.add(Pair.<OID, Variable> of(pingAddressOid, new OctetString(Ip.getOctets(getDevice()
                .getLatencyMeasurementIp()))));
        try {
            snmpConnector.set(pingParameters);
            // Activation is a separate SET after the row is filled; the method returns true only
            // when both SETs succeed.
            snmpConnector.set(pingStatusOid, new Integer32(PING_ENTRY_STATUS_ACTIVE));
            sent = true;
        } catch (SnmpConnectorException e) {
            // Failures with cause code 12 are not logged; all other failures are logged at warn
            // level.
            if (e.getCauseCode() != 12) {
                log.warn("error while measuring latency for device " + device.getIp());
            }
        }
        return sent;
    }

    /**
     * Reads the inbound, outbound and dropped octet counters of one QoS class in a single GET,
     * indexed by policy index and class object index.
     */
    @Override
    public SqlInsertableRowDescriptor getStats(QosClass qosClass, long time, String tableName)
            throws SnmpConnectorException {
        SqlInsertableRowDescriptor descriptor = null;
        int qosPolicyIndex = qosClass.getPolicyIndex();
        int objectIndex = qosClass.getPrimaryIndex();
        int[] oidSubIndex = new int[] { qosPolicyIndex, objectIndex };
        OID inboundOctetsOid = new OID(INBOUND_OCTETS, oidSubIndex);
        OID outboundOctetsOid = new OID(OUTBOUND_OCTETS, oidSubIndex);
        OID droppedOctetsOid = new OID(DROPPED_OCTETS, oidSubIndex);
        List<OID> oids = Arrays.asList(new OID[] { inboundOctetsOid, outboundOctetsOid, droppedOctetsOid });
        Map<OID, Variable> values = snmpConnector.get(oids);
        Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(7));
        properties.put(ZzQosClassStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
        properties.put(ZzQosClassStatsEntry.Prop.interfaceId.getColumnName(), qosClass.getIface().getId());
        properties.put(ZzQosClassStatsEntry.Prop.qosClassId.getColumnName(), qosClass.getId());
        properties.put(ZzQosClassStatsEntry.Prop.time.getColumnName(), time);
        // If the inbound counter reports no such instance no row is built and null is returned;
        // the other two counters are added without checking their result.
        int errorCode = checkNAddUnsigned64(values.get(inboundOctetsOid), properties,
                ZzQosClassStatsEntry.Prop.inboundOctets.getColumnName());
        if (errorCode != SMIConstants.EXCEPTION_NO_SUCH_INSTANCE) {
            checkNAddUnsigned64(values.get(outboundOctetsOid), properties,
                    ZzQosClassStatsEntry.Prop.outboundOctets.getColumnName());
            checkNAddUnsigned64(values.get(droppedOctetsOid), properties,
                    ZzQosClassStatsEntry.Prop.droppedOctets.getColumnName());
            descriptor = new SqlInsertableRowDescriptor(tableName, properties);
        }

        return descriptor;

    }

    /**
     * Picks the statistics reader by SLA type; the jitter and HTTP readers parse the sub-index
     * outside their own try, so a NumberFormatException reaches this IllegalArgumentException
     * handler and yields null.
     */
    @Override
    public SqlInsertableRowDescriptor getStats(IpSla ipSla, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        try {
            IpSla.Type type = ipSla.getType();
            if (type == IpSla.Type.jitter) {
                descriptor = getIpSlaJitterStats(ipSla, time, tableName);
            } else if (type == IpSla.Type.http) {
                descriptor = getIpSlaHttpStats(ipSla, time, tableName);
            } else {
                descriptor = getIpSlaStats(ipSla, time, tableName);
            }
        } catch (IllegalArgumentException e) {
            log.debug("error while getting device " + device.getIp() + " IP SLA " + ipSla.getSubIndex()
                    + " stats, unkown type " + ipSla.getType());
        }
        return descriptor;
    }

    /**
     * Reads only the completion time and stores it as latency; any exception, including a bad
     * sub-index, is logged at debug level and returns null.
     */
    protected SqlInsertableRowDescriptor getIpSlaStats(IpSla ipSla, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        try {
            int adminIndex = Integer.parseInt(ipSla.getSubIndex());
            int[] oidSubIndex = new int[] { adminIndex };
            Variable completionTimeVar = snmpConnector.get(new OID(RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME,
                    oidSubIndex));

            Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
            properties.put(ZzIpSlaStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
            properties.put(ZzIpSlaStatsEntry.Prop.ipSlaId.getColumnName(), ipSla.getId());
            properties.put(ZzIpSlaStatsEntry.Prop.time.getColumnName(), time);

            checkNAddInt(completionTimeVar, properties, ZzIpSlaStatsEntry.Prop.latency.getColumnName());
            descriptor = new SqlInsertableRowDescriptor(tableName, properties);

        } catch (Exception e) {
            log.debug("error while getting device " + device.getIp() + " IP SLA " + ipSla.getSubIndex() + " stats");
        }
        return descriptor;

    }

    /**
     * Jitter SLAs store completion time as latency, average source-to-destination jitter as a,
     * destination-to-source jitter as b, and the two packet loss values as c and d.
     */
    protected SqlInsertableRowDescriptor getIpSlaJitterStats(IpSla ipSla, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        int adminIndex = Integer.parseInt(ipSla.getSubIndex());
        int[] oidSubIndex = new int[] { adminIndex };
        OID completionTimeOid = new OID(RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME, oidSubIndex);
        OID avgSdjOid = new OID(RTT_MON_LATEST_JITTER_OPER_AVG_SDJ, oidSubIndex);
        OID avgDsjtOid = new OID(RTT_MON_LATEST_JITTER_OPER_AVG_DSJ, oidSubIndex);
        OID packetLossSdOid = new OID(RTT_MON_LATEST_JITTER_OPER_PACKET_LOSS_SD, oidSubIndex);
        OID packetLossDsOid = new OID(RTT_MON_LATEST_JITTER_OPER_PACKET_LOSS_DS, oidSubIndex);
        try {
            Map<OID, Variable> values = snmpConnector.get(Arrays.asList(new OID[] { completionTimeOid, avgSdjOid,
                    avgDsjtOid, packetLossSdOid, packetLossDsOid }));

            Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(8));
            properties.put(ZzIpSlaStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
            properties.put(ZzIpSlaStatsEntry.Prop.ipSlaId.getColumnName(), ipSla.getId());
            properties.put(ZzIpSlaStatsEntry.Prop.time.getColumnName(), time);

            checkNAddInt(values.get(completionTimeOid), properties, ZzIpSlaStatsEntry.Prop.latency.getColumnName());
            checkNAddInt(values.get(avgSdjOid), properties, ZzIpSlaStatsEntry.Prop.a.getColumnName());
            checkNAddInt(values.get(avgDsjtOid), properties, ZzIpSlaStatsEntry.Prop.b.getColumnName());
            checkNAddInt(values.get(packetLossSdOid), properties, ZzIpSlaStatsEntry.Prop.c.getColumnName());
            checkNAddInt(values.get(packetLossDsOid), properties, ZzIpSlaStatsEntry.Prop.d.getColumnName());

            descriptor = new SqlInsertableRowDescriptor(tableName, properties);

        } catch (Exception e) {
            log.debug("error while getting device " + device.getIp() + " IP SLA jitter " + ipSla.getSubIndex()
                    + " stats");
        }
        return descriptor;
    }

    /**
     * HTTP SLAs store completion time as latency and the DNS, TCP connect and transaction RTTs as
     * a, b and c.
     */
    protected SqlInsertableRowDescriptor getIpSlaHttpStats(IpSla ipSla, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;

        int adminIndex = Integer.parseInt(ipSla.getSubIndex());
        int[] oidSubIndex = new int[] { adminIndex };
        OID completionTimeOid = new OID(RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME, oidSubIndex);
        OID dnsRttOid = new OID(RTT_MON_LATEST_HTTP_OPER_DNS_RTT, oidSubIndex);
        OID tcpConnectRttOid = new OID(RTT_MON_LATEST_HTTP_OPER_TCP_CONNECT_RTT, oidSubIndex);
        OID transactionRttOid = new OID(RTT_MON_LATEST_HTTP_OPER_TRANSACTION_RTT, oidSubIndex);
        try {
            Map<OID, Variable> values = snmpConnector.get(Arrays.asList(new OID[] { completionTimeOid, dnsRttOid,
                    tcpConnectRttOid, transactionRttOid }));

            Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(8));
            properties.put(ZzIpSlaStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
            properties.put(ZzIpSlaStatsEntry.Prop.ipSlaId.getColumnName(), ipSla.getId());
            properties.put(ZzIpSlaStatsEntry.Prop.time.getColumnName(), time);

            checkNAddInt(values.get(completionTimeOid), properties, ZzIpSlaStatsEntry.Prop.latency.getColumnName());
            checkNAddInt(values.get(dnsRttOid), properties, ZzIpSlaStatsEntry.Prop.a.getColumnName());
            checkNAddInt(values.get(tcpConnectRttOid), properties, ZzIpSlaStatsEntry.Prop.b.getColumnName());
            checkNAddInt(values.get(transactionRttOid), properties, ZzIpSlaStatsEntry.Prop.c.getColumnName());

            descriptor = new SqlInsertableRowDescriptor(tableName, properties);

        } catch (Exception e) {
            log.debug("error while getting device " + device.getIp() + " IP SLA HTTP " + ipSla.getSubIndex() + " stats");
        }
        return descriptor;
    }

    /**
     * Reads the policy direction, then all of its QoS objects, then links them into classes; any
     * failure gives an empty list for this policy only.
     */
    protected List<QosClass> getServicePolicyClasses(int ifIndex, int policyIndex) {
        List<QosClass> qosClasses = null;

        try {
            int direction = snmpConnector.get(new OID(QOS_POLICY_DIRECTION, new int[] { policyIndex })).toInt();
            QosClass.Direction qosClassDirection = (direction == QOS_POLICY_DIRECTION_INPUT) ? QosClass.Direction.IN
                    : QosClass.Direction.OUT;
            Map<Integer, Object> qosObjects = getQosObjects(ifIndex, policyIndex, qosClassDirection);
            qosClasses = buildQosClasses(policyIndex, qosObjects);
        } catch (Exception e) {
            log.debug("error while retrieving " + getDevice().getIp() + " service policy " + policyIndex + " classes");
        }

        return qosClasses != null ? qosClasses : Collections.<QosClass> emptyList();
    }

    /**
     * Walks the object type column of one policy and fetches each object with its own GETs; the
     * map holds Policy, QosClass, Match, Queueing or Police values, and a value is null where its
     * fetch failed.
     */
    protected Map<Integer, Object> getQosObjects(int ifIndex, int policyIndex, QosClass.Direction direction) {
        Map<Integer, Object> qosObjects = new HashMap<Integer, Object>();

        try {
            Map<OID, Variable> walk = snmpConnector.walk(new OID(QOS_OBJECT_TYPE, new int[] { policyIndex }));
            for (OID oid : walk.keySet()) {
                int type = walk.get(oid).toInt();
                int objectIndex = oid.last();
                if (type == QOS_OBJECT_TYPE_POLICY) {
                    qosObjects.put(objectIndex, getPolicy(policyIndex, objectIndex));
                } else if (type == QOS_OBJECT_TYPE_CLASS) {
                    qosObjects.put(objectIndex, getQosClass(ifIndex, policyIndex, objectIndex, direction));
                } else if (type == QOS_OBJECT_TYPE_MATCH) {
                    qosObjects.put(objectIndex, getMatch(policyIndex, objectIndex));
                } else if (type == QOS_OBJECT_TYPE_QUEUEING) {
                    qosObjects.put(objectIndex, getQueueing(policyIndex, objectIndex));
                } else if (type == QOS_OBJECT_TYPE_POLICE) {
                    qosObjects.put(objectIndex, getPolice(policyIndex, objectIndex));
                }
            }
        } catch (Exception e) {
            log.debug("error while retrieving " + getDevice().getIp() + " QoS objects for service policy "
                    + policyIndex);
        }

        return qosObjects;
    }

    /**
     * Joins objects through the parent index table: children of a class add match, bandwidth or
     * police properties to it, and classes whose parent is a Policy object are returned with that
     * policy's name.
     */
    protected List<QosClass> buildQosClasses(int policyIndex, Map<Integer, Object> qosObjects) {
        List<QosClass> qosClasses = new ArrayList<QosClass>();
        Map<Integer, Integer> childParentRelationship = getChildParentRelationship(policyIndex);
        for (Integer childObjectIndex : childParentRelationship.keySet()) {
            Integer parentObjectIndex = childParentRelationship.get(childObjectIndex);
            Object childObject = qosObjects.get(childObjectIndex);
            Object parentObject = qosObjects.get(parentObjectIndex);

            // QosClass objects are shared references, so properties added here reach the returned
            // class whatever order the child and parent entries are visited in.
            if (parentObject instanceof QosClass) {
                QosClass qosClass = (QosClass) parentObject;

                if (childObject instanceof Match) {
                    Match match = (Match) childObject;
                    qosClass.addProperties(Collections.singletonList(new Property("match", match.name)));
                } else if (childObject instanceof Queueing) {
                    Queueing queueing = (Queueing) childObject;
                    qosClass.addProperties(Collections.singletonList(new Property("bandwidth", queueing
                            .bandwidthToString())));
                } else if (childObject instanceof Police) {
                    Police police = (Police) childObject;
                    List<Property> properties = new ArrayList<Property>(5);
                    properties.add(new Property("rate", police.rateToString()));
                    properties.add(new Property("burstSize", police.burstSizeToString()));
                    properties.add(new Property("extBurstSize", police.extBurstSizeToString()));
                    properties.add(new Property("conformAction", Police.Action.toString(police.conformAction)));
                    properties.add(new Property("exceedAction", Police.Action.toString(police.exceedAction)));
                    qosClass.addProperties(properties);
                }
            } else if (parentObject instanceof Policy) {
                // Classes nested under another class, not a policy, are never added to the result.
                if (childObject instanceof QosClass) {
                    Policy policy = (Policy) parentObject;
                    QosClass qosClass = (QosClass) childObject;
                    qosClass.setPolicy(policy.name);
                    // Depth is stored as the tertiary index.
                    qosClass.setTertiaryIndex(getQosObjectDeep(childObjectIndex, childParentRelationship));
                    qosClasses.add(qosClass);
                }
            }
        }

        return qosClasses;
    }

    /**
     * Counts the steps from an object's parent up to the root. Example: 5 has parent 3, 3 has
     * parent 1, 1 has parent 0; the loop moves 3 to 1 and then 1 to 0, giving 2. A missing parent
     * entry also ends the count.
     */
    private static int getQosObjectDeep(Integer objectIndex, Map<Integer, Integer> childParentRelationship) {
        int deep = 0;

        Integer parentObjectIndex = childParentRelationship.get(objectIndex);
        while (parentObjectIndex != null && parentObjectIndex != 0) { // parent 0 is the root
            parentObjectIndex = childParentRelationship.get(parentObjectIndex);
            deep++;
        }

        return deep;
    }

    /**
     * Builds a QosClass named from the class-map table; the object index is kept as primary index
     * for the octet counter OIDs and the config index as secondary index. Any failure returns
     * null.
     */
    protected QosClass getQosClass(int ifIndex, int policyIndex, int objectIndex, QosClass.Direction direction) {
        QosClass qosClass = null;

        int configIndex = getConfigIndex(policyIndex, objectIndex);
        try {
            String name = snmpConnector.get(new OID(QOS_CLASS_MAP_NAME, new int[] { configIndex })).toString();
            qosClass = new QosClass(ifIndex);
            qosClass.setName(name);
            qosClass.setPrimaryIndex(objectIndex);
            qosClass.setSecondaryIndex(configIndex);
            qosClass.setPolicyIndex(policyIndex);
            qosClass.setDirection(direction);
        } catch (Exception e) {
            log.debug("error while retrieving " + getDevice().getIp() + " QoS class " + configIndex);
        }

        return qosClass;
    }

    /**
     * Builds a Policy holding the policy-map name; any failure returns null and the object is then
     * missing from buildQosClasses' joins.
     */
    protected Policy getPolicy(int policyIndex, int objectIndex) {
        Policy policy = null;

        int configIndex = getConfigIndex(policyIndex, objectIndex);
        try {
            String name = snmpConnector.get(new OID(QOS_POLICY_MAP_NAME, new int[] { configIndex })).toString();
            policy = new Policy();
            policy.objectIndex = objectIndex;
            policy.configIndex = configIndex;
            policy.name = name;
        } catch (Exception e) {
            log.debug("error while retrieving " + getDevice().getIp() + " policy " + configIndex);
        }

        return policy;
    }

    /**
     * Builds a Match holding the match statement name read through the config index; null on
     * failure.
     */
    protected Match getMatch(int policyIndex, int objectIndex) {
        Match match = null;

        int configIndex = getConfigIndex(policyIndex, objectIndex);
        try {
            String name = snmpConnector.get(new OID(QOS_MATCH_STMT_NAME, new int[] { configIndex })).toString();
            match = new Match();
            match.objectIndex = objectIndex;
            match.configIndex = configIndex;
            match.name = name;
        } catch (Exception e) {
            log.debug("error while retrieving " + getDevice().getIp() + " match " + configIndex);
        }
        return match;
    }

    /**
     * Reads all six police columns in one GET; the 64-bit rate is used unless it comes back as an
     * exception value, in which case the 32-bit rate is used.
     */
    protected Police getPolice(int policyIndex, int objectIndex) {
        Police police = null;

        int configIndex = getConfigIndex(policyIndex, objectIndex);
        try {
            int[] oidSubIndex = new int[] { configIndex };
            OID rateOid = new OID(QOS_POLICE_RATE, oidSubIndex);
            OID burstSizeOid = new OID(QOS_POLICE_BURST_SIZE, oidSubIndex);
            OID extBurstSizeOid = new OID(QOS_POLICE_EXT_BURST_SIZE, oidSubIndex);
            OID conformActionOid = new OID(QOS_POLICE_CONFORM_ACTION, oidSubIndex);
            OID exceedActionOid = new OID(QOS_POLICE_EXCEED_ACTION, oidSubIndex);
            OID rate64Oid = new OID(QOS_POLICE_RATE_64, oidSubIndex);
            List<OID> oids = new ArrayList<OID>(6);
            oids.add(rateOid);
            oids.add(burstSizeOid);
            oids.add(extBurstSizeOid);
            oids.add(conformActionOid);
            oids.add(exceedActionOid);
            oids.add(rate64Oid);

            Map<OID, Variable> values = snmpConnector.get(oids);
            police = new Police();
            police.objectIndex = objectIndex;
            police.configIndex = configIndex;
            Variable rateVariable = values.get(rate64Oid);
            rateVariable = rateVariable.isException() ? values.get(rateOid) : rateVariable;
            // The rate is parsed from the value's text into a BigInteger; any failure here or in
            // the int conversions returns null.
            police.rate = new BigInteger(rateVariable.toString());
            police.burstSize = values.get(burstSizeOid).toInt();
            police.extBurstSize = values.get(extBurstSizeOid).toInt();
            police.conformAction = values.get(conformActionOid).toInt();
            police.exceedAction = values.get(exceedActionOid).toInt();
        } catch (Exception e) {
            log.debug("error while retrieving {} QoS police action {} {}",
                    Array.of(new Object[] { getDevice().getIp(), configIndex }));
        }

        return police;
    }

    /**
     * Reads bandwidth and its unit code in one GET; any failure returns null.
     */
    protected Queueing getQueueing(int policyIndex, int objectIndex) {
        Queueing queueing = null;

        int configIndex = getConfigIndex(policyIndex, objectIndex);
        try {
            int[] oidSubIndex = new int[] { configIndex };
            OID bandwidthOid = new OID(QOS_QUEUEING_BANDWIDTH, oidSubIndex);
            OID bandwidthUnitsOid = new OID(QOS_QUEUEING_BANDWIDTH_UNITS, oidSubIndex);
            List<OID> oids = new ArrayList<OID>(2);
            oids.add(bandwidthOid);
            oids.add(bandwidthUnitsOid);

            Map<OID, Variable> values = snmpConnector.get(oids);
            queueing = new Queueing();
            queueing.objectIndex = objectIndex;
            queueing.configIndex = configIndex;
            queueing.bandwidth = values.get(bandwidthOid).toInt();
            queueing.bandwidthUnits = values.get(bandwidthUnitsOid).toInt();
        } catch (Exception e) {
            log.debug("error while retrieving " + getDevice().getIp() + " queueing action " + configIndex);
        }

        return queueing;
    }

    /**
     * Maps a runtime object to its configuration index; -1 is returned, with a warning logged, if
     * the GET fails.
     */
    protected int getConfigIndex(int policyIndex, int objectIndex) {
        int configIndex = -1;
        try {
            int[] oidSubIndex = new int[] { policyIndex, objectIndex };
            configIndex = snmpConnector.get(new OID(QOS_CONFIG_INDEX, oidSubIndex)).toInt();
        } catch (Exception e) {
            log.warn("error while retrieving " + getDevice().getIp() + " config index: policyIndex=" + policyIndex
                    + ", objectIndex=" + objectIndex, e);
        }

        return configIndex;
    }

    /**
     * Builds a child-to-parent index map for one policy; on SnmpConnectorException it returns an
     * empty immutable map, so buildQosClasses then returns no classes.
     */
    protected Map<Integer, Integer> getChildParentRelationship(int policyIndex) {
        Map<Integer, Integer> childParent = Collections.emptyMap();
        try {
            Map<OID, Variable> walk = snmpConnector.walk(new OID(QOS_PARENT_INDEX, new int[] { policyIndex }));

            childParent = new HashMap<Integer, Integer>(MapUtil.getSize(walk.size()));
            for (OID oid : walk.keySet()) {
                int childObjectIndex = oid.last();
                int parentObjectIndex = walk.get(oid).toInt();
                childParent.put(childObjectIndex, parentObjectIndex);
            }
        } catch (SnmpConnectorException e) {
            log.debug("error while retrieving " + getDevice().getIp() + " child/parent relationships: policyIndex="
                    + policyIndex);
        }

        return childParent;
    }

    /**
     * Dispatches by resource type; sensor, OSPF and any other types get no statistics and null is
     * returned.
     */
    @Override
    public SqlInsertableRowDescriptor getStats(DeviceResource deviceResource, long time, String tableName)
            throws SnmpConnectorException {
        
        SqlInsertableRowDescriptor descriptor = null;
        if (DeviceResource.Type.DEVICE_PROCESSOR.equals(deviceResource.getResourceType())) {
            descriptor = getProcessorStats(deviceResource, time, tableName);
        } else if (DeviceResource.Type.isStorage(deviceResource.getResourceType())) {
            descriptor = getStorageResourceStats(deviceResource, time, tableName);
        } else if (DeviceResource.Type.BGP_SESSION.equals(deviceResource.getResourceType())) {
        	// BGP statistics come from the inherited reader; getBGPStatsExclusive is not called
        	// here.
        	descriptor = super.getBGPStats(deviceResource, time, tableName);
        }
        
        return descriptor;
    }

    /**
     * The CPU value comes from a single scalar regardless of sub-index; the sub-index is parsed
     * outside the try and used only in the log message.
     */
    @Override
    protected SqlInsertableRowDescriptor getProcessorStats(DeviceResource deviceResource, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        if (DeviceResource.Type.DEVICE_PROCESSOR.equals(deviceResource.getResourceType())) {
        	int subIndex = Integer.parseInt(deviceResource.getSubIndex());
            try {
            	Variable cpuUseVar =  snmpConnector.get(CPU_USE_OID);

            	Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
                checkNAddLong(cpuUseVar, properties, ZzDeviceResourceStatsEntry.Prop.used.getColumnName());
                descriptor = new SqlInsertableRowDescriptor(tableName, properties);
            } catch (Exception e) {
                log.debug("error while getting processor " + subIndex + " stats");
            }
        }
        return descriptor;
    }
    
    /**
     * Reads accepted and advertised prefix counters for one BGP session; the row OID is the column
     * plus the session sub-index plus .1.1, so sub-index x addresses column.x.1.1.
     */
    protected SqlInsertableRowDescriptor getBGPStatsExclusive(DeviceResource deviceResource, long time, String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        if (DeviceResource.Type.BGP_SESSION.equals(deviceResource.getResourceType())) {
        	String subIndex = deviceResource.getSubIndex()+".1.1";
            try {
            	OID acceptedPrefixesOid = new OID(CBGP_PEER_ACCEPTED_PREFIXES).append(subIndex);
            	OID advertisedPrefixesOid = new OID(CBGP_PEER_ADVERTISED_PREFIXES).append(subIndex);
                Map<OID, Variable> values = snmpConnector.get(Arrays.asList(acceptedPrefixesOid, advertisedPrefixesOid));
                
                Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
                
                // The id and time columns use the device resource stats names while the prefix
                // counters use the BGP session stats column names.
                checkNAddLong(values.get(acceptedPrefixesOid), properties, ZzBgpSessionStatsEntry.Prop.acceptedPrefixes.getColumnName());
                checkNAddLong(values.get(advertisedPrefixesOid), properties, ZzBgpSessionStatsEntry.Prop.advertisedPrefixes.getColumnName());               

                descriptor = new SqlInsertableRowDescriptor(tableName, properties);
            } catch (Exception e) {
                log.debug("error while getting BGP Sessions" + subIndex + " stats");
            }
        }
        return descriptor;
    }

    /**
     * Handles only RAM pools and reads just the used column; the pool size was fixed at discovery
     * as used plus free.
     */
    @Override
    protected SqlInsertableRowDescriptor getStorageResourceStats(DeviceResource deviceResource, long time,
            String tableName) {
        SqlInsertableRowDescriptor descriptor = null;
        if (DeviceResource.Type.STORAGE_RAM.equals(deviceResource.getResourceType())) {
            int subIndex = Integer.parseInt(deviceResource.getSubIndex());
            int[] oidSubIndex = new int[] { subIndex };
            OID memoryPoolUsedOid = new OID(MEMORY_POOL_USED, oidSubIndex);
            try {
            	Variable memoryPoolUsedVar = snmpConnector.get(memoryPoolUsedOid);

            	Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
                properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);
                checkNAddLong(memoryPoolUsedVar, properties, ZzDeviceResourceStatsEntry.Prop.used.getColumnName());
                descriptor = new SqlInsertableRowDescriptor(tableName, properties);
            } catch (Exception e) {
                log.debug("error while getting memory " + subIndex + " stats");
            }
        }
        return descriptor;
    }

    /**
     * Builds inventory text: a Hardware header line, then one line per hardware entity, each
     * followed by six labelled detail lines when that entity has a row in the detail table. Walk
     * or GET errors end the method with the exception.
     */
    @Override
    public String getInventory() throws SnmpConnectorException {
    	StringBuilder response = new StringBuilder();
    	final List<Integer> indexes = new ArrayList<Integer>();
    	// Only the row indexes of this walk are kept, to decide which entities get detail lines.
    	final Map<OID, Variable> result = snmpConnector.walk(new OID(MANUFACTURER));
    	for (final Iterator<Map.Entry<OID, Variable>> it = result.entrySet().iterator(); it.hasNext();) {
			final Map.Entry<OID, Variable> e = it.next();
			indexes.add(e.getKey().last());
		}
    	final Map<OID, Variable> hardware = snmpConnector.walk(new OID(HARDWARE_INVENTORY));
    	response.append(CiscoDriver.HARDWARE_NAME);
    	response.append(CiscoDriver.NEW_LINE);
    	for(final Iterator<Map.Entry<OID, Variable>> it = hardware.entrySet().iterator();it.hasNext();){
    		final Map.Entry<OID, Variable> e = it.next();
    		response.append(e.getValue().toString());
    		response.append(CiscoDriver.NEW_LINE);
    		final int index = e.getKey().last();
    		if(indexes.contains(index)){
    			final List<OID> oids = new ArrayList<OID>();
    			final int[] subIndex = new int[] { index };
    			final OID manufacturer = new OID(MANUFACTURER, subIndex);
    			oids.add(manufacturer);
    			final OID serialNumber = new OID(SERIAL_NUMBER, subIndex);
    			oids.add(serialNumber);
    			final OID partNumber = new OID(PART_NUMBER, subIndex);
    			oids.add(partNumber);
    			final OID revisionHardware = new OID(REVISION_HARDWARE, subIndex);
    			oids.add(revisionHardware);
    			final OID assemblyNumber = new OID(ASSEMBLY_NUMBER, subIndex);
    			oids.add(assemblyNumber);
    			final OID revision = new OID(REVISION, subIndex);
    			oids.add(revision);
    			Map<OID, Variable> information = null;
    			// One GET per entity that has details, fetching all six columns together.
    			information = snmpConnector.get(oids);
    			response.append(CiscoDriver.MANUFACTURER_NAME);
    			response.append(information.get(manufacturer).toString());
    			response.append(CiscoDriver.NEW_LINE);
    			response.append(CiscoDriver.SERIAL_NUMBER_NAME);
    			response.append(information.get(serialNumber).toString());
    			response.append(CiscoDriver.NEW_LINE);
    			response.append(CiscoDriver.PART_NUMBER_NAME);
    			response.append(information.get(partNumber).toString());
    			response.append(CiscoDriver.NEW_LINE);
    			response.append(CiscoDriver.REVISION_HARDWARE_NAME);
    			response.append(information.get(revisionHardware).toString());
    			response.append(CiscoDriver.NEW_LINE);
    			response.append(CiscoDriver.ASSEMBLY_NUMBER_NAME);
    			response.append(information.get(assemblyNumber).toString());
    			response.append(CiscoDriver.NEW_LINE);
    			response.append(CiscoDriver.REVISION_NAME);
    			response.append(information.get(revision).toString());
    			response.append(CiscoDriver.NEW_LINE);
    		}
    	}
        return response.toString();
    }

    @Override
    protected OID getLatencyValueOid() {
        // The average RTT cell of the same ping row that measureLatency fills.
        return pingAvgRttOid;
    }

    @Override
    protected void destroyLatencyValue() {
        try {
            // Marks the ping row for destruction; a failure is only logged at debug level.
            snmpConnector.set(pingStatusOid, new Integer32(PING_ENTRY_STATUS_DESTROY));
        } catch (SnmpConnectorException e) {
            log.debug("error while destroying latency for device " + device.getIp());
        }
    }

    @Override
    public long getSysUpTime() throws SnmpConnectorException {
        // need to convert to milliseconds
        return snmpConnector.get(SYS_UP_TIME_IN_SECONDS).toInt() * 1000L;
    }

    /**
     * Manual check: binds a driver to one device, prints its discovered IP SLAs and unbinds in the
     * finally block even when discovery throws.
     */
    public static void main(String[] args) {
        Device device = new Device("192.168.45.230");
        device.setSnmpPublicCommunity("COMMUNITY_PLACEHOLDER");
        CiscoDriver ciscoDriver = new CiscoDriver();
        SnmpConnector snmp = new Snmp2Connector();
        ciscoDriver.setSnmpConnector(snmp);
        ciscoDriver.bind(device);
        try {
            List<IpSla> ipSlas = ciscoDriver.getIpSlas();
            for (IpSla ipSla : ipSlas) {
                System.out.println("Index: " + ipSla.getSubIndex() + ", Name: " + ipSla.getName() + ", Type: "
                        + ipSla.getType() + ", Address: " + ipSla.getTargetAddress() + ", Frequency: "
                        + ipSla.getFrequency() + ", Life: " + ipSla.getLife());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ciscoDriver.unbind();
        }
    }

    /**
     * Common indexes of a QoS object: the runtime object index and the configuration index its
     * details were read with.
     */
    private static class QosObject {

        protected int objectIndex;
        protected int configIndex;
    }

    private static class Policy extends QosObject {

        private String name;

    }

    private static class Match extends QosObject {

        private String name;

    }

    /**
     * Queueing details attached to a parent class as a single bandwidth property.
     */
    private static class Queueing extends QosObject {

        private int bandwidth;
        private int bandwidthUnits;

        private enum BandwidthUnits {
            unknown,
            kbps,
            percentage,
            percentageRemaining,
            ratioRemaining;

            public static String toString(int bandwidthUnits) {
                BandwidthUnits[] values = BandwidthUnits.values();
                // Codes outside 1 to length - 1 map to unknown: 2 gives percentage, while 0,
                // negatives and 5 or more give unknown.
                return values[bandwidthUnits > 0 && bandwidthUnits < values.length ? bandwidthUnits : 0].name();
            }

        }

        public String bandwidthToString() {
            // For bandwidth 30 and unit code 2 the text is "30 (percentage)".
            return bandwidth + " (" + BandwidthUnits.toString(bandwidthUnits) + ")";
        }
    }

    /**
     * Police details attached to a parent class as rate, burst, extended burst and the two action
     * names.
     */
    private static class Police extends QosObject {

        private static final String BYTES = "(bytes)";
        private static final String BPS = "(bits/second)";

        private BigInteger rate;
        private int burstSize;
        private int extBurstSize;
        private int conformAction;
        private int exceedAction;

        private enum Action {
            unknown,
            transmit,
            setIpDSCP,
            setIpPrecedence,
            setQosGroup,
            drop,
            setMplsExp,
            setAtmClp,
            setFrDe,
            setL2Cos,
            setDiscardClass,
            setMplsExpTopMost,
            setIpDscpTunnel,
            setIpPrecedenceTunnel,
            setL2CosInner;

            public static String toString(int action) {
                Action[] values = Action.values();
                // There are fifteen names, so codes 1 to 14 map to their ordinal, e.g. 5 gives
                // drop, and any other code gives unknown.
                return values[action > 0 && action < values.length ? action : 0].name();
            }
        }

        public String rateToString() {
            // The rate is shown in bits per second, e.g. a rate of 8000000 gives "8000000
            // (bits/second)".
            return rate.toString() + " " + BPS;
        }

        public String burstSizeToString() {
            // Burst sizes are shown in bytes, e.g. 1500 gives "1500 (bytes)".
            return burstSize + " " + BYTES;
        }

        public String extBurstSizeToString() {
            return extBurstSize + " " + BYTES;
        }

    }

}
