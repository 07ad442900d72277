package com.melraro.nms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melraro.nms.common.messaging.MessagingManager;
import com.melraro.nms.common.messaging.SerializedMessageListener;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceInformation;
import com.melraro.nms.model.Project;
import com.melraro.nms.server.agent.DeviceConnectionAgent;
import com.melraro.nms.server.traceroute.TracerouteServiceRemote;
import com.melraro.nms.stubs.cli.CliDeviceStandIn;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.security.auth.login.LoginException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Device information over the CLI, the daily configuration retrieval, the CLI proxy and
 * traceroute, against the Cisco device stand-in on telnet (port 23) of loopback addresses.
 */
public class DeviceCliJobsTest {

    private static final DeviceInformation.Type CONFIGURATION = DeviceInformation.Type.CONFIGURATION;
    private static CliDeviceStandIn cisco;
    /** The client's own JMS connection to the server's broker. */
    private static MessagingManager client = new MessagingManager(new ActiveMQConnectionFactory("vm://localhost?create=false"));
    /**
     * gathered holds the device whose configuration is gathered on demand; scheduled holds the two
     * devices with dated configurations, which the project's timer task handles.
     */
    private static Project gathered, scheduled;
    private static Device device, outdated, recent, proxied, traced;

    @BeforeClass
    public static void start() throws Exception {
        cisco = new CliDeviceStandIn("cli/cisco.txt");
        TestServer.boot();
        BehindLicenceBean bean = TestServer.local("BehindLicenceBeanLocalBean");
        gathered = bean.persist(new Project());
        scheduled = bean.persist(new Project());
        device = bean.persist(cisco("127.0.11.21", gathered));
        outdated = bean.persist(cisco("127.0.11.22", scheduled));
        recent = bean.persist(cisco("127.0.11.23", scheduled));
        // A null project is stored as projectId 0, so this device belongs to neither project.
        proxied = bean.persist(cisco("127.0.11.24", null));
        traced = new Device("127.0.0.1");
        // System.nanoTime() keeps each alias distinct from those of devices left in the database
        // by earlier runs.
        traced.update(Device.Prop.alias, "h11-traced-" + System.nanoTime());
        bean.persist(traced);
        // a configuration from before the project's last scheduled run (weekly, at most 7 days
        // ago) and one from now
        bean.persist(configuration(outdated, "hostname old\nend", System.currentTimeMillis() - 8 * 86400000L));
        bean.persist(configuration(recent, "hostname R1\nend", System.currentTimeMillis()));
        // The server starts only after every persist, as BehindLicenceBean requires, so the cache
        // and the agent load these rows.
        TestServer.start();
        client.start();
    }

    private static Device cisco(String ip, Project project) throws Exception {
        cisco.telnet(ip, 23);
        Device device = new Device(ip);
        device.update(Device.Prop.alias, "h11-" + ip + "-" + System.nanoTime());
        device.update(Device.Prop.projectId, project != null ? project.getId() : 0L);
        device.setSysObjectID("1.3.6.1.4.1.9.1.1");
        // The credentials must match what cli/cisco.txt expects; the tests below change only the
        // telnet password, and set it back.
        device.setTelnetable(true);
        device.setManaged(true);
        device.setReachable(true);
        device.setTelnetUser("admin");
        device.setTelnetPassword("cisco-pw");
        device.setPrivilegeModePassword("enable-pw");
        return device;
    }

    private static DeviceInformation configuration(Device device, String text, long date) {
        DeviceInformation configuration = new DeviceInformation(device.getIp());
        // getId() is set only after persist, so this must be given a device that bean.persist has
        // already returned.
        configuration.setDeviceId(device.getId());
        configuration.setType(CONFIGURATION);
        configuration.setDeviceInformation(text);
        configuration.setDate(new Date(date));
        return configuration;
    }

