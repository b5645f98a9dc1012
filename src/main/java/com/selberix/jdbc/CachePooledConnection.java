package com.selberix.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * CachePooledConnection implements the standard javax.sql.PooledConnection
 * interface by wrapping a physical connection and providing support
 * for a javax.sql.ConnectionEventListener instance.
 */
public class CachePooledConnection implements PooledConnection
{
    protected CacheConnection conn;
	protected ConnectionEventListener listener=null;
	protected String user, password;

	CachePooledConnection(String url, String host,int port,String db,
                          String username,String pwd,String ec,PrintWriter ls, int timeout) throws SQLException
	{
		user = username;
		password = pwd;
        // The physical connection is given this wrapper as its owner; close() clears that link.
        conn = new CacheConnection(url,host,port,db,username,pwd,ec,ls,timeout,this);
	}

	/**
	 * Returns the actual connection class for this pooled connection.
	 * Normally, the connection pool manager intercepts all connection
	 * creation requests so this method is not called directly.
	 * @see CacheDriver
	 */
	public synchronized Connection getConnection() throws SQLException 
	{
		// Always the same physical connection; no new handle is made per call.
		return conn;
	}

	/**
	 * Forces the physical connection associated with this pooled connection
	 * to be closed.  The connection can not be used again instead a new
	 * connection must be obtained.
	 */
	public synchronized void close() throws SQLException
	{
		// The owner link is cleared before closing, so the connection no longer refers to this
		// wrapper while it closes.
		conn.pooled=null;
		conn.close();
	}

	/**
	 * Only one listener is held, and a new one replaces the old.
	 */
	public final synchronized void addConnectionEventListener(ConnectionEventListener l)
	{
		listener = l;
	}

	public final synchronized void removeConnectionEventListener(ConnectionEventListener l)
	{
		// Clears the held listener whether or not it is l.
		listener = null;
	}

	protected final synchronized void release()
	{
		// A listener must be registered first, or this throws NullPointerException. The event
		// source is this wrapper, which the pool manager stores.
		listener.connectionClosed(new ConnectionEvent(this));	
	}

	/**
	 * Statement events are not reported, so these listeners are not kept.
	 */
	public void addStatementEventListener(StatementEventListener l)
	{
	}

	public void removeStatementEventListener(StatementEventListener l)
	{
	}
}
