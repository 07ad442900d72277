package com.melraro.nms.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * What the device told about itself (over its command line) when its DeviceDown alert opened or
 * closed.
 */
@Entity
@Table(name = "DOWNALERTINFO")
public class DownAlertInfo extends NmsEntity {

    private static final long serialVersionUID = 1L;

    private long alertId;

    @Lob
    @Column(length = 16777215)
    private String info;

    public DownAlertInfo() {
    }

    public DownAlertInfo(long alertId, String info) {
        this.alertId = alertId;
        this.info = info;
    }
}
