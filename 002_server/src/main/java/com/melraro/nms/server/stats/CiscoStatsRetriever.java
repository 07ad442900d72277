package com.melraro.nms.server.stats;

import com.melraro.nms.common.Array;
import com.melraro.nms.common.CollectionUtil;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.stats.ZzQosClassStatsEntry;
import com.melraro.nms.model.util.QosClasses;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles retrieval of statistics for Cisco devices.
 *
 */
public class CiscoStatsRetriever extends GenericStatsRetriever {
    private static final Logger log = LoggerFactory.getLogger(CiscoStatsRetriever.class);
    // QoS class changes by class id, persisted on dispose
    Map<Long, Map<NmsProperty, Object>> qosChanges = new HashMap<Long, Map<NmsProperty, Object>>(5);

    /**
     * Retrieves QoS class statistics.
     * When the device reports no stats for a QoS class, the QoS classes of its interface are rediscovered;
     * the changed indexes, or a warning flag if the class is no longer reported, are kept to be persisted on dispose.
     *
     * @return map of stats by QoS class for the current device.
     */
    @Override
    protected Map<QosClass, SqlInsertableRowDescriptor> getQosClassesStats() {
        Map<QosClass, SqlInsertableRowDescriptor> statsMap = new HashMap<QosClass, SqlInsertableRowDescriptor>();
        // The suffix ties the table to this run's statsTableId, so it must already be set by the
        // caller before this method runs.
        String tableName = ZzQosClassStatsEntry.class.getSimpleName().toUpperCase() + statsTableId;
        for(Interface iface : device.getInterfaces()) {
            if (iface.isManaged() && iface.isTrackingStats()) {
                List<QosClass> discoveredQosClasses = null;
                for(QosClass qosClass : iface.getQosClasses()) {
                    // Classes already flagged as warning are skipped, so a class that vanished
                    // once is not queried or rediscovered again until the flag is cleared
                    // elsewhere.
                    if (qosClass.isWarning())
                        continue;
                    Map<NmsProperty, Object> changesMap = null; // qosClass changes

                    try {
                        SqlInsertableRowDescriptor descriptor = driver.getStats(qosClass, time, tableName);
                        if (descriptor == null) {
                            // Rediscovery is keyed only on the first failing class's ifIndex; the
                            // list is then reused for every other failing class of the same
                            // interface.
                            if (discoveredQosClasses == null) {
                                // rediscover the interface's QoS classes only once
                                discoveredQosClasses = driver.getQosClasses(Arrays.asList(new Integer[]{qosClass.getIfIndex()}));
                            }
                            // A null result means the device no longer reports this class, which
                            // sets the warning flag instead of new indexes.
                            QosClass discoveredQosClass = QosClasses.search(qosClass, discoveredQosClasses);
                            if (discoveredQosClass != null) {
                                changesMap = new HashMap<NmsProperty, Object>(8);
                                // qos class has changed (reindexed) or policy has changed
                                changesMap.put(QosClass.Prop.primaryIndex, discoveredQosClass.getPrimaryIndex());
                                changesMap.put(QosClass.Prop.secondaryIndex, discoveredQosClass.getSecondaryIndex());
                                changesMap.put(QosClass.Prop.tertiaryIndex, discoveredQosClass.getTertiaryIndex());
                                changesMap.put(QosClass.Prop.policyIndex, discoveredQosClass.getPolicyIndex());
                                // The retry queries with the stored class moved to the new indexes.
                                qosClass.setPrimaryIndex(discoveredQosClass.getPrimaryIndex());
                                qosClass.setSecondaryIndex(discoveredQosClass.getSecondaryIndex());
                                qosClass.setTertiaryIndex(discoveredQosClass.getTertiaryIndex());
                                qosClass.setPolicyIndex(discoveredQosClass.getPolicyIndex());
                                descriptor = driver.getStats(qosClass, time, tableName);
                            } else {
                                changesMap = new HashMap<NmsProperty, Object>(3);
                                // device no longer reports this qos class id
                                changesMap.put(QosClass.Prop.warning, true);
                            }
                            // A later failure for the same class id in this run overwrites the
                            // earlier change set, so only the last one is persisted.
                            qosChanges.put(qosClass.getId(), changesMap);
                        }
                        if (descriptor != null) {
                            statsMap.put(qosClass, descriptor);
                        }
                    } catch(Exception e) {
                        // Any failure only skips this class; the remaining classes and interfaces
                        // are still collected.
                        log.warn("error while getting device {} QoS class {} stats {}", Array.of(new Object[]{driver.getDevice().getIp(), qosClass.getName(), e}));
                    }
                }
            }
        }

        return statsMap;
    }

