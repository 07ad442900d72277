/*
 * Boots and shuts down the network management server, through a single instance created when the
 * class loads. start() looks up the entity, statistics and monitoring services and the database
 * pool through JNDI, and registers cache, cleanup and project web-service listeners with the
 * entity listener proxy. It then opens messaging topics, seeds the database with default roles, a
 * user and a server configuration, wires alert handlers into a ModelEventDispatcher, and finally
 * builds and starts the agents listed in the active configuration. Other server code reads the
 * components that start() creates through the getters, so each is null until start() has reached
 * its step. stop() shuts down the agents, the cleanup listener, the ticket committer, the
 * dispatcher and then messaging.
 */
package com.melraro.nms.server;

import com.melraro.nms.common.CollectionUtil;
import com.melraro.nms.common.LibNms;
import com.melraro.nms.common.MD5Crypt;
import com.melraro.nms.common.ObfuscatedString;
import com.melraro.nms.common.Pair;
import com.melraro.nms.common.Resource;
import com.melraro.nms.common.Startable;
import com.melraro.nms.common.bean.ClassUtil;
import com.melraro.nms.common.licensing.Licenses;
import com.melraro.nms.common.messaging.MessagingManager;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.AlertEvent;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceGroup;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.PerformanceAlert;
import com.melraro.nms.model.Project;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.Role;
import com.melraro.nms.model.UserProfile;
import com.melraro.nms.model.config.ServerAgent;
import com.melraro.nms.model.config.ServerConfig;
import com.melraro.nms.model.listener.EntityListenerProxy;
import com.melraro.nms.model.visualAttributes.JGraphAttributes;
import com.melraro.nms.server.agent.Agent;
import com.melraro.nms.server.agent.Scheduler.SchedulerAgent;
import com.melraro.nms.server.agent.SyslogAgent;
import com.melraro.nms.server.agent.connection.TicketCommitter;
import com.melraro.nms.server.agent.snmp.DeviceSnmpRetriever;
import com.melraro.nms.server.alert.AddRemoveAlertHandler;
import com.melraro.nms.server.alert.AlertManager;
import com.melraro.nms.server.alert.DeviceBooleanPropAlertHandler;
import com.melraro.nms.server.alert.DeviceDownAlertHandler;
import com.melraro.nms.server.alert.DeviceResourceAlertHandler;
import com.melraro.nms.server.alert.InterfaceChangedAlertHandler;
import com.melraro.nms.server.alert.InterfaceDownAlertHandler;
import com.melraro.nms.server.alert.IpSlaAlertHandler;
import com.melraro.nms.server.alert.IpSlaTunnelDownAlertHandler;
import com.melraro.nms.server.alert.ManagedAlertHandler;
import com.melraro.nms.server.alert.QOSNotFoundAlertHandler;
import com.melraro.nms.server.alert.UPSBatteryStatusAlertHandler;
import com.melraro.nms.server.alert.UPSEstimatedChargeRemainingAlertHandler;
import com.melraro.nms.server.alert.UPSOnBatteryAlertHandler;
import com.melraro.nms.server.alert.performance.PerformanceAlertHandler;
import com.melraro.nms.server.hyperic.HypericServiceLocal;
import com.melraro.nms.server.licensing.LicenseValidator;
import com.melraro.nms.server.webservice.alertTicket.Extra;
import com.melraro.nms.server.webservice.alertTicket.WebServiceInterface;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the server: looks up the services, registers the entity listeners,
 * initializes the messagging hub (JMS bridge), the alert handlers and the
 * agents.
 * 
 */
public class ServerManager implements Startable
{
    private static final Logger log = LoggerFactory.getLogger(ServerManager.class);
    /**
     * Name of the static no-argument factory that loadAgents looks for. When an agent class has
     * it, the instance it returns is used instead of constructing a new one.
     */
    public static final String GET_INSTANCE_METHOD = "getInstance";
    public static final String BUILD_TAG_PROPERTY = "build.tag";

    public static final Resource RESOURCE = new Resource("com.melraro.nms.server.resource.strings");
    /**
     * Created eagerly when the class is initialized, so the constructor (properties file and
     * native library load) runs on first use of ServerManager, before any start() call.
     */
    private static final ServerManager INSTANCE = new ServerManager();

    /**
     * Filled by loadAgents and keyed by the configuration entity that describes each agent; that
     * key's enabled flag decides in startStopAgents whether the agent is started. HashMap gives no
     * fixed start or stop order.
     */
    private Map<ServerAgent, Agent> agents = new HashMap<ServerAgent, Agent>();

    private EntityServiceLocal entityService;
    private StatsServiceLocal statsService;
    private HypericServiceLocal hypericService;
    private DataSource databasePool;
    private MessagingManager messagingManager;
    private ModelEventDispatcher modelEventDispatcher;
    private MessagingModelEventListener messagingModelEventListener;
    private ServerConfig serverConfig;
    private Properties properties;
    private ProjectWebServiceManager projectWebServiceManager;
    private EntityCleaner entityCleaner;
    private TicketCommitter ticketCommitter;
    private DeviceCache deviceCache;
    /**
     * Becomes true only after every step of start() has succeeded. start() and stop() check it so
     * that a repeated call returns early.
     */
    private boolean running;

    private ServerManager()
    {
        try
        {
            properties = new Properties();
            // getResourceAsStream returns null when the file is absent; the reader constructor
            // then throws, and the catch below logs it and leaves properties empty instead of
            // aborting construction.
            final Reader reader = new InputStreamReader(getClass().getResourceAsStream("/META-INF/server.properties"));
            try
            {
                properties.load(reader);
            }
            finally
            {
                // Closing in finally releases the stream even when load fails on malformed input.
                reader.close();
            }
        }
        catch (Exception e)
        {
            log.error("error while loading server properties file", e);
        }

        // Runs whether or not the properties file loaded.
        LibNms.load();
    }

    public boolean isRunning()
    {
        return running;
    }

    public void setRunning(boolean running)
    {
        this.running = running;
    }

