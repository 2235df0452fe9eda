package com.bridelin.installer.util;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.LRU.LRUCache;

/**
 * A process-wide map from old to new principal ids, filled during an upgrade so each old id only
 * has to be resolved once.
 */
public class PrincipalUpgradeCache
{

	/**
	 * Get the one instance of this object
	 *
	 */
	public synchronized static PrincipalUpgradeCache getInstance()
	{
		// The method is synchronized, so concurrent first calls still create exactly one instance.
		if( m_singleton == null )
		{
			m_singleton = new PrincipalUpgradeCache();
		}
		
		return m_singleton;

	}// getInstance

	/**
	 * Look up the new principal id for an old principal id
	 */
	public String getPrincipalId( String p_oldPrincipalId )
	{
		// Returns null when the id was never added or has already been evicted, so callers have to
		// be able to look the id up again.
		return (String)(m_principalIdCache.find( p_oldPrincipalId ));

	}// getPrincipalId

	/**
	 * Remember the new principal id for an old principal id
	 */
	public void addPrincipalId( String p_oldPrincipalId, String p_newPrincipalId ) throws InternalException
	{
		m_principalIdCache.add( p_oldPrincipalId, p_newPrincipalId );
		
	}// addPrincipalId

	/**
	 * Private constructor
	 */
	private PrincipalUpgradeCache()
	{
		// The cache is bounded at 50000 entries; beyond that the least recently used mappings are
		// dropped.
		m_principalIdCache = new LRUCache( PRINCIPAL_ID_CACHE_SIZE );

	}// constructor

	// Stores old principalIds as keys, and new principalIds as values
	private LRUCache m_principalIdCache = null;
	
	private static final int PRINCIPAL_ID_CACHE_SIZE = 50000; 
	private static PrincipalUpgradeCache m_singleton = null;

	 static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/PrincipalUpgradeCache.java#3 $");
	}

}
