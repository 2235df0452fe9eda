package com.bridelin.installer.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.installer.DocstoreInfo;

/**
 * <code>CoreDocstoreSchemaUpgrader</code> is the base for WFS docstore database schema upgraders.
 */


public abstract class CoreDocstoreSchemaUpgrader extends DocstoreSchemaUpgrader
{
    /**
     * Version identifier.
     */
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/CoreDocstoreSchemaUpgrader.java#7 $");
    }

    /**
     * Adds no behaviour; it passes the docstore info straight up to DocstoreSchemaUpgrader.
     */
    protected CoreDocstoreSchemaUpgrader(DocstoreInfo p_dbInfo) {
        super(p_dbInfo);
    }

}
