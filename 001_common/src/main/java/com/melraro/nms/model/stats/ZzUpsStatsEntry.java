package com.melraro.nms.model.stats;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * A UPS sample: input and output frequency and voltage, remaining charge. Stored in the tables
 * ZZUPSSTATSENTRY_&lt;stats table id&gt;.
 */
@Entity
@Table(name = "ZZUPSSTATSENTRY")
@IdClass(ZzDeviceStatsEntry.Key.class)
public class ZzUpsStatsEntry extends StatsEntry {

    /**
     * The UPS device owns its rows, so the queries order by DEVICEID, TIME.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Statements run once on a new table; the argument is the stats table id.
     */
    public static final String TABLE_CUSTOMIZATION = "CREATE INDEX TIME_INDEX ON ZZUPSSTATSENTRY_%1$s (TIME);"
            + "CREATE INDEX DEVICEID_INDEX ON ZZUPSSTATSENTRY_%1$s (DEVICEID, TIME)";

    private static final String SELECT = "SELECT DEVICEID, TIME, INPUTFREQUENCY, OUTPUTFREQUENCY, INPUTVOLTAGE, OUTPUTVOLTAGE, CHARGE "
            + "FROM ZZUPSSTATSENTRY_%1$s ";

    /**
     * Arguments: stats table id, begin, end.
     */
    public static final String FIND_BY_TIME_ORDER_BY_OWNER_AND_TIME = SELECT
            + "WHERE TIME BETWEEN %2$d AND %3$d ORDER BY DEVICEID, TIME";

    /**
     * Arguments: stats table id, begin, end, comma separated device ids.
     */
    public static final String FIND_BY_TIME_AND_DEVICE_ORDER_BY_OWNER_AND_TIME = SELECT
            + "WHERE TIME BETWEEN %2$d AND %3$d AND DEVICEID IN (%4$s) ORDER BY DEVICEID, TIME";

    public enum Prop implements StatsProperty {
        deviceId,
        time,
        inputFrequency,
        outputFrequency,
        inputVoltage,
        outputVoltage,
        charge
    }

    /**
     * With time, the primary key. The fields of the IdClass must match these in name and type.
     */
    @Id
    private long deviceId;

    @Id
    private long time;

    /**
     * The readings are boxed, so a sample may lack any of them.
     */
    private Integer inputFrequency;

    private Integer outputFrequency;

    private Integer inputVoltage;

    private Integer outputVoltage;

    private Integer charge;

    public ZzUpsStatsEntry() {
    }

    @Override
    public long getDeviceId() {
        return deviceId;
    }

    @Override
    public long getTime() {
        return time;
    }

    public Integer getInputFrequency() {
        return inputFrequency;
    }

    public Integer getOutputFrequency() {
        return outputFrequency;
    }

    public Integer getInputVoltage() {
        return inputVoltage;
    }

    public Integer getOutputVoltage() {
        return outputVoltage;
    }

    public Integer getCharge() {
        return charge;
    }

    /**
     * Equals getDeviceId, since a UPS sample belongs to the device itself.
     */
    @Override
    protected long getOwnerId() {
        return deviceId;
    }
}
