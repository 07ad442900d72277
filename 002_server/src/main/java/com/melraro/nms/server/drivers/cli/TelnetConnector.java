/*
 * Opens a telnet session to an IPv4 device on port 23 with the Apache Commons Net client and
 * passes its streams to the base connector. login follows the same rules as the socket connector:
 * an optional user-name prompt, then the password, and the prompt that follows becomes the session
 * prompt.
 */
package com.melraro.nms.server.drivers.cli;

import com.melraro.nms.common.Pair;
import com.melraro.nms.common.Regex;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

import org.apache.commons.net.telnet.TelnetClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Infrastructure to provide telnet session to a cli based device
 * 
 * 
 */
public class TelnetConnector extends BaseConnector implements Connector {

    /**
     * TELNET default port
     */
    public static final int PORT = 23;
    private static final Logger log = LoggerFactory.getLogger(TelnetConnector.class);

    private TelnetClient telnet;

    /**
     * A null or non-IPv4 address throws IllegalArgumentException with no message.
     */
    public TelnetConnector (String ip, String user, String password) {
        super(user, password);
        if (ip != null && Regex.IP4_ADDRESS_PATTERN.matcher(ip).matches()) {
            this.ip = ip;
            port = PORT;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public String getIp () {
        return this.ip;
    }

    @Override
    public void disconnect () {
        try {
            if (telnet != null) {
                telnet.disconnect();
            }
        } catch (Exception e) {
            log.error("TelnetConnector.disconnect() ", e);
        }
        telnet = null;
    }

    /**
     * Connect to a device
     *
     * @throws IOException
     */
    @Override
    public void connect () throws IOException {
        log.info("TelnetAgent try to connect {}", ip);
        telnet = new TelnetClient();
        telnet.setConnectTimeout(10000);
        telnet.connect(ip, port);
        // The 30 s read timeout is set after connect because it applies to the open socket; reads
        // that stall longer fail with an exception rather than blocking forever.
        telnet.setSoTimeout(30000);
        setStreams(telnet.getInputStream(), telnet.getOutputStream());
    }

    /**
     * Login to the device.
     *
     * @throws LoginException
     * @throws IOException
     */
    @Override
    public void login () throws LoginException, IOException {
        log.info("TelnetConnector try to login {}", getIp());
        // Seeing the user-name pattern again after sending the user or the password means the
        // login was refused.
        Pair<StringBuilder, Pattern> response = read(userName, PASSWORD_PATTERN);
        if (response.getObjectB() == userName) {
            write(user);
            response = read(userName, PASSWORD_PATTERN);
            if (response.getObjectB() == userName) {
                throw new LoginException();
            }
        }
        write(password);
        response = read(userName, prompt);
        if (response.getObjectB() == userName) {
            throw new LoginException();
        }
        changePrompt(response.getObjectA());
    }
}
