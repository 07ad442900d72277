/*
 * Persists one QoS class of an interface: its owning interface and ifIndex, its name, policy and
 * direction, four table indexes, a warning flag, a performance profile id and a list of
 * properties. The Prop enum names the editable properties; only warning carries an alert type, and
 * only removeProperties answers true to removeValues. getSpeed derives a bit rate from the
 * "bandwidth" property and falls back to the interface speed.
 */
package com.melraro.nms.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A QoS class of a service policy applied to an interface, in one direction. The indexes locate
 * the class in the device's QoS tables; the properties describe it (match, bandwidth, police...).
 */
@Entity
@Table(name = "QOSCLASS")
public class QosClass extends NmsEntity {

    private static final long serialVersionUID = 1L;

    public enum Prop implements NmsProperty, AlertAttribute, RemoveEntityInterface {
        name, policy, direction, primaryIndex, secondaryIndex, tertiaryIndex, policyIndex, performanceProfileId,
        warning(Alert.Type.QOSNotFound),
        addProperties, removeProperties;

        private final Alert.Type alertType;

        /**
         * Constants declared without an argument have a null alert type.
         */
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
            return this == removeProperties;
        }
    }

    public enum Direction {
        IN, OUT
    }

    @ManyToOne
    @JoinColumn(name = "IFACE_ID")
    private Interface iface;

    /**
     * Set only through the constructor; it is kept apart from iface and has no setter.
     */
    private int ifIndex;

    private String name;

    private String policy;

    /**
     * Stored by ordinal, so reordering IN and OUT would change the meaning of rows already saved.
     */
    @Enumerated(EnumType.ORDINAL)
    private Direction direction;

    private int primaryIndex;

    private int secondaryIndex;

    private int tertiaryIndex;

    private int policyIndex;

    private boolean warning;

    /**
     * Kept as a plain id rather than a relation, so nothing here checks that the profile exists.
     */
    private long performanceProfileId;

    /**
     * One-way link through a join table; the properties are saved and removed with the class.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinTable(name = "QOSCLASS_PROPERTY")
    private List<Property> properties = new ArrayList<Property>();

    public QosClass() {
    }

    public QosClass(int ifIndex) {
        this.ifIndex = ifIndex;
    }

    public Interface getIface() {
        return iface;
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

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public int getPrimaryIndex() {
        return primaryIndex;
    }

    public void setPrimaryIndex(int primaryIndex) {
        this.primaryIndex = primaryIndex;
    }

    public int getSecondaryIndex() {
        return secondaryIndex;
    }

    public void setSecondaryIndex(int secondaryIndex) {
        this.secondaryIndex = secondaryIndex;
    }

    public int getTertiaryIndex() {
        return tertiaryIndex;
    }

    public void setTertiaryIndex(int tertiaryIndex) {
        this.tertiaryIndex = tertiaryIndex;
    }

    public int getPolicyIndex() {
        return policyIndex;
    }

    public void setPolicyIndex(int policyIndex) {
        this.policyIndex = policyIndex;
    }

    public boolean isWarning() {
        return warning;
    }

    public long getPerformanceProfileId() {
        return performanceProfileId;
    }

    public List<Property> getProperties() {
        return properties;
    }

    /**
     * Appends without checking names, so a name can appear twice; getProperty then returns the
     * earlier entry.
     */
    public void addProperties(List<Property> newProperties) {
        properties.addAll(newProperties);
    }

    /**
     * @return the property with the given name, or null
     */
    private Property getProperty(String name) {
        // Linear search in list order, where the first property with a matching name wins.
        for (Property property : properties) {
            if (name.equals(property.getName())) {
                return property;
            }
        }
        return null;
    }

    /**
     * The speed of the class in bit/s: its "bandwidth" property when it has one, read as kbit/s,
     * or as a percentage of the interface speed when given in percent; otherwise the interface
     * speed. Null when neither is known.
     */
    public Long getSpeed() {
        // A missing interface is treated like an unknown speed of 0.
        long ifaceSpeed = iface != null ? iface.getSpeed() : 0;
        Property bandwidth = getProperty("bandwidth");
        if (bandwidth != null && bandwidth.getValue() != null) {
            // Lowercasing lets units such as "Percent" or "Mbit" match the checks below.
            String value = bandwidth.getValue().trim().toLowerCase();
            int end = 0;
            // Reads the leading run of digits: for "512 kbit" the amount is 512 and the unit is "
            // kbit"; a value with no leading digit falls through to the interface speed.
            while (end < value.length() && Character.isDigit(value.charAt(end))) {
                end++;
            }
            if (end > 0) {
                long amount = Long.parseLong(value.substring(0, end));
                String unit = value.substring(end);
                // Percent has to be checked before the letter tests: with an interface speed of
                // 100000000, "25 percent" gives 25000000; without a known interface speed it
                // returns null rather than falling back.
                if (unit.contains("percent") || unit.contains("%")) {
                    return ifaceSpeed > 0 ? ifaceSpeed * amount / 100 : null;
                } else if (unit.contains("m")) {
                    return amount * 1000000L;
                } else if (unit.contains("g")) {
                    return amount * 1000000000L;
                } else if (unit.contains("bit") && !unit.contains("k")) {
                    return amount;
                }
                // No unit or an unrecognised unit is read as kbit/s, so "512" gives 512000.
                return amount * 1000L;
            }
        }
        return ifaceSpeed > 0 ? Long.valueOf(ifaceSpeed) : null;
    }

    @Override
    public String toString() {
        return "QosClass[" + id + ", " + ifIndex + ", " + direction + ", " + policy + ", " + name + "]";
    }
}
