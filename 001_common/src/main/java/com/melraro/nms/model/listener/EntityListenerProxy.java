/*
 * Hands JPA life cycle callbacks to listeners registered at run time under the callback's name.
 * Registrations live in a static map, so getInstance's singleton and any instance the provider
 * creates read the same lists. Each event keeps a copy-on-write list, so one thread can add or
 * remove listeners while another dispatches. Listeners run in registration order, and an exception
 * from one skips those after it.
 */
package com.melraro.nms.model.listener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;

/**
 * The JPA entity listener of every entity: hands each life cycle event to the listeners
 * registered for it by name ("postPersist", "preRemove", ...). The provider creates its own
 * instances, so the registrations are shared by all of them.
 */
public class EntityListenerProxy {

    private static final EntityListenerProxy INSTANCE = new EntityListenerProxy();

    private static final Map<String, List<EntityListenerAdapter>> listeners = new ConcurrentHashMap<String, List<EntityListenerAdapter>>();

    public static EntityListenerProxy getInstance() {
        return INSTANCE;
    }

    public void addEntityListener(String event, EntityListenerAdapter listener) {
        // computeIfAbsent creates the list atomically on first use. Adding a listener twice makes
        // it run twice. Only the seven exact callback names, such as "postPersist", are ever
        // dispatched.
        listeners.computeIfAbsent(event, e -> new CopyOnWriteArrayList<EntityListenerAdapter>()).add(listener);
    }

    public void removeEntityListener(String event, EntityListenerAdapter listener) {
        List<EntityListenerAdapter> list = listeners.get(event);
        if (list != null) {
            // Removes one occurrence only. An unknown event or listener is a no-op, and an emptied
            // list stays in the map.
            list.remove(listener);
        }
    }

    private static List<EntityListenerAdapter> get(String event) {
        List<EntityListenerAdapter> list = listeners.get(event);
        // An empty list makes a callback with no registrations loop zero times.
        return list != null ? list : java.util.Collections.<EntityListenerAdapter>emptyList();
    }

    @PrePersist
    public void prePersist(Object entity) {
        // The copy-on-write iterator is a snapshot, so a listener added during this loop first
        // hears the next event.
        for (EntityListenerAdapter listener : get("prePersist")) {
            listener.prePersist(entity);
        }
    }

    @PostPersist
    public void postPersist(Object entity) {
        for (EntityListenerAdapter listener : get("postPersist")) {
            listener.postPersist(entity);
        }
    }

    @PreUpdate
    public void preUpdate(Object entity) {
        for (EntityListenerAdapter listener : get("preUpdate")) {
            listener.preUpdate(entity);
        }
    }

    @PostUpdate
    public void postUpdate(Object entity) {
        for (EntityListenerAdapter listener : get("postUpdate")) {
            listener.postUpdate(entity);
        }
    }

    @PreRemove
    public void preRemove(Object entity) {
        for (EntityListenerAdapter listener : get("preRemove")) {
            listener.preRemove(entity);
        }
    }

    @PostRemove
    public void postRemove(Object entity) {
        for (EntityListenerAdapter listener : get("postRemove")) {
            listener.postRemove(entity);
        }
    }

    @PostLoad
    public void postLoad(Object entity) {
        for (EntityListenerAdapter listener : get("postLoad")) {
            listener.postLoad(entity);
        }
    }
}
