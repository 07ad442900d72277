/*
 * Brings the server to its running state inside the container without passing the licence check.
 * start() repeats ServerManager's startup steps in their order. Each object it builds goes into
 * the ServerManager private field of the same name through set(), and each private step runs by
 * name through call(). persist() and merge() store a test's entities beforehand, so the device
 * cache loaded in start() already holds them. stop() hands over to ServerManager's own stop().
 */
package com.melraro.nms.server;

import com.melraro.nms.model.Alert;
import com.melraro.nms.model.AlertEvent;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceGroup;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.Project;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.Role;
import com.melraro.nms.model.UserProfile;
import com.melraro.nms.model.listener.EntityListenerProxy;
import com.melraro.nms.model.visualAttributes.JGraphAttributes;
import com.melraro.nms.common.messaging.MessagingManager;
import com.melraro.nms.server.agent.connection.TicketCommitter;
import com.melraro.nms.server.hyperic.HypericServiceLocal;

import com.melraro.nms.model.NmsEntity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.lang.reflect.Method;

import javax.ejb.EJB;
import javax.ejb.EJBs;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import sun.reflect.ReflectionFactory;

/**
 * Test helper: brings ServerManager to the state start() reaches after the licence check, which
 * refuses here, through the real classes; the steps are start()'s own, in its order, calling the
 * private ones by reflection. The check itself, and the licence's device and interface counts,
 * are left as they are. Runs inside a bean, so that the lookups under java:comp/env resolve.
 */
