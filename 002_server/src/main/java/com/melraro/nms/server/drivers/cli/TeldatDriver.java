/*
 * Reads the configuration of Teldat routers over the CLI. connect sets the star-ended prompt and
 * the "User: " login pattern before logging in. Unless the prompt is already the configuration
 * one, it then sends "P 4", waits for a Config> prompt and updates the prompt.
 * getDeviceConfigurationData runs "sh conf" in that mode and keeps the output only if it ends with
 * the end-of-command marker.
 */
package com.melraro.nms.server.drivers.cli;

import com.melraro.nms.common.StringUtil;
import com.melraro.nms.model.Device;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Teldat CLI Driver.
 * 
 * 
 */
public class TeldatDriver extends CLIBaseDriver {
    private static final Logger log = LoggerFactory.getLogger(TeldatDriver.class);
    private static final Pattern LOGIN = Pattern.compile("User: ");
    private static final Pattern PROMPT = Pattern.compile(".*\\*");
    private static final String CONFIG = " Config>";
    private static final Pattern CONFIG_PATTERN = Pattern.compile(".*Config>");
    private static final String CONFIG_MODE_ON = "P 4";
    private static final Pattern END_COMMAND = Command.END_CMD;

    /**
     * Establish a connection with the device. This method should look for the prompt character, set pagination, login or any other policy required.
     *
     * @throws LoginException
     * @throws IOException
     */
    @Override
    public void connect () throws LoginException, IOException {
        // Both patterns must be set before login, which uses them to spot the user prompt and the
        // final prompt.
        conn.setPrompt(PROMPT);
        conn.setUserName(LOGIN);
        conn.connect();
        conn.login();
        if (!conn.getPrompt().pattern().endsWith(CONFIG)) {
            log.debug(CONFIG_MODE_ON);
            BaseConnector bc = conn;
            bc.write(CONFIG_MODE_ON);
            // Reading up to Config> makes sure the mode switch has finished before updatePrompt
            // and any further command.
            bc.read(CONFIG_PATTERN);
            bc.updatePrompt();
        }
    }

    @Override
    public String getDeviceConfigurationData() throws IOException, LoginException {
        connect();
        String showRun = runCommand("sh conf").trim();
        // Output whose last line does not match END_COMMAND is discarded and null is returned;
        // blank output is also logged as a privilege error.
        if (!StringUtil.lastLineMatches(showRun, END_COMMAND)) {
            if (StringUtil.isBlank(showRun)) {
                log.error("user privilege error on device {} ", device.getIp());
            }
            showRun = null;
        }
        disconnect();
        return showRun;
    }

    @Override
    public String closeTicketData() throws IOException, LoginException {
        // Close-ticket and inventory data are not supported; both return null.
        return null;
    }

    @Override
    public String getIntentoryData() {
        return null;
    }

    public static void main(String[] args) {
        Device device = new Device("192.168.206.162");
        device.setTelnetable(true);
        device.setManaged(true);
        device.setReachable(true);
        device.setTelnetUser("netops");
        device.setTelnetPassword("<password>");
        TeldatDriver driver = null;
        try {
            if (device.isManaged() && device.isReachable() && device.isTelnetable()) {
                driver = new TeldatDriver();
                driver.bind(device);
                System.out.println(driver.getDeviceConfigurationData());
            }
        } catch (Exception e) {
            System.out.println("ConnectionTeldatDriver device " + device.getIp());
            System.out.println("ConnectionTeldatDriver Exception " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (driver != null) {
                driver.disconnect();
            }
        }
    }
}
