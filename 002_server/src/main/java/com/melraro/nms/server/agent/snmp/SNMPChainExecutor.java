/*
 * Runs each DeviceSnmpRetriever through a fixed chain of handlers on a bounded thread pool,
 * rejecting a retriever that is already queued or running. add records the retriever in a shared
 * set and submits the chain under a fair lock. The last handler, ChainFinalizer, removes the
 * retriever again through chainFinished, so it can be resubmitted once its previous chain ends.
 * The chain runs the retriever, gathers stats, refreshes device data, signals done, then
 * finalizes.
 */
package com.melraro.nms.server.agent.snmp;

import com.melraro.nms.common.Counter;
import com.melraro.nms.common.NamedThreadFactory;
import com.melraro.nms.common.pattern.AbstractChainHandler;
import com.melraro.nms.common.pattern.ChainFactory;
import com.melraro.nms.common.pattern.ChainHandler;
import com.melraro.nms.common.pattern.ChainWorker;
import com.melraro.nms.server.DeviceServiceLocal;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.agent.connection.TicketCommitter;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SNMPChainExecutor {

    private static final Logger log = LoggerFactory.getLogger(SNMPChainExecutor.class);
    private ExecutorService threadPool;
    /**
     * Retrievers whose chain is queued or running; add and chainFinished change it only while
     * holding the lock.
     */
    private Set<DeviceSnmpRetriever> snmpRetrievers;
    private Lock lock;
    private ChainHandler<DeviceSnmpRetriever> defaultChain;

    public SNMPChainExecutor(TicketCommitter ticketCommitter, EntityServiceLocal entityService, DeviceServiceLocal deviceService, int maxThreads) {
        threadPool = Executors.newFixedThreadPool(maxThreads, new NamedThreadFactory("SNMPChainExecutor"));
        snmpRetrievers = new HashSet<DeviceSnmpRetriever>();
        // Fair lock: waiting threads acquire it in the order they arrived.
        lock = new ReentrantLock(true);
        // A single chain instance is shared by every submitted retriever, so its handlers are
        // reused concurrently across pool threads.
        defaultChain = ChainFactory.create(new AbstractChainHandler[]{
                    new RetrieverRunningHandler(),
                    new StatsHandler(deviceService),
                    new DeviceUpdatingHandler(entityService),
                    new DoneSignalHandler(),
                    new ChainFinalizer()
                });
    }

    /**
     * Returns false and changes nothing when an equal retriever is already tracked. Otherwise the
     * done signal is set before the chain is queued, so it is in place before any handler runs.
     */
    public boolean add(DeviceSnmpRetriever snmpRetriever, Counter doneSignal) {
        boolean added = false;
        lock.lock();
        try {
            if (!snmpRetrievers.contains(snmpRetriever)) {
                added = true;
                snmpRetriever.setDoneSignal(doneSignal);
                snmpRetrievers.add(snmpRetriever);
                executeChain(snmpRetriever);
            }
        } finally {
            lock.unlock();
        }
        return added;
    }

    /**
     * Called by ChainFinalizer at the end of each chain; it frees the retriever for a later add.
     */
    void chainFinished(DeviceSnmpRetriever snmpRetriever) {
        lock.lock();
        try {
            snmpRetrievers.remove(snmpRetriever);
        } finally {
            lock.unlock();
        }
    }

    public void shutdown() {
        log.info("shutdown()");
        // shutdownNow interrupts running workers, and the stats and device-update steps check the
        // interrupt flag and skip their work.
        threadPool.shutdownNow();
        snmpRetrievers.clear();
    }

    private void executeChain(DeviceSnmpRetriever snmpRetriever) {
        threadPool.execute(new ChainWorker(defaultChain, snmpRetriever));
    }

    private class ChainFinalizer extends AbstractChainHandler<DeviceSnmpRetriever> {

        public ChainFinalizer() {
            super(false);
        }

        @Override
        protected boolean handle(DeviceSnmpRetriever snmpRetriever, boolean alreadyHandled) {
            chainFinished(snmpRetriever);
            return alreadyHandled;
        }
    }
}
