package com.bridelin.storageServer.search.content.index.config;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.search.content.IndexManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of index unlinking and its own configurator.
 * 
 * 
 */
public class UnlinkReconfigurator extends IndexReconfiguratorBase {
  
  static {
    // Registers this class's version string when the class is loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/config/UnlinkReconfigurator.java#2 $");
  }
  
  /** Index slice to be unlinked*/
  private IndexSlice m_indexSlice;
  
  /**
   * Public constructor
   * @param p_sliceToUnlink Tells which slice to unlink
   * @param p_manager index manager instance
   */
  public UnlinkReconfigurator(final IndexSlice p_sliceToUnlink, final IndexManager p_manager) {
    super(p_manager);
    
    m_indexSlice = p_sliceToUnlink;
  }

  /**
   * Makes necessary checks if the unlinking can proceed
   * @param p_context user context
   */
  @Override
  public void validate(Context p_context) throws BridelinException {
    // Unlinking is refused while any prepared index exists, and for the global or default slice.
    if(!searchEnabled()) 
      throw new IndexConfigurationException("Search must be enabled", p_context);
    
    if(doPreparedIndexesExist())
      throw new IndexConfigurationException("Prepared indexes must not exist", p_context);
    
    if(m_indexSlice.isGlobal()) 
      throw new IndexConfigurationException("Global index can not be unlinked", p_context);
    
    if(m_indexSlice.isDefault()) 
      throw new IndexConfigurationException("Default index can not be unlinked", p_context);
  }
    
  /**
   * Main configuration method
   * 
   * @param p_context user context
   */
  @Override
  public void configure(Context p_context) throws BridelinException {
    // The index is just removed; no new indexing requests are added
    
    final Set<IndexSlice> l_toRemove = new HashSet<IndexSlice>();
    l_toRemove.add(m_indexSlice);
    // Only the slice itself is removed. Its paths are not queued for reindexing or reassigned to
    // another slice.
    removeProductionIndexes(l_toRemove, p_context);
  }
}
