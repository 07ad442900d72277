package com.melraro.nms.model;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

/**
 * How long one pass of an agent over the devices took, with how many devices it started and
 * finished.
 */
@Entity
@Table(name = "DEVICEPROCESSTIME")
public class DeviceProcessTime extends NmsEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The agents whose passes are timed.
     */
    public enum Type {
        /**
         * Ordinal storage, so these keep their order.
         */
        CONNECTION_AGENT, SNMP_AGENT
    }

    private long begin;

    private long end;

    /**
     * Both counts are kept, so comparing them shows how many devices started in the pass but did
     * not finish.
     */
    private int launched;

    private int finished;

    @Enumerated(EnumType.ORDINAL)
    private Type type;

    public DeviceProcessTime() {
    }

    public DeviceProcessTime(long begin, long end, int launched, int finished, Type type) {
        this.begin = begin;
        this.end = end;
        this.launched = launched;
        this.finished = finished;
        this.type = type;
    }
}
