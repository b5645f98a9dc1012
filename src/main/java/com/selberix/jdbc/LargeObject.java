package com.selberix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.sql.Types;

/**
 * LargeObject reads a BLOB or CLOB that the server keeps under an oid. Positions are 1-based; the
 * server's offsets are 0-based. A CLOB's data comes as UTF-8 text.
 */
class LargeObject
{
	protected CacheConnection connection;
	protected String oid;
	protected int type;
	protected int precision;
	protected int scale;
	/** Bytes of a BLOB, characters of a CLOB */
	protected long length;

	LargeObject(CacheConnection connection, String oid, int type, int precision, int scale) throws SQLException
	{
		this.connection = connection;
		this.oid = oid;
		this.type = type;
		this.precision = precision;
		this.scale = scale;
		synchronized (connection.messageCount) {
			connection.output.wire.writeHeader(CacheConnection.LOB_LENGTH);
			connection.output.wire.set(oid);
			connection.output.send(connection.messageCount.getCount());
			connection.lastInput = connection.input;
			connection.input.readHeader(0, 0, InStream.ALLOW_ERROR_0);
			length = connection.input.wire.getInt();
		}
	}

	/** Sends LR for len units from pos and reads the header of the byte stream that answers */
	private void read(long pos, int len) throws SQLException
	{
		connection.output.wire.writeHeader(CacheConnection.LOB_READ);
		connection.output.wire.set(oid);
		connection.output.wire.set(pos < 1 ? 0 : (int)pos - 1);
		connection.output.wire.set(len);
		connection.output.send(connection.messageCount.getCount());
		connection.lastInput = connection.input;
		connection.input.readHeader(0, InStream.BYTE_STREAM, InStream.ALLOW_ERROR_0);
	}

	/** Up to len bytes from position pos; a pos below 1 reads from the start */
	protected byte[] getByteStream(long pos, int len) throws SQLException
	{
		synchronized (connection.messageCount) {
			read(pos, len);
			return connection.input.getRawBytes();
		}
	}

	/** The whole object: raw bytes of a BLOB, the ASCII text of a CLOB */
	protected InputStream getInputStream() throws SQLException
	{
		if (type != Types.CLOB) return new ByteArrayInputStream(getByteStream(1, (int)length));
		byte[] text = new byte[(int)length];
		int count;
		synchronized (connection.messageCount) {
			read(1, (int)length);
			count = connection.input.readStream(text, 0, 0, text.length);
		}
		return new ByteArrayInputStream(text, 0, count);
	}

	/** The characters of the whole object */
	protected Reader getReader() throws SQLException
	{
		char[] text = new char[(int)length];
		int count;
		synchronized (connection.messageCount) {
			read(1, (int)length);
			count = connection.input.readStream(text, 0, 5, text.length);
		}
		return new CharArrayReader(text, 0, count);
	}

	/** The 1-based position of pattern at or after start, or -1 when it is absent */
	protected long getPosition(byte[] pattern, long start) throws SQLException
	{
		byte[] data = getByteStream(1, (int)length);
		for (int i = start < 1 ? 0 : (int)start - 1; i + pattern.length <= data.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) j++;
			if (j == pattern.length) return i + 1;
		}
		return -1;
	}
}
