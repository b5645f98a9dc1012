/*
 * Reads query results row by row from the statement's input wire, a buffer of items the server
 * sent, through a forward-only cursor. next() skips whatever is left of the current row and marks
 * where the new row starts. When the wire ends inside a row, it first fetches another batch from
 * the server under the connection's message lock. Each getter then calls column(), which rewinds
 * to that mark and steps to the wanted item, so columns can be read in any order and more than
 * once. The cursor state (currentRow, currentColumn, isAfterLast) lives here, while fetchDone,
 * fetchSize and the wire belong to the statement and are shared with it. close() tells the server
 * to drop the cursor only while rows may remain unfetched, and the positioning, update, warning
 * and wrapper methods throw IM001.
 */
package com.selberix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * CacheResultSet implements a forward-only java.sql.ResultSet. The rows are items in the
 * statement's input wire, columns.size() items a row; further rows are fetched from the server
 * when the wire runs out. User column i is row item i-1, or item i when the statement added %ID.
 */
public class CacheResultSet implements ResultSet
{
	/**
	 * Owner of the wire, the column descriptors and the fetch state; this object keeps no row data
	 * of its own.
	 */
	protected CacheStatement statement;
	/**
	 * Set once by close() and never cleared; next() and column() then throw S1000 with code 460.
	 */
	protected boolean closed = false;
	/**
	 * Set when next() finds no further row; getRow() then returns 0 and column() refuses to read.
	 * It is not set when the maxRows cap stops next().
	 */
	protected boolean isAfterLast = false;
	/** Rows read so far; the number of the current row */
	protected int currentRow = 0;
	/** 1-based place within the row of the item the wire's cursor stands on */
	protected int currentColumn;
	/** %ID of the current row, for updatable result sets */
	protected int rowID;

	/**
	 * currentColumn starts at columns.size() + 1, the same value next() uses as its end, so the
	 * first next() starts at a row boundary with nothing to skip.
	 */
	CacheResultSet(CacheStatement statement) throws SQLException
	{
		this.statement = statement;
		currentColumn = statement.columns.size() + 1;
	}

	public synchronized boolean next() throws SQLException
	{
		if (closed) throw new SQLException("ResultSet closed", "S1000", 460);
		// A maxRows of 0 means no cap. Once currentRow reaches the cap, next() returns false
		// without touching the wire or isAfterLast, so getRow() keeps reporting the last row.
		// Example: with maxRows 2, three calls give true, true, false.
		if (statement.maxRows != 0 && currentRow == statement.maxRows) return false;
		SysList wire = statement.input.wire;
		// Places in a row run from 1 to columns.size(), %ID included, so end is one past the last
		// item. Example: three items give end 4; after reading the item at place 2, currentColumn
		// is 3, and advance skips the item at place 3 to reach 4.
		int end = statement.columns.size() + 1;
		// Skips the rest of the current row; a row the wire holds only in part needs a fetch.
		currentColumn = wire.advance(currentColumn, end);
		// A result short of end means the wire ran out inside the row. With nothing left to fetch,
		// the result set is after the last row; otherwise one fetch adds data and the skip resumes
		// from the place it reached.
		if (currentColumn != end) {
			if (statement.fetchDone) {
				isAfterLast = true;
				return false;
			}
			fetchMoreData();
			currentColumn = wire.advance(currentColumn, end);
		}
		// An empty wire at a row boundary is the end only once the server has also reported no
		// more rows. If rows may remain, the row is still counted and column() fetches its items
		// when they are first read.
		if (wire.isEnd() && statement.fetchDone) {
			isAfterLast = true;
			return false;
		}
		// Marks where the new row begins; column() rewinds to this mark with resetRow() before
		// every read.
		wire.saveCurrentRowPosition();
		// Place 1 is the row's first item, so a next() with no reads in between skips the whole
		// row.
		currentColumn = 1;
		currentRow++;
		return true;
	}

