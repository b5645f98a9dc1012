/*
 * Checks connecting through CacheDriver, DriverManager and CacheDataSource against the test
 * server. One test puts a loopback relay between the driver and the server. The relay forwards
 * requests as they come but feeds replies one byte at a time, so a reader that expects a whole
 * reply in one read would fail there. Other tests check that rollback and commit are seen from a
 * second connection. They also check that a log file named in the URL receives sent and received
 * traffic tagged with one job number. A later URL without an event class must not carry over the
 * one from an earlier URL.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionTest
{
	@Test
	void loginTakesEitherPropertyNamesAndRefusesAWrongPassword() throws Exception
	{
		Properties info = new Properties();
		// These property names differ in case from the lower-case user and password used
		// elsewhere; both forms must log in.
		info.setProperty("Username", TestServer.USER);
		info.setProperty("Password", TestServer.PASSWORD);
		try (Connection connection = new CacheDriver().connect(TestServer.url(), info)) {
			assertTrue(TestServer.count(connection, "INFORMATION_SCHEMA.SCHEMATA") > 0);
		}
		SQLException refused = assertThrows(SQLException.class,
				() -> DriverManager.getConnection(TestServer.url(), TestServer.USER, "wrong"));
		// A wrong password fails with error code 402, and the message starts with JDBCError's text
		// for that code.
		assertEquals(402, refused.getErrorCode());
		assertTrue(refused.getMessage().startsWith(JDBCError.getErrorMessage(402)));
	}

	@Test
	void repliesThatArriveByteByByteAreReadWhole() throws Exception
	{
		int port = TestServer.port();
		// Port 0 picks a free port, and a backlog of 1 is enough for the single client that
		// connects.
		try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// hands the requests on as they come and the replies one byte at a time
			new Thread(() -> {
				try (Socket client = relay.accept(); Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
					client.setTcpNoDelay(true);
					// Requests are copied in their own thread so both directions flow at once;
					// exceptions are ignored because the sockets close when the test ends.
					new Thread(() -> {
						try { client.getInputStream().transferTo(server.getOutputStream()); } catch (IOException e) { }
					}).start();
					InputStream replies = server.getInputStream();
					// Each reply byte is written alone, with a 1 ms pause and no delay on the
					// client socket, so the driver sees replies split across many reads.
					for (int b; (b = replies.read()) != -1; Thread.sleep(1)) client.getOutputStream().write(b);
				} catch (Exception e) { }
			}).start();
			CacheDataSource source = new CacheDataSource();
			source.setURL("jdbc:Cache://127.0.0.1:" + relay.getLocalPort() + "/USER");
			source.setLoginTimeout(5);
			try (Connection connection = source.getConnection(TestServer.USER, TestServer.PASSWORD)) {
				assertTrue(TestServer.count(connection, "INFORMATION_SCHEMA.SCHEMATA") > 0);
			}
		}
	}

	@Test
	void rollbackDropsAndCommitKeepsARow() throws Exception
	{
		// The reader is a separate connection, so its counts show only what the writer has
		// committed.
		try (Connection writer = TestServer.connect(); Connection reader = TestServer.connect()) {
			Statement statement = writer.createStatement();
			statement.executeUpdate("CREATE TABLE TX (N INTEGER)");
			// Auto-commit is turned off only after the CREATE, so the table stays while the first
			// insert is rolled back.
			writer.setAutoCommit(false);
			statement.executeUpdate("INSERT INTO TX VALUES (1)");
			writer.rollback();
			assertEquals(0, TestServer.count(reader, "TX"));
			statement.executeUpdate("INSERT INTO TX VALUES (2)");
			writer.commit();
			assertEquals(1, TestServer.count(reader, "TX"));
		}
	}

	@Test
	void logFileOfTheUrlGetsTheTrafficWithTheJobNumber(@TempDir Path dir) throws Exception
	{
		Path log = dir.resolve("traffic.log");
		// The log path is appended after the namespace as one more URL segment.
		try (Connection connection = DriverManager.getConnection(TestServer.url() + "/" + log, TestServer.USER, TestServer.PASSWORD)) {
			TestServer.count(connection, "INFORMATION_SCHEMA.SCHEMATA");
		}
		String text = Files.readString(log);
		// The job number of the first sent entry must reappear on a received entry, which ties
		// request and reply together.
		Matcher sent = Pattern.compile("Sent: \\[Job number = (\\d+)\\]").matcher(text);
		assertTrue(sent.find());
		assertTrue(text.contains("Received: [Job number = " + sent.group(1) + "]"));
	}

	@Test
	void aUrlWithoutEventClassOrLogNameSendsNoneOfAnEarlierUrl(@TempDir Path dir) throws Exception
	{
		CacheDriver driver = new CacheDriver();
		Properties info = new Properties();
		info.setProperty("user", TestServer.USER);
		info.setProperty("password", TestServer.PASSWORD);
		// The checks below look for 14 X's, half of this 28-character name.
		String eventClass = "X".repeat(28);
		driver.connect(TestServer.url() + "/" + dir.resolve("first.log") + ":" + eventClass, info).close();
		Path second = dir.resolve("second.log");
		// This URL names a log file but no event class, so the second log must hold none of the
		// first connection's X's.
		driver.connect(TestServer.url() + "/" + second, info).close();
		assertTrue(Files.readString(dir.resolve("first.log")).contains("X".repeat(14)));
		assertFalse(Files.readString(second).contains("X".repeat(14)));
		// A URL ending in a bare slash, with neither log name nor event class, must still connect.
		driver.connect(TestServer.url() + "/", info).close();
	}
}
