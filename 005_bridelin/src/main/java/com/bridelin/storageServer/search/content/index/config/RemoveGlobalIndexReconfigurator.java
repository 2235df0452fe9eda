package com.bridelin.storageServer.search.content.index.config;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.search.content.IndexManager;

/**
 * Reconfigurator which removes global index.
 * <p>
 * The global index is removed in {@link #configure} method,
 * while {@link #validate} method asserts that search feature is ready,
 * no prepared indexes are defined and a global index exists.
 *
 */
public class RemoveGlobalIndexReconfigurator extends IndexReconfiguratorBase
{
    /**
     * Creates an instance of the reconfigurator
     * @param p_manager index manager
     */
    public RemoveGlobalIndexReconfigurator(
        IndexManager p_manager)
    {
        super(p_manager);
    }

    /**
     * Validates parameters for the reconfigurator
     */
    public void validate(Context p_context) throws BridelinException 
    {
        // All three checks must pass; doesGlobalIndexExist also guarantees the production set
        // holds exactly that one slice.
        if(!searchEnabled())
        {
            throw new IndexConfigurationException("Search must be enabled", p_context);
        }
        if(doPreparedIndexesExist())
        {
            throw new IndexConfigurationException("Prepared indexes must not exist", p_context);
        }
        if(!doesGlobalIndexExist())
        {
            throw new IndexConfigurationException("No global index found", p_context);
        }
    }
    
    /**
     * Modifies configuration so that global index is removed
     * and indexing is disabled.
     * 
     * <p>
     * Note that we only remove references, but not actual data.
     */
    public void configure(Context p_context) throws BridelinException 
    {
        SliceSet l_allIndexes = getIndexManager().getIndexes();
        // Every production slice is removed, which at this point is exactly the global one. Only
        // database references are dropped, and index files stay on disk.
        removeProductionIndexes(l_allIndexes.getProductionIndexes(), p_context);
        // Indexing is switched off globally, since no production index remains.
        Parameter l_enabledParameter = Parameters.getGlobalParameter(Parameters.INDEXING_ENABLED);
        l_enabledParameter.setParameterValue(Boolean.FALSE.toString(), p_context);
    }
    
    static 
    {
        ClassVersionCache.addClass(
                "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/config/RemoveGlobalIndexReconfigurator.java#2 $");
    }
}
