/*
 * Gives all tests one shared StandInServer, started lazily by the first port() call, plus helpers
 * that build its JDBC URL, log in through DriverManager with the fixed user and password, and read
 * a table's row count.
 */
package com.selberix.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Starts the stand-in server once for all tests, on a free loopback port */
final class TestServer
{
	static final String USER = "admin";
	static final String PASSWORD = "secret";
	private static StandInServer server;

	static synchronized int port() throws Exception
	{
		// Port 0 binds any free port, and because the method is synchronized, concurrent first
		// calls still create only one server.
		if (server == null) server = new StandInServer(0, USER, PASSWORD);
		return server.getPort();
	}

	static String url() throws Exception
	{
		return "jdbc:Cache://127.0.0.1:" + port() + "/USER";
	}

	static Connection connect() throws Exception
	{
		Class.forName("com.selberix.jdbc.CacheDriver");
		return DriverManager.getConnection(url(), USER, PASSWORD);
	}

	static int count(Connection connection, String table) throws SQLException
	{
		ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
		rows.next();
		return rows.getInt(1);
	}
}
