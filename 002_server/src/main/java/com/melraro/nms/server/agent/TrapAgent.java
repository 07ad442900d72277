/*
 * Receives SNMP traps on a UDP or TCP listener and, for each trap from a cached device with traps
 * enabled, runs type-specific handling (BGP, syslog-style, link up/down, OSPF neighbour state). It
 * then runs the device driver's trap processor, stores one row in the device's trap table and
 * publishes the trap on a per-device topic if a client asked for one. start() registers the topic
 * listener, builds the dispatcher, transport and Snmp object in init(), and adds this object as
 * command responder; stop() undoes these steps. Topics are reference-counted in topicMap, and
 * topicHB keeps each topic's last heartbeat time. processMessage refreshes heartbeats, and
 * processPdu periodically drops topics whose heartbeat is stale.
 */
package com.melraro.nms.server.agent;

import com.melraro.nms.common.DeviceUtil;
import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.QueryExecutor;
import com.melraro.nms.common.StringUtil;
import com.melraro.nms.common.TransientConnectionProvider;
import com.melraro.nms.common.messaging.MessagingManager;
import com.melraro.nms.common.messaging.SerializedMessageListener;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.ZzTrap;
import com.melraro.nms.server.DeviceCache;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ProjectWebServiceManager;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.StatsServiceLocal;
import com.melraro.nms.server.TopicGeneratorListener;
import com.melraro.nms.server.TopicGeneratorServiceBean;
import com.melraro.nms.server.agent.trap.BGPTrapProssesing;
import com.melraro.nms.server.agent.trap.DeviceTrapProcessing;
import com.melraro.nms.server.agent.trap.ThreadPooledMessageDispatcher;
import com.melraro.nms.server.agent.trap.TrapProcessor;
import com.melraro.nms.server.drivers.snmp.DriverManager;
import com.melraro.nms.server.drivers.snmp.StandardOid;
import com.melraro.nms.server.eclipselink.Persister;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Acts as the SNMP command responder (processPdu), as a messaging listener for heartbeat messages
 * (processMessage) and as the topic generator for "newTrap" topics.
 */
public class TrapAgent extends SerializedMessageListener<Object> implements Agent, CommandResponder, TopicGeneratorListener {

   private final static Logger log = LoggerFactory.getLogger(TrapAgent.class);

   private EntityServiceLocal entityService;

   private ProjectWebServiceManager projectWebServiceManager;

   private DataSource nmsDatabasePool;

   /**
    * Created in init() with maxThreads worker threads and shut down in stop(); incoming PDUs reach
    * processPdu through it.
    */
   private ThreadPooledMessageDispatcher dispatcher;
   
   /**
    * Default of 2 threads, replaced by the TrapAgent.maxThreads property.
    */
   private int maxThreads = 2;

   private DeviceCache deviceCache;

   /**
    * Null until init() builds it and again after stop().
    */
   private Snmp snmp = null;

   private Address listenAddress;

   /**
    * May be null, in which case init() falls back to the system property.
    */
   private Property listenAddressProperty;
   
   private boolean running;

   /**
    * Created when the class loads, so its JNDI lookups run then; main() builds a separate
    * instance.
    */
   private static TrapAgent INSTANCE = new TrapAgent();

