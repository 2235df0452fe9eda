package com.bridelin.storageServer.search.engine;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.batchedProcessing.RestartInfo;
import com.bridelin.fileSystem.batchedProcessing.RestartInfoProvider;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.logger.ReindexingLogger;
import com.bridelin.storageServer.search.content.IndexSliceImpl;
import com.bridelin.storageServer.search.content.LuceneDriver;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.content.document.IndexedDocument;
import com.bridelin.storageServer.search.content.document.IndexedDocumentBatch;
import com.bridelin.storageServer.search.engine.sql.IndexUnorphanerSql;

import java.sql.Timestamp;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;

/**
 * This singleton checks indexed documents to see whether they should still be in the index,
 * and plans the removal of those that should not. It also stores and loads the restart
 * information used during batched reindexing.
 */
public class IndexUnorphaner implements RestartInfoProvider
{
    /**
     * Get the singleton instance.
     * @return the singleton instance
     */
    public synchronized static IndexUnorphaner getInstance()
    {
        // Lazily creates the single instance under the class lock.
        if( m_instance == null )
        {
            m_instance = new IndexUnorphaner();
        }

        return m_instance;
    }

    /**
     * Check the documents from the specified slice, batch by batch, to see if they need to be removed. 
     * @param p_targetSlice the slice whose documents should be checked
     * @param p_logger the logger to which the current status should be logged
     * @throws BridelinException 
     */
    public void unorphaneBatchCheck( IndexSlice p_targetSlice, ReindexingLogger p_logger ) throws BridelinException
    {
        // A slice with no driver, or an invalid one, is skipped without opening a context.
        LuceneDriver l_driver = ((IndexSliceImpl)p_targetSlice).getLuceneDriver();
        if( l_driver == null || !l_driver.isValid() )
        {
            return;
        }

        Context l_context = null;

        try
        {
            l_context = AdminUtil.getContextForAdmin( "IndexUnorphaner" );
            ((ContextImpl)l_context).setOperationTypeIfNotSet( 14 );

            int l_batchSize = Parameters.getIndexUnorphanerBatchSize();

            long l_documentCounter = 0;
            // Scanning starts at document 0, not at the stored last-checked ID, so every call
            // checks the whole slice again.
            IndexedDocumentBatch l_docs = getNextBatch( 0, l_batchSize, l_driver );

            while( !l_docs.getDocuments().isEmpty() )
            {
                for( IndexedDocument l_doc : l_docs.getDocuments() )
                {
                    checkDocument( l_doc, l_context, p_logger );

                    // The break only leaves the inner loop. The next batch fetch then comes back
                    // empty once the index is unavailable, and that ends the outer loop.
                    if( !SearchConfiguration.getInstance().isSearchReady() || !l_driver.isValid() || !SearchConfiguration.getInstance().isIndexProperlyMounted( SearchConfiguration.IndexCheckType.SEARCHING ) )
                    {
                        // we just lost the index. stop processing
                        break;
                    }
                }

                // Removal requests are committed once per batch, so requests from finished batches
                // survive a later failure.
                l_context.commitContext();

                l_documentCounter += l_docs.getDocuments().size();
                // Progress example: after three batches of 100 with a total of 250, the counter is
                // 100, then 200, then 250.
                p_logger.log( "Checked " + l_documentCounter + " documents out of " + l_docs.getTotalDocuments() );

                if( l_docs.moreDocumentsExist() )
                {
                    // The next batch continues from the last document number of the current batch.
                    l_docs = getNextBatch( l_docs.getLastDocumentNumber(), l_batchSize, l_driver );
                }
                else
                {
                    // no more documents; an empty batch ends the loop
                    l_docs = new IndexedDocumentBatch( Collections.EMPTY_SET, false, 0, 0 );
                }
            }
            l_context.commitContext();
            l_context = null;
        }
        finally
        {
            if( l_context != null )
            {
                l_context.rollbackContext();
                l_context = null;
            }
        }

    }

    /**
     * Get the next batch of documents from the specified driver.
     * @param p_start the document ID at which to start
     * @param p_count the number of documents to get
     * @param p_driver the driver from which to get the documents
     * @return the documents
     * @throws BridelinException
     */
    public IndexedDocumentBatch getNextBatch( int p_start, int p_count, LuceneDriver p_driver ) throws BridelinException
    {
        // Returns an empty batch, with no more documents to follow, when the driver is missing or
        // invalid or the index is not mounted. Callers treat this as the end of the scan.
        if( p_driver != null && p_driver.isValid() && SearchConfiguration.getInstance().isIndexProperlyMounted( SearchConfiguration.IndexCheckType.SEARCHING ) )
        {
            return p_driver.getDocumentsInRange( p_start, p_count );
        }

        return new IndexedDocumentBatch( Collections.EMPTY_SET, false, 0, 0 );
    }

