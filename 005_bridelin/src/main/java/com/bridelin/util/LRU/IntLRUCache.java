package com.bridelin.util.LRU;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.IntHashMap;

/************************************************************************
* A least-recently-used cache with hashtable-type lookup.
* A queue of the objects is maintained.
* If the queue grows larger than the max size, old items are removed.
* When newly added items are added, they are placed at the front of the Q
* Each time an item is fetched, it is also placed at the front of the Q
************************************************************************/
public class IntLRUCache
{
	
	private int m_cacheSize;
	
	public IntLRUCache()
	{
		this(Integer.MAX_VALUE);
	}
		
	public IntLRUCache(int p_cacheSize)
	{
		m_cacheSize=p_cacheSize;
		if(p_cacheSize==Integer.MAX_VALUE)
		{
			m_cacheHash = new IntHashMap<IntLRUCacheEntry>();
		}
		else
		{
			// Initial capacity is twice the limit; for example a limit of 100 starts the map at
			// 200 slots.
			m_cacheHash = new IntHashMap<IntLRUCacheEntry>(p_cacheSize*2);
		}
	}

	/**
	* Look for key "p_key" in the cache
	* If found...
	*	1) put it at the front of the Q,
	*	2) return the object it contains
	* otherwise, return null
	*/
	public synchronized Object find(int p_key)
	{
		IntLRUCacheEntry l_cacheEntry = m_cacheHash.get(p_key);
		if(l_cacheEntry==null)
			return null;
		
		if (l_cacheEntry!=m_first)
			{
			if(l_cacheEntry==m_last)
			{
				// Unlinking the tail moves m_last back one entry before the entry is relinked at
				// the head.
				l_cacheEntry.m_prev.m_next=null;
				m_last=l_cacheEntry.m_prev;
			}
			else
			{
				l_cacheEntry.m_next.m_prev=l_cacheEntry.m_prev;
				l_cacheEntry.m_prev.m_next=l_cacheEntry.m_next;
			}
			// The entry is relinked in front of the old head, and m_prev is cleared last so the
			// head has no predecessor.
			l_cacheEntry.m_next=m_first;
			m_first.m_prev=l_cacheEntry;
			m_first=l_cacheEntry;
			l_cacheEntry.m_prev=null;
			}
		return l_cacheEntry.m_o;
		
			
	}

	public int size()
	{
		// Read without the lock, so the value may lag a concurrent add or remove.
		return m_currentSize;
	}
	
	public int hashTableSize()
	{
		return m_cacheHash.size();
	}
	
	public synchronized Object getFirstObject()
	{
		if (m_first == null)
			return null;
		return m_first.m_o;
	}
	
	public synchronized Object getLastObject()
	{
		if (m_last == null)
			return null;
		return m_last.m_o;
	}
	
	public synchronized int getFirstKey()
	{
		// An empty cache returns Integer.MIN_VALUE, which a stored key of that value cannot be
		// told apart from.
		if (m_first == null)
			return Integer.MIN_VALUE;
		return m_first.m_key;
	}
	
	public synchronized int getLastKey()
	{
		if (m_last == null)
			return Integer.MIN_VALUE;
		return m_last.m_key;
	}
	
	
	/**
	* Add a key/object pair to the cache
	* If we exceed the max currentSize value, use the discard function to consolidate
	* 
	* If the key already exists, nothing is added.
	*/
	public synchronized void add(int p_key, Object p_object) throws InternalException
	{
	
		// check for existence of the key
		if(find(p_key) != null)
		{
			return;
		}
		
		IntLRUCacheEntry l_cacheEntry=new IntLRUCacheEntry();
		l_cacheEntry.m_o=p_object;
		l_cacheEntry.m_key=p_key;
		
		// When full, the new entry goes in first and the tail is discarded after, so the new entry
		// is never the one evicted unless the limit is zero.
		if(m_currentSize>=m_cacheSize)
		{
			internalAdd(l_cacheEntry);
			discard(m_last);
		}
		else
		{
			internalAdd(l_cacheEntry);
		}
	}


	/**
	* Add a cache entry to the cache
	* If we exceed the max currentSize value, use the discard function to consolidate
	* 
	* If the key already exists, nothing is added.
	*/
	public synchronized void add(IntLRUCacheEntry p_cacheEntry) throws InternalException
	{
	
		// check for existence of the key
		if(find(p_cacheEntry.m_key) != null)
		{
			return;
		}
				
		if(m_currentSize>=m_cacheSize)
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
	public synchronized IntLRUCacheEntry remove(int p_key) throws InternalException
	{
		IntLRUCacheEntry l_cacheEntry = m_cacheHash.get(p_key);
		if(l_cacheEntry==null)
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
	protected void discard(IntLRUCacheEntry p_entry) throws InternalException
	{
		internalRemove(p_entry);
	}

	
	/**
	 * Pushes at the head and registers the key; the caller must ensure the key is not already
	 * present.
	 */
	private void internalAdd(IntLRUCacheEntry p_entry)
	{
		if(m_first==null)
		{
			m_first=p_entry;
			m_last=p_entry;
		}
		else
		{
			p_entry.m_prev=null;
			p_entry.m_next=m_first;
			m_first.m_prev=p_entry;
			m_first=p_entry;
		}
			
		m_cacheHash.put(p_entry.m_key,p_entry);
		m_currentSize++;
	}

	/**
	 * Handles four cases: only entry, tail, head, middle; the removed entry keeps its old links.
	 */
	private void internalRemove(IntLRUCacheEntry p_entry) throws InternalException
	{
		if(p_entry==m_last)
		{
			if(p_entry==m_first)
			{
				m_first=null;
				m_last=null;
			}
			else
			{
				p_entry.m_prev.m_next=null;
				m_last=p_entry.m_prev;
			}
		}
		else if(p_entry==m_first)
		{
			p_entry.m_next.m_prev=null;
			m_first=p_entry.m_next;
		}
		else
		{
			p_entry.m_next.m_prev=p_entry.m_prev;
			p_entry.m_prev.m_next=p_entry.m_next;
		}
	
		m_cacheHash.remove(p_entry.m_key);
		m_currentSize--;
	}
		
	/**
	 * Entries form a doubly linked list from m_first (most recent) to m_last (least recent), with
	 * every entry also in m_cacheHash by key.
	 */
	private int m_currentSize=0;
	private IntHashMap<IntLRUCacheEntry> m_cacheHash;
	private IntLRUCacheEntry m_first;
	private IntLRUCacheEntry m_last;
	
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/LRU/IntLRUCache.java#17 $");
	}

}
