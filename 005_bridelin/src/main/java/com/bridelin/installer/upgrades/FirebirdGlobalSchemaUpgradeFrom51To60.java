/*
 * Firebird form of the global schema 5.1-to-6.0 upgrade: it adds no steps, passes the announcer to
 * its parent and registers its version header at load.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

public class FirebirdGlobalSchemaUpgradeFrom51To60 extends GlobalSchemaUpgradeFrom51To60{

	static {
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/FirebirdGlobalSchemaUpgradeFrom51To60.java,v 51.1 2006/11/13 20:19:40 bjones Exp $");
	}
    
    public FirebirdGlobalSchemaUpgradeFrom51To60(ProgressAnnouncer p_announcer){
        super(p_announcer);
    }

	
	
}
