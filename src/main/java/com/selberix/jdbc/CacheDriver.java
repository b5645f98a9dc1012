package com.selberix.jdbc;

import com.selberix.MachineInfo;
import com.selberix.VersionInfo;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * CacheDriver implements the standard java.sql.Driver interface
 * and establishes a connection to the server. It also
 * includes a connection pooling implementation. 
 */
public class CacheDriver implements Driver
{
	/** Cached host name */
	private String host;

	/** Cached port number */
	private int port;

	/** Cached log file name */
	private String logFile;

	/** Cached database name */
	private String database;
	
	/** Cached security event class name */
	private String eventClass = "";

	/**
	 * Shared by all driver instances. getPropertyInfo returns this same array whatever URL or
	 * properties it is given.
	 */
	private static DriverPropertyInfo[] driverPropertyInfo;

	protected static ConnectionPoolManager CPManager = null;

	// JDBC Driver self-registration

	static {
		// Exceptions are only printed, so a failure here leaves CPManager or driverPropertyInfo
		// null.
		try {
			// The instance is not kept. Its constructor's registration with DriverManager is the
			// point of this line.
			new CacheDriver();
			new MachineInfo();

			// Connection pool manager is static ...
	
			CPManager = new ConnectionPoolManager();

			// Driver information is static too.
			
			driverPropertyInfo = new DriverPropertyInfo[2];
			driverPropertyInfo[0] = new DriverPropertyInfo("Username",null);
			driverPropertyInfo[0].description = "Username";
			driverPropertyInfo[0].required = true;
			driverPropertyInfo[1] = new DriverPropertyInfo("Password",null);
			driverPropertyInfo[1].description = "Password";
			driverPropertyInfo[1].required = true;

		} catch( Exception x ) {
			x.printStackTrace();
		}
	} /* end of static */

	/**
	 * This constructor is normally called only by the java.sql.DriverManager.
	 * It should not be explicitly invoked by applications.
	 */
	public CacheDriver() throws java.sql.SQLException
	{
		DriverManager.registerDriver(this);
	}

	/**
	 * Returns true if this driver accepts the specified url string
	 * @param url URL of the form jdbc:Cache://SERVERNAME:PORT/DATABASE
	 */
	public final synchronized boolean acceptsURL(String url)
		throws java.sql.SQLException
	{
		String portText;
		int portEndIndex;
		String databaseText;
		int databaseEndIndex;
		String logFileFileName;
		int logFileEndIndex;
		
		// Besides answering, this parses the URL into the instance fields that connect passes on.
		if (!url.startsWith("jdbc:Cache://")) return false;

		// Everything after "jdbc:Cache://"
		
		int serverEndIndex = 0;
		portText = url.substring(13);
		serverEndIndex = portText.indexOf(":");
		if (serverEndIndex == -1)
			return false;
		host = portText.substring(0,serverEndIndex);
		portText = portText.substring(serverEndIndex+1);
		portEndIndex = portText.indexOf("/");
		if (portEndIndex == -1)
			return false;
		// A non-numeric port is not a URL of this driver.
		try {
			port = Integer.parseInt(portText.substring(0,portEndIndex));
		} catch (NumberFormatException e) {
			return false;
		}

		databaseText = portText.substring(portEndIndex+1);
		databaseEndIndex = databaseText.indexOf("/");
		// A URL without an event class gets none, whatever an earlier URL gave.
		eventClass = "";
		if (databaseEndIndex == -1) {
			database = databaseText;
			logFile = null;
		}
		else {
			database = databaseText.substring(0,databaseEndIndex);
			logFileFileName = databaseText.substring(databaseEndIndex+1);
			logFileEndIndex = logFileFileName.indexOf(":");
			// As in CacheDataSource.setURL, an empty name opens no log.
			if (logFileEndIndex == -1)
				logFile = logFileFileName.equals("") ? null : logFileFileName;
			else {
				logFile = logFileFileName.substring(0,logFileEndIndex);
				if (logFile.equals(""))
					logFile = null;
				eventClass = logFileFileName.substring(logFileEndIndex+1);
			}
		}

		return true;
	}

	/**
	 * Returns the driver properties (username and password).
	 */
	public final DriverPropertyInfo[] getPropertyInfo(String url,Properties info)
		throws java.sql.SQLException
	{
		return driverPropertyInfo;
	}

	/**
	 * Attempts to establish a connection to a server using the
	 * given URL of the form jdbc:Cache://SERVERNAME:PORT/DATABASE
	 * @param url URL of the form jdbc:Cache://SERVERNAME:PORT/DATABASE
	 * @param info Associative array of connection properties (user and password).
	 */
	public final Connection connect(String url, Properties info)
		throws java.sql.SQLException
	{
		// host, port, database, logFile and eventClass are the values this acceptsURL call just
		// set, taken under the driver's lock so that another thread's URL cannot replace them.
		String host, database, logFile, eventClass;
		int port;
		synchronized (this) {
			if (!acceptsURL(url))
				throw new SQLException("Unable to connect. Invalid URL: " + url);
			host = this.host; port = this.port; database = this.database;
			logFile = this.logFile; eventClass = this.eventClass;
		}
		return new CacheConnection(url,host,port,database,logFile,eventClass,info);
	}

	/**
	 * Returns the driver's major version
	 */
	public final int getMajorVersion()
	{
		return VersionInfo.getMajorVersion();
	}

	/**
	 * Returns the driver's minor version
	 */
	public final int getMinorVersion()
	{
		return VersionInfo.getMinorVersion();
	}

	/**
	 * Returns true indicating that this is a JDBC compliant driver
	 */
	public final boolean jdbcCompliant()
	{
		return true;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException("Not supported", "IM001");
	}
}
