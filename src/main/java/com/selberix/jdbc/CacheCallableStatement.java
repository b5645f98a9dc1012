/*
 * Runs a stored-procedure call on top of CachePreparedStatement. Preparing sends the SQL text to
 * the server once unless getCachedInfo already has it, reads back the statement type, column and
 * parameter metadata, and stores them on the connection. registerOutParameter changes a marker's
 * mode in the shared parameters list, and every index-based getter goes through getListPosition to
 * turn a 1-based JDBC position into an index in that list before reading from outputParameterList.
 * Only index access is implemented; name-based access and the JDBC 4 extras throw SQLException
 * with state IM001.
 */
package com.selberix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/** 
    *Implements a parameterized call to a stored procedure.  Each parameter may be one of
    *IN,INOUT or OUT.  Note also that Cache' does not support multiple return sets.  
*/
public class CacheCallableStatement extends CachePreparedStatement implements CallableStatement  {

  /**
   * Both of the first two constructors ask for forward-only scrolling; this one also asks for
   * read-only concurrency, while the next passes the table id and crc to its parent instead.
   */
  CacheCallableStatement(CacheConnection connection, String queryStatement) throws SQLException {
    super(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, queryStatement);
  }

  CacheCallableStatement(CacheConnection connection, String queryStatement, int tableID, long crc) throws SQLException {
    super(connection, ResultSet.TYPE_FORWARD_ONLY, queryStatement, tableID, crc);
  }

  CacheCallableStatement(CacheConnection connection) throws SQLException {
    super(connection);
  }

  /**
   * Walks parameters and, on the marker at the requested 1-based position, sets mode 1 to 2 and
   * any other counted mode to 4. With modes [1, 5, 1, 3], position 2 skips the mode-5 entry and
   * changes index 2 from mode 1 to mode 2.
   */
  public synchronized void registerOutParameter(int position, int sqlType) throws SQLException {
    if (position > parameters.size())
      throw new SQLException("Invalid parameter number", "S1093", 466);
    int cur = 0;
    for (int i = 0; i < parameters.size(); i++)  {
      int mode = getParameterMode(i);
      // Entries with mode 5 or above are passed over and do not advance cur, so they never take up
      // a JDBC position.
      if (mode < 5) {
        if (cur == position - 1) {
          if (mode == 1)
            setParameterMode(i,2);
          else
            setParameterMode(i,4);
          // Returns after the first match, so at most one entry changes per call.
          return;
        }
        cur++;
      }
    }
  }

  /**
   * Same marker walk as the two-argument form, but setParameterModeAndScale stores the scale
   * together with the new mode.
   */
  public void registerOutParameter(int position, int sqlType, int scale) throws SQLException {
    if (position > parameters.size())
      throw new SQLException("Invalid parameter number", "S1093", 466);
    int cur = 0;
    for (int i = 0; i < parameters.size(); i++)  {
      int mode = getParameterMode(i);
      if (mode < 5) {
        if (cur == position - 1) {
          if (mode == 1)
            setParameterModeAndScale(i, 2, scale);
          else
            setParameterModeAndScale(i, 4, scale);
          return;
        }
        cur++;
      }
    }
  }

  /**
   * Delegates to outputParameterList, so it answers for the value that list read last; call it
   * right after the getter in question.
   */
  public boolean wasNull() throws SQLException {
    return outputParameterList.wasNull();
  }

  /**
   * The primitive and date-time getters pass only the mapped index; the string, bytes, double and
   * BigDecimal getters also pass the entry's Descriptor.
   */
  public boolean getBoolean(int position) throws SQLException {
    return (outputParameterList.getBoolean(getListPosition(position)));
  }

  public byte getByte(int position) throws SQLException {
    return (outputParameterList.getOneByte(getListPosition(position)));
  }

  public short getShort(int position) throws SQLException {
    return (outputParameterList.getShort(getListPosition(position)));
  }

  public int getInt(int position) throws SQLException {
    return (outputParameterList.getInt(getListPosition(position)));
  }

  public long getLong(int position) throws SQLException {
    return (outputParameterList.getLong(getListPosition(position)));
  }

  /**
   * Read as a double and then narrowed, so a value beyond float range becomes infinity and digits
   * past float precision are lost.
   */
  public float getFloat(int position) throws SQLException {
    return (float)getDouble(position);
  }

  /**
   * getListPosition runs twice here, once to find the descriptor and once for the read; both give
   * the same index for the same position.
   */
  public double getDouble(int position) throws SQLException {
    Descriptor descriptor = (Descriptor)parameters.elementAt(getListPosition(position));
    return (outputParameterList.getDouble(descriptor, getListPosition(position)));
  }

