/*
 * Exercises CacheDataSource and CacheConnectionPoolDataSource against the test server. A data
 * source set up through setters, or through a URL that also names a log file and an event class,
 * must connect. The pool hands a closed connection back on the next request until it is restarted.
 * A pooled connection's listeners hear its close. A log writer receives the traffic, including
 * rows that come in later fetches. The setUp helper fills in server, port, namespace and
 * credentials, and returns the source as its own subtype for chaining.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataSourceTest
{
	/**
	 * Generic on the subclass, so the pool data source comes back typed as itself after setup.
	 */
	private static <T extends CacheDataSource> T setUp(T source) throws Exception
	{
		source.setServerName("127.0.0.1");
		source.setPortNumber(TestServer.port());
		source.setDatabaseName("USER");
		source.setUser(TestServer.USER);
		source.setPassword(TestServer.PASSWORD);
		return source;
	}

	@Test
	void dataSourcesBySettersAndByUrlConnect(@TempDir Path dir) throws Exception
	{
		try (Connection connection = setUp(new CacheDataSource()).getConnection()) {
			assertTrue(TestServer.count(connection, "INFORMATION_SCHEMA.SCHEMATA") > 0);
		}
		Path log = dir.resolve("ds.log");
		CacheDataSource byUrl = new CacheDataSource();
		// The URL form carries the namespace, then the log file and, after the colon, an event
		// class; the log must then show received traffic.
		byUrl.setURL("jdbc:Cache://127.0.0.1:" + TestServer.port() + "/USER/" + log + ":Some.EventClass");
		try (Connection connection = byUrl.getConnection(TestServer.USER, TestServer.PASSWORD)) {
			assertTrue(TestServer.count(connection, "INFORMATION_SCHEMA.SCHEMATA") > 0);
		}
		assertTrue(Files.readString(log).contains("Received: [Job number = "));
	}

	@Test
	void thePoolHandsBackTheSameConnectionUntilRestarted() throws Exception
	{
		CacheConnectionPoolDataSource pool = setUp(new CacheConnectionPoolDataSource());
		// Restarting first clears the pool, so the counts below start from zero.
		pool.restartConnectionPool();
		Connection first = pool.getConnection();
		// Closing returns the connection to the pool, so the count rises to 1, and the next
		// getConnection hands back the same object and leaves 0.
		first.close();
		assertEquals(1, pool.getPoolCount());
		Connection second = pool.getConnection();
		assertSame(first, second);
		assertEquals(0, pool.getPoolCount());
		second.close();
		// The second close put the connection back in the pool; restarting empties the pool and
		// really closes it, so isClosed turns true.
		pool.restartConnectionPool();
		assertEquals(0, pool.getPoolCount());
		assertTrue(second.isClosed());
	}

	@Test
	void aListenerHearsTheCloseOfItsConnection() throws Exception
	{
		PooledConnection pooled = setUp(new CacheConnectionPoolDataSource()).getPooledConnection();
		List<ConnectionEvent> closed = new ArrayList<>();
		pooled.addConnectionEventListener(new ConnectionEventListener() {
			public void connectionClosed(ConnectionEvent event) { closed.add(event); }
			public void connectionErrorOccurred(ConnectionEvent event) { }
		});
		// Closing the logical connection must fire exactly one connectionClosed event whose source
		// is the pooled connection.
		pooled.getConnection().close();
		assertEquals(1, closed.size());
		assertSame(pooled, closed.get(0).getSource());
		pooled.close();
	}

	@Test
	void theLogWriterGetsTheTrafficWithFetchedRows() throws Exception
	{
		try (Connection connection = TestServer.connect()) {
			Statement statement = connection.createStatement();
			statement.executeUpdate("CREATE TABLE LOGGED (N INTEGER, S VARCHAR(40))");
			// Rows 1 to 5 hold x and row 6 holds 28 Q's; the log is later searched for 14 of them.
			for (int i = 1; i <= 6; i++)
				statement.executeUpdate("INSERT INTO LOGGED VALUES (" + i + ", '" + (i == 6 ? "Q".repeat(28) : "x") + "')");
		}
		StringWriter log = new StringWriter();
		CacheDataSource source = setUp(new CacheDataSource());
		source.setLogWriter(new PrintWriter(log));
		try (Connection connection = source.getConnection()) {
			Statement statement = connection.createStatement();
			// A fetch size of 2 splits the six rows into several fetches from the server.
			statement.setFetchSize(2);
			ResultSet rows = statement.executeQuery("SELECT S FROM LOGGED ORDER BY N");
			while (rows.next()) rows.getString(1);
		}
		String text = log.toString();
		assertTrue(text.contains("Sent: [Job number = "));
		// row 6 arrives in the third batch, by fetch
		assertTrue(text.contains("Q".repeat(14)));
	}
}
