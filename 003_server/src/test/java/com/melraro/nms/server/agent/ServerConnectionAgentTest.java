/*
 * Checks the server's JMS heartbeat and stop messages as an outside client sees them. A subscriber
 * on the broker's TCP address listens to ServerJmsTopic before the server starts, and its messages
 * go into a queue. It expects "ServerConnectionUp" once the server starts, then "stop" after the
 * server manager stops. After that, every agent must report not running, while
 * ServerConnectionAgent stays in the list.
 */
package com.melraro.nms.server.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melraro.nms.common.messaging.MessagingManager;
import com.melraro.nms.common.messaging.SerializedMessageListener;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.TestServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

/**
 * A subscriber of ServerJmsTopic, as a client in another process joins it (over the broker's TCP
 * address), gets ServerConnectionAgent's heartbeat once the agent starts with the server, and
 * "stop" when the server stops and ends its agents.
 */
public class ServerConnectionAgentTest {

    @Test
    public void heartbeatThenStopReachTheServerTopic() throws Exception {
        TestServer.boot();
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        MessagingManager subscriber = new MessagingManager(new ActiveMQConnectionFactory("tcp://127.0.0.1:61616"));
        subscriber.start();
        // The listener is in place before TestServer.start, so the first heartbeat cannot arrive
        // before anyone is listening.
        subscriber.addMessageListener("ServerJmsTopic", new SerializedMessageListener<String>() {
            @Override
            protected void processMessage(String message) {
                received.add(message);
            }
        });
        try {
            TestServer.start();
            // poll waits up to 10 seconds and returns null on timeout, which fails the assertion.
            assertEquals("ServerConnectionUp", received.poll(10, TimeUnit.SECONDS));
            assertTrue(ServerConnectionAgent.getInstance().isRunning());

            ServerManager manager = ServerManager.getInstance();
            manager.stop();
            assertEquals("stop", received.poll(10, TimeUnit.SECONDS));
            assertFalse(manager.isRunning());
            assertTrue(manager.getAgents().contains(ServerConnectionAgent.getInstance()));
            for (Agent agent : manager.getAgents()) {
                assertFalse(agent.toString(), agent.isRunning());
            }
        } finally {
            // The subscriber is stopped even when an assertion fails, so its broker connection
            // does not outlive the test.
            subscriber.stop();
        }
    }
}
