/*
 * Builds the resource list and statistics rows for a telecontroller from status strings fetched
 * through the TelecontrollerAgent singleton, not from SNMP walks. getDeviceResources derives the
 * port count from the device's sysObjectID and adds a current sensor. On multi-port models it also
 * adds door, temperature and humidity sensors, and it stores each port's parsed status in that
 * resource's allocation units. The resource getStats reads that stored value back for ports, while
 * temperature and humidity are fetched fresh from the agent's AD status and converted. bind must
 * run first, because the methods read the device field it sets.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.telecontroller.TelecontrollerException;
import com.melraro.nms.common.telecontroller.Telecontrollers;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.model.stats.ZzDeviceStatsEntry;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;
import com.melraro.nms.server.telecontroller.agent.TelecontrollerAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Driver responsible for read and parse telecontroller specific status strings.
 */
public class TelecontrollerDriver extends GenericDriver {

    /**
     * Localised labels; PORT_NAME is a format string that receives the port's sub-index.
     */
    private static final String PORT_NAME = ServerManager.RESOURCE.getString("TelecontrollerDriver.port");
    private static final String CURRENT_SENSOR_NAME = ServerManager.RESOURCE.getString("TelecontrollerDriver.currentSensor");
    private static final String DOOR_SENSOR_NAME = ServerManager.RESOURCE.getString("TelecontrollerDriver.doorSensor");
    private static final String TEMPERATURE_SENSOR_NAME = ServerManager.RESOURCE.getString("TelecontrollerDriver.tempSensor");
    private static final String HUMIDITY_SENSOR_NAME = ServerManager.RESOURCE.getString("TelecontrollerDriver.humSensor");

    private static final Map<String, Integer> MODEL_PORTS;

    static {
        Map<String, Integer> ports = new HashMap<String, Integer>();
        // The keys are sysObjectID suffixes and the values are port counts.
        ports.put(".1.1.100", 1);
        ports.put(".1.1.200", 2);
        ports.put(".1.1.400", 4);
        ports.put(".1.1.600", 5);

        MODEL_PORTS = Collections.unmodifiableMap(ports);
    }

    @Override
    public List<DeviceResource> getDeviceResources() throws SnmpConnectorException {
        String portsStatus = TelecontrollerAgent.getInstance().getPortsStatus(device.getIp());

        // A reply shorter than 5 characters is treated as an error text from the agent and carried
        // in the exception.
        if(portsStatus.length() < 5) {
            throw new TelecontrollerException(portsStatus);
        }

        String sysOid = device.getSysObjectID();

        // The key is whatever follows the first 13 characters, the length of "1.3.6.1.4.1.0". For
        // 1.3.6.1.4.1.N.1.1.200, with a one-character N, the key is .1.1.200, giving 2 ports. A
        // model missing from the map makes the unboxing throw NullPointerException.
        int ports = MODEL_PORTS.get(sysOid.substring("1.3.6.1.4.1.0".length()));

        List<DeviceResource> deviceResources = new ArrayList<DeviceResource>(ports+2);

        deviceResources.add(new DeviceResource("0", CURRENT_SENSOR_NAME, 1, DeviceResource.Type.TELECONTROLLER_CURRENT_SENSOR));

        // Single-port models get only the current sensor. Temperature and humidity share index 3
        // and are told apart by AD1 and AD2.
        if(ports > 1) {
            deviceResources.add(new DeviceResource("0", DOOR_SENSOR_NAME, 2, DeviceResource.Type.TELECONTROLLER_DOOR_SENSOR));
            deviceResources.add(new DeviceResource("AD1", TEMPERATURE_SENSOR_NAME, 3, DeviceResource.Type.TELECONTROLLER_TEMPERATURE_SENSOR));
            deviceResources.add(new DeviceResource("AD2", HUMIDITY_SENSOR_NAME, 3, DeviceResource.Type.TELECONTROLLER_HUMIDITY_SENSOR));
        }

        for(int i=1; i<=ports; i++) {
            // The fifth port is labelled "5-6", so a 5-port model yields ports 1, 2, 3, 4 and 5-6.
            String subIndex = (i == 5) ? "5-6" : String.valueOf(i);

            DeviceResource deviceResource = new DeviceResource(subIndex, String.format(PORT_NAME, subIndex), 0, DeviceResource.Type.TELECONTROLLER_PORT);

            // The parsed status is parked in allocation units, and getStats for a port returns it
            // as the used value.
            deviceResource.setAllocationUnits(Telecontrollers.getPortStatus(subIndex, portsStatus));

            deviceResources.add(deviceResource);
        }

        return deviceResources;
    }

