/*
 * Maps one device resource to DEVICERESOURCE, owned by a Device through the DEVICE_ID join column.
 * The numeric type field is the device's own type number, while Type gives each kind a default
 * number (hrDeviceType or hrStorageType) and its performance alert type. getUsePercentage turns a
 * used count into a percentage of size. The alert flags in Prop work like the device's, each
 * naming the Alert.Type it opens. The native query returns each device id that has at least one
 * resource of a given kind.
 */
package com.melraro.nms.model;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.Table;

/**
 * A resource of a device (processor, storage, BGP session, sensor, hyperic or nagios service...),
 * identified on the device by its resource type, sub-index and type. Storage size is counted in
 * allocation units.
 */
@Entity
@Table(name = "DEVICERESOURCE")
@NamedNativeQueries({
    // The parameter is a Type ordinal, not a name. GROUP BY returns each device id once, however
    // many such resources it has.
    @NamedNativeQuery(name = "DeviceResource.selectDeviceIdByResourceType",
        query = "SELECT DEVICE_ID FROM DEVICERESOURCE WHERE RESOURCETYPE = ? GROUP BY DEVICE_ID")
})
public class DeviceResource extends NmsEntity {

    private static final long serialVersionUID = 1L;

    // name through performanceProfileId are plain fields with a null alert type; the remaining
    // entries are alert flags.
    public enum Prop implements NmsProperty, AlertAttribute {
        name, alias, allocationUnits, size, performanceProfileId,
        errorAlertOpened(Alert.Type.ResourceError),
        sizeChangedAlertOpened(Alert.Type.ResourceSizeChanged),
        sensorAlertOpened(Alert.Type.SensorAlert),
        ospfLinkAlertOpened(Alert.Type.OspfLinkDown),
        bgpSessionAlertOpened(Alert.Type.BgpSessionDown),
        hypericAlertOpened(Alert.Type.HYPERIC_ALERT),
        nagiosAlertOpened(Alert.Type.NagiosAlert);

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
     * The kinds of resource. Stored by ordinal (native queries select on it, NAGIOS_SERVICE is
     * 23), so new constants go at the end. getType() is the default type number of the kind: the
     * hrDeviceType of processors and the hrStorageType of storages.
     */
    public enum Type {
        /**
         * The numbers in brackets are hrDeviceType and hrStorageType values. DEVICE_PROCESSOR and
         * STORAGE_VIRTUAL_MEMORY both have 3, so a number of 3 matches both in isOneOf.
         */
        DEVICE_PROCESSOR(3),
        STORAGE_RAM(2),
        STORAGE_VIRTUAL_MEMORY(3),
        STORAGE_FIXED_DISK(4),
        /**
         * This kind and every later one use the no-argument constructor, so their number is 0.
         */
        BGP_SESSION,
        OTHER,
        HYPERIC_SERVER,
        HYPERIC_SERVICE,
        NTI_INTERNAL_SENSOR,
        NTI_EXTERNAL_SENSOR,
        NTI_RELAY_OUTPUT,
        NTI_IP_DEVICE,
        TELECONTROLLER_PORT,
        TELECONTROLLER_TEMPERATURE_SENSOR,
        TELECONTROLLER_HUMIDITY_SENSOR,
        TELECONTROLLER_CURRENT_SENSOR,
        TELECONTROLLER_DOOR_SENSOR,
        PIPELINE_BATTERY_VOLTAGE_SENSOR,
        PIPELINE_RTU_VOLTAGE_SENSOR,
        PIPELINE_INPUT_CURRENT_SENSOR,
        PIPELINE_OUTPUT_CURRENT_SENSOR,
        PIPELINE_TEMPERATURE_SENSOR,
        PIPELINE_SOLAR_PANEL_CURRENT_SENSOR,
        NAGIOS_SERVICE,
        TEMPERATURE_SENSOR,
        FAN_SENSOR,
        OSPF_LINK,
        VOLTAGE_SENSOR,
        STATUS_SENSOR,
        UPS_AUTONOMY;

        /**
         * Holds only the storage kinds, so getStorageType never maps 3 to DEVICE_PROCESSOR.
         */
        private static final Type[] STORAGES = { STORAGE_RAM, STORAGE_VIRTUAL_MEMORY, STORAGE_FIXED_DISK };

        private final int type;

        private Type() {
            this(0);
        }

