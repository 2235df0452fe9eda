/*
 * Stores and reads back audit records of user actions in two table pairs: global actions in
 * XY_ACTION_LOG with name/value rows in XY_ACTION_LOG_PARAMS, and file actions in XYF_ACTION_LOG
 * with rows in XYF_ACTION_LOG_PARAMS. The log methods insert the main row and then one parameter
 * row per non-empty property. The query and remove methods build SQL from the generate helpers and
 * fill its placeholders with the matching bind helpers. Each bind helper starts at a given index
 * and returns the next free one. The bind calls must run in the same order as the generate calls
 * that produced the placeholders.
 */
package com.bridelin.storageServer.actionLog.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.storageServer.api.actionLog.ActionType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ActionLoggerSql
{

	public static final String ACTION_ID_SEQUENCE="xy_action_id";

	/*
	 * 1 - ActionID
	 * 2 - Type
	 * 3 - Principal ID
	 * 4 - Virtual server ID
	 * 5 - Date
	 * 6 - User ID
	 * 7 - User Location
	 * 8 - Display name
	 */
	private static final String XY_ACTION_LOG_SELECT=
		"SELECT ACTION_ID, ACTION_TYPE, PRINCIPAL_ID, VIRTUAL_SERVER, ACTION_DATE, "
		+"USER_ID, USER_LOCATION, DISPLAY_NAME FROM XY_ACTION_LOG ";

	/*
	* 1 - ActionID
	* 2 - Type
	* 3 - Principal ID
	* 4 - Virtual server ID
	* 5 - Date
	* 6 - Entry ID
	* 7 - Path
	* 8 - User ID
	* 9 - User Location
	* 10 - Display name
	*/
	private static final String XYF_ACTION_LOG_SELECT=
		"SELECT ACTION_ID, ACTION_TYPE, PRINCIPAL_ID, VIRTUAL_SERVER, ACTION_DATE, "
		+"ENTRY_ID, FULL_PATH, USER_ID, USER_LOCATION, DISPLAY_NAME FROM XYF_ACTION_LOG ";

	/**
	 * Appended after every condition, so query results come oldest first.
	 */
	private static final String ORDER_BY=" ORDER BY ACTION_DATE ASC ";

	/**
	 * Registers this class with ClassVersionCache once, when the class is loaded.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/actionLog/sql/ActionLoggerSql.java#13 $");
	}

	/**
	 * Returns every PARAM_NAME/PARAM_VALUE pair stored for one global action, or an empty table
	 * when the action has none.
	 */
	public Hashtable loadLoggedGlobalActionProperties(JDBCConnection p_conDB, int p_iActionID) throws InternalException
	{
		final String XY_ACTION_LOG_PARAMS_SELECT="SELECT PARAM_NAME, PARAM_VALUE FROM XY_ACTION_LOG_PARAMS WHERE ACTION_ID = ? ";

		PreparedStatement l_statementQuery=null;
		ResultSet l_setProperties=null;

		// The inner finally closes the result set and statement on every path, including the
		// return. The outer catch turns any SQLException from the work or from those closes into
		// an InternalException.
		try
		{
			try
			{
				Hashtable l_hashRet = new Hashtable();

				l_statementQuery=p_conDB.prepareStatement(XY_ACTION_LOG_PARAMS_SELECT);
				l_statementQuery.setInt(1, p_iActionID);

				l_setProperties=l_statementQuery.executeQuery();

				while(l_setProperties.next())
				{
					// If two rows share a PARAM_NAME, the later one replaces the earlier one. A
					// null name or value would make Hashtable.put throw NullPointerException,
					// which this method does not wrap.
					l_hashRet.put(l_setProperties.getString(1), l_setProperties.getString(2));
				}

				return l_hashRet;
			}
			finally
			{
				// The result set is closed before the statement that produced it. Setting the
				// variable to null keeps it from being closed twice.
				if(l_setProperties!=null)
				{
					l_setProperties.close();
					l_setProperties=null;
				}

				if(l_statementQuery!=null)
				{
					l_statementQuery.close();
					l_statementQuery=null;
				}
			}
		}
		catch(SQLException l_exSQL)
		{
			throw new InternalException("LoggedActionSql:63", l_exSQL);
		}
	}

	/**
	 * Works the same way as loadLoggedGlobalActionProperties, but reads XYF_ACTION_LOG_PARAMS, the
	 * parameter table for file actions.
	 */
	public Hashtable loadLoggedFileActionProperties(JDBCConnection p_conDB, int p_iActionID) throws InternalException
	{
		final String XYF_ACTION_LOG_PARAMS_SELECT="SELECT PARAM_NAME, PARAM_VALUE FROM XYF_ACTION_LOG_PARAMS WHERE ACTION_ID = ? ";

		PreparedStatement l_statementQuery=null;
		ResultSet l_setProperties=null;

		try
		{
			try
			{
				Hashtable l_hashRet = new Hashtable();

				l_statementQuery=p_conDB.prepareStatement(XYF_ACTION_LOG_PARAMS_SELECT);
				l_statementQuery.setInt(1, p_iActionID);

				l_setProperties=l_statementQuery.executeQuery();

				while(l_setProperties.next())
				{
					l_hashRet.put(l_setProperties.getString(1), l_setProperties.getString(2));
				}

				return l_hashRet;
			}
			finally
			{
				if(l_setProperties!=null)
				{
					l_setProperties.close();
					l_setProperties=null;
				}

				if(l_statementQuery!=null)
				{
					l_statementQuery.close();
					l_statementQuery=null;
				}
			}
		}
		catch(SQLException l_exSQL)
		{
			throw new InternalException("LoggedActionSql:63", l_exSQL);
		}
	}

	/**
	 * Writes one row to XY_ACTION_LOG and then one XY_ACTION_LOG_PARAMS row per property whose
	 * value is not empty, all under p_iActionID. The caller supplies the action ID.
	 * prepareStatement must return a JDBCPreparedStatement, because UTF-8 strings are bound
	 * through that type.
	 */
	public void logGlobalAction(JDBCConnection p_conDB, int p_iActionID, String p_strType, Integer p_iVirtualServer, int p_iPrincipalID, String p_strUserID, String p_strUserLocation, String p_strDisplayName, Timestamp p_timeDate, Hashtable p_hashProperties) throws InternalException
	{
		final String XY_ACTION_LOG_INSERT="INSERT INTO XY_ACTION_LOG (ACTION_ID, ACTION_TYPE, VIRTUAL_SERVER, PRINCIPAL_ID, USER_ID, USER_LOCATION, DISPLAY_NAME, ACTION_DATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

		// 1 -action ID
		// 2 - property name
		// 3 - property value
		final String XY_ACTION_LOG_PARAMS_INSERT="INSERT INTO XY_ACTION_LOG_PARAMS (ACTION_ID, PARAM_NAME, PARAM_VALUE) VALUES (?, ?, ?)";

		PreparedStatement l_statementInsert=null;

		try
		{
			//insert into XY_ACTION_LOG table
			try
			{
				l_statementInsert=p_conDB.prepareStatement(XY_ACTION_LOG_INSERT);

				l_statementInsert.setInt(1, p_iActionID);
				l_statementInsert.setString(2, p_strType);

				// A null virtual server is stored as SQL NULL. The query filter in
				// generateLoggedActionsWhereCondition accepts NULL for any server, so such rows
				// match every server.
				if(p_iVirtualServer!=null)
					l_statementInsert.setInt(3, p_iVirtualServer.intValue());
				else
					l_statementInsert.setNull(3, Types.INTEGER);

				l_statementInsert.setInt(4, p_iPrincipalID);
				l_statementInsert.setString(5, p_strUserID);
				l_statementInsert.setString(6, p_strUserLocation);

				((JDBCPreparedStatement)l_statementInsert).setUTF8String(7, p_strDisplayName);

				// The main row is executed before any parameter rows, so the parameter rows always
				// follow a stored main row.
				l_statementInsert.setTimestamp(8, p_timeDate);
				l_statementInsert.execute();

				// Closing here and nulling the variable lets it hold the parameter insert next.
				// The finally block then closes only the statement that is still open.
				l_statementInsert.close();
				l_statementInsert=null;

				// With no property table, only the main row is written.
				if(p_hashProperties!=null)
				{
					//insert into XY_ACTION_LOG_PARAMS table
					l_statementInsert=p_conDB.prepareStatement(XY_ACTION_LOG_PARAMS_INSERT);

					Enumeration l_enumProperties=p_hashProperties.keys();
					while(l_enumProperties.hasMoreElements())
					{
						Object l_objKey=l_enumProperties.nextElement();
						String l_strKey=l_objKey.toString();
						// Keys and values may be any objects; their toString() is stored.
						// Hashtable holds no null values, so get() returns an object for each
						// enumerated key.
						String l_strValue=p_hashProperties.get(l_objKey).toString();

						// Properties whose value prints as "" are not stored. For example, {a="1",
						// b=""} writes one row, for a only.
						if(!"".equals(l_strValue))
						{
							// The same prepared statement is reused for every property, so all
							// three parameters are bound again before each execute.
							l_statementInsert.setInt(1, p_iActionID);

							((JDBCPreparedStatement)l_statementInsert).setUTF8String(2, l_strKey);
							((JDBCPreparedStatement)l_statementInsert).setUTF8String(3, l_strValue);

							l_statementInsert.execute();
						}
					}
				}//if(p_hashProperties!=null)
			}
			finally
			{
				// Closes the main insert if it failed before its own close, or the parameter
				// insert otherwise.
				if(l_statementInsert!=null)
				{
					l_statementInsert.close();
					l_statementInsert=null;
				}
			}
		}
		catch(SQLException l_exSQL)
		{
			throw new InternalException("ActionLoggerSql:142", l_exSQL);
		}
	}

	/**
	 * Same two-step insert as logGlobalAction, into XYF_ACTION_LOG and XYF_ACTION_LOG_PARAMS. It
	 * also stores the entry ID and full path. The virtual server is a primitive here, so a file
	 * action row never has a NULL server.
	 */
	public void logFileAction(JDBCConnection p_conDB, int p_iActionID, String p_strType, int p_iEntryID, int p_iVirtualServer, String p_strPath, int p_iPrincipalID, String p_strUserID, String p_strUserLocation, String p_strDisplayName, Timestamp p_timeDate, Hashtable p_hashProperties) throws InternalException
	{
		final String XYF_ACTION_LOG_INSERT="INSERT INTO XYF_ACTION_LOG (ACTION_ID, ACTION_TYPE, ENTRY_ID, FULL_PATH, VIRTUAL_SERVER, PRINCIPAL_ID, USER_ID, USER_LOCATION, DISPLAY_NAME, ACTION_DATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		// 1 -action ID
		// 2 - property name
		// 3 - property value
		final String XYF_ACTION_LOG_PARAMS_INSERT="INSERT INTO XYF_ACTION_LOG_PARAMS (ACTION_ID, PARAM_NAME, PARAM_VALUE) VALUES (?, ?, ?)";

		PreparedStatement l_statementInsert=null;

		try
		{
			//insert into XYF_ACTION_LOG table
			try
			{
				l_statementInsert=p_conDB.prepareStatement(XYF_ACTION_LOG_INSERT);

				l_statementInsert.setInt(1, p_iActionID);
				l_statementInsert.setString(2, p_strType);
				l_statementInsert.setInt(3, p_iEntryID);

				((JDBCPreparedStatement)l_statementInsert).setUTF8String(4, p_strPath);

				l_statementInsert.setInt(5, p_iVirtualServer);
				l_statementInsert.setInt(6, p_iPrincipalID);
				l_statementInsert.setString(7, p_strUserID);
				l_statementInsert.setString(8, p_strUserLocation);

				((JDBCPreparedStatement)l_statementInsert).setUTF8String(9, p_strDisplayName);

				l_statementInsert.setTimestamp(10, p_timeDate);
				l_statementInsert.execute();

				l_statementInsert.close();
				l_statementInsert=null;

				if(p_hashProperties!=null)
				{
					//insert into XYF_ACTION_LOG_PARAMS table
					l_statementInsert=p_conDB.prepareStatement(XYF_ACTION_LOG_PARAMS_INSERT);

					Enumeration l_enumProperties=p_hashProperties.keys();
					while(l_enumProperties.hasMoreElements())
					{
						Object l_objKey=l_enumProperties.nextElement();
						String l_strKey=l_objKey.toString();
						String l_strValue=p_hashProperties.get(l_objKey).toString();

						// As in logGlobalAction, a property whose value prints as an empty string
						// gets no row.
						if(!"".equals(l_strValue))
						{
							l_statementInsert.setInt(1, p_iActionID);

							((JDBCPreparedStatement)l_statementInsert).setUTF8String(2, l_strKey);
							((JDBCPreparedStatement)l_statementInsert).setUTF8String(3, l_strValue);

							l_statementInsert.execute();
						}
					}
				}//if(p_hashProperties!=null)
			}
			finally
			{
				if(l_statementInsert!=null)
				{
					l_statementInsert.close();
					l_statementInsert=null;
				}
			}
		}
		catch(SQLException l_exSQL)
		{
			throw new InternalException("ActionLoggerSql:206", l_exSQL);
		}
	}

	/**
	 * Returns global actions that match every non-null filter. Each type, each principal, each
	 * property pair and the date range narrow the result. The virtual server filter also keeps
	 * rows whose server is NULL.
	 */
	public JDBCResultSetWrapper queryLoggedGlobalActions(JDBCConnection p_conDB, Vector p_vecType, int[] p_iPrincipals, String p_strUserID, String p_strUserLocation, String p_strDisplayName, Timestamp p_timeStart, Timestamp p_timeEnd, Hashtable p_hashProperties, VirtualServer p_vsServer) throws InternalException
	{
		PreparedStatement l_statementQuery=null;
		ResultSet l_setRet=null;

		try
		{
			// SQL pieces are added in this order: action filters, then property subqueries, then
			// ORDER BY. The binding below follows the same order.
			String l_strQuery=XY_ACTION_LOG_SELECT;
			l_strQuery+=generateLoggedActionsWhereCondition(p_vecType, p_iPrincipals, p_strUserID, p_strUserLocation, p_strDisplayName, p_timeStart, p_timeEnd, p_vsServer);

			l_strQuery+=generatePropertiesWhereCondition(p_hashProperties, "XY_ACTION_LOG_PARAMS");
			l_strQuery+=ORDER_BY;

			l_statementQuery=p_conDB.prepareStatement(l_strQuery);

			// Binding starts at index 1. The returned index is where the property parameters
			// begin. For example, two types and a user ID use indices 1 to 3, so properties start
			// at 4.
			int l_iParameterIndex=bindLoggedActionsQuery((JDBCPreparedStatement)l_statementQuery, p_vecType, p_iPrincipals, p_strUserID, p_strUserLocation, p_strDisplayName, p_timeStart, p_timeEnd, p_vsServer, 1);

			l_iParameterIndex=bindProperties((JDBCPreparedStatement)l_statementQuery, p_hashProperties, l_iParameterIndex);

			l_setRet=l_statementQuery.executeQuery();
			// On success the statement and result set stay open and are handed to the returned
			// wrapper together.
			return p_conDB.getJDBCResultSetWrapper(l_statementQuery, l_setRet);
		}
		catch(SQLException l_exSQL)
		{
			// Only the failure path closes the statement and result set here. Errors from these
			// closes are ignored, so the original SQLException is the one wrapped.
			if(l_setRet!=null)
			{
				try {l_setRet.close();} catch(SQLException l_exIgnore){}
				l_setRet=null;
			}
			if(l_statementQuery!=null)
			{
				try {l_statementQuery.close();} catch(SQLException l_exIgnore){}
				l_statementQuery=null;
			}

			throw new InternalException("ActionLoggerSql:137", l_exSQL);
		}
	}


	/**
	 * File-action query filtered by directory entries. It passes a null virtual server, so this
	 * variant never filters by server. A null or empty entry vector adds no entry filter.
	 */
	public JDBCResultSetWrapper queryLoggedFileActions(JDBCConnection p_conDB, Vector p_vecType, int[] p_iPrincipals, String p_strUserID, String p_strUserLocation, String p_strDisplayName, Vector p_vecEntries, Timestamp p_timeStart, Timestamp p_timeEnd, Hashtable p_hashProperties) throws InternalException
	{
		PreparedStatement l_statementQuery=null;
		ResultSet l_setRet=null;

		try
		{
			String l_strQuery=XYF_ACTION_LOG_SELECT;
			l_strQuery+=generateLoggedActionsWhereCondition(p_vecType, p_iPrincipals, p_strUserID, p_strUserLocation, p_strDisplayName, p_timeStart, p_timeEnd, null);

			l_strQuery+=generatePropertiesWhereCondition(p_hashProperties, "XYF_ACTION_LOG_PARAMS");

			// The entry IN list comes after the property subqueries, and bindEntries runs after
			// bindProperties to match.
			l_strQuery+=generateEntriesWhereCondition(p_vecEntries);

			l_strQuery+=ORDER_BY;

			l_statementQuery=p_conDB.prepareStatement(l_strQuery);

			int l_iParameterIndex=bindLoggedActionsQuery((JDBCPreparedStatement)l_statementQuery, p_vecType, p_iPrincipals, p_strUserID, p_strUserLocation, p_strDisplayName, p_timeStart, p_timeEnd, null, 1);

			l_iParameterIndex=bindProperties((JDBCPreparedStatement)l_statementQuery, p_hashProperties, l_iParameterIndex);

			l_iParameterIndex=bindEntries((JDBCPreparedStatement)l_statementQuery, p_vecEntries, l_iParameterIndex);

			l_setRet=l_statementQuery.executeQuery();
			return p_conDB.getJDBCResultSetWrapper(l_statementQuery, l_setRet);
		}
		catch(SQLException l_exSQL)
		{
			if(l_setRet!=null)
			{
				try {l_setRet.close();} catch(SQLException l_exIgnore){}
				l_setRet=null;
			}
			if(l_statementQuery!=null)
			{
				try {l_statementQuery.close();} catch(SQLException l_exIgnore){}
				l_statementQuery=null;
			}

			throw new InternalException("ActionLoggerSql:137", l_exSQL);
		}
	}

	/**
	 * File-action query filtered by exact full paths. When p_bFollowPathChanges is true, it also
	 * returns every action on any entry that has ever been logged under one of those paths.
	 */
	public JDBCResultSetWrapper queryLoggedFileActions(JDBCConnection p_conDB, Vector p_vecType, int[] p_iPrincipals, String p_strUserID, String p_strUserLocation, String p_strDisplayName, String[] p_strPaths, VirtualServer p_vsServer, Timestamp p_timeStart, Timestamp p_timeEnd, Hashtable p_hashProperties, boolean p_bFollowPathChanges) throws InternalException
	{
		PreparedStatement l_statementQuery=null;
		ResultSet l_setRet=null;

		try
		{
			String l_strQuery=XYF_ACTION_LOG_SELECT;
			l_strQuery+=generateLoggedActionsWhereCondition(p_vecType, p_iPrincipals, p_strUserID, p_strUserLocation, p_strDisplayName, p_timeStart, p_timeEnd, p_vsServer);

			l_strQuery+=generatePropertiesWhereCondition(p_hashProperties, "XYF_ACTION_LOG_PARAMS");

			// In follow mode the path condition text appears twice in the SQL, which is why the
			// paths are bound a second time below.
			l_strQuery+=generateFollowPathCondition(generatePathsWhereCondition(p_strPaths), p_bFollowPathChanges);

			l_strQuery+=ORDER_BY;

			l_statementQuery=p_conDB.prepareStatement(l_strQuery);

			int l_iParameterIndex=bindLoggedActionsQuery((JDBCPreparedStatement)l_statementQuery, p_vecType, p_iPrincipals, p_strUserID, p_strUserLocation, p_strDisplayName, p_timeStart, p_timeEnd, p_vsServer, 1);

			l_iParameterIndex=bindProperties((JDBCPreparedStatement)l_statementQuery, p_hashProperties, l_iParameterIndex);

			l_iParameterIndex=bindPaths((JDBCPreparedStatement)l_statementQuery, p_strPaths, l_iParameterIndex);

			// The second binding fills the copy of the path condition in the ENTRY_ID = -1 branch.
			// Without it, those placeholders stay unbound.
			if(p_bFollowPathChanges)
				l_iParameterIndex=bindPaths((JDBCPreparedStatement)l_statementQuery, p_strPaths, l_iParameterIndex);

			l_setRet=l_statementQuery.executeQuery();
			return p_conDB.getJDBCResultSetWrapper(l_statementQuery, l_setRet);
		}
		catch(SQLException l_exSQL)
		{
			if(l_setRet!=null)
			{
				try {l_setRet.close();} catch(SQLException l_exIgnore){}
				l_setRet=null;
			}
			if(l_statementQuery!=null)
			{
				try {l_statementQuery.close();} catch(SQLException l_exIgnore){}
				l_statementQuery=null;
			}

			throw new InternalException("ActionLoggerSql:137", l_exSQL);
		}
	}

	/**
	 * File-action query limited to a path and everything below it. With p_bFollowPathChanges true,
	 * it also returns all actions of entries that were ever logged inside that subtree.
	 */
	public JDBCResultSetWrapper queryLoggedFileActions(JDBCConnection p_conDB, Vector p_vecType, int[] p_iPrincipals, String p_strUserID, String p_strUserLocation, String p_strDisplayName, Timestamp p_timeStart, Timestamp p_timeEnd, Hashtable p_hashProperties, String p_strFromPath, VirtualServer p_vsServer, boolean p_bFollowPathChanges) throws InternalException
	{
		PreparedStatement l_statementQuery=null;
		ResultSet l_setRet=null;
		String l_strQuery=null;

		try
		{
			l_strQuery=XYF_ACTION_LOG_SELECT;
			l_strQuery+=generateLoggedActionsWhereCondition(p_vecType, p_iPrincipals, p_strUserID, p_strUserLocation, p_strDisplayName, p_timeStart, p_timeEnd, p_vsServer);

			l_strQuery+=generatePropertiesWhereCondition(p_hashProperties, "XYF_ACTION_LOG_PARAMS");

			l_strQuery+=generateFollowPathCondition(generateFromPathWhereCondition(p_strFromPath), p_bFollowPathChanges);

			l_strQuery+=ORDER_BY;

			l_statementQuery=p_conDB.prepareStatement(l_strQuery);

			int l_iParameterIndex=bindLoggedActionsQuery((JDBCPreparedStatement)l_statementQuery, p_vecType, p_iPrincipals, p_strUserID, p_strUserLocation, p_strDisplayName, p_timeStart, p_timeEnd, p_vsServer, 1);

			l_iParameterIndex=bindProperties((JDBCPreparedStatement)l_statementQuery, p_hashProperties, l_iParameterIndex);

			// bindFromPath adds three parameters, or none when the path is null, "" or "/". In
			// follow mode it is called twice, for six in total.
			l_iParameterIndex=bindFromPath((JDBCPreparedStatement)l_statementQuery, p_strFromPath, l_iParameterIndex);

			if(p_bFollowPathChanges)
				l_iParameterIndex=bindFromPath((JDBCPreparedStatement)l_statementQuery, p_strFromPath, l_iParameterIndex);

			l_setRet=l_statementQuery.executeQuery();
			return p_conDB.getJDBCResultSetWrapper(l_statementQuery, l_setRet);
		}
		catch(SQLException l_exSQL)
		{
			if(l_setRet!=null)
			{
				try {l_setRet.close();} catch(SQLException l_exIgnore){}
				l_setRet=null;
			}
			if(l_statementQuery!=null)
			{
				try {l_statementQuery.close();} catch(SQLException l_exIgnore){}
				l_statementQuery=null;
			}

			throw new InternalException("ActionLoggerSql:137", l_exSQL);
		}
	}

	/**
	 * Deletes global actions in the date range for the given server. Because of the server
	 * condition, rows with a NULL server are deleted too. SQLException is passed to the caller
	 * unwrapped.
	 */
	public void removeGlobalActions(JDBCConnection p_conDB, VirtualServer p_vsServer, Timestamp p_dateFrom, Timestamp p_dateTo) throws SQLException
	{
		PreparedStatement l_stmt=null;

		try
		{
			String l_strWhereCond=generateLoggedActionsWhereCondition(null, null, null, null, null, p_dateFrom, p_dateTo, p_vsServer);

			// Parameter rows must be deleted first, because their subquery finds actions through
			// XY_ACTION_LOG. Once the main rows are gone, the subquery would select nothing.
			l_stmt=p_conDB.prepareStatement("DELETE FROM XY_ACTION_LOG_PARAMS WHERE ACTION_ID IN (SELECT ACTION_ID FROM XY_ACTION_LOG "+l_strWhereCond+")");
			// Each new statement has its own placeholders, so binding starts again at index 1 with
			// the same filter values.
			bindLoggedActionsQuery((JDBCPreparedStatement)l_stmt, null, null, null, null, null, p_dateFrom, p_dateTo, p_vsServer, 1);
			l_stmt.execute();

			// The same WHERE text is reused, so the main rows removed are the ones whose
			// parameters were just removed.
			l_stmt=p_conDB.prepareStatement("DELETE FROM XY_ACTION_LOG "+l_strWhereCond);
			bindLoggedActionsQuery((JDBCPreparedStatement)l_stmt, null, null, null, null, null, p_dateFrom, p_dateTo, p_vsServer, 1);
			l_stmt.execute();
		}
		finally
		{
			if(l_stmt!=null)
			{
				l_stmt.close();
				l_stmt=null;
			}
		}
	}

	/**
	 * Same two-step delete as removeGlobalActions, applied to the file action tables.
	 */
	public void removeFileActions(JDBCConnection p_conDB, VirtualServer p_vsServer, Timestamp p_dateFrom, Timestamp p_dateTo) throws SQLException
	{
		PreparedStatement l_stmt=null;

		try
		{
			String l_strWhereCond=generateLoggedActionsWhereCondition(null, null, null, null, null, p_dateFrom, p_dateTo, p_vsServer);

			l_stmt=p_conDB.prepareStatement("DELETE FROM XYF_ACTION_LOG_PARAMS WHERE ACTION_ID IN (SELECT ACTION_ID FROM XYF_ACTION_LOG "+l_strWhereCond+")");
			bindLoggedActionsQuery((JDBCPreparedStatement)l_stmt, null, null, null, null, null, p_dateFrom, p_dateTo, p_vsServer, 1);
			l_stmt.execute();

			l_stmt=p_conDB.prepareStatement("DELETE FROM XYF_ACTION_LOG "+l_strWhereCond);
			bindLoggedActionsQuery((JDBCPreparedStatement)l_stmt, null, null, null, null, null, p_dateFrom, p_dateTo, p_vsServer, 1);
			l_stmt.execute();
		}
		finally
		{
			if(l_stmt!=null)
			{
				l_stmt.close();
				l_stmt=null;
			}
		}
	}

	// ---------------------------------    helper functions -------------------------------------

	protected int bindEntries(JDBCPreparedStatement p_statementBind, Vector p_vecEntries, int p_iParameterIndex) throws SQLException
	{
		int l_iParameterIndex=p_iParameterIndex;

		// A null vector binds nothing. Every element must be a DirectoryEntry, and one ID is bound
		// per element in vector order.
		if(p_vecEntries==null)
			return l_iParameterIndex;

		Enumeration l_enumEntries=p_vecEntries.elements();

		while(l_enumEntries.hasMoreElements())
		{
			p_statementBind.setInt(l_iParameterIndex, ((DirectoryEntry)l_enumEntries.nextElement()).getID());
			l_iParameterIndex++;
		}

		return l_iParameterIndex;
	}

	/**
	 * Fills the three placeholders of generateFromPathWhereCondition with the same path: the exact
	 * match, the lower bound and the upper bound.
	 */
	protected int bindFromPath(JDBCPreparedStatement p_statementBind, String p_strFromPath, int p_iParameterIndex) throws SQLException
	{
		int l_iParameterIndex=p_iParameterIndex;

		// Must use the same test as generateFromPathWhereCondition, or the placeholder count and
		// the bound count will differ.
		if(p_strFromPath!=null && !"".equals(p_strFromPath) && !"/".equals(p_strFromPath))
		{
			p_statementBind.setUTF8String(l_iParameterIndex, p_strFromPath); l_iParameterIndex++;
			p_statementBind.setUTF8String(l_iParameterIndex, p_strFromPath); l_iParameterIndex++;
			p_statementBind.setUTF8String(l_iParameterIndex, p_strFromPath); l_iParameterIndex++;
		}

		return l_iParameterIndex;
	}

	/**
	 * Binds the placeholders created by generateLoggedActionsWhereCondition. Each value is bound
	 * only under the same condition that produced its placeholder.
	 */
	protected int bindLoggedActionsQuery(JDBCPreparedStatement p_statementBind, Vector p_vecType, int[] p_iPrincipals, String p_strUserID, String p_strUserLocation, String p_strDisplayName, Timestamp p_timeStart, Timestamp p_timeEnd, VirtualServer p_vsServer, int p_iParameterIndex) throws SQLException
	{
		int l_iParameterIndex=p_iParameterIndex;

		if(p_vecType!=null)
		{
			Enumeration l_enumTypes=p_vecType.elements();

			while(l_enumTypes.hasMoreElements())
			{
				p_statementBind.setString(l_iParameterIndex, ((ActionType)l_enumTypes.nextElement()).getType());
				l_iParameterIndex++;
			}
		}

		if(p_iPrincipals!=null)
		{
			for(int l_iCurPrincipal=0; l_iCurPrincipal<p_iPrincipals.length; l_iCurPrincipal++)
			{
				p_statementBind.setInt(l_iParameterIndex, p_iPrincipals[l_iCurPrincipal]);
				l_iParameterIndex++;
			}
		}

		// '*' becomes the SQL LIKE wildcard '%'. For example, "adm*" matches any user ID that
		// starts with "adm".
		if(p_strUserID != null && p_strUserID.length()>0)
		{
			p_statementBind.setString(l_iParameterIndex, p_strUserID.replace('*', '%'));
			l_iParameterIndex++;
		}

		if(p_strUserLocation != null && p_strUserLocation.length()>0)
		{
			p_statementBind.setString(l_iParameterIndex, p_strUserLocation.replace('*', '%'));
			l_iParameterIndex++;
		}

		if(p_strDisplayName!=null && p_strDisplayName.length()>0)
		{
			p_statementBind.setUTF8String(l_iParameterIndex, p_strDisplayName.replace('*', '%'));
			l_iParameterIndex++;
		}

		if(p_timeStart!=null)
		{
			p_statementBind.setTimestamp(l_iParameterIndex, p_timeStart);
			l_iParameterIndex++;
		}

		if(p_timeEnd!=null)
		{
			p_statementBind.setTimestamp(l_iParameterIndex, p_timeEnd);
			l_iParameterIndex++;
		}

		// Only the server ID is bound. The IS NULL alternative in the SQL needs no parameter.
		if(p_vsServer!=null)
		{
			p_statementBind.setInt(l_iParameterIndex, p_vsServer.getID());
			l_iParameterIndex++;
		}

		return l_iParameterIndex;
	}

	/**
	 * Binds one UTF-8 string per path, in array order. A null array binds nothing, and so does an
	 * empty array, which matches the empty text from generatePathsWhereCondition.
	 */
	protected int bindPaths(JDBCPreparedStatement p_statementBind, String[] p_strPaths, int p_iParameterIndex) throws SQLException
	{
		if(p_strPaths==null)
			return p_iParameterIndex;

		int l_iParameterIndex=p_iParameterIndex;

		for(int l_iCurEntry=0; l_iCurEntry<p_strPaths.length; l_iCurEntry++)
		{
			p_statementBind.setUTF8String(l_iParameterIndex, p_strPaths[l_iCurEntry]);
			l_iParameterIndex++;
		}

		return l_iParameterIndex;
	}

	/**
	 * Binds a name and then a value for each property. The subqueries from
	 * generatePropertiesWhereCondition are all alike, so the order of keys in the enumeration does
	 * not matter.
	 */
	protected int bindProperties(JDBCPreparedStatement p_statementBind, Hashtable p_hashProperties, int p_iParameterIndex) throws SQLException
	{
		int l_iParameterIndex=p_iParameterIndex;

		if(p_hashProperties!=null && p_hashProperties.size()>0)
		{
			Enumeration l_enumProp=p_hashProperties.keys();

			while(l_enumProp.hasMoreElements())
			{
				// Unlike the log methods, keys and values here must be Strings, or the casts throw
				// ClassCastException.
				String l_strProp=(String)l_enumProp.nextElement();
				String l_strValue=(String)p_hashProperties.get(l_strProp);

				p_statementBind.setUTF8String(l_iParameterIndex, l_strProp);
				l_iParameterIndex++;

				p_statementBind.setUTF8String(l_iParameterIndex, l_strValue);
				l_iParameterIndex++;
			}
		}

		return l_iParameterIndex;
	}

	/**
	 * Builds an ENTRY_ID IN list with one placeholder per entry. For example, three entries give "
	 * AND ENTRY_ID IN (?, ?, ?)". A null or empty vector gives "".
	 */
	protected String generateEntriesWhereCondition(Vector p_vecEntries)
	{
		if(p_vecEntries==null)
			return "";

		StringBuffer l_strBuild=new StringBuffer();

		if(p_vecEntries.size()>0)
		{
			int l_iLen=p_vecEntries.size();

			l_strBuild.append(" AND ENTRY_ID IN (");

			for(int l_iCurEntry=0; l_iCurEntry<l_iLen; l_iCurEntry++)
			{
				l_strBuild.append("?");

				if(l_iCurEntry<l_iLen-1)
					l_strBuild.append(", ");
			}

			l_strBuild.append(")");
		}

		return l_strBuild.toString();
	}

	/**
	 * Follow mode matches rows whose ENTRY_ID (other than -1) belongs to any row meeting the path
	 * condition. It also matches rows with ENTRY_ID -1 that meet the condition themselves, since
	 * -1 entries cannot be linked by ID.
	 */
	protected String generateFollowPathCondition(String p_strPathCondition, boolean p_bFollowPathChanges)
	{
		if(p_bFollowPathChanges)
		{
			// Inside the subquery the path condition applies to the inner XYF_ACTION_LOG rows, so
			// a later action on an entry matches even under a different path.
			return
				" AND (ENTRY_ID IN (SELECT ENTRY_ID FROM XYF_ACTION_LOG WHERE ENTRY_ID <> -1 "
					+p_strPathCondition+")"
				+" OR (ENTRY_ID = -1 "+p_strPathCondition+")) ";
		}
		else
		{
			return p_strPathCondition;
		}
	}

	/**
	 * Matches the path itself or any path that starts with the path plus '/'. In ASCII, '0' is the
	 * character right after '/', so (? || '0') is an upper bound for that prefix.
	 */
	protected String generateFromPathWhereCondition(String p_strFromPath)
	{
		// Example with "/a": "/a" and "/a/b" lie in the range. "/ab" does not, because its third
		// character 'b' sorts after '0'.
		if(p_strFromPath!=null && !"".equals(p_strFromPath) && !"/".equals(p_strFromPath))
			return "AND (FULL_PATH = ? OR (FULL_PATH >= (? || '/') AND FULL_PATH < (? || '0'))) ";
		else
			return "";
	}

	/**
	 * Builds the shared WHERE clause for both log tables. Each filter that is null or empty adds
	 * nothing, so with all filters null the clause matches every row.
	 */
	protected String generateLoggedActionsWhereCondition(Vector p_vecType, int[] p_iPrincipals, String p_strUserID, String p_strUserLocation, String p_strDisplayNames, Timestamp p_timeStart, Timestamp p_timeEnd, VirtualServer p_vsServer)
	{
		StringBuffer l_strBuild=new StringBuffer();

		// The always-true start lets every optional condition, including the ones appended by
		// callers, begin with AND.
		l_strBuild.append(" WHERE 1=1");

		if(p_vecType!=null && p_vecType.size()>0)
		{
			int l_iLen=p_vecType.size();

			l_strBuild.append(" AND ACTION_TYPE IN (");

			for (int l_iCurType=0; l_iCurType<l_iLen; l_iCurType++)
			{
				l_strBuild.append("?");

				if(l_iCurType<l_iLen-1)
					l_strBuild.append(", ");
			}

			l_strBuild.append(")");
		}

		if(p_iPrincipals!=null && p_iPrincipals.length>0)
		{
			l_strBuild.append(" AND PRINCIPAL_ID IN (");

			for (int l_iCurPrincipal=0; l_iCurPrincipal<p_iPrincipals.length; l_iCurPrincipal++)
			{
				l_strBuild.append("?");

				if(l_iCurPrincipal<p_iPrincipals.length-1)
					l_strBuild.append(", ");
			}

			l_strBuild.append(")");
		}

		if(p_strUserID!=null && p_strUserID.length()>0)
		{
			l_strBuild.append(" AND USER_ID LIKE ?");
		}

		if(p_strUserLocation!=null && p_strUserLocation.length()>0)
		{
			l_strBuild.append(" AND USER_LOCATION LIKE ?");
		}

		if(p_strDisplayNames!=null && p_strDisplayNames.length()>0)
		{
			l_strBuild.append(" AND DISPLAY_NAME LIKE ?");
		}

		if(p_timeStart!=null)
			l_strBuild.append(" AND (ACTION_DATE >= ?)");

		if(p_timeEnd!=null)
			l_strBuild.append(" AND (ACTION_DATE <= ?)");

		// Rows with no server count as belonging to every server.
		if(p_vsServer!=null)
			l_strBuild.append(" AND (VIRTUAL_SERVER = ? OR VIRTUAL_SERVER IS NULL)");

		return l_strBuild.toString();
	}

	/**
	 * Builds a FULL_PATH IN list with one placeholder per path. For example, two paths give " AND
	 * FULL_PATH IN (?, ?)". A null or empty array gives "".
	 */
	protected String generatePathsWhereCondition(String[] p_strPaths)
	{
		if(p_strPaths==null)
			return "";

		StringBuffer l_strBuild=new StringBuffer();

		if(p_strPaths.length>0)
		{
			l_strBuild.append(" AND FULL_PATH IN (");

			for(int l_iCurEntry=0; l_iCurEntry<p_strPaths.length; l_iCurEntry++)
			{
				l_strBuild.append("?");

				if(l_iCurEntry<p_strPaths.length-1)
					l_strBuild.append(", ");
			}

			l_strBuild.append(")");
		}

		return l_strBuild.toString();
	}

	/**
	 * Adds one subquery per property, so a row is returned only if it has every requested
	 * name/value pair. The table name is inserted into the SQL text as given.
	 */
	protected String generatePropertiesWhereCondition(Hashtable p_hashProperties, String p_strPropertiesTable)
	{
		if(p_hashProperties==null || p_hashProperties.size()==0)
			return "";

		StringBuffer l_strBuild=new StringBuffer();

		// Only the number of properties is used here. For example, two properties give two
		// subqueries and four placeholders, which bindProperties fills as name, value, name,
		// value.
		for(int l_iCurProp=0; l_iCurProp<p_hashProperties.size(); l_iCurProp++)
		{
			l_strBuild.append(" AND ACTION_ID IN (SELECT ACTION_ID FROM ");
			l_strBuild.append(p_strPropertiesTable);
			l_strBuild.append(" WHERE PARAM_NAME = ? AND PARAM_VALUE = ?)");
		}

		return l_strBuild.toString();
	}
}
