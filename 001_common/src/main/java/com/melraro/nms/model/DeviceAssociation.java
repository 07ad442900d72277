package com.melraro.nms.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A device's membership of a group: a row of the group's devices table, so that all the
 * memberships of a removed device can be deleted at once.
 */
@Entity
@Table(name = "DEVICEASSOCIATION")
@IdClass(DeviceAssociation.Key.class)
@NamedQuery(name = "DeviceAssociation.removeByDevice", query = "DELETE FROM DeviceAssociation a WHERE a.deviceId = :deviceId")
public class DeviceAssociation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The same table backs DeviceGroup.devices, so removeByDevice deletes a device's memberships
     * in every group at once.
     */
    @Id
    @Column(name = "GROUP_ID")
    private long groupId;

    @Id
    @Column(name = "DEVICE_ID")
    private long deviceId;

    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;

        long groupId;
        long deviceId;

        @Override
        public boolean equals(Object object) {
            return object instanceof Key && ((Key) object).groupId == groupId && ((Key) object).deviceId == deviceId;
        }

        @Override
        public int hashCode() {
            // For example, group 2 and device 3 give 65; the long result is cut to its low 32
            // bits.
            return (int) (groupId * 31 + deviceId);
        }
    }
}