    /**
     * Get the index of the last unorphaned document. 
     * @param p_targetSlice the slice of interest
     * @param p_context the context to use
     * @return the last unorphaned document
     * @throws StorageServerException 
     */
    public int getLastUnorphanedDocumentId( IndexSlice p_targetSlice, Context p_context ) throws StorageServerException
    {
        try
        {
            JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
            // The SQL handler is looked up under this class's name for the connection's database
            // type.
            IndexUnorphanerSql l_sqlHandler = (IndexUnorphanerSql)l_dbConn.sqlClassLookup( SQL_HANDLER );
            return l_sqlHandler.getLastCheckedDocumentId( p_targetSlice, l_dbConn );
        }
        catch( InternalException l_ie )
        {
            throw new StorageServerException( "Could not get last unorphaned document id", l_ie, p_context );
        }
    }

    /**
     * Set the id of the last unorphaned document.
     * @param p_documentId the document id to set
     * @param p_targetSlice the slice of interest
     * @param p_context the context to use
     * @throws StorageServerException
     */
    public void setLastUnorphanedDocumentId( int p_documentId, IndexSlice p_targetSlice, Context p_context ) throws StorageServerException
    {
        try
        {
            JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
            IndexUnorphanerSql l_sqlHandler = (IndexUnorphanerSql)l_dbConn.sqlClassLookup( SQL_HANDLER );
            l_sqlHandler.setLastCheckedDocumentId( p_documentId, p_targetSlice, l_dbConn );
        }
        catch( InternalException l_ie )
        {
            throw new StorageServerException( "Could not get last unorphaned document id", l_ie, p_context );
        }
    }

    /**
     * Get the time when unorphaning was last completed for the specified slice.
     * @param p_targetSlice the slice of interest
     * @param p_context the context to use
     * @return the completion time
     * @throws StorageServerException 
     */
    public Timestamp getLastUnorphanedCompletion( IndexSlice p_targetSlice, Context p_context ) throws StorageServerException
    {
        try
        {
            JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
            IndexUnorphanerSql l_sqlHandler = (IndexUnorphanerSql)l_dbConn.sqlClassLookup( SQL_HANDLER );
            return l_sqlHandler.getLastUnorphanedCompletion( p_targetSlice, l_dbConn );
        }
        catch( InternalException l_ie )
        {
            throw new StorageServerException( "Could not get last unorphaned document id", l_ie, p_context );
        }
    }

    /**
     * Mark the time when unorphaning completed for the specified slice.
     * @param p_targetSlice the slice of interest
     * @param p_context the context to use
     * @throws StorageServerException 
     */
    public void markLastUnorphanedCompletion( IndexSlice p_targetSlice, Context p_context ) throws StorageServerException
    {
        try
        {
            JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
            IndexUnorphanerSql l_sqlHandler = (IndexUnorphanerSql)l_dbConn.sqlClassLookup( SQL_HANDLER );
            // The completion time is the current wall-clock time in milliseconds.
            l_sqlHandler.markLastUnorphanedCompletion( p_targetSlice, System.currentTimeMillis(), l_dbConn );
        }
        catch( InternalException l_ie )
        {
            throw new StorageServerException( "Could not get last unorphaned document id", l_ie, p_context );
        }
    }

    /**
     * Get the last restart info used during reindexing.
     * @param p_context the context to use
     * @return the last restart info used
     * @throws BridelinException
     */
    @Override
    public RestartInfo loadRestartInfo( Context p_context ) throws BridelinException
    {
        try
        {
            JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
            IndexUnorphanerSql l_sqlHandler = (IndexUnorphanerSql)l_dbConn.sqlClassLookup( SQL_HANDLER );

            JDBCResultSetWrapper l_wrapper = null;

            try
            {
                l_wrapper = l_sqlHandler.getLastReindexedBatch( l_dbConn );
                // With no stored row, a blank top-level directory name, a virtual server ID of 0
                // or less, or an entry that is not a directory, the method falls through to empty
                // restart info.
                if( l_wrapper.next() )
                {
                    int l_nextInBatch = l_wrapper.getInt( 1 );
                    String l_tldName = l_wrapper.getString( 2 );
                    int l_vsId = l_wrapper.getInt( 3 );

                    if( StringUtils.isNotBlank( l_tldName ) && l_vsId > 0 )
                    {
                        VirtualServer l_vs = VirtualServerImpl.find( l_vsId );
                        if( l_vs != null )
                        {
                            FileSystemEntry l_entry = FileSystem.findEntry( l_vs, l_tldName, false, p_context );
                            if( l_entry instanceof FileSystemDirectory )
                            {
                                // The restart position is rebuilt from the entry that was found,
                                // not from the stored strings.
                                return RestartInfo.create( l_entry.getName(), l_entry.getVirtualServer(), l_nextInBatch );
                            }
                        }
                    }
                }
            }
            finally
            {
                if( l_wrapper != null )
                {
                    l_wrapper.close();
                }
            }
        }
        catch( BridelinException l_ie )
        {
            // Every BridelinException, including ones raised by the lookups above, is rethrown with
            // this fixed message.
            throw new StorageServerException( "Could not get last unorphaned document id", l_ie, p_context );
        }

        return RestartInfo.createEmpty();
    }

