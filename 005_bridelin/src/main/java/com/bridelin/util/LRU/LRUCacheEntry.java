/*
 * Stores one cached object and its key as a node in LRUCache's doubly linked queue.
 */
package com.bridelin.util.LRU;

import com.bridelin.common.api.ClassVersionCache;

public class LRUCacheEntry
{
	protected Object m_o;
	protected Object m_key;
	protected LRUCacheEntry m_next;
	/**
	 * Points toward newer entries; null on the front node.
	 */
	protected LRUCacheEntry m_prev;

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/LRU/LRUCacheEntry.java#16 $");
	}

	public Object getKey()
	{
		return m_key;
	}

	public Object getObject()
	{
		return m_o;
	}
}
