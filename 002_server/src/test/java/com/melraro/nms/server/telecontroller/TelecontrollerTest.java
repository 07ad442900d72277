package com.melraro.nms.server.telecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melraro.nms.common.CollectionUtil;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.Project;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.UserProfile;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.server.BehindLicenceBean;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.TestServer;
import com.melraro.nms.server.drivers.snmp.DriverManager;
import com.melraro.nms.server.telecontroller.agent.TelecontrollerAgent;
import com.melraro.nms.stubs.telecontroller.TelecontrollerStandIn;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TelecontrollerAgent on a loopback port, a telecontroller stand-in connected to it, and the
 * service, driver and alerts that go through the agent.
 */
public class TelecontrollerTest {

    private static final String IMEI = "86" + System.currentTimeMillis();
    private static Device device;
    private static TelecontrollerStandIn unit;
    private static EntityServiceLocal entityService;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.boot();
        BehindLicenceBean bean = TestServer.local("BehindLicenceBeanLocalBean");
        Project project = bean.persist(new Project());
        device = new Device(IMEI);
        device.update(Device.Prop.alias, "tc-" + IMEI);
        device.update(Device.Prop.managed, true);
        device.update(Device.Prop.snmpable, true);
        device.update(Device.Prop.projectId, project.getId());
        device.update(Device.Prop.sysObjectID, "1.3.6.1.4.1.0.1.1.600");
        // The type is set straight on the field named "type" through NmsEntity.findField, not
        // through update like the other properties.
        NmsEntity.findField(Device.class, "type").set(device, Device.Type.TELECONTROLLER);
        List<DeviceResource> resources = new ArrayList<DeviceResource>();
        // Four single ports and a "5-6" pair, each with allocation units 1; the tests read 1 as
        // open and 0 as closed.
        for (String port : new String[] { "1", "2", "3", "4", "5-6" }) {
            DeviceResource resource = new DeviceResource(port, "Port " + port, 0, DeviceResource.Type.TELECONTROLLER_PORT);
            resource.setAllocationUnits(1);
            resources.add(resource);
        }
        resources.add(new DeviceResource("0", "Current", 1, DeviceResource.Type.TELECONTROLLER_CURRENT_SENSOR));
        device.update(Device.Prop.addDeviceResources, resources);
        device = bean.persist(device);
        TestServer.start();
        entityService = TestServer.local("EntityServiceBeanLocal");

