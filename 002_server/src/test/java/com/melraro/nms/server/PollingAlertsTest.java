/*
 * Tests alert raising and live-stats storage by SnmpAgent's polling. Setup starts a ticket service
 * on a free port and three SNMP agents from walk files, boots the test server and persists one
 * project with an interface-down alert config, a one-cycle processor-load performance profile and
 * the live-stats property. It then persists three devices aimed at those agents and starts the
 * server. Tests change agent values with SNMP SET, then run SnmpAgent's inner poll task directly,
 * once a second, until the expected alerts, tickets or stored rows appear, reading results through
 * EntityServiceLocal. All tests share the same devices and agent values, so each test puts back
 * the values it changed.
 */
package com.melraro.nms.server;

import static com.melraro.nms.server.ReachabilityTest.set;
import static com.melraro.nms.server.ReachabilityTest.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melraro.nms.model.Alert;
import com.melraro.nms.model.AlertConfig;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.PerformanceAlert;
import com.melraro.nms.model.PerformanceProfile;
import com.melraro.nms.model.PerformanceProperty;
import com.melraro.nms.model.Project;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.SnmpVersion;
import com.melraro.nms.server.agent.SnmpAgent;
import com.melraro.nms.stubs.snmp.SnmpDeviceStandIn;
import com.melraro.nms.stubs.ticket.TicketServiceStandIn;

import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Alerts that SnmpAgent's polling runs raise: the UPS flags of an APC UPS, a Cisco fan sensor,
 * and a performance threshold on a processor's load, on stand-in devices whose values change
 * (SNMP SET) as a device's would; and the live stats of a project that keeps them.
 */
public class PollingAlertsTest {

    /**
     * The current time in base 36 makes the names of this run's projects and devices distinct from
     * those of earlier runs in the same database.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    /**
     * OIDs the tests SET on the agents. CHARGE and CPU_LOAD are also read from their walk files,
     * so they must appear there.
     */
    private static final String BATTERY_STATUS = "1.3.6.1.4.1.318.1.1.1.2.1.1.0";
    private static final String TIME_ON_BATTERY = "1.3.6.1.4.1.318.1.1.1.2.1.2.0";
    private static final String CHARGE = "1.3.6.1.4.1.318.1.1.1.2.2.1.0";
    private static final String FAN_STATE = "1.3.6.1.4.1.9.9.13.1.4.1.3.1";
    private static final String CPU_LOAD = "1.3.6.1.2.1.25.3.3.1.2.196608";
    private static final String IF_OPER_STATUS = "1.3.6.1.2.1.2.2.1.8.1";

