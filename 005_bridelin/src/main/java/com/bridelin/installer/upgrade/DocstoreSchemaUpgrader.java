package com.bridelin.installer.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.installer.DocstoreInfo;

/**
 * <code>DocstoreSchemaUpgrader</code> is the base for all Docstore database schema Upgrades.
 */

public abstract class DocstoreSchemaUpgrader extends Upgrader
{
         
    /**
     * Concrete implementation must implement this constructor and pass up to super()
     * @param p_dbInfo the docstore database information
     */ 
    protected DocstoreSchemaUpgrader(DocstoreInfo p_dbInfo) {
        // Subclasses reach Upgrader only through this constructor, which fixes the database info
        // as a DocstoreInfo.
        super(p_dbInfo);
    }
    
       

    /**
     * Version identifier.
     */
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/DocstoreSchemaUpgrader.java#6 $");
    }
    
}
