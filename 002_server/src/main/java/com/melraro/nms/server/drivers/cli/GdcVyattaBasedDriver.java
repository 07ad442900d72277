package com.melraro.nms.server.drivers.cli;

import com.melraro.nms.common.StringUtil;
import com.melraro.nms.model.Device;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

/**
 * GDC Vyatta-based driver.
 * 
 */
public class GdcVyattaBasedDriver extends CLIBaseDriver {
    /**
     * Reuses the shared end-of-command pattern, so a configuration counts as complete only when
     * its last line matches it.
     */
    private static final Pattern END_COMMAND = Command.END_CMD;
    private static final int PORT = 2601;

    public GdcVyattaBasedDriver() {
        // Sets the inherited date format to month and day, for example "Jan 5"; only the base
        // class reads it.
        format = new SimpleDateFormat("MMM d");
    }

    /**
     * Establish a connection with the device. This method should look for the prompt character, set pagination, login or any other policy
     * required.
     *
     * @throws LoginException
     * @throws IOException
     */
    @Override
    public void connect() throws LoginException, IOException {
        // The port must be set before connecting; this device is reached on 2601 rather than the
        // connector default.
        conn.setPort(PORT);
        conn.connect();
        conn.login();
        // Privileged mode is entered before paging is turned off, so the paging command runs with
        // full rights.
        tryPrivilegedMode(device.getPrivilegeModePassword());
        runCommand("terminal length 0");
    }

    @Override
    public String runCommand(String command) throws IOException {
        // The last line of the raw output is assumed to be the prompt and is cut off. If the
        // output has no line break, nothing is left.
        String strReturn = super.runCommand(command);
        // drop everything from the last line break on
        return strReturn.substring(0, Math.max(0, strReturn.lastIndexOf('\n')));
    }

    /**
     * Retrieve the device configuration.
     *
     * @return configuration, or null.
     * @throws IOException
     * @throws LoginException
     */
    @Override
    public String getDeviceConfigurationData() throws IOException, LoginException {
        connect();
        String showRun = runCommand("show running-config").trim();
        // Output that does not end with the end-of-command line is treated as truncated or refused
        // and is returned as null.
        if (!StringUtil.lastLineMatches(showRun, END_COMMAND)) {
            // The "Unknown command:" text is taken to mean the account lacks rights to show the
            // configuration.
            if (showRun.contains("Unknown command:")) {
                log.error("user privilege error on device {} ", device.getIp());
            }
            showRun = null;
        }
        // This is skipped when an exception is thrown above, so the caller must disconnect on
        // failure.
        disconnect();
        return showRun;
    }

    @Override
    public String closeTicketData() throws IOException, LoginException {
        connect();
        StringBuilder telnetResponse = new StringBuilder();
        telnetResponse.append("\n");
        telnetResponse.append("show version");
        telnetResponse.append("\n");
        telnetResponse.append(runCommand("show version"));
        telnetResponse.append("\n");
        telnetResponse.append("show log");
        telnetResponse.append("\n");
        telnetResponse.append(runCommand("show log"));
        disconnect();
        return telnetResponse.toString();
    }

    @Override
    public String getIntentoryData() {
        return null;
    }

    public static void main(String[] args) {
        Device device = new Device("192.168.22.42");
        device.setTelnetable(true);
        device.setManaged(true);
        device.setReachable(true);
        device.setTelnetUser("root");
        device.setTelnetPassword("<password>");
        device.setPrivilegeModePassword("<password>");
        device.setConnectionProtocolType(Device.CliProtocol.SSH);
        GdcVyattaBasedDriver driver = null;

        try {
            if (device.isManaged() && device.isReachable() && device.isTelnetable()) {
                driver = new GdcVyattaBasedDriver();
                driver.bind(device);
                System.out.println("closeTicket " + driver.getDeviceConfigurationData());
            }
        } catch (Exception e) {
            System.out.println("TelnetRetriever device " + device.getIp());
            System.out.println("TelnetRetriever Exception " + e.getMessage());
        } finally {
            if (driver != null) {
                driver.disconnect();
            }
        }
    }
}
