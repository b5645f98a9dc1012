/*
 * Runs each SQL text passed to execute, executeQuery or executeUpdate through a new
 * CachePreparedStatement on the shared connection. Before that it closes the one made for the
 * previous text and copies the row, fetch and field-size limits into the new one. Results and
 * update counts are forwarded from that current prepared statement; this statement's own fields
 * answer only before the first text runs. At construction the statement builds its own InStream
 * and OutStream over the connection's sockets. The column descriptors and hasRowID flag it holds
 * are what the result-set metadata reads. A batch is a list of SQL texts replayed one at a time
 * through executeUpdate.
 */
package com.selberix.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Vector;

/**
 * CacheStatement implements java.sql.Statement. Each SQL text runs through a prepared statement
 * of its own on the same connection; the statement keeps its own InStream and OutStream, so the
 * rows of its result set stay in its own wire.
 */
public class CacheStatement implements Statement
{
	protected CacheConnection connection;
	protected InStream input;
	protected OutStream output;
	protected int resultSetType;
	protected int resultSetConcurrency;
	/**
	 * These limits take effect only when statementFor copies them into the next prepared
	 * statement, so a change made after an execute applies from the next SQL text on.
	 */
	protected int maxRows = 0;
	protected int maxFieldSize = 0;
	protected int fetchSize = 0;

	/** Column descriptors of the result, the %ID column first when the statement added it */
	protected Vector columns = new Vector();

	/** True when %ID was added as the first column */
	protected boolean hasRowID = false;

	/** True once the server said no rows follow the ones in the wire */
	protected boolean fetchDone = true;

	protected CacheResultSet resultSet;
	/**
	 * getUpdateCount returns this -1 only while no prepared statement has been made yet.
	 */
	protected int updateCount = -1;
	protected boolean closed = false;

	/** The prepared statement that runs the last SQL text of a plain statement */
	private CachePreparedStatement current;
	private Vector batch = new Vector();

	CacheStatement(CacheConnection connection, int resultSetType, int resultSetConcurrency)
	{
		this.connection = connection;
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
		// The streams sit on the connection's shared sockets but hold their own wires, which keeps
		// this statement's rows apart from those of other statements.
		input = new InStream(connection, connection.socketInput, connection.logFile);
		output = new OutStream(connection.socketOutput, connection.logFile);
		connection.setServerType(input.wire);
		connection.setServerType(output.wire);
	}

	/** Reads a reply header on this statement's stream; a server error is read from its wire */
	protected int receive(int id, int streamOption, int allowedError) throws SQLException
	{
		// Must come before readHeader, because the connection is told which stream the coming
		// reply is read from.
		connection.lastInput = input;
		return input.readHeader(id, streamOption, allowedError);
	}

	protected void checkClosed() throws SQLException
	{
		// Vendor code 460 with SQLState S1000; every execute path reaches this check through
		// statementFor.
		if (closed) throw new SQLException("Statement closed", "S1000", 460);
	}

	private CachePreparedStatement statementFor(String sql) throws SQLException
	{
		checkClosed();
		// Only one prepared statement lives at a time, so getResultSet and getUpdateCount answer
		// for the newest SQL text only.
		if (current != null) current.close();
		current = new CachePreparedStatement(connection, resultSetType, resultSetConcurrency, sql);
		current.maxRows = maxRows;
		current.fetchSize = fetchSize;
		current.setMaxFieldSize(maxFieldSize);
		return current;
	}

