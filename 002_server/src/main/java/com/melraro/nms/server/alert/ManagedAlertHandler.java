/*
 * Reacts to model events on a Device and ignores every other entity. When the device is not
 * managed, it walks the entity/property pairs produced by PropertyIterator from the device and
 * collects a false value for each alert-typed AlertAttribute that currently reads true. These
 * values are grouped per entity and written back through the entity service, one lupdate per
 * entity. After that step, for any Device event, the device's open alerts found by a named query
 * are closed.
 */
package com.melraro.nms.server.alert;

import com.melraro.nms.common.CollectionUtil;
import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.Pair;
import com.melraro.nms.common.messaging.ModelEvent;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.AlertAttribute;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.PropertyIterator;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ModelEventListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagedAlertHandler implements ModelEventListener {

   private static final Logger log = LoggerFactory.getLogger(ManagedAlertHandler.class);
   /**
    * Entity service, set once by the constructor, used both to write the cleared flags and to
    * query open alerts.
    */
   EntityServiceLocal es;

   public ManagedAlertHandler(EntityServiceLocal es) {
      this.es = es;
   }

   @SuppressWarnings("unchecked")
   public void modelEventReceived(NmsEntity ent, ModelEvent evt) {
      log.debug("Changed managed property on {} to {} ", ent, evt.getChangedFields());

      if (ent instanceof Device) {
         // Entity to (property to new value) map that batches updates per entity; it stays empty
         // for a managed device, so the update loop then does nothing.
         Map<NmsEntity, Map<NmsProperty, Object>> changes = new HashMap<NmsEntity, Map<NmsProperty, Object>>();
         Device device = (Device) ent;

         //
         // If device is no longer managed, iterate through all properties and clear
         // any AlertAttribute properties for device and all child entities.
         //

         if (!device.isManaged()) {
            Iterator<Pair<NmsEntity, NmsProperty>> i2 = new PropertyIterator(device).iterator();

            while (i2.hasNext()) {
               Pair<NmsEntity, NmsProperty> p = i2.next();
               NmsEntity ent2 = p.getObjectA();
               NmsProperty prop2 = p.getObjectB();
               if (prop2 instanceof AlertAttribute && ((AlertAttribute) prop2).getAlertType() != null) {
                  log.debug("Clearing property {} ", prop2.toString());
                  try {
                     // The getter is invoked reflectively and read as a Boolean; a throwing
                     // getter, a non-Boolean result or a null that fails on unboxing goes to the
                     // catch, and that property is skipped.
                     Boolean val2 = (Boolean) prop2.getGetter().invoke(ent2);
                     if (val2) {
                        // Only flags that are true now are queued. Example: two true flags on the
                        // device and one on an interface give two entity keys and, below, two
                        // lupdate calls.
                        MapUtil.checkKey(changes, ent2, HashMap.class).put(prop2, false);
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }
         }

         for (Map.Entry<NmsEntity, Map<NmsProperty, Object>> entity : changes.entrySet()) {
            NmsEntity c_ent = entity.getKey();
            Map<NmsProperty, Object> props = entity.getValue();
            // The handler's class name goes in as the first argument of every update.
            es.lupdate(getClass().getName(), c_ent, props);
         }
         closeAllAlerts(device);
      }
   }

   @SuppressWarnings("unchecked")
   private void closeAllAlerts(Device device) {
      log.debug("Cleaning all alerts of device " + device.getIp());
      List<Alert> alerts = es.getEntities("Alert.findOpenByDevice",
                CollectionUtil.<String, Object>uniqueMap("deviceId", device.getId()), true, true);

      // Taken once before the loop, so every alert closed in this pass gets the same time.
      long now = System.currentTimeMillis();

      for (Alert a: alerts) {
         try {
            AlertManager.closeAlert(a, device, now);
         }
         catch (Exception e){
            log.warn("Cant clean alert id "+a.getId()+" type " + a.getType());
         }
      }
   }
}
