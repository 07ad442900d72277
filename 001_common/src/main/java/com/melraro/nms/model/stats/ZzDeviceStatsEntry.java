/*
 * Maps one device sample row (uptime, latency and ping round trip time), keyed by device and time.
 * It also holds SQL text that indexes each new per-table instance and reads a time range. The
 * reads list columns in Prop order and sort by device, then time, so one device's rows are
 * adjacent and hasSameOwner, which compares device ids here, can pair neighbouring samples. Prop
 * marks sysUpTime as the only counter. Builder fills in the key and the uptime.
 */
package com.melraro.nms.model.stats;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * A device sample: uptime, latency and ping round trip time. Stored in the tables
 * ZZDEVICESTATSENTRY_&lt;stats table id&gt;.
 */
@Entity
@Table(name = "ZZDEVICESTATSENTRY")
@IdClass(ZzDeviceStatsEntry.Key.class)
public class ZzDeviceStatsEntry extends StatsEntry {

    private static final long serialVersionUID = 1L;

    /**
     * Statements run once on a new table; the argument is the stats table id.
     */
    public static final String TABLE_CUSTOMIZATION = "CREATE INDEX TIME_INDEX ON ZZDEVICESTATSENTRY_%1$s (TIME);"
            + "CREATE INDEX DEVICEID_INDEX ON ZZDEVICESTATSENTRY_%1$s (DEVICEID, TIME)";

    /**
     * Arguments: stats table id, begin, end.
     */
    public static final String FIND_BY_TIME_ORDER_BY_OWNER_AND_TIME = "SELECT DEVICEID, TIME, SYSUPTIME, LATENCY, PINGRTT "
            + "FROM ZZDEVICESTATSENTRY_%1$s WHERE TIME BETWEEN %2$d AND %3$d ORDER BY DEVICEID, TIME";

    /**
     * Arguments: stats table id, begin, end, comma separated device ids.
     */
    public static final String FIND_BY_TIME_AND_DEVICE_ORDER_BY_OWNER_AND_TIME = "SELECT DEVICEID, TIME, SYSUPTIME, LATENCY, PINGRTT "
            + "FROM ZZDEVICESTATSENTRY_%1$s WHERE TIME BETWEEN %2$d AND %3$d AND DEVICEID IN (%4$s) ORDER BY DEVICEID, TIME";

    /**
     * Column names are the constants upper-cased, for example pingRtt to PINGRTT. They match the
     * SELECT lists above.
     */
    public enum Prop implements StatsProperty {
        deviceId,
        time,
        /**
         * Wraps at 4294967296. Calc.getDifference adds that when a later sample is smaller:
         * 4294967000 then 100 gives 100 - 4294967000 + 4294967296 = 396.
         */
        sysUpTime(StatsProperty.MAX_COUNTER32),
        latency,
        pingRtt;

        private final Number maxCounterValue;

        /**
         * A constant without a wrap value gets null, so isCounter is false for it.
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

        @Override
        public Number getMaxCounterValue() {
            return maxCounterValue;
        }
    }

    @Id
    private long deviceId;

    @Id
    private long time;

    private Long sysUpTime;

    private Integer latency;

    private Integer pingRtt;

    public ZzDeviceStatsEntry() {
    }

    @Override
    public long getDeviceId() {
        return deviceId;
    }

    @Override
    public long getTime() {
        return time;
    }

    public Long getSysUpTime() {
        return sysUpTime;
    }

    public Integer getLatency() {
        return latency;
    }

    public Integer getPingRtt() {
        return pingRtt;
    }

    @Override
    protected long getOwnerId() {
        return deviceId;
    }

    public static class Builder {

        private final long deviceId;
        private long time;
        private Long sysUpTime;

        public Builder(long deviceId, long time) {
            this.deviceId = deviceId;
            this.time = time;
        }

        public Builder time(long time) {
            this.time = time;
            return this;
        }

        public Builder sysUpTime(Long sysUpTime) {
            this.sysUpTime = sysUpTime;
            return this;
        }

        /**
         * Latency and pingRtt stay null on entries built here.
         */
        public ZzDeviceStatsEntry build() {
            ZzDeviceStatsEntry entry = new ZzDeviceStatsEntry();
            entry.deviceId = deviceId;
            entry.time = time;
            entry.sysUpTime = sysUpTime;
            return entry;
        }
    }

    /**
     * The primary key: device and time.
     */
    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;

        private long deviceId;
        private long time;

        public Key() {
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && ((Key) o).deviceId == deviceId && ((Key) o).time == time;
        }

        @Override
        public int hashCode() {
            // Both key fields feed the hash, so equal keys hash alike. Example: deviceId 2, time
            // 1000 gives 1062. Larger products keep only their low 32 bits.
            return (int) (deviceId * 31 + time);
        }
    }
}
