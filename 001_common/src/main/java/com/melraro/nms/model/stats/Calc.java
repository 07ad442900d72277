package com.melraro.nms.model.stats;

import java.math.BigInteger;

/**
 * Arithmetic on two consecutive samples of SNMP counters.
 */
public final class Calc {

    /**
     * 2^32 as a BigInteger, for comparing with the previous sample.
     */
    private static final BigInteger MAX_COUNTER32 = BigInteger.valueOf(StatsProperty.MAX_COUNTER32);

    private Calc() {
    }

    /**
     * The increase of a counter from value1 to value2. A decrease means the counter wrapped around
     * (at 2^32, or at 2^64 when value1 does not fit in 32 bits), or, when the device was reset in
     * between, that it restarted from zero, so value2 is the increase. A missing value gives 0.
     */
    public static long getDifference(Number value1, Number value2, boolean deviceWasReset) {
        if (value1 == null || value2 == null) {
            return 0L;
        }
        BigInteger v1 = toBigInteger(value1);
        BigInteger v2 = toBigInteger(value2);
        // Example: v1 = 4294967000, v2 = 100 gives -4294966900. Adding 2^32 gives 396, the 296
        // counts up to the wrap plus 100 after it.
        BigInteger difference = v2.subtract(v1);
        if (difference.signum() < 0) {
            if (deviceWasReset) {
                difference = v2;
            } else {
                // A previous value below 2^32 is taken as a 32-bit counter; anything larger as a
                // 64-bit one.
                difference = difference.add(v1.compareTo(MAX_COUNTER32) < 0 ? MAX_COUNTER32 : StatsProperty.MAX_COUNTER64);
            }
        }
        return difference.longValue();
    }

    /**
     * The bandwidth used between two samples of an octet counter, as a percentage of the speed
     * (bits per second).
     */
    public static long getBpsPercentage(Number octets1, Number octets2, long seconds, long speed, boolean deviceWasReset) {
        if (seconds <= 0 || speed <= 0) {
            return 0L;
        }
        // Example: 1,250,000 octets in 10 s is 1,000,000 bps. At a speed of 10,000,000 that gives
        // 10. The cast drops the fraction.
        double bps = getDifference(octets1, octets2, deviceWasReset) * 8d / seconds;
        return (long) (bps * 100d / speed);
    }

    /**
     * The packets counted between two samples as a whole percentage of totalPackets; 0 when there
     * are no packets.
     */
    public static long getPacketPercentage(Number packets1, Number packets2, long totalPackets, boolean deviceWasReset) {
        if (totalPackets <= 0) {
            return 0L;
        }
        // Integer division truncates: 5 of 12 packets gives 41.
        return getDifference(packets1, packets2, deviceWasReset) * 100L / totalPackets;
    }

    /**
     * The packets counted between two samples as a percentage of totalPackets; null when a sample
     * is missing or there are no packets.
     */
    public static Double getPacketPercentageDouble(Number packets1, Number packets2, long totalPackets,
            boolean deviceWasReset) {
        if (packets1 == null || packets2 == null || totalPackets <= 0) {
            return null;
        }
        // Unlike getPacketPercentage, a missing sample gives null here, not 0, and the fraction is
        // kept.
        return getDifference(packets1, packets2, deviceWasReset) * 100d / totalPackets;
    }

    private static BigInteger toBigInteger(Number value) {
        // Other Number types go through longValue, which drops any fraction.
        return value instanceof BigInteger ? (BigInteger) value : BigInteger.valueOf(value.longValue());
    }
}
