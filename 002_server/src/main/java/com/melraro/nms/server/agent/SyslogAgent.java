/*
 * Receives syslog datagrams over UDP, reads the priority field into severity and facility, and
 * queues each message on a worker pool keyed by the sender's address. Each worker finds the
 * sending device by an alias attribute, then by a host id mapped to an IP, then by the sender's
 * IP. For a device with syslog enabled at that severity, it inserts a row into the device's stats
 * table, creating the table if the insert misses, raises an alert once per severity flag, and
 * publishes the record on a per-device topic. Topics are reference-counted by generateTopic and
 * removeTopic, and String heartbeats refresh their timestamps. start() must precede all of this,
 * and stop() closes the socket, shuts the pool and releases every topic reference.
 */
package com.melraro.nms.server.agent;

import com.melraro.nms.common.DeviceUtil;
import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.QueryExecutor;
import com.melraro.nms.common.SelectableThreadPool;
import com.melraro.nms.common.StringUtil;
import com.melraro.nms.common.TransientConnectionProvider;
import com.melraro.nms.common.bean.ClassUtil;
import com.melraro.nms.common.messaging.MessagingManager;
import com.melraro.nms.common.messaging.SerializedMessageListener;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.AlertConfig;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.ZzSyslog;
import com.melraro.nms.server.DeviceCache;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ProjectWebServiceManager;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.StatsServiceLocal;
import com.melraro.nms.server.TopicGeneratorListener;
import com.melraro.nms.server.TopicGeneratorServiceBean;
import com.melraro.nms.server.alert.AlertManager;
import com.melraro.nms.server.alert.RequestTicketInterface;
import com.melraro.nms.server.eclipselink.Persister;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;
import com.melraro.nms.server.webservice.alertTicket.Extra;
import com.melraro.nms.server.webservice.alertTicket.WebServiceInterface;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for syslog events and saves them to the database. Processes syslog alerts.
 *
 */

