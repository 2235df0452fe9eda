package com.bridelin.storageServer.search.engine;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.search.content.IndexManager;
import com.bridelin.storageServer.search.content.IndexSliceImpl;
import com.bridelin.storageServer.search.content.LuceneDriver;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.content.document.IndexedDocument;
import com.bridelin.storageServer.search.content.document.IndexedDocumentBatch;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.util.trackers.IndexingStatisticsTracker;
import com.bridelin.util.trackers.UnorphanerStatisticsData;

import java.sql.Timestamp;

/**
 * A thread that checks each document in the index to be sure it should actually 
 * be there (based on configuration or directly in the file system).  Documents
 * that should not be in the index are removed from it. 
 *
 * <p>The thread checks all documents covered by a managed index slice. While
 * checking, the thread periodically verifies that not too much indexing is in
 * progress (by checking the status of the indexing queues), and if it is, it
 * <b>postpones</b> the check and tries again later. 
 * 
 * <p>To check the content of the index the thread uses two inner units.
 * {@link IndexingStatisticsTracker} keeps track of thread status exposing it
 * through administration interface, while {@link IndexUnorphaner} maintains 
 * persistent status data (e.g. the id of the last checked document). 
 * 
 * <p>Once finished checking the content of the slice, the Unorphaner enters
 * regular <b>post-check delay</b> and will not perform another cycle until the
 * delay elapses. 
 *
 */
public class IndexUnorphanerThread extends PeriodicDaemonThread {

	/** Status of IndexUnorhaner as exposed in the administration interface */
	public enum UnorphanerStatus {
		
		/** Indicates that unorphaner is working */
		RUNNING, 
		/** The unorphaner is not working */
		SLEEPING, 
		/** waiting for the delay after server startup to elapse */
		SERVER_DELAYED, 
		/** waiting because indexing is in progress. */
		INDEX_BUSY,
		/** meaning that the Thread is not busy now, but recent activity has taken place
		 *  The Thread is "waiting" until new activity is necessary - i.e. it doesn't
		 *  need to run again. */
		CYCLED;
		
	};
	
	/**
	 * Makes the current thread stop.  All in-process requests should be
	 * allowed to complete, but no new requests should be made.
	 */
	public synchronized void stopRunning() {

		// Unregistering before kill removes the thread from the manager so it is not handed new
		// work while it stops.
		super.stopRunning();
		IndexingThreadManager.getInstance().unregisterThread( this );
		kill();

	}

	@Override
	protected boolean isInterruptible() {
		// Returning false stops the base class from interrupting this thread, so a batch in
		// progress and its database work are not cut off midway.
		return false;
	}

	@Override
	protected long getInitialPeriodicRunIntervalMillis() {
		// Interval between performAction calls; each call either does one run of checking or
		// returns early.
		return SLEEP_TIME;
	}

	@Override
	protected void logError(String p_strLoc, String p_strMsg) {
		XSSLog.log( 50, p_strLoc, p_strMsg );
	}

	@Override
	protected void logError(String p_strLoc, String p_strMsg, Throwable p_e) {
		XSSLog.logException( 50, p_strLoc, p_strMsg, p_e );
	}

	@Override
	protected void logInfo(String p_strLoc, String p_strMsg) {
		if (XSSLog.m_bInfo) {
			XSSLog.log( 49, p_strLoc, p_strMsg );
		}
	}

	@Override
	protected void logTrace(String p_strLoc, String p_strMsg) {
		if (XSSLog.m_bSearchTrace) {
			XSSLog.log( 48, p_strLoc, p_strMsg );
		}
	}

