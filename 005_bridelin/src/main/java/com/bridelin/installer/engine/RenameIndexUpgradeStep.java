/*
 * Upgrade step that renames one index of one table. The constructor records the table, index and
 * version prefix, and step passes them to the context Upgrade's stepRenameIndex instead of using
 * the base class's reflective lookup.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.storageServer.api.installer.InstallModelException;

/**
 * UpgradeStep to rename individual indexes
 *
 */

public class RenameIndexUpgradeStep extends UpgradeStep
{
  static
  {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/engine/RenameIndexUpgradeStep.java,v 51.1 2005/11/15 01:02:45 jdoe Exp $");
  }
  
  public RenameIndexUpgradeStep(int p_subVersion, SqlTable p_table, Index p_index, String p_stepID, String p_versionPrefix)
  {   
    // The method name is only a placeholder because step is overridden. The message args pair the
    // current name with the prefixed one, so index idx_a with prefix v2_ gives idx_a and v2_idx_a.
    super(p_subVersion, "not-used", "RENAME_INDEX_STEP",
        new String[] { p_index.getName(), p_versionPrefix+p_index.getName() }, p_stepID);
    m_table = p_table;
    m_versionPrefix = p_versionPrefix;
    m_index = p_index;
  }

  // stepMethod
  @Override
  public void step(UpgradeContext p_upgradeContext) throws InstallModelException
  {
    Upgrade l_upgrade = p_upgradeContext.getUpgrade();

    try
    {
      l_upgrade.stepRenameIndex(p_upgradeContext, m_table, m_index, m_versionPrefix);
    }
    catch (RuntimeException l_rte)
    {
      // Unchecked exceptions pass through unchanged, and only checked ones are wrapped with the
      // table.index name.
      throw l_rte;
    }
    catch (Exception l_e)
    {
      throw new InstallModelException("UPGRADE",
          "Illegal rename index: '"+m_table.getName()+"."+m_index.getName()+"'", l_e);
    }
  }
  
  private SqlTable m_table;
  private Index m_index;
  private String m_versionPrefix;

}
