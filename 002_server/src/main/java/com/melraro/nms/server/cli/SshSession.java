/*
 * Runs commands on a remote host over SSH through JSch. connect opens one password-authenticated
 * session that accepts only host keys already listed in the user's known_hosts file. execute opens
 * a new exec channel on that session for each command, and disconnect ends the session, so connect
 * must succeed before either is called.
 */
package com.melraro.nms.server.cli;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

public class SshSession extends Cli {

  private Session session;

  public SshSession(String host) throws UnknownHostException {
    super(host, 22);
  }

  public SshSession(String host, int port, Charset charset) throws UnknownHostException {
    super(host, port, charset);
  }

  @Override
  public void connect(String user, String password) throws IOException, LoginException {
    JSch jsch = new JSch();
    boolean connected = false;
    try {
      // As SSHConnector, only a host key in the user's known_hosts file is trusted.
      jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
      session = jsch.getSession(user, getIp(), getPort());
      session.setConfig("StrictHostKeyChecking", "yes");
      session.setPassword(password);
      // The 15000 ms limit covers the connection, host-key check and authentication.
      session.connect(15000);
      connected = true;
    } catch (JSchException ex) {
      // A failure whose message starts with "Auth fail" becomes LoginException, and every other
      // JSch failure becomes IOException.
      if (ex.getMessage().startsWith("Auth fail")) {
        throw new LoginException();
      } else {
        throw new IOException(ex);
      }
    } catch (Exception e) {
      throw new IOException(e);
    } finally {
      // Keep the session open for execute() unless connecting failed
      if (!connected && session != null) {
        session.disconnect();
      }
    }

  }

  @Override
  public String execute(String command, boolean prompt) throws IOException {

    Channel channel = null;
    try {
      channel = session.openChannel("exec");
      ((ChannelExec) channel).setCommand(command);
      channel.connect();
      if (prompt) {
        // The output is read fully here, before the finally block closes the channel.
        return new OpenStreamReader(channel.getInputStream(), getCharset()).capture();
      } else {
        // Wait before the channel is disconnected
        try {
          // The output is never read here, and the 1.5 s pause gives the command time to run.
          Thread.sleep(1500);
        } catch (InterruptedException ex) {}
        return null;
      }
    } catch (JSchException e) {
      throw new IOException(e);
    } finally {
      if (channel != null) {
        channel.disconnect();
      }
    }
  }

  @Override
  public void disconnect() {
    session.disconnect();
  }


}
