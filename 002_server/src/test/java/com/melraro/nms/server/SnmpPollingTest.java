/*
 * Runs two snmpd processes on loopback addresses of a per-run subnet, persists three devices (one
 * polled for stats, one inventoried, one at an address nothing answers on) and starts the server
 * once for the class. Each test drives one agent task or service directly, by reflection where the
 * task class is nested, and then waits on database rows or stored device state. count runs SQL
 * straight on the server's database pool, await polls a condition, and stored reads a device back
 * through the entity service. The snmpd processes are destroyed after the class.
 */
package com.melraro.nms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melraro.nms.common.Serializer;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.stats.ZzInterfaceStatsEntry;
import com.melraro.nms.server.agent.InventoryAgent;
import com.melraro.nms.server.agent.SnmpAgent;
import com.melraro.nms.server.agent.snmp.DeviceSnmpRetriever;
import com.melraro.nms.server.livecharting.LiveChartingServiceRemote;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SNMP polling, inventory, stats tables and live data, on Debian's snmpd answering as a plain
 * MIB-II device on a loopback address, and with a Cisco sysObjectID on another (configurations of
 * ours); a third address answers nothing.
 */
public class SnmpPollingTest {

    /** Loopback addresses of this run's devices, as earlier runs' devices stay in the database. */
    private static final String NET = "127.8." + (System.currentTimeMillis() / 1000 % 250 + 1) + ".";

    /**
     * One snmpd per configuration file, started before the container so they are listening before
     * the server starts; destroyed in stopSnmpd.
     */
    private static Process[] snmpd;
    private static Device polled;
    private static Device inventoried;
    private static Device silent;

    @BeforeClass
    public static void startServer() throws Exception {
        snmpd = new Process[] { snmpd("snmpd.conf", NET + "2"), snmpd("snmpd-cisco.conf", NET + "4") };
        // Gives the two snmpd processes time to bind their UDP ports before the server can poll
        // them.
        Thread.sleep(1500);
        TestServer.boot();
        BehindLicenceBean bean = TestServer.local("BehindLicenceBeanLocalBean");
        // The polled device tracks stats into the tables suffixed 98208 and has one managed,
        // tracked interface at ifIndex 1 and one RAM resource, so one run can write to each of the
        // three stats tables.
        polled = device(NET + "2", "1.3.6.1.4.1.8072.3.2.10");
        set(polled, "trackingStats", true);
        set(polled, "statsTableId", "98208");
        Interface iface = new Interface(1);
        iface.setName("lo");
        set(iface, "managed", true);
        set(iface, "trackingStats", true);
        polled.update(Device.Prop.addInterfaces, Collections.singleton(iface));
        polled.update(Device.Prop.addDeviceResources, Collections.singleton(
            new DeviceResource("1", "Physical memory", 1024, 1000L, 2, DeviceResource.Type.STORAGE_RAM)));
        // Reassigned to the persisted copy so its id, and its interfaces' ids, are known to the
        // tests.
        polled = bean.persist(polled);
        inventoried = device(NET + "4", "1.3.6.1.4.1.9.1.1");
        set(inventoried, "inventory", true);
        inventoried = bean.persist(inventoried);
        // No snmpd listens on host 3; a 100 ms timeout with no retries makes each poll fail fast.
        silent = device(NET + "3", "1.3.6.1.4.1.8072.3.2.10");
        set(silent, "snmpTimeout", 100L);
        set(silent, "snmpRetries", 0);
        silent = bean.persist(silent);
        TestServer.start();
    }

    @AfterClass
    public static void stopSnmpd() {
        for (Process process : snmpd) {
            process.destroy();
        }
    }

    /**
     * Runs snmpd in the foreground (-f) with only the given configuration (-C, -c), logging to a
     * file under target (-Lf) and listening on UDP port 161 of the given address.
     */
    private static Process snmpd(String config, String ip) throws Exception {
        File log = new File("target/snmpd-" + ip + ".log");
        return new ProcessBuilder("/usr/sbin/snmpd", "-f", "-C", "-c", new File("src/test/resources/" + config)
            .getAbsolutePath(), "-Lf", log.getAbsolutePath(), "udp:" + ip + ":161").redirectErrorStream(true)
            .redirectOutput(log).start();
    }

