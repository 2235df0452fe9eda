/*
 * Wraps one PostgreSQL JDBC connection for a pool, opened with auto-commit off. Unless the pool id
 * is one of two named pools, the constructor creates a session-scoped temporary table for
 * full-text search results, which initializeTemporaryTable hands out and cleanupTemporaryTable
 * empties. sqlClassLookup maps a generic class name to a PostgreSQL-specific SQL helper object,
 * instantiating it once and caching it in a static map shared by every connection. The class also
 * supplies the driver's Fastpath API to PostgresqlBlob and chooses the prepared statement wrapper
 * type.
 */
package com.bridelin.common.dbConnect.postgresql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCUtil;
import com.bridelin.common.sql.TimedWaitDbLockerSql;
import com.bridelin.fileSystem.FixInternalPrincipalIDs;
import com.bridelin.fileSystem.sql.InternalFileSystemUtilSql;
import com.bridelin.fileSystem.sql.postgres.FixInternalPrincipalIDsSql;
import com.bridelin.storageServer.notification.EventHistory;
import com.bridelin.storageServer.notification.sql.postgres.EventHistorySql;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.jetengine.sql.postgres.VariableStorageSql;
import com.bridelin.workflow.upgrade.migrate71to72.PrincipalIdUpgrader72;
import com.bridelin.workflow.upgrade.migrate71to72.SearchUpgrade;
import com.bridelin.workflow.upgrade.migrate71to72.sql.postgres.PrincipalIdUpgrader72Sql;
import com.bridelin.workflow.upgrade.migrate71to72.sql.postgres.SearchUpgradeSql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.postgresql.PGConnection;
import org.postgresql.fastpath.Fastpath;

