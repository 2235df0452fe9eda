/*
 * Deletes a workflow definition's rows: the XWFN_DEFINITION row by its ID, and the rows of any
 * table named by the caller that point to the definition through DEFINITION_ID.
 * getMultiVariableIds reads the multi-value ids from XWFN_VARIABLE_DEF, so it must run before that
 * table's rows are removed, or it finds nothing. Every method closes its statement in a finally
 * block and wraps SQLException in JetEngineException.
 */
package com.bridelin.workflow.jetengine.tabdefs.sql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.workflow.jetengine.JetEngineException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class DefinitionDbRemoverSql
{
	static
	{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/tabdefs/sql/DefinitionDbRemoverSql.java#7 $");
	}

	
	public void removeDefinitionRow(JDBCConnection p_dbcon, int p_internalDefinitionId) throws JetEngineException {
		PreparedStatement l_stmt = null;
		try {
			try  {
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XWFN_DEFINITION WHERE ID = ?");
				l_stmt.setInt(1, p_internalDefinitionId);
				l_stmt.executeUpdate();					
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch (SQLException l_se) {
			throw new JetEngineException(l_se);
		}
	}
	
	public void removeEntries(JDBCConnection p_dbcon, String p_table, int p_internalDefinitionId) throws JetEngineException {
		PreparedStatement l_stmt = null;
		try {
			try  {
				// The table name is pasted into the SQL text, not bound, so it must name a table
				// that has a DEFINITION_ID column; only the id is a parameter.
				l_stmt = p_dbcon.prepareStatement("DELETE FROM " + p_table + " WHERE DEFINITION_ID = ?");
				l_stmt.setInt(1, p_internalDefinitionId);
				l_stmt.executeUpdate();					
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch (SQLException l_se) {
			throw new JetEngineException(l_se);
		}
	}

	public Set<String> getMultiVariableIds(JDBCConnection p_dbcon, int p_internalDefinitionId)throws JetEngineException{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try {
			try  {
				l_stmt = p_dbcon.prepareStatement("SELECT VAL2 FROM XWFN_VARIABLE_DEF WHERE DEFINITION_ID = ?");
				l_stmt.setInt(1, p_internalDefinitionId);
				l_rset = l_stmt.executeQuery();					
				Set<String> l_multiVariableIds = new HashSet<String>();
				while(l_rset.next()){
					String l_multiVariableId = l_rset.getString(1);
					// Null or empty VAL2 values are skipped, and the set drops duplicates, so each
					// id appears once in the result.
					if (l_multiVariableId != null && !"".equals(l_multiVariableId)) {
						l_multiVariableIds.add(l_multiVariableId);
					}
				}									
				return l_multiVariableIds;
			} finally {
				if (l_rset != null) {
					l_rset.close();
					l_rset = null;
				}
				if (l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}
		} catch (SQLException l_sqe) {
			throw new JetEngineException(l_sqe);
		}		
	}
}
