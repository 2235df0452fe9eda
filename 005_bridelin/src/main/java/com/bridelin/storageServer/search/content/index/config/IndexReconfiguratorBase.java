package com.bridelin.storageServer.search.content.index.config;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.search.content.ContentParserUtil;
import com.bridelin.storageServer.search.content.IndexManager;
import com.bridelin.storageServer.search.content.LuceneDriver;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.content.index.sql.IndexOperationBaseSql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Index reconfigurator which can execute index reconfiguration operations.
 */
@SuppressWarnings("PMD.TooManyMethods")
public abstract class IndexReconfiguratorBase 
{
	/** Default value for merge factor */
	protected static final int DEFAULT_MERGE_FACTOR = 50;
	/** Default value for term info divisor */
	protected static final int DEFAULT_TERMINFO_DIVISOR = 2;
	/** Index manager instance */
	private IndexManager m_indexManager;
	/** Regular expression for legal index name */
	private static final String ALLOWED_CHARS = "[\\w\\ ]+";
	
	/**
	 * Execute the reconfiguration operation.
	 * <p>
	 * Each implementation of this abstract class must provide
	 * semantics of reconfiguration operation by implementing
	 * {@link #validate(Context)} and {@link #configure(Context)} methods
	 * @param p_context request context
	 * @throws com.bridelin.common.api.BridelinException
	 */
	public void execute(Context p_context) throws BridelinException
	{
		// Validation runs first so that configure never starts when a precondition fails; any
		// exception from validate leaves the stored configuration untouched.
		validate(p_context);
		configure(p_context);
	}
	
	/**
	 * Creates an instance of the reconfigurator
	 * @param p_manager index manager instance
	 */
	protected IndexReconfiguratorBase(IndexManager p_manager)
	{
		// The manager is kept for the lifetime of the reconfigurator and every slice lookup below
		// goes through it, so checks see its current index set.
		m_indexManager = p_manager;
	}
	
	/**
	 * Validate that operation can be performed in current context
	 * @param p_context request context
	 * @throws com.bridelin.common.api.BridelinException
	 */
	protected abstract void validate(Context p_context) throws BridelinException;
	
	/**
	 * Modify current configuration so that it reflects desired
	 * reconfiguration operation.
	 * @param p_context request context
	 * @throws com.bridelin.common.api.BridelinException
	 */
	protected abstract void configure(Context p_context) throws BridelinException;
	
	/**
	 * @return index manager 
	 */
	protected IndexManager getIndexManager()
	{
		return m_indexManager;
	}

