/*
 * Binds the 5.1 to 6.0 global schema upgrade for SQL Server; it adds no steps and inherits all of
 * them from GlobalSchemaUpgradeFrom51To60.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

public class MSSQLGlobalSchemaUpgradeFrom51To60
    extends GlobalSchemaUpgradeFrom51To60 {

    static { ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/MSSQLGlobalSchemaUpgradeFrom51To60.java,v 1.4 2006/10/21 22:02:03 devuser Exp $");}

    public MSSQLGlobalSchemaUpgradeFrom51To60(ProgressAnnouncer p_announcer) {
	super(p_announcer);
    }

}