        private Type(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * @return the kind of performance alert that watches resources of this kind, or null
         */
        public PerformanceAlert.Type getPerformanceAlertType() {
            // Only processors, the three storages and BGP sessions have a performance alert type;
            // sensors and every other kind return null.
            switch (this) {
            case DEVICE_PROCESSOR:
                return PerformanceAlert.Type.DEVICE_RESOURCE_PROCESSOR;
            case STORAGE_RAM:
                return PerformanceAlert.Type.DEVICE_RESOURCE_RAM;
            case STORAGE_VIRTUAL_MEMORY:
                return PerformanceAlert.Type.DEVICE_RESOURCE_VIRTUAL_MEMORY;
            case STORAGE_FIXED_DISK:
                return PerformanceAlert.Type.DEVICE_RESOURCE_FILESYSTEM;
            case BGP_SESSION:
                return PerformanceAlert.Type.DEVICE_RESOURCE_BGP_SESSIONS;
            default:
                return null;
            }
        }

        /**
         * Compares by reference, so null gives false.
         */
        public static boolean isStorage(Type resourceType) {
            return resourceType == STORAGE_RAM || resourceType == STORAGE_VIRTUAL_MEMORY
                    || resourceType == STORAGE_FIXED_DISK;
        }

        /**
         * @return true if the storage type number is the type of one of the given kinds
         */
        public static boolean isOneOf(int storageType, Type... resourceTypes) {
            // Compares numbers, not kinds: isOneOf(3, STORAGE_RAM, STORAGE_VIRTUAL_MEMORY) is true
            // through STORAGE_VIRTUAL_MEMORY, and isOneOf(0, OTHER) is true as well. With no kinds
            // given, the result is false.
            for (Type resourceType : resourceTypes) {
                if (resourceType.type == storageType) {
                    return true;
                }
            }
            return false;
        }

        /**
         * @return the storage kind of the hrStorageType number, or null
         */
        public static Type getStorageType(int storageType) {
            // getStorageType(4) returns STORAGE_FIXED_DISK and getStorageType(3) returns
            // STORAGE_VIRTUAL_MEMORY; an unmatched number such as 1 returns null.
            for (Type resourceType : STORAGES) {
                if (resourceType.type == storageType) {
                    return resourceType;
                }
            }
            return null;
        }
    }

    @ManyToOne
    @JoinColumn(name = "DEVICE_ID")
    private Device device;

    private String subIndex;

    private String name;

    private String alias;

    // Set from the constructor argument or setType, not from resourceType's default number, so the
    // two can differ.
    private int type;

    @Enumerated(EnumType.ORDINAL)
    private Type resourceType;

    private int allocationUnits;

    private long size;

    private long performanceProfileId;

    private boolean errorAlertOpened;

    private boolean sizeChangedAlertOpened;

    private boolean sensorAlertOpened;

    private boolean ospfLinkAlertOpened;

    private boolean bgpSessionAlertOpened;

    private boolean hypericAlertOpened;

    private boolean nagiosAlertOpened;

    public DeviceResource() {
    }

    // Leaves device null and both size fields 0; this class has no setter for device.
    public DeviceResource(String subIndex, String name, int type, Type resourceType) {
        this.subIndex = subIndex;
        this.name = name;
        this.type = type;
        this.resourceType = resourceType;
    }

    // The storage form: size is a count of allocation units, not bytes.
    public DeviceResource(String subIndex, String name, int allocationUnits, long size, int type, Type resourceType) {
        this(subIndex, name, type, resourceType);
        this.allocationUnits = allocationUnits;
        this.size = size;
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

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Type getResourceType() {
        return resourceType;
    }

    public int getAllocationUnits() {
        return allocationUnits;
    }

    public void setAllocationUnits(int allocationUnits) {
        this.allocationUnits = allocationUnits;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * @return used as a percentage of the size (both in allocation units), 0 when the size is
     *         unknown
     */
    public long getUsePercentage(Long used) {
        // Integer division truncates, so used 150 of size 400 gives 37. Used above size gives more
        // than 100, and a null used or a size of 0 or less gives 0.
        return size > 0 && used != null ? used.longValue() * 100 / size : 0;
    }

    public long getPerformanceProfileId() {
        return performanceProfileId;
    }

    public boolean isErrorAlertOpened() {
        return errorAlertOpened;
    }

    public boolean isSizeChangedAlertOpened() {
        return sizeChangedAlertOpened;
    }

    public boolean isSensorAlertOpened() {
        return sensorAlertOpened;
    }

    public boolean isOspfLinkAlertOpened() {
        return ospfLinkAlertOpened;
    }

    public void setOspfLinkAlertOpened(boolean ospfLinkAlertOpened) {
        this.ospfLinkAlertOpened = ospfLinkAlertOpened;
    }

    public boolean isBgpSessionAlertOpened() {
        return bgpSessionAlertOpened;
    }

    public boolean isHypericAlertOpened() {
        return hypericAlertOpened;
    }

    public boolean isNagiosAlertOpened() {
        return nagiosAlertOpened;
    }

    @Override
    public String toString() {
        // Shows id, kind, sub-index and name, e.g. DeviceResource[7, STORAGE_RAM, 1, null] when no
        // name was given.
        return "DeviceResource[" + id + ", " + resourceType + ", " + subIndex + ", " + name + "]";
    }
}
