package com.melraro.nms.model.stats;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * A device resource sample: the used amount (processor load, memory or storage in use, BGP
 * session state). Stored in the tables
 * ZZDEVICERESOURCESTATSENTRY_&lt;stats table id&gt;.
 */
@Entity
@Table(name = "ZZDEVICERESOURCESTATSENTRY")
@IdClass(ZzDeviceResourceStatsEntry.Key.class)
public class ZzDeviceResourceStatsEntry extends StatsEntry {

    private static final long serialVersionUID = 1L;

    /**
     * Statements run once on a new table; the argument is the stats table id.
     */
    public static final String TABLE_CUSTOMIZATION = "CREATE INDEX TIME_INDEX ON ZZDEVICERESOURCESTATSENTRY_%1$s (TIME);"
            + "CREATE INDEX DEVICEID_INDEX ON ZZDEVICERESOURCESTATSENTRY_%1$s (DEVICEID, TIME)";

    /**
     * Columns are listed in Prop order.
     */
    private static final String SELECT = "SELECT DEVICEID, DEVICERESOURCEID, TIME, USED "
            + "FROM ZZDEVICERESOURCESTATSENTRY_%1$s ";

    /**
     * Arguments: stats table id, begin, end.
     */
    public static final String FIND_BY_TIME_ORDER_BY_OWNER_AND_TIME = SELECT
            + "WHERE TIME BETWEEN %2$d AND %3$d ORDER BY DEVICERESOURCEID, TIME";

    /**
     * Arguments: stats table id, begin, end, comma separated device ids.
     */
    public static final String FIND_BY_TIME_AND_DEVICE_ORDER_BY_OWNER_AND_TIME = SELECT
            + "WHERE TIME BETWEEN %2$d AND %3$d AND DEVICEID IN (%4$s) ORDER BY DEVICERESOURCEID, TIME";

    public enum Prop implements StatsProperty {
        deviceId,
        deviceResourceId,
        time,
        used
    }

    /**
     * Not part of the key. It serves the DEVICEID index and the device filter.
     */
    private long deviceId;

    /**
     * The key is deviceResourceId and time, matching Key.
     */
    @Id
    private long deviceResourceId;

    @Id
    private long time;

    private Long used;

    public ZzDeviceResourceStatsEntry() {
    }

    @Override
    public long getDeviceId() {
        return deviceId;
    }

    public long getDeviceResourceId() {
        return deviceResourceId;
    }

    @Override
    public long getTime() {
        return time;
    }

    public Long getUsed() {
        return used;
    }

    @Override
    protected long getOwnerId() {
        return deviceResourceId;
    }

    /**
     * The primary key: deviceResourceId and time.
     */
    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;

        private long deviceResourceId;
        private long time;

        public Key() {
        }

        @Override
        public boolean equals(Object o) {
            // Two samples of the same resource at the same time are one row.
            return o instanceof Key && ((Key) o).deviceResourceId == deviceResourceId && ((Key) o).time == time;
        }

        @Override
        public int hashCode() {
            // Example: deviceResourceId 2 and time 1000 give 1062. The cast keeps the low 32 bits.
            return (int) (deviceResourceId * 31 + time);
        }
    }
}
