/*
 * Runs one query that lists roles for a virtual server, one row per role, ability and assigned
 * principal, and hands the still-open result back wrapped with its statement and connection.
 */
package com.bridelin.storageServer.recordsManagement.reports.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RolesReportSql 
{
	public JDBCResultSetWrapper outputRoles(JDBCConnection p_dbcon, int p_iVSServer) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
	
		try 
		{
			// The inner joins drop any role lacking abilities or principals. The virtual server is
			// tested on the ability table, and the ordering groups rows by role, then ability,
			// then principal.
			l_stmt = p_dbcon.prepareStatement("SELECT XR.ROLE_NAME, XA.ABILITY_NAME, XPL.PRINCIPAL_ID FROM XY_ROLES XR, XY_ROLE_ABILITIES XRA, XY_ABILITIES XA, XY_ROLE_PRINCIPALS XRP, XY_PRINCIPAL_LOOKUPS XPL WHERE XRA.ABILITY_ID = XA.ABILITY_ID AND XRA.ROLE_ID = XR.ROLE_ID AND XRA.ROLE_ID = XRP.ROLE_ID AND XRP.PRINCIPAL_ID = XPL.INTERNAL_PRINCIPAL_ID AND XA.VIRTUAL_SERVER = ? ORDER BY XR.ROLE_NAME, XA.ABILITY_NAME, XPL.PRINCIPAL_ID");

			l_stmt.setInt(1, p_iVSServer);

			l_rset = l_stmt.executeQuery();
			return(new JDBCResultSetWrapper(l_stmt, (JDBCResultSet) l_rset, p_dbcon));
		} 
		catch (SQLException l_exSQL) 
		{
			// On success the result set and statement stay open inside the returned wrapper, so
			// only this failure path closes them here before rethrowing.
			try
			{
				if(l_rset!=null)
					l_rset.close();
				if(l_stmt!=null)
					l_stmt.close();
			}
			catch(SQLException l_sqe2)
			{
			}
			throw(new InternalException("RoleReportSql:75",l_exSQL));
		}
	}

	static 
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/reports/sql/RolesReportSql.java#11 $");
	}
}
