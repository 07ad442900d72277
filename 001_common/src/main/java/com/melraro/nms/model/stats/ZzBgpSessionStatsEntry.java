package com.melraro.nms.model.stats;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * A BGP session sample: accepted and advertised prefixes. Stored in the tables
 * ZZBGPSESSIONSTATSENTRY_&lt;stats table id&gt;.
 */
@Entity
@Table(name = "ZZBGPSESSIONSTATSENTRY")
@IdClass(ZzDeviceResourceStatsEntry.Key.class)
public class ZzBgpSessionStatsEntry extends StatsEntry {

    private static final long serialVersionUID = 1L;

    /**
     * Statements run once on a new table; the argument is the stats table id.
     */
    public static final String TABLE_CUSTOMIZATION = "CREATE INDEX TIME_INDEX ON ZZBGPSESSIONSTATSENTRY_%1$s (TIME);"
            + "CREATE INDEX DEVICEID_INDEX ON ZZBGPSESSIONSTATSENTRY_%1$s (DEVICEID, TIME)";

    /**
     * Columns are listed in Prop order.
     */
    private static final String SELECT = "SELECT DEVICEID, DEVICERESOURCEID, TIME, ACCEPTEDPREFIXES, ADVERTISEDPREFIXES "
            + "FROM ZZBGPSESSIONSTATSENTRY_%1$s ";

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
        acceptedPrefixes,
        advertisedPrefixes
    }

    /**
     * Not part of the key. It is only used for the DEVICEID index and the device filter.
     */
    private long deviceId;

    /**
     * The key fields deviceResourceId and time must match ZzDeviceResourceStatsEntry.Key, which is
     * this entity's IdClass.
     */
    @Id
    private long deviceResourceId;

    @Id
    private long time;

    private Long acceptedPrefixes;

    private Long advertisedPrefixes;

    public ZzBgpSessionStatsEntry() {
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

    public Long getAcceptedPrefixes() {
        return acceptedPrefixes;
    }

    public Long getAdvertisedPrefixes() {
        return advertisedPrefixes;
    }

    @Override
    protected long getOwnerId() {
        return deviceResourceId;
    }
}
