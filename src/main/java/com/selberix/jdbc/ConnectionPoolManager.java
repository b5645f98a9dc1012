/*
 * Keeps one vector of idle CachePooledConnection objects, shared through the static
 * CacheDriver.CPManager. lookup takes an idle entry whose password and user both match, or else
 * asks the data source for a new one. Either way it registers itself as listener, so
 * connectionClosed puts the pooled connection back into the vector when its connection is
 * released.
 */
package com.selberix.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * ConnectionPoolManager is a simple implementation which is capable of
 * managing a connection pool by responding to ConnectionEvent instances
 */
public final class ConnectionPoolManager implements ConnectionEventListener
{
	private Vector pool;

	ConnectionPoolManager()
	{
		pool = new Vector();
	}

	protected final Connection lookup(ConnectionPoolDataSource cpds, String username, String pwd) throws SQLException
	{
		CachePooledConnection pooled;
		// The first match wins, and it is removed before being returned so that it cannot be
		// handed out twice.
		for (int i = 0; i < pool.size(); i++) {
			pooled = (CachePooledConnection)pool.elementAt(i);
			if (!pwd.equals(pooled.password)) continue;
			else if (!username.equals(pooled.user)) continue;
			else {
				pool.remove(pooled);
				pooled.addConnectionEventListener(this);
				return pooled.getConnection();
			}
		}
		// A new connection is not added here; it joins the pool only when its close event arrives.
		if (null == (pooled=(CachePooledConnection)cpds.getPooledConnection(username,pwd)))
			throw new SQLException("Unable to create a new PooledConnection instance");
		else {
			pooled.addConnectionEventListener(this);
			return pooled.getConnection();
		}
	}

	public void connectionClosed(ConnectionEvent event)
	{
		pool.add((PooledConnection)event.getSource());
	}

	public void connectionErrorOccurred(ConnectionEvent event)
	{
	}

	/**
	 * Only idle entries are closed; connections already handed out are not in the vector.
	 */
	protected final void restart() throws SQLException
	{
		for (int i = 0; i < pool.size(); i++) {
			((CachePooledConnection)pool.elementAt(i)).close();
		}
		pool.removeAllElements();
	}

	protected final int getPoolCount()
	{
		return pool.size();
	}
}
