/*
 * Trims a table to its newest maxRows rows by ID, either over the whole table or separately for
 * each distinct value of a group-by column, optionally limited by an extra SQL condition. run
 * first reads the groups. For each group it finds the ID of the maxRows-th newest row and deletes
 * every row in that group with a smaller ID. All SQL is built with String.format from the
 * configured names and values. The connection is taken lazily from the server's pool and kept for
 * later runs, unless one is injected with setConnection.
 */
package com.melraro.nms.server.agent.Scheduler;

import com.melraro.nms.common.StringUtil;
import com.melraro.nms.server.ServerManager;
import org.apache.commons.beanutils.BasicDynaBean;
import org.apache.commons.beanutils.BasicDynaClass;
import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.beanutils.ResultSetDynaClass;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Deletes the oldest rows so that at most maxRows rows remain (per group if a group-by column is given).<p/>
 * For example: Take a table with 132 rows and <code>maxRows = 100</code><p/>
 *      This class will leave 100 rows deleting 32 rows.
 */
public class TableClener implements SchedulerAgent.SchedulerTask {

    /**
     * Formatted with the table, a prefix that ends in WHERE or AND, and the cutoff ID, for example
     * DELETE FROM T WHERE ID < 42.
     */
    private static String DELETE_QUERY = "DELETE FROM %s %s ID < %s";

    private static String GROUPS_QUERY = "SELECT DISTINCT %s FROM %s";
    private static String GROUPS_QUERY_WHERE = "SELECT DISTINCT %s FROM %s WHERE %s";

    /**
     * OFFSET maxRows-1 skips the maxRows-1 highest IDs, so the single row returned is the oldest
     * row to keep; with maxRows 15 the offset is 14.
     */
    private static String LAST_ID_QUERY = "SELECT ID FROM %s %s ORDER BY ID DESC LIMIT 1 OFFSET %s";

    private String groupByColumn;
    private int maxRows;
    private String tableName;
    private String whereConditions;

    /**
     * Cached by getConnection and reused by every later run of this instance.
     */
    private Connection connection;

    public TableClener(String tableName, int maxRows) {
        this(tableName, maxRows, null, null);
    }

    public TableClener(String tableName, int maxRows, String groupByColumn, String whereConditions) {
        this.tableName = tableName;
        this.maxRows = maxRows;
        this.groupByColumn = groupByColumn;
        this.whereConditions = whereConditions;
    }

    /**
     * Each row is copied into a detached BasicDynaBean because the beans from ResultSetDynaClass
     * read through the live ResultSet, and closing the statement ends that. By default
     * ResultSetDynaClass lowercases the property names.
     */
    private List<DynaBean> executeQuery(PreparedStatement statement) throws Exception {
            List<DynaBean> results = new ArrayList<DynaBean>();
            ResultSet result = statement.executeQuery();
            ResultSetDynaClass rsdc = new ResultSetDynaClass(result);
            BasicDynaClass bdc = new BasicDynaClass("QueryResult", BasicDynaBean.class,
                            rsdc.getDynaProperties());
            Iterator<DynaBean> rows = rsdc.iterator();

            while (rows.hasNext()) {
                DynaBean newRow = bdc.newInstance();
                PropertyUtils.copyProperties(newRow, rows.next());
                results.add(newRow);
            }
            statement.close();
            return results;
    }

    private List<DynaBean> getGroupsList(Connection connection) throws Exception {
        if( hasGroupByColumn() ) {

            String queryToFormat = hasWhereConditions() ? GROUPS_QUERY_WHERE : GROUPS_QUERY;
            // Without where conditions the GROUPS_QUERY pattern has two placeholders, and
            // String.format ignores the extra argument.
            String groupsQuery = String.format(queryToFormat, groupByColumn, tableName, whereConditions);
            return executeQuery(connection.prepareStatement(groupsQuery));
        }
        DynaBean dynaBean = null; // A single null group so the deletion runs once over the whole table
        return Arrays.asList(dynaBean);
    }

