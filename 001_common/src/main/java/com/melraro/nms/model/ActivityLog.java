/*
 * Builds activity entries through three static factories, one per Action, all passing through a
 * private constructor that stamps the current time and stores the entity's class by its fully
 * qualified name. Added and removed entries describe the entity by its toString(), while updated
 * entries list the changed properties as rendered by append.
 */
package com.melraro.nms.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * A record of who added, updated or removed which entity, when, and with what values.
 */
@Entity
@Table(name = "ACTIVITYLOG")
public class ActivityLog extends NmsEntity {

    private static final long serialVersionUID = 1L;

    public enum Action {
        ADDED, UPDATED, REMOVED
    }

    @Column(name = "USERNAME")
    private String user;

    @Column(name = "TIME")
    private long time;

    @Enumerated(EnumType.STRING)
    private Action action;

    private String entityClass;

    private long entityId;

    @Lob
    private String description;

    public ActivityLog() {
    }

    /**
     * time is the moment of construction in milliseconds since the epoch, not the moment the entry
     * is saved.
     */
    private ActivityLog(String user, Action action, Class<?> entityClass, long entityId, String description) {
        this.user = user;
        this.time = System.currentTimeMillis();
        this.action = action;
        this.entityClass = entityClass.getName();
        this.entityId = entityId;
        this.description = description;
    }

    public static ActivityLog newAddedEntityLog(String user, NmsEntity entity) {
        return new ActivityLog(user, Action.ADDED, entity.getClass(), entity.getId(), entity.toString());
    }

    /**
     * The properties appear in the map's iteration order; an empty map gives an empty description.
     */
    public static ActivityLog newUpdatedEntityLog(String user, Class<?> clazz, long id, Map<NmsProperty, Object> properties) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<NmsProperty, Object> entry : properties.entrySet()) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(entry.getKey().name()).append('=');
            append(text, entry.getValue());
        }
        return new ActivityLog(user, Action.UPDATED, clazz, id, text.toString());
    }

    /**
     * The class is passed in apart from the entity, so it may differ from entity.getClass().
     */
    public static ActivityLog newRemovedEntityLog(String user, Class<?> clazz, NmsEntity entity) {
        return new ActivityLog(user, Action.REMOVED, clazz, entity.getId(), entity.toString());
    }

    /**
     * Entities are written as Class[id]; collections and maps as their elements.
     */
    private static void append(StringBuilder text, Object value) {
        // A map is written as its values only, its keys dropped; for example a list holding an
        // entity whose simple class name is Port with id 7 and the string x gives [Port[7], x],
        // and a null value is written as null.
        if (value instanceof Map) {
            value = ((Map<?, ?>) value).values();
        }
        if (value instanceof Collection) {
            text.append('[');
            for (Iterator<?> i = ((Collection<?>) value).iterator(); i.hasNext();) {
                append(text, i.next());
                if (i.hasNext()) {
                    text.append(", ");
                }
            }
            text.append(']');
        } else if (value instanceof NmsEntity) {
            NmsEntity entity = (NmsEntity) value;
            text.append(entity.getClass().getSimpleName()).append('[').append(entity.getId()).append(']');
        } else {
            text.append(value);
        }
    }
}
