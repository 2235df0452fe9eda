package com.bridelin.storageServer.api.webApplication;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.webApplication.XyWebAppModule;
import com.bridelin.storageServer.webApplication.sql.WebApplicationModuleSql;
import com.bridelin.util.XSSLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Creates and manages web application modules
 *
 *
 */
public class WebApplicationManager
{
	/**
	 * Module name to module, filled only by loadCache and set to null by reload. Every read first
	 * loads it when null.
	 */
	private static Map<String, WebApplicationModuleBase> m_cache;
	/**
	 * Location name to owning module, built lazily by lookupLocation. A null value records a
	 * location already found to have no module.
	 */
	private static Map<String, WebApplicationModuleBase> m_locationCache;
	private static final String DEFAULT_NAME = "xy_defaultWebApp";

	private WebApplicationManager()
	{ }

	/**
	 * Returns all the WebApplicationModules
	 *
	 * @return an array of WebApplicationModules
	 * @throws BridelinException if an error occurs
	 */
	public static synchronized WebApplicationModule[] getWebApplicationModules()
		throws BridelinException
	{
		if (m_cache == null)
		{
			loadCache();
		}

		return m_cache.values().toArray(new WebApplicationModule[m_cache.size()]);
	}

	/**
	 * The lazy first group splits at the first bar, so "a|b|c" gives module "a" and location
	 * "b|c".
	 */
	private static final Pattern LOCATION_PATTERN = Pattern.compile("^(.*?)\\|(.*)$");
	private static final String m_className = "com.bridelin.storageServer.api.webApplication.WebApplicationModule";
	/**
	 * Returns the location (internal) for a given web app parameter
	 * If the WebApp param contains extra information, ie modulename|loc,
	 * it is stripped out. If no parameter is availible, returns null
	 * if any other problem occurs in retrieving the location from the param,
	 * the param is return as is.
	 *
	 * @param p_param The preferred_application param from the request
	 * @return the location from the parameter
	 */
	public static String getLocationFromParameter(String p_param)
	{
		if (p_param == null)
		{
			return null;
		}

		Matcher l_match = LOCATION_PATTERN.matcher(p_param);
		if (l_match.matches())
		{
			// Only the text after the first bar is returned. A value with no bar is returned whole
			// by the else branch.
			return l_match.group(2);
		}
		else
		{
			// just in case the parameter happens not to have an internal
			// (location) part to it
			return p_param;
		}
	}
	/**
	 * Tries to return the appropriate web app module for the given request param
	 * 1) if the param is null:
	 *   - loads the new ServletContext for the request and returns that associated app
	 * 2) reads the param and parses the module name
	 *   if parsing succeeds, returns that module
	 * 3) looks up location, if exists, returns that module
	 * 4) otherwise uses the request's context, or returns the default module
	 *
	 * the only reason you would want this instead of getWebApplicationModuleFromParameter
	 * is if you use multiple WebApp modules and, when creating the request, you load a login
	 * form, but have no indication (ie via ?param=XXX), what login form you select.
	 * By using this version, you use the Servlet Context and it's configuration to find
	 * the appropriate module...
	 *
	 * @param p_param The preferred application param (possibly null)
	 * @param p_req The request whose context to read if there is no param
	 *
	 * @return The application module.
	 */
	public static synchronized WebApplicationModule getWebApplicationModuleFromParameter(String p_param, HttpServletRequest p_req)
		throws BridelinException
	{
		if (m_cache == null)
		{
			loadCache();
		}

		if (p_param != null)
		{
			// A value with a bar is taken as module|location and resolved by module name only. The
			// location half is ignored on this path.
			Matcher l_match = LOCATION_PATTERN.matcher(p_param);
			if (l_match.matches())
			{
				// An unknown name still yields a module, because findWebApplicationModuleByName
				// falls back to a default instance, so the request context is never consulted
				// here.
				return findWebApplicationModuleByName(l_match.group(1));
			}
			else
			{
				// With no bar, the whole value is treated as a bare location name. On a miss the
				// lookup falls through to the request context.
				WebApplicationModule l_module = lookupLocation(p_param);
				if (l_module != null)
				{
					return l_module;
				}
			}
		}
		if (p_req != null)
		{
			ServletContextConfigData l_config =
				ServletContextConfigData.getServletContextConfig(p_req.getContextPath());

			return getWebApplicationModuleFromContextConfig(l_config);
		}

		return getDefaultWebApplicationModule();
	}

