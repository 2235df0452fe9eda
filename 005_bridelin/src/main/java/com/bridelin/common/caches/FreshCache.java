package com.bridelin.common.caches;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * A general-purpose stale-proof cache.  Publically exposes a subset of the java.util.Map
 * interface, along with constructors taking a timeout and an optional maximum size.
 * <p>
 * <b>Threading Notes</b><br>
 * This class is fully thread safe unless otherwise noted.
 */

public class FreshCache 
{
	/********************************************
	 * Public interface.
	 ********************************************/

	public FreshCache(long p_timeoutMillis)
	{
		// With a maximum size of 0 there is no size-based eviction; only the timeout removes
		// entries.
		this(p_timeoutMillis, 0);
	}

	/** A maximum size of 0 or less means the size is unlimited. */

	public FreshCache(long p_timeoutMillis, int p_maxSize)
	{
		// Creates the map and list, which start out null.
		flush();
		m_timeoutMillis = p_timeoutMillis;
		m_maxSize = p_maxSize;
	}

	public synchronized boolean containsKey(Object key)
	{
		purgeStaleEntries();
		return m_map.containsKey(key);
	}

	public synchronized void flush()
	{
		m_map = new HashMap();
		m_list = new LinkedList();
	}

	public synchronized Object get(Object key)
	{
		purgeStaleEntries();

		Object l_result = null;

		// Look for the entry in the map.  Null keys are not allowed.

		if (key == null)
			throw new NullPointerException("FreshCache:85");
		FreshCacheEntry l_entry = (FreshCacheEntry)m_map.get(key);

		// Reads do not refresh the expiration time; only put does.
		if (l_entry != null)
		{
			l_result = l_entry.m_value;
			m_cacheHits++;
		}
		else
		{
			m_cacheMisses++;
		}
		
		return l_result;
	}

	public synchronized Object put(Object key, Object value)
	{
		Object l_previousValue = null;

		// Look for the entry in the map.  Null keys are not allowed.

		if (key == null)
			throw new NullPointerException("FreshCache:97");
		FreshCacheEntry l_entry = (FreshCacheEntry)m_map.get(key);

		if (l_entry == null)
		{
			// Put a new entry in the cache.

			l_entry = new FreshCacheEntry();
			l_entry.m_key = key;
			l_entry.m_value = value;

			// Add it to the cache and pending queue.

			m_map.put(key, l_entry);
			m_list.add(l_entry);
		}
		else
		{
			// Entry exists.

			l_previousValue = l_entry.m_value;
			l_entry.m_value = value;

			// Move it to the end so the list stays ordered by expiration time.

			m_list.remove(l_entry);
			m_list.add(l_entry);
		}

		// Refresh the expiration time of the entry.

		l_entry.m_expirationTime = System.currentTimeMillis() + m_timeoutMillis;

		//  If necesary, enforce the maximum size of the cache.

		if (m_maxSize > 0 && m_map.size() > m_maxSize)
		{
			// One eviction is enough because a put adds at most one entry. The head is the entry
			// least recently put, not least recently read. put does not purge first, so the head
			// may already be stale. Example: with a maximum of 3, putting a fourth distinct key
			// evicts the first.
			FreshCacheEntry l_oldestEntry = (FreshCacheEntry)m_list.get(0);

			m_list.remove(0);
			m_map.remove(l_oldestEntry.m_key);

			// For test and debugging purposes, keep track of this.

			m_entriesReaped++;
		}

		// Return the previous value or null.

		return l_previousValue;
	}

	public synchronized Object remove(Object key)
	{
		purgeStaleEntries();

		// A null or absent key removes nothing and returns null.
		FreshCacheEntry l_entry = (FreshCacheEntry)m_map.remove(key);

		m_list.remove(l_entry);

		return (l_entry == null) ? null : l_entry.m_value;
	}

	/** Reports the number of entries in the cache.

	 */

	public synchronized int size()
	{
		purgeStaleEntries();
		return m_map.size();
	}
	
	// Public nested class Stats

	public static class Stats
	{
		// The timeout in milliseconds.
		public long m_timeoutMillis;
		
		// The number of cache hits.

		public long m_cacheHits;
		
		// The number of cache misses.

		public long m_cacheMisses;
		
		// The number of entries reaped.

		public long m_entriesReaped;
	}
	
	// Getter for Stats.

	public Stats getStats()
	{
		Stats l_stats = new Stats();

		l_stats.m_timeoutMillis = m_timeoutMillis;

		l_stats.m_cacheHits = m_cacheHits;
		l_stats.m_cacheMisses = m_cacheMisses;

		l_stats.m_entriesReaped = m_entriesReaped;

		return l_stats;
	}

	/********************************************
	 * Internal implementation.
	 ********************************************/

	/** Cleans up stale entries in the cache. */

	private void purgeStaleEntries()
	{
		long l_now = System.currentTimeMillis();

		while(!m_list.isEmpty())
		{
			FreshCacheEntry l_entry = (FreshCacheEntry)m_list.get(0);

			// An entry is stale from exactly its expiration time on. Example: with a timeout of
			// 5000, an entry put at 1000 is gone from 6000. With a timeout of 0 or less, an entry
			// disappears at the next call that purges.
			if (l_entry.m_expirationTime <= l_now)
			{
				m_list.remove(0);
				m_map.remove(l_entry.m_key);
				m_entriesReaped++;
			}
			else
			{
				// Stale entries are always first in the list.

				break;
			}
		}
	}

	/** Represents an entry in the cache. */

	private static class FreshCacheEntry
	{
		// Key.

		public Object m_key;

		// Value.

		public Object m_value;

		/**
		 * Time at which the entry will become invalid.
		 */

		public long m_expirationTime;
	}

	/** Timeout milliseconds. */

	private long m_timeoutMillis = 0;
	
	/** The maximum cache size. */

	private int m_maxSize = 0;
	
	/** Hash table for fast lookups. */

	private HashMap m_map = null;

	/** Linked list for keeping track of ordering. */

	private LinkedList m_list = null;

	// Total cache hits.

	private long m_cacheHits = 0;
	
	// Total cache misses.

	private long m_cacheMisses = 0;
	
	// Total entries reaped.

	private long m_entriesReaped = 0;
	
	/********************************************
	 * Static stuff.
	 ********************************************/

	static
	{
		com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/caches/FreshCache.java#14 $");
	}	
}
