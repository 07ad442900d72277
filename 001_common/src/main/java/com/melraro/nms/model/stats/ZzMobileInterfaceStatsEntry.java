package com.melraro.nms.model.stats;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * A mobile interface sample: the signal strength. Stored in the tables
 * ZZMOBILEINTERFACESTATSENTRY_&lt;stats table id&gt;.
 */
@Entity
@Table(name = "ZZMOBILEINTERFACESTATSENTRY")
@IdClass(ZzInterfaceStatsEntry.Key.class)
public class ZzMobileInterfaceStatsEntry extends StatsEntry {

    /**
     * Rows are owned by the interface; the queries order by INTERFACEID, TIME so each interface's
     * samples come out together and in time order.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Statements run once on a new table; the argument is the stats table id.
     */
    public static final String TABLE_CUSTOMIZATION = "CREATE INDEX TIME_INDEX ON ZZMOBILEINTERFACESTATSENTRY_%1$s (TIME);"
            + "CREATE INDEX DEVICEID_INDEX ON ZZMOBILEINTERFACESTATSENTRY_%1$s (DEVICEID, TIME)";

    private static final String SELECT = "SELECT DEVICEID, INTERFACEID, TIME, SIGNALSTRENGTH "
            + "FROM ZZMOBILEINTERFACESTATSENTRY_%1$s ";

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

    public enum Prop implements StatsProperty {
        deviceId,
        interfaceId,
        time,
        signalStrength
    }

    /**
     * Not part of the key. It is stored so samples can be filtered by device, which the DEVICEID
     * index serves.
     */
    private long deviceId;

    @Id
    private long interfaceId;

    @Id
    private long time;

    /**
     * Boxed, so a row may hold no reading.
     */
    private Integer signalStrength;

    public ZzMobileInterfaceStatsEntry() {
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

    public Integer getSignalStrength() {
        return signalStrength;
    }

    /**
     * Must name the same column the queries order by first.
     */
    @Override
    protected long getOwnerId() {
        return interfaceId;
    }
}
