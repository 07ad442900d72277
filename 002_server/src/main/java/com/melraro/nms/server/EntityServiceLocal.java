package com.melraro.nms.server;

import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;

import java.util.List;
import java.util.Map;

import javax.ejb.Local;

/**
 * Local view of the generic entity service.
 */
@Local
public interface EntityServiceLocal extends EntityService {
  /**
   * Execute update modifications using native sql
   * 
   * @param sql native SQL
   * @param parameters query parameters
   * @return number of entities updated/deleted (see
   *         {@link javax.persistence.Query#executeUpdate()})
   */
  public int executeNativeUpdate(String sql, Map<?, ?> parameters);

  /**
   * Execute update modifications using a named JPA query
   * 
   * @param name name of the JPA query
   * @param parameters parameters of the query
   * @return number of entities updated/deleted (see
   *         {@link javax.persistence.Query#executeUpdate()})
   */
  public int executeNamedUpdate(String name, Map<?, ?> parameters);

  /**
   * Execute a query using native SQL.
   * 
   * @param sql native SQL
   * @param parameters query parameters
   * @return list of queried objects
   */
  public <T> List<T> executeNativeQuery(String sql, Map<?, ?> parameters, Class<T> resultClass);

  /**
   * Updates a single property of the entity of the given type and id.
   * 
   * @param type type of the entity that will be modified
   * @param id id of the entity that will be modified
   * @param property property of the entity that will be edited
   * @param value new value for the property
   * @return the updated entity, or null if it was not found
   **/
  public <T extends NmsEntity> T lupdate(String source, Class<T> type, long id, NmsProperty property, Object value);

  /**
   * Updates several properties of the entity of the given type and id.
   * 
   * @param type type of the entity that will be modified
   * @param id id of the entity that will be modified
   * @param properties properties and their new values
   * @return the updated entity, or null if it was not found
   **/
  public <T extends NmsEntity> T lupdate(String source, Class<T> type, long id, Map<NmsProperty, Object> properties);

  /**
   * Updates a single property of the given entity.
   * 
   * @param entity The entity that will be modified
   * @param property property of the entity that will be edited
   * @param value new value for the property
   * @return the updated entity, or null if it was not found
   **/
  public <T extends NmsEntity> T lupdate(String source, NmsEntity entity, NmsProperty property, Object value);

  /**
   * Updates several properties of the given entity.
   * 
   * @param entity The entity that will be modified
   * @param properties properties and their new values
   * @return the updated entity, or null if it was not found
   **/
  public <T extends NmsEntity> T lupdate(String source, NmsEntity entity, Map<NmsProperty, Object> properties);

  /**
   * Runs a native query typed by the given result class.
   * 
   * @param resultClass Class that define the return type of the collection
   * @return The list of objects from the result class
   */
  public <T> List<T> getEntities(String nameOrQuery, Class<T> resultClass, boolean eagerly, int maxResult, int startPosition);
}