	/** Asks the server for the next rows; the started row stays in the wire */
	protected void fetchMoreData() throws SQLException
	{
		// The server cursor number is held by CachePreparedStatement, so the statement is cast to
		// it.
		int cursor = ((CachePreparedStatement)statement).serverCursorNumber;
		// Holding the connection's messageCount lock keeps this request and its reply together
		// when other work uses the same connection; close() takes the same lock.
		synchronized (statement.connection.messageCount) {
			statement.output.wire.writeHeader(cursor, CacheConnection.FETCH_DATA);
			statement.output.send(statement.connection.messageCount.getCount());
			// receive is given ALLOW_ERROR_100 and its result is compared with 100. A result of
			// 100 sets fetchDone, after which next() and column() stop fetching and close() sends
			// nothing.
			statement.fetchDone = statement.receive(cursor, InStream.FETCH_DATA, InStream.ALLOW_ERROR_100) == 100;
		}
	}

	/**
	 * Puts the wire's cursor on the item of column i of the current row, fetching more data where
	 * the wire does not hold it yet, and returns the column's descriptor.
	 */
	protected Descriptor column(int i) throws SQLException
	{
		if (closed) throw new SQLException("ResultSet closed", "S1000", 460);
		Descriptor descriptor = statement.userColumn(i);
		// %ID, when present, is item 0 of each row, shifting user columns up by one. Example: user
		// column 2 is item 2 with hasRowID and item 1 without.
		int item = statement.hasRowID ? i : i - 1;
		// currentRow stays 0 until next() first returns true, so reading before that fails with
		// S1109.
		if (currentRow == 0 || isAfterLast)
			throw new SQLException("Invalid cursor position", "S1109");
		SysList wire = statement.input.wire;
		// Each pass rewinds to the row start marked by next() and skips item items. If the wire
		// ends before the item, one more batch is fetched and the pass repeats. Once fetchDone is
		// set and the item is still missing, the index lies beyond the row and S1002 is thrown.
		while (true) {
			wire.resetRow();
			if (wire.skip(item) && !wire.isEnd()) break;
			if (statement.fetchDone) throw new SQLException("Invalid column number", "S1002", 463);
			fetchMoreData();
		}
		// The getter's read leaves the cursor on the following item, whose 1-based place is item +
		// 2, and next() skips from there. Example: after item 1 is read, currentColumn becomes 3.
		currentColumn = item + 2;
		return descriptor;
	}

	public boolean wasNull() throws SQLException
	{
		// Reports on the last value the wire decoded, so it must follow the getter directly; a
		// read of another column in between changes the answer.
		return statement.input.wire.wasNull();
	}

	public String getString(int i) throws SQLException
	{
		// A CLOB item holds an oid, not text, so the content is read whole through the Clob; its
		// length is cast to int, and getSubString counts from position 1.
		if (columnType(i) == Types.CLOB) {
			Clob clob = getClob(i);
			return clob == null ? null : clob.getSubString(1, (int)clob.length());
		}
		Descriptor d = column(i);
		return statement.input.wire.getString(d);
	}

	public boolean getBoolean(int i) throws SQLException
	{
		column(i);
		return statement.input.wire.getBoolean();
	}

	public byte getByte(int i) throws SQLException
	{
		column(i);
		return statement.input.wire.getOneByte();
	}

	public short getShort(int i) throws SQLException
	{
		column(i);
		return statement.input.wire.getShort();
	}

	public int getInt(int i) throws SQLException
	{
		// the %ID the updatable set reads after every move is 0 where no row is current
		if (i == 0 && statement.hasRowID && (currentRow == 0 || isAfterLast)) return 0;
		// With hasRowID, column(0) maps to item 0, the %ID itself.
		column(i);
		return statement.input.wire.getInt();
	}

	public long getLong(int i) throws SQLException
	{
		column(i);
		return statement.input.wire.getLong();
	}

	public float getFloat(int i) throws SQLException
	{
		column(i);
		return statement.input.wire.getFloat();
	}

