/*
 * Installs, upgrades and post-processes the core database schema, for either a docstore or a
 * global schema, on Postgres, Oracle or MSSQL. setDatabaseInfo must be called first, because every
 * other method reads the stored database info to pick the right installer or upgrader.
 * getInstaller picks a concrete installer class by schema kind and database type. getUpgrader
 * builds an upgrader class name from the database type, schema kind and major/minor version, then
 * loads it by reflection. After an upgrade, postUpgradeHook reruns selected 7.2 upgrade steps,
 * reloading the principal ID cache between them.
 */
package com.bridelin.installer.application;

import com.bridelin.HotfixVersion;
import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.install.CoreDocstoreSchemaInstaller;
import com.bridelin.installer.install.CoreGlobalSchemaInstaller;
import com.bridelin.installer.install.Installer;
import com.bridelin.installer.install.MSSQLCoreDocstoreSchemaInstaller;
import com.bridelin.installer.install.MSSQLCoreGlobalSchemaInstaller;
import com.bridelin.installer.install.OracleCoreDocstoreSchemaInstaller;
import com.bridelin.installer.install.OracleCoreGlobalSchemaInstaller;
import com.bridelin.installer.install.PostgresCoreDocstoreSchemaInstaller;
import com.bridelin.installer.install.PostgresCoreGlobalSchemaInstaller;
import com.bridelin.installer.upgrade.CoreDocstoreSchema72Upgrader;
import com.bridelin.installer.upgrade.CoreGlobalSchema72Upgrader;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.storageServer.api.installer.AlreadyInstalledException;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.installer.modules.InstallableModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

