/*
 * Schedules, for each project, a daily check that pulls device configurations through CLI drivers.
 * start loads all projects, creates a worker pool and a daemon timer, and gives each project one
 * ConnectionTask due daily at its configured hour. The entity listener callbacks then add, replace
 * or cancel those tasks as projects are persisted, updated or removed. When a task fires, it
 * starts a short-lived thread that selects the project's managed, reachable, telnet-capable
 * devices whose newest stored configuration is older than the last scheduled slot, and queues a
 * DriverRetriever for each on the shared pool. start must precede stop, and the timer field
 * doubles as the running flag.
 */
package com.melraro.nms.server.agent;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.NamedThreadFactory;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceInformation;
import com.melraro.nms.model.Project;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.listener.EntityListenerAdapter;
import com.melraro.nms.model.listener.EntityListenerProxy;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.drivers.cli.DriverRetriever;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceConnectionAgent extends EntityListenerAdapter implements Agent {

    private static final Logger log = LoggerFactory.getLogger(DeviceConnectionAgent.class);

    private static final DeviceConnectionAgent INSTANCE = new DeviceConnectionAgent();

    /**
     * Looked up once by JNDI in the constructor and stays null if that lookup fails; it is handed
     * to every retriever this agent queues.
     */
    private EntityServiceLocal entityService;

    /**
     * Read only when start builds the pool, so a change made afterwards applies to the next start,
     * not to the running pool.
     */
    private int maxThreads = 15;

    private final int ONE_DAY = 1;

    private Timer timer;

    /**
     * Holds one pending timer task per project. It is keyed by Project, so lookups depend on that
     * class's equals and hashCode.
     */
    private Map<Project, ConnectionTask> connectionTaskMap;

    private ExecutorService threadPool;

    private DeviceConnectionAgent() {
        try {
            final Context context = new InitialContext();
            entityService = (EntityServiceLocal) context.lookup("java:comp/env/EntityServiceLocal");
            context.close();
        } catch (NamingException e) {
            e.printStackTrace();
        }
    }

    public void setMaxThreads(final int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public boolean isRunning() {
        return (timer != null);
    }

    public void start() {
        log.info("DeviceConnectionAgent start()");
        if (isRunning()) {
            throw new IllegalStateException("DeviceConnectionAgent already started");
        }

        // Core and maximum size are both maxThreads and the queue is unbounded, so at most
        // maxThreads retrievers run at once and the rest wait. Core timeout lets idle workers exit
        // after 60 seconds between daily runs.
        threadPool = new ThreadPoolExecutor(
                maxThreads, maxThreads,
                60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("DeviceConnectionAgent"));
        ((ThreadPoolExecutor) threadPool).allowCoreThreadTimeOut(true);

        final List<Project> projects = entityService.getEntities("Project.findAll", null, true, true);
        log.info("DeviceConnectionAgent loaded {} project", projects.size());

        connectionTaskMap = new HashMap<Project, ConnectionTask>(MapUtil.getSize(projects.size()));
        timer = new Timer("[DeviceConnectionAgent]", true);

        for (Project project : projects) {
            scheduleTask(project);
        }

        // Listeners are registered only after every existing project is scheduled, so later
        // project changes reach scheduleTask and cancelTask through the callbacks below.
        EntityListenerProxy.getInstance().addEntityListener("postPersist", this);
        EntityListenerProxy.getInstance().addEntityListener("postRemove", this);
        EntityListenerProxy.getInstance().addEntityListener("postUpdate", this);
    }

    public void stop() {
        log.info("DeviceConnectionAgent stop()");
        if (!isRunning()) {
            throw new IllegalStateException("DeviceConnectionAgent is not running");
        }
        if (threadPool != null) {
            // shutdownNow interrupts running retrievers and discards queued ones, and cancelling
            // the timer drops every pending ConnectionTask.
            threadPool.shutdownNow();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        EntityListenerProxy.getInstance().removeEntityListener("postPersist", this);
        EntityListenerProxy.getInstance().removeEntityListener("postRemove", this);
        EntityListenerProxy.getInstance().removeEntityListener("postUpdate", this);
    }

    public void setProperties(final Map<String, Property> properties) {
        // Keeps the current value when the maxThreads property is absent.
        setMaxThreads(Property.toInt(properties.get("maxThreads"), maxThreads));
    }

    public static DeviceConnectionAgent getInstance() {
        return INSTANCE;
    }

    /**
     * Fired by the timer once a day. It hands the work to a new daemon thread, so the single timer
     * thread is not held up by database queries and other projects' tasks still fire on time.
     */
    private class ConnectionTask extends TimerTask {

        private final Project project;

        public ConnectionTask(Project project) {
            this.project = project;
        }

        public void run() {
            final Thread thread = Executors.defaultThreadFactory().newThread(new ShowRunningRunnable(project));
            thread.setName("DeviceConnectionAgent: " + project.getName());
            thread.setDaemon(true);
            thread.start();
        }
    }


    private class ShowRunningRunnable implements Runnable {

        private final Project project;

        public ShowRunningRunnable(Project project) {
            this.project = project;
        }

        public void run() {

            // The cutoff is the most recent scheduled slot for this project; a device whose last
            // configuration predates it is due for retrieval.
            final Date lastRun = getLastRun(project.getDeviceConfType(), project.getDeviceConfHr(), project.getDeviceConfDay());

            final List<Device> devices = ServerManager.getInstance().getDeviceCache().all();

            for (Device device : devices) {
                if (device.getProjectId() == project.getId()) {
                    // Fetches only the newest TYPE 0 DeviceInformation row for the device; an
                    // empty list means no configuration has been stored for it yet.
                    List<DeviceInformation> lastConfigList =
                            entityService.executeNativeQuery("SELECT * FROM DEVICEINFORMATION " +
                                    "WHERE TYPE = 0 AND DEVICE_ID = ? order by DATE DESC LIMIT 1",
                                    Collections.singletonMap(1, device.getId()),
                                    DeviceInformation.class);
                    DeviceInformation lastConfig = lastConfigList.isEmpty() ? null : lastConfigList.get(0);

                    if ((lastConfig == null || lastConfig.getDate().before(lastRun))
                            && device.isTelnetable() && device.isManaged() && device.isReachable()) {

                        // The retriever receives the previous record's device information, or null
                        // when the device has none.
                        threadPool.execute(new DriverRetriever(device, entityService, lastConfig == null ? null : lastConfig.getDeviceInformation()));
                    }
                }
            }
        }
    }


    /**
     * Lets other code queue a retriever on the same pool. It does nothing if start has never
     * created the pool, and it supplies this agent's entity service when the retriever has none.
     */
    public void execute(DriverRetriever retriever) {
        if (threadPool == null) {
            return;
        }
        if (!retriever.hasEntityService()) {
            retriever.setEntityService(entityService);
        }

        threadPool.execute(retriever);
    }


    /**
     * Returns tomorrow at the given hour with minute 0, while seconds and milliseconds come from
     * the current time. Called at 14:35:20 with hour 2, it yields 02:00:20 the next day.
     */
    private Date getScheduleTask(final int hour) {
        final Calendar tomorrow = Calendar.getInstance();

        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, hour);
        tomorrow.set(Calendar.MINUTE, 0);

        return tomorrow.getTime();
    }

    /**
     * Returns the latest past occurrence of the configured slot. type 0 is weekly, with day as a
     * Calendar DAY_OF_WEEK value; any other type is daily. Minutes and seconds are zeroed, but
     * milliseconds keep the current value.
     */
    public static Date getLastRun(int type, int hour, final int day) {

        final Calendar cal = Calendar.getInstance();
        final int currentHour = cal.get(Calendar.HOUR_OF_DAY);

        cal.set(Calendar.HOUR_OF_DAY, hour);

        if (type == 0) {
            //  weekly
            final int currentDay = cal.get(Calendar.DAY_OF_WEEK);
            // Steps back unless today is the configured day and its hour has been reached.
            // Wednesday (4) with day Monday (2) gives offset 2, which lands on Monday. Monday at
            // 09 with hour 11 gives offset 0, raised to 7, which lands on the previous Monday.
            // Monday (2) with day Wednesday (4) gives -2 plus 7, five days back.
            if (day != currentDay || currentHour < hour) {
                int dayOffset = currentDay - day;
                if(dayOffset <= 0) {
                    dayOffset +=7;
                }
                cal.add(Calendar.DAY_OF_MONTH, -dayOffset);
            }
        } else {
            // daily
            if (hour > currentHour) {
                // Until today's hour arrives, the slot is yesterday's. At 09 with hour 11 the
                // result is yesterday at 11:00; at 11 or later it is today at 11:00.
                cal.add(Calendar.DAY_OF_MONTH, -1);
            }
        }
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        return cal.getTime();
    }

    /**
     * Expects a task to be mapped for the project, so the entity passed by postRemove must equal
     * the key stored when it was scheduled.
     */
    private void cancelTask(final Project project) {
        final ConnectionTask task = connectionTaskMap.get(project);
        task.cancel();
        connectionTaskMap.remove(project);
    }

    private void scheduleTask(final Project project) {
        final ConnectionTask task = new ConnectionTask(project);
        // A TimerTask cannot be scheduled twice, so each call builds a new one and cancels any
        // task it replaces, which leaves a single active task per project.
        final ConnectionTask previousTask = connectionTaskMap.put(project, task);
        if (previousTask != null) {
            previousTask.cancel();
        }
        // The first run is tomorrow at the project's hour, and later runs follow every 86400000 ms
        // (24 hours).
        timer.scheduleAtFixedRate(task, getScheduleTask(project.getDeviceConfHr()), 86400000L);
    }

    /**
     * This and the next two callbacks are registered in start and ignore entities other than
     * Project.
     */
    public void postPersist(final Object entity) {
        if (entity instanceof Project) {
            scheduleTask((Project) entity);
        }
    }

    public void postRemove(final Object entity) {
        if (entity instanceof Project) {
            cancelTask((Project) entity);
        }
    }

    public void postUpdate(final Object entity) {
        if (entity instanceof Project) {
            final Project project = (Project) entity;
            // Rescheduling on update makes a changed configuration hour take effect from the next
            // day.
            scheduleTask(project);
        }
    }

    public static void main(String[] args) {
        // Prints the daily 11:00 slot relative to the current time.
        System.out.println(getLastRun(1, 11, 0));
    }
}
