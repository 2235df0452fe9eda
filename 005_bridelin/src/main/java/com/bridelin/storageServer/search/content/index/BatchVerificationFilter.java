/*
 * Adapts a per-entry VerificationFilter to batched file system processing. Each batch of directory
 * entries is reduced to those the wrapped filter accepts, and the filter declares itself usable
 * only for traversals over both files and folders. No setup is needed, so initializeFilter may be
 * called in any order or not at all.
 */
package com.bridelin.storageServer.search.content.index;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.batchedProcessing.BatchOperationFilter;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.search.content.index.VerificationFilter;

import java.util.ArrayList;
import java.util.List;

public class BatchVerificationFilter implements BatchOperationFilter
	{
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/BatchVerificationFilter.java#2 $");
		}

	/**
	 * Creates a batch filter backed by the given verification filter.
	 * 
	 * @param p_filter the verification filter used by this batch filter
	 */
	public BatchVerificationFilter(VerificationFilter p_filter)
		{
		m_filter = p_filter;
		}

	/* (non-Javadoc)
	 * @see com.bridelin.fileSystem.batchedProcessing.BatchOperationFilter#initializeFilter()
	 */
	@Override
	public void initializeFilter() throws BridelinException
		{
		}

	/* (non-Javadoc)
	 * @see com.bridelin.fileSystem.batchedProcessing.BatchOperationFilter#filterEntries(java.util.List, java.lang.String, com.bridelin.security.api.Context)
	 */
	@Override
	public List<DirectoryEntry> filterEntries(List<DirectoryEntry> p_entries, String p_parentDirName, Context p_context) throws BridelinException
		{
		// A new list is returned and the input list is left untouched. Entry order is kept, an
		// empty input gives an empty list, and the parent directory name is not used.
		List<DirectoryEntry> l_output = new ArrayList<DirectoryEntry>();
		for(DirectoryEntry l_de : p_entries)
			{
			// Any exception from the wrapped filter propagates, and the entries gathered so far
			// are dropped.
			if(m_filter.shouldVerify(l_de, p_context))
				{
				l_output.add(l_de);
				}
			}
		return l_output;
		}

	/* (non-Javadoc)
	 * @see com.bridelin.fileSystem.batchedProcessing.BatchOperationFilter#canUseFilterFor(com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator.TargetEntryType)
	 */
	@Override
	public boolean canUseFilterFor(BatchedFileSystemOperator.TargetEntryType p_targetEntryType)
		{
		// Calling equals on the constant means a null target type yields false instead of an
		// exception.
		return BatchedFileSystemOperator.TargetEntryType.FILES_AND_FOLDERS.equals(p_targetEntryType);
		}

	private final VerificationFilter m_filter;
	}
