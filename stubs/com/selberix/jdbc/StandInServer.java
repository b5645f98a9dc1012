package com.selberix.jdbc;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * A small stand-in for the real database server, for tests and local tries only. It speaks the
 * driver's wire protocol (14-byte headers, SysList bodies) on a loopback port and does the SQL
 * work through HSQLDB: one in-memory database per namespace, one HSQLDB connection per client
 * connection, one thread per client connection. It is no part of the driver's jar.
 *
 * Run it by hand (arguments: port user password) with
 * java -cp target/classes:target/test-classes:hsqldb-2.7.4.jar com.selberix.jdbc.StandInServer 1972 admin secret
 *
 * Choices where the protocol notes leave room: a fetch size of 0 means 100; LOB oids are "1", "2",
 * ... per client connection; a procedure runs as CALL and never returns rows; a function runs as
 * VALUES F(...) with its return value as entry 0; a table function runs as
 * SELECT * FROM TABLE(F(...)) and returns rows; EP of a routine without rows answers 100; an
 * escape {d :%qpar(n)}, {t ...} or {ts ...} becomes CAST(? AS DATE), TIME or TIMESTAMP.
 */
public class StandInServer implements AutoCloseable
{
	private static final int PROTOCOL = 25;
	private static final int DEFAULT_FETCH_SIZE = 100;
	private static final int NO_MORE_ROWS = 100;
	private static final String LOCALE = "ISO8859_1";
	private static final AtomicInteger INSTANCES = new AtomicInteger();
	private static final Pattern DATE_TIME_ESCAPE = Pattern.compile("\\{\\s*(d|t|ts)\\s*:%qpar\\(\\d+\\)\\s*}", Pattern.CASE_INSENSITIVE);
	private static final Map<String, String> ESCAPE_TYPES = Map.of("D", "DATE", "T", "TIME", "TS", "TIMESTAMP");

	private final String instanceId = "standin" + INSTANCES.incrementAndGet();
	private final String user;
	private final String password;
	private final ServerSocket serverSocket;
	private final Thread acceptor;
	private final AtomicInteger jobNumbers = new AtomicInteger();
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private final Set<Thread> sessions = ConcurrentHashMap.newKeySet();
	/** HSQLDB URLs of the namespaces opened so far; guarded by this */
	private final Set<String> databases = new LinkedHashSet<>();
	private volatile boolean closed;

