/*
 * Gives every persisted entity a database id and a generic, reflective property update. update
 * finds the field a Prop constant names, then sets it or adds to or removes from its collection or
 * map, points added child entities back at this one, and tells the listeners. getNmsProperty turns
 * a name into that constant, findField and holdsEntities serve NmsProperty's default methods, and
 * getKey gives a key made of the class and the id.
 */
package com.melraro.nms.model;

import com.melraro.nms.model.listener.EntityListenerProxy;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Base of every entity: a generated id, and property updates through the entity's Prop values,
 * announced to the attached property change listeners under the Prop's name.
 */
@MappedSuperclass
@EntityListeners(EntityListenerProxy.class)
public abstract class NmsEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    protected long id;

    /**
     * Created when the first listener is added. It is transient, so listeners are not serialized
     * and a deserialized entity starts with none.
     */
    private transient PropertyChangeSupport changeSupport;

    /**
     * Cached result of getKey; it is transient, so it is rebuilt after deserialization.
     */
    private transient Map.Entry<Class<?>, Long> key;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return the key that identifies the entity's pending changes, by its class and id; the same
     *         object as long as the id stays the same
     */
    public Object getKey() {
        // The key is rebuilt when the id has changed since it was made, e.g. from 0 to the id
        // assigned on insert, so it always carries the current id.
        if (key == null || key.getValue() != id) {
            key = new java.util.AbstractMap.SimpleImmutableEntry<Class<?>, Long>(getClass(), id);
        }
        return key;
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (changeSupport != null) {
            changeSupport.removePropertyChangeListener(listener);
        }
    }

    /**
     * @return the Prop value of this entity's class with the given name, or null
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public NmsProperty getNmsProperty(String name) {
        // Walks from the runtime class up through its superclasses and tries each nested enum that
        // implements NmsProperty, skipping enums such as Interface.OperStatus. The first enum
        // holding the name wins: for an Interface, "speed" gives Interface.Prop.speed, and an
        // unknown name gives null.
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> inner : c.getDeclaredClasses()) {
                if (inner.isEnum() && NmsProperty.class.isAssignableFrom(inner)) {
                    try {
                        return (NmsProperty) Enum.valueOf((Class<Enum>) inner, name);
                    } catch (IllegalArgumentException e) {
                        // not in this class's Prop
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sets, adds to or removes from the property's field and announces the change.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void update(NmsProperty property, Object value) {
        // The field is found through getName, so addQosClasses resolves to qosClasses. A name with
        // no field fails at once with IllegalArgumentException.
        Field field = findField(getClass(), property.getName());
        if (field == null) {
            throw new IllegalArgumentException("no field " + property.getName() + " in " + getClass().getName());
        }
        try {
            Object old = field.get(this);
            if (property.isAdd() || property.isRemove()) {
                // Adds and removes report old as null, because the field's own collection is
                // changed in place and could not show its prior content; with a null old value the
                // listeners' event is never dropped as unchanged.
                old = null;
                Object target = field.get(this);
                if (target instanceof Map) {
                    Map map = (Map) target;
                    if (property.isAdd()) {
                        map.putAll((Map) value);
                        link(((Map) value).values());
                    } else if (value instanceof Map) {
                        // A map value removes the entries under its keys.
                        map.keySet().removeAll(((Map) value).keySet());
                    } else {
                        // Otherwise each given object is removed wherever it appears as a key or
                        // as a value; a lone object is wrapped as a one-element set.
                        Collection<?> values = value instanceof Collection ? (Collection<?>) value : java.util.Collections.singleton(value);
                        map.keySet().removeAll(values);
                        map.values().removeAll(values);
                    }
                } else {
                    // Any field that is not a Map is taken to be a Collection; a field of another
                    // type throws ClassCastException here.
                    Collection collection = (Collection) target;
                    Collection<?> values = value instanceof Collection ? (Collection<?>) value : java.util.Collections.singleton(value);
                    if (property.isAdd()) {
                        collection.addAll(values);
                        link(values);
                    } else {
                        // Removal checks against a fresh copy of the given values rather than the
                        // passed collection itself.
                        collection.removeAll(new ArrayList<Object>(values));
                    }
                }
            } else {
                // Plain set: a number is first converted to the field's type.
                field.set(this, convert(value, field.getType()));
            }
            if (changeSupport != null) {
                // The event is named after the constant, e.g. addQosClasses rather than
                // qosClasses, and carries the value as it was passed, before conversion.
                changeSupport.firePropertyChange(property.name(), old, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Points the back reference of added children, if they have one, at this entity.
     */
    private void link(Collection<?> children) throws IllegalAccessException {
        for (Object child : children) {
            if (child instanceof NmsEntity) {
                for (Class<?> c = child.getClass(); c != null; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        // Sets every instance field, in the child's class and its superclasses,
                        // whose declared type this entity fits, except fields of type Object; a
                        // field typed as a superclass of this entity, such as NmsEntity, is set as
                        // well.
                        if (!Modifier.isStatic(field.getModifiers()) && field.getType().isInstance(this)
                                && field.getType() != Object.class) {
                            field.setAccessible(true);
                            field.set(child, this);
                        }
                    }
                }
            }
        }
    }

    private static Object convert(Object value, Class<?> type) {
        // Field.set only widens, so a Long 3 for the int field status would throw
        // IllegalArgumentException; intValue gives 3 instead. Narrowing drops digits, e.g. a
        // Double 2.9 for a long field becomes 2, and values of other types pass through unchanged.
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            } else if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
        }
        return value;
    }

    public static Field findField(Class<?> type, String name) {
        // A subclass's field wins over a field of the same name higher up, and the result is null
        // when no class in the chain declares the name. Each field found is made accessible, which
        // update relies on for private fields.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    static boolean holdsEntities(Field field) {
        if (NmsEntity.class.isAssignableFrom(field.getType())) {
            return true;
        }
        Type generic = field.getGenericType();
        if (generic instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) generic).getActualTypeArguments();
            // The last type argument is the element type for a List and the value type for a Map,
            // so List<QosClass> gives true; a wildcard or a type variable is not a Class and gives
            // false.
            Type last = arguments[arguments.length - 1];
            return last instanceof Class && NmsEntity.class.isAssignableFrom((Class<?>) last);
        }
        return false;
    }

    @Override
    public String toString() {
        // For example DownAlertInfo[5]; subclasses such as Interface add their own fields.
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
