/*
 * Holds the settings for reaching a server (server, port, database, user, password, event class,
 * log writer and login timeout) and opens connections from them. getConnection loads the driver
 * once and then either hands the request to the shared pool manager, when the object is a
 * CacheConnectionPoolDataSource, or builds a CacheConnection directly. The URL is built from
 * server, port and database only when none is stored. Once stored, whether built or given to
 * setURL, it is kept as is. All instance methods lock the object, but the driver field is static
 * and shared by every instance.
 */
package com.selberix.jdbc;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;

/**
 * CacheDataSource supports the javax.sql.DataSource interface and establishes
 * a connection to the server. 
 */
public class CacheDataSource implements DataSource
{
	/** Description of the DataSource */
	protected String description;

	/** Name of the data source */
	protected String dataSource;

    /** Database login name */ 
	protected String user;

	/** Database login password */
	protected String password;

	/** Log writer */
	protected PrintWriter logStream=null;
	
	/** Current login timeout value, in seconds */
	protected int loginTimeout;

	/** Name of the database */
	protected String database;

	/** Port to connect to */
	protected int port;

	/** Server name */
	protected String server;

	/** URL name specified in the datasource */
	protected String url;

	/** Security event class for the datasource */
	protected String eventClass;

	/** Owning transaction manager instance */
	protected Object transactionManager;

	/** Master jdbc driver instance */
	protected static CacheDriver driver;

	/**
	 * Port defaults to 1972, and user, password and event class default to empty strings. Server
	 * and database stay null until they are set or setURL fills them.
	 */
	public CacheDataSource()
	{
		eventClass = "";
		password = "";
		user = "";
		logStream = null;
		url = null;
		port = 1972;
		loginTimeout = 0;
		transactionManager = null;
	}

	/**
	 * Creating the driver by name runs its static initializer, which registers it with
	 * DriverManager and creates the CPManager pool that getConnection relies on. Any failure to
	 * load or instantiate it is rethrown as an SQLException carrying the cause's message.
	 */
	public static void initDriver() throws SQLException
	{
		if (null == driver) {
			try { driver = (CacheDriver)Class.forName("com.selberix.jdbc.CacheDriver").newInstance(); }
			catch (Exception x) { throw new SQLException(x.getMessage());}
		}
	}

	public synchronized Connection getConnection() 
		throws SQLException 
	{
		return getConnection(user,password);
	}

	public synchronized Connection getConnection(String username,String pwd) 
		throws SQLException 
	{
		initDriver();
		// The pooled subclass goes through the pool manager, which reuses an idle pooled
		// connection with the same user and password or calls getPooledConnection on this object
		// for a new one.
		if (this instanceof CacheConnectionPoolDataSource)
			return CacheDriver.CPManager.lookup((ConnectionPoolDataSource)this,username,pwd);

		else {
			if (null == url) url = new StringBuffer().append("jdbc:Cache://").append(server).append(":").append(port).append("/").append(database).toString();
			// The final null means the connection has no pooled owner, unlike the ones
			// CachePooledConnection creates.
			return new CacheConnection(url,server,port,database,username,pwd,eventClass,logStream,loginTimeout,null);
		}
	}

	public final synchronized PrintWriter getLogWriter()
	{
		return logStream;
	}

	public final synchronized void setLogWriter(PrintWriter ls)
	{
		logStream = ls;
	}

	public final synchronized void setLoginTimeout(int seconds)
	{
		loginTimeout = seconds;
	}

	public final synchronized int getLoginTimeout()
	{
		return loginTimeout;
	}

	public final synchronized void setDatabaseName(String dbname)
	{
		database = dbname;
	}

	public final synchronized String getDatabaseName()
	{
		return database;
	}

	public final synchronized void setDataSourceName(String dbname)
	{
		dataSource = dbname;
	}

	public final synchronized String getDataSourceName()
	{
		return dataSource;
	}

	public final synchronized void setDescription(String desc)
	{
		description = desc;
	}