	public double getDouble(int i) throws SQLException
	{
		Descriptor d = column(i);
		// getDouble, getString and getBytes hand the descriptor to the wire; the other primitive
		// getters decode from the item alone.
		return statement.input.wire.getDouble(d);
	}

	public BigDecimal getBigDecimal(int i) throws SQLException
	{
		column(i);
		return statement.input.wire.getBigDecimal();
	}

	public BigDecimal getBigDecimal(int i, int scale) throws SQLException
	{
		column(i);
		return statement.input.wire.getBigDecimalScale(scale);
	}

	public byte[] getBytes(int i) throws SQLException
	{
		// A BLOB item holds an oid, so the bytes come from the Blob, and a null oid gives null.
		if (columnType(i) == Types.BLOB) {
			Blob blob = getBlob(i);
			return blob == null ? null : blob.getBytes(1, (int)blob.length());
		}
		Descriptor d = column(i);
		return statement.input.wire.getByte(d);
	}

	public Date getDate(int i) throws SQLException
	{
		column(i);
		return statement.input.wire.getDate();
	}

	public Time getTime(int i) throws SQLException
	{
		column(i);
		return statement.input.wire.getTime();
	}

	public Timestamp getTimestamp(int i) throws SQLException
	{
		column(i);
		return statement.input.wire.getTimestamp();
	}

	public Date getDate(int i, Calendar cal) throws SQLException
	{
		column(i);
		return statement.input.wire.getDate(cal);
	}

	public Time getTime(int i, Calendar cal) throws SQLException
	{
		column(i);
		return statement.input.wire.getTime(cal);
	}

	public Timestamp getTimestamp(int i, Calendar cal) throws SQLException
	{
		column(i);
		return statement.input.wire.getTimestamp(cal);
	}

	/** A BLOB or CLOB column holds the object's oid */
	public Blob getBlob(int i) throws SQLException
	{
		Descriptor d = column(i);
		// The item is read as a plain string, the oid; a null item means SQL NULL, and no Blob is
		// built.
		String oid = statement.input.wire.getString();
		// The Blob receives only the oid, the connection and the descriptor's type, precision and
		// scale, not any content from the wire.
		return oid == null ? null : new CacheBlob(statement.connection, oid, d.type, d.precision, d.scale);
	}

	public Clob getClob(int i) throws SQLException
	{
		Descriptor d = column(i);
		String oid = statement.input.wire.getString();
		return oid == null ? null : new CacheClob(statement.connection, oid, d.type, d.precision, d.scale);
	}

	public InputStream getAsciiStream(int i) throws SQLException
	{
		// A CLOB streams through its Clob. Any other column goes through getBytes, which itself
		// routes a BLOB through its Blob.
		if (columnType(i) == Types.CLOB) {
			Clob clob = getClob(i);
			return clob == null ? null : clob.getAsciiStream();
		}
		// The bytes are read fully into memory before the stream is built over them.
		byte[] bytes = getBytes(i);
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}

	public InputStream getBinaryStream(int i) throws SQLException
	{
		// Same routing as getAsciiStream, with BLOB as the type streamed from its object.
		if (columnType(i) == Types.BLOB) {
			Blob blob = getBlob(i);
			return blob == null ? null : blob.getBinaryStream();
		}
		byte[] bytes = getBytes(i);
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}

	/** Two bytes a character, the high byte first */
	public InputStream getUnicodeStream(int i) throws SQLException
	{
		// Example: the string "A" becomes the two bytes 0x00 0x41.
		String value = getString(i);
		try {
			return value == null ? null : new ByteArrayInputStream(value.getBytes("UTF-16BE"));
		} catch (UnsupportedEncodingException x) {
			throw new SQLException(x.getMessage(), "S1000");
		}
	}

	public Reader getCharacterStream(int i) throws SQLException
	{
		if (columnType(i) == Types.CLOB) {
			Clob clob = getClob(i);
			return clob == null ? null : clob.getCharacterStream();
		}
		// A column other than CLOB is read whole by getString and wrapped in a StringReader.
		String value = getString(i);
		return value == null ? null : new StringReader(value);
	}

