/*
 * Collects a device's inventory text and stores it as an INVENTORY DeviceInformation record. run
 * requires the device to be inventory-enabled, managed and reachable. It then uses a Telnet CLI
 * session if Telnet is enabled and SNMP otherwise; a failure on the chosen path is logged and
 * never falls back to the other path. Each connection is closed in finally, and a record is
 * created only when the retrieved text is not blank. main builds a sample SNMP device and runs the
 * retriever once.
 */
package com.melraro.nms.server.agent.snmp;

import com.melraro.nms.common.StringUtil;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceInformation;
import com.melraro.nms.model.SnmpVersion;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.drivers.cli.CLIDriver;
import com.melraro.nms.server.drivers.cli.ConnectionManager;
import com.melraro.nms.server.drivers.cli.DriverRetriever;
import com.melraro.nms.server.drivers.snmp.Driver;
import com.melraro.nms.server.drivers.snmp.DriverManager;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SNMPInventoryRetriever implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(DriverRetriever.class);
    /**
     * Its flags choose the retrieval path; it can be replaced through setDevice before run.
     */
    private Device device;
    private EntityServiceLocal entityService;

    public SNMPInventoryRetriever(Device device, EntityServiceLocal entityService) {
        this.device = device;
        this.entityService = entityService;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public void run() {
        // Stays null when no path applies or retrieval fails, which skips the create at the end.
        String content = null;
        if (device.isInventory() && device.isManaged() && device.isReachable()) {
            if (device.isTelnetable()) {
                log.debug("retriving '{}' inventory by Telnet", device.getIp());
                // Starts as null so that finally disconnects only a driver that was actually
                // obtained.
                CLIDriver connectionDriver = null;
                try {
                    if (device.isManaged() && device.isReachable() && device.isTelnetable()) {
                        connectionDriver = ConnectionManager.getInstance().getDriver(device);
                        content = connectionDriver.getIntentoryData();
                    }
                } catch (Exception e) {
                    log.warn("error while retrieving inventory by CLI: device '" + device.getIp() + "'", e);
                } finally {
                    if (connectionDriver != null) {
                        connectionDriver.disconnect();
                    }
                }
            } else if (device.isSnmpable()) {
                log.debug("retriving '{}' inventory by SNMP", device.getIp());
                Driver driver = DriverManager.getInstance().getDriver(device);
                try {
                    // Exceptions are caught and logged so that a failed read leaves content null
                    // instead of ending run.
                    content = driver.getInventory();
                } catch (Exception e) {
                    log.warn("error while retrieving inventory by SNMP: device '" + device.getIp() + "'", e);
                } finally {
                    if (driver != null) {
                        driver.unbind();
                    }
                }
            }
        }

        if (StringUtil.isNotBlank(content)) {
            // The record holds the device's IP and id and is timestamped with the current time.
            DeviceInformation inventory = new DeviceInformation(device.getIp());
            inventory.setDeviceId(device.getId());
            inventory.setDate(new Date());
            inventory.setType(DeviceInformation.Type.INVENTORY);
            inventory.setDeviceInformation(content);

            entityService.create(getClass().getName(), inventory);
        }
    }

    /**
     * Sample run against a fixed SNMP v2 device with inventory left at its default; the entity
     * service is passed as null.
     */
    public static void main(String... args) {

        Device device = new Device("203.0.113.10");
        device.setSnmpable(true);
        device.setManaged(true);
        device.setReachable(true);
        device.setSnmpPublicCommunity("COMMUNITY_PLACEHOLDER");
        device.setSnmpVersion(SnmpVersion.V2);
        device.setSysObjectID("1.3.6.1.4.1.9.1.576");


        SNMPInventoryRetriever retriever = new SNMPInventoryRetriever(device, null);

        retriever.run();
    }
}
