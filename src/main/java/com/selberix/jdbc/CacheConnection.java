/*
 * Opens a TCP socket to the server and sends a CN login carrying protocol version, database,
 * credentials and client machine details. From the reply it reads the negotiated version, a job
 * number, a unicode flag and the server locale, and every wire later gets the flag and locale
 * through setServerType. After login, auto-commit, commit, rollback and isolation go through
 * message, which writes a two-letter header, sends it with the next message count and reads the
 * empty reply. Statement factories bind new statements to this connection, and a map keyed by
 * preparsed SQL text lets a later prepare reuse a server cursor. close either hands a pooled
 * connection to its pool or sends DC and closes the socket, and many other Connection methods
 * throw IM001.
 */
package com.selberix.jdbc;

import com.selberix.MachineInfo;
import com.selberix.VersionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * CacheConnection implements java.sql.Connection over one socket to the server. Each statement
 * builds its own InStream and OutStream on the socket's streams, so its rows stay in its own wire
 * while other statements talk; all traffic holds the lock of messageCount.
 */
public class CacheConnection implements Connection
{
	/** Function codes, two ASCII letters in bytes 12-13 of a request header */
	static final byte[] CONNECT = {'C', 'N'};
	/**
	 * DC is sent by close; AC and IL go through message with one int item, and CT and RB go
	 * through it with none.
	 */
	static final byte[] DISCONNECT = {'D', 'C'};
	static final byte[] AUTO_COMMIT = {'A', 'C'};
	static final byte[] COMMIT = {'C', 'T'};
	static final byte[] ROLLBACK = {'R', 'B'};
	static final byte[] ISOLATION_LEVEL = {'I', 'L'};
	/**
	 * CachePreparedStatement sends PP to prepare, then EQ, EU or EP to run, SW for stream values
	 * and EB for a batch.
	 */
	static final byte[] PREPARE = {'P', 'P'};
	static final byte[] PREPARE_STORED_PROCEDURE = {'P', 'S'};
	static final byte[] EXECUTE_QUERY = {'E', 'Q'};
	static final byte[] EXECUTE_UPDATE = {'E', 'U'};
	static final byte[] EXECUTE_PROCEDURE = {'E', 'P'};
	static final byte[] FETCH_DATA = {'F', 'D'};
	static final byte[] CLOSE_CURSOR = {'C', 'L'};
	static final byte[] EXECUTE_BATCH = {'E', 'B'};
	static final byte[] SEND_STREAM = {'S', 'W'};
	static final byte[] LOB_LENGTH = {'L', 'L'};
	static final byte[] LOB_READ = {'L', 'R'};

	/** Serial number of the messages; a reply must echo the current count */
	static final class MessageCount
	{
		/**
		 * Starts at 0, so the CN login, the first message sent, carries count 1 and the next
		 * message carries 2.
		 */
		int count;

		/** Counts one message up and returns it */
		synchronized int getCount()
		{
			// The method locks the MessageCount itself, which is the same monitor senders already
			// hold, so the reentrant lock adds no ordering of its own and numbers stay unique even
			// for a caller outside it.
			return ++count;
		}
	}

	/** Prepared statement info kept by SQL text */
	static final class CachedPrepare
	{
		/**
		 * The prepare reply's metadata, starting with the statement kind; getCachedInfo reads it
		 * again to rebuild columns and parameters.
		 */
		SysList metaData;
		/**
		 * Server cursor the prepare was made on; a statement that reuses the entry addresses its
		 * messages to this number instead of taking a new one.
		 */
		int cursor;
		/**
		 * Statement currently holding the prepare; reuse waits until it is closed, and the reusing
		 * statement then takes its place.
		 */
		CachePreparedStatement statement;
	}

	/**
	 * A whole write, send and reply read happens inside synchronized(messageCount), so the reply
	 * read after a send belongs to that send and not to another thread's message.
	 */
	protected final MessageCount messageCount = new MessageCount();

	/** Protocol version: the lower of the client's and the server's */
	protected int protocolVersion = 25;

	/**
	 * Each new prepare pre-increments this under the messageCount lock, so the first prepared
	 * statement gets cursor 1; connection-level replies are read with readHeader(0, ...).
	 */
	protected int nextServerCursorNumber = 0;

