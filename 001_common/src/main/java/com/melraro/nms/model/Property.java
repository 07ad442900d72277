/*
 * Persists a name/value string pair. Its static readers turn a property that may be absent into a
 * string, int or long, falling back to a given default.
 */
package com.melraro.nms.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A named string value that entities keep in their properties maps.
 */
@Entity
@Table(name = "PROPERTY")
public class Property extends NmsEntity {

    private static final long serialVersionUID = 1L;

    public enum Prop implements NmsProperty {
        name, value
    }

    private String name;

    /**
     * Values are stored in a column of up to 4000 characters.
     */
    @Column(length = 4000)
    private String value;

    public Property() {
    }

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * A null property or a null value gives the default, but an empty string is returned as it is.
     */
    public static String toString(Property property, String defaultValue) {
        return property != null && property.value != null ? property.value : defaultValue;
    }

    public static int toInt(Property property, int defaultValue) {
        try {
            // The value is trimmed before parsing, so " 42 " gives 42, while "4.2", "abc" or a
            // number outside the int range gives the default.
            return property != null && property.value != null ? Integer.parseInt(property.value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long toLong(Property property, long defaultValue) {
        try {
            // Same rules as toInt with the long range, so "3000000000" parses here but falls back
            // in toInt.
            return property != null && property.value != null ? Long.parseLong(property.value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