public class CoreModule implements InstallableModule
{   
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/application/CoreModule.java#48 $");
    }
	
	/**
	 * Highest accepted third version number for each major.minor line, inclusive; supportsVersion
	 * compares against these.
	 */
	public static final int MAX_SUPPORTED_42_VERSION = 33;
	public static final int MAX_SUPPORTED_43_VERSION = 47;
	public static final int MAX_SUPPORTED_50_VERSION = 27;
	public static final int MAX_SUPPORTED_51_VERSION = 31;
	public static final int MAX_SUPPORTED_60_VERSION = 58;
	public static final int MAX_SUPPORTED_70_VERSION = 60;
	public static final int MAX_SUPPORTED_71_VERSION = 43;
	/**
	 * The 7.2 cap is not fixed here but taken from HotfixVersion.getV3(), so the accepted 7.2
	 * range follows that value.
	 */
	public static final int MAX_SUPPORTED_72_VERSION = HotfixVersion.getV3();
	
    
    private DatabaseInfoImpl m_dbInfo;


	/**
	 * Accepts only the listed major.minor pairs, with a third number from 0 up to that line's cap
	 * inclusive. For example, 4.2.10 passes because 10 is at most 33, 7.1.44 fails because 44 is
	 * over 43, and 8.0.0 fails because 8.0 is not listed.
	 */
	public boolean supportsVersion(int p_version1, int p_version2, int p_version3)
    {
	    if (p_version1 == 4 && p_version2 == 2) {
	        // 4.2 schemas are accepted up to MAX_SUPPORTED_42_VERSION and are upgraded by the
	        // 4.3 upgrader.
	        if (p_version3 < 0 || p_version3 > MAX_SUPPORTED_42_VERSION) return false;
	    } else if (p_version1 == 4 && p_version2 == 3) {
			if (p_version3 < 0 || p_version3 > MAX_SUPPORTED_43_VERSION) return false;
		} else if (p_version1 == 5 && p_version2 == 0) {
            if (p_version3 < 0 || p_version3 > MAX_SUPPORTED_50_VERSION) return false;
        } else if (p_version1 == 5 && p_version2 == 1) {
            if (p_version3 < 0 || p_version3 > MAX_SUPPORTED_51_VERSION) return false;
        } else if (p_version1 == 6 && p_version2 == 0) {
            if (p_version3 < 0 || p_version3 > MAX_SUPPORTED_60_VERSION) return false;
		} else if (p_version1 == 7 && p_version2 == 0) {
			if (p_version3 < 0 || p_version3 > MAX_SUPPORTED_70_VERSION) return false;
		} else if (p_version1 == 7 && p_version2 == 1) {
			if (p_version3 < 0 || p_version3 > MAX_SUPPORTED_71_VERSION) return false;
		}  else if (p_version1 == 7 && p_version2 == 2) {
			if (p_version3 < 0 || p_version3 > MAX_SUPPORTED_72_VERSION) return false;
		} 
	    else 
		{
		    // no other versions at this point
		    return false;
		}
		
		return true;
    }
    
    public void upgrade(int p_version1, int p_version2, int p_version3) throws InstallModelException, BridelinException
    {
        // The upgrader is chosen by major.minor only; the third number is passed on to the
        // upgrader itself.
        Upgrader l_upgrader = getUpgrader(p_version1, p_version2);
        l_upgrader.upgrade(p_version1, p_version2, p_version3);
    }
    
    public void install(boolean p_force) throws InstallModelException, BridelinException
    {
        // The installer is resolved before the installed check, so an unknown schema kind or
        // database type throws IllegalArgumentException before any table lookup or drop.
        Installer l_installer = getInstaller();
        if (isInstalled()) {    
            // we've been requested to install into a database that is already in use
            if (!p_force) {
                throw new AlreadyInstalledException("Installer:61","This database schema is already in use and the installer will not overwrite it without being forced.");
            }
            // blow away our schema
            l_installer.dropAll();
        }
        // On a forced reinstall this runs only after dropAll has cleared the existing schema.
        l_installer.install();
    }

    public void add(int p_version1, int p_version2, int p_version3) throws InstallModelException, BridelinException
    {
    }
    
	public void dropOld() throws InstallModelException, NoValueException
	{
	    Installer l_installer = getInstaller();
	    l_installer.dropOld();
	}

    public void setDatabaseInfo(DatabaseInfo p_dbInfo)
    {
        // The argument must really be a DatabaseInfoImpl, or the cast throws ClassCastException.
        m_dbInfo = (DatabaseInfoImpl)p_dbInfo;
    }

    /**
     * A schema counts as installed only when it already holds the BRIDELIN_VERSION table.
     */
    public boolean isInstalled() throws InstallModelException, NoValueException
    {
        return m_dbInfo.doesSchemaContainTable("BRIDELIN_VERSION");
    }


	/**
	 * Default implementation, able to be overriden by an installable module.
	 * @see com.bridelin.storageServer.installer.modules.InstallableModule#postUpgradeHook()
	 */
	public void postUpgradeHook() throws InstallModelException, NoValueException
	{
		try
		{
			// The cache is reloaded before the first step and again after each step. Each step
			// therefore starts from a freshly loaded cache, and the hook ends with one too.
			PrincipalIDCache.reload();
			stepUpdatePrincipalPrefixes();
			PrincipalIDCache.reload();
			stepUpdatePrincPrefixesDropBoxAndRecycleBin();	        
			PrincipalIDCache.reload();
			stepUpdateSavedSearches();
			PrincipalIDCache.reload();
		}
		catch( InternalException l_ie )
		{
			// An InternalException from a cache reload is rewrapped so callers only see the
			// declared installer exceptions.
			throw new InstallModelException("CoreModule:183", l_ie);
		}
	}
	
	public void postInstallHook() throws InstallModelException, NoValueException
	{
		// Setup runs on a new installer instance of the same class that install used, picked again
		// from m_dbInfo. An installer that is neither core kind gets no setup.
		Installer l_installer = getInstaller();
		if (l_installer instanceof CoreGlobalSchemaInstaller) {
            ((CoreGlobalSchemaInstaller)l_installer).coreGlobalSchemaSetup();
		} else if (l_installer instanceof CoreDocstoreSchemaInstaller) {
		    ((CoreDocstoreSchemaInstaller)l_installer).coreDocstoreSchemaSetup();
		}
	}
	
	public void postAddHook() throws InstallModelException, NoValueException
	{
		
	}
	
    // database types: 0 = Postgres, 1 = Oracle, 2 = MSSQL
    private Installer getInstaller()
    {
        // Dispatch is two-level, first on schema kind (docstore or global), then on database type.
        // Any other kind or type code throws IllegalArgumentException, so a non-null installer is
        // always returned.
        Installer l_installer = null;
		if (m_dbInfo instanceof DocstoreInfo) {
			if (m_dbInfo.getDatabaseType() == 0) { 
			    l_installer = new PostgresCoreDocstoreSchemaInstaller((DocstoreInfo)m_dbInfo);
			} else if (m_dbInfo.getDatabaseType() == 1) {
			    l_installer = new OracleCoreDocstoreSchemaInstaller((DocstoreInfo)m_dbInfo);
			} else if (m_dbInfo.getDatabaseType() == 2) {
			    l_installer = new MSSQLCoreDocstoreSchemaInstaller((DocstoreInfo)m_dbInfo);
			} else {
			    throw new IllegalArgumentException("CoreModule:198 Unknown database type " + m_dbInfo.getDatabaseType());
			}
		} else if (m_dbInfo instanceof GlobalSchemaInfo) {
	        if (m_dbInfo.getDatabaseType() == 0) { 
	            l_installer = new PostgresCoreGlobalSchemaInstaller((GlobalSchemaInfo)m_dbInfo);
	        } else if (m_dbInfo.getDatabaseType() == 1) {
	            l_installer = new OracleCoreGlobalSchemaInstaller((GlobalSchemaInfo)m_dbInfo);
	        } else if (m_dbInfo.getDatabaseType() == 2) {
	            l_installer = new MSSQLCoreGlobalSchemaInstaller((GlobalSchemaInfo)m_dbInfo);
	        } else {
	            throw new IllegalArgumentException("CoreModule:212 Unknown database type " + m_dbInfo.getDatabaseType());
	        }
		} else {
		    throw new IllegalArgumentException("CoreModule:215 Unknown schema type " + m_dbInfo.getClass().getName() );
		}
        return l_installer;
    }
    
    /**
     * Segments joined by getUpgrader to form a fully qualified upgrader class name.
     */
    private static final String UPGRADER_CLASS_BASE = "com.bridelin.installer.upgrade.";
	private static final String MSSQL_SEGMENT = "mssql.MSSQL";
	private static final String ORACLE_SEGMENT = "oracle.Oracle";
	private static final String POSTGRES_SEGMENT = "postgres.Postgres";
    private static final String DOCSTORE_SEGMENT = "CoreDocstoreSchema";
    private static final String GLOBAL_SEGMENT = "CoreGlobalSchema";
    private static final String UPGRADER_SEGMENT = "Upgrader";
    
    private Upgrader getUpgrader(int p_version1, int p_version2)
    {
		StringBuffer  l_className = new StringBuffer(UPGRADER_CLASS_BASE);
    	
		// Appends the database package and class prefix. Type 1, for example, adds
		// "oracle.Oracle", giving com.bridelin.installer.upgrade.oracle.Oracle so far.
		switch (m_dbInfo.getDatabaseType()) {
			case 2: l_className.append(MSSQL_SEGMENT);
								break;
			case 1:  l_className.append(ORACLE_SEGMENT);
								 break;
			case 0:  l_className.append(POSTGRES_SEGMENT);
								  break;
			default:
                throw new IllegalArgumentException("CoreModule:185 Unknown database type " + m_dbInfo.getDatabaseType());
		}
        
        
        // Docstore is tested before global schema here; this picks the schema part of the class
        // name.
        if (m_dbInfo instanceof DocstoreInfo) {
            l_className.append(DOCSTORE_SEGMENT);
        } else if (m_dbInfo instanceof GlobalSchemaInfo) {
            l_className.append(GLOBAL_SEGMENT);
        } else {
            throw new IllegalArgumentException("CoreModule:206 Unknown schema type " + m_dbInfo.getClass().getName() );
        }
        
        int l_v1 = p_version1;
        int l_v2 = p_version2;
        
        // 4.2 schemas are handled by the 4.3 upgrader
        if( 4 == p_version1 && 2 == p_version2 )
        {
            // Only the minor number is remapped. For example, Oracle global 4.2 resolves to
            // com.bridelin.installer.upgrade.oracle.OracleCoreGlobalSchema43Upgrader.
            l_v2 = 3;
        }
        
        // The two numbers are appended with no separator, e.g. Postgres docstore 7.2 gives
        // com.bridelin.installer.upgrade.postgres.PostgresCoreDocstoreSchema72Upgrader.
        l_className.append(l_v1);
		l_className.append(l_v2);
        
        l_className.append(UPGRADER_SEGMENT);
        
        Exception l_ex = null;
		
        try
        {
            if (l_className != null)
            {
                // The upgrader class must exist under the built name, with a public constructor
                // that takes GlobalSchemaInfo or DocstoreInfo to match m_dbInfo.
                Class l_upgraderClass = Class.forName(l_className.toString());
                Constructor l_constr = null;
                Object l_upgrader = null;
                if (m_dbInfo instanceof GlobalSchemaInfo) {
                    l_constr = l_upgraderClass.getConstructor(new Class[]{GlobalSchemaInfo.class});
                } else if (m_dbInfo instanceof DocstoreInfo) {
                    l_constr = l_upgraderClass.getConstructor(new Class[]{DocstoreInfo.class});
                } else {
                    throw new IllegalArgumentException("Illegal db info " + (m_dbInfo != null ? m_dbInfo.getClass().getName() : ""));
                }
                // The same m_dbInfo is passed to the upgrader, so it works against the same schema
                // as this module.
                l_upgrader = l_constr.newInstance(new Object[]{m_dbInfo});
                
                // A loaded object that is not an Upgrader is not returned here; the method then
                // falls through to return null.
                if( l_upgrader instanceof Upgrader )
                    return (Upgrader)l_upgrader;
            }
        }
        catch (ClassNotFoundException l_cnfe)
        {
            l_ex = l_cnfe;
        }
        catch (InvocationTargetException l_ite)
        {
            l_ex = l_ite;
        }
        catch (NoSuchMethodException l_nsme)
        {
            l_ex = l_nsme;
        }
        catch (IllegalAccessException l_iae)
        {
            l_ex = l_iae;
        }
        catch (InstantiationException l_ite)
        {
            l_ex = l_ite;
        }

        // Each reflective failure becomes one IllegalArgumentException. Its message holds the
        // version as requested (4.2, not the remapped 4.3) and the class name that was tried.
        if (l_ex != null)
            throw new IllegalArgumentException("CoreModule:349 Unable to create Upgrader for version " + p_version1 + "." + p_version2 + " : " + l_className.toString());
        
        return null;
    }	
    
    
    
	private void stepUpdatePrincipalPrefixes() throws InstallModelException, NoValueException
	{
		// The installed version is read as an array with the major number at index 0 and the minor
		// at index 1. Only 7.2 or later (e.g. 7.2 or 8.0, but not 7.1) goes on.
		int[] l_version = m_dbInfo.getInstalledVersion(this);
		if (( l_version[0] == 7 && l_version[1] >= 2 ) ||
					l_version[0] > 7) { // are we 7.2.0_0 or greater?
			Upgrader l_upgrader = getUpgrader(7,2);
			try {
				// The step is rerun only when the 7.2 upgrader's restart table exists and records
				// the relevant marker: "G7.2.0_0" for a global schema, "D7.2.2_0" for a docstore.
				if (m_dbInfo.doesSchemaContainTable(l_upgrader.getRestartTableName())) { 
					// are we in the middle of an upgrade?
					if (m_dbInfo instanceof GlobalSchemaInfo && l_upgrader instanceof CoreGlobalSchema72Upgrader) {
						if (m_dbInfo.wasUpgradeStepPerformed(l_upgrader.getRestartTableName(), "G7.2.0_0")) {
							((CoreGlobalSchema72Upgrader)l_upgrader).stepUpdatePrincipalPrefixes(); // run it!
						}
			                    } else if (m_dbInfo instanceof DocstoreInfo && l_upgrader instanceof CoreDocstoreSchema72Upgrader) {
                        if (m_dbInfo.wasUpgradeStepPerformed(l_upgrader.getRestartTableName(), "D7.2.2_0")) {
                            ((CoreDocstoreSchema72Upgrader)l_upgrader).stepUpdatePrincipalPrefixes(); // run it!
			}
		                    }
				}
			} catch (SQLException l_sqe){
				// The same "CoreModule:336" code is used for SQL failures in all three
				// post-upgrade steps.
				throw new InstallModelException("CoreModule:336", l_sqe);
			}
		}
	}

	private void stepUpdatePrincPrefixesDropBoxAndRecycleBin() throws InstallModelException, NoValueException
	{
		int[] l_version = m_dbInfo.getInstalledVersion(this);
		if (( l_version[0] == 7 && l_version[1] >= 2 ) ||
				l_version[0] > 7) { // are we 7.2.0_0 or greater?
			Upgrader l_upgrader = getUpgrader(7,2);
			try {
				// Docstore schemas only; global schemas skip this step.
				if (m_dbInfo instanceof DocstoreInfo && l_upgrader instanceof CoreDocstoreSchema72Upgrader) {
					    if (m_dbInfo.doesSchemaContainTable(l_upgrader.getRestartTableName())) {
				        // are we in the middle of an upgrade?
	                    if (m_dbInfo.wasUpgradeStepPerformed(l_upgrader.getRestartTableName(), "D7.2.2_0")) {
	                        ((CoreDocstoreSchema72Upgrader)l_upgrader).stepUpdatePrincPrefixesDropBoxAndRecycleBin(); // run it!
	                    }
	                }
	            }
			} catch (SQLException l_sqe){
				throw new InstallModelException("CoreModule:336", l_sqe);
	        }
		}
	}
	
	private void stepUpdateSavedSearches() throws InstallModelException, NoValueException
	{
		int[] l_version = m_dbInfo.getInstalledVersion(this);
		if(( l_version[0] == 7 && l_version[1] >= 2 ) ||
					l_version[0] > 7) { // are we 7.2.0_0 or greater?
			Upgrader l_upgrader = getUpgrader(7,2);
			try {
				// Global schemas only. Unlike the two steps above, this checks the "G7.2.0_0"
				// marker directly without first testing that the restart table exists.
				if (m_dbInfo instanceof GlobalSchemaInfo && l_upgrader instanceof CoreGlobalSchema72Upgrader) { 
					if (m_dbInfo.wasUpgradeStepPerformed(l_upgrader.getRestartTableName(), "G7.2.0_0")) {
						((CoreGlobalSchema72Upgrader)l_upgrader).stepUpdateSavedSearches(); // run it!
					}
				}
			} catch (SQLException l_sqe){
				throw new InstallModelException("CoreModule:336", l_sqe);
			}
		}
	}
}