	@Override
	protected void performAction() {
		
		// register thread for logging
		XSSLog.registerThreadForLogging( m_loggingName );
		
		// mark thread start time (to be able to normalize periods of running)
		markThreadStartedTime();

		// get current instance of unorphaner
		IndexUnorphaner l_unorphaner = IndexUnorphaner.getInstance();
		
		Context l_threadLockingContext = null;
		
		try {
			// don't perform it at all if search is not ready.
			if (!SearchConfiguration.getInstance().isSearchReady()) {
				return;
			}
			
			// still within the delay after server startup
			if (shouldDelayAfterServerStartup()) {
				// The delay is measured from the first performAction call recorded by
				// markThreadStartedTime, defaulting to 86400000 ms (one day).
				setStatus( UnorphanerStatus.SERVER_DELAYED );
				return;
			}
			
			// retrieve the slice we manage and if it is null, it has
			// probably just been removed, so there's nothing to do 
			IndexSliceImpl l_managedSlice = (IndexSliceImpl) getManagedIndexSlice();
			if (l_managedSlice == null) {
				setStatus( UnorphanerStatus.SLEEPING );
				return;
			}
						
			IndexingStatisticsTracker l_tracker = IndexingStatisticsTracker.getInstance();

			Context l_adminContext = null;

			// determine when the last full cycle was completed
			try {
				// we have context for administrative operations
				l_adminContext = AdminUtil.getContextForAdmin("IndexUnorphaner");
				((ContextImpl) l_adminContext).setOperationTypeIfNotSet(14);
	
				// get the time the previous cycle was finished and then update
				// the status in the GUI
				Timestamp l_cycleLastFinished = l_unorphaner.getLastUnorphanedCompletion( l_managedSlice, l_adminContext );
				l_tracker.trackUnorphanerFinishedTime( m_managedIndexId, l_cycleLastFinished );
				// A recent completion time means the full pass is done; the thread reports CYCLED
				// and skips this run until the post-cycle delay (default 259200000 ms, three days)
				// has passed.
				if (shouldDelayAfterCycle(l_cycleLastFinished.getTime())) {
					setStatus( UnorphanerStatus.CYCLED );
					return;
				}
			} finally {
				if (l_adminContext != null) {
					// This context was only used to read the completion time, so it is rolled back
					// rather than committed.
					l_adminContext.rollbackContext();
					l_adminContext = null;
				}
			}
			
			setStatus( UnorphanerStatus.RUNNING );
			
			Context l_context = null;
			
			try {
				
				// A null result means another holder has the unorphaner lock for this index, so
				// this run does nothing.
				l_threadLockingContext = IndexingLocker.lockIndexUnorphaner(m_managedIndexId, this);
				if (null == l_threadLockingContext) {
					// we are unable to lock for processing of the same index ...
					return;
				}
				
				LuceneDriver l_driver = l_managedSlice.getLuceneDriver();
				
				// A missing or invalid driver is handled as nothing to check; a later run finds
				// the slice gone through getManagedIndexSlice.
				if (l_driver == null || !l_driver.isValid()) {
					// it's probably removed now ... we can proceed as if there was nothing
					// to unorphan, the next cycle will determine the slice no longer exists
					return;
				}
				
				try {
					// we have context for administrative operations
					l_context = AdminUtil.getContextForAdmin("IndexUnorphaner");
					((ContextImpl) l_context).setOperationTypeIfNotSet(14);
	
					// we are going to go through whole index and check each
					// document if it is still the member of the index. If it is
					// not, the document is removed from the index (if it is
					// contained there). This will be done in batches, but one
					// batch continues where the previous ended. When the whole
					// index is checked, we are going to go to sleep for a period
					// of time before new round of checking begins. To keep track
					// of the status between batches we keep a "bookmark". The
					// bookmark stores the id
					// of the document up to which we are supposed to check, so
					// that on continuation of checking we don't repeat the same
					// documents. When the check of whole index is finished, this
					// bookmark is set to 0 indicating that the next check starts
					// from the very beginning of the index.
					//
					while (l_threadLockingContext != null && isRunning() && 
							SearchConfiguration.getInstance().isSearchReady() &&
								l_driver.isValid() && SearchConfiguration.getInstance().isIndexProperlyMounted( SearchConfiguration.IndexCheckType.SEARCHING )) {
							
						// every few batches check whether indexing is too busy
						if (shouldCheckIndexingBusy()) {
		                    // The counter restarts only when the busy check runs, so with the
		                    // default CHECK_UNPROCESSED_EVERY of 5 the queues are checked on the
		                    // first batch and then on every sixth pass after that.
		                    m_loopCounter = 0;
							if (isIndexingBusy(l_managedSlice,l_context)) {
								setStatus( UnorphanerStatus.INDEX_BUSY );
								// break out from the processing, the next index check will occur after defined sleep
								// period
								break;
							}
						} else {
		                    m_loopCounter++;
						}
						
						// read the id of the last processed
						// document

						int l_lastId = l_unorphaner.getLastUnorphanedDocumentId( l_managedSlice, l_context);
						
						int l_batchSize = Parameters.getIndexUnorphanerBatchSize();
						
						IndexedDocumentBatch l_docs = l_unorphaner.getNextBatch(l_lastId, l_batchSize, l_driver);
						
						// call check for each document in turn
						for (IndexedDocument l_doc : l_docs.getDocuments()) {
							checkDocument( l_doc, l_context);

							UnorphanerStatisticsData l_statistics = new UnorphanerStatisticsData(l_managedSlice.getPhysicalLocation(), l_doc.getFullPath(), l_doc.getVirtualServer().getName(), l_doc.getDocumentNumber(), l_docs.getTotalDocuments());
							
							// track progress: slice location, document path,
							// document number and number of documents in this batch.
						
							l_tracker.trackUnorphanerCheckedDocument(l_managedSlice.getId(), l_statistics);
							
							/* For cancelling quickly */
							if (!(isRunning() && SearchConfiguration.getInstance().isSearchReady() && 
									l_driver.isValid() && SearchConfiguration.getInstance().isIndexProperlyMounted( SearchConfiguration.IndexCheckType.SEARCHING ))) {
								// The conditions are checked again after each document so that a
								// stop request or an unmounted index ends the batch without
								// waiting for it to finish; the bookmark is then still set to the
								// batch's last document number.
								break;
							}
							
						}
						
						// if there are more documents...
						if (l_docs.moreDocumentsExist()) {
							// we just log bookmark to track the progress of
							// checking
							l_unorphaner.setLastUnorphanedDocumentId( l_docs.getLastDocumentNumber(), l_managedSlice, l_context);
						} else {
							// there are no more documents to check in the index,
							// write 0 as a bookmark...
							l_unorphaner.setLastUnorphanedDocumentId( 0, l_managedSlice, l_context);
							// Record in statistics that we have finished the pass.
							l_tracker.trackUnorphanerFinishedAll(l_managedSlice.getId());
							// and write the time of completion of the full extent of the index
							l_unorphaner.markLastUnorphanedCompletion( l_managedSlice, l_context);
						}
						
						// read the time of the last completed cycle so we can display finished status,
						// and commit so that we free the rows and locks in the database
						Timestamp l_cycleFinished = l_unorphaner.getLastUnorphanedCompletion( l_managedSlice, l_context);
						
						// The commit makes the bookmark and completion time durable after each
						// batch and releases database rows and locks, so a failure later only
						// repeats the current batch.
						l_context.commitContext();
						
						l_tracker.trackUnorphanerFinishedTime( m_managedIndexId, l_cycleFinished );
						
						// check if the "completed" date is recent (by default less than 3 days old) - if so, exit
						// from the cycle - we've finished checking.  The cycle will restart
						// again, but not until the delay has passed.
						if (shouldDelayAfterCycle(l_cycleFinished.getTime())) {
							
							setStatus( UnorphanerStatus.CYCLED );
							
							break;
						}
						
						// if we've been locked for > 1 minute, release any locks on the queues
						// and relock
						if (shouldReleaseLock()) {
                            // Holding the unorphaner lock for more than LOCK_RELEASE_AFTER (60000
                            // ms, one minute) is avoided by committing the locking context and
                            // locking again; if relocking fails the loop ends and the finally
                            // blocks below clean up.
                            l_threadLockingContext.commitContext();
							l_threadLockingContext = acquireLock();
							if (l_threadLockingContext == null) {
								break;
							}
						}
						
						// else if there are more to check, we wait for the given
						// perios of time and continue with a next batch...
						long l_startTime = System.currentTimeMillis();

						// The pause is waited out in RUNNING_CHECK_INTERVAL (200 ms) steps so that
						// stopRunning is noticed within about 200 ms instead of after the whole
						// configured sleep.
						while (canSleep(l_startTime)) {
							try {
								synchronized (this) {
									wait(RUNNING_CHECK_INTERVAL);
								}
								
								// The lock age is also checked while waiting between batches, so a
								// long configured sleep cannot keep the lock held past one minute.
								if (shouldReleaseLock()) {
                                    l_threadLockingContext.commitContext();
									l_threadLockingContext = acquireLock();
									if (l_threadLockingContext == null) {
										// This only leaves the wait loop; the outer loop condition
										// then sees the null lock context and stops.
										break;
									}
								}
								
							} catch (InterruptedException l_ex) {
								// we've been interrupted...
								logError( "IndexUnorphanerThread:140", "Interrupted while waiting", l_ex );
								// Returning here still runs the finally blocks, which roll back
								// the admin context and the held lock.
								return;
							}
						}
										
					}					
				} finally {
					if (l_context != null) {
						l_context.rollbackContext();
						l_context = null;
					}
				}
				
                if (l_threadLockingContext != null) {
                    l_threadLockingContext.commitContext();
                    l_threadLockingContext = null;
                }
			} finally {
				// A postponed status (CYCLED, INDEX_BUSY or SERVER_DELAYED) is kept so the
				// administration interface shows why the thread is idle; any other ending is
				// reported as SLEEPING.
				if (!isPostponed()) {
					setStatus( UnorphanerStatus.SLEEPING );
				}
                if (l_threadLockingContext != null) {
                    // Reached with a non-null lock only when an exception skipped the commit
                    // above, so the lock is rolled back instead.
                    l_threadLockingContext.rollbackContext();;
					l_threadLockingContext = null;
				}
			}
			
		} catch (Exception l_xe) {
			// in case we fail here we fail quitely and go sleep for the
			// configured period of time before trying again. All actual errors
			// in checking single document must be logged down the chain 
			// not to
			// influence other ones. We do log this as an error as it probably
			// indicates some point of failure.
			logError( "IndexUnorphaner:131", "Error while unorphaning", l_xe );
		}		
		
	}

	