    private static Device device(String ip, String sysOid) throws Exception {
        Device device = new Device(ip);
        device.update(Device.Prop.alias, "snmp8b-" + ip);
        device.setSysObjectID(sysOid);
        device.setManaged(true);
        device.setReachable(true);
        device.setSnmpable(true);
        device.setSnmpPublicCommunity("public");
        return device;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // Writes a field by name, made accessible first, for state the tests set without a setter
        // call.
        Field field = NmsEntity.findField(target.getClass(), name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Runs a single-value query and returns the first column of its first row; the connection is
     * closed in finally even when the query throws.
     */
    private static long count(String sql, Object... params) throws Exception {
        Connection connection = ServerManager.getInstance().getDatabasePool().getConnection();
        try {
            PreparedStatement statement = connection.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            ResultSet resultSet = statement.executeQuery();
            // A COUNT query always yields exactly one row, so next() is not checked.
            resultSet.next();
            return resultSet.getLong(1);
        } finally {
            connection.close();
        }
    }

    /**
     * Tries the condition up to 100 times 200 ms apart, about 20 seconds, then asserts it once
     * more so a timeout fails the test rather than passing silently.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(200);
        }
        assertTrue(condition.call());
    }

    /**
     * Reads the device back through the entity service by id, so checks see what the server
     * stored, not the local copy.
     */
    private static Device stored(Device device) {
        return ServerManager.getInstance().getEntityService().getEntity(Device.class, device.getId(), true);
    }

    @Test
    public void snmpAgentPollsUpdatesAndStoresStats() throws Exception {
        // The nested task class takes the SnmpAgent as its enclosing instance, hence the
        // constructor parameter; running it once on the test thread drives a single round.
        Constructor<?> task = Class.forName(SnmpAgent.class.getName() + "$SnmpTask").getDeclaredConstructor(SnmpAgent.class);
        task.setAccessible(true);
        ((Runnable) task.newInstance(SnmpAgent.getInstance())).run();
        // the stats tables of the device's id did not exist: made when its first rows failed
        await(() -> count("SELECT COUNT(*) FROM ZZINTERFACESTATSENTRY_98208 WHERE DEVICEID = ?", polled.getId()) > 0);
        assertEquals(1, count("SELECT COUNT(*) FROM ZZDEVICESTATSENTRY_98208 WHERE DEVICEID = ?", polled.getId()));
        assertEquals(1, count("SELECT COUNT(*) FROM ZZDEVICERESOURCESTATSENTRY_98208 WHERE DEVICEID = ?", polled.getId()));
        // The table created on the fly also got its TIME_INDEX index.
        assertEquals(1, count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.STATISTICS WHERE TABLE_SCHEMA = DATABASE()"
            + " AND TABLE_NAME = 'ZZDEVICESTATSENTRY_98208' AND INDEX_NAME = 'TIME_INDEX'"));
        // the daily update took the device's own values
        await(() -> "polled-device".equals(stored(polled).getHostname()));
        assertEquals("rack-8", stored(polled).getLocation());

        // read back remotely
        StatsServiceRemote stats = TestServer.remote("StatsServiceBean");
        Device device = stored(polled);
        long now = System.currentTimeMillis();
        @SuppressWarnings("unchecked")
        Map<Interface, List<ZzInterfaceStatsEntry>> ifaceStats =
            (Map<Interface, List<ZzInterfaceStatsEntry>>) Serializer.deserialize(stats.getInterfaceStats(device, 0, now));
        assertEquals(1, ifaceStats.values().iterator().next().size());
        Map<DeviceResource, ?> resources = stats.getResourcesData(NET + "2", 0, now);
        assertEquals(1, ((List<?>) resources.values().iterator().next()).size());
        // A window of 0 to 1 ms holds no data, so the resource maps to null rather than an empty
        // list.
        assertTrue(stats.getResourcesData(NET + "2", 0, 1).values().iterator().next() == null);

        // validated, then removed
        StatsServiceLocal local = TestServer.local("StatsServiceBeanLocal");
        StringWriter out = new StringWriter();
        // The report written to out is expected to name the device stats table followed by ": ".
        local.validateDevicesStats(NET + "2", 0, now, new PrintWriter(out));
        assertTrue(out.toString(), out.toString().contains("ZZDEVICESTATSENTRY_98208: "));
        local.removeStats(device);
        assertEquals(0, count("SELECT COUNT(*) FROM ZZDEVICESTATSENTRY_98208 WHERE DEVICEID = ?", polled.getId()));
    }

    @Test
    public void statsTablesCreatedAndCustomized() throws Exception {
        StatsServiceRemote stats = TestServer.remote("StatsServiceBean");
        // For this sysObjectID the id is expected to be five digits, the suffix of the stats
        // tables.
        String id = stats.getStatsTableId("1.3.6.1.4.1.8072.3.2.10", true);
        assertTrue(id.matches("[0-9]{5}"));
        for (String table : new String[] { "ZZDEVICESTATSENTRY_" + id, "ZZDEVICESTATSENTRY_00000" }) {
            assertEquals(table, 1, count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.STATISTICS WHERE TABLE_SCHEMA = DATABASE()"
                + " AND TABLE_NAME = ? AND INDEX_NAME = 'TIME_INDEX'", table));
        }
    }

