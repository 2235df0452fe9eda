/*
 * Traversal step that writes one table row for each visited entry, describing how that entry
 * stands in the search index. Each call checks that search is ready and the index is mounted, then
 * gets the search index from a newly created ContentSearch3. It reads either the production or the
 * staging status of the entry and asks the request manager whether the entry is already scheduled.
 * It then passes five columns to the table logger: the abbreviated status, the scheduled flag, a
 * file or folder marker, the base name and the parent name.
 */
package com.bridelin.storageServer.search.content.index;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperation;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.content.ContentSearch3;
import com.bridelin.storageServer.api.search.content.ContentSearchFactory;
import com.bridelin.storageServer.api.search.content.index.IndexEntry;
import com.bridelin.storageServer.api.search.content.index.SearchIndex2;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.engine.IndexingRequestManager;
import com.bridelin.util.ApirunTableLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs the index status of each traversed entry as a table row.
 *
 * @see ApirunTableLogger
 */
public class EntryStatusOperation extends BatchedFileSystemOperation
	{
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/EntryStatusOperation.java#7 $");
		}

	/**
	 * True selects the production indexing status for every row, and false selects the staging
	 * status.
	 */
	public EntryStatusOperation(boolean p_checkProduction, ApirunTableLogger p_utility)
		{
		m_checkProduction = p_checkProduction;
		m_utility = p_utility;
		}

	/**
	 * Performs current operation on current entry.
	 *
	 * @param p_entry the current entry to be checked
	 * @param p_direction the direction
	 * @param p_context the context to be used
	 */
	@Override 
	public void doOperationOnOneEntry(FileSystemEntry p_entry, BatchedFileSystemOperation.TraversingDirection p_direction, Context p_context) throws BridelinException
		{
		// do not perform this task if the index volume has gone out
		if (!SearchConfiguration.getInstance().isSearchReady())
			throw new StorageServerException("Search has been disabled.", p_context);

		if (!SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.SEARCHING))
			throw new StorageServerException("Index directory not available.", p_context);

		List<String> l_entryInfo = new ArrayList<String>();

		ContentSearch3 l_inst = ContentSearchFactory.createContentSearch3();
		SearchIndex2 l_searchIndex = (SearchIndex2)l_inst.getSearchIndex();
		// A new content search instance and index entry are created on each call; the cast
		// requires the returned index to be a SearchIndex2, otherwise a ClassCastException
		// follows.
		IndexEntry l_entry = l_searchIndex.createIndexEntry(p_entry.getName(), p_entry.getVirtualServer());

		SearchIndex2.IndexingStatus l_indexingStatus = m_checkProduction ? l_searchIndex.getIndexingStatus(l_entry, p_context) : l_searchIndex.getStagingStatus(l_entry, p_context);
		boolean l_isScheduled = IndexingRequestManager.getInstance().isScheduled(p_entry.getName(), p_entry.getVirtualServer(), p_context);
		// Anything that is not a FileSystemFile is reported as a folder ("D").
		boolean l_isFile = p_entry instanceof FileSystemFile;
		String l_parentName = FileSystemUtil.getParentFullName(p_entry.getName());

		// Example: a folder that is already scheduled and whose metadata changed starts its row
		// with "MDCHG", "Y", "D", followed by its base name and parent path.
		l_entryInfo.add(abbreviate(l_indexingStatus));
		l_entryInfo.add(l_isScheduled ? "Y" : "N");
		l_entryInfo.add(l_isFile ? "F" : "D");
		l_entryInfo.add(FileSystemUtil.getBaseName(p_entry.getName()));
		l_entryInfo.add(l_parentName);
		m_utility.logTableRow(l_entryInfo);
		}

	/**
	 * Gets file system traversal for callback functionality.
	 *
	 * @return the traversal type for callback functionality
	 */
	@Override
	public BatchedFileSystemOperator.TraversalType getOperationTraversalType()
		{
		// Requests the DOWN_ONLY traversal type, the same one the preparation check operation
		// uses.
		return BatchedFileSystemOperator.TraversalType.DOWN_ONLY;
		}

	/**
	 * Maps each status to a fixed five-letter code. A constant with no case here returns null, and
	 * that null becomes the row's first column; a null status makes the switch throw a
	 * NullPointerException.
	 */
	private static String abbreviate(SearchIndex2.IndexingStatus p_status) {
		switch (p_status){
		case CONTENT_CHANGED: return "CTCHG";
		case CONTENT_FAILED : return "CTFLD";
		case EXCLUDED_MISSING : return "EXCLM"; 
		case EXCLUDED_PRESENT : return "EXCLP";
		case INDEXED : return "INDXD"; 
		case METADATA_CHANGED : return "MDCHG"; 
		case MISSING : return "MSSNG";
		}
		return null;
	}

	private final boolean m_checkProduction;
	private final ApirunTableLogger m_utility;
	}
