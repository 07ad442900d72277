/*
 * Adapts H3cDriver to a different OID layout by overriding its hook methods with fixed values for
 * CPU and memory usage, class-based QoS tables, NQA jitter statistics and the IP SLA type map. The
 * class defines no polling of its own; everything else comes from the base class. The CPU and
 * memory hooks return complete OIDs that already end in the instance number also reported by
 * processorInstance, while the QoS and NQA hooks return bare int arrays. main binds a device,
 * prints its resources and IP SLAs, stores the SLAs on the device and prints retrieveChanges.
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

public class ThreeComDriver extends H3cDriver
{
    private static final Logger log = LoggerFactory.getLogger(ThreeComDriver.class);

    private static final int H3C_ENTITY_EXT_CPU_USAGE[] = {1,3,6,1,4,1,43,45,1,10,2,6,1,1,1,1,6};
    private static final int H3C_ENTITY_EXT_MEM_SIZE[] = {1,3,6,1,4,1,43,45,1,10,2,6,1,1,1,1,10};
    private static final int H3C_ENTITY_EXT_MEM_USAGE[] = {1,3,6,1,4,1,43,45,1,10,2,6,1,1,1,1,8};
    
    /**
     * Appended to all three entity OIDs and returned by processorInstance, so changing it moves
     * both together.
     */
    private static final int INSTANCE = 47;

    /**
     * The two-array OID constructor concatenates prefix and suffix, so the CPU OID ends in
     * ...1.1.1.1.6.47.
     */
    private static final OID H3C_ENTITY_EXT_CPU_USAGE_OID = new OID(H3C_ENTITY_EXT_CPU_USAGE, new int[] {INSTANCE});
    private static final OID H3C_ENTITY_EXT_MEM_SIZE_OID = new OID(H3C_ENTITY_EXT_MEM_SIZE, new int[] {INSTANCE});
    private static final OID H3C_ENTITY_EXT_MEM_USAGE_OID = new OID(H3C_ENTITY_EXT_MEM_USAGE, new int[] {INSTANCE});
    
    /**
     * Unlike the entity OIDs above, these prefixes carry no instance suffix and are handed out as
     * plain int arrays.
     */
    private static final int H3C_CB_QOS_IF_APPLY_POLICY_NAME[] = {1,3,6,1,4,1,43,45,1,10,2,65,2,1,4,1,1,3};
    private static final int H3C_CB_QOS_POLICY_NAME[] = {1,3,6,1,4,1,43,45,1,10,2,65,2,1,3,2,1,2};
    private static final int H3C_CB_QOS_POLICY_CLASS_CLASSIFIER_NAME[] = {1,3,6,1,4,1,43,45,1,10,2,65,2,1,3,3,1,3};
    
    private static final int H3C_CB_QOS_CLASS_MATCHED_BYTES[] = {1,3,6,1,4,1,43,45,1,10,2,65,2,1,5,6,2,1,2};
    private static final int H3C_CB_QOS_CLASS_FWD_PKTBPS[]    = {1,3,6,1,4,1,43,45,1,10,2,65,2,1,5,6,2,1,4};
    private static final int H3C_CB_QOS_CLASS_DROP_PKTBPS[]   = {1,3,6,1,4,1,43,45,1,10,2,65,2,1,5,6,2,1,6};
    
    private static final int H3C_NQA_CTL_LIFE_TIME[] = {1,3,6,1,4,1,43,45,1,5,25,28,1,10,1,5};
    
    private static final int H3C_NQA_JITTER_STATS_PACKET_LOSS_SD[]   = {1,3,6,1,4,1,43,45,1,5,25,28,1,4,1,22};
    private static final int H3C_NQA_JITTER_STATS_PACKET_LOSS_DS[]   = {1,3,6,1,4,1,43,45,1,5,25,28,1,4,1,23};
    private static final int H3C_NQA_JITTER_STATS_AVE_POSITIVES_SD[] = {1,3,6,1,4,1,43,45,1,5,25,28,1,4,1,24};
    private static final int H3C_NQA_JITTER_STATS_AVE_NEGATIVES_SD[] = {1,3,6,1,4,1,43,45,1,5,25,28,1,4,1,25};
    private static final int H3C_NQA_JITTER_STATS_AVE_POSITIVES_DS[] = {1,3,6,1,4,1,43,45,1,5,25,28,1,4,1,26};
    private static final int H3C_NQA_JITTER_STATS_AVE_NEGATIVES_DS[] = {1,3,6,1,4,1,43,45,1,5,25,28,1,4,1,27};
    
    /**
     * Maps each test-type OID to its IpSla.Type; the seven keys differ only in their last
     * component, 1 to 7.
     */
    private static final Map<OID, IpSla.Type> IP_SLA_TYPES;
    
    static
    {
        // Filled in a local map and published only once wrapped, so the static field never exposes
        // a modifiable view.
        Map<OID, IpSla.Type> ipSlaTypes = new HashMap<OID, IpSla.Type>();
    
        ipSlaTypes.put(new OID(new int[] {1,3,6,1,4,1,43,45,1,5,25,28,2,1}), IpSla.Type.udpEcho);
        ipSlaTypes.put(new OID(new int[] {1,3,6,1,4,1,43,45,1,5,25,28,2,2}), IpSla.Type.tcpConnect);
        ipSlaTypes.put(new OID(new int[] {1,3,6,1,4,1,43,45,1,5,25,28,2,3}), IpSla.Type.jitter);
        ipSlaTypes.put(new OID(new int[] {1,3,6,1,4,1,43,45,1,5,25,28,2,4}), IpSla.Type.http);
        ipSlaTypes.put(new OID(new int[] {1,3,6,1,4,1,43,45,1,5,25,28,2,5}), IpSla.Type.dlsw);
        ipSlaTypes.put(new OID(new int[] {1,3,6,1,4,1,43,45,1,5,25,28,2,6}), IpSla.Type.dhcp);
        ipSlaTypes.put(new OID(new int[] {1,3,6,1,4,1,43,45,1,5,25,28,2,7}), IpSla.Type.ftp);
        
        // getIpSlaTypes hands out this unmodifiable view, so callers that try to alter it get
        // UnsupportedOperationException.
        IP_SLA_TYPES = Collections.unmodifiableMap(ipSlaTypes);
    }
    
    /**
     * Same value as the suffix on the three entity OIDs.
     */
    @Override
    protected int processorInstance()
    {
        return INSTANCE;
    }

    @Override
    protected OID entityExtCpuUsage()
    {
        return H3C_ENTITY_EXT_CPU_USAGE_OID;
    }

    @Override
    protected OID entityExtMemSize()
    {
        return H3C_ENTITY_EXT_MEM_SIZE_OID;
    }

    @Override
    protected OID entityExtMemUsage()
    {
        return H3C_ENTITY_EXT_MEM_USAGE_OID;
    }

    @Override
    protected int[] qosPolicyName()
    {
        return H3C_CB_QOS_POLICY_NAME;
    }

    @Override
    protected int[] qosIfApplyPolicyName()
    {
        return H3C_CB_QOS_IF_APPLY_POLICY_NAME;
    }

    @Override
    protected int[] qosPolicyClassClassifierName()
    {
        return H3C_CB_QOS_POLICY_CLASS_CLASSIFIER_NAME;
    }

    @Override
    protected int[] qosClassMatchedBytes()
    {
        return H3C_CB_QOS_CLASS_MATCHED_BYTES;
    }

    @Override
    protected int[] qosClassFwdPktbps()
    {
        return H3C_CB_QOS_CLASS_FWD_PKTBPS;
    }

    @Override
    protected int[] qosClassDropPktbps()
    {
        return H3C_CB_QOS_CLASS_DROP_PKTBPS;
    }

    @Override
    protected int[] nqaCtlLifeTime()
    {
        return H3C_NQA_CTL_LIFE_TIME;
    }

    @Override
    protected int[] nqaJitterStatsAvePositivesSd()
    {
        return H3C_NQA_JITTER_STATS_AVE_POSITIVES_SD;
    }

    @Override
    protected int[] nqaJitterStatsAveNegativesSd()
    {
        return H3C_NQA_JITTER_STATS_AVE_NEGATIVES_SD;
    }

    @Override
    protected int[] nqaJitterStatsAvePositivesDs()
    {
        return H3C_NQA_JITTER_STATS_AVE_POSITIVES_DS;
    }

    @Override
    protected int[] nqaJitterStatsAveNegativesDs()
    {
        return H3C_NQA_JITTER_STATS_AVE_NEGATIVES_DS;
    }

    @Override
    protected int[] nqaJitterStatsPacketLossSd()
    {
        return H3C_NQA_JITTER_STATS_PACKET_LOSS_SD;
    }

    @Override
    protected int[] nqaJitterStatsPacketLossDs()
    {
        return H3C_NQA_JITTER_STATS_PACKET_LOSS_DS;
    }

    @Override
    protected Map<OID, IpSla.Type> getIpSlaTypes()
    {
        return IP_SLA_TYPES;
    }

    /**
     * Manual run against one device: the connector is set before bind, and the finally block
     * unbinds even when polling throws.
     */
    public static void main(String[] args)
        throws SnmpConnectorException
    {
        Device device = new Device("192.168.204.200");
        device.setSnmpPublicCommunity("<SNMP_COMMUNITY>");
        device.setLatencyMeasurementIp("10.10.10.1");

        // Declared as Driver, so only methods of that type are called here.
        Driver driver = new ThreeComDriver();

        try
        {
            SnmpConnector snmp = new Snmp2Connector();
            driver.setSnmpConnector(snmp);
            driver.bind(device);
            
            for (DeviceResource deviceResource : driver.getDeviceResources())
            {
                System.out.println(deviceResource.getName());
            }

            List<IpSla> ipSlas = driver.getIpSlas();
            
            for (IpSla ipSla : ipSlas)
            {
                System.out.println("Index: " + ipSla.getSubIndex() + ", Name: " + ipSla.getName() + ", Type: " + ipSla.getType() + ", Address: " + ipSla.getTargetAddress() + ", Frequency: " + ipSla.getFrequency() + ", Life: " + ipSla.getLife());
            }
            
            // Wrapping the list in a HashSet drops entries that are equal to one another before
            // they are added to the device.
            device.addIpSlas(new HashSet<IpSla>(ipSlas));
            
            // Prints what retrieveChanges reports once the SLAs have been added to the device.
            System.out.println(driver.retrieveChanges());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            driver.unbind();
        }
    }
}
