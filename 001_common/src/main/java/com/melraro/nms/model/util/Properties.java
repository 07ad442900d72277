package com.melraro.nms.model.util;

import com.melraro.nms.common.Objects;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for collections of {@link Property}, matched by name.
 */
public final class Properties {

    private Properties() {
    }

    /**
     * What turns a collection of managed properties into the discovered ones.
     */
    public static class Difference {

        private final Map<NmsEntity, Map<NmsProperty, Object>> changes = new HashMap<NmsEntity, Map<NmsProperty, Object>>();

        private final List<Property> propertiesToAdd = new ArrayList<Property>();

        private final List<Property> propertiesToRemove = new ArrayList<Property>();

        /**
         * @return the new value of each managed property whose value differs
         */
        public Map<NmsEntity, Map<NmsProperty, Object>> getChanges() {
            return changes;
        }

        /**
         * @return the discovered properties without a managed counterpart
         */
        public List<Property> getPropertiesToAdd() {
            return propertiesToAdd;
        }

        /**
         * @return the managed properties without a discovered counterpart
         */
        public List<Property> getPropertiesToRemove() {
            return propertiesToRemove;
        }
    }

    /**
     * Compares discovered properties with managed ones by name.
     *
     * @param remove whether managed properties that were not discovered are to be removed
     */
    public static Difference difference(Collection<Property> discovered, Collection<Property> managed, boolean remove) {
        Difference difference = new Difference();
        // Both sides are keyed by name first, so a duplicate name within either collection counts
        // once, as its last occurrence.
        Map<String, Property> managedByName = toMap(managed);
        Map<String, Property> discoveredByName = toMap(discovered);
        // Walks the discovered properties in their order, so propertiesToAdd keeps that order.
        for (Property property : discoveredByName.values()) {
            Property managedProperty = managedByName.get(property.getName());
            if (managedProperty == null) {
                difference.propertiesToAdd.add(property);
            } else if (!Objects.equal(property.getValue(), managedProperty.getValue())) {
                // Keyed by the managed property, because that is the entity to update. Only the
                // value is ever changed, never the name.
                Map<NmsProperty, Object> change = new HashMap<NmsProperty, Object>(2);
                change.put(Property.Prop.value, property.getValue());
                difference.changes.put(managedProperty, change);
            }
        }
        // When remove is false, propertiesToRemove stays empty.
        if (remove) {
            for (Property managedProperty : managedByName.values()) {
                if (!discoveredByName.containsKey(managedProperty.getName())) {
                    difference.propertiesToRemove.add(managedProperty);
                }
            }
        }
        return difference;
    }

    /**
     * @return the properties by name, in their order; of two with the same name the last one
     */
    public static Map<String, Property> toMap(Collection<Property> properties) {
        Map<String, Property> map = new LinkedHashMap<String, Property>();
        for (Property property : properties) {
            // A repeated name replaces the property but keeps the position of its first
            // occurrence. For a, b, a2 with a2 named "a", the result is a2, b.
            map.put(property.getName(), property);
        }
        return map;
    }
}
