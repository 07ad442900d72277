/*
 * Samples selected traffic counters of one network interface over SNMP for live charts. On each
 * timer tick, collect opens a fresh connector to the interface's device, maps every requested
 * metric to its interface-table OID for this ifIndex, and reads the metrics one by one. It returns
 * the values with a time stamp and closes the connector even when collection fails. The counter
 * width fixed at construction decides whether the 64-bit high-capacity OIDs are used.
 */
package com.melraro.nms.server.livecharting;

import com.melraro.nms.model.Interface;
import com.melraro.nms.model.stats.ZzInterfaceStatsEntry;
import com.melraro.nms.server.drivers.snmp.SnmpConnector;
import com.melraro.nms.server.drivers.snmp.SnmpConnectorException;
import com.melraro.nms.server.drivers.snmp.StandardOid;

import java.io.Serializable;
import java.util.HashMap;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class IfaceDataCollector extends Collector.CollectorTask {

    private boolean isCisco;
    private boolean x64bitMode;
    private ZzInterfaceStatsEntry.Prop[] metrics;
    private Interface iface;

    public IfaceDataCollector(Interface iface, String topic, long period, ZzInterfaceStatsEntry.Prop[] metrics) {
        super(topic, period);
        this.iface = iface;
        this.metrics = metrics;
        // Decided once from the interface at construction; later changes to the interface do not
        // reach this task.
        this.x64bitMode = iface.getIfXTableMode() == Interface.IfXTableMode.MODE_64_BITS;
        this.isCisco = iface.getDevice().getSysObjectID().startsWith("1.3.6.1.4.1.9");
    }

    protected final Interface getIface() {
        return iface;
    }

    private OID getOIDFor(ZzInterfaceStatsEntry.Prop prop) {
        // The interface's ifIndex is appended as the instance sub-identifier of each column OID.
        int ifIdx[] = new int[] { iface.getIfIndex() };
        switch (prop) {
            case inOctets:
                return new OID(x64bitMode ? StandardOid.IF_HC_IN_OCTETS : StandardOid.IF_IN_OCTETS, ifIdx);
            case outOctets:
                return new OID(x64bitMode ? StandardOid.IF_HC_OUT_OCTETS : StandardOid.IF_OUT_OCTETS, ifIdx);
            // Discard and error counters have no 64-bit variant here and always use the 32-bit
            // columns.
            case inDiscards:
                return new OID(StandardOid.IF_IN_DISCARDS, ifIdx);
            case outDiscards:
                return new OID(StandardOid.IF_OUT_DISCARDS, ifIdx);
            case inErrors:
                return new OID(StandardOid.IF_IN_ERRORS, ifIdx);
            case outErrors:
                return new OID(StandardOid.IF_OUT_ERRORS, ifIdx);
            case inUcastPkts:
                return new OID(x64bitMode ? StandardOid.IF_HC_IN_UCAST_PKTS : StandardOid.IF_IN_UCAST_PKTS, ifIdx);
            case outUcastPkts:
                return new OID(x64bitMode ? StandardOid.IF_HC_OUT_UCAST_PKTS : StandardOid.IF_OUT_UCAST_PKTS, ifIdx);
            case inMulticastPkts:
                return new OID(x64bitMode ? StandardOid.IF_HC_IN_MULTICAST_PKTS : StandardOid.IF_IN_MULTICAST_PKTS, ifIdx);
            case outMulticastPkts:
                return new OID(x64bitMode ? StandardOid.IF_HC_OUT_MULTICAST_PKTS : StandardOid.IF_OUT_MULTICAST_PKTS, ifIdx);
            case inBroadcastPkts:
                return new OID(x64bitMode ? StandardOid.IF_HC_IN_BROADCAST_PKTS : StandardOid.IF_IN_BROADCAST_PKTS, ifIdx);
            case outBroadcastPkts:
                return new OID(x64bitMode ? StandardOid.IF_HC_OUT_BROADCAST_PKTS : StandardOid.IF_OUT_BROADCAST_PKTS, ifIdx);
        }
        // Returns null for any property not listed above.
        return null;
    }

    @Override
    protected Serializable collect() throws Exception {
        SnmpConnector snmpConnector = getSnmpConnector();
        try {
            // An exception from open escapes collect, and CollectorTask.run then cancels the
            // topic; the finally block still closes the connector.
            snmpConnector.open(getDevice());
            HashMap<String, Object> stats = snmpCollect(snmpConnector);
            stats.put("time", System.currentTimeMillis());
            return stats;
        } finally {
            snmpConnector.close();
        }

    }

    private HashMap<String, Object> snmpCollect(SnmpConnector snmpConnector) {
        // Keys are the property names; a metric whose read fails or returns an exception value is
        // left out, so the map can hold fewer entries than requested.
        HashMap<String, Object> stats = new HashMap<String, Object>(metrics.length);
        for (int i = 0; i < metrics.length; i++) {
            ZzInterfaceStatsEntry.Prop prop = metrics[i];
            try {
                // One request per metric, so a failure on one OID does not lose the others.
                Variable value = snmpConnector.get(getOIDFor(prop));
                if (value != null && !value.isException())
                    stats.put(prop.toString(), value.toLong());
            } catch (SnmpConnectorException e) {
                //ignore and continue
            }
        }
        return stats;
    }

}
