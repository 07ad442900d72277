package com.melraro.nms.server;

import com.melraro.nms.common.CollectionUtil;
import com.melraro.nms.common.MapUtil;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceGroup;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.PerformanceAlert;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.UserProfile;
import com.melraro.nms.model.ZzSyslog;
import com.melraro.nms.model.ZzTrap;
import com.melraro.nms.model.listener.EntityListenerAdapter;
import com.melraro.nms.server.agent.SnmpAgent;
import com.melraro.nms.server.agent.connection.TicketCommitter;
import com.melraro.nms.server.agent.snmp.DeviceSnmpRetriever;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;

import org.eclipse.persistence.exceptions.DatabaseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entity listener, used to clean the database after some entities are removed.
 */

public class EntityCleaner extends EntityListenerAdapter {

    /**
     * Cleanup runs from preRemove, before the entity row is deleted, so dependent rows that
     * reference it are cleared first.
     */
    private static final Logger log = LoggerFactory.getLogger(EntityCleaner.class);

    private EntityServiceLocal entityService;

    private StatsServiceLocal statsService;

    /**
     * Ticket committer
     */
    private TicketCommitter ticketCommitter;

    /**
     * Public constructor of the listener.
     * 
     * @param entityService The entity service, used to remove some entities
     * @param statsService The stats service, used to remove some statistics
     */
    public EntityCleaner(EntityServiceLocal entityService, StatsServiceLocal statsService) {

        this.entityService = entityService;
        this.statsService = statsService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preRemove(Object entity) {

        // Entity types not listed here need no cleanup and are ignored.
        if (entity instanceof Device) {
            clean((Device) entity);
        } else if (entity instanceof Interface) {
            clean((Interface) entity);
        } else if (entity instanceof QosClass) {
            clean((QosClass) entity);
        } else if (entity instanceof DeviceResource) {
            clean((DeviceResource) entity);
        } else if (entity instanceof IpSla) {
            clean((IpSla) entity);
        } else if (entity instanceof DeviceGroup) {
            clean((DeviceGroup) entity);
        }
    }

    /**
     * Cleans up all data related to the specified {@link Device}.
     * <p/>
     * This method removes the device's statistics, device information, alerts, device associations, syslogs and traps,
     * and removes the device from the groups containing it.
     * 
     * @param device The device to clean
     */
    private void clean(Device device) {

        // Stats go first, then group membership, device information, alerts, associations and
        // finally the per-device syslog and trap tables.
        statsService.removeStats(device);

        List<DeviceGroup> groups = entityService.getEntities("DeviceGroup.findByDevice",
                Collections.singletonMap("device", (Object) device), true, true);

        // Groups are updated by id in one call that removes this device from each of them; the
        // call is skipped when the device belongs to no group.
        if (!groups.isEmpty()) {

            Set<Long> groupIds = new HashSet<Long>(MapUtil.getSize(groups.size()));

            for (DeviceGroup deviceGroup : groups) {
                groupIds.add(deviceGroup.getId());
            }

            entityService.update(getClass().getName(), DeviceGroup.class, groupIds, DeviceGroup.Prop.removeDevices,
                    CollectionUtil.unique(device));
        }

        // The same single-entry parameter map is shared by the three device-id queries below.
        Map<?, ?> parameters = Collections.singletonMap("deviceId", (Object) device.getId());
        entityService.executeNamedUpdate("DeviceInformation.removeByDevice", parameters);

        List<Alert> alerts = entityService.getEntities("Alert.findByDevice", parameters, true, true);
        // Alerts are removed as entities rather than by a bulk delete, so their own remove
        // listeners still run.
        entityService.remove(getClass().getName(), alerts);

        entityService.executeNamedUpdate("DeviceAssociation.removeByDevice", parameters);

        // Remove ZzSyslog and ZzTrap rows with native deletes
        cleanSyslogsTraps(device, ZzSyslog.class, ZzSyslog.Prop.deviceId.getColumnName());
        cleanSyslogsTraps(device, ZzTrap.class, ZzTrap.Prop.deviceId.getColumnName());
    }

    /**
     * Cleans up all data related to the specified {@link Interface}.
     * <p/>
     * This method removes dependent performance alerts
     * <p/>
     * Dependent entities removed: PerformanceAlerts
     * 
     * @param iface The interface to clean
     */
    private void clean(Interface iface) {

        // Without an owning device there is nothing to clean; stats and performance alerts are
        // keyed by device.
        if (iface.getDevice() != null) {

            statsService.removeStats(iface);
            cleanPerformanceAlerts(iface.getDevice().getId(), iface.getId(), Interface.class);
        }
    }

    /**
     * Cleans up all data related to the specified {@link QosClass}.
     * <p/>
     * This method removes references of the specified quality of service class from the device's IP SLAs.
     * <p/>
     * Values set to null: IpSla(qosClass)
     * 
     * @param qosClass The QoS class to clean
     */
    private void clean(QosClass qosClass) {

        // Stats are removed only when the class is attached to an interface with a device, but IP
        // SLA references are cleared in every case.
        if (qosClass.getIface() != null && qosClass.getIface().getDevice() != null) {
            statsService.removeStats(qosClass);
        }

        List<IpSla> ipSlas = entityService.getEntities("IpSla.findByQosClass",
                Collections.singletonMap("qosClass", (Object) qosClass), true, true);

        if (!ipSlas.isEmpty()) {

            Set<Long> ipSlaIds = new HashSet<Long>(MapUtil.getSize(ipSlas.size()));

            for (IpSla ipSla : ipSlas) {
                ipSlaIds.add(ipSla.getId());
            }

            // IP SLAs keep existing; only their reference to this QoS class is set to null.
            entityService.update(getClass().getName(), IpSla.class, ipSlaIds, IpSla.Prop.qosClass, null);
        }
    }

    /**
     * Cleans up all data related to the specified {@link DeviceResource}.
     * <p/>
     * This method removes dependent performance alerts
     * <p/>
     * Dependent entities removed: PerformanceAlerts
     * 
     * @param deviceResource The device resource to clean
     */
    private void clean(DeviceResource deviceResource) {

        if (deviceResource.getDevice() != null) {

            statsService.removeStats(deviceResource);
            cleanPerformanceAlerts(deviceResource.getDevice().getId(), deviceResource.getId(), DeviceResource.class);
        }
    }

    /**
     * Cleans up all data related to the specified {@link IpSla}.
     * <p/>
     * This method removes dependent performance alerts
     * <p/>
     * Dependent entities removed: PerformanceAlerts
     * 
     * @param ipSla The IP SLA to clean
     */
    private void clean(IpSla ipSla) {

        if (ipSla.getDevice() != null) {

            statsService.removeStats(ipSla);
            cleanPerformanceAlerts(ipSla.getDevice().getId(), ipSla.getId(), IpSla.class);
        }
    }

    /**
     * Cleans up all data related to the specified {@link DeviceGroup}.
     * <p/>
     * This method removes the group from its parent groups and from the user profiles referencing it.
     * <p/>
     * Dependent association tables removed: SubgroupAssociation
     * 
     * @param deviceGroup The device group to clean
     */
    private void clean(DeviceGroup deviceGroup) {

        // The group is detached from every parent group and user profile before the association
        // rows naming it as a subgroup are deleted.
        List<DeviceGroup> groups = entityService.getEntities("DeviceGroup.findParents",
                Collections.singletonMap("subgroup", (Object) deviceGroup), true, true);

        if (!groups.isEmpty()) {

            Set<Long> groupIds = new HashSet<Long>(MapUtil.getSize(groups.size()));

            for (DeviceGroup _deviceGroup : groups) {
                groupIds.add(_deviceGroup.getId());
            }

            entityService.update(getClass().getName(), DeviceGroup.class, groupIds, DeviceGroup.Prop.removeSubgroups,
                    CollectionUtil.unique(deviceGroup));
        }

        List<UserProfile> users = entityService.getEntities("UserProfile.findByGroup",
                Collections.singletonMap("group", (Object) deviceGroup), true, true);

        if (!users.isEmpty()) {

            Set<Long> userIds = new HashSet<Long>(MapUtil.getSize(users.size()));

            for (UserProfile user : users) {
                userIds.add(user.getId());
            }

            entityService.update(getClass().getName(), UserProfile.class, userIds, UserProfile.Prop.removeGroups,
                    CollectionUtil.unique(deviceGroup));
        }

        Map<?, ?> parameters = Collections.singletonMap("subgroupId", (Object) deviceGroup.getId());
        entityService.executeNamedUpdate("SubgroupAssociation.removeBySubgroup", parameters);
    }

    /**
     * Removes the syslogs or traps of the specified {@link Device}
     * 
     * @param device The device to remove syslogs or traps of
     * @param type The type of syslog or trap
     * @param columnName The column name of the device id, depending on the type of syslog or trap
     */
    private void cleanSyslogsTraps(Device device, Class<?> type, String columnName) {

        // Table name is the upper-cased simple class name plus the device's stats table id, e.g.
        // ZzSyslog with table id 7 gives ZZSYSLOG_7.
        String tableName = type.getSimpleName().toUpperCase() + '_' + device.getStatsTableId();

        try {
            // The statement is built by string concatenation; only the numeric device id and the
            // derived table and column names go into it.
            int rowCount = entityService.executeNativeUpdate("delete from " + tableName + " where " + columnName
                    + " = " + device.getId(), null);

            log.info("deleted '{}' syslog/trap rows of device '{}' on table '{}'", rowCount, device.getIp(), tableName);
        } catch (EJBException e) {

            Exception cause = e.getCausedByException();

            // Database errors, such as a per-device table that does not exist, are ignored
            // silently; other failures are logged. Neither is rethrown, so device removal
            // continues.
            if (cause == null || !DatabaseException.class.isAssignableFrom(cause.getClass())) {

                log.error("error while removing device '" + device.getIp() + "' syslogs/traps on table '" + tableName
                        + "'", e);
            }
        }
    }

    /**
     * Cleans up performance alerts of the {@link Device} with the specified id and belonging to the entity with the specified id and type
     * 
     * @param deviceId The id of the device
     * @param ownerId the id of the entity owning the performance alerts
     * @param entityType the entity type
     */
    private void cleanPerformanceAlerts(long deviceId, long ownerId, Class<?> entityType) {

        // Open alerts are closed in the live retriever first, when one exists for the device, and
        // then the stored rows are deleted.
        DeviceSnmpRetriever deviceSnmpRetriever = SnmpAgent.getInstance().getDeviceSnmpRetriever(deviceId);

        if (deviceSnmpRetriever != null) {
            deviceSnmpRetriever.closePerformanceAlerts(ownerId, entityType);
        }

        Map<String, Object> parameters = new HashMap<String, Object>(MapUtil.getSize(3));
        parameters.put("deviceId", deviceId);
        parameters.put("ownerId", ownerId);
        // Only alert types whose profile targets this entity class are deleted, so an interface
        // and a resource with the same id do not remove each other's alerts.
        parameters.put("types", getPerformanceAlertTypes(entityType));

        entityService.executeNamedUpdate("PerformanceAlert.removeByDeviceAndOwnerAndType", parameters);
    }

    /**
     * Retrieves a list of {@link com.melraro.nms.model.PerformanceAlert.Type} applicable to an entity type
     * 
     * @param entityType the entity type to retrieve performance alert types on
     * @return see above
     */
    private List<PerformanceAlert.Type> getPerformanceAlertTypes(Class<?> entityType) {

        List<PerformanceAlert.Type> types = new ArrayList<PerformanceAlert.Type>();

        for (PerformanceAlert.Type type : PerformanceAlert.Type.values()) {

            // Classes are compared by identity, so a subclass of the profile's entity type does
            // not match.
            if (entityType == type.getProfileType().getEntityType()) {
                types.add(type);
            }
        }

        return types;
    }

    /**
     * Injects a new {@link TicketCommitter}
     * 
     * @param ticketCommitter The new ticket committer
     */
    public void setTicketCommiter(TicketCommitter ticketCommitter) {

        this.ticketCommitter = ticketCommitter;
    }
}