    public static synchronized WebApplicationModuleBase findWebApplicationModuleByName(String p_name)
        throws BridelinException
    {
        if (m_cache == null)
        {
            loadCache();
        }
        WebApplicationModuleBase l_ret = m_cache.get(p_name);
        if (l_ret != null)
		{
			return l_ret;
		}
        // A miss builds a new default module on each call, with id -1, and never stores it in the
        // cache. A null name also lands here, which the plain HashMap allows.
        return new XyWebAppModule(
			-1, DEFAULT_NAME, true, Parameters.getUserLifecycleClass(), Parameters.getHttpSessionLifecycleClass());
	}

	/**
	 * Returns the modules associated with the webapp module preference
	 * in the given config data. If the config is null, the default
	 * module is returned.
	 *
	 * If no such WebAppModule exists for the value, a default WebApp
	 * module is returned
	 *
	 * @param p_config The config to read from
	 * @return the app module referenced in the config data file
	 */
	public static WebApplicationModuleBase getWebApplicationModuleFromContextConfig(ContextConfigData p_config)
		throws BridelinException
	{
		if (p_config == null)
		{
			return getDefaultWebApplicationModule();
		}

		// A context with no preferred_application parameter passes a null name, which resolves to
		// the fallback module.
		return findWebApplicationModuleByName(p_config.getContextParamValue("preferred_application"));
	}

	/**
	 * generates a location parameter for the given webapplication module name/location name
	 *
	 * By default, the internal implementation looks like: webAppModuleName|loc
	 *
	 * @param p_module The module
	 * @param p_location the name of the location
	 * @return the location parameter for the location
	 */
	public static String generateLocationParameter(WebApplicationModule p_module, String p_location)
	{
		return p_module.getName() + "|" + p_location;
	}

	/**
	 * Returns a list of all the available login location parameters
	 * this equates to the list of "preferred_application" values
	 * from the ContextConfigData files
	 *
	 * The return format for location parameters is:
	 * WebAppModuleName|locationName
	 *
	 * @param p_context The context from which to check trust levels
	 *
	 * @return an array of all the available location parameters
	 */
	public static synchronized String[] getAvailableLoginLocations(com.bridelin.security.api.Context p_context)
		throws BridelinException
	{
		if (m_cache == null)
		{
			loadCache();
		}

        try
        {
			List<String> m_result = new ArrayList();
			ContextConfigData l_config = p_context.getContextConfigData();

			// Without trust in other applications, only the module configured for this context is
			// listed.
			boolean l_trustOthers = false;
			if (l_config != null)
			{
				l_trustOthers = ManagerCache.isConfigTrustOtherApplications(l_config);
			}

			Iterable<WebApplicationModuleBase> l_modules
				= l_trustOthers
					? (Iterable<WebApplicationModuleBase>)m_cache.values()
					: (Collections.singleton(getWebApplicationModuleFromContextConfig(l_config)));

			for (WebApplicationModule l_module : l_modules)
            {
                try
                {
                    // A failure for one module is logged and skipped, so the other modules'
                    // locations are still returned.
                    PrincipalManagerBase l_mgr
						= InstanceManager.getPrincipalManagerInstance(
                            ManagerCache.getPrincipalImplID(l_module.getPrincipalManager()));

                    String[] l_locations = l_mgr.getUserLocations();
                    for (String l_location : l_locations)
                    {
                        m_result.add(generateLocationParameter(l_module, l_location));
                    }
                }
                catch(Exception l_ex)
                {
                    XSSLog.logException(
                        28, "WebApplicationManager:229",
                        "Failed to load locations for module " + l_module.getName(), l_ex);
                }
            }
            return m_result.toArray(new String[m_result.size()]);
        }
        catch(InternalException l_exInternal)
        {
            throw new StorageServerException("WebApplicationManager:116", l_exInternal, p_context);
        }
    }
	/**
	 * Returns true if a module with the name exists
	 *
	 * @param p_name the name to check for existence
	 * @return false if module does not exist, true if does
	 * @throws BridelinException
	 */
	public static synchronized boolean moduleExists(String p_name)
		throws BridelinException
    {
        if (m_cache == null)
        {
            loadCache();
		}

		return m_cache.containsKey(p_name);
	}

