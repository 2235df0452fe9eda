/*
 * Postgres variant of the 4.0 to 4.1 docstore upgrade; it only registers its header with
 * ClassVersionCache and passes the announcer on, inheriting every step.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

public class PostgresDocstoreUpgradeFrom40To41 extends DocstoreUpgradeFrom40To41 {

  
  static {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/PostgresDocstoreUpgradeFrom40To41.java,v 51.1 2005/11/15 01:02:36 builder Exp $");
  }
  
  public PostgresDocstoreUpgradeFrom40To41(ProgressAnnouncer p_announcer) {
    super(p_announcer);
  }
}
