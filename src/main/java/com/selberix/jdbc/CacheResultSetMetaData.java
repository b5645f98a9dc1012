/*
 * Answers JDBC column metadata for a statement's result by reading that statement's column
 * descriptors on every call, so the answers follow whatever descriptors the statement holds at
 * that moment. Column numbers are 1-based and go through the statement's userColumn, which skips a
 * %ID column the statement added, and the column count leaves that column out in the same way.
 * Only name, label, type, precision, scale, nullability, table name and the count are answered;
 * the other interface methods throw SQLState IM001.
 */
package com.selberix.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * CacheResultSetMetaData answers from the statement's column descriptors; the %ID column a
 * statement added is not counted.
 */
public class CacheResultSetMetaData implements ResultSetMetaData
{
	/**
	 * Held by reference, never copied, so this object stays tied to the statement that created it.
	 */
	private CacheStatement statement;

	CacheResultSetMetaData(CacheStatement statement)
	{
		this.statement = statement;
	}

	/**
	 * The statement throws S1002 when i is outside the user columns; with %ID present, i = 1 reads
	 * descriptor 1, not descriptor 0.
	 */
	private Descriptor column(int i) throws SQLException
	{
		return statement.userColumn(i);
	}

	public int getColumnCount() throws SQLException
	{
		// This count must match the range userColumn accepts. With %ID and 4 descriptors it
		// reports 3, and i = 1..3 maps to descriptors 1..3. Without %ID and 3 descriptors it
		// reports 3, and i = 1..3 maps to descriptors 0..2.
		return statement.columns.size() - (statement.hasRowID ? 1 : 0);
	}

	public String getColumnName(int column) throws SQLException
	{
		return column(column).name;
	}

	public String getColumnLabel(int column) throws SQLException
	{
		// Gives the same descriptor name as getColumnName, since no separate label is kept on the
		// descriptor.
		return column(column).name;
	}

	public int getColumnType(int column) throws SQLException
	{
		return column(column).type;
	}

	public int getPrecision(int column) throws SQLException
	{
		return column(column).precision;
	}

	public int getScale(int column) throws SQLException
	{
		return column(column).scale;
	}

	public int isNullable(int column) throws SQLException
	{
		return column(column).nullable;
	}

	public String getTableName(int column) throws SQLException
	{
		return column(column).tableName;
	}

	public boolean isAutoIncrement(int columnIndex) throws SQLException
	{
		// From here on every method throws SQLState IM001 instead of giving an answer.
		throw new SQLException("Not supported", "IM001");
	}

	public boolean isCaseSensitive(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean isSearchable(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean isCurrency(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean isSigned(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public int getColumnDisplaySize(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public String getSchemaName(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public String getCatalogName(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public String getColumnTypeName(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean isReadOnly(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean isWritable(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean isDefinitelyWritable(int columnIndex) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public String getColumnClassName(int columnIndex) throws SQLException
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
