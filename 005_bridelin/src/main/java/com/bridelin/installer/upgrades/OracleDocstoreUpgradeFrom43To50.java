/*
 * Provides Oracle forms of three steps for the upgrade it extends. It makes XYF_FILES.ENTRY_ID
 * mandatory and builds a query that returns at most one IDG_USERS row whose home directory starts
 * with INPROCESS. It also binds strings as NCHAR parameters.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;

public class OracleDocstoreUpgradeFrom43To50 extends DocstoreUpgradeFrom43To50 {
	
	static {
	       ClassVersionCache.addClass( "$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/OracleDocstoreUpgradeFrom43To50.java,v 51.7 2006/12/07 17:34:37 devuser Exp $");
	}

	public OracleDocstoreUpgradeFrom43To50(ProgressAnnouncer p_announcer) {
		super( p_announcer);
	}

	public void stepMakeEntryIDNotNull( UpgradeContext p_context) throws SQLException {
		// Oracle rejects this change while any row still holds a null ENTRY_ID.
		p_context.getStatement().execute( "ALTER TABLE XYF_FILES MODIFY ENTRY_ID NOT NULL");
	}
	
    protected String getIDGUSERSSelect () throws Exception {   	
    	// INPROCESS is pasted into the SQL text rather than bound, so any % or _ it contains acts
    	// as a LIKE wildcard.
    	String l_innerSql= "SELECT PRINCIPAL_ID, HOME_DIRECTORY, HOME_DIRECTORY_VIRTUAL_SERVER FROM IDG_USERS "+
        "WHERE HOME_DIRECTORY LIKE '" + INPROCESS + "%' ";
    	// Wrapping the query and filtering on ROWNUM < 2 limits the result to at most one row.
    	return " SELECT * FROM ("+l_innerSql+") WHERE ROWNUM < 2";

    }
    
    /**
     * Binds the string as an NCHAR parameter (instead of like a VARCHAR)
     */
    protected void setUTF8String( PreparedStatement p_stmt, int p_parameterIndex, String p_String) throws SQLException {
	((OraclePreparedStatement) p_stmt).setFormOfUse( p_parameterIndex, OraclePreparedStatement.FORM_NCHAR);
	p_stmt.setString( p_parameterIndex, p_String);
    }	
}
