/*
 * Specializes the H3cDriver SNMP driver by supplying its own object identifiers for CPU, memory,
 * class-based QoS and NQA probe statistics, plus a probe-type lookup map, all handed out through
 * overridden protected hooks. The one added behavior is fan discovery: getDeviceResources takes
 * the parent's resource list and appends a fan sensor for each row of the fan-presence column
 * whose value is 1. A main method binds the driver to one device, prints its resources and probes,
 * and runs unbind in a finally block.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.IpSla;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.util.TableEvent;

public class HuaweiDriver extends H3cDriver {
    private static final Logger log = LoggerFactory.getLogger( HuaweiDriver.class );

    /**
     * Base of the fan status table; the speed and presence columns copy it with new OID(...)
     * before calling append, because append changes the OID it is called on and would otherwise
     * alter this shared constant.
     */
    private static final OID hwFanStatusTable = new OID( new int[] { 1, 3, 6, 1, 4, 1, 2011, 5, 25, 31, 1, 1, 10, 1 } );
    private static final OID hwEntityFanSpeed = new OID( hwFanStatusTable ).append( 5 );
    private static final OID hwEntityFanPresent = new OID( hwFanStatusTable ).append( 6 );

    private static final int[] H3C_ENTITY_EXT_CPU_USAGE = new int[] { 1, 3, 6, 1, 4, 1, 2011, 10, 2, 6, 1, 1, 1, 1, 6 };
    private static final int[] H3C_ENTITY_EXT_MEM_SIZE = new int[] { 1, 3, 6, 1, 4, 1, 2011, 10, 2, 6, 1, 1, 1, 1, 10 };
    private static final int[] H3C_ENTITY_EXT_MEM_USAGE = new int[] { 1, 3, 6, 1, 4, 1, 2011, 10, 2, 6, 1, 1, 1, 1, 8 };
    
    /**
     * Instance suffix appended to the three CPU and memory column prefixes below, so the CPU usage
     * OID ends in 1, 6, 3; processorInstance returns this same value.
     */
    private static final int INSTANCE = 3;
    private static final OID H3C_ENTITY_EXT_CPU_USAGE_OID = new OID( H3C_ENTITY_EXT_CPU_USAGE, new int[] { INSTANCE } );
    private static final OID H3C_ENTITY_EXT_MEM_SIZE_OID = new OID( H3C_ENTITY_EXT_MEM_SIZE, new int[] { INSTANCE } );
    private static final OID H3C_ENTITY_EXT_MEM_USAGE_OID = new OID( H3C_ENTITY_EXT_MEM_USAGE, new int[] { INSTANCE } );   

    /**
     * QoS and NQA column prefixes are kept as bare int arrays with no instance suffix and are
     * returned as such by the int[] hooks below.
     */
    private static final int[] H3C_CB_QOS_IF_APPLY_POLICY_NAME = { 1, 3, 6, 1, 4, 1, 2011, 10, 2, 65, 2, 1, 4, 1, 1, 3 };
    private static final int[] H3C_CB_QOS_POLICY_NAME = {1, 3, 6, 1, 4, 1, 2011, 10, 2, 65, 2, 1, 3, 2, 1, 2};    
    private static final int[] H3C_CB_QOS_POLICY_CLASS_CLASSIFIER_NAME = { 1, 3, 6, 1, 4, 1, 2011, 10, 2, 65, 2, 1, 3, 3, 1, 3 };
    private static final int[] H3C_CB_QOS_CLASS_MATCHED_BYTES = { 1, 3, 6, 1, 4, 1, 2011, 10, 2, 65, 2, 1, 5, 6, 2, 1, 2 };
    private static final int[] H3C_CB_QOS_CLASS_FWD_PKTBPS  = { 1, 3, 6, 1, 4, 1, 2011, 10, 2, 65, 2, 1, 5, 6, 2, 1, 4 };
    private static final int[] H3C_CB_QOS_CLASS_DROP_PKTBPS = { 1, 3, 6, 1, 4, 1, 2011, 10, 2, 65, 2, 1, 5, 6, 2, 1, 6 };
    
    private static final int[] H3C_NQA_CTL_LIFE_TIME = { 1, 3, 6, 1, 4, 1, 2011, 10, 8, 3, 1, 10, 1, 5 };
    
    private static final int[] H3C_NQA_JITTER_STATS_PACKET_LOSS_SD = { 1, 3, 6, 1, 4, 1, 2011, 10, 8, 3, 1, 4, 1, 22 };
    private static final int[] H3C_NQA_JITTER_STATS_PACKET_LOSS_DS = { 1, 3, 6, 1, 4, 1, 2011, 10, 8, 3, 1, 4, 1, 23 };
    private static final int[] H3C_NQA_JITTER_STATS_AVE_POSITIVES_SD = { 1, 3, 6, 1, 4, 1, 2011, 10, 8, 3, 1, 4, 1, 24 };
    private static final int[] H3C_NQA_JITTER_STATS_AVE_NEGATIVES_SD = { 1, 3, 6, 1, 4, 1, 2011, 10, 8, 3, 1, 4, 1, 25 };
    private static final int[] H3C_NQA_JITTER_STATS_AVE_POSITIVES_DS = { 1, 3, 6, 1, 4, 1, 2011, 10, 8, 3, 1, 4, 1, 26 };
    private static final int[] H3C_NQA_JITTER_STATS_AVE_NEGATIVES_DS = { 1, 3, 6, 1, 4, 1, 2011, 10, 8, 3, 1, 4, 1, 27 };
    
    /**
     * Maps each probe-type OID to the IpSla.Type it stands for; the seven keys differ only in
     * their last arc.
     */
    private static final Map<OID, IpSla.Type> IP_SLA_TYPES;    
    static {
        Map<OID, IpSla.Type> ipSlaTypes = new HashMap<>();
        ipSlaTypes.put( new OID( new int[] { 1, 3, 6, 1, 4, 1, 2011, 10, 8, 3, 2, 1 } ), IpSla.Type.udpEcho );
        ipSlaTypes.put( new OID( new int[] { 1, 3, 6, 1, 4, 1, 2011, 10, 8, 3, 2, 2 } ), IpSla.Type.tcpConnect );
        ipSlaTypes.put( new OID( new int[] { 1, 3, 6, 1, 4, 1, 2011, 10, 8, 3, 2, 3 } ), IpSla.Type.jitter );
        ipSlaTypes.put( new OID( new int[] { 1, 3, 6, 1, 4, 1, 2011, 10, 8, 3, 2, 4 } ), IpSla.Type.http );
        ipSlaTypes.put( new OID( new int[] { 1, 3, 6, 1, 4, 1, 2011, 10, 8, 3, 2, 5 } ), IpSla.Type.dlsw );
        ipSlaTypes.put( new OID( new int[] { 1, 3, 6, 1, 4, 1, 2011, 10, 8, 3, 2, 6 } ), IpSla.Type.dhcp );
        ipSlaTypes.put( new OID( new int[] { 1, 3, 6, 1, 4, 1, 2011, 10, 8, 3, 2, 7 } ), IpSla.Type.ftp );

        // Wrapped unmodifiable because getIpSlaTypes hands this one static map to every caller, so
        // no caller can change it for the others.
        IP_SLA_TYPES = Collections.unmodifiableMap( ipSlaTypes );
    }

    /**
     * Returns the number already baked into the CPU and memory OIDs, so the two stay consistent if
     * INSTANCE is changed.
     */
    @Override
    protected int processorInstance() {
        return INSTANCE;
    }
    
    @Override
    protected OID entityExtCpuUsage() {
        return H3C_ENTITY_EXT_CPU_USAGE_OID;
    }
    
    @Override
    protected OID entityExtMemSize() {
        return H3C_ENTITY_EXT_MEM_SIZE_OID;
    }
    
    @Override
    protected OID entityExtMemUsage() {
        return H3C_ENTITY_EXT_MEM_USAGE_OID;
    }
        
    @Override
    protected int[] qosPolicyName() {
        return H3C_CB_QOS_POLICY_NAME;
    }

    @Override
    protected int[] qosIfApplyPolicyName() {
    	return H3C_CB_QOS_IF_APPLY_POLICY_NAME;
    }

    @Override
    protected int[] qosPolicyClassClassifierName() {
        return H3C_CB_QOS_POLICY_CLASS_CLASSIFIER_NAME;
    }

    @Override
    protected int[] qosClassMatchedBytes() {
        return H3C_CB_QOS_CLASS_MATCHED_BYTES;
    }

    @Override
    protected int[] qosClassFwdPktbps() {
        return H3C_CB_QOS_CLASS_FWD_PKTBPS;
    }

    @Override
    protected int[] qosClassDropPktbps() {
        return H3C_CB_QOS_CLASS_DROP_PKTBPS;
    }
    
    @Override
    protected int[] nqaCtlLifeTime() {
        return H3C_NQA_CTL_LIFE_TIME;
    }
    
    @Override
    protected int[] nqaJitterStatsAvePositivesSd() {
    	return H3C_NQA_JITTER_STATS_AVE_POSITIVES_SD;
    }
    
    @Override
    protected int[] nqaJitterStatsAveNegativesSd() {
    	return H3C_NQA_JITTER_STATS_AVE_NEGATIVES_SD;
    }
    
    @Override
    protected int[] nqaJitterStatsAvePositivesDs() {
    	return H3C_NQA_JITTER_STATS_AVE_POSITIVES_DS;
    }
    
    @Override
    protected int[] nqaJitterStatsAveNegativesDs() {
    	return H3C_NQA_JITTER_STATS_AVE_NEGATIVES_DS;
    }

    @Override
    protected int[] nqaJitterStatsPacketLossSd() {
    	return H3C_NQA_JITTER_STATS_PACKET_LOSS_SD;
    }
    
    @Override
    protected int[] nqaJitterStatsPacketLossDs() {
    	return H3C_NQA_JITTER_STATS_PACKET_LOSS_DS;
    }

    @Override
    protected Map<OID, IpSla.Type> getIpSlaTypes() {
        return IP_SLA_TYPES;
    }

    /**
     * Extends the parent's list in place, so it relies on that list accepting additions. The
     * presence column is walked as a table, and each row's index becomes the resource name, with
     * an empty string and 0 for the other constructor arguments. With rows at indexes 1 and 2
     * holding values 1 and 2, only a fan sensor named "1" is added.
     */
    @Override
    public List<DeviceResource> getDeviceResources() throws SnmpConnectorException {
        List<DeviceResource> resources = super.getDeviceResources();
        List<TableEvent> table = getSnmpConnector().readTable( hwEntityFanPresent );
        for (TableEvent row : table) {
            // Only one column was requested, so its value sits at position 0 of each row.
            Variable variable = row.getColumns()[ 0 ].getVariable();
            // 1 means the fan is present
            if( variable.toInt() == 1 ) {
                resources.add( new DeviceResource( row.getIndex().toString(), "", 0, DeviceResource.Type.FAN_SENSOR ) );
            }
        }
        return resources;
    }
    
    /**
     * Manual run against one device: binds, prints each resource name, prints every probe's
     * fields, attaches the probes to the device and prints what retrieveChanges returns.
     */
    public static void main( String[] args ) throws SnmpConnectorException {
        Device dev = new Device( "172.17.2.15" );
        dev.setSnmpPublicCommunity( "<snmp-community>" );
        HuaweiDriver driver = new HuaweiDriver();
        try {
            SnmpConnector snmp = new Snmp2Connector();
            driver.setSnmpConnector( snmp );
            driver.bind( dev );
            for (DeviceResource deviceResource : driver.getDeviceResources()) {
                System.out.println( deviceResource.getName() );
            }
			
            List<IpSla> ipSlas = driver.getIpSlas();
			
            for (IpSla ipSla : ipSlas) {
                System.out.println("Index: " + ipSla.getSubIndex()
                        + ", Name: " + ipSla.getName()
                        + ", Type: " + ipSla.getType()
                        + ", Address: " + ipSla.getTargetAddress()
                        + ", Frequency: " + ipSla.getFrequency()
                        + ", Life: " + ipSla.getLife());
            }

            // The probe list is copied into a set before being attached to the device.
            dev.addIpSlas(new HashSet<>(ipSlas));
            System.out.println( driver.retrieveChanges() );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Placed in finally so unbind runs even when a step above throws; those exceptions are
            // printed, not rethrown.
            driver.unbind();
        }
    }
}
