/*
 * Checks callable statements against the test server. The stored routines are created once before
 * all tests. Each test then opens its own connection, binds inputs, registers outputs and reads
 * them back after execute. The tests pin down how positions are numbered: a leading return marker
 * takes position one, literal arguments take no position, and a position past the last marker
 * fails with SQL state S1093. The last test runs the Preparser alone, with no server, to check
 * that a time escape keeps its fraction of a second.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Types;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CallableStatementTest
{
	/**
	 * Runs once for the class, so every test shares P, F and PT. P doubles A into B and appends an
	 * exclamation mark to C.
	 */
	@BeforeAll
	static void createRoutines() throws Exception
	{
		try (Connection connection = TestServer.connect()) {
			Statement statement = connection.createStatement();
			statement.executeUpdate("CREATE PROCEDURE P(IN A INTEGER, OUT B INTEGER, INOUT C VARCHAR(20)) "
					+ "BEGIN ATOMIC SET B = A * 2; SET C = C || '!'; END");
			statement.executeUpdate("CREATE FUNCTION F(X INTEGER) RETURNS INTEGER RETURN X + 1");
			statement.executeUpdate("CREATE PROCEDURE PT(OUT T TIME, OUT N INTEGER) BEGIN ATOMIC SET T = TIME '10:20:30'; SET N = 3; END");
		}
	}

	@Test
	void outAndInoutValuesComeBack() throws Exception
	{
		try (Connection connection = TestServer.connect()) {
			CallableStatement call = connection.prepareCall("{call P(?, ?, ?)}");
			// With A = 5, P sets B to 10 and turns 'hi' into 'hi!'.
			call.setInt(1, 5);
			call.registerOutParameter(2, Types.INTEGER);
			call.setString(3, "hi");
			call.registerOutParameter(3, Types.VARCHAR);
			call.execute();
			assertEquals(10, call.getInt(2));
			assertFalse(call.wasNull());
			assertEquals("hi!", call.getString(3));
			assertEquals(Integer.valueOf(10), call.getObject(2));
			// Sending null for the INOUT value makes C || '!' null in SQL, so the second run reads
			// null and wasNull reports it.
			call.setNull(3, Types.VARCHAR);
			call.execute();
			assertNull(call.getString(3));
			assertTrue(call.wasNull());
		}
	}

	@Test
	void aFunctionsValueIsPositionOne() throws Exception
	{
		try (Connection connection = TestServer.connect()) {
			// The leading ? = takes position one, so the function's own argument is position two:
			// 41 comes back as 42.
			CallableStatement call = connection.prepareCall("{? = call F(?)}");
			call.registerOutParameter(1, Types.INTEGER);
			call.setInt(2, 41);
			call.execute();
			assertEquals(42, call.getInt(1));
		}
	}

	@Test
	void literalArgumentsAreBoundAndNotNumbered() throws Exception
	{
		try (Connection connection = TestServer.connect()) {
			// The literal 5 fills A, so the markers for B and C are numbered 1 and 2 rather than 2
			// and 3.
			CallableStatement call = connection.prepareCall("{call P(5, ?, ?)}");
			call.registerOutParameter(1, Types.INTEGER);
			call.setString(2, "a");
			call.registerOutParameter(2, Types.VARCHAR);
			call.execute();
			assertEquals(10, call.getInt(1));
			assertEquals("a!", call.getObject(2));
			// a quoted '?' is a value, not a marker
			CallableStatement quoted = connection.prepareCall("{call P(5, ?, '?')}");
			quoted.registerOutParameter(1, Types.INTEGER);
			quoted.execute();
			assertEquals(10, quoted.getInt(1));
			// With the second argument quoted, only one marker remains, so position 2 is past the
			// last and setString fails.
			SQLException past = assertThrows(SQLException.class, () -> quoted.setString(2, "x"));
			assertEquals("S1093", past.getSQLState());
		}
	}

	@Test
	void aTimeObjectComesFromTheOutputValues() throws Exception
	{
		try (Connection connection = TestServer.connect()) {
			// "? =" on a procedure puts an entry in front of the output values
			CallableStatement call = connection.prepareCall("{? = call PT(?, ?)}");
			// Position one is taken by the leading entry, which shifts T and N to positions two
			// and three.
			call.registerOutParameter(1, Types.INTEGER);
			call.registerOutParameter(2, Types.TIME);
			call.registerOutParameter(3, Types.INTEGER);
			call.execute();
			assertEquals(Time.valueOf("10:20:30"), call.getObject(2));
			assertEquals(3, call.getInt(3));
		}
	}

	@Test
	void registeringAPositionPastTheLastFails() throws Exception
	{
		try (Connection connection = TestServer.connect()) {
			CallableStatement call = connection.prepareCall("{call P(?, ?, ?)}");
			// P's call has three markers, so position 4 is one past the last.
			SQLException past = assertThrows(SQLException.class, () -> call.registerOutParameter(4, Types.INTEGER));
			assertEquals("S1093", past.getSQLState());
		}
	}

	@Test
	void aTimeEscapeKeepsItsFraction() throws Exception
	{
		// The parsed parameter 0 holds the escape's Time; its .5 second shows as 500 milliseconds
		// over the whole-second value.
		Preparser preparser = new Preparser("{call P({t '10:20:30.5'})}", true, false);
		preparser.preparse();
		Time time = (Time)preparser.getParameter(0).getParameterValue();
		assertEquals(Time.valueOf("10:20:30").getTime() + 500, time.getTime());
	}
}
