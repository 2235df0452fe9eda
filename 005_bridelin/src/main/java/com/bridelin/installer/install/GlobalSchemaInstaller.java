package com.bridelin.installer.install;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;

/**
 * Abstract Installer subtype for installers built from a GlobalSchemaInfo; its protected
 * constructor only forwards that info to Installer.
 */
public abstract class GlobalSchemaInstaller extends Installer {
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/install/GlobalSchemaInstaller.java#6 $");
    }
    protected GlobalSchemaInstaller(GlobalSchemaInfo p_dbInfo)
    {
        super(p_dbInfo);
    }
}
