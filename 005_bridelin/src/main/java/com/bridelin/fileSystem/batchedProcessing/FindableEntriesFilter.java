/*
 * Narrows batches of directory entries to the findable ones. Each batch is passed to
 * Directory.getFindableEntriesOnlyBatchwise together with the name of the last findable entry of
 * the previous batch. That name is the only state kept between calls, so initializeFilter has to
 * run before a new sequence of batches starts.
 */
package com.bridelin.fileSystem.batchedProcessing;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

import java.util.List;
import java.util.Vector;

public class FindableEntriesFilter implements BatchOperationFilter
{


				@Override
				public void initializeFilter()
				{
						// Clears the carried name, so the next filterEntries call starts without a
						// previous batch.
						m_rightMostFindablePath = "";
				}


				@Override
				public Vector<DirectoryEntry> filterEntries(List<DirectoryEntry> p_entries, String p_parentDirName, Context p_context)
				throws StorageServerException
				{
						//They must be sorted in the same manner as in the database
						Vector<DirectoryEntry> l_entriesVector = Directory.getFindableEntriesOnlyBatchwise(p_parentDirName, true, p_entries, m_rightMostFindablePath);

						// An empty result keeps the previous name, so a batch with no findable
						// entries does not lose the position reached so far.
						if (l_entriesVector.size() > 0)
						{
								m_rightMostFindablePath = l_entriesVector.get(l_entriesVector.size() - 1).getName();
						}

						return l_entriesVector;
				}


				@Override
				public boolean canUseFilterFor(BatchedFileSystemOperator.TargetEntryType p_targetEntryType)
				{
						// Only the FILES_AND_FOLDERS target type is accepted; every other value
						// returns false.
						if (p_targetEntryType != BatchedFileSystemOperator.TargetEntryType.FILES_AND_FOLDERS)
						{
								return false;
						}

						return true;
				}

				private String m_rightMostFindablePath = "";


				static
				{
						ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/batchedProcessing/FindableEntriesFilter.java#4 $");
				}
}