	/** Owning pooled connection, or null */
	protected CachePooledConnection pooled;

	/** The stream whose reply is being read; getServerError reads the server's message from it */
	protected InStream lastInput;

	/**
	 * The connection's own streams, used by open and message for CN, DC and the transaction
	 * messages.
	 */
	protected InStream input;
	protected OutStream output;
	/**
	 * Null when no log file or writer was given; open hands it to both streams and sets its job ID
	 * from the login reply.
	 */
	protected LogFileStream logFile;
	protected InputStream socketInput;
	protected OutputStream socketOutput;

	private Socket socket;
	/**
	 * Set by closeSocket, which runs after a failed login and at close; checkClosed then rejects
	 * messages with state 08003. A pooled close leaves it false.
	 */
	private boolean closed = false;
	/**
	 * Local copy returned by getAutoCommit. It changes only after the server accepts AC, so a
	 * failed message leaves the old value.
	 */
	private boolean autoCommit = true;
	/**
	 * Starts at read committed without asking the server; setTransactionIsolation changes it only
	 * after IL succeeds.
	 */
	private int isolationLevel = TRANSACTION_READ_COMMITTED;
	/**
	 * Filled from the login reply, together with serverLocale, and passed by setServerType to each
	 * wire that encodes or decodes values.
	 */
	private boolean unicode = false;
	private String serverLocale = null;
	/**
	 * Keyed by preparsed SQL text with one entry per text, so a later prepare of the same text
	 * replaces the entry. Guarded by its own monitor rather than by messageCount.
	 */
	private HashMap cachedPrepares = new HashMap();

	/**
	 * Called by CacheDriver.connect. The user and password come from "user" and "password", or
	 * from "Username" and "Password" where those are absent.
	 */
	CacheConnection(String url, String host, int port, String database, String logFileName,
			String eventClass, Properties info) throws SQLException
	{
		// getProperty with a default: an absent "user" falls back to "Username", and if both are
		// absent user is null and is passed on as is.
		String user = info.getProperty("user", info.getProperty("Username"));
		String password = info.getProperty("password", info.getProperty("Password"));
		LogFileStream log = null;
		// Without a log file name no logging stream is made and logFile stays null.
		if (logFileName != null) {
			try { log = new LogFileStream(logFileName); }
			catch (IOException x) { throw new SQLException("Invalid log file name: " + logFileName, "S1000"); }
		}
		open(host, port, database, user, password, eventClass, log, DriverManager.getLoginTimeout());
	}

	/**
	 * Called by CacheDataSource and CachePooledConnection.
	 */
	CacheConnection(String url, String host, int port, String database, String user, String password,
			String eventClass, PrintWriter logWriter, int loginTimeout, CachePooledConnection pooled) throws SQLException
	{
		LogFileStream log = null;
		if (logWriter != null) {
			try { log = new LogFileStream(logWriter); }
			catch (IOException x) { throw new SQLException(x.getMessage(), "S1000"); }
		}
		// Set before open; a non-null pooled makes close release to the pool instead of sending
		// DC.
		this.pooled = pooled;
		open(host, port, database, user, password, eventClass, log, loginTimeout);
	}

