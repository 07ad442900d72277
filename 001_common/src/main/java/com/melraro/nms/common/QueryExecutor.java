package com.melraro.nms.common;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs JDBC queries and updates over one connection field shared by every call on the instance, so
 * an instance is not meant for concurrent use.
 */
public class QueryExecutor {

	private static final Logger log = LoggerFactory.getLogger(QueryExecutor.class);

	private ConnectionProvider connectionProvider;
	/**
	 * Query timeout in seconds for every statement; being a mutable static, changing it affects
	 * all instances.
	 */
	public static int TIMEOUT = 35;

	private Connection connection;

	public QueryExecutor(ConnectionProvider connectionProvider) {
		this.connectionProvider = connectionProvider;
	}

	/**
	 * Executes a query
	 * @param query SQL query
	 * @param queryParameters The query's parameters
	 * @param columnTypes The column's types
	 * @return a List of Object[]
	 */
	public List<Object[]> executeQuery(String query, List<? extends Object> queryParameters, List<Class<?>> columnTypes) throws SQLException {
		return executeQuery(query, queryParameters, columnTypes, Object[].class);
	}

	/**
	 * Executes a query
	 * @param query SQL query
	 * @param queryParameters The query's parameters
	 * @param columnTypes The column's types
	 * @param returnType The return Class of the executeQuery method <T extends Object>
	 * @return a List of <T>
	 */
	public <T> List<T> executeQuery(String query, List<? extends Object> queryParameters, List<Class<?>> columnTypes, Class<T> returnType) throws SQLException {
		List<T> list = new ArrayList<>();
		// connect() reports whether a connection was already open; only the call that opened it
		// closes it in finally, so a caller that calls connect() first keeps one connection across
		// several queries.
		boolean alreadyConnected = false;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			alreadyConnected = connect();
			// A null parameter list selects a plain Statement; an empty list still goes through a
			// PreparedStatement.
			if(queryParameters != null) {
				statement = connection.prepareStatement(query);
				setParameters((PreparedStatement) statement, queryParameters);
				statement.setQueryTimeout(TIMEOUT);
				resultSet = ((PreparedStatement) statement).executeQuery();
			} else {
				statement = connection.createStatement();
				statement.setQueryTimeout(TIMEOUT);
				resultSet = statement.executeQuery(query);
			}
			int columnCount = resultSet.getMetaData().getColumnCount();
			while (resultSet.next()) {
				Object[] values = new Object[columnCount];
				for(int i = 0; i < columnCount; i++) {
					// Columns beyond the end of columnTypes, or every column when it is null, are
					// read with getObject.
					if(columnTypes != null && i < columnTypes.size()) {
						values[i] = getValue(resultSet, columnTypes.get(i), i + 1);
					} else {
						values[i] = resultSet.getObject(i + 1);
					}
				}
				// Each row is passed to a public constructor of returnType whose parameter types
				// are columnTypes in order. A null columnTypes, or no such constructor, fails
				// every row with an SQLException.
				if(returnType != Object[].class) {
					try {
						Class<?>[] parameterTypes = columnTypes.toArray(new Class[columnCount]);
						Constructor<T> constructor = returnType.getConstructor(parameterTypes);
						list.add(constructor.newInstance(values));
					} catch (Exception e) {
						log.error("error while creating instance of type {}", returnType, e);
						throw new SQLException("error while creating instance of type " + returnType, e);
					}
				} else {
					// The unchecked cast holds because T is Object[] on this branch.
					list.add((T) values);
				}
			}
		} finally {
			// Result set and statement are closed before the connection, which may be closed right
			// after.
			JdbcUtil.close(resultSet, statement, null);
			if (!alreadyConnected) {
				disconnect();
			}
		}
		return list;
	}

	/**
	 * Executes an update
	 * @param query SQL query
	 * @param parameters The query's parameters
	 */
	public void executeUpdate(String query, List<? extends Object> parameters) throws SQLException {
		boolean alreadyConnected = false;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			alreadyConnected = connect();
			if(parameters != null) {
				statement = connection.prepareStatement(query);
				setParameters((PreparedStatement) statement, parameters);
				statement.setQueryTimeout(TIMEOUT);
				((PreparedStatement) statement).executeUpdate();
			} else {
				statement = connection.createStatement();
				statement.setQueryTimeout(TIMEOUT);
				statement.executeUpdate(query);
			}
		} finally {
			JdbcUtil.close(resultSet, statement, null);
			if(!alreadyConnected) {
				disconnect();
			}
		}
	}

	/**
	 * Sets the objects of the {@code parameters} Collection into the
	 * {@code PreparedStatement} following its order
	 * 
	 * @param stmt a {@code PreparedStatement}
	 * @param parameters a Collection that contains the parameters to set
	 * @throws SQLException
	 */
	private void setParameters(PreparedStatement stmt, List<? extends Object> parameters) throws SQLException {
		// JDBC parameter indices start at 1. Each element takes one position, and a null element
		// falls through to setObject.
		int index = 1;
		for(Object object : parameters) {
			if(object instanceof String) {
				stmt.setString(index++, (String) object);
			} else if(object instanceof Long) {
				stmt.setLong(index++, (Long) object);
			} else if (object instanceof Integer) {
				stmt.setInt(index++, (Integer) object);
			} else if (object instanceof Double) {
				stmt.setDouble(index++, (Double) object);
			} else if (object instanceof Float) {
				stmt.setFloat(index++, (Float) object);
			} else if (object instanceof Timestamp) {
				stmt.setTimestamp(index++, (Timestamp) object);
			} else {
				stmt.setObject(index++, object);
			}
		}
	}

	/**
	 * Gets the value from the ResultSet of type {@code type} and at column {@code index}
	 *  
	 * @param result a ResultSet
	 * @param type the type of the element in the given index
	 * @param index the index of the column
	 * @return the value with the given type
	 * @throws SQLException
	 */
	private Object getValue(ResultSet result, Class<?> type, int index) throws SQLException {
		// Primitive getters return 0 or false for SQL NULL, so nullIfWasNull must run right after
		// each getter to turn those back into null.
		if(type == String.class) {
			return result.getString(index);
		} else if(type == Long.class) {
			return nullIfWasNull(result, result.getLong(index));
		} else if(type == Integer.class) {
			return nullIfWasNull(result, result.getInt(index));
		} else if(type == Double.class) {
			return nullIfWasNull(result, result.getDouble(index));
		} else if (type == Float.class) {
			return nullIfWasNull(result, result.getFloat(index));
		} else if (type == Boolean.class) {
			return nullIfWasNull(result, result.getBoolean(index));
		} else if (type == Byte.class) {
			return nullIfWasNull(result, result.getByte(index));
		} else if (type == Short.class) {
			return nullIfWasNull(result, result.getShort(index));
		}
		return result.getObject(index);
	}

	/**
	 * wasNull reports only on the column read most recently.
	 */
	private Object nullIfWasNull(ResultSet result, Object value) throws SQLException {
		return result.wasNull() ? null : value;
	}

	/**
	 * Connects to the database
	 * @return true if a connection was already established, false otherwise
	 */
	public boolean connect() throws SQLException {
		// Repeated calls reuse the open connection and do not ask the provider again.
		boolean alreadyOpened = true;
		if(connection == null) {
			alreadyOpened = false;
			connection = connectionProvider.getConnection();
		}		
		return alreadyOpened;
	}

	/**
	 * Disconnects from the database
	 */
	public void disconnect() {
		try {
			if(connection != null) {
				connection.close();
			}
		} catch (Exception e) {
			log.error("error while closing connection", e);
		} finally {
			// Cleared even when close() throws, so the next connect() gets a fresh connection.
			connection = null;
		}
	}

	/**
	 * Checks if this QueryExecutor's connection to the database is open
	 * @return <b>true</b> if a connection to the database is opened, <b>false</b> otherwise
	 */
	public boolean isConnected() {
		return connection != null;
	}

	/**
	 * Provider for the database's connection
	 */
	public interface ConnectionProvider {
		/**
		 * Gets a connection to the database
		 * @return a database's connection
		 */
		public Connection getConnection() throws SQLException;
	}
}
