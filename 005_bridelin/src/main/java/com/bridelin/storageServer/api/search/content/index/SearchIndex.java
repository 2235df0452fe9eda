package com.bridelin.storageServer.api.search.content.index;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

import java.io.File;

/**
 * The index a content search runs against; indexing requests are applied to it.
 */
public interface SearchIndex
{
	/**
	 * Adds the entry to the index.
	 */
	void add(IndexEntry p_entry, Context p_context) throws BridelinException;

	/**
	 * Replaces the indexed data of the entry.
	 */
	void update(IndexEntry p_entry, Context p_context) throws BridelinException;

	/**
	 * Removes the entry from the index.
	 */
	void remove(IndexEntry p_entry, Context p_context) throws BridelinException;

	/**
	 * Merges the index segments to speed up searching.
	 */
	void optimize();

	/**
	 * @return the number of modified entries after which the index is optimized; 0 means never.
	 */
	int getOptimizeSize();

	/**
	 * Rebuilds or verifies the index, logging to the given file.
	 *
	 * @param p_mode the reindex mode.
	 */
	void reindex(int p_mode, File p_logFile) throws BridelinException;
}
