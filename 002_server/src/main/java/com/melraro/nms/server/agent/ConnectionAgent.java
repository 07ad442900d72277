/*
 * Keeps one DeviceTestWrapper per device and, on a timer, tests connections to managed devices in
 * a thread pool, then hands the wrappers to a ChainExecutor. start builds the wrappers from the
 * device cache, schedules the test rounds and a repeating ticket closing task, and subscribes to
 * entity events. Persist, remove and update events keep the wrapper map in step with the model.
 * Timer threads and entity callbacks share deviceWrappers, guarded by deviceWrappersLock. The map
 * is created only in start, so the map accessors need start to have run.
 */
package com.melraro.nms.server.agent;

import com.melraro.nms.common.NamedThreadFactory;
import com.melraro.nms.common.licensing.Licenses;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceProcessTime;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.Project;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.listener.EntityListenerAdapter;
import com.melraro.nms.model.listener.EntityListenerProxy;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ProjectWebServiceManager;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.agent.connection.ChainExecutor;
import com.melraro.nms.server.agent.connection.CloseTicketTask;
import com.melraro.nms.server.agent.connection.ConnectionTester;
import com.melraro.nms.server.agent.connection.DeviceTestWrapper;
import com.melraro.nms.server.agent.connection.FakeConnectionTester;
import com.melraro.nms.server.agent.connection.InetAddressConnectionTester;
import com.melraro.nms.server.agent.connection.TelecontrollerConnectionTester;
import com.melraro.nms.server.agent.connection.TicketCommitter;
import com.melraro.nms.server.licensing.LicenseValidator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically verifies the connection to all managed devices and schedules the
 * closure of tickets.
 */
public class ConnectionAgent extends EntityListenerAdapter implements Agent {
    
    private static final Logger log = LoggerFactory.getLogger(ConnectionAgent.class);

    /**
     * Pause in milliseconds between the end of one round and the start of the next. Each round
     * reschedules itself instead of using a fixed rate, so on the single timer thread rounds never
     * overlap.
     */
    public static final long CONNECTION_TESTS_DELAY = 10000;

    /**
     * Eager singleton; its constructor does the JNDI lookup, so that lookup happens when the class
     * is initialised.
     */
    private static final ConnectionAgent INSTANCE = new ConnectionAgent();

    /**
     * Longest wait, in milliseconds (two minutes), for the devices of a round to finish before the
     * round moves on.
     */
    private static final int TIMEOUT = 120000;

    /**
     * Sizes both the test thread pool and the ChainExecutor. Only start reads it, so a new value
     * takes effect only when it is set before start.
     */
    private int maxThreads = 50;

    /**
     * Non-null only while running; isRunning depends on it.
     */
    private Timer agentTimer;
    private Timer closeTicketTimer;
    private ExecutorService threadPool;
    private ChainExecutor chainExecutor;

    /**
     * Default tester for devices that are neither telecontrollers nor PIPELINE.
     */
    private ConnectionTester connectionTester = new InetAddressConnectionTester();

    /**
     * Device id to wrapper. The lock is fair, so threads waiting for it get it in arrival order.
     */
    private Map<Long, DeviceTestWrapper> deviceWrappers;
    private Lock deviceWrappersLock = new ReentrantLock(true);

    private EntityServiceLocal entityService;
    private TicketCommitter ticketCommitter;
    private ProjectWebServiceManager projectWebServiceManager;

    /**
     * If the lookup fails, the stack trace is printed and entityService stays null.
     */
    private ConnectionAgent() {
        try {
            Context context = new InitialContext();
            entityService = (EntityServiceLocal) context.lookup("java:comp/env/EntityServiceLocal");
            context.close();
        } catch (NamingException e) {
            e.printStackTrace();
        }
    }

    public Device getDevice(Long deviceId) {
        Device device = null;
        DeviceTestWrapper deviceWrapper = getDeviceWrapper(deviceId);
        if(deviceWrapper != null) {
            device = deviceWrapper.getDevice();
        }
        return device;
    }

