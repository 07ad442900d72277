/*
 * Persists a project's list of performance properties together with a cycle count, and groups
 * those properties for evaluation. getPerformancePropertiesByAlertType puts the properties into
 * buckets by alert type and orders each bucket by severity. The properties are loaded eagerly and
 * cascade with the profile, so saving or removing a profile also saves or removes its properties.
 * The nested Type enum ties each kind of profile to the entity class it covers.
 */
package com.melraro.nms.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A project's set of thresholds (performance properties) for one kind of entity; an alert opens
 * after a threshold is crossed for the given number of cycles in a row.
 */
@Entity
@Table(name = "PERFORMANCEPROFILE")
public class PerformanceProfile extends NmsEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The kinds of entity a profile applies to.
     */
    public enum Type {
        INTERFACE(Interface.class),
        DEVICE_RESOURCE(DeviceResource.class),
        IP_SLA(IpSla.class),
        QOS_CLASS(QosClass.class);

        /**
         * The entity class that profiles of this kind are applied to, fixed per constant.
         */
        private final Class<? extends NmsEntity> entityType;

        private Type(Class<? extends NmsEntity> entityType) {
            this.entityType = entityType;
        }

        public Class<? extends NmsEntity> getEntityType() {
            return entityType;
        }
    }

    @ManyToOne
    private Project project;

    private int cycles;

    /**
     * The link is owned by PerformanceProperty.performanceProfile, so a property added here is
     * stored against this profile only when that back-reference is also set.
     */
    @OneToMany(mappedBy = "performanceProfile", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private List<PerformanceProperty> performanceProperties = new ArrayList<PerformanceProperty>();

    public Project getProject() {
        return project;
    }

    public int getCycles() {
        return cycles;
    }

    /**
     * Returns the list itself, so changes made by callers change the entity.
     */
    public List<PerformanceProperty> getPerformanceProperties() {
        return performanceProperties;
    }

    /**
     * @return the properties grouped by alert type, each list in severity order (highest first)
     */
    public Map<PerformanceAlert.Type, List<PerformanceProperty>> getPerformancePropertiesByAlertType() {
        // An EnumMap iterates in the declaration order of PerformanceAlert.Type, and a type with
        // no usable property has no key at all rather than an empty list.
        Map<PerformanceAlert.Type, List<PerformanceProperty>> byType =
            new EnumMap<PerformanceAlert.Type, List<PerformanceProperty>>(PerformanceAlert.Type.class);
        for (PerformanceProperty property : performanceProperties) {
            // Properties that lack a type or a severity are left out, which keeps null severities
            // away from the comparator below.
            if (property.getAlertType() != null && property.getAlertSeverity() != null) {
                List<PerformanceProperty> list = byType.get(property.getAlertType());
                if (list == null) {
                    list = new ArrayList<PerformanceProperty>();
                    byType.put(property.getAlertType(), list);
                }
                list.add(property);
            }
        }
        for (List<PerformanceProperty> list : byType.values()) {
            // Sorts each list in place by ascending enum compareTo, that is the declaration order
            // of Severity; the sort is stable, so equal severities keep their order from
            // performanceProperties.
            Collections.sort(list, new Comparator<PerformanceProperty>() {
                @Override
                public int compare(PerformanceProperty a, PerformanceProperty b) {
                    return a.getAlertSeverity().compareTo(b.getAlertSeverity());
                }
            });
        }
        return byType;
    }

    @Override
    public String toString() {
        return "PerformanceProfile[" + id + ", cycles " + cycles + ", " + performanceProperties + "]";
    }
}
