package com.melraro.nms.server.drivers.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.SnmpVersion;
import com.melraro.nms.model.stats.ZzUpsStatsEntry;
import com.melraro.nms.model.tran5ient.LogHistoryEntry;
import com.melraro.nms.server.DeviceServiceRemote;
import com.melraro.nms.server.SnmpDevices;
import com.melraro.nms.server.TestServer;
import com.melraro.nms.stubs.snmp.SnmpDeviceStandIn;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each driver family DriverManager picks by sysObjectID, on a stand-in device of its kind. */
public class DriversTest {

    private static DeviceServiceRemote service;
    private SnmpDeviceStandIn standIn;
    private Map<String, String> walk;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        service = TestServer.remote("DeviceServiceBean");
    }

    @After
    public void stopDevice() throws Exception {
        standIn.stop();
    }

    /** A device on the walk's stand-in, checked to get the driver expected for its sysObjectID. */
    private Device device(String walkFile, Class<?> driverType) throws Exception {
        standIn = SnmpDevices.start(walkFile);
        walk = SnmpDevices.walk(walkFile);
        Device device = SnmpDevices.device(standIn, SnmpVersion.V2, walkFile);
        device.setSysObjectID(service.getSysOid(device));
        assertEquals(walk.get("1.3.6.1.2.1.1.2.0").substring(1), device.getSysObjectID());
        assertEquals(walk.get("1.3.6.1.2.1.1.5.0"), service.getHostname(device));
        Driver driver = DriverManager.getInstance().getDriver(device);
        driver.unbind();
        assertEquals(driverType, driver.getClass());
        return device;
    }

    private static Set<String> names(List<DeviceResource> resources) {
        Set<String> names = new HashSet<String>();
        for (DeviceResource resource : resources) {
            names.add(resource.getName() + "|" + resource.getSubIndex());
        }
        return names;
    }

    @Test
    public void cisco() throws Exception {
        Device device = device("cisco.walk", CiscoDriver.class);
        Set<String> names = names(service.getDeviceResources(device));
        assertTrue(names.toString(), names.contains(walk.get("1.3.6.1.4.1.9.9.48.1.1.1.2.2") + "|2"));
        List<IpSla> ipSlas = service.getIpSlas(device);
        assertEquals(1, ipSlas.size());
        assertEquals(walk.get("1.3.6.1.4.1.9.9.42.1.2.1.1.3.10"), ipSlas.get(0).getName());
        assertEquals(walk.get("1.3.6.1.4.1.9.9.42.1.2.1.1.6.10"), String.valueOf(ipSlas.get(0).getFrequency()));
        List<LogHistoryEntry> log = service.getLogHistory(device);
        assertEquals(1, log.size());
        assertEquals(walk.get("1.3.6.1.4.1.9.9.41.1.2.3.1.5.7"), log.get(0).getText());
        assertEquals(walk.get("1.3.6.1.4.1.9.9.166.1.1.1.1.4.1049"), service.getIfIndexesWithQos(device).iterator().next().toString());
    }

    @Test
    public void huawei() throws Exception {
        Device device = device("huawei.walk", HuaweiDriver.class);
        Set<String> fans = new HashSet<String>();
        for (DeviceResource resource : service.getDeviceResources(device)) {
            if (resource.getResourceType() == DeviceResource.Type.FAN_SENSOR) {
                fans.add(resource.getSubIndex());
            }
        }
        // only the fan the walk gives as present(1)
        assertEquals("1".equals(walk.get("1.3.6.1.4.1.2011.5.25.31.1.1.10.1.6.0.1")) ? "[0.1]" : "[]", fans.toString());
    }

    @Test
    public void juniper() throws Exception {
        Device device = device("juniper.walk", JuniperDriver.class);
        Set<String> names = names(service.getDeviceResources(device));
        String engine = walk.get("1.3.6.1.4.1.2636.3.1.13.1.5.9.1.0.0");
        assertTrue(names.toString(), names.contains(engine + JuniperDriver.CPU_STRING + "|9.1.0.0"));
        assertTrue(names.toString(), names.contains(engine + JuniperDriver.MEMORY_STRING + "|9.1.0.0"));
    }

    @Test
    public void firewallsAndSwitches() throws Exception {
        Map<String, DeviceResource> resources = resources(device("foundry.walk", FoundryNetworksDriver.class));
        assertEquals(walk.get("1.3.6.1.4.1.1991.1.1.2.1.54.0"), String.valueOf(resources.get("Memory").getSize()));
        standIn.stop();
        resources = resources(device("netscreen.walk", NetScreenDriver.class));
        assertEquals(Long.parseLong(walk.get("1.3.6.1.4.1.3224.16.2.1.0")) + Long.parseLong(walk.get("1.3.6.1.4.1.3224.16.2.2.0")),
            resources.get("Memory").getSize());
        assertEquals(walk.get("1.3.6.1.4.1.3224.16.3.3.0"), String.valueOf(resources.get("Allocated sessions").getSize()));
        standIn.stop();
        resources = resources(device("fortinet.walk", FortinetDriver.class));
        assertEquals(walk.get("1.3.6.1.4.1.12356.101.4.1.5.0"), String.valueOf(resources.get("Physical memory (RAM)").getSize()));
        assertTrue(resources.keySet().toString(), resources.containsKey("Processor " + walk.get("1.3.6.1.4.1.12356.101.4.4.2.1.1.2")));
        assertFalse(resources.containsKey("Hard disk"));
    }

    private Map<String, DeviceResource> resources(Device device) throws Exception {
        Map<String, DeviceResource> resources = new HashMap<String, DeviceResource>();
        for (DeviceResource resource : service.getDeviceResources(device)) {
            resources.put(resource.getName(), resource);
        }
        return resources;
    }

    @Test
    public void vyatta() throws Exception {
        Device device = device("vyatta.walk", VyattaDriver.class);
        Set<String> names = new HashSet<String>();
        for (Interface iface : service.getInterfaces(device)) {
            assertEquals(walk.get("1.3.6.1.2.1.2.2.1.2." + iface.getIfIndex()), iface.getName());
            names.add(iface.getName());
        }
        assertEquals(2, names.size());
    }

    @Test
    public void upsDriversReadTheUpsStats() throws Exception {
        Map<String, Object> row = upsStats(device("apc-ups.walk", ApcUpsDriver.class));
        assertEquals(walk.get("1.3.6.1.4.1.318.1.1.1.3.2.1.0"), String.valueOf(row.get(ZzUpsStatsEntry.Prop.inputVoltage.getColumnName())));
        assertEquals(walk.get("1.3.6.1.4.1.318.1.1.1.2.2.1.0"), String.valueOf(row.get(ZzUpsStatsEntry.Prop.charge.getColumnName())));
        standIn.stop();
        row = upsStats(device("generic-ups.walk", GenericUpsDriver.class));
        assertEquals(walk.get("1.3.6.1.2.1.33.1.3.3.1.3.1"), String.valueOf(row.get(ZzUpsStatsEntry.Prop.inputVoltage.getColumnName())));
        // the UPS MIB gives tenths of hertz
        assertEquals(Integer.parseInt(walk.get("1.3.6.1.2.1.33.1.3.3.1.2.1")) / 10, row.get(ZzUpsStatsEntry.Prop.inputFrequency.getColumnName()));
    }

    private static Map<String, Object> upsStats(Device device) throws Exception {
        Driver driver = DriverManager.getInstance().getDriver(device);
        try {
            return ((UPSDriverInterface) driver).getUpsStats(0, "ZZUPSSTATSENTRY").getProperties();
        } finally {
            driver.unbind();
        }
    }
}
