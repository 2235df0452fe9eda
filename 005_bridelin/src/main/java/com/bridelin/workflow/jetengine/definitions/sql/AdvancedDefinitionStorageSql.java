/*
 * Writes a definition's node names into two tables. For each name it first inserts a row in
 * XWFN_NAME, then a row in XWFN_NODE that points to that name row and to the definition id. It
 * neither commits nor rolls back, so the caller owns the transaction on the connection it passes
 * in.
 */
package com.bridelin.workflow.jetengine.definitions.sql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.workflow.jetengine.IdGenerator;
import com.bridelin.workflow.jetengine.JetEngineException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AdvancedDefinitionStorageSql {

	public void storeDefinitionNodes(
			String p_definitionId, 
			String[] p_nodeNames, 
			JDBCConnection p_dbcon
	) throws JetEngineException {
		for (String l_nodeName : p_nodeNames) {
			PreparedStatement l_stmt = null;
			// Both ids are drawn before any insert. Each node gets its own name row, even when two
			// nodes share a name.
			int l_nodeId = IdGenerator.getNextUniqueInt();
			int l_nameId = IdGenerator.getNextUniqueInt();
			try {
				try {
					// store name
					l_stmt = p_dbcon.prepareStatement(
							"INSERT INTO XWFN_NAME (ID, NAME) VALUES (?, ?)");
					l_stmt.setInt(1, l_nameId);
					l_stmt.setString(2, l_nodeName);
					l_stmt.executeUpdate();
				} finally {
					if (l_stmt != null) {
						l_stmt.close();
					}
					// The statement is reset so that the second block's finally never closes a
					// statement it did not prepare.
					l_stmt = null;
				}
				try {
					// store node
					l_stmt = p_dbcon.prepareStatement(
							"INSERT INTO XWFN_NODE (ID, NAME_ID, DEFINITION_ID) VALUES (?, ?, ?)");
					l_stmt.setInt(1, l_nodeId);
					l_stmt.setInt(2, l_nameId);
					l_stmt.setString(3, p_definitionId);
					l_stmt.executeUpdate();
				} finally {
					if (l_stmt != null) {
						l_stmt.close();
					}
					l_stmt = null;
				}
			} catch (SQLException l_se) {
				// Rows for earlier nodes remain in the open transaction, and the caller decides
				// their fate.
				throw new JetEngineException(l_se);
			}
		}
	}
	
	//-- class version and repository
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/definitions/sql/AdvancedDefinitionStorageSql.java#5 $");
	}
}
