/*
 * Abstract Installer subtype for installers built from a DocstoreInfo; its protected constructor
 * only forwards that info to Installer.
 */
package com.bridelin.installer.install;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.installer.DocstoreInfo;

public abstract class DocstoreSchemaInstaller extends Installer {
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/install/DocstoreSchemaInstaller.java#6 $");
    }
    protected DocstoreSchemaInstaller(DocstoreInfo p_dbInfo)
    {
        super(p_dbInfo);
    }
}