	/**
	 * Forces the cache to reload.
	 */
	public static synchronized void reload()
	{
		// Both caches are cleared together, because the location cache holds references to modules
		// from the old name cache.
		m_cache = null;
		m_locationCache = null;
	}

	/**
	 * Returns the default web application module
	 * @return the default module
	 */
    public static WebApplicationModuleBase getDefaultWebApplicationModule()
        throws BridelinException
    {
        return findWebApplicationModuleByName(DEFAULT_NAME);
	}

	/**
	 * Returns a web application module based on the webapp parameter from the servlet request
	 *
	 * @param p_param The preferred_application param from the request, can be null
	 * @return the web application module that we will to use
	 */
    public static WebApplicationModuleBase getWebApplicationModuleFromParameter(String p_param)
        throws BridelinException
    {
		// A null value gives the default module. A value without a bar gives the fallback module
		// by way of the null name, not a location lookup.
		if (p_param == null)
		{
			return getDefaultWebApplicationModule();
		}

		Matcher l_match = LOCATION_PATTERN.matcher(p_param);

        return findWebApplicationModuleByName(l_match.matches() ? l_match.group(1) : null);
	}

    /**
	 * Creates a web application module with the given parameters. If a webapp module
	 * with the given name exists, an exception will be thrown.
	 *
     * @param p_name The name of the module to create
	 * @param p_isProtected if protected, the user must login to that app, if not, users may access anonymously
	 * @param p_principalManager The class name of the principal manager to use
	 * @param p_sessionManager The class name of the http session manager to use
	 * @param p_implClass The name of the impl class to construct
     * @param p_context The context to use.
     *
     * @throws BridelinException if a module with the givex name exists or if an error occurs
	 */
    public static WebApplicationModule create(
        String p_name,
		boolean p_isProtected,
        String p_principalManager,
		String p_sessionManager,
		String p_implClass,
        com.bridelin.security.api.Context p_context)
        throws BridelinException
    {
        // Checked against the cache only. Two concurrent creates of the same name can both pass,
        // because this method is not synchronized.
        if (moduleExists(p_name))
        {
            throw new DuplicateModuleException("WebApplicationManager:62 - Web application module with name " + p_name + " already exists.", p_context);
		}
		// The id is taken from the sequence before the object is constructed, so a failure after
		// this point leaves a gap in the ids.
		int l_id = com.bridelin.common.SequenceGenerator.getNextval("xy_web_application_modules");

		WebApplicationModuleBase l_module =
			constructModule(p_implClass, l_id, p_name, p_isProtected, p_principalManager, p_sessionManager);

		// The row is written before the cache is touched, so a failed insert leaves the cache
		// unchanged. Marking the cache for reload signals that cached modules must be reloaded,
		// and the local cache is then updated directly.
		l_module.internalCreate(p_implClass, p_context);
		com.bridelin.common.caches.CacheMaster.setReloadWebAppModules(p_context);
		// Assumes m_cache is non-null, which relies on moduleExists having loaded it just above
		// and no reload having run since.
		m_cache.put(p_name, l_module);
		return l_module;
	}

	/**
	 * Returns a WebApplicationModule with the given ID or null
	 *
	 * @return a module or null
	 */
	public static synchronized WebApplicationModule getModuleByID(int p_moduleID)
	{
		// The cache is loaded first when null. A load failure is logged and gives null.
		if (m_cache == null)
		{
			try
			{
				loadCache();
			}
			catch (WebApplicationModuleInternalException l_ex)
			{
				XSSLog.logException(
					28, "WebApplicationManager:399",
					"Failed to load web application modules", l_ex);
				return null;
			}
		}
		for (WebApplicationModule l_wam : m_cache.values())
		{
			if (l_wam.getId() == p_moduleID)
			{
				return l_wam;
			}
		}
		return null;
	}

