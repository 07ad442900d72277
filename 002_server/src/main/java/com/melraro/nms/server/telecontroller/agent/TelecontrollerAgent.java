/*
 * Runs the listening side for telecontrollers as one shared instance. start creates the maps, a
 * fair lock, a validation timer and an accept thread that wraps each incoming socket in a
 * Telecontroller. New connections wait in a map keyed by network id until their first message lets
 * them register under their IMEI, which succeeds only if a device is found for it. The public
 * management methods look a registered connection up by IMEI and forward the command, starting the
 * agent first if it is not running. The lock serialises changes to both maps between the accept
 * thread, reader threads and the timer.
 */
package com.melraro.nms.server.telecontroller.agent;

import com.melraro.nms.common.telecontroller.TelecontrollerException;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.Property;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.agent.Agent;
import com.melraro.nms.server.agent.ConnectionAgent;
import com.melraro.nms.server.agent.connection.DeviceTestWrapper;
import com.melraro.nms.server.agent.connection.TelecontrollerConnectionTester;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("PMD.CallSuperFirst")
public final class TelecontrollerAgent implements Agent, Runnable {
	
	/**
	 * Telecontroller compares this with field 0 of each received message to raise its reset flag.
	 */
	public static final String RESET_TRACK_STATUS = "29";

    /**
     * Default listening port, replaced by the TelecontrollerAgent.port property in setProperties.
     */
    public static final int PORT = 1100;

    /**
     * Inactivity limit in milliseconds, 360000 = 6 minutes; with checks every 60 s a silent
     * connection is dropped between 6 and 7 minutes after its last message.
     */
    private static final long TIMEOUT = 360000L;

    private static final Logger log = LoggerFactory.getLogger(TelecontrollerAgent.class);

    private static TelecontrollerAgent INSTANCE = new TelecontrollerAgent();

    /**
     * Each Telecontroller constructor reads its timing settings from here, so these need to be set
     * before connections are accepted.
     */
    private Map<String, Property> properties;

    private Lock lock;

    /**
     * Registered connections keyed by IMEI; the only map the management methods and isReachable
     * consult.
     */
    private Map<String, Telecontroller> telecontrollers;

    /**
     * Accepted connections that have not yet sent a message, keyed by network id.
     */
    private Map<String, Telecontroller> unregisteredTelecontrollers;

    private int port = PORT;

    private ServerSocket serverSocket;

    private Timer timer;

    /**
     * Set only after the accept thread has started; stop clears it first so the accept loop does
     * not log the exception its closed socket causes.
     */
    private boolean running;

    private TelecontrollerAgent() {
    }

    @Override
    public void start() {
        try {
        	// The maps are created here, not at construction, which is why isReachable checks for
        	// null before start.
        	lock = new ReentrantLock(true);
            telecontrollers = new ConcurrentHashMap<String, Telecontroller>();
            unregisteredTelecontrollers = new ConcurrentHashMap<String, Telecontroller>();
            timer = new Timer(TelecontrollerValidator.class.getName(), true);
            // First validation after 60 s, then every 60 s, on a daemon timer thread.
            timer.schedule(new TelecontrollerValidator(), 60000L, 60000L);

            Thread thread = Executors.defaultThreadFactory().newThread(this);
            thread.setName("TelecontrollerAgent");
            thread.setDaemon(true);
            thread.start();

            running = true;
        } catch (Exception e) {
            log.error("error while starting telecontroller agent", e);
        }
    }

