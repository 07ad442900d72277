package com.melraro.nms.model.visualAttributes;

import com.melraro.nms.model.NmsEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * The visual attributes of a network map drawn by the clients; changes are published on the topic
 * named after this class.
 */
@Entity
@Table(name = "JGRAPHATTRIBUTES")
public class JGraphAttributes extends NmsEntity {

    /**
     * No fields of its own; all persisted state comes from NmsEntity.
     */
    private static final long serialVersionUID = 1L;
}
