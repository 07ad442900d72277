package com.melraro.nms.server.drivers.cli;

import com.melraro.nms.model.Device;

import java.io.IOException;

import javax.security.auth.login.LoginException;

/**
 * Juniper driver.
 * 
 * 
 */
public class JuniperDriver extends CLIBaseDriver {

    /**
     * Establish a connection with the device. This method should look for the prompt character, set pagination, login or any other policy required.
     *
     * @throws LoginException
     * @throws IOException
     */
    @Override
    public void connect () throws LoginException, IOException {
        conn.connect();
        conn.login();
        // Turns off CLI paging so "show configuration" returns in a single read.
        runCommand("set cli screen-length 0");
    }

    /**
     * Retrieve the device configuration.
     *
     * @return the configuration.
     */
    @Override
    public String getDeviceConfigurationData () throws IOException, LoginException {
        connect();
        // Unlike the other drivers, there is no end-of-command check, so a partial configuration
        // is returned as is.
        String showRun = runCommand("show configuration").trim();
        // Skipped when an exception is thrown, so the caller must disconnect on failure.
        disconnect();
        return showRun;
    }

    /**
     * Inventory data is not supported.
     *
     * @return null
     * @throws IOException
     * @throws LoginException
     */
    @Override
    public String getIntentoryData () throws IOException, LoginException {
        return null;
    }

    @Override
    public String closeTicketData () throws IOException, LoginException {
        // Close-ticket data is not supported for this device.
        return null;
    }

    public static void main (String[] args) {
        Device device = new Device("192.168.204.200");
        device.setTelnetable(true);
        device.setManaged(true);
        device.setReachable(true);
        device.setTelnetUser("fieldops");
        device.setTelnetPassword("<password>");
        device.setConnectionProtocolType(Device.CliProtocol.TELNET);
        device.setHostname("sw_Juniper");

        JuniperDriver driver = null;
        try {
            driver = new JuniperDriver();
            driver.bind(device);
            System.out.println("configuration: " + driver.getDeviceConfigurationData());
        } catch (Exception e) {
            System.out.println(" exception ");
            e.printStackTrace();
        } finally {
            if (driver != null) {
                driver.disconnect();
            }
        }
    }
}
