/*
 * Drives Huawei VRP devices over the CLI. connect opens the inherited connection, logs in and
 * turns paging off. getIntentoryData and closeTicketData each wrap their commands between connect
 * and disconnect and collect the runCommand output in order. getDeviceConfigurationData instead
 * picks an SSH or telnet session from the device's protocol type. It enters system view, turns
 * paging off on the vty lines and returns the current configuration, closing the session in a
 * finally block.
 */
package com.melraro.nms.server.drivers.cli;

import com.melraro.nms.model.Device;
import com.melraro.nms.server.cli.SshSession;
import com.melraro.nms.server.cli.TelnetSession;

import java.io.IOException;

import javax.security.auth.login.LoginException;

/**
 * Huawei HUAWEI Versatile Routing Platform Software.
 * 
 *
 */
public class HuaweiDriver extends CLIBaseDriver {

    /**
     * The display commands read by closeTicketData; only the version command is also used by
     * getIntentoryData.
     */
    private static final String DISPLAY_CLOCK_CMD = "display clock";
    private static final String SHOW_VERSION_CMD = "display version";
    private static final String SHOW_LOG_CMD = "display logbuffer";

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
        // Paging is disabled for this login so that long outputs come back whole rather than
        // stopping at a paging prompt.
        runCommand("screen-length 0 temporary");
    }

    @Override
    public String getDeviceConfigurationData () throws IOException, LoginException {
        String host = device.getIp();
        // Uses standalone sessions instead of the inherited connection, so connect() and
        // disconnect() are not used on this path; each session is closed once read.
        switch (device.getConnectionProtocolType()) {
            case SSH:
                SshSession session = new SshSession(host);
                try {
                    session.connect(device.getTelnetUser(), device.getTelnetPassword());
                } catch (com.melraro.nms.server.cli.LoginException e) {
                    // The session layer's own LoginException is rethrown as the javax.security
                    // type this method declares.
                    throw new LoginException();
                }
                try {
                    // The three setup commands move into the vty user interface and set its screen
                    // length to 0, so the configuration dump is not paged; only the last command's
                    // output is returned.
                    session.execute("system-view", false);
                    session.execute("user-interface vty 0 4", false);
                    session.execute("screen-length 0", false);
                    return session.execute("display current-configuration");
                } finally {
                    session.disconnect();
                }
            case TELNET:
                TelnetSession telnetSession = new TelnetSession(host);
                try {
                    telnetSession.connect(device.getTelnetUser(), device.getTelnetPassword());
                } catch (com.melraro.nms.server.cli.LoginException e) {
                    throw new LoginException();
                }
                try {
                    telnetSession.setEmptyCycles(6);
                    telnetSession.setPrompt("");

                    telnetSession.execute("system-view");
                    telnetSession.execute("user-interface vty 0 4");
                    String out = telnetSession.execute("screen-length 0");
                    // With the prompt cleared for the setup commands, the last line of the
                    // screen-length output is taken as the device prompt, and the configuration
                    // command is then read against it.
                    telnetSession.setPrompt(TelnetSession.lastLine(out));
                    return telnetSession.execute("display current-configuration");
                } finally {
                    telnetSession.disconnect();
                }
            // A null protocol type never reaches here, because switching on a null enum throws
            // NullPointerException.
            default:
                throw new IllegalArgumentException("Unknown cli protocol type " + device.getConnectionProtocolType());
        }
    }

    /**
     * Publish the device inventory data.
     *
     * @return
     * @throws IOException
     * @throws LoginException
     */
    @Override
    public String getIntentoryData () throws IOException, LoginException {
        // Inventory is only the display version output.
        connect();
        StringBuilder connectionResponse = new StringBuilder();
        connectionResponse.append(runCommand(SHOW_VERSION_CMD));
        disconnect();
        return connectionResponse.toString();
    }

    @Override
    public String closeTicketData () throws IOException, LoginException {
        // Each section is the command name followed by its output, and the clock is read last.
        connect();
        StringBuilder connectionResponse = new StringBuilder();
        connectionResponse.append("\n");
        connectionResponse.append(SHOW_VERSION_CMD);
        connectionResponse.append(runCommand(SHOW_VERSION_CMD));
        connectionResponse.append("\n");
        connectionResponse.append(SHOW_LOG_CMD);
        connectionResponse.append("\n");
        connectionResponse.append(runCommand(SHOW_LOG_CMD));
        connectionResponse.append("\n");
        connectionResponse.append("\n");
        connectionResponse.append(runCommand(DISPLAY_CLOCK_CMD));
        disconnect();
        return connectionResponse.toString();
    }

    /**
     * Manual run against one device; the finally block calls disconnect whether or not the fetch
     * failed.
     */
    public static void main (String[] args) {
        Device device = new Device("172.23.0.57");
        device.setTelnetable(true);
        device.setManaged(true);
        device.setReachable(true);
        device.setTelnetUser("netops");
        device.setTelnetPassword("<password>");

        HuaweiDriver driver = null;
        try {
            driver = new HuaweiDriver();
            driver.bind(device);
            System.out.println(driver.getDeviceConfigurationData());
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("ConnectionCiscoDriver device " + device.getIp());
            System.out.println("ConnectionCiscoDriver Exception " + e.getMessage());
        } finally {
            if (driver != null) {
                driver.disconnect();
            }
        }
    }
}
