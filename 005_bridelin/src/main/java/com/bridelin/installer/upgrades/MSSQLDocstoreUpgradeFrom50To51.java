/*
 * Gives the MS SQL Server escape clause for LIKE patterns in the 5.0 to 5.1 docstore upgrade.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

public class MSSQLDocstoreUpgradeFrom50To51 extends DocstoreUpgradeFrom50To51
{
  static
  {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/MSSQLDocstoreUpgradeFrom50To51.java,v 1.2 2006/09/23 00:41:50 mbrown Exp $");
  }

  public MSSQLDocstoreUpgradeFrom50To51(ProgressAnnouncer p_announcer)
  {
    super(p_announcer);
  }

  protected String getEscapeString()
  {
    // The Java literal yields one backslash, and the surrounding spaces let the clause be appended
    // straight after a pattern.
    return " ESCAPE '\\' ";
  }


}
