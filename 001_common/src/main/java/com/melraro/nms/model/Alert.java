/*
 * Persists an alert of a device with its type, severity, root cause, begin and end, ticket state
 * and a list of events. Whether an alert is open rests on one rule shared by isOpened, isClosed
 * and the named queries: end is 0 while open and non-zero once closed. Type, severity and root
 * cause are stored by ordinal, so the order of the enum constants is part of the stored data.
 * Events are owned on the AlertEvent side and load eagerly with the alert, sorted by their begin.
 */
package com.melraro.nms.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * An alert of a device, or of one of its interfaces or other children (whose id goes in
 * interfaceId, 0 when the alert belongs to the device itself). An alert with end 0 is open.
 */
@Entity
@Table(name = "ALERT")
@NamedQueries({
    // Lookups by device: all alerts, only the open ones (end = 0), and the alert with the highest
    // id among those of one type, optionally narrowed to one interfaceId; these last two yield no
    // row when nothing matches. findToCloseTicket picks alerts of a type that ended (end > 0)
    // before endTime and still hold an open ticket, with ticketId above 0 and ticketClosed false.
    @NamedQuery(name = "Alert.findByDevice",
        query = "SELECT a FROM Alert a WHERE a.deviceId = :deviceId"),
    @NamedQuery(name = "Alert.findOpenByDevice",
        query = "SELECT a FROM Alert a WHERE a.deviceId = :deviceId AND a.end = 0"),
    @NamedQuery(name = "Alert.findLastByDevice",
        query = "SELECT a FROM Alert a WHERE a.id = (SELECT MAX(b.id) FROM Alert b"
            + " WHERE b.deviceId = :deviceId AND b.type = :type)"),
    @NamedQuery(name = "Alert.findLastByDeviceAndInterface",
        query = "SELECT a FROM Alert a WHERE a.id = (SELECT MAX(b.id) FROM Alert b"
            + " WHERE b.deviceId = :deviceId AND b.interfaceId = :interfaceId AND b.type = :type)"),
    @NamedQuery(name = "Alert.findToCloseTicket",
        query = "SELECT a FROM Alert a WHERE a.type = :type AND a.end > 0 AND a.end < :endTime"
            + " AND a.ticketId > 0 AND a.ticketClosed = false")
})
public class Alert extends NmsEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The kinds of alert. Tickets carry the ordinal, so new constants go at the end.
     */
    public enum Type {
        DeviceDown(AlertConfig.Severity.CRITICAL),
        RedundantReachable(AlertConfig.Severity.MAJOR),
        InterfaceDown(AlertConfig.Severity.MAJOR),
        MainInterfDown(AlertConfig.Severity.CRITICAL),
        BackupInterfDown(AlertConfig.Severity.MAJOR),
        IpSlaTunnelDown(AlertConfig.Severity.MAJOR),
        InterfaceChanged(AlertConfig.Severity.WARNING),
        DeviceWarning(AlertConfig.Severity.WARNING),
        DeviceConfChanged(AlertConfig.Severity.WARNING),
        SnmpUnreachable(AlertConfig.Severity.MINOR),
        InterfaceWarning(AlertConfig.Severity.WARNING),
        QosClassWarning(AlertConfig.Severity.WARNING),
        QOSNotFound(AlertConfig.Severity.MINOR),
        IpSlaStopped(AlertConfig.Severity.MINOR),
        IpSlaFailed(AlertConfig.Severity.MAJOR),
        UPSBatteryStatus(AlertConfig.Severity.MAJOR),
        UPSEstimatedChargeRemaining(AlertConfig.Severity.MAJOR),
        UPSSecondsOnBattery(AlertConfig.Severity.MAJOR),
        ResourceError(AlertConfig.Severity.MAJOR),
        ResourceSizeChanged(AlertConfig.Severity.WARNING),
        SensorAlert(AlertConfig.Severity.MAJOR),
        OspfLinkDown(AlertConfig.Severity.MAJOR),
        BgpSessionDown(AlertConfig.Severity.MAJOR),
        HYPERIC_ALERT(AlertConfig.Severity.MAJOR),
        NagiosAlert(AlertConfig.Severity.MAJOR),
        SyslogEmergency(AlertConfig.Severity.CRITICAL),
        SyslogAlert(AlertConfig.Severity.CRITICAL),
        SyslogCritical(AlertConfig.Severity.CRITICAL),
        SyslogError(AlertConfig.Severity.MAJOR),
        SyslogWarning(AlertConfig.Severity.MINOR),
        SyslogNotice(AlertConfig.Severity.WARNING),
        SyslogInformational(AlertConfig.Severity.WARNING),
        SyslogDebug(AlertConfig.Severity.WARNING),
        SteelheadSystemHealth(AlertConfig.Severity.MAJOR),
        SteelheadOptServiceStatus(AlertConfig.Severity.MAJOR),
        SteelheadCpuUtil(AlertConfig.Severity.MINOR),
        SteelheadBypassMode(AlertConfig.Severity.MAJOR),
        SteelheadAdmissionMemError(AlertConfig.Severity.MAJOR),
        SteelheadAdmissionConnError(AlertConfig.Severity.MAJOR),
        SteelheadHaltError(AlertConfig.Severity.CRITICAL),
        SteelheadServiceError(AlertConfig.Severity.MAJOR),
        SteelheadLinkError(AlertConfig.Severity.MAJOR),
        SteelheadAsymRouteError(AlertConfig.Severity.MINOR),
        SteelheadTemperatureWarning(AlertConfig.Severity.WARNING),
        SteelheadTemperatureCritical(AlertConfig.Severity.CRITICAL),
        SteelheadDiskError(AlertConfig.Severity.MAJOR),
        SteelheadAdmissionCpuError(AlertConfig.Severity.MAJOR),
        SteelheadAdmissionTcpError(AlertConfig.Severity.MAJOR),
        SteelheadSystemDiskFullError(AlertConfig.Severity.MAJOR),
        SteelheadCertsExpiringError(AlertConfig.Severity.MINOR),
        SteelheadLicenseError(AlertConfig.Severity.MAJOR),
        SteelheadHardwareError(AlertConfig.Severity.CRITICAL),
        SteelheadLanWanLoopError(AlertConfig.Severity.MAJOR),
        SteelheadOptimizationServiceStatusError(AlertConfig.Severity.MAJOR),
        SteelheadLicenseExpiring(AlertConfig.Severity.MINOR),
        SteelheadLicenseExpired(AlertConfig.Severity.MAJOR);

        private final AlertConfig.Severity defaultSeverity;

        private Type(AlertConfig.Severity defaultSeverity) {
            this.defaultSeverity = defaultSeverity;
        }

        /**
         * @return the severity of an alert of this type when its project configures none
         */
        public AlertConfig.Severity getDefaultSeverity() {
            return defaultSeverity;
        }
    }

    /**
     * Why a device went down; getName() is the key suffix of its text ("Alert.rootCause." + name).
     */
    public enum RootCause {
        /**
         * For example FLUCTUATINGMEDIO has the name fluctuatingMedio, so its text key is
         * Alert.rootCause.fluctuatingMedio; constant names and these names differ in case, so
         * name() cannot stand in for getName().
         */
        UNDEFINED("undefined"),
        RESET("reset"),
        MEDIO("medio"),
        FLUCTUATINGMEDIO("fluctuatingMedio"),
        RedundantReachable("redundantReachable");

        private final String name;

        private RootCause(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    // ActivityLog.newUpdatedEntityLog writes each changed property as its constant name, then '='
    // and the value, e.g. ticketClosed=true, so renaming a constant changes the text of new log
    // entries.
    public enum Prop implements NmsProperty {
        end, rootCause, resolved, ticketId, ticketClosed, addEvents, removeEvents
    }

    // Assigned only by the one-argument constructor; the no-argument one, which JPA needs, leaves
    // it 0.
    private long deviceId;

    private long interfaceId;

    // With ordinal storage DeviceDown is stored as 0 and RedundantReachable as 1; a constant
    // inserted between them would turn every stored 1 into the new type.
    @Enumerated(EnumType.ORDINAL)
    private Type type;

    // Same ordinal storage as type, here by position in AlertConfig.Severity.
    @Enumerated(EnumType.ORDINAL)
    private AlertConfig.Severity severity;

    @Enumerated(EnumType.ORDINAL)
    private RootCause rootCause;

    private long begin;

    // Setting a non-zero value through setEnd closes the alert, and setting it back to 0 reopens
    // it for every check in this class.
    private long end;

    @Column(length = 4000)
    private String details;

    // 0 stands for no ticket: findToCloseTicket only takes alerts whose ticketId is above 0.
    private int ticketId;

    private boolean ticketClosed;

    private boolean resolved;

    // mappedBy makes AlertEvent's alert field the owning side, so an event is linked in the
    // database only when that field is set, which addEvents does; cascade ALL persists and removes
    // the events together with the alert. OrderBy sorts only on loading, so events added in memory
    // keep their insertion order until reloaded.
    @OneToMany(mappedBy = "alert", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @OrderBy("begin")
    private List<AlertEvent> events = new ArrayList<AlertEvent>();

    public Alert() {
    }

    public Alert(long deviceId) {
        this.deviceId = deviceId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public long getInterfaceId() {
        return interfaceId;
    }

    public void setInterfaceId(long interfaceId) {
        this.interfaceId = interfaceId;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public AlertConfig.Severity getSeverity() {
        return severity;
    }

    public void setSeverity(AlertConfig.Severity severity) {
        this.severity = severity;
    }

    public RootCause getRootCause() {
        return rootCause;
    }

    public void setRootCause(RootCause rootCause) {
        this.rootCause = rootCause;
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

    public void setEnd(long end) {
        this.end = end;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    /**
     * @return the details as sent with a ticket: never null
     */
    public String formatDetails() {
        return details != null ? details : "";
    }

    public int getTicketId() {
        return ticketId;
    }

    public boolean isTicketClosed() {
        return ticketClosed;
    }

    public boolean isResolved() {
        return resolved;
    }

    public List<AlertEvent> getEvents() {
        return events;
    }

    /**
     * Adds the events to this alert and points them at it.
     */
    public void addEvents(Collection<AlertEvent> newEvents) {
        for (AlertEvent event : newEvents) {
            // Sets the owning side; adding to the list alone would leave the event's alert unset
            // and no link would be stored.
            event.setAlert(this);
            events.add(event);
        }
    }

    public boolean isOpened() {
        return end == 0;
    }

    // Always the negation of isOpened, so a negative end also counts as closed here, although
    // findToCloseTicket, with its end > 0, would not pick it.
    public boolean isClosed() {
        return end != 0;
    }

    @Override
    public String toString() {
        // ActivityLog uses this text as the description of added and removed alerts; e.g. an alert
        // with id 12, type DeviceDown, device 4 and no interface reads Alert[12, DeviceDown,
        // device 4, interface 0].
        return "Alert[" + id + ", " + type + ", device " + deviceId + ", interface " + interfaceId + "]";
    }
}
