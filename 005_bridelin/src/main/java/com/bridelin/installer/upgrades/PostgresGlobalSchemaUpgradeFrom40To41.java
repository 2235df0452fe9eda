/*
 * Postgres variant of the 4.0-to-4.1 global schema upgrade. It changes no behavior: it only
 * registers its version header with ClassVersionCache and passes the announcer to the parent.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

/**
 * Global schema upgrade from 4.0 to 4.1 when using postgres.
 */
public class PostgresGlobalSchemaUpgradeFrom40To41 extends GlobalSchemaUpgradeFrom40To41 {

  static {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/PostgresGlobalSchemaUpgradeFrom40To41.java,v 51.1 2005/11/15 01:02:35 devuser1 Exp $");
  }

  public PostgresGlobalSchemaUpgradeFrom40To41(ProgressAnnouncer p_announcer)
  {
    super(p_announcer);
  }

}
