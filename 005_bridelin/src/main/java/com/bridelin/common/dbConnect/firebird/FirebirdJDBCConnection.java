/*
 * Connects to Firebird through the JDBC driver and adapts the shared connection layer to it.
 * Statements it creates are wrapped in FirebirdJDBCPreparedStatement, whose setInt reports query
 * IDs inserted into the shared search table. The cleanupTemporaryTable overloads delete those
 * rows, while initializeTemporaryTable only hands back the shared table name. sqlClassLookup maps
 * generic class names to Firebird-specific implementations, creating each one once and caching it
 * for all connections.
 */
package com.bridelin.common.dbConnect.firebird;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.util.XSSLog;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Hashtable;

public class FirebirdJDBCConnection extends JDBCConnection
{
	static
	{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/common/dbConnect/firebird/FirebirdJDBCConnection.java,v 51.7 2007/01/26 22:07:44 builduser Exp $");
	}
	
	/**
	 * Shared table name returned by both initializeTemporaryTable overloads whatever name is asked
	 * for; the statement wrapper also matches inserts against it.
	 */
	static final String SEARCH_TEMP_TABLE_NAME = "XYF_FULL_TEXT_SEARCH_TEMP";

	/** Query IDs of the rows this connection wrote to the shared search table since its set-up. */
	private final Set<Integer> m_searchQueryIDs = new HashSet<Integer>();
	
	//Maps generic class names to their Firebird-specific implementations
	private static HashMap m_firebirdClassNames;
	/**
	 * Instances built by loadClass, keyed by generic class name; being static, one instance per
	 * name serves every connection.
	 */
	private static Hashtable m_firebirdClasses = new Hashtable(101);

	protected FirebirdJDBCConnection()
	{
		
	}

	public FirebirdJDBCConnection(String p_poolIDString, Integer p_poolID, String p_JDBCConnectionURL, String p_dbUserName, String p_dbPassword) throws SQLException
	{
		m_poolIDString = p_poolIDString;
		m_poolID = p_poolID;	
		m_created = System.currentTimeMillis();
		// Runs read-committed with auto-commit off, so nothing written through this connection
		// persists until a commit.
		m_conn = DriverManager.getConnection(p_JDBCConnectionURL, p_dbUserName, p_dbPassword);
        m_conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
        m_conn.setAutoCommit(false);
        m_conn.commit();
       }

	/**
	 * The shared search table needs no set-up; cleanup removes the rows of the queries run on
	 * this connection since.
	 */
	public String initializeTemporaryTable(String p_name) throws InternalException
	{
		// Forgets earlier query IDs without deleting their rows; p_name is not used.
		m_searchQueryIDs.clear();
		return SEARCH_TEMP_TABLE_NAME;
	}

	public void cleanupTemporaryTable(String p_name) throws InternalException
	{
		// The overload only logs a failed delete, so the loop goes on and the set is cleared even
		// when some rows remain.
		for (Integer l_queryID : m_searchQueryIDs)
			cleanupTemporaryTable(p_name, l_queryID.intValue());
		m_searchQueryIDs.clear();
	}

	void addSearchQueryID(int p_queryID)
	{
		// Called from FirebirdJDBCPreparedStatement.setInt; a repeated ID is stored once, so its
		// rows are deleted once.
		m_searchQueryIDs.add(Integer.valueOf(p_queryID));
	}

	/**
	 * Backslash is the escape character that escapeLikeString uses.
	 */
	public String getEscapeClause()
	{
		// The Java literal holds a single backslash, so the SQL reads ESCAPE '\'.
		return " ESCAPE '\\' ";
	}

	public String initializeTemporaryTable(String p_name, int p_uniqueID) throws InternalException
	{
		// no need to initialize a temporary table, since it is a
		// global, static named "temporary table"
		return SEARCH_TEMP_TABLE_NAME;
	}

	public void cleanupTemporaryTable(String p_name, int p_uniqueID) throws InternalException
	{
		// The delete stays pending in the open transaction until the connection commits.
		m_needToCommit = true;
		PreparedStatement l_stmt = null;
		
		try
        {
			try
            {
	            l_stmt = m_conn.prepareStatement("DELETE FROM "+SEARCH_TEMP_TABLE_NAME+" WHERE QUERY_ID = ?");
				l_stmt.setInt(1, p_uniqueID);
				l_stmt.executeUpdate();
			}
			finally
			{
				if (l_stmt != null) l_stmt.close();
			}
        }
        catch (SQLException l_se)
        {
        	// log the failure and move on
        	XSSLog.logException(0,"FirebirdJDBCConnection:113","Failure in deleting from temporary table",l_se);
        }		
	}

	public Object sqlClassLookup(String p_className) throws InternalException
	{
		Object l_return = m_firebirdClasses.get(p_className);
		if (l_return == null) l_return = loadClass(p_className);
		return l_return;
	}
	
