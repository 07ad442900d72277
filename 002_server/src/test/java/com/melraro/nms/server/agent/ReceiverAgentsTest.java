/*
 * Gives the trap, syslog and NetFlow receivers of a started server real UDP traffic and checks
 * what they store. start points the three agent entries of the active ServerConfig at loopback
 * ports derived from nms.test.port, persists a project with an alert config per syslog severity
 * and five devices on a random 127.x.y. subnet, and only then starts the server, so the agents
 * come up on those ports; stop disables and resets the entries. Senders bind to a device's address
 * so the packet's source names the device, and host 99 has no device. Checks poll with waitFor,
 * since rows and flags appear only after the agents handle the packets.
 */
package com.melraro.nms.server.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melraro.nms.model.Alert;
import com.melraro.nms.model.AlertConfig;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.Project;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.config.ServerAgent;
import com.melraro.nms.model.config.ServerConfig;
import com.melraro.nms.server.BehindLicenceBean;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.TestServer;
import com.melraro.nms.server.agent.trap.BGPTrapProssesing;
import com.melraro.nms.server.agent.trap.DeviceTrapProcessing;
import com.melraro.nms.server.agent.trap.NtiTrapProcessor;
import com.melraro.nms.server.agent.trap.RiverbedSteelheadTrapProcessor;
import com.melraro.nms.server.netflow.NetFlowAgent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * TrapAgent, SyslogAgent and NetFlowAgent in the started server, listening on loopback ports set
 * in their agent entries, fed by senders of ours on loopback addresses of this run's own devices.
 */
public class ReceiverAgentsTest {

    /**
     * Defaults to 4201, the ejbd port TestServer also uses, so a run given another port moves the
     * receiver ports too.
     */
    private static final int PORT = Integer.getInteger("nms.test.port", 4201);
    /**
     * Each receiver sits at a fixed offset from PORT: with 4201, traps go to 15201, syslog to
     * 16201 and NetFlow to 17201.
     */
    private static final int TRAP_PORT = PORT + 11000, SYSLOG_PORT = PORT + 12000, NETFLOW_PORT = PORT + 13000;
    private static final Random RANDOM = new Random();
    /**
     * Second octet 10 to 209 and third 0 to 249, picked per run, e.g. "127.57.3.": hosts 1 to 5
     * become the devices below and host 99 stays without one.
     */
    private static final String NET = "127." + (10 + RANDOM.nextInt(200)) + "." + RANDOM.nextInt(250) + ".";
    private static final String NTI_SENSOR = "1.3.6.1.4.1.3699.1.1.6.100.4.0.1";
    /**
     * Prefix to which a trap id is appended, e.g. STEELHEAD + "17" or STEELHEAD + "1017".
     */
    private static final String STEELHEAD = "1.3.6.1.4.1.17163.1.1.4.0.";

    private static EntityServiceLocal entities;
    private static Device router, nti, steelhead, syslog, netflow;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.boot();
        BehindLicenceBean bean = TestServer.local("BehindLicenceBeanLocalBean");
        entities = TestServer.local("EntityServiceBeanLocal");
        // Must run before TestServer.start so the agents start on the test ports.
        configure(true);
        Project project = new Project();
        set(project, "name", "receivers " + NET);
        // One AlertConfig per syslog severity 0 to 7, of the type tied to the device's
        // syslogSeverityN property, each pointing back to the project that maps it by type.
        for (int severity = 0; severity < 8; severity++) {
            Alert.Type type = Device.Prop.valueOf("syslogSeverity" + severity).getAlertType();
            AlertConfig config = new AlertConfig(type, AlertConfig.Severity.MINOR, false);
            set(config, "project", project);
            project.getAlertConfig().put(type, config);
        }
        long projectId = bean.persist(project).getId();

