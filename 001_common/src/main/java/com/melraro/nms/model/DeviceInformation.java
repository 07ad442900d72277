/*
 * Stores one configuration or inventory text read from a device as a DEVICEINFORMATION row, tied
 * to the device by a plain id column rather than an entity reference. FindByDeviceAndType lists a
 * device's records of one type newest first, so the first result is the latest. removeByDevice
 * deletes all of a device's records in one statement.
 */
package com.melraro.nms.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A configuration or inventory text read from a device at a given date.
 */
@Entity
@Table(name = "DEVICEINFORMATION")
@NamedQueries({
    @NamedQuery(name = "FindByDeviceAndType",
        query = "SELECT i FROM DeviceInformation i WHERE i.deviceId = :deviceId AND i.type = :type"
            + " ORDER BY i.date DESC"),
    @NamedQuery(name = "DeviceInformation.removeByDevice",
        query = "DELETE FROM DeviceInformation i WHERE i.deviceId = :deviceId")
})
public class DeviceInformation extends NmsEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The kinds of information; stored as the ordinal (0 is a configuration).
     */
    public enum Type {
        /**
         * CONFIGURATION is 0 and INVENTORY is 1, the value the device inventory query tests, so
         * these constants must keep their order.
         */
        CONFIGURATION, INVENTORY
    }

    // Both named queries match on this plain id.
    @Column(name = "DEVICE_ID")
    private long deviceId;

    private String ip;

    @Enumerated(EnumType.ORDINAL)
    private Type type;

    @Temporal(TemporalType.TIMESTAMP)
    private Date date;

    // Allows up to 16777215 characters, one less than 2 to the 24th.
    @Lob
    @Column(length = 16777215)
    private String deviceInformation;

    public DeviceInformation() {
    }

    // Only ip is set here; the device id, type and date must be set with their setters before the
    // queries can find the record.
    public DeviceInformation(String ip) {
        this.ip = ip;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDeviceInformation() {
        return deviceInformation;
    }

    public void setDeviceInformation(String deviceInformation) {
        this.deviceInformation = deviceInformation;
    }
}
