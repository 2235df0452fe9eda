package com.bridelin.storageServer.search.content.index.config;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.search.content.IndexAdminManagerImpl;
import com.bridelin.storageServer.search.content.IndexManager;

/**
 * Move reconfigurator moves given production index from one
 * location to another.
 * 
 */
public class MoveIndexReconfigurator extends IndexReconfiguratorBase 
{
	/** Slice to move to other location */
	private final IndexSlice m_sliceToMove;
	/** New location of slice */
	private final String m_newLocation;
	
	/**
	 * Creates an instance of mover reconfigurator with certain parameters
	 * @param p_sliceToMove slice which is moved (must be in production state)
	 * @param p_newLocation new location 
	 * @param p_manager index manager
	 */
	public MoveIndexReconfigurator(IndexSlice p_sliceToMove, String p_newLocation,
	        IndexManager p_manager)
	{
		super(p_manager);
		m_sliceToMove = p_sliceToMove;
		m_newLocation = p_newLocation;
	}
	
	@Override
	public void validate(Context p_context) throws BridelinException
	{
		if(!searchEnabled())
		{
			throw new IndexConfigurationException("Search must be enabled", p_context);
		}
		// Only production slices qualify, and preparation must be empty so the copy created below
		// is the only prepared slice.
		if(IndexSlice.SliceStatus.PRODUCTION != m_sliceToMove.getStatus())
		{
			throw new IndexConfigurationException("Only production index can be moved", p_context); 
		}
		if(doPreparedIndexesExist())
		{
			throw new IndexConfigurationException("Prepared indexes must not exist", p_context);
		}
		if(locationAlreadyUsed(m_newLocation))
		{
			throw new IndexConfigurationException("Target location " + m_newLocation + " has been already assigned to an index", p_context);
		}
		if(!isValidLocation(m_newLocation))
		{
			throw new IndexConfigurationException("Index can not be created in " + m_newLocation, p_context);
		}
	}

	@Override
	public void configure(Context p_context) throws BridelinException
	{
		// The copy keeps the name, default flag, tuning values and covered paths of the moved
		// slice. The old slice is not removed here.
		int l_sliceId = IndexAdminManagerImpl.getNextSliceId();
		String l_indexName = m_sliceToMove.getName();
		// create a new index which will contain the same data
		// as old index
		addNewSlice(l_sliceId, l_indexName, m_newLocation, 
			m_sliceToMove.isDefault(), IndexSlice.SliceStatus.PREPARATION, IndexSlice.PreparationStatus.NOT_PREPARED,
			m_sliceToMove.getMergeFactor(), 
			m_sliceToMove.getTermInfoDivisor(), 
			m_sliceToMove.loadCoveredPaths(p_context), 
			ServerGroup.findDefault(p_context), 
			false, p_context);
	}

	
	static 
	{
		ClassVersionCache.addClass(
				"$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/config/MoveIndexReconfigurator.java#2 $");
	}
}
