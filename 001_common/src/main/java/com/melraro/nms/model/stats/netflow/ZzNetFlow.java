package com.melraro.nms.model.stats.netflow;

import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.stats.StatsProperty;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A NetFlow v5 flow seen on an interface. Stored in the tables
 * ZZNETFLOW_&lt;device id&gt;_&lt;interface id&gt;, one per interface tracking NetFlow.
 */
@Entity
@Table(name = "ZZNETFLOW")
public class ZzNetFlow extends NmsEntity {

    private static final long serialVersionUID = 1L;

    public enum Prop implements StatsProperty {
        srcAddr, dstAddr, octets, time, srcPort, dstPort, protocol
    }

    private long srcAddr;

    private long dstAddr;

    private long octets;

    private long time;

    /**
     * An int keeps 16 bit unsigned ports up to 65535 positive.
     */
    private int srcPort;

    private int dstPort;

    private short protocol;

    public ZzNetFlow() {
    }
}
