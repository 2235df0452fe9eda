package com.bridelin.storageServer.search.content.index.config;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.search.content.IndexManager;
import com.bridelin.storageServer.search.content.index.sql.MarkSliceForProductionOperationSql;

/**
 * Configurator which make slice a part of production index list.
 * Note that by putting slice into production we DO NOT change paths
 * which are indexed by it.
 */
public class MarkSliceForProductionReconfigurator extends IndexReconfiguratorBase
{
    /** Preparation slice which we want to put into production */
    private IndexSlice m_preparationSlice;
    
    /**
     * Creates an instance of mark for production reconfigurator
     * @param p_slice prepared slice which need to be marked for production
     * @param p_manager index manager
     */
    public MarkSliceForProductionReconfigurator(
        IndexSlice p_slice,
        IndexManager p_manager)
    {
        super(p_manager);
        m_preparationSlice = p_slice;
    }

    @Override
    public void validate(Context p_context) 
        throws BridelinException
    {
        // The prepared-index check runs before the slice's own status is read.
        if(!doPreparedIndexesExist())
        {
            throw new IndexConfigurationException("No prepared indexes have been found", p_context);
        }
        if(IndexSlice.SliceStatus.PREPARATION != m_preparationSlice.getStatus())
        {
            throw new IndexConfigurationException("Only preparation slice can be put into production", p_context);
        }
        // Despite the name, the slice is required to be NOT_PREPARED here; the check passes only
        // for that value.
        if(IndexSlice.PreparationStatus.NOT_PREPARED != m_preparationSlice.getPreparationStatus(p_context))
        {
            throw new IndexConfigurationException("Only not-prepared slice can be put into production", p_context);
        }
    }

    @Override
    public void configure(Context p_context) 
        throws BridelinException
    {
        // The search-enabled check sits in configure rather than validate, so it runs after all
        // other checks have passed.
        if(!searchEnabled())
        {
            throw new IndexConfigurationException("Search must be enabled", p_context);
        }
        JDBCConnection l_baseConn = ((ContextImpl) p_context).getBaseDBConnection();
        // The handler is resolved by this subclass's name, not the one used by the base class.
        MarkSliceForProductionOperationSql l_sqlHandler = (MarkSliceForProductionOperationSql) l_baseConn
                .sqlClassLookup(SQL_HANDLER_CLASS);
        l_sqlHandler.markSlicePrepared(m_preparationSlice.getId(), l_baseConn);
    }
    
    /** Class name for handler for SQL operations */
    private static final String SQL_HANDLER_CLASS = MarkSliceForProductionReconfigurator.class.getName();
    
    static 
    {
        ClassVersionCache.addClass(
                "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/config/MarkSliceForProductionReconfigurator.java#2 $");
    }
}
