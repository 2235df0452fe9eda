/*
 * Plugs the PostgreSQL global schema installer into the upgrade steps inherited from
 * CoreGlobalSchema60Upgrader and adds no steps of its own.
 */
package com.bridelin.installer.upgrade.postgres;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.install.Installer;
import com.bridelin.installer.install.PostgresCoreGlobalSchemaInstaller;
import com.bridelin.installer.upgrade.CoreGlobalSchema60Upgrader;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;

/**
 * @see CoreGlobalSchema60Upgrader 
 */
public class PostgresCoreGlobalSchema60Upgrader extends CoreGlobalSchema60Upgrader {
    static {
        // Registers this class's version string with ClassVersionCache once, when the class loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/postgres/PostgresCoreGlobalSchema60Upgrader.java#7 $");
    }

    /**
     * Hands the global schema connection details to the superclass.
     */
    public PostgresCoreGlobalSchema60Upgrader(GlobalSchemaInfo p_dbInfo)
    {
        super(p_dbInfo);
    }
    
    
    /**
     * @see com.bridelin.installer.upgrade.CoreGlobalSchema60Upgrader#getInstaller()
     */
    @Override
    public Installer getInstaller()
    {
        // Builds a new installer on each call from the same database info, cast back to
        // GlobalSchemaInfo.
        return new PostgresCoreGlobalSchemaInstaller((GlobalSchemaInfo)getDatabaseInfo());
    }
    
}
