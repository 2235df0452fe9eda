/*
 * Applies a set of requested property changes to one existing index slice. Each change is detected
 * by comparing the slice's current values with SliceConfigurationChanges through the private
 * helpers, and validate checks only the changes that are actually requested. configure writes
 * name, location, default flag, merge factor and term info divisor through a single SQL handler
 * update. A server group change is handled separately, by removing the slice from its old group
 * and assigning the new one.
 */
package com.bridelin.storageServer.search.content.index.config;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.index.config.SliceConfigurationChanges;
import com.bridelin.storageServer.search.content.IndexManager;
import com.bridelin.storageServer.search.content.index.sql.ChangeIndexParameterOperationSql;

import org.apache.commons.lang3.StringUtils;

public class ChangeIndexParameterReconfigurator extends IndexReconfiguratorBase
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/config/ChangeIndexParameterReconfigurator.java#2 $");
    }

	public ChangeIndexParameterReconfigurator( IndexSlice p_sliceToChange, SliceConfigurationChanges p_properties, IndexManager p_manager )
	{
		super( p_manager );
		m_sliceToChange = p_sliceToChange;
		m_properties = p_properties;
	}

    @Override
	public void validate( Context p_context ) throws BridelinException
	{
		if ( !searchEnabled() )
		{
			throw new IndexConfigurationException( "Search must be enabled", p_context );
		}
		// With prepared indexes present, only changes to the default flag or the location are
		// refused; if both change, the default-flag message is the one reported.
		if ( doPreparedIndexesExist() )
		{
			if ( defaultStateChanges() )
			{
				throw new IndexConfigurationException( "Can not change default flag when prepared indexes exist", p_context );
			}
			else if ( locationChanges() )
			{
				throw new IndexConfigurationException( "Can not change index location when prepared indexes exist", p_context );
			}
		}
		if ( !m_sliceToChange.isGlobal() && nameChanges() && !isValidName( m_properties.getName() ) )
		{
			//global index covers all the paths, so name is useless and keeps its default value
			throw new IndexConfigurationException( "Invalid name specified " + m_properties.getName(), p_context );
		}
		// Location checks run only when the location differs, so the slice's unchanged location is
		// never passed to locationAlreadyUsed.
		if ( locationChanges() )
		{
			if ( locationAlreadyUsed( m_properties.getLocation() ) )
			{
				throw new IndexConfigurationException( "Target location " + m_properties.getLocation() + " has been already assigned to an index", p_context );
			}
			if ( !isValidLocation( m_properties.getLocation() ) )
			{
				throw new IndexConfigurationException( "Target location " + m_properties.getLocation() + " must be properly initialized to contain a Lucene index",
						p_context );
			}
		}
	}

    @Override
	public void configure( Context p_context ) throws BridelinException
	{
		// The context must be a ContextImpl to reach the base database connection; any other
		// implementation fails with ClassCastException.
		JDBCConnection l_baseConn = ( (ContextImpl) p_context ).getBaseDBConnection();
		ChangeIndexParameterOperationSql l_handler = getSqlHandler( l_baseConn );

		// The property row is updated only when at least one of these five values differs; a
		// change to the server group alone skips this update.
		if ( nameChanges() || locationChanges() || defaultStateChanges() || mergeFactorChanges() || termInfoDivisorChanges() )
		{
			// For the global slice, the stored name and default flag are kept, and only location,
			// merge factor and divisor come from the requested changes.
			if ( m_sliceToChange.isGlobal() )
			{
				l_handler.updateSliceProperties( m_sliceToChange.getId(), m_sliceToChange.getName(), m_properties.getLocation(), m_properties.getMergeFactor(),
						m_properties.getMemoryDivisor(), m_sliceToChange.isDefault(), l_baseConn );
			}
			else
			{
				if ( defaultStateChanges() && m_properties.isDefault() )
				{
					turnAllDefaultIndexesOff( IndexSlice.SliceStatus.PRODUCTION, p_context );
				}
				l_handler.updateSliceProperties( m_sliceToChange.getId(), m_properties.getName(), m_properties.getLocation(), m_properties.getMergeFactor(),
						m_properties.getMemoryDivisor(), m_properties.isDefault(), l_baseConn );
			}
		}
		if ( serverGroupChanges() )
		{
			// The old group is removed before the new one is set; either may be null, since
			// serverGroupChanges reports a change when only one side is null.
			removeIndexFromServerGroup( m_sliceToChange.getId(), m_sliceToChange.getManagingServerGroup(), p_context );
			setIndexManagedServerGroup( m_sliceToChange.getId(), m_properties.getManagingServerGroup(), p_context );
		}
	}

	private boolean nameChanges()
	{
		return !StringUtils.equals( m_sliceToChange.getName(), m_properties.getName() );
	}

	private boolean locationChanges()
	{
		return !StringUtils.equals( m_sliceToChange.getPhysicalLocation(), m_properties.getLocation() );
	}

	private boolean defaultStateChanges()
	{
		return m_sliceToChange.isDefault() != m_properties.isDefault();
	}

	/**
	 * Null-aware comparison: an old value of null with a new group X gives true, both null gives
	 * false, and two non-null groups count as different only when equals says so.
	 */
	private boolean serverGroupChanges() throws BridelinException
	{
		ServerGroup l_oldServerGroup = m_sliceToChange.getManagingServerGroup();
		ServerGroup l_newServerGroup = m_properties.getManagingServerGroup();
		return ( l_oldServerGroup == null && l_newServerGroup != null )
				|| ( l_oldServerGroup != null && l_newServerGroup == null )
				|| ( l_oldServerGroup != null && l_newServerGroup != null && !l_oldServerGroup.equals( l_newServerGroup ) );
	}

	private boolean mergeFactorChanges()
	{
		return m_properties.getMergeFactor() != m_sliceToChange.getMergeFactor();
	}

	private boolean termInfoDivisorChanges()
	{
		return m_properties.getMemoryDivisor() != m_sliceToChange.getTermInfoDivisor();
	}

	/**
	 * The handler is looked up on the given connection by this class's fully qualified name and
	 * cast to ChangeIndexParameterOperationSql.
	 */
	private ChangeIndexParameterOperationSql getSqlHandler( JDBCConnection p_dbcon ) throws BridelinException
	{
		ChangeIndexParameterOperationSql l_handler = (ChangeIndexParameterOperationSql) p_dbcon.sqlClassLookup( SQL_HANDLER_CLASS );
		return l_handler;
	}

	private final IndexSlice m_sliceToChange;
	private final SliceConfigurationChanges m_properties;
	private static final String SQL_HANDLER_CLASS = ChangeIndexParameterReconfigurator.class.getName();
}
