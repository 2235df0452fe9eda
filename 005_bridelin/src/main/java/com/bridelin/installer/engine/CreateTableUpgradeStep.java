/*
 * Describes an upgrade step that creates one table by calling stepCreateTable on the context's
 * Upgrade with the stored table.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.storageServer.api.installer.InstallModelException;

public class CreateTableUpgradeStep extends UpgradeStep 
    {

    private SqlTable m_table;

    static
        {
            ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/engine/CreateTableUpgradeStep.java,v 51.1 2005/11/15 01:02:45 devuser1 Exp $");
        }

    public CreateTableUpgradeStep(int p_subVersion, SqlTable p_table, String p_stepID)
        {
            super(p_subVersion, "not-used", "CREATE_TABLE_STEP", new String[] {p_table.getName()}, p_stepID);
            m_table = p_table;
        }

    public void step(UpgradeContext p_upgradeContext) throws InstallModelException
        {
            Upgrade l_upgrade = p_upgradeContext.getUpgrade();
            // This class declares no m_subVersion, so this reads the field inherited from
            // UpgradeStep; the constructor never assigns it here.
            l_upgrade.stepCreateTable(p_upgradeContext, m_table, m_subVersion);
        }
    }