	/**
	 * Constructs a module instance from an existing module implementation
	 */
	private static WebApplicationModuleBase constructModule(
		String p_moduleImplClass,
		int p_id,
		String p_name,
		boolean p_protected,
		String p_principalManager,
		String p_sessionManager)
		throws InternalException
	{
		WebApplicationModuleBase l_wam = null;
		try
		{
			// The class needs a public constructor of exactly (int, String, boolean, String,
			// String). Primitive types must match, which is why the int and boolean parameters use
			// Integer.TYPE and Boolean.TYPE.
			Class l_class = Class.forName(p_moduleImplClass);

			Class[] l_ctorClassArgs =
				new Class[]{Integer.TYPE, String.class, Boolean.TYPE, String.class, String.class};

			java.lang.reflect.Constructor l_ctor
				= l_class.getConstructor(l_ctorClassArgs);

			Object[] l_ctorValueArgs =
				new Object[]{p_id, p_name, p_protected, p_principalManager, p_sessionManager};

			l_wam = (WebApplicationModuleBase)l_ctor.newInstance(l_ctorValueArgs);

		}
		catch (ClassNotFoundException l_e)
		{
			throw new InternalException("WebApplicationManager:329", l_e);
		}
		catch (NoSuchMethodException l_e)
		{
			throw new InternalException("WebApplicationManager:331", l_e);
		}
		catch (IllegalAccessException l_e)
		{
			throw new InternalException("WebApplicationManager:333", l_e);
		}
		catch (java.lang.reflect.InvocationTargetException l_e)
		{
			throw new InternalException("WebApplicationManager:335", l_e);
		}
		catch (InstantiationException l_e)
		{
			throw new InternalException("WebApplicationManager:337", l_e);
		}

		return l_wam;
	}

    private static void loadCache()
        throws WebApplicationModuleInternalException
    {
        com.bridelin.common.dbConnect.JDBCConnection l_conn = null;
        com.bridelin.common.dbConnect.JDBCResultSetWrapper l_rset = null;

        try
        {
            try
            {
                l_conn = JDBCConnectionPool.borrowBaseConnection();
				WebApplicationModuleSql l_sql
					= (WebApplicationModuleSql)l_conn.sqlClassLookup(m_className);

				l_rset = l_sql.getModules(l_conn);
				HashMap<String, WebApplicationModuleBase> l_cache = new HashMap();
				while(l_rset.next())
				{
					// The column order must match the select in getModules: id, name, protected
					// flag, principal impl id, session impl id, impl class.
					int i = 1;
					int l_id = l_rset.getInt(i++);
					String l_name = l_rset.getString(i++);
					// Any value other than Y or y, including null, counts as unprotected.
					boolean l_protected = "Y".equalsIgnoreCase(l_rset.getString(i++));
					String l_principalManager = ManagerCache.getPrincipalImplClassName(l_rset.getInt(i++));
					String l_sessionManager = ManagerCache.getSessionImplClassName(l_rset.getInt(i++));
					String l_implClass = l_rset.getString(i++);

					// A duplicate name in the result replaces the earlier row.
					l_cache.put(
						l_name,
						constructModule(
							l_implClass,
							l_id,
							l_name,
							l_protected,
							l_principalManager,
							l_sessionManager));
	            }

	            // The connection was only read from. Rolling back ends the transaction before the
	            // connection goes back to the pool.
	            l_conn.rollback();
				// The map is published only after every row has built, so a failure leaves m_cache
				// null and the next call retries.
				m_cache = l_cache;
            }
            finally
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
                if (l_conn != null)
                {
                    JDBCConnectionPool.returnConnection(l_conn);
                }
            }
        }
		catch(SQLException l_exSQL)
        {
            throw new WebApplicationModuleInternalException("WebApplicationManager:261", l_exSQL);
        }
        catch(InternalException l_exInternal)
        {
            throw new WebApplicationModuleInternalException("WebApplicationManager:263", l_exInternal);
        }
	}

	private static synchronized WebApplicationModule lookupLocation(String p_location)
		throws InternalException
	{
		if (m_locationCache == null)
		{
			m_locationCache = new HashMap();
		}
		// containsKey rather than a null check is used, so cached misses are answered without a
		// rescan.
		if (m_locationCache.containsKey(p_location))
		{
			return m_locationCache.get(p_location);
		}

		// A full scan caches every location seen until the match. If two modules list the same
		// location, the later one wins in the cache, but this call returns the first match.
		for (WebApplicationModuleBase l_module : m_cache.values())
		{
			PrincipalManagerBase l_manager
				= InstanceManager.findPrincipalManagerInstance(l_module.getPrincipalManager());

			String[] l_locations = l_manager.getUserLocations();
			for (String l_location : l_locations)
			{
				m_locationCache.put(l_location, l_module);
				if (l_location.equals(p_location))
				{
					return l_module;
				}
			}
		}

		// add it to the cache and return null
		m_locationCache.put(p_location, null);
		return null;

	}

	static
	{
	    com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/webApplication/WebApplicationManager.java#11 $");
	}
}
