package com.melraro.nms.model.listener;

/**
 * Does nothing on each entity life cycle event; listeners override the events they want.
 */
public abstract class EntityListenerAdapter {

    /**
     * EntityListenerProxy calls these methods only for listeners registered under the event name
     * of the same spelling.
     */
    public void prePersist(Object entity) {
    }

    public void postPersist(Object entity) {
    }

    public void preUpdate(Object entity) {
    }

    public void postUpdate(Object entity) {
    }

    public void preRemove(Object entity) {
    }

    public void postRemove(Object entity) {
    }

    public void postLoad(Object entity) {
    }
}
