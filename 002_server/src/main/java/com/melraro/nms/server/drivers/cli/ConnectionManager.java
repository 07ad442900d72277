/*
 * Chooses and creates the CLI driver for a device. The class name is the device property found
 * under its sysObjectID with the ".connection" suffix; it is loaded by reflection, built with its
 * no-argument constructor and bound to the device. A missing, empty or unloadable name falls back
 * to CiscoDriver.
 */
package com.melraro.nms.server.drivers.cli;

import com.melraro.nms.common.DeviceUtil;
import com.melraro.nms.model.Device;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionManager {

	private static final Logger log = LoggerFactory
			.getLogger(ConnectionManager.class);
	/**
	 * The one shared instance; getDriver keeps no state between calls.
	 */
	private static final ConnectionManager INSTANCE = new ConnectionManager();
        
        /**
         * Creates a driver and binds it to a specific device
         *
         * @param device
         * @return The driver
         * @see CLIDriver
         */
	public CLIDriver getDriver(Device device) {
            CLIDriver connectionDriver = null;
            String className = DeviceUtil.getProperty(device.getSysObjectID(),
                    ".connection");
            Class<?> connectionDriverType = null;
            if ((className != null) && !className.isEmpty()) {
                try {
                    connectionDriverType = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    log.trace("Error while loading device {} ConnectionDriver class {}",device.getIp(),e);
                }
            }
            if (connectionDriverType == null) {
                connectionDriverType = CiscoDriver.class;
            }
            try {
                // A failure here, including a class that is not a CLIDriver, is only logged, and
                // the method then returns null without binding.
                connectionDriver = (CLIDriver) connectionDriverType
                        .getConstructor().newInstance();
            } catch (Exception e) {
                log.error("ConnectionManager new instance ",e);
            }
            if (connectionDriver != null) {
                connectionDriver.bind(device);
            }
            return connectionDriver;
	}

	public static ConnectionManager getInstance() {
		return INSTANCE;
	}

}
