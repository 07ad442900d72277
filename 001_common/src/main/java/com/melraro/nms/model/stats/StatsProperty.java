package com.melraro.nms.model.stats;

import java.math.BigInteger;

/**
 * A column of a stats table, named by the constants of each stats entity's Prop enum. The column
 * is the constant's name upper-cased, the field of the entity has the constant's name.
 */
public interface StatsProperty {

    /**
     * The column that holds the sample time (milliseconds) in every stats table.
     */
    String TIME_COLUMN_NAME = "TIME";

    /**
     * Wrap-around value of a 32-bit SNMP counter (2^32).
     */
    Long MAX_COUNTER32 = 4294967296L;

    /**
     * Wrap-around value of a 64-bit SNMP counter (2^64).
     */
    BigInteger MAX_COUNTER64 = BigInteger.ONE.shiftLeft(64);

    /**
     * Met by the enum's own name(), so renaming a constant renames both its column and its getter.
     */
    String name();

    /**
     * @return the name of the column in the stats table
     */
    default String getColumnName() {
        // Example: inOctets gives the column INOCTETS.
        return name().toUpperCase();
    }

    /**
     * @return the name of the entity's getter for this property
     */
    default String getGetter() {
        // Example: sysUpTime gives getSysUpTime.
        return "get" + Character.toUpperCase(name().charAt(0)) + name().substring(1);
    }

    /**
     * @return true if the value is an ever increasing counter that wraps around
     */
    default boolean isCounter() {
        return false;
    }

    /**
     * @return the value at which the counter wraps around, a Long or a BigInteger; null when the
     *         property is not a counter
     */
    default Number getMaxCounterValue() {
        return null;
    }
}
