package com.melraro.nms.server;

import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Storing {@link NmsEntity} against a generic persistence system.
 */
public interface EntityService {

    /**
     * Stores an {@link NmsEntity} into the persistence system.
     * 
     * @param source The source of the persist operation
     * @param entity The entity to persist
     * @return The persisted entity
     */
    <T extends NmsEntity> T create(String source, T entity);

    /**
     * Stores a list of {@link NmsEntity} into the persistence system.
     * 
     * @param source The source of the persist operation
     * @param entities The entities to persist
     * @return The persisted entities
     */
    <T extends NmsEntity> List<T> create(String source, List<T> entities);

    /**
     * Stores a collection of {@link NmsEntity} into the persistence system.
     * 
     * @param source The source of the persist operation
     * @param entities The entities to persist
     */
    <T extends NmsEntity> void createBulk(String source, Collection<T> entities);

    /**
     * Removes an {@link NmsEntity} from the persistence system.
     * 
     * @param source The source of the merge-and-remove operation
     * @param entity The entity to remove
     */
    void remove(String source, NmsEntity entity);

    /**
     * Removes a list of {@link NmsEntity} from the persistence system.
     * 
     * @param source The source of the merge-and-remove operation
     * @param entities The entities to remove
     */
    void remove(String source, List<? extends NmsEntity> entities);

    /**
     * Retrieves an {@link NmsEntity} from the persistence system.
     * 
     * @param type The type of the entity to load
     * @param id The id of the entity to load
     * @param cached Whether the cache first-level should be used
     * @return The requested entity
     */
    <T> T getEntity(Class<T> type, long id, boolean cached);

    /**
     * Retrieves an {@link NmsEntity} from the persistence system by executing a custom query.
     * 
     * @param name The name of the query
     * @param parameters The parameters of the query, if any
     * @param cached Whether the cache first-level should be used
     * @param detached If the returned result should be detached
     * @return The requested entity
     */
    <T> T getEntity(String name, Map<?, ?> parameters, boolean cached, boolean detached);

    /**
     * Retrieves a list of {@link NmsEntity} from the persistence system by executing a custom query.
     * 
     * @param name The name of the query
     * @param parameters The parameters of the query, if any
     * @param cached Whether the cache first-level should be used
     * @param detached If the returned results should be detached
     * @return The requested entities
     */
    <T> List<T> getEntities(String name, Map<?, ?> parameters, boolean cached, boolean detached);

    /**
     * Retrieves a list of {@link NmsEntity} from the persistence system by executing a custom query, with a specific range of results.
     * 
     * @param name The name of the query
     * @param parameters The parameters of the query, if any
     * @param cached Whether the cache first-level should be used
     * @param detached If the returned results should be detached
     * @param firstResult The first result to retrieve
     * @param maxResults The maximum number of results to retrieve
     * @return The requested entities
     */
    <T> List<T> getEntities(String name, Map<?, ?> parameters, boolean cached, boolean detached, int firstResult,
            int maxResults);

    /**
     * Updates an {@link NmsEntity} from the persistence system.
     * 
     * @param source The source of the persist-and-remove operation
     * @param type The type of the entity to update
     * @param entityId The id of the entity to update
     * @param property The entity property to update
     * @param value The new value for the specified entity property
     */
    <T extends NmsEntity> void update(String source, Class<T> type, long entityId, NmsProperty property, Object value);

    /**
     * Updates an {@link NmsEntity} from the persistence system, on multiple properties.
     * 
     * @param source The source of the persist-and-remove operation
     * @param type The type of the entity to update
     * @param entityId The id of the entity to update
     * @param properties A map representing the properties to update
     */
    <T extends NmsEntity> void update(String source, Class<T> type, long entityId, Map<NmsProperty, Object> properties);

    /**
     * Updates a set of {@link NmsEntity} from the persistence system.
     * 
     * @param source The source of the persist-and-remove operation
     * @param type The type of the entity to update
     * @param entityIds The ids of the entities to update
     * @param property The entity property to update
     * @param value The new value for the specified entity property
     */
    <T extends NmsEntity> void update(String source, Class<T> type, Collection<Long> entityIds, NmsProperty property,
            Object value);

    /**
     * Updates a set of {@link NmsEntity} from the persistence system, on multiple properties.
     * 
     * @param source The source of the persist-and-remove operation
     * @param type The type of the entity to update
     * @param entityIds The ids of the entities to update
     * @param properties A map representing the properties to update
     */
    <T extends NmsEntity> void update(String source, Class<T> type, Collection<Long> entityIds,
            Map<NmsProperty, Object> properties);

    /**
     * Removes an {@link NmsEntity} from the persistence system (without using the merge-and-remove operation).
     * 
     * @param source The source of the remove operation
     * @param type The type of the entity to remove
     * @param entityId The id of the entity to remove
     */
    <T extends NmsEntity> void remove(String source, Class<T> type, long entityId);

    /**
     * Removes a set of {@link NmsEntity} from the persistence system (without using the merge-and-remove operation).
     * 
     * @param source The source of the remove operation
     * @param type The type of the entity to remove
     * @param entityIds The ids of the entities to remove
     */
    <T extends NmsEntity> void remove(String source, Class<T> type, Collection<Long> entityIds);
}