public class SyslogAgent extends SerializedMessageListener<Object> implements Agent,
    Runnable, TopicGeneratorListener {

  /**
   * Shared by every worker thread; its extra field carries the current message, so setExtra and
   * processAlert must run inside one block synchronized on this object.
   */
  public static final SyslogTicketCreator SYSLOG_TICKET_CREATOR = new SyslogTicketCreator();
  private static final Logger log = LoggerFactory.getLogger(SyslogAgent.class);
  private static final String OSSIM_FILENAME = "OssimMapping";
  /**
   * Created when the class loads, so the constructor's JNDI lookups run at that moment.
   */
  private static SyslogAgent INSTANCE = new SyslogAgent();
  private EntityServiceLocal entityService;
  private MessagingManager messagingManager;
  private ProjectWebServiceManager projectWebServiceManager;
  private DataSource nmsDatabasePool;
  private DeviceCache deviceCache;
  /**
   * Set true by start() and false by stop(); run() checks it after a socket error to decide
   * whether the agent still has to be stopped.
   */
  private boolean running;
  private SelectableThreadPool threadPool;
  /**
   * Defaults until setProperties overrides them; maxThreads is read in start() and port when run()
   * binds, so new values only matter if set before start().
   */
  private int maxThreads = 2;
  private int port = 514;
  /**
   * Closing it from stop() makes the blocking receive() in run() throw, which ends the receive
   * loop.
   */
  protected DatagramSocket dsocket;
  /** syslog topics */
  private Map<String, AtomicInteger> topicMap;
  /** map for storing last HB checks */
  private Map<String, Long> topicHB;
  private long lastCheckTime;
  /**
   * Five minutes in milliseconds; the minimum gap between two sweeps for topics without
   * heartbeats.
   */
  private long checkInterval = 5 * 60 * 1000;
  /**
   * Maps a host id found in a message to a device IP; it stays empty if the mapping file cannot be
   * read.
   */
  private Properties ossimMapping = new Properties();

  /**
   * A failed lookup is only printed, leaving the service or pool null until processing first uses
   * it.
   */
  public SyslogAgent() {
    try {
      Context ctx = new InitialContext();
      this.entityService = (EntityServiceLocal) ctx.lookup("java:comp/env/EntityServiceLocal");
      this.nmsDatabasePool = (DataSource) ctx.lookup("jdbc/NmsDatabasePool");
      ctx.close();
    } catch (NamingException e) {
      e.printStackTrace();
    }
  }

  public void setMessagingManager(MessagingManager messagingManager) {
    this.messagingManager = messagingManager;
  }

  public static SyslogAgent getInstance() {
    return INSTANCE;
  }

  public void setProjectWebServiceManager(ProjectWebServiceManager projectWebServiceManager) {
    this.projectWebServiceManager = projectWebServiceManager;
  }

  @Override
  public void run() {

    try {
      // receive syslog messages
      dsocket = new DatagramSocket(port);
      // The buffer is reused for every datagram; bytes beyond 2048 in a longer datagram are
      // discarded by the socket.
      byte[] buffer = new byte[2048];
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

      while (true) {
        dsocket.receive(packet); // blocks until a packet is received

        // Decodes with the platform default charset, using only the bytes actually received.
        String message = new String(buffer, 0, packet.getLength());
        log.debug("Pakect received " + message);
        try {
          // The priority sits between the first '<' and first '>': "<34>..." gives pri 34,
          // severity 34 & 7 = 2 and facility 34 >> 3 = 4; a message without the brackets throws,
          // is logged here and skipped.
          int begin = message.indexOf('<');
          int end = message.indexOf('>');
          int pri = Integer.parseInt(message.substring(begin + 1, end));
          int severity = pri & 0x07;
          int facility = pri >> 3;
          this.process(new Syslog(packet.getAddress().getHostAddress(), severity, facility, message));
        } catch (Exception e) {
          log.error("error while processing syslog: " + "message = '" + message + "'", e);
        }

        // receive() shrinks the packet length to the last datagram's size, so without this the
        // next message would be cut to that length.
        packet.setLength(buffer.length); // must reset length field!
      }

    } catch (Exception e) {
      log.error("error while receiving packets", e);
      // A port already in use or a failed receive stops the agent, unless stop() closed the socket.
      if (this.isRunning()) {
        this.stop();
      }
    } finally {
      if (this.dsocket != null) {
        this.dsocket.close();
        this.dsocket = null;
        log.debug("DatagramSocket closed");
      }
    }

  }

  public void process(Syslog syslog) {

    // The hash of the sender address is the pool's selection key; threadPool is only created in
    // start().
    this.threadPool.execute(new SyslogProcessor(syslog), syslog.getAddress().hashCode());

  }

  /**
   * Returns the trimmed text between the attribute and the next limit (or the end of the message if no limit
   * follows), or null if the attribute is absent.
   */
  private String getAttribute(String msg, String attribute, String limit) {

    // Example: in "a ^Managed Object= r1 ^b" the attribute "^Managed Object=" with limit "^"
    // yields "r1"; the limit search starts after the attribute, so a limit inside the attribute
    // text is never matched.
    int destIndex = msg.indexOf(attribute);
    if (destIndex != -1) {
      int limitIndex = msg.indexOf(limit, destIndex + attribute.length());
      String alias = msg.substring(destIndex + attribute.length(), limitIndex != -1 ? limitIndex : msg.length())
          .trim();
      return alias;
    } else {
      return null;
    }
  }

  public void sendSyslog(ZzSyslog syslog) {

    // Publishes only if a listener has generated this device's topic; send failures are silently
    // dropped.
    String topic = this.getTopicName(syslog.getDeviceId());
    if (topicMap.get(topic) == null) {
      return;
    } else {
      try {
        this.messagingManager.sendMessage(topic, syslog);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Method which returns Property Syslog Severity.
   */

  private Device.Prop getDeviceSyslogSeverityProperty(int severity) {

    // Severity comes from pri & 7, so it is always 0 to 7 on the receive path; any other value
    // yields null, which setDeviceSyslogFlag rejects.
    Device.Prop severityProperty;
    switch (severity) {
    case 0:
      severityProperty = Device.Prop.syslogSeverity0;
      break;
    case 1:
      severityProperty = Device.Prop.syslogSeverity1;
      break;
    case 2:
      severityProperty = Device.Prop.syslogSeverity2;
      break;
    case 3:
      severityProperty = Device.Prop.syslogSeverity3;
      break;
    case 4:
      severityProperty = Device.Prop.syslogSeverity4;
      break;
    case 5:
      severityProperty = Device.Prop.syslogSeverity5;
      break;
    case 6:
      severityProperty = Device.Prop.syslogSeverity6;
      break;
    case 7:
      severityProperty = Device.Prop.syslogSeverity7;
      break;
    default:
      severityProperty = null;
    }

    return severityProperty;
  }

  /**
   * Sets the syslog flag for the severity property and opens the alert if it is not already open.
   */

  private void setDeviceSyslogFlag(Device.Prop severityProperty, AlertConfig alertConfig, Device device,
      EntityServiceLocal entityService, String msg) {

    if (severityProperty == null) {
      throw new NullPointerException("SeverityProperty was null");
    }
    // Nothing is opened unless the project configures a severity for this alert type and the
    // device is managed.
    if ((alertConfig != null && alertConfig.getSeverity() != null) && device.isManaged()) {
      // Reads the per-severity flag through its getter by reflection; true means an alert for this
      // severity is already open, so repeated messages do not open another.
      Boolean alertOpened = (Boolean) ClassUtil.invokeMethod(device, severityProperty.getGetter(),

      new Object[0]);
      if (!alertOpened) {
        // Holding the shared ticket creator's lock keeps another worker from replacing the
        // description before this alert's ticket is opened.
        synchronized (SYSLOG_TICKET_CREATOR) {
          SYSLOG_TICKET_CREATOR.setExtra(msg);
          AlertManager.processAlert(device, true, alertConfig.getType(), null, System.currentTimeMillis(),
              0L, SYSLOG_TICKET_CREATOR, msg); /* openAlert */
        }
        // Stores the flag so later messages at this severity skip alert creation.
        entityService.lupdate(SyslogAgent.class.getName(), device, severityProperty, Boolean.valueOf(true));
      }
    }
  }

  @Override
  public void start() {

    if (this.isRunning()) {
      throw new IllegalStateException("SyslogAgent already started");
    }

    try {

      // Registers this agent so topic requests for "newSyslog" reach generateTopic and
      // removeTopic.
      TopicGeneratorServiceBean.addTopicGeneratorListener("newSyslog", this);
      // initialize ossimMapping
      try {
        // Read from the working directory; a missing file is only logged at debug, so host-id
        // lookups then find nothing.
        Reader r = new FileReader(OSSIM_FILENAME);
        try {
          ossimMapping.load(r);
        } finally {
          r.close();
        }
      } catch (IOException e) {
        log.debug("error while loading ossim properties", e);
      }

      // initialize fields
      this.deviceCache = ServerManager.getInstance().getDeviceCache();
      // New maps on each start because stop() nulls them.
      this.topicMap = new ConcurrentHashMap<String, AtomicInteger>();
      this.topicHB = new ConcurrentHashMap<String, Long>();
      this.lastCheckTime = System.currentTimeMillis();
      this.threadPool = new SelectableThreadPool("SyslogProcessor", this.maxThreads);
      // start syslog agent
      this.setRunning(true);
      Thread syslogAgent = Executors.defaultThreadFactory().newThread(this);
      syslogAgent.setName("SyslogAgent");
      // A daemon thread does not keep the JVM alive on shutdown.
      syslogAgent.setDaemon(true);
      syslogAgent.start();

      log.info("SyslogAgent started");
    } catch (Exception ex) {
      log.error("SyslogAgent start error", ex);
      this.stop();
    }
  }

  @Override
  public void stop() {

    if (!this.isRunning()) {
      throw new IllegalStateException("SyslogAgent is not running");
    }

    this.setRunning(false);
    log.info("SyslogAgent stopped");
    this.threadPool.shutdown();
    // Closing the socket makes run() leave its loop; since running is already false, run() does
    // not call stop() a second time.
    if (dsocket != null) {
      dsocket.close();
    }

    TopicGeneratorServiceBean.removeTopicGeneratorListener("newSyslog");
    // Iterates a copy because removeTopic removes entries; calling it once per counted reference
    // drives each counter to zero, unregistering every listener and topic.
    for (Map.Entry<String, AtomicInteger> topicEntry : new HashMap<String, AtomicInteger>(this.topicMap).entrySet()) {
      for (int i = topicEntry.getValue().get(); i > 0; i--) {
        this.removeTopic(topicEntry.getKey());
      }
    }
    this.ossimMapping.clear();
    this.topicMap.clear();
    this.topicHB.clear();
    // With the maps null, generateTopic and removeTopic return early until the next start().
    this.topicMap = null;
    this.topicHB = null;
  }

  @Override
  public void setProperties(Map<String, Property> properties) {

    this.maxThreads = Property.toInt(properties.get("SyslogAgent.maxThreads"), this.maxThreads);
    this.port = Property.toInt(properties.get("SyslogAgent.port"), this.port);
  }

  @Override
  public boolean isRunning() {

    return running;
  }

  public void setRunning(boolean running) {

    this.running = running;
  }

  /**
   * Holds one received message; time is stamped at construction on the receive thread, so it is
   * the receipt time, not the processing time.
   */
  public static class Syslog {

    String address;
    private int severity;
    private int facility;
    long time;// Time the syslog was received
    String message;

    public Syslog(String address, int severity, int facility, String msg) {

      this.address = address;
      this.severity = severity;
      this.facility = facility;
      this.message = msg;
      this.time = System.currentTimeMillis();
    }

    public String getAddress() {

      return address;
    }

    public int getSeverity() {

      return severity;
    }

    public int getFacility() {

      return facility;
    }

    public long getTime() {

      return time;
    }

    public String getMessage() {

      return message;
    }

    @Override
    public String toString() {

      return "severity = '" + severity + "', facility = '" + facility + "', " + "address = '" + this.address + "', "
          + "time = '" + this.time + "', " + "message = '" + this.message + "'";
    }
  }

  private void removeUnusedTopics(long time) {

    // Releases one reference of each topic whose last heartbeat is older than time; the concurrent
    // map allows removeTopic to remove entries during this iteration.
    for (Map.Entry<String, Long> entry : this.topicHB.entrySet()) {
      if (entry.getValue() < time) {
        this.removeTopic(entry.getKey());
      }
    }
  }

  private String getTopicName(long deviceId) {

    if (deviceId <= 0) {
      return null;
    }
    // Example: device 42 gets topic "newSyslog.42".
    return "newSyslog." + deviceId;
  }

  @Override
  public String generateTopic(long deviceId) {

    // If the Syslog agent is not initialized return here
    if (topicMap == null || deviceId <= 0) {
      return null;
    }
    String topic = this.getTopicName(deviceId);
    AtomicInteger counter = this.topicMap.get(topic);
    if (counter == null) {
      // not found, create and retest
      synchronized (this) {
        counter = this.topicMap.get(topic);
        if (counter == null) {
          // It's a new topic, we add it to the map
          this.topicMap.put(topic, new AtomicInteger(1));
          this.topicHB.put(topic, System.currentTimeMillis());
          this.messagingManager.addMessageListener(topic, this);
        }
      }
    } else {
      // An existing topic gains one more reference, which removeTopic must later release.
      counter.incrementAndGet();
    }
    return topic;

  }

  @Override
  public void removeTopic(String topic) {

    /* if syslog agent is not started return immediately */
    if (this.topicMap == null) {
      return;
    }
    AtomicInteger counter = this.topicMap.get(topic);

    // An unknown topic is ignored; the last released reference removes both map entries and
    // unregisters the topic from messaging.
    if (counter != null && counter.decrementAndGet() <= 0) {
      // remove map entries
      this.topicMap.remove(topic);
      this.topicHB.remove(topic);
      // remove topic from messaging manager
      this.messagingManager.removeMessageListener(topic, this);
      this.messagingManager.removeTopic(topic);
    }

  }

  @Override
  protected void processMessage(Object message) {

    // String messages are heartbeats naming a topic and refresh its timestamp; any other payload
    // is ignored.
    if (message instanceof String) {
      // It was an HB
      this.topicHB.put((String) message, System.currentTimeMillis());
    }

  }

  private class SyslogProcessor implements Runnable {

    private Syslog syslog;

    private SyslogProcessor(Syslog syslog) {

      this.syslog = syslog;
    }

    @Override
    public void run() {

      try {
        String address = this.syslog.getAddress();
        String message = this.syslog.getMessage();

        log.debug("syslog received: address = '{}', message = '{}'", address, message);

        Device device = null;

        // Device lookup order: the alias attribute first, then the host id mapped through
        // ossimMapping, then the sender's IP.
        String alias = getAttribute(message, "^Managed Object=", "^");
        if (StringUtil.isNotBlank(alias)) {
          log.debug("searching for alias '{}'", alias);
          device = deviceCache.byAlias(alias);
        }
        if (device == null) {
          String hostId = getAttribute(message, " sd:hostId ", " sd:");
          if (StringUtil.isNotBlank(hostId)) {
            String ip = ossimMapping.getProperty(hostId);
            log.debug("Search IP {}", ip);
            if (StringUtil.isNotBlank(ip)) {
              device = deviceCache.byIp(ip);
            }
          }
        }
        if (device == null) {
          device = deviceCache.byIp(address);
        }
        // Only devices enabled for this severity have the message stored, alerted and published;
        // others just reach the topic sweep below.
        if (device != null && device.isSyslogEnabled(this.syslog.getSeverity())) {

          Device.Prop severityProperty = getDeviceSyslogSeverityProperty(this.syslog.getSeverity());
          // The config for the severity's alert type may be null, in which case
          // setDeviceSyslogFlag opens no alert.
          AlertConfig alertConfig = (AlertConfig) projectWebServiceManager.getProject(device.getProjectId())
              .getAlertConfig().get(severityProperty.getAlertType());

          Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(10));
          properties.put(ZzSyslog.Prop.deviceId.getColumnName(), device.getId());
          properties.put(ZzSyslog.Prop.ip.getColumnName(), address);
          properties.put(ZzSyslog.Prop.time.getColumnName(), this.syslog.getTime());
          properties.put(ZzSyslog.Prop.severity.getColumnName(), this.syslog.getSeverity());
          properties.put(ZzSyslog.Prop.facility.getColumnName(), this.syslog.getFacility());
          properties.put(ZzSyslog.Prop.syslog.getColumnName(), message);

          // One persister per message, disposed in the finally block whether or not the insert
          // succeeds.
          Persister trapPersister = new Persister(new QueryExecutor(new TransientConnectionProvider(
              nmsDatabasePool)));

          try {
            String statsTableId = DeviceUtil.formatStatsTableId(device.getStatsTableId());
            // The table name is "ZZSYSLOG" followed by the device's formatted stats table id.
            String tableName = ZzSyslog.class.getSimpleName().toUpperCase() + statsTableId;
            List<SqlInsertableRowDescriptor> missedDescriptors = trapPersister.persist(Collections
                .singletonList(new SqlInsertableRowDescriptor(tableName, properties)));
            // Rows the persister reports as missed get their table created and customized for the
            // device, then one retry of the insert.
            if (missedDescriptors != null) {
              StatsServiceLocal statsService = ServerManager.getInstance().getStatsService();
              statsService.createTables(Collections.singletonMap(ZzSyslog.class, tableName));
              statsService.customizeTables(Collections.singleton(ZzSyslog.class), device.getStatsTableId());
              trapPersister.persist(missedDescriptors);
            }
          } catch (Exception e) {
            // A save failure is only logged; the alert and publish steps below still run.
            log.warn("Error on save Syslog {}", e);
          } finally {
            trapPersister.dispose();
          }

          setDeviceSyslogFlag(severityProperty, alertConfig, device, entityService, message); // open Alert
          sendSyslog(new ZzSyslog(device.getId(), address, this.syslog.getTime(), this.syslog.getSeverity(), this.syslog
              .getFacility(), message));
        }

        // The topic sweep runs only while messages are processed: if the last check was at T and a
        // message arrives at T plus six minutes, topics with no heartbeat since T lose a reference
        // and the check time moves to the message time.
        if (this.syslog.getTime() - lastCheckTime > checkInterval) {
          removeUnusedTopics(lastCheckTime);
          lastCheckTime = this.syslog.getTime();
        }
      } catch (IllegalArgumentException e) {
        // IllegalArgumentException is logged only at debug level; any other failure is logged as
        // an error.
        log.debug(e.getMessage(), e);
      } catch (Exception e) {
        log.error("error while processing syslog: " + "event = '" + this.syslog + "'", e);
      }
    }
  }

  private static class SyslogTicketCreator implements RequestTicketInterface {

    private Extra[] extra;

    public void setExtra(String msg) {
      // Replaces the description for the next ticket opened or closed through this shared creator.
      this.extra = new Extra[] { new Extra("DESCRIPTION", msg) };
    }

    @Override
    public int openTicket(Alert alert, WebServiceInterface ticketWebService, Device device, long time) {
      // Sends the alert type and severity ordinals, the device's IP and id, and the description
      // from the last setExtra call.
      return ticketWebService.createTicket("0", time, alert.getType().ordinal(), alert.getSeverity()
          .ordinal(), device.getIp(), device.getId(), extra);
    }

    @Override
    public boolean closeTicket(Alert alert, Device device, long end, WebServiceInterface ticketWebService) {
      // Resolution also sends the most recent description, not necessarily the one the ticket was
      // opened with; a failure is logged and reported as false.
      try {
        ticketWebService.resolveTicket("0", end, alert.getType().ordinal(),
            alert.getSeverity().ordinal(), alert.getTicketId(), device.getIp(), device.getId(), extra);
        return true;
      } catch (Exception e) {
        log.error("Error trying to close Ticket ", e);
        return false;
      }
    }

  }
}
