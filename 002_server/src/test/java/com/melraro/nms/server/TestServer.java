package com.melraro.nms.server;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.openejb.OpenEJB;
import org.apache.openejb.core.ServerFederation;
import org.apache.openejb.server.ServiceManager;

/**
 * Test helper: the one container of a module's test run, started as the server starts it (from
 * openejb/conf, against MariaDB on loopback, serving ejbd on loopback), and the server behind
 * the licence check (BehindLicenceBean). The system properties nms.test.db and nms.test.port
 * choose another database and ejbd port.
 */
public final class TestServer {

    /**
     * Both flags last for the JVM, so all test classes of a run share one container and one
     * started server.
     */
    private static boolean booted;
    private static boolean running;

    private TestServer() {
    }

    /** Deploys the module; the startup bean runs and the licence check refuses. */
    public static synchronized void boot() throws Exception {
        if (!booted) {
            Properties properties = new Properties();
            properties.put("openejb.deployments.classpath", "true");
            properties.put("jdbc/NmsDatabasePool.JdbcUrl",
                "jdbc:mariadb://127.0.0.1:3306/" + System.getProperty("nms.test.db", "nms"));
            // Set as a system property before OpenEJB.init and the services start; remote() reads
            // the same property to connect.
            System.setProperty("ejbd.port", System.getProperty("nms.test.port", "4201"));
            OpenEJB.init(properties, new ServerFederation());
            ServiceManager manager = ServiceManager.getManager();
            manager.init();
            // Passing false makes start return instead of blocking this thread.
            manager.start(false);
            booted = true;
        }
    }

    /** Boots, then brings ServerManager to running behind the licence check. */
    public static synchronized void start() throws Exception {
        boot();
        if (!running) {
            TestServer.<BehindLicenceBean>local("BehindLicenceBeanLocalBean").start();
            running = true;
        }
    }

    /** A bean in the container, by its name there, such as EntityServiceBeanLocal. */
    @SuppressWarnings("unchecked")
    public static <T> T local(String name) throws Exception {
        // The name is used as given, for example EntityServiceBeanLocal or
        // BehindLicenceBeanLocalBean.
        return (T) new InitialContext().lookup(name);
    }

    /** A remote interface, looked up as a client does, over ejbd on loopback. */
    @SuppressWarnings("unchecked")
    public static <T> T remote(String beanName) throws Exception {
        Properties properties = new Properties();
        properties.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.client.RemoteInitialContextFactory");
        properties.put(Context.PROVIDER_URL, "ejbd://127.0.0.1:" + System.getProperty("nms.test.port", "4201"));
        // "Remote" is appended, so StatsServiceBean is looked up as StatsServiceBeanRemote.
        return (T) new InitialContext(properties).lookup(beanName + "Remote");
    }
}
