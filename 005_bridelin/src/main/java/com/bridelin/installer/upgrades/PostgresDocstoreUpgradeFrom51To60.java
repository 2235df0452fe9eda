/*
 * Postgres subclass of the 5.1-to-6.0 docstore upgrade. It only registers its version header with
 * ClassVersionCache and hands the announcer to the parent constructor.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

/**
 * Postgres docstore version
 */
public class PostgresDocstoreUpgradeFrom51To60 extends DocstoreUpgradeFrom51To60 {

  static {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/PostgresDocstoreUpgradeFrom51To60.java,v 1.1 2006/10/10 17:23:51 devuser2 Exp $");
  }

  public PostgresDocstoreUpgradeFrom51To60(ProgressAnnouncer p_announcer)
  {
    super(p_announcer);
  }

}
