/*
 * Drops a primary key through the index-drop code of DropIndexUpgradeStep. The constructor passes
 * the PrimaryKeyConstraint as the index, so the step runs under the DROP_INDEX tag and the table
 * handler builds its drop statement.
 */
package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;

public class DropPrimaryKeyUpgradeStep extends DropIndexUpgradeStep
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/DropPrimaryKeyUpgradeStep.java#2 $");
  } // static ClassVersionCache


  public DropPrimaryKeyUpgradeStep(int p_majorVersion, int p_minorVersion, int p_subVersion,
    SqlTable p_table, PrimaryKeyConstraint p_index, String p_stepID, boolean p_indexHadIncludedColumnsBefore)
  {
    super(p_majorVersion, p_minorVersion, p_subVersion, p_table, p_index, p_stepID, p_indexHadIncludedColumnsBefore);
  }
}
