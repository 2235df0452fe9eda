/*
 * Renames one index of a table during an upgrade by asking the database's table handler for a
 * database-specific rename statement and running it. The constructor stores the table, index and
 * version prefix, and records the step's parameters as the index's current name and that name with
 * the prefix in front. step forwards them to the static renameIndex, which rejects primary keys
 * and wraps SQL and missing-value failures in InstallModelException naming table.index.
 */
package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RenameIndexUpgradeStep extends UpgradeStep
{
	private SqlTable m_table;
	private Index m_index;
	private String m_versionPrefix;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/RenameIndexUpgradeStep.java#8 $");
    }

    public RenameIndexUpgradeStep(int p_majorVersion, int p_minorVersion, int p_subVersion, SqlTable p_table, Index p_index, String p_stepID, String p_versionPrefix)
    {
		// The second parameter is the prefix joined to the name, so an index "IDX_A" with prefix
		// "V1_" is recorded as "IDX_A" and "V1_IDX_A".
		super(p_majorVersion, p_minorVersion, p_subVersion, "RENAME_INDEX_STEP", new String[] {p_index.getName(), p_versionPrefix + p_index.getName()}, p_stepID);

		m_table = p_table;
		m_versionPrefix = p_versionPrefix;
		m_index = p_index;
	}

    public void step(Upgrader p_upgrade) throws InstallModelException
    {
    	renameIndex(p_upgrade, m_table, m_index, m_versionPrefix);
    }

    public static void renameIndex(Upgrader p_upgrade, SqlTable p_table, Index p_index,
                                   String p_versionPrefix) throws InstallModelException
    {
        try
        {
    		// This check runs before any database access, so a primary key fails the step at once
    		// and no statement is asked for or executed.
    		if(p_index instanceof PrimaryKeyConstraint)
    		{
    			throw new InstallModelException("RenameIndexUpgradeStep:72", "An exception occurred in rename Index step. Primary Key should be dropped and not renamed.");
    		}
    		else
    		{
    			DatabaseInfoImpl l_dbInfo = p_upgrade.getDatabaseInfo();
    			TableHandler l_tableHandler = l_dbInfo.getTableHandler();
				String l_sql = l_tableHandler.getRenameIndexStatement(p_table, p_index, p_versionPrefix);

				// When the handler returns null, nothing is executed and the step completes
				// without error.
				if ( l_sql != null )
				{
							PreparedStatement l_stmt = p_upgrade.getPreparedStatement(l_sql);
							l_stmt.execute();
				}
    		}// else

        }
        catch (SQLException l_sqle)
        {
            throw new InstallModelException("UPGRADE",
                "Illegal rename index: '" + p_table.getName() + "." + p_index.getName() + "'",
                l_sqle);
        }
        catch (NoValueException l_nve)
        {
            throw new InstallModelException("UPGRADE",
                "Illegal rename index: '" + p_table.getName() + "." + p_index.getName() + "'",
                l_nve);
        }
    }

}
