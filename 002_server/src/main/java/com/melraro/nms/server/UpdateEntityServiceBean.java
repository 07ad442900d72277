/*
 * Applies property changes and removals to stored model entities, each public call in its own new
 * transaction, and records the changes as ActivityLog rows. The public update loads the entity and
 * attaches the model event dispatcher as a listener. The private update then writes each property.
 * Finally the changes are flushed and announced with the key read before any change. Entity-valued
 * values are first made managed: new ones are persisted, flushed and logged, and existing ones are
 * looked up again by id. Properties that ask for it then have their values deleted through remove,
 * which logs and notifies the dispatcher.
 */
package com.melraro.nms.server;

import com.melraro.nms.model.ActivityLog;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.RemoveEntityInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EJB(name = "UpdateEntityServiceLocal", beanInterface = UpdateEntityServiceLocal.class)
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
public class UpdateEntityServiceBean implements UpdateEntityServiceLocal {

    private static final Logger log = LoggerFactory.getLogger(UpdateEntityServiceBean.class);

    @PersistenceContext(unitName = "Model")
    private EntityManager entityManager;

    /**
     * Returns null, with only an error log and no event, when no entity has the id. If a property
     * throws, the loop stops, finally still detaches the listener, and neither the flush nor the
     * updated event happens.
     */
    @Override
    public <T extends NmsEntity> T update(String user, Class<T> clazz, long id, Map<NmsProperty, Object> properties) {
        T entity = entityManager.find(clazz, id);
        if (entity == null) {
            log.error("entity not found type={} id={}, imposible to update", clazz, id);
        } else {
            ModelEventDispatcher eventDispatcher = ServerManager.getInstance().getModelEventDispatcher();
            // The key is read before any property changes, so updated receives the key the entity
            // had before this call.
            Object key = entity.getKey();
            // While attached, the dispatcher gets any property change events raised during the
            // loop; finally detaches it even when a property update throws.
            entity.addPropertyChangeListener(eventDispatcher);
            try {
                for (NmsProperty property : properties.keySet()) {
                    update(user, entity, property, properties.get(property));
                }
                // One log row covers the whole property map and is written only after every
                // property was applied.
                entityManager.persist(ActivityLog.newUpdatedEntityLog(user, clazz, id, properties));
            } finally {
                entity.removePropertyChangeListener(eventDispatcher);
            }
            // Flushing before updated means a database failure throws before the dispatcher
            // announces the change.
            entityManager.flush();
            eventDispatcher.updated(entity, key);
        }
        return entity;
    }

    /**
     * Resolves an entity-valued value to managed instances, sets it on the entity, then may delete
     * it. Values that are not an NmsEntity, Collection or Map, such as null, reach entity.update
     * unchanged.
     */
    @SuppressWarnings("unchecked")
    private void update(String user, NmsEntity entity, NmsProperty nmsProperty, Object value) {

        if (nmsProperty.isEntity()) {
            if (value instanceof NmsEntity) {
                NmsEntity valueEntity = (NmsEntity) value;
                // Id 0 marks an unsaved entity: a value with id 0 is inserted, while one with id
                // 12 is replaced by the instance found for id 12, which JPA returns as null when
                // no such row exists.
                if (valueEntity.getId() == 0) {
                    entityManager.persist(valueEntity);
                    // The flush gives the new entity its generated id before it is logged and set
                    // on the owner.
                    entityManager.flush();
                    entityManager.persist(ActivityLog.newAddedEntityLog(user, valueEntity));
                } else {
                    value = entityManager.find(valueEntity.getClass(), valueEntity.getId());
                }
            } else if (value instanceof Collection) {
                // The caller's collection is rewritten in place. Managed instances are first
                // gathered in a side list, then the collection is cleared and refilled in the same
                // order. The object passed to entity.update is therefore the caller's own
                // collection.
                Collection<NmsEntity> entities = (Collection<NmsEntity>) value;
                List<NmsEntity> managedEntities = new ArrayList<>(entities.size());
                boolean persisted = false;
                for (NmsEntity valueEntity : entities) {
                    if (valueEntity.getId() == 0) {
                        managedEntities.add(valueEntity);
                        entityManager.persist(valueEntity);
                        entityManager.flush();
                        entityManager.persist(ActivityLog.newAddedEntityLog(user, valueEntity));
                        persisted = true;
                    } else {
                        managedEntities.add(entityManager.find(valueEntity.getClass(), valueEntity.getId()));
                    }
                }
                // Each new element is flushed for its generated id before it is logged; the logs
                // are flushed once, when at least one element was new.
                if (persisted) {
                    entityManager.flush();
                }
                // The refill is needed because an element found by id may be a different object
                // from the one the caller passed in.
                entities.clear();
                for (NmsEntity managedEntity : managedEntities) {
                    entities.add(managedEntity);
                }
            } else if (value instanceof Map) {
                // Maps get the same treatment: the original keys are kept and only the values are
                // swapped for managed instances.
                Map<Object, NmsEntity> entities = (Map<Object, NmsEntity>) value;
                Map<Object, NmsEntity> managedEntities = new HashMap<>(entities.size());
                boolean persisted = false;
                for (Object key : entities.keySet()) {
                    NmsEntity valueEntity = entities.get(key);
                    if (valueEntity.getId() == 0) {
                        managedEntities.put(key, valueEntity);
                        entityManager.persist(valueEntity);
                        entityManager.flush();
                        entityManager.persist(ActivityLog.newAddedEntityLog(user, valueEntity));
                        persisted = true;
                    } else {
                        managedEntities.put(key, entityManager.find(valueEntity.getClass(), valueEntity.getId()));
                    }
                }
                if (persisted) {
                    entityManager.flush();
                }
                entities.clear();
                for (Object key : managedEntities.keySet()) {
                    entities.put(key, managedEntities.get(key));
                }
            }
        }
        // The entity receives the resolved value, so it refers to the managed instances rather
        // than to the caller's objects.
        entity.update(nmsProperty, value);

        // Deletion runs only after the value has been set, and only for entity properties whose
        // RemoveEntityInterface returns true from removeValues. remove is called on this and not
        // through the container, so it runs inside the current transaction rather than a new one.
        if (nmsProperty instanceof RemoveEntityInterface && ((RemoveEntityInterface) nmsProperty).removeValues() && nmsProperty.isEntity()) {
            if (value instanceof NmsEntity) {
                remove(user, ((NmsEntity) value).getClass(), ((NmsEntity) value).getId());
            }
            else if(value instanceof Collection) {
                Collection<NmsEntity> entities = (Collection) value;
                for (NmsEntity entityElement : entities) {
                    remove(user, entityElement.getClass(), entityElement.getId());
                }
            }
            else if(value instanceof Map) {
                Map<Object, NmsEntity> entities = (Map) value;
                for (NmsEntity entityElement : entities.values()) {
                    remove(user, entityElement.getClass(), entityElement.getId());
                }
            }
        }
    }

    /**
     * Does nothing when no row has the id. A null user skips the ActivityLog row, but the flush
     * and the removed event still happen.
     */
    @Override
    public <T extends NmsEntity> void remove(String user, Class<T> clazz, long id) {
        NmsEntity entity = (NmsEntity) entityManager.find(clazz, id);
        if (entity != null) {
            entityManager.remove(entity);
            if (user != null) {
                entityManager.persist(ActivityLog.newRemovedEntityLog(user, clazz, entity));
            }
            // Flushing before removed means a delete that fails in the database throws before the
            // dispatcher announces it.
            entityManager.flush();
            ServerManager.getInstance().getModelEventDispatcher().removed(entity);
        }
    }

}
