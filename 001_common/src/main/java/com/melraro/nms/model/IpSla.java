/*
 * Holds one IP SLA operation of a device as a persisted entity. It is keyed on the device by a
 * dotted sub-index built from the tail of an SNMP OID, and carries its schedule, its target, an
 * optional QoS class and the flags of its stopped, failed and tunnel-down alerts. getSubIndex and
 * getRawSubIndex convert between the OID arcs and that string, and the Prop constants drive
 * NmsEntity.update onto the fields of the same name.
 */
package com.melraro.nms.model;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * An IP SLA (probe) configured on a device, identified on the device by its sub-index. It may
 * measure the traffic of a QoS class, and may watch a tunnel.
 */
@Entity
@Table(name = "IPSLA")
@NamedQueries({
    // Compares the association itself, so the parameter must be a QosClass entity, not its id.
    @NamedQuery(name = "IpSla.findByQosClass", query = "SELECT s FROM IpSla s WHERE s.qosClass = :qosClass")
})
public class IpSla extends NmsEntity {

    private static final long serialVersionUID = 1L;

    // Each constant must match a field name. Only the three alert constants carry an alert type;
    // the others answer null.
    public enum Prop implements NmsProperty, AlertAttribute {
        name, alias, type, frequency, life, targetAddress, tunnel, qosClass, performanceProfileId,
        stoppedAlertOpened(Alert.Type.IpSlaStopped),
        failedAlertOpened(Alert.Type.IpSlaFailed),
        tunnelDownAlertOpened(Alert.Type.IpSlaTunnelDown);

        private final Alert.Type alertType;

        private Prop() {
            this(null);
        }

        private Prop(Alert.Type alertType) {
            this.alertType = alertType;
        }

        @Override
        public Alert.Type getAlertType() {
            return alertType;
        }
    }

    /**
     * The kinds of operation. The ordinal is the operation type number of the RTT monitor MIBs
     * (echo = 1 ... ), which drivers index values() with, so the order must not change.
     */
    public enum Type {
        /**
         * These are also stored by ordinal, so reordering them would break the driver lookup and
         * change the meaning of saved rows. unknown fills ordinal 0.
         */
        unknown, echo, pathEcho, fileIO, script, udpEcho, tcpConnect, http, dns, jitter, dlsw, dhcp, ftp, voip,
        rtp, lspGroup, icmpjitter, lspPing, lspTrace, ethernetPing, ethernetJitter, lspPingPseudowire, video,
        y1731Delay, y1731Loss, mcastJitter, fabricPathEcho, snmpQuery
    }

    @ManyToOne
    @JoinColumn(name = "DEVICE_ID")
    private Device device;

    // The OID arcs that follow the table's prefix, joined with dots, e.g. "10.20", as made by
    // getSubIndex.
    private String subIndex;

    private String name;

    private String alias;

    @Enumerated(EnumType.ORDINAL)
    private Type type;

    private long frequency;

    private long life;

    private String targetAddress;

    private boolean tunnel;

    // Link to the QoS class whose traffic this operation measures; it may be null.
    @ManyToOne
    @JoinColumn(name = "QOSCLASS_ID")
    private QosClass qosClass;

    private long performanceProfileId;

    private boolean stoppedAlertOpened;

    private boolean failedAlertOpened;

    private boolean tunnelDownAlertOpened;

    public IpSla() {
    }

    public IpSla(String subIndex) {
        this.subIndex = subIndex;
    }

    /**
     * @return the arcs of the OID after the first offset ones, joined with '.'
     */
    public static String getSubIndex(int[] oid, int offset) {
        StringBuilder subIndex = new StringBuilder();
        // Example: oid {1,2,3,10,20} with offset 3 gives "10.20". A single arc gives no dot, and
        // an offset equal to the length gives an empty string.
        for (int i = offset; i < oid.length; i++) {
            if (i > offset) {
                subIndex.append('.');
            }
            subIndex.append(oid[i]);
        }
        return subIndex.toString();
    }

    /**
     * @return the arcs of a sub-index made by getSubIndex(int[], int)
     */
    public static int[] getRawSubIndex(String subIndex) {
        // Example: "10.20" gives {10, 20}. An arc that is not an int makes parseInt throw
        // NumberFormatException.
        String[] arcs = subIndex.split("\\.");
        int[] oid = new int[arcs.length];
        for (int i = 0; i < arcs.length; i++) {
            oid[i] = Integer.parseInt(arcs[i]);
        }
        return oid;
    }

    public Device getDevice() {
        return device;
    }

    public String getSubIndex() {
        return subIndex;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public long getFrequency() {
        return frequency;
    }

    public void setFrequency(long frequency) {
        this.frequency = frequency;
    }

    public long getLife() {
        return life;
    }

    public void setLife(long life) {
        this.life = life;
    }

    public String getTargetAddress() {
        return targetAddress;
    }

    public void setTargetAddress(String targetAddress) {
        this.targetAddress = targetAddress;
    }

    public boolean isTunnel() {
        return tunnel;
    }

    public QosClass getQosClass() {
        return qosClass;
    }

    public long getPerformanceProfileId() {
        return performanceProfileId;
    }

    public boolean isStoppedAlertOpened() {
        return stoppedAlertOpened;
    }

    public boolean isFailedAlertOpened() {
        return failedAlertOpened;
    }

    public boolean isTunnelDownAlertOpened() {
        return tunnelDownAlertOpened;
    }

    @Override
    public String toString() {
        return "IpSla[" + id + ", " + subIndex + ", " + name + "]";
    }
}
