package com.selberix.jdbc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * InStream supports data transfer from the server to the client.
 */
final class InStream extends BufferedInputStream
{
	/** Indicates a fetch message - Fetched data  */
	protected static final int FETCH_DATA = 1;
	
	/** Indicates a  byte stream */
	protected static final int BYTE_STREAM = 2;

	/** Allow no server errors */
	protected static final int ALLOW_ERROR_0 = 0;
	
	/** Allow server error 100 */
	protected static final int ALLOW_ERROR_100 = 100;

	/** Allow server error 403 */
	protected static final int ALLOW_ERROR_403 = 403;

	/** Allow server error 404 */
	protected static final int ALLOW_ERROR_404 = 404;

	/** Allow both server errors 100 and 404 */
	protected static final int ALLOW_ERRORS_100_AND_404 = 504;

	/** Optional logging utility */
	protected LogFileStream logFile;

	/** Buffer for storing incoming data */
	protected SysList wire;
	
	/** Input buffer */
	private byte[] header;

	/** Incoming message length */
	private int messageLength;
	
	/** Statement handle returned from the server */
	private int ID;
	
	/** Message serial number */
	private int count;
	
	/** Error number returned from the server */
	private int error;
	
	/** Incoming byte stream length */
	private int byteStreamLength;

	/** Owning database connection */
	private CacheConnection connection;

	InStream(CacheConnection conn, InputStream stream,LogFileStream logStream)
	{
		super(stream);
		wire = new SysList();
		logFile = logStream;
		// Every reply starts with a fixed 14-byte header.
		header = new byte[14];
		connection = conn;
	}

	protected int readHeader(int ID_EXP,int streamOption,int allowedError) throws SQLException
	{
		try{
			byteStreamLength = 0;
			// Header layout is little-endian: bytes 0-3 message length, 4-7 message count, 8-11
			// statement ID, 12-13 error code.
			// A header may arrive in pieces, so all 14 bytes are waited for.
			if (this.readNBytes(header,0,14) < 14)
				throw new SQLException("Server closed communication device");

			if (logFile != null) 
				logFile.dump(header,0,14,LogFileStream.LOG_RECEIVED);

			// Example: bytes 10 01 00 00 give 0x110 = 272.
			messageLength =  (header[0]&0xff);
            messageLength |= (header[1]&0xff)<<8;
            messageLength |= (header[2]&0xff)<<16;
            messageLength |= (header[3]&0xff)<<24;

			count =  (header[4]&0xff);
            count |= (header[5]&0xff)<<8;
            count |= (header[6]&0xff)<<16;
            count |= (header[7]&0xff)<<24;

			ID =  (header[8]&0xff);
            ID |= (header[9]&0xff)<<8;
            ID |= (header[10]&0xff)<<16;
            ID |= (header[11]&0xff)<<24;

			// The reply must echo the current message count and the expected statement ID. A
			// mismatch means the stream is out of step and raises 08S01 with code 452.
			if (count != connection.messageCount.count)
				throw new SQLException(
				"Invalid Message Count (452); expected: " + connection.messageCount.count +
				" got: " + count,
				"08S01", 
				452
				);

			if (ID_EXP != ID)
				throw new SQLException("Invalid Statement Number (452); expected: " + ID_EXP + " got: " + ID, "08S01",452);

			error = (header[12]&0xff) | (header[13]&0xff)<<8;

			// fetched data stream
			if (streamOption == FETCH_DATA) wire.readFDData(this,messageLength,logFile);
			
			//byte stream
			else if (streamOption == BYTE_STREAM) {
                //For ver 19 or more there is no top consistency check or totalByteStreamLength
                if (connection.protocolVersion < 19) {
                    // Before protocol 19, a byte stream body starts with two 4-byte ints that
                    // count in the message length. They are read off and subtracted.
                    wire.readData(this,8,logFile);
                    wire.get4ByteInt(); //Consistency check
                    wire.get4ByteInt(); //Total byte stream length
                    // Example: a messageLength of 108 leaves 100 raw bytes for readStream or
                    // getRawBytes.
                    byteStreamLength = messageLength - 8;

				}
                else byteStreamLength = messageLength;
            }
			// regular stream
			else wire.readData(this,messageLength,logFile);

			// 0 and 414 always return. 100, 403 and 404 return only when allowedError admits them,
			// and 504 admits both 100 and 404. Any other code goes to getServerError first.
			if (error == 0) return 0;
			else if (error==414) return error;
			else if ((error == 100) && ((allowedError ==  ALLOW_ERROR_100) || (allowedError ==  ALLOW_ERRORS_100_AND_404))) 
				return 100;
			else if ((error == 403) && (allowedError ==  ALLOW_ERROR_403))
				return 403;
			else if ((error == 404) && ((allowedError == ALLOW_ERROR_404) || (allowedError ==  ALLOW_ERRORS_100_AND_404))) 
				return 404;
			else {
				connection.getServerError(error);
				return error;
			}
		}catch(IOException x){
			// I/O failures map to SQLState 08S01 with vendor code 461.
			throw new SQLException(
			"Communication link failure: " + x.getMessage(),
			"08S01", 
			461
			);
		}
	}

	/**
	 * Call after a BYTE_STREAM readHeader. Types 0 and 5 read every byte and convert at most
	 * length into buffer. Types 1 and 2 copy raw bytes, so buffer needs byteStreamLength bytes
	 * free from offset. Other types read nothing.
	 */
	protected int readStream(Object buffer, int offset, int type,int length) throws SQLException
	{
		byte[] bybuffer;
		
		switch (type) {
			case 0:
				bybuffer = new byte[byteStreamLength];
				readRawBytes (bybuffer,0,byteStreamLength);
				return ListUtil.readAsciiStream(bybuffer,(byte[])buffer,offset,byteStreamLength,length);
			case 1:
				readRawBytes((byte[])buffer,offset,byteStreamLength);
				break;

			case 2:
				readRawBytes((byte[])buffer, offset, byteStreamLength);
				break;

			case 5:
				byte[] bytes = new byte[byteStreamLength];
				readRawBytes (bytes,0,byteStreamLength);
				return ListUtil.readCharacterStream(bytes,(char[])buffer,offset,byteStreamLength,length);
			default:
		}

		return byteStreamLength;
	}

	protected byte[] getRawBytes() throws SQLException
	{
		// Consumes every byte of the current byte stream reply.
		byte[] dest = new byte[byteStreamLength];

		readRawBytes (dest,0,byteStreamLength);
		return dest;
	}

	private void readRawBytes(byte dest[], int offset, int len) throws SQLException
	{
		int pointer = offset;
		int remain  = len;
		int readLen;

		try {
			// read may return fewer bytes than requested, so the loop repeats until len bytes have
			// arrived.
			while (remain > 0) {
				readLen = read (dest,pointer,remain);
				pointer += readLen;
				remain -= readLen;
			}

			if (logFile != null) {
				logFile.dump(dest,offset,len-remain,LogFileStream.LOG_RECEIVED_MORE);
			}
		} catch (Exception e) {
			throw new SQLException (e.getMessage(),"08S01",461);
		}
	}
}
