/*
 * Sends open, close and restart commands to telecontroller ports and records each one as a syslog
 * entry. sendPortsCommand loads the user and device through entityService and then picks a path by
 * device type. T1-600 and T1-100 units get a five-character port string through the
 * TelecontrollerAgent. T-LAN units get SNMP sets on one column of the contacts table. Both paths
 * write the resulting port states back to the device's resources as allocationUnits. Afterwards
 * generateSyslog stores a message row in the device's own syslog table and may forward it to the
 * syslog agent.
 */
package com.melraro.nms.server.telecontroller;

import com.melraro.nms.common.DeviceUtil;
import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.QueryExecutor;
import com.melraro.nms.common.StringUtil;
import com.melraro.nms.common.TransientConnectionProvider;
import com.melraro.nms.common.telecontroller.TelecontrollerException;
import com.melraro.nms.common.telecontroller.Telecontrollers;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.UserProfile;
import com.melraro.nms.model.ZzSyslog;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.StatsServiceLocal;
import com.melraro.nms.server.agent.SyslogAgent;
import com.melraro.nms.server.drivers.snmp.Driver;
import com.melraro.nms.server.drivers.snmp.DriverManager;
import com.melraro.nms.server.drivers.snmp.SnmpConnector;
import com.melraro.nms.server.drivers.snmp.SnmpConnectorException;
import com.melraro.nms.server.drivers.snmp.TelecontrollerSnmpDriver;
import com.melraro.nms.server.eclipselink.Persister;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;
import com.melraro.nms.server.telecontroller.agent.TelecontrollerAgent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * Stateless bean whose methods run with no container transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class TelecontrollerServiceBean implements TelecontrollerServiceRemote {

    private static final Logger log = LoggerFactory.getLogger(TelecontrollerServiceBean.class);

    @Resource(name = "jdbc/NmsDatabasePool")
    private DataSource nmsDatabasePool;

    @EJB(beanInterface = EntityServiceLocal.class)
    private EntityServiceLocal entityService;

    /**
     * Maps each of the three telecontroller types to its model label; any other type gets null.
     */
    @Override
    public String getModel(Device.Type type) {
        switch (type) {
            case TELECONTROLLER:
                return "T1-600";
            case TELECONTROLLER_T1_100:
                return "T1-100";
            case TELECONTROLLER_LAN:
                return "T-LAN";
            default:
                return null;
        }
    }

    @Override
    public String getLocation(long deviceId) {
        Device device = entityService.getEntity(Device.class, deviceId, true);
        return TelecontrollerAgent.getInstance().getLocation(device.getIp());
    }

    @Override
    public String sendPortsCommand(long userId, long deviceId, int command, List<String> subIndexes) {
        String model = "";
        UserProfile user = entityService.getEntity(UserProfile.class, userId, true);
        Device device = entityService.getEntity(Device.class, deviceId, true);

        // Device types with no case here send no command, but still reach generateSyslog below.
        switch (device.getType()) {
            case TELECONTROLLER:
            case TELECONTROLLER_T1_100:
                commandOnImeiTc(user, device, command, subIndexes);
            break;
            case TELECONTROLLER_LAN:
                log.info("Port commmand on Telecontroller LAN");
                // SNMP failures on the LAN path are logged and swallowed, so the syslog entry is
                // still written; an exception from the IMEI path propagates and skips it.
                try {
                    commandOnLanTc(user, device, command, subIndexes);
                } catch (Exception e) {
                    log.warn("Cant send snmp command to " + device.getIp(), e);
                }
            break;
        }

        generateSyslog(user, device, command, subIndexes);

        log.info("telecontroller command sent: telecontroller =  '{}', command = '{}', ports = '{}'", new Object[]{
            device.getIp(), command, subIndexes
        });

        return model;
    }

    /**
     * Indexes only TELECONTROLLER_PORT resources by subindex; if two share a subindex, the later
     * one in iteration order wins.
     */
    private Map<String, DeviceResource> mapPorts(Device device) {
        Map<String, DeviceResource> map = new HashMap<String, DeviceResource>();
        for (Iterator<DeviceResource> it = device.getDeviceResources().iterator(); it.hasNext();) {
            DeviceResource resource = it.next();
            if (resource.getResourceType() == DeviceResource.Type.TELECONTROLLER_PORT) {
                map.put(resource.getSubIndex(), resource);
            }
        }
        return map;
    }

    private void commandOnLanTc(UserProfile user, Device device, int command, List<String> subIndexes) throws SnmpConnectorException,
            InterruptedException {
        log.info("telecontroller LAN command: telecontrollerId = '{}', command = '{}', ports = '{}'", new Object[]{
            device.getIp(), command, subIndexes
        });

        Variable set;
        Driver driver = DriverManager.getInstance().getDriver(device);
        SnmpConnector conn = driver.getSnmpConnector();
        // Column 2 of entry 1 in the contacts table; each port's subindex is appended to address
        // its row.
        OID portStatusCol = new OID(TelecontrollerSnmpDriver.tlcContactsTable).append(1).append(2);
        Map<String, DeviceResource> portsMap = mapPorts(device);
        try {
            for (Iterator<String> it = subIndexes.iterator(); it.hasNext();) {
                String subindex = it.next();
                // Command 0 writes 1 and every other command writes 0, so restart (2) first
                // switches its ports off like command 1.
                int value = (command == 0 ? 1 : 0);
                set = conn.set(new OID(portStatusCol).append(subindex), new Integer32(value));
                DeviceResource resource = portsMap.get(subindex);
                // Stores the value carried in the set response, not the value that was requested,
                // as the port's allocationUnits.
                entityService.lupdate(null, resource, DeviceResource.Prop.allocationUnits, Integer.valueOf(set.toInt()));
            }
            // Waits one second after the first pass, and again after the restart pass, before
            // returning.
            Thread.sleep(1000L);

            // restart: ports switched off above are switched back on
            if (command == 2) {
                for (Iterator<String> it = subIndexes.iterator(); it.hasNext();) {
                    String subindex = it.next();
                    set = conn.set(new OID(portStatusCol).append(subindex), new Integer32(1));
                    DeviceResource resource = portsMap.get(subindex);
                    entityService.lupdate(null, resource, DeviceResource.Prop.allocationUnits,
                            Integer.valueOf(set.toInt()));
                }

                Thread.sleep(1000L);
            }
        } finally {
            // The driver is unbound even when a set or the sleep throws.
            driver.unbind();
        }
    }

    /**
     * Builds one five-character status string covering all ports and sends it in a single agent
     * call; port n maps to index n-1.
     */
    private void commandOnImeiTc(UserProfile user, Device device, int command, List<String> subIndexes) {
        String imei = device.getIp();
        TelecontrollerAgent agent = TelecontrollerAgent.getInstance();
        // Positions for ports not named in subIndexes keep this initial character.
        StringBuilder portsStatusBuilder = new StringBuilder("22222");

        log.info("sending telecontroller command: telecontrollerId = '{}', command = '{}', ports = '{}'", new Object[]{
            imei, command, subIndexes
        });

        for (Iterator<String> iterator = subIndexes.iterator(); iterator.hasNext();) {
            String subIndex = iterator.next();
            // Example: command 0 with subindexes that getPort maps to 1 and 3 gives "12122";
            // command 1 gives "02022".
            portsStatusBuilder.setCharAt(Telecontrollers.getPort(subIndex) - 1, 0 == command ? '1' : '0');
        }

        String portsStatus = portsStatusBuilder.toString();
        boolean confirmed = agent.setPortsStatus(imei, portsStatus);
        // Restart first sends the string with the chosen ports set to '0', then sends it again
        // with every '0' turned into '1', e.g. "02022" followed by "12122".
        if (command == 2) {
            portsStatus = portsStatus.replace('0', '1');
            confirmed = agent.setPortsStatus(imei, portsStatus.replace('0', '1'));
        }

        // A confirmed set trusts the string that was sent; otherwise the agent is asked for the
        // current state. Either string must have at least five characters or updatePortsStatus
        // throws.
        updatePortsStatus(device, confirmed ? portsStatus : agent.getPortsStatus(imei), entityService);
    }

    /**
     * Builds a localized message and inserts it as a ZzSyslog row into a per-device table,
     * creating that table on demand. Any failure is logged and not rethrown.
     */
    private void generateSyslog(UserProfile user, Device device, int command, List<String> subIndexes) {
        Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(10));
        // Example: name "op" with real name "Ann" gives "op(Ann)"; a blank real name gives just
        // "op".
        String userName = user.getName()
                + (StringUtil.isNotBlank(user.getRealName()) ? "(" + user.getRealName() + ")" : "");
        String message = "";
        String portsString = subIndexes.toString();
        // Strips the brackets from the list text, e.g. "[1, 3]" becomes "1, 3".
        portsString = portsString.substring(1, portsString.length() - 1);

        // A command other than 0, 1 or 2 leaves the message empty.
        switch (command) {
            case 0:
                message = ServerManager.RESOURCE.getString("TelecontrollerServiceBean.openPorts.log");
            break;
            case 1:
                message = ServerManager.RESOURCE.getString("TelecontrollerServiceBean.closePorts.log");
            break;
            case 2:
                message = ServerManager.RESOURCE.getString("TelecontrollerServiceBean.restartPorts.log");
            break;
        }
        long time = System.currentTimeMillis();
        // The resource text is a format string that receives the user name and then the port list.
        message = String.format(message, userName, portsString);

        properties.put(ZzSyslog.Prop.deviceId.getColumnName(), device.getId());
        properties.put(ZzSyslog.Prop.ip.getColumnName(), device.getIp());
        properties.put(ZzSyslog.Prop.time.getColumnName(), time);
        properties.put(ZzSyslog.Prop.severity.getColumnName(), -1);
        properties.put(ZzSyslog.Prop.facility.getColumnName(), -1);
        properties.put(ZzSyslog.Prop.syslog.getColumnName(), message);

        // Each call opens its own persister over the pool; it is disposed of in the finally block.
        Persister trapPersister = new Persister(new QueryExecutor(new TransientConnectionProvider(nmsDatabasePool)));
        try {
            String statsTableId = DeviceUtil.formatStatsTableId(device.getStatsTableId());
            String tableName = ZzSyslog.class.getSimpleName().toUpperCase() + statsTableId;
            // A non-null result means the rows were not inserted. The table is then created and
            // customized for this device's statsTableId, and the same rows are persisted once
            // more.
            List<SqlInsertableRowDescriptor> missedDescriptors = trapPersister.persist(Collections
                    .singletonList(new SqlInsertableRowDescriptor(tableName, properties)));
            if (missedDescriptors != null) {
                StatsServiceLocal statsService = ServerManager.getInstance().getStatsService();
                statsService.createTables(Collections.singletonMap(ZzSyslog.class, tableName));
                statsService.customizeTables(Collections.singleton(ZzSyslog.class), device.getStatsTableId());
                trapPersister.persist(missedDescriptors);
            }

            // The forwarded copy uses severity 0, while the stored row uses -1.
            if (device.isSyslog0Enabled()) {
                SyslogAgent.getInstance().sendSyslog(
                        new ZzSyslog(device.getId(), device.getIp(), time, 0, -1, message));
            }
        } catch (Exception e) {
            log.error("error while saving telecontroller syslog: telecontrollerId = '" + device.getIp() + "', syslog = '"
                    + message + "'", e);
            return;
        } finally {
            trapPersister.dispose();
        }
    }

    /**
     * Update ports status.
     *
     * @param device The device which will be updated.
     * @param portsStatus The device ports status.
     * @param entityService A local service to manage de ports information.
     */
    public static void updatePortsStatus(Device device, String portsStatus, EntityServiceLocal entityService) {
        // Rejects short status strings, passing the string as the exception message.
        if (portsStatus.length() < 5) {
            throw new TelecontrollerException(portsStatus);
        }

        for (DeviceResource deviceResource : device.getDeviceResources()) {
            if (deviceResource.getType() == 0) {
                int status = Telecontrollers.getPortStatus(deviceResource.getSubIndex(), portsStatus);
                // Skips ports that getPortStatus reports as -1 and writes only values that differ
                // from the stored allocationUnits.
                if ((status != -1) && (deviceResource.getAllocationUnits() != status)) {
                    entityService.lupdate(TelecontrollerServiceBean.class.getName(), deviceResource,
                            DeviceResource.Prop.allocationUnits, Integer.valueOf(status));
                }
            }
        }
    }

    /**
     * Returns the name of the remote interface.
     */
    public String getName() {
        return "TelecontrollerServiceRemote";
    }
}
