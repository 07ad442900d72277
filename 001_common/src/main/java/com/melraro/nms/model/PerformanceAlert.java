package com.melraro.nms.model;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * An alert raised when a measured value of an interface, device resource, IP SLA or QoS class
 * (the owner) crosses a threshold of its performance profile. End 0 while open.
 */
@Entity
@Table(name = "PERFORMANCEALERT")
@NamedQueries({
    // findAllOpened depends on end staying 0 until the alert closes. The bulk DELETE bypasses the
    // persistence context and does not run entity listeners or other lifecycle callbacks.
    @NamedQuery(name = "PerformanceAlert.findAllOpened",
        query = "SELECT p FROM PerformanceAlert p WHERE p.end = 0"),
    @NamedQuery(name = "PerformanceAlert.removeByDeviceAndOwnerAndType",
        query = "DELETE FROM PerformanceAlert p WHERE p.deviceId = :deviceId AND p.ownerId = :ownerId"
            + " AND p.type IN :types")
})
public class PerformanceAlert extends NmsEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The measures a profile can watch, each for the kind of entity its profile applies to.
     * Tickets carry the ordinal, so new constants go at the end.
     */
    public enum Type {
        /**
         * With percentage set, a threshold of 80 means 80 % of the link speed or resource size;
         * otherwise thresholds are compared with the raw measured value.
         */
        INTERFACE_IN_BANDWIDTH(PerformanceProfile.Type.INTERFACE, true),
        INTERFACE_OUT_BANDWIDTH(PerformanceProfile.Type.INTERFACE, true),
        INTERFACE_IN_ERRORS(PerformanceProfile.Type.INTERFACE, true),
        INTERFACE_OUT_ERRORS(PerformanceProfile.Type.INTERFACE, true),
        INTERFACE_IN_DISCARDS(PerformanceProfile.Type.INTERFACE, true),
        INTERFACE_OUT_DISCARDS(PerformanceProfile.Type.INTERFACE, true),
        INTERFACE_LATENCY(PerformanceProfile.Type.INTERFACE, false),
        DEVICE_RESOURCE_PROCESSOR(PerformanceProfile.Type.DEVICE_RESOURCE, false),
        DEVICE_RESOURCE_RAM(PerformanceProfile.Type.DEVICE_RESOURCE, true),
        DEVICE_RESOURCE_VIRTUAL_MEMORY(PerformanceProfile.Type.DEVICE_RESOURCE, true),
        DEVICE_RESOURCE_FILESYSTEM(PerformanceProfile.Type.DEVICE_RESOURCE, true),
        DEVICE_RESOURCE_BGP_SESSIONS(PerformanceProfile.Type.DEVICE_RESOURCE, false),
        IP_SLA_LATENCY(PerformanceProfile.Type.IP_SLA, false),
        IP_SLA_JITTER_AVG_SD(PerformanceProfile.Type.IP_SLA, false),
        IP_SLA_JITTER_AVG_DS(PerformanceProfile.Type.IP_SLA, false),
        IP_SLA_JITTER_PACKET_LOSS_SD(PerformanceProfile.Type.IP_SLA, false),
        IP_SLA_JITTER_PACKET_LOSS_DS(PerformanceProfile.Type.IP_SLA, false),
        IP_SLA_HTTP_DNS_RTT(PerformanceProfile.Type.IP_SLA, false),
        IP_SLA_HTTP_TCP_RTT(PerformanceProfile.Type.IP_SLA, false),
        IP_SLA_HTTP_TRANSACTION_RTT(PerformanceProfile.Type.IP_SLA, false),
        QOS_CLASS_BW_IN(PerformanceProfile.Type.QOS_CLASS, true),
        QOS_CLASS_BW_OUT(PerformanceProfile.Type.QOS_CLASS, true),
        QOS_CLASS_DISCADS(PerformanceProfile.Type.QOS_CLASS, true);

        private final PerformanceProfile.Type profileType;

        private final boolean percentage;

        private Type(PerformanceProfile.Type profileType, boolean percentage) {
            this.profileType = profileType;
            this.percentage = percentage;
        }

        /**
         * @return the kind of profile (and so of owner entity) this measure belongs to
         */
        public PerformanceProfile.Type getProfileType() {
            return profileType;
        }

        /**
         * @return true if the thresholds are percentages (of the resource size, the link speed...)
         */
        public boolean isPercentage() {
            return percentage;
        }
    }

    /**
     * From the highest to the lowest; tickets carry the ordinal.
     */
    public enum Severity {
        /**
         * A lower ordinal is more severe: CRITICAL.compareTo(MAJOR) < 0.
         */
        CRITICAL, MAJOR, MINOR, WARNING
    }

    // end is the only field update can change here. Setting it non-zero closes the alert and drops
    // it from findAllOpened.
    public enum Prop implements NmsProperty {
        end
    }

    private long deviceId;

    private long ownerId;

    // Persisted by ordinal too, so the order of Type also fixes the meaning of stored rows.
    @Enumerated(EnumType.ORDINAL)
    private Type type;

    @Enumerated(EnumType.ORDINAL)
    private Severity severity;

    private long begin;

    private long end;

    public PerformanceAlert() {
    }

    // type and severity stay null and begin 0 until set.
    public PerformanceAlert(long deviceId, long ownerId) {
        this.deviceId = deviceId;
        this.ownerId = ownerId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    public long getBegin() {
        return begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public long getEnd() {
        return end;
    }
}