    /**
     * Returns the next 22:52 local time: today if that time is still ahead, otherwise tomorrow.
     * Seconds and milliseconds keep the current clock's values.
     */
    public Date getInitTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 22);
        calendar.set(Calendar.MINUTE, 52);
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar.getTime();
    }

    private String getWhereClause(DynaBean groupByBean) {
            // The lowercase key matches the property names from executeQuery. The null group only
            // occurs without a group-by column, so the empty-string value is never used there.
            Object groupByValue = groupByBean == null ? "" : groupByBean.get(groupByColumn.toLowerCase());

            if (hasGroupByColumn()) {
                String conditions = hasWhereConditions() ? "AND "+ whereConditions: "";
                // The value is inserted without quotes, for example WHERE DEVICE_ID = 7 AND TYPE =
                // 0 for device 7 with the condition TYPE = 0.
                return String.format("WHERE %s = %s %s", groupByColumn, groupByValue, conditions);
            } else {
                if ( hasWhereConditions() )
                    return "WHERE " + whereConditions;
            }
            return "";
    }

    private boolean hasGroupByColumn() {
        return StringUtil.isNotEmpty(groupByColumn);
    }

    private boolean hasWhereConditions() {
        return StringUtil.isNotEmpty(whereConditions);
    }

    /**
     * The pool connection is fetched only once; a connection passed to setConnection takes its
     * place.
     */
    private Connection getConnection() throws SQLException {
        if( connection == null ) {
            connection = ServerManager.getInstance().getDatabasePool().getConnection();
        }
        return connection;
    }

    public final void setConnection(Connection connection) {
        this.connection = connection;
    }

    public String run() {
        int updated = 0;
        try {
            List<DynaBean> groupsList = getGroupsList(getConnection());
            for(DynaBean groupByBean : groupsList) {

                String whereClause = getWhereClause(groupByBean);

                // Example: for a group holding IDs 1 to 20 with maxRows 15, this query returns ID
                // 6.
                String lastIdQuery = String.format(LAST_ID_QUERY, tableName, whereClause, maxRows-1);
                List<DynaBean> lastIdList = executeQuery(getConnection().prepareStatement(lastIdQuery));

                // An empty result means the group has fewer than maxRows rows, so nothing is
                // deleted for it.
                if(!lastIdList.isEmpty()) {
                    Object lastId = lastIdList.get(0).get("id");
                    // Continuing the example, the delete becomes WHERE DEVICE_ID = 7 AND TYPE = 0
                    // AND ID < 6, which removes IDs 1 to 5 and leaves 15.
                    whereClause = whereClause.isEmpty() ? "WHERE" : whereClause+" AND ";

                    String deleteQuery = String.format(DELETE_QUERY, tableName, whereClause, lastId);
                    PreparedStatement deleteStatement = getConnection().prepareStatement(deleteQuery);
                    try {
                        // Adds up the deleted rows across all groups for the summary string.
                        updated += deleteStatement.executeUpdate();
                    } finally {
                        deleteStatement.close();
                    }
                }
            }

        } catch (Exception e) {
            // Any failure ends the pass for the remaining groups. When run from SchedulerAgent,
            // TaskRunner logs the wrapped exception.
            throw new RuntimeException(e);
        }
        return String.format("Cleaned %s rows in table %s", updated, tableName);
    }

    /**
     * Runs one cleaning pass on a connection opened directly through DriverManager instead of the
     * server pool, then prints the summary.
     */
    public static void main(String[] args) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        Class.forName("com.mysql.jdbc.Driver").newInstance();
        Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/nms?user=USER&password=PASSWORD");
        TableClener tableClener = new TableClener("DEVICEINFORMATION", 15, "DEVICE_ID", "TYPE = 0");
        tableClener.setConnection(conn);
        String run = tableClener.run();
        System.out.println(run);
        conn.close();
    }
}