	/**
	 * Starts listening on 127.0.0.1 at port (0 = a free port) and takes every login that gives
	 * this user and password.
	 */
	public StandInServer(int port, String user, String password) throws IOException
	{
		this.user = user;
		this.password = password;
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		acceptor = new Thread(this::acceptLoop, "StandInServer-" + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** The port that was bound */
	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	/** Stops listening, ends every client connection and shuts the in-memory databases down */
	public void close()
	{
		closed = true;
		try {
			serverSocket.close();
		}
		catch (IOException ignored) {
		}
		for (Socket client : clients) {
			try {
				client.close();
			}
			catch (IOException ignored) {
			}
		}
		for (Thread session : sessions) {
			try {
				session.join(2000);
			}
			catch (InterruptedException x) {
				Thread.currentThread().interrupt();
			}
		}
		List<String> urls;
		synchronized (this) {
			urls = new ArrayList<>(databases);
			databases.clear();
		}
		for (String url : urls) {
			try (Connection connection = DriverManager.getConnection(url, "SA", "")) {
				connection.createStatement().execute("SHUTDOWN");
			}
			catch (SQLException ignored) {
			}
		}
	}

	/** Arguments: port user password */
	public static void main(String[] args) throws Exception
	{
		if (args.length != 3) {
			System.err.println("usage: StandInServer <port> <user> <password>");
			System.exit(2);
		}
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("StandInServer listening on 127.0.0.1:" + server.getPort());
		server.acceptor.join();
	}

	private void acceptLoop()
	{
		while (!closed) {
			Socket socket;
			try {
				socket = serverSocket.accept();
			}
			catch (IOException x) {
				return;
			}
			clients.add(socket);
			Thread thread = new Thread(new Session(socket), "StandInServer-client-" + socket.getPort());
			thread.setDaemon(true);
			sessions.add(thread);
			thread.start();
		}
	}

	/** Opens an HSQLDB connection to the namespace's database, creating it in MVCC mode first */
	private synchronized Connection openDatabase(String namespace) throws SQLException
	{
		StringBuilder name = new StringBuilder(instanceId).append('_');
		for (char c : namespace.toCharArray())
			name.append(Character.isLetterOrDigit(c) && c < 128 ? Character.toUpperCase(c) : '_');
		String url = "jdbc:hsqldb:mem:" + name;
		Connection connection = DriverManager.getConnection(url, "SA", "");
		if (databases.add(url)) {
			try (Statement statement = connection.createStatement()) {
				statement.execute("SET DATABASE TRANSACTION CONTROL MVCC");
			}
		}
		return connection;
	}

	/** Maps an engine error to the protocol's error code */
	private static int errorCode(SQLException x)
	{
		String state = x.getSQLState() == null ? "" : x.getSQLState();
		switch (state) {
			case "42501":
			case "42S02":
				return 30;
			case "23505":
				return 119;
			case "23502":
				return 108;
			default:
				if (state.startsWith("4258") || state.startsWith("4259") || state.equals("42000") || state.equals("42601"))
					return 1;
				return 400;
		}
	}

	private static SysList newList()
	{
		SysList list = new SysList();
		list.setServerType(true, LOCALE);
		return list;
	}

	private static boolean isBinary(int type)
	{
		return type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BLOB;
	}

	/** "HH:mm:ss", with ".fff" when the time has milliseconds */
	private static String timeText(Time time)
	{
		int millis = (int)Math.floorMod(time.getTime(), 1000L);
		return millis == 0 ? time.toString() : time + String.format(".%03d", millis);
	}

	/** Parses "HH:mm:ss[.fff]"; a leading "yyyy-MM-dd " is skipped */
	private static Time parseTime(String text)
	{
		if (text.length() >= 19 && text.charAt(10) == ' ')
			text = text.substring(11);
		Time time = Time.valueOf(text.substring(0, 8));
		if (text.length() > 9 && text.charAt(8) == '.') {
			String fraction = (text.substring(9) + "00").substring(0, 3);
			time = new Time(time.getTime() + Integer.parseInt(fraction));
		}
		return time;
	}

	/** An identifier of a routine name as the client wrote it: quoted stays, plain is upper case */
	private static String identifier(String part)
	{
		part = part.trim();
		if (part.length() >= 2 && part.startsWith("\"") && part.endsWith("\""))
			return part.substring(1, part.length() - 1).replace("\"\"", "\"");
		return part.toUpperCase();
	}

	private static String quoted(String identifier)
	{
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}

	/** Reads a value of column or OUT parameter index */
	private interface Getter<T>
	{
		T get(int index) throws SQLException;
	}

	/** A prepared statement of the client, by the cursor number the client chose */
	private static final class Cursor
	{
		PreparedStatement statement;
		/** 1 returns rows; +2 for a function's return value */
		int kind;
		/** Per parameter entry: java.sql.Types, mode (1 in, 2 in/out, 4 out, 5 return value) */
		int[] types = new int[0];
		int[] modes = new int[0];
		/** Per parameter entry: the HSQLDB parameter index, 0 for a return value */
		int[] positions = new int[0];
		boolean procedure;

		ResultSet rows;
		int[] columnTypes;
		/** True when rows stands on a row not sent yet */
		boolean pending;
		int sent;
		int maxRows;
		int fetchSize = DEFAULT_FETCH_SIZE;
	}

	/** One client connection */
	private final class Session implements Runnable
	{
		private final Socket socket;
		private Connection database;
		private final Map<Integer, Cursor> cursors = new HashMap<>();
		/** SW data by parameter entry index */
		private final Map<Integer, byte[]> streams = new HashMap<>();
		/** LOB contents by oid: byte[] for a BLOB, String for a CLOB */
		private final Map<String, Object> lobs = new HashMap<>();
		private int lobCount;

		Session(Socket socket)
		{
			this.socket = socket;
		}

		public void run()
		{
			try {
				socket.setTcpNoDelay(true);
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				byte[] header = new byte[14];
				while (readHeader(in, header)) {
					int length = int32(header, 0);
					int count = int32(header, 4);
					int number = int32(header, 8);
					String function = new String(header, 12, 2, StandardCharsets.ISO_8859_1);
					byte[] body = new byte[length];
					in.readFully(body);
					if (!serve(function, body, count, number, out))
						break;
				}
			}
			catch (IOException ignored) {
			}
			finally {
				end();
			}
		}

		private boolean readHeader(InputStream in, byte[] header) throws IOException
		{
			int read = in.readNBytes(header, 0, header.length);
			if (read == 0)
				return false;
			if (read < header.length)
				throw new EOFException();
			return true;
		}

		private int int32(byte[] b, int off)
		{
			return b[off] & 0xff | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
		}

		private void end()
		{
			closeDatabase();
			try {
				socket.close();
			}
			catch (IOException ignored) {
			}
			clients.remove(socket);
			sessions.remove(Thread.currentThread());
		}

		/** Closes the cursors and the HSQLDB connection; uncommitted work is rolled back */
		private void closeDatabase()
		{
			for (Cursor cursor : cursors.values())
				closeStatement(cursor);
			cursors.clear();
			streams.clear();
			if (database != null) {
				try {
					if (!database.getAutoCommit())
						database.rollback();
					database.close();
				}
				catch (SQLException ignored) {
				}
				database = null;
			}
		}

		/** Answers one message; false ends the connection */
		private boolean serve(String function, byte[] body, int count, int number, OutputStream out) throws IOException
		{
			SysList request = new SysList(body);
			request.setServerType(true, LOCALE);
			SysList reply = newList();
			reply.reserveHeader();
			int code = 0;
			try {
				if (database == null && !function.equals("CN") && !function.equals("DC"))
					throw new SQLException("Not logged in");
				switch (function) {
					case "CN":
						if (!login(request, reply)) {
							send(error(402, "Access denied: wrong user or password"), count, number, 402, out);
							return false;
						}
						break;
					case "DC":
						send(reply, count, number, 0, out);
						return false;
					case "AC":
						database.setAutoCommit(request.getInt() != 0);
						break;
					case "CT":
						database.commit();
						break;
					case "RB":
						database.rollback();
						break;
					case "IL":
						database.setTransactionIsolation(request.getInt());
						break;
					case "PP":
						prepare(number, request, reply);
						break;
					case "PS":
						prepareRoutine(number, request.getString(), reply);
						break;
					case "EQ":
						code = executeQuery(cursor(number), request, reply);
						break;
					case "EU":
						code = executeUpdate(cursor(number), request, reply);
						break;
					case "EP":
						code = executeRoutine(cursor(number), request, reply);
						break;
					case "EB":
						executeBatch(cursor(number), request, reply);
						break;
					case "FD":
						code = sendRows(cursor(number), reply);
						break;
					case "CL":
						Cursor cursor = cursors.get(number);
						if (cursor != null)
							closeRows(cursor);
						break;
					case "SW":
						streams.put(number - 1, Arrays.copyOfRange(body, 4, body.length));
						break;
					case "LL":
						Object lob = lob(request.getString());
						reply.set(lob instanceof byte[] ? ((byte[])lob).length : ((String)lob).length());
						break;
					case "LR":
						reply.setRawBytes(readLob(lob(request.getString()), request.getInt(), request.getInt()));
						break;
					default:
						throw new SQLException("Unknown function: " + function);
				}
			}
			catch (SQLException x) {
				reply = error(errorCode(x), x.getMessage());
				code = errorCode(x);
			}
			catch (RuntimeException x) {
				reply = error(400, x.toString());
				code = 400;
			}
			send(reply, count, number, code, out);
			return true;
		}

		private SysList error(int code, String message)
		{
			SysList reply = newList();
			reply.reserveHeader();
			try {
				reply.set(message == null ? "" : message);
			}
			catch (SQLException ignored) {
			}
			return reply;
		}

		private void send(SysList reply, int count, int number, int code, OutputStream out) throws IOException
		{
			reply.writeHeader(count, number, code);
			reply.writeData(out);
			out.flush();
		}

		/** CN: checks user and password and opens the namespace's database */
		private boolean login(SysList request, SysList reply) throws SQLException
		{
			int version = request.getInt();
			String namespace = request.getString();
			String name = request.getString();
			String secret = request.getString();
			if (!user.equals(name) || !password.equals(secret))
				return false;
			closeDatabase();
			database = openDatabase(namespace == null ? "" : namespace);
			reply.set(Math.min(PROTOCOL, version));
			reply.set(jobNumbers.incrementAndGet());
			reply.set(1);
			reply.set("UNICODE");
			return true;
		}

		private Cursor cursor(int number) throws SQLException
		{
			Cursor cursor = cursors.get(number);
			if (cursor == null)
				throw new SQLException("Unknown cursor: " + number);
			return cursor;
		}

		/** Keeps a new cursor under number, closing the one it replaces */
		private void keep(int number, Cursor cursor)
		{
			Cursor old = cursors.put(number, cursor);
			if (old != null)
				closeStatement(old);
		}

		private void closeStatement(Cursor cursor)
		{
			closeRows(cursor);
			try {
				cursor.statement.close();
			}
			catch (SQLException ignored) {
			}
		}

		private void closeRows(Cursor cursor)
		{
			if (cursor.rows != null) {
				try {
					cursor.rows.close();
				}
				catch (SQLException ignored) {
				}
			}
			cursor.rows = null;
			cursor.pending = false;
		}

		/** PP: prepares the SQL text and describes its columns and parameters */
		private void prepare(int number, SysList request, SysList reply) throws SQLException
		{
			int packets = request.getInt();
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < packets; i++)
				text.append(request.getString());
			String sql = DATE_TIME_ESCAPE.matcher(text).replaceAll(m -> "CAST(? AS " + ESCAPE_TYPES.get(m.group(1).toUpperCase()) + ")")
					.replaceAll(":%qpar\\(\\d+\\)", "?").replace("%ID", "ID");
			Cursor cursor = new Cursor();
			cursor.statement = database.prepareStatement(sql);
			try {
				describe(cursor, reply);
			}
			catch (SQLException x) {
				cursor.statement.close();
				throw x;
			}
			keep(number, cursor);
		}

		/** The PP reply: kind, column info when it returns rows, parameter info */
		private void describe(Cursor cursor, SysList reply) throws SQLException
		{
			ParameterMetaData parameters = cursor.statement.getParameterMetaData();
			int count = parameters.getParameterCount();
			cursor.types = new int[count];
			cursor.modes = new int[count];
			cursor.positions = new int[count];
			for (int i = 0; i < count; i++) {
				cursor.types[i] = parameters.getParameterType(i + 1);
				int mode = parameters.getParameterMode(i + 1);
				cursor.modes[i] = mode == ParameterMetaData.parameterModeUnknown ? ParameterMetaData.parameterModeIn : mode;
				cursor.positions[i] = i + 1;
			}
			ResultSetMetaData columns = cursor.statement.getMetaData();
			cursor.kind = columns != null && columns.getColumnCount() > 0 ? 1 : 0;
			reply.set(cursor.kind);
			if (cursor.kind == 1)
				putColumns(reply, columns);
			reply.set(count);
			for (int i = 0; i < count; i++) {
				reply.set(cursor.types[i]);
				reply.set(parameters.getPrecision(i + 1));
				reply.set(parameters.getScale(i + 1));
				reply.set(parameters.isNullable(i + 1));
				reply.set(cursor.modes[i]);
			}
		}

		private void putColumns(SysList reply, ResultSetMetaData columns) throws SQLException
		{
			int count = columns.getColumnCount();
			reply.set(count);
			for (int i = 1; i <= count; i++) {
				reply.set(columns.getColumnLabel(i));
				reply.set(columns.getColumnType(i));
				reply.set(columns.getPrecision(i));
				reply.set(columns.getScale(i));
				reply.set(columns.isNullable(i));
				String table = columns.getTableName(i);
				reply.set(table == null ? "" : table);
			}
		}

		/**
		 * PS: looks the routine up in HSQLDB's metadata and prepares its call. A procedure runs as
		 * CALL with its OUT and INOUT parameters registered; a function runs as VALUES F(...), its
		 * value being the return value entry; a table function runs as SELECT * FROM TABLE(F(...))
		 * and returns rows.
		 */
		private void prepareRoutine(int number, String name, SysList reply) throws SQLException
		{
			String schema = database.getSchema();
			String routine = name;
			int dot = lastDotOutsideQuotes(name);
			if (dot >= 0) {
				schema = identifier(name.substring(0, dot));
				routine = name.substring(dot + 1);
			}
			routine = identifier(routine);
			String specific = null;
			String routineType = null;
			try (PreparedStatement find = database.prepareStatement("SELECT SPECIFIC_NAME, ROUTINE_TYPE FROM INFORMATION_SCHEMA.ROUTINES "
					+ "WHERE ROUTINE_SCHEMA = ? AND ROUTINE_NAME = ? ORDER BY SPECIFIC_NAME")) {
				find.setString(1, schema);
				find.setString(2, routine);
				try (ResultSet found = find.executeQuery()) {
					if (found.next()) {
						specific = found.getString(1);
						routineType = found.getString(2);
					}
				}
			}
			if (specific == null)
				throw new SQLException("routine not found: " + name, "42501");
			boolean function = "FUNCTION".equals(routineType);
			DatabaseMetaData meta = database.getMetaData();
			boolean table = false;
			if (function) {
				try (ResultSet functions = meta.getFunctions(null, schema, routine)) {
					while (functions.next())
						if (specific.equals(functions.getString("SPECIFIC_NAME")) && schema.equals(functions.getString("FUNCTION_SCHEM")))
							table = functions.getInt("FUNCTION_TYPE") == DatabaseMetaData.functionReturnsTable;
				}
			}
			List<int[]> parameters = new ArrayList<>();
			try (ResultSet columns = meta.getProcedureColumns(null, schema, routine, null)) {
				while (columns.next()) {
					int mode = columns.getInt("COLUMN_TYPE");
					if (!specific.equals(columns.getString("SPECIFIC_NAME")) || !schema.equals(columns.getString("PROCEDURE_SCHEM"))
							|| mode == DatabaseMetaData.procedureColumnResult || mode == DatabaseMetaData.procedureColumnReturn)
						continue;
					parameters.add(new int[] {columns.getInt("ORDINAL_POSITION"), columns.getInt("DATA_TYPE"), columns.getInt("PRECISION"),
							columns.getInt("SCALE"), columns.getInt("NULLABLE"), mode});
				}
			}
			parameters.sort((a, b) -> Integer.compare(a[0], b[0]));
			StringBuilder arguments = new StringBuilder();
			for (int i = 0; i < parameters.size(); i++)
				arguments.append(i == 0 ? "?" : ", ?");
			String call = quoted(schema) + "." + quoted(routine) + "(" + arguments + ")";

			Cursor cursor = new Cursor();
			if (!function) {
				cursor.procedure = true;
				cursor.statement = database.prepareCall("CALL " + call);
			}
			else if (table) {
				cursor.kind = 1;
				cursor.statement = database.prepareStatement("SELECT * FROM TABLE(" + call + ")");
			}
			else {
				cursor.kind = 2;
				cursor.statement = database.prepareStatement("VALUES " + call);
			}
			try {
				List<int[]> entries = new ArrayList<>();
				if (cursor.kind == 2) {
					ResultSetMetaData value = cursor.statement.getMetaData();
					entries.add(new int[] {0, value.getColumnType(1), value.getPrecision(1), value.getScale(1), value.isNullable(1), 5});
				}
				entries.addAll(parameters);
				int count = entries.size();
				cursor.types = new int[count];
				cursor.modes = new int[count];
				cursor.positions = new int[count];
				for (int i = 0; i < count; i++) {
					int[] entry = entries.get(i);
					cursor.types[i] = entry[1];
					cursor.modes[i] = entry[5];
					cursor.positions[i] = entry[5] == 5 ? 0 : cursor.kind == 2 ? i : i + 1;
				}
				reply.set(cursor.kind);
				if ((cursor.kind & 1) != 0)
					putColumns(reply, cursor.statement.getMetaData());
				reply.set(count);
				for (int[] entry : entries) {
					reply.set(entry[1]);
					reply.set(entry[2]);
					reply.set(entry[3]);
					reply.set(entry[4]);
					reply.set(entry[5]);
				}
			}
			catch (SQLException x) {
				cursor.statement.close();
				throw x;
			}
			keep(number, cursor);
		}

		private int lastDotOutsideQuotes(String name)
		{
			boolean inQuotes = false;
			int dot = -1;
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
				if (c == '"')
					inQuotes = !inQuotes;
				else if (c == '.' && !inQuotes)
					dot = i;
			}
			return dot;
		}

		/** Reads maxRows and fetchSize of EQ, EU and EP */
		private void readLimits(Cursor cursor, SysList request) throws SQLException
		{
			cursor.maxRows = Math.max(0, request.getInt());
			int fetchSize = request.getInt();
			cursor.fetchSize = fetchSize > 0 ? fetchSize : DEFAULT_FETCH_SIZE;
		}

		/** Binds one value per parameter entry; OUT and return value entries are skipped */
		private void bindValues(Cursor cursor, SysList request) throws SQLException
		{
			for (int entry = 0; entry < cursor.types.length; entry++) {
				int mode = cursor.modes[entry];
				if (mode == ParameterMetaData.parameterModeOut || mode == 5) {
					request.next();
					continue;
				}
				bind(cursor.statement, cursor.positions[entry], cursor.types[entry], request, entry);
			}
		}

		private void bind(PreparedStatement statement, int index, int type, SysList request, int entry) throws SQLException
		{
			if (request.getItemType() == SysList.ITEM_UNDEF) {
				request.next();
				byte[] data = streams.remove(entry);
				if (data == null)
					statement.setNull(index, type);
				else if (isBinary(type))
					statement.setBytes(index, data);
				else
					statement.setString(index, new String(data, StandardCharsets.UTF_8));
				return;
			}
			switch (type) {
				case Types.INTEGER, Types.SMALLINT, Types.TINYINT -> {
					int value = request.getInt();
					if (!request.wasNull()) statement.setInt(index, value);
				}
				case Types.BIGINT -> {
					long value = request.getLong();
					if (!request.wasNull()) statement.setLong(index, value);
				}
				case Types.DECIMAL, Types.NUMERIC -> {
					BigDecimal value = request.getBigDecimal();
					if (!request.wasNull()) statement.setBigDecimal(index, value);
				}
				case Types.DOUBLE, Types.FLOAT, Types.REAL -> {
					double value = request.getDouble();
					if (!request.wasNull()) statement.setDouble(index, value);
				}
				case Types.BOOLEAN, Types.BIT -> {
					boolean value = request.getBoolean();
					if (!request.wasNull()) statement.setBoolean(index, value);
				}
				case Types.DATE -> {
					String value = request.getString();
					if (!request.wasNull()) statement.setDate(index, Date.valueOf(value.substring(0, 10)));
				}
				case Types.TIME -> {
					String value = request.getString();
					if (!request.wasNull()) statement.setTime(index, parseTime(value));
				}
				case Types.TIMESTAMP -> {
					String value = request.getString();
					if (!request.wasNull()) statement.setTimestamp(index, Timestamp.valueOf(value.length() == 10 ? value + " 00:00:00" : value));
				}
				case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> {
					byte[] value = request.getByte();
					if (!request.wasNull()) statement.setBytes(index, value);
				}
				default -> {
					String value = request.getString();
					if (!request.wasNull()) statement.setString(index, value);
				}
			}
			if (request.wasNull())
				statement.setNull(index, type);
		}

		/** EQ: runs the statement and sends its first rows */
		private int executeQuery(Cursor cursor, SysList request, SysList reply) throws SQLException
		{
			readLimits(cursor, request);
			bindValues(cursor, request);
			closeRows(cursor);
			cursor.statement.setMaxRows(cursor.maxRows);
			if (!cursor.statement.execute())
				return NO_MORE_ROWS;
			openRows(cursor, cursor.statement.getResultSet());
			return sendRows(cursor, reply);
		}

		/** EU: runs the statement and sends its update count */
		private int executeUpdate(Cursor cursor, SysList request, SysList reply) throws SQLException
		{
			readLimits(cursor, request);
			bindValues(cursor, request);
			closeRows(cursor);
			reply.set(cursor.statement.executeUpdate());
			return 0;
		}

		/** EB: one set of values per batch entry, then one update count per set */
		private void executeBatch(Cursor cursor, SysList request, SysList reply) throws SQLException
		{
			int sets = request.get4ByteInt();
			closeRows(cursor);
			cursor.statement.clearBatch();
			for (int i = 0; i < sets; i++) {
				bindValues(cursor, request);
				cursor.statement.addBatch();
			}
			int[] counts = sets == 0 ? new int[0] : cursor.statement.executeBatch();
			for (int count : counts)
				reply.set(count);
		}

		/**
		 * EP: runs the routine; one item per parameter entry (the OUT, INOUT or return value, null
		 * for IN), then the first rows of a routine that returns rows.
		 */
		private int executeRoutine(Cursor cursor, SysList request, SysList reply) throws SQLException
		{
			readLimits(cursor, request);
			bindValues(cursor, request);
			closeRows(cursor);
			if (cursor.procedure) {
				CallableStatement call = (CallableStatement)cursor.statement;
				for (int entry = 0; entry < cursor.types.length; entry++)
					if (cursor.modes[entry] == ParameterMetaData.parameterModeOut || cursor.modes[entry] == ParameterMetaData.parameterModeInOut)
						call.registerOutParameter(cursor.positions[entry], cursor.types[entry]);
				call.execute();
				for (int entry = 0; entry < cursor.types.length; entry++) {
					if (cursor.modes[entry] == ParameterMetaData.parameterModeIn)
						reply.setNull();
					else
						putValue(reply, cursor.types[entry], cursor.positions[entry], call::getObject, call::getString);
				}
				return NO_MORE_ROWS;
			}
			cursor.statement.setMaxRows((cursor.kind & 1) != 0 ? cursor.maxRows : 0);
			ResultSet result = cursor.statement.executeQuery();
			if ((cursor.kind & 2) != 0) {
				try (ResultSet value = result) {
					value.next();
					for (int entry = 0; entry < cursor.types.length; entry++) {
						if (cursor.modes[entry] == 5)
							putValue(reply, cursor.types[entry], 1, value::getObject, value::getString);
						else
							reply.setNull();
					}
				}
				return NO_MORE_ROWS;
			}
			for (int entry = 0; entry < cursor.types.length; entry++)
				reply.setNull();
			openRows(cursor, result);
			return sendRows(cursor, reply);
		}

		private void openRows(Cursor cursor, ResultSet rows) throws SQLException
		{
			ResultSetMetaData columns = rows.getMetaData();
			cursor.columnTypes = new int[columns.getColumnCount()];
			for (int i = 0; i < cursor.columnTypes.length; i++)
				cursor.columnTypes[i] = columns.getColumnType(i + 1);
			cursor.rows = rows;
			cursor.pending = false;
			cursor.sent = 0;
		}

		/**
		 * Sends up to fetchSize rows. It looks one row ahead, so that the batch holding the last
		 * row already says 100.
		 */
		private int sendRows(Cursor cursor, SysList reply) throws SQLException
		{
			if (cursor.rows == null)
				return NO_MORE_ROWS;
			int n = 0;
			while (n < cursor.fetchSize) {
				if (!cursor.pending && !advance(cursor)) {
					closeRows(cursor);
					return NO_MORE_ROWS;
				}
				cursor.pending = false;
				ResultSet rows = cursor.rows;
				for (int i = 0; i < cursor.columnTypes.length; i++)
					putValue(reply, cursor.columnTypes[i], i + 1, rows::getObject, rows::getString);
				cursor.sent++;
				n++;
			}
			if (!advance(cursor)) {
				closeRows(cursor);
				return NO_MORE_ROWS;
			}
			cursor.pending = true;
			return 0;
		}

		private boolean advance(Cursor cursor) throws SQLException
		{
			if (cursor.maxRows > 0 && cursor.sent >= cursor.maxRows)
				return false;
			return cursor.rows.next();
		}

		/** Puts a column or OUT value, encoded by its java.sql.Types */
		private void putValue(SysList reply, int type, int index, Getter<Object> object, Getter<String> text) throws SQLException
		{
			Object value = object.get(index);
			if (value == null) {
				reply.setNull();
				return;
			}
			switch (type) {
				case Types.INTEGER, Types.SMALLINT, Types.TINYINT -> reply.set(((Number)value).intValue());
				case Types.BIGINT -> reply.set(((Number)value).longValue());
				case Types.DECIMAL, Types.NUMERIC -> reply.set(value instanceof BigDecimal ? (BigDecimal)value : new BigDecimal(value.toString()));
				case Types.DOUBLE, Types.FLOAT, Types.REAL -> reply.set(((Number)value).doubleValue());
				case Types.BOOLEAN, Types.BIT -> reply.set(value instanceof Boolean ? ((Boolean)value).booleanValue() : ((Number)value).intValue() != 0);
				case Types.DATE -> reply.set(((Date)value).toString());
				case Types.TIME -> reply.set(timeText((Time)value));
				case Types.TIMESTAMP -> reply.set(((Timestamp)value).toString());
				case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY -> reply.set((byte[])value);
				case Types.BLOB -> {
					Blob blob = (Blob)value;
					long length = blob.length();
					reply.set(keepLob(length == 0 ? new byte[0] : blob.getBytes(1, (int)length)));
				}
				case Types.CLOB, Types.NCLOB -> {
					Clob clob = (Clob)value;
					long length = clob.length();
					reply.set(keepLob(length == 0 ? "" : clob.getSubString(1, (int)length)));
				}
				default -> reply.set(text.get(index));
			}
		}

		private String keepLob(Object content)
		{
			String oid = Integer.toString(++lobCount);
			lobs.put(oid, content);
			return oid;
		}

		private Object lob(String oid) throws SQLException
		{
			Object content = lobs.get(oid);
			if (content == null)
				throw new SQLException("Unknown LOB oid: " + oid);
			return content;
		}

		/** LR: offset and length count bytes of a BLOB or chars of a CLOB, clamped to the end */
		private byte[] readLob(Object content, int offset, int length)
		{
			int size = content instanceof byte[] ? ((byte[])content).length : ((String)content).length();
			int start = Math.max(0, Math.min(offset, size));
			int end = (int)Math.min(size, start + (long)Math.max(0, length));
			if (content instanceof byte[])
				return Arrays.copyOfRange((byte[])content, start, end);
			return ((String)content).substring(start, end).getBytes(StandardCharsets.UTF_8);
		}
	}
}
