/*
 * Reads and records device configuration and inventory text. Stored snapshots come from a named
 * query through the entity service. Live data comes from a CLI connection driver obtained from
 * ConnectionManager, or, for inventory on SNMP-only devices, from an SNMP driver; each driver is
 * disconnected or unbound in a finally block. New snapshots are dated and persisted, and a
 * project-wide gather hands one DriverRetriever per eligible device to the DeviceConnectionAgent.
 */
package com.melraro.nms.server;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceInformation;
import com.melraro.nms.server.agent.DeviceConnectionAgent;
import com.melraro.nms.server.drivers.cli.CLIDriver;
import com.melraro.nms.server.drivers.cli.ConnectionManager;
import com.melraro.nms.server.drivers.cli.DriverRetriever;
import com.melraro.nms.server.drivers.snmp.CiscoDriver;
import com.melraro.nms.server.drivers.snmp.Driver;
import com.melraro.nms.server.drivers.snmp.DriverManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class DeviceInformationServiceBean implements DeviceInformationServiceRemote {

    private static final Logger log = LoggerFactory.getLogger(DeviceInformationServiceBean.class);

    @EJB(beanInterface = EntityServiceLocal.class)
    private EntityServiceLocal entityService;

    @SuppressWarnings("unchecked")
    public List<DeviceInformation> getStoredInformation(long id, DeviceInformation.Type type) {
        List<DeviceInformation> resultList = Collections.emptyList();
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("deviceId", id);
        parameters.put("type", type);
        resultList = entityService.getEntities(
                "FindByDeviceAndType", parameters, true, true, 10, 0);

        return resultList;
    }

    /**
     * Configuration always goes through the CLI path. For inventory, a telnet-capable device uses
     * the CLI even if it also supports SNMP; a device with neither, or any other type, yields
     * null.
     */
    public String getCurrentInfo(Device device, DeviceInformation.Type type) throws LoginException {
        String response = null;
        if (type.equals(DeviceInformation.Type.CONFIGURATION)) {
            response = getCurrentConfig(device);
        } else if (type.equals(DeviceInformation.Type.INVENTORY)) {
            if (device.isTelnetable()) {
                response = getCurrentInventorybyConnection(device);
            } else if (device.isSnmpable()) {
                response = getCurrentInventory(device);
            }
        }
        return response;
    }

    /**
     * Returns the empty string rather than null when the driver is not a CiscoDriver or the SNMP
     * call fails, unlike the CLI methods, which return null.
     */
    public String getCurrentInventory(Device device) {
        String response = "";
        Driver driver = DriverManager.getInstance().getDriver(device);
        try {
            /**
             * This method assumed for Cisco devices but it can be extended for other types.
             */
            if (driver instanceof CiscoDriver) {
                CiscoDriver d = (CiscoDriver) driver;
                response = d.getInventory();

            }
        } catch (Exception e) {
            log.error("DeviceConfigService.getCurrentInventory IOException " + e);
            e.printStackTrace();
        } finally {
            driver.unbind();
        }
        return response;
    }

    public String getCurrentInventorybyConnection(Device device) throws LoginException {
        String response = null;
        // ConnectionManager may return null, in which case no connection is attempted and the
        // method returns null; LoginException is not caught and reaches the caller.
        CLIDriver connectionDriver = ConnectionManager.getInstance().getDriver(device);
        if (connectionDriver != null) {
            try {
                response = connectionDriver.getIntentoryData();
            } catch (IOException e) {
                log.error("DeviceConfigService.getCurrentInventorybyConnection IOException " + e);

            } finally {
                // Disconnects even after an IOException, which is logged and turns into a null
                // result.
                connectionDriver.disconnect();
            }
        }
        return response;
    }

    public String getCurrentConfig(Device device) throws LoginException {
        String response = null;

        CLIDriver connectionDriver = ConnectionManager.getInstance().getDriver(device);
        if (connectionDriver != null) {
            try {
                response = connectionDriver.getDeviceConfigurationData();
            } catch (IOException e) {
                log.error("DeviceConfigService.getCurrentConfig IOException " + e);

            } finally {
                connectionDriver.disconnect();
            }
        }
        return response;
    }

    public String getName() {
        return "DeviceConfigServiceRemote";
    }

    public DeviceInformation createDeviceConfiguration(DeviceInformation deviceConfig) {
        // Overwrites any date already set on the passed object with the current time before
        // persisting, and returns the entity the service gives back.
        deviceConfig.setDate(new Date());
        DeviceInformation entity = this.entityService.create(this.getClass().getName(), deviceConfig);
        return entity;
    }

    @SuppressWarnings("unchecked")
    public void gatherDeviceConfigurationByProject(long id) {
        List<Device> devices = this.entityService.getEntities("Device.findByProject", Collections
                .singletonMap("projectId", id), true, true);
        // schedule here
        DeviceConnectionAgent dc = DeviceConnectionAgent.getInstance();
        for (Device device : devices) {
            // Only devices that are telnet-capable, managed and reachable are passed to the agent;
            // nothing is persisted or returned here directly.
            if (device.isTelnetable() && device.isManaged() && device.isReachable()) {
                dc.execute(new DriverRetriever(device, null, null));
            }
        }

    }
}
