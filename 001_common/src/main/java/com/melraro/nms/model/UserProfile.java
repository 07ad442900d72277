/*
 * Persists a login account: a unique, non-null name, a password string, a real name, and sets of
 * roles and device groups that are loaded eagerly from join tables. The named queries find users
 * by name, by name and password together, or by membership of a group. The Prop enum names the
 * properties that can be edited.
 */
package com.melraro.nms.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A user of the client: the name to log in with, the MD5-crypt hash of the password, the roles
 * granted and the device groups assigned.
 */
@Entity
@Table(name = "USERPROFILE")
@NamedQueries({
    @NamedQuery(name = "UserProfile.findAll", query = "SELECT u FROM UserProfile u ORDER BY u.name"),
    @NamedQuery(name = "UserProfile.findByName", query = "SELECT u FROM UserProfile u WHERE u.name = :name"),
    @NamedQuery(name = "UserProfile.findPasswordByName", query = "SELECT u.password FROM UserProfile u WHERE u.name = ?1"),
    @NamedQuery(name = "UserProfile.findByCredentials",
        query = "SELECT u FROM UserProfile u WHERE u.name = :name AND u.password = :password"),
    @NamedQuery(name = "UserProfile.findByGroup", query = "SELECT u FROM UserProfile u WHERE :group MEMBER OF u.groups")
})
public class UserProfile extends NmsEntity {

    private static final long serialVersionUID = 1L;

    public enum Prop implements NmsProperty {
        realName, password, addRoles, removeRoles, removeGroups
    }

    // No setter exists, so the name is fixed once the profile is constructed or loaded.
    @Column(unique = true, nullable = false)
    private String name;

    // Stores whatever setPassword is given; no hashing happens in this class.
    private String password;

    private String realName;

    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "USERPROFILE_ROLE")
    private Set<Role> roles = new HashSet<Role>();

    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "USERPROFILE_DEVICEGROUP")
    private Set<DeviceGroup> groups = new HashSet<DeviceGroup>();

    public UserProfile() {
    }

    public UserProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public Set<Role> getRoles() {
        // Returns the set itself; changes made to it are written back with the entity.
        return roles;
    }

    // Roles already present by Role.equals are ignored, so adding the role with id 3 twice keeps a
    // single entry.
    public void addRoles(Collection<Role> newRoles) {
        roles.addAll(newRoles);
    }

    public Set<DeviceGroup> getGroups() {
        return groups;
    }

    @Override
    public String toString() {
        return "UserProfile[" + id + ", " + name + "]";
    }
}
