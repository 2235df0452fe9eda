package com.bridelin.util.LRU;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/************************************************************************
* A least-recently-used cache with hashtable-type lookup.
* A queue of the objects is maintained.
* If the queue grows larger than the max size, old items are removed.
* When newly added items are added, they are placed at the front of the Q
* Each time an item is fetched, it is also placed at the front of the Q
************************************************************************/
public class LRUCache
{

	private int m_cacheSize;

	public LRUCache()
	{
		this(Integer.MAX_VALUE);
	}

	public LRUCache(int p_cacheSize)
	{
		m_cacheSize=p_cacheSize;
		if(p_cacheSize == Integer.MAX_VALUE)
		{
			// Unbounded caches use a default map; otherwise capacity starts at twice the limit,
			// e.g. limit 50 gives 100.
			m_cacheHash = new HashMap<Object, LRUCacheEntry>();
		}
		else
		{
			m_cacheHash = new HashMap<Object, LRUCacheEntry>(p_cacheSize * 2);
		}
	}

	/**
	* Look for key "p_key" in the cache
	* If found...
	*	1) put it at the front of the Q,
	*	2) return the object it contains
	* otherwise, return null
	*/
	public synchronized Object find(Object p_key)
	{
		// Looking an entry up also moves it to the front of the queue.
		LRUCacheEntry l_cacheEntry = findLRUCacheEntry(p_key);
		Object l_cacheEntryObject = null;
	
		if (l_cacheEntry != null)
		{
			l_cacheEntryObject = l_cacheEntry.getObject();
		}

		return l_cacheEntryObject;
	}

	/**
	* Look for key "p_key" in the cache
	* If found...
	*	1) put it at the front of the Q,
	*	2) return the LRUCacheEntry that contains it
	* otherwise, return null
	*/
	public synchronized LRUCacheEntry findLRUCacheEntry(Object p_key)
	{
		LRUCacheEntry l_cacheEntry = m_cacheHash.get(p_key);

		if(l_cacheEntry!=null)
		{
			// Moving to the front: unlink from the current spot, then link before the old head.
			if(l_cacheEntry!=m_first)
			{
				if(l_cacheEntry==m_last)
				{
					l_cacheEntry.m_prev.m_next=null;
					m_last=l_cacheEntry.m_prev;
				}
				else
				{
					l_cacheEntry.m_next.m_prev=l_cacheEntry.m_prev;
					l_cacheEntry.m_prev.m_next=l_cacheEntry.m_next;
				}
				m_first.m_prev = l_cacheEntry;
				l_cacheEntry.m_next = m_first;
				l_cacheEntry.m_prev = null;
				m_first = l_cacheEntry;
			}
		}
		return l_cacheEntry;
	}

	/**
	 * Returns number of entries in the cache.
	 * @return number of entries in the cache.
	 */
	public int size()
	{
		return m_currentSize;
	}

	/**
	 * Returns the hash table size.
	 * @return the hash table size.
	 */
	public int hashTableSize()
	{
		// Read without the lock, so it can differ from size() during a concurrent change.
		return m_cacheHash.size();
	}

	/**
	 * Returns the first object in the cache.
	 * @return the first object in the cache.
	 */
	public synchronized Object getFirstObject()
	{
		if (m_first == null)
		{
			return null;
		}

		return m_first.m_o;
	}

	/**
	 * Returns the last object in the cache.
	 * @return the last object in the cache.
	 */
	public synchronized Object getLastObject()
	{
		if (m_last == null)
		{
			return null;
		}

		return m_last.m_o;
	}

	/**
	 * Returns the key associated with the first object in the cache.
	 * @return the key associated with the first object in the cache.
	 */
	public synchronized Object getFirstKey()
	{
		if (m_first == null)
		{
			// Null is returned for an empty cache; a null key stored in the map reads the same.
			return null;
		}

		return m_first.m_key;
	}


	/**
	 * Returns the key associated with the last object in the cache.
	 * @return the key associated with the last object in the cache.
	 */
	public synchronized Object getLastKey()
	{
		if (m_last == null)
		{
			return null;
		}

		return m_last.m_key;
	}


	/**
	 * Returns an unmodifiable set of keys to objects that are currently in the LRUCache.
	 */
	public synchronized Set<Object> getAllKeys()
	{
		// Returns a snapshot copy, so later cache changes do not show in the set.
		return Collections.unmodifiableSet(new HashSet<Object>(m_cacheHash.keySet()));
	}


