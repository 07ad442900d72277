package com.melraro.nms.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A group's membership of a parent group: a row of the parent's subgroups table, so that all the
 * memberships of a removed group can be deleted at once.
 */
@Entity
@Table(name = "SUBGROUPASSOCIATION")
@IdClass(SubgroupAssociation.Key.class)
@NamedQuery(name = "SubgroupAssociation.removeBySubgroup", query = "DELETE FROM SubgroupAssociation a WHERE a.subgroupId = :subgroupId")
public class SubgroupAssociation implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "GROUP_ID")
    private long groupId;

    @Id
    @Column(name = "SUBGROUP_ID")
    private long subgroupId;

    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;

        long groupId;
        long subgroupId;

        @Override
        public boolean equals(Object object) {
            return object instanceof Key && ((Key) object).groupId == groupId && ((Key) object).subgroupId == subgroupId;
        }

        @Override
        public int hashCode() {
            // Truncated to int; equal keys hash alike. For example, group 2 and subgroup 5 give 2
            // * 31 + 5 = 67.
            return (int) (groupId * 31 + subgroupId);
        }
    }
}
