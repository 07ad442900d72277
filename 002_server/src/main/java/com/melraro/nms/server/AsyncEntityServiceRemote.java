package com.melraro.nms.server;

import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;

import java.util.Map;
import java.util.Set;

import javax.ejb.Remote;

/**
 * Remote view of the entity operations that run in a separate thread.
 */
@Remote
public interface AsyncEntityServiceRemote extends Service {

    <T extends NmsEntity> void create(T entity);

    <T extends NmsEntity> void update(Class<T> type, long id, NmsProperty property, Object value);

    <T extends NmsEntity> void update(Class<T> type, long id, Map<NmsProperty, Object> properties);

    <T extends NmsEntity> void update(Class<T> type, Set<Long> ids, NmsProperty property, Object value);

    <T extends NmsEntity> void update(Class<T> type, Set<Long> ids, Map<NmsProperty, Object> properties);
}
