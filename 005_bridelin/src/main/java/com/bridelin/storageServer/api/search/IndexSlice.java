package com.bridelin.storageServer.api.search;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.search.content.IndexingPath;

import java.util.Set;

/**
 * One slice of the search index: an index location that covers a set of top level directories,
 * or all of them for the global slice.
 */
public interface IndexSlice
{
	/**
	 * Whether a slice is searched in production or is being prepared to replace production slices.
	 */
	public static enum SliceStatus
	{
		/**
		 * A PREPARATION slice replaces production slices only when IndexAdminManager.reconfigure
		 * runs.
		 */
		PRODUCTION,
		PREPARATION
	}

	/**
	 * Progress of a slice in preparation; production slices are NOT_APPLICABLE.
	 */
	public static enum PreparationStatus
	{
		PREPARED,
		NOT_PREPARED,
		NOT_APPLICABLE
	}

	/**
	 * The ID that SliceSet.getSliceById looks up.
	 */
	int getId();

	String getName();

	/**
	 * @return false once the slice has been invalidated by a reconfiguration.
	 */
	boolean isValid();

	/**
	 * Marks the slice as no longer valid, for example after it was removed or replaced.
	 */
	void invalidate();

	/**
	 * @return true if new indexing requests may be queued for this slice.
	 */
	boolean acceptsNewIndexingRequests(Context p_context) throws BridelinException;

	/**
	 * @return the directory holding the index files of this slice.
	 */
	String getPhysicalLocation();

	SliceStatus getStatus();

	PreparationStatus getPreparationStatus(Context p_context) throws BridelinException;

	/**
	 * @return true if this slice covers every path.
	 */
	boolean isGlobal();

	/**
	 * @return true if paths not covered by another slice go to this one.
	 */
	boolean isDefault();

	/**
	 * @return true if the given path lies in a top level directory this slice covers.
	 */
	boolean covers(IndexingPath p_path);

	/**
	 * Loads the paths through the caller's context, so unlike covers it can fail.
	 */
	Set<IndexingPath> loadCoveredPaths(Context p_context) throws BridelinException;

	int getMergeFactor();

	int getTermInfoDivisor();

	ServerGroup getManagingServerGroup();
}
