/*
 * Postgres variant of the 5.0-to-5.1 global schema upgrade. It changes nothing: it only registers
 * its version header with ClassVersionCache and hands the announcer to the parent.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

/**
 * Postgres global schema upgrade from 5.0 to 5.1
 */
public class PostgresGlobalSchemaUpgradeFrom50To51 extends GlobalSchemaUpgradeFrom50To51 {

  static {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/PostgresGlobalSchemaUpgradeFrom50To51.java,v 1.1 2005/11/03 18:51:37 devuser3 Exp $");
  }

  public PostgresGlobalSchemaUpgradeFrom50To51(ProgressAnnouncer p_announcer) {
    super(p_announcer);
  }
}