    @Test
    public void silentDeviceBecomesSnmpUnreachable() throws Exception {
        DeviceSnmpRetriever retriever = SnmpAgent.getInstance().getDeviceSnmpRetriever(silent.getId());
        // The flag is checked before each of four runs, so it must stay off after three failed
        // polls and turn on only with the fourth.
        for (int i = 0; i < 4; i++) {
            assertFalse(stored(silent).isSnmpUnreachable());
            retriever.run();
        }
        assertTrue(stored(silent).isSnmpUnreachable());
    }

    @Test
    public void inventoryRunStoresTheInventory() throws Exception {
        Constructor<?> task = Class.forName(InventoryAgent.class.getName() + "$InventoryTask")
            .getDeclaredConstructor(InventoryAgent.class);
        task.setAccessible(true);
        ((Runnable) task.newInstance(InventoryAgent.getInstance())).run();
        // Exactly one DEVICEINFORMATION row of TYPE 1 is expected for the inventoried device.
        await(() -> count("SELECT COUNT(*) FROM DEVICEINFORMATION WHERE DEVICE_ID = ? AND TYPE = 1", inventoried.getId()) == 1);
    }

    @Test
    public void liveChartingSendsUntilCancelled() throws Exception {
        LiveChartingServiceRemote live = TestServer.remote("LiveChartingServiceBean");
        long ifaceId = polled.getInterfaces().iterator().next().getId();
        // schedule returns the name of the topic that live values are published on.
        String topic = live.schedule(polled.getId(), ifaceId, 1, ZzInterfaceStatsEntry.Prop.inOctets);
        BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
        // The cast gives the method reference its target type; every message received is queued.
        ServerManager.getInstance().getMessagingManager().addMessageListener(topic, (MessageListener) received::add);
        assertNotNull(received.poll(5, TimeUnit.SECONDS));
        live.stillAlive(polled.getId(), topic);
        live.cancel(polled.getId(), topic);
        // Lets messages already in flight arrive so that clear() removes them before checking that
        // nothing more comes.
        Thread.sleep(1500);
        received.clear();
        assertEquals(null, received.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void liveStatsPersisted() throws Exception {
        // SLA id 8208 and value 42 for the device at the current time; the row appears later,
        // hence the wait.
        LiveStatsPersister.getInstance().persistSlaStats(polled.getId(), System.currentTimeMillis(), 8208, 42);
        await(() -> count("SELECT COUNT(*) FROM ZZLIVESTATS WHERE DEVICEID = ? AND SLAID = 8208", polled.getId()) == 1);
    }
}
