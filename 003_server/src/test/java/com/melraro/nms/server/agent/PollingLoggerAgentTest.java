/*
 * Checks that the PollingLoggerAgent keeps rows whose table is missing and inserts them later.
 * After the server starts, the agent is checked registered and running, then stopped and started
 * again. A row for a table that does not exist is persisted, so the persister returns it as
 * missed, and the missed rows go to the backup method of every agent. The table is then created,
 * the agent's nested timer task is run once by hand, and the row is polled for before the table is
 * dropped.
 */
package com.melraro.nms.server.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melraro.nms.common.QueryExecutor;
import com.melraro.nms.common.TransientConnectionProvider;
import com.melraro.nms.common.bean.ClassUtil;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.TestServer;
import com.melraro.nms.server.eclipselink.Persister;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Rows whose table is missing are kept by the agent, as the stats persisting hands them on, and
 * inserted by its timer once the table is there.
 */
public class PollingLoggerAgentTest {

    @Test
    public void keepsMissedRowsAndInsertsThemLater() throws Exception {
        TestServer.start();
        PollingLoggerAgent agent = PollingLoggerAgent.getInstance();
        assertTrue(ServerManager.getInstance().getAgents().contains(agent));
        assertTrue(agent.isRunning());
        // started again after a stop, it keeps rows as before
        agent.stop();
        agent.start();

        // The timestamped name makes sure the table does not exist yet, so the persist returns
        // exactly one missed row.
        String table = "ZZPOLLINGTEST_" + System.currentTimeMillis();
        QueryExecutor executor = new QueryExecutor(new TransientConnectionProvider(ServerManager.getInstance()
            .getDatabasePool()));
        Persister persister = new Persister(executor);
        List<SqlInsertableRowDescriptor> missed = persister.persist(Collections.singletonList(
            new SqlInsertableRowDescriptor(table, Collections.<String, Object>singletonMap("TIME", 42L))));
        assertEquals(1, missed.size());
        for (Agent each : ServerManager.getInstance().getAgents()) {
            ClassUtil.invokeMethod(each, "backup", missed);
        }

        executor.connect();
        executor.executeUpdate("CREATE TABLE " + table + " (TIME BIGINT)", null);
        // Log files after the backup show that the agent kept the missed row.
        assertFalse(agent.getLogFiles().isEmpty());
        // The nested timer task's constructor takes the enclosing agent, and setAccessible lets it
        // be called from here whatever its access.
        Constructor<?> timerTask = Class.forName(PollingLoggerAgent.class.getName() + "$MyTimerTask")
            .getDeclaredConstructor(PollingLoggerAgent.class);
        timerTask.setAccessible(true);
        ((Runnable) timerTask.newInstance(agent)).run();
        List<Object[]> rows = null;
        // The insert may finish apart from run, so the query repeats up to 50 times, 100 ms apart,
        // until a row is there.
        for (int i = 0; i < 50 && (rows == null || rows.isEmpty()); i++) {
            Thread.sleep(100);
            rows = executor.executeQuery("SELECT TIME FROM " + table, null, null);
        }
        assertEquals(42L, ((Number) rows.get(0)[0]).longValue());
        executor.executeUpdate("DROP TABLE " + table, null);
        executor.disconnect();
        persister.dispose();
    }
}