	private int columnType(int i) throws SQLException
	{
		// Reads only the descriptor, so callers can choose a path before column() moves the wire's
		// cursor.
		return statement.userColumn(i).type;
	}

	/** The Java type follows the column's type; an unlisted type comes back as a String */
	public Object getObject(int i) throws SQLException
	{
		SysList wire = statement.input.wire;
		// Example: a SMALLINT column yields an Integer and a REAL column yields a Double, since
		// smaller types share one wrapper.
		switch (columnType(i)) {
		case Types.BIT:
		case Types.BOOLEAN:
			// Cases that call column() here read a wrapper straight from the wire; the others
			// delegate to a typed getter, which calls column() itself.
			column(i);
			return wire.getBooleanWrapper();
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			column(i);
			return wire.getIntegerWrapper();
		case Types.BIGINT:
			column(i);
			return wire.getLongWrapper();
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			column(i);
			return wire.getDoubleWrapper();
		case Types.NUMERIC:
		case Types.DECIMAL:
			return getBigDecimal(i);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return getBytes(i);
		case Types.DATE:
			return getDate(i);
		case Types.TIME:
			return getTime(i);
		case Types.TIMESTAMP:
			return getTimestamp(i);
		case Types.BLOB:
			return getBlob(i);
		case Types.CLOB:
			return getClob(i);
		default:
			// Covers every type not listed above, such as CHAR or VARCHAR.
			return getString(i);
		}
	}

	/** Column names match without regard to case; the %ID column is not counted */
	public int findColumn(String name) throws SQLException
	{
		// With hasRowID the first descriptor is %ID, so the search starts after it.
		int first = statement.hasRowID ? 1 : 0;
		for (int i = first; i < statement.columns.size(); i++) {
			// Example: descriptors %ID, NAME, AGE with hasRowID; "age" matches at i = 2 and
			// returns 2 - 1 + 1 = 2. When two columns share a name, the first match wins.
			if (name.equalsIgnoreCase(((Descriptor)statement.columns.elementAt(i)).name))
				return i - first + 1;
		}
		// Code 463 is the same one column() uses for an index past the end of the row.
		throw new SQLException("Invalid column name: " + name, "S1002", 463);
	}

	public String getString(String name) throws SQLException
	{
		// Each name-based getter resolves the name first, so an unknown name fails with S1002
		// before the wire is touched.
		return getString(findColumn(name));
	}

	public boolean getBoolean(String name) throws SQLException
	{
		return getBoolean(findColumn(name));
	}

	public byte getByte(String name) throws SQLException
	{
		return getByte(findColumn(name));
	}

	public short getShort(String name) throws SQLException
	{
		return getShort(findColumn(name));
	}

	public int getInt(String name) throws SQLException
	{
		return getInt(findColumn(name));
	}

	public long getLong(String name) throws SQLException
	{
		return getLong(findColumn(name));
	}

	public float getFloat(String name) throws SQLException
	{
		return getFloat(findColumn(name));
	}

	public double getDouble(String name) throws SQLException
	{
		return getDouble(findColumn(name));
	}

	public BigDecimal getBigDecimal(String name) throws SQLException
	{
		return getBigDecimal(findColumn(name));
	}

	public BigDecimal getBigDecimal(String name, int scale) throws SQLException
	{
		return getBigDecimal(findColumn(name), scale);
	}

	public byte[] getBytes(String name) throws SQLException
	{
		return getBytes(findColumn(name));
	}

	public Date getDate(String name) throws SQLException
	{
		return getDate(findColumn(name));
	}

	public Time getTime(String name) throws SQLException
	{
		return getTime(findColumn(name));
	}

	public Timestamp getTimestamp(String name) throws SQLException
	{
		return getTimestamp(findColumn(name));
	}

