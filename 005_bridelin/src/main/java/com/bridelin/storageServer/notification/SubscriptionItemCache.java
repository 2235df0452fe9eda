package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.caches.FreshCache;

import java.util.HashMap;

public class	SubscriptionItemCache
{
	/**--------------------------------------------------------------------------------------
	 * empty the whole cache
	 */
	public static synchronized void	flush()
	{
		m_cache.flush();
	}

	/**--------------------------------------------------------------------------------------
	 * get the items, if any, that match the context key and the event type
	 */
	protected static synchronized SubscriptionItem[]	get(VirtualServer p_virtualServer,
															String p_fullPath,
															int p_eventType)
	{
		// Stays null both when the path is not cached and when the path is cached without this
		// event type.
		SubscriptionItem[]  l_subscription = null;
		String l_cacheKey = getCacheKey(p_virtualServer, p_fullPath);
		CacheEntry l_cacheEntry = (CacheEntry)m_cache.get(l_cacheKey);
		if(l_cacheEntry != null)
		{
			// Event types are boxed so they can key the per-path HashMap.
			l_subscription = (SubscriptionItem[])l_cacheEntry.m_subscriptionItems.get(new Integer(p_eventType));
		}
		return l_subscription;
	}

	protected static synchronized void	flush(VirtualServer p_virtualServer, String p_fullPath)
	{
		// Drops every event type cached for this path at once.
		String l_cacheKey = getCacheKey(p_virtualServer, p_fullPath);
		m_cache.remove(l_cacheKey);
	}

	/**--------------------------------------------------------------------------------------
	 * add to the cache all the items for an event scoped by this resource
	 */
	protected static synchronized SubscriptionItem[]	put(VirtualServer p_virtualServer,
																					 String p_fullPath,
																					 int p_eventType,
																					 SubscriptionItem[] p_subscriptionItems)
	{
		SubscriptionItem[] l_replaces = null;
		Integer l_hashKey = new Integer(p_eventType);
		String l_cacheKey = getCacheKey(p_virtualServer, p_fullPath);
		CacheEntry l_cacheEntry = (CacheEntry)m_cache.get(l_cacheKey);
		// The first put for a path creates its entry; later puts reuse it so other event types
		// stay cached.
		if(l_cacheEntry == null)
		{
			l_cacheEntry = new CacheEntry();
			m_cache.put(l_cacheKey, l_cacheEntry);
		}
		else
		{
			l_replaces = (SubscriptionItem[])l_cacheEntry.m_subscriptionItems.get(l_hashKey);
		}
		// Storing null here still counts as an entry, so get returns null as if nothing were
		// cached.
		l_cacheEntry.m_subscriptionItems.put(l_hashKey, p_subscriptionItems);

		// Returns the array that was replaced, or null if this event type had none for the path.
		return l_replaces;
	}

	/**--------------------------------------------------------------------------------------
	 * the cache does not stash SubscriptionItems directly; each cache entry maps every
	 * event type to an array of SubscriptionItems
	 */
	private static class CacheEntry
	{
		HashMap m_subscriptionItems = new HashMap();

		CacheEntry()
		{
		}
	}

	/**--------------------------------------------------------------------------------------
	 * avoid the case where resources in Bridelin 1 are the same as those in Bridelin 2 by
	 * forging a compound fully-qualified resource name from the application name and
	 * the WebDAV name of the resource.
	 */
	private static String getCacheKey(VirtualServer p_virtualServer, String p_fullPath)
	{
		// Prefixing the server name keeps equal paths on different virtual servers from sharing an
		// entry; for example, server "a" and path "/x" give "a///x".
		String l_key = p_virtualServer.getName() + "//" + p_fullPath;
		return l_key;
	}

	/** having the timeout as small as possible will most closely emulate always running the subscription query */
	private static FreshCache	m_cache  = new FreshCache(2*60*1000);

	// Class version identification information
	static
	{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/notification/SubscriptionItemCache.java,v 51.1 2005/11/15 02:06:50 builder Exp $");
	}
}
