package com.bridelin.storageServer.search.engine;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.IndexAdminManager;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.search.content.IndexManager;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.engine.sql.IndexingRequestManagerSql;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.docflow.InstanceOutOfSyncException;
import com.bridelin.workflow.jetengine.JetEngineException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is there to organize and store (schedule) indexing and parsing requests
 */

public class IndexingRequestManager
{
	/**
	 * Defines the run mode in which the search plug-in works.
	 * Parsing requests are passed to the document parser service,
	 * indexing requests are added to the actual Lucene index
	 */
	public enum ProcessingMode
	{
		PARSING, INDEXING
	}

	/**
	 * Operations that can be requested for inserted requests
	 */
	public enum OperationType
	{
		/**
		 * Parse and insert as new entry
		 */
		ADD, // parse and add as new
		/**
		 * Parse and update existing entry
		 */
		UPDATE, // parse and update
		/**
		 * Remove the entry from the index
		 */
		REMOVE; // remove
	}

	/**
	 * The priority limit for requests to be loaded
	 */
	public enum RequestPriority
	{
		ALL_REQUESTS, LOW_PRIO_ONLY
	}


	/**
	 * Special check time value that imposes no limits on "how old" an row
	 * can be to still be counted.
	 */
	public static final long UNLIMITED_CHECK_TIME = Long.MIN_VALUE;


	/**
	 * Returns a new unique ID to be assigned to the request.
	 * 
	 * @return the new unique request ID
	 */
	public static int getNextRequestId()
	{
		int l_uniqueId = -1;

		try
		{
			l_uniqueId = SequenceGenerator.getNextval("xy_indexing_request");
		}
		catch (InternalException l_ex)
		{
			XSSLog.logException(0, "IndexingRequestManager:72", "Getting request ID failed. Using backup ID.", l_ex); //$NON-NLS-1$ //$NON-NLS-2$
			Random l_random = new Random(System.currentTimeMillis());
			// The fallback ID comes from the range 0..99999 and is seeded with the clock. It is
			// not unique: two failures in the same millisecond yield the same ID, and it can
			// collide with IDs from the sequence.
			l_uniqueId = l_random.nextInt(100000);
		}
		return l_uniqueId;
	}


	/**
	 * Returns a new unique integer number (unique for the duration of the application's
	 * life) for usage in thread names
	 * 
	 * @return a new unique integer number
	 */
	public static int getUniqueIdForThreadNames()
	{
		// The counter starts at 1 and is atomic, so concurrent callers get distinct values until
		// the int overflows.
		return m_threadIds.getAndIncrement();
	}


	/**
	 * Returns a new unique ID to be used by one indexing layer.
	 * 
	 * @return the new unique owner ID
	 */
	public static int getUniqueRowOwnerId()
	{
		int l_uniqueId = -1;

		try
		{
			l_uniqueId = SequenceGenerator.getNextval("xy_row_owner_id");
		}
		catch (InternalException l_ex)
		{
			XSSLog.logException(0, "IndexingRequestManager:85", "Getting unique owner ID failed. Using backup ID.", l_ex); //$NON-NLS-1$ //$NON-NLS-2$
			Random l_random = new Random(System.currentTimeMillis());
			// Same fallback as for request IDs. Owner IDs from here can repeat, and 0 is among the
			// possible values, which getNextOrphanedParsingRow rejects as an owner.
			l_uniqueId = l_random.nextInt(100000);
		}
		return l_uniqueId;
	}


	/**
	 * Singleton pattern accessor
	 * 
	 * @return the one instance of this class
	 */
	public static synchronized IndexingRequestManager getInstance()
	{
		// The whole accessor is synchronized, so creation is serialized and only one instance is
		// ever built.
		if (m_instance == null)
		{
			m_instance = new IndexingRequestManager();
		}
		return m_instance;
	}


	/**
	 * Verifies if the service could parse pending parsing requests in the given document
	 * store. It doesn't mean it has to parse it - some of them may be assigned to other layers.
	 * 
	 * @param p_docstore
	 *            the docstore to search in, mustn't be <code>null</code>
	 * @param p_context
	 * @return <code>true</code> if there are parsing requests, <code>false</code> otherwise
	 * @throws StorageServerException
	 *             for all internal errors
	 */
	public boolean hasPendingParsingRequests(DocumentStore p_docstore, Context p_context) throws StorageServerException
	{
		boolean l_hasPending = false;
		try
		{
			// find out if there's anything to parse in this docstore
			JDBCConnection l_docstoreConn = ((ContextImpl) p_context).getDBConnection(p_docstore.getName());

			IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);

			l_hasPending = l_docStoreSql.hasPendingParsingRequests(l_docstoreConn);
		}
		catch (StorageServerException l_sse)
		{
			// just pass the exception thru
			throw l_sse;
		}
		catch (InternalException l_ex)
		{
			throw new StorageServerException("Exception while getting pending requests", l_ex, p_context);  //$NON-NLS-1$
		}

