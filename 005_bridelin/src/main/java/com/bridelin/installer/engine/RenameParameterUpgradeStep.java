package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.SQLException;

/**
 * 
 * UpgradeStep to rename a parameter from an old name to the name
 * of the given parameter number.
 */

public class RenameParameterUpgradeStep extends UpgradeStep
{
  static
  {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/engine/RenameParameterUpgradeStep.java,v 51.1 2005/11/28 07:36:08 asmith Exp $");
  }
  
  /**
   * Constructor
   * 
   * @param p_paramIndex the parameter number of the parameter
   * @param p_oldParamName the name of the parameter to be renamed
   * @param p_subVersion subversion of this upgrade step
   * @param p_stepID the step identifier
   */
  public RenameParameterUpgradeStep(int p_subVersion, String p_oldParamName, int p_paramIndex, String p_stepID)
  {   
    super(p_subVersion, 
          "not-used", 
          "RENAME_PARAMETER",
          new String[] { p_oldParamName, ParameterData.getParameterName(p_paramIndex) },
          p_stepID);
    m_paramIndex = p_paramIndex;
    m_oldParamName = p_oldParamName;
  }

  // stepMethod
  @Override
  public void step(UpgradeContext p_upgradeContext)
    throws InstallModelException, 
           NoValueException
  {
    // This cast fails with ClassCastException unless the upgrade is a GlobalSchemaUpgrade.
    GlobalSchemaUpgrade l_upgrade = (GlobalSchemaUpgrade)p_upgradeContext.getUpgrade();
    // The name is looked up again here rather than stored, so it matches what the constructor
    // announced.
    String l_paramName = ParameterData.getParameterName(m_paramIndex);


    try
    {
      l_upgrade.stepRenameParameter(p_upgradeContext, m_oldParamName, l_paramName);
    }
    catch (SQLException l_sqle)
    {
      l_sqle.printStackTrace();
      throw new InstallModelException("UPGRADE",
            "Illegal parameter: '"+l_paramName+"'", l_sqle);
    }
  }
  

  private String m_oldParamName = "";
  private int m_paramIndex = -1;

}
