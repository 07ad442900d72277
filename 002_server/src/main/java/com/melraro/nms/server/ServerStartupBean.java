package com.melraro.nms.server;

import com.melraro.nms.server.hyperic.HypericServiceLocal;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.EJBs;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * Starts ServerManager when the container deploys the module, and stops it when the container
 * stops. Declares the references ServerManager and the agents look up under java:comp/env.
 */
@EJBs({
    // Each name is the java:comp/env name its lookup uses; renaming one breaks that lookup.
    @EJB(name = "EntityServiceLocal", beanInterface = EntityServiceLocal.class),
    @EJB(name = "StatsServiceLocal", beanInterface = StatsServiceLocal.class),
    @EJB(name = "HypericServiceLocal", beanInterface = HypericServiceLocal.class),
    @EJB(name = "DeviceServiceLocal", beanInterface = DeviceServiceLocal.class)
})
@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class ServerStartupBean {

    // Runs once at deployment because of @Startup; NOT_SUPPORTED keeps start and stop outside any
    // container transaction.
    @PostConstruct
    public void start() {
        ServerManager.getInstance().start();
    }

    @PreDestroy
    public void stop() {
        // Runs before the container discards the singleton on shutdown.
        ServerManager.getInstance().stop();
    }
}
