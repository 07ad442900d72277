/*
 * Persists a role with a unique name. Its equality uses the id once the role is saved and the name
 * while both roles are unsaved, so it can be used in hash sets such as UserProfile.roles.
 */
package com.melraro.nms.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A named set of permissions granted to users (administrator, user...).
 */
@Entity
@Table(name = "ROLE")
@NamedQueries({
    @NamedQuery(name = "Role.findAll", query = "SELECT r FROM Role r ORDER BY r.id")
})
public class Role extends NmsEntity {

    private static final long serialVersionUID = 1L;

    @Column(unique = true)
    private String name;

    public Role() {
    }

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Roles loaded apart are the same role when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Role)) {
            return false;
        }
        Role other = (Role) o;
        // A saved role never equals an unsaved one; two roles with id 5 are equal whatever their
        // names, and two unsaved roles named "admin" are equal.
        return id != 0 ? id == other.id : other.id == 0 && name != null && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        // Matches equals case by case, but the hash changes when an id is assigned, so set the id
        // before putting a role into a hash set.
        return id != 0 ? Long.valueOf(id).hashCode() : (name != null ? name.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Role[" + id + ", " + name + "]";
    }
}