    private static TicketServiceStandIn tickets;
    private static SnmpDeviceStandIn ups, cisco, generic;
    private static Device upsDevice, ciscoDevice, perfDevice;
    private static EntityServiceLocal es;

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 and closing the socket yields a free port number for the ticket service.
        int ticketPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            ticketPort = socket.getLocalPort();
        }
        tickets = new TicketServiceStandIn().start(ticketPort);
        ups = SnmpDevices.start("apc-ups.walk");
        cisco = SnmpDevices.start("cisco.walk");
        generic = SnmpDevices.start("generic.walk");
        // Entities are persisted between boot and start, so they are already stored when the
        // agents start.
        TestServer.boot();
        BehindLicenceBean bean = TestServer.local("BehindLicenceBeanLocalBean");
        Project project = new Project();
        set(project, "name", "pa-" + RUN);
        set(project, "ticketCreationUrl", "http://127.0.0.1:" + ticketPort + "/ticket?wsdl");
        // The project's properties map is written through a reflected field; the live-stats
        // property set to "true" is what pollingStoresLiveStats relies on.
        @SuppressWarnings("unchecked")
        Map<String, Property> properties = (Map<String, Property>) NmsEntity.findField(Project.class, "properties").get(project);
        properties.put(LiveStatsPersister.LIVE_STAT_PROJECT_PROPERTY, new Property(LiveStatsPersister.LIVE_STAT_PROJECT_PROPERTY, "true"));
        AlertConfig interfaceDown = new AlertConfig(Alert.Type.InterfaceDown, AlertConfig.Severity.MAJOR, true);
        set(interfaceDown, "project", project);
        project.getAlertConfig().put(Alert.Type.InterfaceDown, interfaceDown);
        // the processor's load as the walk has it reaches the threshold
        PerformanceProfile profile = new PerformanceProfile();
        set(profile, "project", project);
        set(profile, "cycles", 1);
        PerformanceProperty cpu = new PerformanceProperty();
        set(cpu, "performanceProfile", profile);
        set(cpu, "alertType", PerformanceAlert.Type.DEVICE_RESOURCE_PROCESSOR);
        set(cpu, "alertSeverity", PerformanceAlert.Severity.MAJOR);
        set(cpu, "threshold", Long.parseLong(SnmpDevices.walk("generic.walk").get(CPU_LOAD)));
        profile.getPerformanceProperties().add(cpu);
        project.getPerformanceProfiles().add(profile);
        bean.persist(project);

        // Each device gets the sysObjectID of the kind of device its agent's walk describes.
        upsDevice = bean.persist(device(ups, "ups", "1.3.6.1.4.1.318.1.3.27", project));
        ciscoDevice = device(cisco, "cisco", "1.3.6.1.4.1.9.1.1208", project);
        // The fan resource is added before persisting so it gets an id, read by the first test.
        ciscoDevice.update(Device.Prop.addDeviceResources, Collections.singleton(
            new DeviceResource("1", "Chassis fan", 0, DeviceResource.Type.FAN_SENSOR)));
        ciscoDevice = bean.persist(ciscoDevice);
        perfDevice = device(generic, "perf", "1.3.6.1.4.1.8072.3.2.10", project);
        perfDevice.update(Device.Prop.trackingStats, true);
        set(perfDevice, "statsTableId", "98209");
        Interface iface = new Interface(1);
        iface.setName("lo");
        // the speed the walk gives: no warning, so its status raises the interface-down alert
        iface.update(Interface.Prop.speed, 10000000L);
        iface.update(Interface.Prop.managed, true);
        iface.update(Interface.Prop.trackingStats, true);
        // The interface and the processor both point at the profile by id, read after the project
        // was persisted.
        iface.update(Interface.Prop.performanceProfileId, profile.getId());
        perfDevice.update(Device.Prop.addInterfaces, Collections.singleton(iface));
        // The resource index is the last part of CPU_LOAD, the value the threshold is checked
        // against.
        DeviceResource processor = new DeviceResource("196608", "CPU", 3, DeviceResource.Type.DEVICE_PROCESSOR);
        processor.update(DeviceResource.Prop.performanceProfileId, profile.getId());
        perfDevice.update(Device.Prop.addDeviceResources, Collections.singleton(processor));
        perfDevice = bean.persist(perfDevice);
        TestServer.start();
        // The entity service is taken only after start, from the running ServerManager.
        es = ServerManager.getInstance().getEntityService();
    }

    @AfterClass
    public static void stop() throws Exception {
        tickets.stop();
        // Each of the three SNMP agents is stopped, as is the ticket service above.
        for (SnmpDeviceStandIn standIn : new SnmpDeviceStandIn[] { ups, cisco, generic }) {
            standIn.stop();
        }
    }

    /**
     * The UPS flags, set against the agent's charge threshold, a fan sensor's flag and an
     * interface's status open and close their alerts; the interface's ticket is opened and resolved.
     */
    @Test
    public void upsSensorAndInterfaceFlagsOpenAndCloseTheirAlerts() throws Exception {
        // Example: if the walk gives a charge of 80, a threshold of 81 puts the charge under it
        // and opens the remaining-charge alert; setting the threshold back to 80 below closes it
        // again.
        int charge = Integer.parseInt(SnmpDevices.walk("apc-ups.walk").get(CHARGE));
        // The fan and interface ids key their alerts; the UPS alerts are device-level and are
        // looked up with 0.
        long fan = ciscoDevice.getDeviceResources().get(0).getId();
        long iface = perfDevice.getInterfaces().iterator().next().getId();
        SnmpAgent.getInstance().setProperties(Collections.singletonMap("remainingUpsChargeThreshold",
            new Property("remainingUpsChargeThreshold", String.valueOf(charge + 1))));
        snmpSet(ups, BATTERY_STATUS, new Integer32(3));
        // TimeTicks count hundredths of a second, so 12000 is two minutes on battery; 0 below is
        // none.
        snmpSet(ups, TIME_ON_BATTERY, new TimeTicks(12000));
        snmpSet(cisco, FAN_STATE, new Integer32(3));
        snmpSet(generic, IF_OPER_STATUS, new Integer32(2));
        // The condition needs all five alerts open at once, checked before each poll run.
        pollUntil(() -> open(upsDevice, Alert.Type.UPSBatteryStatus, 0) && open(upsDevice, Alert.Type.UPSSecondsOnBattery, 0)
            && open(upsDevice, Alert.Type.UPSEstimatedChargeRemaining, 0) && open(ciscoDevice, Alert.Type.SensorAlert, fan)
            && open(perfDevice, Alert.Type.InterfaceDown, iface));
        // The device is read back to check that polling also set its three UPS flags.
        Device device = es.getEntity(Device.class, upsDevice.getId(), true);
        assertTrue(device.isUpsBatteryStatus() && device.isUpsOnBattery() && device.isUpsRemainingCharge());

        SnmpAgent.getInstance().setProperties(Collections.singletonMap("remainingUpsChargeThreshold",
            new Property("remainingUpsChargeThreshold", String.valueOf(charge))));
        snmpSet(ups, BATTERY_STATUS, new Integer32(2));
        snmpSet(ups, TIME_ON_BATTERY, new TimeTicks(0));
        snmpSet(cisco, FAN_STATE, new Integer32(1));
        snmpSet(generic, IF_OPER_STATUS, new Integer32(1));
        pollUntil(() -> !open(upsDevice, Alert.Type.UPSBatteryStatus, 0) && !open(upsDevice, Alert.Type.UPSSecondsOnBattery, 0)
            && !open(upsDevice, Alert.Type.UPSEstimatedChargeRemaining, 0) && !open(ciscoDevice, Alert.Type.SensorAlert, fan)
            && !open(perfDevice, Alert.Type.InterfaceDown, iface));
        // the device is not telnetable: the ticket's solution is the root cause alone
        Alert down = alert(perfDevice, Alert.Type.InterfaceDown, iface);
        // Ticket calls are logged as the operation, its arguments and "-> result"; the log is the
        // assertion message, so a failure shows every call made.
        assertTrue(tickets.getCalls().toString(), down.getTicketId() > 0 && down.isTicketClosed()
            && tickets.getCalls().contains("crearIncidenteInterface " + iface + " " + time(down.getBegin()) + " 3 -> " + down.getTicketId())
            && tickets.getCalls().contains("resolverIncidente " + down.getTicketId() + " " + perfDevice.getIp() + " " + time(down.getEnd()) + " "
                + ServerManager.RESOURCE.getString("Alert.rootCause.orange") + " -> OK"));
        // Exactly one sensor alert means the fan's open and close worked on one alert; repeated
        // polls made no second one.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("deviceId", ciscoDevice.getId());
        parameters.put("type", Alert.Type.SensorAlert);
        assertEquals(1, es.getEntities("SELECT a FROM Alert a WHERE a.deviceId = :deviceId AND a.type = :type",
            parameters, false, true).size());
    }

    /** A load over the threshold opens a performance alert and its ticket; back under, both end; unmanaging closes. */
    @Test
    public void performanceAlertFollowsThePolledLoad() throws Exception {
        // The walk's load meets the threshold, so the first polls open one alert; an end of 0 is
        // what performanceAlerts(true) counts as open.
        pollUntil(() -> performanceAlerts(true).size() == 1);
        PerformanceAlert alert = performanceAlerts(true).get(0);
        assertEquals(PerformanceAlert.Type.DEVICE_RESOURCE_PROCESSOR, alert.getType());
        assertTrue(tickets.getCalls().toString(), tickets.getCalls().contains("crearAlertaPerformance " + alert.getId() + " "
            + SnmpDevices.walk("generic.walk").get(CPU_LOAD) + " -> OK"));

        // A load of 0 falls under the threshold; the alert must end and its ticket be resolved
        // with the value 0.
        snmpSet(generic, CPU_LOAD, new Integer32(0));
        pollUntil(() -> performanceAlerts(true).isEmpty());
        assertTrue(tickets.getCalls().toString(), tickets.getCalls().contains("resolverAlertaPerformance " + alert.getId() + " 0 -> OK"));

        // Putting the walk's load back opens a second alert, not the first one again, which is why
        // two are counted below.
        snmpSet(generic, CPU_LOAD, new Integer32(Integer.parseInt(SnmpDevices.walk("generic.walk").get(CPU_LOAD))));
        pollUntil(() -> performanceAlerts(true).size() == 1);
        // Unmanaging is a model change, not a poll, so await re-reads without running polls.
        es.lupdate(null, Device.class, perfDevice.getId(), Device.Prop.managed, false);
        await(() -> performanceAlerts(true).isEmpty());
        // Two alerts in all: the first ended by the low load, the second by unmanaging.
        assertEquals(2, performanceAlerts(false).size());
        // The device is managed again for the other tests, which share it.
        es.lupdate(null, Device.class, perfDevice.getId(), Device.Prop.managed, true);
    }

    /** Polling a device of a project with live stats switched on stores its interface's live stats. */
    @Test
    public void pollingStoresLiveStats() throws Exception {
        long iface = perfDevice.getInterfaces().iterator().next().getId();
        // One poll at a time runs until a row exists for this device and interface in the
        // live-stats table.
        pollUntil(() -> {
            try (Connection connection = ServerManager.getInstance().getDatabasePool().getConnection()) {
                PreparedStatement statement = connection.prepareStatement(
                    "SELECT COUNT(*) FROM ZZLIVESTATS WHERE DEVICEID = ? AND INTERFACEID = ?");
                statement.setLong(1, perfDevice.getId());
                statement.setLong(2, iface);
                ResultSet resultSet = statement.executeQuery();
                return resultSet.next() && resultSet.getLong(1) > 0;
            }
        });
    }

    private static Device device(SnmpDeviceStandIn standIn, String alias, String sysOid, Project project) {
        // The device is aimed at the agent's port and uses SNMP v2; its alias carries the run
        // suffix.
        Device device = SnmpDevices.device(standIn, SnmpVersion.V2, "pa-" + alias + "-" + RUN);
        device.setSysObjectID(sysOid);
        device.setManaged(true);
        device.setReachable(true);
        device.update(Device.Prop.projectId, project.getId());
        // updated today: the daily update leaves the device as it is
        device.update(Device.Prop.lastUpdateTime, System.currentTimeMillis());
        return device;
    }

    private static boolean open(Device device, Alert.Type type, long resourceId) {
        Alert alert = alert(device, type, resourceId);
        // A missing alert counts as not open, so the negated conditions also hold for an alert
        // never made.
        return alert != null && alert.isOpened();
    }

    private static Alert alert(Device device, Alert.Type type, long resourceId) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("deviceId", device.getId());
        // For device-level alerts resourceId is 0; otherwise it is the interface or resource id.
        parameters.put("interfaceId", resourceId);
        parameters.put("type", type);
        return es.getEntity("Alert.findLastByDeviceAndInterface", parameters, true, true);
    }

    private static List<PerformanceAlert> performanceAlerts(boolean openOnly) {
        return es.getEntities("SELECT p FROM PerformanceAlert p WHERE p.deviceId = :deviceId"
            + (openOnly ? " AND p.end = 0" : ""), Collections.singletonMap("deviceId", perfDevice.getId()), false, true);
    }

    /** The value a device's agent now gives, as set over SNMP. */
    private static void snmpSet(SnmpDeviceStandIn standIn, String oid, Variable value) throws Exception {
        // A fresh SNMP session per call, listening for the reply and closed after it.
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
        snmp.listen();
        CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + standIn.getPort()), new OctetString("public"));
        target.setVersion(SnmpConstants.version2c);
        PDU pdu = new PDU();
        pdu.setType(PDU.SET);
        pdu.add(new VariableBinding(new OID(oid), value));
        // A null response means no reply came in time, so an unanswered SET fails the test at
        // once.
        assertTrue(snmp.send(pdu, target).getResponse() != null);
        snmp.close();
    }

    /** SnmpAgent's poll runs, as its timer runs them, until the condition holds. */
    private static void pollUntil(Callable<Boolean> condition) throws Exception {
        // The poll task is an inner class, so its constructor takes the agent as the enclosing
        // instance; setAccessible lets the test call it.
        Constructor<?> task = Class.forName(SnmpAgent.class.getName() + "$SnmpTask").getDeclaredConstructor(SnmpAgent.class);
        task.setAccessible(true);
        // At most 40 runs, one second apart, checked before each run; the final assert reports a
        // condition still false.
        for (int i = 0; i < 40 && !condition.call(); i++) {
            ((Runnable) task.newInstance(SnmpAgent.getInstance())).run();
            Thread.sleep(1000);
        }
        assertTrue(condition.call());
    }

    /**
     * Waits without polling, at most 50 × 200 ms, or 10 seconds, for changes that model events
     * bring.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 50 && !condition.call(); i++) {
            Thread.sleep(200);
        }
        assertTrue(condition.call());
    }
}
