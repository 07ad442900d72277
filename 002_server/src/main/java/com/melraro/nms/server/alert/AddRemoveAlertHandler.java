/*
 * Fans model events out to listeners registered per entity class: addListener files each listener
 * under a class key, and modelEventReceived looks up the incoming entity's exact runtime class and
 * forwards the event to that class's listeners in registration order.
 */
package com.melraro.nms.server.alert;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.messaging.ModelEvent;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.server.ModelEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddRemoveAlertHandler implements ModelEventListener {

  private Map<Class<? extends NmsEntity>, List<ModelEventListener>> listeners;

  public AddRemoveAlertHandler() {
    listeners = new HashMap<Class<? extends NmsEntity>,
                            List<ModelEventListener>>();
  }

  public void addListener(Class<? extends NmsEntity> entityClass,
                          ModelEventListener listener) {
    // The list for this class comes from MapUtil.checkKey, handed ArrayList.class as the list
    // type; adding the same listener twice stores and calls it twice.
    List<ModelEventListener> listenersList =
      MapUtil.checkKey(listeners, entityClass, ArrayList.class);

    listenersList.add(listener);
  }

  public void clear() {
    listeners.clear();
  }

  public void modelEventReceived(final NmsEntity nmsEntity,
                                 final ModelEvent modelEvent) {
    // Lookup uses the exact runtime class, so listeners registered under a superclass are not
    // reached.
    List<ModelEventListener> listenersList =
      listeners.get(nmsEntity.getClass());

    // Events of type 2 are dropped here, as are entities whose class has no listeners.
    if (modelEvent.getType() == 2 ||
      listenersList == null) {
      return;
    }

    for (ModelEventListener listener : listenersList) {
      listener.modelEventReceived(nmsEntity, modelEvent);
    }
  }
}
