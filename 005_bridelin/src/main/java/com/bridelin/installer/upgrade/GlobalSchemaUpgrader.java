package com.bridelin.installer.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;

/**
 * <code>GlobalSchemaUpgrader</code> is the base for the global database schema Upgrades.
 */

public abstract class GlobalSchemaUpgrader extends Upgrader
{
    /**
     * Concrete implementation must implement this constructor and pass up to super()
     * @param p_dbInfo the global schema database information
     */ 
    protected GlobalSchemaUpgrader(GlobalSchemaInfo p_dbInfo) {
        // Subclasses reach Upgrader only through this constructor, which fixes the database info
        // as a GlobalSchemaInfo.
        super(p_dbInfo);
    }   
   
    /**
     * Version identifier.
     */
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/GlobalSchemaUpgrader.java#6 $");
    }
}