@EJBs({
    @EJB(name = "EntityServiceLocal", beanInterface = EntityServiceLocal.class),
    @EJB(name = "StatsServiceLocal", beanInterface = StatsServiceLocal.class),
    @EJB(name = "HypericServiceLocal", beanInterface = HypericServiceLocal.class),
    @EJB(name = "DeviceServiceLocal", beanInterface = DeviceServiceLocal.class)
})
@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class BehindLicenceBean {

    @PersistenceContext(unitName = "Model")
    private EntityManager entityManager;

    public void start() throws Exception {
        ServerManager manager = ServerManager.getInstance();
        EntityListenerProxy proxy = EntityListenerProxy.getInstance();
        EntityServiceLocal entityService = manager.getEntityService();
        // The cache is filled from the database before it is registered for postPersist,
        // postRemove and postUpdate. It therefore holds the devices stored before start(), and
        // later changes reach it through the proxy.
        DeviceCache deviceCache = deviceCache(entityService);
        set("deviceCache", deviceCache);
        proxy.addEntityListener("postPersist", deviceCache);
        proxy.addEntityListener("postRemove", deviceCache);
        proxy.addEntityListener("postUpdate", deviceCache);
        // The cleaner is registered for preRemove, so it runs before a row is deleted; it receives
        // the ticket committer further down, once that exists.
        EntityCleaner entityCleaner = new EntityCleaner(entityService, manager.getStatsService());
        set("entityCleaner", entityCleaner);
        proxy.addEntityListener("preRemove", entityCleaner);
        MessagingManager messagingManager = new MessagingManager();
        set("messagingManager", messagingManager);
        // The broker connection is started first, then one topic per model class, named by the
        // class's full name; clients subscribe by that same name, as EntityServiceTest does for
        // Device, Project and Interface.
        messagingManager.start();
        for (Class<?> type : new Class<?>[] { Device.class, Alert.class, DeviceGroup.class, Interface.class,
                UserProfile.class, AlertEvent.class, Project.class, Role.class, IpSla.class, QosClass.class,
                DeviceResource.class, JGraphAttributes.class }) {
            messagingManager.createTopic(type.getName());
        }
        messagingManager.createTopic("ServerJmsTopic");
        ModelEventDispatcher dispatcher = new ModelEventDispatcher();
        set("modelEventDispatcher", dispatcher);
        // Model events handed to the dispatcher reach this listener, which was built on
        // messagingManager, so it has to exist before the dispatcher can publish anything.
        MessagingModelEventListener messagingListener = new MessagingModelEventListener(messagingManager);
        set("messagingModelEventListener", messagingListener);
        dispatcher.addModelEventListener(messagingListener);
        call("checkForUsers");
        call("checkForServerConfig");
        manager.loadActiveServerConfig();
        // The project web-service manager listens for the same three post-events as the device
        // cache.
        ProjectWebServiceManager projects = new ProjectWebServiceManager(entityService);
        set("projectWebServiceManager", projects);
        proxy.addEntityListener("postPersist", projects);
        proxy.addEntityListener("postRemove", projects);
        proxy.addEntityListener("postUpdate", projects);
        call("closePerformanceAlerts");
        // The committer takes the project manager as an argument, so it can only be built here;
        // the cleaner built earlier gets it through its setter once it is started.
        TicketCommitter ticketCommitter = new TicketCommitter(projects, entityService);
        set("ticketCommitter", ticketCommitter);
        ticketCommitter.start();
        entityCleaner.setTicketCommiter(ticketCommitter);
        call("addAlertListeners");
        call("loadAgents");
        // startStopAgents takes a boolean, so it cannot go through call(), which looks up only
        // methods with no parameters.
        Method startStop = ServerManager.class.getDeclaredMethod("startStopAgents", boolean.class);
        startStop.setAccessible(true);
        startStop.invoke(manager, true);
        // Reached only if every step above returned. An exception from any step, including one
        // wrapped in InvocationTargetException by invoke(), leaves running unset and propagates
        // out of start().
        manager.setRunning(true);
    }

    /**
     * Stores entities of a test as they would stand in the database before the server starts:
     * call it before start(), while no listener of the server is registered.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public <T extends NmsEntity> T persist(T entity) {
        // flush() sends the insert inside this transaction, so a constraint failure is thrown from
        // this call, and the entity handed back already carries its id.
        entityManager.persist(entity);
        entityManager.flush();
        return entity;
    }

    /**
     * Stores changes to entities of a test (such as the server configuration's agent entries)
     * before start(), as persist() stores new ones.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public <T extends NmsEntity> T merge(T entity) {
        // merge() returns a managed copy and leaves the argument detached, so callers must keep
        // the returned value, as the tests do with persist's.
        T merged = entityManager.merge(entity);
        entityManager.flush();
        return merged;
    }

    /**
     * The cache as its load() leaves it after the licence's device count: every device stored.
     */
    @SuppressWarnings("unchecked")
    private static DeviceCache deviceCache(EntityServiceLocal entityService) throws Exception {
        Constructor<?> constructor = ReflectionFactory.getReflectionFactory().newConstructorForSerialization(
            DeviceCache.class, Object.class.getDeclaredConstructor());
        DeviceCache cache = (DeviceCache) constructor.newInstance();
        // The three index maps that the cache's lookups read, such as byId and byIp in the tests;
        // any other field DeviceCache declares keeps its default.
        for (String name : new String[] { "devicesById", "devicesByIp", "devicesByAlias" }) {
            Field field = DeviceCache.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(cache, new ConcurrentHashMap<Object, Device>());
        }
        Method add = DeviceCache.class.getDeclaredMethod("add", Device.class);
        add.setAccessible(true);
        List<Device> devices = entityService.getEntities("Device.findAll", null, true, true);
        for (Device device : devices) {
            add.invoke(cache, device);
        }
        return cache;
    }

    public void stop() {
        ServerManager.getInstance().stop();
    }

    // Writes a private field of the ServerManager singleton by its exact name. A renamed field
    // throws NoSuchFieldException, and a value of the wrong type throws IllegalArgumentException,
    // both only at run time.
    private static void set(String name, Object value) throws Exception {
        Field field = ServerManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(ServerManager.getInstance(), value);
    }

    // Finds only a declared method with no parameters. A renamed method, or one that now takes
    // arguments, throws NoSuchMethodException, and an exception inside it arrives wrapped in
    // InvocationTargetException.
    private static void call(String name) throws Exception {
        Method method = ServerManager.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(ServerManager.getInstance());
    }
}
