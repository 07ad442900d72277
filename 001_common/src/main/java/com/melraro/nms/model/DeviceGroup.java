/*
 * Maps a group of devices and subgroups to DEVICEGROUP, with both collections loaded eagerly as
 * many-to-many joins: devices through DEVICEASSOCIATION and subgroups through SUBGROUPASSOCIATION.
 * The named queries find the groups holding a given device, or the parents of a given subgroup.
 * contains walks subgroups depth-first and shares one visited set of group ids, so a cycle in the
 * subgroup graph ends the walk instead of recursing forever. Groups compare and hash by id once
 * they have one.
 */
package com.melraro.nms.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A named group of devices and of other groups (subgroups), in one project; a site is a group
 * whose whole content moves with it to another project.
 */
@Entity
@Table(name = "DEVICEGROUP")
@NamedQueries({
    @NamedQuery(name = "DeviceGroup.findByDevice",
        query = "SELECT g FROM DeviceGroup g WHERE :device MEMBER OF g.devices"),
    @NamedQuery(name = "DeviceGroup.findParents",
        query = "SELECT g FROM DeviceGroup g WHERE :subgroup MEMBER OF g.subgroups")
})
public class DeviceGroup extends NmsEntity {

    private static final long serialVersionUID = 1L;

    // Besides projectId, the two remove entries name changes to the devices and subgroups sets.
    public enum Prop implements NmsProperty {
        projectId, removeDevices, removeSubgroups
    }

    private String name;

    private long projectId;

    private boolean site;

    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "DEVICEASSOCIATION", joinColumns = @JoinColumn(name = "GROUP_ID"),
        inverseJoinColumns = @JoinColumn(name = "DEVICE_ID"))
    private Set<Device> devices = new HashSet<Device>();

    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "SUBGROUPASSOCIATION", joinColumns = @JoinColumn(name = "GROUP_ID"),
        inverseJoinColumns = @JoinColumn(name = "SUBGROUP_ID"))
    private Set<DeviceGroup> subgroups = new HashSet<DeviceGroup>();

    public String getName() {
        return name;
    }

    public long getProjectId() {
        return projectId;
    }

    public boolean isSite() {
        return site;
    }

    public Set<Device> getDevices() {
        return devices;
    }

    public Set<DeviceGroup> getSubgroups() {
        return subgroups;
    }

    /**
     * @return true if the group is one of this group's subgroups, or, when recursive, one of
     *         theirs at any depth; a group contains itself too
     */
    public boolean contains(DeviceGroup group, boolean recursive) {
        return contains(group, recursive, new HashSet<Long>());
    }

    private boolean contains(DeviceGroup group, boolean recursive, Set<Long> visited) {
        // This check runs before the visited check, so a group always contains itself, even when
        // reached a second time.
        if (group.getId() == id) {
            return true;
        }
        // An id already seen returns false. If A and B are subgroups of each other, searching A
        // for C visits A, then B, then finds A already visited and stops.
        if (!visited.add(id)) {
            return false;
        }
        for (DeviceGroup subgroup : subgroups) {
            // Without recursive, only direct subgroups are compared by id. The direct id test
            // comes first, so a direct match needs no deeper call.
            if (subgroup.getId() == group.getId() || (recursive && subgroup.contains(group, true, visited))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof DeviceGroup && id != 0 && ((DeviceGroup) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id != 0 ? (int) (id ^ (id >>> 32)) : System.identityHashCode(this);
    }
}
