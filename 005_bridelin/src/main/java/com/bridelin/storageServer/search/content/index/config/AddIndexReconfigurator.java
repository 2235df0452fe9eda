/*
 * Adds a named, non-global index slice that covers an explicit set of indexing paths. validate
 * runs a fixed sequence of checks and throws IndexConfigurationException at the first one that
 * fails: search enabled, valid name, location unused and valid, at least one path, no global
 * index, no prepared indexes, and no path already covered. configure allocates a new slice id and
 * inserts the slice as a production slice in the default server group.
 */
package com.bridelin.storageServer.search.content.index.config;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.index.config.NewIndexSliceConfiguration;
import com.bridelin.storageServer.search.content.IndexAdminManagerImpl;
import com.bridelin.storageServer.search.content.IndexManager;

public class AddIndexReconfigurator extends IndexReconfiguratorBase
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/config/AddIndexReconfigurator.java#2 $");
    }

	public AddIndexReconfigurator( NewIndexSliceConfiguration p_config, IndexManager p_manager )
	{
		super( p_manager );
		m_config = p_config;
	}

    @Override
	public void validate( Context p_context ) throws BridelinException
	{
		if ( !searchEnabled() )
		{
			throw new IndexConfigurationException( "Search must be enabled", p_context );
		}
		if ( !isValidName( m_config.getName() ) )
		{
			throw new IndexConfigurationException( "Invalid name specified " + m_config.getName(), p_context );
		}
		if ( locationAlreadyUsed( m_config.getLocation() ) )
		{
			throw new IndexConfigurationException( "Target location " + m_config.getLocation()
					+ " has been already assigned to an index", p_context );
		}
		if ( !isValidLocation( m_config.getLocation() ) )
		{
			throw new IndexConfigurationException( "Index can not be created in " + m_config.getLocation(), p_context );
		}
		// An empty path set is rejected here, before the global-index and coverage checks run.
		if ( m_config.getIndexedPaths().isEmpty() )
		{
			throw new IndexConfigurationException( "Index must cover at least one searching path", p_context );
		}
		if ( doesGlobalIndexExist() )
		{
			throw new IndexConfigurationException( "Global index must not exists", p_context );
		}
		if ( doPreparedIndexesExist() )
		{
			throw new IndexConfigurationException( "Prepared indexes must not exists", p_context );
		}
		// Coverage is checked last, so a path conflict is reported only when every earlier
		// condition holds.
		if ( containsPathCoveredByExistingIndex( m_config.getIndexedPaths() ) )
		{
			throw new IndexConfigurationException( "One of the paths is already covered by existing index", p_context );
		}
	}

    @Override
	public void configure( Context p_context ) throws BridelinException
	{
		int l_sliceId = IndexAdminManagerImpl.getNextSliceId();
		// When the new slice is marked default, turnAllDefaultIndexesOff is called for production
		// slices before addNewSlice runs, so the new default slice is written after that call.
		if ( m_config.isDefault() )
		{
			turnAllDefaultIndexesOff( IndexSlice.SliceStatus.PRODUCTION, p_context );
		}
		addNewSlice( l_sliceId, m_config.getName(), m_config.getLocation(), m_config.isDefault(), IndexSlice.SliceStatus.PRODUCTION, IndexSlice.PreparationStatus.NOT_APPLICABLE, 50, 2,
				m_config.getIndexedPaths(), ServerGroup.findDefault( p_context ), true, p_context );
	}

	private final NewIndexSliceConfiguration m_config;
}
