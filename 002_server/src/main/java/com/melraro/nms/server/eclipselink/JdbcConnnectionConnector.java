/*
 * Lets an EclipseLink session run on an existing JDBC connection: every connect call returns the
 * one connection given to the constructor and ignores the login properties.
 */
package com.melraro.nms.server.eclipselink;

import java.sql.Connection;
import java.util.Properties;

import org.eclipse.persistence.sessions.DefaultConnector;
import org.eclipse.persistence.sessions.Session;

/**
 * JdbcConnectionConnector.
 * Always hands out the same, already opened, JDBC connection.
 */
public class JdbcConnnectionConnector extends DefaultConnector {

	private Connection connection;
	
	public JdbcConnnectionConnector(Connection connection) {
		this.connection = connection;
	}
	
	public Connection connect(Properties properties, Session session) {
		return connection;
	}
	
	/**
	 * Returning itself instead of a copy keeps any clone of the connector on the same connection.
	 */
	@Override
	public Object clone() {
		return this;
	}
}
