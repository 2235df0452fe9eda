/*
 * Holds the connection settings of one install target as observable beans and runs fresh installs,
 * module-by-module upgrades and read-only queries against its BRIDELIN_VERSION table. Subclasses
 * supply connection creation, the table lookup, hashing and analysis. Nearly every public method
 * opens its own connection through createConnection or createNonPrivilegedConnection, then rolls
 * it back and closes it in a finally block, so only work committed explicitly survives. Module
 * versions come from InstallableModuleRegistry as per-module state objects, and the private
 * version-key helpers write rows for them and mirror each write into that state so later steps of
 * the same run see the new values. A cached installed flag stops repeated checks once it turns
 * true, and password or ready-to-install changes are forwarded to observers of this object.
 */
package com.bridelin.installer.databases;

import com.bridelin.HotfixVersion;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableBoolean;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.installer.application.CoreModule;
import com.bridelin.installer.engine.InstallableModuleRegistry;
import com.bridelin.installer.engine.ProgressAnnouncer;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.CanNotConnectException;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.InstallerClassNotFoundException;
import com.bridelin.storageServer.api.installer.JDBCDriverNotFoundException;
import com.bridelin.storageServer.api.installer.NotReadyException;
import com.bridelin.storageServer.api.installer.UnsupportedVersionException;
import com.bridelin.storageServer.installer.modules.InstallableModule;
import com.bridelin.storageServer.tables.BRIDELIN_VERSION;
import com.bridelin.storageServer.tables.XY_VIRTUAL_SERVERS;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Subclasses provide the database-specific parts: connecting, checking for a table, analyzing,
 * hashing and setting the JDBC URL. The defaults for quoting, parameter markers, string
 * concatenation and ignorable drop errors can be overridden per database.
 */
public abstract class DatabaseInfoImpl extends Observable implements DatabaseInfo
{

    /**
     * Only password and ready-to-install changes are forwarded; username, driver class and driver
     * path beans are not observed here, so their changes do not reach observers of this object.
     */
    public DatabaseInfoImpl(final InstallModel p_installModel)
    {
        m_installModel = p_installModel;
        // The forwarding observer ignores which bean changed and what the new value is; it only
        // re-announces that this object changed.
        Observer l_internalWatcher = new Observer()
        { // passes changes of the watched beans on to our own observers
                public void update(Observable p_obs, Object p_newValue)
                {
                    // The change is marked first, so Observable's notifyObservers delivers it.
                    DatabaseInfoImpl.this.setChanged();
                    DatabaseInfoImpl.this.notifyObservers();
                }
            };

    
        // Both beans already exist here because field initializers run before the constructor
        // body, even though the fields are declared further down the class.
        m_readyToInstall.addObserver(l_internalWatcher);
        m_password.addObserver(l_internalWatcher);

        // force isInstalled to check
        m_isInstalled = false;
    }
    
    /**
     * Readiness for install means only that a test connection succeeds; any connection failure
     * propagates unchanged from tryConnect.
     */
    public void validateReadyToInstall() throws BridelinException
    {
        tryConnect();
    }
    
    /**
     * Same check as for install; upgrade calls it explicitly after reading module state, which
     * makes it a second connection test inside an upgrade.
     */
    public void validateReadyToUpgrade() throws BridelinException
    {
        tryConnect();
    }
    
    /**
     * Returns the bean itself rather than its value, so callers set the path and register
     * observers on the same object this class reads.
     */
    public ObservableString getDriverPath()
    {
        return m_driverPath;
    }

    public ObservableString getUsername()
    {
        return m_username;
    }
    public ObservableString getPassword()
    {
        return m_password;
    }
    
    /**
     * For internal use - get the bean so that you can observe it
     * @return
     */
    public ObservableString getSettableDriverClassName()
    {
        // Exposes the bean for setting and observing, while getDriverClassName returns its
        // resolved value.
        return m_driverClassName;
    }
    
    /**
     * The value-or-default lookup can throw NoValueException, which ensureJDBCDriverLoads and its
     * callers pass on.
     */
    public String getDriverClassName() throws NoValueException
    {
        return m_driverClassName.getValueOrDefault();
    }
    
    /**
     * Opens a privileged connection purely as a probe, announcing the URL and user before and a
     * success message after; no statement is run on it.
     */
    public void tryConnect() throws InstallModelException, BridelinException
    {
        try
        {
            Connection l_conn = null;
            try
            {
                getAnnouncer().announceShowMessage("ATTEMPTING_TO_CONNECT",
                        new String[] {getJDBCURL(), getUsername().getValue()}, null);
                // If createConnection throws, its exception passes through unchanged and the
                // success message is not shown.
                l_conn = createConnection();

                getAnnouncer().announceShowMessage("CONNECTION_SUCCESSFUL", null);
            }
            finally
            {
            	if (l_conn != null)
            	{
                    // Rolling back before closing leaves no open transaction behind; every
                    // connection-owning method in this class follows the same order.
                    l_conn.rollback();
            		l_conn.close();
            	}
            }
        }
        catch (SQLException l_sqe)
        {
        	// rollback and close declare SQLException, and such a failure is reported as a
        	// connection failure carrying only the driver's message text.
        	throw new CanNotConnectException("DatabaseInfoImpl:143", l_sqe.getMessage());
        }
    }

