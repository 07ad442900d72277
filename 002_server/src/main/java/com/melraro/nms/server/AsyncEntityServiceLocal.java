package com.melraro.nms.server;

import com.melraro.nms.model.NmsEntity;

import javax.ejb.Local;

/**
 * Local view for asynchronous entity creation.
 */
@Local
public interface AsyncEntityServiceLocal {

    /**
     * Creates and persist the specified entity.
     * 
     * @param entity to be persisted
     */
    <T extends NmsEntity> void create(T entity);

}
