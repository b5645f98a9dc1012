/*
 * Prepares SQL on the server and then binds, sends and runs it. The constructor preparses the
 * text, which turns literals into parameter entries. It then reuses a closed statement's prepare
 * of the same text from the connection's cache, or takes a new cursor, sends PP and reads the
 * statement kind, column info and parameter info. Setters encode each value into its own SysList
 * at the entry found by skipping mode-5 entries, and stream values are held and sent as SW
 * messages just before the execute. executeQuery, executeUpdate and execute send EQ, EU or EP with
 * max rows, fetch size and all entry values, and executeBatch sends every added value set in one
 * EB message.
 */
package com.selberix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Vector;

/**
 * CachePreparedStatement implements java.sql.PreparedStatement. The text is preparsed, so its
 * literals travel as parameters too; those entries have mode 5 and are not numbered by the user.
 */
public class CachePreparedStatement extends CacheStatement implements PreparedStatement
{
	/** One Descriptor per parameter entry the server described */
	protected Vector parameters = new Vector();
	/**
	 * Both the text PP sends and the key of the connection's prepare cache.
	 */
	protected String sqlText;
	/** The Preparser's type after preparse, the server's kind after the prepare */
	protected int statementType;
	/**
	 * Stays 0 for a plain prepared statement; getCachedInfo copies it from a reused prepare.
	 */
	protected int hasReturnValue = 0;
	/**
	 * Cursor number written in this statement's message headers; it is shared with the earlier
	 * statement whose prepare this one reused.
	 */
	protected int serverCursorNumber;
	/**
	 * Filled by executeCall from the EP reply, starting at the first entry, or at the second when
	 * hasReturnValue is 3.
	 */
	protected SysList outputParameterList;

	/**
	 * Kept after preparse because parameterInfo needs its tokens to bind the text's literals.
	 */
	private Preparser preparser;
	/** The encoded value of each entry; null sends a null */
	private SysList[] values = new SysList[0];
	/** Stream parameters by entry: {Integer body type, stream or reader, Integer length} */
	private Object[][] streams = new Object[0][];
	/**
	 * Each element is a shallow copy of values taken by addBatch.
	 */
	private Vector batch = new Vector();

	/**
	 * Body types handed to writeInputStream; CHARACTER_STREAM instead selects writeReader.
	 */
	private static final int ASCII_STREAM = 0;
	private static final int BINARY_STREAM = 1;
	private static final int UNICODE_STREAM = 2;
	private static final int CHARACTER_STREAM = 3;

	/**
	 * Prepares at once, so a failed preparse or PP throws out of the constructor.
	 */
	CachePreparedStatement(CacheConnection connection, int resultSetType, int resultSetConcurrency, String sql) throws SQLException
	{
		super(connection, resultSetType, resultSetConcurrency);
		prepare(sql);
	}

	/**
	 * tableId and crc reach prepare(sql, tableId, crc), which prepares by text alone.
	 */
	CachePreparedStatement(CacheConnection connection, int resultSetType, String sql, int tableId, long crc) throws SQLException
	{
		super(connection, resultSetType, ResultSet.CONCUR_READ_ONLY);
		prepare(sql, tableId, crc);
	}

