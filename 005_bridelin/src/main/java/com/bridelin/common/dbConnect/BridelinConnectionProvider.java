package com.bridelin.common.dbConnect;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.ThreadContext;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.sf.hibernate.connection.ConnectionProvider;

/**
 * This class implements a Hibernate {@link ConnectionProvider}. It is used
 * by the Hibernate Session to determine how to obtain a database connection.
 *
 */
public class BridelinConnectionProvider implements ConnectionProvider {

	/**
	  * Stores a list of connections that were created for Hibernate (outside of a Bridelin
	  * transaction).
	  */
	private Set<Connection> m_connectionsWhichNeedClosing = new HashSet<Connection>();

	/**
	 * Time of the last sweep for stale connections; a sweep runs at most once per CHECK_PERIOD.
	 */
	private Timestamp m_lastCheck = new Timestamp(System.currentTimeMillis());

	/**
	  * Maps connection to a timestamp of when the connection was acquired.
	  */
	private HashMap<Connection, Timestamp> m_connectionTimestampMap = new HashMap<Connection, Timestamp>();

	/**
	 * Connections handed out longer ago than this are forgotten by the sweep, and closeConnection
	 * will then not close them.
	 */
	private static final long REMOVE_PERIOD = 1000*60*60*24; // 1 day in milliseconds
	private static final long CHECK_PERIOD = 1000*60*60*3; // 3 hours in milliseconds

	/**
	 * All configuration has been done elsewhere. This method is
	 * empty.
	 *
	 * @param p_props ignored
	 */
	public void configure(Properties p_props) {

	}

	/**
	 * Hibernate calls this method when it needs a new connection to the database.
	 *
	 * If Hibernate is being used by a Bridelin transaction, then this method will pass
	 * the hibernate session object a database connection that the Bridelin transaction
	 * created for this thread. Having the Bridelin transaction and the Hibernate session
	 * use the same database connection allows Hibernate to use the same database transaction
	 * as the Bridelin transaction.
	 *
	 * If Hibernate is not being used by a Bridelin transaction, then a new database connection will
	 * be created for the Hibernate session.
	 *
	 * @return the database connection for the Hibernate session
	 * @throws SQLException if no connection could be obtained
	 */
	public Connection getConnection() throws SQLException {
		//If current time is > than last check time + CHECK_PERIOD
		//time to check connectionTimestampMap for old connections
		Timestamp l_currentTime = new Timestamp(System.currentTimeMillis());
		// The sweep runs inside a normal getConnection call, so no separate thread is needed.
		if((l_currentTime.getTime() - m_lastCheck.getTime()) > CHECK_PERIOD){
			removeOldConnections();
			m_lastCheck = l_currentTime;
		}
		try {
			Context l_context = ThreadContext.getThreadContext();
			if (l_context != null) {
				// The transaction's connection is shared and not recorded, so closeConnection
				// leaves it open.
				return ((ContextImpl)l_context).getBaseDBConnection();
			} else {
				try {

					Connection l_conn = JDBCConnectionPool.borrowBaseConnection();
					// Outside a transaction, each statement commits on its own.
					l_conn.setAutoCommit(true);

					// Both collections change under one lock so that removeConnection sees them
					// matching.
					synchronized(this) {
						m_connectionsWhichNeedClosing.add(l_conn);
                  m_connectionTimestampMap.put(l_conn, new Timestamp(System.currentTimeMillis()));
					}

					return l_conn;

		      } catch (InternalException l_ie) {
		    	   throw new SQLException(l_ie.getMessage());
		      }
			}
		} catch (StorageServerException l_ie) {
			throw new SQLException( "BridelinDataSource:51 " + l_ie.toString());
		}
	}

	/**
	  * Closes the connection if it was not created for the
	  * transaction associated with the connection.
	  */
	public void closeConnection(Connection p_conn) throws SQLException {

		// Only connections this provider borrowed and still records are closed; others are left to
		// their owners.
		if (removeConnection(p_conn)) {
			p_conn.close();
		}
	}

	public void close() {
	}

	//Get entry keys from map. If entry is older than REMOVE_PERIOD
	//add entry key to connsToRemove list
	//If a key was added to connsToRemove list remove it from connectionTimestampMap and
	//connectionsWhichNeedClosing
	//This is all synchronized so that if Hibernate needs a connection while old connections are being removed
	//we will not have a co-modification exception
	private void removeOldConnections() throws SQLException {
		Set<Map.Entry<Connection,Timestamp>> l_mapEntries = m_connectionTimestampMap.entrySet();
		List<Connection> l_connsToRemove = new ArrayList<Connection>();

		// The entry set is live, so iterating it must be under the lock or a concurrent
		// getConnection could change the map mid-loop.
		synchronized(this) {
			for (Map.Entry<Connection,Timestamp> l_entry : l_mapEntries) {
				if ((System.currentTimeMillis() - l_entry.getValue().getTime()) > REMOVE_PERIOD) {
					l_connsToRemove.add(l_entry.getKey());
				}
			}

			for (Connection l_con : l_connsToRemove) {
				removeConnection(l_con);
			}
		}
		if (XSSLog.m_bWorkflowTrace && l_connsToRemove.size() > 0) {
			XSSLog.log(51, "BridelinConnectionProvider:181", l_connsToRemove.size() + " old unused connections were removed.");
		}
	}

	//return true if removed from both connectionTimestampMap and connectionsWhichNeedClosing successfully
	//otherwise false
	private synchronized boolean removeConnection(Connection p_conn) {
		// Because of the short-circuit, the set is touched only when the map held the connection.
		return (m_connectionTimestampMap.remove(p_conn) != null && m_connectionsWhichNeedClosing.remove(p_conn));
	}

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/BridelinConnectionProvider.java#15 $");
	}
}