    @Override
    public SqlInsertableRowDescriptor getStats(long time, String tableName, boolean measureLatency) throws SnmpConnectorException {
        Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(3));

        properties.put(ZzDeviceStatsEntry.Prop.deviceId.getColumnName(), device.getId());
        properties.put(ZzDeviceStatsEntry.Prop.time.getColumnName(), time);
        // Nothing is measured here: 0 is stored when the device is flagged reachable, -1
        // otherwise.
        properties.put(ZzDeviceStatsEntry.Prop.pingRtt.getColumnName(), device.isReachable() ? 0 : -1);

        return new SqlInsertableRowDescriptor(tableName, properties);
    }

    @Override
    public SqlInsertableRowDescriptor getStats(DeviceResource deviceResource, long time, String tableName) throws SnmpConnectorException {
        Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(4));
        properties.put(ZzDeviceResourceStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
        properties.put(ZzDeviceResourceStatsEntry.Prop.deviceResourceId.getColumnName(), deviceResource.getId());
        properties.put(ZzDeviceResourceStatsEntry.Prop.time.getColumnName(), time);

        long value = 0;
        try {
            // Types without a case, such as the current and door sensors, keep value 0.
            switch(deviceResource.getResourceType()){
                case TELECONTROLLER_TEMPERATURE_SENSOR: {
                        String adStatus = TelecontrollerAgent.getInstance().getADStatus(device.getIp());
                        value = Math.round(getTempertatureInCelsius(adStatus));
                    } break;
                case TELECONTROLLER_HUMIDITY_SENSOR: {
                        String adStatus = TelecontrollerAgent.getInstance().getADStatus(device.getIp());
                        value = Math.round(getRelativeHumidity(adStatus));
                    } break;
                case TELECONTROLLER_PORT: {
                        value = deviceResource.getAllocationUnits();
                    } break;
            }

            properties.put(ZzDeviceResourceStatsEntry.Prop.used.getColumnName(), value);
        } catch (TelecontrollerException e) {
            // An agent failure yields null, so no row is written for this resource.
            return null;
        }

        return new SqlInsertableRowDescriptor(tableName, properties);
    }

    @Override
    public Map<NmsEntity, Map<NmsProperty, Object>> retrieveChanges() throws SnmpConnectorException {
        // This driver reports no changes and discovers no properties, so both methods return empty
        // maps.
        return new HashMap<NmsEntity, Map<NmsProperty, Object>>(0);
    }

    @Override
    public Map<NmsProperty, Object> discoverDevice() throws SnmpConnectorException {
        return new HashMap<NmsProperty, Object>(0);
    }

    @Override
    public void bind(Device device) {
        this.device = device;
    }

    @Override
    public void unbind() {

    }

    private static double getTempertatureInCelsius(String ADField) {
        // The regex "\\|" escapes the pipe, which on its own would split between every character.
        // The first field is hex, so "0080" gives 128, and 75 × 128 / 128 = 75.0 °C.
        double x = Integer.parseInt(ADField.split("\\|")[0], 16);

        return 75 * x/128.00;
    }

    private static double getRelativeHumidity(String ADField) {
        double x = Integer.parseInt(ADField.split("\\|")[1], 16);

        // The second field is hex. For x = 256: 3 × 256 / 512 = 1.5, and (1.5 − 0.958) / 0.0307 ≈
        // 17.65, which rounds to 18. Any x up to 163 gives a negative value, which is clamped to
        // 0.
        double hrel = (((3 * x)/512.00)-0.958)/0.0307;

        return (hrel < 0)? 0 : hrel;
    }

    public static void main(String [] args) {
        // Prints the humidity for a sample AD status string as a manual check.
        System.out.println(getRelativeHumidity("000B|00B4||02D3|00F4"));
    }
}
