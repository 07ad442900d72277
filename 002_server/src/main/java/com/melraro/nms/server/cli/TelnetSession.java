/*
 * Telnet implementation of Cli that drives a remote shell by sending lines and polling for
 * replies. connect negotiates the terminal options and reads the banner. It then logs in, taking
 * the banner's last line as the login prompt. Finally it sends an empty line and stores the last
 * line of the reply as the prompt. Each later capture in OpenStreamReader waits for that prompt
 * and cuts the output there. execute and the private helpers share one reader and one writer,
 * which exist only after connect.
 */
package com.melraro.nms.server.cli;

import com.melraro.nms.common.StringUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.apache.commons.net.telnet.WindowSizeOptionHandler;

public class TelnetSession extends Cli {

  /**
   * Minimum number of quiet polling cycles a capture waits for. With the reader's 550 ms cycle,
   * that is about 2.2 seconds.
   */
  private static final int DEFAULT_EMPTY_CYCLES = 4;

  /**
   * Returns the text after the last newline, for example "banner\nlogin: " gives "login: ". Text
   * with no newline is returned whole.
   */
  public static String lastLine(String str) {
    int i = str.lastIndexOf("\n") + 1;
    return i == 0 ? str : str.substring(i);
  }

  private int emptyCycles = DEFAULT_EMPTY_CYCLES;
  private OpenStreamReader reader;
  private TelnetClient telnetClient;
  private PrintStream writer;

  public TelnetSession(String host) throws UnknownHostException {
    super(host, 23);
  }

  public TelnetSession(String host, int port, Charset charset) throws UnknownHostException {
    super(host, port, charset);
  }



  @Override
  public void connect(String user, String password) throws IOException, TimeoutException,
      LoginException {
    telnetClient = new TelnetClient();

    try {
      // Offers the VT100 terminal type, go-ahead suppression and a 120-column window. The echo
      // handler neither requests nor accepts echo.
      telnetClient.addOptionHandler(new TerminalTypeOptionHandler("VT100", false, false, true,
          false));
      telnetClient.addOptionHandler(new SuppressGAOptionHandler(true, true, true, true));
      telnetClient.addOptionHandler(new WindowSizeOptionHandler(120, 0, true, false, true, false));
      telnetClient.addOptionHandler(new EchoOptionHandler(false, false, false, false));

      telnetClient.connect(getIp(), getPort());
      telnetClient.setSoTimeout(20 * 1000);
    } catch (InvalidTelnetOptionException ex) {
      throw new IOException(ex);
    } catch (SocketException ex) {
      throw new IOException(ex);
    }
    reader = new OpenStreamReader(telnetClient.getInputStream(), getCharset());
    writer = new PrintStream(telnetClient.getOutputStream());

    // Waits for at least six quiet cycles so that the whole banner, ending with the login prompt,
    // is read.
    String initLine = reader.capture(6);


    login(lastLine(initLine), user, password);

    // The reply to an empty line ends with the shell prompt, and it becomes the stop string for
    // every later capture.
    reader.setStopString(lastLine(sendAndCapture("")));
  }

  @Override
  public void disconnect() {
    try {
      telnetClient.disconnect();
    } catch (IOException ex) {
      // ignore
    }

  }

  public int getEmptyCycles() {
    return emptyCycles;
  }

  /**
   * Returns null before connect, because the reader does not exist yet.
   */
  public String getPrompt() {
    return reader == null ? null : reader.getStopString();
  }

  public void setPrompt(String prompt) {
    if (reader != null) {
      reader.setStopString(prompt);
    }
  }


  /**
   * Login counts as rejected when the login prompt shows up again in the reply to the password. In
   * that case the session is disconnected and a LoginException is thrown.
   */
  private void login(String loginPrompt, String user, String password) throws IOException,
      LoginException, TimeoutException {
    String passPrompt = sendAndCapture(user);

    // The text of this extra capture is discarded. It only consumes the rest of the password
    // prompt.
    if (!passPrompt.contains("\n")) {
      // Capture again when the reply holds no line break
      capture();
    }
    String loginOutput = sendAndCapture(password);
    if (StringUtil.isBlank(loginOutput)) {
      // This uses the reader's default of three quiet cycles instead of emptyCycles.
      loginOutput = reader.capture();
    }
    if (loginOutput.contains(loginPrompt)) {
      disconnect();
      throw new LoginException();
    }
  }

  @Override
  public String execute(String command, boolean prompt) throws IOException {

    // With prompt false, the output stays unread and ends up at the front of the next capture.
    send(command);
    return prompt ? capture() : null;
  }

  private String sendAndCapture(String command) throws IOException, TimeoutException {

    send(command);
    return capture();
  }

  private void send(String command) {
    // println ends the line with the platform line separator.
    writer.println(command);
    writer.flush();
  }

  private String capture() throws TimeoutException, IOException {

    // emptyCycles serves as the minimum quiet-cycle count. The reader's maxEmptyCycles still
    // limits the total wait.
    return reader.capture(getEmptyCycles());
  }

  public void setEmptyCycles(int emptyCycles) {
    this.emptyCycles = emptyCycles;

  }
}
