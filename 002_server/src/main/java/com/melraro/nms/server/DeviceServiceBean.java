/*
 * Stateless EJB facade, run without container transactions, that answers device queries and drives
 * stats collection, resource listing, license checks and CLI sessions. Most query methods follow
 * one pattern: get a Driver for the device from DriverManager, make one or two calls on it, and
 * unbind it in a finally block so the binding is released on both success and failure. Stats
 * gathering instead pairs a StatsRetriever with a Persister built over the injected JDBC pool.
 * Resource listing merges results from SNMP, Hyperic and a Nagios file. CLI sessions go through a
 * single CliProxyManager that every bean instance shares.
 */
package com.melraro.nms.server;

import com.melraro.nms.common.NagiosFileParser;
import com.melraro.nms.common.Pair;
import com.melraro.nms.common.QueryExecutor;
import com.melraro.nms.common.TransientConnectionProvider;
import com.melraro.nms.common.licensing.Licenses;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.hyperic.Hyperic;
import com.melraro.nms.model.tran5ient.LogHistoryEntry;
import com.melraro.nms.common.bean.ClassUtil;
import com.melraro.nms.server.agent.Agent;
import com.melraro.nms.server.agent.ConnectionAgent;
import com.melraro.nms.server.cli.CliProxyManager;
import com.melraro.nms.server.drivers.snmp.CiscoDriver;
import com.melraro.nms.server.drivers.snmp.Driver;
import com.melraro.nms.server.drivers.snmp.DriverManager;
import com.melraro.nms.server.drivers.snmp.Snmp3Connector;
import com.melraro.nms.server.drivers.snmp.SnmpConnectorException;
import com.melraro.nms.server.eclipselink.Persister;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;
import com.melraro.nms.server.hyperic.HypericServiceLocal;
import com.melraro.nms.server.licensing.LicenseValidator;
import com.melraro.nms.server.stats.StatsRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see DeviceServiceRemote
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@EJB(name = "DeviceServiceLocal", beanInterface = DeviceServiceLocal.class)
public class DeviceServiceBean implements DeviceServiceRemote, DeviceServiceLocal {
   private static final Logger           log                 = LoggerFactory.getLogger(DeviceServiceBean.class);
   /**
    * Static, so all pooled instances of this stateless bean reach the same manager, and a closeCli
    * call can find a session that another instance opened.
    */
   private static final CliProxyManager  CLI_PROXY_MANAGER   = new CliProxyManager();

   @EJB(beanInterface = StatsServiceLocal.class)
   private StatsServiceLocal statsService;
   
   /**
    * In the code shown, this pool feeds only the connections that the stats Persister uses.
    */
   @Resource(name = "jdbc/NmsDatabasePool")
   private DataSource nmsDatabasePool;

   /**
    * Used to load the Nagios file path and handed to the CLI manager.
    */
   @EJB(beanInterface = EntityServiceLocal.class)
   private EntityServiceLocal entityService;
   
   @EJB(beanInterface = HypericServiceLocal.class)
   private HypericServiceLocal hypericService;
   
   /* ********************************************************************* */
   /* **** Facade methods **** */
   /* ********************************************************************* */

   /**
    * @see DeviceService#discoverDevice(Device)
    */
   @Override
   public Map<NmsProperty, Object> discoverDevice(Device device) throws SnmpConnectorException {

      Map<NmsProperty, Object> properties = null;

      // The driver is obtained outside the try, so if getDriver throws there is no binding to
      // release.
      Driver driver = DriverManager.getInstance().getDriver(device);

      try {
         // If discovery throws SnmpConnectorException, the finally still unbinds the driver and
         // the exception then reaches the caller.
         properties = driver.discoverDevice();
      } finally {
         driver.unbind();
      }

      return properties;
   }

   /**
    * @see DeviceService#getInterfaces(Device)
    */
   @Override
   public Set<Interface> getInterfaces(Device device) throws SnmpConnectorException {

      Driver driver = DriverManager.getInstance().getDriver(device);
      Set<Interface> interfaces = null;

      try {
         interfaces = driver.getInterfaces();
      } finally {
         driver.unbind();
      }

      return interfaces;
   }

   /**
    * @see DeviceService#getSysOid(Device)
    */
   @Override
   public String getSysOid(Device device) throws SnmpConnectorException {

      // For Emerson UPS devices a fixed OID string is returned and no driver is created or bound.
      if (device.getType() == Device.Type.EMERSON_UPS) {
    	  return "1.3.6.1.4.1.32481";
      }
	   
      Driver driver = DriverManager.getInstance().getDriver(device);
      String sysOid = "";

      try {
         sysOid = driver.getSysOid();
      } finally {
         driver.unbind();
      }

      return sysOid;
   }

   /**
    * @see DeviceService#getHostname(Device)
    */
   @Override
   public String getHostname(Device device) throws SnmpConnectorException {

      Driver driver = DriverManager.getInstance().getDriver(device);
      String hostname = "";

      try {
         hostname = driver.getHostname();
      } finally {
         driver.unbind();
      }

      return hostname;
   }

