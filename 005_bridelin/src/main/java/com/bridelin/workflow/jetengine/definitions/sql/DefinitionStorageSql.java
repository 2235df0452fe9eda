/*
 * Reads and writes the XWFN_DEFINITION_XML rows that link a definition id and an MD5 hash to a
 * MULT_VAR_ID. loadDefinition follows that id into XWFN_MULT_VAL and joins the stored text chunks.
 * Every method works on a connection supplied by the caller, closes its own result sets and
 * statements, and wraps any SQLException in a JetEngineException. None of them commits.
 */
package com.bridelin.workflow.jetengine.definitions.sql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.tables.XWFN_DEFINITION_XML;
import com.bridelin.workflow.tables.XWFN_MULT_VAL;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DefinitionStorageSql
{
	public String findDefinitionId(String p_md5hash, JDBCConnection p_dbcon)
	throws JetEngineException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		String l_id = null;
		try {
			try {

				// The placeholder text for the varchar column comes from the connection, and
				// setString fills it as parameter 1.
				l_stmt = p_dbcon.prepareStatement(
						"SELECT ID FROM XWFN_DEFINITION_XML WHERE MD5HASH = "
							+ p_dbcon.getVarcharStmtParam(XWFN_DEFINITION_XML.MD5HASH));
				l_stmt.setString(1, p_md5hash);
				l_rset = l_stmt.executeQuery();

				// Only the first matching row is read, and null is returned when no definition has
				// this hash.
				if (l_rset.next()) {
					l_id = l_rset.getString("ID");
				}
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
		
		return l_id;
	}
	
	/**
	 * Works in two steps: it looks up the definition's MULT_VAR_ID, then concatenates its
	 * STR_VALUE chunks in SEQUENCE_NR order.
	 */
	public String loadDefinition(String p_id, JDBCConnection p_dbcon)
	throws JetEngineException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		String l_value = "";
		try {
			try {

				l_stmt = p_dbcon.prepareStatement(
						"SELECT MULT_VAR_ID FROM XWFN_DEFINITION_XML WHERE ID = "
							+ p_dbcon.getVarcharStmtParam(XWFN_DEFINITION_XML.ID));
				l_stmt.setString(1, p_id);
				l_rset = l_stmt.executeQuery();

				String l_multId = null;
				if (l_rset.next()) {
					l_multId = l_rset.getString("MULT_VAR_ID");
				} else {
					// An unknown id returns the empty string rather than null. The finally block
					// still closes the result set and statement.
					return l_value;
				}
				// The first query's resources are closed and set to null before the variables are
				// reused, so the finally block never closes them twice, even if the second prepare
				// throws.
				l_rset.close();
				l_rset = null;
				l_stmt.close();
				l_stmt = null;

				// load definition value
				l_stmt = p_dbcon.prepareStatement(
						"SELECT STR_VALUE FROM XWFN_MULT_VAL WHERE VARIABLE_ID = "
							+ p_dbcon.getVarcharStmtParam(XWFN_MULT_VAL.VARIABLE_ID) +
						" ORDER BY SEQUENCE_NR");
				l_stmt.setString(1, l_multId);
				l_rset = l_stmt.executeQuery();
				while (l_rset.next()) {
					String l_str = l_rset.getString("STR_VALUE");

					// process empty strings, set null to ''
					if (l_str == null || l_str.length() == 0) {
						l_str = "";
					}
					l_value += l_str;
				}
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
		
		// The result is also the empty string when the id exists but no XWFN_MULT_VAL rows match.
		return l_value;
	}
	
	/**
	 * Returns the MULT_VAR_ID of the first row with this hash, or null if there is none.
	 */
	public String findMultVarId(String p_md5hash, JDBCConnection p_dbcon)
	throws JetEngineException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		String l_mult_var_id = null;
		try {
			try {

				// read mult_var_id of definition
				l_stmt = p_dbcon.prepareStatement(
						"SELECT MULT_VAR_ID FROM XWFN_DEFINITION_XML WHERE MD5HASH  = "
							+ p_dbcon.getVarcharStmtParam(XWFN_DEFINITION_XML.MD5HASH));
				l_stmt.setString(1, p_md5hash);
				l_rset = l_stmt.executeQuery();
				if (l_rset.next()) {
					l_mult_var_id = l_rset.getString("MULT_VAR_ID");
				}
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
		
		return l_mult_var_id;
	}
	
	/**
	 * The MULT_VAR_ID is read before the row is deleted, because it cannot be found once the row
	 * is gone. It is returned to the caller, and this method leaves the XWFN_MULT_VAL rows
	 * untouched.
	 */
	public String deleteDefinition(String p_md5hash, JDBCConnection p_dbcon)
	throws JetEngineException
	{
		PreparedStatement l_stmt = null;
		String l_mult_var_id = null;
		try {
			try {
				//find the mult var id
				l_mult_var_id = findMultVarId(p_md5hash, p_dbcon);
				
				// delete entry from XWFN_DEFINITION_XML table
				l_stmt = p_dbcon.prepareStatement(
					"DELETE FROM XWFN_DEFINITION_XML WHERE MD5HASH = "
					        + p_dbcon.getVarcharStmtParam(XWFN_DEFINITION_XML.MD5HASH));
				l_stmt.setString(1, p_md5hash);
				
				// If no row has this hash, the delete affects nothing and the method returns null.
				l_stmt.executeUpdate();
				
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch (SQLException l_se) {
			throw new JetEngineException(l_se);
		}
		return l_mult_var_id;
	}
	
	/**
	 * Inserts one row. The id, hash and MULT_VAR_ID are written exactly as given.
	 */
	public void storeDefinition(String p_id, String p_md5hash, String p_multVarId, JDBCConnection p_dbcon)
	throws JetEngineException
	{
		PreparedStatement l_stmt = null;

		try {
			try {
				l_stmt = p_dbcon.prepareStatement(
						"INSERT INTO XWFN_DEFINITION_XML(ID, MD5HASH, MULT_VAR_ID) VALUES (?, ?, ?)");
				l_stmt.setString(1, p_id);
				l_stmt.setString(2, p_md5hash);
				l_stmt.setString(3, p_multVarId);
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
	
	//-- class version and repository
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/definitions/sql/DefinitionStorageSql.java#7 $");
	}
}
