/*
 * Provides one shared instance that resolves, per Device, the Driver, StatsRetriever and
 * TrapProcessor classes named in DeviceUtil properties keyed by sysObjectID. Drivers are cached
 * per Device and trap processors per sysObjectID, both in maps guarded by one fair ReentrantLock.
 * Stats retrievers are created fresh on each call. The instance registers for postRemove events so
 * that a removed Device's cached driver is dropped.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.DeviceUtil;
import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.StringUtil;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.listener.EntityListenerAdapter;
import com.melraro.nms.model.listener.EntityListenerProxy;
import com.melraro.nms.server.agent.trap.TrapProcessor;
import com.melraro.nms.server.stats.StatsRetriever;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverManager extends EntityListenerAdapter {

   private static final Logger log = LoggerFactory.getLogger(DriverManager.class);
   private final static DriverManager INSTANCE = new DriverManager();
   private final Map<Device, Driver> drivers = new HashMap<Device, Driver>();
   private final Map<String, TrapProcessor> trapProcessors = new HashMap<String, TrapProcessor>();
   /**
    * A fair lock, so waiting threads acquire it in arrival order; it guards both maps.
    */
   private final Lock lock = new ReentrantLock(true);

   private DriverManager()
   {
      // Registration happens once, when the singleton is created during class initialisation.
      EntityListenerProxy.getInstance().addEntityListener("postRemove", this);
   }

   public Driver getDriver(final Device device)
   {
      if (device == null)
      {
         throw new IllegalArgumentException("DriverManager.getDriver, device can't be null");
      }
      Driver driver = null;
      lock.lock();
      try
      {
         // GenericDriver is used when the device has no sysObjectID, no configured class name, or
         // a class that cannot be loaded; a load failure is only logged at trace level.
         Class<?> driverType = GenericDriver.class;
         System.out.println("Device SYSOID: " + device.getSysObjectID());
         if (StringUtil.isNotBlank(device.getSysObjectID()))
         {
            String className = DeviceUtil.getProperty(device.getSysObjectID());
            if (StringUtil.isNotBlank(className))
            {
               try
               {
                  driverType = Class.forName(className);
               }
               catch (ClassNotFoundException ex)
               {
                  log.trace("Error while loading device {} driver class {}", new Object[]
                          {
                                  device.getIp(), ex
                          });
               }
            }
         }
         // A cached driver whose class no longer matches the resolved type, for instance when the
         // sysObjectID now maps to another class, is removed before checkKey is asked for a driver
         // of driverType.
         driver = drivers.get(device);
         if (driver != null && driverType != driver.getClass())
         {
            drivers.remove(device);
         }
         driver = (Driver) MapUtil.checkKey(drivers, device, driverType);
         // The connector is swapped when it does not suit the SNMP version, and a null connector
         // fails every check and gets a new one. V1 and V3 use instanceof, so subclasses are kept,
         // while V2 demands the exact class.
         switch (device.getSnmpVersion())
         {
            case V1:
            if (!(driver.getSnmpConnector() instanceof Snmp1Connector))
            {
               driver.setSnmpConnector(new Snmp1Connector());
            }
            break;
            case V2:
            if (driver.getSnmpConnector() == null ||
               driver.getSnmpConnector().getClass() != Snmp2Connector.class)
            {
               driver.setSnmpConnector(new Snmp2Connector());
            }
            break;
            case V3:
            if (!(driver.getSnmpConnector() instanceof Snmp3Connector))
            {
               driver.setSnmpConnector(new Snmp3Connector());
            }
            break;
         }         
      }
      finally
      {
         lock.unlock();
      }
      // bind runs after the lock is released, on every call, including for a reused driver.
      driver.bind(device);
      return driver;
   }

   public StatsRetriever getStatsRetriever(final Device device)
   {
      StatsRetriever statsRetriever = null;
      String className = null;
      boolean useDriver = false;
      // Only an SNMP-capable, reachable device looks up a retriever for its sysObjectID and may
      // get a driver attached; otherwise the property for "0" is used and no driver is set.
      if (device.isSnmpable() && !device.isSnmpUnreachable())
      {
         className = DeviceUtil.getProperty(device.getSysObjectID(), ".stats.retriever");
         useDriver = className != null;
      } else
      {
         className = DeviceUtil.getProperty("0", ".stats.retriever");
      }
      if (StringUtil.isNotBlank(className))
      {
         try
         {
            Class<?> statsRetrieverType = Class.forName(className);
            // newInstance needs an accessible no-argument constructor; any exception is logged at
            // trace level, and if it arises in the lookup or construction the method returns null.
            statsRetriever = (StatsRetriever) statsRetrieverType.newInstance();
            statsRetriever.setDevice(device);
            if (useDriver)
            {
               statsRetriever.setDriver(getDriver(device));
            }
         }
         catch (Exception ex)
         {
            log.trace("error while loading device {} stats retriever class {}", new Object[]
                    {
                            device.getIp(), ex
                    });
         }
      }
      return statsRetriever;
   }

   public TrapProcessor getTrapProcessor(final Device device)
   {
      TrapProcessor trapProcessor = null;
      lock.lock();
      try
      {
         // Processors are cached by sysObjectID, so devices sharing that value share one instance;
         // a failed load is not cached and is retried on the next call.
         trapProcessor = trapProcessors.get(device.getSysObjectID());
         if (trapProcessor == null)
         {
            String className = DeviceUtil.getProperty(device.getSysObjectID(), ".trap.processor");
            if (StringUtil.isNotBlank(className))
            {
               try
               {
                  Class<?> type = Class.forName(className);
                  trapProcessor = (TrapProcessor) type.newInstance();
                  trapProcessors.put(device.getSysObjectID(), trapProcessor);
               }
               catch (Exception ex)
               {
                  log.trace("error while loading device {} stats retriever class {}", new Object[]
                          {
                                  device.getIp(), ex
                          });
               }
            }
         }
      } finally
      {
         lock.unlock();
      }
      return trapProcessor;
   }

   public static DriverManager getInstance()
   {
      return INSTANCE;
   }

   @Override
   public void postRemove(final Object entity)
   {
      if (entity instanceof Device)
      {
         // Runs under the lock, like the other accesses to the drivers map.
         lock.lock();
         try
         {
            // Only the driver map is cleaned; trap processors stay cached because they are keyed
            // by sysObjectID, not by device.
            drivers.remove(entity);
         } finally
         {
            lock.unlock();
         }
      }
   }
}
