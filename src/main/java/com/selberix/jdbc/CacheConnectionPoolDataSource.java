package com.selberix.jdbc;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * CacheConnectionPoolDataSource implements the standard javax.sql.ConnectionPoolDataSource
 * interface and provides additional methods that can be used to restart the
 * connection pool and query its size
 */
public class CacheConnectionPoolDataSource extends CacheDataSource implements ConnectionPoolDataSource
{
	/**
	 * Attempts to establish a physical database connection that can be used in a connection pool.
	 */
	public synchronized PooledConnection getPooledConnection()
		throws SQLException
	{
		// The data source's own user and password are used, so the pool matches on these same
		// credentials.
		return getPooledConnection(user,password);	
	}

	/**
	 * Attempts to establish a physical database connection that can be used in a connection pool.
	 * The username and password are used to perform the validation.
	 */
	public synchronized PooledConnection getPooledConnection(String username,String pwd)
		throws SQLException
	{
		if (null == url) url = new StringBuffer().append("jdbc:Cache://").append(server).append(":").append(port).append("/").append(database).toString();
		return new CachePooledConnection(url,server,port,database,username,pwd,eventClass,logStream,loginTimeout);
	}

	/**
	 * Closes all connections held in the connection pool and removes
	 * them from the pool.
	 */
	public final synchronized void restartConnectionPool() throws SQLException
	{
		// The manager is static in CacheDriver, so this closes the idle connections of every pool
		// data source.
		CacheDriver.CPManager.restart();
	}

	/**
	 * Returns the current number of connections in the connection pool
	 */
	public final synchronized int getPoolCount()
	{
		return CacheDriver.CPManager.getPoolCount();
	}
}
