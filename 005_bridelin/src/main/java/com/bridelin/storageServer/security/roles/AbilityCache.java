package com.bridelin.storageServer.security.roles;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.caches.ContextCache;
import com.bridelin.common.caches.ContextCacheManager;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.security.api.roles.Ability;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The Ability Cache is used during Security Checks.  Instead of storing a 1-to-1 mapping of RoleID to HashSet of effective Abilities, this 
 * cache stores one cache item for each Ability type.  Each Ability contains a list of all the principals who have it effective.  Principals
 * who have it explicitly are not explicitly separated from those who have it effectively.  
 * <p>
 * <b>getCachedPrincipals</b> is used to get a list of all principals (users and groups) with the given Ability.  Those principals are returned.  
 * Hits and misses are not separately identified in the returned map.  Therefore the cache is special-purposed to serve those needs. 
 * <p>
 * Each cache has both found and missing caches, but there are no nested Ability caches.  We only cache who has each ability, 
 * not which abilities each user has.
 */
public class AbilityCache
{
	/**
	 * Increments the context cache count of the principal for the given Ability.
	 */
	static public void addNewPrincipal(String p_principalID, Ability p_ability, Context p_context)
	{
		// Each call adds one to the pending count for this principal, and a pending negative count
		// is first reset to zero, so a single add after any number of removes leaves the count at
		// 1.
		changeContextCache(p_principalID, p_ability, true, p_context);
	}

	/**
	 * Calls changeContextCache with false for adding, and flags the Ability cache for reload.
	 */
	static public void removePrincipal(String p_principalID, Ability p_ability, Context p_context)
	{
		// The removal is only a pending negative count here; the reload flag is set as well
		// because applyContextCache drops the principal from the found set but does not add it to
		// the missing set.
		changeContextCache(p_principalID, p_ability, false, p_context);
		CacheMaster.setReloadAbilityCache(p_context);
	}

	/**
	 * When we've loaded a found principalID to this Ability, we add it to the found cache, so we don't need to hit 
	 * the database again.
	 */
	static public void addFoundPrincipal(String p_principalID, Ability p_ability, Context p_context) throws InternalException
	{
		addToFoundCache(p_principalID, p_ability);
	}

	/**
	 * When we've loaded a not found principalID to this Ability, we add it to the missing cache.
	 */
	static public void addMissingPrincipal(String p_principalID, Ability p_ability, Context p_context) throws InternalException
	{
		addToMissingCache(p_principalID, p_ability);
	}

	/**
	 * Returns the Collection of principals (users & groups) who have been found through the global and context caches to be effective for this
	 * Ability.
	 */
	static public Collection<String> getCachedFoundPrincipals(Ability p_ability, Context p_context)
	{
		return getCachedPrincipals(p_ability, true, p_context);
	}
    
	/**
	 * Returns the Collection of principals (users & groups) who have been found through the global and context caches to NOT be effective for this
	 * Ability.
	 */
	static public Collection<String> getCachedMissingPrincipals(Ability p_ability, Context p_context)
	{
		return getCachedPrincipals(p_ability, false, p_context);
	}

	/**
	 * Transfers the local context cache to the global cache.
	 */
	static public void applyContextCache(ContextCache p_contextCache) throws InternalException
	{
		// Keys are Abilities and values are maps of principal ID to a signed pending count, as
		// built by changeContextCache.
		Hashtable l_changes = p_contextCache.getCache();
		Iterator l_it = l_changes.keySet().iterator();
		
		while(l_it.hasNext())
		{
			Ability l_ability = (Ability) l_it.next();
			Set<String> l_foundList = m_globalFoundCache.get(l_ability);
			if(l_foundList == null)
			{
				l_foundList = new HashSet<String>();
				m_globalFoundCache.put(l_ability, l_foundList);
			}
			Set<String> l_missingList = m_globalMissingCache.get(l_ability);
			if(l_missingList == null)
			{
				l_missingList = new HashSet<String>();
				m_globalMissingCache.put(l_ability, l_missingList);
			}
			
			// A positive count moves the principal to found and out of missing; a negative count
			// only removes it from found; a zero count changes nothing.
			Map<String, Integer> l_principalMap = (Map<String, Integer>) l_changes.get(l_ability);
			Iterator<String> l_principalIt = l_principalMap.keySet().iterator();
			String l_principal = null;
			while(l_principalIt.hasNext())
			{
				l_principal = l_principalIt.next();
				int l_count = l_principalMap.get(l_principal);
				if(l_count > 0)
				{
					l_foundList.add(l_principal);
					l_missingList.remove(l_principal);
				}
				else if(l_count < 0)
				{
					l_foundList.remove(l_principal);
				}
			}
		}
	}
	/**
	 * Replaces both maps rather than clearing them, so a caller still holding a set from an
	 * earlier lookup keeps its old contents.
	 */
	static public void reload()
	{
		m_globalFoundCache = new Hashtable();
		m_globalMissingCache = new Hashtable();
	}
	static public void clearAllCaches(Context p_context)
	{
		reload();
		getContextCache(p_context).clearCache();
	}
	static private ContextCache getContextCache(Context p_context)
	{
		return ((ContextImpl) p_context).getContextCache(ContextCacheManager.ABILITY_CACHE);
	}
	static private void changeContextCache(String p_principalID, Ability p_ability, boolean p_adding, Context p_context)
	{
		ContextCache l_cache = getContextCache(p_context);
		// The per-context map holds signed counts, for example add, add, remove gives 1, which
		// still counts as found.
		Map<String, Integer> l_principalMap = (HashMap<String, Integer>) l_cache.get(p_ability);
		int l_countInt = 0;
		Integer l_count = null;
		
		if(l_principalMap == null)
		{
			l_principalMap = new HashMap<String, Integer>();
			l_cache.add(p_ability, l_principalMap);
		}
		else
		{
			l_count = l_principalMap.get(p_principalID);
			if(l_count != null)
				l_countInt = l_count.intValue();
		}
		if(p_adding)
		{
			// An add after removals restarts at zero, so remove, remove, add gives 1 rather than
			// -1.
			if(l_countInt < 0)
				l_countInt = 0;
			l_countInt++;
		}
		else
		{
			l_countInt--;
		}
		// The count is stored even when it reaches zero; a zero entry is ignored by both
		// applyContextCache and getCachedPrincipals.
		l_count = new Integer(l_countInt);

		l_principalMap.put(p_principalID, l_count);
	}