	/**
	 * Whether given index name is valid
	 * <p>
	 * An index name is valid if an only if
	 * it is not blank, comprises only of word characters
	 * and spaces, and is not colliding with any of already defined indexes.   
	 * @param p_indexName index name to validate
	 * @throws BridelinException
	 * @return true if given index name is valid
	 */
	protected boolean isValidName(final String p_indexName) throws BridelinException 
	{
		// Blank names are rejected before the pattern match; the pattern allows only word
		// characters and spaces, so "Main index" passes but "main-index" does not.
		if(StringUtils.isNotBlank(p_indexName) && p_indexName.matches(ALLOWED_CHARS))
		{
			// check if it collides with other indexes
			SliceSet l_allSlices = getIndexManager().getIndexes();
			// Name comparison is exact and case-sensitive, so "News" and "news" are treated as
			// different names.
			for(IndexSlice l_slice : l_allSlices.getAllIndexes())
			{
				if(StringUtils.equals(l_slice.getName(), p_indexName))
				{
					// the name is already used
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Whether the given index location can be used by Lucene.
	 * <p>
	 * The index location is valid if and only if:
	 * <ol>
	 * <li>The path location is not blank</li>
	 * <li>The path location is writable</li>
	 * <li>{@link LuceneDriver#doesIndexExistIn(String)} holds for the path location</li>
	 * </ol>
	 * @param p_location - a directory to be checked if it is ready for storing index
	 * @throws com.bridelin.common.api.BridelinException
	 * @return true if the index location is writable and accepted by Lucene driver
	 */
	protected boolean isValidLocation(final String p_location) throws BridelinException 
	{
		// A blank location is rejected before the file system is touched; the Lucene check only
		// runs once the path is known to be writable.
		if(StringUtils.isNotBlank(p_location) && ContentParserUtil.pathWritable(p_location))
		{
			return LuceneDriver.doesIndexExistIn(p_location);
		}
		return false;
	}
	
	/**
	 * Whether global index exists.
	 * <p>
	 * Global index exists if production set contains
	 * a single index which covers every path.
	 * @throws BridelinException
	 * @return true only if production index set consists of single index, which is global
	 */
	protected boolean doesGlobalIndexExist() throws BridelinException
	{
		Set<IndexSlice> l_prodSlices = getIndexManager().getIndexes().getProductionIndexes();
		// Exactly one production slice must exist; with two or more production slices this returns
		// false even if one of them is global.
		if(!l_prodSlices.isEmpty() && l_prodSlices.size() <= 1)
		{
			for(IndexSlice l_slice : l_prodSlices)
			{
				if(l_slice.isGlobal())
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Whether given location is already used by some indexing slice
	 * @param p_locationToCheck location to check
	 * @return true if given location is used by some indexing slice, 
	 * or false otherwise
	 * @throws BridelinException
	 */
	protected boolean locationAlreadyUsed(String p_locationToCheck) 
		throws BridelinException
	{
		SliceSet l_allSlices = getIndexManager().getIndexes();
		// Locations are compared as exact strings, so two spellings of the same directory are not
		// detected as a collision.
		for(IndexSlice l_slice : l_allSlices.getAllIndexes())
		{
			if(StringUtils.equals(l_slice.getPhysicalLocation(), p_locationToCheck))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Whether there are some prepared indexes
	 * @return true if there are some prepared indexes.
	 * @throws BridelinException
	 */
	protected boolean doPreparedIndexesExist() 
		throws BridelinException
	{
		Set<IndexSlice> l_prepSlices = getIndexManager().getIndexes().getPreparedIndexes();
		return !l_prepSlices.isEmpty();
	}
	
	/**
	 * Whether given merge factor parameter is valid
	 * @param p_mergeFactor merge factor to check
	 * @return true if given merge factor is valid
	 */
	protected boolean isValidMergeFactor(int p_mergeFactor)
	{
		// Zero and negative values are rejected; there is no upper bound.
		return p_mergeFactor > 0;
	}
	
	/**
	 * Whether the given set of slices contains a default slice
	 * @param p_slices list of slices
	 * @return true if list contains default slice
	 */
	protected boolean containsDefaultIndex(Set<IndexSlice> p_slices) 
	{
		// An empty set yields false.
		for(IndexSlice l_slice : p_slices)
		{
			if(l_slice.isDefault())
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Whether the given set of paths is covered by any existing index <b>for update</b>.
	 * @param p_paths set of paths to check
	 * @return true if any of paths is covered by existing index for update
	 * @throws BridelinException
	 */
	protected boolean containsPathCoveredByExistingIndex(Set<IndexingPath> p_paths) 
		throws BridelinException
	{
		for(IndexingPath l_path : p_paths)
		{
			// The manager is queried once per path, so the cost grows with the size of the set;
			// the first covered path ends the loop.
			SliceSet l_updatedSlices = getIndexManager().getAssignedIndexesForUpdate(l_path);
			if(!l_updatedSlices.getAllSlicesIds().isEmpty())
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Whether search feature is enabled
	 * @return true if search feature is enabled, false otherwise
	 */
	protected boolean searchEnabled()
	{
		return SearchConfiguration.getInstance().isSearchReady();
	}
	
	// TODO : DRY parameter management 
	
	/**
	 * Remove given index from given server group
	 * @param p_indexId index to remove
	 * @param p_sgroupToRemoveFrom server group to remove from
	 * @param p_context call context
	 * @throws BridelinException
	 */
	protected void removeIndexFromServerGroup(int p_indexId, ServerGroup p_sgroupToRemoveFrom, 
		Context p_context) 
		throws BridelinException
	{
		// A null server group is silently ignored, so slices without a managing group can still be
		// removed.
		if(p_sgroupToRemoveFrom != null)
		{
			// first, remove from server group
			Set<Integer> l_managedIds = new TreeSet<Integer>(p_sgroupToRemoveFrom.getManagedIndexesIds());
			l_managedIds.remove(p_indexId);
			setManagedIndexes(l_managedIds, p_sgroupToRemoveFrom, p_context);
		}
	}
	
	/**
	 * Sets an index as managed by given server group.
	 * @param p_indexId index to set
	 * @param p_sgToAddTo server group to add to
	 * @param p_context call context
	 * @throws BridelinException
	 */
	protected void setIndexManagedServerGroup(int p_indexId, ServerGroup p_sgToAddTo,
		Context p_context) 
		throws BridelinException
	{
		if(p_sgToAddTo != null)
		{
			// first, add to server group
			Set<Integer> l_managedIds = new TreeSet<Integer>(p_sgToAddTo.getManagedIndexesIds());
			l_managedIds.add(p_indexId);
			setManagedIndexes(l_managedIds, p_sgToAddTo, p_context);
		}
	}
	
	/**
	 * Remove given set of production indexes.
	 * <p>
	 * Entries for each index will be removed from the production
	 * path list and then entry in index table will be marked as removed.
	 * @param p_productionSlices production indexes to remove
	 * @param p_context call context
	 * @throws BridelinException
	 */
	protected void removeProductionIndexes(Set<IndexSlice> p_productionSlices, Context p_context)
		throws BridelinException
	{
		JDBCConnection l_baseConn = ((ContextImpl) p_context).getBaseDBConnection();
        IndexOperationBaseSql l_handler = getSqlHandler(l_baseConn);
        Set<Integer> l_indexIds = new HashSet<Integer>();
        // For each slice, its path references are removed before its id is collected. The slice
        // rows themselves are removed together after the loop, once nothing points at them.
        for(IndexSlice l_toRemove : p_productionSlices)
        {
            // first, remove from production path list
            l_handler.removeProductionSliceReferences(
                    l_toRemove.loadCoveredPaths(p_context), l_toRemove.getId(),
                    l_baseConn);
            // mark it as removed
            l_indexIds.add(l_toRemove.getId());
            removeIndexFromServerGroup(l_toRemove.getId(), l_toRemove.getManagingServerGroup(), 
                p_context);
        }
        // An empty input set reaches this call with an empty id set.
        l_handler.removeSlices(l_indexIds, l_baseConn); 
	}
	
	/**
	 * Remove given set of preparation indexes.
	 * <p>
	 * Preparation references of the indexes will be removed first,
	 * and finally, the index entries will be removed.
	 * @param p_preparationSlices preparation indexes to remove
	 * @param p_context call context
	 * @throws BridelinException
	 */
	protected void removePreparationIndexes(
	        final Set<IndexSlice> p_preparationSlices,
	        final Context p_context)
        throws BridelinException
    {
	    JDBCConnection l_baseConn = ((ContextImpl) p_context).getBaseDBConnection();
        IndexOperationBaseSql l_handler = getSqlHandler(l_baseConn);
        Set<Integer> l_indexIds = new HashSet<Integer>();
        // Ids are gathered first, so the references and slice rows are removed in one batch each.
        for(IndexSlice l_toRemove : p_preparationSlices)
        {
            // mark it as removed
            l_indexIds.add(l_toRemove.getId());
            removeIndexFromServerGroup(l_toRemove.getId(), l_toRemove.getManagingServerGroup(), 
                p_context);
        }
        // References are removed before the slice rows they point at.
        l_handler.removePreparationSliceReferences(l_indexIds, l_baseConn);
        l_handler.removeSlices(l_indexIds, l_baseConn); 
    }
	
	/**
	 * Add a new index slice to given set of indexes.
	 * <p>
	 * This operation must be executed with ID which was obtained
	 * by call to {@link com.bridelin.storageServer.search.content.IndexAdminManagerImpl#getNextSliceId()} method.
	 * <p>
	 * Each index slice can be defined either "for update" or for
	 * "production only".
	 * @param p_sliceId slice ID
	 * @param p_name slice name
	 * @param p_location slice location
	 * @param p_makeDefault is slice default or not
	 * @param p_status status of slice (production/preparation)
	 * @param p_preparationStatus preparation status of slice
	 * @param p_mergeFactor merge factor parameter for index slice
	 * @param p_termInfoDivisor term info divisor for slice
	 * @param p_indexedPaths list of paths which will be covered by slice
	 * @param p_managingGroup server group which will manage slice
	 * @param p_isProduction if true, the given paths will be added to production
	 * path list, otherwise it will be added to preparation list.
	 * @param p_context call context
	 * @throws BridelinException
	 */
	protected void addNewSlice(int p_sliceId, String p_name, String p_location, 
		boolean p_makeDefault, IndexSlice.SliceStatus p_status, IndexSlice.PreparationStatus p_preparationStatus, 
		int p_mergeFactor, int p_termInfoDivisor, Set<IndexingPath> p_indexedPaths, 
		ServerGroup p_managingGroup, boolean p_isProduction, Context p_context)
		throws BridelinException
	{
		JDBCConnection l_baseConn = ((ContextImpl) p_context).getBaseDBConnection();
		IndexOperationBaseSql l_handler = getSqlHandler(l_baseConn);
		// The slice row is written before its path references and server group entry, since both
		// refer to this id.
		l_handler.addNewSlice(p_sliceId, p_name, p_location, 
			p_makeDefault, p_status, p_preparationStatus, p_mergeFactor, 
			p_termInfoDivisor, l_baseConn);
		// Production references make the paths searchable, while preparation references only keep
		// them updated.
		if(p_isProduction)
		{
			addProductionSliceReferences(p_indexedPaths, p_sliceId, p_context);
		}
		else
		{
			addPreparationSliceReferences(p_indexedPaths, p_sliceId, p_context);
		}
		setIndexManagedServerGroup(p_sliceId, p_managingGroup, p_context);
	}
	
	/**
	 * Add given set of slice references paths as production paths.
	 * <p>
	 * Production path are path which are searched if slice is defined
	 * for production only, and updated if slice is defined already for update
	 * @param p_indexedPaths all paths which will be indexed
	 * @param p_sliceId ID of slice
	 * @param p_context call context
	 * @throws BridelinException
	 */
	protected void addProductionSliceReferences(Set<IndexingPath> p_indexedPaths, int p_sliceId,
		Context p_context)
		throws BridelinException
	{
		JDBCConnection l_baseConn = ((ContextImpl) p_context).getBaseDBConnection();
		IndexOperationBaseSql l_handler = getSqlHandler(l_baseConn);
		l_handler.addProductionSliceReferences(p_indexedPaths, p_sliceId, l_baseConn);
	}
	
	/**
	 * Add given set of slice references paths as preparation paths.
	 * <p>
	 * This path set will not be searched on however will be updated as well
	 * @param p_indexedPaths all paths which will be indexed
	 * @param p_sliceId ID of slice
	 * @param p_context call context
	 * @throws BridelinException
	 */
	protected void addPreparationSliceReferences(Set<IndexingPath> p_indexedPaths, int p_sliceId,
		Context p_context)
		throws BridelinException
	{
		JDBCConnection l_baseConn = ((ContextImpl) p_context).getBaseDBConnection();
		IndexOperationBaseSql l_handler = getSqlHandler(l_baseConn);
		l_handler.addPreparationSliceReferences(p_indexedPaths, p_sliceId, l_baseConn);
	}
	
	/**
	 * Remove all production slice references for given slice
	 * @param p_paths paths for which reference will be deleted from index
	 * @param p_sliceId slice ID to remove
	 * @param p_context call context
	 * @throws BridelinException
	 */
	protected void removeProductionSliceReferences(Set<IndexingPath> p_paths, int p_sliceId,
		Context p_context)
		throws BridelinException
	{
		JDBCConnection l_baseConn = ((ContextImpl) p_context).getBaseDBConnection();
		IndexOperationBaseSql l_handler = getSqlHandler(l_baseConn);
		l_handler.removeProductionSliceReferences(p_paths, p_sliceId, l_baseConn);
	}
	
	/**
	 * Turn off default status for all indexes with given status
	 * @param p_forStatus status id
	 * @param p_context call context
	 * @throws BridelinException
	 */
	protected void turnAllDefaultIndexesOff(
        final IndexSlice.SliceStatus p_forStatus,
        final Context p_context)
        throws BridelinException 
    {
        JDBCConnection l_baseConn = ((ContextImpl) p_context).getBaseDBConnection();
        IndexOperationBaseSql l_handler = getSqlHandler(l_baseConn);
        l_handler.turnAllDefaultIndexesOff(p_forStatus, l_baseConn);
    }
	
	/**
	 * Get Handler for SQL operations
	 * @param p_dbcon connection instance which can be used
	 * by handler
	 * @return instance of handler
	 */
	private IndexOperationBaseSql getSqlHandler(JDBCConnection p_dbcon) 
	        throws BridelinException
    {
        // The handler is looked up by this class's name; the connection decides which
        // implementation is returned.
        return (IndexOperationBaseSql) p_dbcon
                .sqlClassLookup(SQL_HANDLER_CLASS);
	}
	
	/**
	 * Writes the ids as a comma-separated list, for example {3, 7} becomes "3,7"; an empty set
	 * writes an empty list.
	 */
	private void setManagedIndexes(final Set<Integer> p_managedIndexes, 
	        final ServerGroup p_serverGroup, final Context p_context) 
	        throws BridelinException
	{
		List<String> l_managedIdsString = new ArrayList<String>();
		for(Integer l_id : p_managedIndexes)
		{
			l_managedIdsString.add(l_id.toString());
		}
		String l_managedString = StringUtil.stringArrayToString(
			l_managedIdsString.toArray(new String[0]), ",");
		Parameter l_param = p_serverGroup.getServerGroupParameter(Parameters.SEARCH_MANAGED_INDEXES);
		l_param.setParameterValue(l_managedString, p_context);
	}
	
	/** Class name for Handler for SQL operations */
    private static final String SQL_HANDLER_CLASS = IndexReconfiguratorBase.class.getName();
	
	/**
	 * Registers this file's revision string with the version cache when the class loads.
	 */
	static 
	{
		ClassVersionCache.addClass(
				"$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/config/IndexReconfiguratorBase.java#2 $");
	}
    
}
