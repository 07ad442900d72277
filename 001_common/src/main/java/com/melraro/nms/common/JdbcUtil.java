/*
 * Closes JDBC resources one at a time, each in its own try, so a failing close neither stops the
 * others nor reaches the caller; any Exception is caught, runtime ones included.
 */
package com.melraro.nms.common;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quiet closing of JDBC resources: null arguments are skipped and failures are only logged.
 */
public class JdbcUtil {

	private static final Logger log = LoggerFactory.getLogger(JdbcUtil.class);

	private JdbcUtil() {
	}

	/**
	 * Closes in the reverse order of creation: result set, then statement, then connection; any of
	 * the three may be null.
	 */
	public static void close(ResultSet resultSet, Statement statement, Connection connection) {
		close(resultSet);
		close(statement);
		close(connection);
	}

	public static void close(ResultSet resultSet) {
		try {
			if (resultSet != null) {
				resultSet.close();
			}
		}
		catch (Exception e) {
			log.warn("error while closing result set", e);
		}
	}

	public static void close(Statement statement) {
		try {
			if (statement != null) {
				statement.close();
			}
		}
		catch (Exception e) {
			log.warn("error while closing statement", e);
		}
	}

	public static void close(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		}
		catch (Exception e) {
			log.warn("error while closing connection", e);
		}
	}
}
