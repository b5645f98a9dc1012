package com.selberix.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Implementation of the Blob interface.  Provides manipulation of binary objects
 * inside the database.  
 */


public class CacheBlob  extends LargeObject implements Blob
{
  
  /**
   * Read-only Blob: every mutator below always throws SQLState IM001. The arguments pass to
   * LargeObject unchanged.
   */
  CacheBlob(CacheConnection conn, String oid, int type,
      int precision, int scale) throws SQLException {
        super(conn, oid, type, precision, scale);
  }

    

  /**
   * Retrieves the number of bytes in this <code>Blob</code>
   * object as a <code>long</code>.
   * @return length of the <code>Blob</code> in bytes 
   * @exception SQLException if there is an error accessing the
   * length of the <code>Blob</code>
   */
  public long length() throws SQLException {
    return length;

  }

  /**
   * Retrieves all or part of the <code>BLOB</code>
   * value that this <code>Blob</code> object designates as an array of bytes.
   *
   * @param pos the ordinal position of the first byte in the
   * <code>BLOB</code> value to be extracted; the first byte is at
   * position 1
   * @param length the number of consecutive bytes to be copied
   * @return a byte array containing up to <code>length</code> consecutive bytes
   * starting at position <code>pos</code>
   * @exception SQLException if there is an error accessing the
   * <code>Blob</code>
   */
  public synchronized byte[] getBytes(long pos, int length)
      throws SQLException {

    // pos and length go to LargeObject unchanged. The readers are synchronized on this Blob, so
    // concurrent reads of one instance run one at a time.
    return getByteStream(pos , length);
  }



  /**
   * Retrieves the <code>BLOB</code> designated by this
   * <code>Blob</code> object as a stream.
   *
   * @return a stream containing the <code>BLOB</code> data
   * @exception SQLException if there is an error accessing the
   * <code>BLOB</code>
   */
  public synchronized InputStream getBinaryStream() throws SQLException {
    return getInputStream();
  }



  /**
   * Determines the byte position at which the specified byte
   * <code>pattern</code> begins within the
   * <code>BLOB</code> value that this <code>Blob</code> object represents.
   *
   * @param pattern byte array for which to search
   * @param start the ordinal position of the first byte in the
   * <code>BLOB</code> value to be searched; the first byte's position is 1
   * @return the position at which the byte array begins within the
   * <code>BLOB</code> value that this <code>Blob</code> object represents;
   * <code>-1</code> if the pattern is not found 
   * @exception SQLException if there is an error accessing the
   * <code>BLOB</code>
   */
  public synchronized long position(byte[] pattern, long start)
      throws SQLException {
        return getPosition(pattern, start);
  }



  /**
   * Determines the byte position at which the specified 
   * <code>Blob</code> object <code>pattern</code> begins within the
   * <code>BLOB</code> value that this 
   * <code>Blob</code> object represents.
   *
   * @param pattern the <code>Blob</code> object for which to search
   * @param start the ordinal position of the first byte in the
   * <code>BLOB</code> value to be searched; the first byte's position is 1
   * @return the position at which the pattern appears, else <code>-1</code>
   * @exception SQLException if there is an error accessing the
   * <code>BLOB</code>
   */
  public synchronized long position(Blob pattern, long start)
      throws SQLException {
    // The whole pattern Blob is copied into memory before the search, with its length narrowed to
    // int.
    byte [] bytes = pattern.getBytes(1, (int) pattern.length());
    return getPosition(bytes, start);


  }

  /**
   * Writing is not supported: this method and the setBytes and truncate methods always throw
   * IM001.
   */
  public OutputStream setBinaryStream(long pos)throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }



  public int setBytes(long pos, byte[] bytes)throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }



  public int setBytes(long pos, byte[] bytes, int offset, int len)
      throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }



  public void truncate(long len)throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  public InputStream getBinaryStream(long pos, long length) throws SQLException {
    throw new SQLException("Not supported", "IM001");
  }

  /**
   * Nothing is held on the client, so there is nothing to free.
   */
  public void free() throws SQLException {
  }
}