    @AfterClass
    public static void stop() {
        client.stop();
        cisco.close();
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Checks every 100 ms for up to 30,000 ms; the sleep is in the loop's update part, so the
        // first check is immediate. An exception thrown by the condition ends the wait and fails
        // the test with that exception.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (condition.call()) {
                return;
            }
        }
        fail("waited for " + what);
    }

    /**
     * True only at exactly rows stored configurations; more rows than expected keep it false, so
     * await times out instead of passing.
     */
    private static Callable<Boolean> stored(final DeviceInformationServiceRemote service, final Device device, final int rows) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return service.getStoredInformation(device.getId(), CONFIGURATION).size() == rows;
            }
        };
    }

    @Test
    public void deviceInformationIsReadStoredAndGatheredPerProject() throws Exception {
        DeviceInformationServiceRemote service = TestServer.remote("DeviceInformationServiceBean");
        String config = service.getCurrentInfo(device, CONFIGURATION);
        assertTrue(config, config.contains("hostname R1") && config.trim().endsWith("end"));
        String inventory = service.getCurrentInfo(device, DeviceInformation.Type.INVENTORY);
        assertTrue(inventory, inventory.contains("PID: CISCO2911/K9"));

        // A date of 0 gives the epoch date; afterwards exactly one row must exist, since this
        // device had no stored configuration before.
        service.createDeviceConfiguration(configuration(device, config, 0));
        List<DeviceInformation> stored = service.getStoredInformation(device.getId(), CONFIGURATION);
        assertEquals(1, stored.size());
        assertEquals(config, stored.get(0).getDeviceInformation());

        // Gathering by project runs asynchronously, hence the wait for a second row; every stored
        // row must still equal the text read live.
        service.gatherDeviceConfigurationByProject(gathered.getId());
        await("the gathered configuration", stored(service, device, 2));
        for (DeviceInformation information : service.getStoredInformation(device.getId(), CONFIGURATION)) {
            assertEquals(config, information.getDeviceInformation());
        }
    }

    @Test(expected = LoginException.class)
    public void wrongPasswordIsALoginException() throws Exception {
        // The device is shared by all tests; finally restores the password even when the expected
        // LoginException is thrown, so later tests can still log in.
        device.setTelnetPassword("wrong");
        try {
            TestServer.<DeviceInformationServiceRemote>remote("DeviceInformationServiceBean").getCurrentConfig(device);
        } finally {
            device.setTelnetPassword("cisco-pw");
        }
    }

    @Test
    public void agentRetrievesConfigurationsOlderThanTheScheduledRun() throws Exception {
        DeviceConnectionAgent agent = DeviceConnectionAgent.getInstance();
        assertTrue(agent.isRunning());
        // connectionTaskMap is private and keyed by project. The lookup uses the Project instance
        // from setup, so it depends on Project equality with the instance the agent loaded; a
        // missing entry gives null, and calling run() on it throws NullPointerException.
        Field field = DeviceConnectionAgent.class.getDeclaredField("connectionTaskMap");
        field.setAccessible(true);
        // the project's daily timer task, run as the timer would
        ((Runnable) ((Map<?, ?>) field.get(agent)).get(scheduled)).run();

        final DeviceInformationServiceRemote service = TestServer.remote("DeviceInformationServiceBean");
        // outdated goes from one row to two. The new text is read at index 0, so the test depends
        // on getStoredInformation listing the newest row first.
        await("the new configuration", stored(service, outdated, 2));
        assertTrue(service.getStoredInformation(outdated.getId(), CONFIGURATION).get(0).getDeviceInformation().contains("hostname R1"));
        await("the change flag", new Callable<Boolean>() {
            public Boolean call() {
                // The flag is read from the server's in-memory device cache, not from the
                // database.
                return ServerManager.getInstance().getDeviceCache().byId(outdated.getId()).isDeviceConfChanged();
            }
        });
        // An absence cannot be awaited, so a fixed second gives the task time to act before recent
        // is checked to still hold its single row, the one dated now.
        Thread.sleep(1000);
        assertEquals(1, service.getStoredInformation(recent.getId(), CONFIGURATION).size());
    }

    @Test
    public void cliProxyRelaysKeystrokesAndOutputUntilClosed() throws Exception {
        MessagingManager messaging = client;
        String topic = "h11.cli." + System.nanoTime();
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The client hears the device's text on "input." plus the topic and types on "output."
        // plus the topic, the prefixes the test pairs with openCli's topic.
        messaging.addMessageListener("input." + topic, new SerializedMessageListener<byte[]>() {
            protected void processMessage(byte[] bytes) {
                // The listener runs on a JMS thread while await() reads from the test thread, so
                // both lock the same stream.
                synchronized (output) {
                    output.write(bytes, 0, bytes.length);
                }
            }
        });
        DeviceServiceRemote service = TestServer.remote("DeviceServiceBean");
        service.openCli(proxied.getId(), "admin", "cisco-pw", topic, 80, 24);
        // Each step waits until the received text ends with its prompt, then sends its answer
        // followed by a newline; the last step has no answer and only waits for the show version
        // output and the next prompt.
        String[][] dialog = { { "Username:", "admin" }, { "Password:", "cisco-pw" }, { "R1>", "show version" },
            { "R1 uptime is 1 week\r\nR1>", null } };
        for (final String[] step : dialog) {
            await(step[0], new Callable<Boolean>() {
                public Boolean call() {
                    synchronized (output) {
                        // ISO-8859-1 maps each byte to exactly one char, so any byte decodes
                        // without error and the suffix check lines up byte for byte.
                        return new String(output.toByteArray(), StandardCharsets.ISO_8859_1).endsWith(step[0]);
                    }
                }
            });
            if (step[1] != null) {
                messaging.sendMessage("output." + topic, (step[1] + "\n").getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        service.closeCli(proxied.getId(), topic);
        await("the end of input token", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (output) {
                    byte[] bytes = output.toByteArray();
                    // The stream already holds the dialog at this point, so it is never empty; the
                    // check is that the last byte received after closing is 0xFF.
                    return bytes[bytes.length - 1] == (byte) 0xFF;
                }
            }
        });
    }

    @Test
    public void tracerouteSendsItsLines() throws Exception {
        String topic = "h11.traceroute." + System.nanoTime();
        // The listener adds from a JMS thread while the test thread reads, so the list is
        // synchronized.
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        client.addMessageListener(topic, new SerializedMessageListener<String>() {
            protected void processMessage(String line) {
                lines.add(line);
            }
        });
        TestServer.<TracerouteServiceRemote>remote("TracerouteServiceBean").traceroute(traced.getId(), topic);
        await("the end of the traceroute", new Callable<Boolean>() {
            public Boolean call() {
                return lines.contains("<finished>");
            }
        });
        assertTrue(lines.toString(), lines.get(0).startsWith("traceroute to 127.0.0.1 (127.0.0.1)"));
        assertTrue(lines.toString(), lines.get(1).matches("\\s*1\\s+.*127\\.0\\.0\\.1.*"));
        assertEquals(lines.subList(lines.size() - 2, lines.size()), java.util.Arrays.asList("done!", "<finished>"));
    }
}
