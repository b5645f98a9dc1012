package com.selberix.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * CacheClob implements an interface for retrieving character data
 * from a large object on the server.
 */
public class CacheClob extends LargeObject implements Clob
{
	/**
	 * Clients should not call this constructor directly.
	 */
	CacheClob(CacheConnection conn, String oid, int type, int precision,int scale) throws SQLException
	{
		// Type, precision and scale go to LargeObject unchanged; this class adds only the Clob
		// view of the object.
		super(conn,oid,type,precision,scale);
	}

	/**
	 * Returns the length of the object
	 */
	public long length() throws SQLException {
		return length;
	}

	/**
	 * Returns the characters located at the given start position
	 * specified by pos.
	 * @param pos The starting position
	 * @param len The requested string length
	 */
	public synchronized java.lang.String getSubString(long pos, int len) throws SQLException {
			// The bytes are decoded with the platform default charset, so the result can differ
			// between JVMs for non-ASCII data.
			return new String(getByteStream(pos,len));
	}

	/**
	 * Returns a character stream for the string.
	 */
	public synchronized java.io.Reader getCharacterStream() throws SQLException{
		return getReader();
	}

    /**
     * Returns an ASCII stream for the string.
     */
    public synchronized java.io.InputStream getAsciiStream() throws SQLException{
		return getInputStream();
    }

    /**
     * Finds the position of a substring within a string.
     * @param src Substring to search for
     * @param pos Starting character position to begin the search in the
     * source string
     */
	public synchronized long position(String src, long pos) throws SQLException{
		// The pattern is encoded with the platform default charset and matched as bytes, not as
		// characters.
		return getPosition(src.getBytes(),pos);
	}

    /**
     * Finds the position of a substring within a string.
     * @param src Substring in the form of a Clob to search for
     * @param pos Starting character position to begin the search in the
     * source string
     */
	public synchronized long position(Clob src, long pos) throws SQLException{
		// The whole source Clob is read into memory first; the int cast keeps only the low 32 bits
		// of its length.
		return getPosition(src.getSubString(1,(int)src.length()).getBytes(),pos);
	}

	/**
	 * This method is not supported; it always throws a
	 * "Not supported" SQLException.
	 */
	public int setString(long pos, java.lang.String string) throws SQLException{
		// Every write method throws SQLState IM001, so an object reached through this class can
		// only be read.
		throw new SQLException("Not supported","IM001");
	}

	/**
	 * This method is not supported; it always throws a
	 * "Not supported" SQLException.
	 */
	public int setString(long pos, java.lang.String string, int off, int len) throws SQLException{
		throw new SQLException("Not supported","IM001");
	}

	/**
	 * This method is not supported; it always throws a
	 * "Not supported" SQLException.
	 */
	public java.io.OutputStream setAsciiStream(long pos) throws SQLException{
		throw new SQLException("Not supported","IM001");
	}

	/**
	 * This method is not supported; it always throws a
	 * "Not supported" SQLException.
	 */
	public java.io.Writer setCharacterStream(long pos) throws SQLException{
		throw new SQLException("Not supported","IM001");
	}

	/**
	 * This method is not supported; it always throws a
	 * "Not supported" SQLException.
	 */
	public void truncate(long len) throws SQLException{
		throw new SQLException("Not supported","IM001");
	}

	/**
	 * This method is not supported; it always throws a
	 * "Not supported" SQLException.
	 */
	public java.io.Reader getCharacterStream(long pos, long length) throws SQLException{
		throw new SQLException("Not supported","IM001");
	}

	/**
	 * Nothing is held on the client, so there is nothing to free.
	 */
	public void free() throws SQLException{
	}
}
