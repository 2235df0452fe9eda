package com.bridelin.storageServer.search.content.index.config;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.search.content.IndexAdminManagerImpl;
import com.bridelin.storageServer.search.content.IndexManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Merging reconfigurator merges a set of indexes into one 
 * index.
 */
public class MergeIndexesReconfigurator extends IndexReconfiguratorBase
{
	/** Set of slices which wil be merged */
	private final Set<IndexSlice> m_slicesToMerge;
	/** Location of new index */
	private final String m_newSliceLocation;
	/** New index name */
	private final String m_newSliceName;
	
	/**
	 * Creates an instance of new reconfigurator
	 * @param p_slicesToMerge slices which will be merged
	 * @param p_newSliceLocation location where the new merged index will be created
	 * @param p_newSliceName name of index
	 * @param p_manager index manager
	 */
	public MergeIndexesReconfigurator(Set<IndexSlice> p_slicesToMerge, String p_newSliceLocation, 
		String p_newSliceName, IndexManager p_manager)
	{
		super(p_manager);
		// The slices are copied so that later changes to the caller's set do not affect validation
		// or the merge.
		m_slicesToMerge = Collections.unmodifiableSet(new HashSet<IndexSlice>(p_slicesToMerge));
		m_newSliceLocation = p_newSliceLocation;
		m_newSliceName = p_newSliceName;
	}
	
	/**
	 * Validate operation parameters
	 * @param p_context request context
	 * @throws com.bridelin.common.api.BridelinException
	 */
	public void validate(Context p_context) throws BridelinException
	{
		if(!searchEnabled())
		{
			throw new IndexConfigurationException("Search must be enabled", p_context);
		}
		if(!isValidName(m_newSliceName))
		{
			throw new IndexConfigurationException("Invalid name specified " + m_newSliceName, p_context);
		}
		// The location collision check runs before the file system check, so a location that is
		// already in use reports that error first.
		if(locationAlreadyUsed(m_newSliceLocation))
		{
			throw new IndexConfigurationException("Target location " + m_newSliceLocation + " has been already assigned to an index", p_context);
		}
		if(!isValidLocation(m_newSliceLocation))
		{
			throw new IndexConfigurationException("Index can not be created in " + m_newSliceLocation, p_context);
		}
		if(doesGlobalIndexExist())
		{
			throw new IndexConfigurationException("Global index must not be defined", p_context);
		}
		// Fewer than two slices, including an empty set, is rejected.
		if(m_slicesToMerge.size() <= 1)
		{
			throw new IndexConfigurationException("At least two indexes must be merged", p_context);
		}
		// A merge creates a preparation slice, so only one preparation at a time is allowed.
		if(doPreparedIndexesExist())
		{
			throw new IndexConfigurationException("No prepared indexes must exist", p_context);
		}
	}
	
	/**
	 * Configure reconfigured so that it reflects desired operation
	 * @param p_context request context
	 * @throws com.bridelin.common.api.BridelinException
	 */
	public void configure(Context p_context) throws BridelinException
	{
		// The id has to come from getNextSliceId, as addNewSlice requires.
		int l_sliceId = IndexAdminManagerImpl.getNextSliceId();
		Set<IndexingPath> l_pathsToIndex = new HashSet<IndexingPath>();
		for(IndexSlice l_mergedSlice : m_slicesToMerge)
		{
			// Paths are unioned; a path covered by several merged slices appears once.
			l_pathsToIndex.addAll(l_mergedSlice.loadCoveredPaths(p_context));
		}
		// The merged slice becomes default if any source slice was default.
		boolean l_isDefault = containsDefaultIndex(m_slicesToMerge);
		// The merged slice starts in preparation with default tuning values, and the source slices
		// stay in place.
		addNewSlice(l_sliceId, m_newSliceName, m_newSliceLocation, l_isDefault, IndexSlice.SliceStatus.PREPARATION, 
			IndexSlice.PreparationStatus.NOT_PREPARED, DEFAULT_MERGE_FACTOR, DEFAULT_TERMINFO_DIVISOR, 
			l_pathsToIndex, ServerGroup.findDefault(p_context), false, p_context);
	}

	
	static 
	{
		ClassVersionCache.addClass(
				"$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/config/MergeIndexesReconfigurator.java#2 $");
	}
}