	// package protected factory method.
	// -----------------------------
	// 
	
	static IndexUnorphanerThread newInstance( int p_indexId ) {
		return new IndexUnorphanerThread( p_indexId );
	}
	
	// instance initialization (private)
	// --------------------------------
	//
	
	// one thread is created for each managed index slice
	private IndexUnorphanerThread( int p_indexId ) {

		// we pretty-print the slice into thread name so that it's easier to
		// find
		// in the thread dump
		super( THREAD_NAME + p_indexId );
		
		// we append the unique id of index request manager for logging
		m_loggingName = LOGGING_PREFIX + IndexingRequestManager.getUniqueIdForThreadNames();

		m_managedIndexId = p_indexId;
		
	}
	
	// the main method of checking
	// --------------------------
	private void checkDocument(IndexedDocument p_document, Context p_adminContext) throws BridelinException {
		
		// Just make sure the document is still at the managed index
		// slice...				
		IndexSlice l_slice = getManagedIndexSlice();
		// A slice removed since the batch started leaves the document untouched.
		if (l_slice != null) {
			IndexingPath l_path = new IndexingPath(p_document.getFullPath(), p_document.getVirtualServer());
			// A document is queued for removal when this slice no longer covers its path or the
			// configuration says it should not be indexed at all; the removal is queued as a
			// request instead of done directly.
			if (!l_slice.covers( l_path ) || SearchConfiguration.IndexEntryTargetStatus.SR_NOT_AT_ALL.equals( SearchConfiguration.getInstance().shouldBeInIndex( p_document.getFullPath(), p_document.getVirtualServer(), p_adminContext ) )) {					
				IndexingRequestManager l_manager = IndexingRequestManager.getInstance();
				// it shouldn't be there, we create reconfig removal request.
				l_manager.insertReconfigRemoveRequest( l_path, l_slice, IndexingRequest.RequestSource.BATCH, p_adminContext );
			}
		}

	}
	
