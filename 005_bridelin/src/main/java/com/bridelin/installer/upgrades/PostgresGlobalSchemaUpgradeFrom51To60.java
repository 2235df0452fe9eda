/*
 * Subclasses the 51-to-60 global schema upgrade without adding behaviour, passing its progress
 * announcer straight to the parent constructor.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

public class PostgresGlobalSchemaUpgradeFrom51To60 extends GlobalSchemaUpgradeFrom51To60
{
  static {
    // Runs once when the class loads, recording this class's version header string in
    // ClassVersionCache.
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/PostgresGlobalSchemaUpgradeFrom51To60.java,v 1.1 2006/10/10 17:23:51 devuser1 Exp $");
  }
  public PostgresGlobalSchemaUpgradeFrom51To60(ProgressAnnouncer p_announcer){
    super(p_announcer);
  }

}
