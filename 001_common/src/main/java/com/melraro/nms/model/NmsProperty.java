package com.melraro.nms.model;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * A property of an entity, named by the constants of each entity's Prop enum. A constant named
 * addX or removeX adds its value to, or removes it from, the collection field x; any other
 * constant sets the field of its own name.
 */
public interface NmsProperty extends Serializable {

    String name();

    /**
     * @return the entity class the property belongs to (the class the Prop enum is declared in)
     */
    default Class<?> getEntityClass() {
        // The Prop enum must be declared directly inside the entity class; for a top-level enum
        // this is null.
        return ((Enum<?>) this).getDeclaringClass().getEnclosingClass();
    }

    /**
     * @return the name of the field this property sets, adds to or removes from
     */
    default String getName() {
        // The prefix is stripped only when the next letter is upper case and the field exists,
        // e.g. addQosClasses gives qosClasses. A constant such as removeFoo with no field foo
        // keeps its full name and sets a field removeFoo.
        String name = name();
        for (String prefix : new String[] { "add", "remove" }) {
            if (name.length() > prefix.length() && name.startsWith(prefix)
                    && Character.isUpperCase(name.charAt(prefix.length()))
                    && NmsEntity.findField(getEntityClass(), decapitalize(name.substring(prefix.length()))) != null) {
                return decapitalize(name.substring(prefix.length()));
            }
        }
        return name;
    }

    /**
     * @return true if the property adds to its collection field
     */
    default boolean isAdd() {
        // True only when getName stripped the prefix, so a plain field named addressX is never an
        // add.
        return !getName().equals(name()) && name().startsWith("add");
    }

    /**
     * @return true if the property removes from its collection field
     */
    default boolean isRemove() {
        return !getName().equals(name()) && name().startsWith("remove");
    }

    /**
     * @return the declared type of the field
     */
    default Class<?> getType() {
        return NmsEntity.findField(getEntityClass(), getName()).getType();
    }

    /**
     * @return true if the field holds entities, alone or in a collection or map
     */
    default boolean isEntity() {
        return NmsEntity.holdsEntities(NmsEntity.findField(getEntityClass(), getName()));
    }

    /**
     * @return the getter of the field
     */
    default Method getGetter() {
        // Tries get before is in each class, then the superclass. Declared methods of any
        // visibility are returned as found, without being made accessible.
        String name = getName();
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Class<?> c = getEntityClass(); c != null; c = c.getSuperclass()) {
            for (String prefix : new String[] { "get", "is" }) {
                try {
                    return c.getDeclaredMethod(prefix + suffix);
                } catch (NoSuchMethodException e) {
                    // next prefix or superclass
                }
            }
        }
        throw new IllegalStateException("no getter for " + getEntityClass().getName() + "." + name);
    }

    static String decapitalize(String name) {
        // Lowers only the first character: "QosClasses" gives "qosClasses" and "URL" gives "uRL".
        // An empty string throws.
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
