/*
 * Boots a test server and calls its remote beans. It covers login with stored MD5-crypted
 * passwords and through an in-memory LDAP directory with a redundant URL, the file service and its
 * PNG previews, the trap topic generator, the refresh of live stats projects and the licence check
 * on the interface count. startServer stores one device between boot and start and keeps the
 * entity service for the tests. Every created name carries RUN, so names stored by earlier runs
 * are not reused.
 */
package com.melraro.nms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melraro.nms.common.MD5Crypt;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.Project;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.UserProfile;
import com.melraro.nms.model.visualAttributes.File;
import com.melraro.nms.server.agent.TrapAgent;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logins (stored users and an LDAP directory), files, topics and the configuration calls, over ejbd.
 */
public class AccountsAndFilesTest {

    /**
     * RUN is the current time in base 36, appended to the names this class creates.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    private static Device device;
    private static EntityServiceRemote entities;

    @BeforeClass
    public static void startServer() throws Exception {
        // the trap receiver listens on a free loopback port
        System.setProperty("snmp4j.listenAddress", "udp:127.0.0.1/0");
        TestServer.boot();
        device = new Device("127.0.7.3");
        device.update(Device.Prop.alias, "h7-c-" + RUN);
        // The device is persisted through a local bean before TestServer.start, and the topic test
        // later uses its id.
        device = TestServer.<BehindLicenceBean>local("BehindLicenceBeanLocalBean").persist(device);
        TestServer.start();
        entities = TestServer.remote("EntityServiceBean");
    }

    @Test
    public void loginChecksStoredPasswordsAndUpdatesThem() throws Exception {
        LoginServiceRemote login = TestServer.remote("LoginServiceBean");
        // The built-in root account with password root must already exist.
        assertEquals("root", login.login("root", "root").getName());
        UserProfile user = new UserProfile("u-h7-user-" + RUN);
        // The stored password is the MD5Crypt hash, while login is given the clear text.
        user.setPassword(MD5Crypt.crypt("first"));
        user = entities.create("h7", user);
        assertEquals(user.getId(), login.login(user.getName(), "first").getId());
        // A wrong password and an unknown name both give null, not an exception.
        assertNull(login.login(user.getName(), "wrong"));
        assertNull(login.login("u-h7-nobody-" + RUN, "first"));

        // updatePassword takes the clear text: afterwards only "second" logs in and "first" no
        // longer does.
        login.updatePassword(user.getId(), "second");
        assertNull(login.login(user.getName(), "first"));
        assertEquals(user.getId(), login.login(user.getName(), "second").getId());
        // Each row holds an id and a password that updatePassword must refuse: id 0, an empty
        // password and a negative id.
        for (Object[] wrong : new Object[][] { { 0L, "x" }, { user.getId(), "" }, { -5L, "x" } }) {
            try {
                login.updatePassword((Long) wrong[0], (String) wrong[1]);
                fail();
            } catch (EJBException e) {
                // IllegalArgumentException on the server
            }
        }
    }

    @Test
    public void ldapLoginAsksTheDirectoryThenItsRedundantServer() throws Exception {
        // names after "root", which other tests read as the first user
        final String account = "u-ldoe-" + RUN;
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=corp,dc=example");
        // With no schema, entries may use objectClass user and attributes such as sAMAccountName
        // without schema checks.
        config.setSchema(null);
        // Port 0 lets the listener take a free loopback port, which getListenPort reads later.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // A one-element array lets the anonymous interceptor reach the server, which is created
        // only after the interceptor.
        final InMemoryDirectoryServer[] directory = new InMemoryDirectoryServer[1];
        // as Active Directory does, a user binds with the userPrincipalName
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                SimpleBindRequest bind = request.getRequest();
                try {
                    // The entry whose userPrincipalName equals the bind DN is looked up, and the
                    // bind is rewritten to that entry's DN with the same password; binds that
                    // match no entry pass on unchanged.
                    Entry entry = directory[0].searchForEntry("dc=corp,dc=example", SearchScope.SUB,
                        Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
                    if (entry != null) {
                        request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue()));
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        directory[0] = new InMemoryDirectoryServer(config);
        directory[0].add("dn: dc=corp,dc=example", "objectClass: domain", "dc: corp");
        directory[0].add("dn: cn=Users,dc=corp,dc=example", "objectClass: container", "cn: Users");
        // Lisa Doe is a member of nms_admin under OU=App_NMS, which the login below turns into the
        // administrator role.
        directory[0].add("dn: cn=Lisa Doe,cn=Users,dc=corp,dc=example", "objectClass: user", "cn: Lisa Doe",
            "name: Lisa Doe", "sAMAccountName: " + account, "userPrincipalName: " + account + "@corp.example",
            "userPassword: secret", "memberOf: CN=nms_admin,OU=App_NMS,DC=corp,DC=example");
        // Ned Other's only group lies outside App_NMS, so his login must be refused even with the
        // right password.
        directory[0].add("dn: cn=Ned Other,cn=Users,dc=corp,dc=example", "objectClass: user", "cn: Ned Other",
            "name: Ned Other", "sAMAccountName: u-nother-" + RUN, "userPrincipalName: u-nother-" + RUN + "@corp.example",
            "userPassword: secret", "memberOf: CN=Staff,OU=Groups,DC=corp,DC=example");
        directory[0].startListening();
        int closedPort;
        // Binding a socket to a free port and closing it leaves a port with nothing listening,
        // which stands for a main LDAP server that is down.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closedPort = socket.getLocalPort();
        socket.close();

        // The live server configuration is changed in place and reset in the finally block, so
        // LDAP is off again for the other tests.
        Map<String, Property> properties = ServerManager.getInstance().getServerConfig().getProperties();
        String url = "ldap://127.0.0.1:" + directory[0].getListenPort();
        LoginServiceRemote login = TestServer.remote("LoginServiceBean");
        try {
            properties.get("ldap.enabled").setValue("true");
            properties.get("ldap.URL").setValue(url);
            // Logs in with the plain sAMAccountName; the redundant case below uses the full
            // userPrincipalName.
            UserProfile user = login.login(account, "secret");
            assertEquals(account, user.getName());
            assertEquals("Lisa Doe", user.getRealName());
            assertEquals("administrator", user.getRoles().iterator().next().getName());
            assertNull(login.login(account, "wrong"));
            // The stored profile does not hold the clear directory password.
            assertFalse("secret".equals(user.getPassword()));
            // not in the App_NMS group
            assertNull(login.login("u-nother-" + RUN, "secret"));
            // the main server is down: the redundant one answers, the stored user is found again
            properties.get("ldap.URL").setValue("ldap://127.0.0.1:" + closedPort);
            properties.get("ldap.redundant.URL").setValue(url);
            // The first URL refuses connections, so the answer comes from the redundant URL, and
            // the profile stored by the first login is returned again.
            UserProfile again = login.login(account + "@corp.example", "secret");
            assertEquals(user.getId(), again.getId());
            assertEquals("Lisa Doe", again.getRealName());
            // passwords are the directory's
            login.updatePassword(user.getId(), "other");
            // With LDAP on, updatePassword leaves the stored password unchanged.
            assertEquals(user.getPassword(), entities.<UserProfile>getEntity(UserProfile.class, user.getId(), true).getPassword());
        } finally {
            properties.get("ldap.enabled").setValue("false");
            properties.get("ldap.URL").setValue("");
            properties.get("ldap.redundant.URL").setValue("");
            // shutDown(true) also closes the connections that are still open.
            directory[0].shutDown(true);
        }
    }

    @Test
    public void fileServiceGivesFilesAndScaledPreviews() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 300 by 150 image fitted into 100 pixels per side keeps its proportions with factor
        // min(100/300, 100/150) = 1/3, which gives the 100 by 50 preview checked below.
        ImageIO.write(new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB), "png", png);
        File image = file("h7-map-" + RUN + ".png", png.toByteArray());
        // The text file is stored with type IMAGES too, so it is listed among the images but
        // yields no preview.
        File text = file("h7-note-" + RUN + ".txt", "not an image".getBytes("UTF-8"));
        FileServiceRemote files = TestServer.remote("FileServiceBean");

        assertTrue(files.findAllFilesNames().contains(image.getName()));
        assertTrue(files.getFilesNamesbyType(File.FileType.IMAGES).contains(text.getName()));
        assertEquals(image.getId(), files.getFileEntity(image.getName(), File.FileType.IMAGES).getId());
        assertEquals(image.getId(), files.getFileId(image.getName()));
        assertEquals(image.getName(), files.getFileName(image.getId()));
        // The stored length equals the byte count of the PNG that was written.
        assertEquals(png.size(), files.getFileLength(image.getName(), File.FileType.IMAGES));
        BufferedImage preview = ImageIO.read(new ByteArrayInputStream(files.getImageFilePreview(image.getName())));
        assertEquals(100, preview.getWidth());
        assertEquals(50, preview.getHeight());

        // empty, unknown or not an image
        assertNull(files.getFileEntity("", File.FileType.IMAGES));
        // A name that is empty or unknown gives id 0, an unknown id gives a null name, and an
        // unknown file gives length -1.
        assertEquals(0, files.getFileId(""));
        assertEquals(0, files.getFileId("h7-none-" + RUN));
        assertNull(files.getFileName(-1));
        assertEquals(-1, files.getFileLength("h7-none-" + RUN, File.FileType.IMAGES));
        assertNull(files.getImageFilePreview("h7-none-" + RUN));
        // The text bytes are not an image, so the preview is null.
        assertNull(files.getImageFilePreview(text.getName()));
    }

    /**
     * Sets name, type and data on the new File by reflection, then stores it under the "h7"
     * argument and returns the stored copy with its id.
     */
    private static File file(String name, byte[] data) throws Exception {
        File file = new File();
        set(file, "name", name);
        set(file, "type", File.FileType.IMAGES);
        set(file, "data", data);
        return entities.create("h7", file);
    }

