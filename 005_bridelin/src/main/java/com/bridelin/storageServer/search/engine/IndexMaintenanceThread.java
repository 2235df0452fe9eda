package com.bridelin.storageServer.search.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.search.content.IndexManager;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.util.ProcessDocstoreThread;
import com.bridelin.util.XSSLog;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks for and removes various unneeded elements from docstores and indexes.
 * 
 *  1. Removes all rows for stalled document processing. This is really just for safety, because
 *     we have safeguards against stalled processing, but this ensures that stuck entries will
 *     definitely be unstuck. (The maximum stall time allowed is 2 hours, so anything older than
 *     that cannot be being processed.)
 *  2. Deletes document rows tied to dead indexes. If the index in which a document is supposed to 
 *     be indexed does not exist, then it is rejected from the processing queue.
 *  3. If an index has been marked as dead, but indexed content for it still remains, delete the 
 *     content here, and delete the entry from the removal table.
 * 
 */
public class IndexMaintenanceThread extends ProcessDocstoreThread
{
    /**
     * Get the singleton instance.
     * @return the singleton instance
     */
    public static synchronized IndexMaintenanceThread getInstance()
    {
        // Lazily creates the single instance; the method is synchronized, so concurrent first
        // callers cannot create two threads.
        if( m_instance == null )
        {        
            m_instance = new IndexMaintenanceThread();
        }    
        
        return m_instance;
    }

    /**
     * Remove stalled rows once this long has elapsed
     */
    private static final long STALLED_REQUESTS_INTERVAL = 2 * 60 * 60 * 1000;
    /**
     * The amount of time to wait before looking for work to do.
     */
    private static final long SLEEP_TIME = 30 * 1000;
    
    /**
     * The name of this thread.
     */
    private static final String THREAD_NAME = "IndexMaintenanceThread";
    
    
    /**
     * Runs one maintenance pass per scheduled run. Any exception is caught and logged here, so a
     * failed pass never stops later runs.
     */
    @Override
    protected void performDocstoreAction( JDBCConnection p_dbcon, JDBCConnectionPool p_pool, long p_threadStartTime ) throws BridelinException, SQLException
    {
        XSSLog.registerThreadForLogging("xyIdxMaint");

        Context l_context = null;
        
        try
        {
            try
            {
                // Only the holder of the maintainer lock does the work. A null context means
                // another maintainer holds the lock, so this pass returns without touching
                // anything.
                l_context = IndexingLocker.lockMaintainer( p_pool.getPoolID(), this );
                if( l_context == null )
                {
                    //leave the context null, so that the final block doesn't mess with anything
                    return;
                }
            
                // Stalled rows are cleared first, so rows freed by this step are seen as ordinary
                // rows by the orphan checks that follow.
                checkStalledOwnerships( p_dbcon.getPoolID() );
            
                // The set of index IDs is read once and passed to both removal steps, so they
                // judge orphans against the same list of indexes.
                Set<Integer> l_existingIndexIds = getAllIndexIds();
                removeOrphanedIndexesFromDocstore( p_dbcon.getPoolID(), l_existingIndexIds );
                removeOrphanedIndexesFromGlobalRemove( l_existingIndexIds );
            
                // Committing the lock context releases the maintainer lock. Clearing the reference
                // keeps the finally block from committing a second time.
                l_context.commitContext();
                l_context = null;
            }
            finally
            {
                // Reached only on early exit or exception. The lock context is committed here too,
                // so the lock is never left held after a failed pass.
                if( l_context != null )
                {
                    l_context.commitContext();
                    l_context = null;
                }
            }
        }
        catch( Exception l_ex )
        {
            // The location text passed here is a fixed label and does not track where the failure
            // happened.
            logError( THREAD_NAME + ":89", "An exception occured while running index maintenance thread.", l_ex );
        }
    }


    @Override
    protected long getInitialPeriodicRunIntervalMillis()
    {
        // The pass is repeated every 30 000 ms (30 seconds).
        return SLEEP_TIME;
    }

    
    /* (non-Javadoc)
     * @see com.bridelin.util.PeriodicDaemonThread#logError(java.lang.String, java.lang.String)
     */
    @Override
    protected void logError( String p_strLoc, String p_strMsg )
    {
        // Each message is prefixed with the thread name, so this thread's entries can be told
        // apart in the shared log.
        XSSLog.log( 50, getName() + "-" + p_strLoc, p_strMsg );
    }
    

    /* (non-Javadoc)
     * @see com.bridelin.util.PeriodicDaemonThread#logError(java.lang.String, java.lang.String, java.lang.Throwable)
     */
    @Override
    protected void logError( String p_strLoc, String p_strMsg, Throwable p_e )
    {
        XSSLog.logException( 50, getName() + "-" + p_strLoc, p_strMsg, p_e );
    }


    @Override
    protected void logInfo( String p_strLoc, String p_strMsg )
    {
        // Info messages are built only when info logging is enabled.
        if( XSSLog.m_bInfo )
        {
             XSSLog.log( 49, getName() + "-" + p_strLoc, p_strMsg );
        }
    }


    @Override
    protected void logTrace( String p_strLoc, String p_strMsg )
    {
        // Trace messages are built only when search tracing is enabled.
        if( XSSLog.m_bSearchTrace )
        {
             XSSLog.log( 48, getName() + "-" + p_strLoc, p_strMsg );
        }
    }