    public Collection<Agent> getAgents()
    {
        // Returns a live view of the map's values, so a later loadAgents call, which clears and
        // refills the map, is visible through a collection obtained earlier.
        return agents.values();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melraro.nms.common.Startable#start()
     */
    public void start()
    {
        // A call while running is ignored. If an earlier start() threw, running is still false and
        // every step runs again.
        if (isRunning())
        {
            log.warn("ServerManager is running");
            return;
        }
        //
        log.info("start()");
        try
        {
            final EntityListenerProxy entityListenerProxy = EntityListenerProxy.getInstance();
            // All four lookups share this context, which is closed once they and the license
            // validation are done. A failed lookup throws into the catch below, leaving running
            // false and the remaining fields null.
            final Context context = new InitialContext();
            // initializes the entity service
            entityService = (EntityServiceLocal) context.lookup("java:comp/env/EntityServiceLocal");
            // initializes the stats service
            statsService = (StatsServiceLocal) context.lookup("java:comp/env/StatsServiceLocal");
            // initializes the hyperic service
            hypericService = (HypericServiceLocal) context.lookup("java:comp/env/HypericServiceLocal");
            // initializes the data source for the db connection pool
            databasePool = (DataSource) context.lookup("jdbc/NmsDatabasePool");
            // validate license
            LicenseValidator.validate();
            // close context
            context.close();
            // handle device cache
            deviceCache = new DeviceCache(entityService);
            // The cache is registered for persist, remove and update events and is given the
            // entity service to load its own data.
            entityListenerProxy.addEntityListener("postPersist", deviceCache);
            entityListenerProxy.addEntityListener("postRemove", deviceCache);
            entityListenerProxy.addEntityListener("postUpdate", deviceCache);
            // handle entity clean on REMOVE
            entityCleaner = new EntityCleaner(entityService, statsService);
            // Registered for preRemove, which fires before the entity is deleted, so dependent
            // data can still be read. stop() removes this listener.
            EntityListenerProxy.getInstance().addEntityListener("preRemove", entityCleaner);
            // initialize messagging manager (JMS bridge)
            messagingManager = new MessagingManager();
            // The manager is started before any topic is created. Topics are named after fully
            // qualified model class names, so a publisher or subscriber can derive the topic from
            // the entity type. The extra server topic is the one stop() uses to announce shutdown.
            messagingManager.start();
            messagingManager.createTopic(Device.class.getName());
            messagingManager.createTopic(Alert.class.getName());
            messagingManager.createTopic(DeviceGroup.class.getName());
            messagingManager.createTopic(Interface.class.getName());
            messagingManager.createTopic(UserProfile.class.getName());
            messagingManager.createTopic(AlertEvent.class.getName());
            messagingManager.createTopic(Project.class.getName());
            messagingManager.createTopic(Role.class.getName());
            messagingManager.createTopic(IpSla.class.getName());
            messagingManager.createTopic(QosClass.class.getName());
            messagingManager.createTopic(DeviceResource.class.getName());
            messagingManager.createTopic(JGraphAttributes.class.getName());
            messagingManager.createTopic("ServerJmsTopic");
            // builds dispatcher
            modelEventDispatcher = new ModelEventDispatcher();
            // messaging logic
            messagingModelEventListener = new MessagingModelEventListener(messagingManager);
            // At first the dispatcher holds only the messaging listener; alert handlers are added
            // later in addAlertListeners, once the ticket committer exists. The following calls
            // seed users, ensure a configuration and load the active one before anything depends
            // on serverConfig.
            modelEventDispatcher.addModelEventListener(messagingModelEventListener);
            // ensures that is there at least one user in the database
            checkForUsers();
            // ensures thar there is a server configuration
            checkForServerConfig();
            // gets the current server configuration
            loadActiveServerConfig();
            // initializes the project ws interface manager
            projectWebServiceManager = new ProjectWebServiceManager(entityService);
            // Like the device cache, this listens to persist, remove and update events. It must
            // exist before closePerformanceAlerts, whose background thread asks it for ticket web
            // services, and before the ticket committer, which receives it.
            entityListenerProxy.addEntityListener("postPersist", projectWebServiceManager);
            entityListenerProxy.addEntityListener("postRemove", projectWebServiceManager);
            entityListenerProxy.addEntityListener("postUpdate", projectWebServiceManager);

            // close any opened performance alert and resolve its ticket
            closePerformanceAlerts();
            // ticket committer
            ticketCommitter = new TicketCommitter(projectWebServiceManager, entityService);
            // Started before the entity cleaner and AlertManager receive it and before agents are
            // loaded, because loadAgents hands this same instance to each agent.
            ticketCommitter.start();
            // cleaner
            entityCleaner.setTicketCommiter(ticketCommitter);
            // alert handlers
            addAlertListeners();
            // check license parameters
            checkLicenseParameters();
            // agents, starts, stops
            loadAgents();
            // Agents are built from the serverConfig loaded above. If checkLicenseParameters
            // throws, control jumps to the catch, and no agent is loaded or started.
            startStopAgents(true);
            // true flag
            setRunning(true);
        }
        catch (Exception e)
        {
            // Any failure ends startup here with running still false. Steps already done, such as
            // starting messaging or the ticket committer, are not undone.
            log.error("error while starting ServerManager", e);
        }
    }

    /**
     * Most handlers are registered per property, so the dispatcher calls them only for changes to
     * that property, and one handler instance registered for several properties sees all of them.
     * Handlers also attached to addRemoveListener are keyed there by the entity classes they
     * follow.
     */
    @SuppressWarnings("unchecked")
    private void addAlertListeners()
    {
        // These static collaborators are set before any handler is registered, so they are in
        // place by the time events reach a handler.
        AlertManager.setEntityService(entityService);
        AlertManager.setTicketCommitter(ticketCommitter);

        // This is the only listener here registered without a property. The handlers attached to
        // it below with addListener are keyed by entity class.
        AddRemoveAlertHandler addRemoveListener = new AddRemoveAlertHandler();
        modelEventDispatcher.addModelEventListener(addRemoveListener);

        ManagedAlertHandler managedAlertHandler = new ManagedAlertHandler(entityService);
        // Unlike the other handlers, this one takes the entity service, and it follows only the
        // device managed flag.
        modelEventDispatcher.addModelEventListener(Device.Prop.managed, managedAlertHandler);

        DeviceDownAlertHandler deviceDownAlert = new DeviceDownAlertHandler();
        // The same instance is registered for both reachability properties, so changes to direct
        // and redundant reachability reach one handler.
        modelEventDispatcher.addModelEventListener(Device.Prop.reachable, deviceDownAlert);
        modelEventDispatcher.addModelEventListener(Device.Prop.reachableByRedundantNms, deviceDownAlert);
        addRemoveListener.addListener(Device.class, deviceDownAlert);

        // Each of these boolean device properties gets its own handler instance, built with the
        // single-argument constructor around that property.
        modelEventDispatcher.addModelEventListener(Device.Prop.warning,
            new DeviceBooleanPropAlertHandler(Device.Prop.warning));
        modelEventDispatcher.addModelEventListener(Device.Prop.deviceConfChanged,
            new DeviceBooleanPropAlertHandler(Device.Prop.deviceConfChanged));
        modelEventDispatcher.addModelEventListener(Device.Prop.snmpUnreachable,
            new DeviceBooleanPropAlertHandler(Device.Prop.snmpUnreachable));

        InterfaceChangedAlertHandler interfaceChangedAlert = new InterfaceChangedAlertHandler();
        modelEventDispatcher.addModelEventListener(Device.Prop.snmpable, interfaceChangedAlert);
        modelEventDispatcher.addModelEventListener(Device.Prop.addInterfaces, interfaceChangedAlert);
        modelEventDispatcher.addModelEventListener(Interface.Prop.managed, interfaceChangedAlert);
        modelEventDispatcher.addModelEventListener(Interface.Prop.warning, interfaceChangedAlert);
        addRemoveListener.addListener(Interface.class, interfaceChangedAlert);
        //
        InterfaceDownAlertHandler interfaceDownAlert = new InterfaceDownAlertHandler();
        // Follows both device-level and interface-level properties, and is attached for Interface
        // and Device add/remove events.
        modelEventDispatcher.addModelEventListener(Device.Prop.managed, interfaceDownAlert);
        modelEventDispatcher.addModelEventListener(Device.Prop.snmpable, interfaceDownAlert);
        modelEventDispatcher.addModelEventListener(Device.Prop.addInterfaces, interfaceDownAlert);
        modelEventDispatcher.addModelEventListener(Interface.Prop.managed, interfaceDownAlert);
        modelEventDispatcher.addModelEventListener(Interface.Prop.warning, interfaceDownAlert);
        modelEventDispatcher.addModelEventListener(Interface.Prop.status, interfaceDownAlert);
        modelEventDispatcher.addModelEventListener(Interface.Prop.backup, interfaceDownAlert);
        modelEventDispatcher.addModelEventListener(Interface.Prop.backupOf, interfaceDownAlert);
        //
        addRemoveListener.addListener(Interface.class, interfaceDownAlert);
        addRemoveListener.addListener(Device.class, interfaceDownAlert);
        //
        DeviceResourceAlertHandler drErrorAlertHandler =
            new DeviceResourceAlertHandler(DeviceResource.Prop.errorAlertOpened);
        // DeviceResourceAlertHandler is one class set up per alert-opened property. Each instance
        // also listens to snmpable and addDeviceResources on devices.
        modelEventDispatcher.addModelEventListener(Device.Prop.snmpable, drErrorAlertHandler);
        modelEventDispatcher.addModelEventListener(Device.Prop.addDeviceResources, drErrorAlertHandler);
        modelEventDispatcher.addModelEventListener(DeviceResource.Prop.errorAlertOpened, drErrorAlertHandler);
        //
        addRemoveListener.addListener(DeviceResource.class, drErrorAlertHandler);
        addRemoveListener.addListener(Device.class, drErrorAlertHandler);
        // sensor alert handler
        DeviceResourceAlertHandler sensorAlertHandler =
            new DeviceResourceAlertHandler(DeviceResource.Prop.sensorAlertOpened);
        // The sensor, OSPF and size-change handlers are registered only with the dispatcher, not
        // with addRemoveListener.
        modelEventDispatcher.addModelEventListener(DeviceResource.Prop.sensorAlertOpened, sensorAlertHandler);
        modelEventDispatcher.addModelEventListener(Device.Prop.addDeviceResources, sensorAlertHandler);
        modelEventDispatcher.addModelEventListener(Device.Prop.snmpable, sensorAlertHandler);
        // OSPF alert handler
        DeviceResourceAlertHandler ospfAlertHandler =
            new DeviceResourceAlertHandler(DeviceResource.Prop.ospfLinkAlertOpened);
        modelEventDispatcher.addModelEventListener(DeviceResource.Prop.ospfLinkAlertOpened, ospfAlertHandler);
        modelEventDispatcher.addModelEventListener(Device.Prop.addDeviceResources, ospfAlertHandler);
        modelEventDispatcher.addModelEventListener(Device.Prop.snmpable, ospfAlertHandler);
        // Resource Size alert handler
        DeviceResourceAlertHandler resourceSizeAlertHandler =
            new DeviceResourceAlertHandler(DeviceResource.Prop.sizeChangedAlertOpened);
        modelEventDispatcher.addModelEventListener(DeviceResource.Prop.sizeChangedAlertOpened,
            resourceSizeAlertHandler);
        modelEventDispatcher.addModelEventListener(Device.Prop.addDeviceResources, resourceSizeAlertHandler);
        modelEventDispatcher.addModelEventListener(Device.Prop.snmpable, resourceSizeAlertHandler);
        // Hyperic alert handler
        DeviceResourceAlertHandler drHypericAlertHandler =
            new DeviceResourceAlertHandler(DeviceResource.Prop.hypericAlertOpened);
        modelEventDispatcher.addModelEventListener(Device.Prop.snmpable, drHypericAlertHandler);
        modelEventDispatcher.addModelEventListener(Device.Prop.addDeviceResources, drHypericAlertHandler);
        modelEventDispatcher.addModelEventListener(DeviceResource.Prop.hypericAlertOpened,
            drHypericAlertHandler);
        //
        addRemoveListener.addListener(DeviceResource.class, drHypericAlertHandler);
        addRemoveListener.addListener(Device.class, drHypericAlertHandler);
        // BGP Session alert handler
        DeviceResourceAlertHandler drBgpSessionAlertHandler =
            new DeviceResourceAlertHandler(DeviceResource.Prop.bgpSessionAlertOpened);
        modelEventDispatcher.addModelEventListener(Device.Prop.snmpable, drBgpSessionAlertHandler);
        modelEventDispatcher.addModelEventListener(Device.Prop.addDeviceResources, drBgpSessionAlertHandler);
        modelEventDispatcher.addModelEventListener(DeviceResource.Prop.bgpSessionAlertOpened,
            drBgpSessionAlertHandler);
        //
        addRemoveListener.addListener(DeviceResource.class, drBgpSessionAlertHandler);
        addRemoveListener.addListener(Device.class, drBgpSessionAlertHandler);

        // Nagios alert handler
        DeviceResourceAlertHandler drNagiosAlertHandler =
            new DeviceResourceAlertHandler(DeviceResource.Prop.nagiosAlertOpened);
        modelEventDispatcher.addModelEventListener(Device.Prop.snmpable, drNagiosAlertHandler);
        modelEventDispatcher.addModelEventListener(Device.Prop.addDeviceResources, drNagiosAlertHandler);
        modelEventDispatcher.addModelEventListener(DeviceResource.Prop.nagiosAlertOpened,
            drNagiosAlertHandler);
        //
        addRemoveListener.addListener(DeviceResource.class, drNagiosAlertHandler);
        addRemoveListener.addListener(Device.class, drNagiosAlertHandler);
        //
        IpSlaAlertHandler ipSlaStoppedAlertHandler =
            new IpSlaAlertHandler(IpSla.Prop.stoppedAlertOpened);
        // The stopped and failed IpSla handlers share one class and differ only by their
        // alert-opened property. Both also follow the tunnel property.
        modelEventDispatcher.addModelEventListener(Device.Prop.snmpable, ipSlaStoppedAlertHandler);
        modelEventDispatcher.addModelEventListener(Device.Prop.addIpSlas, ipSlaStoppedAlertHandler);
        modelEventDispatcher.addModelEventListener(IpSla.Prop.stoppedAlertOpened, ipSlaStoppedAlertHandler);
        modelEventDispatcher.addModelEventListener(IpSla.Prop.tunnel, ipSlaStoppedAlertHandler);
        //
        addRemoveListener.addListener(IpSla.class, ipSlaStoppedAlertHandler);
        addRemoveListener.addListener(Device.class, ipSlaStoppedAlertHandler);
        //
        IpSlaAlertHandler ipSlaFailedAlertHandler = new IpSlaAlertHandler(IpSla.Prop.failedAlertOpened);
        modelEventDispatcher.addModelEventListener(Device.Prop.snmpable, ipSlaFailedAlertHandler);
        modelEventDispatcher.addModelEventListener(Device.Prop.addIpSlas, ipSlaFailedAlertHandler);
        modelEventDispatcher.addModelEventListener(IpSla.Prop.failedAlertOpened, ipSlaFailedAlertHandler);
        modelEventDispatcher.addModelEventListener(IpSla.Prop.tunnel, ipSlaFailedAlertHandler);
        //
        addRemoveListener.addListener(IpSla.class, ipSlaFailedAlertHandler);
        addRemoveListener.addListener(Device.class, ipSlaFailedAlertHandler);
        //IpSlaTunnelDown alert
        IpSlaTunnelDownAlertHandler ipSlaTunnelDownAlertHandler = new IpSlaTunnelDownAlertHandler();
        // Tunnel-down alerts use their own handler class but are wired the same way as the two
        // IpSla handlers above.
        modelEventDispatcher.addModelEventListener(Device.Prop.snmpable, ipSlaTunnelDownAlertHandler);
        modelEventDispatcher.addModelEventListener(Device.Prop.addIpSlas, ipSlaTunnelDownAlertHandler);
        modelEventDispatcher.addModelEventListener(IpSla.Prop.tunnelDownAlertOpened, ipSlaTunnelDownAlertHandler);
        modelEventDispatcher.addModelEventListener(IpSla.Prop.tunnel, ipSlaTunnelDownAlertHandler);
        //
        addRemoveListener.addListener(IpSla.class, ipSlaTunnelDownAlertHandler);
        addRemoveListener.addListener(Device.class, ipSlaTunnelDownAlertHandler);
        //
        QOSNotFoundAlertHandler qosAlert = new QOSNotFoundAlertHandler();
        // Follows interface QoS additions, the interface managed flag and QosClass warnings. It is
        // the only handler attached for three entity classes on add/remove.
        modelEventDispatcher.addModelEventListener(Interface.Prop.addQosClasses, qosAlert);
        modelEventDispatcher.addModelEventListener(Interface.Prop.managed, qosAlert);
        modelEventDispatcher.addModelEventListener(QosClass.Prop.warning, qosAlert);
        // 
        addRemoveListener.addListener(QosClass.class, qosAlert);
        addRemoveListener.addListener(Device.class, qosAlert);
        addRemoveListener.addListener(Interface.class, qosAlert);
        // UPS Alerts
        UPSBatteryStatusAlertHandler upsBatteryStatusAlert = new UPSBatteryStatusAlertHandler();
        // Each UPS handler pairs snmpable with its own UPS property and is attached for Device
        // add/remove.
        modelEventDispatcher.addModelEventListener(Device.Prop.snmpable, upsBatteryStatusAlert);
        modelEventDispatcher.addModelEventListener(Device.Prop.upsBatteryStatus, upsBatteryStatusAlert);
        //
        addRemoveListener.addListener(Device.class, upsBatteryStatusAlert);
        //
        UPSEstimatedChargeRemainingAlertHandler upsChargeRemainingAlert =
            new UPSEstimatedChargeRemainingAlertHandler();
        modelEventDispatcher.addModelEventListener(Device.Prop.snmpable, upsChargeRemainingAlert);
        modelEventDispatcher.addModelEventListener(Device.Prop.upsRemainingCharge, upsChargeRemainingAlert);
        //
        addRemoveListener.addListener(Device.class, upsChargeRemainingAlert);
        //
        UPSOnBatteryAlertHandler upsOnBatteryAlert = new UPSOnBatteryAlertHandler();
        modelEventDispatcher.addModelEventListener(Device.Prop.snmpable, upsOnBatteryAlert);
        modelEventDispatcher.addModelEventListener(Device.Prop.upsOnBattery, upsOnBatteryAlert);
        //
        addRemoveListener.addListener(Device.class, upsOnBatteryAlert);
        // syslog event alerts
        modelEventDispatcher.addModelEventListener(Device.Prop.syslogSeverity0,
            new DeviceBooleanPropAlertHandler(Device.Prop.syslogSeverity0, SyslogAgent.SYSLOG_TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.syslogSeverity1,
            new DeviceBooleanPropAlertHandler(Device.Prop.syslogSeverity1, SyslogAgent.SYSLOG_TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.syslogSeverity2,
            new DeviceBooleanPropAlertHandler(Device.Prop.syslogSeverity2, SyslogAgent.SYSLOG_TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.syslogSeverity3,
            new DeviceBooleanPropAlertHandler(Device.Prop.syslogSeverity3, SyslogAgent.SYSLOG_TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.syslogSeverity4,
            new DeviceBooleanPropAlertHandler(Device.Prop.syslogSeverity4, SyslogAgent.SYSLOG_TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.syslogSeverity5,
            new DeviceBooleanPropAlertHandler(Device.Prop.syslogSeverity5, SyslogAgent.SYSLOG_TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.syslogSeverity6,
            new DeviceBooleanPropAlertHandler(Device.Prop.syslogSeverity6, SyslogAgent.SYSLOG_TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.syslogSeverity7,
            new DeviceBooleanPropAlertHandler(Device.Prop.syslogSeverity7, SyslogAgent.SYSLOG_TICKET_CREATOR));
        // The syslog severity handlers above, 0 through 7, pass the syslog agent's ticket creator.
        // These device boolean properties pass the handler class's own TICKET_CREATOR instead.
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadSystemHealth,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadSystemHealth,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadOptServiceStatus,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadOptServiceStatus,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadCpuUtil,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadCpuUtil,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadBypassMode,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadBypassMode,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadAdmissionMemError,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadAdmissionMemError,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadAdmissionConnError,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadAdmissionConnError,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadHaltError,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadHaltError,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadServiceError,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadServiceError,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadLinkError,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadLinkError,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadAsymRouteError,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadAsymRouteError,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadTemperatureWarning,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadTemperatureWarning,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadTemperatureCritical,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadTemperatureCritical,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadDiskError,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadDiskError,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadAdmissionCpuError,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadAdmissionCpuError,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadAdmissionTcpError,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadAdmissionTcpError,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadSystemDiskFullError,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadSystemDiskFullError,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadCertsExpiringError,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadCertsExpiringError,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadLicenseError,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadLicenseError,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadHardwareError,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadHardwareError,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadLanWanLoopError,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadLanWanLoopError,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadOptimizationServiceStatusError,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadOptimizationServiceStatusError,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadLicenseExpiring,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadLicenseExpiring,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        modelEventDispatcher.addModelEventListener(Device.Prop.steelheadLicenseExpired,
            new DeviceBooleanPropAlertHandler(Device.Prop.steelheadLicenseExpired,
                DeviceBooleanPropAlertHandler.TICKET_CREATOR));
        // Performance Alert handler
        PerformanceAlertHandler performanceAlertHandler = new PerformanceAlertHandler();
        // A single performance handler follows the managed, snmpable and tracking-stats flags,
        // plus removal of interfaces, resources and IpSlas from a device.
        modelEventDispatcher.addModelEventListener(Device.Prop.managed, performanceAlertHandler);
        modelEventDispatcher.addModelEventListener(Device.Prop.snmpable, performanceAlertHandler);
        modelEventDispatcher.addModelEventListener(Device.Prop.trackingStats, performanceAlertHandler);
        modelEventDispatcher.addModelEventListener(Device.Prop.removeInterfaces, performanceAlertHandler);
        modelEventDispatcher.addModelEventListener(Device.Prop.removeDeviceResources, performanceAlertHandler);
        modelEventDispatcher.addModelEventListener(Device.Prop.removeIpSlas, performanceAlertHandler);
        modelEventDispatcher.addModelEventListener(Interface.Prop.trackingStats, performanceAlertHandler);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melraro.nms.common.Startable#stop()
     */
    public void stop()
    {
        // stop() on a stopped manager is ignored. running is cleared first, so a repeated call
        // returns early even while shutdown is still under way.
        if (!isRunning())
        {
            log.warn("ServerManager isn't running");
            return;
        }
        setRunning(false);
        //
        log.info("stop()");
        // Agents stop first, while the ticket committer and messaging are still up. Every loaded
        // agent is stopped, whether enabled or not.
        startStopAgents(false);
        EntityListenerProxy.getInstance().removeEntityListener("preRemove", entityCleaner);
        ticketCommitter.stop();
        // The dispatcher is emptied of queued work and of all listeners, including the alert
        // handlers and the messaging listener. start() builds a new dispatcher anyway.
        modelEventDispatcher.clear();
        modelEventDispatcher.removeAllModelEventListeners();
        // The stop notice goes out on the server topic before the messaging manager itself stops;
        // in the reverse order nothing would be left to send it.
        messagingManager.sendMessage("ServerJmsTopic", "stop");
        messagingManager.stop();
    }

    /**
     * @return the messagingManager
     */
    public MessagingManager getMessagingManager()
    {
        // Null until start() reaches the step that creates it, and it stays null if start() failed
        // earlier. The same holds for the service, pool and component getters below.
        return messagingManager;
    }

    /**
     * @return the modelEventDispatcher
     */
    public ModelEventDispatcher getModelEventDispatcher()
    {
        return modelEventDispatcher;
    }

    /**
     * @return the serverConfig
     */
    public ServerConfig getServerConfig()
    {
        // Set by loadActiveServerConfig; null when no active configuration was returned.
        return serverConfig;
    }

    /**
     * @return the entityService
     */
    public EntityServiceLocal getEntityService()
    {
        return entityService;
    }

    public StatsServiceLocal getStatsService()
    {
        return statsService;
    }

    public HypericServiceLocal getHypericService()
    {
        return hypericService;
    }

    public DataSource getDatabasePool()
    {
        return databasePool;
    }

    /**
     * @return the ticketCommitter
     */
    public TicketCommitter getTicketCommitter()
    {
        return ticketCommitter;
    }

    /**
     * @return the projectWebServiceManager
     */
    public ProjectWebServiceManager getProjectWebServiceManager()
    {
        return projectWebServiceManager;
    }

    public DeviceCache getDeviceCache()
    {
        return deviceCache;
    }

    public Properties getProperties()
    {
        // Loaded once in the constructor; empty if the properties file could not be read.
        return properties;
    }

    /**
     * When starting, only agents whose configuration entity is enabled are started; when stopping,
     * every loaded agent is stopped. An exception from one agent is logged and the loop moves on
     * to the next.
     */
    private void startStopAgents(boolean start)
    {
        for (Map.Entry<ServerAgent, Agent> entry : agents.entrySet())
        {
            Agent agent = entry.getValue();
            log.info("starting/stopping {} the agent {}", start, agent);
            try
            {
                if (start)
                {
                    if (entry.getKey().isEnabled())
                    {
                        agent.start();
                    }
                }
                else
                {
                    agent.stop();
                }
            }
            catch (Exception e)
            {
                log.error("exception while starting/stopping the agent " + agent, e);
            }
        }
    }

    /**
     * Validates the license again and compares its device and interface limits with the current
     * counts from the database. Any count above its limit throws.
     */
    private void checkLicenseParameters()
    {
        final Map<String, Object> license = LicenseValidator.validate();
        checkCount(license, Licenses.LICENSE_DEVICE_COUNT, Licenses.DEVICE_COUNT_QUERY);
        checkInterfaceCount(license);
    }

    private void checkInterfaceCount(Map<String, Object> license)
    {
        // With a null argument, the license is validated here.
        if (license == null)
        {
            license = LicenseValidator.validate();
        }
        checkCount(license, Licenses.LICENSE_INTERFACE_COUNT, Licenses.INTERFACE_COUNT_QUERY);
    }

    private void checkCount(Map<String, Object> license, String property, String query)
    {
        // A missing or negative limit disables the check. Example: with a limit of 100 and a query
        // count of 120, 120 > 100, so IllegalStateException is thrown; a count of exactly 100
        // passes. When this is thrown during start(), startup stops before any agent is loaded.
        final Integer maxCount = (Integer) license.get(property);
        if (maxCount != null && maxCount >= 0)
        {
            // The native query is expected to return at least one numeric row; only the first
            // element is read.
            final List<Number> result = entityService.executeNativeQuery(query, null, null);
            final int count = result.get(0).intValue();
            if (count > maxCount)
            {
                // The message is the property name followed by a stored format text, which is then
                // filled with the count and the limit.
                throw new IllegalStateException(String.format(property
                    + new ObfuscatedString(
                        new long[] { -3228576360589424558L, -6198799674064573208L, -2910266984002135070L })
                        .toString(), +count, maxCount));
            }
        }
    }

    // if there is no user in the db, it will set one to work with the server
    // application. (root/root)
    @SuppressWarnings("unchecked")
    private void checkForUsers()
    {
        // Everything below runs only when no user exists, which is treated as first startup.
        // Roles, the root user, extra database indexes and the first set of statistics tables are
        // then created together.
        List<UserProfile> users = entityService.getEntities("UserProfile.findAll", null, Boolean.TRUE,
            Boolean.FALSE);
        log.debug("users {}", users);
        if (users.isEmpty())
        {
            Role adminRole = null;
            final List<Role> roles = entityService.getEntities("Role.findAll", null, true, false);
            for (Role role : roles)
            {
                // Roles are matched by exact name. If administrator is missing, all four default
                // roles are created.
                if (role.getName().equals("administrator"))
                {
                    log.debug("Role found {}", role);
                    adminRole = role;
                    break;
                }
            }

            if (adminRole == null)
            {
                adminRole =
                    entityService.create(getClass().getName(), new Role("administrator"));
                entityService.create(getClass().getName(), new Role("project.administrator"));
                entityService.create(getClass().getName(), new Role("device.administrator"));
                entityService.create(getClass().getName(), new Role("user"));
                log.debug("Role created {}", adminRole);
            }

            UserProfile user = new UserProfile("root");
            // The password is stored as an MD5Crypt hash, not as plain text.
            user.setPassword(MD5Crypt.crypt("root"));
            user.setRealName("root");
            // The new user gets only the administrator role.
            user.addRoles(Collections.singleton(adminRole));
            user = entityService.create(getClass().getName(), user);
            log.debug("userCreated={}, roles={}", user, user.getRoles());
            // some indexes
            entityService.executeNativeUpdate("ALTER TABLE `DEVICE` ADD INDEX `IP_INDEX`(`IP`);", null);
            entityService.executeNativeUpdate(
                "ALTER TABLE `DEVICEINFORMATION` ADD INDEX `DEVICEID_TYPE`(`DEVICE_ID`, `TYPE`);", null);
            entityService.executeNativeUpdate("ALTER TABLE `DEVICEINFORMATION` ADD INDEX `DATE`(`DATE`);", null);
            entityService.executeNativeUpdate("ALTER TABLE `ACTIVITYLOG` ADD INDEX `TIME`(`TIME`);", null);

            Context context;
            try
            {
                context = new InitialContext();

                // Looked up through its own context, which is closed right after.
                final StatsServiceLocal statsService =
                    (StatsServiceLocal) context.lookup("java:comp/env/StatsServiceLocal");
                context.close();
                List<Class<?>> statsTypes = new ArrayList<Class<?>>();
                Map<Class<?>, String> statsTables = new HashMap<Class<?>, String>();
                for(Pair<Class<?>, Class<?>> pair: StatsServiceBean.getStatsTypes())
                {
                    statsTypes.add(pair.getObjectA());
                    // Each first class of a pair becomes a table named after its upper-cased
                    // simple name plus _00000; for a class named Abc, the table is ABC_00000. The
                    // same suffix without the underscore is then passed to customizeTables for
                    // those classes.
                    statsTables.put(pair.getObjectA(), pair.getObjectA().getSimpleName().toUpperCase() + "_00000");
                }
                // The stats tables of the first id are created, then customized using the first
                // class of each pair returned by getStatsTypes.
                statsService.createTables(statsTables);
                statsService.customizeTables(statsTypes, "00000");
            }
            catch (NamingException e)
            {
                // A naming failure only prints the stack trace; the user, roles and indexes
                // created above remain.
                e.printStackTrace();
            }
        }
    }

    // the server should have one server configuration
    @SuppressWarnings("unchecked")
    private void checkForServerConfig()
    {
        // look in the database
        final List<ServerConfig> serverConfigurations = entityService.getEntities("ServerConfig.findAll", null,
            Boolean.TRUE, Boolean.FALSE);
        log.info("server configurations {}", serverConfigurations);
        // look for the active config
        ServerConfig serverConfig = null;
        // The first active configuration in query order is used; the others, active or not, are
        // left untouched.
        if (!serverConfigurations.isEmpty())
        {
            for (ServerConfig candidate : serverConfigurations)
            {
                if (candidate.isActive())
                {
                    serverConfig = candidate;
                    break;
                }
            }
        }
        // no active config, create a default one
        if (serverConfig == null)
        {
            // With no active configuration, a new one named default is created active and
            // persisted. The entity returned by create replaces the local instance.
            serverConfig = new ServerConfig("default");
            serverConfig.setActive(true);
            serverConfig = entityService.create(getClass().getName(), serverConfig);
        }
        // properties
        Map<String, Property> properties = serverConfig.getProperties();
        //
        checkProperty(serverConfig, properties, "entitiesPerStatsTable", "3");
        // Defaults are added only for missing keys, so values changed by an operator survive
        // restarts. The map was read before these updates and is not refreshed; this works because
        // each key is checked only once.
        checkProperty(serverConfig, properties, "maxGetSize", "50");
        // LDAP configuration
        checkProperty(serverConfig, properties, "ldap.enabled", "false");
        // LDAP stays disabled by default, and its URLs start out empty.
        checkProperty(serverConfig, properties, "ldap.URL", "");
        checkProperty(serverConfig, properties, "ldap.redundant.URL", "");
        checkProperty(serverConfig, properties, "ldap.searchBase", "cn=Users,dc=corp,dc=example");
        checkProperty(serverConfig, properties, "ldap.hostname", "corp.example");
        //
        List<ServerAgent> serverAgents = serverConfig.getServerAgents();
        // default Conn Agent
        ServerAgent serverAgent = checkServerAgent(serverConfig, serverAgents,
            "com.melraro.nms.server.agent.ConnectionAgent", true);
        // checkServerAgent returns the existing or newly created agent entity, and that entity's
        // own property map is then filled the same way as the configuration's.
        properties = serverAgent.getProperties();
        checkProperty(serverAgent, properties, "maxThreads", "200");
        // default SNMP agent
        serverAgent = checkServerAgent(serverConfig, serverAgents, "com.melraro.nms.server.agent.SnmpAgent", true);
        properties = serverAgent.getProperties();
        checkProperty(serverAgent, properties, "maxThreads", "200");
        checkProperty(serverAgent, properties, "remainingUpsChargeThreshold", "85");
        // default Device agent
        serverAgent =
            checkServerAgent(serverConfig, serverAgents, "com.melraro.nms.server.agent.DeviceConnectionAgent",
                true);
        properties = serverAgent.getProperties();
        checkProperty(serverAgent, properties, "maxThreads", "15");
        // default Server Conn agent
        serverAgent =
            checkServerAgent(serverConfig, serverAgents, "com.melraro.nms.server.agent.ServerConnectionAgent",
                true);
        properties = serverAgent.getProperties();
        checkProperty(serverAgent, properties, "timePeriod", "300000");
        // inventory
        serverAgent = checkServerAgent(serverConfig, serverAgents, "com.melraro.nms.server.agent.InventoryAgent",
            true);
        properties = serverAgent.getProperties();
        checkProperty(serverAgent, properties, "maxThreads", "15");
        // trap listener
        serverAgent = checkServerAgent(serverConfig, serverAgents, "com.melraro.nms.server.agent.TrapAgent", true);
        properties = serverAgent.getProperties();
        checkProperty(serverAgent, properties, "TrapAgent.maxThreads", "2");
        // syslog agent
        serverAgent = checkServerAgent(serverConfig, serverAgents, "com.melraro.nms.server.agent.SyslogAgent", true);
        properties = serverAgent.getProperties();
        checkProperty(serverAgent, properties, "SyslogAgent.maxThreads", "2");
        // Telecontroller agent
        serverAgent =
            checkServerAgent(serverConfig, serverAgents,
                "com.melraro.nms.server.telecontroller.agent.TelecontrollerAgent", false);
        // For a newly created agent, the last argument of checkServerAgent is its enabled flag:
        // the agent created just above and the next three are created disabled. An existing entity
        // keeps whatever flag it already has.
        properties = serverAgent.getProperties();
        checkProperty(serverAgent, properties, "TelecontrollerAgent.port", "1100");
        checkProperty(serverAgent, properties, "Telecontroller.request.waittime", "15");
        checkProperty(serverAgent, properties, "Telecontroller.response.waittime", "25");
        checkProperty(serverAgent, properties, "Telecontroller.command.attempts", "2");
        // NetFlow agent
        serverAgent =
            checkServerAgent(serverConfig, serverAgents, "com.melraro.nms.server.netflow.NetFlowAgent", false);
        properties = serverAgent.getProperties();
        checkProperty(serverAgent, properties, "NetFlowAgent.port", "2055");
        checkProperty(serverAgent, properties, "NetFlowAgent.maxThreads", "2");
        // Hyperic agent
        serverAgent = checkServerAgent(serverConfig, serverAgents, "com.melraro.nms.server.hyperic.HypericAgent", false);
        properties = serverAgent.getProperties();
        checkProperty(serverAgent, properties, "HypericAgent.period", "60");
        // Nagios agent
        serverAgent = checkServerAgent(serverConfig, serverAgents, "com.melraro.nms.server.nagios.NagiosAgent", false);
        // scheduler
        serverAgent = checkServerAgent(serverConfig, serverAgents, SchedulerAgent.class.getName(), true);
        // The scheduler and polling-logger agents are created enabled but get no default
        // properties, and neither does the agent ensured just before them.
        serverAgent = checkServerAgent(serverConfig, serverAgents, "com.melraro.nms.server.agent.PollingLoggerAgent", true);
    }
    
    /**
     * Runs on its own thread so startup does not wait for ticket web-service calls; start() goes
     * on to the ticket committer and agents while this thread works.
     */
    private void closePerformanceAlerts() {
        Runnable runnable = new Runnable() {
            public void run() {
                // One timestamp is used as the end of every alert closed in this pass and as the
                // resolve time sent to the web service.
                final Long end = System.currentTimeMillis();
                @SuppressWarnings("unchecked")
                List<PerformanceAlert> performanceAlerts = entityService.getEntities("PerformanceAlert.findAllOpened", null, true, true);
                Map<Long, WebServiceInterface> webServices = new HashMap<Long, WebServiceInterface>();
                log.info("closing {} performance alerts", performanceAlerts.size());
                
                for (PerformanceAlert performanceAlert : performanceAlerts) {
                    // close the performance alert
                    entityService.lupdate(getClass().getName(), PerformanceAlert.class, performanceAlert.getId(), PerformanceAlert.Prop.end, end);
                    Long deviceId = performanceAlert.getDeviceId();
                    // Web services are cached per device id within this pass, so several alerts on
                    // one device query the project manager only once. A device that cannot be
                    // loaded maps to project id -1.
                    WebServiceInterface webService = webServices.get(deviceId);
                    Device device = (Device) entityService.getEntity(Device.class, deviceId.longValue(), true);
                    if (webService == null) {
                        webService = projectWebServiceManager.getTicketWebService(device != null ? device.getProjectId() : -1L);
                        webServices.put(deviceId, webService);
                    }
                    // first we build the extra
                    Extra[] extra = DeviceSnmpRetriever.getExtra(performanceAlert, -999L, device);
                    // now we invoke the close alert method
                    if (extra != null) {
                        // A resolution is sent only when DeviceSnmpRetriever returns extra data
                        // for the alert; otherwise the alert is only closed in the database.
                        webService.resolveTicket("1", end, performanceAlert.getType().ordinal(), performanceAlert.getSeverity().ordinal(), 0, device.getIp(), deviceId, extra);
                    }
                }
            }
        };

        // The default thread factory makes a non-daemon thread, named here so it can be recognized
        // in thread dumps and logs.
        final Thread thread = Executors.defaultThreadFactory().newThread(runnable);
        thread.setName("PerfomanceAlertWebServiceCaller"); //$NON-NLS-1$
        thread.start();
    }

    /**
     * Public, so the active configuration can be reloaded later. It replaces serverConfig with the
     * first entity returned by the ServerConfig.findActive query, or with null when none comes
     * back. Agents already loaded are not rebuilt by this call.
     */
    @SuppressWarnings("unchecked")
    public void loadActiveServerConfig()
    {
        final List<ServerConfig> serverConfigs = entityService.getEntities("ServerConfig.findActive", null, true,
            true, 1, 0);
        serverConfig = (!serverConfigs.isEmpty() ? serverConfigs.get(0) : null);
    }

    private void loadAgents()
    {
        // Cleared first so that a reload drops agents no longer in the configuration; the agents
        // being dropped are not stopped here.
        agents.clear();
        // With no active configuration the map stays empty, and startStopAgents then does nothing.
        if (serverConfig != null)
        {
            for (final ServerAgent serverAgent : serverConfig.getServerAgents())
            {
                String agentClassName = serverAgent.getClassName();
                try
                {
                    final Agent agent;
                    final Class<?> agentClass = Class.forName(agentClassName);
                    // agents are singletons when they have a getInstance method
                    final Method method = ClassUtil.getMethod(agentClass, GET_INSTANCE_METHOD, new Class[0]);
                    if (method != null)
                    {
                        agent = (Agent) method.invoke(null);
                    }
                    else
                    {
                        log.info("trying a public non-argument constructor for {} class", agentClassName);
                        Constructor<?> constructor = agentClass.getConstructor(new Class[] {});
                        agent = (Agent) constructor.newInstance(new Object[] {});
                    }
                    //
                    agent.setProperties(serverAgent.getProperties());
                    // Dependencies are passed by calling setters by name through ClassUtil rather
                    // than through the Agent interface. All four objects must already exist, which
                    // is why loadAgents is one of the last steps of start().
                    ClassUtil.invokeMethod(agent, "setEntityService", new Object[] { entityService });
                    ClassUtil.invokeMethod(agent, "setTicketCommitter", new Object[] { ticketCommitter });
                    ClassUtil.invokeMethod(agent, "setProjectWebServiceManager", new Object[] { projectWebServiceManager });
                    ClassUtil.invokeMethod(agent, "setMessagingManager", new Object[] { messagingManager });
                    //
                    log.info("agent got: class {} - instance {}", agentClassName, agent);
                    agents.put(serverAgent, agent);
                }
                catch (Exception e)
                {
                    // A missing class, constructor or getInstance, a failed cast or a throwing
                    // setter drops only this agent, and the others still load. Only the class name
                    // is logged.
                    log.error("couldn't get an instance of {} class", agentClassName);
                }
            }
        }
    }

    /**
     * When the name is absent from the given map, adds a single property with its default value to
     * the configuration through lupdate; an existing value is never overwritten. The map is the
     * caller's snapshot and is not re-read.
     */
    private void checkProperty(ServerConfig serverConfig, Map<String, Property> properties, String name,
        String value)
    {
        if (!properties.containsKey(name))
        {
            entityService.lupdate(getClass().getName(), serverConfig, ServerConfig.Prop.addProperties,
                CollectionUtil.uniqueMap(name, new Property(name, value)));
        }
    }

    /**
     * Same rule as the method above, applied to the properties of a ServerAgent instead of the
     * configuration.
     */
    private void checkProperty(ServerAgent serverAgent, Map<String, Property> properties, String name,
        String value)
    {
        if (!properties.containsKey(name))
        {
            entityService.lupdate(getClass().getName(), serverAgent, ServerAgent.Prop.addProperties,
                CollectionUtil.uniqueMap(name, new Property(name, value)));
        }
    }

    /**
     * Looks for the agent entity whose class name equals className exactly. If there is none, it
     * creates and persists one with the given enabled flag and attaches it to the configuration;
     * for an existing entity the flag is ignored.
     */
    private ServerAgent checkServerAgent(ServerConfig serverConfig, List<ServerAgent> serverAgents,
        String className, boolean enabled)
    {
        ServerAgent serverAgent = null;
        for (final ServerAgent existing : serverAgents)
        {
            if (existing.getClassName().equals(className))
            {
                serverAgent = existing;
                break;
            }
        }
        if (serverAgent == null)
        {
            serverAgent = new ServerAgent(className);
            serverAgent.setEnabled(enabled);
            // The persisted entity returned by create is the one linked to the configuration and
            // returned.
            serverAgent = entityService.create(getClass().getName(), serverAgent);
            entityService.lupdate(getClass().getName(), serverConfig, ServerConfig.Prop.addServerAgents,
                CollectionUtil.uniqueList(serverAgent));
        }
        return serverAgent;
    }

    /**
     * Always returns the single instance created at class initialization.
     */
    public static ServerManager getInstance()
    {
        return INSTANCE;
    }

}