	// helpers
	// -------
	//
	
	private IndexSlice getManagedIndexSlice() throws BridelinException {

		SearchConfiguration l_config = SearchConfiguration.getInstance();
		IndexManager l_mgr = l_config.getIndexManager();
		
		SliceSet l_allIndexes = l_mgr.getIndexes();
			
		return l_allIndexes.getSliceById( m_managedIndexId );
		
	}
	
	private boolean isIndexingBusy( IndexSlice p_managedSlice, Context p_context ) throws BridelinException {
		
		// load limit for unprocessed entries
		long l_limit = RuntimeProperties.getInstance().getLongValue("IndexUnorphaner.unprocessedEntriesLimit", UNPROCESSED_ENTRIES_LIMIT);

		// we query pending parse requests
		
		IndexingRequestManager l_requestManager = IndexingRequestManager.getInstance();
		long l_parseRequests = l_requestManager.getParsingRequestCount(p_managedSlice, p_context);
		if (l_parseRequests >= l_limit) {
			return true;
		}
		
		// we query remove requests
		long l_removeRequests = l_requestManager.getRemoveRequestCount(p_context);
		// Remove requests are counted across all slices (no slice is passed), while parse requests
		// are counted for this slice only; either the parse count alone or their sum reaching the
		// limit (default 500) means indexing is busy.
		if (l_removeRequests +l_parseRequests >= l_limit) {
			return true;
		}
		
		return false;
		
	}
	
	private boolean shouldCheckIndexingBusy() {
			
		// load parameter from properties.
		int l_unprocessed = RuntimeProperties.getInstance().getIntegerValue("IndexUnorphanerThread.checkUnprocessedEntries", CHECK_UNPROCESSED_EVERY);
		
		if (m_loopCounter < l_unprocessed) {
			return false;
		}
		
		return true;
		
	}

