package com.melraro.nms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melraro.nms.common.DeviceUtil;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.SnmpVersion;
import com.melraro.nms.server.drivers.snmp.SnmpConnectorException;
import com.melraro.nms.stubs.snmp.SnmpDeviceStandIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceServiceTest {

    private static SnmpDeviceStandIn standIn;
    private static Map<String, String> walk;
    private static Device stored;
    private static DeviceServiceRemote service;

    @BeforeClass
    public static void startServerAndDevice() throws Exception {
        standIn = SnmpDevices.start("generic.walk");
        walk = SnmpDevices.walk("generic.walk");
        TestServer.boot();
        stored = SnmpDevices.device(standIn, SnmpVersion.V2, "ds-stats-" + System.nanoTime());
        stored.update(Device.Prop.managed, true);
        stored.update(Device.Prop.reachable, true);
        // substring(1) drops the first character of the walk's value, the form in which the
        // discovery and getSysOid assertions also expect the sysObjectID.
        stored.update(Device.Prop.sysObjectID, walk.get("1.3.6.1.2.1.1.2.0").substring(1));
        TestServer.<BehindLicenceBean>local("BehindLicenceBeanLocalBean").persist(stored);
        TestServer.start();
        service = TestServer.remote("DeviceServiceBean");
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        standIn.stop();
    }

    @Test
    public void discoversADeviceOverSnmpV1V2cAndV3() throws Exception {
        // One discovery per SnmpVersion value; the first assertion message names the version, so a
        // failure shows which one broke.
        for (SnmpVersion version : SnmpVersion.values()) {
            Map<?, Object> properties = service.discoverDevice(SnmpDevices.device(standIn, version, "ds"));
            assertEquals(version.toString(), walk.get("1.3.6.1.2.1.1.5.0"), properties.get(Device.Prop.hostname));
            assertEquals(walk.get("1.3.6.1.2.1.1.1.0"), properties.get(Device.Prop.description));
            assertEquals(walk.get("1.3.6.1.2.1.1.2.0").substring(1), properties.get(Device.Prop.sysObjectID));
            assertEquals(walk.get("1.3.6.1.2.1.1.6.0"), properties.get(Device.Prop.location));
        }
    }

    @Test
    public void readsInterfacesResourcesSysOidHostnameAndLatency() throws Exception {
        Device device = SnmpDevices.device(standIn, SnmpVersion.V2, "ds");
        assertEquals(walk.get("1.3.6.1.2.1.1.2.0").substring(1), service.getSysOid(device));
        assertEquals(walk.get("1.3.6.1.2.1.1.5.0"), service.getHostname(device));
        Set<Interface> interfaces = service.getInterfaces(device);
        // The walk holds two interfaces, each checked by its ifIndex against the walk's name and
        // speed entries.
        assertEquals(2, interfaces.size());
        for (Interface iface : interfaces) {
            String index = "." + iface.getIfIndex();
            assertEquals(walk.get("1.3.6.1.2.1.2.2.1.2" + index), iface.getName());
            // The speed is compared as text, since the walk stores it as a string.
            assertEquals(walk.get("1.3.6.1.2.1.2.2.1.5" + index), String.valueOf(iface.getSpeed()));
        }
        Set<String> names = new HashSet<String>();
        for (DeviceResource resource : service.getDeviceResources(device)) {
            names.add(resource.getName());
        }
        assertTrue(names.toString(), names.contains(walk.get("1.3.6.1.2.1.25.3.2.1.3.196608")));
        assertTrue(names.toString(), names.contains(walk.get("1.3.6.1.2.1.25.2.3.1.3.31")));
        assertTrue(service.getQosClasses(device, null).isEmpty());
        assertTrue(service.getIpSlas(device).isEmpty());
        assertTrue(service.getLogHistory(device).isEmpty());
        // The latency is read only once a measurement IP is set; the expected value is the walk's
        // entry at that OID, compared as text.
        device.setLatencyMeasurementIp("127.0.0.1");
        assertEquals(walk.get("1.3.6.1.2.1.80.1.3.1.6"), String.valueOf(service.getLatency(device)));
    }

    @Test
    public void findsTheV3AuthenticationTheDeviceTakes() throws Exception {
        assertFalse(service.discoverDeviceAuthenticationParameters(SnmpDevices.device(standIn, SnmpVersion.V3, "ds")).isEmpty());
    }

    @Test
    public void gathersAndPersistsStats() throws Exception {
        TestServer.<DeviceServiceLocal>local("DeviceServiceBeanLocal").gatherAndPersistStats(stored);
        // Each device writes to its own statistics table, whose name ends in the formatted stats
        // table id. The query runs through plain JDBC on a local MariaDB, with the database name
        // taken from nms.test.db, or nms if that is unset.
        String table = "ZZDEVICESTATSENTRY" + DeviceUtil.formatStatsTableId(stored.getStatsTableId());
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/"
                + System.getProperty("nms.test.db", "nms"), "nms", "nms");
             PreparedStatement query = connection.prepareStatement("SELECT SYSUPTIME FROM " + table + " WHERE DEVICEID = ?")) {
            query.setLong(1, stored.getId());
            ResultSet rows = query.executeQuery();
            assertTrue(rows.next());
            // The regex keeps only the digits in the leading parentheses, for example "(12345)
            // 0:02:03.45" becomes "12345"; a value without that form passes through unchanged.
            assertEquals(walk.get("1.3.6.1.2.1.1.3.0").replaceAll("^\\((\\d+)\\).*", "$1"), rows.getString(1));
        }
    }

    @Test
    public void aDeviceThatDoesNotAnswerTimesOut() throws Exception {
        Device device = SnmpDevices.device(standIn, SnmpVersion.V2, "ds");
        device.setSnmpPublicCommunity("another");
        try {
            service.getHostname(device);
            fail();
        } catch (SnmpConnectorException e) {
            assertEquals(SnmpConnectorException.TIMEOUT, e.getCauseCode());
        }
    }

    @Test
    public void addingADeviceIsRefusedWithoutALicence() throws Exception {
        // Any RuntimeException counts as the refusal; a normal return fails the test.
        try {
            service.isAddingDeviceAllowed();
            fail();
        } catch (RuntimeException e) {
            // the licence check refuses
        }
    }
}