    private static void set(NmsEntity entity, String field, Object value) throws Exception {
        // NmsEntity.findField returns the Field, which is then set directly on the entity.
        NmsEntity.findField(entity.getClass(), field).set(entity, value);
    }

    @Test
    public void topicGeneratorHandsOutTheTrapTopicOfADevice() throws Exception {
        TopicGeneratorServiceRemote topics = TestServer.remote("TopicGeneratorServiceBean");
        String topic = topics.generateTopic("newTrap", device.getId());
        // The topic is the ws name, a dot and the device id.
        assertEquals("newTrap." + device.getId(), topic);
        // Asking again returns the same topic, and TrapAgent's topicMap counts two users of it.
        assertEquals(topic, topics.generateTopic("newTrap", device.getId()));
        Field field = TrapAgent.class.getDeclaredField("topicMap");
        field.setAccessible(true);
        Map<?, ?> topicMap = (Map<?, ?>) field.get(TrapAgent.getInstance());
        assertEquals(2, ((Number) topicMap.get(topic)).intValue());
        // Two removals bring the count to zero, after which the topic is no longer in the map.
        topics.removeTopic("newTrap", topic);
        topics.removeTopic("newTrap", topic);
        assertNull(topicMap.get(topic));

        // Device id 0 and an unknown ws name both give null, and removing a topic under an unknown
        // ws name throws nothing.
        assertNull(topics.generateTopic("newTrap", 0));
        assertNull(topics.generateTopic("h7-nothing", device.getId()));
        topics.removeTopic("h7-nothing", topic);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void configServiceRefreshesLiveStatsProjects() throws Exception {
        Project project = new Project();
        set(project, "name", "h7-live-" + RUN);
        ((Map<String, Property>) NmsEntity.findField(Project.class, "properties").get(project))
            .put(LiveStatsPersister.LIVE_STAT_PROJECT_PROPERTY, new Property(LiveStatsPersister.LIVE_STAT_PROJECT_PROPERTY, "TRUE"));
        project = entities.create("h7", project);
        Field field = LiveStatsPersister.class.getDeclaredField("liveStatsProjects");
        field.setAccessible(true);
        ConfigServiceRemote config = TestServer.remote("ConfigServiceBean");
        // The refresh reloads the set of live stats project ids; after the project is removed, a
        // second refresh drops its id.
        config.refreshLiveStatsPersister();
        assertTrue(((Set<Long>) field.get(LiveStatsPersister.getInstance())).contains(project.getId()));
        entities.remove("h7", project);
        config.refreshLiveStatsPersister();
        assertTrue(!((Set<Long>) field.get(LiveStatsPersister.getInstance())).contains(project.getId()));
    }

    @Test
    public void interfaceCountIsBlockedByTheLicence() throws Exception {
        ConfigServiceRemote config = TestServer.remote("ConfigServiceBean");
        // The test server has no licence, so the call fails on the server and reaches the client
        // as an EJBException.
        try {
            config.getInterfacesCount();
            fail("no licence here: the check refuses");
        } catch (EJBException e) {
            assertNotNull(e.getMessage());
        }
    }
}
