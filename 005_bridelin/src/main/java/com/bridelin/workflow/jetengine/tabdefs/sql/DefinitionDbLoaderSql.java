/*
 * Reads a stored workflow definition back from the database. One query finds the definition's ID
 * and NAME by its external id, and that ID then drives separate queries for its nodes,
 * transitions, timers and variables, plus a lookup that joins the string pieces of multi-valued
 * variables. The five load methods return an open result set inside a JDBCResultSetWrapper, so the
 * caller must read it and release it; they close what they opened only when an SQLException
 * occurs. Each method works on the JDBCConnection passed in and keeps no state between calls.
 */
package com.bridelin.workflow.jetengine.tabdefs.sql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.tables.XWFN_DEFINITION;
import com.bridelin.workflow.tables.XWFN_MULT_VAL;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefinitionDbLoaderSql
{
	static
	{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/tabdefs/sql/DefinitionDbLoaderSql.java#6 $");
	}

	public JDBCResultSetWrapper loadDefinitionByExternalId(String p_externalId, JDBCConnection p_dbcon) throws JetEngineException {
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try {
			// The connection supplies the placeholder text for a varchar parameter of the
			// EXTERNAL_ID column; it must hold exactly one marker, since only index 1 is bound
			// below.
			l_stmt = p_dbcon.prepareStatement(
					"SELECT ID, NAME FROM XWFN_DEFINITION WHERE EXTERNAL_ID = " + p_dbcon.getVarcharStmtParam(XWFN_DEFINITION.EXTERNAL_ID));
	        l_stmt.setString(1, p_externalId);
	        l_rset = l_stmt.executeQuery();
	        // On success the statement and result set are not closed here: they go into the
	        // wrapper, which the caller reads through and releases.
	        return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		} catch (SQLException l_sqe) {
			// Failure path: close the result set before its statement, and swallow errors from
			// closing so the caller sees the original SQLException wrapped in a
			// JetEngineException.
			try  {
				if (l_rset != null) {
					l_rset.close();
				}
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
			catch (SQLException l_sqe2)  {
			}
			throw new JetEngineException(l_sqe);
		}
	}

	public JDBCResultSetWrapper loadNodesByDefinitionId(int p_internalDefinitionId, JDBCConnection p_dbcon) throws JetEngineException {
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try {
			l_stmt = p_dbcon.prepareStatement(
					"SELECT ID, NAME, TYPE, ACTVAR, ACTCLASS, ACTARGUMENT FROM XWFN_DEF_NODE WHERE DEFINITION_ID = ? ");
			l_stmt.setInt(1, p_internalDefinitionId);
	        l_rset = l_stmt.executeQuery();
	        return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		} catch (SQLException l_sqe) {
			try  {
				if (l_rset != null) {
					l_rset.close();
				}
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
			catch (SQLException l_sqe2)  {
			}
			throw new JetEngineException(l_sqe);
		}
	}
	
	public JDBCResultSetWrapper loadTransitionsByDefinitionId(int p_internalDefinitionId, JDBCConnection p_dbcon) throws JetEngineException {
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try {
			l_stmt = p_dbcon.prepareStatement(
					"SELECT ID, NAME, FROM_NODE_ID, TO_NODE_ID FROM XWFN_TRANSITION WHERE DEFINITION_ID = ? ");
			l_stmt.setInt(1, p_internalDefinitionId);
	        l_rset = l_stmt.executeQuery();
	        return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		} catch (SQLException l_sqe) {
			try  {
				if (l_rset != null) {
					l_rset.close();
				}
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
			catch (SQLException l_sqe2)  {
			}
			throw new JetEngineException(l_sqe);
		}
	}
	
	public JDBCResultSetWrapper loadTimersByDefinitionId(int p_internalDefinitionId, JDBCConnection p_dbcon) throws JetEngineException {
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try {
			l_stmt = p_dbcon.prepareStatement(
					"SELECT ID, NAME, TYPE, NODE_ID, EXEC_USER, TRANSITION_ID, TIME_VALUE" +
					" FROM XWFN_TIMER_DEF WHERE DEFINITION_ID = ? ");
			l_stmt.setInt(1, p_internalDefinitionId);
	        l_rset = l_stmt.executeQuery();
	        return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		} catch (SQLException l_sqe) {
			try  {
				if (l_rset != null) {
					l_rset.close();
				}
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
			catch (SQLException l_sqe2)  {
			}
			throw new JetEngineException(l_sqe);
		}
	}
	
	public JDBCResultSetWrapper loadVariablesByDefinitionId(int p_internalDefinitionId, JDBCConnection p_dbcon) throws JetEngineException {
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try {
			l_stmt = p_dbcon.prepareStatement(
					"SELECT NAME, TYPE, VAL2 FROM XWFN_VARIABLE_DEF WHERE DEFINITION_ID = ? ");
			l_stmt.setInt(1, p_internalDefinitionId);
	        l_rset = l_stmt.executeQuery();
	        return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		} catch (SQLException l_sqe) {
			try  {
				if (l_rset != null) {
					l_rset.close();
				}
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
			catch (SQLException l_sqe2)  {
			}
			throw new JetEngineException(l_sqe);
		}
	}
	
	public Map<String, String> getMultVariableValues(Set<String> p_multValIds, JDBCConnection p_dbcon) throws JetEngineException {
		// An empty id set returns an empty map at once, without preparing any statement.
		if (p_multValIds.isEmpty()) {
			return new HashMap<String, String>();
		}
		
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		
		try {
			
			try {
				Map<String, String> l_multValues = new HashMap<String, String>();
				String l_sql = "SELECT STR_VALUE FROM XWFN_MULT_VAL WHERE VARIABLE_ID = " +
						p_dbcon.getVarcharStmtParam(XWFN_MULT_VAL.VARIABLE_ID) +
						" ORDER BY SEQUENCE_NR ASC";
				
				// One query runs per id, each with a freshly prepared statement; rows come in
				// SEQUENCE_NR order and their STR_VALUE pieces are appended, so rows "ab" then
				// "cd" give "abcd", and an id with no rows maps to an empty string.
				for (String l_multValId : p_multValIds) {
					l_stmt = p_dbcon.prepareStatement(l_sql);
					l_stmt.setString(1, l_multValId);
					l_rset = l_stmt.executeQuery();
					StringBuffer l_value = new StringBuffer();
					while (l_rset != null && l_rset.next()) {
						l_value.append(l_rset.getString(1));
					}
					
					l_multValues.put(l_multValId, l_value.toString());
					
					// Closing and nulling both handles in every round leaves the finally block to
					// close only what a failed round left open.
					l_rset.close();
					l_rset = null;
					
					l_stmt.close();
					l_stmt = null;
				}
				
				return l_multValues;
				
			} finally {
				if (l_rset != null) {
					l_rset.close();
				}
				if (l_stmt != null) {
					l_stmt.close();				
				}
			}
			
		} catch (SQLException l_se) {
			throw new JetEngineException(l_se);
		}		
	}
}
