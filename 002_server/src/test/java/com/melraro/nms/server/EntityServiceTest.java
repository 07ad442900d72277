package com.melraro.nms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melraro.nms.common.Serializer;
import com.melraro.nms.common.messaging.MessagingManager;
import com.melraro.nms.common.messaging.ModelEvent;
import com.melraro.nms.common.messaging.SerializedMessageListener;
import com.melraro.nms.model.ActivityLog;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.AlertEvent;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceGroup;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.Project;
import com.melraro.nms.stubs.snmp.SnmpDeviceStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.ejb.EJBException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The entity services, alerts closing and device groups, called as the client calls them: over
 * ejbd, with the model events heard on the entities' topics.
 */
public class EntityServiceTest {

    /**
     * The current time in ms, written in base 36, used as a suffix for the names and aliases of
     * this run.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    // addresses of this run only: the database keeps the devices of earlier runs
    private static final String NET = "127.7." + (System.currentTimeMillis() / 1000 % 250 + 1) + ".";
    private static final String IP = NET + "1";
    private static final String IP2 = NET + "2";

    /**
     * 7,000,000,000 is above the int range, so a project id that only a long holds is used; no
     * Project row is created with this id, and the devices merely carry it.
     */
    private static final long PROJECT = 7000000000L + System.currentTimeMillis() % 1000000;