    /**
     * Save the current restart info in case indexing is terminated and restarted later.
     * @param p_state the current state to save
     * @param p_context the context to use
     * @throws BridelinException
     */
    @Override
    public void saveRestartInfo( RestartInfo p_state, Context p_context ) throws BridelinException
    {
        try
        {
            JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
            IndexUnorphanerSql l_sqlHandler = (IndexUnorphanerSql)l_dbConn.sqlClassLookup( SQL_HANDLER );

            if( p_state.isValid() )
            {
                // Only the top-level directory of the last processed path is saved, so a restart
                // resumes at that directory and at the saved batch position.
                String l_tldName = FileSystemUtil.getTopLevelDirectory( p_state.getLastProcessedDirectoryName() );
                FileSystemTopLevelDirectory l_tld = FileSystem.findTopLevelDirectoryEntry( p_state.getVirtualServer(), l_tldName, p_context );

                if( l_tld != null )
                {
                    l_sqlHandler.setLastReindexedBatch( p_state.getBatchPosition(), l_tld.getName(), p_state.getVirtualServer(), l_dbConn );
                }
                else
                {
                    // If the top-level directory no longer exists, the stored position is reset to
                    // empty, so the next load starts from scratch.
                    l_sqlHandler.setLastReindexedBatch( 0L, "", null, l_dbConn );
                }
            }
            else
            {
                l_sqlHandler.setLastReindexedBatch( 0L, "", null, l_dbConn );
            }

        }
        catch( InternalException l_ie )
        {
            throw new StorageServerException( "Could not get last unorphaned document id", l_ie, p_context );
        }
    }

    /* (non-Javadoc)
     * @see com.bridelin.fileSystem.batchedProcessing.RestartInfoProvider#getBatchSize()
     */
    @Override
    public long getBatchSize()
    {
        // The value is 20; it is static but not final.
        return RESTART_INFO_BATCH_SIZE;
    }

    /**
     * Check if a particular document should be in the index and plan its removal if not.
     * @param p_document the document to check
     * @param p_context the context to use
     * @param p_logger the logger to which any actions should be logged
     * @throws BridelinException
     */
    private void checkDocument( IndexedDocument p_document, Context p_context, ReindexingLogger p_logger ) throws BridelinException
    {
        // Only documents whose status is "not in the index at all" are queued for removal. Any
        // other status leaves the document alone.
        if( SearchConfiguration.IndexEntryTargetStatus.SR_NOT_AT_ALL.equals( SearchConfiguration.getInstance().shouldBeInIndex( p_document.getFullPath(), p_document.getVirtualServer(), p_context ) ) )
        {
            IndexingPath l_path = new IndexingPath( p_document.getFullPath(), p_document.getVirtualServer() );
            // A removal request is queued, not an immediate delete; it is written through the
            // caller's context and committed with the batch.
            IndexingRequestManager.getInstance().insertRequest( l_path, IndexingRequestManager.OperationType.REMOVE, IndexingRequest.RequestSource.BATCH, p_context );

            p_logger.log( l_path.toString() + " has been planned for removal." );
        }
    }

    /**
     * Private constructor for guaranteeing it is a singleton
     */
    private IndexUnorphaner()
    {
    }

    /** Singleton instance of this class */
    private static IndexUnorphaner m_instance = null;

    private static final String SQL_HANDLER = IndexUnorphaner.class.getName();

    private static long RESTART_INFO_BATCH_SIZE = 20;

    // -------- VERSION REGISTRATION ------------

    static
    {
    	ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/IndexUnorphaner.java#4 $" );
    }

}
