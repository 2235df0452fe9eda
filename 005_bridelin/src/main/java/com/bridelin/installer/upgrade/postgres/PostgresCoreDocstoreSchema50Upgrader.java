/*
 * Plugs the PostgreSQL docstore installer into the upgrade steps inherited from
 * CoreDocstoreSchema50Upgrader and adds no steps of its own.
 */
package com.bridelin.installer.upgrade.postgres;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.install.Installer;
import com.bridelin.installer.install.PostgresCoreDocstoreSchemaInstaller;
import com.bridelin.installer.upgrade.CoreDocstoreSchema50Upgrader;
import com.bridelin.storageServer.api.installer.DocstoreInfo;

/**
 * @see CoreDocstoreSchema50Upgrader 
 */
public class PostgresCoreDocstoreSchema50Upgrader extends CoreDocstoreSchema50Upgrader {

    static {
        // Registers this class's version string with ClassVersionCache once, when the class loads.
        ClassVersionCache
                .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/postgres/PostgresCoreDocstoreSchema50Upgrader.java#7 $");
    }

    /**
     * Hands the docstore connection details to the superclass.
     */
    public PostgresCoreDocstoreSchema50Upgrader(DocstoreInfo p_dbInfo)
    {
        super(p_dbInfo);
    }
    
    /**
     * @see com.bridelin.installer.upgrade.CoreDocstoreSchema50Upgrader#getInstaller()
     */
    @Override
    public Installer getInstaller()
    {
        // Builds a new installer on each call from the same database info, cast back to the
        // DocstoreInfo type passed to the constructor.
        return new PostgresCoreDocstoreSchemaInstaller((DocstoreInfo)getDatabaseInfo());
    }
    
}
