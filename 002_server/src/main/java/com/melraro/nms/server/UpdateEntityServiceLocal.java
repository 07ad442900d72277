/*
 * Local EJB contract for changing an entity's properties by id and deleting an entity, both done
 * on behalf of a user.
 */
package com.melraro.nms.server;

import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;

import java.util.Map;

import javax.ejb.Local;

@Local
public interface UpdateEntityServiceLocal {

    <T extends NmsEntity> T update(String user, Class<T> clazz, long id, Map<NmsProperty, Object> properties);
    <T extends NmsEntity> void remove(String user, Class<T> clazz, long id);

}
