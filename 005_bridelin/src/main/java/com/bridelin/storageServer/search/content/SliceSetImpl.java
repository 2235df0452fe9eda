/*
 * Holds a fixed set of index slices keyed by slice id and answers lookups by id or by status. Each
 * set it returns is built fresh from the internal map, so callers cannot change the collection
 * through them.
 */
package com.bridelin.storageServer.search.content;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.SliceSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Collection of up-to-date index slices.
 */
public class SliceSetImpl implements SliceSet
{
	static
	  {
	  	ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/SliceSetImpl.java#2 $" );
	  }
	
	
    public Set<IndexSlice> getProductionIndexes()
    {
        return getSlicesByStatus(IndexSlice.SliceStatus.PRODUCTION);
    }
	public Set<IndexSlice>	getPreparedIndexes()
	{
		return getSlicesByStatus(IndexSlice.SliceStatus.PREPARATION);
	}
	public Set<IndexSlice>	getAllIndexes()
	{
		// A new HashSet copy each call, so adding to or removing from it leaves the slices here
		// untouched.
		return new HashSet<IndexSlice>(m_slices.values());
	}
	public IndexSlice 		getSliceById(final int p_id)
	{
		// Returns null when no slice has this id.
		return m_slices.get(p_id);
	}
	public Set<Integer> 	getAllSlicesIds()
	{
		// The id set is copied and then wrapped as unmodifiable, so it neither changes later nor
		// accepts changes.
		return Collections.unmodifiableSet(new HashSet<Integer>(m_slices.keySet()));
	}
	
	/* Constructor */
    SliceSetImpl(final Set<IndexSlice> p_slices)
    {
        for (final IndexSlice l_slice : p_slices)
        {
        	// Slices sharing an id overwrite each other, so the last one seen in the input set's
        	// iteration order is kept.
        	m_slices.put(l_slice.getId(), l_slice);
        }
    }
	private Set<IndexSlice> getSlicesByStatus(final IndexSlice.SliceStatus p_targetStatus)
    {
        final Set<IndexSlice> l_result = new HashSet<IndexSlice>();
        for (final IndexSlice l_slice : m_slices.values())
        {
            // Statuses are compared with ==, and each call scans all slices to build a new mutable
            // result set.
            if (p_targetStatus == l_slice.getStatus())
            {
            	l_result.add(l_slice);
            }
        }
        return l_result;
    }

	
    private Map<Integer, IndexSlice> m_slices = new TreeMap<Integer, IndexSlice>();
}
