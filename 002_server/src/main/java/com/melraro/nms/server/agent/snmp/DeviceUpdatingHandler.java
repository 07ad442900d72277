/*
 * Refreshes a device's stored SNMP data at most about once a day, as one step of the retriever
 * chain. handle checks that the device qualifies and that enough time has passed, then binds a
 * driver and runs updateDevice, updateDeviceResources, updateIpSlas and updateQosClasses in that
 * order. Each of these compares what the driver reports with the managed entities and writes only
 * the differences through the entity service. Once all four steps succeed, lastUpdateTime is
 * stored with a random offset. An SnmpConnectorException skips the remaining steps and the
 * timestamp write, and the driver is unbound in finally either way.
 */
package com.melraro.nms.server.agent.snmp;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.pattern.AbstractChainHandler;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.util.DeviceResources;
import com.melraro.nms.model.util.IpSlas;
import com.melraro.nms.model.util.Properties;
import com.melraro.nms.model.util.QosClasses;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.drivers.snmp.Driver;
import com.melraro.nms.server.drivers.snmp.DriverManager;
import com.melraro.nms.server.drivers.snmp.SnmpConnectorException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceUpdatingHandler extends AbstractChainHandler<DeviceSnmpRetriever> {

    private static final Logger log = LoggerFactory.getLogger(DeviceUpdatingHandler.class);
    /**
     * Number of 5-minute units in an hour; randomDelta subtracts it so the offset is centred on
     * zero.
     */
    private static final int UNITS_PER_HOUR = 12;
    /**
     * Exclusive bound for nextInt, giving 25 values from 0 to 24, which become -12 to +12 units
     * after subtracting UNITS_PER_HOUR.
     */
    private static final int RANDOM_MAX = 25;
    /**
     * Shared by every handler instance and every pool thread that calls randomDelta.
     */
    private static final Random RANDOM = new Random();
    /**
     * Receives every write made by this handler: device, property, resource, IP SLA and QoS class
     * updates, plus property removals.
     */
    private EntityServiceLocal entityService;

    public DeviceUpdatingHandler(EntityServiceLocal entityService) {
        super(false);
        this.entityService = entityService;
    }

    @Override
    protected boolean handle(DeviceSnmpRetriever retriever, boolean alreadyHandled) {
        Device device = retriever.getDevice();
        // Only devices with an IP, SNMP enabled and not marked unreachable are refreshed, and only
        // if their last update is at least one day (86,400,000 ms) old. An interrupted thread, for
        // example after the executor's shutdownNow, skips the work entirely.
        if (device.getType().hasIp() && device.isSnmpable() && !device.isSnmpUnreachable()
                && ((System.currentTimeMillis() - device.getLastUpdateTime()) >= 86400000L)
                && !Thread.currentThread().isInterrupted()) {
            // Bound to this device; it must be released in finally even when a step throws.
            Driver driver = DriverManager.getInstance().getDriver(device);
            try {
                log.info("validating device '{}' SNMP information", device.getIp());
                // A failure in any of these steps aborts the later steps and the timestamp write
                // below, so the elapsed-time check still passes on a later run.
                updateDevice(driver);
                updateDeviceResources(driver);
                updateIpSlas(driver);
                updateQosClasses(driver);
                // Stores now plus an offset of up to one hour either way, so devices refreshed
                // together drift apart. With an offset of -45 minutes, the next refresh becomes
                // due 23h15m from now.
                entityService.lupdate(getClass().getName(), device, Device.Prop.lastUpdateTime, Long.valueOf(System.currentTimeMillis() + randomDelta()));
            } catch (SnmpConnectorException e) {
                log.error("error while updating SNMP information for device '" + device.getIp() + "'", e);
            } finally {
                // Runs on success and on failure, so the bound driver is always released.
                driver.unbind();
            }
        }
        // Passes the incoming flag through unchanged, so this step never marks the retriever as
        // handled.
        return alreadyHandled;
    }

    /**
     * Updates any discovered property, and adds new device custom properties.
     *
     * @param driver
     * @throws SnmpConnectorException
     */
    private void updateDevice(Driver driver) throws SnmpConnectorException {
        // Values discovered by the driver, keyed by property; custom properties arrive under
        // addProperties as a map keyed by name.
        Map<NmsProperty, Object> discoveredProperties = driver.discoverDevice();
        // Collects the values to write for the device; if nothing is put into it below, no device
        // update is sent.
        Map<NmsProperty, Object> properties = new HashMap<NmsProperty, Object>(discoveredProperties.size());
        Device device = driver.getDevice();
        // Update standard property values.
        MapUtil.putIfNotEqual(properties, Device.Prop.sysObjectID, device.getSysObjectID(), discoveredProperties.get(Device.Prop.sysObjectID));
        MapUtil.putIfNotEqual(properties, Device.Prop.description, device.getDescription(), discoveredProperties.get(Device.Prop.description));
        MapUtil.putIfNotEqual(properties, Device.Prop.hostname, device.getHostname(), discoveredProperties.get(Device.Prop.hostname));
        MapUtil.putIfNotEqual(properties, Device.Prop.contact, device.getContact(), discoveredProperties.get(Device.Prop.contact));
        MapUtil.putIfNotEqual(properties, Device.Prop.location, device.getLocation(), discoveredProperties.get(Device.Prop.location));
        // Add new device custom properties.
        Map<String, Property> discoveredDeviceProperties = (Map<String, Property>) discoveredProperties.get(Device.Prop.addProperties);
        if ((discoveredDeviceProperties != null) && !discoveredDeviceProperties.isEmpty()) {
            Map<String, Property> managedDeviceProperties = device.getProperties();
            // Compares discovered custom properties with the managed ones, separating changes to
            // existing Property entities from properties the device does not have yet.
            Properties.Difference difference = Properties.difference(discoveredDeviceProperties.values(), managedDeviceProperties.values(), false);
            // Update existing device property values.
            if (!difference.getChanges().isEmpty()) {
                for (Map.Entry<NmsEntity, Map<NmsProperty, Object>> entry : difference.getChanges().entrySet()) {
                    NmsEntity entity = entry.getKey();
                    // Each changed existing property is written as its own entity update,
                    // separately from the device update below.
                    entityService.lupdate(getClass().getName(), entity, entry.getValue());
                }
            }
            if (!difference.getPropertiesToAdd().isEmpty()) {
                // New properties travel with the device update under addProperties, converted back
                // to a name-keyed map.
                properties.put(Device.Prop.addProperties, Properties.toMap(difference.getPropertiesToAdd()));
            }
        }
        if (!properties.isEmpty()) {
            log.info("updating device '{}' SNMP information", device.getIp());
            // A single update carries both the changed standard values and any new custom
            // properties.
            entityService.lupdate(getClass().getName(), device, properties);
        }
    }

    /**
     * Updates resources.
     *
     * @param driver
     * @throws SnmpConnectorException
     */
    private void updateDeviceResources(Driver driver) throws SnmpConnectorException {
        List<DeviceResource> managedDeviceResources = driver.getDevice().getDeviceResources();
        // The driver is queried only when the device already has managed resources, so devices
        // without any cause no resource request.
        if (!managedDeviceResources.isEmpty()) {
            List<DeviceResource> deviceResources = driver.getDeviceResources();
            for (DeviceResource managedDeviceResource : managedDeviceResources) {
                // Only managed resources with a discovered counterpart are updated. Resources the
                // driver no longer reports are left as they are, and discovered resources with no
                // managed match are never added here.
                DeviceResource deviceResource = DeviceResources.search(managedDeviceResource, deviceResources);
                if (deviceResource != null) {
                    // Holds only the differing properties; an empty map means the resource is
                    // already current and nothing is written.
                    Map<NmsProperty, Object> properties = DeviceResources.difference(deviceResource, managedDeviceResource);
                    if (!properties.isEmpty()) {
                        log.info("updating resource '{}' SNMP information of device '{}'", managedDeviceResource.getId(), managedDeviceResource.getDevice().getIp());
                        entityService.lupdate(getClass().getName(), managedDeviceResource, properties);
                    }
                }
            }
        }
    }

    /**
     * Updates IP SLAs.
     *
     * @param driver
     * @throws SnmpConnectorException
     */
    private void updateIpSlas(Driver driver) throws SnmpConnectorException {
        Set<IpSla> managedIpSlas = driver.getDevice().getIpSlas();
        // Follows the same pattern as resources: existing managed IP SLAs are only updated, never
        // added or removed, and the driver is skipped when the device has none.
        if (!managedIpSlas.isEmpty()) {
            List<IpSla> ipSlas = driver.getIpSlas();
            for (IpSla managedIpSla : managedIpSlas) {
                IpSla ipSla = IpSlas.search(managedIpSla, ipSlas);
                if (ipSla != null) {
                    Map<NmsProperty, Object> properties = IpSlas.difference(ipSla, managedIpSla);
                    if (!properties.isEmpty()) {
                        log.info("updating IP SLA '{}' SNMP information of device '{}'", managedIpSla.getId(), managedIpSla.getDevice().getIp());
                        entityService.lupdate(getClass().getName(), managedIpSla, properties);
                    }
                }
            }
        }
    }

    /**
     * Updates QoS classes.
     *
     * @param driver
     * @throws SnmpConnectorException
     */
    private void updateQosClasses(Driver driver) throws SnmpConnectorException {
        Set<Interface> interfaces = driver.getDevice().getInterfaces();
        for (Interface iface : interfaces) {
            // NOTE: We only update managed interfaces with QoS classes.
            if (iface.isManaged() && (iface.getQosClassCount() > 0)) {
                // Unlike the other steps, this queries the driver once per qualifying interface
                // and passes only that interface's ifIndex.
                List<QosClass> qosClasses = driver.getQosClasses(Arrays.asList(iface.getIfIndex()));
                for (QosClass managedQosClass : iface.getQosClasses()) {
                    // A managed class with no discovered counterpart is left unchanged.
                    QosClass qosClass = QosClasses.search(managedQosClass, qosClasses);
                    if (qosClass != null) {
                        // NOTE: A diference between a qos class and its counterpart can be a property to add, modify, and/or delete.
                        Map<NmsEntity, Map<NmsProperty, Object>> qosClassAndPropertyChanges = QosClasses.difference(qosClass, managedQosClass);
                        // Each entry targets one entity, either the class itself or one of its
                        // Property objects, together with the values to write to it.
                        for (Map.Entry<NmsEntity, Map<NmsProperty, Object>> entry : qosClassAndPropertyChanges.entrySet()) {
                            log.info("updating QoS class '{}' SNMP information of interface '{}' of device '{}'", managedQosClass.getId(),
                                    managedQosClass.getIface().getId(), managedQosClass.getIface().getDevice().getIp());
                            if (entry.getKey() instanceof QosClass) {
                                // First, see if we have to remove any original QosClass Property objects.
                                List<Property> propertiesToRemove = (List<Property>) entry.getValue().get(QosClass.Prop.removeProperties);
                                // The listed Property objects are deleted first; the same change
                                // map is then applied to the class by the update below.
                                if (propertiesToRemove != null && !propertiesToRemove.isEmpty()) {
                                    entityService.remove(getClass().getName(), propertiesToRemove);
                                }
                            }
                            entityService.lupdate(getClass().getName(), entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: if nextInt returns 3, the offset is (3 - 12) * 5 minutes = -45 minutes, or
     * -2,700,000 ms. A return of 0 gives -60 minutes and 24 gives +60 minutes.
     */
    private static long randomDelta() {
        // NOTE: Random offset between -1 and +1 hour, in 5 minute steps.
        return ((RANDOM.nextInt(RANDOM_MAX) - UNITS_PER_HOUR) * 5 * 60 * 1000L);
    }
}
