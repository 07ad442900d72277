/*
 * Creates, tracks and expires CliProxy instances, keyed by topic. openCli loads the device,
 * registers a proxy under its topic and starts it on a daemon thread. The first open also starts a
 * timer that closes idle proxies every two minutes. A proxy removes itself through remove when its
 * run ends. Removing the last one cancels the timer, and the next openCli starts it again. The
 * fair lock makes registration and removal mutually exclusive, so the timer state stays consistent
 * with the map.
 */
package com.melraro.nms.server.cli;

import com.melraro.nms.common.Startable;
import com.melraro.nms.model.Device;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ServerManager;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CliProxyManager implements Startable {

  private static final Logger LOG = LoggerFactory.getLogger(CliProxyManager.class);

  /**
   * Sweep every 120000 ms, so an idle proxy is closed roughly between five and seven minutes after
   * its last input.
   */
  private static final long PERIOD = 1000 * 60 * 2;

  private Map<String, CliProxy> cliProxies = new ConcurrentHashMap<String, CliProxy>();
  private Lock lock = new ReentrantLock(true);
  private Timer timer;

  public String openCli(EntityServiceLocal entityService, long deviceId, String username,
      String password, String topic, int columns, int rows) {
    lock.lock();
    try {
      Device device = entityService.getEntity(Device.class, deviceId, true);
      LOG.info("opening CLI proxy for: device = '{}', topic = '{}'", device.getIp(), topic);
      CliProxy cliProxy =
          new CliProxy(device, username, password, topic,
              ServerManager.getInstance().getMessagingManager(), this, columns, rows);
      // The proxy is put into the map before its thread starts, so its own remove call always
      // finds the entry. If the topic is already present, the new proxy replaces the old entry.
      cliProxies.put(topic, cliProxy);
      Thread thread = Executors.defaultThreadFactory().newThread(cliProxy);
      thread.setName(CliProxy.class.getSimpleName() + "-" + device.getIp());
      thread.setDaemon(true);
      thread.start();
      // The timer is null before the first open and again after stop, so this restarts the sweeper
      // on demand.
      if (timer == null) {
        start();
      }
    } finally {
      lock.unlock();
    }
    return topic;
  }

  public void closeCli(long deviceId, String topic) {
    CliProxy cliProxy = cliProxies.get(topic);
    // Unknown topics are ignored. Closing only disconnects, and the proxy's thread later calls
    // remove.
    if (cliProxy != null) {
      LOG.info("closing CLI proxy for: device = '{}', topic = '{}'", cliProxy.getDevice().getIp(),
          topic);
      cliProxy.close();
    }
  }

  @Override
  public void start() {
    LOG.info("starting " + CliProxyManager.class.getSimpleName() + "...");
    timer = new Timer(CliProxyManager.class.getSimpleName(), true);
    // The first sweep runs immediately, then every PERIOD. The timer thread is a daemon.
    timer.schedule(new StaleCliProxyRemover(), 0, PERIOD);
  }

  @Override
  public void stop() {
    LOG.info("stopping " + CliProxyManager.class.getSimpleName() + "...");
    timer.cancel();
    timer = null;
  }

  void remove(String topic) {
    lock.lock();
    try {
      cliProxies.remove(topic);
      if (cliProxies.isEmpty()) {
        // Stopping here means the next openCli will start a new timer.
        stop();
      }
    } finally {
      lock.unlock();
    }
  }

  private class StaleCliProxyRemover extends TimerTask {

    @Override
    public void run() {
      // The concurrent map allows proxies to be removed by their own threads while this loop
      // iterates.
      for (CliProxy cliProxy : cliProxies.values()) {
        if (!cliProxy.isActive()) {
          closeCli(cliProxy.getDevice().getId(), cliProxy.getTopic());
        }
      }
    }
  }

}