	/**
	* Add a key/object pair to the cache
	* If the pair does not already exist in the cache, the
	* Pair is added to cache. If the cache exceeds it number of
	* elements, then the LRU objects are discarded.
	* If the pair already exists in the cache, then the pair
	* is not added or updated.
	*
	* @param p_key The key for the object to add.
	* @param p_object The object to add.
	* @return The LRUCacheEntry for the added key/object pair, or
	* the LRUCacheEntry of the already existing item in the cache.
	* 
	*/
	public synchronized LRUCacheEntry add(Object p_key, Object p_object) throws InternalException
	{
		// check for existence of the key
		LRUCacheEntry l_cacheEntry = findLRUCacheEntry(p_key);
		if(l_cacheEntry != null)
		{
			return l_cacheEntry;
		}

		l_cacheEntry = new LRUCacheEntry();
		l_cacheEntry.m_o = p_object;
		l_cacheEntry.m_key = p_key;

		// At or over the limit the new entry is pushed first and then the tail is discarded,
		// keeping size at the limit.
		if(m_currentSize >= m_cacheSize)
		{
			internalAdd(l_cacheEntry);
			discard(m_last);
		}
		else
		{
			internalAdd(l_cacheEntry);
		}

		return l_cacheEntry;
	}


	/**
	* Add a cache entry to the cache
	* If we exceed the max currentSize value, use the discard function to consolidate
	* 
	* If the key already exists, nothing is added.
	*/
	public synchronized void add(LRUCacheEntry p_cacheEntry) throws InternalException
	{

		// check for existence of the key
		if(find(p_cacheEntry.m_key) != null)
		{
			return;
		}

		if(m_currentSize >= m_cacheSize)
		{
			internalAdd(p_cacheEntry);
			discard(m_last);
		}
		else
		{
			internalAdd(p_cacheEntry);
		}
	}


	/**
	* Remove the record with key "p_key" from the cache
	* If it exists, return its cache entry
	* Otherwise return null
	*/
	public synchronized LRUCacheEntry remove(Object p_key)
	{
		LRUCacheEntry l_cacheEntry = m_cacheHash.get(p_key);

		if(l_cacheEntry == null)
		{
			return null;
		}

		internalRemove(l_cacheEntry);
		return l_cacheEntry;
	}

	/**
	* override this function to discard the old cache entries in some way different
	* than discarding the last one in the queue
	* 
	* Remove the object p_entry from the Q, delete this item from the hashtable
	*/	
	protected synchronized void discard(LRUCacheEntry p_entry) throws InternalException
	{
		internalRemove(p_entry);
	}

	/**
	 * The caller must have checked the key is absent, or the map would point to the new entry
	 * while the old one stays linked.
	 */
	private void internalAdd(LRUCacheEntry p_entry)
	{
		if(m_first == null)
		{
			m_first=p_entry;
			m_last=p_entry;
		}
		else
		{
			p_entry.m_prev = null;
			p_entry.m_next = m_first;
			m_first.m_prev = p_entry;
			m_first = p_entry;
		}

		m_cacheHash.put(p_entry.m_key,p_entry);
		m_currentSize++;
	}

	/**
	 * The entry must currently be linked in this cache; its own m_next and m_prev are left as they
	 * were.
	 */
	private void internalRemove(LRUCacheEntry p_entry)
	{
		if(p_entry == m_last)
		{
			if(p_entry == m_first)
			{
				m_first = null;
				m_last = null;
			}
			else
			{
				p_entry.m_prev.m_next = null;
				m_last = p_entry.m_prev;
			}
		}
		else if(p_entry == m_first)
		{
			p_entry.m_next.m_prev = null;
			m_first = p_entry.m_next;
		}
		else
		{
			p_entry.m_next.m_prev = p_entry.m_prev;
			p_entry.m_prev.m_next = p_entry.m_next;
		}

		m_cacheHash.remove(p_entry.m_key);
		m_currentSize--;
	}


	/**
	 * m_first is the most recently used entry and m_last the least; every linked entry is also in
	 * m_cacheHash.
	 */
	private int m_currentSize = 0;
	private Map<Object, LRUCacheEntry> m_cacheHash;
	private LRUCacheEntry m_first;
	private LRUCacheEntry m_last;

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/LRU/LRUCache.java#21 $");
	}

}
