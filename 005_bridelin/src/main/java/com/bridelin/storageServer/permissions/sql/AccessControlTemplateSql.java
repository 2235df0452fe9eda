/*
 * Stores ACL templates in XY_ACL_TEMPLATES and reads them back, optionally joined with their
 * entries from XY_TEMPLATE_ACES. Template names are unique per virtual server. Create and update
 * both enforce this in SQL with NOT EXISTS subqueries, and they report a clash as a row count of 0
 * rather than an error. The read methods build their query from getFindSql, which ends in WHERE or
 * AND, so each caller only appends its own condition. They hand the open statement and result set
 * to the connection's wrapper and close both themselves only on failure.
 */
package com.bridelin.storageServer.permissions.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *
 * @version     $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/permissions/sql/AccessControlTemplateSql.java#13 $
 */

public class AccessControlTemplateSql {

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/permissions/sql/AccessControlTemplateSql.java#13 $");
	}

	/**
	 * Inserts only when no template with this name already exists on the virtual server, so the
	 * return value is 1 on success and 0 for a duplicate name. BRIDELIN_DUAL supplies the single
	 * source row for the INSERT ... SELECT.
	 */
	public int create(JDBCConnection p_dbcon, int p_templateID, String p_name, String p_description, int p_virtualServer) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement(
					"INSERT INTO XY_ACL_TEMPLATES " +
					"(TEMPLATE_ID, TEMPLATE_NAME, DESCRIPTION, " +
					" VIRTUAL_SERVER) " +
					" SELECT " +
					" ?, ?, ?, ? FROM BRIDELIN_DUAL WHERE NOT EXISTS " +
					" (SELECT 1 FROM XY_ACL_TEMPLATES " +
					"  WHERE TEMPLATE_NAME = ? AND VIRTUAL_SERVER = ?)");
				// Positions 1 to 4 hold the inserted values. Positions 5 and 6 repeat the name and
				// virtual server for the duplicate check.
				l_stmt.setInt(1, p_templateID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_name);
				((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_description);
				l_stmt.setInt(4, p_virtualServer);
				// where not exists
				((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_name);
				l_stmt.setInt(6, p_virtualServer);
				return l_stmt.executeUpdate();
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
		catch(SQLException l_sqe)
		{
			throw new InternalException("AccessControlTemplateSql:69",l_sqe);
		}
	}

	public JDBCResultSetWrapper find(JDBCConnection p_dbcon, int p_templateID, boolean p_getTemplateEntries) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			// The prefix ends in WHERE, or in the join condition followed by AND, so appending
			// this condition completes the query. With entries requested, the result has one row
			// per entry with the template columns repeated. A template with no entries gives no
			// rows, because the join is an inner join.
			String l_sql = getFindSql(p_getTemplateEntries);
			l_sql += " XAT.TEMPLATE_ID= ? ";
			l_stmt = p_dbcon.prepareStatement(l_sql);
			((JDBCPreparedStatement)l_stmt).setInt(1, p_templateID);
			l_rset = l_stmt.executeQuery();
			// Nothing is closed on success. The statement and result set stay open inside the
			// returned wrapper, so releasing them falls to whoever holds it.
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch (SQLException l_sqe) {
			// close the ResultSet and the PreparedStatement
			try
			{
				// Errors during cleanup are swallowed, so the original SQLException is the cause
				// that gets reported.
				if (l_rset != null)
				{
					l_rset.close();
					l_rset = null;
				}
				if (l_stmt != null)
				{
					l_stmt.close() ;
					l_stmt = null;
				}
			} catch (SQLException l_sqe2) {}

			throw new InternalException("AccessControlTemplateSql:91",l_sqe);
		}
	}

	public JDBCResultSetWrapper find(JDBCConnection p_dbcon, String p_templateName, int p_virtualServerID, boolean p_getTemplateEntries) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			String l_sql = getFindSql(p_getTemplateEntries);
			// Name and virtual server together pick out at most one template under the uniqueness
			// rule that create and update keep.
			l_sql += " XAT.TEMPLATE_NAME = ? AND XAT.VIRTUAL_SERVER = ? ";
			l_stmt = p_dbcon.prepareStatement(l_sql);
			((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_templateName);
			l_stmt.setInt(2, p_virtualServerID);
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch (SQLException l_sqe) {
			// close the ResultSet and the PreparedStatement
			try
			{
				if (l_rset != null)
				{
					l_rset.close();
					l_rset = null;
				}
				if (l_stmt != null)
				{
					l_stmt.close() ;
					l_stmt = null;
				}
			} catch (SQLException l_sqe2) {}

			throw new InternalException("AccessControlTemplateSql:117",l_sqe);
		}
	}

	public JDBCResultSetWrapper getAll(JDBCConnection p_dbcon, int p_virtualServerID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			// Passing false keeps the query to template columns only, so each template on the
			// server appears once.
			String l_sql = getFindSql(false);
			l_sql += " XAT.VIRTUAL_SERVER = ? ";
			l_stmt = p_dbcon.prepareStatement(l_sql);
			l_stmt.setInt(1, p_virtualServerID);
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch (SQLException l_sqe) {
			// close the ResultSet and the PreparedStatement
			try
			{
				if (l_rset != null)
				{
					l_rset.close();
					l_rset = null;
				}
				if (l_stmt != null)
				{
					l_stmt.close();
					l_stmt = null;
				}
			} catch (SQLException l_sqe2) {}

			throw new InternalException("AccessControlTemplateSql:138",l_sqe);
		}
	}

	public JDBCResultSetWrapper getEntries(JDBCConnection p_dbcon, int p_templateID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			// Reads the entries of one template without the template row itself. An unknown ID
			// gives an empty result rather than an error.
			String l_sql =
				"SELECT PRINCIPAL_ID, " +
				"READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG " +
				"FROM XY_TEMPLATE_ACES WHERE TEMPLATE_ID = ? ";
			l_stmt = p_dbcon.prepareStatement(l_sql);
			l_stmt.setInt(1, p_templateID);
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch (SQLException l_sqe) {
			// close the ResultSet and the PreparedStatement
			try
			{
				if (l_rset != null)
				{
					l_rset.close();
					l_rset = null;
				}
				if (l_stmt != null)
				{
					l_stmt.close();
					l_stmt = null;
				}
			} catch (SQLException l_sqe2) {}

			throw new InternalException("AccessControlTemplateSql:138",l_sqe);
		}
	}

	public int delete(JDBCConnection p_dbcon, int p_templateID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// Two semicolon-separated statements go out as one prepared statement. They remove
				// the template row and its entries, with the same ID bound twice.
				l_stmt = p_dbcon.prepareStatement(
					"DELETE FROM XY_ACL_TEMPLATES " +
					" WHERE TEMPLATE_ID = ?; " +
					"DELETE FROM XY_TEMPLATE_ACES " +
					" WHERE TEMPLATE_ID = ?; ");
				l_stmt.setInt(1, p_templateID);
				l_stmt.setInt(2, p_templateID);
				return l_stmt.executeUpdate();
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
		catch(SQLException l_sqe)
		{
			throw new InternalException("AccessControlTemplateSql:181",l_sqe);
		}
	}

	public int update(JDBCConnection p_dbcon, int p_templateID, String p_name, String p_description, int p_virtualServer) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// Changes name and description only when no other template on the given virtual
				// server already has the new name. Excluding the template's own ID lets a template
				// be saved under its current name. For example, renaming template 5 to a name
				// already held by template 9 on the same server updates 0 rows. An unknown ID also
				// gives 0, and the virtual server column itself is never changed.
				l_stmt = p_dbcon.prepareStatement(
					"UPDATE XY_ACL_TEMPLATES SET " +
					" TEMPLATE_NAME = ?, " +
					" DESCRIPTION = ? " +
					" WHERE " +
					" TEMPLATE_ID = ? " +
					" AND NOT EXISTS " +
					" (SELECT 1 FROM XY_ACL_TEMPLATES " +
					"  WHERE TEMPLATE_NAME = ? " +
					"  AND VIRTUAL_SERVER = ? " +
					"  AND TEMPLATE_ID != ? ) ");
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_name);
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_description);
				l_stmt.setInt(3, p_templateID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(4, p_name);
				l_stmt.setInt(5, p_virtualServer);
				l_stmt.setInt(6, p_templateID);
				return l_stmt.executeUpdate();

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
		catch(SQLException l_sqe)
		{
			throw new InternalException("AccessControlTemplateSql:217",l_sqe);
		}
	}

	public JDBCResultSetWrapper isUsedByRetentionSchedule(JDBCConnection p_dbcon, int p_accessControlTemplateID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			// Selects a constant for each referencing schedule, so only whether the result is
			// empty matters: any row means the template is still in use.
			l_stmt = p_dbcon.prepareStatement("SELECT 'X' FROM XY_RETENTION_SCHEDULES WHERE ACL_TEMPLATE_ID = ? ");
			l_stmt.setInt(1, p_accessControlTemplateID);
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch(SQLException l_sqe)
		{
			// close the PreparedStatement
			try
			{
				if (l_stmt != null)
				{
					l_stmt.close();
					l_stmt = null;
				}
			}
			catch (SQLException l_sqe2) {}

			throw new InternalException("RetentionScheduleSql:240",l_sqe);
		}
	}

	/**
	 * With entries, the result is SELECT of the template columns plus PRINCIPAL_ID and the four
	 * flags FROM XY_ACL_TEMPLATES XAT, XY_TEMPLATE_ACES XTA WHERE XAT.TEMPLATE_ID =
	 * XTA.TEMPLATE_ID AND. Without entries, it ends FROM XY_ACL_TEMPLATES XAT WHERE. Either way
	 * the caller must append a condition to make valid SQL.
	 */
	protected String getFindSql(boolean p_getTemplateEntries) {
		StringBuffer l_sql = new StringBuffer("SELECT XAT.TEMPLATE_ID, ");
		l_sql.append(" XAT.TEMPLATE_NAME, ");
		l_sql.append(" XAT.DESCRIPTION, ");
		l_sql.append(" XAT.VIRTUAL_SERVER ");
		if (p_getTemplateEntries) {
			l_sql.append(", XTA.PRINCIPAL_ID, ");
			l_sql.append(" XTA.READ_FLAG, ");
			l_sql.append(" XTA.WRITE_FLAG, ");
			l_sql.append(" XTA.DELETE_FLAG, ");
			l_sql.append(" XTA.PERMISSION_FLAG ");
		}
		l_sql.append(" FROM XY_ACL_TEMPLATES XAT");
		if (p_getTemplateEntries) {
			l_sql.append(", XY_TEMPLATE_ACES XTA ");
			l_sql.append(" WHERE XAT.TEMPLATE_ID = XTA.TEMPLATE_ID AND ");
		}
		else {
			l_sql.append(" WHERE ");
		}

		return l_sql.toString();
	}

}
