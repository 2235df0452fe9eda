/*
 * Discards every slice that is in the prepared state. validate requires search to be enabled and
 * at least one prepared index; configure reads the prepared slices from a fresh SliceSet and
 * passes them to removePreparationIndexes.
 */
package com.bridelin.storageServer.search.content.index.config;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.search.content.IndexManager;

import java.util.Set;

public class CancelPreparationReconfigurator extends IndexReconfiguratorBase
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/config/CancelPreparationReconfigurator.java#2 $");
    }

	public CancelPreparationReconfigurator( IndexManager p_manager )
	{
		super( p_manager );
	}

    @Override
	public void validate( Context p_context ) throws BridelinException
	{
		if ( !searchEnabled() )
		{
			throw new IndexConfigurationException( "Search must be enabled", p_context );
		}
		// Cancelling when nothing is prepared is reported as an error rather than ignored.
		if ( !doPreparedIndexesExist() )
		{
			throw new IndexConfigurationException( "There were no prepared indexes defined", p_context );
		}
	}

    @Override
	public void configure( Context p_context ) throws BridelinException
	{
		// The set is fetched again here instead of being reused from validate, so it reflects the
		// manager's current indexes.
		SliceSet l_allIndexes = getIndexManager().getIndexes();
		Set<IndexSlice> l_prepared = l_allIndexes.getPreparedIndexes();
		removePreparationIndexes( l_prepared, p_context );
	}
}
