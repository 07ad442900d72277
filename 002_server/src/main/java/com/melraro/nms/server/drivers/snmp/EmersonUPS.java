/*
 * Polls a UPS pair over SNMP from a fixed list of resources instead of discovering them, and each
 * resource's subindex is appended to RES_NODE to address one scalar reading. getStats turns
 * voltage and autonomy readings into stored rows, while getDeviceResourceChanges reads the status
 * sensors and turns each one into an alert-open flag. Identity, uptime and device-level stats come
 * from the device IP, fixed strings and a ping. The interface, QoS, IP SLA and latency hooks
 * answer with empty or neutral values.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.CollectionUtil;
import com.melraro.nms.common.Ip;
import com.melraro.nms.common.MapUtil;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.DeviceResource.Type;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.snmp4j.smi.OID;

public class EmersonUPS extends GenericDriver {

    /**
     * Base OID under which every resource reading sits. getStats and getDeviceResourceChanges copy
     * it with new OID(RES_NODE) before appending, so the shared static instance is not altered by
     * append.
     */
    private static OID RES_NODE = new OID("1.3.6.1.4.1.32481.1.3");

    @Override
    public List<DeviceResource> getDeviceResources() throws SnmpConnectorException {
        // Hardcoded list of 22 resources, 11 per UPS. The first string of each is the subindex
        // appended to RES_NODE, so changing it changes which scalar is read.
        List<DeviceResource> deviceResources = new ArrayList<DeviceResource>(22);

        // Voltage sensors for U12, U23 and U31. getStats scales their raw readings by 0.1.
        deviceResources.add(new DeviceResource("30", "UPS1/U12",1,0l,1,Type.VOLTAGE_SENSOR));
        deviceResources.add(new DeviceResource("31", "UPS1/U23",1,0l,1,Type.VOLTAGE_SENSOR));
        deviceResources.add(new DeviceResource("32", "UPS1/U31",1,0l,1,Type.VOLTAGE_SENSOR));

        // Status sensors are never sampled by getStats. They only feed the alert flags built in
        // getDeviceResourceChanges.
        deviceResources.add(new DeviceResource("4", "UPS1/Charger Warning ",1,0l,1,Type.STATUS_SENSOR));
        deviceResources.add(new DeviceResource("5", "UPS1/Charger Failure" ,1,0l,1,Type.STATUS_SENSOR));

        deviceResources.add(new DeviceResource("41", "UPS1/Battery Voltage" ,1,0l,1,Type.VOLTAGE_SENSOR));
        // Autonomy uses the same read path as voltage in getStats but is stored unscaled.
        deviceResources.add(new DeviceResource("44", "UPS1/Battery Autonomy" ,1,0l,1,Type.UPS_AUTONOMY));
        deviceResources.add(new DeviceResource("7", "UPS1/Battery Warning",1,0l,1,Type.STATUS_SENSOR));
        deviceResources.add(new DeviceResource("8", "UPS1/Battery Failure",1,0l,1,Type.STATUS_SENSOR));

        deviceResources.add(new DeviceResource("10", "UPS1/Inversor Warning",1,0l,1,Type.STATUS_SENSOR));
        deviceResources.add(new DeviceResource("11", "UPS1/Inversor Failure",1,0l,1,Type.STATUS_SENSOR));

        deviceResources.add(new DeviceResource("114", "UPS2/U12",1,0l,1,Type.VOLTAGE_SENSOR));
        deviceResources.add(new DeviceResource("115", "UPS2/U23",1,0l,1,Type.VOLTAGE_SENSOR));
        deviceResources.add(new DeviceResource("116", "UPS2/U31",1,0l,1,Type.VOLTAGE_SENSOR));

        deviceResources.add(new DeviceResource("101", "UPS2/Charger Warning ",1,0l,1,Type.STATUS_SENSOR));
        deviceResources.add(new DeviceResource("102", "UPS2/Charger Failure" ,1,0l,1,Type.STATUS_SENSOR));

        deviceResources.add(new DeviceResource("125", "UPS2/Battery Voltage" ,1,0l,1,Type.VOLTAGE_SENSOR));
        deviceResources.add(new DeviceResource("128", "UPS2/Battery Autonomy" ,1,0l,1,Type.UPS_AUTONOMY));

        deviceResources.add(new DeviceResource("104", "UPS2/Battery Warning",1,0l,1,Type.STATUS_SENSOR));
        deviceResources.add(new DeviceResource("105", "UPS2/Battery Failure",1,0l,1,Type.STATUS_SENSOR));

        deviceResources.add(new DeviceResource("107", "UPS2/Inversor Warning",1,0l,1,Type.STATUS_SENSOR));
        deviceResources.add(new DeviceResource("108", "UPS2/Inversor Failure",1,0l,1,Type.STATUS_SENSOR));

        return deviceResources;
    }

    @Override
    public SqlInsertableRowDescriptor getStats(DeviceResource deviceResource, long time, String tableName) throws SnmpConnectorException {

        // Only VOLTAGE_SENSOR and UPS_AUTONOMY produce a row. Any other type, STATUS_SENSOR
        // included, falls through the switch to the null return.
        Type type = deviceResource.getResourceType();

        switch (type) {
            case VOLTAGE_SENSOR:
            case UPS_AUTONOMY:
                OID oid = new OID(RES_NODE).append(deviceResource.getSubIndex());
                Long used = getSnmpConnector().get(oid).toLong();
                // Voltage readings are multiplied by 0.1 and truncated by the long cast, so a raw
                // 2304 becomes 230. Autonomy keeps the raw value.
                if (type == Type.VOLTAGE_SENSOR)
                    used = Long.valueOf((long) (0.1 * used));

                return (SqlInsertableRowDescriptor.newDeviceResourceStats(tableName, deviceResource, time, used));
        }
        return null;
    }

    @Override
    protected Map<NmsEntity, Map<NmsProperty, Object>> getDeviceResourceChanges() {
        Map<NmsEntity, Map<NmsProperty, Object>> rtrn = new HashMap<NmsEntity, Map<NmsProperty, Object>>();
        // Walks the resources held by getDevice() rather than calling getDeviceResources again, so
        // only STATUS_SENSOR entries already on the device are polled.
        for (DeviceResource resource : getDevice().getDeviceResources()) {

            // A failed read is caught per resource. That resource gets no entry in the returned
            // map, and the remaining sensors are still polled.
            try {
                if (resource.getResourceType() == Type.STATUS_SENSOR) {
                    OID oid = new OID(RES_NODE).append(resource.getSubIndex());

                    int status = getSnmpConnector().get(oid).toInt();
                    // Any nonzero status opens the alert and zero closes it, so 1 maps
                    // errorAlertOpened to true and 0 maps it to false.
                    boolean openAlert = status != 0;
                    rtrn.put(resource, CollectionUtil.uniqueMap(
                                      DeviceResource.Prop.errorAlertOpened,
                                      (Object) openAlert));
                }
            } catch (SnmpConnectorException e) {

            }
        }
        return rtrn;
    }

    @Override
    public String getSysOid() throws SnmpConnectorException {
        // Fixed value rather than one read from the device. discoverDevice also reports it as
        // sysObjectID.
        return "1.3.6.1.4.1.32481";
    }


    @Override
    public String getHostname() throws SnmpConnectorException {
        // Reports the device IP as the hostname without making an SNMP query.
        return device.getIp();
    }

    @Override
    public long getSysUpTime() throws SnmpConnectorException {
        // Constant uptime of five minutes, 300000 ms, put into every device stats row built by
        // getStats(long, String, boolean).
        return TimeUnit.MINUTES.toMillis(5);
    }


    @Override
    public Map<NmsEntity, Map<NmsProperty, Object>> retrieveChanges() throws SnmpConnectorException {
        return Collections.emptyMap();
    }

    @Override
    protected Map<OID, Interface.Prop> getPropertiesToTestInterfaceChanges() {
        return Collections.emptyMap();
    }

    @Override
    public Set<Interface> getInterfaces() throws SnmpConnectorException {
        return new HashSet<Interface>();
    }

    @Override
    protected List<OID> getInterfacesOIDS() {
         return Collections.emptyList();
    }

    @Override
    public List<QosClass> getQosClasses(List<Integer> ifIndexes) throws SnmpConnectorException {
        return (Collections.emptyList());
    }

    @Override
    public List<IpSla> getIpSlas() throws SnmpConnectorException {
        return (Collections.emptyList());
    }

    @Override
    public boolean measureLatency() {
        return false;
    }

    @Override
    public int getLatency(int sleepMillis) throws SnmpConnectorException {
        // Always -1, consistent with measureLatency returning false.
        int latency = -1;
        return latency;
    }

    @Override
    public Set<Integer> getIfIndexesWithQos() throws SnmpConnectorException {
        return new HashSet<Integer>(0);
    }


    @Override
    protected Map<String, Object> getInterfaceStats(Interface iface, long time) {
        //just return an empty map since there are no network interfaces to monitor
        return Collections.emptyMap();
    }


    @Override
    protected void destroyLatencyValue() {
        //doesn't do anything
    }

    @Override
    public Map<NmsProperty, Object> discoverDevice() throws SnmpConnectorException {
        // Builds the discovery properties from getSysOid and getHostname plus a fixed description,
        // with contact and location set to empty strings.
        Map<NmsProperty, Object> properties = new HashMap<NmsProperty, Object>(MapUtil.getSize(5));

        properties.put(Device.Prop.sysObjectID, getSysOid());
        properties.put(Device.Prop.description, "Emerson UPS");
        properties.put(Device.Prop.hostname, getHostname());
        properties.put(Device.Prop.contact, "");
        properties.put(Device.Prop.location, "");

        return properties;
    }

    @Override
    public SqlInsertableRowDescriptor getStats(long time, String tableName, boolean measureLatency) throws SnmpConnectorException {
        // Reachability comes from a ping to the device IP, bounded by its test timeout. The
        // measureLatency flag is not used.
        int pingRtt = Ip.getPingRtt(device.getIp(), device.getTestTimeout());
        SqlInsertableRowDescriptor stats;
        stats = SqlInsertableRowDescriptor.newDeviceStatsDescriptor(
                            tableName,
                            time,
                            getDevice().getId(),
                            pingRtt,
                            getSysUpTime());
        return stats;
    }
}
