/*
 * Maps a network device to the DEVICE table, with its connection settings, state and alert flags,
 * and eagerly loaded children. The named queries find devices by IP or project, or count those
 * that are both managed and tracking statistics. The native inventory query takes a date and
 * returns the ids of managed inventory devices with no DEVICEINFORMATION row of type 1 (INVENTORY
 * by ordinal) dated on or after it. Prop names the fields and child changes passed to the
 * inherited update method, and pairs each alert flag with its Alert.Type. Devices compare and hash
 * by id once they have one, and by identity before that.
 */
package com.melraro.nms.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinTable;
import javax.persistence.MapKey;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A managed network device: its connection settings (SNMP, telnet/SSH, ping), its state flags
 * (each alert flag opens the alert of its type while true), and its interfaces, resources, IP SLAs
 * and custom properties.
 */
@Entity
@Table(name = "DEVICE")
@NamedQueries({
    // findAll sorts by id, so repeated calls list devices in the same order.
    @NamedQuery(name = "Device.findAll", query = "SELECT d FROM Device d ORDER BY d.id"),
    @NamedQuery(name = "Device.findByIP", query = "SELECT d FROM Device d WHERE d.ip = :ip"),
    @NamedQuery(name = "Device.findByProject", query = "SELECT d FROM Device d WHERE d.projectId = :projectId"),
    @NamedQuery(name = "Device.findStatsCount",
        query = "SELECT COUNT(d) FROM Device d WHERE d.managed = true AND d.trackingStats = true"),
})
@NamedNativeQuery(name = "FindDevicesForInventory",
    query = "SELECT ID FROM DEVICE WHERE INVENTORY = 1 AND MANAGED = 1 AND ID NOT IN"
        + " (SELECT DEVICE_ID FROM DEVICEINFORMATION WHERE TYPE = 1 AND DATE >= ?)")
