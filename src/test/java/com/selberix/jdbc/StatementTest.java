/*
 * Checks plain statements against the test server. Literal values of each column type must read
 * back through typed getters, getObject and metadata. Date and timestamp escapes must work in a
 * query, and a max field size must shorten text. Quotes must stay intact in the text sent. Later
 * tests check fetch-size batching and max rows, and that execute tells a result set from an update
 * count. A missing table must raise server error code 30, with JDBCError's message for that code.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class StatementTest
{
	@Test
	void literalValuesReadBackWithTheirColumnTypes() throws Exception
	{
		try (Connection connection = TestServer.connect()) {
			Statement statement = connection.createStatement();
			statement.executeUpdate("CREATE TABLE TYPES (I INTEGER, D DECIMAL(10,2), F DOUBLE, V VARCHAR(20), "
					+ "DT DATE, T TIME, TS TIMESTAMP, N VARCHAR(5))");
			// The doubled quote in 'it''s' is SQL's escape for one quote, and the date is a leap
			// day.
			assertEquals(1, statement.executeUpdate("INSERT INTO TYPES VALUES (-7, 12.50, 3.25, 'it''s', "
					+ "'2024-02-29', '10:20:30', '2024-02-29 10:20:30.5', NULL)"));
			ResultSet rows = statement.executeQuery("SELECT * FROM TYPES");
			assertTrue(rows.next());
			assertEquals(-7, rows.getInt(1));
			assertEquals(new BigDecimal("12.50"), rows.getBigDecimal("d"));
			assertEquals(3.25, rows.getDouble(3));
			assertEquals("it's", rows.getString("V"));
			assertEquals(Date.valueOf("2024-02-29"), rows.getDate(5));
			assertEquals(Time.valueOf("10:20:30"), rows.getTime(6));
			assertEquals(Timestamp.valueOf("2024-02-29 10:20:30.5"), rows.getTimestamp(7));
			// wasNull reflects only the last getter, here the non-null timestamp.
			assertFalse(rows.wasNull());
			assertNull(rows.getString(8));
			assertTrue(rows.wasNull());
			assertEquals(Integer.valueOf(-7), rows.getObject(1));
			assertEquals(new BigDecimal("12.50"), rows.getObject(2));
			assertEquals(Double.valueOf(3.25), rows.getObject(3));
			assertEquals(Timestamp.valueOf("2024-02-29 10:20:30.5"), rows.getObject(7));
			assertNull(rows.getObject(8));
			assertFalse(rows.next());
			ResultSetMetaData meta = rows.getMetaData();
			assertEquals(8, meta.getColumnCount());
			// Column indexes are one-based, so DT is 5 and TS is 7.
			assertEquals(Types.DATE, meta.getColumnType(5));
			assertEquals(7, rows.findColumn("TS"));
			// Both escape forms, including the upper-case TS with inner spaces, must match the
			// stored row.
			rows = statement.executeQuery("SELECT COUNT(*) FROM TYPES WHERE DT = {d '2024-02-29'} AND TS = { TS '2024-02-29 10:20:30.5' }");
			assertTrue(rows.next());
			assertEquals(1, rows.getInt(1));
			// character values are cut to half the field size in characters
			statement.setMaxFieldSize(4);
			rows = statement.executeQuery("SELECT V FROM TYPES");
			assertTrue(rows.next());
			// A field size of 4 allows 4 / 2 = 2 characters, so the stored it's reads back as it.
			assertEquals("it", rows.getString(1));
		}
	}

	@Test
	void theTextKeepsQuotesInAParenthesizedLiteralAndDollarWords() throws Exception
	{
		try (Connection connection = TestServer.connect()) {
			Statement statement = connection.createStatement();
			statement.executeUpdate("CREATE TABLE QUOTES (V VARCHAR(10))");
			statement.executeUpdate("INSERT INTO QUOTES VALUES ('it''s')");
			// The literal inside the IN parentheses must keep its doubled quote, or the stored row
			// would not match.
			ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM QUOTES WHERE V IN ('it''s')");
			assertTrue(rows.next());
			assertEquals(1, rows.getInt(1));
		}
		// The Preparser must leave the $H word unchanged in the text it produces.
		Preparser preparser = new Preparser("SELECT $H FROM T", false, false);
		preparser.preparse();
		assertEquals("SELECT $H FROM T", preparser.getPreparsedSQL());
	}

	@Test
	void rowsArriveInBatchesOfTheFetchSizeAndStopAtMaxRows() throws Exception
	{
		try (Connection connection = TestServer.connect()) {
			Statement statement = connection.createStatement();
			statement.executeUpdate("CREATE TABLE TEN (N INTEGER, S VARCHAR(10))");
			for (int i = 1; i <= 10; i++)
				statement.addBatch("INSERT INTO TEN VALUES (" + i + ", 'row" + i + "')");
			assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, statement.executeBatch());
			// With fetch size 3, the ten rows need several fetches, so rows past the third come
			// from later fetches.
			statement.setFetchSize(3);
			ResultSet rows = statement.executeQuery("SELECT N, S FROM TEN ORDER BY N");
			int n = 0;
			while (rows.next()) {
				n++;
				// the second column alone on some rows, both on the others
				if (n % 2 == 0) assertEquals(n, rows.getInt(1));
				assertEquals("row" + n, rows.getString(2));
			}
			assertEquals(10, n);
			// Max rows 4 cuts the result at four rows, though the table holds ten.
			statement.setMaxRows(4);
			rows = statement.executeQuery("SELECT N FROM TEN");
			n = 0;
			while (rows.next()) n++;
			assertEquals(4, n);
		}
	}

	@Test
	void executeTellsRowsFromCounts() throws Exception
	{
		try (Connection connection = TestServer.connect()) {
			Statement statement = connection.createStatement();
			// execute returns false for statements with no result set; the insert's update count
			// is then 1.
			assertFalse(statement.execute("CREATE TABLE EXE (N INTEGER)"));
			assertFalse(statement.execute("INSERT INTO EXE VALUES (3)"));
			assertEquals(1, statement.getUpdateCount());
			assertTrue(statement.execute("SELECT N FROM EXE"));
			ResultSet rows = statement.getResultSet();
			assertTrue(rows.next());
			assertEquals(3, rows.getInt(1));
		}
	}

	@Test
	void aMissingTableIsServerError30() throws Exception
	{
		try (Connection connection = TestServer.connect()) {
			SQLException missing = assertThrows(SQLException.class,
					() -> connection.createStatement().executeQuery("SELECT * FROM NO_SUCH_TABLE"));
			assertEquals(30, missing.getErrorCode());
			assertTrue(missing.getMessage().startsWith(JDBCError.getErrorMessage(30)));
		}
	}
}