    /**
     * Remove stalled processing rows.
     * @param p_docstoreName the docstore in which we're working
     * @throws BridelinException 
     */
    private void checkStalledOwnerships( String p_docstoreName ) throws BridelinException
    {
        // Uses a separate admin context so it does not share a transaction with the maintainer
        // lock context.
        Context l_adminContext = null;
        
        try
        {
            l_adminContext = AdminUtil.getContextForAdmin( "checkStalledOwnerships" );
            ((ContextImpl)l_adminContext).setOperationTypeIfNotSet( 14 );
            DocumentStore l_docstore = DocumentStore.findDocumentStore( p_docstoreName, l_adminContext );
            // Rows owned longer than 2 * 60 * 60 * 1000 = 7 200 000 ms (2 hours) count as stalled
            // and are removed.
            IndexingRequestManager.getInstance().removeStalled( l_docstore, STALLED_REQUESTS_INTERVAL );
            
            // The context is rolled back on success as well as on failure; nothing written through
            // it is committed here.
            l_adminContext.rollbackContext();
            l_adminContext = null;
        }
        finally
        {
            if( l_adminContext != null )
            {
                l_adminContext.rollbackContext();
            }
        }
    }


    /**
     * Look for index entries in the documents to be indexed for which there is no corresponding index
     * and remove them from the queue.
     * @param p_docstoreName the docstore in which we want to remove the indexes
     * @param p_existingIndexIds the IDs of the currently existing indexes
     * @throws BridelinException 
     */
    private void removeOrphanedIndexesFromDocstore( String p_docstoreName, Set<Integer> p_existingIndexIds ) throws BridelinException
    {
        Context l_adminContext = null;
        
        try
        {
            l_adminContext = AdminUtil.getContextForAdmin( "removeOrphanedIndexesFromDocstore" );
            ((ContextImpl)l_adminContext).setOperationTypeIfNotSet( 14 );
            DocumentStore l_docstore = DocumentStore.findDocumentStore( p_docstoreName, l_adminContext );
        
            // The index IDs are fetched again here, not taken from the parameter, so an index
            // created or dropped during the run is taken into account.
            IndexingRequest l_parsingRequest = IndexingRequestManager.getInstance().getNextOrphanedParsingRow( m_uniqueIdForOwnerLocking, l_docstore, getAllIndexIds(), l_adminContext );
            
            // Rows are removed one at a time and committed each time. isRunning() is checked on
            // every pass, so a shutdown stops the loop between rows.
            while( isRunning() && (l_parsingRequest != null) )
            {
                IndexingRequestId l_requestId = l_parsingRequest.getId();
                
                // commit before re-reading the request by id
                l_adminContext.commitContext();
                
                // The row is re-read by ID after the commit, and skipped if it is already gone.
                // This guards against another worker removing it first.
                IndexingRequest l_toDelete = IndexingRequestManager.getInstance().getRequestById( l_requestId, IndexingRequestManager.ProcessingMode.PARSING, l_adminContext );
                if( l_toDelete != null )
                {
                    l_toDelete.delete();
                    l_adminContext.commitContext();                                     
                }
                
                // Each query asks for the next orphan afresh, so the loop ends once no orphaned
                // parsing rows remain.
                l_parsingRequest = IndexingRequestManager.getInstance().getNextOrphanedParsingRow( m_uniqueIdForOwnerLocking, l_docstore, getAllIndexIds(), l_adminContext );
            }
        
            l_adminContext.commitContext();
            l_adminContext = null;
        }
        finally
        {
            if( l_adminContext != null )
            {
                // Reached only if an exception occurred; rows already deleted and committed stay
                // deleted.
                l_adminContext.rollbackContext();
            }
        }
    }


    /**
     * Compare all outstanding index removal requests against a list of currently existing indexes.
     * Any indexing requests that specify non-existent indexes are removed from the queue.
     * @param p_existingIndexIds the existing index ids
     * @throws BridelinException 
     */
    private void removeOrphanedIndexesFromGlobalRemove( Set<Integer> p_existingIndexIds ) throws BridelinException
    {
        Context l_adminContext = null;
        try
        {
            l_adminContext = AdminUtil.getContextForAdmin( "removeOrphanedIndexesFromGlobalRemove" );
            ((ContextImpl)l_adminContext).setOperationTypeIfNotSet( 14 );
        
            // Each call removes at most one orphaned removal entry. The loop commits after every
            // successful removal and stops when nothing is left or the thread is stopping.
            while( isRunning() && IndexingRequestManager.getInstance().removeNextOrphanedRemoved( p_existingIndexIds, l_adminContext ) )
            {
                l_adminContext.commitContext();
            }
        
            l_adminContext.commitContext();
            l_adminContext = null;
        }
        finally
        {
            if( l_adminContext != null )
            {
                l_adminContext.rollbackContext();
            }
        }       
    }


    /**
     * Gets the IDs of all the indexes.
     * @return the index ids
     * @throws BridelinException
     */
    private Set<Integer> getAllIndexIds() throws BridelinException
    {
        // A new set is built on every call, so callers always get a snapshot of the indexes as
        // they are now.
        Set<Integer> l_ids = new HashSet<Integer>();
        IndexManager l_manager = SearchConfiguration.getInstance().getIndexManager();
        SliceSet l_allIndexes = l_manager.getIndexes();        
        l_ids.addAll( l_allIndexes.getAllSlicesIds() );
        return l_ids;       
    }    
    
    
    /**
     * Private constructor for the singleton.
     */
    private IndexMaintenanceThread()
    {
        super( THREAD_NAME );
    }

    
    // -------- INSTANCE MEMBERS ------------    
    
    /**
     * The single instance of this thread.
     */
    private static IndexMaintenanceThread m_instance;
    
    
    
    /**
     * The owner ID is taken once per instance. It marks which rows this thread has claimed while
     * searching for orphans.
     */
    private final int m_uniqueIdForOwnerLocking = IndexingRequestManager.getUniqueRowOwnerId();
    
    

    // -------- VERSION REGISTRATION ------------

    static
    {
    	ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/IndexMaintenanceThread.java#8 $" );
    }
}
