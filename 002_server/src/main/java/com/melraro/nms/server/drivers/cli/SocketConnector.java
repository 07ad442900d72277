/*
 * Talks to a CLI over a plain TCP socket at a given IPv4 address and port, passing the socket
 * streams to the base connector. login answers an optional user-name prompt and then the password
 * prompt, and takes the prompt that follows as the session prompt.
 */
package com.melraro.nms.server.drivers.cli;

import com.melraro.nms.common.Pair;
import com.melraro.nms.common.Regex;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket connection class. 
 * 
 */
public class SocketConnector extends BaseConnector implements Connector {
    private static final Logger log = LoggerFactory.getLogger(SocketConnector.class);
    private Socket socket;

    /**
     * ip must be a dotted IPv4 address; null or anything else throws IllegalArgumentException
     * naming the value.
     */
    public SocketConnector (String ip, int port) {
        super("user", "password");
        if (ip != null && Regex.IP4_ADDRESS_PATTERN.matcher(ip).matches()) {
            this.ip = ip;
            this.port = port;
        } else {
            throw new IllegalArgumentException("ip = " + ip);
        }
    }

    public String getIp () {
        return this.ip;
    }

    @Override
    public void disconnect () {
        try {
            // Close errors are only logged, and socket is cleared so that a later connect starts
            // fresh.
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            log.error("TelnetConnector.disconnect() ", e);
        }
        socket = null;
    }

    @Override
    public void connect () throws IOException {
        log.info("connecting to {}", ip);
        // Connect timeout is 10 s, as TelnetConnector's. No read timeout is set: the CLI proxy's
        // reads wait for an interactive user, and CliProxyManager closes an idle proxy.
        socket = new Socket();
        socket.connect(new InetSocketAddress(ip, port), 10000);
        setStreams(socket.getInputStream(), socket.getOutputStream());
    }

    @Override
    public void login () throws LoginException, IOException {
        log.info("login to {}", getIp());
        Pair<StringBuilder, Pattern> response = read(userName, PASSWORD_PATTERN);
        // read reports which pattern matched, and it is compared here by identity with the one
        // passed in. A user-name prompt seen a second time, or after the password, means the
        // credentials were refused.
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
