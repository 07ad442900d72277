package com.melraro.nms.common;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Gives a connection of the data source on each request, or always the one connection it was
 * built with. The QueryExecutor using it closes what it gets on disconnect.
 */
public class TransientConnectionProvider implements QueryExecutor.ConnectionProvider {

	private final DataSource dataSource;
	private final Connection connection;

	public TransientConnectionProvider(DataSource dataSource) {
		this.dataSource = dataSource;
		this.connection = null;
	}

	public TransientConnectionProvider(Connection connection) {
		this.dataSource = null;
		this.connection = connection;
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Built with a connection, every call returns that same instance. Otherwise each call asks
		// the data source for one.
		return connection != null ? connection : dataSource.getConnection();
	}
}
