/*
 * Polls interface octet counters over SNMP for one device on one long-running thread and publishes
 * them to per-topic listeners. schedule and cancel add or drop targets, each with its own polling
 * delay, and processMessage resets a target's stale count when a String naming its topic arrives.
 * run opens one connector and wakes every 15 seconds. On each pass it polls the targets that are
 * due and cancels stale ones, and it exits once no targets remain, closing the connector and
 * removing the device from the manager. The fair targetsLock orders target changes against the
 * polling loop.
 */
package com.melraro.nms.server.livecharting;

import com.melraro.nms.common.messaging.MessagingManager;
import com.melraro.nms.common.messaging.SerializedMessageListener;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.SnmpVersion;
import com.melraro.nms.model.tran5ient.IfaceOctetCount;
import com.melraro.nms.server.drivers.snmp.Snmp1Connector;
import com.melraro.nms.server.drivers.snmp.Snmp2Connector;
import com.melraro.nms.server.drivers.snmp.Snmp3Connector;
import com.melraro.nms.server.drivers.snmp.SnmpConnector;
import com.melraro.nms.server.drivers.snmp.SnmpConnectorException;
import com.melraro.nms.server.drivers.snmp.StandardOid;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

@Deprecated
public class DataCollector extends SerializedMessageListener<Object> implements Runnable {

    private final static Logger log = LoggerFactory.getLogger(DataCollector.class);

    // Inner classes
    private static class Target {

        private final String topic;
        private final Integer ifIndex;
        private final boolean ifXTable64;
        private final int delay;
        private int counter;
        private int staleCounter;

        public Target(final String topic, final Interface iface, final int delay) {
            this.topic = topic;
            ifIndex = iface.getIfIndex();
            ifXTable64 =
                iface.getIfXTableMode() == Interface.IfXTableMode.MODE_64_BITS && delay > DataCollector.FACTOR / 1000;
            this.delay = delay * 1000;
            // Starting counter at delay makes the first tick poll at once.
            counter = this.delay;
        }

        public boolean retrieveData() {
            // A delay of 30 s gives 30000: the first tick polls and resets counter to 15000, the
            // next raises it to 30000 without polling, and the third polls again. Any delay of 15
            // s or less polls on every tick, since the reset value 15000 already meets it.
            final boolean retrieveData = counter >= delay;
            if (retrieveData) {
                // Each poll counts toward staleness; only an acknowledgement through
                // processMessage sets it back to zero.
                staleCounter++;
                counter = DataCollector.FACTOR;
            } else {
                counter += DataCollector.FACTOR;
            }
            return retrieveData;
        }

        public boolean isStale() {
            // After STALE_COUNT, 5, unacknowledged sends, the target counts as abandoned and is
            // cancelled on the next tick.
            return staleCounter >= DataCollector.STALE_COUNT;
        }

    }

    // Constants
    private final static int FACTOR = 15000;
    private final static int STALE_COUNT = 5;

    // Members / Attributes
    private LiveChartingServiceBean.DataCollectorManager manager;
    private MessagingManager messagingManager;
    private Device device;
    private Map<String, Target> targets;
    private Lock targetsLock;

    // Constructor
    public DataCollector(LiveChartingServiceBean.DataCollectorManager manager, MessagingManager messagingManager,
                         Device device) {
        this.manager = manager;
        this.messagingManager = messagingManager;
        this.device = device;
        targets = new ConcurrentHashMap<String, DataCollector.Target>();
        targetsLock = new ReentrantLock(true);
    }

    // Public/Protected methods

