package com.bridelin.storageServer.search.content;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.IndexAdminManager;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.api.search.content.index.config.NewIndexSliceConfiguration;
import com.bridelin.storageServer.api.search.content.index.config.SliceConfigurationChanges;
import com.bridelin.storageServer.search.content.index.config.AddGlobalIndexReconfigurator;
import com.bridelin.storageServer.search.content.index.config.AddIndexReconfigurator;
import com.bridelin.storageServer.search.content.index.config.AddIndexingPathsReconfigurator;
import com.bridelin.storageServer.search.content.index.config.CancelPreparationReconfigurator;
import com.bridelin.storageServer.search.content.index.config.ChangeIndexParameterReconfigurator;
import com.bridelin.storageServer.search.content.index.config.IndexReconfiguratorBase;
import com.bridelin.storageServer.search.content.index.config.MarkSliceForProductionReconfigurator;
import com.bridelin.storageServer.search.content.index.config.MergeIndexesReconfigurator;
import com.bridelin.storageServer.search.content.index.config.MoveIndexReconfigurator;
import com.bridelin.storageServer.search.content.index.config.NewIndexSliceConfigurationImpl;
import com.bridelin.storageServer.search.content.index.config.RemoveGlobalIndexReconfigurator;
import com.bridelin.storageServer.search.content.index.config.RemoveIndexingPathsReconfigurator;
import com.bridelin.storageServer.search.content.index.config.SliceConfigurationChangesImpl;
import com.bridelin.storageServer.search.content.index.config.SplitIndexReconfigurator;
import com.bridelin.storageServer.search.content.index.config.SwitchIndexesToProductionReconfigurator;
import com.bridelin.storageServer.search.content.index.config.UnlinkReconfigurator;
import com.bridelin.storageServer.search.engine.IndexingRequestManager;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Allows administrative operations on an index and manages index state changes
 * 
 * NOTE: if you add new operations, don't forget to update the cache in CacheMaster
 * 
 * IndexManager and Configurators do not use a state object, instead operations
 * are performed on the IndexAdminManager backing objects.
 */
public class IndexAdminManagerImpl implements IndexAdminManager
{
    /**
     * Lazily created singleton; access goes through the synchronized getInstance.
     */
    private static IndexAdminManager m_instance;

    static
    {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/IndexAdminManagerImpl.java#2 $" );
    }

    /**
     * Gets the next id to assign to a slice when configuring an index in the database
     * 
     * @return id to assign to the new slice
     */
    public static int getNextSliceId() throws BridelinException
    {
        // Slice ids come from the database sequence named here, so ids stay unique across servers
        // sharing that database.
        return SequenceGenerator.getNextval( "xy_index_slice" );
    }
    
    /**
     * Forces the index manager singleton to reload its configuration.
     */
    public static void reload()
    {
        // The cast assumes the singleton is this class, which getInstance guarantees because it
        // only ever creates IndexAdminManagerImpl.
        IndexAdminManagerImpl l_manager = (IndexAdminManagerImpl)getInstance();
        l_manager.getIndexManager().reloadOnChangedConfiguration();
    }

    /**
     * @return an instance of the IndexAdminManagerImpl
     */
    public synchronized static IndexAdminManager getInstance()
    {
        if( m_instance == null )
            m_instance = new IndexAdminManagerImpl();
        return m_instance;
    }

    /**
     * @return the slices managed by the index engine
     */
    @Override
    public SliceSet getIndexes() throws BridelinException
    {
        return getIndexManager().getIndexes();
    }

    /**
     * @param p_physicalLocation location of the index to check
     * @return true if p_physicalLocation is readable and contains an index
     */
    @Override
    public boolean doesIndexExistIn( String p_physicalLocation ) throws BridelinException
    {
        // An unreadable location is reported as having no index rather than raising an error.
        if( ContentParserUtil.pathReadable( p_physicalLocation ) )
        {
            return LuceneDriver.doesIndexExistIn( p_physicalLocation );
        }
        return false;
    }