	private void open(String host, int port, String database, String user, String password,
			String eventClass, LogFileStream log, int loginTimeout) throws SQLException
	{
		logFile = log;
		try {
			socket = new Socket();
			// loginTimeout is in seconds and becomes milliseconds, so 15 gives 15000. A value of 0
			// makes Socket wait without limit, both to connect and to read.
			socket.connect(new InetSocketAddress(host, port), loginTimeout * 1000);
			// The read timeout stays on the socket after login, so every later reply on this
			// connection must arrive within the same limit.
			socket.setSoTimeout(loginTimeout * 1000);
			socketInput = socket.getInputStream();
			socketOutput = socket.getOutputStream();
		} catch (IOException x) {
			// 08S01 is the SQL state for a communication link failure, and 461 goes as the vendor
			// code.
			throw new SQLException("Communication link failure: " + x.getMessage(), "08S01", 461);
		}
		input = new InStream(this, socketInput, logFile);
		output = new OutStream(socketOutput, logFile);
		try {
			synchronized (messageCount) {
				output.wire.writeHeader(CONNECT);
				// The items are positional, so this order of protocol version, database, user,
				// password, machine details, client version and event class is part of the login
				// message.
				output.wire.set(protocolVersion);
				output.wire.set(database);
				output.wire.set(user);
				output.wire.set(password);
				output.wire.set(MachineInfo.getMachineName());
				output.wire.set(MachineInfo.getUserName());
				output.wire.set(MachineInfo.getExeName());
				output.wire.set(MachineInfo.getIPAddress(host));
				output.wire.set(MachineInfo.getOSInfo());
				output.wire.set(VersionInfo.getClientVersion());
				// A null event class goes as an empty string.
				output.wire.set(eventClass == null ? "" : eventClass);
				output.send(messageCount.getCount());
				// Set before reading, so getServerError can read the server's message from this
				// stream if the reply is an error.
				lastInput = input;
				input.readHeader(0, 0, InStream.ALLOW_ERROR_0);
				int version = input.wire.getInt();
				// Version negotiation keeps the lower value: a server answering 23 leaves 23, and
				// a server answering 30 leaves the client's 25.
				if (version < protocolVersion) protocolVersion = version;
				int job = input.wire.getInt();
				if (logFile != null) logFile.setJobID(job);
				// The unicode flag, the locale and the server type are read in this order after
				// the job number, and both connection wires get them once read.
				unicode = input.wire.getBoolean();
				serverLocale = input.wire.readServerEncoding();
				setServerType(input.wire);
				setServerType(output.wire);
			}
		} catch (SQLException x) {
			// A failed login closes the socket and marks the connection closed before rethrowing,
			// so the half-opened object refuses further messages.
			closeSocket();
			throw x;
		}
	}

	/** Hands the server's unicode flag and locale to a wire */
	protected void setServerType(SysList wire)
	{
		wire.setServerType(unicode, serverLocale);
	}

	/**
	 * Throws the server's error: the text starts with JDBCError's message for the code, the
	 * server's own message follows, and the vendor code is the server's code.
	 */
	protected void getServerError(int error) throws SQLException
	{
		String message = null;
		try {
			// A message is read only when a reply stream exists and has items left; a failure
			// while reading it is dropped, so the error for the original code is still thrown.
			if (lastInput != null && !lastInput.wire.isEnd()) message = lastInput.wire.getString();
		} catch (SQLException x) {
			message = null;
		}
		// For code c and server text "T", the message is JDBCError's text for c followed by ": T",
		// with state S1000 and vendor code c.
		throw new SQLException(JDBCError.getErrorMessage(error) + (message == null ? "" : ": " + message), "S1000", error);
	}

	/**
	 * An entry for the same text is overwritten, so only the latest prepare of that text can be
	 * reused.
	 */
	protected void addCachedPrepare(String sql, SysList metaData, int cursor, CachePreparedStatement statement)
	{
		CachedPrepare cached = new CachedPrepare();
		cached.metaData = metaData;
		cached.cursor = cursor;
		cached.statement = statement;
		synchronized (cachedPrepares) {
			cachedPrepares.put(sql, cached);
		}
	}

	/**
	 * Returns null when the text was never prepared on this connection.
	 */
	protected CachedPrepare getCachedPrepare(String sql)
	{
		synchronized (cachedPrepares) {
			return (CachedPrepare)cachedPrepares.get(sql);
		}
	}

	/** Sends a connection message with an optional int item and reads its empty reply */
	private void message(byte[] function, Integer value) throws SQLException
	{
		// The closed check comes before the lock, so a closed connection fails with 08003 without
		// touching the socket.
		checkClosed();
		synchronized (messageCount) {
			output.wire.writeHeader(function);
			if (value != null) output.wire.set(value.intValue());
			output.send(messageCount.getCount());
			lastInput = input;
			// The reply carries no items; only its header, or an error, matters.
			input.readHeader(0, 0, InStream.ALLOW_ERROR_0);
		}
	}

	private void checkClosed() throws SQLException
	{
		if (closed) throw new SQLException("Connection closed", "08003");
	}

	/**
	 * Marks the connection closed before closing the socket, so it counts as closed even if the
	 * socket close throws; that IOException is ignored.
	 */
	private void closeSocket()
	{
		closed = true;
		try { if (socket != null) socket.close(); }
		catch (IOException x) { }
	}

