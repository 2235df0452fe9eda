/*
 * Upgrade step that renames one table by passing the table, the version prefix and its step ID to
 * the context Upgrade's stepRenameTable.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.storageServer.api.installer.InstallModelException;

/**
 * UpgradeStep to rename individual tables
 *
 */

public class RenameTableUpgradeStep extends UpgradeStep
{
  static
  {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/engine/RenameTableUpgradeStep.java,v 51.2 2006/11/13 20:19:41 bjones Exp $");
  }
  
  public RenameTableUpgradeStep(int p_subVersion, SqlTable p_table, String p_stepID, String p_versionPrefix)
  {   
    // The method name is a placeholder because step is overridden, and the progress message gets
    // only the table's current name.
    super(p_subVersion, "not-used", "RENAME_TABLE_STEP", new String[] { p_table.getName() }, p_stepID);
    m_table = p_table;
    m_versionPrefix = p_versionPrefix;
  }

  // stepMethod
  @Override
  public void step(UpgradeContext p_upgradeContext) throws InstallModelException
  {
    Upgrade l_upgrade = p_upgradeContext.getUpgrade();

    // m_stepID is the inherited field that the constructor sets.
    l_upgrade.stepRenameTable(p_upgradeContext, m_table, m_versionPrefix, m_stepID);
    
  }
  
  private SqlTable m_table;
  private String m_versionPrefix;

}