  /**
   * Applies the caller's scale through getBigDecimalScale instead of passing the descriptor as the
   * one-argument form does.
   */
  public BigDecimal getBigDecimal(int position, int scale) throws SQLException {
    return (outputParameterList.getBigDecimalScale(getListPosition(position),scale));
  }

  public String getString(int position) throws SQLException {
    Descriptor descriptor = (Descriptor)parameters.elementAt(getListPosition(position));
    return (outputParameterList.getString(descriptor, getListPosition(position)));
  }

  public byte[] getBytes(int position) throws SQLException {
    Descriptor descriptor = (Descriptor)parameters.elementAt(getListPosition(position));
    return (outputParameterList.getByte(descriptor, getListPosition(position)));
  }

  public Date getDate(int position)  throws SQLException {
    return (outputParameterList.getDate(getListPosition(position)));
  }

  public Time getTime(int position)  throws SQLException {
    return (outputParameterList.getTime(getListPosition(position)));
  }

  public Timestamp getTimestamp(int position)  throws SQLException {
    return (outputParameterList.getTimestamp(getListPosition(position)));
  }

  /**
   * Chooses the Java type from the descriptor's SQL type: BIT gives a Boolean, the three small
   * integer types go through getIntegerWrapper, binary types give bytes, DOUBLE goes through
   * getDoubleWrapper, and DATE, TIME and TIMESTAMP give their java.sql classes.
   */
  public synchronized Object getObject(int position)  throws SQLException  {
    Descriptor descriptor = (Descriptor)parameters.elementAt(getListPosition(position));
    switch (descriptor.type) {

    case Types.BIT:
      return (outputParameterList.getBooleanWrapper(getListPosition(position)));

    case Types.TINYINT:
    case Types.INTEGER:
    case Types.SMALLINT:
      return (outputParameterList.getIntegerWrapper(getListPosition(position)));

    case Types.LONGVARBINARY:
    case Types.VARBINARY:
    case Types.BINARY:
      // Uses the one-argument getByte overload, unlike getBytes, which also passes the descriptor.
      return (outputParameterList.getByte(getListPosition(position)));

    case Types.LONGVARCHAR:
    case Types.VARCHAR:
      return (outputParameterList.getString(descriptor, getListPosition(position)));

    // Only NUMERIC maps to BigDecimal; types with no case here, such as DECIMAL, BIGINT or CHAR,
    // reach the default branch and come back as a String.
    case Types.NUMERIC:
      return (outputParameterList.getBigDecimal(descriptor, getListPosition(position)));

    case Types.DOUBLE:
      return (outputParameterList.getDoubleWrapper(descriptor,getListPosition(position)));

    case Types.DATE:
      return (outputParameterList.getDate(getListPosition(position)));

    case Types.TIME:
      return (outputParameterList.getTime(getListPosition(position)));

    case Types.TIMESTAMP:
      return(outputParameterList.getTimestamp(getListPosition(position)));

    default:
      return (outputParameterList.getString(descriptor, getListPosition(position)));
    }
  }
  /**
   * preparse must come first, since prepareInternal compares statementType with
   * Preparser.CALLWITHRESULT and sends sqlText.
   */
  protected final synchronized void prepare(String tableName, int tableId, long crc) throws SQLException {
    preparse(tableName, tableId, crc);
    prepareInternal();
  }

  protected final synchronized void prepare(String statement) throws SQLException {
    preparse(statement);
    prepareInternal();
  }

