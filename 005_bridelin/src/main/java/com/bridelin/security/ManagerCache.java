package com.bridelin.security;

import com.bridelin.common.ImplementationCache;
import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.sql.ManagerCacheSql;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModuleBase;
import com.bridelin.util.IntHashMap;

/**
 * This class is used to track what principal and session managers have been loaded into the database
 */
public class ManagerCache
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/ManagerCache.java#8 $");
    }

    /**
     * Gets the id of a session manager by name.
     *
     * @param p_implClassName the impl class name
     * @return the session ID
     * @throws InternalException the internal exception
     */
    public static int getSessionImplID(String p_implClassName) throws InternalException
    {
        // Lookup goes through the shared cache; names not yet loaded are resolved by
        // ImplementationCache.
        return m_sessionMgrCache.getID(p_implClassName);
    }

    /**Gets the session impl class name.
     *
     * @param p_implID the impl id
     * @return the class name
     * @throws InternalException the internal exception
     */
    public static String getSessionImplClassName(int p_implID) throws InternalException
    {
        return m_sessionMgrCache.getClassName(p_implID);
    }

    /**Gets the session mgr impl int cache.
     *
     * @return the session mgr impl int cache
     * @throws InternalException the internal exception
     */
    public static IntHashMap<String> getSessionImplIntCache() throws InternalException
    {
        return m_sessionMgrCache.getIntCache();
    }

    /**
     * Gets the id of the web application module's session manager.
     *
     * @param p_config the context configuration data
     * @return the session ID
     * @throws InternalException the internal exception
     */
    public static int getSessionImplID(ContextConfigData p_config) throws InternalException
    {
        // A null config falls back to looking up the empty name rather than failing.
        String l_implName = "";

        if (p_config != null)
        {
           try
            {
                WebApplicationModuleBase l_webAppMgr = WebApplicationManager.getWebApplicationModuleFromContextConfig(p_config);
                l_implName = l_webAppMgr.getSessionManager();
            }
            catch (BridelinException l_exBridelin)
            {
                throw new InternalException("ManagerCache:56",l_exBridelin);
            }
        }

        // The empty name is passed as is when no config was given, so the result depends on how
        // the cache handles an unknown name.
        return getSessionImplID(l_implName);
    }

    /**Adds the session mgr impl name to the database and reloads the session manager impls.
     *
     * @param p_implClassName  the impl class name
     * @throws InternalException the internal exception
     */
    public static void addSessionMgrImplToDB(String p_implClassName) throws InternalException
    {
        m_sessionMgrCache.addToDB(p_implClassName);
        // The cache is written first and the impls reloaded afterwards so the reload sees the new
        // entry.
        InstanceManager.reloadSessionManagerImpls();
    }

    /**Gets the principal impl id.
     *
     * @param p_implClassName the impl class name
     * @return the principal impl id
     * @throws InternalException the internal exception
     */
    public static int getPrincipalImplID(String p_implClassName) throws InternalException
    {
        return m_principalMgrCache.getID(p_implClassName);
    }

    /**Gets the principal impl class name.
     *
     * @param p_implID the impl id
     * @return the principal impl class name
     * @throws InternalException the internal exception
     */
    public static String getPrincipalImplClassName(int p_implID) throws InternalException
    {
        return m_principalMgrCache.getClassName(p_implID);
    }

    /**Gets the principal manager impl int cache.
     *
     * @return the principal manager impl int cache
     * @throws InternalException the internal exception
     */
    public static IntHashMap<String> getPrincipalImplIntCache() throws InternalException
    {
        return m_principalMgrCache.getIntCache();
    }

    /**Gets the impl id from the Web application name.
     *
     * @param p_config the context config data
     * @return the principal impl id
     * @throws InternalException the internal exception
     */
    public static int getPrincipalImplID(ContextConfigData p_config) throws InternalException
    {
        // As with sessions, a null config leads to a lookup of the empty name.
        String l_implName = "";

        if (p_config != null)
        {
           try
            {
                WebApplicationModuleBase l_webAppMgr = WebApplicationManager.getWebApplicationModuleFromContextConfig(p_config);
                l_implName = l_webAppMgr.getPrincipalManager();
            }
            catch (BridelinException l_exBridelin)
            {
                throw new InternalException("ManagerCache:86",l_exBridelin);
            }
        }

        return getPrincipalImplID(l_implName);
    }

    /**Adds the principal mgr impl name to the database and reloads the principal manager impls.
     *
     * @param p_implName the impl name
     * @throws InternalException the internal exception
     */
    public static void addPrincipalMgrImplToDB(String p_implName) throws InternalException
    {
        m_principalMgrCache.addToDB(p_implName);
        // Reloading after the write keeps the principal manager impls in step with the stored
        // list.
        InstanceManager.reloadPrincipalManagerImpls();
    }

    /** Get config param for user name
     *
     *  @param p_config
     *  @return name of parameter for user name
     */

    public static String getConfigUserNameParamNameFrom(ContextConfigData p_config)
    {
        String l_ret = p_config.getContextParamValue("parameter_user_name");
        // Falls back to the fixed name when the web application does not configure its own
        // parameter name.
        if(l_ret == null) l_ret = "XY_username";
        return l_ret;
    }

    /** Get config param for password
     *
     *  @param p_config
     *  @return name of parameter for password
     */

    public static String getConfigPasswordParamName(ContextConfigData p_config)
    {
        String l_ret = p_config.getContextParamValue("parameter_password");
        if(l_ret == null) l_ret = "XY_password";
        return l_ret;
    }

    /** Get config param for location
     *
     *  @param p_config
     *  @return name of parameter for location
     */

    public static String getConfigLocationParamName(ContextConfigData p_config)
    {
        String l_ret = p_config.getContextParamValue("parameter_location");
        if(l_ret == null) l_ret = "XY_location";
        return l_ret;
    }

    /** Get config param telling if other applications are trusted for user name
     *
     *  @param p_config
     *  @return true if other applications are trusted for user name
     */

    public static boolean isConfigTrustOtherApplications(ContextConfigData p_config)
    {
        // Only the text "true" in any case enables trust; a missing or other value means false.
        return "true".equalsIgnoreCase(p_config.getContextParamValue("trust_other_applications"));
    }


    /** Clears both caches */
    public void reload()
    {
        // Clearing leaves both caches to be refilled from the database on next use.
        m_principalMgrCache.clear();
        m_sessionMgrCache.clear();
    }

    /**
     * Removes the session manager's name from the list of known session managers.
     *
     * @param p_implClassName the impl class name
     * @throws InternalException the internal exception
     */
    protected static void removeSessionMgrImplFromDB(String p_implClassName) throws InternalException
    {
        // Removed from the stored list first, then impls reloaded so the removed manager is no
        // longer offered.
        m_sessionMgrCache.removeFromDB(p_implClassName);
        InstanceManager.reloadSessionManagerImpls();
    }

    /**
     * Removes the principal manager's name from the list of known principal managers.
     *
     * @param p_implClassName the impl class name
     * @throws InternalException the internal exception
     */
    protected static void removePrincipalMgrImplFromDB(String p_implClassName) throws InternalException
    {
        m_principalMgrCache.removeFromDB(p_implClassName);
        InstanceManager.reloadPrincipalManagerImpls();
    }

    private static ImplementationCache m_principalMgrCache = new ImplementationCache()
    {
        @Override
        protected JDBCResultSetWrapper getDataSet(JDBCConnection p_dbcon) throws InternalException
        {
            // The SQL class is looked up per connection, so the statements match the connection's
            // database type.
            ManagerCacheSql l_sql = (ManagerCacheSql)p_dbcon.sqlClassLookup(m_className);
            return l_sql.getPrincImplInfo(p_dbcon);
        }

        @Override
        protected void addToDb(String p_implName, JDBCConnection p_dbcon) throws InternalException
        {
            // A fresh ID is taken from the principal manager sequence before the row is created,
            // so each added name gets a distinct ID.
            int l_principalImplID = SequenceGenerator.getNextval("xy_principal_manager_impls");
            ManagerCacheSql l_sql = (ManagerCacheSql)p_dbcon.sqlClassLookup(m_className);
            l_sql.createPrincipalMgrImpl(p_dbcon, l_principalImplID, p_implName);
        }

        @Override
        protected void removeFromDb(String p_implName, JDBCConnection p_dbcon) throws InternalException
        {
            ManagerCacheSql l_sql = (ManagerCacheSql)p_dbcon.sqlClassLookup(m_className);
            l_sql.deletePrincipalMgrImpl(p_dbcon, p_implName);
        }
    };

    private static ImplementationCache m_sessionMgrCache = new ImplementationCache()
    {
        @Override
        protected JDBCResultSetWrapper getDataSet(JDBCConnection p_dbcon) throws InternalException
        {
            ManagerCacheSql l_sql = (ManagerCacheSql)p_dbcon.sqlClassLookup(m_className);
            return l_sql.getSessionImplInfo(p_dbcon);
        }

        @Override
        protected void addToDb(String p_implName, JDBCConnection p_dbcon) throws InternalException
        {
            // Uses its own sequence, so session and principal manager IDs are numbered
            // independently and may overlap.
            int l_sessionImplID = SequenceGenerator.getNextval("xy_session_manager_impls");
            ManagerCacheSql l_sql = (ManagerCacheSql)p_dbcon.sqlClassLookup(m_className);
            l_sql.createSessionMgrImpl(p_dbcon, l_sessionImplID, p_implName);
        }

        @Override
        protected void removeFromDb(String p_implName, JDBCConnection p_dbcon) throws InternalException
        {
            ManagerCacheSql l_sql = (ManagerCacheSql)p_dbcon.sqlClassLookup(m_className);
            l_sql.deleteSessionMgrImpl(p_dbcon, p_implName);
        }
    };
    /**
     * Key used for every SQL class lookup in both caches.
     */
    private static final String m_className = "com.bridelin.security.ManagerCache";
}
