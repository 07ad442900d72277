/*
 * Remote view of the entity service that returns results already serialized to byte arrays. It
 * finds one entity by type and id, or by query text or a named query with parameters, lists
 * entities with optional paging by maxResult and startPosition, and has a GZIP form. The eagerly
 * flag is passed with every call.
 */
package com.melraro.nms.server;

import java.util.Map;

import javax.ejb.Remote;

/**
 * Remote view of the generic entity service; the serialized forms return the entities already
 * serialized to bytes.
 */
@Remote
public interface EntityServiceRemote extends EntityService, Service {

    byte[] getSerializedEntity(Class<?> type, long id, boolean eagerly);

    /**
     * isNamedQuery tells whether nameOrQuery is a query name or the query text.
     */
    byte[] getSerializedEntity(String nameOrQuery, Map<?, ?> parameters, boolean isNamedQuery, boolean eagerly);

    byte[] getGZIPSerializedEntity(String nameOrQuery, Map<?, ?> parameters, boolean isNamedQuery, boolean eagerly);

    byte[] getSerializedEntities(String nameOrQuery, Map<?, ?> parameters, boolean isNamedQuery, boolean eagerly);

    <T> byte[] getSerializedEntities(String nameOrQuery, Class<T> resultClass, boolean eagerly, int maxResult,
            int startPosition);

    byte[] getSerializedEntities(String nameOrQuery, Map<?, ?> parameters, boolean isNamedQuery, boolean eagerly,
            int maxResult, int startPosition);
}
