package com.melraro.nms.server.drivers.cli;

import com.melraro.nms.model.Device;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

/**
 * Vyatta-based driver.
 * 
 */
public class VyattaDriver extends CLIBaseDriver {
    /**
     * Login and shell prompt patterns must be set before connect(), because login() reads with
     * them.
     */
    private static final Pattern LOGIN = Pattern.compile(".*login: ");
    private static final Pattern PROMPT = Pattern.compile(".*:~\\$ ");
    /**
     * A static SimpleDateFormat is not thread safe, so concurrent closeTicketData calls can garble
     * the date.
     */
    private static SimpleDateFormat formatDate = new SimpleDateFormat("MMM d");

    /**
     * Establish a connection with the device. This method should look for the prompt character, set pagination, login or any other policy
     * required.
     *
     * @throws LoginException
     * @throws IOException
     */
    @Override
    public void connect() throws LoginException, IOException {
        conn.setPrompt(PROMPT);
        conn.setUserName(LOGIN);
        conn.connect();
        conn.login();
        // Turns off paging so full outputs come back in one read.
        runCommand("terminal length 0");
    }

    /**
     * Retrieve the device configuration.
     *
     * @return configuration.
     * @throws IOException
     * @throws LoginException
     */
    @Override
    public String getDeviceConfigurationData() throws IOException, LoginException {
        connect();
        // There is no end-of-command check, so partial output is returned as is.
        String showRun = runCommand("show configuration").trim();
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
        // The log is read from /var/log/messages, filtered by today's date in syslog's form,
        // where a day with a single digit is space-padded, for example "Mar  7".
        telnetResponse.append(runCommand("cat /var/log/messages | grep -i \"" + formatDate.format(new Date()).replaceFirst(" (\\d)$", "  $1") +"\""));
        telnetResponse.append("\n");
        telnetResponse.append("show date");
        telnetResponse.append("\n");
        telnetResponse.append(runCommand("show date"));
        // Skipped when an exception is thrown, so the caller must disconnect on failure.
        disconnect();
        return telnetResponse.toString();
    }

    @Override
    public String getIntentoryData() {
        return null;
    }

    public static void main(String[] args) {
        Device device = new Device("192.168.22.210");
        device.setTelnetable(true);
        device.setManaged(true);
        device.setReachable(true);
        device.setTelnetUser("vyatta");
        device.setTelnetPassword("<password>");
        VyattaDriver driver = null;

        try {
            if (device.isManaged() && device.isReachable() && device.isTelnetable()) {
                driver = new VyattaDriver();
                driver.bind(device);
                System.out.println("closeTicket " + driver.closeTicketData());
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
