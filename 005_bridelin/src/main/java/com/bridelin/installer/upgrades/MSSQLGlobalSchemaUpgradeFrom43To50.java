/*
 * Adapts one 4.3 to 5.0 step to SQL Server, marking users' home directories with the INPROCESS
 * constant when subdirectory templates exist.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;

import java.sql.PreparedStatement;

public class MSSQLGlobalSchemaUpgradeFrom43To50
    extends GlobalSchemaUpgradeFrom43To50 {
    static { ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/MSSQLGlobalSchemaUpgradeFrom43To50.java,v 51.3 2006/12/07 17:34:37 devuser Exp $");}

    public MSSQLGlobalSchemaUpgradeFrom43To50(ProgressAnnouncer p_announcer) {
	super(p_announcer);
    }

    public void stepPrepareIDG_USERS(UpgradeContext p_context)
	throws Exception {
	// get home directory subdirectory template IDs
	int[] l_homeDirCfgs = getSubDirectoryTemplateIDs(p_context);
	// if no subdir template IDs, no need to do anything
	if (l_homeDirCfgs != null && l_homeDirCfgs.length > 0) {
	    // prepend INPROCESS to every user's home directory
	    String l_sql = "UPDATE IDG_USERS SET HOME_DIRECTORY = '" + INPROCESS + "' + HOME_DIRECTORY " + "WHERE HOME_DIRECTORY IS NOT NULL ";
            // INPROCESS is joined in as a SQL literal, and the + operator is SQL Server string
            // concatenation, so "X" becomes INPROCESS followed by "X".
            PreparedStatement l_stmt =
            p_context.getBridelinDbPreparedStatement(l_sql);

	    l_stmt.executeUpdate();
	    // The statement is closed here only after the update succeeds.
	    l_stmt.close();
	}
    }
}
