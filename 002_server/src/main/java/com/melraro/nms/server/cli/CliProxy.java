/*
 * Bridges one interactive terminal on a device to a pair of messaging topics, and runs on its own
 * thread. run picks SSH or a plain socket on port 23, then forwards every chunk the device sends
 * to the "input." topic. Bytes that arrive on the "output." topic go through processMessage and
 * are written to the device. When the device stream ends or fails, run sends a final marker byte,
 * unregisters, and removes itself from the CliProxyManager. The manager's timer uses isActive to
 * close proxies that have received no messages for five minutes.
 */
package com.melraro.nms.server.cli;

import com.melraro.nms.common.messaging.MessagingManager;
import com.melraro.nms.common.messaging.SerializedMessageListener;
import com.melraro.nms.model.Device;
import com.melraro.nms.server.drivers.cli.BaseConnector;
import com.melraro.nms.server.drivers.cli.SSHConnector;
import com.melraro.nms.server.drivers.cli.SocketConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.schmizz.sshj.userauth.UserAuthException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CliProxy extends SerializedMessageListener<byte[]> implements Runnable {

  private static final Logger LOG = LoggerFactory.getLogger(CliProxy.class);

  /**
   * Idle limit of 300000 ms (5 minutes), measured from the last message that arrived on the output
   * topic.
   */
  private static final long TIMEOUT = 1000 * 60 * 5;

  private Device device;
  private String username;
  private String password;
  private String topic;
  private String inputTopic;
  private String outputTopic;
  private MessagingManager messagingManager;
  private CliProxyManager cliProxyManager;
  private int columns;
  private int rows;
  private BaseConnector connector;
  private long lastMessageReceivedTime;

  public CliProxy(Device device, String username, String password, String topic,
      MessagingManager messagingManager, CliProxyManager cliProxyManager, int columns, int rows) {
    this.device = device;
    this.username = username;
    this.password = password;
    this.topic = topic;
    this.messagingManager = messagingManager;
    this.cliProxyManager = cliProxyManager;
    this.columns = columns;
    this.rows = rows;
    inputTopic = "input." + topic;
    outputTopic = "output." + topic;
    // Starting the clock at construction keeps a new proxy active until it has been idle for a
    // full TIMEOUT.
    lastMessageReceivedTime = System.currentTimeMillis();
  }

  @Override
  public void run() {
    try {
      // Only SSH gets the credentials and the terminal size; every other protocol type opens a
      // socket to port 23.
      connector =
          device.getConnectionProtocolType() == Device.CliProtocol.SSH
              ? new SSHConnector(device.getIp(), username, password, columns, rows)
              : new SocketConnector(device.getIp(), 23);
      try {
        messagingManager.addMessageListener(outputTopic, this);
        connector.connect();
        InputStream input = connector.getInput();
        byte[] buffer = new byte[2048];
        int read = -1;
        // Each message gets a fresh array of exactly the bytes read, because the 2048-byte buffer
        // is reused on the next read. The loop ends only when the device stream reports end of
        // input or throws.
        while ((read = input.read(buffer)) != -1) {
          byte[] bytes = new byte[read];
          System.arraycopy(buffer, 0, bytes, 0, read);
          messagingManager.sendMessage(inputTopic, bytes);
        }
      } finally {
        connector.disconnect();
      }
    } catch (UserAuthException ex) {
      // On authentication failure the 0xFE marker goes out first, and the finally block still
      // sends 0xFF after it.
      LOG.info("authentication failed for: device = '" + device.getIp() + "', topic = '" + topic
          + "'");
      // Authentication failed token
      messagingManager.sendMessage(inputTopic, new byte[] {(byte) 0xFE});
    } catch (IOException ex) {
      LOG.info("CLI proxy disconnected from: device = '" + device.getIp() + "', topic = '" + topic
          + "'");
    } finally {
      // End of input stream token.
      messagingManager.sendMessage(inputTopic, new byte[] {(byte) 0xFF});
      // The listener is removed before the proxy is dropped from the manager, so no more user
      // input reaches a closed connector. The manager's remove may stop its timer if this was the
      // last proxy.
      messagingManager.removeMessageListener(outputTopic, this);
      messagingManager.removeTopic(inputTopic);
      cliProxyManager.remove(topic);
    }
  }

  /**
   * Only disconnects the connector; unregistering and removal from the manager are left to the
   * finally block in run.
   */
  public void close() {
    connector.disconnect();
  }

  public Device getDevice() {
    return device;
  }

  public String getTopic() {
    return topic;
  }

  public boolean isActive() {
    return System.currentTimeMillis() - lastMessageReceivedTime < TIMEOUT;
  }

  @Override
  protected void processMessage(byte[] bytes) {
    // Every incoming message, even an empty one, refreshes the idle clock. Output coming from the
    // device does not refresh it.
    OutputStream output = connector.getOutput();
    lastMessageReceivedTime = System.currentTimeMillis();
    try {
      output.write(bytes);
      output.flush();
    } catch (IOException ex) {
      LOG.error("error while processing message for CLI proxy: device = '" + device.getIp()
          + "', topic = '" + topic + "'", ex);
    }
  }

}
