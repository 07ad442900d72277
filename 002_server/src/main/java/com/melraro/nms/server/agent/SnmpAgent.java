/*
 * Polls devices over SNMP on a fixed five-minute schedule and keeps a per-device retriever map in
 * step with entity persist, remove and update events. start() looks up the entity and device
 * services through JNDI, builds the chain executor, fills the map from the device cache and then
 * schedules SnmpTask. Each SnmpTask run hands every eligible retriever to the executor and later
 * records one DeviceProcessTime with launch and finish counts. The map is shared by the timer
 * thread and the listener callbacks under the fair lock, and stop() cancels the timer, shuts the
 * executor down and empties the map.
 */
package com.melraro.nms.server.agent;

import com.melraro.nms.common.Counter;
import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.licensing.Licenses;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceProcessTime;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.listener.EntityListenerAdapter;
import com.melraro.nms.model.listener.EntityListenerProxy;
import com.melraro.nms.server.DeviceServiceLocal;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ProjectWebServiceManager;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.agent.connection.TicketCommitter;
import com.melraro.nms.server.agent.snmp.DeviceSnmpRetriever;
import com.melraro.nms.server.agent.snmp.SNMPChainExecutor;
import com.melraro.nms.server.licensing.LicenseValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton reached through getInstance(); the constructor is private, so it is only created by
 * the INSTANCE field.
 */
public class SnmpAgent extends EntityListenerAdapter implements Agent {
    private final static Logger log = LoggerFactory.getLogger(SnmpAgent.class);

    /**
     * Period between SNMP runs in milliseconds, also used to line the first run up with a
     * five-minute boundary.
     */
    public static final long ITERATION_DELAY = 300000l;  //5 minutes
    public static final int TIMEOUT = 5000;

    private static final SnmpAgent INSTANCE = new SnmpAgent();

    /**
     * Passed to the SNMPChainExecutor when start() builds it, so a change through setMaxThreads
     * only applies from the next start().
     */
    private int maxThreads = 50;

    private Timer timer;

    /**
     * Keyed by device id; rebuilt in start(), changed by the entity listener callbacks and emptied
     * by stop().
     */
    private Map<Long, DeviceSnmpRetriever> deviceSnmpRetrievers;
    private TicketCommitter ticketCommitter;

    /**
     * Fair lock that guards changes to, and iteration over, deviceSnmpRetrievers.
     */
    private Lock lock;

    private EntityServiceLocal entityService;
    private DeviceServiceLocal deviceService;

    private SNMPChainExecutor chainExecutor;

    private int remainingUpsChargeThreshold = 85;

    private ProjectWebServiceManager projectWebServiceManager;

    /**
     * One run of SNMP retrieval that listens on a Counter to learn when the devices it counts have
     * finished and then stores timing statistics.
     */
    private class SnmpTask extends TimerTask implements Counter.CounterListener {
        private long begin;
        private int statsLaunchedCount;
        private int statsIgnoreCount;
        private Counter statsFinishedCounter;
        /**
         * Fair lock that keeps the statistics of one run from being written by two threads at
         * once; it is reentrant, so run() can call reached() while holding it.
         */
        private Lock doneLock = new ReentrantLock(true);

        /**
         * Called as a Counter listener, and directly from run() with a null event; only the thread
         * that gets doneLock writes the statistics, and a thread that fails tryLock returns
         * without doing anything.
         */
        public void reached(Counter.CounterEvent event) {
            if (doneLock.tryLock()) {
                try {
                    long end = System.currentTimeMillis();
                    // Skipped devices are counted straight away, so they are subtracted here; for
                    // example 10 devices, 3 skipped and 5 retrievers done gives a counter value of
                    // 8 and 5 finished.
                    int statsFinishedCount = statsFinishedCounter.getValue() - statsIgnoreCount;

                    entityService.create(getClass().getName(), new DeviceProcessTime(begin, end, statsLaunchedCount, statsFinishedCount,
                        DeviceProcessTime.Type.SNMP_AGENT));

                    // Detaching and clearing the counter marks the run as recorded, so the next
                    // run() does not write its statistics a second time.
                    statsFinishedCounter.removeCountListener(this);
                    statsFinishedCounter = null;
                    log.info("SNMP information retrieval lasted {} seconds", (end - begin) / 1000);
                } catch (Exception ex) {
                    log.error("SnmpTask.run()", ex);
                } finally {
                    doneLock.unlock();
                }
            }
        }

        @Override
        public void run() {
            log.info("starting SNMP information retrieval...");
            try {
                // A non-null counter means the last run's statistics were never written, so they
                // are saved now before begin and the counts are reset.
                if (statsFinishedCounter != null && doneLock.tryLock()) {
                    try {
                        //the previous iteration did not finish; record its stats
                        //before starting a new one
                        reached(null);
                    } finally {
                        doneLock.unlock();
                    }
                }
                retrieveSnmpInformation();
            } catch (Exception ex) {
                log.error("SnmpTask.run()", ex);
            }
        }