	public Date getDate(String name, Calendar cal) throws SQLException
	{
		return getDate(findColumn(name), cal);
	}

	public Time getTime(String name, Calendar cal) throws SQLException
	{
		return getTime(findColumn(name), cal);
	}

	public Timestamp getTimestamp(String name, Calendar cal) throws SQLException
	{
		return getTimestamp(findColumn(name), cal);
	}

	public InputStream getAsciiStream(String name) throws SQLException
	{
		return getAsciiStream(findColumn(name));
	}

	public InputStream getUnicodeStream(String name) throws SQLException
	{
		return getUnicodeStream(findColumn(name));
	}

	public InputStream getBinaryStream(String name) throws SQLException
	{
		return getBinaryStream(findColumn(name));
	}

	public Reader getCharacterStream(String name) throws SQLException
	{
		return getCharacterStream(findColumn(name));
	}

	public Blob getBlob(String name) throws SQLException
	{
		return getBlob(findColumn(name));
	}

	public Clob getClob(String name) throws SQLException
	{
		return getClob(findColumn(name));
	}

	public Object getObject(String name) throws SQLException
	{
		return getObject(findColumn(name));
	}

	public ResultSetMetaData getMetaData() throws SQLException
	{
		// A new metadata object is built from the statement on every call.
		return new CacheResultSetMetaData(statement);
	}

	/** The server's rows that were not read are dropped with CL */
	public synchronized void close() throws SQLException
	{
		// Repeated calls do nothing.
		if (closed) return;
		// closed is set before any message goes out, so the result set stays closed even if the
		// send or the reply fails.
		closed = true;
		// When the server has already reported no more rows, nothing is sent.
		if (statement.fetchDone) return;
		int cursor = ((CachePreparedStatement)statement).serverCursorNumber;
		// Same lock as fetchMoreData, so the close request and its reply stay together.
		synchronized (statement.connection.messageCount) {
			statement.output.wire.writeHeader(cursor, CacheConnection.CLOSE_CURSOR);
			statement.output.send(statement.connection.messageCount.getCount());
			// fetchDone is set before the reply is read, so a later fetch or close on this
			// statement sees the cursor as finished even if receive throws.
			statement.fetchDone = true;
			statement.receive(cursor, 0, InStream.ALLOW_ERROR_0);
		}
	}

	public boolean isClosed() throws SQLException
	{
		return closed;
	}

	public Statement getStatement() throws SQLException
	{
		return statement;
	}

	public int getType() throws SQLException
	{
		// Always forward-only; the scrolling methods below throw.
		return TYPE_FORWARD_ONLY;
	}

	public int getConcurrency() throws SQLException
	{
		// Reports what the statement was created with, although every update method here throws.
		return statement.resultSetConcurrency;
	}

	public int getRow() throws SQLException
	{
		// Example: after two rows and a next() that hit the end of data, this returns 0. Before
		// the first successful next(), currentRow is 0 as well.
		return isAfterLast ? 0 : currentRow;
	}

	public void setFetchSize(int rows) throws SQLException
	{
		// Stored on the statement without a check, so a change is shared with the statement and
		// any result set over it.
		statement.fetchSize = rows;
	}

	public int getFetchSize() throws SQLException
	{
		return statement.fetchSize;
	}

	public SQLWarning getWarnings() throws SQLException
	{
		// Every method from here to the end of the class throws SQLException with SQLState IM001.
		// getWarnings throws rather than returning null, so callers probing for warnings must
		// catch it.
		throw new SQLException("Not supported", "IM001");
	}

	public void clearWarnings() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public String getCursorName() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean isBeforeFirst() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean isAfterLast() throws SQLException
	{
		// Throws even though the field of the same name tracks this state; getRow() returning 0
		// after rows were read is the visible sign.
		throw new SQLException("Not supported", "IM001");
	}

	public boolean isFirst() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean isLast() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void beforeFirst() throws SQLException
	{
		// Moving the cursor any way other than next() is refused, in line with the forward-only
		// type.
		throw new SQLException("Not supported", "IM001");
	}

