/*
 * Renames a table during an upgrade in restartable substeps. It first requires the table's
 * truncated, prefixed name to be on the installer's list of old tables to drop. It then takes an
 * array of rename statements from the database's table handler and runs them in order. Each
 * statement is tracked in the restart table under the step ID plus "_SUBSTEP_" and its 1-based
 * position, so a rerun after a failure skips finished statements and resumes at the first
 * unfinished one.
 */
package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Step for rename the table.
 */
public class RenameTableUpgradeStep extends UpgradeStep
{
	private SqlTable m_table;
	private String   m_versionPrefix;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/RenameTableUpgradeStep.java#14 $");
    }

    public RenameTableUpgradeStep(int p_majorVersion, int p_minorVersion, int p_subVersion, SqlTable p_table, String p_stepID, String p_versionPrefix)
    {
		super(p_majorVersion, p_minorVersion, p_subVersion, "RENAME_TABLE_STEP", new String[] {p_table.getName()}, p_stepID);

		m_table = p_table;
		m_versionPrefix = p_versionPrefix;
	}

    public void step(Upgrader p_upgrade) throws InstallModelException
    {
    	// The step's own ID and version numbers are passed in so that the substep IDs and the
    	// handler's statements belong to this step instance.
    	renameTable(p_upgrade, m_table, m_versionPrefix, getStepID(), getStepMajorVersion(), getStepMinorVersion(), getStepSubVersion());
    }

    public static void renameTable(Upgrader p_upgrade, SqlTable p_table,
                                   String p_versionPrefix,String p_stepID,
                                   int  p_majorVersion,int  p_minorVersion,int  p_subVersion)
                                 throws InstallModelException
    {
        try
        {
			DatabaseInfoImpl l_dbInfo = p_upgrade.getDatabaseInfo();
			TableHandler l_tableHandler = l_dbInfo.getTableHandler();

			// This derived name, not the table's own name, is the one checked against the drop
			// list.
			String l_truncatedTableName = InstallerUtil.truncateTableName(p_table.getName(), p_versionPrefix);

			// A table missing from the list aborts the step before any rename statement runs.
			if( !p_upgrade.getInstaller().isTableInDropOldList(l_truncatedTableName) )
			{
				throw new InstallModelException(
					"DocstoreUpgradeFrom41To42:552",
					"The table " + l_truncatedTableName + " isn't on the 'old tables to be dropped' list, but " +
					"it should be."
				);
			}

			String[] l_sql = l_tableHandler.getRenameTableStatements(p_table, p_versionPrefix,
                                           p_majorVersion, p_minorVersion, p_subVersion);

			for(int i=0; i < l_sql.length; i++)
			{
                // The same connection is used both to test and to record the completion of a
                // substep.
                Connection l_conn = p_upgrade.getConnection();
                // With step ID "S" and three statements, the IDs checked are "S_SUBSTEP_1",
                // "S_SUBSTEP_2" and "S_SUBSTEP_3".
                if (!(p_upgrade.isStepCompleted(p_upgrade.getRestartTableName(),
                                                p_stepID+"_SUBSTEP_"+String.valueOf(i+1),
                                                l_conn)))
                {
    			    InstallerUtil.logln(l_sql[i]);
    			    PreparedStatement l_stmt = null;
    			    try
                    {
        				l_stmt = p_upgrade.getPreparedStatement(l_sql[i]);
        				l_stmt.execute();
    			    }
                    finally
                    {
                        // Closing in finally releases the statement even when execute throws; in
                        // that case the substep is not marked, so a rerun executes it again.
                        if (l_stmt != null)
                            l_stmt.close();
                    }
                    // The substep is recorded only after its statement succeeded, with type
                    // RENAME_TABLE_STEP_SUBSTEP and the table name and substep number as
                    // parameters.
                    p_upgrade.setStepCompleted(p_upgrade.getRestartTableName(),
                                               p_stepID+"_SUBSTEP_"+String.valueOf(i+1),
                                               l_conn,
                                               "RENAME_TABLE_STEP_SUBSTEP",
                                               new String[] {p_table.getName(),
                                                             String.valueOf(i+1)});
				}
			}
        }
        catch (SQLException l_sqle)
        {
            // Both failure types are wrapped with the table name, so callers only have to handle
            // InstallModelException.
            throw new InstallModelException("UPGRADE",
                "Illegal rename table: '" + p_table.getName() + "'",
                l_sqle);
        }
        catch (NoValueException l_nve)
        {
            throw new InstallModelException("UPGRADE",
                "Illegal rename table: '" + p_table.getName() + "'",
                l_nve);
        }
    }
}
