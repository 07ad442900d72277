/*
 * Remote view for reading a device's stored configuration and inventory records by type, fetching
 * the current ones from the device, storing a new record and gathering configuration for a whole
 * project.
 */
package com.melraro.nms.server;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceInformation;

import java.util.List;

import javax.ejb.Remote;
import javax.security.auth.login.LoginException;

/**
 * Remote view of the stored and current device configuration and inventory.
 */
@Remote
public interface DeviceInformationServiceRemote extends Service {

    List<DeviceInformation> getStoredInformation(long id, DeviceInformation.Type type);

    /**
     * Like getCurrentConfig and getCurrentInventorybyConnection, this may throw LoginException,
     * while getCurrentInventory declares none.
     */
    String getCurrentInfo(Device device, DeviceInformation.Type type) throws LoginException;

    String getCurrentInventory(Device device);

    String getCurrentInventorybyConnection(Device device) throws LoginException;

    String getCurrentConfig(Device device) throws LoginException;

    DeviceInformation createDeviceConfiguration(DeviceInformation deviceConfig);

    void gatherDeviceConfigurationByProject(long id);
}
