/*
 * Declares the contract that each SNMP device driver offers. A driver binds to a Device and holds
 * the SnmpConnector it talks through. It discovers interfaces, resources, QoS classes and IP SLAs,
 * and produces stats rows for SQL insertion per device, resource, interface, QoS class or IP SLA.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MethodNotSupportedException;

public interface Driver {

  /**
   * DriverManager.getDriver calls bind after every lookup, outside its lock, so a cached driver is
   * rebound to whichever Device instance is passed in.
   */
  public void bind(Device device);

  public void unbind();

  public Device getDevice();

  public SnmpConnector getSnmpConnector();

  /**
   * DriverManager replaces the connector whenever its class does not fit the device's SNMP
   * version.
   */
  public void setSnmpConnector(SnmpConnector snmpConnector);

  public Set<Interface> getInterfaces() throws SnmpConnectorException;

  /**
   * In the Cisco drivers, the returned resources carry the subIndex that their stats methods later
   * read back to build OIDs.
   */
  public List<DeviceResource> getDeviceResources() throws SnmpConnectorException;

  public List<QosClass> getQosClasses(List<Integer> ifIndexes) throws SnmpConnectorException;

  public List<IpSla> getIpSlas() throws SnmpConnectorException;

  public Map<NmsProperty, Object> discoverDevice() throws SnmpConnectorException;

  public String getSysOid() throws SnmpConnectorException;

  public String getHostname() throws SnmpConnectorException;

  public long getSysUpTime() throws SnmpConnectorException;

  public Map<NmsEntity, Map<NmsProperty, Object>> retrieveChanges() throws SnmpConnectorException;

  /**
   * Get general device inventory in one long string
   */
  public String getInventory() throws SnmpConnectorException, MethodNotSupportedException;

  public Interface.IfXTableMode getIfXTableMode(Interface iface);
  
  public SqlInsertableRowDescriptor getStats(long time, String tableName, boolean alarmsOnly) throws SnmpConnectorException;

  public SqlInsertableRowDescriptor getStats(DeviceResource resource, long time, String tableName) throws SnmpConnectorException;

  public SqlInsertableRowDescriptor getStats(Interface iface, long time, String tableName) throws SnmpConnectorException;

  public SqlInsertableRowDescriptor getMobileStats(Interface iface, long time, String tableName) throws SnmpConnectorException;

  public SqlInsertableRowDescriptor getStats(QosClass qosClass, long time, String tableName) throws SnmpConnectorException;

  public SqlInsertableRowDescriptor getStats(IpSla ipSla, long time, String tableName) throws SnmpConnectorException;

  public boolean measureLatency();

  public int getLatency(int timeout) throws SnmpConnectorException;

  public Set<Integer> getIfIndexesWithQos() throws SnmpConnectorException;

 }
