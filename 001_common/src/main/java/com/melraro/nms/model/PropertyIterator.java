/*
 * Builds the whole list of pairs eagerly in the constructor, using reflection. For each entity it
 * walks the class hierarchy and pairs the entity with every constant of each nested enum that
 * implements NmsProperty. It then descends into the values held by each @OneToMany field.
 * Iteration only replays that list, so changes made to the entities afterwards are not reflected.
 */
package com.melraro.nms.model;

import com.melraro.nms.common.Pair;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.OneToMany;

/**
 * Iterates over every Prop value of an entity and of the entities it owns (its one-to-many
 * children, recursively), each paired with the entity it belongs to.
 */
public class PropertyIterator implements Iterable<Pair<NmsEntity, NmsProperty>> {

    private final List<Pair<NmsEntity, NmsProperty>> pairs = new ArrayList<Pair<NmsEntity, NmsProperty>>();

    public PropertyIterator(NmsEntity entity) {
        collect(entity, new IdentityHashMap<Object, Object>());
    }

    private void collect(NmsEntity entity, Map<Object, Object> visited) {
        // The visited map compares by reference, not equals, so cycles end the walk while distinct
        // objects that are equal by id are still each visited; put returns non-null only for an
        // entity already seen.
        if (entity == null || visited.put(entity, entity) != null) {
            return;
        }
        // Climbing to the superclasses picks up inherited Prop enums and fields; a subclass and
        // its superclass that both declare one contribute both.
        for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> inner : c.getDeclaredClasses()) {
                if (inner.isEnum() && NmsProperty.class.isAssignableFrom(inner)) {
                    for (Object constant : inner.getEnumConstants()) {
                        pairs.add(Pair.of(entity, (NmsProperty) constant));
                    }
                }
            }
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(OneToMany.class)) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(entity);
                        // For maps only the values are walked; any other @OneToMany field is cast
                        // to Collection, so such fields must hold a Map or a Collection.
                        Collection<?> children = value instanceof Map ? ((Map<?, ?>) value).values() : (Collection<?>) value;
                        if (children != null) {
                            for (Object child : children) {
                                // Children that are not NmsEntity are skipped, whereas Property
                                // children are walked and add their own name and value pairs.
                                if (child instanceof NmsEntity) {
                                    collect((NmsEntity) child, visited);
                                }
                            }
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    @Override
    public Iterator<Pair<NmsEntity, NmsProperty>> iterator() {
        return pairs.iterator();
    }
}
