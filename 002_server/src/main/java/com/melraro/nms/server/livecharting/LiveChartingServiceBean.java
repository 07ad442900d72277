/*
 * Exposes live-chart scheduling as a stateless EJB whose calls all go to one static manager, so
 * collectors outlive each bean call. The manager keeps one Collector per device id behind a fair
 * lock and creates it on the first schedule for that device. It builds a unique topic for each new
 * task and returns it to the caller. Callers then keep the task alive with stillAlive and stop it
 * with cancel, both addressed by device id and topic.
 */
package com.melraro.nms.server.livecharting;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.stats.ZzInterfaceStatsEntry;
import com.melraro.nms.server.ServerManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class LiveChartingServiceBean implements LiveChartingServiceRemote {

    static class DataCollectorManager {

        /**
         * Plain HashMap, so every access goes through lock.
         */
        private Map<Long, Collector> collectors = new HashMap<Long, Collector>();
        private Lock lock = new ReentrantLock(true);

        /**
         * Resets the task's run count; without it the Collector cancels the task after MAX_RUNS
         * ticks. Unknown devices or topics are ignored.
         */
        public void stillAlive(long deviceId, String topic) {
            lock.lock();
            try {
                Collector dataCollector = collectors.get(deviceId);
                if (dataCollector != null) {
                   dataCollector.markAlive(topic);
                }
            } finally {
                lock.unlock();
            }
        }

        public void cancel(final long deviceId, final String topic) {
            lock.lock();
            try {
            	log.debug("Canceling CollectorTask in topic: " + topic);
                Collector dataCollector = collectors.get(deviceId);
                if (dataCollector != null) {
                    dataCollector.cancel(topic);
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Device 7 with hash 123 at time 1000 ms gives liveCharting.d7.h123.1000; the timestamp
         * keeps topics from repeated requests apart unless they fall in the same millisecond.
         */
        private String getTopic(long deviceId, int hash) {
            return String.format("liveCharting.d%s.h%s.%s", deviceId, hash, System.currentTimeMillis());
        }

        /**
         * Only drops the map entry; the Collector's tasks are not cancelled here.
         */
        void remove(long deviceId) {
            lock.lock();
            try {
                collectors.remove(deviceId);
            } finally {
                lock.unlock();
            }
        }

        public String schedule(long deviceId, long interfaceId, int delay, ZzInterfaceStatsEntry.Prop[] metrics) {
            String topic = getTopic(deviceId, metrics.hashCode());
            Interface iface = ServerManager.getInstance().getEntityService().getEntity(Interface.class, interfaceId, true);
            // delay is in seconds and becomes the task period in milliseconds, e.g. 5 becomes
            // 5000.
            scheduleTask(deviceId, new IfaceDataCollector(iface, topic, TimeUnit.SECONDS.toMillis(delay), metrics));
            return topic;
        }

        public String schedule(long deviceId, int delay, DeviceResource.Type metrics) {
            String topic = getTopic(deviceId, metrics.hashCode());
			scheduleTask(deviceId, new DeviceDataCollector(topic, TimeUnit.SECONDS.toMillis(delay), metrics));
            return topic;
        }

        private void scheduleTask(long deviceId, Collector.CollectorTask task) {
        	lock.lock();
            try {
            	log.debug("Scheduling CollectorTask " + task.toString());
                Collector dataCollector = collectors.get(deviceId);
                // The first task for a device loads the Device and creates its Collector, which
                // starts that device's timer thread.
                if (dataCollector == null) {
                    Device device = ServerManager.getInstance().getEntityService().getEntity(Device.class, deviceId, true);
                    dataCollector = new Collector(device);
                    collectors.put(deviceId, dataCollector);
                }
                dataCollector.schedule(task);
            } finally {
                lock.unlock();
            }
		}
    }

    private static final Logger log = LoggerFactory.getLogger(LiveChartingServiceBean.class);
    /**
     * Static, so every pooled bean instance shares the same collectors.
     */
    private static final DataCollectorManager MANAGER = new DataCollectorManager();

    public void cancel(final long deviceId, final String topic) {
        MANAGER.cancel(deviceId, topic);
    }

    public String getName() {
        return "LiveChartingServiceRemote";
    }

    public String schedule(long deviceId, int delay, DeviceResource.Type metrics) {
        return MANAGER.schedule(deviceId, delay, metrics);
    }

    public String schedule(long deviceId, long interfaceId, int delay, ZzInterfaceStatsEntry.Prop... metrics) {
        return MANAGER.schedule(deviceId, interfaceId, delay, metrics);
    }

    public void stillAlive(long deviceId, String topic) {
        MANAGER.stillAlive(deviceId, topic);
    }
}
