package com.bridelin.installer.application;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.install.Installer;
import com.bridelin.installer.upgrade.GlobalSchemaUpgrader;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;

/**
 * Template upgrade sequence.  Add overrided getInstaller method if list of installations steps 
 * is really long.  Data conversion steps can be database/OS/etc specific.
 */
public abstract class XyAppGlobalSchemaUpgrader extends GlobalSchemaUpgrader {
	
     static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/application/XyAppGlobalSchemaUpgrader.java#8 $");
    }
	 
    private int m_version1;
    private int m_version2;
    
    /**
     * Example: version 7 and 2 give the prefix "XY_APP72_", with the digits joined without a
     * separator.
     */
    public String getUpgradePrefix() { return "XY_APP" + m_version1 + m_version2 + "_"; }

	/**
	 * Returning null means this upgrader has no install steps of its own.
	 */
	public Installer getInstaller() { return null; }
    
    protected XyAppGlobalSchemaUpgrader(GlobalSchemaInfo p_dbInfo, int p_version1, int p_version2)
    {
    	super(p_dbInfo);
    	m_version1 = p_version1;
    	m_version2 = p_version2;
    }
}