    public void run() {
        try {
            final SnmpConnector snmpConnector = DataCollector.getSnmpConnector(device.getSnmpVersion());
            try {
                boolean stop = false;

                snmpConnector.open(device);
                while (!stop) {
                    // Built fresh each tick and keyed by ifIndex, so targets on the same interface
                    // share one SNMP request and one IfaceOctetCount, whose counter width comes
                    // from the first of them.
                    final Map<Integer, IfaceOctetCount> data = new HashMap<Integer, IfaceOctetCount>();
                    targetsLock.lock();
                    try {
                        for (final Target target : targets.values()) {
                            if (target.isStale()) {
                                // Removal while iterating is allowed on the ConcurrentHashMap, and
                                // cancel can take targetsLock again because the lock is reentrant.
                                cancel(target.topic);
                            } else {
                                if (target.retrieveData()) {
                                    IfaceOctetCount ifaceOctetCount = data.get(target.ifIndex);
                                    if (ifaceOctetCount == null) {
                                        ifaceOctetCount = new IfaceOctetCount(target.ifXTable64);
                                        ifaceOctetCount.setTime(System.currentTimeMillis());
                                        data.put(target.ifIndex, ifaceOctetCount);

                                        final int[] oidSubIndex = new int[] { target.ifIndex };
                                        final OID inOctetsOid =
                                            new OID(target.ifXTable64 ? StandardOid.IF_HC_IN_OCTETS
                                                                     : StandardOid.IF_IN_OCTETS,
                                                    oidSubIndex);
                                        final OID outOctetsOid =
                                            new OID(target.ifXTable64 ? StandardOid.IF_HC_OUT_OCTETS
                                                                     : StandardOid.IF_OUT_OCTETS,
                                                    oidSubIndex);
                                        final List<OID> oids = Arrays.asList(inOctetsOid, outOctetsOid);
                                        // A failed request is logged, and the count is still sent
                                        // with whatever values it holds.
                                        try {
                                            final Map<OID, Variable> values = snmpConnector.get(oids);
                                            ifaceOctetCount.setInOctets(getLong(values.get(inOctetsOid)));
                                            ifaceOctetCount.setOutOctets(getLong(values.get(outOctetsOid)));
                                        } catch (final SnmpConnectorException e) {
                                            DataCollector.log.info("error while getting device " + device.getIp() +
                                                                   " data " + oids, e);
                                        }
                                    }
                                    DataCollector.log.debug("sending data to '{}'", target.topic);
                                    messagingManager.sendMessage(target.topic, ifaceOctetCount);
                                }
                            }
                        }
                    } finally {
                        // Released before sleeping so that schedule and cancel are not blocked for
                        // the 15 seconds between ticks.
                        targetsLock.unlock();
                    }
                    Thread.sleep(DataCollector.FACTOR);
                    targetsLock.lock();
                    try {
                        // The loop ends only when no targets remain after the sleep.
                        stop = targets.isEmpty();
                    } finally {
                        targetsLock.unlock();
                    }
                }
            } finally {
                snmpConnector.close();
            }
        } catch (final Exception e) {
            DataCollector.log.error("error in data collector for device " + device.getIp(), e);
        } finally {
            // remove from Map
            manager.remove(device.getId());
            DataCollector.log.debug("data collector removed");
        }
    }

    @Override
    protected void processMessage(final Object object) {
        // Only String payloads count as acknowledgements; the string is looked up as a topic name,
        // and unknown topics are ignored.
        if (object instanceof String) {
            // "Acknowledge" from client
            final Target target = targets.get(object);
            if (target != null) {
                DataCollector.log.debug("acknowledge received from '{}'", object);
                target.staleCounter = 0;
            }
        }
    }

    public void schedule(final String topic, final Interface iface, final int delay) {
        targetsLock.lock();
        try {
            DataCollector.log.debug("scheduling topic '{}'", topic);
            targets.put(topic, new Target(topic, iface, delay));
            // Registering on the topic lets client acknowledgements reach processMessage;
            // scheduling an existing topic replaces its Target and resets its counters.
            messagingManager.addMessageListener(topic, this);
        } finally {
            targetsLock.unlock();
        }
    }

    public void cancel(final String topic) {
        targetsLock.lock();
        try {
            DataCollector.log.debug("canceling topic '{}'", topic);
            targets.remove(topic);
            messagingManager.removeMessageListener(topic, this);
        } finally {
            targetsLock.unlock();
        }
    }

    // Private methods

    private static SnmpConnector getSnmpConnector(final SnmpVersion snmpVersion) {
        // Yields null for any version other than V1, V2 or V3.
        SnmpConnector snmpConnector = null;
        if (snmpVersion == SnmpVersion.V1) {
            snmpConnector = new Snmp1Connector();
        } else if (snmpVersion == SnmpVersion.V2) {
            snmpConnector = new Snmp2Connector();
        } else if (snmpVersion == SnmpVersion.V3) {
            snmpConnector = new Snmp3Connector();
        }
        return snmpConnector;
    }

    private static long getLong(final Variable variable) {
        if (variable == null || variable.isException() || variable instanceof Null) {
            // -1 marks a missing, errored or SNMP Null value, keeping it apart from a real zero
            // count.
            return -1;
        }
        return variable.toLong();
    }

}
