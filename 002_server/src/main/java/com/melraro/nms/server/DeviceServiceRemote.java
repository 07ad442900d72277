/*
 * Remote view of the device queries over SNMP: discovery, interfaces, QoS classes, IP SLAs, log
 * history, latency and resources, each of which may throw SnmpConnectorException. It also holds
 * the licence check before adding a device and the opening and closing of a CLI session bound to a
 * topic.
 */
package com.melraro.nms.server;

import com.melraro.nms.common.Pair;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.tran5ient.LogHistoryEntry;
import com.melraro.nms.server.drivers.snmp.SnmpConnectorException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Remote;

/**
 * Remote view of the device discovery and query operations.
 */
@Remote
public interface DeviceServiceRemote extends DeviceService, Service {

    /**
     * Discovers the device and returns the properties found for it.
     */
    Map<NmsProperty, Object> discoverDevice(Device device) throws SnmpConnectorException;

    Set<Interface> getInterfaces(Device device) throws SnmpConnectorException;

    String getSysOid(Device device) throws SnmpConnectorException;

    String getHostname(Device device) throws SnmpConnectorException;

    List<QosClass> getQosClasses(Device device, List<Integer> ifIndexes) throws SnmpConnectorException;

    Set<Integer> getIfIndexesWithQos(Device device) throws SnmpConnectorException;

    /**
     * The pair holds a set of interfaces and a set of ifIndexes, the same types that getInterfaces
     * and getIfIndexesWithQos return separately.
     */
    Pair<Set<Interface>, Set<Integer>> getInterfacesAndIfIndexesWithQos(Device device) throws SnmpConnectorException;

    List<IpSla> getIpSlas(Device device) throws SnmpConnectorException;

    List<Pair<Integer, String>> discoverDeviceAuthenticationParameters(Device device) throws SnmpConnectorException;

    List<LogHistoryEntry> getLogHistory(Device device) throws SnmpConnectorException;

    int getLatency(Device device) throws SnmpConnectorException;

    List<DeviceResource> getDeviceResources(Device device) throws SnmpConnectorException;

    /**
     * Whether the license still allows one more device.
     */
    boolean isAddingDeviceAllowed();

    /**
     * The terminal size is given as columns and rows, and closeCli later needs the same device id
     * and topic to end the session.
     */
    void openCli(long deviceId, String username, String password, String topic, int columns, int rows);

    void closeCli(long deviceId, String topic);
}
