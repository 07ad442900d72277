package com.melraro.nms.server.drivers.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melraro.nms.common.DeviceUtil;
import com.melraro.nms.common.pipeline.Pipelines;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.SnmpVersion;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.model.stats.ZzUpsStatsEntry;
import com.melraro.nms.model.tran5ient.LogHistoryEntry;
import com.melraro.nms.server.DeviceServiceRemote;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.SnmpDevices;
import com.melraro.nms.server.TestServer;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;
import com.melraro.nms.stubs.snmp.SnmpDeviceStandIn;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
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

    /**
     * Started once for the class; tests that use device() reach the server's drivers through this
     * remote service.
     */
    private static DeviceServiceRemote service;
    private SnmpDeviceStandIn standIn;
    private Map<String, String> walk;
    /**
     * The driver that driver() last bound. It stays bound until the next driver() call or
     * stopDevice(); device() leaves it unchanged.
     */
    private Driver bound;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        service = TestServer.remote("DeviceServiceBean");
    }

    @After
    public void stopDevice() throws Exception {
        // Null when the test only used device(), which unbinds its own driver.
        if (bound != null) {
            bound.unbind();
        }
        standIn.stop();
    }

    /** A device on the walk's stand-in, checked to get the driver expected for its sysObjectID. */
    private Device device(String walkFile, Class<?> driverType) throws Exception {
        standIn = SnmpDevices.start(walkFile);
        walk = SnmpDevices.walk(walkFile);
        Device device = SnmpDevices.device(standIn, SnmpVersion.V2, walkFile);
        device.setSysObjectID(service.getSysOid(device));
        // The service's sysObjectID must equal the walk's sysObjectID value without its first
        // character, and its hostname must equal the walk's sysName.
        assertEquals(walk.get("1.3.6.1.2.1.1.2.0").substring(1), device.getSysObjectID());
        assertEquals(walk.get("1.3.6.1.2.1.1.5.0"), service.getHostname(device));
        Driver driver = DriverManager.getInstance().getDriver(device);
        // Unbound at once, because only the selected class is checked here and the tests then read
        // through the service.
        driver.unbind();
        assertEquals(driverType, driver.getClass());
        return device;
    }

    private static Set<String> names(List<DeviceResource> resources) {
        Set<String> names = new HashSet<String>();
        for (DeviceResource resource : resources) {
            // The sub-index is part of the key, so two resources of the same name on different
            // indexes stay apart.
            names.add(resource.getName() + "|" + resource.getSubIndex());
        }
        return names;
    }

    @Test
    public void cisco() throws Exception {
        Device device = device("cisco.walk", CiscoDriver.class);
        Set<String> names = names(service.getDeviceResources(device));
        // The memory pool named at index 2 must appear with sub-index 2.
        assertTrue(names.toString(), names.contains(walk.get("1.3.6.1.4.1.9.9.48.1.1.1.2.2") + "|2"));
        List<IpSla> ipSlas = service.getIpSlas(device);
        assertEquals(1, ipSlas.size());
        assertEquals(walk.get("1.3.6.1.4.1.9.9.42.1.2.1.1.3.10"), ipSlas.get(0).getName());
        assertEquals(walk.get("1.3.6.1.4.1.9.9.42.1.2.1.1.6.10"), String.valueOf(ipSlas.get(0).getFrequency()));
        List<LogHistoryEntry> log = service.getLogHistory(device);
        assertEquals(1, log.size());
        assertEquals(walk.get("1.3.6.1.4.1.9.9.41.1.2.3.1.5.7"), log.get(0).getText());
        // Only the first ifIndex the service returns is compared.
        assertEquals(walk.get("1.3.6.1.4.1.9.9.166.1.1.1.1.4.1049"), service.getIfIndexesWithQos(device).iterator().next().toString());
        // snmpEngineTime, in seconds, is what the device-down handler reads as the up time
        assertEquals(3600000L, ((CiscoDriver) driver("cisco.walk", CiscoDriver.class)).getSysUpTime());
    }

    @Test
    public void huawei() throws Exception {
        Device device = device("huawei.walk", HuaweiDriver.class);
        Set<String> fans = new HashSet<String>();
        for (DeviceResource resource : service.getDeviceResources(device)) {
            // Only FAN_SENSOR resources count, and the set holds their sub-indexes, such as 0.1.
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
        // Keyed by name, so a later resource with the same name replaces an earlier one.
        Map<String, DeviceResource> resources = resources(device("foundry.walk", FoundryNetworksDriver.class));
        assertEquals(walk.get("1.3.6.1.4.1.1991.1.1.2.1.54.0"), String.valueOf(resources.get("Memory").getSize()));
        standIn.stop();
        resources = resources(device("netscreen.walk", NetScreenDriver.class));
        // NetScreen memory size must be the sum of the walk's two values under 16.2.
        assertEquals(Long.parseLong(walk.get("1.3.6.1.4.1.3224.16.2.1.0")) + Long.parseLong(walk.get("1.3.6.1.4.1.3224.16.2.2.0")),
            resources.get("Memory").getSize());
        assertEquals(walk.get("1.3.6.1.4.1.3224.16.3.3.0"), String.valueOf(resources.get("Allocated sessions").getSize()));
        standIn.stop();
        resources = resources(device("fortinet.walk", FortinetDriver.class));
        assertEquals(walk.get("1.3.6.1.4.1.12356.101.4.1.5.0"), String.valueOf(resources.get("Physical memory (RAM)").getSize()));
        assertTrue(resources.keySet().toString(), resources.containsKey("Processor " + walk.get("1.3.6.1.4.1.12356.101.4.4.2.1.1.2")));
        // The Fortinet driver must report no hard disk for this walk.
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
        // Every interface's name must be the walk's ifDescr for its ifIndex, and exactly two
        // distinct names must come back.
        for (Interface iface : service.getInterfaces(device)) {
            assertEquals(walk.get("1.3.6.1.2.1.2.2.1.2." + iface.getIfIndex()), iface.getName());
            names.add(iface.getName());
        }
        assertEquals(2, names.size());
    }

    @Test
    public void upsDriversReadTheUpsStats() throws Exception {
        // The UPS checks read the driver's stats row by column name, not through the service.
        Map<String, Object> row = upsStats(device("apc-ups.walk", ApcUpsDriver.class));
        assertEquals(walk.get("1.3.6.1.4.1.318.1.1.1.3.2.1.0"), String.valueOf(row.get(ZzUpsStatsEntry.Prop.inputVoltage.getColumnName())));
        assertEquals(walk.get("1.3.6.1.4.1.318.1.1.1.2.2.1.0"), String.valueOf(row.get(ZzUpsStatsEntry.Prop.charge.getColumnName())));
        standIn.stop();
        row = upsStats(device("generic-ups.walk", GenericUpsDriver.class));
        // The frequency check below divides the walk value by ten as integers, so a walk value of
        // 499 would be expected as 49.
        assertEquals(walk.get("1.3.6.1.2.1.33.1.3.3.1.3.1"), String.valueOf(row.get(ZzUpsStatsEntry.Prop.inputVoltage.getColumnName())));
        // the UPS MIB gives tenths of hertz
        assertEquals(Integer.parseInt(walk.get("1.3.6.1.2.1.33.1.3.3.1.2.1")) / 10, row.get(ZzUpsStatsEntry.Prop.inputFrequency.getColumnName()));
    }

    private static Map<String, Object> upsStats(Device device) throws Exception {
        // Each call gets a driver of its own, and the finally block unbinds it even when the cast
        // or the read fails.
        Driver driver = DriverManager.getInstance().getDriver(device);
        try {
            return ((UPSDriverInterface) driver).getUpsStats(0, "ZZUPSSTATSENTRY").getProperties();
        } finally {
            driver.unbind();
        }
    }

    /** Drivers nothing selects by sysObjectID (see device.properties): bound directly. */
    private static final List<Class<?>> UNMAPPED = Arrays.<Class<?>>asList(HuaweiS5300Driver.class, HuaweiS5700Driver.class,
        HuaweiS5710Driver.class, HuaweiS7700Driver.class, HuaweiRoutersDriver.class, CiscoAceDriver.class, CiscoIpsDriver.class);

    /** The driver of the type given, bound to a device on the walk's stand-in with the walk's sysObjectID. */
    private Driver driver(String walkFile, Class<? extends Driver> type) throws Exception {
        if (standIn != null) {
            stopDevice();
        }
        standIn = SnmpDevices.start(walkFile);
        walk = SnmpDevices.walk(walkFile);
        Device device = SnmpDevices.device(standIn, SnmpVersion.V2, walkFile);
        // The sysObjectID is taken straight from the walk, without its first character, instead of
        // asking the service.
        device.setSysObjectID(walk.get("1.3.6.1.2.1.1.2.0").substring(1));
        bound = DriverManager.getInstance().getDriver(device);
        // For a mapped type, DriverManager's choice must be exactly that type. For a type in
        // UNMAPPED it must be some other class, so this fails if one of them ever gets selected by
        // sysObjectID.
        assertEquals(walkFile, !UNMAPPED.contains(type), bound.getClass() == type);
        // An unmapped type is built with its no-argument constructor, given an Snmp2Connector to
        // match the V2 device, and bound to the same device in place of DriverManager's choice.
        if (UNMAPPED.contains(type)) {
            bound.unbind();
            bound = type.newInstance();
            bound.setSnmpConnector(new Snmp2Connector());
            bound.bind(device);
        }
        return bound;
    }

    private Map<String, DeviceResource> resources(Driver driver) throws Exception {
        // Reads the resources straight from the driver and adds them to the driver's device with
        // addDeviceResources. In the returned map, a later resource with the same name replaces an
        // earlier one.
        List<DeviceResource> resources = driver.getDeviceResources();
        driver.getDevice().update(Device.Prop.addDeviceResources, resources);
        Map<String, DeviceResource> byName = new HashMap<String, DeviceResource>();
        for (DeviceResource resource : resources) {
            byName.put(resource.getName(), resource);
        }
        return byName;
    }

    private String used(DeviceResource resource) throws Exception {
        // Reads through bound, the driver of the last driver() call, so the resource must come
        // from that driver. The used column is turned into a string to compare with walk text.
        return String.valueOf(bound.getStats(resource, 0, "T").getProperties().get(ZzDeviceResourceStatsEntry.Prop.used.getColumnName()));
    }

    private long sum(String... oids) {
        // Adds the walk values as longs. An OID missing from the walk gives a null that
        // Long.parseLong rejects with a NumberFormatException.
        long sum = 0;
        for (String oid : oids) {
            sum += Long.parseLong(walk.get(oid));
        }
        return sum;
    }

    @Test
    public void h3cFamilyReadsTheMemoryOfItsEntity() throws Exception {
        String hw = "1.3.6.1.4.1.2011.5.25.31.1.1.1.1.9.";
        // Each case is a walk, the expected driver type and the OID whose walk value is the memory
        // size. The OID's last part is the entity index, so for the router case, hw plus 16,
        // Memory must have sub-index 16.
        Object[][] cases = {{"h3c.walk", H3cDriver.class, "1.3.6.1.4.1.25506.2.6.1.1.1.1.10.3"},
            {"3com.walk", ThreeComDriver.class, "1.3.6.1.4.1.43.45.1.10.2.6.1.1.1.1.10.47"},
            {"huawei-s5300.walk", HuaweiS5300Driver.class, hw + "603979777"}, {"huawei-s5710.walk", HuaweiS5710Driver.class, hw + "67108873"},
            {"huawei-s7700.walk", HuaweiS7700Driver.class, hw + "68157449"},
            {"huawei-router.walk", HuaweiRoutersDriver.class, hw + "16"}, // the SRU Board's entity
            {"huawei-s5700.walk", HuaweiS5700Driver.class, "1.3.6.1.4.1.2011.6.3.5.1.1.2.0.0.0"}};
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            Map<String, DeviceResource> resources = resources(driver((String) c[0], (Class<? extends Driver>) c[1]));
            DeviceResource memory = resources.get("Memory");
            assertEquals(c[0].toString(), walk.get(c[2]), String.valueOf(memory.getSize()));
            // The OID must end in the memory's sub-index, and Processor must share that sub-index,
            // so both resources read the same entity.
            assertTrue(c[2].toString().endsWith("." + memory.getSubIndex()));
            assertEquals(memory.getSubIndex(), resources.get("Processor").getSubIndex());
        }
    }

    @Test
    public void ciscoVariants() throws Exception {
        String cpu = "1.3.6.1.4.1.9.9.109.1.1.1.1.", pool = "1.3.6.1.4.1.9.9.221.1.1.1.1.";
        Map<String, DeviceResource> resources = resources(driver("cisco-nx.walk", CiscoNxDriver.class));
        // CPUMemory size is the sum of the CPU table's columns 12 and 13 at index 1.
        assertEquals(sum(cpu + "12.1", cpu + "13.1"), resources.get("CPUMemory").getSize());
        // A pool's name joins the pool name in column 3 with the text getTypeName gives for the
        // pool type in column 2. Its size adds columns 7 and 8.
        String name = walk.get(pool + "3.1.1") + CiscoNxDriver.getTypeName(Integer.parseInt(walk.get(pool + "2.1.1")));
        assertEquals(sum(pool + "7.1.1", pool + "8.1.1"), resources.get(name).getSize());
        // CiscoIpsDriver is in UNMAPPED, so driver() binds it directly. Its pool is the one at
        // index 4.1, and Processor 1 reads the CPU table's column 8 at index 1.
        resources = resources(driver("cisco-ips.walk", CiscoIpsDriver.class));
        name = walk.get(pool + "3.4.1") + CiscoNxDriver.getTypeName(Integer.parseInt(walk.get(pool + "2.4.1")));
        assertEquals(sum(pool + "7.4.1", pool + "8.4.1"), resources.get(name).getSize());
        assertEquals(walk.get(cpu + "8.1"), used(resources.get("Processor 1")));

        resources = resources(driver("cisco-nexus.walk", CiscoNexus7000Driver.class));
        // The module name is the entity table value at index 22, the same index the CPU table uses
        // for that module's memory columns.
        String module = walk.get("1.3.6.1.2.1.47.1.1.1.1.2.22");
        assertTrue(resources.keySet().toString(), resources.containsKey(module + " CPU"));
        assertEquals(sum(cpu + "12.22", cpu + "13.22"), resources.get(module + " Memory").getSize());
        resources = resources(driver("cisco-asa.walk", CiscoFirewallDriver.class));
        // The ASA memory resource is named by the pool name at index 1, and its size adds columns
        // 5 and 6 of the same pool row.
        assertEquals(sum("1.3.6.1.4.1.9.9.48.1.1.1.5.1", "1.3.6.1.4.1.9.9.48.1.1.1.6.1"),
            resources.get(walk.get("1.3.6.1.4.1.9.9.48.1.1.1.2.1")).getSize());
        assertEquals(walk.get(cpu + "8.1"), used(resources.get("Processor 1")));
        resources = resources(driver("cisco-ace.walk", CiscoAceDriver.class));
        // CiscoAceDriver, also unmapped, reads Processor 2 from the CPU row at index 2.
        assertEquals(walk.get(cpu + "8.2"), used(resources.get("Processor 2")));

        standIn.stop();
        // six OIDs a request at most; the system group is one request
        device("cisco-619.walk", Cisco619Driver.class);
    }

    @Test
    public void appliances() throws Exception {
        Map<String, DeviceResource> resources = resources(driver("bluecoat.walk", BlueCoatDriver.class));
        // CPU used is the walk value as it stands, while memory used below is 100 minus the walk's
        // value; a walk value of 30 would give 70.
        assertEquals(walk.get("1.3.6.1.4.1.2334.2.1.5.28"), used(resources.get("CPU")));
        // the PacketShaper gives the memory available
        assertEquals(String.valueOf(100 - sum("1.3.6.1.4.1.2334.2.1.5.29")), used(resources.get("Memory")));
        resources = resources(driver("teldat.walk", TeldatDriver.class));
        assertEquals(walk.get("1.3.6.1.4.1.2007.4.1.2.1.1.26.0"), String.valueOf(resources.get("Memory").getSize()));
        // The Enterasys walk yields no resources at all.
        assertTrue(resources(driver("enterasys.walk", EnterasysDriver.class)).isEmpty());

        String nti = "1.3.6.1.4.1.3699.1.1.6.1.";
        resources = resources(driver("nti.walk", NtiDriver.class));
        // NTI names come in two forms: a bare value, as at 7.1.1.2.1, or a value followed by a
        // second one in parentheses, as at 8.1.1.3.2 and 8.1.1.2.2. For the 4.1.1 table, only the
        // name's start up to the opening parenthesis is checked.
        assertTrue(resources.containsKey(walk.get(nti + "7.1.1.2.1")));
        assertTrue(resources.containsKey(walk.get(nti + "8.1.1.3.2") + " (" + walk.get(nti + "8.1.1.2.2") + ")"));
        assertTrue(resources.keySet().toString(), resources.keySet().toString().contains(walk.get(nti + "4.1.1.3.1") + " ("));

        // volts in tenths
        resources = resources(driver("emerson-ups.walk", EmersonUPS.class));
        // Used is the walk value divided by ten as a long, so 2305 would be expected as 230.
        // Battery autonomy is compared as given.
        assertEquals(String.valueOf(sum("1.3.6.1.4.1.32481.1.3.30") / 10), used(resources.get("UPS1/U12")));
        assertEquals(walk.get("1.3.6.1.4.1.32481.1.3.44"), used(resources.get("UPS1/Battery Autonomy")));

        String tlc = "1.3.6.1.4.1.15425.5.1.";
        resources = resources(driver("telecontroller-lan.walk", TelecontrollerSnmpDriver.class));
        // A sensor's name is its value at 1.2.1.2.2, then " in ", then the value at 1.1.1.4.2, and
        // its used value must be the one at 1.1.1.5.2.
        DeviceResource sensor = resources.get(walk.get(tlc + "1.2.1.2.2") + " in " + walk.get(tlc + "1.1.1.4.2"));
        assertEquals(walk.get(tlc + "1.1.1.5.2"), used(sensor));
        for (DeviceResource resource : resources.values()) {
            // Each port's allocation units must match the port table's column 2 at that port's
            // sub-index.
            if (resource.getResourceType() == DeviceResource.Type.TELECONTROLLER_PORT) {
                assertEquals(walk.get(tlc + "2.1.1.2." + resource.getSubIndex()), String.valueOf(resource.getAllocationUnits()));
            }
        }
        // a device that stops answering fails the read instead of showing no contacts
        standIn.stop();
        try {
            bound.getDeviceResources();
            fail("an unanswered contacts read fails");
        } catch (SnmpConnectorException e) {
            // timed out
        }
    }

    @Test
    public void interfacesQosAndProperties() throws Exception {
        Device device = device("steelhead.walk", RiverbedSteelheadDriver.class);
        // discoverDevice returns its findings keyed by Device.Prop; addProperties holds a map from
        // property name to Property.
        @SuppressWarnings("unchecked")
        Map<String, Property> properties = (Map<String, Property>) service.discoverDevice(device).get(Device.Prop.addProperties);
        assertEquals(walk.get("1.3.6.1.4.1.17163.1.1.1.1.0"), properties.get("Model").getValue());
        assertEquals(walk.get("1.3.6.1.4.1.17163.1.1.1.2.0"), properties.get("Serial number").getValue());
        standIn.stop();
        // one OID a request
        device = device("proxim.walk", ProximDriver.class);
        // The first interface's name must be the walk's ifDescr at index 1.
        assertEquals(walk.get("1.3.6.1.2.1.2.2.1.2.1"), service.getInterfaces(device).iterator().next().getName());
        standIn.stop();

        String qos = "1.3.6.1.4.1.15425.1.1.2.1.1.";
        device = device("imagestream.walk", ImageStreamDriver.class);
        // The QoS row at index 5 gives the ifIndex in column 3, the policy in column 4 and the
        // class name in column 5.
        int ifIndex = Integer.parseInt(walk.get(qos + "3.5"));
        // That single ifIndex must be the only one with QoS.
        assertEquals(Collections.singleton(ifIndex), service.getIfIndexesWithQos(device));
        QosClass qosClass = service.getQosClasses(device, Arrays.asList(ifIndex)).get(0);
        assertEquals(walk.get(qos + "5.5"), qosClass.getName());
        assertEquals(walk.get(qos + "4.5"), qosClass.getPolicy());
    }

    @Test
    public void linuxTypeAndEnterpriseZeroDevices() throws Exception {
        // Started directly instead of through device(), because device() expects the walk's
        // sysObjectID while here the stored Linux one must come back.
        standIn = SnmpDevices.start("linux.walk");
        Device device = SnmpDevices.device(standIn, SnmpVersion.V2, "linux.walk");
        // the agent's generic net-snmp sysObjectID keeps the stored Linux type
        Class<?>[] drivers = {GdcVyattaBasedDriver.class, NtiDriver.class};
        for (int i = 0; i < drivers.length; i++) {
            device.setSysObjectID(DeviceUtil.LINUX_SYS_OID + "." + DeviceUtil.LINUX_TYPES.get(i));
            // getSysOid must return the stored value unchanged. The chosen driver is unbound at
            // once because only its class is checked.
            device.setSysObjectID(service.getSysOid(device));
            assertEquals(DeviceUtil.LINUX_SYS_OID + "." + DeviceUtil.LINUX_TYPES.get(i), device.getSysObjectID());
            Driver driver = DriverManager.getInstance().getDriver(device);
            driver.unbind();
            assertEquals(drivers[i], driver.getClass());
        }
        // "1.3", the old ImageStream sysObjectID, is a key of its own
        assertEquals(ImageStreamDriver.class.getName(), DeviceUtil.getProperty(DeviceUtil.IMAGESTREAM_OLD_SYS_OID));

        // pipelines: the stats rows another system leaves in informacion_subestacion
        EntityServiceLocal entities = ServerManager.getInstance().getEntityService();
        // Creates the table only when it is absent, then deletes this address's rows, so a rerun
        // on the same database finds only the row inserted below.
        entities.executeNativeUpdate("create table if not exists informacion_subestacion (id int auto_increment primary key,"
            + " id_device varchar(64), estados_id int, fecha timestamp null, voltaje1 double, voltaje2 double, corriente1 double,"
            + " corriente2 double, corriente_p double, temperatura double)", null);
        entities.executeNativeUpdate("delete from informacion_subestacion where id_device = ?", Collections.singletonMap(1, "127.0.0.88"));
        // Parameters are keyed by their 1-based position: 1 is the device address and 2 the
        // timestamp.
        Map<Integer, Object> row = new HashMap<Integer, Object>();
        row.put(1, "127.0.0.88");
        row.put(2, new Timestamp(1700000000000L));
        entities.executeNativeUpdate("insert into informacion_subestacion (id_device, estados_id, fecha, voltaje1, voltaje2, corriente1,"
            + " corriente2, corriente_p, temperatura) values (?, 1, ?, 12.5, 5, 1, 2, 3, 21.25)", row);
        Device pipeline = new Device("127.0.0.88");
        pipeline.setSnmpVersion(SnmpVersion.V2);
        pipeline.setSysObjectID(Pipelines.SYS_OID);
        PipelineDriver driver = (PipelineDriver) DriverManager.getInstance().getDriver(pipeline);
        DeviceResource battery = null;
        // Keeps the last PIPELINE_BATTERY_VOLTAGE_SENSOR found; battery stays null if there is
        // none.
        for (DeviceResource resource : resources(driver).values()) {
            battery = resource.getResourceType() == DeviceResource.Type.PIPELINE_BATTERY_VOLTAGE_SENSOR ? resource : battery;
        }
        List<?> stats = driver.getPipelineStats(battery, 1, "T");
        // The expected 12500 is 12.5 times 1000, and 12.5 is the row's voltaje1; no other value in
        // the row gives 12500 that way.
        assertEquals(12500L, ((SqlInsertableRowDescriptor) stats.get(0)).getProperties()
            .get(ZzDeviceResourceStatsEntry.Prop.used.getColumnName()));
        // rows read are marked, and not read again
        assertTrue(driver.getPipelineStats(battery, 2, "T").isEmpty());
    }
}
