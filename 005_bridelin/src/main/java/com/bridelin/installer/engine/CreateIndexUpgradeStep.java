/*
 * Describes an upgrade step that builds an index on a table. step hands the stored table, index
 * and sub-version to the context's Upgrade through stepCreateIndex without catching anything.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.storageServer.api.installer.InstallModelException;

public class CreateIndexUpgradeStep extends UpgradeStep 
    {

    private SqlTable             m_table;
    private Index m_index;
    /**
     * Shadows the inherited m_subVersion; this is the value passed on to stepCreateIndex.
     */
    private int m_subVersion;

    static
        {
            ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/engine/CreateIndexUpgradeStep.java,v 51.1 2005/11/15 01:02:45 devuser1 Exp $");
        }

    public CreateIndexUpgradeStep(int p_subVersion, SqlTable p_table, Index p_index, String p_stepID)
        {
            super(p_subVersion, "not-used", "CREATE_INDEX", new String[] {p_table.getName(), p_index.getName()}, p_stepID);
            m_table = p_table;
            m_index = p_index;
            m_subVersion = p_subVersion;
        }


    public void step(UpgradeContext p_upgradeContext) throws InstallModelException
        {
            Upgrade l_upgrade = p_upgradeContext.getUpgrade();
            // Exceptions propagate exactly as stepCreateIndex throws them.
            l_upgrade.stepCreateIndex(p_upgradeContext, m_table, m_index, m_subVersion);
        }
    }
