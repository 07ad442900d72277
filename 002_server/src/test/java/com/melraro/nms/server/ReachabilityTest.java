/*
 * Tests reachability, device-down alerts and their tickets against a booted test server. Setup
 * starts a ticket service and a redundant NMS service on free ports, persists two projects with
 * device-down alert configs and five devices, four of them on SILENT, plus one open performance
 * alert, then starts the server. Connection rounds are run by building ConnectionAgent's inner
 * task through reflection. Other changes go through EntityServiceLocal.lupdate, and results are
 * read back through await, which retries every 200 ms until its condition returns non-null. The
 * ticket-closing task and the report and config services are called directly; the static helpers
 * time and set also serve PollingAlertsTest.
 */
package com.melraro.nms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melraro.nms.model.Alert;
import com.melraro.nms.model.AlertConfig;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.PerformanceAlert;
import com.melraro.nms.model.Project;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.tran5ient.DeviceDisabledPingReportEntry;
import com.melraro.nms.server.agent.ConnectionAgent;
import com.melraro.nms.server.agent.connection.CloseTicketTask;
import com.melraro.nms.stubs.redundant.RedundantNmsStandIn;
import com.melraro.nms.stubs.ticket.TicketServiceStandIn;

import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reachability, alerts and tickets: devices of ours on loopback, 127.0.0.1 answering ping and
 * 127.255.255.255 (the loopback network's broadcast address) getting no reply; the project's
 * ticket and redundant NMS web services are the stand-ins, a second project's ticket service the
 * stand-in's generic one.
 */
public class ReachabilityTest {

    private static final String SILENT = "127.255.255.255";
    /**
     * The current time in base 36 keeps project and device names of this run distinct from earlier
     * ones.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    private static TicketServiceStandIn tickets;
    private static RedundantNmsStandIn redundant;
    private static String ticketUrl;
    private static int redundantPort;
    private static EntityServiceLocal es;
    private static Project project, genericProject;
    private static Device down, redund, events, unmanaged, genericDown;
    private static PerformanceAlert performanceAlert;

    @BeforeClass
    public static void start() throws Exception {
        // Both services are started on free ports before the server boots.
        int ticketPort = freePort();
        tickets = new TicketServiceStandIn().start(ticketPort);
        ticketUrl = "http://127.0.0.1:" + ticketPort + "/ticket?wsdl";
        redundantPort = freePort();
        redundant = new RedundantNmsStandIn().start(redundantPort);
        TestServer.boot();
        BehindLicenceBean bean = TestServer.local("BehindLicenceBeanLocalBean");
        project = new Project();
        set(project, "name", "h9-" + RUN);
        set(project, "ticketCreationUrl", ticketUrl);
        set(project, "redundantNmsAddress", "http://127.0.0.1:" + redundantPort);
        AlertConfig deviceDown = new AlertConfig(Alert.Type.DeviceDown, AlertConfig.Severity.MAJOR, true);
        set(deviceDown, "project", project);
        project.getAlertConfig().put(Alert.Type.DeviceDown, deviceDown);
        @SuppressWarnings("unchecked")
        Map<String, Property> properties = (Map<String, Property>) NmsEntity.findField(Project.class, "properties").get(project);
        properties.put("minPingForWakeUp", new Property("minPingForWakeUp", "2"));
        properties.put("waitPeriodForWakeUp", new Property("waitPeriodForWakeUp", "0"));
        // The project must be persisted before device() is called, since every device takes its
        // id.
        bean.persist(project);
        genericProject = new Project();
        set(genericProject, "name", "h9g-" + RUN);
        set(genericProject, "ticketCreationUrl", "http://127.0.0.1:" + ticketPort + "/generic?wsdl");
        AlertConfig genericDeviceDown = new AlertConfig(Alert.Type.DeviceDown, AlertConfig.Severity.MAJOR, true);
        set(genericDeviceDown, "project", genericProject);
        genericProject.getAlertConfig().put(Alert.Type.DeviceDown, genericDeviceDown);
        bean.persist(genericProject);
        genericDown = device(SILENT, "generic", true);
        // device() sets the first project's id, so it is replaced here before persisting.
        genericDown.update(Device.Prop.projectId, genericProject.getId());
        genericDown = bean.persist(genericDown);
        down = bean.persist(device(SILENT, "down", true));
        redund = bean.persist(device(SILENT, "redund", true));
        events = bean.persist(device("127.0.0.1", "events", true));
        unmanaged = bean.persist(device(SILENT, "unmanaged", false));
        // Entries are keyed "project name:device alias"; this one makes the redundant NMS report
        // the redund device as reached.
        redundant.getReached().add(project.getName() + ":" + redund.getAlias());
        // The alert is persisted open before the server starts, for
        // performanceAlertsAreClosedAtTheStart.
        performanceAlert = new PerformanceAlert(down.getId(), 1);
        performanceAlert.setType(PerformanceAlert.Type.DEVICE_RESOURCE_PROCESSOR);
        performanceAlert.setSeverity(PerformanceAlert.Severity.MAJOR);
        bean.persist(performanceAlert);
        TestServer.start();
        es = ServerManager.getInstance().getEntityService();
    }

    @AfterClass
    public static void stop() {
        tickets.stop();
        redundant.stop();
    }

    /**
     * A device stops answering and answers again; its alert and ticket follow, on
     * the project's ticket service and on the other project's generic one.
     */
    @Test
    public void connectionAgentOpensAndClosesTheDownAlertAndTicket() throws Exception {
        runConnectionRound();
        // The alert is only taken once it has a ticket id, since the ticket is created after the
        // alert.
        Alert alert = await(() -> {
            Alert a = alert(down, Alert.Type.DeviceDown);
            return a != null && a.getTicketId() > 0 ? a : null;
        });
        assertTrue(alert.isOpened());
        Alert generic = await(() -> {
            Alert a = alert(genericDown, Alert.Type.DeviceDown);
            return a != null && a.getTicketId() > 0 ? a : null;
        });
        // Generic calls list the begin time, alert type and severity ordinals, address, device id
        // and extra fields ([] here), then the result with the ticket id.
        assertTrue(tickets.getCalls().toString(), tickets.getCalls().contains("createTicket 0 " + time(generic.getBegin()) + " "
            + Alert.Type.DeviceDown.ordinal() + " " + generic.getSeverity().ordinal() + " " + SILENT + " " + genericDown.getId()
            + " [] -> OK|" + generic.getTicketId()));
        // Returning null keeps waiting, so this waits until the device is marked unreachable.
        await(() -> es.<Device>getEntity(Device.class, down.getId(), true).isReachable() ? null : true);
        assertTrue(tickets.getCalls().toString(),
            tickets.getCalls().stream().anyMatch(c -> c.startsWith("crearIncidente " + SILENT)
                && c.endsWith("-> " + alert.getTicketId())));

        // the device answers again, on the address it has now
        es.lupdate(null, Device.class, down.getId(), Device.Prop.ip, "127.0.0.1");
        es.lupdate(null, Device.class, genericDown.getId(), Device.Prop.ip, "127.0.0.1");
        // A second round finds both devices answering on the new address.
        runConnectionRound();
        Alert closed = await(() -> {
            Alert a = alert(down, Alert.Type.DeviceDown);
            return a.isClosed() && es.<Device>getEntity(Device.class, down.getId(), true).isReachable() ? a : null;
        });
        // The same alert is closed, not a new one; the count of one below confirms it.
        assertEquals(alert.getId(), closed.getId());
        await(() -> alert(genericDown, Alert.Type.DeviceDown).isClosed() ? true : null);
        assertEquals(1, alerts(down).size());

        // the ticket is resolved once the device has been reachable for 15 minutes
        CloseTicketTask closeTickets = new CloseTicketTask();
        closeTickets.setEntityService(es);
        closeTickets.setTicketCommitter(ServerManager.getInstance().getTicketCommitter());
        closeTickets.run();
        // The first run comes right after closing, so the ticket must still be open; the sleep
        // gives any ticket call time to happen.
        Thread.sleep(500);
        assertFalse(alert(down, Alert.Type.DeviceDown).isTicketClosed());
        Map<Integer, Object> parameters = new HashMap<>();
        // The alert's times are moved back by the required minutes plus one; if that constant is
        // 15, by 960000 ms, so the alert looks closed long enough.
        parameters.put(1, CloseTicketTask.REACHABLE_REQUIRED_MINUTES * 60000L + 60000L);
        parameters.put(2, alert.getId());
        // BEGIN and END are quoted because they are SQL keywords.
        es.executeNativeUpdate("UPDATE ALERT SET `BEGIN` = `BEGIN` - ?1, `END` = `END` - ?1 WHERE ID = ?2", parameters);
        parameters.put(2, generic.getId());
        es.executeNativeUpdate("UPDATE ALERT SET `BEGIN` = `BEGIN` - ?1, `END` = `END` - ?1 WHERE ID = ?2", parameters);
        closeTickets.run();
        await(() -> alert(down, Alert.Type.DeviceDown).isTicketClosed() ? true : null);
        Alert resolved = await(() -> {
            Alert a = alert(genericDown, Alert.Type.DeviceDown);
            return a.isTicketClosed() ? a : null;
        });
        // The solution text comes from the resource bundle under the alert's root-cause name.
        String solution = ServerManager.RESOURCE.getString("Alert.rootCause." + resolved.getRootCause().getName());
        assertTrue(tickets.getCalls().toString(), tickets.getCalls().contains("resolveTicket 0 " + time(resolved.getEnd()) + " "
            + Alert.Type.DeviceDown.ordinal() + " " + resolved.getSeverity().ordinal() + " " + generic.getTicketId()
            + " 127.0.0.1 " + genericDown.getId() + " [SOLUTION=" + solution + "] -> OK"));
        // The project's ticket is resolved with the address the device has now.
        assertTrue(tickets.getCalls().toString(), tickets.getCalls().stream()
            .anyMatch(c -> c.startsWith("resolverIncidente " + alert.getTicketId() + " 127.0.0.1 ")));
    }

    /** Through ConnectionAgent, a device the redundant NMS still reaches gets the lower alert only. */
    @Test
    public void redundantNmsReachesADeviceWeDoNot() throws Exception {
        runConnectionRound();
        // The alert with no ticket (id 0) and no DeviceDown alert show the lower alert replaces
        // the device-down one.
        Alert alert = await(() -> alert(redund, Alert.Type.RedundantReachable));
        assertTrue(alert.isOpened());
        assertEquals(0, alert.getTicketId());
        assertNull(alert(redund, Alert.Type.DeviceDown));
        // The redundant NMS must have been asked about this device, by the same project and alias
        // key.
        assertTrue(redundant.getAsked().contains(project.getName() + ":" + redund.getAlias()));
        await(() -> {
            Device device = es.getEntity(Device.class, redund.getId(), true);
            return device.isReachableByRedundantNms() && !device.isReachable() ? true : null;
        });
        await(() -> es.<Project>getEntity(Project.class, project.getId(), true).isRedundantNmsAvailable() ? true : null);
        // an unmanaged device is not tested and gets no alert
        assertTrue(alerts(unmanaged).isEmpty());
    }

    /** Model events of the reachable and managed flags open, reopen and close one alert. */
    @Test
    public void alertHandlersFollowModelEvents() throws Exception {
        // Only model events drive this test; no connection round runs.
        es.lupdate(null, Device.class, events.getId(), Device.Prop.reachable, false);
        Alert alert = await(() -> {
            Alert a = alert(events, Alert.Type.DeviceDown);
            return a != null && a.getTicketId() > 0 ? a : null;
        });
        es.lupdate(null, Device.class, events.getId(), Device.Prop.reachable, true);
        await(() -> alert(events, Alert.Type.DeviceDown).isClosed() ? true : null);
        // down again soon after: the same alert reopens; unmanaging the device closes it
        es.lupdate(null, Device.class, events.getId(), Device.Prop.reachable, false);
        await(() -> alert(events, Alert.Type.DeviceDown).isOpened() ? true : null);
        es.lupdate(null, Device.class, events.getId(), Device.Prop.managed, false);
        await(() -> alert(events, Alert.Type.DeviceDown).isClosed() ? true : null);
        assertEquals(1, alerts(events).size());
        assertEquals(alert.getTicketId(), alert(events, Alert.Type.DeviceDown).getTicketId());
        assertEquals(1, tickets.getCalls().stream().filter(c -> c.startsWith("crearIncidente 127.0.0.1")).count());

        es.lupdate(null, Device.class, unmanaged.getId(), Device.Prop.reachable, false);
        // An absence cannot be awaited, so the test sleeps for a fixed second before checking.
        Thread.sleep(1000);
        assertTrue(alerts(unmanaged).isEmpty());
    }

    /** Open performance alerts are closed at the start and resolved on the ticket service. */
    @Test
    public void performanceAlertsAreClosedAtTheStart() throws Exception {
        // The alert persisted in setup must have an end time set and a performance resolve call on
        // the ticket service.
        await(() -> es.<PerformanceAlert>getEntity(PerformanceAlert.class, performanceAlert.getId(), true).getEnd() > 0
            ? true : null);
        await(() -> tickets.getCalls().stream().anyMatch(c -> c.startsWith("resolverAlertaPerformance")) ? true : null);
    }

    /** ReportService pings the devices it is given. */
    @Test
    public void reportServicePingsDevices() throws Exception {
        ReportServiceRemote reports = TestServer.remote("ReportServiceBean");
        Map<String, Integer> times = new HashMap<>();
        for (DeviceDisabledPingReportEntry entry : reports.pingDevices(1000, "127.0.0.1", SILENT)) {
            times.put(entry.getIp(), entry.getTime());
        }
        assertTrue(times.get("127.0.0.1") >= 0);
        // An address that gives no reply is reported with time -1.
        assertEquals(-1, (int) times.get(SILENT));
        assertTrue(reports.pingSingleDevice("127.0.0.1") >= 0);
        // Copied into a HashMap, the type pingDevices takes here.
        HashMap<String, Object> byProject = new HashMap<>(Collections.singletonMap("projectId", project.getId()));
        times.clear();
        for (DeviceDisabledPingReportEntry entry : reports.pingDevices("Device.findByProject", byProject, true)) {
            times.put(entry.getIp(), entry.getTime());
        }
        // the project's four devices, on two addresses
        assertEquals(-1, (int) times.get(SILENT));
        assertTrue(times.get("127.0.0.1") >= 0);
    }

    /** The ticket and redundant tests of ConfigService, against the stand-ins and the mock ports. */
    @Test
    public void configServiceTestsTheWebServices() throws Exception {
        ConfigServiceRemote config = TestServer.remote("ConfigServiceBean");
        // The real ticket URL passes and an empty one fails.
        assertTrue(config.createTicketTest(ticketUrl));
        assertFalse(config.createTicketTest(""));
        assertTrue(config.redundantTest("127.0.0.1", redundantPort));
    }

    /**
     * Devices start reachable, so a round that gets no reply sees a change. project must already
     * be persisted, since its id is read here.
     */
    private static Device device(String ip, String alias, boolean managed) {
        Device device = new Device(ip);
        device.update(Device.Prop.alias, "h9-" + alias + "-" + RUN);
        device.update(Device.Prop.managed, managed);
        device.update(Device.Prop.reachable, true);
        device.update(Device.Prop.projectId, project.getId());
        return device;
    }

    /** One connection round, as the agent's timer runs it. */
    private static void runConnectionRound() throws Exception {
        // The task is an inner class whose constructor takes the agent as the enclosing instance;
        // setAccessible lets the test call it.
        Constructor<?> task = Class.forName(ConnectionAgent.class.getName() + "$ConnectionTestTask")
            .getDeclaredConstructor(ConnectionAgent.class);
        task.setAccessible(true);
        ((Runnable) task.newInstance(ConnectionAgent.getInstance())).run();
    }

    private static Alert alert(Device device, Alert.Type type) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("deviceId", device.getId());
        parameters.put("type", type);
        // Returns the latest alert of the type for the device, or null if none; await treats null
        // as not yet.
        return es.getEntity("Alert.findLastByDevice", parameters, true, true);
    }

    private static List<Alert> alerts(Device device) {
        return es.getEntities("SELECT a FROM Alert a WHERE a.deviceId = :deviceId",
            Collections.singletonMap("deviceId", device.getId()), false, true);
    }

    /**
     * Tries 100 times, 200 ms apart, so about 20 seconds. Conditions return null to keep waiting,
     * hence the "? true : null" callers.
     */
    private static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            T value = condition.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("condition not met in 20 seconds");
    }

    /** A time as the ticket service gets it (PollingAlertsTest uses it too). */
    static String time(long time) {
        String text = new Timestamp(time).toString();
        // Timestamp text ends in fractional seconds after the last dot; cutting there leaves the
        // time to the second.
        return text.substring(0, text.lastIndexOf('.'));
    }

    static void set(Object entity, String field, Object value) throws Exception {
        // The field is found on the object's own class through NmsEntity.findField and written
        // directly.
        NmsEntity.findField(entity.getClass(), field).set(entity, value);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed before the port is
        // handed on.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
