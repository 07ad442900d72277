/*
 * Turns polled interface, QoS and IP SLA samples into rows of the ZZLIVESTATS table and writes
 * them on a small background thread pool, so callers do not wait for the database. Each
 * persist*LiveStats method skips devices whose project is not in the cached live-stats set and
 * derives bandwidth, discard, availability or latency figures. It then hands them to the matching
 * persist*Stats builder, which packs one column map into a row descriptor and queues it through
 * persistLiveStats. The set of enabled projects is loaded at construction and reloaded only when
 * refresh is called.
 */
package com.melraro.nms.server;

import com.melraro.nms.common.QueryExecutor;
import com.melraro.nms.common.TransientConnectionProvider;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.Project;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.stats.ZzInterfaceStatsEntry;
import com.melraro.nms.model.stats.ZzIpSlaStatsEntry;
import com.melraro.nms.model.stats.ZzLiveStats;
import com.melraro.nms.model.stats.ZzQosClassStatsEntry;
import com.melraro.nms.server.eclipselink.Persister;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveStatsPersister {

    /**Inner class used to persist the stats in database*/
    private class PersisterActivity implements Runnable {
        List<SqlInsertableRowDescriptor> stats;

        PersisterActivity(List<SqlInsertableRowDescriptor> stats) {
            this.stats = stats;
        }

        @Override
        public void run() {
            Persister statsPersister = new Persister(new QueryExecutor(new TransientConnectionProvider(nmsDatabasePool)));
            try {
                List<SqlInsertableRowDescriptor> missedDescriptors = statsPersister.persist(stats);
                if (missedDescriptors != null) {
                    log.warn("Some live stats were not persisted");
                    statsPersister.persist(missedDescriptors);
                }
            } finally {
                statsPersister.dispose();
            }
        }
    }

    private static final Logger log = LoggerFactory.getLogger(LiveStatsPersister.class);

    /**
     * Project property whose value switches live stats on for that project when it equals true,
     * ignoring case.
     */
    public static final String LIVE_STAT_PROJECT_PROPERTY = "liveStats";

    /**
     * Keys looked up in the poll sample maps. They are the stats entities' column names, except
     * DEV_SYSUPTIME, which is the upper-cased device property name.
     */
    public static final String IFACE_BWIN = ZzInterfaceStatsEntry.Prop.inOctets.getColumnName();
    public static final String IFACE_BWOUT = ZzInterfaceStatsEntry.Prop.outOctets.getColumnName();
    public static final String IFACE_DISCIN = ZzInterfaceStatsEntry.Prop.inDiscards.getColumnName();
    public static final String IFACE_DISCOUT = ZzInterfaceStatsEntry.Prop.outDiscards.getColumnName();
    public static final String IFACE_LAST_CHANGE = ZzInterfaceStatsEntry.Prop.lastChange.getColumnName();

    public static final String DEV_SYSUPTIME = Device.Prop.sysUpTime.name().toUpperCase();

    public static final String QOS_BWIN = ZzQosClassStatsEntry.Prop.inboundOctets.getColumnName();
    public static final String QOS_BWOUT = ZzQosClassStatsEntry.Prop.outboundOctets.getColumnName();
    public static final String QOS_DISCARDS = ZzQosClassStatsEntry.Prop.droppedOctets.getColumnName();

    public static final String SLA_LATENCY = ZzIpSlaStatsEntry.Prop.latency.getColumnName();

    /**
     * Eager singleton created during class initialisation, so the constructor's refresh and the
     * database pool lookup through ServerManager run the first time this class is touched.
     */
    private static LiveStatsPersister instance = new LiveStatsPersister();

    public static LiveStatsPersister getInstance() {
        return instance;
    }

    /**
     * Ids of projects with live stats enabled. Only refresh replaces this set, and it does so
     * wholesale; elsewhere it is only read.
     */
    private Set<Long> liveStatsProjects = Collections.emptySet();
    private DataSource nmsDatabasePool = ServerManager.getInstance().getDatabasePool();
    /**
     * Two worker threads, so at most two inserts run at once and further batches wait in the
     * executor's queue.
     */
    private ExecutorService theradPool = Executors.newFixedThreadPool(2);

    private LiveStatsPersister() {
        refresh();
    }

    /**
     * Counter delta between two samples of the same key. A key missing from either map makes the
     * unboxing throw; the public persist*LiveStats callers catch that, log it and drop the sample.
     */
    private long getDiffLiveStats(Map<String, Object> previousStats, Map<String, Object> currentStats, String prop) {
        Number curValue = (Number) currentStats.get(prop);
        Number prevValue = (Number) previousStats.get(prop);
        return curValue.longValue() - prevValue.longValue();
    }
    
    private boolean isProjectActivated(Long projectid) {
        return liveStatsProjects.contains(projectid);
    }
    
    /**
     * Octet deltas are multiplied by 8 to give bits: inOctets of 1,000 then 1,250 gives a bwIn of
     * 2,000. The value is the number of bits moved between the two polls, not divided by elapsed
     * time. Discards are taken as-is from the current sample and must already be Double values,
     * and sysUpTime must be a Long, or the casts throw.
     */
    public void persistIterfaceLiveStats(long time, Interface iface, Map<String, Object> previousStats, Map<String, Object> currentStats) {
        log.debug("Saving interface live stats {} ", currentStats);
        try {
            if (!isProjectActivated(iface.getDevice().getProjectId())) { return; } // Check for disabled liveStats
            long bwIn = 8L * getDiffLiveStats(previousStats, currentStats, IFACE_BWIN);
            long bwOut = 8L * getDiffLiveStats(previousStats, currentStats, IFACE_BWOUT);
            Double disIn = (Double) currentStats.get(IFACE_DISCIN);
            Double disOut = (Double) currentStats.get(IFACE_DISCOUT);
            Long deviSysupTime = (Long) currentStats.get(DEV_SYSUPTIME);
            Long lastChange = ((Number) currentStats.get(IFACE_LAST_CHANGE)).longValue();
            // Check for iface active in last poll
            Long prevLastChange = ((Number) previousStats.get(IFACE_LAST_CHANGE)).longValue();
            // An unchanged lastChange means the interface did not change state between polls: 5000
            // then 5000 gives 100, while 5000 then 7200 gives 0.
            int availability = (lastChange.equals(prevLastChange)) ? 100 : 0;
            persistIterfaceStats(iface.getDevice().getId(), time, iface.getId(), bwIn, bwOut, disIn, disOut, lastChange, deviSysupTime, availability);
        } catch (Exception e) {
            log.error("Error while saving Interface live stats", e);
        }
    }
    
    /**
     * Builds a single row keyed by ZzLiveStats column names and queues it. The insert happens
     * later on a pool thread, so this returns before the row exists, and database errors are not
     * seen by the caller.
     */
    public void persistIterfaceStats(long deviceId, long time, long iface, long bwIn, long bwOut, Double DisIn, Double DisOut, long lastChange, long devSysupTime, int availability) {
        Map<String, Object> map = new HashMap<String, Object>(5);
        map.put(ZzLiveStats.Columns.deviceId.getColumnName(), deviceId);
        map.put(ZzLiveStats.Columns.time.getColumnName(), new Date(time));
        map.put(ZzLiveStats.Columns.interfaceId.getColumnName(), iface);
        map.put(ZzLiveStats.Columns.inBandwidth.getColumnName(), bwIn);
        map.put(ZzLiveStats.Columns.outBandwith.getColumnName(), bwOut);
        map.put(ZzLiveStats.Columns.inDiscards.getColumnName(), DisIn);
        map.put(ZzLiveStats.Columns.outDiscards.getColumnName(), DisOut);
        map.put(ZzLiveStats.Columns.ifaceLastChange.getColumnName(), lastChange);
        map.put(ZzLiveStats.Columns.deviceSysupTime.getColumnName(), devSysupTime);
        map.put(ZzLiveStats.Columns.availability.getColumnName(), availability);
        persistLiveStats(Arrays.asList(new SqlInsertableRowDescriptor(TABLE_NAME, map)));
    }
    
    public void persistLiveStats(List<SqlInsertableRowDescriptor> stats) {
        theradPool.execute(new PersisterActivity(stats));
    }

    /**
     * Inbound, outbound and dropped octet deltas are all scaled by 8 into bits. The dropped value
     * ends up in the inDiscards column through persistQoSStats.
     */
    public void persistQosLiveStats(long time, QosClass qos, Map<String, Object> previousStats, Map<String, Object> currentStats) {
        try {
            if (!isProjectActivated(qos.getIface().getDevice().getProjectId())) {
                return; // Check for disabled liveStats
            }

            long bwIn = 8L * getDiffLiveStats(previousStats, currentStats, QOS_BWIN);
            long bwOut = 8L * getDiffLiveStats(previousStats, currentStats, QOS_BWOUT);
            long discards = 8L * getDiffLiveStats(previousStats, currentStats, QOS_DISCARDS);

            persistQoSStats(qos.getIface().getDevice().getId(), time, qos.getId(), qos.getIface().getId(), bwIn, bwOut, discards);
        } catch (Exception e) {
            log.error("Error while saving Qos live stats", e);
        }
    }

    /**
     * The QoS row carries both the class id and its interface id. The outDiscards, availability
     * and SLA columns are not put in the map.
     */
    public void persistQoSStats(long deviceId, long time, long qos, long iface, long bwIn, long bwOut, long DisIn) {
        Map<String, Object> map = new HashMap<String, Object>(5);
        map.put(ZzLiveStats.Columns.deviceId.getColumnName(), deviceId);
        map.put(ZzLiveStats.Columns.time.getColumnName(), new Date(time));
        map.put(ZzLiveStats.Columns.qosId.getColumnName(), qos);
        map.put(ZzLiveStats.Columns.interfaceId.getColumnName(), iface);
        map.put(ZzLiveStats.Columns.inBandwidth.getColumnName(), bwIn);
        map.put(ZzLiveStats.Columns.outBandwith.getColumnName(), bwOut);
        map.put(ZzLiveStats.Columns.inDiscards.getColumnName(), DisIn);
        persistLiveStats(Arrays.asList(new SqlInsertableRowDescriptor(TABLE_NAME, map)));
    }

    /**
     * Takes the current latency as-is with no delta, so no previous sample is needed. A missing
     * latency key throws and is logged.
     */
    public void persistSlaLiveStats(long time, IpSla sla, Map<String, Object> currentStats) {
        try {
            if (!isProjectActivated(sla.getDevice().getProjectId())) { return; }// Check for disabled liveStats
            long latency = ((Number) currentStats.get(SLA_LATENCY)).longValue();
            persistSlaStats(sla.getDevice().getId(), time, sla.getId(), latency);
        } catch (Exception e) {
            log.error("Error while saving Sla live stats", e);
        }
    }

    public void persistSlaStats(long deviceId, long time, long sla, long latency) {
        Map<String, Object> map = new HashMap<String, Object>(5);
        map.put(ZzLiveStats.Columns.deviceId.getColumnName(), deviceId);
        map.put(ZzLiveStats.Columns.time.getColumnName(), new Date(time));
        map.put(ZzLiveStats.Columns.slaId.getColumnName(), sla);
        map.put(ZzLiveStats.Columns.slaLantency.getColumnName(), latency);
        persistLiveStats(Arrays.asList(new SqlInsertableRowDescriptor(TABLE_NAME, map)));
    }

    /**
     * Reloads every project and keeps the ids whose liveStats property is present and equals true,
     * ignoring case. So "TRUE" enables a project, while "yes" or a missing property does not. The
     * new set is built separately and swapped in with one assignment instead of editing the set
     * that readers use.
     */
    public void refresh() {
        List<Project> projects = ServerManager.getInstance().getEntityService().getEntities("Project.findAll", null, true, true);
        Set<Long> newliveStatsProjects = new HashSet<Long>();
        for (Iterator<Project> it = projects.iterator(); it.hasNext();) {
            Project project = it.next();
            Property property = project.getProperty(LiveStatsPersister.LIVE_STAT_PROJECT_PROPERTY);
            if (property != null && property.getValue().equalsIgnoreCase("true")) {
                newliveStatsProjects.add(project.getId());
            }
        }
        this.liveStatsProjects = newliveStatsProjects;
    }

    public static final String TABLE_NAME = "ZZLIVESTATS";
}