	/**
	 * Leaves the statement unprepared: parameters is empty, so any setter finds no entry and
	 * throws S1093 until a prepare runs.
	 */
	CachePreparedStatement(CacheConnection connection) throws SQLException
	{
		super(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * An updatable statement has %ID added as its first column. Double quotes delimit names.
	 */
	protected void preparse(String sql) throws SQLException
	{
		preparser = new Preparser(sql, true, resultSetConcurrency == ResultSet.CONCUR_UPDATABLE);
		preparser.preparse();
		sqlText = preparser.getPreparsedSQL();
		statementType = preparser.getStatementType();
		// Only an updatable SELECT gets a row ID; any other statement has none even when
		// updatable.
		hasRowID = resultSetConcurrency == ResultSet.CONCUR_UPDATABLE && statementType == Preparser.SELECT;
	}

	protected void preparse(String sql, int tableId, long crc) throws SQLException
	{
		preparse(sql);
	}

	protected void prepare(String sql, int tableId, long crc) throws SQLException
	{
		prepare(sql);
	}

	protected void prepare(String sql) throws SQLException
	{
		preparse(sql);
		// A reused prepare sends no message at all.
		if (getCachedInfo(sqlText)) return;
		synchronized (connection.messageCount) {
			// The number is bumped under the lock, so two fresh prepares never share a cursor; the
			// third fresh prepare on a connection gets 3.
			serverCursorNumber = ++connection.nextServerCursorNumber;
			output.wire.writeHeader(serverCursorNumber, CacheConnection.PREPARE);
			output.wire.setSQLText(sqlText, connection.protocolVersion);
			output.send(connection.messageCount.getCount());
			// The reply is read before the lock is released, so another thread's reply can't be
			// taken for this one.
			receive(serverCursorNumber, 0, InStream.ALLOW_ERROR_0);
			// The server's kind replaces the Preparser's. Kind 1 is the one whose reply has column
			// info before the parameter info, and which execute runs as a query.
			statementType = input.wire.getInt();
			if (statementType == 1) columnInfo(input.wire);
			parameterInfo(input.wire);
			// Caches the reply's metadata with the cursor, so a later statement with the same text
			// can rebuild its descriptors without a PP.
			connection.addCachedPrepare(sqlText, input.wire.getMetaData(), serverCursorNumber, this);
		}
	}

	/**
	 * Takes an earlier prepare of the same text on this connection, of the same kind of statement
	 * and, for a call, with or without "? =" alike, once the statement that holds it is closed.
	 */
	protected boolean getCachedInfo(String sql) throws SQLException
	{
		CacheConnection.CachedPrepare cached = connection.getCachedPrepare(sql);
		// For example, a cached 2 with a new 1 passes and so does a cached 0 with a new 0, but a
		// cached 2 with a new 0 fails.
		if (cached == null || !cached.statement.closed
				|| (cached.statement instanceof CacheCallableStatement) != (this instanceof CacheCallableStatement)
				|| (cached.statement.hasReturnValue >= 2) != (hasReturnValue == 1))
			return false;
		// The first item, the statement kind, is read and dropped, because the kind is taken from
		// the cached statement.
		SysList info = new SysList(true, cached.metaData);
		serverCursorNumber = cached.cursor;
		// Copied before parameterInfo, which uses it to place the return value entry.
		hasReturnValue = cached.statement.hasReturnValue;
		info.getInt();
		statementType = cached.statement.statementType;
		if (statementType == 1) columnInfo(info);
		parameterInfo(info);
		// The entry now points at this statement, so the text can't be reused again until this
		// statement is closed too.
		cached.statement = this;
		return true;
	}

	/** Column info: count, then name, type, precision, scale, nullable and table name of each */
	protected void columnInfo(SysList list) throws SQLException
	{
		// A count of 0 gives an empty column list.
		int count = list.getInt();
		columns = new Vector(count);
		for (int i = 0; i < count; i++) {
			Descriptor column = new Descriptor();
			column.name = list.getString();
			column.type = list.getInt();
			column.precision = list.getInt();
			column.scale = list.getInt();
			column.nullable = list.getInt();
			column.tableName = list.getString();
			columns.add(column);
		}
	}

	/**
	 * Parameter info: count, then type, precision, scale, nullable and mode of each entry. The
	 * return value of a call is position 1 when hasReturnValue is 2 and hidden when it is 1; 3
	 * puts an entry in front for the "?" of "? =". A literal of the text is bound from its token.
	 */
	protected void parameterInfo(SysList list) throws SQLException
	{
		int count = list.getInt();
		// One extra slot covers the front entry added when hasReturnValue is 3.
		parameters = new Vector(count + 1);
		if (hasReturnValue == 3) {
			// The server does not describe this entry; mode 4 marks it as output, and since 4 is
			// below 5 entry() counts it as position 1.
			Descriptor front = new Descriptor(java.sql.Types.NULL);
			front.mode = 4;
			parameters.add(front);
		}
		for (int i = 0; i < count; i++) {
			// Java evaluates arguments left to right, so the three ints are taken as type,
			// precision and scale in the order they were sent.
			Descriptor parameter = new Descriptor(list.getInt(), list.getInt(), list.getInt());
			parameter.nullable = list.getInt();
			parameter.mode = list.getInt();
			if (i == 0 && hasReturnValue == 2) parameter.mode = 4;
			if (i == 0 && hasReturnValue == 1) parameter.mode = 5;
			parameters.add(parameter);
		}
		// Both arrays are rebuilt here, so every binding made before this point is discarded.
		values = new SysList[parameters.size()];
		streams = new Object[parameters.size()][];
		// With hasReturnValue 1 the hidden entry 0 shifts the tokens, so token t maps to entry
		// t+1; with tokens "?" and 5, the literal is entry 2.
		int offset = hasReturnValue == 1 ? 1 : 0;
		// Stops at whichever runs out first, tokens or entries.
		for (int t = 0; t < preparser.getParametersCount() && t + offset < parameters.size(); t++) {
			Preparser.SQLToken token = preparser.getParameter(t);
			if (token.isQuestionMark()) continue;
			// Mode 5 hides the literal from user numbering and from clearParameters, and its value
			// is fixed here once.
			setParameterMode(t + offset, 5);
			// A DEFAULT token is sent undefined instead of as a value.
			values[t + offset] = encode(token.getParameterValue(), null, token.isDefault());
		}
	}

	protected int getParameterMode(int i)
	{
		return ((Descriptor)parameters.elementAt(i)).mode;
	}

	protected void setParameterMode(int i, int mode)
	{
		((Descriptor)parameters.elementAt(i)).mode = mode;
	}

	protected void setParameterModeAndScale(int i, int mode, int scale)
	{
		Descriptor parameter = (Descriptor)parameters.elementAt(i);
		parameter.mode = mode;
		parameter.scale = scale;
	}

	/**
	 * Modes 2 and 4 count as output, and 4 is also given to the return value entries.
	 */
	protected boolean isOutParameter(int i)
	{
		int mode = getParameterMode(i);
		return mode == 2 || mode == 4;
	}

	/** The index of the entry at user position p: the p-th entry whose mode is below 5 */
	private int entry(int position) throws SQLException
	{
		// With modes 1, 5, 1, position 1 is entry 0 and position 2 is entry 2, while position 3, 0
		// or a negative number throws S1093.
		int cur = 0;
		for (int i = 0; i < parameters.size(); i++) {
			if (getParameterMode(i) < 5 && ++cur == position) return i;
		}
		throw new SQLException("Invalid parameter number", "S1093", 466);
	}

	private SysList encode(Object value, Calendar calendar, boolean undefined) throws SQLException
	{
		// Each value gets its own SysList with the connection's unicode flag and locale, so
		// writeValues can later append it as is.
		SysList item = new SysList();
		connection.setServerType(item);
		// Undefined overrides the value, and a calendar is used only with a non-null value.
		if (undefined) item.setUndefined();
		else if (calendar != null && value != null) item.setParameter(value, calendar);
		else item.setParameter(value);
		return item;
	}

	private void set(int position, Object value) throws SQLException
	{
		set(position, value, null);
	}

	/** A null calendar encodes the value in the default time zone */
	private void set(int position, Object value, Calendar calendar) throws SQLException
	{
		// Clearing the stream slot means a value set after a stream replaces it.
		int i = entry(position);
		values[i] = encode(value, calendar, false);
		streams[i] = null;
	}

	/** A stream goes to the server by SW before the execute; its entry is sent undefined */
	private void setStream(int position, int bodyType, Object stream, int length) throws SQLException
	{
		int i = entry(position);
		// A null stream binds like a null value.
		if (stream == null) {
			set(position, null);
			return;
		}
		values[i] = encode(null, null, true);
		// The length stays an int, and the stream is not read until execute.
		streams[i] = new Object[] {Integer.valueOf(bodyType), stream, Integer.valueOf(length)};
	}

	private void sendStreams() throws SQLException
	{
		// Each stream goes as its own SW exchange keyed by i+1 where other messages put the cursor
		// number, so entry 2 goes as 3, and each reply is read before the next stream.
		for (int i = 0; i < streams.length; i++) {
			if (streams[i] == null) continue;
			int bodyType = ((Integer)streams[i][0]).intValue();
			int length = ((Integer)streams[i][2]).intValue();
			if (bodyType == CHARACTER_STREAM)
				output.wire.writeReader((Reader)streams[i][1], length, connection.protocolVersion, i + 1, CacheConnection.SEND_STREAM);
			else
				output.wire.writeInputStream((InputStream)streams[i][1], length, bodyType, -1, connection.protocolVersion, i + 1, CacheConnection.SEND_STREAM);
			// This runs inside executeMessage's lock, so the SW exchanges and the execute go out
			// back to back.
			output.send(connection.messageCount.getCount());
			receive(i + 1, 0, InStream.ALLOW_ERROR_0);
			// The slot is cleared once sent, so executing again without binding the stream again
			// sends no stream.
			streams[i] = null;
		}
	}

	/** One value for each entry the server described */
	private void writeValues(SysList[] set) throws SQLException
	{
		// The front entry for hasReturnValue 3 is skipped because the server never described it,
		// and an unbound entry goes as null.
		for (int i = hasReturnValue == 3 ? 1 : 0; i < set.length; i++) {
			if (set[i] == null) output.wire.setNull();
			else output.wire.append(set[i]);
		}
	}

	/** Sends EQ, EU or EP with the values and returns the reply's code, 0 or 100 */
	private int executeMessage(byte[] function) throws SQLException
	{
		checkClosed();
		// Any open result set is closed first, so a statement has at most one result set open.
		if (resultSet != null) resultSet.close();
		resultSet = null;
		updateCount = -1;
		synchronized (connection.messageCount) {
			sendStreams();
			output.wire.writeHeader(serverCursorNumber, function);
			// maxRows and fetchSize go before the values.
			output.wire.set(maxRows);
			output.wire.set(fetchSize);
			writeValues(values);
			output.send(connection.messageCount.getCount());
			// A reply code of 100 is accepted rather than thrown, and it sets fetchDone.
			int result = receive(serverCursorNumber, 0, InStream.ALLOW_ERROR_100);
			fetchDone = result == 100;
			return result;
		}
	}

	/** Runs the call; the output values are copied to outputParameterList and rows may follow */
	private void executeCall() throws SQLException
	{
		int result = executeMessage(CacheConnection.EXECUTE_PROCEDURE);
		// Skips one item per described entry to reach the output list, so 4 entries with
		// hasReturnValue 3 skip 3 items.
		input.wire.skip(parameters.size() - (hasReturnValue == 3 ? 1 : 0));
		outputParameterList = input.wire.getOutputParameterList(0, hasReturnValue == 3 ? 1 : 0);
		// A call whose kind isn't 1 has no rows to fetch even when the code is 0.
		fetchDone = result == 100 || statementType != 1;
		if (statementType == 1) resultSet = newResultSet();
	}

	private CacheResultSet newResultSet() throws SQLException
	{
		// Updatable takes priority over scrollable, so a scroll-insensitive read-only statement
		// gets a CacheStaticResultSet.
		if (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE) return new CacheUpdatableResultSet(this);
		if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) return new CacheStaticResultSet(this);
		return new CacheResultSet(this);
	}

	protected void updateResultSet() throws SQLException
	{
		// executeMessage closes and clears resultSet, so the old object is put back after the
		// query runs again.
		CacheResultSet rows = resultSet;
		executeMessage(CacheConnection.EXECUTE_QUERY);
		resultSet = rows;
	}

	public ResultSet executeQuery() throws SQLException
	{
		// resultSet stays null when the call's kind isn't 1.
		if (this instanceof CacheCallableStatement) {
			executeCall();
			return resultSet;
		}
		executeMessage(CacheConnection.EXECUTE_QUERY);
		return resultSet = newResultSet();
	}

	public int executeUpdate() throws SQLException
	{
		if (this instanceof CacheCallableStatement) {
			executeCall();
			// A call always reports 0 updated rows.
			return updateCount = 0;
		}
		executeMessage(CacheConnection.EXECUTE_UPDATE);
		// The count is the first item of the EU reply.
		return updateCount = input.wire.getInt();
	}

	public boolean execute() throws SQLException
	{
		if (this instanceof CacheCallableStatement) executeCall();
		else if (statementType == 1) executeQuery();
		else executeUpdate();
		// True only when a result set was produced, so a call whose kind isn't 1 returns false.
		return resultSet != null;
	}

	public ResultSet getResultSet() throws SQLException
	{
		return resultSet;
	}

	public int getUpdateCount() throws SQLException
	{
		return updateCount;
	}

	public void addBatch() throws SQLException
	{
		checkClosed();
		// Setters replace array slots with new SysLists, so a later bind doesn't change a saved
		// set. Stream data is not part of the saved set, because executeBatch sends no SW.
		batch.add(values.clone());
	}

	public void addBatch(String sql) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void clearBatch() throws SQLException
	{
		batch.clear();
	}

	/** All sets go in one EB message; the reply holds one update count per set */
	public int[] executeBatch() throws SQLException
	{
		checkClosed();
		// An empty batch still sends EB with no sets and returns an empty array.
		int[] counts = new int[batch.size()];
		try {
			synchronized (connection.messageCount) {
				output.wire.writeHeader(serverCursorNumber, CacheConnection.EXECUTE_BATCH);
				output.wire.writeBatchCount(-1, 0);
				for (int i = 0; i < counts.length; i++)
					writeValues((SysList[])batch.elementAt(i));
				output.wire.writeBatchCount(counts.length, serverCursorNumber);
				output.send(connection.messageCount.getCount());
				receive(serverCursorNumber, 0, InStream.ALLOW_ERROR_0);
				// One int per set, in the order the sets were added.
				for (int i = 0; i < counts.length; i++)
					counts[i] = input.wire.getInt();
			}
		} finally {
			// The batch is cleared even when the message fails, so the next executeBatch starts
			// from nothing.
			batch.clear();
		}
		return counts;
	}

	public void clearParameters() throws SQLException
	{
		for (int i = 0; i < values.length; i++) {
			// Literal entries (mode 5) keep their values because the text's literals must still be
			// sent.
			if (getParameterMode(i) < 5) {
				values[i] = null;
				streams[i] = null;
			}
		}
	}

	public ResultSetMetaData getMetaData() throws SQLException
	{
		return new CacheResultSetMetaData(this);
	}

	/**
	 * sqlType is ignored; every null is encoded the same way.
	 */
	public void setNull(int position, int sqlType) throws SQLException
	{
		set(position, null);
	}

	public void setNull(int position, int sqlType, String typeName) throws SQLException
	{
		set(position, null);
	}

	public void setBoolean(int position, boolean x) throws SQLException
	{
		set(position, Boolean.valueOf(x));
	}

	/**
	 * A byte is widened to Integer before encoding.
	 */
	public void setByte(int position, byte x) throws SQLException
	{
		set(position, Integer.valueOf(x));
	}

	public void setShort(int position, short x) throws SQLException
	{
		set(position, Short.valueOf(x));
	}

	public void setInt(int position, int x) throws SQLException
	{
		set(position, Integer.valueOf(x));
	}

	public void setLong(int position, long x) throws SQLException
	{
		set(position, Long.valueOf(x));
	}

	public void setFloat(int position, float x) throws SQLException
	{
		set(position, Float.valueOf(x));
	}

	public void setDouble(int position, double x) throws SQLException
	{
		set(position, Double.valueOf(x));
	}

	public void setBigDecimal(int position, BigDecimal x) throws SQLException
	{
		set(position, x);
	}

	public void setString(int position, String x) throws SQLException
	{
		set(position, x);
	}

	public void setBytes(int position, byte[] x) throws SQLException
	{
		set(position, x);
	}

	public void setDate(int position, Date x) throws SQLException
	{
		set(position, x);
	}

	public void setTime(int position, Time x) throws SQLException
	{
		set(position, x);
	}

	public void setTimestamp(int position, Timestamp x) throws SQLException
	{
		set(position, x);
	}

	public void setDate(int position, Date x, Calendar calendar) throws SQLException
	{
		set(position, x, calendar);
	}

	public void setTime(int position, Time x, Calendar calendar) throws SQLException
	{
		set(position, x, calendar);
	}

	public void setTimestamp(int position, Timestamp x, Calendar calendar) throws SQLException
	{
		set(position, x, calendar);
	}

	/** A Byte binds as setByte does; other values bind as they are */
	public void setObject(int position, Object x) throws SQLException
	{
		if (x instanceof Byte) setByte(position, ((Byte)x).byteValue());
		else set(position, x);
	}

	public void setObject(int position, Object x, int targetSqlType) throws SQLException
	{
		// targetSqlType is ignored, so the value's own Java type decides the encoding.
		setObject(position, x);
	}

	public void setObject(int position, Object x, int targetSqlType, int scale) throws SQLException
	{
		// scale is ignored as well.
		setObject(position, x);
	}

	public void setAsciiStream(int position, InputStream x, int length) throws SQLException
	{
		setStream(position, ASCII_STREAM, x, length);
	}

	public void setUnicodeStream(int position, InputStream x, int length) throws SQLException
	{
		setStream(position, UNICODE_STREAM, x, length);
	}

	public void setBinaryStream(int position, InputStream x, int length) throws SQLException
	{
		setStream(position, BINARY_STREAM, x, length);
	}

	public void setCharacterStream(int position, Reader reader, int length) throws SQLException
	{
		// A Reader goes as CHARACTER_STREAM, which sendStreams writes through writeReader.
		setStream(position, CHARACTER_STREAM, reader, length);
	}

	public void setRef(int position, Ref x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setBlob(int position, Blob x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setClob(int position, Clob x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setArray(int position, Array x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setURL(int position, URL x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	/**
	 * The server's parameter descriptors are kept in parameters but are not exposed through
	 * ParameterMetaData.
	 */
	public ParameterMetaData getParameterMetaData() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setRowId(int position, RowId x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setNString(int position, String value) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setNCharacterStream(int position, Reader value, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setNClob(int position, NClob value) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setClob(int position, Reader reader, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setBlob(int position, InputStream inputStream, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setNClob(int position, Reader reader, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setSQLXML(int position, SQLXML xmlObject) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	/**
	 * The long-length stream setters throw; only the int-length ones bind streams.
	 */
	public void setAsciiStream(int position, InputStream x, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setBinaryStream(int position, InputStream x, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setCharacterStream(int position, Reader reader, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	/**
	 * Stream setters without a length throw as well.
	 */
	public void setAsciiStream(int position, InputStream x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setBinaryStream(int position, InputStream x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setCharacterStream(int position, Reader reader) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setNCharacterStream(int position, Reader value) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setClob(int position, Reader reader) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setBlob(int position, InputStream inputStream) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setNClob(int position, Reader reader) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}
}