  /**
   * Settles hasReturnValue from two sources: whether the parsed text had the return-value form and
   * whether the server reports one. When getCachedInfo finds sqlText already prepared, the server
   * exchange below is skipped entirely.
   */
  protected final synchronized void prepareInternal() throws SQLException  {
    // Provisional flag taken from the parsed text: 1 for "{? = call ...}".
    if (statementType == Preparser.CALLWITHRESULT)
      hasReturnValue = 1;
    else
      hasReturnValue = 0;
    if (getCachedInfo(sqlText)){
      return ;
    }
    // The cursor number increment, send and receive all run while holding the connection's
    // messageCount monitor, so other code locking the same object cannot take a cursor number or
    // interleave its messages in between.
    synchronized (connection.messageCount) {
      serverCursorNumber = ++connection.nextServerCursorNumber;
      output.wire.writeHeader(serverCursorNumber, CacheConnection.PREPARE_STORED_PROCEDURE);
      output.wire.set(sqlText);
      output.send(connection.messageCount.getCount());
      // The first value read from the reply is the server's statement type.
      receive(serverCursorNumber, 0, InStream.ALLOW_ERROR_0);
      statementType = input.wire.getInt();

      // Values above 1 report a return value; the low bit is the statement type
      if (statementType > 1)  {
        // Text and server both reporting a return value gives 2, the server alone gives 1, the
        // text alone gives 3 and neither gives 0. Only 2 lets getListPosition map position 1 to
        // index 0.
        if (hasReturnValue == 1)
          hasReturnValue = 2;
        else
          hasReturnValue = 1;
      }
      else  {
        if (hasReturnValue == 1)
          hasReturnValue = 3;
        else
          hasReturnValue = 0;
      }
      // Example: a server value of 3 sets hasReturnValue to 2 or 1 above and leaves statementType
      // at 1, so column metadata is read next.
      statementType = statementType%2;

      // Both reads consume input.wire in order, so column data, when present, is taken before the
      // parameter data.
      if (statementType == 1) columnInfo(input.wire);

      parameterInfo(input.wire);

      // Stores the reply's metadata and this cursor number on the connection under sqlText.
      connection.addCachedPrepare(sqlText, input.wire.getMetaData(), serverCursorNumber,this);
    }
  }

  /**
   * Maps a 1-based JDBC position to an index in parameters. When hasReturnValue is 2, position 1
   * means the return value at index 0, which must be an output entry. Otherwise it walks markers
   * as registerOutParameter does and rejects a marker still in mode 1, which registerOutParameter
   * would have changed, with S1093.
   */
  private int getListPosition(int position) throws SQLException {
    if (position > parameters.size()) throw new SQLException("Invalid parameter number", "S1093", 466);
    // First check for the special case of getting a result set
    if (position == 1) {
      // With hasReturnValue 2 and index 0 an output entry, getInt(1) reads index 0 without any
      // marker walk.
      if (hasReturnValue == 2) {
        if (!isOutParameter(0)) {
          throw new SQLException("Invalid parameter number", "S1093", 466);
        }
        return 0;
      }
    }
    int cur = 0;
    for (int i = 0; i < parameters.size(); i++)  {
      int mode = getParameterMode(i);
      if (mode < 5) {
        if (cur == position - 1) {
          // With modes [1, 2], position 1 lands on index 0 in mode 1 and throws, while position 2
          // returns 1.
          if (mode == 1) throw new SQLException("Invalid parameter number", "S1093", 466); 
          return i;
        }
        cur++;
      }
    }
    // Reached when position is below 1 or past the last counted marker.
    throw new SQLException("Invalid parameter number", "S1093", 466); 
  }

