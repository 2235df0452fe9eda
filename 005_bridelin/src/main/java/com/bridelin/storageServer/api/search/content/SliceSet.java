package com.bridelin.storageServer.api.search.content;

import com.bridelin.storageServer.api.search.IndexSlice;

import java.util.Set;

/**
 * The index slices configured at one time, split into production and prepared slices.
 */
public interface SliceSet
{
	Set<IndexSlice> getProductionIndexes();

	Set<IndexSlice> getPreparedIndexes();

	/**
	 * Both groups together: the production and the prepared slices.
	 */
	Set<IndexSlice> getAllIndexes();

	/**
	 * @return the slice with the given ID, or null if there is none.
	 */
	IndexSlice getSliceById(int p_id);

	Set<Integer> getAllSlicesIds();
}
