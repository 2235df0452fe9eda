/*
 * Applies the DB2 form of the 5.1-to-6.0 global schema upgrade. Its one added step binds five
 * strings into a prepared INSERT ... SELECT from the upgrade context, runs it, then closes the
 * context's prepared statements.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * $Revision: 1.3 $<p>
 */
public class DB2GlobalSchemaUpgradeFrom51To60 extends GlobalSchemaUpgradeFrom51To60{

	static {
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DB2GlobalSchemaUpgradeFrom51To60.java,v 1.3 2007/02/01 21:16:41 asmith Exp $");
	}

    public DB2GlobalSchemaUpgradeFrom51To60(ProgressAnnouncer p_announcer){
        super(p_announcer);
    }

    public void stepAddAccedeDocClassParameter(UpgradeContext p_context) throws SQLException{
        PreparedStatement l_insertStmt = null;
        
        // Each server whose XY_RECORDS_MANAGEMENT_ENABLED parameter is XY_ENABLED gets an
        // ACCEDE_DOC_CLASS row. The NOT EXISTS check is not tied to the outer row, so if any
        // server already has that parameter, nothing is inserted, and a rerun adds nothing.
        String l_insertSql = 
        	"INSERT INTO XY_VSERVER_PARAMETERS (VIRTUAL_SERVER_ID, PARAMETER_NAME, PARAMETER_VALUE) " +
        	"SELECT VIRTUAL_SERVER_ID, ?||'', ?||''  FROM XY_VSERVER_PARAMETERS " +
        	"WHERE PARAMETER_NAME = ? AND PARAMETER_VALUE = ? " +
        	"AND NOT EXISTS(SELECT 1 FROM " +
        	" XY_VSERVER_PARAMETERS WHERE PARAMETER_NAME = ?) ";
        
        l_insertStmt = p_context.getPrimaryDbPreparedStatement(l_insertSql);
       
        // Markers 1 and 2 are the new name and value, markers 3 and 4 pick the source rows, and
        // marker 5 is the duplicate guard.
        setUTF8String(l_insertStmt,1,"ACCEDE_DOC_CLASS");
        setUTF8String(l_insertStmt,2,"XY_ACCEDE_TO_NARA");
        setUTF8String(l_insertStmt,3,"XY_RECORDS_MANAGEMENT_ENABLED");
        setUTF8String(l_insertStmt,4,"XY_ENABLED");
        setUTF8String(l_insertStmt,5,"ACCEDE_DOC_CLASS");
        
        l_insertStmt.executeUpdate();
        p_context.closePreparedStatements();
        
    }
}