public class PostgresqlJDBCConnection extends JDBCConnection
	{
	public PostgresqlJDBCConnection(String p_poolIDString, Integer p_poolID, String p_JDBCConnectionURL, String p_dbUserName, String p_dbPassword) throws SQLException
		{
		m_poolIDString = p_poolIDString;
		m_poolID = p_poolID;

		m_created = System.currentTimeMillis();

			m_conn = DriverManager.getConnection(p_JDBCConnectionURL, p_dbUserName, p_dbPassword);
			// With auto-commit off, statements here, including the server-side cursors
			// PostgresqlBlob declares, run inside an explicit transaction that must be committed.
			m_conn.setAutoCommit(false);

			//create the temporary table for full-text search
			if ((!p_poolIDString.equals("BRIDELIN_POOL")) && (!p_poolIDString.equals("ParamMasterTempStartup")))
				{
					Statement l_stmt = null;
				try
					{
					l_stmt = m_conn.createStatement();
					// PostgreSQL temporary tables exist only for the database session, so each
					// connection creates its own copy.
					l_stmt.execute
						(
						"CREATE TEMPORARY TABLE " + SEARCH_TEMP_TABLE_NAME + " ("
						+ "QUERY_ID INTEGER NOT NULL, "
						+ " VIRTUAL_SERVER INTEGER NOT NULL, "
						+ " SEARCH_SCORE   NUMERIC NOT NULL, "
						+ " FULL_PATH TEXT NOT NULL )"
						);
				} finally
					{
					if (l_stmt != null)
						l_stmt.close();
					}
				}

			// Commits the table creation so the connection starts with no open work.
			m_conn.commit();

		}

	/**
	 * Requires the underlying driver connection to be a PGConnection; otherwise the cast throws
	 * ClassCastException.
	 */
	public Fastpath getFastpathAPI() throws SQLException
		{
		return ((PGConnection) m_conn).getFastpathAPI();
		}

	/**
	 * The name argument is ignored; every caller gets the single table created in the constructor.
	 */
	public String initializeTemporaryTable(String p_name) throws InternalException
		{
		return SEARCH_TEMP_TABLE_NAME;
		}

	/**
	 * Removes every row rather than dropping the table, so it stays usable for the next search; an
	 * SQL failure is only logged, not thrown.
	 */
	public void cleanupTemporaryTable(String p_name) throws InternalException
		{
		m_needToCommit = true;

		Statement l_stmt = null;

		try
			{
			try
				{
				l_stmt = m_conn.createStatement();
				l_stmt.execute("DELETE FROM " + SEARCH_TEMP_TABLE_NAME);
				} finally
				{
				if (l_stmt != null)
					{
					l_stmt.close();
					}
				}
			} catch (SQLException l_se)
			{
			XSSLog.logException(0, "PostgresqlJDBCConnection:126", "Failure in truncating temporary table", l_se);
			}
		}

	/**
	 * A cached instance is shared by all connections and threads; on a miss loadClass builds and
	 * caches one.
	 */
	public Object sqlClassLookup(String p_className) throws InternalException
		{
		Object l_return = m_sqlClasses.get(p_className);
		if (l_return == null)
			{
			l_return = loadClass(p_className);
			}
		return l_return;
		}

	/**
	 * Requests for READ_UNCOMMITTED, REPEATABLE_READ or the current level are ignored.
	 */

	public void setTransactionIsolation(int p_iLevel) throws SQLException
		{
		if ((p_iLevel == Connection.TRANSACTION_READ_UNCOMMITTED) || (p_iLevel == Connection.TRANSACTION_REPEATABLE_READ)
			|| (p_iLevel == getTransactionIsolation()))
			{
			return;
			}

		super.setTransactionIsolation(p_iLevel);
		}

	public String getEscapeClause()
		{
		return JDBCUtil.getPostgresLikeEscapeClause();
		}

	/* map of class names to the names of their postgres-specific SQL classes */
	private static Map<String, String> m_sqlClassNames;

	/**
	 * Prefers the PostgreSQL class named in m_sqlClassNames, created through its no-argument
	 * constructor, and otherwise falls back to the parent lookup; any failure, including neither
	 * yielding an object, reaches the caller as InternalException :175 wrapping the cause.
	 */
	private Object loadClass(String p_className) throws InternalException
		{
		Object l_return = null;

		try
			{
			String l_sqlClassName = m_sqlClassNames.get(p_className);
			if (l_sqlClassName != null)
				{
				l_return = Class.forName(l_sqlClassName).newInstance();
				}

			if (l_return == null)
				{
				l_return = super.sqlClassLookup(p_className);
				}

			if (l_return == null)
				{
				throw new InternalException("PostgresqlJDBCConnection:167");
				}

			m_sqlClasses.put(p_className, l_return);

			return l_return;
			} catch (Exception l_e)
			{
			throw new InternalException("PostgresqlJDBCConnection:175", l_e);
			}

		}

	/**
	 * Helper instances keyed by the requested class name, filled lazily by loadClass.
	 */
	private static Map<String, Object> m_sqlClasses = new Hashtable<>(101);

	static
		{
		// Keys are the class names callers pass to sqlClassLookup; values name their PostgreSQL
		// SQL implementations. If a put throws, the entries added so far are still installed.
		Map<String, String> l_hash = new HashMap<>(20);
		try
			{
			l_hash.put("com.bridelin.fileSystem.DirectorySizeManagerThread", "com.bridelin.fileSystem.sql.postgres.DirectorySizeManagerThreadSql");
			l_hash.put("com.bridelin.fileSystem.StorageThread", "com.bridelin.fileSystem.sql.postgres.StorageThreadSql");
			l_hash.put("com.bridelin.security.api.SessionManagerBase", "com.bridelin.security.api.sql.postgres.SessionManagerBaseSql");
			l_hash.put(VariableStorage.class.getName(), VariableStorageSql.class.getName());
			l_hash.put(PrincipalIdUpgrader72.class.getName(), PrincipalIdUpgrader72Sql.class.getName());
			l_hash.put(SearchUpgrade.class.getName(), SearchUpgradeSql.class.getName());

			l_hash.put(EventHistory.class.getName(), EventHistorySql.class.getName());

			l_hash.put(InternalFileSystemUtilSql.class.getName(), com.bridelin.fileSystem.sql.postgres.InternalFileSystemUtilSql.class.getName());

			l_hash.put(TimedWaitDbLockerSql.class.getName(), com.bridelin.common.sql.postgres.TimedWaitDbLockerSql.class.getName());

			l_hash.put(FixInternalPrincipalIDs.class.getName(), FixInternalPrincipalIDsSql.class.getName());

			} catch (Exception l_e)
			{
			XSSLog.logException(0, "PostgresqlJDBCConnection:205", "Failed to load up hashtable with our override values", l_e);
			}

		m_sqlClassNames = l_hash;
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/postgresql/PostgresqlJDBCConnection.java#28 $");
		}

	/**
	 * Returns the guarded variant, which runs internalFinalize on finalization, when
	 * JDBCPreparedStatement's non-closing guard is enabled, and the plain PostgreSQL wrapper
	 * otherwise.
	 */
	protected PreparedStatement createPreparedStatement(PreparedStatement p_stmt, String p_sql, JDBCConnection p_dbcon)
	{
		PreparedStatement l_preparedStatement = null;
		if (JDBCPreparedStatement.isNonClosingGuardEnabled())
			l_preparedStatement = new GuardedPostgresqlJDBCPreparedStatement(p_stmt,p_sql,p_dbcon);
		else
		l_preparedStatement = new PostgresqlJDBCPreparedStatement(p_stmt,p_sql,p_dbcon); 
			
		return l_preparedStatement;
	}

	/**
	 * Created per connection in the constructor and reused by every search on it.
	 */
	private final static String SEARCH_TEMP_TABLE_NAME = "XYF_FULL_TEXT_SEARCH_TEMP";
	}
