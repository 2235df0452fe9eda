package com.bridelin.storageServer.api.search.content;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.index.config.NewIndexSliceConfiguration;
import com.bridelin.storageServer.api.search.content.index.config.SliceConfigurationChanges;

import java.util.Set;

/**
 * Administers the slices of the search index: adding, removing, splitting, merging and moving
 * slices, and changing the paths and parameters of a slice. Changes to slices in preparation
 * take effect when reconfigure is called.
 */
public interface IndexAdminManager
{
	SliceSet getIndexes() throws BridelinException;

	boolean doesIndexExistIn(String p_physicalLocation) throws BridelinException;

	/**
	 * The analyzer is given by class name as a String, not as an instance.
	 */
	void createIndex(String p_indexToCreate, String p_luceneAnalyzerClass) throws BridelinException;

	long getPendingRequests(IndexSlice p_targetSlice, Context p_submitterContext) throws BridelinException;

	void addGlobalIndex(String p_physicalLocation, Context p_submitterContext) throws BridelinException;

	void removeGlobalIndex(Context p_submitterContext) throws BridelinException;

	/**
	 * Sets hold each path once, by full path and virtual server together, as IndexingPath.equals
	 * defines.
	 */
	void addDirectories(IndexSlice p_sliceToModify, Set<IndexingPath> p_pathsToAdd, Context p_submitterContext) throws BridelinException;

	void removeDirectories(IndexSlice p_sliceToModify, Set<IndexingPath> p_pathsToRemove, Context p_submitterContext) throws BridelinException;

	void modifyIndexParameters(IndexSlice p_sliceToModify, SliceConfigurationChanges p_config, Context p_submitterContext) throws BridelinException;

	void unlink(IndexSlice p_slice, Context p_submitterContext) throws BridelinException;

	void cancelPreparation(Context p_submitterContext) throws BridelinException;

	/**
	 * Prepare calls only stage slices in preparation. Searches keep using the production slices
	 * until reconfigure applies the change.
	 */
	void prepareSplit(IndexSlice p_sliceToSplit, Set<NewIndexSliceConfiguration> p_newPreparedIndexes, Context p_submitterContext) throws BridelinException;

	void prepareMergeIndexes(Set<IndexSlice> p_slicesToMerge, String p_newSliceLocation, String p_newSliceName, Context p_submitterContext) throws BridelinException;

	void prepareMoveIndex(IndexSlice p_sliceToMove, String p_newIndexLocation, Context p_submitterContext) throws BridelinException;

	void addIndex(NewIndexSliceConfiguration p_indexToAdd, Context p_submitterContext) throws BridelinException;

	/**
	 * Applies the staged changes. Slices invalidated by the reconfiguration report isValid false,
	 * so fetch fresh ones with getIndexes afterwards.
	 */
	void reconfigure(Context p_submitterContext) throws BridelinException;

	void markSlicePrepared(IndexSlice p_slice, Context p_submitterContext) throws BridelinException;

	/**
	 * p_isProduction chooses whether the described slice is a production or a prepared slice.
	 */
	SliceConfigurationChanges createExistingSliceConfiguration(String p_sliceName, String p_physicalLocation, int p_mergeFactor, int p_memoryDivisor, boolean p_isProduction, ServerGroup p_managingServerGroup) throws BridelinException;

	NewIndexSliceConfiguration createNewSliceConfiguration(String p_name, String p_physicalLocation, Set<IndexingPath> p_indexingPath, boolean p_isProduction) throws BridelinException;
}
