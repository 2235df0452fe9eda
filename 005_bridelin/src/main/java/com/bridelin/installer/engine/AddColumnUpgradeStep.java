/*
 * Describes one upgrade step that adds a column to a table. The constructor keeps the table,
 * column and sub-version, and gives the base class a step label plus both names. step asks the
 * context's Upgrade to add the column and turns checked failures into InstallModelException.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.storageServer.api.installer.InstallModelException;

public class AddColumnUpgradeStep extends UpgradeStep 
    {

    private SqlTable m_table;
    private Column   m_column;
    /**
     * Shadows the inherited m_subVersion; this copy is the one step passes to stepAddColumn.
     */
    private int m_subVersion;

    static
        {
            ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/engine/AddColumnUpgradeStep.java,v 51.1 2005/11/15 01:02:45 devuser1 Exp $");
        }

    public AddColumnUpgradeStep(int p_subVersion, SqlTable p_table, Column p_column, String p_stepID)
        {
            super(p_subVersion, "not-used", "ADD_COLUMN_STEP", new String[] {p_table.getName(), p_column.getName()}, p_stepID);
            m_table = p_table;
            m_column = p_column;
            m_subVersion = p_subVersion;
        }


    public void step(UpgradeContext p_upgradeContext) throws InstallModelException
        {
            Upgrade l_upgrade = p_upgradeContext.getUpgrade();
            try
                {
                    l_upgrade.stepAddColumn(p_upgradeContext, m_table, m_column, m_subVersion);
                }
            catch (RuntimeException l_rte)
                {
                    // Rethrown as is, so the broader Exception handler below wraps only checked
                    // exceptions.
                    throw l_rte;
                }
            catch (Exception l_e)
                {
                    // For table T and column C the message reads Illegal add column: 'T.C', with
                    // the cause attached.
                    throw new InstallModelException("UPGRADE",
                                                    "Illegal add column: '" + m_table.getName() + "." + m_column.getName() + "'",
                                                    l_e);
                }
        }
    }