		return l_hasPending;
	}


	/**
	 * Verifies if the service has pending indexing requests in the given document store
	 * 
	 * @param p_slice
	 *            the slice to look at, mustn't be <code>null</code>
	 * @param p_docstore
	 *            the docstore to search in, mustn't be <code>null</code>
	 * @param p_context
	 * @return <code>true</code> if there are indexing requests, <code>false</code> otherwise
	 * @throws StorageServerException
	 */
	public boolean hasPendingIndexingRequests(IndexSlice p_slice, DocumentStore p_docstore, Context p_context)
			throws StorageServerException
	{
		boolean l_hasPending = false;
		try
		{// find out if there's anything to add to a lucene index in this docstore
			JDBCConnection l_docstoreConn = ((ContextImpl) p_context).getDBConnection(p_docstore.getName());
			IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);
			l_hasPending = l_docStoreSql.hasPendingIndexingRequests(p_slice, l_docstoreConn);
		}
		catch (StorageServerException l_sse)
		{
			// just pass the exception thru
			throw l_sse;
		}
		catch (InternalException l_ex)
		{
			throw new StorageServerException("Exception while getting pending requests", l_ex, p_context);  //$NON-NLS-1$
		}

		return l_hasPending;
	}


	/**
	 * Verifies if the index's target slice has pending preparation activity in any document store
	 * or in the global remove queue
	 * 
	 * @param p_slice
	 *            the slice to look at, mustn't be <code>null</code>
	 * @param p_context
	 * @return <code>true</code> if there are pending prepare requests, <code>false</code> otherwise
	 * @throws StorageServerException
	 */
	public boolean hasPendingPrepareRequests(IndexSlice p_slice, Context p_context) throws StorageServerException
	{
		try
		{
			// for all docstores
			for (String l_dsName: DocumentStore.getAllDocumentStoreNames(p_context))
			{
				// per examined slice-store combination
				JDBCConnection l_docstoreConn = ((ContextImpl) p_context).getDBConnection(l_dsName);
				IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);

				if (l_docStoreSql.isPreparePending(p_slice.getId(), l_docstoreConn))
				{
					return true;
				}
			}
			// for global remove row
			JDBCConnection l_globalConn = ((ContextImpl) p_context).getBaseDBConnection();
			IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_globalConn.sqlClassLookup(SQL_HANDLER);
			if (l_docStoreSql.isGlobalPreparePending(p_slice.getId(), l_globalConn))
			{
				return true;
			}

			return false;
		}
		catch (StorageServerException l_sse)
		{
			// just pass the exception thru
			throw l_sse;
		}
		catch (InternalException l_ex)
		{
			throw new StorageServerException("Exception while getting pending requests", l_ex, p_context);  //$NON-NLS-1$
		}
	}


	/**
	 * Checks if the indexing request with the given ID exists in the given docstore.
	 * Considers indexing requests *only*, ignoring e.g. parsing requests
	 * with the the same ID (if ID was incidental identical to a parsing request
	 * - they are generated independently).
	 * 
	 * @param p_docstore
	 *            the set of DB tables to look at, mustn't be <code>null</code>
	 * @param p_requestId
	 *            the request ID to check
	 * @param p_context
	 * @return <code>true</code> if there is a request with the specified ID, <code>false</code> otherwise
	 * @throws StorageServerException
	 *             for all internal errors
	 */
	public boolean indexingRequestExists(DocumentStore p_docstore, int p_requestId, Context p_context)
			throws StorageServerException
	{
		boolean l_requestExists = false;

		try
		{
			JDBCConnection l_docstoreConn = ((ContextImpl) p_context).getDBConnection(p_docstore.getName());

			IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);

			l_requestExists = l_docStoreSql.indexingRequestExists(p_requestId, l_docstoreConn);
		}
		catch (StorageServerException l_sse)
		{
			throw l_sse;
		}

		catch (InternalException l_ex)
		{
			throw new StorageServerException("Exception while getting pending requests", l_ex, p_context);  //$NON-NLS-1$
		}

		return l_requestExists;
	}


	/**
	 * Checks if the parsing request with the given ID exists in the given docstore.
	 * Considers parsing requests *only*, ignoring e.g. indexing requests
	 * with the the same ID (if ID was incidental identical to an indexing request
	 * - they are generated independently).
	 * 
	 * @param p_docstore
	 *            the set of DB tables to look at, mustn't be <code>null</code>
	 * @param p_requestId
	 *            the request ID to check
	 * @param p_context
	 * @return <code>true</code> if there is a request with the specified ID, <code>false</code> otherwise
	 * @throws StorageServerException
	 *             for all internal errors
	 */
	public boolean parsingRequestExists(DocumentStore p_docstore, int p_requestId, Context p_context)
			throws StorageServerException
	{
		boolean l_requestExists = false;

		try
		{
			JDBCConnection l_docstoreConn = ((ContextImpl) p_context).getDBConnection(p_docstore.getName());

			IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);

			l_requestExists = l_docStoreSql.parsingRequestExists(p_requestId, l_docstoreConn);
		}
		catch (StorageServerException l_sse)
		{
			throw l_sse;
		}

		catch (InternalException l_ex)
		{
			throw new StorageServerException("Exception while getting pending requests", l_ex, p_context);  //$NON-NLS-1$
		}

		return l_requestExists;
	}


	/**
	 * Inserts a request with the given path, type and source for all relevant target indexes
	 * into the proper docstore.
	 * 
	 * @param p_path
	 *            the full path of the entry, mustn't be <code>null</code>
	 * @param p_operationType
	 *            the kind of operation requested, mustn't be <code>null</code>
	 * @param p_source
	 *            the origin of the request, mustn't be <code>null</code>
	 * @param p_context
	 * @throws StorageServerException
	 *             if any internal error occurs
	 */
	public static void insertRequest(IndexingPath p_path,
									OperationType p_operationType,
									IndexingRequest.RequestSource p_source,
									Context p_context) throws StorageServerException
	{
		try
		{
			// Check if there's such an existing file to trigger the request for
			FileSystemEntry l_fse = FileSystem.findEntry(p_path.getVirtualServer(), p_path.getFullPath(), false, p_context);
			// An existing entry gets a parse or remove request in its own docstore. A missing
			// entry has no path ID or docstore, so only the global remove queue, keyed by full
			// path, can take it.
			if (l_fse != null)
			{
				// if so, then get the target slices for the entry
				IndexManager l_manager = SearchConfiguration.getInstance().getIndexManager();
				SliceSet l_set = l_manager.getAssignedIndexesForUpdate(p_path);

				IndexSlice l_primary = null;
				IndexSlice l_secondary = null;

				List<IndexSlice> l_targeSlices = new ArrayList<IndexSlice>(l_set.getProductionIndexes());
				// With no production index, nothing is inserted for an existing entry at all. Only
				// the first production slice and the first prepared slice are used.
				if (!l_targeSlices.isEmpty())
				{
					l_primary = l_targeSlices.get(0);
					// now check if it can get into the secondary index - only if something else is in pre-deployment state
					List<IndexSlice> l_prepSlices = new ArrayList<IndexSlice>(l_set.getPreparedIndexes());
					if (!l_prepSlices.isEmpty())
					{
						l_secondary = l_prepSlices.get(0);
					}
					// The secondary (prepared) slice is passed only when a production slice
					// exists; the primary may never be null below.
					getInstance().insertRequest(l_fse, p_operationType, p_source, l_primary, l_secondary, p_context);
				}
			}
			else
			{
				// if not, then a remove request in the global remove queue of the slices
				getInstance().insertRemoveRequest(p_path, p_source, p_context);
			}
		}
		catch (StorageServerException l_sse)
		{
			// just pass the exception thru
			throw l_sse;
		}
		catch (BridelinException l_ex)
		{
			throw new StorageServerException("Exception while inserting request", l_ex, p_context);  //$NON-NLS-1$
		}
	}


	/**
	 * Inserts a request with the given source for processing using the given index (slices) into the
	 * correct docstore.
	 * 
	 * @param p_fileSystemEntry
	 *            the file system entry to process
	 * @param p_operationType
	 *            the kind of operation requested
	 * @param p_source
	 *            the origin of the request
	 * @param p_primaryIndex
	 *            the primary (production) index for this request
	 * @param p_secondaryIndex
	 *            the secondary (prepared, for multi-index-layer update cases) index for this request. Can be <code>null</code>.
	 * @param p_context
	 * @throws StorageServerException
	 *             if any internal error occurs
	 */
	public void insertRequest(FileSystemEntry p_fileSystemEntry,
								OperationType p_operationType,
								IndexingRequest.RequestSource p_source,
								IndexSlice p_primaryIndex,
								IndexSlice p_secondaryIndex,
								Context p_context) throws StorageServerException
	{
		if (p_fileSystemEntry == null)
		{
			throw new StorageServerException("File system entry may not be null", p_context);  //$NON-NLS-1$
		}

		try
		{
			// The cast assumes every entry is a DirectoryEntry. Any other type throws
			// ClassCastException, which the catch clauses here don't convert.
			String l_docstoreName = ((DirectoryEntry) p_fileSystemEntry).getDocstoreName();
			DocumentStore l_docstore = DocumentStore.findDocumentStore(l_docstoreName, p_context);

			int l_entryPathId = ( (DirectoryEntry) p_fileSystemEntry).getPathID();

			// Entries that aren't files, such as directories, keep an empty digest.
			String l_digest = ""; //$NON-NLS-1$
			if (p_fileSystemEntry instanceof FileSystemFile)
			{
				l_digest = ( (FileSystemFile) p_fileSystemEntry).getFileVersionDigest();
			}

			insertRequest(l_docstore, l_entryPathId, l_digest, p_operationType, p_source, p_primaryIndex, p_secondaryIndex, p_context);
		}
		catch (StorageServerException l_sse)
		{
			// just pass the exception thru
			throw l_sse;
		}
		catch (BridelinException l_ex)
		{
			throw new StorageServerException("Exception while inserting request", l_ex, p_context);  //$NON-NLS-1$
		}
	}


	/**
	 * Enqueues a REMOVE entry in the DB for the given path and parts of the index.
	 * Resolves the index configuration at the given path for the index-removal requests.
	 * 
	 * @param p_path
	 *            the path if the entry to be removed from all configured index parts
	 * @param p_source
	 *            defines where the particular event to remove the entry's data originates from
	 * @param p_context
	 * @throws StorageServerException
	 *             if anything goes wrong
	 */
	public void insertRemoveRequest(IndexingPath p_path, IndexingRequest.RequestSource p_source, Context p_context)
			throws StorageServerException
	{
		try
		{
			IndexManager l_manager = SearchConfiguration.getInstance().getIndexManager();
			SliceSet l_set = l_manager.getAssignedIndexesForUpdate(p_path);

			IndexSlice l_primary = null;
			IndexSlice l_secondary = null;

			List<IndexSlice> l_prodSlices = new ArrayList<IndexSlice>(l_set.getProductionIndexes());
			if (!l_prodSlices.isEmpty())
			{
				l_primary = l_prodSlices.get(0);
				// Null is checked as well as emptiness because the slice set may hold null
				// elements. Each slice gets its own remove row with its own request ID.
				if (l_primary != null)
				{
					insertReconfigRemoveRequest(p_path, l_primary, p_source, p_context);
				}
			}
			List<IndexSlice> l_prepSlices = new ArrayList<IndexSlice>(l_set.getPreparedIndexes());
			if (!l_prepSlices.isEmpty())
			{
				l_secondary = l_prepSlices.get(0);
				if (l_secondary != null)
				{
					insertReconfigRemoveRequest(p_path, l_secondary, p_source, p_context);
				}
			}
		}
		catch (StorageServerException l_sse)
		{
			// just pass the exception thru
			throw l_sse;
		}
		catch (InternalException l_ex)
		{
			throw new StorageServerException("Exception while inserting remove request", l_ex, p_context);  //$NON-NLS-1$
		}
		catch (BridelinException l_ex)
		{
			throw new StorageServerException("Exception while inserting remove request", l_ex, p_context);  //$NON-NLS-1$
		}
	}


	/**
	 * Enqueues a REMOVE entry in the DB for the given path and parts of the index.
	 * Used when processing index-reconfiguration remove-requests, associates the request with the given
	 * index and overrides the index configuration used for the removal request.
	 * 
	 * @param p_path
	 *            the path of the entry to be removed from the target index
	 * @param p_targetSlice
	 *            the slice from which the entry has to be removed
	 * @param p_requestSource
	 *            defines where the particular event to remove the entry's data originates from
	 * @param p_context
	 * @throws StorageServerException
	 *             if anything goes wrong
	 */
	public void insertReconfigRemoveRequest(IndexingPath p_path,
											IndexSlice p_targetSlice,
											IndexingRequest.RequestSource p_requestSource,
											Context p_context) throws StorageServerException
	{
		try
		{
			// the global remove queue is reached thru the base connection
			JDBCConnection l_baseConn = ((ContextImpl) p_context).getBaseDBConnection();
			IndexingRequestManagerSql l_sqlHandler = (IndexingRequestManagerSql) l_baseConn.sqlClassLookup(SQL_HANDLER);
			int l_vsId = p_path.getVirtualServer().getID();
			l_sqlHandler.insertRemovedEntryRequest(getNextRequestId(), p_path.getFullPath(), l_vsId, p_requestSource, p_targetSlice.getId(),
													l_baseConn);
		}
		catch (StorageServerException l_sse)
		{
			// just pass the exception thru
			throw l_sse;
		}
		catch (InternalException l_ex)
		{
			throw new StorageServerException("Exception while inserting remove request", l_ex, p_context);  //$NON-NLS-1$
		}
	}


	/**
	 * Removes a removal request from the removal queue and retrieves the data needed to process the removal event.
	 * 
	 * @param p_slice
	 *            the index for which a removal request is to be retrieved
	 * @param p_context
	 * @return the key data identifying the index entry to be removed from the index slice or <code>null</code> if there is none.
	 * @throws StorageServerException
	 *             if anything goes wrong
	 */
	public IndexEntryToRemove getAndRemoveNextRemoved(IndexSlice p_slice, Context p_context) throws StorageServerException
	{
		try
		{
			JDBCConnection l_baseConn = ((ContextImpl) p_context).getBaseDBConnection();
			IndexingRequestManagerSql l_sqlHandler = (IndexingRequestManagerSql) l_baseConn.sqlClassLookup(SQL_HANDLER);
			return l_sqlHandler.getAndRemoveNextRemoved(p_slice, l_baseConn);
		}
		catch (StorageServerException l_sse)
		{
			// just pass the exception thru
			throw l_sse;
		}
		catch (InternalException l_ex)
		{
			throw new StorageServerException("Exception while removing removal request", l_ex, p_context);  //$NON-NLS-1$
		}
	}


	/**
	 * Removes an entry pointing to an invalid slice index from the removal queue.
	 * 
	 * @param p_existingIndexes
	 *            a set of the IDs of all existing indexes
	 * @param p_context
	 * @return the result of the removal of an orphaned entry from the removal queue
	 * @throws StorageServerException
	 *             if anything goes wrong
	 */
	public boolean removeNextOrphanedRemoved(Set<Integer> p_existingIndexes, Context p_context) throws StorageServerException
	{
		try
		{
			JDBCConnection l_baseConn = ((ContextImpl) p_context).getBaseDBConnection();
			IndexingRequestManagerSql l_sqlHandler = (IndexingRequestManagerSql) l_baseConn.sqlClassLookup(SQL_HANDLER);
			return l_sqlHandler.removeOrphanedFromRemoval(p_existingIndexes, l_baseConn);
		}
		catch (StorageServerException l_sse)
		{
			// just pass the exception thru
			throw l_sse;
		}
		catch (InternalException l_ex)
		{
			throw new StorageServerException("Exception while removing orphaned removal request", l_ex, p_context); //$NON-NLS-1$
		}
	}


	/**
	 * Checks whether the given path is concurrently targeted by a removal request
	 * 
	 * @param p_entryPathId
	 *            the request path id
	 * @param p_docstore
	 *            the parsing request docstore
	 * @param p_context
	 * @return <code>true</code> if the is a corresponding remove request, <code>false</code> otherwise
	 * @throws StorageServerException
	 */
	public boolean checkPathBeingRemoved(int p_entryPathId, DocumentStore p_docstore, Context p_context) throws StorageServerException
	{
		try
		{
			JDBCConnection l_docstoreConn = ((ContextImpl) p_context).getDBConnection(p_docstore.getName());

			IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);
			return l_docStoreSql.checkPathBeingRemoved(p_entryPathId, l_docstoreConn);
		}
		catch (StorageServerException l_sse)
		{
			// just pass the exception thru
			throw l_sse;
		}
		catch (InternalException l_ex)
		{
			throw new StorageServerException("Exception checking removal request", l_ex, p_context); //$NON-NLS-1$
		}
	}


	/**
	 * Returns the request with the given ID in the given docstore.
	 * 
	 * @param p_id
	 *            the request ID to look for, mustn't be <code>null</code>
	 * @param p_mode
	 *            the mode for that the request ID is to be checked, mustn't be <code>null</code>
	 * @param p_context
	 * @return the matching request or <code>null</code> if there's none
	 */
	public IndexingRequest getRequestById(IndexingRequestId p_id, ProcessingMode p_mode, Context p_context)
			throws StorageServerException
	{
		try
		{
			return IndexingRequest.loadRequest(p_id, p_mode, p_context);
		}
		catch (JetEngineException l_sse)
		{
			throw new StorageServerException("Exception while loading request", l_sse, p_context); //$NON-NLS-1$
		}
	}


	/**
	 * Retrieves the next orphaned parsing request to process and locks it for the given owner.
	 * Internal errors are passed to the caller.
	 * 
	 * @param p_ownerId
	 *            the ID of the thread asking for the request - the will own and process it, mustn't be 0
	 * @param p_docstore
	 *            the docstore where to look in, mustn't be <code>null</code>
	 * @param p_existingIndexIds
	 *            a set of all valid production and prepared index IDs, mustn't be <code>null</code>
	 * @param p_context
	 * @return the next parsing row with an assigned owner that currently has no associated index or <code>null</code> if the list is empty
	 * @throws BridelinException
	 */
	public IndexingRequest getNextOrphanedParsingRow(int p_ownerId, DocumentStore p_docstore, Set<Integer> p_existingIndexIds, Context p_context)
			throws BridelinException
	{
		// 0 is rejected because it is the value that stands for no owner. The message says null,
		// but the check is on the int.
		if (p_ownerId == 0)
		{
			throw new StorageServerException("Owner can't be null", p_context); //$NON-NLS-1$
		}

		IndexingRequest l_request = null;
		boolean l_requestsExhausted = false;
		// The loop repeats only when a lock attempt loses a race (out of sync) or the loaded row
		// has a primary index. It stops at the first locked row or when the docstore returns the
		// invalid ID.
		while (l_request == null && !l_requestsExhausted)
		{
			IndexingRequestId l_requestId = null;

			// step 1: get an unassigned *or orphaned* row id
			try
			{
				// per examined docstore
				JDBCConnection l_docstoreConn = ((ContextImpl) p_context).getDBConnection(p_docstore.getName());
				IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);
				int l_requestIdentifier = l_docStoreSql.getNextOrphanedParsingId(p_existingIndexIds, l_docstoreConn);
				l_requestId = IndexingRequestId.newRequestId(p_docstore, l_requestIdentifier);
			}
			catch (StorageServerException l_sse)
			{
				// just pass the exception thru
				throw l_sse;
			}
			catch (BridelinException l_ex)
			{
				throw new StorageServerException("Exception while getting next request", l_ex, p_context); //$NON-NLS-1$
			}

			// inner step 0. see if there were any to read from this docstore so far
			l_requestsExhausted = IndexingRequest.INVALID_REQUEST_ID.equals(l_requestId);

			// step 2, if row is not null: load row
			if (!l_requestsExhausted)
			{
				IndexingRequest l_req = IndexingRequest.loadRequest(l_requestId, ProcessingMode.PARSING, p_context);

				// step 3, if row is not null and has no primary index: lock it for the owner
				if (l_req != null && l_req.getPrimaryIndex() == null)
				{
					try
					{
						// The request is assigned only after the lock succeeds, so a request that
						// lost the race is never returned.
						l_req.lockForOwner(p_ownerId);

						l_request = l_req;
					}
					catch (InstanceOutOfSyncException l_ose)
					{
						// set to null only for the sake of readability
						l_req = null;
						// locking failed - try again.
					}
					// any other exceptions are passed up
				}
			}
			// else no more entries
		}
		return l_request;
	}


	/**
	 * Retrieves the next indexing request to process for the given index.
	 * Internal errors are passed to the caller
	 * 
	 * @param p_docstore
	 *            the document store to retrieve the next indexing row from, mustn't be <code>null</code>
	 * @param p_slice
	 *            the index slice to retrieve the next indexing row from, mustn't be <code>null</code>
	 * @param p_context
	 *            the current context
	 * @return the next indexing request for the given slice or <code>null</code> if there is none
	 * @throws StorageServerException
	 */
	public IndexingRequest getNextIndexingRowToProcess(DocumentStore p_docstore, IndexSlice p_slice, Context p_context)
			throws StorageServerException
	{
		IndexingRequest l_request = null;

		try
		{
			JDBCConnection l_docstoreConn = ((ContextImpl) p_context).getDBConnection(p_docstore.getName());

			IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);
			l_request = getNextIndexingRequest(p_docstore, p_slice, l_docstoreConn, l_docStoreSql, p_context);
		}
		catch (StorageServerException l_sse)
		{
		// just pass the exception thru
		throw l_sse;
		}
		catch (BridelinException l_ex)
		{
			throw new StorageServerException("Exception while getting next request", l_ex, p_context);  //$NON-NLS-1$
		}
		return l_request;
	}


	/**
	 * Loads the given amount of parsing requests from the given docstore
	 * with the given priority at max and returns their ids.
	 * 
	 * @param p_docstore
	 *            the docstore from that parsing requests are to be loaded, mustn't be <code>null</code>
	 * @param p_lowEvent
	 *            the priority of the events to load
	 * @param p_requestCount
	 *            the amount of events to return at max
	 * @param p_indexesToLoad
	 *            a set of all production and prepared index IDs, loads only parsing rows that can go into one of the IDs, mustn't be
	 *            <code>null</code>
	 * @param p_context
	 * @return the loaded parsing request ids, grouped by integer key
	 * @throws StorageServerException
	 */
	public Map<Integer, List<Integer>> loadNextParsingBatch(	DocumentStore p_docstore,
																IndexingRequest.RequestSource p_lowEvent,
																int p_requestCount,
																Set<Integer> p_indexesToLoad,
																Context p_context) throws StorageServerException
	{
		Map<Integer, List<Integer>> l_ids = new HashMap<Integer, List<Integer>>();

		try
		{
			// per examined docstore
			JDBCConnection l_docstoreConn = ((ContextImpl) p_context).getDBConnection(p_docstore.getName());
			IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);
			l_ids.putAll(l_docStoreSql.getNextParsingBatch(p_requestCount, p_lowEvent, p_indexesToLoad, l_docstoreConn));
		}
		catch (StorageServerException l_sse)
		{
			// just pass the exception thru
			throw l_sse;
		}
		catch (BridelinException l_ex)
		{
			throw new StorageServerException("Exception while getting next request", l_ex, p_context); //$NON-NLS-1$
		}

		return l_ids;
	}


	/**
	 * Handles requests that have been assigned to a thread for more than p_timeoutMs milliseconds,
	 * using its own admin context.
	 * 
	 * @param p_docstore
	 *            the docstore to look in for stalled requests, mustn't be <code>null</code>
	 * @param p_timeoutMs
	 *            the amount of milliseconds after which an assigned request counts as stalled
	 * @throws BridelinException
	 *             if any error occurs
	 */
	public void removeStalled(DocumentStore p_docstore, long p_timeoutMs) throws BridelinException
	{
		try
		{
			Context l_adminContext = null;
			try
			{
				l_adminContext = AdminUtil.getContextForAdmin("IndexingRequestManager:removeStalled");  //$NON-NLS-1$
				// set the operation type of the admin context unless one is set already
				((ContextImpl) l_adminContext).setOperationTypeIfNotSet(14);

				JDBCConnection l_docstoreConn = ((ContextImpl) l_adminContext).getDBConnection(p_docstore.getName());

				IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);

				l_docStoreSql.removeStalled(p_timeoutMs, l_docstoreConn);

				// The context is set to null only after a successful commit, so the finally block
				// rolls back exactly when the commit wasn't reached.
				l_adminContext.commitContext();
				l_adminContext = null;
			}
			catch (BridelinException l_ex)
			{
				// If getting the admin context itself failed, the context passed here is still
				// null.
				throw new StorageServerException("Exception while removing stalled request", l_ex, l_adminContext); //$NON-NLS-1$
			}
			finally
			{
				if (l_adminContext != null)
				{
					l_adminContext.rollbackContext();
				}
			}
		}
		catch (StorageServerException l_sse)
		{
			// just pass the exception thru
			throw l_sse;
		}
	}


	/**
	 * Checks if the service has pending removal (from the index) requests for the given slice.
	 * 
	 * @param p_sliceToCheck
	 *            the slice to verify, mustn't be <code>null</code>
	 * @param p_context
	 * @return <code>true</code> if there are removal requests, <code>false</code> otherwise
	 * @throws StorageServerException
	 *             for all internal errors
	 */
	public boolean hasPendingRemoveRequest(IndexSlice p_sliceToCheck, Context p_context) throws StorageServerException
	{
		boolean l_hasPending = false;
		try
		{
			JDBCConnection l_baseDbConn = ((ContextImpl) p_context).getBaseDBConnection();

			IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_baseDbConn.sqlClassLookup(SQL_HANDLER);

			l_hasPending = l_docStoreSql.hasPendingRemoveRequest(p_sliceToCheck, l_baseDbConn);
		}
		catch (StorageServerException l_sse)
		{
			// just pass the exception thru
			throw l_sse;
		}
		catch (InternalException l_ex)
		{
			throw new StorageServerException("Exception checking pending requests", l_ex, p_context); //$NON-NLS-1$
		}

		return l_hasPending;
	}


	/**
	 * Returns the number of pending requests in the given document store for the given mode.
	 * 
	 * @param p_documentStore
	 *            the document store to look in for requests
	 * @param p_stopCountingAfter
	 *            the maximum amount of rows to count.
	 * @param p_mode
	 *            the processing mode to get the count for
	 * @param p_context
	 * @return the number of pending requests in the given docstore
	 * @throws StorageServerException
	 *             if anything goes wrong
	 */
	public int getPendingRequestCount(DocumentStore p_documentStore, int p_stopCountingAfter, ProcessingMode p_mode, Context p_context)
			throws StorageServerException
	{
		try
		{
			// per examined docstore
			JDBCConnection l_docstoreConn = ((ContextImpl) p_context).getDBConnection(p_documentStore.getName());
			IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);
			return l_docStoreSql.getPendingRequestCount(p_mode, p_stopCountingAfter, l_docstoreConn);
		}
		catch (StorageServerException l_sse)
		{
			// just pass the exception thru
			throw l_sse;
		}
		catch (InternalException l_ex)
		{
			throw new StorageServerException("Exception checking pending requests", l_ex, p_context); //$NON-NLS-1$
		}
	}


	/**
	 * Verifies if the document store has requests pending in the given mode. Callers throttle
	 * how often this is asked; the minimum time between checks is theirs to keep.
	 */
	public boolean hasPendingRequests(DocumentStore p_docstore, long p_minimumTimeDiffBetweenChecks, ProcessingMode p_mode, Context p_context)
			throws StorageServerException
	{
		return getPendingRequestCount(p_docstore, 1, p_mode, p_context) > 0;
	}


	/**
	 * Counts the parsing requests of all document stores, stopping once the count reaches
	 * p_stopCountingAt.
	 */
	public long getParseQueueRequestCount(long p_stopCountingAt) throws BridelinException
	{
		return countPendingRequests(ProcessingMode.PARSING, p_stopCountingAt);
	}


	/**
	 * Have so many parsed files piled up waiting to be indexed that parsing should pause?
	 */
	public boolean isPreparsedFilesLimitReached() throws BridelinException
	{
		long l_limit = Parameters.getMaximumNumberOfPreparsedFiles();
		return countPendingRequests(ProcessingMode.INDEXING, l_limit) >= l_limit;
	}


	/**
	 * The highest occupancy (0 to 100 %) of the indexing queues of all configured indexes.
	 */
	public double getIndexQueueOccupancy() throws BridelinException
	{
		Context l_context = AdminUtil.getContextForAdmin("IndexingRequestManager.getIndexQueueOccupancy");
		try
		{
			double l_highest = 0d;
			SliceSet l_indexes = SearchConfiguration.getInstance().getIndexAdminManager().getIndexes();
			for (IndexSlice l_slice: l_indexes.getAllIndexes())
			{
				l_highest = Math.max(l_highest, getIndexQueueOccupancy(l_slice, l_context));
			}
			return l_highest;
		}
		finally
		{
			l_context.rollbackContext();
		}
	}


	/**
	 * Sums the pending requests of a mode over all document stores, stopping at p_stopCountingAt.
	 */
	private long countPendingRequests(ProcessingMode p_mode, long p_stopCountingAt) throws BridelinException
	{
		Context l_context = AdminUtil.getContextForAdmin("IndexingRequestManager.countPendingRequests");
		try
		{
			long l_count = 0;
			for (String l_dsName: DocumentStore.getAllDocumentStoreNames(l_context))
			{
				if (l_count >= p_stopCountingAt)
					break;
				DocumentStore l_store = DocumentStore.findDocumentStore(l_dsName, l_context);
				l_count += getPendingRequestCount(l_store, (int) Math.min(Integer.MAX_VALUE, p_stopCountingAt - l_count), p_mode, l_context);
			}
			return l_count;
		}
		finally
		{
			l_context.rollbackContext();
		}
	}


	/**
	 * Returns a value between 0 and 100 (%) showing the occupancy level. If it
	 * reaches 100, then there are too many documents waiting for indexing.
	 * 
	 * @param p_slice
	 *            the index slice for which to get the indexing occupancy level
	 * @param p_context
	 *            the request context
	 * @return the occupancy value for the given index
	 * @throws BridelinException
	 *             if anything goes wrong
	 */
	public double getIndexQueueOccupancy(IndexSlice p_slice, Context p_context) throws BridelinException
	{
		// The limit is clamped to at least 1, so a parameter of 0 or less can't cause a division
		// by zero; it then reports 100 as soon as one request is pending.
		int l_limit = Math.max(1, Parameters.getMaximumNumberOfPreparsedFiles());
		long l_totalPendingCount = getIndexingRequestCount(p_slice, p_context);

		// Example: 250 pending against a limit of 1000 gives floor(25.0) = 25; 1500 pending gives
		// 150, which is capped at 100. The result is floored, so 999 of 1000 reports 99.
		return Math.min(Math.floor(((double) l_totalPendingCount / (double) l_limit) * 100d), 100d);
	}


	/**
	 * Returns the amount of indexing requests in all docstores for the given index slice, uses
	 * a cache of limited validity for the request counts.
	 * 
	 * @param p_slice
	 *            the slice to report the number of requests for, mustn't be <code>null</code>
	 * @param p_context
	 *            the request context
	 * @return the number of index-requests for the given slice in all document stores
	 * @throws BridelinException
	 *             if anything goes wrong
	 */
	public long getIndexingRequestCount(IndexSlice p_slice, Context p_context) throws BridelinException
	{
		// The reload check and the repopulation are not one synchronized step, so several callers
		// can reload at once. Each reload replaces the whole map, so the last one to finish wins.
		if (indexCountNeedReload())
		{
			populateIndexingRequestCount(p_context);
		}
		return getIndexingRequestCountCached(p_slice.getId());
	}


	/**
	 * Returns the amount of parsing requests in all docstores for the given index slice.
	 * 
	 * @param p_slice
	 *            the slice to report the number of requests for, mustn't be <code>null</code>
	 * @param p_context
	 *            the request context
	 * @return the number of parsing-requests for the given slice in all document stores
	 * @throws BridelinException
	 *             if anything goes wrong
	 */
	public long getParsingRequestCount(IndexSlice p_slice, Context p_context) throws BridelinException
	{
		long l_totalPendingCount = 0;
		try
		{
			for (String l_dsName: DocumentStore.getAllDocumentStoreNames(p_context))
			{
				DocumentStore l_store = DocumentStore.findDocumentStore(l_dsName, p_context);
				l_totalPendingCount += getParsingRequestCount(p_slice.getId(), l_store, p_context);
			}
		}
		catch (BridelinException p_sse)
		{
			throw new StorageServerException("Exception while getting pending request count", p_sse, p_context); //$NON-NLS-1$			
		}
		return l_totalPendingCount;
	}


	/**
	 * Returns the amount of remove requests (for the global remove row table) that are assigned to the given index slice.
	 * 
	 * @param p_slice
	 *            the slice to report the number of requests for, mustn't be <code>null</code>
	 * @param p_context
	 * @return the number of remove requests assigned to the given index
	 * @throws BridelinException
	 *             if anything goes wrong
	 */
	public long getRemoveRequestCount(IndexSlice p_slice, Context p_context) throws BridelinException
	{
		long l_totalPendingCount = 0;
		try
		{
			l_totalPendingCount = getRemoveRequestCount(p_slice.getId(), p_context);
		}
		catch (BridelinException p_sse)
		{
			throw new StorageServerException("Exception while getting pending remove request count", p_sse, p_context);  //$NON-NLS-1$			
		}
		return l_totalPendingCount;
	}


	/**
	 * Returns the number of remove requests from the global remove table for all currently configured indexes.
	 * 
	 * @param p_context
	 * @return a number of remove requests for all currently configured indexes
	 * @throws BridelinException
	 *             if anything goes wrong
	 */
	public long getRemoveRequestCount(Context p_context) throws BridelinException
	{
		long l_totalPendingCount = 0;
		try
		{
			IndexAdminManager l_manager = SearchConfiguration.getInstance().getIndexAdminManager();
			SliceSet l_indexes = l_manager.getIndexes();

			for (IndexSlice l_slice: l_indexes.getAllIndexes())
			{
				l_totalPendingCount += getRemoveRequestCount(l_slice.getId(), p_context);
			}
		}
		catch (BridelinException p_sse)
		{
			throw new StorageServerException("Exception while getting pending remove request countt", p_sse, p_context);  //$NON-NLS-1$			
		}
		return l_totalPendingCount;
	}


	/**
	 * Verifies if the file system entry pointed to by the given path is scheduled for parsing, indexing or removal.
	 * 
	 * @param p_fullPath
	 *            the full path of the entry in question, mustn't be <code>null</code>
	 * @param p_vs
	 *            the vs from which the path is, mustn't be <code>null</code>
	 * @param p_context
	 * @return <code>true</code> if the entry's still scheduled, <code>false</code> otherwise
	 * @throws StorageServerException
	 */
	public boolean isScheduled(String p_fullPath, VirtualServer p_vs, Context p_context) throws StorageServerException
	{
		boolean l_entryFound = false;

		try
		{
			FileSystemEntry l_fse = FileSystem.findEntry(p_vs, p_fullPath, false, p_context);

			if (l_fse != null)
			{
				String l_docstoreName = ((DirectoryEntry) l_fse).getDocstoreName();
				DocumentStore l_docstore = DocumentStore.findDocumentStore(l_docstoreName, p_context);

				int l_entryPathId = ( (DirectoryEntry) l_fse).getPathID();

				JDBCConnection l_docstoreConn = ((ContextImpl) p_context).getDBConnection(l_docstore.getName());
				IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);
				l_entryFound = l_docStoreSql.isScheduledForParsingOrIndexing(l_entryPathId, l_docstoreConn);
			}

			// it wasn't found yet, look it up in the removal table
			if (!l_entryFound)
			{
				// so get the 'global remove queue' thru the base connection
				JDBCConnection l_globalConn = ((ContextImpl) p_context).getBaseDBConnection();
				IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_globalConn.sqlClassLookup(SQL_HANDLER);
				l_entryFound = l_docStoreSql.isScheduledForGlobalRemoval(p_fullPath, p_vs.getID(), l_globalConn);
			}
		}
		catch (StorageServerException l_sse)
		{
			// just pass the exception thru
			throw l_sse;
		}
		catch (BridelinException l_ex)
		{
			throw new StorageServerException("Exception while looking up scheduled entry", l_ex, p_context);  //$NON-NLS-1$
		}

		return l_entryFound;

	}


	/**
	 * Verifies if the file system entry pointed to by the given path is scheduled for removal for the given slice.
	 * 
	 * @param p_path
	 *            the full path of the entry in question, mustn't be <code>null</code>
	 * @param p_targetSlice
	 *            the slice to check, mustn't be <code>null</code>
	 * @param p_context
	 * @return <code>true</code> if the entry's still scheduled, <code>false</code> otherwise
	 * @throws StorageServerException
	 */
	public boolean isScheduledForRemoval(IndexingPath p_path, IndexSlice p_targetSlice, Context p_context) throws StorageServerException
	{
		boolean l_entryFound = false;

		try
		{
			FileSystemEntry l_fse = FileSystem.findEntry(p_path.getVirtualServer(), p_path.getFullPath(), false, p_context);

			if (l_fse != null)
			{
				String l_docstoreName = ((DirectoryEntry) l_fse).getDocstoreName();
				DocumentStore l_docstore = DocumentStore.findDocumentStore(l_docstoreName, p_context);

				int l_entryPathId = ( (DirectoryEntry) l_fse).getPathID();

				JDBCConnection l_docstoreConn = ((ContextImpl) p_context).getDBConnection(l_docstore.getName());
				IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);
				l_entryFound = l_docStoreSql.isScheduledForRemoval(l_entryPathId, p_targetSlice.getId(), l_docstoreConn);
			}

			// it wasn't found yet, look it up in the removal table
			if (!l_entryFound)
			{
				// so get the 'global remove queue' thru the base connection
				JDBCConnection l_globalConn = ((ContextImpl) p_context).getBaseDBConnection();
				IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_globalConn.sqlClassLookup(SQL_HANDLER);

				l_entryFound = l_docStoreSql.isScheduledForGlobalRemoval(p_path.getFullPath(),
																			p_path.getVirtualServer().getID(),
																			p_targetSlice.getId(),
																			l_globalConn);
			}
		}
		catch (StorageServerException l_sse)
		{
			// just pass the exception thru
			throw l_sse;
		}
		catch (BridelinException l_ex)
		{
			throw new StorageServerException("Exception while looking up scheduled entry", l_ex, p_context); //$NON-NLS-1$
		}

		return l_entryFound;
	}


	/**
	 * Returns the row-ID of the nth parsing request in the given document store.
	 * 
	 * @param p_documentStore
	 *            the document store to look at
	 * @param p_offset
	 *            the offset of the request in search
	 * @param p_context
	 * @return the id of the nth parsing request in the specified docstore
	 * @throws StorageServerException
	 *             if anything goes wrong
	 */
	public IndexingRequestId getNthParsingId(DocumentStore p_documentStore, int p_offset, Context p_context) throws StorageServerException
	{
		try
		{
			// per examined docstore
			JDBCConnection l_docstoreConn = ((ContextImpl) p_context).getDBConnection(p_documentStore.getName());
			IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);
			int l_id = l_docStoreSql.getNthParsingId(p_offset, l_docstoreConn);
			return IndexingRequestId.newRequestId(p_documentStore, l_id);
		}
		catch (StorageServerException l_sse)
		{
			// just pass the exception thru
			throw l_sse;
		}
		catch (BridelinException l_ex)
		{
			throw new StorageServerException("Exception while looking up scheduled entry", l_ex, p_context); //$NON-NLS-1$
		}
	}


	/**
	 * Singleton pattern: hidden default constructor
	 */
	private IndexingRequestManager()
	{
		// empty on purpose
	}


	/**
	 * Inserts the requested operation with the given path and source into the docstore: a remove request
	 * per given index for REMOVE, a parse request otherwise. The primary index mustn't be <code>null</code>.
	 * 
	 * @param p_docstore
	 *            the docstore to use
	 * @param p_pathId
	 *            the id of the subject path
	 * @param p_digest
	 *            the cryptographic digest of the subject, can be 'empty'
	 * @param p_operationType
	 *            the requested operation
	 * @param p_source
	 *            the source of the request
	 * @param p_primaryIndex
	 *            the primary index target slice, mustn't be <code>null</code>
	 * @param p_secondaryIndex
	 *            the secondary index target slice, optional
	 * @param p_context
	 * @throws InternalException
	 *             if any internal error occurs
	 */
	private void insertRequest(	DocumentStore p_docstore,
								int p_pathId,
								String p_digest,
								OperationType p_operationType,
								IndexingRequest.RequestSource p_source,
								IndexSlice p_primaryIndex,
								IndexSlice p_secondaryIndex,
								Context p_context) throws InternalException, StorageServerException
	{
		if (p_primaryIndex == null)
		{
			throw new StorageServerException("Primary index may not be null", p_context); //$NON-NLS-1$
		}

		JDBCConnection l_docstoreConn = ((ContextImpl) p_context).getDBConnection(p_docstore.getName());
		IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);
		if (OperationType.REMOVE.equals(p_operationType))
		{
			// REMOVE writes one row per target slice, each with a fresh ID. Other operations write
			// a single parse row that carries both slices.
			l_docStoreSql.insertRemoveRequest(getNextRequestId(), p_pathId, p_source, p_primaryIndex, l_docstoreConn);
			if (p_secondaryIndex != null)
			{
				l_docStoreSql.insertRemoveRequest(getNextRequestId(), p_pathId, p_source, p_secondaryIndex, l_docstoreConn);
			}
		}
		else
		{
			// Both branches make the same call, since a null secondary is passed either way.
			if (p_secondaryIndex == null)
			{
				l_docStoreSql.insertParseRequest(getNextRequestId(),
												p_pathId,
												p_operationType,
												p_primaryIndex,
												null,
												p_source,
												l_docstoreConn);
			}
			else
			{
				l_docStoreSql.insertParseRequest(getNextRequestId(),
												p_pathId,
												p_operationType,
												p_primaryIndex,
												p_secondaryIndex,
												p_source,
												l_docstoreConn);
			}
		}
	}


	/**
	 * Returns <code>true</code> if the index count needs to be reloaded.
	 * 
	 * @return <code>true</code> if it's time to reload the request counts, <code>false</code> otherwise.
	 */
	private synchronized boolean indexCountNeedReload()
	{
		// The cache lifetime is read on every check, so a changed runtime property applies at
		// once; with the default of 2000 ms, counts loaded at time T are reused until T + 2000 and
		// reloaded from then on.
		long l_requestCacheValidity = RuntimeProperties.getInstance().getLongValue("IndexingRequestManager.requestCacheValidity",
																					INDEXING_REQUEST_CACHE_VALIDITY_DEFAULT);
		// The loaded time starts at 0, so the first call always reloads. A validity of 0 or less
		// makes every call reload.
		return System.currentTimeMillis() - m_sliceRequestsLoaded >= l_requestCacheValidity;
	}


	/**
	 * Updates the currently cached slice indexing requests count
	 * 
	 * @param p_data
	 *            the new indexing request count per index slice
	 */
	private synchronized void updateIndexingRequestCount(Map<Integer, Long> p_data)
	{
		// The map is cleared before it is refilled, so slices that no longer have requests drop to
		// 0 through the lookup below instead of keeping a stale count.
		m_sliceIndexingRequestCount.clear();
		m_sliceIndexingRequestCount.putAll(p_data);

		m_sliceRequestsLoaded = System.currentTimeMillis();
	}


	/**
	 * Updates indexing request in all document stores
	 * 
	 * @param p_context
	 */
	private void populateIndexingRequestCount(Context p_context) throws BridelinException
	{
		Map<Integer, Long> l_counts = new HashMap<Integer, Long>();

		try
		{
			// for all docstores
			for (String l_dsName: DocumentStore.getAllDocumentStoreNames(p_context))
			{
				DocumentStore l_store = DocumentStore.findDocumentStore(l_dsName, p_context);

				Map<Integer, Long> l_documentStoreCount = getIndexingRequestCount(l_store, p_context);
				// The count per docstore maps slice ID to a number of requests. Unboxing assumes
				// that map holds no null counts.
				for (int l_indexId: l_documentStoreCount.keySet())
				{
					// Counts for the same slice are summed across docstores. Example: 3 in one
					// store and 4 in another give 7 for that slice.
					long l_existingCount = l_counts.containsKey(l_indexId) ? l_counts.get(l_indexId) : 0;
					l_counts.put(l_indexId, l_existingCount + l_documentStoreCount.get(l_indexId));
				}
			}
		}
		catch (BridelinException l_sse)
		{
			throw new StorageServerException("Exception while removing stalled request", l_sse, p_context); //$NON-NLS-1$
		}
		// The cache is replaced only after every docstore has been read. A failure part way leaves
		// the old counts and the old load time, so the next call tries again.
		updateIndexingRequestCount(l_counts);
	}


	/**
	 * Does a cached lookup of currently assigned slice requests
	 * 
	 * @param p_indexId
	 *            the slice ID to check the request count for
	 * @return the number of indexing requests
	 */
	private synchronized long getIndexingRequestCountCached(int p_indexId)
	{
		long l_requests = 0;
		// A slice missing from the map counts as 0 requests.
		if (m_sliceIndexingRequestCount.containsKey(p_indexId))
		{
			l_requests = m_sliceIndexingRequestCount.get(p_indexId);
		}
		return l_requests;
	}


	/**
	 * Returns the amount of indexing requests by slice ID for the given document stores
	 * 
	 * @param p_documentStore
	 *            the document store to report the number of requests for
	 * @param p_context
	 * @return the number of index-requests for the given document store
	 * @throws StorageServerException
	 *             if anything goes wrong
	 */
	private Map<Integer, Long> getIndexingRequestCount(DocumentStore p_documentStore, Context p_context) throws StorageServerException
	{
		try
		{
			JDBCConnection l_docstoreConn = ((ContextImpl) p_context).getDBConnection(p_documentStore.getName());
			IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);
			return l_docStoreSql.getIndexingRequestCount(l_docstoreConn);
		}
		catch (StorageServerException l_sse)
		{
			throw l_sse;
		}
		catch (InternalException l_ex)
		{
			throw new StorageServerException("Exception checking pending requests", l_ex, p_context); //$NON-NLS-1$
		}
	}


	/**
	 * Returns the number of parsing requests in the given document store for the given index.
	 * 
	 * @param p_sliceId
	 *            the id of the index slice to look at
	 * @param p_documentStore
	 *            the document store to report the number of requests for
	 * @param p_context
	 * @return the number of parsing requests for the given index in the given doc-store
	 * @throws StorageServerException
	 *             if anything goes wrong
	 */
	private int getParsingRequestCount(int p_sliceId, DocumentStore p_documentStore, Context p_context) throws StorageServerException
	{
		try
		{
			JDBCConnection l_docstoreConn = ((ContextImpl) p_context).getDBConnection(p_documentStore.getName());
			IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);
			return l_docStoreSql.getParsingRequestCount(p_sliceId, l_docstoreConn);
		}
		catch (StorageServerException l_sse)
		{
			throw l_sse;
		}
		catch (InternalException l_ex)
		{
			throw new StorageServerException("Exception checking pending requests", l_ex, p_context); //$NON-NLS-1$
		}
	}


	/**
	 * Returns the number of remove requests in the global remove queue for the given index.
	 * 
	 * @param p_sliceId
	 *            the id of the index slice to look at
	 * @param p_context
	 * @return the number of remove requests for the given index id in the global remove queue
	 * @throws StorageServerException
	 *             if anything goes wrong
	 */
	private int getRemoveRequestCount(int p_sliceId, Context p_context) throws StorageServerException
	{
		try
		{
			JDBCConnection l_docstoreConn = ((ContextImpl) p_context).getBaseDBConnection();
			IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);
			return l_docStoreSql.getRemoveRequestCount(p_sliceId, l_docstoreConn);
		}
		catch (StorageServerException l_sse)
		{
			throw l_sse;
		}
		catch (InternalException l_ex)
		{
			throw new StorageServerException("Exception checking pending requests", l_ex, p_context); //$NON-NLS-1$
		}
	}


	/**
	 * Sub-method for {@link #getNextIndexingRowToProcess(DocumentStore, IndexSlice, Context)} that looks up
	 * the next indexing id to process and loads the matching request.
	 * 
	 * @param p_docstore
	 *            the docstore to retrieve the next indexing id for
	 * @param p_slice
	 *            the index slice to retrieve the next indexing id for
	 * @param p_docstoreConn
	 *            the docstore connection to read from
	 * @param p_docStoreSql
	 *            the SQL handler
	 * @param p_context
	 * @return the next indexing request for the given index slice or <code>null</code> if there is none
	 * @throws BridelinException
	 */
	private IndexingRequest getNextIndexingRequest(	DocumentStore p_docstore,
													IndexSlice p_slice,
													JDBCConnection p_docstoreConn,
													IndexingRequestManagerSql p_docStoreSql,
													Context p_context) throws BridelinException
	{
		IndexingRequest l_request = null;
		int l_requestId = -1;
		l_requestId = p_docStoreSql.getNextIndexingIdToProcess(p_slice, p_docstoreConn);
		// -1 is the SQL layer's marker for no pending indexing row. Any other value is loaded as
		// an INDEXING request from this docstore.
		if (l_requestId != -1)
		{
			l_request = IndexingRequest.loadRequest(IndexingRequestId.newRequestId(p_docstore, l_requestId), ProcessingMode.INDEXING, p_context);
		}
		return l_request;
	}


	/**
	 * Map of the indexing requests for assigned index slice per index slice
	 */
	private Map<Integer, Long> m_sliceIndexingRequestCount = new HashMap<Integer, Long>();

	/**
	 * Time when the indexing request info was last loaded up or reloaded
	 */
	private long m_sliceRequestsLoaded = 0;

	/**
	 * Internal instance of the Singleton
	 */
	private static IndexingRequestManager m_instance = null;

	/**
	 * The classname of this class
	 */
	private static final String SQL_HANDLER = IndexingRequestManager.class.getName();

	/**
	 * Default number of milli second the indexing request info is to be considered valid
	 */
	private static final long INDEXING_REQUEST_CACHE_VALIDITY_DEFAULT = 2000;

	/**
	 * Counter for unique thread name IDs, incremented after each usage.
	 */
	private static AtomicInteger m_threadIds = new AtomicInteger(1);

	static
	{
		// Registers this file's version marker with the class version cache when the class loads.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/IndexingRequestManager.java#8 $"); //$NON-NLS-1$
	}
}
