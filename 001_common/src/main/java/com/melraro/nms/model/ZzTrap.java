package com.melraro.nms.model;

import com.melraro.nms.model.stats.StatsProperty;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * An SNMP trap of a device. Stored in the tables ZZTRAP_&lt;stats table id&gt; and sent to the
 * clients that follow the device.
 */
@Entity
@Table(name = "ZZTRAP")
public class ZzTrap extends NmsEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Statements run once on a new table; the argument is the stats table id.
     */
    public static final String TABLE_CUSTOMIZATION = "CREATE INDEX DEVICEID_INDEX ON ZZTRAP_%1$s (DEVICEID, TIME)";

    /**
     * One constant per field, in the same order and spelling.
     */
    public enum Prop implements StatsProperty {
        deviceId, ip, enterprise, genericTrap, specificTrap, timestamp, time, requestID, trap, securityName,
        securityModel, securityLevel
    }

    private long deviceId;

    private String ip;

    private String enterprise;

    private int genericTrap;

    private int specificTrap;

    /**
     * The agent's uptime when it sent the trap, in milliseconds.
     */
    private long timestamp;

    /**
     * Not the agent uptime, which is timestamp. Together with deviceId it makes up DEVICEID_INDEX
     * on each table, e.g. ZZTRAP_3 for stats table id 3.
     */
    private long time;

    private int requestID;

    /**
     * The variable bindings as text.
     */
    @Lob
    private byte[] trap;

    @Lob
    private byte[] securityName;

    private int securityModel;

    private int securityLevel;

    public ZzTrap() {
    }

    /**
     * Keeps the arrays it is given, not copies, so later changes to them show in the entity.
     */
    public ZzTrap(long deviceId, String ip, String enterprise, int genericTrap, int specificTrap, long timestamp,
            long time, int requestID, byte[] trap, byte[] securityName, int securityModel, int securityLevel) {
        this.deviceId = deviceId;
        this.ip = ip;
        this.enterprise = enterprise;
        this.genericTrap = genericTrap;
        this.specificTrap = specificTrap;
        this.timestamp = timestamp;
        this.time = time;
        this.requestID = requestID;
        this.trap = trap;
        this.securityName = securityName;
        this.securityModel = securityModel;
        this.securityLevel = securityLevel;
    }
}
