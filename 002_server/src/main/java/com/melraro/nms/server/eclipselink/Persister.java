/*
 * Writes stats rows, described by SqlInsertableRowDescriptor objects, as parameterized SQL
 * inserts, one per descriptor. A row whose table is missing is handed back to the caller. A row
 * that fails with a connection-type error is rewritten with literal values and appended to a queue
 * file. All instances share a static insert counter; each time it reaches the current limit, the
 * limit is recalculated from the observed insert rate and the queue file is replayed through the
 * same executor.
 */
package com.melraro.nms.server.eclipselink;

import com.melraro.nms.common.QueryExecutor;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ServerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Persister {

	private static final Logger log = LoggerFactory.getLogger(Persister.class);

	/**
	 * MySQL error code for a missing table; rows that hit it are returned rather than logged.
	 */
	private static final int MYSQL_ER_NO_SUCH_TABLE = 1146;
	/**
	 * Message fragments that mark a failure as connection-related; rows that fail this way are
	 * saved to the queue file for later replay.
	 */
	private static final String ALLOCATE_MORE_CONNECTIONS = "Cannot allocate more connections";
	private static final String TIMEOUT = "cancelled due to timeout";
	private static final String COMMUNICATION_FAILURE = "Communications link failure";
	private static final String CONNECTION_CLOSED = "No operations allowed after connection closed";

	/**
	 * Shared by all Persister instances: the time of the last limit recalculation, the insert
	 * count that triggers the next one, the running count and the queue file name.
	 */
	private static long lastCheckTime; 
	private static long COUNTER_LIMIT = initCounterLimit();
	private static AtomicLong COUNTER = new AtomicLong();
	private static String fileName = "QueriesFile";
	private QueryExecutor queryExecutor;

	public Persister(QueryExecutor queryExecutor) {
		this.queryExecutor = queryExecutor;
	}

	private static long initCounterLimit() {
		// The initial limit is 84 inserts per stats device (7 * 12), or 100 when no entity service
		// is available.
		lastCheckTime = System.currentTimeMillis();
		EntityServiceLocal entityService = ServerManager.getInstance().getEntityService();
		if (entityService == null)
			return 100;
		
		long deviceCount = (Long)entityService.getEntity("Device.findStatsCount", null, true, true);
		return deviceCount * 7 * 12;
	}
	
	public static AtomicLong getCounter() {
		return COUNTER;
	}
	
	public static long getCounterLimit() {
		return COUNTER_LIMIT;
	}
	
	public static void setConterLimit(long newLimit) {
		COUNTER_LIMIT = newLimit;
	}
	
	/**
	 * 
	 * @return List with the the descriptors that couldn't be inserted because the its tables doesn't exist.
	 */
	public List<SqlInsertableRowDescriptor> persist(List<SqlInsertableRowDescriptor> descriptors) {
		// Stays null unless some table is missing, so callers get null, not an empty list, when no
		// row was missed.
		List<SqlInsertableRowDescriptor> missedDescriptors = null;
		// One builder is reused for every descriptor. After a failure it still holds that
		// descriptor's query for the error handling below.
		StringBuilder insertQuery = new StringBuilder(350);

		for (SqlInsertableRowDescriptor descriptor : descriptors) {
			List<Object> parameters = null;
			try {
				String tableName = descriptor.getTableName();
				Map<String, Object> values = descriptor.getProperties();

				// An empty map would produce invalid SQL, so it fails here and the catch below
				// logs it as an unmanaged error.
				if (values.isEmpty())
					throw new RuntimeException("Invalid SqlInsertableRowDescriptor values map is empty. Table: " + tableName + ".");

				// MyArrayList changes only toString, which renders the parameters as SQL literals
				// if the row has to be saved to the queue file.
				parameters = new MyArrayList<Object>(values.size());

				//insert part: (column1, ...) values (?, ...)
				insertQuery.setLength(0);
				insertQuery.append("insert into ").append(tableName).append(" (");
				
				// Columns and parameters come from one pass over the same entry set, so the nth
				// placeholder always binds the nth column.
				for (Map.Entry<String, Object> entry : values.entrySet()) {
					insertQuery.append(entry.getKey()).append(", ");
					parameters.add(entry.getValue());
				}

				int lenght = insertQuery.length();
				// Drops the trailing ", ". Example: columns a and b give "insert into t (a, b)
				// values (?, ?)".
				insertQuery.delete(lenght - 2, lenght);
				insertQuery.append(") values (");
				for (int i = values.size(); i > 0; --i) {
					insertQuery.append("?, ");
				}
				lenght = insertQuery.length();
				insertQuery.delete(lenght - 2, lenght);
				insertQuery.append(")");

				queryExecutor.connect();
				queryExecutor.executeUpdate(insertQuery.toString(), parameters);
				// Only the call that makes the count equal the limit runs the recalculation and
				// replay. Subtracting the limit instead of resetting to zero keeps inserts counted
				// by other threads.
				if (COUNTER.incrementAndGet() == COUNTER_LIMIT) {
					COUNTER.addAndGet(-COUNTER_LIMIT);
					long time2 = System.currentTimeMillis();
					// The new limit is the number of inserts per hour at the measured rate.
					// Example: 840 inserts in 600000 ms gives 3600000 * 840 / 600000 = 5040, so at
					// that rate the next check comes about an hour later.
					COUNTER_LIMIT = 3600000 * COUNTER_LIMIT / (time2 - lastCheckTime);
					lastCheckTime = time2;
					log.debug("------------ new counter {} ---- {}", COUNTER_LIMIT, new Date(lastCheckTime));
					File originalFile = new File(fileName);
					if (originalFile.exists()) {
						log.debug(" ----------- RENAME file" + fileName);

						File tempFile = new File(fileName +"Tmp"+ lastCheckTime);
						boolean renamed = false;

						// The rename takes the same lock as the appends, so new failures go to a
						// fresh file while the renamed one is replayed.
						synchronized (getClass()) {
							renamed = originalFile.renameTo(tempFile);
						}

						if (renamed) {
							BufferedReader br = null;
							int lineCount = 0;
							String query = null;
							try {
								br = new BufferedReader(new FileReader(tempFile));
								// Each line is a saved literal insert. A line that fails again is
								// logged and appended back to the queue file for the next replay.
								while (br.ready()) {
									++lineCount;
									query = br.readLine();
									try {
										queryExecutor.executeUpdate(query, null);
									} catch (Exception e2) {
										log.error("Exception trying to execute query '" + query + "' on line " + lineCount, e2);
										synchronized (getClass()) {
											PrintWriter failedPw = new PrintWriter(new FileWriter(fileName, true));
											failedPw.println(query);
											failedPw.close();
										}
									}
								}
								// lineCount tells the catch below which step failed: 0 while
								// opening the file, -1 while deleting it, otherwise the number of
								// the line being executed.
								query = null;
								lineCount = -1;								
								log.debug(" -------- Delete File");
								tempFile.delete();

							} catch (Exception e) {
								if (lineCount == 0) {
									log.error("Exception openning the file " + tempFile.getName(), e);
								} else if (lineCount == -1) {
									log.error("Exception deleting file " + tempFile.getName(), e);
								} else {
									log.error("Exception trying to execute query '" + query + "' on line " + lineCount, e);
								}
							} finally {
								if (br != null) {
									br.close();
								}
							}
						} else {
							log.error("Error renaming {} File ", fileName);
						}
					}
				}
			} catch (Exception e) {
				boolean managed = false;
				if (e instanceof SQLException) {
					SQLException sqle = (SQLException) e;
					// MySQL reports a missing table with this error code.
					if (MYSQL_ER_NO_SUCH_TABLE == sqle.getErrorCode()) {
						managed = true;
						if (missedDescriptors == null) {
							missedDescriptors = new ArrayList<SqlInsertableRowDescriptor>();
						}
						missedDescriptors.add(descriptor);
					} else {
						String message = sqle.getMessage();
						log.debug("------------- messageError  {}", message);
						if (message.contains(ALLOCATE_MORE_CONNECTIONS) || message.contains(TIMEOUT) || 
								message.contains(CONNECTION_CLOSED) || message.contains(COMMUNICATION_FAILURE)) {
							managed = true;
							// Replaces the placeholders between ") values (" (10 characters) and
							// the closing parenthesis with the literal parameter list. Example:
							// "... values (?, ?)" with parameters 5 and "x" becomes "... values
							// (5, 'x');".
							int start = insertQuery.indexOf(") values (") + 10;
							int end = insertQuery.length() - 1;
							String str = parameters.toString();
							str = str.substring(1, str.length() - 1);
							insertQuery.replace(start, end, str);
							insertQuery.append(';');
							log.debug("save Query " + insertQuery.toString());

							PrintWriter pw = null;
							synchronized (getClass()) {
								try {
									pw = new PrintWriter(new FileWriter(fileName, true));
									pw.println(insertQuery.toString());
								} catch (IOException e1) {
									log.error("Error in file writing " + str, e1);
								} finally {
									if (pw != null) {
										pw.close();
									}
								}
							}
						}
					}
				}
				// Any other failure, including a non-SQL exception, is only logged; the row is
				// neither returned nor saved.
				if (!managed)
					log.warn("error while preparing/executing stats query " + insertQuery.toString(), e);
			}
		} //for

		return missedDescriptors;
	}

	/**
	 * Releases the executor connection; persist connects again for each row it writes.
	 */
	public void dispose() {
		queryExecutor.disconnect();
	}

	/**
	 * Parameter list whose toString produces comma-separated SQL literals inside brackets.
	 */
	@SuppressWarnings("serial")
	private static class MyArrayList<E> extends ArrayList<E> {
		public MyArrayList(int i) {
			super(i);
		}

		@Override
		public String toString() {
			Iterator<E> i = iterator();
			if (!i.hasNext())
				return "[]";

			StringBuilder sb = new StringBuilder();
			sb.append('[');
			for (;;) {
				E e = i.next();
				// Byte arrays become strings in the platform charset, and Dates become
				// java.sql.Timestamp so they print in timestamp format. Numbers, Booleans and null
				// are written bare. Anything else is quoted, with backslashes and single quotes
				// doubled, so it's becomes 'it''s'.
				Object v = (e instanceof byte[]) ? new String((byte[])e) : (e instanceof Date) ? new java.sql.Timestamp(((Date) e).getTime()) : e;
				if (e == this || v == null || v instanceof Number || v instanceof Boolean)
					sb.append(e == this ? "(this Collection)" : v);
				else
					sb.append('\'').append(v.toString().replace("\\", "\\\\").replace("'", "''")).append('\'');
				if (!i.hasNext())
					return sb.append(']').toString();
				sb.append(", ");
			}
		}
	}

}