  /**
  * Gets the value of a parameter as a <code>java.math.BigDecimal</code>
  * in the Java programming language.
  * A <code>null</code> value is returned as <code>null</code>.
  *
  * @param parameterIndex the first parameter is 1, the second is 2, and
  * so on
  * @return the parameter value with full precision; if the value is SQL <code>NULL</code>,
  * the result is <code>null</code>
  * @exception SQLException if <code>parameterIndex</code> does not correspond to a
  * parameter marker in the SQL statement; if a database access error occurs or
  * this method is called on a closed <code>CallableStatement</code>
  */
 public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
   Descriptor descriptor = (Descriptor)parameters.elementAt(getListPosition(parameterIndex));
   // Reads with the descriptor at the mapped index, unlike getBigDecimal(int, int), which applies
   // the given scale.
   return (outputParameterList.getBigDecimal(descriptor, getListPosition(parameterIndex)));
 }

  /**
   * Custom type maps, refs, LOBs, arrays and structs are not read from output parameters; each of
   * these throws IM001.
   */
  public Object getObject(int i, Map map) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public Ref getRef(int i)throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public Blob getBlob(int i)throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public Clob getClob(int i)throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public Array getArray(int i)throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public Struct getStruct(int i)throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  /**
   * Passes the caller's Calendar through to the output list along with the mapped index.
   */
  public Date getDate(int i, Calendar calendar)throws SQLException {
    return (outputParameterList.getDate(getListPosition(i), calendar));
  }


  public Time getTime(int i, Calendar calendar)throws SQLException {
    return (outputParameterList.getTime(getListPosition(i), calendar));
  }


  public Timestamp getTimestamp(int i, Calendar calendar)throws SQLException {
    return (outputParameterList.getTimestamp(getListPosition(i), calendar));
 }

   public void registerOutParameter(int i, int type, String str)throws SQLException {
     // Ref, Struct, Distinct and Java object types not supported
     switch (type) {
     case Types.STRUCT:
     case Types.DISTINCT:
     case Types.JAVA_OBJECT:
     case Types.REF:
       throw new SQLException("Not supported", "IM001");
     // Other types take the two-argument path, which finds the marker the same way.
     default: registerOutParameter(i, type);

     }

   }

   public java.net.URL getURL(int i) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }


  /**
   * From here on every name-keyed setter and getter throws SQLException with state IM001, so
   * parameters can only be reached by index.
   */
  public void setURL(String str, java.net.URL url) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }


  public void registerOutParameter(String str, int sqlType)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void registerOutParameter(String str,int sqlType,int scale)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void registerOutParameter(String str, int type, String sub)
      throws SQLException {
    throw new SQLException("Not supported", "IM001");

  }



  public void setNull(String str, int type, String sub)
      throws SQLException {
    throw new SQLException("Not supported", "IM001");

  }

  public void setNull(String str, int type)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public void setBoolean(String str,boolean bool)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");

  }
  public void setByte(String str,byte bt)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public void setShort(String str,short sh)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public void setInt(String str,int i)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public void setLong(String str,long lng)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public void setFloat(String str,float fl)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public void setDouble(String str,double dbl)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public void setBigDecimal(String str,BigDecimal big)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public void setString(String str,String str1)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public void setBytes(String str,byte [] buf)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public void setDate(String str,java.sql.Date d)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setTime(String str,java.sql.Time d)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setTimestamp(String str,java.sql.Timestamp d)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setAsciiStream(String str,InputStream in,int length)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");

  }

  public void setBinaryStream(String str,InputStream in,int length)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public void setObject(String str,Object obj,int targetSqlType,int scale)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");

  }

  public void setObject(String str,Object obj,int targetSqlType)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public void setObject(String str,Object obj)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public void setCharacterStream(String str,Reader r,int i)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public void setDate(String str,java.sql.Date d,Calendar c)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public void setTime(String str,java.sql.Time d,Calendar c)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public void setTimestamp(String str,java.sql.Timestamp d,Calendar cal)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public String getString(String str)
  		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public boolean getBoolean(String str)
  		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public byte getByte(String str)
  		throws SQLException {
    throw new SQLException("Not supported", "IM001");

  }
  public short getShort(String str)
  		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public int getInt(String str)
  		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public long getLong(String str)
  		throws SQLException {
    throw new SQLException("Not supported", "IM001");

  }
  public float getFloat(String str)
  		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public double getDouble(String str)
  		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public byte[] getBytes(String str)
  		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public java.sql.Date getDate(String str)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public java.sql.Time getTime(String str)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public java.sql.Timestamp getTimestamp(String str)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public Object getObject(String str)
  		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public BigDecimal getBigDecimal(String str)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public Object getObject(String str,java.util.Map map)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public Ref getRef(String str)
  		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public Blob getBlob(String str)
  		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public Clob getClob(String str)
  		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public Array getArray(String str)
  		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public java.sql.Date getDate(String str,Calendar cal)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public java.sql.Time getTime(String str,Calendar cal)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public java.sql.Timestamp getTimestamp(String str,Calendar cal)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
  public URL getURL(String str)
    		throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  /**
   * The JDBC 4 members below are not supported and throw IM001.
   */
  public RowId getRowId(int parameterIndex) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public RowId getRowId(String parameterName) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setRowId(String parameterName, RowId x) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setNString(String parameterName, String x) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setNClob(String parameterName, NClob x) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setClob(String parameterName, Reader x, long length) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setNClob(String parameterName, Reader x, long length) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public NClob getNClob(int parameterIndex) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public NClob getNClob(String parameterName) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public SQLXML getSQLXML(int parameterIndex) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public SQLXML getSQLXML(String parameterName) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public String getNString(int parameterIndex) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public String getNString(String parameterName) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public Reader getNCharacterStream(int parameterIndex) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public Reader getNCharacterStream(String parameterName) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public Reader getCharacterStream(int parameterIndex) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public Reader getCharacterStream(String parameterName) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setBlob(String parameterName, Blob x) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setClob(String parameterName, Clob x) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setCharacterStream(String parameterName, Reader x) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setClob(String parameterName, Reader x) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setBlob(String parameterName, InputStream x) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public void setNClob(String parameterName, Reader x) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  /**
   * Typed getObject is refused as well, by index as much as by name.
   */
  public Object getObject(int parameterIndex, Class type) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public Object getObject(String parameterName, Class type) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }
} // end class
