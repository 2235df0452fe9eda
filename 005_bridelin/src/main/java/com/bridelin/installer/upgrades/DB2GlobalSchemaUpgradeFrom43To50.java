/*
 * DB2 variant of the 4.3-to-5.0 global schema upgrade with no overrides, so every step is
 * inherited; it only registers its version header and passes the announcer upward.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

public class DB2GlobalSchemaUpgradeFrom43To50 extends GlobalSchemaUpgradeFrom43To50
    {
    static
      {
      ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DB2GlobalSchemaUpgradeFrom43To50.java,v 51.2 2006/12/05 20:00:40 jdoe Exp $");
      }

    public DB2GlobalSchemaUpgradeFrom43To50(ProgressAnnouncer p_announcer)
        {
        super(p_announcer);
        }

    }