public class Device extends NmsEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The kinds of device.
     */
    public enum Type {
        /**
         * Type is stored by ordinal, so ROUTER is 0 and reordering or inserting constants changes
         * what stored rows mean.
         */
        ROUTER,
        SERVER,
        UPS,
        EMERSON_UPS,
        PIPELINE,
        /**
         * The two telecontrollers built with false have no IP, but TELECONTROLLER_LAN keeps the
         * default true and is still counted by isTelecontroller.
         */
        TELECONTROLLER(false),
        TELECONTROLLER_T1_100(false),
        TELECONTROLLER_LAN;

        private final boolean ip;

        /**
         * Constants declared without an argument go through here and get ip set to true.
         */
        private Type() {
            this(true);
        }

        private Type(boolean ip) {
            this.ip = ip;
        }

        /**
         * @return false for devices reached by their IMEI rather than over IP
         */
        public boolean hasIp() {
            return ip;
        }

        /**
         * Compares by reference against the three telecontroller kinds, so a null type gives
         * false.
         */
        public static boolean isTelecontroller(Type type) {
            return type == TELECONTROLLER || type == TELECONTROLLER_T1_100 || type == TELECONTROLLER_LAN;
        }
    }

    /**
     * The protocols of the command line connection.
     */
    public enum CliProtocol {
        TELNET, SSH
    }

    // Single-word entries name plain fields. Entries given an Alert.Type are alert flags. The add
    // and remove entries name changes to the child collections and have no field of their own.
    public enum Prop implements NmsProperty, AlertAttribute, RemoveEntityInterface {
        ip,
        alias,
        managed,
        reachable,
        reachableByRedundantNms,
        snmpable,
        trackingStats,
        projectId,
        sysObjectID,
        sysUpTime,
        description,
        hostname,
        contact,
        location,
        lastUpdateTime,
        lastConfigTime,
        /**
         * Some flag names differ from their alert type, e.g. upsOnBattery opens
         * UPSSecondsOnBattery and deviceDownAlert opens DeviceDown.
         */
        warning(Alert.Type.DeviceWarning),
        deviceConfChanged(Alert.Type.DeviceConfChanged),
        snmpUnreachable(Alert.Type.SnmpUnreachable),
        deviceDownAlert(Alert.Type.DeviceDown),
        upsBatteryStatus(Alert.Type.UPSBatteryStatus),
        upsRemainingCharge(Alert.Type.UPSEstimatedChargeRemaining),
        upsOnBattery(Alert.Type.UPSSecondsOnBattery),
        /**
         * syslogSeverity0 to syslogSeverity7 follow the syslog severity numbers, from 0
         * (emergency) to 7 (debug).
         */
        syslogSeverity0(Alert.Type.SyslogEmergency),
        syslogSeverity1(Alert.Type.SyslogAlert),
        syslogSeverity2(Alert.Type.SyslogCritical),
        syslogSeverity3(Alert.Type.SyslogError),
        syslogSeverity4(Alert.Type.SyslogWarning),
        syslogSeverity5(Alert.Type.SyslogNotice),
        syslogSeverity6(Alert.Type.SyslogInformational),
        syslogSeverity7(Alert.Type.SyslogDebug),
        steelheadSystemHealth(Alert.Type.SteelheadSystemHealth),
        steelheadOptServiceStatus(Alert.Type.SteelheadOptServiceStatus),
        steelheadCpuUtil(Alert.Type.SteelheadCpuUtil),
        steelheadBypassMode(Alert.Type.SteelheadBypassMode),
        steelheadAdmissionMemError(Alert.Type.SteelheadAdmissionMemError),
        steelheadAdmissionConnError(Alert.Type.SteelheadAdmissionConnError),
        steelheadHaltError(Alert.Type.SteelheadHaltError),
        steelheadServiceError(Alert.Type.SteelheadServiceError),
        steelheadLinkError(Alert.Type.SteelheadLinkError),
        steelheadAsymRouteError(Alert.Type.SteelheadAsymRouteError),
        steelheadTemperatureWarning(Alert.Type.SteelheadTemperatureWarning),
        steelheadTemperatureCritical(Alert.Type.SteelheadTemperatureCritical),
        steelheadDiskError(Alert.Type.SteelheadDiskError),
        steelheadAdmissionCpuError(Alert.Type.SteelheadAdmissionCpuError),
        steelheadAdmissionTcpError(Alert.Type.SteelheadAdmissionTcpError),
        steelheadSystemDiskFullError(Alert.Type.SteelheadSystemDiskFullError),
        steelheadCertsExpiringError(Alert.Type.SteelheadCertsExpiringError),
        steelheadLicenseError(Alert.Type.SteelheadLicenseError),
        steelheadHardwareError(Alert.Type.SteelheadHardwareError),
        steelheadLanWanLoopError(Alert.Type.SteelheadLanWanLoopError),
        steelheadOptimizationServiceStatusError(Alert.Type.SteelheadOptimizationServiceStatusError),
        steelheadLicenseExpiring(Alert.Type.SteelheadLicenseExpiring),
        steelheadLicenseExpired(Alert.Type.SteelheadLicenseExpired),
        addInterfaces,
        removeInterfaces,
        addDeviceResources,
        removeDeviceResources,
        addIpSlas,
        removeIpSlas,
        addProperties;

        /**
         * Null for every entry built without an argument, which means every entry that is not an
         * alert flag.
         */
        private final Alert.Type alertType;

        private Prop() {
            this(null);
        }

        private Prop(Alert.Type alertType) {
            this.alertType = alertType;
        }

        public Alert.Type getAlertType() {
            return alertType;
        }

        /**
         * Removed interfaces, resources and IP SLAs are deleted with their removal.
         */
        public boolean removeValues() {
            // All add entries and all field entries return false; only the three remove entries
            // return true.
            return this == removeInterfaces || this == removeDeviceResources || this == removeIpSlas;
        }
    }

    private String ip;

    private String alias;

    // 0 until set; findByProject matches devices on this value.
    private long projectId;

    // Stored as the Type ordinal and defaults to ROUTER (0).
    @Enumerated(EnumType.ORDINAL)
    private Type type = Type.ROUTER;

    private String statsTableId;

    private String sysObjectID;

    private long sysUpTime;

    private String description;

    private String hostname;

    private String contact;

    private String location;

    private long lastUpdateTime;

    private long lastConfigTime;

    // Id of one of this device's interfaces, or 0 for none. getLinkInterface resolves it against
    // the interfaces set.
    private long linkInterfaceId;

    private String latencyMeasurementIp;

    // The default of 2000 ms is a 2-second ping timeout.
    private int testTimeout = 2000;

    // The default of 120000 ms is a two-minute intensive test.
    private int intensiveTestDuration = 120000;

    // state

    private boolean managed;

    private boolean reachable;

    private boolean reachableByRedundantNms;

    private boolean snmpable;

    private boolean trackingStats;

    // The inventory query selects a device only when this flag and managed are both true.
    private boolean inventory;

    private boolean trapsEnabled;

    // isSyslogEnabled reads syslog0Enabled through syslog7Enabled by severity; only syslog0Enabled
    // also has its own getter.
    private boolean syslog0Enabled;

    private boolean syslog1Enabled;

    private boolean syslog2Enabled;

    private boolean syslog3Enabled;

    private boolean syslog4Enabled;

    private boolean syslog5Enabled;

    private boolean syslog6Enabled;

    private boolean syslog7Enabled;

    // SNMP

    @Enumerated(EnumType.ORDINAL)
    private SnmpVersion snmpVersion = SnmpVersion.V2;

    private String snmpPublicCommunity;

    private String snmpUser;

    private String authenticationProtocol;

    private int securityLevel;

    // SNMP defaults to a 3000 ms timeout with one retry, on port 161 and version V2.
    private long snmpTimeout = 3000;

    private int snmpRetries = 1;

    private int maxGetSize;

    // 161 is the standard SNMP agent port.
    private int snmpPort = 161;

    // command line

    private boolean telnetable;

    // Stored as the CliProtocol ordinal, with TELNET as 0 and the default, and SSH as 1.
    @Enumerated(EnumType.ORDINAL)
    private CliProtocol connectionProtocolType = CliProtocol.TELNET;

    private String telnetUser;

    private String telnetPassword;

    private String privilegeModePassword;

    // alert flags

    private boolean warning;

    // The alert flags have getters but no setters in this class.
    private boolean deviceConfChanged;

    private boolean snmpUnreachable;

    private boolean deviceDownAlert;

    private boolean upsBatteryStatus;

    private boolean upsRemainingCharge;

    private boolean upsOnBattery;

    private boolean syslogSeverity0;

    private boolean syslogSeverity1;

    private boolean syslogSeverity2;

    private boolean syslogSeverity3;

    private boolean syslogSeverity4;

    private boolean syslogSeverity5;

    private boolean syslogSeverity6;

    private boolean syslogSeverity7;

    private boolean steelheadSystemHealth;

    private boolean steelheadOptServiceStatus;

    private boolean steelheadCpuUtil;

    private boolean steelheadBypassMode;

    private boolean steelheadAdmissionMemError;

    private boolean steelheadAdmissionConnError;

    private boolean steelheadHaltError;

    private boolean steelheadServiceError;

    private boolean steelheadLinkError;

    private boolean steelheadAsymRouteError;

    private boolean steelheadTemperatureWarning;

    private boolean steelheadTemperatureCritical;

    private boolean steelheadDiskError;

    private boolean steelheadAdmissionCpuError;

    private boolean steelheadAdmissionTcpError;

    private boolean steelheadSystemDiskFullError;

    private boolean steelheadCertsExpiringError;

    private boolean steelheadLicenseError;

    private boolean steelheadHardwareError;

    private boolean steelheadLanWanLoopError;

    private boolean steelheadOptimizationServiceStatusError;

    private boolean steelheadLicenseExpiring;

    private boolean steelheadLicenseExpired;

    // children

    @OneToMany(mappedBy = "device", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private Set<Interface> interfaces = new HashSet<Interface>();

    // Like interfaces and ipSlas, deviceResources is mapped by the child's device field, cascades
    // every operation and loads with the device. Unlike the two sets, it is a List, so it keeps
    // insertion order and can hold the same resource twice.
    @OneToMany(mappedBy = "device", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private List<DeviceResource> deviceResources = new ArrayList<DeviceResource>();

    @OneToMany(mappedBy = "device", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private Set<IpSla> ipSlas = new HashSet<IpSla>();

    // Properties are keyed by their name column through the DEVICE_PROPERTY join table, so a
    // second Property with an existing name replaces the first in the map.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @MapKey(name = "name")
    @JoinTable(name = "DEVICE_PROPERTY")
    private Map<String, Property> properties = new HashMap<String, Property>();

    // JPA needs a no-argument constructor. This one leaves ip null and keeps the field defaults
    // above.
    public Device() {
    }

    public Device(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    public String getAlias() {
        return alias;
    }

    public long getProjectId() {
        return projectId;
    }

    public Type getType() {
        return type;
    }

    public String getStatsTableId() {
        return statsTableId;
    }

    public String getSysObjectID() {
        return sysObjectID;
    }

    public void setSysObjectID(String sysObjectID) {
        this.sysObjectID = sysObjectID;
    }

    /**
     * @return the time the device last started, in milliseconds
     */
    public long getSysUpTime() {
        return sysUpTime;
    }

    public void setSysUpTime(long sysUpTime) {
        this.sysUpTime = sysUpTime;
    }

    public String getDescription() {
        return description;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getContact() {
        return contact;
    }

    public String getLocation() {
        return location;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public long getLastConfigTime() {
        return lastConfigTime;
    }

    /**
     * @return the interface whose latency profile applies to the device's latency, or null
     */
    public Interface getLinkInterface() {
        // An id of 0 skips the scan. Otherwise the set is searched linearly, and null is returned
        // when no interface in it has that id, for example after that interface is gone.
        if (linkInterfaceId != 0) {
            for (Interface iface : interfaces) {
                if (iface.getId() == linkInterfaceId) {
                    return iface;
                }
            }
        }
        return null;
    }

    public String getLatencyMeasurementIp() {
        return latencyMeasurementIp;
    }

    public void setLatencyMeasurementIp(String latencyMeasurementIp) {
        this.latencyMeasurementIp = latencyMeasurementIp;
    }

    /**
     * @return the ping timeout in milliseconds
     */
    public int getTestTimeout() {
        return testTimeout;
    }

    /**
     * @return how long the intensive connection test lasts, in milliseconds
     */
    public int getIntensiveTestDuration() {
        return intensiveTestDuration;
    }

    public boolean isManaged() {
        return managed;
    }

    public void setManaged(boolean managed) {
        this.managed = managed;
    }

    public boolean isReachable() {
        return reachable;
    }

    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    public boolean isReachableByRedundantNms() {
        return reachableByRedundantNms;
    }

    public void setReachableByRedundantNms(boolean reachableByRedundantNms) {
        this.reachableByRedundantNms = reachableByRedundantNms;
    }

    public boolean isSnmpable() {
        return snmpable;
    }

    public void setSnmpable(boolean snmpable) {
        this.snmpable = snmpable;
    }

    public boolean isTrackingStats() {
        return trackingStats;
    }

    public boolean isInventory() {
        return inventory;
    }

    public boolean isTrapsEnabled() {
        return trapsEnabled;
    }

    public boolean isSyslog0Enabled() {
        return syslog0Enabled;
    }

    /**
     * @return true if syslog messages of the given severity (0 to 7) are kept for the device
     */
    public boolean isSyslogEnabled(int severity) {
        // A severity outside 0 to 7, such as -1 or 8, returns false instead of failing.
        switch (severity) {
        case 0:
            return syslog0Enabled;
        case 1:
            return syslog1Enabled;
        case 2:
            return syslog2Enabled;
        case 3:
            return syslog3Enabled;
        case 4:
            return syslog4Enabled;
        case 5:
            return syslog5Enabled;
        case 6:
            return syslog6Enabled;
        case 7:
            return syslog7Enabled;
        default:
            return false;
        }
    }

    public SnmpVersion getSnmpVersion() {
        return snmpVersion;
    }

    public void setSnmpVersion(SnmpVersion snmpVersion) {
        this.snmpVersion = snmpVersion;
    }

    /**
     * @return the community (SNMP v1/v2) or the authentication pass phrase (SNMP v3)
     */
    public String getSnmpPublicCommunity() {
        return snmpPublicCommunity;
    }

    public void setSnmpPublicCommunity(String snmpPublicCommunity) {
        this.snmpPublicCommunity = snmpPublicCommunity;
    }

    public String getSnmpUser() {
        return snmpUser;
    }

    public void setSnmpUser(String snmpUser) {
        this.snmpUser = snmpUser;
    }

    /**
     * @return "MD5" or "SHA"
     */
    public String getAuthenticationProtocol() {
        return authenticationProtocol;
    }

    public void setAuthenticationProtocol(String authenticationProtocol) {
        this.authenticationProtocol = authenticationProtocol;
    }

    /**
     * @return the SNMP v3 security level (1 no authentication, 2 authentication, 3 privacy)
     */
    public int getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(int securityLevel) {
        this.securityLevel = securityLevel;
    }

    public long getSnmpTimeout() {
        return snmpTimeout;
    }

    public int getSnmpRetries() {
        return snmpRetries;
    }

    /**
     * @return the most variables asked for in one SNMP request; 0 or less for the default
     */
    public int getMaxGetSize() {
        return maxGetSize;
    }

    public int getSnmpPort() {
        return snmpPort;
    }

    public void setSnmpPort(int snmpPort) {
        this.snmpPort = snmpPort;
    }

    public boolean isTelnetable() {
        return telnetable;
    }

    public void setTelnetable(boolean telnetable) {
        this.telnetable = telnetable;
    }

    public CliProtocol getConnectionProtocolType() {
        return connectionProtocolType;
    }

    public void setConnectionProtocolType(CliProtocol connectionProtocolType) {
        this.connectionProtocolType = connectionProtocolType;
    }

    public String getTelnetUser() {
        return telnetUser;
    }

    public void setTelnetUser(String telnetUser) {
        this.telnetUser = telnetUser;
    }

    public String getTelnetPassword() {
        return telnetPassword;
    }

    public void setTelnetPassword(String telnetPassword) {
        this.telnetPassword = telnetPassword;
    }

    public String getPrivilegeModePassword() {
        return privilegeModePassword;
    }

    public void setPrivilegeModePassword(String privilegeModePassword) {
        this.privilegeModePassword = privilegeModePassword;
    }

    public boolean isWarning() {
        return warning;
    }

    public boolean isDeviceConfChanged() {
        return deviceConfChanged;
    }

    public boolean isSnmpUnreachable() {
        return snmpUnreachable;
    }

    public boolean isDeviceDownAlert() {
        return deviceDownAlert;
    }

    public boolean isUpsBatteryStatus() {
        return upsBatteryStatus;
    }

    public boolean isUpsRemainingCharge() {
        return upsRemainingCharge;
    }

    public boolean isUpsOnBattery() {
        return upsOnBattery;
    }

    public boolean isSyslogSeverity0() {
        return syslogSeverity0;
    }

    public boolean isSyslogSeverity1() {
        return syslogSeverity1;
    }

    public boolean isSyslogSeverity2() {
        return syslogSeverity2;
    }

    public boolean isSyslogSeverity3() {
        return syslogSeverity3;
    }

    public boolean isSyslogSeverity4() {
        return syslogSeverity4;
    }

    public boolean isSyslogSeverity5() {
        return syslogSeverity5;
    }

    public boolean isSyslogSeverity6() {
        return syslogSeverity6;
    }

    public boolean isSyslogSeverity7() {
        return syslogSeverity7;
    }

    public boolean isSteelheadSystemHealth() {
        return steelheadSystemHealth;
    }

    public boolean isSteelheadOptServiceStatus() {
        return steelheadOptServiceStatus;
    }

    public boolean isSteelheadCpuUtil() {
        return steelheadCpuUtil;
    }

    public boolean isSteelheadBypassMode() {
        return steelheadBypassMode;
    }

    public boolean isSteelheadAdmissionMemError() {
        return steelheadAdmissionMemError;
    }

    public boolean isSteelheadAdmissionConnError() {
        return steelheadAdmissionConnError;
    }

    public boolean isSteelheadHaltError() {
        return steelheadHaltError;
    }

    public boolean isSteelheadServiceError() {
        return steelheadServiceError;
    }

    public boolean isSteelheadLinkError() {
        return steelheadLinkError;
    }

    public boolean isSteelheadAsymRouteError() {
        return steelheadAsymRouteError;
    }

    public boolean isSteelheadTemperatureWarning() {
        return steelheadTemperatureWarning;
    }

    public boolean isSteelheadTemperatureCritical() {
        return steelheadTemperatureCritical;
    }

    public boolean isSteelheadDiskError() {
        return steelheadDiskError;
    }

    public boolean isSteelheadAdmissionCpuError() {
        return steelheadAdmissionCpuError;
    }

    public boolean isSteelheadAdmissionTcpError() {
        return steelheadAdmissionTcpError;
    }

    public boolean isSteelheadSystemDiskFullError() {
        return steelheadSystemDiskFullError;
    }

    public boolean isSteelheadCertsExpiringError() {
        return steelheadCertsExpiringError;
    }

    public boolean isSteelheadLicenseError() {
        return steelheadLicenseError;
    }

    public boolean isSteelheadHardwareError() {
        return steelheadHardwareError;
    }

    public boolean isSteelheadLanWanLoopError() {
        return steelheadLanWanLoopError;
    }

    public boolean isSteelheadOptimizationServiceStatusError() {
        return steelheadOptimizationServiceStatusError;
    }

    public boolean isSteelheadLicenseExpiring() {
        return steelheadLicenseExpiring;
    }

    public boolean isSteelheadLicenseExpired() {
        return steelheadLicenseExpired;
    }

    public Set<Interface> getInterfaces() {
        return interfaces;
    }

    /**
     * @return the device's interfaces by their ifIndex
     */
    public Map<Integer, Interface> getInterfacesByIfIndex() {
        // Builds a new map on each call, so changes to it do not touch the device. If two
        // interfaces share an ifIndex, the one iterated last wins, and the HashSet order is
        // unspecified.
        Map<Integer, Interface> interfacesByIfIndex = new HashMap<Integer, Interface>();
        for (Interface iface : interfaces) {
            interfacesByIfIndex.put(iface.getIfIndex(), iface);
        }
        return interfacesByIfIndex;
    }

    /**
     * Adds the interfaces to this device and points them at it.
     */
    public void addInterfaces(Collection<Interface> newInterfaces) {
        // Uses update with Prop.addInterfaces, whose removeValues is false.
        update(Prop.addInterfaces, newInterfaces);
    }

    public List<DeviceResource> getDeviceResources() {
        return deviceResources;
    }

    public Set<IpSla> getIpSlas() {
        return ipSlas;
    }

    /**
     * Adds the IP SLAs to this device and points them at it.
     */
    public void addIpSlas(Collection<IpSla> newIpSlas) {
        update(Prop.addIpSlas, newIpSlas);
    }

    // Returns the field itself, so changes made through it alter this device's properties.
    public Map<String, Property> getProperties() {
        return properties;
    }

    // Returns null when no property of that name is present.
    public Property getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Devices are the same device when they have the same id (copies of one device are cached,
     * sent and used as map keys).
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Two devices with id 0 are equal only when they are the same object, so unsaved devices
        // never merge in sets. instanceof also lets a subclass with the same id compare equal.
        return obj instanceof Device && id != 0 && ((Device) obj).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int as Long.hashCode does, so id 5 hashes to 5. Id 0 falls
        // back to the identity hash to match equals, so the hash changes once an id is assigned
        // and a device should not sit in a hash set or map across that change.
        return id != 0 ? (int) (id ^ (id >>> 32)) : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Shows only id and ip, e.g. Device[12, null] for a device built without an ip.
        return "Device[" + id + ", " + ip + "]";
    }
}