	public Statement createStatement() throws SQLException
	{
		// Uses JDBC's defaults, forward-only and read-only.
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		checkClosed();
		return new CacheStatement(this, resultSetType, resultSetConcurrency);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int holdability) throws SQLException
	{
		// Holdability is ignored.
		return createStatement(resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		checkClosed();
		// The constructor prepares on the server at once, so errors in the SQL text surface here
		// rather than at execute.
		return new CachePreparedStatement(this, resultSetType, resultSetConcurrency, sql);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int holdability) throws SQLException
	{
		return prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public CallableStatement prepareCall(String sql) throws SQLException
	{
		checkClosed();
		return new CacheCallableStatement(this, sql);
	}

	/** Callable statements are always forward-only and read-only */
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return prepareCall(sql);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int holdability) throws SQLException
	{
		return prepareCall(sql);
	}

	/** The text as the server receives it, with literals turned into parameters */
	public String nativeSQL(String sql) throws SQLException
	{
		// Runs the same preparse as a prepared statement that is not updatable, so the result
		// matches the sqlText such a statement would send.
		Preparser preparser = new Preparser(sql, true, false);
		preparser.preparse();
		return preparser.getPreparsedSQL();
	}

	public synchronized void setAutoCommit(boolean autoCommit) throws SQLException
	{
		// Auto-commit goes as 1 or 0, and the flag is stored only after the reply succeeds.
		message(AUTO_COMMIT, Integer.valueOf(autoCommit ? 1 : 0));
		this.autoCommit = autoCommit;
	}

	public boolean getAutoCommit() throws SQLException
	{
		checkClosed();
		return autoCommit;
	}

	public synchronized void commit() throws SQLException
	{
		message(COMMIT, null);
	}

	public synchronized void rollback() throws SQLException
	{
		message(ROLLBACK, null);
	}

	public synchronized void setTransactionIsolation(int level) throws SQLException
	{
		// The level goes as its JDBC constant, for example 8 for TRANSACTION_SERIALIZABLE.
		message(ISOLATION_LEVEL, Integer.valueOf(level));
		isolationLevel = level;
	}

	public int getTransactionIsolation() throws SQLException
	{
		checkClosed();
		return isolationLevel;
	}

	/**
	 * A pooled connection goes back to its pool; any other says goodbye and closes the socket.
	 */
	public synchronized void close() throws SQLException
	{
		// A second close does nothing.
		if (closed) return;
		if (pooled != null) {
			// In the pooled case this method neither sends DC nor closes the socket, and closed
			// stays false.
			pooled.release();
			return;
		}
		try {
			// The finally closes the socket even when DC fails, for example on a broken link, and
			// the DC error still propagates.
			message(DISCONNECT, null);
		} finally {
			closeSocket();
		}
	}

	public boolean isClosed() throws SQLException
	{
		// Reports only the local flag and sends no message.
		return closed;
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setReadOnly(boolean readOnly) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean isReadOnly() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setCatalog(String catalog) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public String getCatalog() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public SQLWarning getWarnings() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void clearWarnings() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public Map getTypeMap() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setTypeMap(Map map) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setHoldability(int holdability) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public int getHoldability() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public Savepoint setSavepoint() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public Savepoint setSavepoint(String name) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void rollback(Savepoint savepoint) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public Clob createClob() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public Blob createBlob() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public NClob createNClob() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public SQLXML createSQLXML() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	/**
	 * isValid throws rather than returning false, so callers that probe the link get an exception.
	 */
	public boolean isValid(int timeout) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		// The failed-properties map passed to the exception is null.
		throw new SQLClientInfoException("Not supported", "IM001", null);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		throw new SQLClientInfoException("Not supported", "IM001", null);
	}

	public String getClientInfo(String name) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public Properties getClientInfo() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setSchema(String schema) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public String getSchema() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void abort(Executor executor) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public int getNetworkTimeout() throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	/**
	 * unwrap and isWrapperFor throw even for the Connection interface itself.
	 */
	public Object unwrap(Class iface) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}

	public boolean isWrapperFor(Class iface) throws SQLException
	{
		throw new SQLException("Not supported", "IM001");
	}
}
