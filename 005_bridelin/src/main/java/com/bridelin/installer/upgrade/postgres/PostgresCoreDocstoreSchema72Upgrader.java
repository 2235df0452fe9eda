/*
 * Supplies the PostgreSQL docstore installer to the inherited upgrade steps and overrides the
 * permissions step so it drops the XYF_PERMISSIONS function and recreates it from the SQL that
 * same installer would use for a fresh install.
 */
package com.bridelin.installer.upgrade.postgres;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.install.Installer;
import com.bridelin.installer.install.PostgresCoreDocstoreSchemaInstaller;
import com.bridelin.installer.upgrade.CoreDocstoreSchema72Upgrader;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.SQLException;

/**
 * @see CoreDocstoreSchema72Upgrader
 */
public class PostgresCoreDocstoreSchema72Upgrader extends CoreDocstoreSchema72Upgrader
{
    static
    {
        // Registers this class's version string with ClassVersionCache once, when the class loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/postgres/PostgresCoreDocstoreSchema72Upgrader.java#6 $");
    }

    /**
     * Hands the docstore connection details to the superclass.
     */
    public PostgresCoreDocstoreSchema72Upgrader(DocstoreInfo p_dbInfo)
    {
        super(p_dbInfo);
    }
    
    /**
     * @see com.bridelin.installer.upgrade.CoreDocstoreSchema72Upgrader#getInstaller()
     */
    @Override
    public Installer getInstaller()
    {
        // Builds a new installer on each call; the permissions step below relies on it for the
        // function's create SQL.
        return new PostgresCoreDocstoreSchemaInstaller((DocstoreInfo)getDatabaseInfo());
    }
    
    /** 
     * @throws java.sql.SQLException 
     * @throws com.bridelin.storageServer.api.installer.InstallModelException 
     * @throws com.bridelin.common.api.NoValueException 
     * @see com.bridelin.installer.upgrade.CoreDocstoreSchema72Upgrader#stepRecreatePermissionsProcedure()
     */
    @Override
    public void stepRecreatePermissionsProcedure()
            throws InstallModelException, NoValueException, SQLException
    {
        // A fresh installer is fetched here so the recreated function matches what a new install
        // would create.
        Installer l_install = getInstaller();
        
        //Drop the PostgreSQL XYF_PERMISSIONS function
        String l_sql = "DROP FUNCTION XYF_PERMISSIONS(INTEGER, INTEGER)";
        // PostgreSQL identifies a function by its argument types, so the drop names the (INTEGER,
        // INTEGER) signature; it runs first so the create below installs a fresh definition.
        getPreparedStatement(l_sql).execute();
        
        //Recreate the function
        l_sql = l_install.getCreatePackageBodiesSql().get("XYF_PERMISSIONS");
        // The create SQL is looked up under the key XYF_PERMISSIONS in the installer's package
        // body map.
        getPreparedStatement(l_sql).execute();
    }
    
}