    /**
     * Creates a new index in an existing, empty directory
     * 
     * This must be performed before adding a global index or database-configured slice
     * 
     * @param p_indexToCreate the path to store the Lucene index files
     * @param p_luceneAnalyzerClass a fully-qualified class name of the Lucene analyzer to use when indexing files
     * @throws BridelinException
     */
    @Override
    public void createIndex( String p_indexToCreate, String p_luceneAnalyzerClass ) throws BridelinException
    {
        // Rejects null, empty and whitespace-only locations before any file system access.
        if( StringUtils.isBlank( p_indexToCreate ) )
            throw new InternalException( "Location may not be blank" );

        Path l_pathToCreate = Paths.get( p_indexToCreate );
        if( !ContentParserUtil.pathExists( l_pathToCreate.toString() ) )
            throw new InternalException( "Path " + l_pathToCreate.toString() + " does not exist" );

        // check if the path is empty
        boolean l_containsAnyEntries = false;
        try
        {
            // Any entry at all in the directory blocks creation, so an existing index is never
            // overwritten here.
            l_containsAnyEntries = ContentParserUtil.pathEmpty( p_indexToCreate ) ? false : true;
        }
        catch( IOException l_ioe )
        {
            throw new InternalException( l_ioe );
        }

        if( l_containsAnyEntries )
            throw new InternalException( "Directory " + l_pathToCreate.toString() + " may not contain any files" );

        // A false return from the driver is turned into an exception so callers see only success
        // or a throw.
        if( !LuceneDriver.initializeIndexDirectory( p_indexToCreate, p_luceneAnalyzerClass ) )
            throw new InternalException( "Could not initialize index directory " + l_pathToCreate.toString() );
    }

    /**
     * Gets the number of pending indexing requests for a slice
     * 
     * @param p_targetSlice the slice to check for requests
     * @param p_submitterContext the context to use for database operations
     * @return the number of pending indexing requests for a slice
     */
    @Override
    public long getPendingRequests(IndexSlice p_targetSlice, Context p_submitterContext) throws BridelinException
    {
        // Sums three counts (parsing, indexing and removal), so 2 + 5 + 1 pending requests report
        // 8.
        long l_pending = 0;
        IndexingRequestManager l_requestManager = IndexingRequestManager.getInstance();

        l_pending += l_requestManager.getParsingRequestCount(p_targetSlice, p_submitterContext );
        l_pending += l_requestManager.getIndexingRequestCount(p_targetSlice, p_submitterContext );
        l_pending += l_requestManager.getRemoveRequestCount(p_targetSlice, p_submitterContext );

        return l_pending;
    }

    /**
     * @see IndexAdminManager#addGlobalIndex(String, Context)
     */
    @Override
    public void addGlobalIndex( String p_physicalLocation, Context p_submitterContext ) throws BridelinException
    {
        // Every change operation below goes through configureIndex, so they run one at a time and
        // each triggers a cache reload.
        configureIndex( new AddGlobalIndexReconfigurator( p_physicalLocation, getIndexManager() ), p_submitterContext );
    }

    /**
     * @see IndexAdminManager#removeGlobalIndex(Context)
     */
    @Override
    public void removeGlobalIndex( Context p_submitterContext ) throws BridelinException
    {
        configureIndex( new RemoveGlobalIndexReconfigurator( getIndexManager() ), p_submitterContext );
    }

    /**
     * @see IndexAdminManager#addDirectories(IndexSlice, Set, Context)
     */
    @Override
    public void addDirectories( IndexSlice p_sliceToModify, Set<IndexingPath> p_pathsToAdd, Context p_submitterContext ) throws BridelinException
    {
        configureIndex( new AddIndexingPathsReconfigurator( p_sliceToModify, p_pathsToAdd, getIndexManager() ), p_submitterContext );
    }

    /**
     * @see IndexAdminManager#removeDirectories(IndexSlice, Set, Context)
     */
    @Override
    public void removeDirectories( IndexSlice p_sliceToModify, Set<IndexingPath> p_pathsToRemove, Context p_submitterContext ) throws BridelinException
    {
        configureIndex( new RemoveIndexingPathsReconfigurator( p_sliceToModify, p_pathsToRemove, getIndexManager() ), p_submitterContext );
    }

    /**
     * @see IndexAdminManager#modifyIndexParameters(IndexSlice, SliceConfigurationChanges, Context)
     */
    @Override
    public void modifyIndexParameters( IndexSlice p_sliceToModify, SliceConfigurationChanges p_config, Context p_submitterContext ) throws BridelinException
    {
        configureIndex( new ChangeIndexParameterReconfigurator( p_sliceToModify, p_config, getIndexManager() ), p_submitterContext );
    }


    /**
     * @see IndexAdminManager#unlink(IndexSlice, Context)
     */
    @Override
    public void unlink( IndexSlice p_slice, Context p_submitterContext ) throws BridelinException
    {
        configureIndex( new UnlinkReconfigurator( p_slice, getIndexManager() ), p_submitterContext );
    }

