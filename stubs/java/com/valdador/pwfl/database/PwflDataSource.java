/*
 * Stand-in for the application server's DataSource "PlusWorkflowResource": connections from DBUtils.
 */
package com.valdador.pwfl.database;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class PwflDataSource implements DataSource {

	private static final PwflDataSource INSTANCE = new PwflDataSource();

	public static PwflDataSource getInstance() {
		return INSTANCE;
	}

	public Connection getConnection() throws SQLException {
		return DBUtils.connectToDB();
	}

	/**
	 * Unlike the DataSource contract, the given user name and password are ignored, and DBUtils
	 * connects with its own fixed login.
	 */
	public Connection getConnection(String username, String password) throws SQLException {
		return getConnection();
	}

	public PrintWriter getLogWriter() {
		return null;
	}

	public void setLogWriter(PrintWriter out) {
	}

	public void setLoginTimeout(int seconds) {
	}

	public int getLoginTimeout() {
		return 0;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLException("Not a wrapper");
	}

	public boolean isWrapperFor(Class<?> iface) {
		return false;
	}
}
