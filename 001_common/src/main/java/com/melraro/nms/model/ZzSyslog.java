package com.melraro.nms.model;

import com.melraro.nms.model.stats.StatsProperty;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * A syslog message of a device. Stored in the tables ZZSYSLOG_&lt;stats table id&gt; and sent to
 * the clients that follow the device.
 */
@Entity
@Table(name = "ZZSYSLOG")
public class ZzSyslog extends NmsEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Statements run once on a new table; the argument is the stats table id.
     */
    public static final String TABLE_CUSTOMIZATION = "CREATE INDEX DEVICEID_INDEX ON ZZSYSLOG_%1$s (DEVICEID, TIME)";

    /**
     * One constant per field, in the same order and spelling.
     */
    public enum Prop implements StatsProperty {
        deviceId, ip, time, severity, facility, syslog
    }

    /**
     * With time, makes up DEVICEID_INDEX on each table, e.g. ZZSYSLOG_3 for stats table id 3.
     */
    private long deviceId;

    private String ip;

    private long time;

    private int severity;

    private int facility;

    /**
     * The message text, with no column length limit.
     */
    @Lob
    private String syslog;

    public ZzSyslog() {
    }

    public ZzSyslog(long deviceId, String ip, long time, int severity, int facility, String syslog) {
        this.deviceId = deviceId;
        this.ip = ip;
        this.time = time;
        this.severity = severity;
        this.facility = facility;
        this.syslog = syslog;
    }

    public long getDeviceId() {
        return deviceId;
    }
}
