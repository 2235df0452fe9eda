/*
 * Sets up a single global index slice when no index exists yet. validate rejects the request if
 * the index manager already reports any index, or if the stored location fails isValidLocation;
 * configure does not repeat these checks. configure takes the next slice id and collects every
 * indexing path the manager reports as available. It then adds one production slice named
 * GLOBAL_INDEX that covers all of those paths at the given location, and finally enables indexing
 * globally.
 */
package com.bridelin.storageServer.search.content.index.config;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.search.content.IndexAdminManagerImpl;
import com.bridelin.storageServer.search.content.IndexManager;

import java.util.Set;

/**
 * Configures creation of global index. On some others indexes exist, an exception will be thrown.
 */
public class AddGlobalIndexReconfigurator extends IndexReconfiguratorBase
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/config/AddGlobalIndexReconfigurator.java#2 $");
    }

	public AddGlobalIndexReconfigurator( String p_physicalLocation, IndexManager p_manager )
	{
		super( p_manager );
		m_location = p_physicalLocation;
	}

    @Override
	public void validate( Context p_context ) throws BridelinException
	{
		// Any slice returned by getAllIndexes blocks creation, whatever its status, so the global
		// index can only be created as the first index.
		SliceSet l_allIndexes = getIndexManager().getIndexes();
		if ( !l_allIndexes.getAllIndexes().isEmpty() )
		{
			throw new IndexConfigurationException( "Some index already exists.", p_context );
		}
		if ( !isValidLocation( m_location ) )
		{
			throw new IndexConfigurationException( "Index can not be used in " + m_location, p_context );
		}
	}

    @Override
	public void configure( Context p_context ) throws BridelinException
	{
		int l_sliceId = IndexAdminManagerImpl.getNextSliceId();
		Set<IndexingPath> l_uncovered = getIndexManager().getAllAvailableIndexingPaths( p_context );
		// The slice is flagged default and placed in the default server group; 50 and 2 are the
		// same fixed arguments that AddIndexReconfigurator passes.
		addNewSlice( l_sliceId, GLOBAL_SLICE_NAME, m_location, true, IndexSlice.SliceStatus.PRODUCTION, IndexSlice.PreparationStatus.NOT_APPLICABLE, 50, 2, l_uncovered, ServerGroup.findDefault( p_context ), true, p_context );
		// Indexing is switched on only after the slice has been added.
		Parameter l_reportErrorParameter = Parameters.getGlobalParameter( Parameters.INDEXING_ENABLED );
		l_reportErrorParameter.setParameterValue( "true", p_context );
	}

	private final String m_location;

	public static final String GLOBAL_SLICE_NAME = "GLOBAL_INDEX";

}