    /**
     * Copies the map under the lock, so callers can iterate the copy while wrappers are added or
     * removed. The wrappers themselves are shared, not copied.
     */
    public Map<Long, DeviceTestWrapper> getDeviceWrappers() {
        deviceWrappersLock.lock();
        try {
            return new HashMap<Long, DeviceTestWrapper>(deviceWrappers);
        } finally {
            deviceWrappersLock.unlock();
        }
    }

    public int getDeviceWrappersSize() {
        return deviceWrappers.size();
    }

    @Override
    public boolean isRunning() {
        return agentTimer != null;
    }

    /**
     * Throws IllegalStateException when already running. The pool and chainExecutor are created
     * before the timers because the test task uses them. Listeners are registered last, so entity
     * events arrive only once the wrapper map exists.
     */
    @Override
    public void start() {
        log.info("start()");

        if (isRunning()) throw new IllegalStateException("ConnectionAgent already started");

        threadPool = Executors.newFixedThreadPool(maxThreads, new NamedThreadFactory("ConnectionAgent"));
        chainExecutor = new ChainExecutor(entityService, projectWebServiceManager, maxThreads);

        List<Device> devices = ServerManager.getInstance().getDeviceCache().all();
        log.info("number of devices retrieved from the db: '{}'", devices.size());
        deviceWrappers = new HashMap<Long, DeviceTestWrapper>();
        for(Device device: devices) {
            createDeviceWrapper(device);
        }

        agentTimer = new Timer("[ConnectionAgent]", true);
        // The first round starts after 30 seconds; each later round is scheduled by the one before
        // it.
        agentTimer.schedule(new ConnectionTestTask(), 30000);

        closeTicketTimer = new Timer("[CloseTicketTimer]", true);
        CloseTicketTask closeTicket = new CloseTicketTask();
        closeTicket.setEntityService(entityService);
        closeTicket.setTicketCommitter(ticketCommitter);
        // Ticket closing first runs after 90 seconds and then repeats every 60 seconds at a fixed
        // rate.
        closeTicketTimer.scheduleAtFixedRate(closeTicket, 90000, 60000);

        EntityListenerProxy.getInstance().addEntityListener("postPersist", this);
        EntityListenerProxy.getInstance().addEntityListener("postRemove", this);
        EntityListenerProxy.getInstance().addEntityListener("postUpdate", this);

        log.info("agentTimer started");
    }

    /**
     * Throws IllegalStateException when not running. Nulling agentTimer makes isRunning false,
     * which a round in progress checks so it can stop early. shutdownNow interrupts test threads
     * that are still working.
     */
    @Override
    public void stop() {
        log.info("stop()");

        if (!isRunning()) throw new IllegalStateException("ConnectionAgent is not running");

        agentTimer.cancel();
        closeTicketTimer.cancel();
        agentTimer = null;
        closeTicketTimer = null;
        threadPool.shutdownNow();
        chainExecutor.shutdown();
        deviceWrappers.clear();
    }

    @Override
    public void setProperties(Map<String,Property> props) {
        // The current maxThreads value is passed to Property.toInt as the fallback.
        setMaxThreads(Property.toInt(props.get("maxThreads"), maxThreads));
    }

    /**
     * A new Device joins the pool only while the pool is below the licensed device count. For
     * example, with a limit of 100 and 100 wrappers present, the next persisted device gets no
     * wrapper and is not tested.
     */
    @Override
    public void postPersist(Object object) {
        if (object instanceof Device) {
            int maxDeviceCount = (Integer) LicenseValidator.validate().get(Licenses.LICENSE_DEVICE_COUNT);
            if(deviceWrappers.size() < maxDeviceCount) {
                Device device = (Device) object;
                createDeviceWrapper(device);
                log.info("device '{}' added to the testing pool", device.getIp());
            }
        }
    }
    
