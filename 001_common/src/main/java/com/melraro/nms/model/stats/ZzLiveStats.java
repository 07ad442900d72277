package com.melraro.nms.model.stats;

import com.melraro.nms.model.NmsEntity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A live stats row of an interface, a QoS class or an IP SLA, in the single table ZZLIVESTATS.
 * Rows are inserted by SQL with the columns named by {@link Columns}; the columns that do not
 * apply to the row's owner stay null.
 */
@Entity
@Table(name = "ZZLIVESTATS")
public class ZzLiveStats extends NmsEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Each constant gives its column name, such as outBandwith giving OUTBANDWITH. The names must
     * stay identical to the fields and the SQL that inserts rows.
     */
    public enum Columns implements StatsProperty {
        deviceId,
        time,
        interfaceId,
        qosId,
        slaId,
        inBandwidth,
        outBandwith,
        inDiscards,
        outDiscards,
        ifaceLastChange,
        deviceSysupTime,
        availability,
        slaLantency
    }

    private long deviceId;

    /**
     * A timestamp here, unlike the millisecond longs in the stats entries.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date time;

    /**
     * Nullable: each row fills only the owner id and the values that apply to that owner.
     */
    private Long interfaceId;

    private Long qosId;

    private Long slaId;

    private Long inBandwidth;

    private Long outBandwith;

    private Double inDiscards;

    private Double outDiscards;

    private Long ifaceLastChange;

    private Long deviceSysupTime;

    private Integer availability;

    private Long slaLantency;

    public ZzLiveStats() {
    }
}