        /**
         * Counter contributions come from two sources: retrievers added to the executor with the
         * counter, and devices skipped here, which count once each.
         */
        private void retrieveSnmpInformation() {
            begin = System.currentTimeMillis();
            statsLaunchedCount = 0;
            statsIgnoreCount = 0;

            // With no retrievers no counter is created, so this run writes no DeviceProcessTime.
            if (!deviceSnmpRetrievers.isEmpty()) {
                lock.lock();
                try {
                    log.info("retrieving SNMP information from {} devices", deviceSnmpRetrievers.size());

                    // Counter starts at 0 with one threshold at size minus one, and this task is
                    // registered as its listener for reached events.
                    statsFinishedCounter = new Counter(0, new int[]{deviceSnmpRetrievers.size() - 1});
                    statsFinishedCounter.addCountListener(this);

                    for (DeviceSnmpRetriever retriever : deviceSnmpRetrievers.values()) {
                        Device device = retriever.getDevice();

                        // Stays true for unmanaged or unreachable devices, for devices that are
                        // SNMP-capable but not tracking stats, and when the executor refuses the
                        // retriever; all of these are counted at once.
                        boolean ignoreFromStatsCount = true;

                        if (device.isManaged() && device.isReachable()) {
                            // Only stats-tracking devices get the counter; SNMP-capable devices
                            // without stats tracking are polled with a null counter and are
                            // counted as ignored.
                            if (device.isTrackingStats()) {
                                //device should contribute entries to statistics counter
                                if (chainExecutor.add(retriever, statsFinishedCounter)) {
                                    ignoreFromStatsCount = false;
                                    statsLaunchedCount++;
                                }
                            }
                            else if (device.isSnmpable()) {
                                //device does not contribute to statistics entries
                                chainExecutor.add(retriever, null);
                            }
                        }

                        if (ignoreFromStatsCount) {
                            statsIgnoreCount++;
                            statsFinishedCounter.count();
                        }
                    }
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    private SnmpAgent() {
        lock = new ReentrantLock(true);
    }

    public Map<Long, DeviceSnmpRetriever> getDeviceSnmpRetrievers() {
        return deviceSnmpRetrievers;
    }

    /**
     * Returns null before the first start(), while the map does not yet exist.
     */
    public DeviceSnmpRetriever getDeviceSnmpRetriever(long deviceId) {
        if (deviceSnmpRetrievers == null) {
            return null;
        }
        return deviceSnmpRetrievers.get(deviceId);
    }

    public EntityServiceLocal getEntityService() {
        return entityService;
    }

    /**
     * Running state is defined only by the timer, which start() sets and stop() clears.
     */
    public boolean isRunning() {
        return timer != null;
    }

    /**
     * Throws IllegalStateException if already running; the JNDI lookup has to come before the
     * executor and retrievers are built, because both take entityService.
     */
    public void start() {
        if (isRunning()) {
            throw new IllegalStateException("SnmpAgent already started");
        }

        log.info("start()");

        try {
            Context bean = new InitialContext();

            entityService = (EntityServiceLocal) bean.lookup("java:comp/env/EntityServiceLocal");
            deviceService = (DeviceServiceLocal) bean.lookup("java:comp/env/DeviceServiceLocal");

            bean.close();
        } catch (NamingException ex) {
            ex.printStackTrace();
        }

        chainExecutor = new SNMPChainExecutor(ticketCommitter, entityService, deviceService, maxThreads);

        List<Device> devices = ServerManager.getInstance().getDeviceCache().all();

        // Sized by MapUtil from the device count taken from the cache.
        deviceSnmpRetrievers = new HashMap<Long, DeviceSnmpRetriever>(MapUtil.getSize(devices.size()));

        log.info("number of devices retrieved from the db: {}", devices.size());

        lock.lock();
        try {
            for (Device device : devices) {
                addDeviceToSNMPRetrievers(device);
            }
        } finally {
            lock.unlock();
        }

        long time = System.currentTimeMillis();
        // Aims the first run at 100 ms after the next multiple of five minutes; for example, with
        // time % 300000 = 120000 the delay is 300000 - 120000 + 100 = 180100 ms.
        long initialDelay = ITERATION_DELAY - (time % ITERATION_DELAY) + 100l;

        // Daemon timer, so it does not keep the JVM alive; scheduleAtFixedRate keeps runs on the
        // five-minute grid.
        timer = new Timer("[SnmpAgent]", true);
        timer.scheduleAtFixedRate(
            new SnmpTask(),
            initialDelay, ITERATION_DELAY);

        // Listeners are registered last, after the map exists, because the callbacks read it.
        EntityListenerProxy.getInstance().addEntityListener("postPersist", this);
        EntityListenerProxy.getInstance().addEntityListener("postRemove", this);
        EntityListenerProxy.getInstance().addEntityListener("postUpdate", this);

        log.info("timer started");
    }

    /**
     * A later device with the same id replaces the earlier retriever.
     */
    private void addDeviceToSNMPRetrievers(Device device) {
        DeviceSnmpRetriever snmpRetriever = new DeviceSnmpRetriever(device, entityService, projectWebServiceManager);
        lock.lock();
        try {
            deviceSnmpRetrievers.put(device.getId(), snmpRetriever);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Throws IllegalStateException if not running; after this call start() can be used again and
     * rebuilds everything.
     */
    @Override
    public void stop() {
        if (!isRunning()) {
            throw new IllegalStateException("SnmpAgent is not running");
        }

        log.info("stop()");

        timer.cancel();
        timer = null;

        chainExecutor.shutdown();

        deviceSnmpRetrievers.clear();
    }

    /**
     * The current value of each setting is passed as the fallback to Property.toInt.
     */
    public void setProperties(Map<String, Property> properties) {
        setMaxThreads(Property.toInt(properties.get("maxThreads"), maxThreads));
        setRemainingUpsChargeThreshold(Property.toInt(properties.get("remainingUpsChargeThreshold"),
            getRemainingUpsChargeThreshold()));
    }

    public static SnmpAgent getInstance() {
        return INSTANCE;
    }

    /**
     * New devices are added only while the map holds fewer retrievers than the licensed device
     * count.
     */
    @Override
    public void postPersist(Object entity) {
        if (entity instanceof Device) {
            if (deviceSnmpRetrievers.size() < (Integer) LicenseValidator.validate().get(Licenses.LICENSE_DEVICE_COUNT)) {
                Device device = (Device) entity;
                addDeviceToSNMPRetrievers(device);
                log.info("device {} added to the SNMP list", device.getIp());
            }
        }
    }

    /**
     * The retriever is taken out under the lock, but its performance alerts are closed after the
     * lock is released.
     */
    @Override
    public void postRemove(Object entity) {
        if (entity instanceof Device) {
            Device device = (Device) entity;
            DeviceSnmpRetriever deviceSnmpRetriever = null;

            lock.lock();
            try {
                deviceSnmpRetriever = deviceSnmpRetrievers.remove(device.getId());
            } finally {
                lock.unlock();
            }

            log.info("device {} removed from the SNMP list", device.getIp());

            // Null when the device was never in the map, for example after being refused by the
            // license check in postPersist.
            if (deviceSnmpRetriever != null) {
                log.info("closing {} performance alerts", device.getIp());

                deviceSnmpRetriever.closePerformanceAlerts();
            }
        }
    }

    /**
     * Changes to an interface, IP SLA, QoS class or device resource are mapped to the owning
     * device, whose retriever then receives the updated Device object.
     */
    @Override
    public void postUpdate(Object entity) {
        Device device = null;
        if (entity instanceof Device) {
            device = (Device) entity;
        } else if (entity instanceof Interface) {
            device = ((Interface) entity).getDevice();
        } else if (entity instanceof IpSla) {
            device = ((IpSla) entity).getDevice();
        } else if (entity instanceof QosClass) {
            // A QoS class with no interface has no device, so the update is ignored.
            Interface interf = ((QosClass) entity).getIface();
            if (interf != null) {
                device = interf.getDevice();
            }
        }
        else if (entity instanceof DeviceResource) {
            device = ((DeviceResource)entity).getDevice();
        }

        // An entity that maps to no device falls through here without any log line.
        if (device != null) {
            DeviceSnmpRetriever snmpRetriever = deviceSnmpRetrievers.get(device.getId());
            if (snmpRetriever != null) {
                snmpRetriever.setDevice(device);
                log.info("device {} updated in the SNMP list", device.getIp());

            } else {
                log.error("device {} in the SNMP list is null", device.getIp());
            }
        }
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
        log.info("maxThreads set to {}", maxThreads);
    }

    public void setRemainingUpsChargeThreshold(int chargeRemaining) {
        remainingUpsChargeThreshold = chargeRemaining;
        log.info("remainingUpsChargeThreshold set to {}", remainingUpsChargeThreshold);
    }

    public int getRemainingUpsChargeThreshold() {
        return remainingUpsChargeThreshold;
    }

    public void setEntityService(EntityServiceLocal entityService) {
        log.info("entityService set to {}", entityService);
    }

    /**
     * Must be set before start(), which passes it to the chain executor.
     */
    public void setTicketCommitter(TicketCommitter ticketCommitter) {
        this.ticketCommitter = ticketCommitter;
    }

    /**
     * Must be set before retrievers are built in start() or postPersist, since each
     * DeviceSnmpRetriever receives it at construction.
     */
    public void setProjectWebServiceManager(ProjectWebServiceManager projectWebServiceManager) {
        this.projectWebServiceManager = projectWebServiceManager;
    }
}
