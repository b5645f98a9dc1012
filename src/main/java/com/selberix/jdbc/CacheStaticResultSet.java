package com.selberix.jdbc;

import java.sql.SQLException;

/**
 * CacheStaticResultSet is a scrollable result set. Every row is fetched into the statement's
 * wire before its first use, so the cursor can move to any row.
 */
public class CacheStaticResultSet extends CacheResultSet
{
	CacheStaticResultSet(CacheStatement statement) throws SQLException
	{
		super(statement);
	}

	/**
	 * Fetches the rows the server still holds. The saved row stays at offset 0, so the wire keeps
	 * every row.
	 */
	private void fetchAll() throws SQLException
	{
		SysList wire = statement.input.wire;
		if (!statement.fetchDone) {
			wire.reset();
			wire.saveCurrentRowPosition();
			while (!statement.fetchDone) fetchMoreData();
		}
	}

	/** The number of rows, counted in the wire */
	private int rowCount() throws SQLException
	{
		if (closed) throw new SQLException("ResultSet closed", "S1000", 460);
		fetchAll();
		SysList wire = statement.input.wire;
		int size = statement.columns.size();
		int rows = 0;
		wire.reset();
		while (size > 0 && wire.skip(size)) rows++;
		return rows;
	}

	/**
	 * Puts the cursor at the start of row startRow; false, after the last row, when the result
	 * has fewer than startRow rows.
	 */
	protected synchronized boolean staticFetch(int startRow, int rows) throws SQLException
	{
		if (startRow > rows) {
			currentRow = rows + 1;
			isAfterLast = true;
			return false;
		}
		SysList wire = statement.input.wire;
		wire.reset();
		wire.skip((startRow - 1) * statement.columns.size());
		wire.saveCurrentRowPosition();
		currentRow = startRow;
		currentColumn = 1;
		isAfterLast = false;
		return true;
	}

	public synchronized boolean next() throws SQLException
	{
		return relative(1);
	}

	public synchronized boolean previous() throws SQLException
	{
		return relative(-1);
	}

	/** Negative rows count back from the last row: -1 is the last */
	public synchronized boolean absolute(int row) throws SQLException
	{
		int rows = rowCount();
		if (row < 0) row = rows + 1 + row;
		if (row <= 0) {
			beforeFirst();
			return false;
		}
		return staticFetch(row, rows);
	}

	public synchronized boolean relative(int offset) throws SQLException
	{
		int rows = rowCount();
		int row = currentRow + offset;
		if (row <= 0) {
			beforeFirst();
			return false;
		}
		return staticFetch(row > rows + 1 ? rows + 1 : row, rows);
	}

	public boolean first() throws SQLException
	{
		return absolute(1);
	}

	public boolean last() throws SQLException
	{
		return absolute(-1);
	}

	public synchronized void beforeFirst() throws SQLException
	{
		rowCount();
		currentRow = 0;
		isAfterLast = false;
	}

	public synchronized void afterLast() throws SQLException
	{
		currentRow = rowCount() + 1;
		isAfterLast = true;
	}

	public boolean isBeforeFirst() throws SQLException
	{
		return currentRow == 0 && rowCount() > 0;
	}

	public boolean isAfterLast() throws SQLException
	{
		return isAfterLast && rowCount() > 0;
	}

	public boolean isFirst() throws SQLException
	{
		return currentRow == 1 && !isAfterLast && rowCount() > 0;
	}

	public boolean isLast() throws SQLException
	{
		int rows = rowCount();
		return currentRow == rows && rows > 0;
	}

	public int getType() throws SQLException
	{
		return statement.resultSetType;
	}
}
