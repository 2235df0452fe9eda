package com.bridelin.fileSystem.batchedProcessing;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.QueryRange;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryMissingException;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.RuntimeProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * This class provides iterating through directory contents, in such a way that the number of entries returned per iteration does not
 * exceed a certain limit. It is aimed at processing of large directories.
 * Among iterations is not assumed any particular alphabetical (or other) order on entries.
 *
 */
public class DirectoryContentIterator
{
	
		/**
		* General use constructor.
		*/
		public DirectoryContentIterator(VirtualServer p_virtualServer,
						String p_fullPath,
						FileSystemDirectory.FileTypeFilter p_fileTypeFilter,
						int p_batchSize,
						boolean p_recursive,
						long p_skipEntriesNumber)
		throws InternalException
		{

				m_virtualServer = p_virtualServer;

				m_fullPath = p_fullPath;

				//this constructor is only for directory iteration at this moment
				if (StringUtils.isBlank(p_fullPath)
								|| p_fullPath.trim().equals("/"))
				{
						throw new InternalException("Received invalid value for the target directory full path: " + p_fullPath);
				}

				m_fileTypeFilter = p_fileTypeFilter;
				
				m_batchSize = p_batchSize;

				if (m_batchSize <= 0)
				{
						// The batch size must be positive. A value of zero or less is rejected
						// here.
						throw new InternalException("Received invalid value for batch size: " + p_batchSize);
				}

				m_recursive = p_recursive;
				
				if(p_skipEntriesNumber < 0)
				{
						throw new InternalException("Received negative value for number of entries to skip: " + p_skipEntriesNumber);
				}
				
				if(p_skipEntriesNumber > 0)
				{
						// The next load starts right after the skipped entries. A skip of 10 sets
						// the counter to 9, so the next range starts at position 10.
						m_lastLoadedIntoCacheIndex = p_skipEntriesNumber - 1;
				}

		}


		/**
		* This method keeps retrieving new chunks of entry IDs till up to the batch size number of entries is found,
		* or not more entries are to be found.
		* 
		* The batch size is never expected to change or be reset,
		* calling this method many times will fetch batches in the size initialy passed in the constructor.
		*/
		public List<DirectoryEntry> getNextBatch(boolean p_lockEntries, Context p_context)
		throws BridelinException
		{
				List<DirectoryEntry> l_entries = new ArrayList<>();

				// IDs that resolve to null or to unreadable entries still use up cache positions,
				// so filling one batch may take several cache reloads.
				while (l_entries.size() < m_batchSize
								&& entriesAvailableForNextBatch())
				{
						// The cache is reloaded only on the first call, or when it is used up
						// while the database still holds more IDs.
						if(m_entryIdCache == null
										|| (m_entryIdCacheIndex >= m_entryIdCache.size()
										&& entriesAvailableForNextBatch()))
						{
								loadNewBatchOfEntryIDs(p_context);
								
								m_entryIdCacheIndex = 0;
						}
						
						for (int l_entryId : m_entryIdCache.subList(m_entryIdCacheIndex, m_entryIdCache.size()))
						{
								// The first pass through the loop always loads the cache, so
								// m_docstore is set before it is used here.
								DirectoryEntry l_entry = DirectoryEntry.findFromEntryID(DirectoryEntry.getEntryID(l_entryId, m_docstore), p_lockEntries, (ContextImpl) p_context);

								if (l_entry != null
												&& p_context.isEntryReadable(l_entry))
								{
										l_entries.add(l_entry);
								}
								
								//This method is written in the way that it returns max batch of entries in one call
								m_entryIdCacheIndex ++;
								
								// Stopping here leaves m_entryIdCacheIndex on the next unread ID,
								// so the next call resumes from it.
								if (l_entries.size() >= m_batchSize)
								{
										break;
								}
						}
				}

				return l_entries;
		}

		public boolean entriesAvailableForNextBatch()
		{
				// This is true before the first load, and afterwards while cached IDs remain or
				// the database has not been read to its end.
				return m_entryIdCache == null
												|| m_entryIdCacheIndex < m_entryIdCache.size()
												|| m_allEntryIdsLoadedFromDatabase == false;
		}

