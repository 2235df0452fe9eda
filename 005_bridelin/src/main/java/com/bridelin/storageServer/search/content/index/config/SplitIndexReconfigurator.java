package com.bridelin.storageServer.search.content.index.config;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.content.index.config.NewIndexSliceConfiguration;
import com.bridelin.storageServer.search.content.IndexAdminManagerImpl;
import com.bridelin.storageServer.search.content.IndexManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of index splitting logic
 *
 */
public class SplitIndexReconfigurator extends IndexReconfiguratorBase {
  
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/config/SplitIndexReconfigurator.java#2 $");
  }
    

  
  /** Slice to split **/
  private IndexSlice m_sliceToSplit;
  
  /** References to newly created indexes */
  private Set<NewIndexSliceConfiguration> m_newPreparedIndexes;
  
  
  
  /**
   * Public constructor
   * 
   * @param p_sliceToSplit tells which index to split
   * @param p_newPreparedIndexes what the new indexes will look like after the split
   * @param p_manager manager reference
   */
  public SplitIndexReconfigurator(final IndexSlice p_sliceToSplit, final Set<NewIndexSliceConfiguration> p_newPreparedIndexes, final IndexManager p_manager) {
    super(p_manager);
    
    m_sliceToSplit = p_sliceToSplit;
    // The caller's set is kept by reference, not copied, so changing it after construction changes
    // what is validated and configured.
    m_newPreparedIndexes = p_newPreparedIndexes;
  }
    
    
  /**
   * Makes necessary checks if the split operation can proceed
   * @param p_context user context
   */
  @Override
  public void validate(Context p_context)  throws BridelinException {
    if(!searchEnabled())
      throw new IndexConfigurationException("Search must be enabled", p_context);
    
    // check whether the new configuration fulfills certain criteria
    for(NewIndexSliceConfiguration l_config : m_newPreparedIndexes) {
      // check location existence
      if(locationAlreadyUsed(l_config.getLocation()))
        throw new IndexConfigurationException("Target location " + l_config.getLocation() + " has been already assigned to an index", p_context);
      
      // Location checks run for each new index in turn. The first index that fails stops
      // validation with its own message.
      if(!isValidLocation(l_config.getLocation()))
        throw new IndexConfigurationException("Index can not be created in " + l_config.getLocation(), p_context);
        
      // check name validity
      if(!isValidName(l_config.getName()))
        throw new IndexConfigurationException("Invalid name specified " + l_config.getName(), p_context);
    }
    
    // Overlap between the new indexes is checked before containment, so a request that has both
    // problems reports the overlap.
    if(pathsIntersect())
      throw new IndexConfigurationException("Indexing paths can not overlap", p_context);
    
    // check new paths
    if(!newPathsPartOfTheOriginalIndex(m_sliceToSplit.loadCoveredPaths(p_context)))
      throw new IndexConfigurationException("Newly covered paths must be covered by the original index", p_context);
    
    if(doPreparedIndexesExist())
      throw new IndexConfigurationException("Prepared indexes must not exist", p_context);
    
    // A slice with zero or one covered path cannot be split.
    if(m_sliceToSplit.loadCoveredPaths(p_context).size() <= 1)
      throw new IndexConfigurationException("Index to split has to cover more than one path", p_context);
    
    // Runs before the default check below, so two defaults are reported as such and never reach
    // the default rule.
    if(!containsMaxOneDefault()) 
      throw new IndexConfigurationException("Only one default index is accepted", p_context);
   
    final boolean l_containsDefault = containsDefault();
    // A global or default original must hand its default role to exactly one new index. Any other
    // slice must not create a new default.
    if(m_sliceToSplit.isGlobal() || m_sliceToSplit.isDefault()) {
      if(!l_containsDefault)
        throw new IndexConfigurationException("A default index must be defined", p_context);
    } else
      if(l_containsDefault)
        throw new IndexConfigurationException("A default index must not be defined", p_context);
  }
    
  /**
   * Main configuration method
   * 
   * @param p_context user context
   */
  @Override
  public void configure(Context p_context) throws BridelinException {
    // create prepared indexes in the database
    final Set<Integer> l_splitIndexes = new HashSet<Integer>();
    for(NewIndexSliceConfiguration l_config : m_newPreparedIndexes) {
      final int l_sliceId = IndexAdminManagerImpl.getNextSliceId();
      // Every new slice starts in preparation as not prepared. It gets fixed values 50 and 2 and
      // the default server group, whatever the request supplied.
      addNewSlice(l_sliceId, l_config.getName(), l_config.getLocation(), l_config.isDefault(), IndexSlice.SliceStatus.PREPARATION, IndexSlice.PreparationStatus.NOT_PREPARED, 50, 2, l_config.getIndexedPaths(), ServerGroup.findDefault(p_context), false, p_context);
      
      // remember the prepared index id
      l_splitIndexes.add(new Integer(l_sliceId));
    }
    
    // This set and the prepared id set are only filled here and not used afterwards.
    final Set<IndexSlice> l_removed = new HashSet<IndexSlice>();
    l_removed.add(m_sliceToSplit);
  }

  /**
   * @param p_coveredPaths current paths covered by the index
   * @return true if all the new paths are part of the already covered paths
   */
  private boolean newPathsPartOfTheOriginalIndex(final Set<IndexingPath> p_coveredPaths) {
    final Set<IndexingPath> l_allPaths = new HashSet<IndexingPath>();
    for(NewIndexSliceConfiguration l_config : m_newPreparedIndexes)
      l_allPaths.addAll(l_config.getIndexedPaths());
    // An empty set of new paths always passes, since every set contains the empty set.
    return p_coveredPaths.containsAll(l_allPaths);
  }
  
  /**
   * Scans the paths and tells whether at least one path is given for more than one new index
   * @return boolean result 
   */
  private boolean pathsIntersect() {
    final List<Set<IndexingPath>> l_paths = new ArrayList<Set<IndexingPath>>();
    for(NewIndexSliceConfiguration l_config : m_newPreparedIndexes)
      l_paths.add(l_config.getIndexedPaths());
    
    // drop an item in the current check paths and get other paths
    for(Set<IndexingPath> l_pathsToCheck : l_paths) {
      // The list is rebuilt for each entry and the current set is removed from the copy. Equal
      // sets from two configurations compare equal, so only one is dropped and the duplicate still
      // counts as overlap.
      final List<Set<IndexingPath>> l_copy = new ArrayList<Set<IndexingPath>>(l_paths);
      l_copy.remove(l_pathsToCheck);
      final Set<IndexingPath> l_allOtherPaths = new HashSet<IndexingPath>();
      for(Set<IndexingPath> l_otherPaths : l_copy) {
        l_allOtherPaths.addAll(l_otherPaths);
      }
      // Example: {A,B} against others {B,C} keeps {B}, so the paths intersect.
      l_allOtherPaths.retainAll(l_pathsToCheck);
      if(!l_allOtherPaths.isEmpty())
        // something got retained when intersecting the sets. 
        return true;
    }
    return false;
  }
  
  /**
   * 
   * @return true if one of the given indexes is default
   */
  private boolean containsDefault() {
    for(NewIndexSliceConfiguration l_config : m_newPreparedIndexes)
      if(l_config.isDefault())
        return true;
    return false;
  }
  
  /**
   * 
   * @return true if no more than one default is defined
   */
  private boolean containsMaxOneDefault() {
    int l_defaultFound = 0;
    for(NewIndexSliceConfiguration l_config : m_newPreparedIndexes) {
      if(l_config.isDefault())
        l_defaultFound++;
      // Stops as soon as a second default is seen. Zero defaults counts as valid.
      if(l_defaultFound>1)
        return false;
    }
    return true;
  }
}
