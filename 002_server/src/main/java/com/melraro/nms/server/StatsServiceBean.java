/*
 * Creates per-group statistics tables in the NMS database and reads, validates and deletes the
 * rows stored in them. Devices share table groups identified by a numeric stats table id of at
 * least five digits. getStatsTableId picks or allocates a group. getStatsTablesToCreate,
 * createTables and customizeTables then ensure that each stats type in the device's ".stats.types"
 * property has a table named after the type, plus "_", plus that id. Reads go through
 * EntityService with SQL built from the table id, and the rows are grouped per owning entity,
 * sometimes passed through Serializer. Methods doing direct JDBC work open a pool connection per
 * call and close it in a finally block.
 */
package com.melraro.nms.server;

import com.melraro.nms.common.Array;
import com.melraro.nms.common.DeviceUtil;
import com.melraro.nms.common.JdbcUtil;
import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.Pair;
import com.melraro.nms.common.QueryExecutor;
import com.melraro.nms.common.Serializer;
import com.melraro.nms.common.StringUtil;
import com.melraro.nms.common.TransientConnectionProvider;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.Project;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.config.ServerConfig;
import com.melraro.nms.model.stats.StatsEntry;
import com.melraro.nms.model.stats.ZzDeviceResourceStatsEntry;
import com.melraro.nms.model.stats.ZzDeviceStatsEntry;
import com.melraro.nms.model.stats.ZzInterfaceStatsEntry;
import com.melraro.nms.model.stats.ZzIpSlaStatsEntry;
import com.melraro.nms.model.stats.ZzMobileInterfaceStatsEntry;
import com.melraro.nms.model.stats.ZzQosClassStatsEntry;
import com.melraro.nms.model.stats.ZzUpsStatsEntry;
import com.melraro.nms.model.stats.netflow.ZzNetFlow;
import com.melraro.nms.server.eclipselink.JdbcConnnectionConnector;
import com.melraro.nms.server.eclipselink.Persister;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;
import com.melraro.nms.server.eclipselink.TableCreator;
import com.melraro.nms.server.stats.DrChungaAutomaticSuperStatsFiller;
import com.melraro.nms.server.stats.StatsFillerValidator;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.sql.DataSource;

