/*
 * Firebird form of the docstore 5.1-to-6.0 upgrade, changing only how SQL for a leading substring
 * is written.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

public class FirebirdDocstoreUpgradeFrom51To60 extends DocstoreUpgradeFrom51To60{

	static {
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/FirebirdDocstoreUpgradeFrom51To60.java,v 51.1 2006/11/13 20:19:40 bjones Exp $");
	}
    
    public FirebirdDocstoreUpgradeFrom51To60(ProgressAnnouncer p_announcer){
        super(p_announcer);
    }
    
    // left substring expression in Firebird syntax
    protected String getLeftOperator(String l_strColumn,  String l_strLen){
    	// For example, ("NAME", "10") gives "SUBSTRING(NAME FROM 1 FOR 10)", the first ten
    	// characters of NAME.
    	return "SUBSTRING(" + l_strColumn + " FROM 1 FOR " + l_strLen + ")";
    }

}
