/*
 * Firebird form of the docstore 5.0-to-5.1 upgrade: it adds no steps, passes the announcer to its
 * parent and registers its version header at load.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

public class FirebirdDocstoreUpgradeFrom50To51 extends DocstoreUpgradeFrom50To51 {

    static {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/FirebirdDocstoreUpgradeFrom50To51.java,v 51.1 2006/11/13 20:19:40 bjones Exp $");
    }

    public FirebirdDocstoreUpgradeFrom50To51(ProgressAnnouncer p_announcer){
        super(p_announcer);
    }
}