		/**
		 * Requests up to ENTRY_ID_CACHE_SIZE + 1 positions past the counter. With a size of 200000
		 * and a counter of 0, the range starts at 1 and ends at 200001.
		 */
		private void loadNewBatchOfEntryIDs(Context p_context)
		throws BridelinException
		{
				//we retrieve the range of entries following those already loaded into the cache,
				//one more than the cache size to find out whether further entries remain
				
				QueryRange l_range = new QueryRange(m_lastLoadedIntoCacheIndex + 1,
												m_lastLoadedIntoCacheIndex + ENTRY_ID_CACHE_SIZE + 1,
												false);

				// The root is looked up again on every load, so a root that is no longer a
				// directory, or is in another docstore, stops the iteration.
				DirectoryEntry l_root = DirectoryEntry.find(m_virtualServer, m_fullPath, false, (ContextImpl) p_context);

				if(l_root instanceof Directory)
				{
					m_entryIdCache = null;
						m_entryIdCache = ((Directory) l_root).getDirectoryContentsInternalEntryIds(m_recursive,
										m_fileTypeFilter,
										true,
										l_range);
						
						//the extra entry was returned, so more entries remain in the database
						if(m_entryIdCache.size() == ENTRY_ID_CACHE_SIZE + 1)
						{
								m_allEntryIdsLoadedFromDatabase = false;
								
								//need to be removed so it does not interfere with the range loading
								m_entryIdCache.remove(m_entryIdCache.size() - 1);
						}
						else if(m_entryIdCache.size() > ENTRY_ID_CACHE_SIZE)
						{
								// More than ENTRY_ID_CACHE_SIZE + 1 IDs is outside the requested
								// range and is treated as a storage error.
								throw new StorageServerException("Invalid number of entries returned", p_context);
						}
						else
						{
								// A short range means the end of the directory contents has been
								// reached.
								m_allEntryIdsLoadedFromDatabase = true;
						}
				}
				else
				{
						throw new EntryMissingException("Root not directory: " + m_fullPath, p_context);
				}

				//Checking if the target directory is not in a different docstore,
				//and if this is not the first invocation of this method
				if (m_docstore == null)
				{
						// Every ID in the cache is turned into an entry using m_docstore, so all
						// loads must come from the same docstore.
						m_docstore = l_root.getDocstoreName();
				}
				else if (!m_docstore.equals(l_root.getDocstoreName()))
				{
						throw new EntryMissingException("Docstore changed for root: " + m_fullPath, p_context);
				}
				
				//first batch, let the iteration start from the root
				if(m_lastLoadedIntoCacheIndex == 0)
				{
						// On the first load the counter becomes the number of child IDs fetched,
						// and only then is the root's own ID put at the front, so the root comes
						// out of the first batch. With 50 children fetched, the counter is 50 and
						// the cache holds 51 IDs.
						m_lastLoadedIntoCacheIndex =  m_entryIdCache.size();
						
						m_entryIdCache.add(0, DirectoryEntry.parseIDFromEntryID(l_root.getEntryID()));
				}
				else
				{
						m_lastLoadedIntoCacheIndex += m_entryIdCache.size();
				}
		}
		
		
		/**
		 * This stays null until the first load. After the first load it can hold
		 * ENTRY_ID_CACHE_SIZE + 1 IDs, because the root ID is added.
		 */
		private List<Integer> m_entryIdCache = null;
		
		/**
		* Mark for the next batch start
		*/
		private int m_entryIdCacheIndex = 0;
		
		/**
		* Size of the maintained cache of entry IDs.
		* Bigger cache size means more memory needed but less queries to the database.
		*/
		private final int ENTRY_ID_CACHE_SIZE = RuntimeProperties.getInstance().getIntegerValue("DirectoryContentIterator.entryIdCacheSize", 200000);
		
		/**
		* Index of the top of the cache, the next loading will start one entry over this.
		*/
		private long m_lastLoadedIntoCacheIndex = 0;
		
		/*
		* True once the last range of entry IDs has been loaded from the database.
		*/
		private boolean m_allEntryIdsLoadedFromDatabase = false;
		
		private VirtualServer m_virtualServer;
		private String m_fullPath;
		private FileSystemDirectory.FileTypeFilter m_fileTypeFilter;
		private String m_docstore;
		private boolean m_recursive = false;
		private int m_batchSize;
		
		static {
				ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/batchedProcessing/DirectoryContentIterator.java#4 $");
		}
}
