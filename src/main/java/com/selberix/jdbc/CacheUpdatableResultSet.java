/*
 * Makes a cached result set over a single table writable. The updateXXX methods only store pending
 * values in a map keyed by column name, and the getters return those values before the server
 * data. insertRow, updateRow and deleteRow turn the pending values into INSERT, UPDATE or DELETE
 * statements, and find the row through rowID, the integer in the first column. After each write
 * the query is run again and the cursor walks forward to the same row number. next and every
 * scrolling method drop the pending values, and the insert-row flag blocks cursor moves.
 */
package com.selberix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/** 
 *  This subclass of CacheStaticResultSet allows to update/insert/delete records 
 *  currently data can be modified only if the ResultSet query is on a singe table
 * @see CacheStaticResultSet 
 */

public class CacheUpdatableResultSet extends CacheStaticResultSet {
    
    /**
     * init() reads column names and table names through the statement's metadata, so it runs after
     * the superclass constructor. A query whose columns come from more than one table fails here
     * with SQLException.
     */
    CacheUpdatableResultSet(CacheStatement stat) throws SQLException {
        super(stat);
        init();
    }
    
    /**
     * Pending values from updateXXX take precedence over server data. On the insert row there is
     * no server data, so a column that was not yet updated has no value. The stored object is cast
     * to this getter's type, so the getter has to match the type the value was stored with; a
     * pending null reads as 0 or false in a primitive getter.
     */
    public synchronized String getString(int i) throws SQLException {
        // The lookup is by columns[i], the name taken from metadata, and HashMap keys match
        // exactly. A value stored through updateString(String, ...) under a name spelled
        // differently, for example in another case, is not found here, and the server value is
        // returned.
        if(values.containsKey(columns[i])) return (String)values.get(columns[i]);
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getString(i);
    }
    
    
    public synchronized boolean getBoolean(int i) throws SQLException {
        if(values.containsKey(columns[i])) return values.get(columns[i]) == null ? false : ((Boolean)values.get(columns[i])).booleanValue();
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");        
        return super.getBoolean(i);
    }
    
    
    public synchronized byte getByte(int i) throws SQLException {
        if(values.containsKey(columns[i])) return values.get(columns[i]) == null ? 0 : ((Byte)values.get(columns[i])).byteValue();
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getByte(i);
    }
    
    
    public synchronized short getShort(int i) throws SQLException {
        if(values.containsKey(columns[i])) return values.get(columns[i]) == null ? 0 : ((Short)values.get(columns[i])).shortValue();
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getShort(i);
    }
    
    
    public synchronized int getInt(int i) throws SQLException {
        // The cast is to Integer exactly. After updateLong(i, 5L) this throws ClassCastException,
        // while getDouble(i) reads the same pending value as 5.0.
        if(values.containsKey(columns[i])) return values.get(columns[i]) == null ? 0 : ((Integer)values.get(columns[i])).intValue();
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getInt(i);
    }
    
    
    public synchronized long getLong(int i) throws SQLException {
        if(values.containsKey(columns[i])) return values.get(columns[i]) == null ? 0 : ((Long)values.get(columns[i])).longValue();
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getLong(i);
    }
    
    
    public synchronized float getFloat(int i) throws SQLException {
        // Goes through getDouble, so a pending value of any Number type is accepted and narrowed
        // to float. A pending Float survives the widening to double and the narrowing back without
        // change.
        return (float)getDouble(i);
    }
    
    
    public synchronized double getDouble(int i) throws SQLException {
        // Casting to Number lets this getter read a pending Integer, Long, Float, Double or
        // BigDecimal. For example, updateInt(i, 7) followed by getDouble(i) gives 7.0.
        if(values.containsKey(columns[i])) return values.get(columns[i]) == null ? 0 : ((Number)values.get(columns[i])).doubleValue();
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getDouble(i);
    }
    
    
    public synchronized BigDecimal getBigDecimal(int i, int scale) throws SQLException {
        // The scale argument is applied only on the server-data path. A pending BigDecimal is
        // returned with whatever scale it was stored with.
        if(values.containsKey(columns[i])) return (BigDecimal)values.get(columns[i]);
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getBigDecimal(i, scale);
    }
    
    
    public synchronized byte[] getBytes(int i) throws SQLException {
        // The array returned is the one passed to updateBytes, so changing its contents changes
        // the value that insertRow or updateRow will write.
        if(values.containsKey(columns[i])) return (byte[])values.get(columns[i]);
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getBytes(i);
    }
    
    
    public synchronized Date getDate(int i) throws SQLException {
        if(values.containsKey(columns[i])) return (Date)values.get(columns[i]);
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getDate(i);
    }
    
    
    public synchronized Time getTime(int i) throws SQLException {
        if(values.containsKey(columns[i])) return (Time)values.get(columns[i]);
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getTime(i);
    }
    
    
    public synchronized  Timestamp getTimestamp(int i) throws SQLException {
        if(values.containsKey(columns[i])) return (Timestamp)values.get(columns[i]);
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getTimestamp(i);
    }
    
    
    public synchronized InputStream getAsciiStream(int i) throws SQLException {
        // The stream returned is the one given to updateAsciiStream, with its stored length
        // dropped. Reading from it consumes data that insertRow or updateRow will later bind from
        // the same stream.
        if(values.containsKey(columns[i])) return (InputStream)pendingValue(i);
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getAsciiStream(i);
    }
    
    
    public synchronized InputStream getUnicodeStream(int i) throws SQLException {
        if(values.containsKey(columns[i])) return (InputStream)pendingValue(i);
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getUnicodeStream(i);
    }
    
    
    public synchronized InputStream getBinaryStream(int i) throws SQLException {
        if(values.containsKey(columns[i])) return (InputStream)pendingValue(i);
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getBinaryStream(i);
    }
    
    
    public synchronized Date getDate(int i, Calendar cal)throws SQLException {
        // The Calendar is used only on the server-data path. A pending Date is returned exactly as
        // it was stored.
        if(values.containsKey(columns[i])) return (Date)values.get(columns[i]);
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getDate(i, cal);
    }
    
    
    public synchronized Time getTime(int i, Calendar cal)throws SQLException {
        if(values.containsKey(columns[i])) return (Time)values.get(columns[i]);
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getTime(i, cal);
    }
    
    
    public synchronized Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
        if(values.containsKey(columns[i])) return (Timestamp)values.get(columns[i]);
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getTimestamp(i, cal);
    }
    
    
    public synchronized Blob getBlob(int i) throws SQLException {
        if(values.containsKey(columns[i])) return (Blob)values.get(columns[i]);
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getBlob(i);
    }
    
    
    public synchronized Clob getClob(int i) throws SQLException {
        if(values.containsKey(columns[i])) return (Clob)values.get(columns[i]);
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getClob(i);
    }
    
    
    public synchronized Object getObject(int i) throws SQLException {
        // For a value stored with updateObject(..., scale), this returns the object without the
        // scale applied. The scale takes effect only when the row is written.
        if(values.containsKey(columns[i])) return pendingValue(i);
        if(onInsertRow) throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
        return super.getObject(i);
    }
    
    
    /****************************************************************************/
    /*                         New methods added                                */
    /****************************************************************************/
    public void updateNull(int i) throws SQLException {
        // i indexes columns directly: i = 0 names the first column of the result, the row key
        // column, and columns.length - 1 names the last. Only the upper bound is checked, so a
        // negative i fails on the array access with ArrayIndexOutOfBoundsException.
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateNull(columns[i]);
    }
    
    
    public void updateBoolean(int i, boolean value) throws SQLException {
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateBoolean(columns[i], value);
    }
    
    public void updateByte(int i, byte value) throws SQLException {
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateByte(columns[i], value);
    }
    
    
    public void updateShort(int i, short value) throws SQLException {
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateShort(columns[i], value);
    }
    
    
    public void updateInt(int i, int value) throws SQLException {
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateInt(columns[i], value);
    }
    
    
    public void updateLong(int i, long value) throws SQLException {
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateLong(columns[i], value);
    }
    
    
    public void updateFloat(int i, float value) throws SQLException {
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateFloat(columns[i], value);
    }
    
    
    public void updateDouble(int i, double value) throws SQLException {
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateDouble(columns[i], value);
    }
    
    
    public void updateBigDecimal(int i, BigDecimal value) throws SQLException {
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateBigDecimal(columns[i], value);
    }
    
    
    public void updateString(int i, String value) throws SQLException {
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateString(columns[i], value);
    }
    
    
    public void updateBytes(int i, byte[] value) throws SQLException {
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateBytes(columns[i], value);
    }
    
    
    public void updateDate(int i, Date value) throws SQLException {
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateDate(columns[i], value);
    }
    
    
    public void updateTime(int i, Time value) throws SQLException {
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateTime(columns[i], value);
    }
    
    
    public void updateTimestamp(int i, Timestamp value) throws SQLException {
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateTimestamp(columns[i], value);
    }
    
    
    public void updateAsciiStream(int i, java.io.InputStream x, int length) throws SQLException {
        // The length travels with the stream to the write, where it is passed to setAsciiStream.
        // The stream itself is not read here.
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateAsciiStream(columns[i], x, length);
    }
    
    
    public void updateBinaryStream(int i, java.io.InputStream x, int length) throws SQLException {
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateBinaryStream(columns[i], x, length);
    }
    
    
    public void updateCharacterStream(int i, java.io.Reader x, int length) throws SQLException {
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateCharacterStream(columns[i], x, length);
    }
    
    
    public void updateObject(int i, Object x, int scale) throws SQLException {
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateObject(columns[i], x, scale);
    }
    
    
    public void updateObject(int i, Object x) throws SQLException {
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateObject(columns[i], x);
    }
    
    
    public void updateNull(String columnName) throws SQLException {
        // Storing null, rather than removing the key, lets containsKey tell an explicit null apart
        // from a column with no pending value. Getters then return null, 0 or false instead of the
        // server value. A later update call for the same column replaces the entry, so only the
        // last value is written.
        values.put(columnName, null);
    }
    
    
    public void updateBoolean(String columnName, boolean value) throws SQLException {
        values.put(columnName, new Boolean(value));
    }
    
    
    public void updateByte(String columnName, byte value) throws SQLException {
        values.put(columnName, new Byte(value));
    }
    
    
    public void updateShort(String columnName, short value) throws SQLException {
        values.put(columnName, new Short(value));
    }
    
    
    public void updateInt(String columnName, int value) throws SQLException {
        values.put(columnName, new Integer(value));
    }
    
    public void updateLong(String columnName, long value) throws SQLException {
        values.put(columnName, new Long(value));
    }
    
    public void updateFloat(String columnName, float value) throws SQLException {
        // The value is stored as a Float, which only getFloat and getDouble can read back, both
        // through Number. getString on this column would throw ClassCastException.
        values.put(columnName, new Float(value));
    }
    
    public void updateDouble(String columnName, double value) throws SQLException {
        values.put(columnName, new Double(value));
    }
    
    public void updateBigDecimal(String columnName, BigDecimal value) throws SQLException {
        // The column name is not checked against the result's columns. An unknown name is stored
        // anyway, and updateRow puts it into the SET clause as given.
        values.put(columnName, value);
    }
    
    public void updateString(String columnName, String value) throws SQLException {
        values.put(columnName, value);
    }
    
    public void updateBytes(String columnName, byte[] value) throws SQLException {
        values.put(columnName, value);
    }
    
    public void updateDate(String columnName, Date value) throws SQLException {
        values.put(columnName, value);
    }
    
    public void updateTime(String columnName, Time value) throws SQLException {
        values.put(columnName, value);
    }
    
    public void updateTimestamp(String columnName, Timestamp value) throws SQLException {
        values.put(columnName, value);
    }
    
    public void updateAsciiStream(String columnName, java.io.InputStream x, int length) throws SQLException {
        // The map holds one object per column, so the stream is wrapped together with its length,
        // which setAsciiStream needs when the row is written.
        values.put(columnName, new ObjectWrapper(ObjectWrapper.ASCII_STREAM, x, length));
    }
    
    public void updateBinaryStream(String columnName, java.io.InputStream x, int length) throws SQLException {
        values.put(columnName, new ObjectWrapper(ObjectWrapper.BINARY_STREAM, x, length));
    }
    
    public void updateCharacterStream(String columnName, java.io.Reader reader, int length) throws SQLException {
        values.put(columnName, new ObjectWrapper(ObjectWrapper.CHARACTER_STREAM, reader, length));
    }
    
    public void updateObject(String columnName, Object x, int scale) throws SQLException {
        // The scale is kept in lengthOrScale. setObjectWrapper applies it only when x is a
        // BigDecimal.
        values.put(columnName, new ObjectWrapper(ObjectWrapper.OBJECT_WITH_SCALE, x, scale));
    }
    
    public void updateObject(String columnName, Object x) throws SQLException {
        // Stored unwrapped, so it is bound with setObject using its own runtime type.
        values.put(columnName, x);
    }
    
    public void updateBlob(int i, Blob value) throws SQLException {
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateBlob(columns[i], value);
    }
    
    public void updateBlob(String columnName, Blob blob) throws SQLException {
        values.put(columnName, blob);
    }
    
    public void updateClob(int i, Clob value) throws SQLException {
        if(i >= columns.length) throw new SQLException("Invalid column number", "S1002", 463);
        updateClob(columns[i], value);
    }
    
    public void updateClob(String columnName, Clob clob) throws SQLException {
        values.put(columnName, clob);
    }
    
    public void insertRow() throws SQLException {
        if(!onInsertRow) throw new SQLException("The cursor is currently not positioned on the insert row");
        
        // Builds the column list from columns[1] on, so the key column is left out of the INSERT,
        // and any pending value for it is never written. For example, columns {ID, NAME, AGE} on
        // table T give "INSERT INTO T (NAME, AGE) VALUES (?,?)", with one placeholder per column
        // after the first.
        statementText = "INSERT INTO " + tableName + " (";
        for(int i = 1; i < columns.length-1; i++) {
            statementText += columns[i] + ", ";
        }
        statementText += columns[columns.length-1] + ") VALUES (";
        for(int i = 1; i < columns.length-1; i++) {
            statementText += "?,";
        }
        statementText += "?)";
        
        // The statement of the last insert or update is closed first, so its server cursor is freed.
        if(update != null) update.close();
        // Each call prepares a new statement, because the text depends on the table and columns
        // read by the latest init().
        update = statement.connection.prepareStatement(statementText);
        
        // Parameter index i matches the placeholder order because both the column list and this
        // loop start at columns[1]. The metadata calls use i + 1 because metadata numbers columns
        // from 1 while columns starts at 0.
        for(int i = 1; i < columns.length; i++) {
            
            if(values.containsKey(columns[i])) {
                Object value = values.get(columns[i]);
                if(value instanceof ObjectWrapper) { 
                    setObjectWrapper(update, i, (ObjectWrapper)value);
                } else {
                    update.setObject(i, value);
                }
            } else {
                // A column without a pending value is accepted only if metadata does not report it
                // as non-nullable. The exception is thrown before executeUpdate, so nothing is
                // written. A column with unknown nullability falls through to setNull.
                if(statement.getColumnNullable(i + 1) == ResultSetMetaData.columnNoNulls) {
                    throw new SQLException("Not all non-nullable columns in the insert row have value");
                } else {
                    // Binds SQL NULL with the column's type from metadata, since setNull needs a
                    // type and there is no value to infer one from.
                    update.setNull(i, statement.getColumnType(i + 1));
                }
            }
        }
        
        update.executeUpdate();
        // Cleared before the refresh, because refreshResultSet walks with next(), which throws
        // while the cursor is on the insert row.
        onInsertRow = false;
        // currentRow still holds the row number from before moveToInsertRow, so the cursor returns
        // to that position in the new result. The pending values go away when refreshResultSet's
        // init() creates a new map.
        refreshResultSet(currentRow);
    }
    
    
    public void updateRow() throws SQLException {
        if(onInsertRow) throw new SQLException("The cursor is currently positioned on the insert row");
        // Without this check an empty map would produce "SET  WHERE ...", which is not a valid
        // statement.
        if(values.size() == 0) throw new SQLException("No values to update specified");
        
        statementText = "UPDATE " + tableName + " SET ";
        // HashMap order is unspecified, but this loop and the binding loop below iterate the same
        // unchanged map. The SET placeholders and the bound values therefore line up.
        Iterator it = values.keySet().iterator();
        if(it.hasNext()) {
            String columnName = (String)it.next();
            statementText += columnName + " = ?";
        }
        while(it.hasNext()) {
            String columnName = (String)it.next();
            statementText += ", " + columnName + " = ?";
        }
        // With pending values for NAME and AGE on table T, the text is "UPDATE T SET NAME = ?, AGE
        // = ? WHERE ID = ?", where ID is columns[0] and the SET order follows the map.
        statementText += " WHERE " + columns[0] + " = ?";
        if(update != null) update.close();
        update = statement.connection.prepareStatement(statementText);
        
        int i = 1;
        for(Iterator keys = values.keySet().iterator(); keys.hasNext();) {
            String columnName = (String)keys.next();
            Object value = values.get(columnName);
            if(value instanceof ObjectWrapper) { 
                setObjectWrapper(update, i, (ObjectWrapper)value);
            } else {
                update.setObject(i, value);
            }
            i++;
        }
        // After binding the SET values, i is one past the last of them. With two pending values, i
        // is 3, which is the WHERE placeholder. The key is bound as an int because rowID comes
        // from getInt on column 0.
        update.setInt(i, rowID);
        
        update.executeUpdate();
        refreshResultSet(currentRow);
    }
    
    public void deleteRow() throws SQLException {
        // The insert row has no server record, and after the last row there is no rowID that
        // belongs to a current record.
        if(onInsertRow || isAfterLast) throw new SQLException("Invalid cursor position");
        if(delete == null) {
            // Created on the first delete and reused by later deletes.
            delete = statement.connection.createStatement();
        }
        // rowID is an int, so its decimal text is concatenated straight into the SQL. For example,
        // rowID 42 gives "DELETE FROM T WHERE ID = 42".
        delete.executeUpdate("DELETE FROM " + tableName + " WHERE " + columns[0] + " = " + rowID);
        
        // The query is run again and the cursor walks to the same row number. Where the query
        // returns rows in the same order, that is the record after the deleted one, or after the
        // last row if the deleted record was last.
        refreshResultSet(currentRow);
    }
    
    public void refreshRow() throws SQLException {
        if(onInsertRow || isAfterLast) throw new SQLException("Invalid cursor position");
        
        // Pending values are dropped before re-reading, so the getters show server data again.
        values.clear();
        refreshResultSet(currentRow);
    }
    
    public void cancelRowUpdates() throws SQLException {
        if(onInsertRow) throw new SQLException("The cursor is currently positioned on the insert row");
        // Only the map is cleared. Nothing has reached the server yet, so nothing needs to be
        // undone there.
        values.clear();
    }
    
    public void moveToInsertRow() throws SQLException {
        // The map is not cleared here, so values set on the current row before this call stay
        // visible to the getters and are bound by insertRow. currentRow is kept for the return
        // trip.
        onInsertRow = true;
    }
    
    public void moveToCurrentRow() throws SQLException {
        // The values given to the insert row are dropped, so they reach neither the getters nor
        // updateRow of the current row. Off the insert row nothing changes.
        if(onInsertRow) values.clear();
        onInsertRow = false;
    }
    
    
    
    /****************************************************************************/
    /*                         Redefined methods                                */
    /****************************************************************************/
    
    public synchronized boolean next() throws SQLException {
        if(closed) throw new SQLException("ResultSet closed", "S1000", 460);
        // Moving off the insert row has to go through moveToCurrentRow, which drops the values
        // given to the insert row.
        if(onInsertRow) throw new SQLException("The cursor is currently positioned on the insert row");
        
        // Pending values not yet written by updateRow are discarded when the cursor moves.
        values.clear();
        if(statement.resultSetType == TYPE_FORWARD_ONLY) {
            /* Check if the maxRows is reached */
            if(statement.maxRows != 0 && currentRow == statement.maxRows) return false;
            
            /* If there are no more rows in the input stream and all statement was read - return false */
            currentColumn = statement.input.wire.advance(currentColumn, statement.columns.size() + 1); 
            // If advancing does not reach the position one past the last column, the buffered
            // input ended before a full row. With all data fetched the cursor goes after the last
            // row; otherwise more data is fetched and the advance is tried again.
            if(currentColumn != statement.columns.size() + 1) {
                if(statement.fetchDone) {
                    isAfterLast = true;
                    return false;
                }
                
                /* If there are no more rows in the input stream - fetch more */
                fetchMoreData();
                currentColumn = statement.input.wire.advance(currentColumn, statement.columns.size() + 1);
            }
            // After the retry, reaching the end of the buffered input with the fetch done also
            // means there is no further row.
            if(statement.input.wire.isEnd() && statement.fetchDone) {
                isAfterLast = true;
                return false;
            }
            statement.input.wire.saveCurrentRowPosition();
            
            // currentColumn restarts at 1 for reading the new row, and currentRow counts the rows
            // read so far, which the maxRows check compares against.
            currentColumn = 1;
            currentRow ++;
            // The key for updateRow and deleteRow is read here from column 0. super.getInt is used
            // so that it comes from the server row and skips this class's pending-value and
            // insert-row checks.
            rowID = super.getInt(0);
            return true;
        } else {
            // rowID is not read on this path. The staticFetch override below reads it after each
            // fetch of cached rows.
            return super.next();
        }
    }
    
    
    /** Redefined to throw SQLException if cursor is on the insert row */
    public boolean isBeforeFirst() throws SQLException {
        // The type check comes first, so on a forward-only result the insert-row case reports
        // "Result set not scrollable".
        if(statement.resultSetType == TYPE_FORWARD_ONLY) {
            throw new SQLException("Result set not scrollable");
        }
        if(onInsertRow) {
            throw new SQLException("The cursor is currently positioned on the insert row");
        }
        return super.isBeforeFirst();
    }
    
    
    /** Redefined to throw SQLException if cursor is on the insert row */
    public boolean isAfterLast() throws SQLException {
        if(statement.resultSetType == TYPE_FORWARD_ONLY) {
            throw new SQLException("Result set not scrollable");
        }
        if(onInsertRow) {
            throw new SQLException("The cursor is currently positioned on the insert row");
        }
        return super.isAfterLast();
    }
    
    
    /** Redefined to throw SQLException if cursor is on the insert row */
    public boolean isFirst() throws SQLException {
        if(statement.resultSetType == TYPE_FORWARD_ONLY) {
            throw new SQLException("Result set not scrollable");
        }
        if(onInsertRow) {
            throw new SQLException("The cursor is currently positioned on the insert row");
        }
        return super.isFirst();
    }
    
    
    /** Redefined to throw SQLException if cursor is on the insert row */
    public boolean isLast() throws SQLException {
        if(statement.resultSetType == TYPE_FORWARD_ONLY) {
            throw new SQLException("Result set not scrollable");
        }
        if(onInsertRow) {
            throw new SQLException("The cursor is currently positioned on the insert row");
        }
        return super.isLast();
    }
    
    
    /** Redefined to throw SQLException if cursor is on the insert row */
    public void beforeFirst() throws SQLException {
        if(statement.resultSetType == TYPE_FORWARD_ONLY) {
            throw new SQLException("Result set not scrollable");
        }
        if(onInsertRow) {
            throw new SQLException("The cursor is currently positioned on the insert row");
        }
        
        // Like next(), every repositioning drops the pending values of the row being left.
        values.clear();
        super.beforeFirst();
    }
    
    
    /** Redefined to throw SQLException if cursor is on the insert row */
    public void afterLast() throws SQLException {
        if(statement.resultSetType == TYPE_FORWARD_ONLY) {
            throw new SQLException("Result set not scrollable");
        }
        if(onInsertRow) {
            throw new SQLException("The cursor is currently positioned on the insert row");
        }
        
        values.clear();
        super.afterLast();
    }
    
    
    /** Redefined to throw SQLException if cursor is on the insert row */
    public boolean first() throws SQLException {
        if(statement.resultSetType == TYPE_FORWARD_ONLY) {
            throw new SQLException("Result set not scrollable");
        }
        if(onInsertRow) {
            throw new SQLException("The cursor is currently positioned on the insert row");
        }
        
        values.clear();
        return super.first();
    }
    
    
    /** Redefined to throw SQLException if cursor is on the insert row */
    public boolean last() throws SQLException {
        if(statement.resultSetType == TYPE_FORWARD_ONLY) {
            throw new SQLException("Result set not scrollable");
        }
        if(onInsertRow) {
            throw new SQLException("The cursor is currently positioned on the insert row");
        }
        
        values.clear();
        return super.last();
    }
    
    
    /** Redefined to throw SQLException if cursor is on the insert row */
    public boolean absolute(int i) throws SQLException {
        if(statement.resultSetType == TYPE_FORWARD_ONLY) {
            throw new SQLException("Result set not scrollable");
        }
        if(onInsertRow) {
            throw new SQLException("The cursor is currently positioned on the insert row");
        }
        
        values.clear();
        return super.absolute(i);
    }
    
    
    /** Redefined to throw SQLException if cursor is on the insert row */
    public boolean relative(int i) throws SQLException {
        if(statement.resultSetType == TYPE_FORWARD_ONLY) {
            throw new SQLException("Result set not scrollable");
        }
        if(onInsertRow) {
            throw new SQLException("The cursor is currently positioned on the insert row");
        }
        
        values.clear();
        return super.relative(i);
    }
    
    
    /** Redefined to throw SQLException if cursor is on the insert row */
    public boolean previous() throws SQLException {
        if(statement.resultSetType == TYPE_FORWARD_ONLY) {
            throw new SQLException("Result set not scrollable");
        }
        if(onInsertRow) {
            throw new SQLException("The cursor is currently positioned on the insert row");
        }
        
        values.clear();
        return super.previous();
    }
    
    
    /**
     * Returns the statement's result set type, which decides above between the forward-only path
     * and the scrollable path.
     */
    public int getType() throws SQLException {
        return statement.resultSetType;
    }
    
    public boolean rowUpdated() throws SQLException {
        // Always false, so changed rows are not flagged. Changes become visible only through the
        // re-executed query after each write.
        return false;
    }
    
    public boolean rowInserted() throws SQLException {
        return false;
    }
    
    
    public boolean rowDeleted() throws SQLException {
        return false;
    }
    
    /****************************************************************************/
    /*                      Internal members and methods                        */
    /****************************************************************************/
    private PreparedStatement update;
    /**
     * The DELETE statement, created once by deleteRow and reused.
     */
    private Statement delete = null;
    
    private String tableName;
    /**
     * SQL text of the latest INSERT or UPDATE, rebuilt on each call.
     */
    private String statementText;
    
    /**
     * Column names from metadata in result order. Index 0 is the key column used in every WHERE
     * clause.
     */
    protected String[] columns;
    
    /**
     * Maps a column name to its pending value: a boxed or plain object, an ObjectWrapper for
     * streams and scaled objects, or null from updateNull.
     */
    protected HashMap values;
    
    /**
     * True between moveToInsertRow and insertRow or moveToCurrentRow. While it is set, getters
     * have no server row to fall back to, and cursor moves are refused.
     */
    protected boolean onInsertRow = false;
    
    /**
     * Pairs a stream or object with the int that the matching PreparedStatement setter needs.
     * lengthOrScale is a stream length for the three stream types and a scale for
     * OBJECT_WITH_SCALE.
     */
    private class ObjectWrapper {
        final static int ASCII_STREAM     = 0;
        final static int BINARY_STREAM    = 1;
        final static int CHARACTER_STREAM = 2;
        final static int OBJECT_WITH_SCALE = 3;
        int type;
        Object obj;
        int lengthOrScale;
        
        ObjectWrapper(int type, Object obj, int lengthOrScale) {
            this.obj = obj;
            this.type = type;
            this.lengthOrScale = lengthOrScale;
        }
    }
    
    /** The pending value of column i, a stream or object without the wrapper that holds its length or scale */
    private Object pendingValue(int i) {
        // A value stored by updateObject(..., scale) comes back without its scale applied.
        Object value = values.get(columns[i]);
        return value instanceof ObjectWrapper ? ((ObjectWrapper)value).obj : value;
    }
    
    private void init() throws SQLException {
        /* All columns must come from the same table */
        int columnCount = statement.columns.size();
        // A result with no columns is rejected, so columns always has at least one element and
        // columns[0] exists for the WHERE clauses.
        if(columnCount <= 0) {
            throw new SQLException("Invalid result set");
        }
        // The table name of the first column is the reference. Every column must match it by exact
        // String equality.
        tableName = statement.getColumnTableName(1);
        this.columns = new String[columnCount]; 
        for(int i = 0; i < columnCount; i ++) {
            if(!tableName.equals(statement.getColumnTableName(i+1))) throw new SQLException("Positioned updates are only supported when the query references a single table");
            this.columns[i] = statement.getColumnName(i+1);
        }
        // A new map on every init(), so a refresh also discards any pending values.
        values = new HashMap();
        
    }
    
    /**
     * rowID is taken from column 0 of the current row after each fetch of cached rows, so the
     * scrollable path has the key for updateRow and deleteRow.
     */
    protected synchronized boolean staticFetch(int startRow, int rows) throws SQLException {
        boolean result = super.staticFetch(startRow, rows);
        rowID = super.getInt(0);
        return result;
    }
    
    /**
     * Dispatches on the wrapper's type to the matching setter. For example, updateObject("PRICE",
     * new BigDecimal("2.345"), 2) is bound as 2.35 under HALF_UP rounding, while a Double stored
     * with a scale is bound unchanged.
     */
    private void setObjectWrapper(PreparedStatement statement, int index, ObjectWrapper obj) throws SQLException {
        if(obj.type == ObjectWrapper.ASCII_STREAM) { 
            statement.setAsciiStream(index, (InputStream)obj.obj, obj.lengthOrScale);
        } else if(obj.type == ObjectWrapper.BINARY_STREAM) {
            statement.setBinaryStream(index, (InputStream)obj.obj,  obj.lengthOrScale);
        } else if(obj.type == ObjectWrapper.CHARACTER_STREAM) {
            statement.setCharacterStream(index, (Reader)obj.obj,  obj.lengthOrScale);
        } else {
            // The scale is the number of digits after the point of a BigDecimal and is ignored for
            // any other object, whose own type is bound.
            statement.setObject(index, obj.obj instanceof BigDecimal ? ((BigDecimal)obj.obj).setScale(obj.lengthOrScale, java.math.RoundingMode.HALF_UP) : obj.obj);
        }
    }
    
    /**
     * Re-executes the query and walks forward to the old row number, because the cached rows no
     * longer reflect the change. Afterwards the cursor is on row number row of the new result,
     * which need not be the same record, or after its last row where it has fewer rows.
     */
    private void refreshResultSet(int row) throws SQLException {
        // The cached rows are replaced by a fresh execution of the query, so the cursor state
        // below is reset to match it.
        statement.updateResultSet();
        currentRow = 0;
        closed = false;
        isAfterLast = false;
        // currentColumn is set to the same one-past-last value that next() advances toward, so the
        // walk below starts as if a row had been read to its end.
        currentColumn = statement.columns.size() + 1;
        // Re-reads the column metadata, checks the single-table rule again and starts an empty map
        // of pending values.
        init();
        // next() throws on the insert row, so insertRow clears onInsertRow before calling here.
        // With row = 0 the cursor stays before the first row.
        for(int i = 0; i < row; i++) {
            // If the new result has fewer rows than row, the cursor stays after its last row.
            // Deleting the last row is one such case.
            if(!next()) break;
        }
    }
}
