/*
 * Maps one interface sample row, keyed by interface and time, with the device id, status, last
 * change and twelve traffic counters. It also holds SQL text that indexes a new per-table instance
 * and reads a time range. Reads sort by interface, then time, and hasSameOwner compares interface
 * ids, so adjacent rows of one interface can be paired into differences by Calc. Prop names every
 * column in SELECT order and tags all twelve counters with the 32-bit wrap value. Eight counters
 * are BigInteger in DECIMAL(20,0) columns and four are Long.
 */
package com.melraro.nms.model.stats;

import java.io.Serializable;
import java.math.BigInteger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * An interface sample: status, last change and the traffic counters. Stored in the tables
 * ZZINTERFACESTATSENTRY_&lt;stats table id&gt;.
 */
@Entity
@Table(name = "ZZINTERFACESTATSENTRY")
@IdClass(ZzInterfaceStatsEntry.Key.class)
public class ZzInterfaceStatsEntry extends StatsEntry {

    private static final long serialVersionUID = 1L;

    /**
     * Statements run once on a new table; the argument is the stats table id.
     */
    public static final String TABLE_CUSTOMIZATION = "CREATE INDEX TIME_INDEX ON ZZINTERFACESTATSENTRY_%1$s (TIME);"
            + "CREATE INDEX DEVICEID_INDEX ON ZZINTERFACESTATSENTRY_%1$s (DEVICEID, TIME)";

    /**
     * The column order follows Prop's constants. A new column needs a field, a Prop constant and
     * an entry here.
     */
    private static final String SELECT = "SELECT DEVICEID, INTERFACEID, TIME, OPERATIVESTATUS, LASTCHANGE, INOCTETS, "
            + "OUTOCTETS, INDISCARDS, OUTDISCARDS, INERRORS, OUTERRORS, INUCASTPKTS, OUTUCASTPKTS, INMULTICASTPKTS, "
            + "OUTMULTICASTPKTS, INBROADCASTPKTS, OUTBROADCASTPKTS FROM ZZINTERFACESTATSENTRY_%1$s ";

    /**
     * Arguments: stats table id, begin, end.
     */
    public static final String FIND_BY_TIME_ORDER_BY_OWNER_AND_TIME = SELECT
            + "WHERE TIME BETWEEN %2$d AND %3$d ORDER BY INTERFACEID, TIME";

    /**
     * Arguments: stats table id, begin, end, comma separated device ids.
     */
    public static final String FIND_BY_TIME_AND_DEVICE_ORDER_BY_OWNER_AND_TIME = SELECT
            + "WHERE TIME BETWEEN %2$d AND %3$d AND DEVICEID IN (%4$s) ORDER BY INTERFACEID, TIME";

    /**
     * Twenty digits hold 2^64 - 1 = 18446744073709551615, which exceeds a signed 64-bit maximum of
     * 9223372036854775807.
     */
    private static final String COUNTER64 = "DECIMAL(20,0)";

    public enum Prop implements StatsProperty {
        deviceId,
        interfaceId,
        time,
        operativeStatus,
        lastChange,
        /**
         * These carry the 32-bit limit even though the octet and packet columns can hold 64-bit
         * values.
         */
        inOctets(StatsProperty.MAX_COUNTER32),
        outOctets(StatsProperty.MAX_COUNTER32),
        inDiscards(StatsProperty.MAX_COUNTER32),
        outDiscards(StatsProperty.MAX_COUNTER32),
        inErrors(StatsProperty.MAX_COUNTER32),
        outErrors(StatsProperty.MAX_COUNTER32),
        inUcastPkts(StatsProperty.MAX_COUNTER32),
        outUcastPkts(StatsProperty.MAX_COUNTER32),
        inMulticastPkts(StatsProperty.MAX_COUNTER32),
        outMulticastPkts(StatsProperty.MAX_COUNTER32),
        inBroadcastPkts(StatsProperty.MAX_COUNTER32),
        outBroadcastPkts(StatsProperty.MAX_COUNTER32);

        private final Number maxCounterValue;

        /**
         * Status, last change and the key columns get null, so they are not counters.
         */
        Prop() {
            this(null);
        }

        Prop(Number maxCounterValue) {
            this.maxCounterValue = maxCounterValue;
        }

        @Override
        public boolean isCounter() {
            return maxCounterValue != null;
        }

