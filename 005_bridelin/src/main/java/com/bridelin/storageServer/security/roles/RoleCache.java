package com.bridelin.storageServer.security.roles;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.caches.ContextCache;
import com.bridelin.common.caches.ContextCacheManager;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.security.api.roles.Role;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class RoleCache
{


	/**
	 * Add a Role to the local context cache.
	 */
	public static void add(Role p_role, Context p_context)
	{
		// Each role is stored under two keys, its name key and its ID key, and both must be kept
		// in step.
		getContextCache(p_context).add(getNameCacheIndex(p_role), p_role);
		getContextCache(p_context).add(getIDCacheIndex(p_role), p_role);
	}

	/**
	 * Add a role to the local context cache, and set the Cache to be reloaded.
	 */
	public static void change(Role p_role, Context p_context)
	{
		add(p_role, p_context);
		// Besides caching locally, other holders of the global role cache are flagged to reload.
		CacheMaster.setReloadRoleCache(p_context);
	}

	/**
	 * Remove a role from the local context cache.  Set the global reload flag for the Cache.
	 */
	public static void remove(Role p_role, Context p_context)
	{
		// The local entries are replaced by the REMOVED marker so the global cache is hidden.
		getContextCache(p_context).add(getNameCacheIndex(p_role), REMOVED);
		getContextCache(p_context).add(getIDCacheIndex(p_role), REMOVED);
		CacheMaster.setReloadRoleCache(p_context);
	}

	/**
	 * Adds this Role to the gloabl cache.  If the ContextCache has been changed, 
	 * we'll update it too.
	 */
	public static void addFound(Role p_role, Context p_context) throws InternalException
	{
		ContextCache l_contextCache = getContextCache(p_context);
		String l_nameKey = getNameCacheIndex(p_role);
		Integer l_IDKey = getIDCacheIndex(p_role);
		
		// The local copy is only updated once the context cache is already in use, so read-only
		// contexts keep using the global cache directly.
		if(l_contextCache.isChanged())
		{
			getContextCache(p_context).add(l_nameKey, p_role);
			getContextCache(p_context).add(l_IDKey, p_role);
		}

		m_globalCache.put(l_nameKey, p_role);
		m_globalCache.put(l_IDKey, p_role);
	}

	/**
	 * Looks for this Role to be in the cache, giving the local cache priority.  Returns null if the cache
	 * has a "LOCALLY_REMOVED" string in it, otherwise returns the value.
	 */
	public static Object find(String p_name, VirtualServer p_virtualServer, Context p_context)
	{
		Object l_cached = null;
		ContextCache l_contextCache = getContextCache(p_context);
		String l_key = getNameCacheIndex(p_name, p_virtualServer);
		
		if(l_contextCache.isChanged())
		{
			l_cached = l_contextCache.get(l_key);
			if(l_cached != null)
			{
				// A REMOVED marker in the local cache hides any global entry under the same key.
				if(l_cached instanceof String &&  ((String) l_cached).equals(REMOVED))
				{
					return null;
				}
				else
				{
					return l_cached;
				}
			}
		}

		Role l_role = (Role) m_globalCache.get(l_key);
		if(l_role != null)
		{
			// A global hit is copied into a changed context cache so later lookups in this context
			// see the same object.
			if(l_contextCache.isChanged())
				add(l_role, p_context);
			return l_role;
		}
		
		return null;
	}

	/**
	 * Looks for this Role to be in the cache, giving the local cache priority.  
	 *
	 */
	public static Object find(int p_roleID, Context p_context)
	{
		Object l_cached = null;
		ContextCache l_contextCache = getContextCache(p_context);
		Integer l_key = getIDCacheIndex(p_roleID);
		
		// As in the name lookup, a REMOVED marker in the local cache hides any global entry.
		if(l_contextCache.isChanged())
		{
			l_cached = l_contextCache.get(l_key);
			if(l_cached != null)
				return REMOVED.equals(l_cached) ? null : l_cached;
		}

		Role l_role = (Role) m_globalCache.get(l_key);
		if(l_role != null)
		{
			if(l_contextCache.isChanged())
				l_contextCache.add(l_key, l_role);
			return l_role;
		}
		
		//None is in this cache, not passing down to the database handled by the loader.
		return null;
	}

	/**
	 * Apply all Roles in the Context Cache to the global Role Cache.
	 */
	public static void applyContextCache(ContextCache p_contextCache) throws InternalException
	{
		Hashtable l_changes = p_contextCache.getCache();
		Object l_key;
		Iterator l_it = l_changes.keySet().iterator();
		while(l_it.hasNext())
		{
			l_key = l_it.next();
			Object l_cached = l_changes.get(l_key);
			// Entries equal to the removal marker are deleted globally; every other value must be
			// a Role or the cast fails.
			if(l_cached.equals("LOCALLY_REMOVED"))
				m_globalCache.remove(l_key);
			else
				m_globalCache.put(l_key,(Role) l_cached);
		}
	}

	/**
	 * Replace the global cache with a new empty Hashtable.
	 */
	static public void reload()
	{
		m_globalCache = new Hashtable();
	}

	/**
	 * Clear the gloabl cache and have the p_context clear out it's local copy.
	 */
	static public void clearAllCaches(Context p_context)
	{
		reload();
		getContextCache(p_context).clearCache();
	}

	/**
	 * Marker value for entries removed in the local cache.
	 */
	static public String REMOVED = "LOCALLY_REMOVED";
	
	/**
	 * Using the following format <Name>:<VirtualServerID> to get the name index.
	 */
	static private String getNameCacheIndex(String p_name, VirtualServer p_virtualServer)
	{
		// For example name "Editors" in virtual server 3 gives the key "Editors:3".
		return p_name + ":" + p_virtualServer.getID();
	}

	/**
	 * Using the following format <Name>:<VirtualServerID> to get the name index.
	 */
	static private String getNameCacheIndex(Role p_role)
	{
		return getNameCacheIndex(p_role.getName(), p_role.getVirtualServer());
	}

	/**
	 * Need to wrap up the roleID with an "Integer" object.
	 */
	static private Integer getIDCacheIndex(int p_roleID)
	{
		return new Integer(p_roleID);
	}

	/**
	 * Uses the role's ID to get the ID index.
	 */
	static private Integer getIDCacheIndex(Role p_role)
	{
		// Assumes every Role passed in is a RoleImpl.
		return getIDCacheIndex(((RoleImpl) p_role).getID());
	}

	/**
	 * Return the role ContextCache from the given context.
	 */
	static private ContextCache getContextCache(Context p_context)
	{
		return ((ContextImpl) p_context).getContextCache(ContextCacheManager.ROLE_CACHE);
	}

	/**
	 * The global cache is a shared cache.  Use get() to retrieve cached items and put() to add items.  
	 * The items are keyed by either "name:vsID" or the roleID as an Integer.
	 */
	static private Map m_globalCache = new Hashtable();
	static 
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/security/roles/RoleCache.java#14 $");
	}
}
