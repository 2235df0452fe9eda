/*
 * Plugs the PostgreSQL docstore installer into the upgrade steps inherited from
 * CoreDocstoreSchema71Upgrader and adds no steps of its own.
 */
package com.bridelin.installer.upgrade.postgres;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.install.Installer;
import com.bridelin.installer.install.PostgresCoreDocstoreSchemaInstaller;
import com.bridelin.installer.upgrade.CoreDocstoreSchema71Upgrader;
import com.bridelin.storageServer.api.installer.DocstoreInfo;

/**
 * @see CoreDocstoreSchema71Upgrader
 */
public class PostgresCoreDocstoreSchema71Upgrader extends CoreDocstoreSchema71Upgrader
{
    static
    {
        // Registers this class's version string with ClassVersionCache once, when the class loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/postgres/PostgresCoreDocstoreSchema71Upgrader.java#7 $");
    }

    /**
     * Hands the docstore connection details to the superclass.
     */
    public PostgresCoreDocstoreSchema71Upgrader(DocstoreInfo p_dbInfo)
    {
        super(p_dbInfo);
    }
    
    /**
     * @see com.bridelin.installer.upgrade.CoreDocstoreSchema71Upgrader#getInstaller()
     */
    @Override
    public Installer getInstaller()
    {
        // Builds a new installer on each call from the same database info, cast back to the
        // DocstoreInfo type.
        return new PostgresCoreDocstoreSchemaInstaller((DocstoreInfo)getDatabaseInfo());
    }
    
}
