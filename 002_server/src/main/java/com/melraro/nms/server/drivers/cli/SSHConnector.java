/*
 * Opens an interactive shell over SSH with the sshj client and hands its streams to the base
 * connector, which does the reading and writing. connect does everything up to the shell,
 * including password authentication, so login only has to wait for the first prompt. disconnect
 * closes the shell, the session and the client, in that order.
 */
package com.melraro.nms.server.drivers.cli;

import com.melraro.nms.common.Pair;

import java.io.IOException;
import java.util.Collections;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.Session;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSH Connector
 * 
 * 
 */
public class SSHConnector extends BaseConnector {
    /**
     * SSH default port
     */
    public static final int PORT = 22;
    private static final Logger log = LoggerFactory.getLogger(SSHConnector.class);
    private SSHClient ssh;
    private Session session;
    private Session.Shell shell;
    private String ip;

    /**
     * columns and rows size the vt100 pseudo-terminal; the short constructor uses 120 by 512.
     */
    public SSHConnector (String ip, String user, String password, int columns, int rows) {
        super(user, password, columns, rows);
        this.ip = ip;
        port = PORT;
    }

    public SSHConnector (String ip, String user, String password) {
        this(ip, user, password, 120, 512);
    }

    @Override
    public void disconnect () {
        super.disconnect();
        // Nested finally blocks make the session and the client close even when closing an earlier
        // one throws; the exception is logged, not passed on.
        try {
            try {
                if (shell != null) {
                    shell.close();
                }
            } finally {
                try {
                    if (session != null) {
                        session.close();
                    }
                } finally {
                    if (ssh != null) {
                        ssh.disconnect();
                    }
                }
            }
        } catch (Exception e) {
            log.error("SSHConnector.disconnect() ", e);
        }
        ssh = null;
    }

    /**
     * Connect to the device
     *
     * @throws IOException
     */
    @Override
    public void connect () throws IOException {
        log.info("SSHConnector try to connect {}", ip);
        ssh = new SSHClient();
        ssh.setConnectTimeout(10000);
        // Host keys are checked against the user's known_hosts file, so a host not listed there
        // fails the connect.
        ssh.loadKnownHosts();
        ssh.connect(ip, port);
        log.info("SSHConnector try to login {}", ip);
        ssh.authPassword(user, password);
        session = ssh.startSession();
        session.allocatePTY("vt100", columns, rows, 0, 0, Collections.emptyMap());
        shell = session.startShell();
        setStreams(shell.getInputStream(), shell.getOutputStream());
    }

    /**
     * Login to the device.
     *
     * @throws LoginException
     * @throws IOException
     */
    @Override
    public void login () throws LoginException, IOException {
        // The text read up to the prompt goes to changePrompt.
        Pair<StringBuilder, Pattern> response = read(getPrompt());
        changePrompt(response.getObjectA());
    }

    public static void main (String... args) {
    }
}
