package com.bridelin.storageServer.search.content.index.config;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.search.content.IndexManager;
import com.bridelin.storageServer.search.content.index.sql.ReconfigureOperationSql;

import java.util.HashSet;
import java.util.Set;

/**
 * Moves prepared indexes into production, replacing the production
 * indexes whose paths they cover.
 *
 */
public class SwitchIndexesToProductionReconfigurator extends IndexReconfiguratorBase {

  /**
   * Public constructor
   * @param p_manager index manager instance
   */
  public SwitchIndexesToProductionReconfigurator(final IndexManager p_manager) {
    super(p_manager);
    
  }
  
  /**
   * Makes necessary checks if the switch operation can proceed
   * @param p_context user context
   */
  @Override
  public void validate(Context p_context) throws BridelinException {

    // At least one prepared index must exist, and every one must be marked prepared. A single
    // unprepared index blocks the whole switch.
    if(!doPreparedIndexesExist())
      throw new IndexConfigurationException("No prepared indexes have been found", p_context);
    
    // check if all the indexes have been marked as prepared
    final SliceSet l_slices = getIndexManager().getIndexes();
    for(IndexSlice l_preparedIndex : l_slices.getPreparedIndexes())
      if(IndexSlice.PreparationStatus.PREPARED != l_preparedIndex.getPreparationStatus(p_context))
        throw new IndexConfigurationException("One or more indexes has not been prepared for production yet.", p_context);
  }


  /**
   * Main configuration method.
   * @param p_context user context
   */
  @Override
  public void configure(Context p_context) throws BridelinException {
    // The search-enabled check is made here, not in validate.
    if(!searchEnabled())
      throw new IndexConfigurationException("Search must be enabled", p_context);
    
    final SliceSet l_allIndexes = getIndexManager().getIndexes();
    final Set<IndexSlice> l_production = l_allIndexes.getProductionIndexes();
    final Set<IndexSlice> l_prepared = l_allIndexes.getPreparedIndexes();
    
    final Set<Integer> l_prepSlicesToProduction = new HashSet<Integer>();
    final Set<Integer> l_prodSlicesToBeDeleted = new HashSet<Integer>();
    
    // let's process each prepared index and denote which production indexes need to be swapped, and which ones need to go away
    for(IndexSlice l_slice : l_prepared) {
      
      l_prepSlicesToProduction.add(new Integer(l_slice.getId()));
      
      // Every production slice covering any path of this prepared slice is replaced. The sets
      // remove duplicates when several prepared slices hit the same production slice.
      final Set<IndexSlice> l_slicesToRemove = findProductionSlicesToRemove(l_slice.loadCoveredPaths(p_context), l_production);
      for(IndexSlice l_toRemove : l_slicesToRemove)
        l_prodSlicesToBeDeleted.add(new Integer(l_toRemove.getId()));
    }
    
    // All prepared slices are switched in one call, so the prepared set is handled as a single
    // batch.
    reconfigure(l_prepSlicesToProduction, l_prodSlicesToBeDeleted, p_context);
  }
  
 
  /**
   * @param p_dbcon connection to be used
   * @return implementing handler
   */
  private ReconfigureOperationSql getSqlHandler(final JDBCConnection p_dbcon) throws BridelinException {
    // The handler is looked up by this class's own name through the connection, which picks the
    // SQL implementation for that database.
    return (ReconfigureOperationSql) p_dbcon.sqlClassLookup(SQL_HANDLER_CLASS);
  }
    
   /**
    * The core reconfiguration method where changes are applied to the system
    * @param p_prepSlicesToProduction references to the prepared indexes which are moved to production
    * @param p_prodSlicesToBeDeleted touched production indexes. Those live ones will disappear from the system
    * @param p_context user context
    */
   private void reconfigure(final Set<Integer> p_prepSlicesToProduction, final Set<Integer> p_prodSlicesToBeDeleted, final Context p_context) throws BridelinException {
     // Assumes the context is the concrete implementation. Any other context type causes a
     // ClassCastException.
     final JDBCConnection l_baseConn = ((ContextImpl) p_context).getBaseDBConnection();
     final ReconfigureOperationSql l_handler = getSqlHandler(l_baseConn);
     
     // References to the replaced slices are dropped before the prepared slices take over. The
     // prepared slices are then moved in, and only after that are the replaced slices deleted.
     l_handler.removeAllProductionReferences(p_prodSlicesToBeDeleted, l_baseConn);
     
     l_handler.removeProductionIndexReferenceFromRemoval(p_prodSlicesToBeDeleted, l_baseConn);
     
     for(Integer l_prepSliceId : p_prepSlicesToProduction) {
       final int l_prepIndexId = l_prepSliceId.intValue();
       
       l_handler.putSliceIntoProduction(l_prepIndexId, l_baseConn);
     
       l_handler.replacePreparationReferenceToProduction(l_prepIndexId, l_baseConn);
     }
     
     l_handler.removeReplacedProductionSlices(p_prodSlicesToBeDeleted, l_baseConn);
     
     
     // The index set is read again after the database changes. The server-group cleanup looks up
     // each removed slice by id in this set.
     final SliceSet l_indexes = getIndexManager().getIndexes(); 
     
     for(Integer l_prodSliceId : p_prodSlicesToBeDeleted) {
       final int l_prodIndexId = l_prodSliceId.intValue();
       final IndexSlice l_prodSlice = l_indexes.getSliceById(l_prodIndexId);
       
       // removed slice is taken out of its managing server group
       removeIndexFromServerGroup(l_prodIndexId, l_prodSlice.getManagingServerGroup(), p_context);
     }
   }
   
  /**
   * Finds production slices which need to be removed because the resulting prepared index will cover their paths as well
   * @param p_paths prepared slice's paths
   * @param p_productionSlices collection of live indexes
   * @return production slices covering any of the given paths
   */
  private Set<IndexSlice> findProductionSlicesToRemove(final Set<IndexingPath> p_paths, final Set<IndexSlice> p_productionSlices) {
    // Example: paths {A, B} with production slices P1 covering A and P2 covering B returns {P1,
    // P2}. Empty paths return an empty set.
    final Set<IndexSlice> l_prodSlices = new HashSet<IndexSlice>();
    for(IndexingPath l_path : p_paths) {
      for(IndexSlice l_slice : p_productionSlices)
        if(l_slice.covers(l_path))
          l_prodSlices.add(l_slice);
    }
    return l_prodSlices;
  }
   
  /** Class name of SQL handler */
  private static final String SQL_HANDLER_CLASS = SwitchIndexesToProductionReconfigurator.class.getName();
  
  static {
    // Registers this class's version string when the class is loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/config/SwitchIndexesToProductionReconfigurator.java#2 $");
  }
}
