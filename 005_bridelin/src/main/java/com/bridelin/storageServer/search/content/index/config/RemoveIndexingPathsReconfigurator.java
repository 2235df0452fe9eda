package com.bridelin.storageServer.search.content.index.config;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.search.content.IndexManager;
import com.bridelin.storageServer.search.engine.IndexingRequest;
import com.bridelin.storageServer.search.engine.IndexingRequestManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Handles removal of indexing paths from an index slice
 *
 */
public class RemoveIndexingPathsReconfigurator extends IndexReconfiguratorBase {

  static {
    // Registers this class's version string when the class is loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/config/RemoveIndexingPathsReconfigurator.java#2 $");
  }
    
  /** Slice whose paths are removed */
  private final IndexSlice m_sliceToModify;
  /**
   * Unmodifiable copy of the requested paths; duplicates collapse because it is a hash set.
   */
  private final Set<IndexingPath> m_pathsToRemove;
    
  /**
   * Public constructor
   * 
   * @param p_sliceToModify slice whose paths are removed
   * @param p_pathsToRemove a set of indexing paths to be removed
   * @param p_manager instance of enclosing index manager instance
   */
  public RemoveIndexingPathsReconfigurator(final IndexSlice p_sliceToModify, final Set<IndexingPath> p_pathsToRemove, final IndexManager p_manager) {
    super(p_manager);
    m_sliceToModify = p_sliceToModify;
    // The set is copied and wrapped, so later changes to the caller's set do not alter which paths
    // are removed.
    m_pathsToRemove = Collections.unmodifiableSet(new HashSet<IndexingPath>(p_pathsToRemove));
  }
    
    
  /**
   * Validation of the path removal
   * @param p_context user context
   */
  @Override
  protected void validate(Context p_context) throws BridelinException {
      
    // *** Check if indexing is enabled
    if(!searchEnabled())
      throw new IndexConfigurationException("Search must be enabled", p_context);
        
    // *** Check if global index exists yet   
    if(doesGlobalIndexExist())
      throw new IndexConfigurationException("Global index must not exist", p_context);
        
    // *** Check if prepared indexes exist
    if(doPreparedIndexesExist())
      throw new IndexConfigurationException("Prepared indexes must not exist", p_context);
        
    // *** Checking resulting number of covered paths
    final Set<IndexingPath> l_originalPaths = new HashSet<IndexingPath>(m_sliceToModify.loadCoveredPaths(p_context));
    // Works on a copy of the covered paths, so the slice's own set is untouched. Paths that the
    // slice does not cover have no effect on the count.
    l_originalPaths.removeAll(m_pathsToRemove);
    // Example: covered {A, B} minus {A, B, C} leaves nothing, so the request is refused even
    // though C was never covered.
    if(l_originalPaths.size() == 0)
      throw new IndexConfigurationException("Target index must cover at least one path", p_context);
  }
    
  /**
   * Main configuration method
   * 
   * @param p_context user context
   */
  @Override
  protected void configure(Context p_context) throws BridelinException {
        
    // Queueing removal requests for the entries of the removed paths
    for(IndexingPath l_path : m_pathsToRemove) {
      // Paths whose entry no longer exists are skipped. Their production references are still
      // removed below.
      final FileSystemEntry l_entry = FileSystem.findEntry(l_path.getVirtualServer(), l_path.getFullPath(), false, p_context);
      // if the path doesn't exist, we will continue
      if (l_entry != null)
        IndexingRequestManager.getInstance().insertRequest(l_entry, IndexingRequestManager.OperationType.REMOVE, IndexingRequest.RequestSource.BATCH, m_sliceToModify, null, p_context);
    }
        
    // Removing old production index references
    removeProductionSliceReferences(m_pathsToRemove, m_sliceToModify.getId(), p_context);
  }
}
