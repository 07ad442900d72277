/*
 * Runs periodic per-device collection tasks on one timer thread per device and publishes each
 * result to the task's messaging topic. schedule binds a CollectorTask to its Collector, stores it
 * by topic and starts it at a fixed rate. Each run calls the subclass's collect, sends the result
 * through the shared messaging manager and counts the run. The task map is shared between the
 * timer thread, which cancels tasks on failure or silence, and callers of markAlive and cancel.
 */
package com.melraro.nms.server.livecharting;

import com.melraro.nms.common.messaging.MessagingManager;
import com.melraro.nms.model.Device;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.drivers.snmp.Snmp1Connector;
import com.melraro.nms.server.drivers.snmp.Snmp2Connector;
import com.melraro.nms.server.drivers.snmp.Snmp3Connector;
import com.melraro.nms.server.drivers.snmp.SnmpConnector;

import java.io.Serializable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Collector {

    /**
     * Base for a repeating collection job; a task must go through Collector.schedule before it
     * runs, since getDevice and cancellation use the collector set there.
     */
    public abstract static class CollectorTask extends TimerTask {
        private Collector collector;
        private String topic;
        private long period;
        private int runs = 0;

        public CollectorTask(String topic, long period) {
            this.topic = topic;
            this.period = period;
        }

        protected abstract Serializable collect() throws Exception;

        protected Device getDevice() {
            return collector.getDevice();
        }

        public long getPeriod() {
            return period;
        }

        /**
         * Builds a new, unopened connector for the device's SNMP version on each call; callers
         * open and close it themselves.
         */
        protected SnmpConnector getSnmpConnector() {
            switch (getDevice().getSnmpVersion()) {
            case V1:
                return new Snmp1Connector();
            case V2:
                return new Snmp2Connector();
            case V3:
                return new Snmp3Connector();
            }
            return null;
        }

        public String getTopic() {
            return topic;
        }

        @Override
        public void run() {
            // runs counts collections since the last markAlive, so with MAX_RUNS 25 the 27th call
            // cancels; with a 2000 ms period, data stops after about 52 seconds without markAlive.
            if (runs > MAX_RUNS) {
                collector.cancel(topic);
                return;
            }

            try {
                Serializable data = collect();
                messagingManager.sendMessage(topic, data);
            } catch (Exception e) {
                log.warn("Problem while collecting/sending  data. Cancelling", e);
                collector.cancel(topic);
            }
            runs++;
        }

        private void setCollector(Collector collector) {
            this.collector = collector;
        }

        public void markAlive() {
            runs = 0;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(Collector.class);
    private static final int MAX_RUNS = 25;
    private static MessagingManager messagingManager = ServerManager.getInstance().getMessagingManager();

    private Device device;
    private Map<String, CollectorTask> tasks = new ConcurrentHashMap<String, CollectorTask>();
    private Timer timer;

    public Collector(Device device) {
        this.device = device;
        // Non-daemon timer named after the class and device IP; its single thread runs every task
        // of this device in turn.
        this.timer = new Timer(getClass().getName() + "/" + device.getIp(), false);
    }

    protected void cancel(String topic) {
        CollectorTask task = tasks.get(topic);
        if (task != null) {
            // Cancelling stops future runs, and removing the entry turns later markAlive and
            // cancel calls for the topic into no-ops.
            task.cancel();
            tasks.remove(topic);
        }
    }

    private Device getDevice() {
        return device;
    }

    protected void schedule(CollectorTask task) {
        task.setCollector(this);
        tasks.put(task.getTopic(), task);
        // The first run starts at once, then repeats every period milliseconds at a fixed rate.
        this.timer.scheduleAtFixedRate(task, 0, task.getPeriod());
    }

    public void markAlive(String topic) {
        CollectorTask task = tasks.get(topic);
        if (task != null) {
            task.markAlive();
        }
    }
}