        router = device(1, projectId, "1.3.6.1.4.1.9.1.1", new Interface(3), new Interface(4));
        router.update(Device.Prop.addDeviceResources, Collections.singletonList(
            new DeviceResource("10.0.0.2", "peer", 0, DeviceResource.Type.BGP_SESSION)));
        nti = device(2, projectId, "1.3.6.1.4.1.3699.1.1.10");
        nti.setSnmpable(true);
        // Resources keep list order: index 0 is the sensor "1", index 1 the relay "2", as
        // resource(nti, n) picks them.
        nti.update(Device.Prop.addDeviceResources, Arrays.asList(
            new DeviceResource("1", "Temperature", 1, DeviceResource.Type.NTI_INTERNAL_SENSOR),
            new DeviceResource("2", "Relay", 0, DeviceResource.Type.NTI_RELAY_OUTPUT)));
        steelhead = device(3, projectId, "1.3.6.1.4.1.17163.1.1");
        syslog = device(4, projectId, null);
        // Interface 1 tracks NetFlow and interface 2 does not, so only flows touching ifIndex 1
        // are stored.
        netflow = device(5, projectId, null, new Interface(1), new Interface(2));
        for (Device device : new Device[] { router, nti, steelhead, syslog, netflow }) {
            bean.persist(device);
        }
        TestServer.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The server is stopped first; configure(false) then disables NetFlowAgent's entry and
        // takes the test ports out of the entries.
        ServerManager.getInstance().stop();
        configure(false);
    }

    /** SNMP v1 and v2c traps become ZzTrap rows and set the flags their processors own. */
    @Test
    public void trapsBecomeRowsAndGoThroughTheirProcessors() throws Exception {
        assertTrue(TrapAgent.getInstance().isRunning());
        // an unknown sender and a packet that is no SNMP message come first, and change nothing
        v2c(NET + "99", STEELHEAD + "3");
        // Three bytes from the router's own address: a known sender whose packet does not parse,
        // expected to add no row since the router ends with exactly two.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(NET + "1", 0))) {
            socket.send(new DatagramPacket(new byte[] { 1, 2, 3 }, 3, InetAddress.getByName("127.0.0.1"), TRAP_PORT));
        }
        // Generic LINKDOWN with the ifIndex varbind for 3, expected to set interface 3 down.
        PDUv1 linkDown = v1(router, PDUv1.LINKDOWN, 0, new OID("1.3.6.1.4.1.9"));
        linkDown.add(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.1.3"), new Integer32(3)));
        send(NET + "1", linkDown, SnmpConstants.version1);
        PDUv1 bgpDown = v1(router, PDUv1.ENTERPRISE_SPECIFIC, 2, new OID("1.3.6.1.2.1.15.7"));
        bgpDown.add(new VariableBinding(new OID("1.3.6.1.2.1.15.3.1.2.10.0.0.2"), new Integer32(1)));
        send(NET + "1", bgpDown, SnmpConstants.version1);
        // Trap id 3 from the steelhead device, expected to set its SteelheadCpuUtil flag and open
        // that alert.
        v2c(NET + "3", STEELHEAD + "3");
        // The values become NTI_SENSOR.1 to .4: the text, 1, 0 and "235", which the alert details
        // below carry as 23.5.
        PDU sensor = v2cPdu(NTI_SENSOR, new OctetString("Temperature crossed its high threshold"), new Integer32(1),
            new Integer32(0), new OctetString("235"));
        send(NET + "2", sensor, SnmpConstants.version2c);

        // Waits for two router rows, then requires exactly two.
        assertEquals(2, rows("ZZTRAP", router, 2).size());
        assertEquals(1, rows("ZZTRAP", steelhead).size());
        assertEquals(1, rows("ZZTRAP", nti).size());
        // Columns ID, IP, GENERICTRAP, TIMESTAMP, ENTERPRISE in ID order, so this is the linkDown
        // trap: generic 2, and its 4200 timeticks, hundredths of a second, stored as 42000 ms.
        Object[] row = (Object[]) rows("ZZTRAP", router).get(0);
        assertEquals(NET + "1", row[1]);
        assertEquals(2, ((Number) row[2]).intValue());
        assertEquals(42000L, ((Number) row[3]).longValue());
        assertEquals(Interface.OperStatus.down.ordinal(), iface(router, 3).getStatus());
        assertTrue(resource(router, 0).isBgpSessionAlertOpened());
        // The lambda maps false to null so waitFor keeps polling until the flag is set.
        assertTrue(waitFor(() -> device(steelhead).isSteelheadCpuUtil() ? true : null));
        assertNotNull(waitFor(() -> open(steelhead, Alert.Type.SteelheadCpuUtil)));
        assertTrue(resource(nti, 0).isErrorAlertOpened());
        // the resource error handler keeps it open while the device answers SNMP too
        Alert alert = last(nti, Alert.Type.ResourceError, resource(nti, 0).getId());
        assertEquals("Temperature crossed its high threshold<,>Temperature<;>23.5<;>", alert.getDetails());
        assertEquals(0, entities.executeNativeQuery("SELECT ID FROM ZZTRAP WHERE IP = ?1",
            Collections.singletonMap(1, NET + "99"), null).size());
    }

    /** The processors' rules, on PDUs as the receiver hands them over. */
    @Test
    public void trapProcessorsOpenAndClearTheirFlags() throws Exception {
        EntityServiceLocal service = ServerManager.getInstance().getEntityService();
        Device device = ServerManager.getInstance().getDeviceCache().byIp(NET + "2");
        // relay output: 0 opens the alert, anything else clears it; other enterprises are dropped
        new NtiTrapProcessor().process(device, v2cPdu("1.3.6.1.4.1.3699.1.1.6.100.7.0.1", new OctetString("relay"),
            new Integer32(2), new Integer32(0), new Integer32(0)));
        assertTrue(resource(nti, 1).isErrorAlertOpened());
        device = ServerManager.getInstance().getDeviceCache().byIp(NET + "2");
        // Same values under .9 instead of .7: dropped, so the relay alert stays open even though
        // the value is 1.
        new NtiTrapProcessor().process(device, v2cPdu("1.3.6.1.4.1.3699.1.1.6.100.9.0.1", new OctetString("x"),
            new Integer32(2), new Integer32(0), new Integer32(1)));
        assertTrue(resource(nti, 1).isErrorAlertOpened());
        new NtiTrapProcessor().process(device, v2cPdu("1.3.6.1.4.1.3699.1.1.6.100.7.0.1", new OctetString("relay"),
            new Integer32(2), new Integer32(0), new Integer32(1)));
        assertFalse(resource(nti, 1).isErrorAlertOpened());

        // Steelhead: ids below 1000 raise, 1000 + n clears, an unknown id or suffix changes nothing
        RiverbedSteelheadTrapProcessor riverbed = new RiverbedSteelheadTrapProcessor();
        // Id 17 raises the link error; 1017.1 carries an extra suffix and 999 is unknown, so
        // neither touches it; 1017, which is 1000 plus 17, clears it.
        riverbed.process(device(steelhead), v2cPdu(STEELHEAD + "17"));
        assertTrue(device(steelhead).isSteelheadLinkError());
        riverbed.process(device(steelhead), v2cPdu(STEELHEAD + "1017.1"));
        riverbed.process(device(steelhead), v2cPdu(STEELHEAD + "999"));
        assertTrue(device(steelhead).isSteelheadLinkError());
        riverbed.process(device(steelhead), v2cPdu(STEELHEAD + "1017"));
        assertFalse(device(steelhead).isSteelheadLinkError());

        // BGP: backward transition (2) opens, established (1) closes, other traps are ignored
        BGPTrapProssesing bgp = new BGPTrapProssesing(service);
        Device withSession = device(router);
        // Trap 2 opens the session alert, 3 leaves it open and 1 closes it, matching the check
        // specific != 1 after each.
        for (int specific : new int[] { 2, 3, 1 }) {
            PDUv1 pdu = v1(router, PDUv1.ENTERPRISE_SPECIFIC, specific, new OID("1.3.6.1.2.1.15.7"));
            pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.15.3.1.2.10.0.0.2"), new Integer32(1)));
            // The event wraps the PDU alone; its other fields are null or zero.
            bgp.process(new CommandResponderEvent(new MessageDispatcherImpl(), null, null, 0, 0, null, 0, null, pdu, 0, null),
                withSession);
            // Refetched so the next trap is processed against the server's current device.
            withSession = device(router);
            assertEquals(specific != 1, resource(router, 0).isBgpSessionAlertOpened());
        }

        // link up and down set the interface status; an unmanaged interface is left as it is
        DeviceTrapProcessing processing = new DeviceTrapProcessing(service);
        PDUv1 linkUp = v1(router, PDUv1.LINKUP, 0, new OID("1.3.6.1.4.1.9"));
        linkUp.add(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.1.3"), new Integer32(3)));
        // The interface goes up and its last change time takes the PDU's raw timestamp, 4200,
        // unlike the 42000 ms of the ZZTRAP row.
        processing.processLinkUp(device(router), linkUp);
        assertEquals(Interface.OperStatus.up.ordinal(), iface(router, 3).getStatus());
        assertEquals(4200L, iface(router, 3).getLastStatusChangeTime());
        // ifIndex 4 was made unmanaged in device(), so its status stays at 0.
        PDUv1 unmanaged = v1(router, PDUv1.LINKDOWN, 0, new OID("1.3.6.1.4.1.9"));
        unmanaged.add(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.1.4"), new Integer32(4)));
        processing.processLinkDown(device(router), unmanaged);
        assertEquals(0, iface(router, 4).getStatus());
    }

    /** Syslog lines of each severity become ZzSyslog rows and open the severity's alert. */
    @Test
    public void syslogLinesBecomeRowsAndOpenAlerts() throws Exception {
        assertTrue(SyslogAgent.getInstance().isRunning());
        // Host 99 has no device and the next line has no priority; neither may add a row, since
        // rows 0 to 7 below must be the eight prioritized lines in order.
        syslogLine(NET + "99", "<11>unknown sender");
        syslogLine(NET + "4", "no priority here");
        for (int severity = 0; severity < 8; severity++) {
            // the last line ends with an unknown managed object: the sender's address finds the device
            syslogLine(NET + "4", "<" + (8 * 3 + severity) + ">link flapped, severity " + severity
                + (severity == 7 ? " ^Managed Object=elsewhere" : ""));
        }
        // Columns ID, IP, SEVERITY, FACILITY, SYSLOG in ID order, so row n is the line of severity
        // n.
        List<?> rows = rows("ZZSYSLOG", syslog, 8);
        for (int severity = 0; severity < 8; severity++) {
            Object[] row = (Object[]) rows.get(severity);
            assertEquals(severity, ((Number) row[2]).intValue());
            assertEquals(3, ((Number) row[3]).intValue());
            Device.Prop flag = Device.Prop.valueOf("syslogSeverity" + severity);
            assertNotNull(flag.name(), waitFor(() -> open(syslog, flag.getAlertType())));
            // The flag's getter is invoked by reflection on the cached device; false maps to null
            // so the wait goes on.
            assertTrue(flag.name(), waitFor(() -> (Boolean) flag.getGetter().invoke(device(syslog)) ? true : null));
        }
        // The stored text keeps the priority prefix as it was sent.
        assertEquals("<24>link flapped, severity 0", ((Object[]) rows.get(0))[4]);
        assertEquals(0, entities.executeNativeQuery("SELECT ID FROM ZZSYSLOG WHERE IP = ?1",
            Collections.singletonMap(1, NET + "99"), null).size());
    }

    /** NetFlow v5 flows through an interface tracking NetFlow become ZzNetFlow rows. */
    @Test
    public void netFlowPacketsBecomeRows() throws Exception {
        // Picks the NetFlowAgent out of the server's agents; with more than one, the last wins.
        NetFlowAgent agent = null;
        for (Agent candidate : ServerManager.getInstance().getAgents()) {
            agent = candidate instanceof NetFlowAgent ? (NetFlowAgent) candidate : agent;
        }
        assertTrue(agent.isRunning());
        assertEquals(NETFLOW_PORT, agent.getPort());
        flows(NET + "99", 1, 2);
        flows(NET + "5"); // a v5 header that counts no flows
        // Three flows by input and output ifIndex: (1,2), (2,1) and (2,2); only the first two
        // touch the tracked interface 1, hence two rows expected.
        flows(NET + "5", 1, 2, 2, 1, 2, 2);
        Interface tracked = null;
        for (Interface iface : netflow.getInterfaces()) {
            tracked = iface.getIfIndex() == 1 ? iface : tracked;
        }
        String table = "ZZNETFLOW_" + device(netflow).getId() + "_" + tracked.getId();
        // The query fails until the table exists, so an exception counts as not yet.
        List<?> rows = waitFor(() -> {
            try {
                List<?> found = entities.executeNativeQuery("SELECT SRCADDR, DSTADDR, OCTETS, SRCPORT, DSTPORT, PROTOCOL FROM "
                    + table, null, null);
                return found.size() == 2 ? found : null;
            } catch (Exception e) {
                return null;
            }
        });
        Object[] row = (Object[]) rows.get(0);
        assertEquals(Arrays.asList(0x0A000001L, 0x0A000002L, 1500L, 1234L, 80L, 6L), Arrays.asList(
            ((Number) row[0]).longValue(), ((Number) row[1]).longValue(), ((Number) row[2]).longValue(),
            ((Number) row[3]).longValue(), ((Number) row[4]).longValue(), ((Number) row[5]).longValue()));
    }

    /**
     * Fetches the active ServerConfig, or makes an active one named "default", and for each of the
     * three agent classes finds its entry (the last match) or adds one. With on, every entry is
     * enabled with its test port; with off, TrapAgent and SyslogAgent stay enabled without port
     * properties and NetFlowAgent is disabled with port 2055. A new config is persisted, an
     * existing one merged.
     */
    private static void configure(boolean on) throws Exception {
        List<ServerConfig> configs = entities.getEntities("ServerConfig.findActive", null, true, true);
        ServerConfig config = configs.isEmpty() ? new ServerConfig("default") : configs.get(0);
        config.setActive(true);
        String[][] settings = { { TrapAgent.class.getName(), "TrapAgent.listenAddress", "udp:127.0.0.1/" + TRAP_PORT },
            { SyslogAgent.class.getName(), "SyslogAgent.port", "" + SYSLOG_PORT },
            { NetFlowAgent.class.getName(), "NetFlowAgent.port", "" + NETFLOW_PORT } };
        for (String[] setting : settings) {
            ServerAgent serverAgent = null;
            for (ServerAgent candidate : config.getServerAgents()) {
                serverAgent = candidate.getClassName().equals(setting[0]) ? candidate : serverAgent;
            }
            if (serverAgent == null) {
                serverAgent = new ServerAgent(setting[0]);
                config.getServerAgents().add(serverAgent);
            }
            // NetFlow's entry is off by default: on for this class only
            serverAgent.setEnabled(on || !setting[0].equals(NetFlowAgent.class.getName()));
            // the ports are set for this class only: the entries are left as they were found
            Property property = serverAgent.getProperties().get(setting[1]);
            // For example, off on "NetFlowAgent.port" gives "2055", while off on
            // "SyslogAgent.port" gives null, which removes the property.
            String value = on ? setting[2] : setting[1].startsWith("NetFlow") ? "2055" : null;
            if (value == null) {
                serverAgent.getProperties().remove(setting[1]);
            } else if (property == null) {
                serverAgent.getProperties().put(setting[1], new Property(setting[1], value));
            } else {
                property.setValue(value);
            }
        }
        BehindLicenceBean bean = TestServer.local("BehindLicenceBeanLocalBean");
        if (configs.isEmpty()) {
            bean.persist(config);
        } else {
            bean.merge(config);
        }
    }

    /**
     * Builds a managed device at NET + host with traps and all eight syslog severities enabled;
     * among the given interfaces, ifIndex 4 is unmanaged and ifIndex 1 alone tracks NetFlow.
     */
    private static Device device(int host, long projectId, String sysObjectID, Interface... interfaces)
        throws Exception {
        Device device = new Device(NET + host);
        device.update(Device.Prop.alias, "receiver-" + NET + host);
        device.update(Device.Prop.projectId, projectId);
        device.setSysObjectID(sysObjectID);
        device.setManaged(true);
        set(device, "trapsEnabled", true);
        for (int severity = 0; severity < 8; severity++) {
            set(device, "syslog" + severity + "Enabled", true);
        }
        for (Interface iface : interfaces) {
            iface.update(Interface.Prop.managed, iface.getIfIndex() != 4);
            iface.update(Interface.Prop.trackingNetFlow, iface.getIfIndex() == 1);
        }
        device.update(Device.Prop.addInterfaces, Arrays.asList(interfaces));
        return device;
    }

    private static void set(NmsEntity entity, String field, Object value) throws Exception {
        NmsEntity.findField(entity.getClass(), field).set(entity, value);
    }

    /**
     * Returns the server's cached copy for the device's IP, which reflects what the agents
     * changed.
     */
    private static Device device(Device device) {
        return ServerManager.getInstance().getDeviceCache().byIp(device.getIp());
    }

    private static Interface iface(Device device, int ifIndex) {
        return device(device).getInterfacesByIfIndex().get(ifIndex);
    }

    /**
     * Takes the resource at that list position in the cached device and reloads it from the entity
     * service by id, so its flags are read as stored.
     */
    private static DeviceResource resource(Device device, int index) throws Exception {
        long id = device(device).getDeviceResources().get(index).getId();
        return entities.getEntity(DeviceResource.class, id, true);
    }

    /**
     * Null when there is no alert or the last one is not open, so waitFor can poll it.
     */
    private static Alert open(Device device, Alert.Type type) {
        Alert alert = last(device, type, null);
        return alert != null && alert.isOpened() ? alert : null;
    }

    /** The last alert of the type, of the device or of one of its interfaces or resources. */
    private static Alert last(Device device, Alert.Type type, Long interfaceId) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("deviceId", device(device).getId());
        parameters.put("type", type);
        if (interfaceId != null) {
            parameters.put("interfaceId", interfaceId);
        }
        return entities.getEntity(interfaceId != null ? "Alert.findLastByDeviceAndInterface"
            : "Alert.findLastByDevice", parameters, true, true);
    }

    /** The device's rows of a table (id, ip, then the table's own columns), once there are count. */
    private static List<?> rows(String table, Device device, int count) throws Exception {
        String columns = table.equals("ZZTRAP") ? "ID, IP, GENERICTRAP, TIMESTAMP, ENTERPRISE"
            : "ID, IP, SEVERITY, FACILITY, SYSLOG";
        return waitFor(() -> {
            List<?> found = entities.executeNativeQuery("SELECT " + columns + " FROM " + table
                + " WHERE DEVICEID = ?1 ORDER BY ID", Collections.singletonMap(1, device(device).getId()), null);
            // Returns once there are at least count rows, so callers needing an exact number check
            // size themselves.
            return found.size() >= count ? found : null;
        });
    }

    private static List<?> rows(String table, Device device) throws Exception {
        return rows(table, device, 1);
    }

    /**
     * Calls the condition up to 100 times 100 ms apart, returning its first non-null value, and
     * fails after about 10 s.
     */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            T value = condition.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not reached in 10 s");
    }

    private static PDUv1 v1(Device device, int genericTrap, int specificTrap, OID enterprise) {
        PDUv1 pdu = new PDUv1();
        pdu.setType(PDU.V1TRAP);
        pdu.setAgentAddress(new IpAddress(device.getIp()));
        pdu.setGenericTrap(genericTrap);
        pdu.setSpecificTrap(specificTrap);
        pdu.setEnterprise(enterprise);
        pdu.setTimestamp(4200);
        return pdu;
    }

    /** A v2c trap: sysUpTime, the trap's OID, then the given values under the trap's OID. */
    private static PDU v2cPdu(String trapOid, org.snmp4j.smi.Variable... values) {
        // E.g. v2cPdu(X, a, b) holds sysUpTime 4200, snmpTrapOID X, X.1 = a and X.2 = b.
        PDU pdu = new PDU();
        pdu.setType(PDU.TRAP);
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(4200)));
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(trapOid)));
        for (int i = 0; i < values.length; i++) {
            pdu.add(new VariableBinding(new OID(trapOid + "." + (i + 1)), values[i]));
        }
        return pdu;
    }

    private static void v2c(String from, String trapOid) throws Exception {
        send(from, v2cPdu(trapOid), SnmpConstants.version2c);
    }

    private static void send(String from, PDU pdu, int version) throws Exception {
        // The local socket is bound to the sender's address on a free port, so the trap's source
        // is the device's address; the session is closed in finally.
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(from + "/0")));
        try {
            CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + TRAP_PORT),
                new OctetString("public"));
            target.setVersion(version);
            snmp.send(pdu, target);
        } finally {
            snmp.close();
        }
    }

    private static void syslogLine(String from, String line) throws Exception {
        // Bound to the sender's address for the same reason; the line goes out as ASCII bytes in
        // one datagram.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from, 0))) {
            byte[] data = line.getBytes("US-ASCII");
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), SYSLOG_PORT));
        }
    }

    /** One NetFlow v5 packet with a flow for each pair of input and output ifIndex. */
    private static void flows(String from, int... inputOutput) throws Exception {
        // The header is 24 bytes and each flow record 48, so 3 flows (6 ints) make 24 + 24 × 6 =
        // 168 bytes.
        ByteBuffer packet = ByteBuffer.allocate(24 + 24 * inputOutput.length);
        // Relative puts fill the header: version 5, the flow count, a sysUptime of 1000 and the
        // current Unix seconds; the rest of the header stays zero.
        packet.putShort((short) 5).putShort((short) (inputOutput.length / 2)).putInt(1000)
            .putInt((int) (System.currentTimeMillis() / 1000));
        for (int i = 0; i < inputOutput.length; i += 2) {
            // Absolute offsets, 48 bytes per flow as i steps by 2, e.g. the second flow starts at
            // 72; in a record, addresses sit at 0 and 4, ifIndexes at 12 and 14, octets at 20,
            // ports at 32 and 34, protocol at 38.
            int offset = 24 + 24 * i;
            packet.putInt(offset, 0x0A000001).putInt(offset + 4, 0x0A000002);
            packet.putShort(offset + 12, (short) inputOutput[i]).putShort(offset + 14, (short) inputOutput[i + 1]);
            packet.putInt(offset + 20, 1500).putShort(offset + 32, (short) 1234).putShort(offset + 34, (short) 80);
            packet.put(offset + 38, (byte) 6);
        }
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from, 0))) {
            socket.send(new DatagramPacket(packet.array(), packet.capacity(), InetAddress.getByName("127.0.0.1"),
                NETFLOW_PORT));
        }
    }
}
