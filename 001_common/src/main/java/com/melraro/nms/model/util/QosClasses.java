package com.melraro.nms.model.util;

import com.melraro.nms.common.Objects;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.QosClass;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for QoS classes.
 */
public final class QosClasses {

    private QosClasses() {
    }

    /**
     * @return the QoS class of the collection on the same interface, in the same direction and
     *         with the same name as the given one (its indexes may have changed), or null
     */
    public static QosClass search(QosClass qosClass, Collection<QosClass> qosClasses) {
        // A null collection gives null rather than an exception.
        if (qosClasses != null) {
            for (QosClass candidate : qosClasses) {
                // The indexes are not compared, since a rediscovered class may get new ones;
                // difference reports them as changes instead.
                if (candidate.getIfIndex() == qosClass.getIfIndex() && candidate.getDirection() == qosClass.getDirection()
                        && Objects.equal(candidate.getName(), qosClass.getName())) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * @return the changes that turn the managed class into the discovered one: its own changed
     *         values, properties to add (addProperties) and to remove (removeProperties), under the
     *         managed class; the new value of each changed property, under that property
     */
    public static Map<NmsEntity, Map<NmsProperty, Object>> difference(QosClass discovered, QosClass managed) {
        Map<NmsEntity, Map<NmsProperty, Object>> changes = new HashMap<NmsEntity, Map<NmsProperty, Object>>();
        Map<NmsProperty, Object> properties = new HashMap<NmsProperty, Object>();
        if (!Objects.equal(discovered.getPolicy(), managed.getPolicy())) {
            properties.put(QosClass.Prop.policy, discovered.getPolicy());
        }
        if (discovered.getPrimaryIndex() != managed.getPrimaryIndex()) {
            properties.put(QosClass.Prop.primaryIndex, discovered.getPrimaryIndex());
        }
        if (discovered.getSecondaryIndex() != managed.getSecondaryIndex()) {
            properties.put(QosClass.Prop.secondaryIndex, discovered.getSecondaryIndex());
        }
        if (discovered.getTertiaryIndex() != managed.getTertiaryIndex()) {
            properties.put(QosClass.Prop.tertiaryIndex, discovered.getTertiaryIndex());
        }
        if (discovered.getPolicyIndex() != managed.getPolicyIndex()) {
            properties.put(QosClass.Prop.policyIndex, discovered.getPolicyIndex());
        }
        // Managed properties the device no longer reports are always removed.
        Properties.Difference difference = Properties.difference(discovered.getProperties(), managed.getProperties(), true);
        // Each changed property is keyed by itself, apart from the class entry.
        changes.putAll(difference.getChanges());
        if (!difference.getPropertiesToAdd().isEmpty()) {
            properties.put(QosClass.Prop.addProperties, difference.getPropertiesToAdd());
        }
        if (!difference.getPropertiesToRemove().isEmpty()) {
            properties.put(QosClass.Prop.removeProperties, difference.getPropertiesToRemove());
        }
        // The class is only keyed when something of its own changed. The result may hold property
        // changes without a class entry, and an empty map means no change.
        if (!properties.isEmpty()) {
            changes.put(managed, properties);
        }
        return changes;
    }
}