        /**
         * The 32-bit limit; interfaces in 64-bit mode wrap their traffic counters at
         * {@link StatsProperty#MAX_COUNTER64}.
         */
        @Override
        public Number getMaxCounterValue() {
            // Calc.getDifference does not read this value. It picks the wrap from the first
            // sample: 5000000000 then 1000 is below, so 2^64 is added because 5000000000 is at
            // least 2^32.
            return maxCounterValue;
        }
    }

    private long deviceId;

    @Id
    private long interfaceId;

    @Id
    private long time;

    private Integer operativeStatus;

    private Long lastChange;

    /**
     * BigInteger lets a 64-bit counter above Long.MAX_VALUE load without losing bits.
     */
    @Column(columnDefinition = COUNTER64)
    private BigInteger inOctets;

    @Column(columnDefinition = COUNTER64)
    private BigInteger outOctets;

    /**
     * Discards and errors use plain Long columns, so the six Long-typed fields never exceed the
     * signed 64-bit range here.
     */
    private Long inDiscards;

    private Long outDiscards;

    private Long inErrors;

    private Long outErrors;

    @Column(columnDefinition = COUNTER64)
    private BigInteger inUcastPkts;

    @Column(columnDefinition = COUNTER64)
    private BigInteger outUcastPkts;

    @Column(columnDefinition = COUNTER64)
    private BigInteger inMulticastPkts;

    @Column(columnDefinition = COUNTER64)
    private BigInteger outMulticastPkts;

    @Column(columnDefinition = COUNTER64)
    private BigInteger inBroadcastPkts;

    @Column(columnDefinition = COUNTER64)
    private BigInteger outBroadcastPkts;

    public ZzInterfaceStatsEntry() {
    }

    @Override
    public long getDeviceId() {
        return deviceId;
    }

    public long getInterfaceId() {
        return interfaceId;
    }

    @Override
    public long getTime() {
        return time;
    }

    public Integer getOperativeStatus() {
        return operativeStatus;
    }

    public Long getLastChange() {
        return lastChange;
    }

    public BigInteger getInOctets() {
        return inOctets;
    }

    public BigInteger getOutOctets() {
        return outOctets;
    }

    public Long getInDiscards() {
        return inDiscards;
    }

    public Long getOutDiscards() {
        return outDiscards;
    }

    public Long getInErrors() {
        return inErrors;
    }

    public Long getOutErrors() {
        return outErrors;
    }

    public BigInteger getInUcastPkts() {
        return inUcastPkts;
    }

    public BigInteger getOutUcastPkts() {
        return outUcastPkts;
    }

    public BigInteger getInMulticastPkts() {
        return inMulticastPkts;
    }

    public BigInteger getOutMulticastPkts() {
        return outMulticastPkts;
    }

    public BigInteger getInBroadcastPkts() {
        return inBroadcastPkts;
    }

    public BigInteger getOutBroadcastPkts() {
        return outBroadcastPkts;
    }

    @Override
    protected long getOwnerId() {
        return interfaceId;
    }

    public static class Builder {

        private final long deviceId;
        private final long interfaceId;
        private long time;
        private Long inErrors;
        private BigInteger outOctets;

        public Builder(long deviceId, long interfaceId, long time) {
            this.deviceId = deviceId;
            this.interfaceId = interfaceId;
            this.time = time;
        }

        public Builder time(long time) {
            this.time = time;
            return this;
        }

        public Builder inErrors(Long inErrors) {
            this.inErrors = inErrors;
            return this;
        }

        public Builder outOctets(BigInteger outOctets) {
            this.outOctets = outOctets;
            return this;
        }

        /**
         * Sets only the key, inErrors and outOctets. Status, last change and the other ten
         * counters stay null.
         */
        public ZzInterfaceStatsEntry build() {
            ZzInterfaceStatsEntry entry = new ZzInterfaceStatsEntry();
            entry.deviceId = deviceId;
            entry.interfaceId = interfaceId;
            entry.time = time;
            entry.inErrors = inErrors;
            entry.outOctets = outOctets;
            return entry;
        }
    }

    /**
     * The primary key: interface and time.
     */
    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;

        private long interfaceId;
        private long time;

        public Key() {
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && ((Key) o).interfaceId == interfaceId && ((Key) o).time == time;
        }

        @Override
        public int hashCode() {
            // Example: interfaceId 7, time 10 gives 7 * 31 + 10 = 227. Only the low 32 bits of
            // larger sums survive the cast.
            return (int) (interfaceId * 31 + time);
        }
    }
}
