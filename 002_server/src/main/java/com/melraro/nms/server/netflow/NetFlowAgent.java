/*
 * Receives NetFlow datagrams on a UDP port and stores version 5 flow records as rows in statistics
 * tables per device and interface. start creates the worker pool and launches a daemon thread that
 * binds the socket and loops on receive, handing each packet to a PacketProcessor on the pool. A
 * processor ignores packets from addresses the device cache does not know and parses version 5
 * packets into flows. It persists one row for each tracking interface a flow crosses, creating
 * missing tables and retrying. stop clears the running flag and closes the socket, which ends the
 * receive loop.
 */
package com.melraro.nms.server.netflow;

import com.melraro.nms.common.QueryExecutor;
import com.melraro.nms.common.SelectableThreadPool;
import com.melraro.nms.common.TransientConnectionProvider;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.stats.netflow.ZzNetFlow;
import com.melraro.nms.server.DeviceCache;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.StatsServiceLocal;
import com.melraro.nms.server.agent.Agent;
import com.melraro.nms.server.eclipselink.Persister;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetFlowAgent implements Agent, Runnable {
    /**
     * 1464 bytes is the 24-byte V5 header plus 30 records of 48 bytes; the socket truncates a
     * longer datagram to this size.
     */
    private static final int PACKET_LENGTH = 1464;
    private static final Logger log = LoggerFactory.getLogger(NetFlowAgent.class);
    
    private int port = 2055;
    private DatagramSocket socket;
    /**
     * Volatile because start and stop write it on the caller's thread while the receive loop reads
     * it on the agent thread.
     */
    private volatile boolean running;
    private SelectableThreadPool threadPool;
    private int maxThreads = 2;
    private DeviceCache deviceCache;
    
    public final int getPort(){
        return port;
    }
    
    public final void setPort(int port){
        this.port = port;
    }
    
    @Override
    public void run(){
        try {
            socket = new DatagramSocket(port);
            // Requests a 100 KiB receive buffer from the operating system so bursts can queue
            // while the workers are busy.
            socket.setReceiveBufferSize(100 * 1024);
            while (isRunning()){
                try {
                    // Each packet gets a fresh buffer, because its processor reads it on another
                    // thread while this loop receives the next packet.
                    DatagramPacket packet = new DatagramPacket(new byte[PACKET_LENGTH], PACKET_LENGTH);
                    socket.receive(packet);                
                    // The hash of the sender's address is passed as the selector, so packets from
                    // one sender always give the same value.
                    threadPool.execute(new PacketProcessor(packet), packet.getAddress().getHostAddress().hashCode());
                } catch (Exception e){
                    // stop closes the socket to unblock receive, and the resulting exception ends
                    // the loop instead of being logged. Other errors are logged and receiving
                    // continues.
                    if (socket.isClosed()){
                        break;
                    }
                    log.error("error while receiving packets", e);
                }
            }
        } catch (Exception e){
            // Binding failed, so the pool created by start is shut down and isRunning turns false.
            log.error("error while receiving packets", e);
            running = false;
            threadPool.shutdown();
        } finally {
            if (socket != null){
                socket.close();
            }
        }
    }
    
    /**{@inheritDoc}*/
    @Override
    public void start() {
        if (isRunning()){
            throw new IllegalStateException("NetFlow agent already started");
        }
        try {
            deviceCache = ServerManager.getInstance().getDeviceCache();
            // Set before the thread starts, because run loops only while isRunning is true.
            running = true;
            threadPool = new SelectableThreadPool("NetFlowPacketProcessor", maxThreads);
            // The socket is opened later, on this thread. A port already in use only shows up as a
            // logged error from run(), which then marks the agent as not running.
            Thread agentThread = Executors.defaultThreadFactory().newThread(this);
            agentThread.setName("NetFlowAgent");
            agentThread.setDaemon(true);
            agentThread.start();
            log.info("NetFlowAgent started");
        } catch (Exception ex) {
            log.error("NetFlowAgent start error", ex);
            stop();
        }
    }
    
    /**{@inheritDoc}*/
    @Override
    public void stop() {
        if (!isRunning()){
            throw new IllegalStateException("NetFlowAgent is not running");
        }
        log.info("stopping NetFlowAgent...");
        running = false;
        if (socket != null){
            socket.close();
        }
        if (threadPool != null){
            threadPool.shutdown();
        }
    }
    
    /**{@inheritDoc}*/
    @Override
    public void setProperties(Map<String, Property> properties) {
        // start reads maxThreads and run reads port, so a change takes effect only on the next
        // start; the current values are passed as fallbacks.
        port = Property.toInt(properties.get("NetFlowAgent.port"), port);
        maxThreads = Property.toInt(properties.get("NetFlowAgent.maxThreads"), maxThreads);
    }

    /**{@inheritDoc}*/
    @Override
    public boolean isRunning() {
        return running;
    }
    
    private class PacketProcessor implements Runnable {
        private DatagramPacket packet;

        public PacketProcessor(DatagramPacket packet) {
            this.packet = packet;
        }

        @Override
        public void run() {
            String ip = packet.getAddress().getHostAddress();
            Device device = deviceCache.byIp(ip);
            if (device == null){
                log.debug("Discarding Netflow from {}", ip);
                return;
            }
            try {
                int length = packet.getLength();
                byte[] data = packet.getData();
                // The version is the first two bytes, big-endian; a packet of 0 or 1 bytes gets
                // version 0 and nothing is stored.
                int version = length > 1 ? (int) Util.toNumber(data, 0, 2) : 0;
                log.debug("Netflow packet received: ip = '{}', version = '{}', length = '{}'", new Object[] {ip, version, length});
                List<SqlInsertableRowDescriptor> stats = null;
                switch (version){
                    case 5:
                        stats = processV5Packet(new V5Packet(data, length), device);
                        break;
                    // Any version other than 5 leaves stats null, which persist ignores.
                    default:
                        break;
                }
                persist(stats);
            } catch (Exception e){
                log.error("error while processing packet: address = '" + packet.getAddress().getHostAddress() + "'", e);
            }
        }

        private List<SqlInsertableRowDescriptor> processV5Packet(V5Packet v5Packet, Device device) {
            Map<Integer, Interface> interfacesByIfIndex = device.getInterfacesByIfIndex();
            List<SqlInsertableRowDescriptor> descriptors = new ArrayList<SqlInsertableRowDescriptor>(v5Packet.getFlows().size());
            // Builds the table prefix; for example, device 7 gives ZZNETFLOW_7_, and interface 42
            // then gives ZZNETFLOW_7_42.
            String table = ZzNetFlow.class.getSimpleName().toUpperCase() + '_' + device.getId() + '_';
            log.debug("netflow packet flows: ip = '{}', count = '{}'", device.getIp(), v5Packet.getCount());
            for (V5Flow v5Flow : v5Packet.getFlows()){
                Interface input = interfacesByIfIndex.get(v5Flow.getInput());
                Interface output = interfacesByIfIndex.get(v5Flow.getOutput());
                log.debug("flow's data: ip = '{}', input = '{}', output = '{}'", new Object[] {device.getIp(), v5Flow.getInput(), v5Flow.getOutput()});
                // A flow whose input and output interfaces both track NetFlow is written to both
                // tables; an unknown ifIndex is skipped.
                if (input != null && input.isTrackingNetFlow()){
                    descriptors.add(SqlInsertableRowDescriptor.newNetFlowDescriptor(table + input.getId(), v5Flow));
                }
                if (output != null && output.isTrackingNetFlow()){
                    descriptors.add(SqlInsertableRowDescriptor.newNetFlowDescriptor(table + output.getId(), v5Flow));
                }
            }
            return descriptors;
        }

        private void persist(List<SqlInsertableRowDescriptor> descriptors) {
            if (descriptors == null){
                return;
            }
            DataSource databasePool = ServerManager.getInstance().getDatabasePool();
            // A new persister is made for each packet and released in finally, even when saving
            // fails.
            Persister persister = new Persister(new QueryExecutor(new TransientConnectionProvider(databasePool)));
            try {
                // Descriptors handed back are treated as rows whose table is missing. Each
                // distinct table is created and customized once, then those rows are persisted
                // again.
                List<SqlInsertableRowDescriptor> missedDescriptors = persister.persist(descriptors);
                if (missedDescriptors != null){
                    Set<String> createdTables = new HashSet<String>();
                    for (SqlInsertableRowDescriptor missedDescriptor : missedDescriptors){
                        String tableName = missedDescriptor.getTableName();
                        if (!createdTables.contains(tableName)){
                            StatsServiceLocal statsService = ServerManager.getInstance().getStatsService();
                            statsService.createTables(Collections.singletonMap(ZzNetFlow.class, tableName));
                            statsService.customizeTables(Collections.singleton(ZzNetFlow.class),
                                    String.valueOf(tableName.substring(tableName.indexOf('_') + 1)));
                            createdTables.add(tableName);
                        }
                    }
                    persister.persist(missedDescriptors);
                }
            } catch (Exception e){
                // Failures, including one during the second persist, are logged and not retried.
                log.warn("error while saving netflow packet flows: {}", e);
            } finally {
                persister.dispose();
            }
        }
    }
    
    /**
     * Starts a standalone agent on port 9997; the receiving thread is a daemon, so on its own it
     * does not keep the JVM running after main returns.
     */
    public static void main(String[] args){
        NetFlowAgent netFlowAgent = new NetFlowAgent();
        netFlowAgent.setPort(9997);
        netFlowAgent.start();
    }
}