	private void markThreadStartedTime() {

		// Only the first call sets the time, so the startup delay is counted from the first run
		// and not from each run.
		if (m_threadStarted == 0) {	
			m_threadStarted = System.currentTimeMillis();
		}
		
	}
	
	private boolean shouldDelayAfterServerStartup() {
		
		long l_delayAfterStartup = RuntimeProperties.getInstance().getLongValue("IndexUnorphanerThread.delayAfterStartup", DELAY_AFTER_SERVER_START);

		if (System.currentTimeMillis() - m_threadStarted < l_delayAfterStartup) {
			return true;
		}
		
		return false;
		
	}

	private boolean shouldDelayAfterCycle( long p_cycleFinished ) {
				
		long l_delayAfterCycle = RuntimeProperties.getInstance().getLongValue("IndexUnorphanerThread.delayAfterFinishedCycle", SLEEP_AFTER_ALL_CHECKED);

		if (System.currentTimeMillis() - p_cycleFinished < l_delayAfterCycle) {
			return true;
		}
		
		return false;
		
	}

		
	private boolean canSleep(long p_startTime) {
		
		// sleeptime is configured in seconds
		long l_pause = Parameters.getIndexUnorphanerSleepTime() * 1000L;
		
		// The pause also ends at once when the thread is no longer running.
		return (System.currentTimeMillis() - p_startTime < l_pause) && isRunning();
		
	}

	/**
	 * Sets status of current unorphaning process to specified value and reports
	 * it to the {@link IndexingStatisticsTracker}.
	 * 
	 * @param p_status
	 * @throws InternalException
	 */
	private void setStatus( UnorphanerStatus p_status ) throws InternalException {
		
		IndexingStatisticsTracker l_tracker = IndexingStatisticsTracker.getInstance();
	
		m_status = p_status;
		l_tracker.trackUnorphanerStatus( m_managedIndexId, p_status );
	
	}

	private Context acquireLock() throws BridelinException {
		Context l_context = IndexingLocker.lockIndexUnorphaner(m_managedIndexId, this);
		if (l_context != null) {
			// The lock age used by shouldReleaseLock starts only from a successful lock; the lock
			// taken at the start of a run does not reset it, so the first release check may fire
			// after the first batch.
			m_threadLockAcquired = System.currentTimeMillis();
		}
		return l_context;
	}
	
	private boolean shouldReleaseLock() {
		if(System.currentTimeMillis()-m_threadLockAcquired>=LOCK_RELEASE_AFTER)
			return true;
		return false;
	}
	// We are considered to be postponed if the last state is either CYCLED, INDEX_BUSY or SERVER_DELAYED.
	
	private boolean isPostponed() {
		// Used at the end of a run to decide whether to overwrite the status with SLEEPING.
		return UnorphanerStatus.CYCLED.equals(m_status) || UnorphanerStatus.INDEX_BUSY.equals(m_status) || UnorphanerStatus.SERVER_DELAYED.equals(m_status); 
	}
	/**
	 * Counts loop passes since the last busy check; it is kept across runs.
	 */
	private int m_loopCounter = 0;
	private long m_threadStarted = 0;
	private long m_threadLockAcquired = 0;
	
	// instance variables
	// ------------------
	//   
	private UnorphanerStatus m_status;
	
	// id of the managed index
	private final int m_managedIndexId;

	// logging name (with unique id of IndexingRequestManager)
	private final String m_loggingName;

	// constants
    // ---------
    private static final int CHECK_UNPROCESSED_EVERY = 5;  // every fifth batch
	/**
	 * Default delay after a finished pass: 3 days in milliseconds.
	 */
	private static final long SLEEP_AFTER_ALL_CHECKED = 259200000L;
	/**
	 * Default delay after thread start: 1 day in milliseconds.
	 */
	private static final long DELAY_AFTER_SERVER_START = 86400000L;
	/**
	 * Maximum time in milliseconds that one lock is held before being released and taken again.
	 */
	private static final long LOCK_RELEASE_AFTER = 60000; 
	
	/**
	 * Default number of pending requests at which indexing counts as busy.
	 */
	private static final long UNPROCESSED_ENTRIES_LIMIT = 500;

    private static final String THREAD_NAME = "IndexUnorphanerThread"; 
    private static final String LOGGING_PREFIX = "xyIdxUnorph";

    // milliseconds between attempts to perform the check
	private static final long SLEEP_TIME = 3000L;
	
	// how frequently to check if the thread should stop.
	private static final long RUNNING_CHECK_INTERVAL = 200;
	
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/IndexUnorphanerThread.java#20 $");
	}

}
