/*
 * Upgrade step that repopulates one table in batches. It hands the table, version prefix,
 * sub-version, a fixed batch size and an integer batch-key column to the context Upgrade's
 * stepRepopulateTable.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.storageServer.api.installer.InstallModelException;

/**
 * UpgradeStep to repopulate individual tables in batches
 *
 */

public class RepopulateTableUpgradeStep extends UpgradeStep
{
  static
  {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/engine/RepopulateTableUpgradeStep.java,v 51.1 2005/11/15 01:02:45 jdoe Exp $");
  }
  
  public RepopulateTableUpgradeStep(int p_subVersion, SqlTable p_table, String p_stepID, String p_versionPrefix, IntColumn p_batchKey)
  {   
    super(p_subVersion, "not-used", "REPOPULATE_TABLE_STEP", new String[] { p_table.getName() }, p_stepID);
    m_table = p_table;
    m_versionPrefix = p_versionPrefix;
    // This class declares its own m_subVersion, which hides the inherited one, and both end up
    // holding p_subVersion.
    m_subVersion = p_subVersion;
    m_batchKey = p_batchKey;
  }

  // stepMethod
  @Override
  public void step(UpgradeContext p_upgradeContext) throws InstallModelException
  {
    Upgrade l_upgrade = p_upgradeContext.getUpgrade();

    l_upgrade.stepRepopulateTable(p_upgradeContext, m_table, m_versionPrefix, m_subVersion, BATCH_SIZE, m_batchKey);
  }
  
  private SqlTable m_table;
  private IntColumn m_batchKey;
  private int m_subVersion;
  private String m_versionPrefix;
  
  /**
   * Every instance of this step passes this same value as the batch size, so changing it affects
   * each table repopulated this way.
   */
  private final static int BATCH_SIZE = 5000;

}