    /**
     * The wrapper is removed and countDown is called on it while the lock is held, so a round
     * collecting devices sees the wrapper either present or gone. Later lookups by id return null.
     */
    @Override
    public void postRemove(Object object) {
        if (object instanceof Device) {
            Device device = (Device) object;
            DeviceTestWrapper deviceWrapper = null;

            deviceWrappersLock.lock();
            try {
                deviceWrapper = deviceWrappers.remove(device.getId());
                if(deviceWrapper != null) {
                    deviceWrapper.countDown();
                }
            } finally {
                deviceWrappersLock.unlock();
            }

            log.info("device '{}' removed from the testing pool", device.getIp());
        }
    }

    /**
     * Changes to a Device, or to an Interface, IpSla, QosClass or DeviceResource of one, replace
     * the device object held by its wrapper so later tests use it. A QosClass without an interface
     * does nothing. A device without a wrapper, such as one left out by the license limit, only
     * logs an error.
     */
    @Override
    public void postUpdate(Object object) {
        Device device = null;
        if (object instanceof Device) {
            device = (Device) object;
        } else if (object instanceof Interface) {
            device = ((Interface) object).getDevice();
        } else if (object instanceof IpSla) {
            device = ((IpSla) object).getDevice();
        } else if (object instanceof QosClass) {
            Interface interf = ((QosClass) object).getIface();
            if (interf != null) device = interf.getDevice();
        } else if (object instanceof DeviceResource) {
            device = ((DeviceResource) object).getDevice();
        }

        if (device != null) {
            DeviceTestWrapper dw = getDeviceWrapper(device.getId());
            if(dw != null) {
                dw.setDevice(device);
                log.info("device '{}' updated in the testing pool", device.getIp());
            } else {
                log.error("device '{}' in the testing pool is null", device.getIp());
            }
        }
    }

    public ChainExecutor getChainExecutor() {
        return chainExecutor;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
        log.info("maxThreads set to '{}'", maxThreads);
    }

    public EntityServiceLocal getEntityService() {
        return entityService;
    }

    public void setEntityService(EntityServiceLocal entityService) {
        log.info("entityService set to '{}'", entityService);
    }

    public void setTicketCommitter(TicketCommitter ticketCommitter) {
        this.ticketCommitter = ticketCommitter;
    }

    public void setProjectWebServiceManager(ProjectWebServiceManager projectWebServiceManager) {
        this.projectWebServiceManager = projectWebServiceManager;
    }

    /**
     * Helper method that creates a DeviceTestWrapper object form a device and add it
     * to the testing pool.
     * @param device Device that will be associated to the DeviceTestWrapper
     */
    private void createDeviceWrapper(Device device) {
        deviceWrappersLock.lock();
        try {
            // The tester is chosen by type: telecontrollers get one bound to their id, PIPELINE
            // devices get a FakeConnectionTester built with true, and all others share the default
            // tester.
            ConnectionTester connectionTester = this.connectionTester;
            if (Device.Type.isTelecontroller(device.getType())) {
                connectionTester = new TelecontrollerConnectionTester(device.getId());
            } else if(Device.Type.PIPELINE == device.getType()) {
                connectionTester = new FakeConnectionTester(true);
            }
            // put replaces any wrapper already stored under the same id.
            deviceWrappers.put(device.getId(), new DeviceTestWrapper(device, connectionTester));
        } finally {
            deviceWrappersLock.unlock();
        }
    }

    public Project getProject(long projectId) {
        return projectWebServiceManager.getProject(projectId);
    }

    /**
     * Helper method that returns the DeviceTestWrapper with the specified id
     * @param id Id of the device whose DeviceTestWrapper we are looking for
     * @return The device test wrapper corresponding to the specified id or null if it can't be found
     */
    private DeviceTestWrapper getDeviceWrapper(long id) {
        deviceWrappersLock.lock();
        try {
            return deviceWrappers.get(id);
        } finally {
            deviceWrappersLock.unlock();
        }
    }

    public static ConnectionAgent getInstance() {
        return INSTANCE;
    }

    /**
     * One test round. A TimerTask instance can be scheduled only once, so each round builds a
     * fresh successor on the same timer.
     */
    private class ConnectionTestTask extends TimerTask {

        private final Timer timer;

        ConnectionTestTask() {
            // Captures agentTimer when constructed; start creates the first task only after it has
            // assigned agentTimer.
            this(agentTimer);
        }

