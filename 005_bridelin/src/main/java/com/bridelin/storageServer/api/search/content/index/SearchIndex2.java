package com.bridelin.storageServer.api.search.content.index;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.search.logger.ReindexingLogger;

import java.io.File;

/**
 * SearchIndex2 interface defines the methods that an implementation
 * of SearchIndex must implement.
 */

public interface SearchIndex2 
  extends SearchIndex
{
	/**
	 * Passed as p_timeLimitSeconds to reindex to mean no time limit.
	 */
	public static int TIME_UNLIMITED = -1;
	
	/**
	 * Add the entry to the index.
	 * @param p_entry entry to add
	 * @param p_context context of the operation
	 * @throws BridelinException
	 */
  public void addItem(IndexEntry p_entry, Context p_context) throws BridelinException;
  
  /**
	 * Update the entry in the index.
	 * @param p_entry entry to update
	 * @param p_context context of the operation
	 * @throws BridelinException
	 */
  public void updateItem(IndexEntry p_entry, Context p_context) throws BridelinException;
  
  /**
	 * Remove the entry from the index.
	 * @param p_entry entry to remove
	 * @param p_context context of the operation
	 * @throws BridelinException
	 */
  public void removeItem(IndexEntry p_entry, Context p_context) throws BridelinException;

	/**
	 * Where an indexing operation comes from: a file system event, or a batch such as a reindex.
	 */
	public static enum IndexOperationSource
	{
		EVENT,
		BATCH
	}

	/**
	 * Add the entry to the index, recording where the request comes from.
	 */
  public void addItem(IndexEntry p_entry, IndexOperationSource p_source, Context p_context) throws BridelinException;

	/**
	 * Update the entry in the index, recording where the request comes from.
	 */
  public void updateItem(IndexEntry p_entry, IndexOperationSource p_source, Context p_context) throws BridelinException;

	/**
	 * Remove the entry from the index, recording where the request comes from.
	 */
  public void removeItem(IndexEntry p_entry, IndexOperationSource p_source, Context p_context) throws BridelinException;
  
  /**
   * Opens the index.
   * @throws BridelinException
   */
  public void openIndex() throws BridelinException;
  
  /**
   * See openIndex
   * @throws BridelinException
   */
  public void closeIndex() throws BridelinException;
    
  /**
   * The public interface method for re-indexing the system.
   * @param p_timeLimitSeconds time limit for the re-indexing, or TIME_UNLIMITED
   * @param p_numThreads - number of threads to re-index the system with
   * @param p_verify boolean that indicates how re-indexing should function, if true it will verify if
   *       the file in the File table should be in the index, and if it is in fact there
   * @throws BridelinException 
   */
  public void reindex(int p_timeLimitSeconds, File p_fileListingRoot,int p_numThreads,
  		String p_excludedPaths, String p_includedPaths, int p_maxTimeBetweenReports,
  		boolean p_verify, int p_flattenedFlushInterval) 
  	throws BridelinException;
  
  /**
   * verifies given entry
   * @throws BridelinException
   */
  public boolean verifyEntry(IndexEntry p_entry, int p_flattenedFlushInterval, Context p_context) throws BridelinException;
  
  /**
   * more generic version of the reindex methods accepting logger and arbitrary verification filter allowing
   * to perform any verification on each export document that will for example cause actually reindexing
   * not be scheduled for the item.
   * 
   * @param p_timeLimitSeconds
   * @param p_logger
   * @param p_numThreads
   * @param p_excludedPaths
   * @param p_includedPaths
   * @param p_entryFilter
   * @throws BridelinException
   */
  public void reindex(int p_timeLimitSeconds, ReindexingLogger p_logger,int p_numThreads,
  		String p_excludedPaths, String p_includedPaths,
  		VerificationFilter p_entryFilter)
  throws BridelinException;
  
	/**
	 * Result of getIndexingStatus; only INDEXED means the entry needs no further work.
	 */
	public static enum IndexingStatus
  {
    /**
     * EXCLUDED_PRESENT means the entry is in the index but should be removed.
     */
    EXCLUDED_PRESENT, 	// Present in index when it should be excluded
    EXCLUDED_MISSING, 	// Missing in index when it has to be excluded
    MISSING, 	// missing in index 
    CONTENT_FAILED, 	// parsing failed
    CONTENT_CHANGED, 	// content changed
    /**
     * METADATA_CHANGED differs from CONTENT_CHANGED in that the file content need not be parsed
     * again.
     */
    METADATA_CHANGED, 	// only search metadata changed
    INDEXED // item has been properly indexed
  }
  
  /**
	 * 
	 * Retruns information whether given item needs to be indexed  or not
	 * whether it is properly in the index or it's modification was registered.
	 * 
	 *  
	 */
  public IndexingStatus getIndexingStatus(IndexEntry p_entry, Context p_context) throws BridelinException;

	/**
	 * Like getIndexingStatus, but against the indexes in preparation instead of production.
	 */
  public IndexingStatus getStagingStatus(IndexEntry p_entry, Context p_context) throws BridelinException;

	/**
	 * Brings the prepared index slices up to date so they can be switched to production.
	 * @param p_forcePrepare prepare also slices already marked prepared
	 */
  public void prepareIndexesForProduction(boolean p_forcePrepare, ReindexingLogger p_logger) throws BridelinException;
  
  public IndexEntry createIndexEntry(String p_targetSystemIdentifier, VirtualServer p_virtServ);
  
  /**
	 * @param p_entry entry to check status for
	 * @throws BridelinException
	 * 
	 * @return true if item was scheduled for indexing, false otherwise
	 */
  public boolean isScheduledForIndexing(IndexEntry p_entry, Context p_context) throws BridelinException;
  
  
  public boolean createIndexIfNotExists(String p_opeartionID, String p_indexName) throws BridelinException;

}
