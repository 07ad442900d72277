/*
 * Abstract base for a remote command-line session. It stores the target host, port and charset,
 * and leaves connecting, running commands and disconnecting to subclasses. The two-argument
 * constructor uses UTF-8, and the one-argument execute waits for output.
 */
package com.melraro.nms.server.cli;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

public abstract class Cli {

  private int port;
  private String ip;
  private Charset charset;

  public Cli(String host, int port, Charset charset) throws UnknownHostException {
    this.ip = host;
    this.port = port;
    this.charset = charset;
  }

  public Cli(String host, int port) throws UnknownHostException {
    this(host, port, Charset.forName("UTF-8"));
  }

  public int getPort() {
    return port;
  }

  public String getIp() {
    return ip;
  }

  public Charset getCharset() {
    return charset;
  }
  
  /**
   * Delegates with prompt set to true, so the subclass reads and returns the command's output
   * rather than returning right away.
   */
  public String execute(String command) throws IOException {
    return execute(command, true);
  }

  public abstract void connect(String user, String password) throws IOException, LoginException;

  public abstract String execute(String command, boolean prompt) throws IOException;

  public abstract void disconnect();

}