    /**
     * Answers false instead of throwing. Any failure, including an unreachable database or a
     * missing driver, is swallowed and treated as not installed.
     */
    public final boolean isInstalled()
    {
    	Connection l_conn = null;
    	try
		{
        	try
        	{
        		l_conn = createNonPrivilegedConnection();
        		// The result is computed before the finally block rolls back and closes the
        		// connection, so the rollback cannot affect it.
        		return isInstalled(l_conn);
        	}
        	finally
        	{
        		if (l_conn != null)
        		{
                    l_conn.rollback();
        			l_conn.close();
        		}
        	}
		}
        catch (Exception l_se)
        {
            // Every exception ends here, including one from rollback or close after a true result,
            // and the method then falls through to false.
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_se);
        }
        return false;
    }
  
    protected abstract boolean doesSchemaContainTable(String p_tableName, Connection p_conn)  throws InstallModelException, NoValueException;

    /**
     * Caches a positive answer: once m_isInstalled is true, no query is made until
     * setInstalled(false) clears it. A schema counts as installed when BRIDELIN_VERSION exists and
     * at least one module reports a non-zero version. getAPIInstalledVersion also sets the flag
     * itself in that case.
     */
    public final boolean isInstalled(Connection p_conn)
    {
        if (! m_isInstalled)
        {
            try
            {
                // Checking for the table first avoids reading module state from a schema that has
                // no version table at all.
                if (doesSchemaContainTable("BRIDELIN_VERSION", p_conn))
                {
                    if (getAPIInstalledVersion(p_conn) != null)
                    {
                        m_isInstalled = true;
                    }
                }
            }
            catch (Exception l_xe)
            {
                // A failure in the table check or the version read leaves the cached flag as it
                // was, and the method returns that value.
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_xe);

            }
        }
        return m_isInstalled;
    }

    /**
     * Checks to see if a module is installed already in the connected database.
     * @param p_module the module to check
     * @return true if the module p_module is locally installed on the currently connected system, false otherwize
     * @throws InstallModelException
     */
    public final boolean isInstalled(InstallableModule p_module) throws InstallModelException, NoValueException
    {
        // Unlike the no-argument isInstalled, failures here are thrown: SQL errors from rollback
        // or close are wrapped in InstallModelException.
        Connection l_conn = null;
        try
        {
            try
            {
                l_conn = createNonPrivilegedConnection();
                return isInstalled(p_module, l_conn);
            }
            finally
            {
                if (l_conn != null)
                {
                    l_conn.rollback();
                    l_conn.close();
                }
            }
        }
        catch (SQLException l_se)
        {
            throw new InstallModelException("DatabaseInfoImpl:190", l_se);
        }
    }

    public final boolean isInstalled(InstallableModule p_module, Connection p_conn) throws InstallModelException, NoValueException
    {
        if (! doesSchemaContainTable("BRIDELIN_VERSION", p_conn))
        {
             return false;
        }

        int[] l_v = getInstalledVersion(p_module, p_conn);
        // 0.0.0 is what getInstalledVersion returns when no module state matches the module's
        // class name, so it means the module is not installed.
        if (l_v[0] == 0 && l_v[1] == 0 && l_v[2] == 0)
        {
            return false;
        }
        
        // The core module's row exists even in the old single-row version table, so a non-zero
        // version is enough for it. Any other module is installed only at a version where
        // per-module rows exist.
        if (p_module instanceof CoreModule)
        {
            // if your version is written into the database, the Core module is always isInstalled
            return true; // only Core Module works this way - isInstalled(bridelin.version) is the same as getInstalledVersion() != 0
        }
        else
        {
            // other modules only count as installed once the version table tracks them per module
            return isAfterVersionTableUpgrade(l_v);
        }

    }
    
    /**
     * Returns whether or not a schema has a table named BRIDELIN_VERSION. 
     * @throws InstallModelException
     * @throws NoValueException
     * @throws BridelinException
     */
    public final boolean isSchemaInUse() throws BridelinException, InstallModelException, NoValueException
    {
    	// tryConnect runs first, so an unreachable database raises CanNotConnectException and
    	// shows the connection messages before the table check.
    	tryConnect();
    	
        Connection l_conn = null;
        try
        {
            try
            {
                l_conn = createNonPrivilegedConnection();
                // For a docstore the private overload first confirms the docstore is not using the
                // global schema, which may throw instead of answering.
                if (! isSchemaInUse(l_conn))
                {
                    return false;
                }
                return true;
            }
            finally
            {
                if (l_conn != null)
                {
                    l_conn.rollback();
                    l_conn.close();
                }
            }
        }
        catch (SQLException l_se)
        {
            throw new InstallModelException("DatabaseInfoImpl:187", l_se);
        }


    }
    
    
    /**
     * Returns the lowest non-zero module version, or null when nothing is installed. As a side
     * effect the cached installed flag is set when a version is found.
     */
    public int[] getInstalledVersion() throws BridelinException, CanNotConnectException, NoValueException, InstallModelException
    {
        Connection l_conn = null;
        try
        {
            try
            {
                l_conn = createNonPrivilegedConnection();
                return getAPIInstalledVersion(l_conn);
            }
            finally
            {
                if (l_conn != null)
                {
                    l_conn.rollback();
                    l_conn.close();
                }
            }
        }
        catch (SQLException l_se)
        {
            throw new InstallModelException("DatabaseInfoImpl:218", l_se);
        }
    }

    /**
     * An upgrade is needed if any module differs from the running release in major, minor or step,
     * is not installed, or has not yet run its post-add or post-upgrade hook. An empty module list
     * yields false.
     */
    public boolean needsUpgrade() throws BridelinException, NoValueException, InstallModelException
    {
        List<InstallableModuleRegistry.InstallableModuleState> l_modules = null; 
        Connection l_conn = null;
        try
        {
            try
            {
                l_conn = createNonPrivilegedConnection();
                l_modules = getModules(l_conn);
                for (InstallableModuleRegistry.InstallableModuleState l_module : l_modules)
                {
                    // Example: a module at the running major and minor but one step lower makes
                    // this true, and so does one whose post-upgrade flag is still unset after an
                    // interrupted run.
                    if (l_module.getVersionMajor() != HotfixVersion.getV1() ||
                        l_module.getVersionMinor() != HotfixVersion.getV2() ||
                        l_module.getVersionStep()  != HotfixVersion.getV3() ||
                        ! l_module.isInstalled() ||
                        ! l_module.getPostAddRun() ||
                        ! l_module.getPostUpgradeRun() 
                        )
                    {
                        return true;
                    }
                }
                return false;
            }
            finally
            {
                if (l_conn != null)
                {
                    l_conn.rollback();
                    l_conn.close();
                }
            }
        }
        catch (SQLException l_exSQL)
        {
            throw new InstallModelException("DatabaseInfoImpl:395", l_exSQL);
        }
    }

    /**
     * True when the given version is one in which BRIDELIN_VERSION has the POST_ADD_RUN column.
     * From that point the table holds one row per module keyed by INSTALLABLE_MOD; before it, only
     * the core module gets a row.
     */
    private boolean isAfterVersionTableUpgrade(int[] p_toCheck)
    {
        return BRIDELIN_VERSION.POST_ADD_RUN.getVersion()
        .existsInVersion(p_toCheck[0], p_toCheck[1],
                         p_toCheck[2]);
    }

    // would return true if p_module is at a lower version than v1.v2.v3
    private boolean needsUpgrade(int v1, int v2, int v3, InstallableModuleRegistry.InstallableModuleState p_module)
    {
        // Used in the upgrade loop to decide whether an already installed module still has to run
        // step v1.v2.v3.
        return isModuleVersionLessThan(v1, v2, v3, p_module);
    }

    // would return true if p_module is at a lower version than v1.v2.v3
    private boolean isModuleVersionLessThan(int v1, int v2, int v3, InstallableModuleRegistry.InstallableModuleState p_module)
    {
        // Compares major, then minor, then step, and equal versions give false. Example: a module
        // at 3.1.4 against 3.2.0 is true at the minor comparison; against 3.1.4 it falls through
        // every branch to false.
        if (p_module.getVersionMajor()< v1)
        {
            return true;
        }
        else if (p_module.getVersionMajor() == v1)
        {
            if (p_module.getVersionMinor() < v2)
            {
                return true;
            }
            else if (p_module.getVersionMinor() == v2)
            {
                if (p_module.getVersionStep() < v3)
                {
                    return true;
                }
            }
        }
        return false;
    }

    
    /**
     * Brings every module up to the running release on one privileged connection. It first checks
     * every planned step with each module's supportsVersion, so an unsupported path fails before
     * anything is written. It then walks version identifiers from the lowest installed one,
     * committing after each add, upgrade and post hook so that an interrupted run resumes from the
     * recorded versions.
     */
    public void upgrade()
        throws BridelinException, NotReadyException, UnsupportedVersionException,
        CanNotConnectException, NoValueException,InstallModelException,InstallModelException
    {
        
        Connection l_conn = null;
        try
        {
            try
            {
                l_conn = createConnection();
                // Requires an existing install; isInstalled(Connection) may answer from the cached
                // flag without querying.
                if (! isInstalled(l_conn))
                {
                    throw new NotReadyException("DatabaseInfoImpl:231","Upgrade can only be called on a previously installed database.");
                }

                // A docstore is checked against using the global schema before any module state is
                // read.
                if (this instanceof DocstoreSchemaInfoInternal)
                {
                    ((DocstoreSchemaInfoInternal) this).confirmDocstoreIsNotUsingGlobalSchema(l_conn);
                }

                // The version-key helpers update these state objects in memory, so later decisions
                // in this method see versions written earlier in the same run.
                List<InstallableModuleRegistry.InstallableModuleState> l_modules = getModules(l_conn);

                // do not remove this call - it checks that a connection can be made
                validateReadyToUpgrade();

                // to make sure that the first version upgraded is valid
                int l_lowestVersionIdentifier = 7; // start at highest value possible
                // -1 means no step has been recorded yet for the lowest identifier.
                int l_lowestStep = -1; 
                // Validation pass: this loop only reads state and throws on an unsupported path;
                // nothing is written to the database.
                for (InstallableModuleRegistry.InstallableModuleState l_moduleState : l_modules)
                {
                    InstallableModule l_module = l_moduleState.getModule();
                    int[] l_version = l_moduleState.getVersion();

                    if (l_moduleState.isInstalled())
                    {
                        // Maps the installed major and minor to the first matching upgrade
                        // identifier, or to 0 when none matches.
                        int l_versionIdentifier = getVersionIdentifierForUpgradeVersion(l_version[0], l_version[1], l_version[2]);

                        // An installed step above the highest step the Upgrader knows for that
                        // identifier cannot be upgraded from, so the whole upgrade stops before
                        // any write.
                        if (l_version[2] > Upgrader.getMaxVersion3(l_versionIdentifier))
                        {
                            throw new UnsupportedVersionException("DatabaseInfoImpl:281", "This upgrade is not intended for upgrading from version " + l_version[0] + "." + l_version[1] + "." + l_version[2] +
                                    "  Please contact support for further assistance.  Module: " + l_module + " Version Id: " + l_versionIdentifier);
                        }
                        
                        // the version identifiers will start at the module's installed version and end at
                        // the current version, this will do the validation that needs to be done
                        for (int l_currentVersionIdentifier = l_versionIdentifier; l_currentVersionIdentifier <= 7; l_currentVersionIdentifier++)
                        {
                            // Only on the starting identifier are the steps up to the installed
                            // one skipped. Example: with installed step 4, steps 5 up to that
                            // identifier's maximum are checked, then every step of each later
                            // identifier through 7.
                            int l_minV3 = 0;
                            if (l_currentVersionIdentifier == l_versionIdentifier)
                            {
                                l_minV3 = l_version[2] + 1; // skip the steps that are already installed
                            }

                            // Each step in range must be supported by the module. Otherwise the
                            // upgrade stops, naming the first unsupported target version.
                            for (int l_version2 = l_minV3; l_version2 <= Upgrader.getMaxVersion3(l_currentVersionIdentifier); l_version2++)
                            {
                                if (! l_module.supportsVersion(Upgrader.getVersion1(l_currentVersionIdentifier),
                                                               Upgrader.getVersion2(l_currentVersionIdentifier),
                                                               l_version2))
                                {
                                    throw new UnsupportedVersionException("DatabaseInfoImpl:296", "The module " + l_module.getClass().getName() +
                                            " does not support upgrading from version " + l_version[0] + "." + l_version[1] + "." + l_version[2] +
                                            " to version " + Upgrader.getVersion1(l_currentVersionIdentifier) + "." + 
                                            Upgrader.getVersion2(l_currentVersionIdentifier) + "." + l_version2 +
                                            "  Please contact support for further assistance.");
                                }
                            }
                            
                        }
                        // Tracks the lowest installed position across modules, first by identifier
                        // and then by step. Example: modules at identifier 5 step 2, identifier 5
                        // step 0 and identifier 6 step 1 leave identifier 5 with step 0, where the
                        // writing pass starts.
                        if (l_lowestVersionIdentifier > l_versionIdentifier)
                        {
                            l_lowestVersionIdentifier =  l_versionIdentifier;
                            l_lowestStep = l_version[2];
                        }
                        else if (l_lowestVersionIdentifier == l_versionIdentifier)
                        {
                            if (l_lowestStep == -1 || l_version[2] < l_lowestStep)
                            {
                                l_lowestStep = l_version[2];
                            }
                        }
                    }
                    else
                    {
                        // the module is not yet installed - upgrade to the current version
                        if (! l_module.supportsVersion(HotfixVersion.getV1(), HotfixVersion.getV2(), HotfixVersion.getV3()))
                        {
                            // A module not yet in the schema is checked only against the running
                            // release. The writing pass adds it at the first step it supports
                            // where per-module rows exist, or at any step for the core module.
                            throw new UnsupportedVersionException("DatabaseInfoImpl:288", "The module " + l_module.getClass().getName() +
                                    " does not support adding to version " + HotfixVersion.getReleaseVersion() +
                                    "  Please contact support for further assistance.");
                        }
                    }
                }

                // if we got this far, we should be ready to go with the upgrade

                if (false ==  l_modules.get(0).getModule() instanceof CoreModule)
                {
                    // Within each step, modules are processed in list order, so this check makes
                    // the core module run every step before any other module.
                    throw new InstallModelException("DatabaseInfoImpl:301", "CoreModule needs to be first in a upgrade.");
                }

                // Writing pass: it starts at the lowest installed step itself, not one past it, so
                // that step is revisited. Modules already at or past it are skipped by
                // needsUpgrade, and only not-yet-installed modules can act there.
                for (int l_versionIndex = l_lowestVersionIdentifier; l_versionIndex <= 7; l_versionIndex++)
                {
                    int l_version1 = Upgrader.getVersion1(l_versionIndex);
                    int l_version2 = Upgrader.getVersion2(l_versionIndex);
                    int l_version3 = 0;
                    // Only the first identifier starts at the lowest installed step; every later
                    // identifier starts at step 0.
                    if (l_versionIndex == l_lowestVersionIdentifier)
                    {
                        l_version3 = l_lowestStep;
                    }

                    for (; l_version3 <= Upgrader.getMaxVersion3(l_versionIndex); l_version3++)
                    {
                        // Computed once per step. Before the version-table change only the core
                        // module is touched, since other modules have no row of their own.
                        boolean l_afterVersionTableUpgrade = isAfterVersionTableUpgrade(new int [] {l_version1, l_version2, l_version3});
                        for (InstallableModuleRegistry.InstallableModuleState l_moduleState : l_modules)
                        {
                            InstallableModule l_module = l_moduleState.getModule();
                            // A module that does not support a step skips it. Validation already
                            // required installed modules to support every step after their own
                            // version.
                            if (l_module.supportsVersion(l_version1, l_version2, l_version3))
                            {
                                if (l_afterVersionTableUpgrade || l_module instanceof CoreModule)
                                {
                                	boolean l_needsAdd = ! l_module.isInstalled();

                                    if (l_needsAdd)
                                    {
                                    	// the module is not yet installed - add it at this version
                                        l_module.add(l_version1, l_version2, l_version3);
                                        // Adding writes a row at this step with the post-add flag
                                        // cleared, then commits so the add survives a later
                                        // failure.
                                        setInstalledVersionKey(l_moduleState, l_version1, l_version2, l_version3, true, l_conn);
                                        l_conn.commit();
                                    }
                                    // A module added just now also runs this step's upgrade; any
                                    // other module runs it only while it is below v1.v2.v3. The
                                    // key update raises the recorded version and clears the
                                    // post-upgrade flag.
                                    if (l_needsAdd || needsUpgrade(l_version1, l_version2, l_version3, l_moduleState))
                                    {
                                        l_module.upgrade(l_version1, l_version2, l_version3);
                                        upgradeInstalledVersionKey(l_moduleState, l_version1, l_version2, l_version3, l_conn);
                                        l_conn.commit();
                                    }
                                }
                            }                    
                        }
                    }
                }

                ParameterMaster.init(false);

                // Post hooks run per module only when their flag in the module state is unset.
                // Each hook is marked done and committed right away, so a rerun after a failure
                // does not repeat finished hooks.
                for (InstallableModuleRegistry.InstallableModuleState l_moduleState : l_modules)
                {
                    InstallableModule l_module = l_moduleState.getModule();
                    if (! l_moduleState.getPostAddRun())
                    {
                        l_module.postAddHook();
                        markPostAddDone(l_module, l_conn);
                        l_conn.commit();
                    }
                    if (! l_moduleState.getPostUpgradeRun())
                    {
                        l_module.postUpgradeHook();
                        markPostUpgradeDone(l_module, l_conn);
                        l_conn.commit();
                    }
                }

                // After the final commit the connection is closed and set to null, so the finally
                // block neither rolls it back nor closes it a second time.
                l_conn.commit();

                l_conn.close();
                l_conn = null;
            }
            finally
            {
                if (l_conn != null)
                {
                    l_conn.rollback();
                    l_conn.close();
                }
            }
        }
        catch (SQLException l_exSQL)
        {
            // SQL failures from any step are wrapped. Steps committed before the failure stay in
            // the database, and the next run resumes from them.
            throw new InstallModelException("DatabaseInfoImpl:395", l_exSQL);
        }
    }

    /**
     * Returns the lowest version of the installed modules in the local database, null if no version is installed
     */
    private int[] getAPIInstalledVersion(Connection p_conn) throws NoValueException, InstallModelException
    {
        int[] l_lowest = null;

        List<InstallableModuleRegistry.InstallableModuleState> l_modules = getModules(p_conn);
        if (l_modules != null && l_modules.size() > 0)
        {
            for (InstallableModuleRegistry.InstallableModuleState l_module : l_modules)
            {
                int[] l_version = l_module.getVersion();
                // Example: modules at 3.1.4, 0.0.0 and 3.0.9 give 3.0.9 because the 0.0.0 module
                // is skipped. If every module is 0.0.0 the result stays null.
                if (l_version[0] == 0 && l_version[1] == 0 && l_version[2] == 0)
                {
                    // the module is not installed - skip it
                }
                else if (l_lowest == null ||
                        ((l_version[0] < l_lowest[0]) ||
                         (l_version[0] == l_lowest[0] &&
                            (l_version[1] < l_lowest[1] || 
                             (l_version[1] == l_lowest[1] &&
                              l_version[2] < l_lowest[2])))))
                {
                    // return the version of the module that is installed that is at the lowest
                    // possible level
                    l_lowest = l_version;
                }
            }
            if (l_lowest != null)
            {
                // Side effect: finding any installed module sets the cached flag that
                // isInstalled(Connection) checks.
                setInstalled(true);
            }
        }
        return l_lowest;
    }

    /**
     * Module states are read on a connection that is closed before this loop starts; dropOld
     * receives no connection from here.
     */
    public void dropOldObjects() throws BridelinException
    {
        List<InstallableModuleRegistry.InstallableModuleState> l_modules = getModules();
        for (InstallableModuleRegistry.InstallableModuleState l_module : l_modules)
        {
            l_module.getModule().dropOld();
        }
        
    }

    /**
     * Watched by the constructor's forwarding observer, so changing the password notifies
     * observers of this object.
     */
    protected ObservableString m_password = new ObservableString();

    /**
     * Class.forName loads and initializes the named driver class. A missing class becomes
     * JDBCDriverNotFoundException naming that class.
     */
    public void ensureJDBCDriverLoads()
    throws JDBCDriverNotFoundException, NoValueException
    {
        try
        {
            Class.forName(getDriverClassName());
        }
        catch (ClassNotFoundException l_cnfe)
        {
            // The class name is looked up again for the message, so a NoValueException could
            // surface here as well.
            throw new JDBCDriverNotFoundException("DatabaseInfoImpl:377", getDriverClassName(), l_cnfe);
        }
    }
    
    public abstract TableHandler getTableHandler() throws NoValueException;
   
    
    
    /**
     * Fresh install of every registered module at the running release. Each module installs
     * itself, gets its version row with both post flags set to Y, and is committed. Then all
     * post-install hooks run, and the database is analyzed on a separate connection.
     */
    public void install(boolean p_force) throws BridelinException
    {
        
        Connection l_conn = null;
        try
        {
            try
            {
                l_conn = createConnection();
                // The docstore check runs before the connection test and before any module is
                // touched.
                if (this instanceof DocstoreSchemaInfoInternal)
                {
                    ((DocstoreSchemaInfoInternal) this).confirmDocstoreIsNotUsingGlobalSchema(l_conn);
                }

                // The connection test opens and closes its own connection, separate from the one
                // used for the version rows.
                validateReadyToInstall();

                // Install takes the registry's registered list for this object, not the
                // database-backed module states that upgrade reads.
                List<InstallableModuleRegistry.InstallableModuleState> l_modules = InstallableModuleRegistry.getRegisteredModules(this);
                for (InstallableModuleRegistry.InstallableModuleState l_moduleState : l_modules)
                {
                    InstallableModule l_module = l_moduleState.getModule();
                    // p_force is handed unchanged to every module's own install.
                    l_module.install(p_force);
                    getAnnouncer().announceShowMessage("UPDATING_VERSION_INFO", new String[]{l_module.getClass().getSimpleName()}, null);
                    // p_add false writes POST_ADD_RUN as Y, so a later upgrade does not run the
                    // post-add hook for freshly installed modules. If the module already has a
                    // row, the helper throws and the install stops, with earlier modules already
                    // committed.
                    setInstalledVersionKey(l_moduleState, HotfixVersion.getV1(), HotfixVersion.getV2(), HotfixVersion.getV3(), false, l_conn);
                    l_conn.commit();
                }
                
                // Post-install hooks start only after every module and its version row are in
                // place.
                for (InstallableModuleRegistry.InstallableModuleState l_moduleState : l_modules)
                {
                    l_moduleState.getModule().postInstallHook();
                }
               
                //Analyze the database once installation complete
                getAnnouncer().announceShowMessage("ANALYZING_DB", null);
                // Analysis runs on its own new connection, after every module's version row has
                // been committed.
                analyzeDatabase();
                getAnnouncer().announceShowMessage("ANALYSIS_COMPLETE", null);
                // Set only after analysis succeeds; a failure anywhere earlier leaves the cached
                // flag unchanged.
                m_isInstalled = true;
            }
            finally   
            {
                if (l_conn != null)
                {
                    l_conn.rollback();
                    l_conn.close();
                }
            }
        }
        catch (SQLException l_exSQL)
        {
            throw new InstallModelException("DatabaseInfoImpl:464", l_exSQL);
        }
    }

  
   
    
    /**
     * Analyzes the database on a new connection to update its statistics
     *
     */
    public void analyzeDatabase() throws BridelinException
    {
        Connection l_conn = null;
        try
        {
            try
            {
            	l_conn = createConnection();
            	// The subclass's analysis runs on this fresh connection; anything it does not
            	// commit is rolled back in the finally block.
            	analyzeDatabase(l_conn);
            }
            finally
            {
            	if (l_conn != null)
            	{
                    l_conn.rollback();
            		l_conn.close();
            	}
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InstallModelException("DatabaseInfoImpl:566", l_sqe);
        }
    }
    
    protected abstract void analyzeDatabase(Connection p_connection) throws SQLException, BridelinException;
    
    public abstract Connection createConnection() throws  InstallModelException,NoValueException,InstallerClassNotFoundException;

    /**
     * By default this is the same privileged connection. Subclasses can override it to connect
     * with fewer rights for the read-only checks that call it.
     */
    public Connection createNonPrivilegedConnection() throws  InstallModelException,NoValueException,InstallerClassNotFoundException
    {
        return createConnection();
    }
    
    /**
     * Two instances are equal when they have the same runtime class and the same subclass-defined
     * hashCode.
     */
    public boolean equals(Object l_object)
    {
        if (l_object != null)
        {
            if (l_object.getClass() == getClass() && hashCode() == l_object.hashCode())
            {
                return true;
            }
        }
        return false;
    }
    /**
     * defaults to just setting the string - can be overwritten to use setNString
     */
    public void setUTF8String(PreparedStatement p_stmt, int p_parameterIndex, String p_String) throws SQLException
    {
        p_stmt.setString(p_parameterIndex, p_String);
    }
    
    /**
     * @param p_String
     * @return returns <code>'[p_String]'</code> (single quotes doubled) for standard DBs, can be overwritten to use <code>N'[p_String]'</code>
     */
    public String bindUTF8String(String p_String)
    {
        // Single quotes are doubled, so it's becomes 'it''s'. String.valueOf turns a null argument
        // into the text null, which is then quoted.
        return "'" + String.valueOf(p_String).replace("'", "''") + "'";
    }
    
    
    /**
     * Checks to see if this SQLException is an exception that can be safely ignored when dropping tables
     * @param l_sqe
     * @return
     */
    public boolean isSQLExceptionOKDuringDropTables(SQLException l_sqe)
    {
        // By default every exception counts as ignorable during drops; database subclasses can
        // narrow this to specific errors.
        return true;
    }
    
    /**
     * Checks to see if this SQLException is an exception that can be safely ignored when dropping sequences
     * @param l_sqe
     * @return
     */
    public boolean isSQLExceptionOKDuringDropSequences(SQLException l_sqe)
    {
        return true;
    }
    
    
    /**
     * Checks to see if this SQLException is an exception that can be safely ignored when dropping constraints
     * @param l_sqe
     * @return
     */
    public boolean isSQLExceptionOKDuringDropConstraints(SQLException l_sqe)
    {
        return true;
    }
    
    /**
     * Checks to see if this SQLException is an exception that can be safely ignored when dropping package headers
     * @param l_sqe
     * @return
     */
    public boolean isSQLExceptionOKDuringDropPkgHeaders(SQLException l_sqe)
    {
        return true;
    }
    
    /**
     * Checks to see if this SQLException is an exception that can be safely ignored when dropping package bodies
     * @param l_sqe
     * @return
     */
    public boolean isSQLExceptionOKDuringDropPkgBodies(SQLException l_sqe)
    {
        return true;
    }
    
    /**
     * Checks to see if this SQLException is an exception that can be safely ignored when creating restart table
     * @param l_sqe
     * @return
     */
    public boolean isSQLExceptionOKDuringCreateUpgradeRestartTable(SQLException l_sqe)
    {
        // Unlike the drop checks, the default for creating the restart table treats every
        // exception as a real failure.
        return false;
    }
    
    
    /**
     * Checks to see if this SQLException is an exception that can be safely ignored when dropping indexes
     * @param l_sqe
     * @return
     */
    public boolean isSQLExceptionOKDuringDropIndexes(SQLException l_sqe)
    {
        return true;
    }
    
    public InstallModel getInstallModel()
    {
        return m_installModel;
    }
    
    public ProgressAnnouncer getAnnouncer()
    {
        // The install model also serves as the progress announcer, so messages from tryConnect and
        // install go to it.
        return m_installModel;
    }
    
    public abstract int hashCode();

    public abstract void setJDBCURL(String p_jdbcURL);
    
    public int getDatabaseType()
    {
        return m_databaseType;
    }
    /**
     * Get the number of document stores in the ready-to-be-installed list
     * @return
     * @throws BridelinException
     */
    public int getNumberOfDocumentStores() throws BridelinException
    {
        // Reads the count from the install model's array; no connection is opened.
        return getInstallModel().getDocumentStores().length;
    }
    
    /**
     * Setting false makes the next isInstalled(Connection) call query the schema again instead of
     * using the cache.
     */
    public void setInstalled(boolean p_isInstalled)
    {
        m_isInstalled= p_isInstalled;
    }

    /**
     * Uses the privileged createConnection, unlike the read helpers that use the non-privileged
     * connection.
     */
    public boolean doesSchemaContainTable(String p_tableName) throws InstallModelException, NoValueException
    {
        Connection l_conn = null;
        try
        {
            try
            {
                l_conn = createConnection();
                return doesSchemaContainTable(p_tableName, l_conn);
            }
            finally
            {
                if (l_conn != null)
                {
                    l_conn.rollback();
                    l_conn.close();
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InstallModelException("DatabaseInfoImpl:566", l_sqe);
        }
    }

    /**
     * Compares the lowest installed module version with p_v1.p_v2.p_v3. Example: lowest 3.0.9
     * against 3.1.0 gives true at the minor comparison.
     */
    public boolean isInstalledVersionLessThan(int p_v1, int p_v2, int p_v3, Connection p_conn) throws InstallModelException, NoValueException
    {
        int[] l_installedVersion = getAPIInstalledVersion(p_conn);
        
        if (l_installedVersion[0] < p_v1)
        {
            return true;
        }
        else if (l_installedVersion[0] == p_v1)
        {
            if (l_installedVersion[1] < p_v2)
            {
                return true;
            }
            else if (l_installedVersion[1] == p_v2)
            {
                if (l_installedVersion[2] < p_v3)
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Only the core module's recorded version is compared. If no core module state is present, the
     * answer is false.
     */
    public boolean isCoreInstalledVersionLessThan(int p_v1, int p_v2, int p_v3, Connection p_conn) throws InstallModelException, NoValueException
    {
        List<InstallableModuleRegistry.InstallableModuleState> l_modules = getModules(p_conn);
        for (InstallableModuleRegistry.InstallableModuleState l_moduleState : l_modules)
        {
            if (l_moduleState.getModule() instanceof CoreModule)
            {
                return isModuleVersionLessThan(p_v1, p_v2, p_v3, l_moduleState);
            }
        }
        return false;
    }

    
    /**
     * Uses createConnection rather than the non-privileged connection, and returns the result
     * before rollback and close.
     */
    public int[] getInstalledVersion(InstallableModule p_module) throws InstallModelException, NoValueException
    {
        Connection l_conn = null;
        try
        {
            try
            {
                l_conn = createConnection();
                return getInstalledVersion(p_module, l_conn);
            }
            finally
            {
                if (l_conn != null)
                {
                    l_conn.rollback();
                    l_conn.close();
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InstallModelException("DatabaseInfoImpl:651", l_sqe);
        }
    }
    
    /**
     * Matches module states by fully qualified class name, so a different instance of the same
     * class finds the same state. The first match wins.
     */
    public int[] getInstalledVersion(InstallableModule p_module, Connection p_conn) throws InstallModelException, NoValueException
    {
        final String l_moduleClassName = p_module.getClass().getName(); 
        List<InstallableModuleRegistry.InstallableModuleState> l_modules = getModules(p_conn);
        for (InstallableModuleRegistry.InstallableModuleState l_moduleState : l_modules)
        {
            if (l_moduleState.getModule().getClass().getName().equals(l_moduleClassName))
            {
                return l_moduleState.getVersion();
            }
        }
        // An unmatched module yields 0.0.0, which the isInstalled overloads read as not installed.
        return new int[] {0,0,0};
    }
    

    /**
     * Mark the post add hook run so that the hook will not run again.
     * 
     * @param p_module
     * @throws InstallModelException
     * @throws NoValueException 
     */
    private void markPostAddDone(InstallableModule p_module, Connection p_conn) throws InstallModelException, NoValueException
    {
        markPostOperationDone(p_module, "POST_ADD_RUN", p_conn);
    }

    /**
     * Mark the post upgrade hook run so that the hook will not run again.
     * 
     * @param p_module
     * @throws InstallModelException
     * @throws NoValueException 
     */
    private void markPostUpgradeDone(InstallableModule p_module, Connection p_conn) throws InstallModelException, NoValueException
    {
        markPostOperationDone(p_module, "POST_UPGRADE_RUN", p_conn);
    }
    
    /**
     * Mark the post hook as done by setting the column to Y so that it wont run again.
     * Note the column exists only in bridelin_version so can't be used on old schemas.
     * @param p_module
     * @throws InstallModelException
     * @throws NoValueException 
     */
    private void markPostOperationDone(InstallableModule p_module, String p_column, Connection p_conn) throws InstallModelException, NoValueException
    {
        PreparedStatement l_stmt = null;
        final String l_moduleClass = p_module.getClass().getName();
        
        try
        {
        	try
        	{
	            // The column name is concatenated into the SQL, so only the two fixed names passed
	            // by the mark methods reach it; the module class is bound as a parameter.
	            l_stmt = p_conn.prepareStatement("UPDATE BRIDELIN_VERSION SET " + p_column + " = 'Y' WHERE INSTALLABLE_MOD = ?");
	            l_stmt.setString(1, l_moduleClass);
	            int l_count = l_stmt.executeUpdate();
	            // Exactly one row must match. Zero means the module has no row, more means several
	            // rows share the class name, and either case aborts.
	            if (l_count != 1)
	            {
	            	throw new InstallModelException("DatabaseInfoImpl:1032", "Failed to mark post operation complete for module: " + l_moduleClass);
	            }
	            // Closed and nulled on success so the finally block does not close it twice.
	            l_stmt.close();
	            l_stmt = null;
        	}
        	finally
        	{
        		if (l_stmt != null)
        		{
        			l_stmt.close();
        		}
        	}
        }
        catch (SQLException l_sqe)
        {
            throw new InstallModelException("DatabaseInfoImpl:1044", l_sqe);
        }
    }
    
    /**
     * Scans identifiers 0 to 7 and returns the first whose Upgrader major and minor equal v1 and
     * v2; v3 does not affect the result. If none matches, the result is 0, the same as a match at
     * identifier 0. Example: if identifier 4 is the first to match, the result is 4.
     */
    private int getVersionIdentifierForUpgradeVersion(int v1, int v2, int v3)
    {
        int l_installedVersionIdentifier = 0;
        versionLoop:
        {
            for (int l_identifier = 0; l_identifier <= 7; l_identifier++)
            {
                if (v1 == Upgrader.getVersion1(l_identifier) &&
                        v2 == Upgrader.getVersion2(l_identifier))
                {
                    l_installedVersionIdentifier = l_identifier;
                    break versionLoop;
                }
            }
        }
        return l_installedVersionIdentifier;
    }
    
    /**
     * Returns null both when the schema has no BRIDELIN_VERSION table and when the virtual server
     * has no root directories, never an empty array. Docstores are rejected before any connection
     * is made.
     */
    public String[] getTopLevelDirectoryNames(String p_virtualServerName) throws InstallModelException
    {
        if (this instanceof DocstoreSchemaInfoInternal)
        {
            throw new InstallModelException("DatabaseInfoImpl:493","can't call getTopLevelDirectoryNames(String) on a docstore");
        }
        
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        ArrayList<String> l_names = new ArrayList<String>();
        Connection l_conn = null;
        try
        {
            l_conn = createNonPrivilegedConnection();
            // Returning here still runs the outer finally, which rolls back and closes the
            // connection.
            if (! isSchemaInUse(l_conn))
            {
                return null;
            }
            try
            {
                // The marker text comes from getVarcharStmtParam, and the virtual server name is
                // bound as parameter 1.
                l_stmt = l_conn.prepareStatement("SELECT XRD.ROOT_DIRECTORY_NAME FROM XY_ROOT_DIRECTORIES XRD, XY_VIRTUAL_SERVERS XVS WHERE XRD.ROOT_DIRECTORY_VIRTUAL_SERVER = XVS.ID AND XVS.NAME = " + getVarcharStmtParam(XY_VIRTUAL_SERVERS.NAME));
                l_stmt.setString(1, p_virtualServerName);
                
                l_rset = l_stmt.executeQuery();
                while (l_rset.next())
                {
                    l_names.add(l_rset.getString(1));
                }
            }
            finally
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_sqle)
        {
            throw new InstallModelException("DatabaseInfoImpl:520", l_sqle);
        }
        catch (BridelinException l_xe)
        {
            // A BridelinException from connecting or the schema check is rewrapped, so callers see
            // only InstallModelException.
            throw new InstallModelException("DatabaseInfoImpl:522", l_xe);
        }
        finally
        {
            if (l_conn != null)
            {
                try
                {
                    l_conn.rollback();
                    l_conn.close();
                }
                catch (SQLException l_closeEx)
                {
                    // A failure to close is swallowed so it cannot replace the result or an
                    // exception already being thrown.
                    CustomLog.swallowExceptionWithoutLogging("Closing the connection failed", l_closeEx);
                }
            }
        }
        
        // An empty result is turned into null, matching the not-in-use case above.
        if (l_names.size() > 0)
        {
            return l_names.toArray(new String[0]);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Same connection handling and null-result rules as getTopLevelDirectoryNames, listing every
     * virtual server name in the table.
     */
    public String[] getVirtualServerNames() throws InstallModelException
    {
        if (this instanceof DocstoreSchemaInfoInternal)
        {
            throw new InstallModelException("DatabaseInfoImpl:550","can't call getTopLevelDirectoryNames(String) on a docstore");
        }
        
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        ArrayList<String> l_names = new ArrayList<String>();
        Connection l_conn = null;
        try
        {
            l_conn = createNonPrivilegedConnection();
            if (! isSchemaInUse(l_conn))
            {
                return null;
            }
            try
            {
                l_stmt = l_conn.prepareStatement("SELECT NAME FROM XY_VIRTUAL_SERVERS ");
                
                l_rset = l_stmt.executeQuery();
                while (l_rset.next())
                {
                    l_names.add(l_rset.getString(1));
                }
            }
            finally
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
      }
        catch (SQLException l_sqle)
        {
            throw new InstallModelException("DatabaseInfoImpl:557", l_sqle);
        }
        catch (BridelinException l_xe)
        {
            throw new InstallModelException("DatabaseInfoImpl:559", l_xe);
        }
        finally
        {
            if (l_conn != null)
            {
                try
                {
                    l_conn.rollback();
                    l_conn.close();
                }
                catch (SQLException l_closeEx)
                {
                    CustomLog.swallowExceptionWithoutLogging("Closing the connection failed", l_closeEx);
                }
            }
        }
        
        if (l_names.size() > 0)
        {
            return l_names.toArray(new String[0]);
        }
        else
        {
            return null;
        }
    }
    /**
     * Reads the content system parameter of the server group.
     * 
     * @return true if yes, else false
     * @throws InstallModelException
     */
    public boolean isContentSystemEnabled() throws InstallModelException
    {
        // Answers false when the schema is not in use or the parameter row is missing. Docstores
        // are rejected first with an exception.
        if (this instanceof DocstoreSchemaInfoInternal)
        {
            throw new InstallModelException("DatabaseInfoImpl:718","can't call isContentSystemEnabled(String) on a docstore");
        }
        
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        Connection l_conn = null;
        try
        {
            l_conn = createNonPrivilegedConnection();
            if (! isSchemaInUse(l_conn))
            {
                return false;
            }
            try
            {
                l_stmt = l_conn.prepareStatement("SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = 'Bridelin.ContentSystem.Enabled' ");
                
                l_rset = l_stmt.executeQuery();
                if (l_rset.next())
                {
                	String l_paramValue = l_rset.getString(1);
                	// Only the first row is read; the value counts as enabled for TRUE in any
                	// letter case, and a NULL value gives false.
                	return "TRUE".equalsIgnoreCase(l_paramValue);
                }
                return false;
            }
            finally
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
      }
        catch (SQLException l_sqle)
        {
            throw new InstallModelException("DatabaseInfoImpl:743", l_sqle);
        }
        catch (BridelinException l_xe)
        {
            throw new InstallModelException("DatabaseInfoImpl:745", l_xe);
        }
        finally
        {
            if (l_conn != null)
            {
                try
                {
                    l_conn.rollback();
                    l_conn.close();
                }
                catch (SQLException l_closeEx)
                {
                    CustomLog.swallowExceptionWithoutLogging("Closing the connection failed", l_closeEx);
                }
            }
        }
    }

    
    /**
     * Convenience method to add the correct param marker for a column
     * @param p_column a column with the type for this variable column
     * @return a string, e.g. <code>?</code>, or <code>ENCRYPT(?)</code> or <code>NEWID()</code>
     */
    public String getVarcharStmtParam(Column p_column)
    {
        // Callers such as getTopLevelDirectoryNames splice this text into the SQL and then bind
        // the value as parameter 1.
        return "?";
    }

    /**
     * Returns "OP" to use this db's string concatenation operator, 
     * e.g. <code> string1 OP string2 OP string3</code>
     */
    public String getStringConcatOp()
    {
        // The default is the standard SQL || operator.
        return "||";
    }

    /**
     * True if the step is complete or false otherwise.
     * This excelicitly creates a new database connection
     * such that it can be called within "phase" of an
     * upgrade step.
     *
     * @return true if the step is completed, false otherwise
     */
    public boolean wasUpgradeStepPerformed(String p_restartTableName, String p_upgradeStepId)
        throws SQLException, InstallerClassNotFoundException, InstallModelException, NoValueException
    {
        // Uses its own new connection, separate from any connection the running upgrade holds, and
        // rolls it back after reading.
        Connection l_dbcon = null;
        try
        {
            l_dbcon = createConnection();
            return InstallerUtil.isStep(p_restartTableName, p_upgradeStepId, l_dbcon);
        }
        finally
        {
            if (null != l_dbcon)
            {
                l_dbcon.rollback();
                l_dbcon.close();
            }
        }
    }

    /**
     * Raises a module's recorded version to p_v1.p_v2.p_v3 and mirrors it into the state. Before
     * the version-table change only the core module has a row, so other modules return without
     * writing.
     */
    private void upgradeInstalledVersionKey(InstallableModuleRegistry.InstallableModuleState p_moduleState, int p_v1,
            int p_v2, int p_v3, Connection p_conn) throws InstallModelException, NoValueException
    {
        InstallableModule l_module = p_moduleState.getModule();
        PreparedStatement l_stmt = null;
        final String l_moduleClass = l_module.getClass().getName();
        boolean l_afterVersionTableUpgrade = isAfterVersionTableUpgrade(new int[] {p_v1, p_v2, p_v3});
        if (! l_afterVersionTableUpgrade && ! (l_module instanceof CoreModule))
        {
            return;
        }

        // Refuses to lower the version, while an equal version passes and rewrites the row.
        // Example: state 3.2.5 with target 3.2.4 fails at the step comparison, and target 3.3.0
        // passes.
        if (p_moduleState.getVersionMajor() > p_v1)
        {
            throw new InstallModelException("DatabaseInfoImpl:636", "Error setting new Version - can not set a lower version than the current one.");
        }
        else if (p_moduleState.getVersionMajor() == p_v1)
        {
            if (p_moduleState.getVersionMinor() > p_v2)
            {
                throw new InstallModelException("DatabaseInfoImpl:641", "Error setting new Version - can not set a lower version than the current one.");
            }
            else if (p_moduleState.getVersionMinor() == p_v2 && p_moduleState.getVersionStep() > p_v3)
            {
                throw new InstallModelException("DatabaseInfoImpl:646", "Error setting new Version - a new version must be higher than the current one.");
            }
        }

        try
        {
            try
            {
                // the old style version table holds a single row without module column
                String l_update = "UPDATE BRIDELIN_VERSION SET VERSION1 = ?, VERSION2 = ?, VERSION3 = ? ";
                // Per-module rows are matched by class name and get POST_UPGRADE_RUN reset to N,
                // so the post-upgrade hook runs after this step. The old-style statement has no
                // WHERE clause and updates the single row.
                if (l_afterVersionTableUpgrade)
                {
                    l_update = l_update + ", POST_UPGRADE_RUN = 'N' WHERE INSTALLABLE_MOD = ? ";
                }
                l_stmt = p_conn.prepareStatement(l_update);
                l_stmt.setInt(1, p_v1);
                l_stmt.setInt(2, p_v2);
                l_stmt.setInt(3, p_v3);
                if (l_afterVersionTableUpgrade)
                {
                    l_stmt.setString(4, l_moduleClass);
                }
                // Exactly one row must change; zero means the module has no row yet, which an add
                // has to write first.
                if (l_stmt.executeUpdate() != 1)
                {
                    throw new InstallModelException("DatabaseInfoImpl:632", "Attempted to upgrade non-existant module: " + l_moduleClass);
                }
                l_stmt.close();
                l_stmt = null;
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InstallModelException("DatabaseInfoImpl:684", l_sqe);
        }
        // The state is updated only after the database write succeeds, keeping both in step for
        // the rest of the upgrade.
        p_moduleState.setVersion(p_v1, p_v2, p_v3);
        p_moduleState.setPostUpgradeRun(false);
    }

    /**
     * Writes a new version row for a module that has none. p_add is true when an upgrade adds a
     * module and false for a fresh install. Before the version-table change only the core module
     * may get a row, and any other module is rejected.
     */
    private void setInstalledVersionKey(InstallableModuleRegistry.InstallableModuleState p_moduleState, int p_v1,
            int p_v2, int p_v3, boolean p_add, Connection p_conn) throws InstallModelException, NoValueException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        final String l_moduleClass = p_moduleState.getModule().getClass().getName();
        boolean l_afterVersionTableUpgrade = isAfterVersionTableUpgrade(new int[] {p_v1, p_v2, p_v3});
        if (! l_afterVersionTableUpgrade && ! (p_moduleState.getModule() instanceof CoreModule))
        {
            throw new InstallModelException("DatabaseInfoImpl:698", "Attempted to install module prior to system upgrade: " + l_moduleClass);
        }

        try
        {
            try
            {
                // Per-module rows are looked up by class name, while for the old-style table any
                // row at all counts as existing.
                String l_select = "SELECT VERSION1, VERSION2, VERSION3 FROM BRIDELIN_VERSION ";
                if (l_afterVersionTableUpgrade)
                {
                    l_select = l_select + "WHERE INSTALLABLE_MOD = ? ";
                }
                l_stmt = p_conn.prepareStatement(l_select);
                if (l_afterVersionTableUpgrade)
                {
                    l_stmt.setString(1, l_moduleClass);
                }
                l_rset = l_stmt.executeQuery();
                // An existing row aborts rather than being overwritten; version raises go through
                // upgradeInstalledVersionKey instead.
                if (l_rset.next())
                {
                    throw new InstallModelException("DatabaseInfoImpl:714", "Attempted to set the version on an existing module: " + l_moduleClass);
                }
                l_rset.close();
                l_rset = null;
                l_stmt.close();
                l_stmt = null;

                String l_insert = "INSERT INTO BRIDELIN_VERSION (VERSION1, VERSION2, VERSION3";
                if (l_afterVersionTableUpgrade)
                {
                    // New-style rows always start with POST_UPGRADE_RUN set to Y; only
                    // POST_ADD_RUN depends on p_add.
                    l_insert = l_insert + ", INSTALLABLE_MOD, POST_ADD_RUN, POST_UPGRADE_RUN) VALUES (?, ?, ?, ?, ?, 'Y') ";
                }
                else
                {
                    l_insert = l_insert + ") VALUES (?, ?, ?) ";
                }
                l_stmt = p_conn.prepareStatement(l_insert);
                l_stmt.setInt(1, p_v1);
                l_stmt.setInt(2, p_v2);
                l_stmt.setInt(3, p_v3);
                if (l_afterVersionTableUpgrade)
                {
                    l_stmt.setString(4, l_moduleClass);
                }
                if (l_afterVersionTableUpgrade)
                {
                    // an added module still has to run its post add hook
                    l_stmt.setString(5, p_add ? "N" : "Y");
                }
                l_stmt.execute();
                l_stmt.close();
                l_stmt = null;
            }
            finally
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InstallModelException("DatabaseInfoImpl:758", l_sqe);
        }
        // Mirrors the row into the state: installed, at this version, with the post-add flag the
        // opposite of p_add, matching the N or Y just written.
        p_moduleState.setInstalled();
        p_moduleState.setVersion(p_v1, p_v2, p_v3);
        p_moduleState.setPostAddRun(! p_add);
    }

    /**
     * Reads module states on a short-lived non-privileged connection; the returned states stay in
     * memory after it closes.
     */
    private List<InstallableModuleRegistry.InstallableModuleState> getModules() throws InstallModelException, NoValueException
    {
        Connection l_conn = null;
        try
        {
            try
            {
                l_conn = createNonPrivilegedConnection();
                return getModules(l_conn);
            }
            finally
            {
                if (l_conn != null)
                {
                    l_conn.rollback();
                    l_conn.close();
                }
            }
        }
        catch (SQLException l_se)
        {
            throw new InstallModelException("DatabaseInfoImpl:187", l_se);
        }
    }

    /**
     * Every module state read in this class goes through this registry call, which receives this
     * object and the connection.
     */
    private List<InstallableModuleRegistry.InstallableModuleState> getModules(Connection p_conn) throws InstallModelException, NoValueException
    {
        return InstallableModuleRegistry.getInstallableModules(this, p_conn);
    }

    /**
     * A schema is in use when it has a BRIDELIN_VERSION table. For a docstore the global-schema
     * check runs first and may throw instead.
     */
    private boolean isSchemaInUse(Connection p_connection) throws InstallModelException, NoValueException, BridelinException
    {
        if (this instanceof DocstoreSchemaInfoInternal)
        {
            ((DocstoreSchemaInfoInternal) this).confirmDocstoreIsNotUsingGlobalSchema(p_connection);
        }
        return doesSchemaContainTable("BRIDELIN_VERSION", p_connection);
    }


    /**
     * Watched by the constructor's forwarding observer; it starts as false.
     */
    private ObservableBoolean m_readyToInstall = new ObservableBoolean(false);
    /**
     * Never assigned in this class, so it stays 0 unless a subclass sets it; getDatabaseType
     * returns it.
     */
    protected int m_databaseType;
    
    
    private ObservableString m_username = new ObservableString();
    private ObservableString m_driverClassName = new ObservableString();
    private ObservableString m_driverPath = new ObservableString();
    
    /**
     * Cache for isInstalled(Connection). Once true it is not recomputed; getAPIInstalledVersion,
     * install and setInstalled set it.
     */
    private boolean m_isInstalled = false;
    /**
     * Also returned as the progress announcer, so it carries both install settings and user
     * messages.
     */
    private InstallModel m_installModel;
    

    /**
     * Registers this class's version identifier text with ClassVersionCache when the class is
     * loaded.
     */
    static
    {
        ClassVersionCache
                .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/databases/DatabaseInfoImpl.java#33 $");
    }

}
