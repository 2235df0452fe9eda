/*
 * Describes an upgrade step that drops an index from a table; step calls stepDropIndex on the
 * context's Upgrade with the stored table and index only.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.storageServer.api.installer.InstallModelException;

public class DropIndexUpgradeStep extends UpgradeStep 
    {

    private SqlTable             m_table;
    private Index m_index;

    static
        {
            ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/engine/DropIndexUpgradeStep.java,v 51.2 2005/11/15 02:50:22 devuser1 Exp $");
        }

    public DropIndexUpgradeStep(int p_subVersion, SqlTable p_table, Index p_index, String p_stepID)
        {
            super(p_subVersion, "not-used", "DROP_INDEX", new String[] {p_table.getName(), p_index.getName()}, p_stepID);
            m_table = p_table;
            m_index = p_index;
            // This class declares no m_subVersion, so this assigns the inherited field;
            // stepDropIndex is not given it.
            m_subVersion = p_subVersion;
        }


    public void step(UpgradeContext p_upgradeContext) throws InstallModelException
        {
            Upgrade l_upgrade = p_upgradeContext.getUpgrade();
            // Exceptions are not caught, so they reach the caller unchanged.
            l_upgrade.stepDropIndex(p_upgradeContext, m_table, m_index);
        }
    }
