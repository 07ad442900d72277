/*
 * Runs entity creates and property updates off the caller's thread. Each public call wraps its
 * arguments in an AsyncWorker and starts a new thread from the default thread factory. The worker
 * then calls the injected entity service, so the caller returns before the write happens and gets
 * no result or exception from it. The three narrower update overloads all reduce to the
 * set-and-map form.
 */
package com.melraro.nms.server;

import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * Entity operations of this implementation are executed in a separate thread.
 */
@Stateless
@EJB(name = "AsyncEntityServiceLocal", beanInterface = AsyncEntityServiceLocal.class)
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class AsyncEntityServiceBean implements AsyncEntityServiceRemote, AsyncEntityServiceLocal {

    @EJB(beanInterface = EntityServiceLocal.class)
    private EntityServiceLocal entityService;

    public <T extends NmsEntity> void update(Class<T> type, long id, NmsProperty property, Object value) {
        // Wraps the single id and property in immutable singleton collections, so every path
        // reaches the same set-and-map update.
        update(type, Collections.singleton(id), Collections.singletonMap(property, value));
    }

    public <T extends NmsEntity> void update(Class<T> type, long id, Map<NmsProperty, Object> properties) {
        update(type, Collections.singleton(id), properties);
    }

    public <T extends NmsEntity> void update(Class<T> type, Set<Long> ids, NmsProperty property, Object value) {
        update(type, ids, Collections.singletonMap(property, value));
    }

    public <T extends NmsEntity> void update(Class<T> type, Set<Long> ids, Map<NmsProperty, Object> properties) {
        // no need for join/notify
        Thread thread = Executors.defaultThreadFactory().newThread(new AsyncWorker<T>(type, ids, properties));
        // Names carry the start time in milliseconds, so two threads started in the same
        // millisecond share a name.
        thread.setName("AsyncEntityServiceBean-" + System.currentTimeMillis());
        thread.start();
    }

    @Override
    public <T extends NmsEntity> void create(T entity) {
        Thread thread = Executors.defaultThreadFactory().newThread(new AsyncWorker<T>(entity));
        thread.setName("AsyncEntityServiceBean-" + System.currentTimeMillis());
        thread.start();
    }

    public String getName() {
        return "AsyncEntityServiceRemote";
    }

    /**
     * Holds one pending operation: a non-null entity selects create; otherwise the type, ids and
     * properties from the other constructor drive an update.
     */
    private class AsyncWorker<T extends NmsEntity> implements Runnable {

        private Class<T> type;
        private Set<Long> ids;
        private Map<NmsProperty, Object> properties;
        private T entity;

        public AsyncWorker(Class<T> type, Set<Long> ids, Map<NmsProperty, Object> properties) {
            this.type = type;
            this.ids = ids;
            this.properties = properties;
        }

        public AsyncWorker(T entity) {
            this.entity = entity;
        }

        @Override
        public void run() {
            if (entity != null) {
                // The worker's own class name is passed as the first argument of the entity
                // service calls, where the other beans pass their own class names.
                entityService.create(getClass().getName(), entity);
            } else {
                entityService.update(getClass().getName(), type, ids, properties);
            }
        }
    }

}
