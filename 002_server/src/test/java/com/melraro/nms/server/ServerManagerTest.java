/*
 * Boots the test container, checks that ServerManager is not running until BehindLicenceBean
 * starts it, then checks what a started server holds: a device persisted beforehand in its device
 * cache, the root user and its role, the active configuration with its agent entries, and that
 * stop() leaves every agent stopped.
 */
package com.melraro.nms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melraro.nms.common.MD5Crypt;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.UserProfile;
import com.melraro.nms.model.config.ServerAgent;
import com.melraro.nms.model.config.ServerConfig;
import com.melraro.nms.server.agent.Agent;

import java.util.List;

import org.junit.Test;

public class ServerManagerTest {

    @Test
    public void startsBehindTheLicenceAndStops() throws Exception {
        TestServer.boot();
        ServerManager manager = ServerManager.getInstance();
        // the startup bean ran: the lookups are done, the licence refused, the server is not running
        assertNotNull(manager.getEntityService());
        assertFalse(manager.isRunning());

        Device device = new Device("127.0.0.1");
        device.update(Device.Prop.alias, "loopback");
        // Persisted before TestServer.start() so that the started server's device cache can answer
        // byIp for this address at the check below.
        TestServer.<BehindLicenceBean>local("BehindLicenceBeanLocalBean").persist(device);
        TestServer.start();
        assertTrue(manager.isRunning());
        assertEquals("127.0.0.1", manager.getDeviceCache().byIp("127.0.0.1").getIp());

        @SuppressWarnings("unchecked")
        List<UserProfile> users = manager.getEntityService().getEntities("UserProfile.findAll", null, true, true);
        UserProfile root = users.get(0);
        assertEquals("root", root.getName());
        // The stored hash doubles as the salt, so crypting "root" with it must give back that same
        // hash.
        assertEquals(root.getPassword(), MD5Crypt.crypt("root", root.getPassword()));
        assertEquals("administrator", root.getRoles().iterator().next().getName());

        ServerConfig config = manager.getServerConfig();
        assertTrue(config.isActive());
        assertEquals("3", config.getProperties().get("entitiesPerStatsTable").getValue());
        assertEquals(13, config.getServerAgents().size());
        // Counts the enabled entries among the 13; 9 are expected on.
        int started = 0;
        for (ServerAgent serverAgent : config.getServerAgents()) {
            started += serverAgent.isEnabled() ? 1 : 0;
        }
        assertEquals(9, started);
        // ServerConnectionAgent and PollingLoggerAgent are built in 003_server, outside this class path
        assertEquals(11, manager.getAgents().size());

        manager.stop();
        assertFalse(manager.isRunning());
        // The agent's toString labels the failure, naming whichever agent is still running.
        for (Agent agent : manager.getAgents()) {
            assertFalse(agent.toString(), agent.isRunning());
        }
    }
}
