/*
 * Attaches additional indexing paths to an existing production slice. validate requires that
 * search is enabled, that there is no global index and no prepared slice, and that none of the new
 * paths is already covered by another index. configure then adds a production slice reference from
 * each path to the slice's id.
 */
package com.bridelin.storageServer.search.content.index.config;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.search.content.IndexManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AddIndexingPathsReconfigurator extends IndexReconfiguratorBase
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/config/AddIndexingPathsReconfigurator.java#2 $");
    }

    public AddIndexingPathsReconfigurator( IndexSlice p_sliceToModify, Set<IndexingPath> p_pathsToAdd, IndexManager p_manager )
    {
        super( p_manager );
        m_sliceToModify = p_sliceToModify;
        // The paths are copied into a new HashSet and wrapped as unmodifiable, so later changes to
        // the caller's set do not alter what is validated and added; duplicates collapse, and a
        // null set throws NullPointerException.
        m_pathsToAdd = Collections.unmodifiableSet( new HashSet<>( p_pathsToAdd ) );
    }

    @Override
    protected void validate( Context p_context ) throws BridelinException
    {
        if ( !searchEnabled() )
        {
            throw new IndexConfigurationException( "Search must be enabled", p_context );
        }
        if ( doesGlobalIndexExist() )
        {
            throw new IndexConfigurationException( "Global index must not exist", p_context );
        }
        SliceSet l_sliceSet = getIndexManager().getIndexes();
        // Prepared slices are read straight from the manager's SliceSet; any such slice blocks the
        // change.
        if ( !l_sliceSet.getPreparedIndexes().isEmpty() )
        {
            throw new IndexConfigurationException( "Prepared indexes must not exist", p_context );
        }
        if ( containsPathCoveredByExistingIndex( m_pathsToAdd ) )
        {
            throw new IndexConfigurationException( "One of the paths is already covered by existing index", p_context );
        }
    }

    @Override
    protected void configure( Context p_context ) throws BridelinException
    {
        addProductionSliceReferences( m_pathsToAdd, m_sliceToModify.getId(), p_context );
    }
    private final IndexSlice m_sliceToModify;
    private final Set<IndexingPath> m_pathsToAdd;
}
