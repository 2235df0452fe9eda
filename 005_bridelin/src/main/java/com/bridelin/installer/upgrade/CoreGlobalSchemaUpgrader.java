package com.bridelin.installer.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;

/**
 * <code>CoreGlobalSchemaUpgrader</code> is the base for the WFS global schema upgraders.
 */


public abstract class CoreGlobalSchemaUpgrader extends GlobalSchemaUpgrader
{
    /**
     * Version identifier.
     */
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/CoreGlobalSchemaUpgrader.java#8 $");
    }

    /**
     * Adds no behaviour; it passes the global schema info straight up to GlobalSchemaUpgrader.
     */
    protected CoreGlobalSchemaUpgrader(GlobalSchemaInfo p_dbInfo) {
        super(p_dbInfo);
    }

}
