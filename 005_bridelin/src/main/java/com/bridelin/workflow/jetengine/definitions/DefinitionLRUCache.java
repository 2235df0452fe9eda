package com.bridelin.workflow.jetengine.definitions;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.LRU.LRUCache;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.graph.def.ProcessDefinitionImpl;

import java.util.HashMap;

public class DefinitionLRUCache extends LRUCache {
			
	/**
	 * Read once at class load from the runtime property, defaulting to 60 entries; later property
	 * changes do not resize the cache.
	 */
	private static final int INITIAL_SIZE = RuntimeProperties.getInstance().getIntegerValue("DefinitionLRUCache.cacheSize", 60);
			
	/** Constructor */
	public DefinitionLRUCache() 
	{
		super(INITIAL_SIZE);
	}
	
	/*
	Adds a definition to the cache and remembers the id under the given digest,
	so that the id can later be found by digest.
	 */
	public synchronized
	void	addDefinition(String p_id,
							   ProcessDefinition p_definition,
							   String p_digest)
	throws InternalException
	{		
		
		DefinitionLRUCacheEntry l_entry = new DefinitionLRUCacheEntry(p_id, p_definition, p_digest);
		// The entry must be in the LRU list before its digest is mapped, so findByDigest never
		// returns an id that was not added.
		super.add(l_entry);
		// A second definition with the same digest overwrites the mapping, and discarding either
		// entry removes the digest for both.
		m_digestHash.put(p_digest, p_id);
	}
	
	public ProcessDefinitionImpl find(String p_key)
	{
		// Not synchronized, unlike the other accessors; callers such as DefinitionStorage lock
		// around it themselves.
		return (ProcessDefinitionImpl)super.find(p_key);
	}
	
	/**
	 * Finds the id of the cached definition with the given digest.
	 * @param p_digest
	 * @return the definition id, or null if none is cached with this digest
	 */
	public synchronized String findByDigest(String p_digest) {
		return m_digestHash.get(p_digest);	
	}
	
	/**
	 * Getter for the LRU cache init size.
	 * @return
	 */
	public static int getCacheInitSize() {
		return INITIAL_SIZE;
	}
	
	/**
	 * discards the entry and removes its digest from the digest hash
	 * @param p_entry
	 * @throws InternalException
	 */
	protected synchronized
	void	discard(DefinitionLRUCacheEntry p_entry)
	throws InternalException
	{
		super.discard(p_entry);
		// Keeps the digest map in step with eviction so it never points at an id no longer cached.
		m_digestHash.remove(p_entry.getDigest());
	}
	
	//- private attributes -//
	private HashMap<String,String> m_digestHash = new HashMap<String,String>();
	
	//-- class version and repository
	static {
    	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/definitions/DefinitionLRUCache.java#9 $");
	}
	
}
