/*
 * Holds one device interface as a persisted entity: its SNMP identity, counters mode, monitoring
 * switches, alert flags, its backup pairing with another interface and the QoS classes it carries.
 * Changes go through the Prop constants, which NmsEntity.update maps onto the field of the same
 * name, or onto qosClasses for addQosClasses and removeQosClasses. Each alert constant pairs a
 * boolean field with the alert type it stands for.
 */
package com.melraro.nms.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A network interface of a device, identified on the device by its ifIndex. Speed is in bit/s,
 * status and adminStatus hold the ifOperStatus / ifAdminStatus values.
 */
@Entity
@Table(name = "INTERFACE")
public class Interface extends NmsEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Interface descriptions (ifAlias) of the links that can be added to a project.
     */
    public static final Pattern CFE_IFACE_DESCR_PATT = Pattern.compile("^\\s*CFE\\b.*", Pattern.CASE_INSENSITIVE);

    /**
     * Constant names must equal field names, or be add/remove plus a capitalized field name,
     * because NmsProperty.getName and NmsEntity.update find the field by that name; renaming only
     * the constant or only the field breaks updates.
     */
    public enum Prop implements NmsProperty, AlertAttribute, RemoveEntityInterface {
        name, description, alias, speed, status, adminStatus, lastStatusChangeTime, ifXTableMode, managed, trackingStats,
        trackingNetFlow, speedCheckEnabled, virtual, performanceProfileId, backup, backupOf,
        warning(Alert.Type.InterfaceChanged),
        interfaceDown(Alert.Type.InterfaceDown),
        mainInterfaceDown(Alert.Type.MainInterfDown),
        backupInterfaceDown(Alert.Type.BackupInterfDown),
        /**
         * Because the field qosClasses exists, these two resolve to it with isAdd or isRemove
         * true, so update adds QosClass values to the list or removes them from it instead of
         * replacing the list.
         */
        addQosClasses, removeQosClasses;

        /**
         * Null for every constant declared without an alert type; only warning, interfaceDown,
         * mainInterfaceDown and backupInterfaceDown carry one.
         */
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

        @Override
        public boolean removeValues() {
            // Only removeQosClasses answers true; addQosClasses and every plain setter constant
            // answer false.
            return this == removeQosClasses;
        }
    }

    /**
     * Whether the interface's counters are read from the ifXTable, in 32 or 64 bits, or from the
     * ifTable only.
     */
    public enum IfXTableMode {
        /**
         * Stored by ordinal, so reordering the constants would change the meaning of rows already
         * saved.
         */
        NONE, MODE_32_BITS, MODE_64_BITS
    }

    /**
     * The ifOperStatus values: the ordinal is the value the agent reports.
     */
    public enum OperStatus {
        /**
         * undefined fills ordinal 0 so that up is 1, down 2 and so on through lowerLayerDown 7,
         * the ifOperStatus numbering; OperStatus.values()[status] maps a stored status back, so
         * the order must not change.
         */
        undefined, up, down, testing, unknown, dormant, notPresent, lowerLayerDown
    }

    @ManyToOne
    @JoinColumn(name = "DEVICE_ID")
    private Device device;

    private int ifIndex;

    private String name;

    private String description;

    private String alias;

    private String physAddress;

    private int type;

    private long speed;

    /**
     * Raw ifOperStatus number, matching an OperStatus ordinal, e.g. 2 for down.
     */
    private int status;

    private int adminStatus;

    private long lastStatusChangeTime;

    @Enumerated(EnumType.ORDINAL)
    private IfXTableMode ifXTableMode;

    private boolean managed;

    private boolean trackingStats;

    private boolean trackingNetFlow;

    /**
     * New interfaces start with the speed check on, while the other flags start false.
     */
    private boolean speedCheckEnabled = true;

    private boolean virtual;

    private boolean mobile;

    private long performanceProfileId;

    private boolean warning;

    private boolean interfaceDown;

    private boolean mainInterfaceDown;

    private boolean backupInterfaceDown;

    /**
     * The interface that backs this one up.
     */
    @ManyToOne
    @JoinColumn(name = "BACKUP_ID")
    private Interface backup;

    /**
     * The interface this one is the backup of.
     */
    @ManyToOne
    @JoinColumn(name = "BACKUPOF_ID")
    private Interface backupOf;

    /**
     * QosClass owns the relation through its iface field; every operation cascades to the classes,
     * and they load together with the interface. The list starts empty, so getQosClassCount works
     * before any class is added. NmsEntity.update adds to this very list and points each added
     * class back at this interface.
     */
    @OneToMany(mappedBy = "iface", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private List<QosClass> qosClasses = new ArrayList<QosClass>();

    public Interface() {
    }

    public Interface(int ifIndex) {
        this.ifIndex = ifIndex;
    }

    public Device getDevice() {
        return device;
    }

    public int getIfIndex() {
        return ifIndex;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * @return the alias, or the name when there is no alias
     */
    public String getAliasOrName() {
        // A blank alias counts as none: an alias of "  " gives the name. The result is null when
        // the alias is blank and no name is set.
        return alias != null && alias.trim().length() > 0 ? alias : name;
    }

    public void setPhysAddress(String physAddress) {
        this.physAddress = physAddress;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getAdminStatus() {
        return adminStatus;
    }

    public void setAdminStatus(int adminStatus) {
        this.adminStatus = adminStatus;
    }

    public long getLastStatusChangeTime() {
        return lastStatusChangeTime;
    }

    public void setLastStatusChangeTime(long lastStatusChangeTime) {
        this.lastStatusChangeTime = lastStatusChangeTime;
    }

    public IfXTableMode getIfXTableMode() {
        return ifXTableMode;
    }

    public boolean isManaged() {
        return managed;
    }

    public boolean isTrackingStats() {
        return trackingStats;
    }

    public boolean isTrackingNetFlow() {
        return trackingNetFlow;
    }

    public boolean isSpeedCheckEnabled() {
        return speedCheckEnabled;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public boolean isMobile() {
        return mobile;
    }

    public void setMobile(boolean mobile) {
        this.mobile = mobile;
    }

    public long getPerformanceProfileId() {
        return performanceProfileId;
    }

    public boolean isWarning() {
        return warning;
    }

    public boolean isInterfaceDown() {
        return interfaceDown;
    }

    public boolean isMainInterfaceDown() {
        return mainInterfaceDown;
    }

    public boolean isBackupInterfaceDown() {
        return backupInterfaceDown;
    }

    public Interface getBackup() {
        return backup;
    }

    public Interface getBackupOf() {
        return backupOf;
    }

    /**
     * @return true if another interface backs this one up
     */
    public boolean hasBackup() {
        // The pairing is two separate references, so a pair agrees only when backup here and
        // backupOf on the other interface point at each other; these tests read one side only.
        return backup != null;
    }

    /**
     * @return true if this interface is the backup of another one
     */
    public boolean isBackup() {
        return backupOf != null;
    }

    public List<QosClass> getQosClasses() {
        return qosClasses;
    }

    public int getQosClassCount() {
        return qosClasses.size();
    }

    @Override
    public String toString() {
        // For example Interface[12, 3, Gi0/1]: the id comes from NmsEntity, followed by the
        // ifIndex and the name.
        return "Interface[" + id + ", " + ifIndex + ", " + name + "]";
    }
}
