/*
 * Stores one cached object and its int key as a node in IntLRUCache's doubly linked queue.
 */
package com.bridelin.util.LRU;

import com.bridelin.common.api.ClassVersionCache;

public class IntLRUCacheEntry
{
	protected Object m_o;
	protected int m_key;
	/**
	 * Points toward older entries; null on the last node.
	 */
	protected IntLRUCacheEntry m_next;
	protected IntLRUCacheEntry m_prev;
	
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/LRU/IntLRUCacheEntry.java#16 $");
	}

	public int getKey()
	{
		return m_key;
	}
	
	public Object getObject()
	{
		return m_o;
	}
}
