/*
 * Adapts the 4.1 to 4.2 global schema upgrade to SQL Server. It adds a nullable SHORT_STRING_VALUE
 * column of up to 400 Unicode characters to XY_FILE_PROPERTIES. Before sp_rename moves an old
 * table to its truncated prefixed name, it checks that name against the list of old tables to be
 * dropped. Indexes are then renamed the same way as in the 4.0 to 4.1 upgrade.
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

public class MSSQLGlobalSchemaUpgradeFrom41To42
        extends GlobalSchemaUpgradeFrom41To42 {
    static {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/MSSQLGlobalSchemaUpgradeFrom41To42.java,v 51.1 2005/11/15 01:02:36 devuser Exp $");
    }

    public MSSQLGlobalSchemaUpgradeFrom41To42(ProgressAnnouncer p_announcer) {
        super(p_announcer);
    }

    public void stepAddShortString(UpgradeContext p_context)
            throws SQLException {
        
	// Uses the context's shared statement, which this step does not close.
	Statement l_stmt = p_context.getStatement();

	    l_stmt.execute(
		"ALTER TABLE XY_FILE_PROPERTIES ADD SHORT_STRING_VALUE NVARCHAR(400) NULL");

    }


    /**
     * The truncated name must already be on the context's drop-old list; otherwise the rename is
     * refused before any SQL runs, so the table is never left renamed without a later drop.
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
			// Both SQL and lookup failures are rethrown as InstallModelException with the table's
			// original name and the cause attached.
			throw new InstallModelException("UPGRADE", "Illegal rename table: '"+p_table.getName()+"'", l_sqle);
		}
		catch(NoValueException l_nve){
			throw new InstallModelException("UPGRADE", "Illegal rename table: '"+p_table.getName()+"'", l_nve);
		}
	}
	
    /**
     * Expects the table to already carry the prefixed name; a failed rename counts as already done
     * and is rolled back, not rethrown.
     */
    protected void stepRenameIndex(
            Connection p_dbcon,
            Statement p_regStmt,
            SqlTable p_table,
            Index p_index,
            String p_versionPrefix)
            throws SQLException {
        try {
            p_regStmt.execute(
                    "{CALL sp_rename '" +
                    p_versionPrefix +
                    p_table.getName() +
                    ".[" +
                    p_index.getName() +
                    "]', '" +
                    p_versionPrefix +
                    p_index.getName() + "', 'INDEX'}");
        }
        catch (SQLException l_sqe) {
            // index already exists, ignore.
            try {
                // Rollback errors are ignored so that the step itself never fails.
                p_dbcon.rollback();
            }
            catch (SQLException l_sqe2) {
                /* no op */
            }
        }
    }

}