    private static SnmpDeviceStandIn snmpDevice;
    private static long snmpDeviceId;
    private static Device device;
    private static Device other;
    private static EntityServiceRemote entities;
    private static MessagingManager client;
    /**
     * Filled by the JMS listener thread and drained by event() on the test thread.
     */
    private static final BlockingQueue<ModelEvent> events = new LinkedBlockingQueue<ModelEvent>();

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.boot();
        BehindLicenceBean bean = TestServer.local("BehindLicenceBeanLocalBean");
        device = new Device(IP);
        device.update(Device.Prop.alias, "h7-a-" + RUN);
        device.update(Device.Prop.addInterfaces, Collections.singleton(new Interface(1)));
        device = bean.persist(device);
        other = new Device(IP2);
        other.update(Device.Prop.alias, "h7-b-" + RUN);
        other = bean.persist(other);
        // a project whose devices answer SNMP from the stand-in, or don't answer, or are not polled
        snmpDevice = SnmpDeviceStandIn.fromResource("snmp/ifalias.walk", "public");
        snmpDevice.start(NET + "9", 161);
        for (String ip : new String[] { NET + "9", NET + "10", NET + "11" }) {
            Device polled = new Device(ip);
            polled.update(Device.Prop.alias, "h7-" + ip);
            polled.update(Device.Prop.projectId, PROJECT);
            polled.update(Device.Prop.managed, true);
            polled.update(Device.Prop.reachable, true);
            // NET.11 is not snmpable, so it is not polled at all.
            polled.update(Device.Prop.snmpable, !ip.endsWith(".11"));
            polled.setSnmpPublicCommunity("public");
            set(polled, "snmpTimeout", 300L);
            polled.update(Device.Prop.addInterfaces, Collections.singleton(new Interface(4)));
            polled = bean.persist(polled);
            // Keeps the id of the NET.9 device, the only one that answers; the other iterations
            // carry the previous value forward.
            snmpDeviceId = ip.endsWith(".9") ? polled.getId() : snmpDeviceId;
        }
        TestServer.start();
        entities = TestServer.remote("EntityServiceBean");
        client = new MessagingManager();
        client.start();
        SerializedMessageListener<ModelEvent> listener = new SerializedMessageListener<ModelEvent>() {
            @Override
            protected void processMessage(ModelEvent event) {
                events.add(event);
            }
        };
        for (Class<?> type : new Class<?>[] { Device.class, Project.class, Interface.class }) {
            // One listener serves all three topics, named by each class's full name as the server
            // names them.
            client.addMessageListener(type.getName(), listener);
        }
    }

    @AfterClass
    public static void stopClient() throws Exception {
        client.stop();
        snmpDevice.stop();
    }

    /**
     * Writes the field through the Field that NmsEntity.findField returns for the entity's class.
     */
    static void set(NmsEntity entity, String field, Object value) throws Exception {
        NmsEntity.findField(entity.getClass(), field).set(entity, value);
    }

    private static ModelEvent event(int type, String className, Object descriptorId) throws Exception {
        // Waits up to 10 s for each next event and drops the ones that do not match. Unrelated
        // events arriving in between extend the total wait.
        for (ModelEvent event; (event = events.poll(10, TimeUnit.SECONDS)) != null;) {
            Object descriptor = event.getDescriptor();
            Object id = descriptor instanceof NmsEntity ? ((NmsEntity) descriptor).getId() : descriptor;
            // descriptorId arrives boxed as a Long, so a descriptor that holds the id as another
            // Number type would never be equal to it.
            if (event.getType() == type && event.getClassName().equals(className) && descriptorId.equals(id)) {
                return event;
            }
        }
        throw new AssertionError("no model event " + type + " for " + className + " " + descriptorId);
    }

    private static List<ActivityLog.Action> log(Class<?> type, long id) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("type", type.getName());
        parameters.put("id", id);
        // Ordered by the log's own id, so the actions come in the order they were logged.
        return entities.getEntities("SELECT a.action FROM ActivityLog a WHERE a.entityClass = :type"
            + " AND a.entityId = :id ORDER BY a.id", parameters, false, true);
    }

    @Test
    public void createsUpdatesQueriesAndRemovesWithLogAndEvents() throws Exception {
        Project project = new Project();
        set(project, "name", "h7-project-" + RUN);
        // create returns the stored copy, which carries the new id; exactly one ADDED entry must
        // be logged for it.
        project = entities.create("h7", project);
        assertTrue(project.getId() > 0);
        event(ModelEvent.ADDED, Project.class.getName(), project.getId());
        assertEquals(Arrays.asList(ActivityLog.Action.ADDED), log(Project.class, project.getId()));

        // a new interface added to a stored device: persisted, logged, announced on the Device topic
        List<ActivityLog.Action> deviceLog = new ArrayList<ActivityLog.Action>(log(Device.class, device.getId()));
        Map<NmsProperty, Object> changes = new HashMap<NmsProperty, Object>();
        changes.put(Device.Prop.projectId, project.getId());
        changes.put(Device.Prop.addInterfaces, new HashSet<Interface>(Collections.singleton(new Interface(2))));
        entities.update("h7", Device.class, device.getId(), changes);
        ModelEvent updated = event(ModelEvent.UPDATED, Device.class.getName(), device.getId());
        // The change is read as a Number, since the boxed type the event carries may differ from
        // Long.
        assertEquals(project.getId(), ((Number) updated.getChange("projectId")).longValue());
        assertTrue(updated.getChangedFields().containsKey("addInterfaces"));
        deviceLog.add(ActivityLog.Action.UPDATED);
        assertEquals(deviceLog, log(Device.class, device.getId()));

        // named query, and the serialized and gzip forms
        List<Device> byIp = entities.getEntities("Device.findByIP", Collections.singletonMap("ip", IP), true, true);
        assertEquals(1, byIp.size());
        // Two interfaces: ifIndex 1 from setup, plus 2 just added.
        assertEquals(2, byIp.get(0).getInterfaces().size());
        assertEquals(project.getId(), byIp.get(0).getProjectId());
        Device serialized = Serializer.deserialize(entities.getSerializedEntity(Device.class, device.getId(), true));
        assertEquals("h7-a-" + RUN, serialized.getAlias());
        Device zipped = Serializer.gzipDeserialize(entities.getGZIPSerializedEntity("Device.findByIP",
            Collections.singletonMap("ip", IP), true, true));
        assertEquals(device.getId(), zipped.getId());
        List<Device> byProject = Serializer.deserialize(entities.getSerializedEntities("Device.findByProject",
            Collections.singletonMap("projectId", project.getId()), true, false));
        assertEquals(device.getId(), byProject.get(0).getId());

        // native query typed by the entity class
        List<Device> latest = Serializer.deserialize(entities.getSerializedEntities(
            "SELECT * FROM DEVICE ORDER BY ID DESC", Device.class, true, 5, 0));
        List<Long> latestIds = new ArrayList<Long>();
        for (Device stored : latest) {
            latestIds.add(stored.getId());
        }
        assertTrue(latestIds.containsAll(Arrays.asList(device.getId(), other.getId())));

        // lupdate (local view) returns the updated entity
        EntityServiceLocal local = TestServer.local("EntityServiceBeanLocal");
        Device renamed = local.lupdate("h7", Device.class, device.getId(), Device.Prop.location, "rack 7");
        assertEquals("rack 7", renamed.getLocation());
        assertEquals("rack 7", event(ModelEvent.UPDATED, Device.class.getName(), device.getId()).getChange("location"));

        // an interface removed through its device is deleted
        Interface second = null;
        for (Interface iface : renamed.getInterfaces()) {
            // The last interface with ifIndex 2 wins; if none has it, second stays null and the
            // removal set holds null.
            second = iface.getIfIndex() == 2 ? iface : second;
        }
        entities.update("h7", Device.class, device.getId(), Device.Prop.removeInterfaces,
            new HashSet<Interface>(Collections.singleton(second)));
        assertNull(entities.getEntity(Interface.class, second.getId(), true));
        event(ModelEvent.REMOVED, Interface.class.getName(), second.getId());
        List<ActivityLog.Action> ifaceLog = log(Interface.class, second.getId());
        assertEquals(ActivityLog.Action.ADDED, ifaceLog.get(0));
        // Only the first and last entries are checked; any entries between them are left open.
        assertEquals(ActivityLog.Action.REMOVED, ifaceLog.get(ifaceLog.size() - 1));

        // removal: row gone, logged, announced, and the device cache follows
        entities.remove("h7", Device.class, other.getId());
        assertNull(entities.getEntity(Device.class, other.getId(), true));
        event(ModelEvent.REMOVED, Device.class.getName(), other.getId());
        assertEquals(Arrays.asList(ActivityLog.Action.REMOVED), log(Device.class, other.getId()));
        // The device cache listens for postRemove, so the removed device must no longer be found
        // by its address.
        assertNull(ServerManager.getInstance().getDeviceCache().byIp(IP2));
        entities.remove("h7", project);
        assertNull(entities.getEntity(Project.class, project.getId(), true));
    }

    @Test
    public void asyncServiceCreatesAndUpdatesInItsOwnThread() throws Exception {
        AsyncEntityServiceRemote async = TestServer.remote("AsyncEntityServiceBean");
        Project project = new Project();
        set(project, "name", "h7-async-" + RUN);
        // The async call returns before the row exists, so the project is looked up by name up to
        // 100 times, 100 ms apart, about 10 s in all.
        async.create(project);
        Project created = null;
        for (int i = 0; i < 100 && created == null; i++) {
            Thread.sleep(100);
            created = entities.getEntity("Project.byName", Collections.singletonMap("name", "h7-async-" + RUN), true, true);
        }
        assertNotNull(created);
        async.update(Device.class, device.getId(), Device.Prop.contact, "noc-" + RUN);
        assertEquals("noc-" + RUN, event(ModelEvent.UPDATED, Device.class.getName(), device.getId()).getChange("contact"));
        // the event leaves before the commit
        String contact = null;
        // The first read is immediate, and the loop ends at the first non-null contact, so it
        // depends on the device having had no contact before this update.
        for (int i = 0; i < 50 && contact == null; i++, Thread.sleep(100)) {
            contact = entities.<Device>getEntity(Device.class, device.getId(), true).getContact();
        }
        assertEquals("noc-" + RUN, contact);
    }

    @Test
    public void wrongInputGetsTheCodesAnswers() throws Exception {
        // unknown ids: nothing to update or remove, lupdate gives null
        entities.update("h7", Device.class, -1L, Device.Prop.location, "x");
        entities.remove("h7", Device.class, -1L);
        EntityServiceLocal local = TestServer.local("EntityServiceBeanLocal");
        assertNull(local.lupdate("h7", Device.class, -1L, Device.Prop.location, "x"));
        // an unknown query is logged and gives nothing
        assertNull(entities.getEntity("Device.noSuchQuery", null, true, true));
        assertTrue(entities.getEntities("Device.noSuchQuery", null, true, true).isEmpty());
        try {
            // A null project fails inside the bean, so the client receives it wrapped in an
            // EJBException.
            entities.create("h7", (Project) null);
            fail();
        } catch (EJBException e) {
            // the persist failure, wrapped
        }
    }

    @Test
    public void alertServiceClosesOpenAlertsAndTheirEvents() throws Exception {
        Alert alert = new Alert(device.getId());
        alert.setType(Alert.Type.DeviceDown);
        // An open alert that starts at 1000 and has one event; the second alert below is already
        // closed at 2000.
        alert.setBegin(1000);
        alert.addEvents(Collections.singleton(new AlertEvent(alert, 1000)));
        alert = entities.create("h7", alert);
        Alert closed = new Alert(device.getId());
        closed.setEnd(2000);
        closed = entities.create("h7", closed);
        AlertServiceRemote alerts = TestServer.remote("AlertServiceBean");

        // Neither call may close the open alert, as the check below confirms.
        alerts.closeAlerts("1; DROP TABLE ALERT");
        alerts.closeAlerts(Collections.<Long>emptySet());
        assertTrue(entities.<Alert>getEntity(Alert.class, alert.getId(), true).isOpened());

        // Passing both ids gives the open alert an end, which its event shares, while the closed
        // alert keeps its end of 2000.
        alerts.closeAlerts(new HashSet<Long>(Arrays.asList(alert.getId(), closed.getId())));
        Alert reloaded = entities.getEntity(Alert.class, alert.getId(), true);
        assertTrue(reloaded.getEnd() > 0);
        assertEquals(reloaded.getEnd(), reloaded.getEvents().get(0).getEnd());
        assertEquals(2000, entities.<Alert>getEntity(Alert.class, closed.getId(), true).getEnd());
    }

    @Test
    public void groupServiceMovesASiteAndFindsCycles() throws Exception {
        DeviceGroup inner = new DeviceGroup();
        set(inner, "name", "h7-inner-" + RUN);
        inner = entities.create("h7", inner);
        DeviceGroup site = new DeviceGroup();
        set(site, "name", "h7-site-" + RUN);
        set(site, "site", true);
        // The site contains inner and the device, so a project set on the site must reach both.
        site.getSubgroups().add(inner);
        site.getDevices().add(entities.<Device>getEntity(Device.class, device.getId(), true));
        site = entities.create("h7", site);
        GroupServiceRemote groups = TestServer.remote("GroupServiceBean");

        // Putting site under inner would make a loop, since site already contains inner, so site's
        // id comes back; the other way round nothing does.
        assertEquals(Collections.singletonList(site.getId()),
            groups.validateSubgroups(inner.getId(), Collections.singletonList(site.getId())));
        assertTrue(groups.validateSubgroups(site.getId(), Collections.singletonList(inner.getId())).isEmpty());

        // 7,000,000 plus the current ms mod 1000 gives a project id distinct from runs started in
        // other milliseconds.
        long projectId = 7000000L + System.currentTimeMillis() % 1000;
        groups.update(Collections.singleton(site.getId()),
            Collections.<NmsProperty, Object>singletonMap(DeviceGroup.Prop.projectId, projectId));
        assertEquals(projectId, entities.<DeviceGroup>getEntity(DeviceGroup.class, site.getId(), true).getProjectId());
        assertEquals(projectId, entities.<DeviceGroup>getEntity(DeviceGroup.class, inner.getId(), true).getProjectId());
        assertEquals(projectId, entities.<Device>getEntity(Device.class, device.getId(), true).getProjectId());
        try {
            // Two groups in one call must fail with an EJBException.
            groups.update(new HashSet<Long>(Arrays.asList(site.getId(), inner.getId())),
                Collections.<NmsProperty, Object>singletonMap(DeviceGroup.Prop.projectId, projectId));
            fail();
        } catch (EJBException e) {
            // one group at a time
        }
    }

    @Test
    public void clientServiceOffersTheCfeInterfacesNotStoredYet() throws Exception {
        ClientServiceRemote clients = TestServer.remote("ClientServiceBean");
        List<Object[]> rows = clients.getInterfacesToAdd(PROJECT);
        // ifIndex 2 is no CFE link, 4 is stored; .10 does not answer, .11 is not polled
        assertEquals(2, rows.size());
        // Each row holds the device id, its address, the ifIndex and the interface alias, compared
        // as Long, String, Integer and String; the rows come in ifIndex order.
        assertEquals(Arrays.asList(snmpDeviceId, NET + "9", 1, "CFE link to branch 1"), Arrays.asList(rows.get(0)));
        assertEquals(Arrays.asList(snmpDeviceId, NET + "9", 3, "cfe backup to branch 3"), Arrays.asList(rows.get(1)));
        // An unknown project yields an empty list rather than an exception.
        assertTrue(clients.getInterfacesToAdd(-1).isEmpty());
    }
}
