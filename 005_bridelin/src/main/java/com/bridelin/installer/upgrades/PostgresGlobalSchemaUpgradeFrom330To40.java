/*
 * Postgres variant of the 3.30-to-4.0 global schema upgrade. It changes no behavior: it only
 * registers its version header with ClassVersionCache and passes the announcer to the parent.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

/**
 * Global schema upgrade from 3.30 to 4.0 when using postgres.
 */
public class PostgresGlobalSchemaUpgradeFrom330To40 extends GlobalSchemaUpgradeFrom330To40 {

  static {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/PostgresGlobalSchemaUpgradeFrom330To40.java,v 51.1 2005/11/15 01:02:36 devuser1 Exp $");
  }

  public PostgresGlobalSchemaUpgradeFrom330To40(ProgressAnnouncer p_announcer)
  {
    super(p_announcer);
  }

}