	public final synchronized String getDescription()
	{
		return description;
	}

	public final synchronized void setPassword(String pwd)
	{
		password = pwd;
	}
	
	public final synchronized String getPassword()
	{
		return password;
	}

	public final synchronized void setPortNumber(int num)
	{
		port = num;
	}

	public final synchronized int getPortNumber()
	{
		return port;
	}

	public final synchronized void setServerName(String svr)
	{
		server = svr;
	}

	public final synchronized String getServerName()
	{
		return server;
	}

	public final synchronized void setUser(String usr)
	{
		user = usr;
	}

	public final synchronized String getUser()
	{
		return user;
	}

	public final synchronized void setEventClass(String ec)
	{
		eventClass = ec;
		// A null event class is stored as an empty string, matching the constructor default.
		if (eventClass == null) eventClass = "";
	}

	public final synchronized String getEventClass()
	{
		return eventClass;
	}

	public final synchronized void setURL(String url) throws SQLException
	{
		String portText;
		int portEndIndex;
		String databaseText;
		int databaseEndIndex;
		String logFileFileName;
		int logFileEndIndex;
		
		if (!url.startsWith("jdbc:Cache://"))
			throw new SQLException("Invalid URL: " + url,"S1000");

		// Everything after "jdbc:Cache://"
		
		int serverEndIndex = 0;
		portText = url.substring(13);
		serverEndIndex = portText.indexOf(":");
		if (serverEndIndex == -1)
			throw new SQLException("Invalid URL: " + url,"S1000");
		// The server is everything before the first colon, and the port is the text between that
		// colon and the next slash.
		server = portText.substring(0,serverEndIndex);
		portText = portText.substring(serverEndIndex+1);
		portEndIndex = portText.indexOf("/");
		if (portEndIndex == -1)
			throw new SQLException("Invalid URL: " + url,"S1000");
		port = Integer.parseInt(portText.substring(0,portEndIndex));

		databaseText = portText.substring(portEndIndex+1);
		databaseEndIndex = databaseText.indexOf("/");
		// With no second slash, logging is turned off and the event class keeps its earlier value.
		if (databaseEndIndex == -1) {
			database = databaseText;
			logStream = null;
		}
		else {
			database = databaseText.substring(0,databaseEndIndex);
			logFileFileName = databaseText.substring(databaseEndIndex+1);
			logFileEndIndex = logFileFileName.indexOf(":");
			// With no colon, the whole remainder is the log file name and the event class is left
			// unchanged.
			if (logFileEndIndex == -1)
				logFileEndIndex = logFileFileName.length();
			else {
				eventClass = logFileFileName.substring(logFileEndIndex+1);
			}
			logFileFileName = logFileFileName.substring(0,logFileEndIndex);
			// A URL such as ".../DB/:Ev" sets the event class but opens no log.
			if ((null == logFileFileName) || (logFileFileName.equals(""))) 
				logStream = null;		
			else {
				try {
					// FileOutputStream truncates an existing file of this name. Each line is flushed,
					// as LogFileStream does with a file of its own.
					logStream = new PrintWriter (new FileOutputStream(logFileFileName), true);
				}
				catch (Exception x) {
					throw new SQLException("Invalid log file name: " + logFileFileName,"S1000");
				}
			}
		}

		// The URL is stored only after parsing succeeds, so getURL returns it verbatim rather than
		// rebuilding it.
		this.url = url;
	}
 
	public final synchronized String getURL()
	{
		if (null == url) {
			url = new StringBuffer().append("jdbc:Cache://").append(server)
			.append(":").append(port).append("/").append(database).toString();
		}
		return url;
	}

	public final synchronized void setTransactionManager(Object txManager)
	{
		transactionManager = txManager;
	}

	public final synchronized Object getTransactionManager()
	{
		return transactionManager;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException("Not supported", "IM001");
	}

	/**
	 * Both wrapper methods throw instead of answering, so callers cannot unwrap this object.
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