   /**
    * @see DeviceService#getQosClasses(Device, List<Integer>)
    */
   @Override
   public List<QosClass> getQosClasses(Device device, List<Integer> ifIndexes) throws SnmpConnectorException {

      List<QosClass> qosClasses = null;

      Driver driver = DriverManager.getInstance().getDriver(device);

      try {
         qosClasses = driver.getQosClasses(ifIndexes);
      } finally {
         driver.unbind();
      }

      // A null from the driver becomes an empty list, so callers never have to check for null
      // here. getIfIndexesWithQos, by contrast, passes the driver's result through unchanged.
      return (qosClasses != null) ? qosClasses : new ArrayList<QosClass>(0);
   }

   /**
    * @see DeviceService#getIfIndexesWithQos(Device)
    */
   @Override
   public Set<Integer> getIfIndexesWithQos(Device device) throws SnmpConnectorException {

      Set<Integer> ifIndexes = null;

      Driver driver = DriverManager.getInstance().getDriver(device);

      try {
         ifIndexes = driver.getIfIndexesWithQos();
      } finally {
         driver.unbind();
      }

      return ifIndexes;
   }

   /**
    * @see DeviceService#getInterfacesAndIfIndexesWithQos(Device)
    */
   @Override
   public Pair<Set<Interface>, Set<Integer>> getInterfacesAndIfIndexesWithQos(Device device)
      throws SnmpConnectorException {
      Driver driver = DriverManager.getInstance().getDriver(device);

      Set<Interface> interfaces = null;
      Set<Integer> ifIndexes = null;

      try {
         // Both reads share one binding. If the second read throws, the interfaces already fetched
         // are dropped and the exception propagates.
         interfaces = driver.getInterfaces();
         ifIndexes = driver.getIfIndexesWithQos();
      } finally {
         driver.unbind();
      }

      return Pair.of(interfaces, ifIndexes);
   }

   /**
    * @see DeviceService#getIpSlas(Device)
    */
   @Override
   public List<IpSla> getIpSlas(Device device) throws SnmpConnectorException {

      List<IpSla> ipSlas = null;

      // Step 1. Get the driver of the device
      Driver driver = DriverManager.getInstance().getDriver(device);

      // Step 2. Retrieve the device's IP SLAs
      try {
         ipSlas = driver.getIpSlas();
      } finally {
         // Step 3. Ensure driver is unbound
         driver.unbind();
      }

      return (ipSlas != null) ? ipSlas : new ArrayList<IpSla>(0);
   }

   /**
    * @see DeviceService#discoverDeviceAuthenticationParameters(Device)
    */
   @Override
   public List<Pair<Integer, String>> discoverDeviceAuthenticationParameters(Device device)
      throws SnmpConnectorException {

      // Uses an SNMPv3 connector directly rather than DriverManager. close runs in the finally
      // even when open itself failed.
      Snmp3Connector snmp3Connector = new Snmp3Connector();

      try {
         snmp3Connector.open(device);
         return snmp3Connector.getAuthenticationParameters();
      } finally {
         snmp3Connector.close();
      }
   }

   /**
    * @see DeviceService#getName()
    */
   @Override
   public String getName() {
      return "DeviceServiceRemote";
   }



   /* ********************************************************************* */
   /* **** Convenience methods **** */
   /* ********************************************************************* */

   @Override
   public List<LogHistoryEntry> getLogHistory(Device device) throws SnmpConnectorException {
      List<LogHistoryEntry> entries = null;

      Driver driver = DriverManager.getInstance().getDriver(device);

      try {
         // Only CiscoDriver exposes log history. Any other driver is still bound and unbound, and
         // the caller gets an empty list.
         if (driver instanceof CiscoDriver) {
            entries = ((CiscoDriver) driver).getLogHistory();
         }
      } finally {
         driver.unbind();
      }

      return (entries != null) ? entries : new ArrayList<LogHistoryEntry>(0);
   }

   /**
    * @see DeviceServiceLocal#gatherAndPersistStats(Device)
    */
   @Override
   public void gatherAndPersistStats(Device device) {

      // When DriverManager gives no retriever for the device, the method returns without doing
      // anything.
      StatsRetriever statsRetriever = DriverManager.getInstance().getStatsRetriever(device);
      if (statsRetriever != null) {

         try {
            // Stats are fetched before the Persister exists. If getStats throws, no Persister is
            // created, the error is logged, and the retriever is still disposed.
            List<SqlInsertableRowDescriptor> stats = statsRetriever.getStats();
            Persister statsPersister = new Persister(new QueryExecutor(new TransientConnectionProvider(nmsDatabasePool)));

            try {
               // A non-null result holds rows that could not be inserted; the stats tables for
               // this device's OID and table id are checked, then only those rows are retried
               // once. Rows that fail the retry too are handed to the agent that keeps them
               // (PollingLoggerAgent), which inserts them later.
               List<SqlInsertableRowDescriptor> missedDescriptors = statsPersister.persist(stats);
               if (missedDescriptors != null) {
                  statsService.checkStatsTables(device.getSysObjectID(), device.getStatsTableId());
                  missedDescriptors = statsPersister.persist(missedDescriptors);
                  // The loop source is an empty list unless the retry still left rows, so agents
                  // are called only for rows that failed twice. The call is made by method name
                  // through reflection on every registered agent.
                  for (Agent agent : missedDescriptors != null ? ServerManager.getInstance().getAgents()
                        : Collections.<Agent>emptyList()) {
                     ClassUtil.invokeMethod(agent, "backup", missedDescriptors);
                  }
               }
            } finally {
               statsPersister.dispose();
            }

         } catch (Exception e) {
            // Every failure is logged and swallowed, so a stats problem on one device never
            // propagates to the caller.
            log.error("error while persisting device " + device.getIp() + " stats", e);
         } finally {
            statsRetriever.dispose();
         }
      }
   }