        // the agent's entry is disabled by default: started here on a free loopback port
        int port;
        // Binding to port 0 lets the system choose a free port; try-with-resources closes the
        // socket before the agent binds that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Map<String, Property> properties = new HashMap<String, Property>();
        properties.put("TelecontrollerAgent.port", new Property("TelecontrollerAgent.port", String.valueOf(port)));
        properties.put("Telecontroller.request.waittime", new Property("Telecontroller.request.waittime", "0"));
        properties.put("Telecontroller.response.waittime", new Property("Telecontroller.response.waittime", "5"));
        TelecontrollerAgent agent = TelecontrollerAgent.getInstance();
        agent.setProperties(properties);
        agent.start();
        for (int i = 0; unit == null; i++) {
            try {
                // The two coordinate strings come back joined by a comma from getLocation in the
                // first test.
                unit = new TelecontrollerStandIn(port, IMEI, "20.625205", "-103.322931", "0100|0081||02D5|00FA");
            } catch (java.net.ConnectException e) {
                if (i > 50) {
                    throw e;
                }
                Thread.sleep(100L);
            }
        }
        // The agent may register the unit after the connection opens, so the check waits up to 50
        // × 100 ms before the assertion.
        for (int i = 0; i < 50 && !agent.isReachable(IMEI); i++) {
            Thread.sleep(100L);
        }
        assertTrue(agent.isReachable(IMEI));
    }

    @AfterClass
    public static void stop() throws Exception {
        unit.close();
    }

    @Test
    public void serviceGivesModelAndLocationAndSendsPortsCommand() throws Exception {
        TelecontrollerServiceRemote service = TestServer.remote("TelecontrollerServiceBean");
        // Each telecontroller type has its own model name, and a non-telecontroller type such as
        // ROUTER gets null.
        assertEquals("T1-600", service.getModel(Device.Type.TELECONTROLLER));
        assertEquals("T-LAN", service.getModel(Device.Type.TELECONTROLLER_LAN));
        assertEquals(null, service.getModel(Device.Type.ROUTER));
        assertEquals("20.625205,-103.322931", service.getLocation(device.getId()));

        @SuppressWarnings("unchecked")
        List<UserProfile> users = entityService.getEntities("UserProfile.findAll", null, true, true);
        // close port 3: the unit sets its output 3 and confirms, the resource is stored closed
        service.sendPortsCommand(users.get(0).getId(), device.getId(), 1, Arrays.asList("3"));
        // Outputs form a bit mask, with port n at bit n-1: port 3 is bit 2, value 4, so 4 means
        // that only output 3 is set.
        assertEquals(4, unit.getOutputs());
        // The device is read back from the entity service, so the stored allocation units are what
        // is checked: 0 for the closed port 3, 1 for port 2.
        assertEquals(0, port(entityService.getEntity(Device.class, device.getId(), true), "3").getAllocationUnits());
        assertEquals(1, port(entityService.getEntity(Device.class, device.getId(), true), "2").getAllocationUnits());
    }

    @Test
    public void driverReadsPortsAndAnalogInputsThroughTheAgent() throws Exception {
        Device cached = entityService.getEntity(Device.class, device.getId(), true);
        // DriverManager chooses the driver for the stored device; the driver reads from the unit
        // through the agent, not from the database.
        com.melraro.nms.server.drivers.snmp.Driver driver = DriverManager.getInstance().getDriver(cached);
        List<DeviceResource> resources = driver.getDeviceResources();
        // The driver returns nine resources, not the six stored ones, and the temperature sensor
        // is the third of them.
        assertEquals(9, resources.size());
        // The expected value follows the unit's outputs: if the ports command test ran first, bit
        // 4 is set and port 3 reads 0, otherwise 1.
        assertEquals((unit.getOutputs() & 4) != 0 ? 0 : 1, port(resources, "3").getAllocationUnits());
        assertEquals(1, port(resources, "1").getAllocationUnits());
        DeviceResource temperature = resources.get(2);
        assertEquals(DeviceResource.Type.TELECONTROLLER_TEMPERATURE_SENSOR, temperature.getResourceType());
        // AD1 0x0100: 75 * 256 / 128 = 150
        assertEquals(150L, ((Number) driver.getStats(temperature, 1L, "T").getProperties().get(ZzDeviceResourceStatsEntry.Prop.used.getColumnName())).longValue());
    }

    @Test
    public void powerOffReportOpensTheCurrentSensorAlert() throws Exception {
        unit.report("23");
        Alert alert = null;
        for (int i = 0; i < 50 && alert == null; i++) {
            Thread.sleep(100L);
            @SuppressWarnings("unchecked")
            List<Alert> alerts = entityService.getEntities("Alert.findOpenByDevice",
                CollectionUtil.uniqueMap("deviceId", device.getId()), true, true);
            alert = alerts.isEmpty() ? null : alerts.get(0);
        }
        // The device is read back to get the current sensor's stored id and its error alert flag.
        Device stored = entityService.getEntity(Device.class, device.getId(), true);
        DeviceResource sensor = resource(stored.getDeviceResources(), DeviceResource.Type.TELECONTROLLER_CURRENT_SENSOR);
        assertEquals(Alert.Type.ResourceError, alert.getType());
        assertEquals(sensor.getId(), alert.getInterfaceId());
        assertTrue(sensor.isErrorAlertOpened());
    }

    private static DeviceResource port(Device device, String subIndex) {
        return port(device.getDeviceResources(), subIndex);
    }

    /**
     * Matches on both type and sub index, so a sensor with sub index "0" is never taken for a
     * port; returns null when none match.
     */
    private static DeviceResource port(List<DeviceResource> resources, String subIndex) {
        for (DeviceResource resource : resources) {
            if (resource.getResourceType() == DeviceResource.Type.TELECONTROLLER_PORT && subIndex.equals(resource.getSubIndex())) {
                return resource;
            }
        }
        return null;
    }

    /**
     * Returns the first resource of the type, or null.
     */
    private static DeviceResource resource(List<DeviceResource> resources, DeviceResource.Type type) {
        for (DeviceResource resource : resources) {
            if (resource.getResourceType() == type) {
                return resource;
            }
        }
        return null;
    }
}