    /**
     * @see IndexAdminManager#cancelPreparation(Context)
     */
    @Override
    public void cancelPreparation( Context p_submitterContext ) throws BridelinException
    {
        configureIndex( new CancelPreparationReconfigurator( getIndexManager() ), p_submitterContext );
    }

    /**
     * @see IndexAdminManager#prepareSplit(IndexSlice, Set, Context)
     */
    @Override
    public void prepareSplit( IndexSlice p_sliceToSplit, Set<NewIndexSliceConfiguration> p_newPreparedIndexes, Context p_submitterContext ) throws BridelinException
    {
        configureIndex( new SplitIndexReconfigurator( p_sliceToSplit, p_newPreparedIndexes, getIndexManager() ), p_submitterContext );
    }

    /**
     * @see IndexAdminManager#prepareMergeIndexes(Set, String, String, Context)
     */
    @Override
    public void prepareMergeIndexes( Set<IndexSlice> p_slicesToMerge, String p_newSliceLocation, String p_newSliceName, Context p_submitterContext ) throws BridelinException
    {
        configureIndex( new MergeIndexesReconfigurator( p_slicesToMerge, p_newSliceLocation, p_newSliceName, getIndexManager() ), p_submitterContext );
    }

    /**
     * @see IndexAdminManager#prepareMoveIndex(IndexSlice, String, Context)
     */
    @Override
    public void prepareMoveIndex( IndexSlice p_sliceToMove, String p_newIndexLocation, Context p_submitterContext ) throws BridelinException
    {
        configureIndex( new MoveIndexReconfigurator( p_sliceToMove, p_newIndexLocation, getIndexManager() ), p_submitterContext );
    }

    /**
     * @see IndexAdminManager#addIndex(NewIndexSliceConfiguration, Context)
     */
    @Override
    public void addIndex( NewIndexSliceConfiguration p_indexToAdd, Context p_submitterContext ) throws BridelinException
    {
        configureIndex( new AddIndexReconfigurator( p_indexToAdd, getIndexManager() ), p_submitterContext );
    }

    /**
     * @see IndexAdminManager#reconfigure(Context)
     */
    @Override
    public void reconfigure( Context p_submitterContext ) throws BridelinException
    {
        configureIndex( new SwitchIndexesToProductionReconfigurator( getIndexManager() ), p_submitterContext );
    }
    
    /**
     * @see IndexAdminManager#markSlicePrepared(IndexSlice, Context)
     */
    @Override
    public void markSlicePrepared( IndexSlice p_slice, Context p_submitterContext ) throws BridelinException
    {
        configureIndex( new MarkSliceForProductionReconfigurator( p_slice, getIndexManager() ), p_submitterContext );
    }
    
    /**
     * @see IndexAdminManager#createExistingSliceConfiguration(String, String, int, int, boolean, ServerGroup)
     */
    @Override
    public SliceConfigurationChanges createExistingSliceConfiguration( String p_sliceName,
            String p_physicalLocation, int p_mergeFactor, int p_memoryDivisor, boolean p_isProduction, ServerGroup p_managingServerGroup ) 
        throws BridelinException
    {
        return new SliceConfigurationChangesImpl( p_sliceName, p_physicalLocation, p_mergeFactor, p_memoryDivisor, p_isProduction, p_managingServerGroup );
    }
    
    /**
     * @see IndexAdminManager#createNewSliceConfiguration(String, String, Set, boolean)
     */
    @Override
    public NewIndexSliceConfiguration createNewSliceConfiguration( String p_name, String p_physicalLocation, 
            Set<IndexingPath> p_indexingPath, boolean p_isProduction ) throws BridelinException
    {
        return new NewIndexSliceConfigurationImpl( p_name, p_physicalLocation, p_indexingPath, p_isProduction );
    }

    
    /**
     * @return the indexManager instance to use
     */
    public IndexManager getIndexManager()
    {
        return IndexManager.getInstance();
    }

    // prevent instantiation outside the package
    IndexAdminManagerImpl()
    {
    }

    /**
     * Synchronized on the singleton, so only one reconfiguration runs at a time in this JVM.
     */
    private synchronized void configureIndex( IndexReconfiguratorBase p_operation, Context p_submitterContext ) throws BridelinException
    {
        p_operation.execute( p_submitterContext );
        // Runs only after execute returns normally; a failed operation throws first and no reload
        // parameters are set.
        CacheMaster.setReloadParams( p_submitterContext );
    }

}
