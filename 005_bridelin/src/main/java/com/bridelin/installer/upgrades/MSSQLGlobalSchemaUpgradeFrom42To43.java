/*
 * Adapts the 4.2 to 4.3 global schema upgrade to SQL Server. It adds a nullable VALIDATOR_CLASS
 * column of up to 200 Unicode characters to XY_PROPERTY_DEFINITIONS. Old tables are renamed to
 * truncated prefixed names only when that name is on the drop-old list. Index renames treat a
 * failure as already done.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class MSSQLGlobalSchemaUpgradeFrom42To43
    extends GlobalSchemaUpgradeFrom42To43 {
    static {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/MSSQLGlobalSchemaUpgradeFrom42To43.java,v 51.1 2005/11/15 01:02:36 devuser Exp $");
    }

    public MSSQLGlobalSchemaUpgradeFrom42To43(ProgressAnnouncer p_announcer) {
	super(p_announcer);
    }
    
    public void stepAddValidatorColumn(UpgradeContext p_context)
	throws Exception {
	// A plain ALTER TABLE ADD; running it again on a table that already has the column throws, and
	// the exception goes to the caller.
	p_context.getStatement().execute("ALTER TABLE XY_PROPERTY_DEFINITIONS ADD VALIDATOR_CLASS NVARCHAR(200) NULL ");
    }
    
    /**
     * Refuses the rename with InstallModelException unless the truncated name is on the drop-old
     * list, and wraps SQL and lookup failures the same way with the table's original name.
     */
    protected void stepRenameTable(UpgradeContext p_context, SqlTable p_table, String p_versionPrefix)
	throws InstallModelException {

	try{
	    String l_tableName = p_table.getName();

	    String l_truncatedTableName = InstallerUtil.truncateTableName(l_tableName, p_versionPrefix);
	    if (!isTableInDropOldList(p_context, l_truncatedTableName)) {
		throw new InstallModelException("MSSQLGlobalSchemaUpgradeFrom41To42:54", "The table "+l_truncatedTableName+" isn't on the 'old tables to be dropped' list, but it should be.");
	    }

	    p_context.getStatement().execute("{CALL sp_rename '" + l_tableName + "', '" + l_truncatedTableName + "'}");
	}
	catch(SQLException l_sqle){
	    throw new InstallModelException("UPGRADE", "Illegal rename table: '"+p_table.getName()+"'", l_sqle);
	}
	catch(NoValueException l_nve){
	    throw new InstallModelException("UPGRADE", "Illegal rename table: '"+p_table.getName()+"'", l_nve);
	}
    }

    /**
     * The index is named on the prefixed table and gets the prefix too; any SQLException is taken
     * as an earlier rename and rolled back.
     */
    protected void stepRenameIndex(
				   Connection p_dbcon,
				   Statement p_regStmt,
				   SqlTable p_table,
				   Index p_index,
				   String p_versionPrefix)
	throws SQLException {
	
        try {
	    p_regStmt.execute( "{CALL sp_rename '" + p_versionPrefix + p_table.getName() + ".[" + p_index.getName() + "]', '" + p_versionPrefix + p_index.getName() + "', 'INDEX'}");
        }
        catch (SQLException l_sqe) {
	    // index already exists, ignore.
	    try {
		p_dbcon.rollback();
	    }
	    catch (SQLException l_sqe2) {/* no op */}
        }
    }
}