	public void setTransactionIsolation(int p_iLevel) throws SQLException
	{
		// Requests for read-uncommitted or repeatable-read are dropped and the current level kept.
		// Any other level is applied only if it differs: asking for serializable while at
		// read-committed calls the driver, asking for read-committed again does nothing.
		if (p_iLevel != java.sql.Connection.TRANSACTION_READ_UNCOMMITTED && p_iLevel != java.sql.Connection.TRANSACTION_REPEATABLE_READ)
		{
			if (p_iLevel != getTransactionIsolation())
			{
				super.setTransactionIsolation(p_iLevel);
			}
		}
	}
    
    protected PreparedStatement createPreparedStatement(PreparedStatement p_stmt, String p_sql, JDBCConnection p_dbcon)
    {
    	return new FirebirdJDBCPreparedStatement(p_stmt, p_sql, p_dbcon);   	
    }
	
	private Object loadClass(String p_className) throws InternalException
	{
		Object l_return = null;
		try
		{
			// A Firebird-specific class wins, and without one the parent's lookup is tried. The
			// error thrown when neither yields an object is caught below and wrapped again, as are
			// reflection failures from forName or newInstance.
			String l_sqlClassName = (String) m_firebirdClassNames.get(p_className);
			if (l_sqlClassName != null) l_return = Class.forName(l_sqlClassName).newInstance();
			if (l_return == null) l_return = super.sqlClassLookup(p_className); 
			if (l_return == null) throw new InternalException("FirebirdJDBCConnection:169");
			m_firebirdClasses.put(p_className, l_return);
		}
		catch (Exception l_e)
		{
			throw new InternalException("FirebirdJDBCConnection:177", l_e);
		}
		return l_return;
	}
	
	static
	{
		// Keys are generic names as callers pass them, values the Firebird classes loadClass
		// instantiates; a name missing here falls through to the parent's lookup.
		HashMap l_hash = new HashMap(20);
		try
		{
			l_hash.put("com.bridelin.fileSystem.BandwidthUsedListener", "com.bridelin.fileSystem.sql.firebird.BandwidthUsedListenerSql");
			l_hash.put("com.bridelin.fileSystem.BinaryObject", "com.bridelin.fileSystem.sql.firebird.BinaryObjectSql");
			l_hash.put("com.bridelin.fileSystem.Directory", "com.bridelin.fileSystem.sql.firebird.DirectorySql");
			l_hash.put("com.bridelin.fileSystem.DirectoryEntry", "com.bridelin.fileSystem.sql.firebird.DirectoryEntrySql");
			l_hash.put("com.bridelin.fileSystem.DirectorySizeManagerThread", "com.bridelin.fileSystem.sql.firebird.DirectorySizeManagerThreadSql");
			l_hash.put("com.bridelin.fileSystem.Lock", "com.bridelin.fileSystem.sql.firebird.LockSql");
			l_hash.put("com.bridelin.common.properties", "com.bridelin.common.properties.sql.firebird.DaslSql");		
			l_hash.put("com.bridelin.fileSystem.Revision", "com.bridelin.fileSystem.sql.firebird.RevisionSql");
			l_hash.put("com.bridelin.security.api.GlobalGroup", "com.bridelin.security.api.sql.firebird.GlobalGroupSql");
			l_hash.put("com.bridelin.security.api.SessionManagerBase", "com.bridelin.security.api.sql.firebird.SessionManagerBaseSql");
			l_hash.put("com.bridelin.security.api.UserBase", "com.bridelin.security.api.sql.firebird.UserBaseSql");
			l_hash.put("com.bridelin.security.ContextImpl", "com.bridelin.security.sql.firebird.ContextImplSql");
			l_hash.put("com.bridelin.security.PrincipalUtil", "com.bridelin.security.sql.firebird.PrincipalUtilSql");
			l_hash.put("com.bridelin.storageServer.notification.SubscriptionManager", "com.bridelin.storageServer.notification.sql.firebird.SubscriptionManagerSql");
			l_hash.put("com.bridelin.storageServer.permissions.AccessControlEntryImpl", "com.bridelin.storageServer.permissions.sql.firebird.AccessControlEntryImplSql");
			l_hash.put("com.bridelin.storageServer.permissions.AccessControlTemplateImpl", "com.bridelin.storageServer.permissions.sql.firebird.AccessControlTemplateSql");
			l_hash.put("com.bridelin.storageServer.search.content.index.MultiAppServerindexLock", "com.bridelin.storageServer.search.content.index.sql.firebird.IndexLockSql");
			l_hash.put("com.bridelin.util.api.DigestAuthenticator", "com.bridelin.util.api.sql.firebird.DigestAuthenticatorSql"); 
		}
		catch (Exception l_e)
		{
			XSSLog.logException(0,"FirebirdJDBCConnection:189","Failed to load up hashtable with our override values",l_e);
		}
		m_firebirdClassNames = l_hash;
	}
}
