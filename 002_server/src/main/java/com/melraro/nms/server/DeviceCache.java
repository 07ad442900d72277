/*
 * Keeps every loaded device in three concurrent maps, keyed by id, ip and alias, and keeps them in
 * step through entity listener callbacks. The constructor fills the maps once from the entity
 * service. After that, persists add devices while the licensed device count allows, and removes
 * drop all three keys. Updates of a device, or of an interface, IP SLA, QoS class or device
 * resource, re-put the owning device and clear stale ip or alias keys. Lookups return whatever
 * instance was last stored, or null.
 */
package com.melraro.nms.server;

import com.melraro.nms.common.Objects;
import com.melraro.nms.common.licensing.Licenses;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.listener.EntityListenerAdapter;
import com.melraro.nms.server.licensing.LicenseValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple in-memory cache to manage information about {@link Device}s.
 */
public final class DeviceCache extends EntityListenerAdapter {

    private static final Logger log = LoggerFactory.getLogger(DeviceCache.class);

    /**
     * ConcurrentHashMap rejects null keys and values, so storing or removing a device whose id, ip
     * or alias is null throws NullPointerException.
     */
    private Map<Long, Device> devicesById = new ConcurrentHashMap<Long, Device>();
    private Map<String, Device> devicesByIp = new ConcurrentHashMap<String, Device>();
    private Map<String, Device> devicesByAlias = new ConcurrentHashMap<String, Device>();

    /**
     * Creates a cache with devices retrieved using the specified <code>entityService</code>.
     * 
     * @param entityService to be used to fetch devices
     */
    DeviceCache(EntityServiceLocal entityService) {
        load(entityService);
    }

    /**
     * Returns a device from the cache corresponding to the supplied <code>id</code>, null if it doesn't exist.
     */
    public Device byId(long id) {
        return devicesById.get(id);
    }

    /**
     * Returns a device from the cache corresponding to the supplied <code>ip</code>, null if it doesn't exist.
     */
    public Device byIp(String ip) {
        return devicesByIp.get(ip);
    }

    /**
     * Returns a device from the cache corresponding to the supplied <code>alias</code>, null if it doesn't exist.
     */
    public Device byAlias(String alias) {
        return devicesByAlias.get(alias);
    }

    /**
     * Returns a copy of the list of devices in this cache.
     */
    public List<Device> all() {
        return new ArrayList<Device>(devicesById.values());
    }

    public void postPersist(Object entity) {
        if (entity instanceof Device) {
            // Compares the current cache size with the license limit; with a limit of 50 and 50
            // cached devices, the new device is left out of the cache.
            int devicesAllowed = (Integer) LicenseValidator.validate().get(Licenses.LICENSE_DEVICE_COUNT);
            if(devicesById.size() < devicesAllowed) {
                Device device = (Device) entity;
                add(device);
                log.info("device added to the cache: id = '{}', ip = '{}', alias = '{}' ", device.getId(), device
                        .getIp(), device.getAlias());
            }
        }
    }

    public void postRemove(Object entity) {
        if (entity instanceof Device) {
            Device device = (Device) entity;
            // Each key is removed without checking which device it now maps to, unlike the update
            // path below.
            devicesById.remove(device.getId());
            devicesByIp.remove(device.getIp());
            devicesByAlias.remove(device.getAlias());
            log.info("device removed from the cache: id = '{}', ip = '{}', alias = '{}' ", device.getId(), device
                    .getIp(), device.getAlias());
        }
    }

    public void postUpdate(Object entity) {
        Device device = null;
        if (entity instanceof Device) {
            device = (Device) entity;
        } else if (entity instanceof Interface) {
            device = ((Interface) entity).getDevice();
        } else if (entity instanceof IpSla) {
            device = ((IpSla) entity).getDevice();
        } else if (entity instanceof QosClass) {
            Interface iface = ((QosClass) entity).getIface();
            if (iface != null) {
                device = iface.getDevice();
            }
        } else if (entity instanceof DeviceResource) {
            device = ((DeviceResource) entity).getDevice();
        }
        if (device != null) {
            // The previous instance under this id is kept so that the keys it used can be compared
            // with the new ones.
            Device oldDeviceById = devicesById.put(device.getId(), device);
            devicesByIp.put(device.getIp(), device);
            devicesByAlias.put(device.getAlias(), device);
            if (log.isDebugEnabled()) {
                log.debug("device updated in the cache: id = '{}', ip = '{}', alias = '{}' ", device.getId(), device
                        .getIp(), device.getAlias());
            }
            if (oldDeviceById != null && !Objects.equal(device.getIp(), oldDeviceById.getIp())) {
                Device deviceByIp = devicesByIp.get(oldDeviceById.getIp());
                if (oldDeviceById.equals(deviceByIp)) {
                    devicesByIp.remove(oldDeviceById.getIp());
                    log.info("device ip changed: ip = '{}', old ip = '{}'", device.getIp(), oldDeviceById.getIp());
                }
            }
            // Same cleanup for a changed alias.
            if (oldDeviceById != null && !Objects.equal(device.getAlias(), oldDeviceById.getAlias())) {
                Device deviceByAlias = devicesByAlias.get(oldDeviceById.getAlias());
                if (oldDeviceById.equals(deviceByAlias)) {
                    devicesByAlias.remove(oldDeviceById.getAlias());
                    log.info("device alias changed: alias = '{}', old alias = '{}'", device.getAlias(), oldDeviceById
                            .getAlias());
                }
            }
        }
    }

    private void load(EntityServiceLocal entityService) {
        log.info("loading devices...");
        @SuppressWarnings("unchecked")
        List<Device> devices = entityService.getEntities("Device.findAll", null, true, true, (Integer) LicenseValidator
                .validate().get(Licenses.LICENSE_DEVICE_COUNT), 0);
        log.info("'{}' devices loaded", devices.size());
        for (Device device : devices) {
            add(device);
        }
    }

    /**
     * Puts the device under all three keys; a device sharing an ip or alias with another replaces
     * that entry in the ip or alias map.
     */
    private void add(Device device) {
        devicesById.put(device.getId(), device);
        devicesByIp.put(device.getIp(), device);
        devicesByAlias.put(device.getAlias(), device);
    }

}