    @Override
    public void stop() {
        running = false;
        // running is cleared before the server socket closes, so the IOException from accept is
        // not logged as an error.
        timer.cancel();

        log.info("stopping agent...");
        try {
            lock.lock();
            try {
                // disconnect calls back into remove, which takes the same lock again; this works
                // because the lock is reentrant, and the concurrent maps allow removal while
                // iterating.
                for (Telecontroller telecontroller : telecontrollers.values()) {
                    telecontroller.disconnect("Stopping agent");
                }
                for (Telecontroller telecontroller : unregisteredTelecontrollers.values()) {
                    telecontroller.disconnect("Stopping agent");
                }
                telecontrollers.clear();
                unregisteredTelecontrollers.clear();
            } finally {
                lock.unlock();
                // Closed in finally so the accept loop ends even if a disconnect throws.
                serverSocket.close();
            }
        } catch (IOException e) {
            log.error("error while stopping agent", e);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setProperties(Map<String, Property> props) {
        properties = props;
        port = Property.toInt(props.get("TelecontrollerAgent.port"), PORT);
    }

    public Map<String, Property> getProperties() {
        return properties;
    }

    public static TelecontrollerAgent getInstance() {
        return INSTANCE;
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(port);
            // Each accepted socket is handed to add on this thread; the loop ends when stop closes
            // the socket and accept throws.
            while (!serverSocket.isClosed()) {
                log.debug("waiting for new connections...");
                Socket socket = serverSocket.accept();
                add(socket);
            }
        } catch (IOException e) {
            if (isRunning()) {
                log.error("error while waiting for new connections", e);
            }
        }
    }

    /**
     * A second connection from the same host and port replaces the first in the unregistered map,
     * and the first is disconnected.
     */
    void add(Socket socket) {
        lock.lock();
        try {
            Telecontroller telecontroller = new Telecontroller(this, socket);
            Telecontroller oldTelecontroller = unregisteredTelecontrollers.put(telecontroller.getNetworkId(), telecontroller);

            log.info("telecontroller connected: telecontroller = '{}'", telecontroller);

            if (oldTelecontroller != null) {
                oldTelecontroller.disconnect("New telecontroller with same network id: " + telecontroller.getNetworkId());
            }

        } catch (IOException e) {
            // If the constructor cannot open the streams, the socket is closed and nothing is
            // stored.
            try {
                socket.close();
            } catch (IOException ioe) {
                log.error("error while registering telecontroller: socket = '{}'", socket);
            }
        } finally {
            lock.unlock();
        }
    }

    private void suggestConnectionTest(Device device) {
        ConnectionAgent.getInstance().getChainExecutor().add(new DeviceTestWrapper(device, new TelecontrollerConnectionTester(device.getId())));
    }

    /**
     * Called from the reader thread on the first message; the connection leaves the unregistered
     * map whatever the outcome.
     */
    void register(Telecontroller telecontroller) {
        lock.lock();
        try {
            unregisteredTelecontrollers.remove(telecontroller.getNetworkId());
            String imei = telecontroller.getImei();
            // The device is found by passing the IMEI to the cache's byIp lookup; if none is found
            // the connection is disconnected instead of being stored.
            Device device = ServerManager.getInstance().getDeviceCache().byIp(imei);
            if (device != null) {
                telecontroller.setDeviceId(device.getId());
                // A second connection with the same IMEI replaces the earlier entry here.
                telecontrollers.put(imei, telecontroller);
                // Each successful registration queues a connection test with the connection agent.
                suggestConnectionTest(device);
                log.info("telecontroller registered: telecontroller = '{}'", telecontroller);
            } else {
                // telecontrollers not registered in data base are disconnected
                log.warn("A telecontroller tried to connect, but it is not present in this data base: telecontroller = '{}' ",
                        telecontroller);
                telecontroller.disconnect("Not registered in NMS");
            }
        } finally {
            lock.unlock();
        }
    }

    void remove(Telecontroller telecontroller) {
        lock.lock();
        try {
            // Removes under both keys, since the caller does not say which map holds the
            // connection.
            telecontrollers.remove(telecontroller.getImei());
            unregisteredTelecontrollers.remove(telecontroller.getNetworkId());
        } finally {
            lock.unlock();
        }
    }

    /** Management */

    public boolean isReachable(String imei) {
        // False before start, while the map does not exist yet.
        return telecontrollers != null && telecontrollers.get(imei) != null;
    }

    public String getLocation(String imei) {
        return telecontroller(imei).getLocation();
    }

    public String getPortsStatus(String imei) {
        return telecontroller(imei).getPortsStatus();
    }
    
    public boolean telecontrollerWasReset(String imei){
    	return telecontroller(imei).deviceWasReset();
    }

    public boolean setPortsStatus(String imei, String portsStatus) {
        return telecontroller(imei).setPortsStatus(portsStatus);
    }

    public String getADStatus(String imei) {
        return telecontroller(imei).getADStatus();
    }

    /**
     * Starts the agent if it is not running, then throws TelecontrollerException with code 03 when
     * no connection is registered under the IMEI.
     */
    private Telecontroller telecontroller(String imei) {
        if (!isRunning()) {
            start();
        }
        Telecontroller telecontroller = telecontrollers.get(imei);
        if (telecontroller == null) {
            throw new TelecontrollerException("03");
        }
        return telecontroller;
    }

    /** Tasks */

    private class TelecontrollerValidator extends TimerTask {

        /**
         * Disconnects every connection, registered or not, whose last message is older than
         * TIMEOUT; for example, last contact at 0 and a check at 360001 ms disconnects it.
         */
        @Override
        public void run() {

            log.debug("validating telecontrollers...");

            lock.lock();
            try {
                long time = System.currentTimeMillis();
                for (Telecontroller telecontroller : telecontrollers.values()) {
                    if (time - telecontroller.getLastContactTime() > TelecontrollerAgent.TIMEOUT) {
                        telecontroller.disconnect("inactivity");
                    }
                }
                for (Telecontroller telecontroller : unregisteredTelecontrollers.values()) {
                    if (time - telecontroller.getLastContactTime() > TelecontrollerAgent.TIMEOUT) {
                        telecontroller.disconnect("inactivity");
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    }
}
