/*
 * Writes a workflow definition into the database with one INSERT per row: the definition itself,
 * then its nodes, transitions, timers and variables. Each child row carries the definition id, so
 * DefinitionDbLoaderSql can query it back by that id. The caller chooses all ids; nothing here
 * generates or returns keys. None of the methods commits, and each closes its statement in a
 * finally block and rethrows SQLException as JetEngineException.
 */
package com.bridelin.workflow.jetengine.tabdefs.sql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.workflow.jetengine.JetEngineException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DefinitionDbStorageSql
{
	static
	{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/tabdefs/sql/DefinitionDbStorageSql.java#6 $");
	}

	
	public void insertNewDefinition(JDBCConnection p_dbcon, int p_internalDefinitionId, String p_definitionName, String p_externalId) throws JetEngineException {
		PreparedStatement l_stmt = null;
		try {
			try  {
				l_stmt = p_dbcon.prepareStatement("INSERT INTO XWFN_DEFINITION(ID, NAME, EXTERNAL_ID) VALUES (?, ?, ?)");
				l_stmt.setInt(1, p_internalDefinitionId);
				l_stmt.setString(2, p_definitionName);
				l_stmt.setString(3, p_externalId);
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

	public void insertNode(JDBCConnection p_dbcon, int p_internalNodeId, int p_internalDefId, String p_nodeName, int p_nodeType,
			String p_actorVariable, String p_actionClass, String p_actionArgument) throws JetEngineException {
		PreparedStatement l_stmt = null;
		try {
			try  {
				// The action argument, the seventh marker, is bound further on through
				// setUTF8String. That requires the connection to return a JDBCPreparedStatement;
				// any other statement type fails the cast with a ClassCastException.
				l_stmt = p_dbcon.prepareStatement(
						"INSERT INTO XWFN_DEF_NODE (ID, NAME, DEFINITION_ID, TYPE, ACTVAR, ACTCLASS, ACTARGUMENT) VALUES (?, ?, ?, ?, ?, ?, ?)");
				l_stmt.setInt(1, p_internalNodeId);
				l_stmt.setString(2, p_nodeName);
				l_stmt.setInt(3, p_internalDefId);
				l_stmt.setInt(4, p_nodeType);
				l_stmt.setString(5, p_actorVariable);
				l_stmt.setString(6, p_actionClass);
				((JDBCPreparedStatement) l_stmt).setUTF8String(7, p_actionArgument);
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

	public void insertTransition(JDBCConnection p_dbcon, int p_internalTransitionId, int p_internalDefId, String p_transitionName,
			int p_internalFromNodeId, int p_internalToNodeId) throws JetEngineException {
		PreparedStatement l_stmt = null;
		try {
			try  {
				l_stmt = p_dbcon.prepareStatement(
						"INSERT INTO XWFN_TRANSITION (ID, NAME, DEFINITION_ID, FROM_NODE_ID, TO_NODE_ID) VALUES (?, ?, ?, ?, ?)");
				l_stmt.setInt(1, p_internalTransitionId);
				l_stmt.setString(2, p_transitionName);
				l_stmt.setInt(3, p_internalDefId);
				l_stmt.setInt(4, p_internalFromNodeId);
				l_stmt.setInt(5, p_internalToNodeId);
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

	public void insertTimerDefinition(JDBCConnection p_dbcon, int p_internalTimerDefId, int p_internalDefId, String p_timerDefName,
			int p_timerType, int p_internalNodeId, String p_executionUser, Integer p_internalTransitionId, long p_time) throws JetEngineException {
		PreparedStatement l_stmt = null;
		try {
			try  {
				StringBuffer l_sb = new StringBuffer();
				l_sb.append("INSERT INTO XWFN_TIMER_DEF ")
				.append("(ID, NAME, TYPE, NODE_ID, DEFINITION_ID, EXEC_USER, TIME_VALUE");
				
				// TRANSITION_ID gets a column and an eighth marker only when a transition id is
				// given; otherwise the column is left out of the INSERT. With transition 42 the
				// text ends "TIME_VALUE, TRANSITION_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ? )" and
				// index 8 is bound to 42.
				if (p_internalTransitionId != null) {
					l_sb.append(", TRANSITION_ID");
				}
				
				l_sb.append(") VALUES (?, ?, ?, ?, ?, ?, ?");
				
				// This test repeats the one above, which keeps the number of columns and markers
				// equal.
				if (p_internalTransitionId != null) {
					l_sb.append(", ? ");
				}
				
				l_sb.append(")");
				
				l_stmt = p_dbcon.prepareStatement(l_sb.toString());
				// Bind indexes follow this column list: DEFINITION_ID is fifth here, whereas in
				// the node and transition inserts it is third.
				l_stmt.setInt(1, p_internalTimerDefId);
				l_stmt.setString(2, p_timerDefName);
				l_stmt.setInt(3, p_timerType);
				l_stmt.setInt(4, p_internalNodeId);
				l_stmt.setInt(5, p_internalDefId);
				l_stmt.setString(6, p_executionUser);
				// TIME_VALUE, the seventh column, is bound as a long.
				l_stmt.setLong(7, p_time);
				if (p_internalTransitionId != null) {
					// The Integer is unboxed here; the null check above keeps that from throwing.
					l_stmt.setInt(8, p_internalTransitionId);
				}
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

	public void insertVariableDefinition(JDBCConnection p_dbcon, int p_internalVariableDefId, int p_internalDefId, String p_varibleDefName,
			int p_variableType, String p_variableDefValue) throws JetEngineException {
		PreparedStatement l_stmt = null;
		try {
			try  {
				// VAL2 receives the definition value. Like the node's action argument, it is bound
				// through setUTF8String, so the same JDBCPreparedStatement cast applies.
				l_stmt = p_dbcon.prepareStatement("INSERT INTO XWFN_VARIABLE_DEF (ID, NAME, DEFINITION_ID, TYPE, VAL2) VALUES (?, ?, ?, ?, ?)");
				l_stmt.setInt(1, p_internalVariableDefId);
				l_stmt.setString(2, p_varibleDefName);
				l_stmt.setInt(3, p_internalDefId);
				l_stmt.setInt(4, p_variableType);
				((JDBCPreparedStatement) l_stmt).setUTF8String(5, p_variableDefValue);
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
}
