/*
 * Checks prepared statements against the test server. Each setter type is written and read back,
 * and the statement then reruns with new values. Literals and markers mix in one text, a batch
 * returns its counts, and streams fill LOB columns. Preparing the same text twice reuses the
 * server cursor number of the first prepare. The last test nests two open result sets of one query
 * text, with small fetch sizes, to show that each statement keeps its own rows across fetches.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class PreparedStatementTest
{
	/**
	 * Eleven columns, one for each setter type tested, in the order the markers bind them.
	 */
	private static final String COLUMNS = "(I INTEGER, L BIGINT, SH SMALLINT, D DECIMAL(12,3), F DOUBLE, "
			+ "V VARCHAR(30), BI VARBINARY(10), DT DATE, T TIME, TS TIMESTAMP, BO BOOLEAN)";

	@Test
	void everySetterTypeReadsBackAndTheStatementRunsAgain() throws Exception
	{
		try (Connection connection = TestServer.connect()) {
			connection.createStatement().executeUpdate("CREATE TABLE PTYPES " + COLUMNS);
			PreparedStatement insert = connection.prepareStatement("INSERT INTO PTYPES VALUES (?,?,?,?,?,?,?,?,?,?,?)");
			// The timestamp is written and read with the same UTC calendar, so the comparison
			// holds whatever the local time zone.
			Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			insert.setInt(1, 1);
			// -5000000000 needs more than 32 bits, and -300 more than one byte.
			insert.setLong(2, -5000000000L);
			insert.setShort(3, (short)-300);
			insert.setBigDecimal(4, new BigDecimal("-123.456"));
			insert.setDouble(5, 1.5e-7);
			// The euro sign lies outside ISO-8859-1, so this checks text beyond one byte per
			// character.
			insert.setString(6, "wide \u20ac");
			insert.setBytes(7, new byte[] {0, 1, (byte)255});
			insert.setDate(8, Date.valueOf("1999-12-31"));
			insert.setTime(9, Time.valueOf("23:59:58"));
			insert.setTimestamp(10, Timestamp.valueOf("2001-02-03 04:05:06.789"), utc);
			insert.setBoolean(11, true);
			assertEquals(1, insert.executeUpdate());
			// The same statement runs again: a Byte goes in through setObject and every other
			// column is set null with Types.NULL.
			insert.setObject(1, Byte.valueOf((byte)2));
			for (int i = 2; i <= 11; i++) insert.setNull(i, Types.NULL);
			assertEquals(1, insert.executeUpdate());

			ResultSet rows = connection.createStatement().executeQuery("SELECT * FROM PTYPES ORDER BY I");
			assertTrue(rows.next());
			assertEquals(-5000000000L, rows.getLong(2));
			assertEquals(-300, rows.getShort(3));
			assertEquals(new BigDecimal("-123.456"), rows.getBigDecimal(4));
			assertEquals(1.5e-7, rows.getDouble(5));
			assertEquals("wide \u20ac", rows.getString(6));
			assertArrayEquals(new byte[] {0, 1, (byte)255}, rows.getBytes(7));
			assertEquals(Date.valueOf("1999-12-31"), rows.getDate(8));
			assertEquals(Time.valueOf("23:59:58"), rows.getTime(9));
			assertEquals(Timestamp.valueOf("2001-02-03 04:05:06.789"), rows.getTimestamp(10, utc));
			assertTrue(rows.getBoolean(11));
			assertTrue(rows.next());
			assertEquals(2, rows.getInt(1));
			// Each null column must give null from getObject and set wasNull.
			for (int i = 2; i <= 11; i++) {
				assertNull(rows.getObject(i));
				assertTrue(rows.wasNull());
			}
			assertFalse(rows.next());
		}
	}

	@Test
	void literalsAndMarkersBindTogether() throws Exception
	{
		try (Connection connection = TestServer.connect()) {
			connection.createStatement().executeUpdate("CREATE TABLE MIX (A INTEGER, B VARCHAR(10), C VARCHAR(10), D INTEGER)");
			// The literals 5 and 'lit' take no marker numbers, so the two markers are 1 and 2, and
			// setting 3 fails with S1093.
			PreparedStatement insert = connection.prepareStatement("INSERT INTO MIX VALUES (5, ?, 'lit', ?)");
			insert.setString(1, "marker");
			insert.setInt(2, 9);
			insert.executeUpdate();
			ResultSet rows = connection.createStatement().executeQuery("SELECT A, B, C, D FROM MIX");
			assertTrue(rows.next());
			assertEquals(5, rows.getInt(1));
			assertEquals("marker", rows.getString(2));
			assertEquals("lit", rows.getString(3));
			assertEquals(9, rows.getInt(4));
			SQLException past = assertThrows(SQLException.class, () -> insert.setInt(3, 1));
			assertEquals("S1093", past.getSQLState());
		}
	}

	@Test
	void aBatchOfThreeSetsGivesThreeCounts() throws Exception
	{
		try (Connection connection = TestServer.connect()) {
			connection.createStatement().executeUpdate("CREATE TABLE BATCH (N INTEGER, S VARCHAR(5))");
			PreparedStatement insert = connection.prepareStatement("INSERT INTO BATCH VALUES (?, ?)");
			for (int i = 1; i <= 3; i++) {
				insert.setInt(1, i);
				insert.setString(2, "s" + i);
				insert.addBatch();
			}
			// Each of the three added parameter sets inserts one row, giving counts 1, 1, 1 and a
			// sum of 1 + 2 + 3 = 6.
			assertArrayEquals(new int[] {1, 1, 1}, insert.executeBatch());
			ResultSet rows = connection.createStatement().executeQuery("SELECT SUM(N) FROM BATCH");
			assertTrue(rows.next());
			assertEquals(6, rows.getInt(1));
		}
	}

	@Test
	void streamsFillBlobAndClobColumns() throws Exception
	{
		try (Connection connection = TestServer.connect()) {
			connection.createStatement().executeUpdate("CREATE TABLE STREAMS (N INTEGER, B BLOB, C CLOB, A VARCHAR(10))");
			byte[] data = new byte[5000];
			// i * 7 cast to byte wraps around, and since 7 shares no factor with 256, the 5000
			// bytes cover every byte value.
			for (int i = 0; i < data.length; i++) data[i] = (byte)(i * 7);
			String text = "streamed text";
			PreparedStatement insert = connection.prepareStatement("INSERT INTO STREAMS VALUES (?, ?, ?, ?)");
			insert.setInt(1, 1);
			insert.setBinaryStream(2, new ByteArrayInputStream(data), data.length);
			insert.setCharacterStream(3, new StringReader(text), text.length());
			// An ASCII stream of 5 bytes fills a VARCHAR column, not a CLOB.
			insert.setAsciiStream(4, new ByteArrayInputStream("ascii".getBytes()), 5);
			insert.executeUpdate();
			ResultSet rows = connection.createStatement().executeQuery("SELECT B, C, A FROM STREAMS");
			assertTrue(rows.next());
			assertArrayEquals(data, rows.getBlob(1).getBytes(1, data.length));
			assertEquals(text, rows.getClob(2).getSubString(1, text.length()));
			assertEquals("ascii", rows.getString(3));
		}
	}

	@Test
	void aSecondPrepareOfTheSameTextTakesTheCachedPrepare() throws Exception
	{
		try (Connection connection = TestServer.connect()) {
			CachePreparedStatement first = (CachePreparedStatement)connection.prepareStatement("SELECT * FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?");
			// The counter is read after the first prepare; if the second prepare takes the cached
			// one, the number stays put and both statements share a server cursor number.
			int prepared = ((CacheConnection)connection).nextServerCursorNumber;
			// The first statement is closed before the second prepare, yet the cached prepare
			// still serves the second.
			first.close();
			CachePreparedStatement second = (CachePreparedStatement)connection.prepareStatement("SELECT * FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?");
			assertEquals(prepared, ((CacheConnection)connection).nextServerCursorNumber);
			assertEquals(first.serverCursorNumber, second.serverCursorNumber);
			second.setString(1, "PUBLIC");
			ResultSet rows = second.executeQuery();
			assertTrue(rows.next());
			assertEquals("PUBLIC", rows.getString("SCHEMA_NAME"));
		}
	}

	@Test
	void twoOpenStatementsOfOneTextReadTheirOwnRows() throws Exception
	{
		try (Connection connection = TestServer.connect()) {
			Statement outerStatement = connection.createStatement(), innerStatement = connection.createStatement();
			outerStatement.executeUpdate("CREATE TABLE NESTED (ID INTEGER)");
			for (int i = 1; i <= 5; i++)
				outerStatement.executeUpdate("INSERT INTO NESTED VALUES (" + i + ")");
			// Fetch size 2 makes both result sets fetch from the server several times while the
			// other is open, so any mix-up between their cursors would show as wrong IDs.
			outerStatement.setFetchSize(2);
			innerStatement.setFetchSize(2);
			ResultSet outer = outerStatement.executeQuery("SELECT ID FROM NESTED ORDER BY ID");
			int passes = 0;
			while (outer.next()) {
				assertEquals(++passes, outer.getInt(1));
				// Running the inner query again on each pass replaces the previous inner result
				// and restarts at ID 1.
				ResultSet inner = innerStatement.executeQuery("SELECT ID FROM NESTED ORDER BY ID");
				int n = 0;
				while (inner.next())
					assertEquals(++n, inner.getInt(1));
				assertEquals(5, n);
			}
			assertEquals(5, passes);
		}
	}
}