   @Override
   public int getLatency(Device device) throws SnmpConnectorException {
      int latency = -1;

      Driver driver = DriverManager.getInstance().getDriver(device);

      try {
         latency = driver.getLatency(5000);
      } finally {
         driver.unbind();
      }

      return latency;

   }   
   
   @Override
   public List<DeviceResource> getDeviceResources(Device device) throws SnmpConnectorException {

      // Results are collected in a fixed order: SNMP resources, then Hyperic servers, then Nagios
      // services. Each source is added only when its condition holds, so the list may be empty.
      List<DeviceResource> deviceResources = new LinkedList<DeviceResource>();

      // The SNMP driver is contacted only for devices marked SNMP-capable, which avoids binding a
      // driver to hosts that do not answer SNMP.
      if (device.isSnmpable()) {
         Driver driver = DriverManager.getInstance().getDriver(device);
         try {
            deviceResources.addAll(driver.getDeviceResources());
         } finally {
            driver.unbind();
         }
      }

      if (Hyperic.hasAgent(device)) {
       try {
		deviceResources.addAll(hypericService.getServers(device));
	} catch (IOException e) {
		// An IOException from Hyperic is printed and swallowed, so the SNMP resources gathered
		// above are still returned.
		e.printStackTrace();
	}
      }
      
	  //get Nagios service description of device
      if(device.getType() == Device.Type.SERVER){
    	  // Nagios services are looked up only for SERVER devices, matched by the device alias as
    	  // the host name in the parsed file.
    	  deviceResources.addAll(getNagiosResources(device.getAlias()));
      }

      return deviceResources;
   }

   /**
    * Builds one NAGIOS_SERVICE resource per service name found for the alias, using a running
    * counter as the id. For example, services "ping" and "disk" become ids "0" and "1". Ids follow
    * the map's key iteration order, so they are positions, not stable identifiers. The list is
    * empty when no path property exists or the alias is absent from the file.
    */
   private List<DeviceResource> getNagiosResources(String deviceAlias) {
	final List<DeviceResource> deviceResource = new ArrayList<DeviceResource>();
    
	List<Property> path = entityService.getEntities(NagiosFileParser.NAGIOS_PATH_QUERY,
    								  Property.class, true, 0, 0);
    if(!path.isEmpty()) {//read nagios file
    	// Only the first Property returned is used as the file path; the file is parsed again on
    	// every call.
    	Map<String,Map<String, Map<String, String>>> hostNameMap = NagiosFileParser.parseFile(path.get(0).getValue());
    	Map<String, Map<String, String>> serviceDescription = hostNameMap.get(deviceAlias);

    	if(serviceDescription != null) {
    		int index = 0; 
    		for(String serviceDescriptionName : serviceDescription.keySet()){
    			DeviceResource resource = new DeviceResource(index + "", serviceDescriptionName, 0, DeviceResource.Type.NAGIOS_SERVICE);
    			deviceResource.add(resource);
    			index++;
    		}
    	}
    }
    return deviceResource;
	}

	/**
    * @see DeviceService#isAddingDeviceAllowed()
    */
   public boolean isAddingDeviceAllowed() {
      // Adding is allowed only while the current wrapper count is strictly below the licensed
      // device count. For example, 9 wrappers against a license of 10 gives true, and 10 gives
      // false. The license value is unboxed from the map returned by LicenseValidator.validate().
      return ConnectionAgent.getInstance().getDeviceWrappersSize() < (Integer) LicenseValidator
         .validate().get(Licenses.LICENSE_DEVICE_COUNT);
   }

   /**
    * @see DeviceService#openCli(long, String, String, String, int, int)
    */
   @Override
   public void openCli(long deviceId, String username, String password, String topic, int columns, int rows) {
      // The entity service is passed along so the manager can resolve the device from its id.
      CLI_PROXY_MANAGER.openCli(entityService, deviceId, username, password, topic, columns, rows);
   }

   /**
    * @see DeviceService#closeCli(long, String)
    */
   @Override
   public void closeCli(long deviceId, String topic) {
      CLI_PROXY_MANAGER.closeCli(deviceId, topic);
   }
}
