package com.bridelin.workflow.jetengine.definitions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.LRU.LRUCacheEntry;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * @see DefinitionLRUCache
 *
 */
public class DefinitionLRUCacheEntry extends LRUCacheEntry {

	/*
	 * Cache entry that additionally keeps the digest of the cached definition.
	 */
	
	/**
	 * Main constructor for definition cache entry 
	 * @param p_id - unique value to associate the definition with, e.g. the definition id
	 * @param p_definition the definition to be cached
	 * @param p_digest  digest of the definition
	 */
	public DefinitionLRUCacheEntry(String p_id, ProcessDefinition p_definition, String p_digest) {
		super();		
		m_key = p_id;
		m_o = p_definition;
		m_digest = p_digest;		
	}

	/**
	 * Method to get ids of the next cached entries.
	 * 
	 * @param p_count number of next ids to return
	 * @return list (max p_count) of definition ids in the cache, starting from this current object id.
	 */
	public List<String> getNextIds(int p_count) {
		
		List<String> l_list = new ArrayList<String>();
		
		//trivial check to populate a single object or no objects
		if(p_count <= 0 )
			return l_list;
		
		//always add your own key!
		l_list.add((String)getKey());
		
		// Walks the m_next links from this entry, so the order follows the LRU list, and stops
		// early at the end of the chain.
		DefinitionLRUCacheEntry l_nextEntry = (DefinitionLRUCacheEntry)m_next;
		// Runs p_count-1 times because this entry's key already fills one slot; for example,
		// p_count 3 returns this key plus at most two more.
		for (int i=0; i< p_count-1;++i) 
		{
			if(l_nextEntry == null)
				return l_list;
			
			l_list.add((String)l_nextEntry.getKey());
			l_nextEntry = (DefinitionLRUCacheEntry)l_nextEntry.m_next;
				
		}
		//got p_count number of elements
		return l_list;		
	}
	
	
	/**
	 * Helper method to get digest of the entry.
	 * @return
	 */
	public String getDigest() {
		return m_digest;
	}
	
	// -- attribs
	private String m_digest = ""; //Digest to identify
	
	//-- class version and repository
	static {
    	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/definitions/DefinitionLRUCacheEntry.java#6 $");
	}
}