   /**
    * Matched as a prefix of a v1 trap's enterprise OID to route the trap to syslog handling.
    */
   private static OID SYSLOG = new OID(new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 41, 2 });
   /**
    * Matched as a prefix against v2 trap bindings; the bound value becomes the stored enterprise
    * string.
    */
   private static OID TRAP_OID = new OID(new int[] { 1, 3, 6, 1, 6, 3, 1, 1, 4, 1 });

   private static OID HISTTIMESTAMP  = new OID(new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 41, 1, 2, 3, 1, 6 });
   /**
    * These column OIDs are compared with startsWith, so any row index after them is ignored.
    */
   private static OID SYSLOG_INDEX  = new OID(new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 41, 1, 2, 3, 1, 1 });
   private static OID SYSLOG_FACILITY = new OID(new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 41, 1, 2, 3, 1, 2 });
   private static OID SYSLOG_SEVERITY  = new OID(new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 41, 1, 2, 3, 1, 3 });
   private static OID SYSLOG_NAME  = new OID(new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 41, 1, 2, 3, 1, 4 });
   private static OID SYSLOG_MSG_TEXT  = new OID(new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 41, 1, 2, 3, 1, 5 });

   private BGPTrapProssesing bgpTrapProcessing;
   private DeviceTrapProcessing deviceTrapProcessing;

   private MessagingManager messagingManager;
   /**
    * Listener count per topic name; null whenever the agent is not running, which generateTopic
    * and removeTopic check.
    */
   private Map<String, AtomicInteger> topicMap;
   /**
    * Last heartbeat time in milliseconds per topic, set on topic creation and by processMessage.
    */
   private Map<String, Long> topicHB;
   /**
    * Time of the previous unused-topic sweep; a sweep removes topics with no heartbeat since this
    * time.
    */
   private long lastCheckTime;
   /**
    * 5 * 60 * 1000 = 300000 ms between sweeps.
    */
   private long checkInterval = 5 * 60 * 1000;
   
   /**
    * Looks up the entity service and the database pool through JNDI; if a lookup fails the stack
    * trace is printed and the remaining fields stay null.
    */
   public TrapAgent() {
      try {
         Context context = new InitialContext();
         entityService = (EntityServiceLocal) context.lookup("java:comp/env/EntityServiceLocal");

         nmsDatabasePool = (DataSource) context.lookup("jdbc/NmsDatabasePool");

         context.close();
      } catch (NamingException e) {
         e.printStackTrace();
      }
   }

   public static TrapAgent getInstance() {
      return INSTANCE;
   }

   public void setMessagingManager(MessagingManager messagingManager) {
      this.messagingManager = messagingManager;
   }

   public void setProjectWebServiceManager(ProjectWebServiceManager projectWebServiceManager) {
      this.projectWebServiceManager = projectWebServiceManager;
   }
   
   private void init() throws UnknownHostException, IOException {
      lastCheckTime = System.currentTimeMillis();
      dispatcher = new ThreadPooledMessageDispatcher("TrapAgent", maxThreads);

      // The listen address comes from the TrapAgent.listenAddress agent property, else from the
      // snmp4j.listenAddress system property, and defaults to UDP port 162 on all interfaces. Any
      // address that is not UDP is cast to TcpAddress.
      listenAddress = GenericAddress.parse(Property.toString(listenAddressProperty,
            System.getProperty("snmp4j.listenAddress", "udp:0.0.0.0/162")));
      TransportMapping transport;
      if (listenAddress instanceof UdpAddress) {
         transport = new DefaultUdpTransportMapping((UdpAddress) listenAddress);
      } else {
         transport = new DefaultTcpTransportMapping((TcpAddress) listenAddress);
      }

      // The v1 and v2c models are registered before the Snmp object is built on this dispatcher
      // and transport; v3 is added afterwards.
      dispatcher.addMessageProcessingModel(new MPv1());
      dispatcher.addMessageProcessingModel(new MPv2c());

      snmp = new Snmp(dispatcher, transport);

      dispatcher.addMessageProcessingModel(new MPv3());

      // The USM gets a locally generated engine ID and an engine boots value of 0, and is
      // registered in the process-wide SecurityModels instance.
      USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);

      SecurityModels.getInstance().addSecurityModel(usm);
      // Listening starts here, but processPdu only runs once start() has added the command
      // responder.
      snmp.listen();
   }

   @Override
   public void start() {
      if (isRunning()) {
         throw new IllegalStateException("TrapAgent already started");
      }

      try {
         setRunning(true);

         // Registered before init(), so a failed init() is undone by stop() removing this
         // listener.
         TopicGeneratorServiceBean.addTopicGeneratorListener("newTrap", this);
         
         deviceCache = ServerManager.getInstance().getDeviceCache();
         init();
         // The topic maps are built only after init() succeeds; until then generateTopic returns
         // null.
         topicMap = new ConcurrentHashMap<>();
         topicHB = new ConcurrentHashMap<>();
         bgpTrapProcessing = new BGPTrapProssesing(entityService);
         deviceTrapProcessing = new DeviceTrapProcessing(entityService);

         // Added last, so no PDU is handled before the device cache and both trap processors are
         // set.
         snmp.addCommandResponder(this);
         log.info("TrapAgent Started");

      } catch (Exception ex) {
         log.error("TrapAgent Start Error", ex);
         // A failed start is rolled back through stop(), which needs running already set to true;
         // otherwise stop() would throw. If init() fails, topicMap is still null here and stop()
         // skips the topics.
         stop();
      }
   }

   @Override
   public void stop() {
      if (!isRunning()) {
         throw new IllegalStateException("TrapAgent is not Running");
      }

      try {
         if (snmp != null) {
            snmp.close();
         }
      } catch (IOException ex) {
         log.error("Error on closing SNMP object", ex);
      }

      // The dispatcher, Snmp object and processors are released before running is cleared and
      // topics are torn down.
      dispatcher.shutdown();
      snmp = null;
      bgpTrapProcessing = null;
      deviceTrapProcessing = null;
      setRunning(false);
      
      TopicGeneratorServiceBean.removeTopicGeneratorListener("newTrap");
      if (topicMap != null) {
         // Iterates a copy because removeTopic changes topicMap. Calling removeTopic once per
         // counted listener drives the counter to zero: with a count of 3, the third call removes
         // the listener and the topic.
         for (Map.Entry<String, AtomicInteger> topicEntry : new HashMap<>(topicMap).entrySet()) {
            //topicEntry: topic name + topic's listener count 
            int count = topicEntry.getValue().get();
            while (count > 0) {
               //removing all listeners
               removeTopic(topicEntry.getKey());
               count --;
            }
         }
               
         topicMap.clear();
         topicHB.clear();
         topicMap = null;
         topicHB = null;
      }
   }

   @Override
   public void setProperties(Map<String, Property> properties) {
      // The thread count and listen address are read only in init(), so they must be set before
      // start() to have any effect.
      this.maxThreads = Property.toInt(properties.get("TrapAgent.maxThreads"), this.maxThreads);
      this.listenAddressProperty = properties.get("TrapAgent.listenAddress");
   }

   /**
    * Starts an instance without setProperties or a messaging manager, so it uses the default
    * thread count and listen address.
    */
   public static void main(String[] args) {
      TrapAgent multithreadedtrapreceiver = new TrapAgent();
      multithreadedtrapreceiver.start();
   }

   /**
    * Called for each received PDU. It resolves the device by address, fills the trap fields
    * according to PDU type and runs the matching handler. Unless the trap went to syslog handling,
    * it then stores it and publishes it. Any exception is logged, and the topic sweep check runs
    * afterwards in every case.
    */
   public void processPdu(CommandResponderEvent event) {
      // Arrival time, stored in the time column and used to decide when to sweep topics.
      long time = System.currentTimeMillis();
      
      try {
         Device device = null;
         
         String ip = null;
         String enterprise = null;
         // Generic and specific trap numbers stay 0 for v2 traps, which have no such fields.
         int genericTrap = 0;
         int specificTrap = 0;
         long timestamp = 0;

         // Set for syslog-type v1 traps; it stops the trap from being stored or published.
         boolean syslog = false;

         log.debug("received trap: event = '{}'", event);

         PDU pdu = event.getPDU();

         switch (pdu.getType()) {
            case PDU.V1TRAP: {
               PDUv1 pduv1 = (PDUv1) pdu;
               OID enterpriseOid = pduv1.getEnterprise();

               // A v1 device is found by the agent address carried inside the PDU, not by the
               // UDP/TCP peer address.
               device = deviceCache.byIp(pduv1.getAgentAddress().getInetAddress().getHostAddress());

               if (device != null && device.isTrapsEnabled()) {
                  ip = pduv1.getAgentAddress().getInetAddress().getHostAddress();
                  enterprise = pduv1.getEnterprise().toString();
                  genericTrap = pduv1.getGenericTrap();
                  specificTrap = pduv1.getSpecificTrap();
                  // The v1 timestamp counts hundredths of a second, so 12345 becomes 123450 ms.
                  timestamp = pduv1.getTimestamp() * 10L;

                  // Unmanaged devices skip type-specific handling, but their traps are still
                  // stored below.
                  if (device.isManaged()) {
                     switch (pduv1.getGenericTrap()) {
                        case PDUv1.ENTERPRISE_SPECIFIC: {
                           if (StandardOid.BGP_TRAPS.equals(enterpriseOid)) {
                              bgpTrapProcessing.process(event, device);
                           } else if (enterpriseOid.startsWith(SYSLOG)) {
                              // Set even when the syslog agent is not running or the severity is
                              // filtered out, so such traps are never stored.
                              syslog = true;

                              Vector<? extends VariableBinding> variableBindings = pduv1.getVariableBindings();
                              if (variableBindings != null && SyslogAgent.getInstance().isRunning()) {
                                 int index = 0;
                                 int severity = 0;
                                 String facility = null;
                                 String msgName = null;
                                 String msgText = null;
                                 for (VariableBinding vB : variableBindings) {
                                    if (vB.getOid().startsWith(SYSLOG_INDEX)) {
                                       index = vB.getVariable().toInt();
                                    }else if (vB.getOid().startsWith(SYSLOG_SEVERITY)) {
                                       // The bound severity is lowered by one: a value of 4
                                       // becomes 3.
                                       severity = vB.getVariable().toInt() - 1;
                                    } else if (vB.getOid().startsWith(SYSLOG_FACILITY)) {
                                       facility = vB.getVariable().toString();
                                    } else if (vB.getOid().startsWith(SYSLOG_NAME)) {
                                       msgName = vB.getVariable().toString();
                                    } else if (vB.getOid().startsWith(SYSLOG_MSG_TEXT)) {
                                       msgText = vB.getVariable().toString();
                                    }                                    
                                 }

                                 // Only severities the device enables are forwarded to the syslog
                                 // agent.
                                 if (device.isSyslogEnabled(severity)) {
                                    // Builds text such as "<Trap>12: %SYS-5-CONFIG: text" from
                                    // index 12, facility SYS, severity 5, name CONFIG and the
                                    // message text; fields that are absent print as null.
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("<Trap>");
                                    builder.append(index);
                                    builder.append(": ");
                                    builder.append("%");
                                    builder.append(facility);
                                    builder.append("-");
                                    builder.append(severity);
                                    builder.append("-");
                                    builder.append(msgName);
                                    builder.append(": ");
                                    builder.append(msgText);
                                    SyslogAgent.getInstance().process(new SyslogAgent.Syslog(pduv1.getAgentAddress().getInetAddress().getHostAddress(), severity, 0, builder.toString()));
                                 }
                              }
                           }
                           break;
                        }

                        case PDUv1.LINKDOWN: {
                           deviceTrapProcessing.processLinkDown(device, pduv1);
                           break;
                        }

                        case PDUv1.LINKUP: {
                           deviceTrapProcessing.processLinkUp(device, pduv1);
                           break;
                        }

                        default:
                           break;
                     }
                  }
               }
               break;
            }

            case PDU.TRAP: {
               String address = event.getPeerAddress().toString();
               int index = 0;
               if ((index = address.indexOf('/')) != -1) {
                  address = address.substring(0, index);
               }

               device = deviceCache.byIp(address);
               if (device != null && device.isTrapsEnabled()) {
                  ip = address;
                  // Takes the first binding whose OID starts with TRAP_OID.
                  Variable trapOID = getVariable((Vector<VariableBinding>) pdu.getVariableBindings(), TRAP_OID);
                  // The instanceof test also rejects null, so enterprise stays null when the
                  // binding is missing or is not an OID.
                  if (trapOID != null && trapOID instanceof OID) {
                     enterprise = trapOID.toString();
                  }
                  Variable variable = getVariable((Vector<VariableBinding>) pdu.getVariableBindings(), StandardOid.SYS_UP_TIME);
                  // Uptime is read from the first binding under SYS_UP_TIME and converted to
                  // milliseconds.
                  if (variable != null && variable instanceof TimeTicks) {
                     timestamp = ((TimeTicks)variable).toMilliseconds();
                  }                  
                  // Called on the constant, so a null trapOID simply does not match.
                  if (StandardOid.ospfNbrStateChange.equals(trapOID)) {
                     log.debug("Trap received for ospfNbrStateChange from {} - {} ", device.getIp(), pdu.getVariableBindings()); 
                     processOspfNbrStateChange(device, pdu);
                  }
               }
               break;
            }

            default: {
               log.error("unknown trap: type = '{}', event = '{}'", pdu.getType(), event);
               break;
            }
         }

         // Storage and publishing run for any trap from a trap-enabled device that was not handled
         // as syslog, whether or not the device is managed.
         if (!syslog && device != null && device.isTrapsEnabled()) {
            int requestID = pdu.getRequestID().toInt();
            // The stored payload is the text of the bindings list, encoded with the platform
            // default charset.
            byte[] data = pdu.getVariableBindings().toString().getBytes();
            byte[] securityName = event.getSecurityName();
            int securityModel = event.getSecurityModel();
            int securityLevel = event.getSecurityLevel();
           
            Map<String, Object> properties = new HashMap<>(MapUtil.getSize(17));
            properties.put(ZzTrap.Prop.deviceId.getColumnName(), device.getId());
            properties.put(ZzTrap.Prop.time.getColumnName(), time);
            properties.put(ZzTrap.Prop.securityName.getColumnName(), securityName);
            properties.put(ZzTrap.Prop.securityModel.getColumnName(), securityModel);
            properties.put(ZzTrap.Prop.securityLevel.getColumnName(), securityLevel);
            properties.put(ZzTrap.Prop.requestID.getColumnName(), requestID);
            properties.put(ZzTrap.Prop.trap.getColumnName(), data);
            properties.put(ZzTrap.Prop.genericTrap.getColumnName(), genericTrap);
            properties.put(ZzTrap.Prop.specificTrap.getColumnName(), specificTrap);
            properties.put(ZzTrap.Prop.timestamp.getColumnName(), timestamp);
            properties.put(ZzTrap.Prop.ip.getColumnName(), ip);
            // The enterprise column is left out when no value was found.
            if (enterprise != null) {
               properties.put(ZzTrap.Prop.enterprise.getColumnName(), enterprise);
            }

            // The driver processor runs only for devices with a sysObjectID; its exceptions are
            // logged and storage still goes ahead.
            if (StringUtil.isNotBlank(device.getSysObjectID())) {
               TrapProcessor trapProcessor = DriverManager.getInstance().getTrapProcessor(device);
               if (trapProcessor != null) {
                  try {
                     trapProcessor.process(device, pdu);
                  } catch (Exception ex) {
                     log.error("error while processing trap for device: ip = '" + device.getIp() + "', event = '" + event + "'", ex);
                  }
               }
            }

            // Each trap gets its own persister, whose connections come from the pool; it is
            // disposed in the finally block.
            Persister trapPersister = new Persister(new QueryExecutor(new TransientConnectionProvider(nmsDatabasePool)));
            try {
               String statsTableId = DeviceUtil.formatStatsTableId(device.getStatsTableId());
               // The table name is "ZZTRAP" followed by the formatted stats table id of the
               // device.
               String tableName = ZzTrap.class.getSimpleName().toUpperCase() + statsTableId;
               // A non-null result holds the rows that could not be inserted; the trap tables are
               // then created and customised for this device and the insert is tried once more.
               List<SqlInsertableRowDescriptor> missedDescriptors = trapPersister.persist(Collections.singletonList(new SqlInsertableRowDescriptor(tableName, properties)));
               if (missedDescriptors != null) {
                  StatsServiceLocal statsService = ServerManager.getInstance().getStatsService();
                  statsService.createTables(Collections.singletonMap(ZzTrap.class, tableName));
                  statsService.customizeTables(Collections.<Class<?>>singleton(ZzTrap.class), device.getStatsTableId());

                  trapPersister.persist(missedDescriptors);
               }
               
               // Publishing happens only when a client has generated this device's topic.
               String topic = getTopicName(device.getId());
               if (topicMap.get(topic) != null) {
                  try {
                     ZzTrap trap = new ZzTrap(device.getId(), ip, enterprise, genericTrap, specificTrap, timestamp, time, requestID, data, securityName, securityModel, securityLevel);
                     // An exception while building or sending the message is caught here and does
                     // not affect the stored row.
                     messagingManager.sendMessage(topic, trap);
                  } catch (Exception ex) {
                  }
               }
               
            } catch (Exception ex) {
               log.warn("error while saving trap: device = '" + device.getIp() + "', event = '" + event + "'", ex);
            } finally {
               trapPersister.dispose();
            }
         }
      } catch (Exception ex) {
         log.warn("error while processing PDU: event = '" + event + "'", ex);
      }
      
      // Sweeps run only when a trap arrives after the interval. A topic survives if it had a
      // heartbeat after the previous sweep. Each sweep lowers a stale topic's count by one.
      if (time - lastCheckTime > checkInterval ) {
         //clean up topicHB and topicMap Data
         removeUnusedTopics(lastCheckTime);
         lastCheckTime = time;
      }
   }

   /**
    * Finds the resource whose name equals the neighbour IP in the trap and sets its OSPF link
    * alert flag from the neighbour state.
    */
   private void processOspfNbrStateChange(Device device, PDU pdu) {
      Vector<VariableBinding> variableBindings = (Vector<VariableBinding>) pdu.getVariableBindings();
      try {
         Map<OID, Variable> varMap = toMap(variableBindings);
         Variable ospfNbrIp = varMap.get(StandardOid.ospfNbrIpAddr);
         if (ospfNbrIp != null) {
            log.debug("Variable bindings {}", variableBindings.toString());
            // Resources are keyed by name, so the neighbour IP string must equal a resource name.
            Map<String, DeviceResource> devMap = toMap((List) device.getDeviceResources());

            DeviceResource resource = devMap.get(ospfNbrIp.toString());
            if (resource != null) {
               // A state of 8 clears the alert flag and any other value sets it; a missing state
               // binding throws and is caught below.
               int state = varMap.get(StandardOid.ospfNbrState).toInt();

               ServerManager.getInstance().getEntityService().lupdate(null, resource, DeviceResource.Prop.ospfLinkAlertOpened, state != 8);

               log.debug("Changed state of ospf link {} to {}", (device.getIp() + ">" + resource.getSubIndex()), state);
            }
         }
      } catch (Exception ex) {
         // Only the device IP is logged; the exception itself is not passed to the logger.
         log.warn("Can't process OspfNbrStateChange in {}", device.getIp());
      }
   }

   /**
    * When two resources share a name, the later one replaces the earlier.
    */
   private Map<String, DeviceResource> toMap(List<DeviceResource> deviceResources) {
      Map<String, DeviceResource> map = new HashMap<String, DeviceResource>(deviceResources.size());
      for (Iterator<DeviceResource> iterator = deviceResources.iterator(); iterator.hasNext();) {
         DeviceResource resource = iterator.next();
         map.put(resource.getName(), resource);
      }
      return map;
   }

   /**
    * Keys are the exact binding OIDs, unlike the prefix match in getVariable, so lookups need the
    * full OID.
    */
   private Map<OID, Variable> toMap(Vector<VariableBinding> variableBindings) {
      Map<OID, Variable> map = new HashMap<OID, Variable>(variableBindings.size());

      for (Iterator<VariableBinding> iterator = variableBindings.iterator(); iterator.hasNext();) {
         VariableBinding vbind = iterator.next();
         map.put(vbind.getOid(), vbind.getVariable());
      }
      return map;
   }

   /**
    * Returns the value of the first binding whose OID starts with the given prefix, or null if
    * none does.
    */
   private Variable getVariable(Vector<VariableBinding> variableBindings, OID oid) {
      for (VariableBinding vB : variableBindings) {
         if (vB.getOid().startsWith(oid)) {
            return vB.getVariable();
         }
      }
      return null;
   }

   @Override
   public boolean isRunning() {
      return running;
   }

   public void setRunning(boolean running) {
      this.running = running;
   }
   
   
   /**
    * Any String message is taken as a topic name and refreshes its heartbeat; other message types
    * are ignored.
    */
   @Override
   protected void processMessage(Object message) {
      if (message instanceof String) {
         topicHB.put((String) message, System.currentTimeMillis());
      }
   }

   /**
    * Returns null when the agent is stopped or the id is not positive. The first request for a
    * device creates the counter, starts its heartbeat and subscribes this object to the topic.
    */
   @Override
   public synchronized String generateTopic(long deviceId) {
      if (topicMap == null || deviceId <= 0) {
         return null;
      }
         
      String topic = getTopicName(deviceId);
      
      // The whole method runs under the lock, so two callers cannot both create the counter and
      // register the listener twice. Later callers only increment.
      AtomicInteger counter = topicMap.get(topic);
      if (counter == null) {
         topicMap.put(topic, new AtomicInteger(1));
         topicHB.put(topic, System.currentTimeMillis());
         messagingManager.addMessageListener(topic, this);
      } else {
         counter.incrementAndGet();
      }
      
      return topic;
   }
   
   /**
    * Gives "newTrap.42" for device 42 and null for ids of zero or below.
    */
   private String getTopicName(long deviceId) {
      if (deviceId <= 0) {
         return null;
      }
      
      return "newTrap." + deviceId;
   }

   /**
    * Releases one use of a topic; unknown or null topics, or calls made while the agent is
    * stopped, are ignored.
    */
   @Override
   public synchronized void removeTopic(String topic) {
      if (topicMap == null || topic == null) {
         return;
      }
      
      AtomicInteger counter = topicMap.get(topic);
      // Only when the count reaches zero is the topic forgotten, unsubscribed and removed from
      // messaging.
      if (counter != null && counter.decrementAndGet() <= 0) {
         topicMap.remove(topic);
         topicHB.remove(topic);
         messagingManager.removeMessageListener(topic, this);
         messagingManager.removeTopic(topic);
      }
   }
   
   /**
    * Iterates a copy because removeTopic removes entries from topicHB; every topic whose heartbeat
    * is older than the given time loses one use.
    */
   private void removeUnusedTopics(long time) {
      for (Map.Entry<String, Long> entry : new HashMap<>(topicHB).entrySet()) {
         if (entry.getValue() < time) {
            removeTopic(entry.getKey());
         }
      }
   } 

}
