/*
 * Postgres subclass of the 5.0-to-5.1 docstore upgrade. It only registers its version header with
 * ClassVersionCache and hands the announcer to the parent constructor.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

/**
 * Postgres docstore version
 */
public class PostgresDocstoreUpgradeFrom50To51 extends DocstoreUpgradeFrom50To51 {

  static {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/PostgresDocstoreUpgradeFrom50To51.java,v 1.1 2005/11/03 18:51:37 devuser3 Exp $");
  }

  public PostgresDocstoreUpgradeFrom50To51(ProgressAnnouncer p_announcer)
  {
    super(p_announcer);
  }

}
