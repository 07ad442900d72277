/*
 * Runs a daily SNMP inventory sweep over the devices returned by a stored query. start schedules
 * one InventoryTask on a daemon timer, first at 03:10 tomorrow and then every 24 hours. Each run
 * passes the date from calculateDate as the query parameter and keeps cached devices flagged for
 * inventory, managed and reachable. It then runs an SNMPInventoryRetriever for each of them on a
 * fresh fixed-size pool. The timer field is also the running flag, so start and stop must
 * alternate.
 */
package com.melraro.nms.server.agent;

import com.melraro.nms.common.NamedThreadFactory;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.Property;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.agent.snmp.SNMPInventoryRetriever;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InventoryAgent implements Agent {

    private static final Logger log = LoggerFactory.getLogger(InventoryAgent.class);

    private EntityServiceLocal entityService;

    private static final InventoryAgent INSTANCE = new InventoryAgent();

    private Timer timer;

    /**
     * Read at each run, so a value set through setProperties applies from the next sweep.
     */
    private int maxThreads = 15;

    private int ONE_DAY = 1;

    /**
     * HOUR and MINUTES together give the daily start time of 03:10.
     */
    private int HOUR = 3;

    private int MINUTES = 10;

    private InventoryAgent() {
        try {
            final Context context = new InitialContext();
            entityService = (EntityServiceLocal) context.lookup("java:comp/env/EntityServiceLocal");
            context.close();
        } catch (NamingException e) {
            e.printStackTrace();
        }
    }

    public static InventoryAgent getInstance() {
        return INSTANCE;
    }

    public void setMaxThreads(final int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public boolean isRunning() {
        return (timer != null);
    }

    public void start() {
        if (isRunning()) {
            throw new IllegalStateException("InventoryAgent already started");
        }

        timer = new Timer("[InventoryAgent]", true);

        timer.scheduleAtFixedRate(new InventoryTask(), getScheduleTask(), 86400000L);
    }

    public void stop() {
        if (!isRunning()) {
            throw new IllegalStateException("InventoryAgent is not running");
        }

        timer.cancel();
        timer = null;
    }

    public void setProperties(final Map<String, Property> properties) {
        setMaxThreads(Property.toInt(properties.get("maxThreads"), maxThreads));
    }

    private class InventoryTask extends TimerTask {
        public void run() {
            final List<Long> ids;
            try {
                ids = entityService
                        .getEntities("FindDevicesForInventory",
                                Collections.singletonMap(1, calculateDate()),
                                true, true);
            } catch (Exception e) {
                // Logging and returning keeps the exception out of the timer thread, which would
                // otherwise end and stop every later run.
                log.error("InventoryTask.run()", e);
                return;
            }

            log.info("InventoryAgent loaded {} devices", ids.size());

            final List<SNMPInventoryRetriever> deviceInventoryList = new ArrayList<SNMPInventoryRetriever>(ids.size());
            for (Long id : ids) {
                // Ids with no cached device are skipped.
                final Device device = ServerManager.getInstance().getDeviceCache().byId(id);
                if (device != null && device.isInventory() && device.isManaged() && device.isReachable()) {
                    deviceInventoryList.add(new SNMPInventoryRetriever(device, entityService));
                }
            }

            // Builds a new pool on each run, sized by maxThreads. shutdown in finally lets the
            // submitted retrievers finish, and the pool's threads end once the queue drains.
            final ExecutorService threadPool = Executors.newFixedThreadPool(maxThreads, new NamedThreadFactory("InventoryAgent"));
            try {
                for (SNMPInventoryRetriever retriever : deviceInventoryList) {
                    threadPool.execute(retriever);
                }
            } catch (Exception e) {
                log.error("InventoryTask.run()",e);
            } finally {
                threadPool.shutdown();
            }
        }
    }

    /**
     * Seconds and milliseconds come from the current time.
     */
    private Date getScheduleTask() {
        final Calendar tomorrow = Calendar.getInstance();

        tomorrow.add(Calendar.DAY_OF_MONTH, ONE_DAY);
        tomorrow.set(Calendar.HOUR_OF_DAY, HOUR);
        tomorrow.set(Calendar.MINUTE, MINUTES);

        return tomorrow.getTime();
    }

    /**
     * Walks a Monday-first week to find today's index and steps back that many days, which gives
     * this week's Monday. On Wednesday the index is 2, so the date moves back two days; on Sunday
     * it moves back six.
     */
    public static Date calculateDate() {
        final Calendar cal = Calendar.getInstance();
        final int[] weekDays = new int[]{
                Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY
                , Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
        int position = 0;
        final int i = cal.get(Calendar.DAY_OF_WEEK);

        while (weekDays[position] != i) {
            position++;
            // DAY_OF_WEEK always matches one entry, so this bound only guards the array index.
            if(position >= weekDays.length) {
                break;
            }
        }
        cal.add(Calendar.DAY_OF_MONTH, -position);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);

        return cal.getTime();
    }
}