import org.eclipse.persistence.internal.helper.JPAConversionManager;
import org.eclipse.persistence.internal.sessions.DatabaseSessionImpl;
import org.eclipse.persistence.platform.database.MySQLPlatform;
import org.eclipse.persistence.sessions.DatabaseLogin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless session bean marked SUPPORTS: its methods join a caller's container transaction when
 * one exists and otherwise run without one.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class StatsServiceBean implements
        StatsServiceRemote,
        StatsServiceLocal
{
    private static final Logger log = LoggerFactory.getLogger(StatsServiceBean.class);

    /**
     * Passed as statsTableId to mean every group: in DatabaseMetaData.getTables
     * "ZZDEVICESTATSENTRY_%" matches the device table of every group, and validateStats then picks
     * the FIND_BY_TIME_ORDER_BY_OWNER_AND_TIME query instead of the per-device one.
     */
    private static final String ALL_WILDCARD = "%";

    /**
     * Formats numeric ids into their stored text form with no grouping separators and at least
     * five digits, so 7 becomes "00007" and 123456 stays "123456"; the static block configures it
     * before first use.
     */
    private static final NumberFormat STATS_TABLE_ID_FORMAT = NumberFormat.getIntegerInstance();

    /**
     * Error codes that executeUpdate leaves unlogged; any other SQLException raised there is
     * logged together with its statement.
     */
    private static final List<Integer> SQL_MISSING_TABLE_CODES = Arrays.asList(1146, 1051);

    static {
        STATS_TABLE_ID_FORMAT.setGroupingUsed(false);
        STATS_TABLE_ID_FORMAT.setMinimumIntegerDigits(5);
    }

    /**
     * Runs the named queries and the native SQL reads, mapping rows to entity classes.
     */
    @EJB(beanInterface = EntityServiceLocal.class)
    private EntityServiceLocal entityService;

    @Resource(name = "jdbc/NmsDatabasePool")
    private DataSource nmsDatabasePool;

    /**
     * Builds a throwaway EclipseLink session over the caller's connection, with the MySQL platform
     * and the JPA conversion manager, so that TableCreator can create the given entity classes'
     * tables under the names held as map values. The connection is not closed here; the caller
     * owns it.
     */
    private void createTables(Map<Class<?>, String> tables, Connection connection) {
        DatabaseLogin databaseLogin = new DatabaseLogin(new MySQLPlatform());
        databaseLogin.setConnector(new JdbcConnnectionConnector(connection));

        DatabaseSessionImpl databaseSession = new DatabaseSessionImpl(databaseLogin);
        databaseSession.getPlatform().setConversionManager(new JPAConversionManager());
        databaseSession.login();

        TableCreator tableCreator = new TableCreator(databaseSession);
        tableCreator.createTables(tables, false);
    }

    @Override
    public void createTables(Map<Class<?>, String> tables) {
        // Any exception, including failing to obtain a connection, is only logged, so callers get
        // no signal that the tables were not created.
        try {
            Connection connection = null;
            try {
                connection = this.nmsDatabasePool.getConnection();
                this.createTables(tables, connection);
            } finally {
                JdbcUtil.close(connection);
            }
        } catch (Exception ex) {
            log.error("error while creating tables: "+tables, ex);
        }
    }

    /**
     * Returns the group id for a new device. That is the first five-character group with fewer
     * devices than "entitiesPerStatsTable", or the next number after the last group read when
     * every group is full. With limit 3, rows (3,"00001"),(2,"00002") stop at "00002". Rows
     * (3,"00001"),(3,"00002") leave count 3, so "00002" is incremented to "00003". With no rows
     * the count stays 0 and "00000" is returned. When checkStatsTables is set, missing tables are
     * created on the same connection. On an exception, the id computed so far is returned after
     * logging.
     */
    @Override
    public String getStatsTableId(String sysOid, boolean checkStatsTables) {
        Connection connection = null;
        ResultSet tablesResultSet = null;
        String statsTableId = "00000";

        try {
            connection = this.nmsDatabasePool.getConnection();
            DatabaseMetaData metaData = connection.getMetaData();
            ServerConfig serverConfig = ServerManager.getInstance().getServerConfig();
            // 3 is passed as the fallback for the property.
            int entitiesPerStatsTable = Property.toInt(serverConfig.getProperties().get("entitiesPerStatsTable"), 3);
            QueryExecutor queryExecutor = new QueryExecutor(new TransientConnectionProvider(connection));
            queryExecutor.connect();
            // Only ids exactly five characters long count as groups; COUNT(*) per id gives how
            // many devices already share it.
            String deviceCountQuery = "SELECT COUNT(*) CONTEO,STATSTABLEID FROM DEVICE WHERE LENGTH(STATSTABLEID) = 5 GROUP BY STATSTABLEID";
            List<Object[]> result = queryExecutor.executeQuery(deviceCountQuery, null, Arrays.asList(Integer.class, String.class));
            int entityCount = 0;
            for (Object[] row : result) {
                entityCount = (Integer) row[0];
                statsTableId = (String) row[1];
                if (entityCount < entitiesPerStatsTable) {
                    break;
                }
            }

            Map<Class<?>, String> tablesToCreate = new HashMap<Class<?>, String>();
            // Reached with a full group only when the loop never broke, so statsTableId holds the
            // last row's id; an unparsable id leaves tableId at 0 and gives "00001".
            if (entityCount >= entitiesPerStatsTable) {
                int tableId = 0;
                try {
                   tableId = Integer.parseInt(statsTableId);
                } catch(NumberFormatException ex) {
                }

                statsTableId = STATS_TABLE_ID_FORMAT.format(++tableId);
            }
            if (checkStatsTables) {
                tablesToCreate.putAll(this.getStatsTablesToCreate(sysOid, statsTableId, metaData));
            }
            // Customization is applied only to the types whose tables were just created, and only
            // after their creation.
            if (!tablesToCreate.isEmpty()) {
                log.debug("statsTableID {} tables to create {} ", statsTableId, tablesToCreate);
                this.createTables(tablesToCreate, connection);
                this.customizeTables(tablesToCreate.keySet(), statsTableId, connection);
            }
        } catch (Exception ex) {
            log.error("error calculating stats table id {}", ex);
        } finally {
            JdbcUtil.close(tablesResultSet, null, connection);
        }

        return statsTableId;
    }

    /**
     * Runs the same creation step as getStatsTableId for a caller that already knows the group id;
     * the id is checked first because it is formatted into SQL. Only SQLException is caught here,
     * so other exceptions reach the caller.
     */
    @Override
    public void checkStatsTables(String sysOid, String statsTableId) {
        if (!isStatsTableId(statsTableId)) {
            log.error("invalid stats table id '{}'", statsTableId);
            return;
        }
        Connection connection = null;
        try {
            connection = this.nmsDatabasePool.getConnection();
            Map<Class<?>, String> statsTablesToCreate = this.getStatsTablesToCreate(sysOid,
                    statsTableId, connection.getMetaData());
            if (!statsTablesToCreate.isEmpty()) {
                log.debug("statsTableID {} tables to create {} ", statsTableId, statsTablesToCreate);
                this.createTables(statsTablesToCreate, connection);
                this.customizeTables(statsTablesToCreate.keySet(), statsTableId, connection);
            }
        } catch (SQLException ex) {
            log.error("error while checking stats tables to create '{}, {}' {}", Array.of(sysOid, statsTableId, ex));
        } finally {
            JdbcUtil.close(connection);
        }
    }

    /**
     * Returns the stats types for sysOid whose table for this group is absent, keyed by class,
     * with the table name as value. For example, property
     * "a.b.ZzDeviceStatsEntry,a.b.ZzInterfaceStatsEntry" with id "00002" probes
     * "ZZDEVICESTATSENTRY_00002" and "ZZINTERFACESTATSENTRY_00002". A blank property yields an
     * immutable empty map. Names are not trimmed, so spaces after commas reach Class.forName.
     */
    private Map<Class<?>, String> getStatsTablesToCreate(String sysOid, String statsTableId,
            DatabaseMetaData metaData) throws SQLException
    {
        Map<Class<?>, String> tablesToCreate = null;
        String typesProperty = DeviceUtil.getProperty(sysOid, ".stats.types");
        if (StringUtil.isNotBlank(typesProperty)) {
            String[] typesNames = typesProperty.split(",");
            for (String typeName : typesNames) {
                String tableName = getTableName(typeName) + '_' + statsTableId;
                ResultSet tableResultSet = null;
                try {
                    // The name is used as a pattern; an empty result means no such table, and only
                    // then is the class loaded.
                    tableResultSet = metaData.getTables(null, null, tableName, null);
                    if (!tableResultSet.next()) {
                        tablesToCreate = tablesToCreate != null? tablesToCreate: new HashMap<Class<?>, String>();
                        tablesToCreate.put(Class.forName(typeName), tableName);
                    }
                } catch (ClassNotFoundException ex) {
                    // A type whose class cannot be loaded is logged and skipped, and the remaining
                    // types are still checked.
                    log.error("class '{}' not found while getting stats tables to create {}", typeName, ex);
                } finally {
                    JdbcUtil.close(tableResultSet);
                }
            }
        }

        return tablesToCreate != null ? tablesToCreate : Collections.<Class<?>,String>emptyMap();
    }

    /**
     * Public entry that opens and closes its own connection; any exception is logged and
     * swallowed.
     */
    @Override
    public void customizeTables(Collection<Class<?>> statsTypes, String statsTableId) {
        try {
            Connection connection = null;
            try {
                connection = this.nmsDatabasePool.getConnection();
                this.customizeTables(statsTypes, statsTableId, connection);
            } finally {
                JdbcUtil.close(connection);
            }
        } catch (Exception ex) {
            log.error("error while customizing stats tables", ex);
        }
    }

    /**
     * Runs each type's static TABLE_CUSTOMIZATION text. The text is read reflectively, its format
     * placeholders are filled with the table id, and it is split on ';' into statements run on one
     * shared Statement. A syntax error in one statement is logged and the next still runs. Any
     * other failure, such as a type without that field, abandons only the rest of that type.
     */
    private void customizeTables(Collection<Class<?>> statsTypes, String statsTableId, Connection connection) throws SQLException {
        // The id is formatted into raw SQL, so anything but digits is refused before any statement
        // is built.
        if (!isStatsTableId(statsTableId)) {
            log.error("invalid stats table id '{}'", statsTableId);
            return;
        }
        Statement statement = null;
        try {
            statement = connection.createStatement();
            for (Class<?> type : statsTypes) {
                try {
                    String tableCustomization = type.getField("TABLE_CUSTOMIZATION").get(null).toString();
                    tableCustomization = String.format(tableCustomization, statsTableId);
                    for (String query : tableCustomization.split(";")) {
                        try {
                            statement.execute(query);
                        } catch (SQLSyntaxErrorException ex) {
                            log.error("syntax error while trying customization {}:  {}", query, ex.getMessage());
                        }
                    }
                } catch (Exception ex) {
                    log.error("error while performing table customization for {}: {}", type, ex);
                }
            }
        } finally {
            JdbcUtil.close(statement);
        }
    }

    /**
     * Builds the upper-cased simple class name used as the table-name stem: "a.b.ZzUpsStatsEntry"
     * gives "ZZUPSSTATSENTRY"; a name without a dot has lastIndexOf -1, so the whole string is
     * used.
     */
    private static String getTableName(String className) {
        return className.substring(className.lastIndexOf('.') + 1).toUpperCase();
    }

    /**
     * True for a non-null string of one or more ASCII digits, such as "00003"; null, "" and the
     * "%" wildcard fail.
     */
    private static boolean isStatsTableId(String statsTableId) {
        return statsTableId != null && statsTableId.matches("[0-9]+");
    }

    /**
     * Looks the device up by IP, reuses the byte[] overload and deserializes its result; IO and
     * class-loading errors are printed and yield null.
     */
    @Override
    public Map<DeviceResource, List<ZzDeviceResourceStatsEntry>> getResourcesData(String deviceIP, long time1, long time2) {
        Map<DeviceResource, List<ZzDeviceResourceStatsEntry>> returnedMap = null;
        try {
            returnedMap = (Map<DeviceResource, List<ZzDeviceResourceStatsEntry>>)Serializer.deserialize(getResourcesData(getDeviceByIP(deviceIP),time1,time2));
        } catch (IOException ex) {
             ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
             ex.printStackTrace();
        }
        return returnedMap;
    }



    /**
     * Fetches the device matching the ip parameter through the named query Device.findByIP.
     */
    private Device getDeviceByIP(String ip)
    {
        Map<String, String> params = Collections.singletonMap("ip", ip);
        return (Device) entityService.getEntity("Device.findByIP", params, true, true);
    }

    /**
     * Groups the device's resource stats rows between time1 and time2 by DeviceResource and
     * returns the map serialized. Every resource of the device is a key, and one without rows
     * keeps a null value rather than an empty list. Each list keeps the query's TIME order. When
     * size is 0 or the table id is not numeric, no query runs and every key maps to null.
     */
    @Override
    public byte[] getResourcesData(Device device, long time1, long time2) {
        int size = MapUtil.getSize(device.getDeviceResources().size());
        Map<DeviceResource, List<ZzDeviceResourceStatsEntry>> resourceMap = new HashMap<DeviceResource, List<ZzDeviceResourceStatsEntry>>(size);
        Map<Long, DeviceResource> resource_idMap = new HashMap<Long, DeviceResource>(size);
        List<ZzDeviceResourceStatsEntry> statsEntryList = Collections.emptyList();

        if (size > 0 && isStatsTableId(device.getStatsTableId())) {
            statsEntryList = entityService.getEntities(String.format("SELECT DEVICEID, DEVICERESOURCEID, TIME, USED " +
                "FROM ZZDEVICERESOURCESTATSENTRY_%1$s " +
                "WHERE TIME BETWEEN %2$d AND %3$d AND DEVICEID = %4$d " +
                "ORDER BY TIME, DEVICEID, DEVICERESOURCEID",device.getStatsTableId(), time1,time2,device.getId()),
                ZzDeviceResourceStatsEntry.class, true, 0, 0);
        }

        for (DeviceResource deviceResource : device.getDeviceResources()) {
            resourceMap.put(deviceResource, null);
            resource_idMap.put(deviceResource.getId(), deviceResource);
        }

        // A row whose resource id is not among the device's resources finds null in
        // resource_idMap, so it is collected under the null key.
        for (ZzDeviceResourceStatsEntry resourceStats : statsEntryList) {
            DeviceResource deviceResource = resource_idMap.get(resourceStats.getDeviceResourceId());
            List<ZzDeviceResourceStatsEntry> list = resourceMap.get(deviceResource);
            if (list == null) {
                list = new ArrayList<ZzDeviceResourceStatsEntry>();
                resourceMap.put(deviceResource, list);
            }
            list.add(resourceStats);
        }

        // An IOException while serializing is printed and null is returned.
        byte[] returnedResult = null;
        try {
            returnedResult = Serializer.serialize(resourceMap);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return returnedResult;
    }



    /**
     * Looks the device up by IP and deserializes the result of the byte[] overload; errors are
     * printed and yield null.
     */
    @Override
    public Map<Interface,List> getInterfaceStats(String ip, long time1, long time2) {
        Map<Interface,List> returnedMap = null;
        try {
             returnedMap = (Map<Interface,List>)Serializer.deserialize(getInterfaceStats(getDeviceByIP(ip),time1,time2));
        } catch (IOException ex) {
             ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
             ex.printStackTrace();
        }
        return returnedMap;
    }

    /**
     * Builds the comma-separated ids of all the device's interfaces, so ids 12 and 15 give "12,15"
     * once the trailing comma is cut, then serializes the grouped stats. A device without
     * interfaces gets a serialized empty map and no query is run.
     */
    @Override
    public byte[] getInterfaceStats(Device device, long time1, long time2) {
        StringBuilder sb = new StringBuilder();
        for (Interface interf : device.getInterfaces()) {
            sb.append(interf.getId());
            sb.append(',');
        }
        try {
            if (sb.length() < 1) {
                return Serializer.serialize(Collections.emptyMap());
            } else {
                return Serializer.serialize(getInterfaceStats(device, sb.substring(0, sb.length()-1), time1, time2));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Groups the interface stats rows between time1 and time2 by Interface. Every interface of the
     * device is a key holding null until a row for it arrives. The query filters only on
     * INTERFACEID, so rows for listed ids that are not interfaces of this device collect under the
     * null key. A failing query is logged at debug level and treated as no rows.
     */
    @Override
    public Map<Interface,List> getInterfaceStats(Device device, String interfaceIDList, long time1, long time2) {

        // Sizing is based on the number of listed ids; "12,15" counts 2.
        int size = MapUtil.getSize(interfaceIDList.split(",").length);
        Map<Interface,List> interfaceStatsMap = new HashMap<Interface,List>(size);
        Map<Long, Interface> interface_idMap = new HashMap<Long,Interface>(size);
        List<ZzInterfaceStatsEntry> statsList = Collections.emptyList();

        // the table id and the id list go straight into the SQL text, so only numeric values are queried
        if (size > 0 && isStatsTableId(device.getStatsTableId()) && interfaceIDList.matches("[0-9,\\s]+")) {
            try {
                statsList = entityService.getEntities(String.format("SELECT DEVICEID, INTERFACEID, TIME, OPERATIVESTATUS, LASTCHANGE, INOCTETS, OUTOCTETS, INDISCARDS, OUTDISCARDS, INERRORS, OUTERRORS, INUCASTPKTS, OUTUCASTPKTS, INMULTICASTPKTS, OUTMULTICASTPKTS, INBROADCASTPKTS, OUTBROADCASTPKTS " +
                    "FROM ZZINTERFACESTATSENTRY_%1$s " +
                    "WHERE TIME BETWEEN %2$d AND %3$d AND INTERFACEID IN (%4$s) " +
                    "ORDER BY TIME, DEVICEID, INTERFACEID",device.getStatsTableId(),time1,time2,interfaceIDList),
                    ZzInterfaceStatsEntry.class, true, 0, 0);
            } catch(Exception e) {
                log.debug("Exception ",e);
            }

        }

        for (Interface interf : device.getInterfaces()) {
            interface_idMap.put(interf.getId(), interf);
            interfaceStatsMap.put(interf, null);
        }

        for (ZzInterfaceStatsEntry interfaceEntry : statsList) {
            Interface interf = interface_idMap.get(interfaceEntry.getInterfaceId());
            List<ZzInterfaceStatsEntry> list = interfaceStatsMap.get(interf);
            if (list == null) {
                list = new ArrayList<ZzInterfaceStatsEntry>();
                interfaceStatsMap.put(interf, list);
            }
            list.add(interfaceEntry);
        }

        return interfaceStatsMap;
    }

    /**
     * Loads the classes named in the device's ".stats.types" property. A name that fails to load
     * is printed and added as null, so the list keeps one element per listed name. A device
     * without a sysObjectID gives an empty list.
     */
    public <T> List<Class<T>> getStatsClass(Device device) {
        List<Class<T>> classList = new ArrayList<Class<T>>();
        String sysObjectID = device.getSysObjectID();
        if (device.getSysObjectID() != null) {
            String[] classStringArray = DeviceUtil.getProperty(sysObjectID, ".stats.types").split(",");
            for (String classString:classStringArray) {
                Class<T> clase = null;
                try {
                    clase = (Class<T>) Class.forName(classString);
                } catch (ClassNotFoundException ex) {
                    ex.printStackTrace();
                }
                classList.add(clase);
            }
        }
        return classList;
    }

    /**
     * Validates every group: the wildcard matches all tables of each stats type, and the empty
     * device list goes with the query that takes no devices.
     */
    @Override
    public void validateStats(long begin, long end, PrintWriter writer) {
        this.validateStats(begin, end, ALL_WILDCARD, "", writer);
    }

    /**
     * Validates the devices of the project whose trimmed name matches, one run per stats table id.
     */
    @Override
    public void validateProjectStats(String projectName, long begin, long end, PrintWriter writer) {
        Project project = (Project) entityService.getEntity("Project.byName",
                Collections.singletonMap("name", projectName.trim()), true, true);
        Map<String, Object> params = Collections.singletonMap("projectId", (Object)project.getId());
        List<Device> devices = entityService.getEntities("Device.findByProject", params, true, true);
        this.validateStats(devices, begin, end, writer);
    }

    /**
     * Validates the comma-separated IPs; each one is trimmed, and an IP with no device is skipped
     * without notice.
     */
    @Override
    public void validateDevicesStats(String ipsString, long begin, long end, PrintWriter writer) {
        String[] ips = ipsString.split(",");
        List<Device> devices = new ArrayList<Device>(ips.length);
        for (String ip : ips) {
            Device device = (Device) entityService.getEntity("Device.findByIP",
                    Collections.singletonMap("ip", ip.trim()), true, true);
            if (device != null) {
                devices.add(device);
            }
        }
        this.validateStats(devices, begin, end, writer);
    }

    /**
     * Groups device ids by stats table id so that each group is validated once. Devices 4 and 9 in
     * "00001" and device 7 in "00002" give {"00001":"4,9","00002":"7"}. A comma is added only
     * before the second and later ids.
     */
    private void validateStats(List<Device> devices, long begin, long end, PrintWriter writer) {
        Map<String, StringBuilder> statsTableIds = new HashMap<String, StringBuilder>();
        for (Device device : devices) {
            StringBuilder deviceIds = MapUtil.checkKey(statsTableIds, device.getStatsTableId(), StringBuilder.class);
            deviceIds.append(deviceIds.length() == 0? "": ",").append(device.getId());
        }
        for (Map.Entry<String,StringBuilder> entry : statsTableIds.entrySet()) {
            this.validateStats(begin, end, entry.getKey(), entry.getValue().toString(), writer);
        }
    }

    /**
     * For each type from getStatsTypes, lists its tables for statsTableId and loads their entries
     * between begin and end through the type's static query constant. It hands them, with the
     * paired Prop class and the validator, to DrChungaAutomaticSuperStatsFiller.saveOurJobs. The
     * first result, row descriptors, is persisted and its count written as "TABLE: n"; the second,
     * SQL statements, is executed afterwards. All types share one connection, and the first
     * exception ends the whole run after logging.
     */
    private void validateStats(long begin, long end, String statsTableId, String deviceIds, PrintWriter writer) {
        Connection connection = null;
        boolean allTables = ALL_WILDCARD.equals(statsTableId);
        try {
            StatsFillerValidator validator = new StatsFillerValidator(entityService);
            connection = this.nmsDatabasePool.getConnection();
            DatabaseMetaData metaData = connection.getMetaData();
            QueryExecutor queryExecutor = new QueryExecutor(new TransientConnectionProvider(connection));
            Persister statsPersister = new Persister(queryExecutor);
            List<Pair<Class<?>, Class<?>>> statsTypes = getStatsTypes();
            for (Pair<Class<?>, Class<?>> pair : statsTypes) {
                ResultSet resultSet = metaData.getTables(null, null,
                        pair.getObjectA().getSimpleName().toUpperCase() + '_' + statsTableId, null);
                try {
                    while (resultSet.next()) {
                        String tableName = resultSet.getString(3);
                        // The id is the text after the first underscore, so
                        // "ZZIPSLASTATSENTRY_00004" gives "00004"; with the wildcard, this ties
                        // each query to its own table.
                        String currentStatsTableId = tableName.substring(tableName.indexOf('_') + 1);
                        // A group-wide run uses the constant with no device filter; a run for
                        // chosen devices uses the one that also takes the id list.
                        String fieldName = allTables ? "FIND_BY_TIME_ORDER_BY_OWNER_AND_TIME"
                                : "FIND_BY_TIME_AND_DEVICE_ORDER_BY_OWNER_AND_TIME";
                        String queryFormat = pair.getObjectA().getField(fieldName).get(null).toString();
                        // Arguments follow the constants' placeholder order: table id, begin, end,
                        // then the device ids, which String.format ignores when the format does
                        // not refer to them.
                        String query = String.format(queryFormat, currentStatsTableId, begin, end, deviceIds);
                        List<StatsEntry> statsEntries = entityService.getEntities(query, (Class) pair.getObjectA(), true, 0, 0);
                        Pair<List<SqlInsertableRowDescriptor>,List<String>> result =
                            DrChungaAutomaticSuperStatsFiller.saveOurJobs(statsEntries, (Class) pair.getObjectB(), validator, tableName);

                        statsPersister.persist(result.getObjectA());

                        // Flushing after each table lets progress reach the writer as each table
                        // finishes.
                        writer.append(tableName).append(": ").append(String.valueOf(result.getObjectA().size())).append("\n");
                        writer.flush();

                        // These statements run only after the rows above have been persisted.
                        for (String deleteStmt : result.getObjectB()) {
                            queryExecutor.executeUpdate(deleteStmt, null);
                        }
                    }
                } finally {
                    JdbcUtil.close(resultSet);
                }
            }
        } catch (Exception ex) {
            log.error("error while validating stats", ex);
        } finally {
            JdbcUtil.close(connection);
        }
    }

    @Override
    public String getName()
    {
        return "StatsServiceRemote";
    }

    /**
     * Builds a fixed list of the seven stats entry classes, each paired with its nested Prop
     * class; validateStats walks them in this order. A new list is built on every call.
     */
    public static List<Pair<Class<?>,Class<?>>> getStatsTypes() {
        List<Pair<Class<?>, Class<?>>> statsTypes = new ArrayList<Pair<Class<?>, Class<?>>>(6);
        statsTypes.add(Pair.<Class<?>,Class<?>>of(ZzDeviceStatsEntry.class, ZzDeviceStatsEntry.Prop.class));
        statsTypes.add(Pair.<Class<?>,Class<?>>of(ZzInterfaceStatsEntry.class, ZzInterfaceStatsEntry.Prop.class));
        statsTypes.add(Pair.<Class<?>,Class<?>>of(ZzMobileInterfaceStatsEntry.class, ZzMobileInterfaceStatsEntry.Prop.class));
        statsTypes.add(Pair.<Class<?>,Class<?>>of(ZzDeviceResourceStatsEntry.class, ZzDeviceResourceStatsEntry.Prop.class));
        statsTypes.add(Pair.<Class<?>,Class<?>>of(ZzQosClassStatsEntry.class, ZzQosClassStatsEntry.Prop.class));
        statsTypes.add(Pair.<Class<?>,Class<?>>of(ZzIpSlaStatsEntry.class, ZzIpSlaStatsEntry.Prop.class));
        statsTypes.add(Pair.<Class<?>,Class<?>>of(ZzUpsStatsEntry.class, ZzUpsStatsEntry.Prop.class));
        return statsTypes;
    }

    /**
     * Deletes the device's rows from its group's device stats table and, for UPS devices, from the
     * UPS stats table too. The table id is checked first because it is concatenated into the table
     * name.
     */
    @Override
    public void removeStats(Device device) {
        if (!isStatsTableId(device.getStatsTableId())) {
            log.error("invalid stats table id '{}' for device {}", device.getStatsTableId(), device.getIp());
            return;
        }
        String tableName = ZzDeviceStatsEntry.class.getSimpleName().toUpperCase() + '_' + device.getStatsTableId();
        int rowCount = this.executeUpdate("delete from " + tableName + " where DEVICEID = " + device.getId());
        log.info("deleted {} stats rows for device {}", rowCount, device.getIp());
        if (device.getType() == Device.Type.UPS) {
            tableName = ZzUpsStatsEntry.class.getSimpleName().toUpperCase() + '_' + device.getStatsTableId();
            rowCount = this.executeUpdate("delete from " + tableName + " where DEVICEID = " + device.getId());
            log.info("deleted {} UPS stats rows for device {}", rowCount, device.getIp());
        }
    }

    /**
     * Deletes the interface's rows when the group id is valid, then drops the interface's own
     * netflow table, named from the device and interface ids: device 4 with interface 17 gives
     * "ZZNETFLOW_4_17". The drop runs even when the id check fails; an error from it is not logged
     * only when its code is in SQL_MISSING_TABLE_CODES.
     */
    @Override
    public void removeStats(Interface iface) {
        String tableName;
        if (isStatsTableId(iface.getDevice().getStatsTableId())) {
            tableName = ZzInterfaceStatsEntry.class.getSimpleName().toUpperCase() +
                    '_' + iface.getDevice().getStatsTableId();
            int rowCount = this.executeUpdate("delete from " + tableName + " where INTERFACEID = " + iface.getId());
            log.info("deleted {} stats rows for interface {} of device {}", rowCount, iface.getName(), iface.getDevice().getIp());
        } else {
            log.error("invalid stats table id '{}' for device {}", iface.getDevice().getStatsTableId(), iface.getDevice().getIp());
        }
        tableName = ZzNetFlow.class.getSimpleName().toUpperCase() + '_' + iface.getDevice().getId() + '_' + iface.getId();
        this.executeUpdate("drop table " + tableName);
    }

    /**
     * Deletes the QoS class's rows from the group table of its interface's device; an invalid
     * group id stops the method before any SQL runs.
     */
    @Override
    public void removeStats(QosClass qosClass) {
        if (!isStatsTableId(qosClass.getIface().getDevice().getStatsTableId())) {
            log.error("invalid stats table id '{}' for device {}", qosClass.getIface().getDevice().getStatsTableId(),
                    qosClass.getIface().getDevice().getIp());
            return;
        }
        String tableName = ZzQosClassStatsEntry.class.getSimpleName().toUpperCase() +
                '_' + qosClass.getIface().getDevice().getStatsTableId();
        int rowCount = this.executeUpdate("delete from " + tableName + " where QOSCLASSID = " + qosClass.getId());
        log.info("deleted {} stats rows for QoS class {} of interface {} of device {}", rowCount, qosClass.getName(),
                qosClass.getIface().getName(), qosClass.getIface().getDevice().getIp());
    }

    /**
     * Follows the same pattern for a device resource, deleting by DEVICERESOURCEID in its device's
     * group table.
     */
    @Override
    public void removeStats(DeviceResource deviceResource) {
        if (!isStatsTableId(deviceResource.getDevice().getStatsTableId())) {
            log.error("invalid stats table id '{}' for device {}", deviceResource.getDevice().getStatsTableId(),
                    deviceResource.getDevice().getIp());
            return;
        }
        String tableName = ZzDeviceResourceStatsEntry.class.getSimpleName().toUpperCase() +
                '_' + deviceResource.getDevice().getStatsTableId();
        int rowCount = this.executeUpdate("delete from " + tableName + " where DEVICERESOURCEID = " + deviceResource.getId());
        log.info("deleted {} stats rows for device resource {} of device {}", rowCount, deviceResource.getName(),
                deviceResource.getDevice().getIp());
    }

    /**
     * Follows the same pattern for an IP SLA, deleting by IPSLAID and logging its alias.
     */
    @Override
    public void removeStats(IpSla ipSla) {
        if (!isStatsTableId(ipSla.getDevice().getStatsTableId())) {
            log.error("invalid stats table id '{}' for device {}", ipSla.getDevice().getStatsTableId(),
                    ipSla.getDevice().getIp());
            return;
        }
        String tableName = ZzIpSlaStatsEntry.class.getSimpleName().toUpperCase() +
                '_' + ipSla.getDevice().getStatsTableId();
        int rowCount = this.executeUpdate("delete from " + tableName + " where IPSLAID = " + ipSla.getId());
        log.info("deleted {} stats rows for IP SLA {} of device {}", rowCount, ipSla.getAlias(),
                ipSla.getDevice().getIp());
    }

    /**
     * Runs one update or DDL statement on a fresh pool connection and returns the affected row
     * count, or 0 when it fails. Statement and connection are closed in nested finally blocks, so
     * the connection is released even if closing the statement throws. SQLExceptions never
     * propagate; only those with codes outside SQL_MISSING_TABLE_CODES are logged.
     */
    private int executeUpdate(String query) {
        int rowCount = 0;
        try {
            Connection connection = this.nmsDatabasePool.getConnection();
            try {
                PreparedStatement statement = connection.prepareStatement(query);
                try {
                    rowCount = statement.executeUpdate();
                } finally {
                    statement.close();
                }
            } finally {
                connection.close();
            }
        } catch (SQLException ex) {
            if (!SQL_MISSING_TABLE_CODES.contains(ex.getErrorCode())) {
                log.error("error while executing SQL update: "+query, ex);
            }
        }

        return rowCount;
    }
}
