/*
 * Maps one QoS class sample to a JPA entity whose primary key is qosClassId plus time; the Key
 * class mirrors those two fields for @IdClass. The SQL templates are filled with String.format,
 * where %1$s is the stats table id. The Prop enum marks only the three octet properties as
 * counters, each with the 64 bit maximum from StatsProperty. The Builder fixes the ids, lets the
 * time be changed and sets only inboundOctets, so a built entry has null outbound and dropped
 * octets.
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
 * A QoS class sample: inbound, outbound and dropped octet counters. Stored in the tables
 * ZZQOSCLASSSTATSENTRY_&lt;stats table id&gt;.
 */
@Entity
@Table(name = "ZZQOSCLASSSTATSENTRY")
@IdClass(ZzQosClassStatsEntry.Key.class)
public class ZzQosClassStatsEntry extends StatsEntry {

    private static final long serialVersionUID = 1L;

    /**
     * Statements run once on a new table; the argument is the stats table id.
     */
    public static final String TABLE_CUSTOMIZATION = "CREATE INDEX TIME_INDEX ON ZZQOSCLASSSTATSENTRY_%1$s (TIME);"
            + "CREATE INDEX DEVICEID_INDEX ON ZZQOSCLASSSTATSENTRY_%1$s (DEVICEID, TIME)";

    /**
     * The trailing space lets the WHERE clauses be appended directly, and the positional %n$
     * arguments let both queries share this prefix with the same table id argument.
     */
    private static final String SELECT = "SELECT DEVICEID, INTERFACEID, QOSCLASSID, TIME, INBOUNDOCTETS, OUTBOUNDOCTETS, DROPPEDOCTETS "
            + "FROM ZZQOSCLASSSTATSENTRY_%1$s ";

    /**
     * Arguments: stats table id, begin, end.
     */
    public static final String FIND_BY_TIME_ORDER_BY_OWNER_AND_TIME = SELECT
            + "WHERE TIME BETWEEN %2$d AND %3$d ORDER BY QOSCLASSID, TIME";

    /**
     * Arguments: stats table id, begin, end, comma separated device ids.
     */
    public static final String FIND_BY_TIME_AND_DEVICE_ORDER_BY_OWNER_AND_TIME = SELECT
            + "WHERE TIME BETWEEN %2$d AND %3$d AND DEVICEID IN (%4$s) ORDER BY QOSCLASSID, TIME";

    /**
     * Twenty decimal digits hold any unsigned 64 bit counter, up to 18446744073709551615, which a
     * signed long column cannot store above 2^63-1.
     */
    private static final String COUNTER64 = "DECIMAL(20,0)";

    /**
     * Constants given no maximum use the no-argument constructor and so are not counters.
     */
    public enum Prop implements StatsProperty {
        deviceId,
        interfaceId,
        qosClassId,
        time,
        inboundOctets(StatsProperty.MAX_COUNTER64),
        outboundOctets(StatsProperty.MAX_COUNTER64),
        droppedOctets(StatsProperty.MAX_COUNTER64);

        private final Number maxCounterValue;

        /**
         * A null maximum marks a plain value, so isCounter returns false for it.
         */
        Prop() {
            this(null);
        }

        Prop(Number maxCounterValue) {
            this.maxCounterValue = maxCounterValue;
        }

        @Override
        public boolean isCounter() {
            // Counter status follows only from whether a maximum was supplied, so deviceId,
            // interfaceId, qosClassId and time report false.
            return maxCounterValue != null;
        }

        @Override
        public Number getMaxCounterValue() {
            return maxCounterValue;
        }
    }

    /**
     * deviceId and interfaceId are stored but are not part of the key, so two samples of one class
     * at one time clash whatever these hold.
     */
    private long deviceId;

    private long interfaceId;

    @Id
    private long qosClassId;

    @Id
    private long time;

    /**
     * The column definition applies when the schema is generated, and BigInteger carries values
     * above Long.MAX_VALUE into it.
     */
    @Column(columnDefinition = COUNTER64)
    private BigInteger inboundOctets;

    @Column(columnDefinition = COUNTER64)
    private BigInteger outboundOctets;

    @Column(columnDefinition = COUNTER64)
    private BigInteger droppedOctets;

    public ZzQosClassStatsEntry() {
    }

    @Override
    public long getDeviceId() {
        return deviceId;
    }

    public long getInterfaceId() {
        return interfaceId;
    }

    public long getQosClassId() {
        return qosClassId;
    }

    @Override
    public long getTime() {
        return time;
    }

    public BigInteger getInboundOctets() {
        return inboundOctets;
    }

    public BigInteger getOutboundOctets() {
        return outboundOctets;
    }

    public BigInteger getDroppedOctets() {
        return droppedOctets;
    }

    /**
     * The owner is the QoS class, which matches the ORDER BY QOSCLASSID, TIME of the queries, so
     * each owner's rows come back together in time order.
     */
    @Override
    protected long getOwnerId() {
        return qosClassId;
    }

    /**
     * Only time and inboundOctets can change after construction, so the same ids can be reused for
     * several samples by calling time() before each build().
     */
    public static class Builder {

        private final long deviceId;
        private final long interfaceId;
        private final long qosClassId;
        private long time;
        private BigInteger inboundOctets;

        public Builder(long deviceId, long interfaceId, long qosClassId, long time) {
            this.deviceId = deviceId;
            this.interfaceId = interfaceId;
            this.qosClassId = qosClassId;
            this.time = time;
        }

        public Builder time(long time) {
            this.time = time;
            return this;
        }

        public Builder inboundOctets(BigInteger inboundOctets) {
            this.inboundOctets = inboundOctets;
            return this;
        }

        /**
         * Each call creates a new entry, so later builder changes never alter an entry that was
         * already built.
         */
        public ZzQosClassStatsEntry build() {
            ZzQosClassStatsEntry entry = new ZzQosClassStatsEntry();
            entry.deviceId = deviceId;
            entry.interfaceId = interfaceId;
            entry.qosClassId = qosClassId;
            entry.time = time;
            entry.inboundOctets = inboundOctets;
            return entry;
        }
    }

    /**
     * The primary key: qosClassId and time.
     */
    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;

        private long qosClassId;
        private long time;

        public Key() {
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && ((Key) o).qosClassId == qosClassId && ((Key) o).time == time;
        }

        @Override
        public int hashCode() {
            // Equal keys give equal hashes. For example, qosClassId 2 and time 1000 hash to
            // 2*31+1000 = 1062, and the cast keeps only the low 32 bits of larger sums.
            return (int) (qosClassId * 31 + time);
        }
    }
}
