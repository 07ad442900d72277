package com.melraro.nms.model.stats;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * An IP SLA sample: the latency and four values whose meaning depends on the IP SLA type
 * (jitter: average jitter SD and DS, packet loss SD and DS; http: DNS, TCP connect and transaction
 * round trip times). Stored in the tables
 * ZZIPSLASTATSENTRY_&lt;stats table id&gt;.
 */
@Entity
@Table(name = "ZZIPSLASTATSENTRY")
@IdClass(ZzIpSlaStatsEntry.Key.class)
public class ZzIpSlaStatsEntry extends StatsEntry {

    private static final long serialVersionUID = 1L;

    /**
     * Statements run once on a new table; the argument is the stats table id.
     */
    public static final String TABLE_CUSTOMIZATION = "CREATE INDEX TIME_INDEX ON ZZIPSLASTATSENTRY_%1$s (TIME);"
            + "CREATE INDEX DEVICEID_INDEX ON ZZIPSLASTATSENTRY_%1$s (DEVICEID, TIME)";

    /**
     * Columns are listed in Prop order.
     */
    private static final String SELECT = "SELECT DEVICEID, IPSLAID, TIME, LATENCY, A, B, C, D "
            + "FROM ZZIPSLASTATSENTRY_%1$s ";

    /**
     * Arguments: stats table id, begin, end.
     */
    public static final String FIND_BY_TIME_ORDER_BY_OWNER_AND_TIME = SELECT
            + "WHERE TIME BETWEEN %2$d AND %3$d ORDER BY IPSLAID, TIME";

    /**
     * Arguments: stats table id, begin, end, comma separated device ids.
     */
    public static final String FIND_BY_TIME_AND_DEVICE_ORDER_BY_OWNER_AND_TIME = SELECT
            + "WHERE TIME BETWEEN %2$d AND %3$d AND DEVICEID IN (%4$s) ORDER BY IPSLAID, TIME";

    public enum Prop implements StatsProperty {
        deviceId,
        ipSlaId,
        time,
        latency,
        /**
         * The entry does not record its IP SLA type, so a reader must get the type elsewhere to
         * know what a to d mean.
         */
        a,
        b,
        c,
        d
    }

    /**
     * Not part of the key. It serves the DEVICEID index and the device filter.
     */
    private long deviceId;

    /**
     * The key is ipSlaId and time, matching Key.
     */
    @Id
    private long ipSlaId;

    @Id
    private long time;

    private Integer latency;

    private Integer a;

    private Integer b;

    private Integer c;

    private Integer d;

    public ZzIpSlaStatsEntry() {
    }

    @Override
    public long getDeviceId() {
        return deviceId;
    }

    public long getIpSlaId() {
        return ipSlaId;
    }

    @Override
    public long getTime() {
        return time;
    }

    public Integer getLatency() {
        return latency;
    }

    public Integer getA() {
        return a;
    }

    public Integer getB() {
        return b;
    }

    public Integer getC() {
        return c;
    }

    public Integer getD() {
        return d;
    }

    @Override
    protected long getOwnerId() {
        return ipSlaId;
    }

    /**
     * The primary key: ipSlaId and time.
     */
    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;

        private long ipSlaId;
        private long time;

        public Key() {
        }

        @Override
        public boolean equals(Object o) {
            // Two samples of the same IP SLA at the same time are one row.
            return o instanceof Key && ((Key) o).ipSlaId == ipSlaId && ((Key) o).time == time;
        }

        @Override
        public int hashCode() {
            // Example: ipSlaId 5 and time 10 give 165. The cast keeps the low 32 bits.
            return (int) (ipSlaId * 31 + time);
        }
    }
}
