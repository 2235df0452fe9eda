/*
 * Postgres variant of the 3.3.0 to 4.0 docstore upgrade; it only registers its header with
 * ClassVersionCache and passes the announcer on, inheriting every step.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

public class PostgresDocstoreUpgradeFrom330To40 extends
		DocstoreUpgradeFrom330To40 {
	
	   static {
		    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/PostgresDocstoreUpgradeFrom330To40.java,v 51.1 2005/11/15 01:02:36 builder Exp $");
		  }

  public PostgresDocstoreUpgradeFrom330To40(ProgressAnnouncer p_announcer) {
    super(p_announcer);
  }
}