    /**
     * Same recovery flow as getQosClassesStats, but over a given list, appending descriptors
     * instead of keying them by class. Rediscovery uses the ifIndex of the first failing class for
     * the whole list, so the list should belong to one interface.
     */
    protected void collectQosClassStats(List<SqlInsertableRowDescriptor> descriptors, List<QosClass> qosClasses, long time, String tableName) {
        List<QosClass> discoveredQosClasses = null;
        for(QosClass qosClass : qosClasses) {
            if (qosClass.isWarning()) {
                continue;
            }
            Map<NmsProperty, Object> changesMap = null; // qosClass changes

            try {
                SqlInsertableRowDescriptor descriptor = driver.getStats(qosClass, time, tableName);
                if (descriptor == null) {
                    if (discoveredQosClasses == null) {
                        // rediscover the QoS classes only once
                        discoveredQosClasses = driver.getQosClasses(Arrays.asList(new Integer[]{qosClass.getIfIndex()}));
                    }
                    QosClass discoveredQosClass = QosClasses.search(qosClass, discoveredQosClasses);
                    if (discoveredQosClass != null) {
                        changesMap = new HashMap<NmsProperty, Object>(8);
                        // qos class has changed (reindexed) or policy has changed
                        changesMap.put(QosClass.Prop.primaryIndex, discoveredQosClass.getPrimaryIndex());
                        changesMap.put(QosClass.Prop.secondaryIndex, discoveredQosClass.getSecondaryIndex());
                        changesMap.put(QosClass.Prop.tertiaryIndex, discoveredQosClass.getTertiaryIndex());
                        changesMap.put(QosClass.Prop.policyIndex, discoveredQosClass.getPolicyIndex());
                        // The retry queries with the stored class moved to the new indexes. A retry
                        // that still returns null adds nothing, though the index changes are still
                        // recorded.
                        qosClass.setPrimaryIndex(discoveredQosClass.getPrimaryIndex());
                        qosClass.setSecondaryIndex(discoveredQosClass.getSecondaryIndex());
                        qosClass.setTertiaryIndex(discoveredQosClass.getTertiaryIndex());
                        qosClass.setPolicyIndex(discoveredQosClass.getPolicyIndex());
                        CollectionUtil.notNullAdd(descriptors, driver.getStats(qosClass, time, tableName));
                    } else {
                        changesMap = new HashMap<NmsProperty, Object>(3);
                        // device no longer reports this qos class id
                        changesMap.put(QosClass.Prop.warning, true);
                    }
                    qosChanges.put(qosClass.getId(), changesMap);
                } else {
                    CollectionUtil.notNullAdd(descriptors, descriptor);
                }
            } catch(Exception e) {
                log.warn("error while getting device {} QoS class {} stats {}", Array.of(new Object[]{driver.getDevice().getIp(), qosClass.getName(), e}));
            }
        }
    }

    @Override
    public void dispose() {
        // Changes are written only after the parent has disposed, and only once per retriever,
        // since qosChanges is never cleared here.
        super.dispose();
        for(Map.Entry<Long, Map<NmsProperty, Object>> entry : qosChanges.entrySet()) {
            // Each entry updates one QosClass row by its id with the changed properties.
            ServerManager.getInstance().getEntityService().update(getClass().getName(), QosClass.class, entry.getKey().longValue(), entry.getValue());
        }
    }
}
