package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;

/**
 * 
 * Null UpgradeStep, for when we want to allow the SubVersion to increase
 * but nothing actually needs to be performed in the upgrade for the new
 * subversion
 *
 */

public class NullUpgradeStep extends UpgradeStep
{
  static
  {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/engine/NullUpgradeStep.java,v 51.1 2005/11/15 01:02:45 jdoe Exp $");
  }
  
  /**
   * The step method "no-op" is never looked up, because step is overridden. The null message
   * arguments must not be formatted.
   */
  public NullUpgradeStep(int p_subVersion)
  {   
    super(p_subVersion, "no-op", "no-op", null);
  }
  
  // stepMethod
  public void step(UpgradeContext p_upgradeContext)
  {
    // do nothing
  }
  
}
