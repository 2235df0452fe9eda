/*
 * Describes an upgrade step that adds a reference-key constraint to a table. step passes the
 * stored table, constraint and sub-version straight to the context's Upgrade, so any exception
 * from stepCreateConstraint reaches the caller unchanged.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.storageServer.api.installer.InstallModelException;

public class CreateConstraintUpgradeStep extends UpgradeStep 
    {

    private SqlTable             m_table;
    private ReferenceKeyConstraint m_constraint;
    /**
     * Shadows the inherited m_subVersion with the value given to the constructor.
     */
    private int m_subVersion;

    static
        {
            ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/engine/CreateConstraintUpgradeStep.java,v 51.1 2005/11/15 01:02:45 devuser1 Exp $");
        }

    public CreateConstraintUpgradeStep(int p_subVersion, SqlTable p_table, ReferenceKeyConstraint p_constraint, String p_stepID)
        {
            super(p_subVersion, "not-used", "CREATE_CONSTRAINT", new String[] {p_table.getName(), p_constraint.getName()}, 
                  p_stepID);
            m_table = p_table;
            m_constraint = p_constraint;
            m_subVersion = p_subVersion;
        }


    public void step(UpgradeContext p_upgradeContext) throws InstallModelException
        {
            Upgrade l_upgrade = p_upgradeContext.getUpgrade();
            // There is no try block here, so failures are not wrapped with the table and
            // constraint names.
            l_upgrade.stepCreateConstraint(p_upgradeContext, m_table, m_constraint, m_subVersion);
        }
    }