	/** The descriptor of user column i; the %ID column a statement added is not numbered */
	protected Descriptor userColumn(int i) throws SQLException
	{
		// Without %ID, user column 1 is descriptor 0. With %ID at index 0, user column 1 is
		// descriptor 1. An item outside 0..size-1 throws S1002, vendor code 463.
		int item = hasRowID ? i : i - 1;
		if (item < 0 || item >= columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		return (Descriptor)columns.elementAt(item);
	}

	/**
	 * Unlike userColumn, these helpers number over all descriptors, %ID included when present.
	 * They do no bounds check, so a bad i ends in Vector's ArrayIndexOutOfBoundsException rather
	 * than an SQLException.
	 */
	protected String getColumnName(int i)
	{
		return ((Descriptor)columns.elementAt(i - 1)).name;
	}

	protected String getColumnTableName(int i)
	{
		return ((Descriptor)columns.elementAt(i - 1)).tableName;
	}

	protected int getColumnType(int i)
	{
		return ((Descriptor)columns.elementAt(i - 1)).type;
	}

	protected int getColumnNullable(int i)
	{
		return ((Descriptor)columns.elementAt(i - 1)).nullable;
	}

	/**
	 * Runs the last query again with the same values and resets the rows.
	 */
	protected void updateResultSet() throws SQLException
	{
		// Needs an earlier execute, since it forwards to the prepared statement of the last SQL
		// text.
		current.updateResultSet();
	}

	public ResultSet executeQuery(String sql) throws SQLException
	{
		return statementFor(sql).executeQuery();
	}

	public int executeUpdate(String sql) throws SQLException
	{
		return statementFor(sql).executeUpdate();
	}

	public boolean execute(String sql) throws SQLException
	{
		return statementFor(sql).execute();
	}

	public ResultSet getResultSet() throws SQLException
	{
		// Before any execute there is no prepared statement, so this statement's own resultSet
		// field is returned.
		return current != null ? current.getResultSet() : resultSet;
	}

	public int getUpdateCount() throws SQLException
	{
		return current != null ? current.getUpdateCount() : updateCount;
	}

	public void addBatch(String sql) throws SQLException
	{
		checkClosed();
		// Only the text is stored; nothing goes to the server until executeBatch.
		batch.add(sql);
	}

	public void clearBatch() throws SQLException
	{
		batch.clear();
	}

	public int[] executeBatch() throws SQLException
	{
		// Counts come back in the order the texts were added; an empty batch gives an empty array
		// without running anything.
		int[] counts = new int[batch.size()];
		try {
			// Each text replaces the previous prepared statement through statementFor. If the
			// second of three texts throws, the first has already run, the third never runs, and
			// no counts are returned.
			for (int i = 0; i < counts.length; i++)
				counts[i] = executeUpdate((String)batch.elementAt(i));
		} finally {
			// Clears the batch after success or failure alike, so a failed batch cannot be rerun
			// by calling executeBatch again.
			batch.clear();
		}
		return counts;
	}

	public void close() throws SQLException
	{
		// A second close does nothing.
		if (closed) return;
		if (current != null) current.close();
		if (resultSet != null) resultSet.close();
		// Set only after both closes succeed; if one of them throws, the statement still reports
		// itself open.
		closed = true;
	}

	public boolean isClosed() throws SQLException
	{
		return closed;
	}

	public int getMaxFieldSize() throws SQLException
	{
		return maxFieldSize;
	}

	/** The limit is handed to the wire, which cuts binary and character values */
	public void setMaxFieldSize(int max) throws SQLException
	{
		maxFieldSize = max;
		// Applied to this statement's own wire at once, while prepared statements get the limit
		// when statementFor makes them.
		input.wire.setMaxFieldSize(max);
	}

	public int getMaxRows() throws SQLException
	{
		return maxRows;
	}

	public void setMaxRows(int max) throws SQLException
	{
		maxRows = max;
	}

	public void setFetchSize(int rows) throws SQLException
	{
		fetchSize = rows;
	}

	public int getFetchSize() throws SQLException
	{
		return fetchSize;
	}

	public int getResultSetConcurrency() throws SQLException
	{
		return resultSetConcurrency;
	}

	public int getResultSetType() throws SQLException
	{
		return resultSetType;
	}

	public Connection getConnection() throws SQLException
	{
		return connection;
	}

	public void setEscapeProcessing(boolean enable) throws SQLException
	{
		// The remaining Statement methods all throw SQLState IM001.
		throw new SQLException("Not supported", "IM001");
	}

	public int getQueryTimeout() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setQueryTimeout(int seconds) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void cancel() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public SQLWarning getWarnings() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void clearWarnings() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setCursorName(String name) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean getMoreResults() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean getMoreResults(int current) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setFetchDirection(int direction) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public int getFetchDirection() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public ResultSet getGeneratedKeys() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public int getResultSetHoldability() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setPoolable(boolean poolable) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean isPoolable() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void closeOnCompletion() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean isCloseOnCompletion() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public Object unwrap(Class iface) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean isWrapperFor(Class iface) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}
}
