/*
 * Extends the generic SNMP driver for a device whose QoS service policies, per-policy byte
 * counters and 3G signal strength sit under one private enterprise subtree. getIfIndexesWithQos
 * and getQosClasses both walk the policy-to-ifIndex column. Each row's last sub-identifier is the
 * service policy index. getQosPolicyQosClasses uses it to fetch the policy and service names, and
 * getStats later reads it back from the QosClass to fetch that policy's counters. getInterfaces
 * flags the usb0 interface as mobile, and getMobileStats reads its signal strength by ifIndex
 * through the inherited snmpConnector, which main binds to a device before any call and unbinds
 * afterwards.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.CollectionUtil;
import com.melraro.nms.common.MapUtil;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.stats.ZzMobileInterfaceStatsEntry;
import com.melraro.nms.model.stats.ZzQosClassStatsEntry;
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
import org.snmp4j.smi.Variable;

public class ImageStreamDriver extends GenericDriver {
    private static final Logger log = LoggerFactory.getLogger(ImageStreamDriver.class);
    
    /**
     * getInterfaces matches this name exactly and case-sensitively to find the mobile interface.
     */
    public static String THREE_G_INTERFACE_NAME = "usb0";
    
    // QoS service policy table columns, indexed by service policy index
    private static final int[] QOS_IF_INDEX = {1, 3, 6, 1, 4, 1, 15425, 1, 1, 2, 1, 1, 3};
    private static final int[] QOS_POLICY = {1, 3, 6, 1, 4, 1, 15425, 1, 1, 2, 1, 1, 4};
    private static final int[] QOS_SERVICE = {1, 3, 6, 1, 4, 1, 15425, 1, 1, 2, 1, 1, 5};
    /**
     * getStats reads these two counters together and treats received minus transmitted bytes as
     * dropped.
     */
    private static final int[] QOS_RX_BYTES = {1, 3, 6, 1, 4, 1, 15425, 1, 1, 2, 1, 1, 11};
    private static final int[] QOS_TX_BYTES = {1, 3, 6, 1, 4, 1, 15425, 1, 1, 2, 1, 1, 20};
    
    // 3G signal strength, indexed by ifIndex
    private static final int[] _3G_SIGNAL_STRENGTH = {1, 3, 6, 1, 4, 1, 15425, 1, 1, 3, 1, 1, 6};
        
    @Override
    public Set<Interface> getInterfaces() throws SnmpConnectorException {
        // Starts from the generic interface set and changes only the first interface named usb0;
        // because of the break, a second interface with that name keeps its generic settings.
        final Set<Interface> interfaces = super.getInterfaces();
        for (Interface iface : interfaces) {
            if (THREE_G_INTERFACE_NAME.equals(iface.getName())) {
                iface.setMobile(true);
                iface.setAlias("3G interface");
                break;
            }
        }
        return interfaces;
    }
    
    @Override
     public List<QosClass> getQosClasses(final List<Integer> ifIndexes) throws SnmpConnectorException {
        final List<QosClass> qosClasses = new ArrayList<>();
        
        try {
            // Each row of this column maps a service policy index (the row's last sub-identifier)
            // to the ifIndex it is applied to. For example, row ...1.1.3.7 with value 5 means
            // policy 7 on ifIndex 5.
            final Map<OID, Variable> walk = snmpConnector.walk(new OID(QOS_IF_INDEX));
            
            for (OID oid : walk.keySet()) {
                int ifIndex = walk.get(oid).toInt();
                // Policies on interfaces outside the requested list are skipped without any
                // further SNMP request.
                if ((ifIndexes.contains(ifIndex))) {
                    final int qosServicepPolicyIndex = oid.get(oid.size()-1);
                    // If the connector throws inside getQosPolicyQosClasses, that call returns
                    // null for this policy and the walk moves on to the next row.
                    CollectionUtil.notNullAdd(qosClasses, getQosPolicyQosClasses(qosServicepPolicyIndex, ifIndex));
                }
            }
        }
        catch (Exception e) {
            // Any other exception, such as one caused by a value missing from the policy lookup,
            // ends the loop, but the classes collected so far are still returned.
            log.warn(String.format("error while retrieving %1$s QoS service policies for interfaces %2$s", getDevice().getIp(), ifIndexes), e);
        }
        return qosClasses;
    }
    
    /**
     * Builds one QosClass for a policy row with a single two-OID get. Primary index and policy
     * index are both set to the service policy index, the name comes from the service column and
     * the policy from the policy column. Returns null only when the connector throws.
     */
    private QosClass getQosPolicyQosClasses(final int qosServicepPolicyIndex, int ifIndex) {
        QosClass qosClass = null;
        
        try {
            final OID qosPolicyOid = new OID(QOS_POLICY, new int[] {qosServicepPolicyIndex});
            final OID qosServiceOid = new OID(QOS_SERVICE, new int[] {qosServicepPolicyIndex});
            final Map<OID, Variable> variables = snmpConnector.get(Arrays.asList(qosPolicyOid, qosServiceOid));
            
            qosClass = new QosClass(ifIndex);
            
            qosClass.setPrimaryIndex(qosServicepPolicyIndex);
            qosClass.setPolicyIndex(qosServicepPolicyIndex);
            qosClass.setName(variables.get(qosServiceOid).toString());
            qosClass.setPolicy(variables.get(qosPolicyOid).toString());
        }
        catch (SnmpConnectorException e) {
            log.warn(String.format("error while retrieving %1$s QoS service policies for interface %2$s", getDevice().getIp(), ifIndex), e);
        }
        return qosClass;
    }
    
    @Override
    public SqlInsertableRowDescriptor getMobileStats(Interface iface, long time, String tableName) throws SnmpConnectorException {
        SqlInsertableRowDescriptor descriptor = null;
        final int ifIndex = iface.getIfIndex();
        final int[] oidSubIndex = new int[] {ifIndex};

        // Signal strength is read from the row indexed by the interface's own ifIndex, not by a
        // policy index.
        final Variable signalStrength = snmpConnector.get(new OID(_3G_SIGNAL_STRENGTH, oidSubIndex));
        
        // A missing value or an SNMP exception value such as noSuchInstance yields null, so no row
        // is produced for this sample.
        if ((null != signalStrength) && (!signalStrength.isException())) {
            final Map<String, Object> properties = new HashMap<>(MapUtil.getSize(7));
            properties.put(ZzMobileInterfaceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
            properties.put(ZzMobileInterfaceStatsEntry.Prop.interfaceId.getColumnName(), iface.getId());
            properties.put(ZzMobileInterfaceStatsEntry.Prop.time.getColumnName(), time);
            properties.put(ZzMobileInterfaceStatsEntry.Prop.signalStrength.getColumnName(), signalStrength.toInt());
            descriptor = new SqlInsertableRowDescriptor(tableName, properties);
        }
        return descriptor;
    }

    @Override
    public SqlInsertableRowDescriptor getStats(QosClass qosClass, long time, String tableName) throws SnmpConnectorException {
        SqlInsertableRowDescriptor descriptor = null;
        // Counters are indexed by the policy index that getQosPolicyQosClasses stored on the
        // class.
        final int qosPolicyIndex = qosClass.getPolicyIndex();
        final int[] oidSubIndex = new int[] { qosPolicyIndex };

        final OID rxBytesOid = new OID(QOS_RX_BYTES, oidSubIndex);
        final OID txBytesOid = new OID(QOS_TX_BYTES, oidSubIndex);
        final List<OID> oids = Arrays.asList(txBytesOid, rxBytesOid);

        final Map<OID, Variable> values = snmpConnector.get(oids);

        final Variable rxBytesVar = values.get(rxBytesOid);
        final Variable txBytesVar = values.get(txBytesOid);

        // Both counters must be present and valid; if either fails, the method returns null rather
        // than a half-filled row.
        if (rxBytesVar != null && !rxBytesVar.isException() && txBytesVar != null && !txBytesVar.isException()) {
            final long rxBytes = rxBytesVar.toLong();
            final long txBytes = txBytesVar.toLong();
            final Map<String, Object> properties = new HashMap<>(MapUtil.getSize(7));
            properties.put(ZzQosClassStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
            properties.put(ZzQosClassStatsEntry.Prop.interfaceId.getColumnName(), qosClass.getIface().getId());
            properties.put(ZzQosClassStatsEntry.Prop.qosClassId.getColumnName(), qosClass.getId());
            properties.put(ZzQosClassStatsEntry.Prop.time.getColumnName(), time);
            properties.put(ZzQosClassStatsEntry.Prop.inboundOctets.getColumnName(), rxBytes);
            properties.put(ZzQosClassStatsEntry.Prop.outboundOctets.getColumnName(), txBytes);
            // Dropped bytes are received minus transmitted, floored at zero. For example, rx 1000
            // and tx 800 give 200, while rx 500 and tx 700 give 0.
            properties.put(ZzQosClassStatsEntry.Prop.droppedOctets.getColumnName(), Math.max(rxBytes - txBytes, 0L));
            descriptor = new SqlInsertableRowDescriptor(tableName, properties);
        }
        return descriptor;
    }

    @Override
    public Set<Integer> getIfIndexesWithQos() throws SnmpConnectorException {
        final Set<Integer> ifIndexesWithQos = new HashSet<>();
        // Unlike getQosClasses, this keeps every interface found in the column. Because results go
        // into a set, an interface with several policies appears only once.
        final Map<OID, Variable> walk = snmpConnector.walk(new OID(QOS_IF_INDEX));

        for (OID oid : walk.keySet()) {
            ifIndexesWithQos.add(walk.get(oid).toInt());
        }
        return ifIndexesWithQos;
    }
    
    /**
     * Manual run against one fixed device with a public community. It prints stats for each
     * interface, then the QoS classes on ifIndex 5 with their stats, and unbinds in finally even
     * when a call fails.
     */
    public static void main(String[] args) {
        System.out.println("running ... ");

        Device device = new Device("192.168.22.42");
            device.setSnmpPublicCommunity("public");

            Driver imageStreamDriver = new ImageStreamDriver();
            SnmpConnector snmp = new Snmp2Connector();
            imageStreamDriver.setSnmpConnector(snmp);
            imageStreamDriver.bind(device);
            
        try
        {
            final Set<Interface> interfaces = imageStreamDriver.getInterfaces();
            
            final List<Integer> indexes = new ArrayList<>();
            
            for (Interface inter : interfaces) {
                indexes.add(inter.getIfIndex());
                
                System.out.println("    stats: " + imageStreamDriver.getStats(inter, 0L, "").getProperties());
            }
            
            final List<QosClass> qosClasses = imageStreamDriver.getQosClasses(Collections.singletonList(5));
            
            for (QosClass qosClass : qosClasses) {
                System.out.println("QoS class: Name: " + qosClass.getName() + " -Policy: " + qosClass.getPolicy() + " -IfIndex:" + qosClass.getIfIndex() + " -PrimaryIndex: " + qosClass.getPrimaryIndex() + " -PolicyIndex:" + qosClass.getPolicyIndex());
                System.out.println("    stats: " + imageStreamDriver.getStats(qosClass, 0L, "").getProperties());
            }
            
        } catch (Exception e) {
            System.out.println("Exception" + e);
            e.printStackTrace();
        } finally {
            imageStreamDriver.unbind();
        }
        System.out.println("done ... ");
    }
}