        ConnectionTestTask(Timer timer) {
            this.timer = timer;
        }

        @Override
        public void run() {
            try {
                log.debug("starting connection test with the devices...");
                long begin = System.currentTimeMillis();
                int deviceCount = performConectionTest();
                long end = System.currentTimeMillis();

                // Stores the round's start, end and device count as a DeviceProcessTime with no
                // user. The same count is passed for both count arguments.
                entityService.create(null, new DeviceProcessTime(begin, end, deviceCount, deviceCount, DeviceProcessTime.Type.CONNECTION_AGENT));

                log.debug("finished connection test with the devices...");
                log.info("Connection test on {} devices lasted '{}' seconds", deviceCount, ((end - begin)/1000));
            } catch (Exception ex) {
                // Catching every exception keeps the timer thread alive, since an exception
                // leaving a TimerTask would end that Timer.
                log.error("error while executing performConectionTest()", ex);
            }
            // Scheduling at the end of run makes the 10 second gap start when a round finishes,
            // however long the round took.
            timer.schedule(new ConnectionTestTask(timer), CONNECTION_TESTS_DELAY);
        }

        /**
         * Returns the number of devices collected for this round, or 0 when there are no wrappers.
         */
        private int performConectionTest() throws InterruptedException {
            int deviceCount = 0;
            if (!deviceWrappers.isEmpty()) {
                List<Device> testeableDevices = null;
                deviceWrappersLock.lock();
                try {
                    testeableDevices = new LinkedList<Device>();
                    for(DeviceTestWrapper deviceWrapper: deviceWrappers.values()) {
                        // Unmanaged devices are skipped. So are wrappers the chain executor still
                        // holds, so a device is not tested again while its earlier chain is
                        // pending.
                        if(deviceWrapper.getDevice().isManaged() && ! chainExecutor.contains(deviceWrapper)) {
                            testeableDevices.add(deviceWrapper.getDevice());
                        }
                    }
                    // The count is fixed here, so devices removed later in the round are still
                    // counted.
                    deviceCount = testeableDevices.size();
                } finally {
                    deviceWrappersLock.unlock();
                }

                log.debug("performing connection test to '{}' devices", testeableDevices.size());

                // The latch starts at the number of collected devices. A device whose wrapper
                // vanished counts down here itself, so the wait can still reach zero.
                CountDownLatch doneSignal = new CountDownLatch(testeableDevices.size());

                // Checks for stop before any work is submitted; the InterruptedException ends the
                // round and run catches it.
                if (!isRunning()) throw new InterruptedException();

                for (Device device: testeableDevices) {
                    DeviceTestWrapper deviceWrapper = getDeviceWrapper(device.getId());
                    if(deviceWrapper != null) {
                        deviceWrapper.setDoneSignal(doneSignal);
                        threadPool.execute(deviceWrapper);
                    } else {
                        doneSignal.countDown();
                    }
                }
                try {
                    // Waits at most TIMEOUT. The remaining count is the number of unfinished
                    // devices: with 50 devices and 3 still pending, 3 is logged.
                    doneSignal.await(TIMEOUT, TimeUnit.MILLISECONDS);
                    long count = doneSignal.getCount();
                    if(count > 0)
                        log.info("waiting finished, '{}' devices didn't respond", count);
                } catch (InterruptedException ex) {
                    log.error("interrupted while waiting for all devices to respond", ex);
                }

                // Checked again because stop may have run during the wait of up to two minutes.
                if (!isRunning()) throw new InterruptedException();

                // Each collected device is looked up again by id, since it may have been removed
                // meanwhile. Devices that did not finish in time are handed to the chain executor
                // too.
                for(Device device: testeableDevices) {
                    DeviceTestWrapper deviceWrapper = getDeviceWrapper(device.getId());
                    if(deviceWrapper != null) {
                        chainExecutor.add(deviceWrapper);
                    } else {
                        log.error("DeviceTestWrapper is null '{}'", device);
                    }
                }
            }
            return deviceCount;
        }

    }

}