	/**
	 * Adds a principalID to the found cache for the given ability
	 */
	static private void addToFoundCache(String p_principalID, Ability p_ability)
	{
		addToGlobalCache(p_principalID, p_ability, m_globalFoundCache);
	}

	/**
	 * Adds a principalID to the missing cache for the given ability.
	 */
	static private void addToMissingCache(String p_principalID, Ability p_ability)
	{
		addToGlobalCache(p_principalID, p_ability, m_globalMissingCache);
	}
	
	/**
	 * Adds a principalID to the given Ability slot for the given global cache.
	 */
	static private void addToGlobalCache(String p_principalID, Ability p_ability, Map<Ability, Set<String>> p_globalCache)
	{
		Set<String> l_principalList = p_globalCache.get(p_ability);
		if(l_principalList == null)
		{
			l_principalList = new HashSet<String>();
			l_principalList.add(p_principalID);
			p_globalCache.put(p_ability, l_principalList);
		}
		else
		{
			if(l_principalList.contains(p_principalID) == false)
			{
				l_principalList.add(p_principalID);
			}
		}
	}
	/**
	 * Without pending context changes this returns the live global set itself, so callers must not
	 * modify the result.
	 */
	static private Collection<String> getCachedPrincipals(Ability p_ability, boolean p_getFound, Context p_context)
	{
		Set<String> l_globalCache = null;
		if(p_getFound)
			l_globalCache = m_globalFoundCache.get(p_ability);
		else
			l_globalCache = m_globalMissingCache.get(p_ability);
		Set<String> l_return = null;

		if(l_globalCache != null)
			l_return = l_globalCache;
		else
			l_return = new HashSet<String>();
		
		ContextCache l_contextCache = getContextCache(p_context);
		if(l_contextCache.isChanged())
		{
			Map<String, Integer> l_principalMap = (HashMap<String, Integer>) l_contextCache.get(p_ability);
			if(l_principalMap != null)
			{
				// The global set is copied before the pending counts are applied, so uncommitted
				// changes never leak into the shared cache.
				if(l_globalCache != null)
				{
					l_return = new HashSet<String>();
					l_return.addAll(l_globalCache);
				}
				
				Iterator<String> l_it = l_principalMap.keySet().iterator();
				String l_principalID = null;
				
				while(l_it.hasNext())
				{
					l_principalID = l_it.next();
					int l_count = l_principalMap.get(l_principalID);
					// For the found view, positive counts add and negative counts remove; for the
					// missing view, only positive counts remove, matching what applyContextCache
					// will later do.
					if(p_getFound)
					{
						if(l_count > 0)
						{
							l_return.add(l_principalID);
						}
						else if (l_count < 0)
						{
							l_return.remove(l_principalID);
						}
					}
					else
					{
						if(l_count > 0)
						{
							l_return.remove(l_principalID);
						}
					}
					
				}
			}
		}
		return l_return;
	}

	//The key is an Ability, the value is the set of principalIDs found (or missing) for that Ability.
	static private Map<Ability, Set<String>> m_globalFoundCache = new Hashtable(); 
	/**
	 * Both maps start empty and are swapped whole by reload, never cleared in place.
	 */
	static private Map<Ability, Set<String>> m_globalMissingCache = new Hashtable(); 
			
	static 
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/security/roles/AbilityCache.java#15 $");
	}
}
