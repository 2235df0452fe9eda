/*
 * Postgres subclass of the 4.3-to-5.0 docstore upgrade. It only registers its version header with
 * ClassVersionCache and passes the announcer to the parent.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

/**
 * Postgres docstore version
 */
public class PostgresDocstoreUpgradeFrom43To50 extends DocstoreUpgradeFrom43To50 {

  static {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/PostgresDocstoreUpgradeFrom43To50.java,v 51.5 2006/12/05 20:00:39 devuser2 Exp $");
  }

  public PostgresDocstoreUpgradeFrom43To50(ProgressAnnouncer p_announcer)
  {
    super(p_announcer);
  }

}
