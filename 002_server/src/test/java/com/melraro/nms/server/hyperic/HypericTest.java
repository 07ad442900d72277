package com.melraro.nms.server.hyperic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melraro.nms.common.CollectionUtil;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Project;
import com.melraro.nms.model.Property;
import com.melraro.nms.server.BehindLicenceBean;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.TestServer;
import com.melraro.nms.server.agent.Agent;
import com.melraro.nms.stubs.hyperic.HqServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HypericService and HypericAgent against the HQ server stand-in serving its data file
 * (hyperic/hq-data.xml of the stubs): a Tomcat server with an availability alert and the
 * availability up, its HTTP service with an alert and the availability down, a MySQL server.
 */
public class HypericTest {

    private static HqServerStandIn hq;
    private static Device device;
    private static EntityServiceLocal entityService;

    @BeforeClass
    public static void start() throws Exception {
        File data = File.createTempFile("hq-data", ".xml");
        data.deleteOnExit();
        Files.copy(HqServerStandIn.class.getResourceAsStream("/hyperic/hq-data.xml"), data.toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        // Port 0 is passed here, and every later call uses the port read back with getPort().
        hq = new HqServerStandIn(0, data);
        hq.start();

        TestServer.boot();
        BehindLicenceBean bean = TestServer.local("BehindLicenceBeanLocalBean");
        Project project = bean.persist(new Project());
        device = new Device("127.0.15.1");
        device.update(Device.Prop.alias, "hyperic-" + System.currentTimeMillis());
        device.update(Device.Prop.managed, true);
        device.update(Device.Prop.snmpable, true);
        device.update(Device.Prop.projectId, project.getId());
        Map<String, Property> properties = new HashMap<String, Property>();
        // Flat key and value pairs; the loop below steps by two, turning the twelve strings into
        // six properties.
        String[] values = { "hyperic.server.address", "127.0.0.1", "hyperic.server.port", String.valueOf(hq.getPort()),
            "hyperic.server.user", "hqadmin", "hyperic.server.password", "hqadmin",
            "hyperic.agent.address", "127.0.0.1", "hyperic.agent.port", "2144" };
        for (int i = 0; i < values.length; i += 2) {
            properties.put(values[i], new Property(values[i], values[i + 1]));
        }
        device.update(Device.Prop.addProperties, properties);
        // Sub-indexes 10101.2, 10102.3 and 10103.4 are the Tomcat server, its HTTP service and
        // MySQL; flags() reports them in this order.
        device.update(Device.Prop.addDeviceResources, Arrays.asList(
            new DeviceResource("10101.2", "Tomcat", 2, DeviceResource.Type.HYPERIC_SERVER),
            new DeviceResource("10102.3", "Tomcat HTTP", 3, DeviceResource.Type.HYPERIC_SERVICE),
            new DeviceResource("10103.4", "MySQL", 2, DeviceResource.Type.HYPERIC_SERVER)));
        device = bean.persist(device);
        TestServer.start();
        entityService = TestServer.local("EntityServiceBeanLocal");
    }

    @AfterClass
    public static void stop() {
        hq.stop();
    }

    @Test
    public void serviceListsServersAndOpenedAlertsAndKeepsADownAvailabilityAlert() throws Exception {
        HypericServiceRemote remote = TestServer.remote("HypericServiceBean");
        List<DeviceResource> servers = remote.getServers(device.getId());
        assertEquals(3, servers.size());
        assertEquals("10101.2", servers.get(0).getSubIndex());
        assertEquals("Tomcat 6.0", servers.get(0).getAlias());
        assertEquals(DeviceResource.Type.HYPERIC_SERVICE, servers.get(1).getResourceType());
        assertEquals("localhost MySQL 5.x", servers.get(2).getName());

        HypericServiceLocal local = TestServer.local("HypericServiceBeanLocal");
        List<org.hyperic.hq.hqapi1.types.Alert> alerts = local.getOpenedAlerts("127.0.0.1", hq.getPort(), "hqadmin", "hqadmin");
        // Two opened alerts: the Tomcat server's and the HTTP service's.
        assertEquals(2, alerts.size());
        // the HTTP service is down: its availability alert stays
        assertFalse(local.closeAvailabilityAlert("127.0.0.1", hq.getPort(), "hqadmin", "hqadmin", 10102, 2));
        assertEquals(Collections.emptyList(), hq.getFixedAlertIds());
        // The AssertionError is not an EJBException, so it escapes the catch and fails the test if
        // the call succeeds.
        try {
            local.getOpenedAlerts("127.0.0.1", hq.getPort(), "hqadmin", "wrong");
            throw new AssertionError("a wrong password is refused");
        } catch (javax.ejb.EJBException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("LoginFailure (AlertsResponse)"));
        }
    }

    @Test
    public void agentOpensAlertsOfResourcesAndClosesTheAvailabilityAlertOnceUp() throws Exception {
        Agent agent = null;
        // Keeps the last HypericAgent among the loaded agents.
        for (Agent loaded : ServerManager.getInstance().getAgents()) {
            agent = loaded instanceof HypericAgent ? loaded : agent;
        }
        agent.setProperties(Collections.singletonMap("HypericAgent.period", new Property("HypericAgent.period", "1")));
        agent.start();
        try {
            // where the agent's timer would run it
            ((HypericAgent) agent).run();
            // After the first run, Tomcat and its HTTP service each have an opened alert and MySQL
            // none, giving two open Hyperic alerts.
            assertEquals(Arrays.asList(true, true, false), flags());
            assertEquals(2, openAlerts());
            ((HypericAgent) agent).run();
        } finally {
            // Stopped in finally, so the agent is stopped even when an assertion fails.
            agent.stop();
        }
        assertEquals(Arrays.asList(1), hq.getFixedAlertIds());
        assertEquals(Arrays.asList(false, true, false), flags());
        // The stored Alert count is polled up to 50 times every 100 ms before the final check.
        for (int i = 0; i < 50 && openAlerts() != 1; i++) {
            Thread.sleep(100L);
        }
        assertEquals(1, openAlerts());
    }

    /**
     * Places each resource's opened flag by sub-index into a three-slot array, so the result
     * follows the fixed order rather than the stored one. A sub-index outside the three would give
     * index -1 and throw.
     */
    private static List<Boolean> flags() {
        Device stored = entityService.getEntity(Device.class, device.getId(), true);
        Boolean[] flags = new Boolean[3];
        for (DeviceResource resource : stored.getDeviceResources()) {
            flags[Arrays.asList("10101.2", "10102.3", "10103.4").indexOf(resource.getSubIndex())] = resource.isHypericAlertOpened();
        }
        return Arrays.asList(flags);
    }

    /**
     * Counts only HYPERIC_ALERT entries among the device's open alerts from
     * Alert.findOpenByDevice, ignoring other alert types.
     */
    private static int openAlerts() {
        @SuppressWarnings("unchecked")
        List<Alert> alerts = entityService.getEntities("Alert.findOpenByDevice",
            CollectionUtil.uniqueMap("deviceId", device.getId()), true, true);
        int count = 0;
        for (Alert alert : alerts) {
            count += alert.getType() == Alert.Type.HYPERIC_ALERT ? 1 : 0;
        }
        return count;
    }
}
