/*
 * Generic persistence facade over JPA. Creation persists entities, optionally with an ActivityLog
 * entry and a created event. Updates and removals go one entity at a time through GlobalLock and
 * are handed to UpdateEntityServiceLocal, and queries run on one of two persistence contexts
 * chosen by the eagerly flag. Every update or remove acquires the lock for its type and id,
 * delegates, and releases the lock in a finally block, so a failing delegate never leaves the lock
 * held. Read methods swallow query errors and return null or an empty list, while the execute
 * methods let failures propagate. The getSerialized variants pass query results to Serializer and
 * return null when serialization fails.
 */
package com.melraro.nms.server;

import com.melraro.nms.common.CollectionUtil;
import com.melraro.nms.common.Serializer;
import com.melraro.nms.model.ActivityLog;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.UserProfile;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic service to create, update, remove and query any model entity.
 * Updates and removals are serialized per entity through {@link GlobalLock}.
 */

@EJB(name = "EntityServiceLocal", beanInterface = EntityServiceLocal.class)
@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class EntityServiceBean implements EntityServiceLocal, EntityServiceRemote {

  private static final Logger log = LoggerFactory.getLogger(EntityServiceBean.class);

  /**
   * Persistence context of the "Model" unit, used for creates, the execute methods and for reads
   * with eagerly true.
   */
  @PersistenceContext(unitName = "Model")
  private EntityManager entityManager;

  /**
   * Context of the "Model-Lazy" unit, chosen by every read method when eagerly is false.
   */
  @PersistenceContext(unitName = "Model-Lazy")
  private EntityManager lazyEntityManager;

  /**
   * Does the actual update and remove work; this bean only wraps those calls in GlobalLock.
   */
  @EJB(beanInterface = UpdateEntityServiceLocal.class)
  private UpdateEntityServiceLocal updateEntityService;

  /**
   * Runs in its own new transaction. Any failure, including one from the event dispatcher, is
   * rethrown as EJBException, which rolls back that transaction, so neither the entity nor its log
   * row is kept.
   */
  @Override
  @SuppressWarnings("unchecked")
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public <T extends NmsEntity> T create(String source, T entity) {
    try {
      entityManager.persist(entity);
      // the generated id is given at the insert: flushed first, so the log records it
      entityManager.flush();
      // An ActivityLog is written only when a source is named, and never for an ActivityLog
      // itself, which would otherwise log its own creation.
      if (source != null && !(entity instanceof ActivityLog)) {
        entityManager.persist(ActivityLog.newAddedEntityLog(source, entity));
      }
      // The second flush pushes the log row to the database before listeners are notified.
      entityManager.flush();
      log.debug("create Entity {} id={}", entity.getClass().getName(), entity.getId());
      // Listeners are notified inside the transaction, before it commits.
      ServerManager.getInstance().getModelEventDispatcher().created(entity);
      return entity;
    } catch (Exception e) {
      throw new EJBException(e);
    }
  }

  @Override
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public <T extends NmsEntity> List<T> create(String source, List<T> entities) {
    // Calls create on this instance directly, not through the container, so the per-entity
    // REQUIRES_NEW does not start separate transactions. All entities share the transaction of
    // this method, and a failure on any of them rolls back every one.
    for (NmsEntity entity : entities) {
      create(source, entity);
    }
    // Returns the same list, whose entities now carry their generated ids.
    return entities;
  }

  /**
   * Joins the caller's transaction or starts one, and skips the activity log and created events
   * that create adds; a null or empty collection does nothing.
   */
  @Override
  @SuppressWarnings("unchecked")
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public <T extends NmsEntity> void createBulk(String source, Collection<T> entities) {
    if (entities != null && !entities.isEmpty()) {
      try {
        Iterator<T> iterator = entities.iterator();
        while (iterator.hasNext()) {
          entityManager.persist(iterator.next());
        }

        // One flush for the whole batch, so constraint errors surface here and are wrapped in
        // EJBException.
        entityManager.flush();
        // The log arguments are the count and the class name of the first element, which exists
        // because of the emptiness check above.
        log.debug("create Entities {} id={}", entities.size(), entities.toArray()[0].getClass().getName());
      } catch (Exception e) {
        throw new EJBException(e);
      }
    }
  }

  @Override
  public void remove(String source, NmsEntity entity) {
    // Uses the runtime class of the entity as the lock key, so it must match the type other
    // callers pass for the same id.
    remove(source, entity.getClass(), entity.getId());
  }

  @Override
  public void remove(String source, List<? extends NmsEntity> entities) {
    // Each entity is locked and removed separately; no lock is held across two entities.
    for (NmsEntity entity : entities) {
      remove(source, entity.getClass(), entity.getId());
    }
  }

  @Override
  public <T extends NmsEntity> void remove(String source, Class<T> type, long id) {
    // Blocks until no other thread holds the lock for this type and id.
    GlobalLock.getInstance().acquireLock(type, id);
    try {
      updateEntityService.remove(source, type, id);
    } finally {
      // Released in finally so an exception from the delegate does not keep other threads waiting
      // on this id.
      GlobalLock.getInstance().releaseLock(type, id);
    }
  }

  @Override
  public <T extends NmsEntity> void remove(String source, Class<T> type, Collection<Long> ids) {
    // An empty collection removes nothing; ids are processed in iteration order.
    for (Long id : ids) {
      remove(source, type, id);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends NmsEntity> T lupdate(String source, Class<T> type, long id, NmsProperty property, Object value) {
    // The single property and value are turned into the map form via CollectionUtil.uniqueMap, so
    // all lupdate variants end in updateSingleEntity.
    return (T) lupdate(source, type, id, CollectionUtil.uniqueMap(property, value));
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends NmsEntity> T lupdate(String source, Class<T> type, long id, Map<NmsProperty, Object> properties) {
    // Returns the updated entity, or null when the delegate found none.
    return (T) updateSingleEntity(source, type, id, properties);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends NmsEntity> T lupdate(String source, NmsEntity entity, NmsProperty property, Object value) {

    // Type and id are taken from the given entity; its other field values are not sent, only the
    // property and value.
    return (T) lupdate(source, entity.getClass(), entity.getId(), property, value);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends NmsEntity> T lupdate(String source, NmsEntity entity, Map<NmsProperty, Object> properties) {
    return (T) lupdate(source, entity.getClass(), entity.getId(), properties);
  }

  @Override
  public <T extends NmsEntity> void update(String source, Class<T> type, long id, NmsProperty property, Object value) {
    // Wraps the id in a singleton set and discards the updated entity, unlike lupdate.
    update(source, type, Collections.singleton(id), property, value);
  }

  @Override
  public <T extends NmsEntity> void update(String source, Class<T> type, long id, Map<NmsProperty, Object> properties) {
    update(source, type, Collections.singleton(id), properties);
  }

  @Override
  public <T extends NmsEntity> void update(String source, Class<T> type, Collection<Long> ids, NmsProperty property, Object value) {
    update(source, type, ids, CollectionUtil.uniqueMap(property, value));
  }

  @Override
  public <T extends NmsEntity> void update(String source, Class<T> type, Collection<Long> ids, Map<NmsProperty, Object> properties) {
    // Each id takes and releases its own lock in turn; a missing id is only logged and the loop
    // continues.
    for (Long id : ids) {
      updateSingleEntity(source, type, id, properties);
    }
  }

  /**
   * Locks the entity, delegates the change and logs an error when the entity does not exist; the
   * lock is released in finally whatever the outcome.
   */
  private <T extends NmsEntity> T updateSingleEntity(String source, Class<T> type, long id, Map<NmsProperty, Object> properties) {
    GlobalLock.getInstance().acquireLock(type, id);
    // The properties are concatenated into the pattern, so their toString runs even when debug
    // logging is off.
    log.debug("updating entity {} id {} with : " + properties.toString(), type, id);
    try {
      T entity = updateEntityService.update(source, type, id, properties);
      if (entity == null) {
        writeNotFoundlog(type, id);
      }
      return entity;
    } finally {
      GlobalLock.getInstance().releaseLock(type, id);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getEntity(Class<T> type, long id, boolean eagerly) {
    // eagerly selects the "Model" context, otherwise "Model-Lazy"; find returns null when no row
    // has that id.
    EntityManager entityManager = eagerly ? this.entityManager : this.lazyEntityManager;
    return (T) entityManager.find(type, id);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getEntity(String nameOrQuery, Map<?, ?> parameters, boolean isNamedQuery, boolean eagerly) {
    EntityManager entityManager = eagerly ? this.entityManager : this.lazyEntityManager;
    T entity = null;
    Query query;
    long begin = System.currentTimeMillis();
    try {
      // isNamedQuery decides whether nameOrQuery is the name of a named query or a JPQL string.
      query = isNamedQuery ? entityManager.createNamedQuery(nameOrQuery) : entityManager.createQuery(nameOrQuery);
      setParameters(query, parameters);
      // getSingleResult throws NoResultException for zero rows and NonUniqueResultException for
      // several; the second lands in the generic catch and is logged, and both yield null.
      entity = (T) query.getSingleResult();
    } catch (NoResultException e) {
      // entity == null, so we carry on...
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
    long end = System.currentTimeMillis();
    // Load time is logged only for UserProfile results.
    if (entity != null && entity.getClass() == UserProfile.class) {
      log.debug("user {} loaded in {} ms", entity, end - begin);
    }
    return entity;
  }

  public byte[] getSerializedEntity(Class<?> type, long id, boolean eagerly) {
    return serialize(getEntity(type, id, eagerly));
  }

  public byte[] getSerializedEntity(String nameOrQuery, Map<?, ?> parameters, boolean isNamedQuery, boolean eagerly) {
    return serialize(getEntity(nameOrQuery, parameters, isNamedQuery, eagerly));
  }

  public byte[] getGZIPSerializedEntity(String nameOrQuery, Map<?, ?> parameters, boolean isNamedQuery, boolean eagerly) {
    return gzipSerialize(getEntity(nameOrQuery, parameters, isNamedQuery, eagerly));
  }

  @Override
  public <T> List<T> getEntities(String nameOrQuery, Map<?, ?> parameters, boolean isNamedQuery, boolean eagerly) {
    // 0 and 0 mean no paging, so every row is returned.
    return getEntities(nameOrQuery, parameters, isNamedQuery, eagerly, 0, 0);
  }

  public byte[] getSerializedEntities(String nameOrQuery, Map<?, ?> parameters, boolean isNamedQuery, boolean eagerly) {
    return serialize(getEntities(nameOrQuery, parameters, isNamedQuery, eagerly));
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> List<T> getEntities(String nameOrQuery, Map<?, ?> parameters, boolean isNamedQuery, boolean eagerly, int maxResult, int startPosition) {
    EntityManager entityManager = eagerly ? this.entityManager : this.lazyEntityManager;
    List<T> entities = Collections.emptyList();
    try {
      Query query = isNamedQuery ? entityManager.createNamedQuery(nameOrQuery) : entityManager.createQuery(nameOrQuery);
      setParameters(query, parameters);
      // maxResult 0 disables paging and startPosition is then ignored; for example, maxResult 50
      // with startPosition 100 returns rows 100 to 149, counted from zero.
      if (maxResult != 0) {
        query.setMaxResults(maxResult);
        query.setFirstResult(startPosition);
      }
      entities = query.getResultList();
    } catch (Exception e) {
      // On any error the result stays the immutable empty list, so callers cannot tell a failure
      // from no rows.
      log.error(e.getMessage(), e);
    }
    return entities;
  }

  public <T> byte[] getSerializedEntities(String nameOrQuery, Class<T> resultClass, boolean eagerly, int maxResult, int startPosition) {
    return serialize(getEntities(nameOrQuery, resultClass, eagerly, maxResult, startPosition));
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> List<T> getEntities(String nameOrQuery, Class<T> resultClass, boolean eagerly, int maxResult, int startPosition) {
    EntityManager entityManager = eagerly ? this.entityManager : this.lazyEntityManager;
    List<T> entities = Collections.emptyList();
    try {
      // nameOrQuery is native SQL here, mapped to resultClass; this variant binds no parameters.
      Query query = entityManager.createNativeQuery(nameOrQuery, resultClass);
      if (maxResult != 0) {
        query.setMaxResults(maxResult);
        query.setFirstResult(startPosition);
      }
      entities = query.getResultList();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
    return entities;
  }

  public byte[] getSerializedEntities(String nameOrQuery, Map<?, ?> parameters, boolean isNamedQuery, boolean eagerly, int maxResult, int startPosition) {
    return serialize(getEntities(nameOrQuery, parameters, isNamedQuery, eagerly, maxResult, startPosition));
  }

  @SuppressWarnings("unchecked")
  @Override
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public int executeNativeUpdate(String sql, Map<?, ?> parameters) {
    // Unlike the read methods, errors are not caught and propagate to the caller, rolling back the
    // new transaction.
    Query query = entityManager.createNativeQuery(sql);
    setParameters(query, parameters);
    return query.executeUpdate();
  }

  @SuppressWarnings("unchecked")
  @Override
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public int executeNamedUpdate(String name, Map<?, ?> parameters) {
    Query query = entityManager.createNamedQuery(name);
    setParameters(query, parameters);
    return query.executeUpdate();
  }

  @SuppressWarnings("unchecked")
  @Override
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public <T> List<T> executeNativeQuery(String sql, Map<?, ?> parameters, Class<T> type) {
    // Without a type, the native query returns raw rows as JPA gives them rather than mapped
    // entities.
    Query query = type != null ? entityManager.createNativeQuery(sql, type) : entityManager.createNativeQuery(sql);
    setParameters(query, parameters);
    return query.getResultList();
  }

  /**
   * NEVER makes the container reject the call when the caller has an active transaction.
   */
  @TransactionAttribute(TransactionAttributeType.NEVER)
  public String getName() {
    return "EntityServiceRemote";
  }

  @SuppressWarnings("unchecked")
  private void setParameters(Query query, Map<?, ?> parameters) {
    if (parameters != null) {
      for (Map.Entry parameterEntry : parameters.entrySet()) {
        // Integer keys bind positional parameters such as ?1. Any other key binds the named
        // parameter given by its toString, for example "name" for :name. A null map binds nothing.
        if (parameterEntry.getKey() instanceof Integer) {
          query.setParameter((Integer) parameterEntry.getKey(), parameterEntry.getValue());
        } else {
          query.setParameter(parameterEntry.getKey().toString(), parameterEntry.getValue());
        }
      }
    }
  }

  /**
   * Returns null after logging when Serializer throws; the elapsed time is logged at debug level
   * either way.
   */
  private byte[] serialize(Object object) {
    byte[] bytes = null;
    long begin = System.currentTimeMillis();
    try {
      bytes = Serializer.serialize(object);
    } catch (Exception e) {
      log.error("exception while serializing object: " + object, e);
    }
    long end = System.currentTimeMillis();
    log.debug("serialization took {} ms", end - begin);
    return bytes;
  }

  /**
   * Same flow as serialize, but through Serializer.gzipSerialize.
   */
  private byte[] gzipSerialize(Object object) {
    byte[] bytes = null;
    long begin = System.currentTimeMillis();
    try {
      bytes = Serializer.gzipSerialize(object);
    } catch (Exception e) {
      log.error("exception while serializing object: " + object, e);
    }
    long end = System.currentTimeMillis();
    log.debug("serialization took {} ms", end - begin);
    return bytes;
  }

  /**
   * Called by updateSingleEntity when the delegate returns null.
   */
  private void writeNotFoundlog(Class<?> type, Long id) {
    log.error("entity not found type={} id={}, imposible to update", type, id);
  }
}