	public void afterLast() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean first() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean last() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean absolute(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean relative(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean previous() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setFetchDirection(int columnIndex) throws SQLException
	{
		// Only the forward direction exists, yet setting the direction, even to FETCH_FORWARD,
		// throws.
		throw new SQLException("Not supported", "IM001");
	}

	public int getFetchDirection() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean rowUpdated() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean rowInserted() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean rowDeleted() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateNull(int columnIndex) throws SQLException
	{
		// Every update method throws, whether it takes an index or a label, so no row can be
		// changed through this result set.
		throw new SQLException("Not supported", "IM001");
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateByte(int columnIndex, byte x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateShort(int columnIndex, short x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateInt(int columnIndex, int x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateLong(int columnIndex, long x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateFloat(int columnIndex, float x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateDouble(int columnIndex, double x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateString(int columnIndex, String x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateDate(int columnIndex, Date x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateTime(int columnIndex, Time x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateObject(int columnIndex, Object x, int scale) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateObject(int columnIndex, Object x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateNull(String columnLabel) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateByte(String columnLabel, byte x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateShort(String columnLabel, short x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateInt(String columnLabel, int x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateLong(String columnLabel, long x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateFloat(String columnLabel, float x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateDouble(String columnLabel, double x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateString(String columnLabel, String x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateDate(String columnLabel, Date x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateTime(String columnLabel, Time x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateObject(String columnLabel, Object x, int scale) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateObject(String columnLabel, Object x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void insertRow() throws SQLException
	{
		// Inserting, deleting and refreshing rows are refused as well.
		throw new SQLException("Not supported", "IM001");
	}

	public void updateRow() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void deleteRow() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void refreshRow() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void cancelRowUpdates() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void moveToInsertRow() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void moveToCurrentRow() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public Object getObject(int columnIndex, Map map) throws SQLException
	{
		// Type maps are not applied; getObject(int), with its fixed mapping by column type, is the
		// only object read.
		throw new SQLException("Not supported", "IM001");
	}

	public Ref getRef(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public Array getArray(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public Object getObject(String columnLabel, Map map) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public Ref getRef(String columnLabel) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public Array getArray(String columnLabel) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public URL getURL(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public URL getURL(String columnLabel) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateArray(int columnIndex, Array x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateArray(String columnLabel, Array x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public RowId getRowId(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public RowId getRowId(String columnLabel) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public int getHoldability() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateNString(int columnIndex, String x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateNString(String columnLabel, String x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateNClob(int columnIndex, NClob x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateNClob(String columnLabel, NClob x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public NClob getNClob(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public NClob getNClob(String columnLabel) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public String getNString(int columnIndex) throws SQLException
	{
		// National-character reads throw; getString reads any column other than a CLOB straight
		// through the wire.
		throw new SQLException("Not supported", "IM001");
	}

	public String getNString(String columnLabel) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateClob(int columnIndex, Reader x, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateClob(String columnLabel, Reader x, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateBlob(int columnIndex, InputStream x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateBlob(String columnLabel, InputStream x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateClob(int columnIndex, Reader x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateClob(String columnLabel, Reader x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateNClob(int columnIndex, Reader x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void updateNClob(String columnLabel, Reader x) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public Object getObject(int columnIndex, Class type) throws SQLException
	{
		// A target class cannot be given; the Java type comes only from the column type in
		// getObject(int).
		throw new SQLException("Not supported", "IM001");
	}

	public Object getObject(String columnLabel, Class type) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public Object unwrap(Class iface) throws SQLException
	{
		// unwrap and isWrapperFor both throw, so isWrapperFor never answers false.
		throw new SQLException("Not supported", "IM001");
	}

	public boolean isWrapperFor(Class iface) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}
}
