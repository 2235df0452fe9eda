package com.bridelin.storageServer.search.content;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.IndexingStatistics;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.search.content.index.sql.IndexManagerSql;
import com.bridelin.util.XSSLog;
import com.bridelin.util.trackers.IndexingStatisticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;

/**
 * Loads the index slices from the database and keeps a cached set of them,
 * which is reloaded periodically.
 */
public class IndexManager {

	private static final String SQL_HANDLER =
			IndexManager.class.getName();

	/**
	 * Interval how often the system reloads/revalidates the cached slices.
	 */
	private static final long RELOAD_SLICES_EVERY = 300000; // 5 minutes

	/**
	 * Variable tracks whether the indexing startup sizes of the queues have been reset.
	 */
	private AtomicBoolean m_queuesReset = new AtomicBoolean(false);

	/**
	 * Singleton instance of this class.
	 */
	private static IndexManager m_instance;

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/IndexManager.java#2 $");
	}

	/**
	 * Timestamp when the slices were last loaded as system time millis.
	 * Set to 0, if nothing has been loaded, yet.
	 */
	private long m_slicesLastLoaded = 0;

	/**
	 * The cached set of index slices.
	 */
	private SliceSet m_slices;

	/**
	 * Returns a list of all index slices that are available to this system.
	 *
	 * @return
	 * 	the requested index slices.
	 *
	 * @throws BridelinException
	 * 	if an error occurred retrieving the slices from database.
	 */
	public SliceSet getIndexes() throws BridelinException {
		// The check and the reload are separate steps, so two callers may both reload; the later
		// setSlices call wins and both results are equivalent.
		if (this.shouldReloadSlices()) {
			// replaceChangedSlices keeps unchanged cached slice objects, so callers holding a
			// slice keep the same instance across reloads.
			this.replaceChangedSlices(this.loadSlices());
		}
		return this.getSlices();
	}

	/**
	 * Returns all index slices that cover the given location.
	 *
	 * @param p_path
	 * 	path of the location to query.
	 * @throws BridelinException
	 * 	if an error occurs retrieving the slices from database.
	 */
	public SliceSet getAssignedIndexesForUpdate(IndexingPath p_path)
	throws BridelinException
	{
		Set<IndexSlice> l_slices = new HashSet<IndexSlice>();
		for (IndexSlice l_slice : this.getIndexes().getAllIndexes()) {
			if (l_slice.covers(p_path)) {
				l_slices.add(l_slice);
			}
		}
		return new SliceSetImpl(l_slices);
	}

	/**
	 * @return the non-default slices of p_slices that cover p_path or, when there is none, the
	 * default slices
	 */
	private static List<IndexSlice> getCoveringSlices(Set<IndexSlice> p_slices, IndexingPath p_path) {
		List<IndexSlice> l_result = new ArrayList<IndexSlice>();
		List<IndexSlice> l_defaults = new ArrayList<IndexSlice>();
		for (IndexSlice l_slice : p_slices) {
			// A default slice counts only when no non-default slice covers the path.
			if (l_slice.isDefault()) {
				l_defaults.add(l_slice);
			} else if (l_slice.covers(p_path)) {
				l_result.add(l_slice);
			}
		}
		if (l_result.isEmpty()) {
			l_result.addAll(l_defaults);
		}
		return l_result;
	}

	/**
	 * Returns the indexes, that cover the new path of a moved element.
	 * If appropriate, this returns one production slice and one preparation slice.
	 *
	 * @param p_path The path to load covering indexes for.
	 * @param p_context The context used for internal storageServer calls.
	 *
	 * @return A set of indexes, containing one production slice, if there is any,
	 * as well as one preparation slice, if there is any.
	 *
	 * @throws StorageServerException If there are more than one production or preparation slices
	 * for the specified path, or if the preparation slice has no path in common with the
	 * production slice.
	 */
	public SliceSet getIndexesForNewLocation(IndexingPath p_path, Context p_context)
	throws BridelinException {
		SliceSet l_allSlices = this.getIndexes();

		// set holding the determined production slices
		List<IndexSlice> l_resultProductionSlices = getCoveringSlices(l_allSlices.getProductionIndexes(), p_path);
		// More than one production match is a configuration error, not a choice; no slice is
		// picked arbitrarily.
		if (l_resultProductionSlices.size() > 1) {
			throw new StorageServerException("There are more than one production indexes defined for the specified path", p_context);
		} else if (l_resultProductionSlices.isEmpty()) {
			// no production slice for the specified path
			return new SliceSetImpl(new HashSet<IndexSlice>());
		}

		// set holding the determined preparation slices
		List<IndexSlice> l_resultPreparationSlices = getCoveringSlices(l_allSlices.getPreparedIndexes(), p_path);
		if (l_resultPreparationSlices.size() > 1) {
			throw new StorageServerException("There are more than one preparation indexes defined for the specified path", p_context);
		}

		// The intersection check loads covered paths with the given context, so it only runs when
		// a preparation slice was actually found.
		if (l_resultPreparationSlices.size() == 1) {
			/*
			 * the preparation index must share at least one covered path
			 * with the production index
			 */
			IndexSlice l_targetProductionIndex = l_resultProductionSlices.get(0);
			IndexSlice l_targetPreparationIndex = l_resultPreparationSlices.get(0);

			// Without a shared covered path the element would be indexed into a preparation slice
			// unrelated to its production slice.
			if (!IndexManager.pathsIntersect(l_targetProductionIndex, l_targetPreparationIndex, p_context)) {
				String msg = "Production and preparation index need to have an path intersection";
				throw new StorageServerException(msg, p_context);
			}
		}

		/*
		 * For every covered area there can be only one production
		 * index and optionally one preparation index. Both are
		 * combined into one set for simpler processing.
		 */
		Set<IndexSlice> l_resultSet = new HashSet<IndexSlice>(l_resultProductionSlices);
		l_resultSet.addAll(l_resultPreparationSlices);

		return new SliceSetImpl(l_resultSet);
	}

	/**
	 * Returns a set of production index slices to be searched for the given path.
	 * For the root path, all production slices are returned.
	 *
	 * @param p_path
	 * 	path to get search indexes for.
	 * @return
	 * 	the indexes to search.
	 *
	 * @throws BridelinException
	 * 	if an error occurs retrieving the slices from database.
	 */
	public SliceSet getIndexesForSearch(IndexingPath p_path)
	throws BridelinException {
		Set<IndexSlice> l_slices = new HashSet<IndexSlice>();
		if (p_path != null) {
			for (IndexSlice l_slice : getIndexes().getProductionIndexes()) {
				// An empty path or "/" selects every production slice. Any other path selects only
				// the slices that cover it, and a null path returns an empty set.
				if (StringUtils.equals("", p_path.getFullPath()) || (StringUtils.equals("/", p_path.getFullPath())) || l_slice.covers(p_path)) {
					l_slices.add(l_slice);
				}
			}
		}
		return new SliceSetImpl(l_slices);
	}

	/**
	 * Returns a set of all available indexing paths on all virtual servers that
	 * are configured on the file system.
	 *
	 * @param p_context
	 * 	context for user authentication.
	 * @return
	 * 	all available indexing paths.
	 * @throws BridelinException
	 * 	in an error occurs retrieving the indexing paths.
	 */
	public Set<IndexingPath> getAllAvailableIndexingPaths(Context p_context)
	throws BridelinException {
		Set<IndexingPath> l_allPaths = new HashSet<IndexingPath>();
		for (VirtualServer l_vs : VirtualServer.findVirtualServers()) {
			for (String l_tldName : FileSystem.findTopLevelDirectoryEntries(l_vs, p_context)) {
				l_allPaths.add(new IndexingPath(l_tldName, l_vs));
			}
		}
		return l_allPaths;
	}

	/**
	 * Reloads the slices from the database and replaces the cached slices
	 * whose configuration changed.
	 */
	public void reloadOnChangedConfiguration() {
		try {
			this.replaceChangedSlices(this.loadSlices());
		} catch (BridelinException l_e) {
			// A failed load drops the whole cache and invalidates the old slices rather than
			// serving stale ones; the next getIndexes call then reloads, because m_slices is null.
			this.resetSlices();
			XSSLog.logException(50, "IndexManager:203", l_e);
		}
		try {
			// compareAndSet makes the startup queue sizes reset once per instance, even when
			// several threads reconfigure at the same time.
			if (m_queuesReset.compareAndSet(false, true)) {
				IndexingStatistics.getInstance().resetStartupQueueSizes();
			}

			// getIndexes reloads again here if the reset above left the cache empty, so a second
			// database failure is logged by this catch.
			IndexingStatisticsTracker.getInstance().updatePresentIndexIds(this.getIndexes().getAllSlicesIds());
		} catch (BridelinException l_e) {
			XSSLog.logException(50, "IndexManager:203", l_e);
		}
	}

	/**
	 * Returns the singleton instance of this class.
	 *
	 * @return
	 * 	the instance.
	 */
	static synchronized IndexManager getInstance() {
		// Instance creation is guarded by the class lock, so concurrent first calls share one
		// instance.
		if (m_instance == null) {
			m_instance = new IndexManager();
		}
		return m_instance;
	}

	/**
	 * Singleton constructor
	 */
	IndexManager() {}

	/**
	 * Loads all slices from db.
	 * Every slice gets the server group that manages it, if any.
	 *
	 * @return
	 * 	the loaded slices.
	 *
	 * @throws BridelinException
	 * 	if an error occurred retrieving the slices from database.
	 */
	protected SliceSet loadSlices()
	throws BridelinException {
		Set<IndexSlice> l_slices = new HashSet<IndexSlice>();
		Context l_adminContext = null;
		try {
			l_adminContext = AdminUtil.getContextForAdmin("IndexManager:loadSlices");

			// read all slices from database and save to result set
			l_slices.addAll(this.loadSlicesFromDB(l_adminContext));

			// The read-only admin context is committed and then nulled, so the finally block rolls
			// back only when an exception skipped the commit.
			l_adminContext.commitContext();
			l_adminContext = null;
		} finally {
			if (l_adminContext != null) {
				l_adminContext.rollbackContext();
				l_adminContext = null;
			}
		}
		return new SliceSetImpl(l_slices);
	}

	/**
	 * Loads all slices from the database.
	 *
	 * @param p_context
	 * 	context for storageServer calls.
	 * @return
	 * 	all slices of the database.
	 * @throws BridelinException
	 * 	if an error occurs reading the slices or server groups.
	 */
	private Set<IndexSlice> loadSlicesFromDB(Context p_context)
	throws BridelinException {
		// load server groups for population of all slices
		Map<Integer, ServerGroup> l_serverGroupMembership = new HashMap<Integer, ServerGroup>();
		for (ServerGroup l_group : ServerGroup.getAllServerGroups(p_context)) {
			for (Integer l_managedIndex : l_group.getManagedIndexesIds()) {
				// A slice id listed by several groups keeps the group iterated last, because put
				// overwrites the earlier entry.
				l_serverGroupMembership.put(l_managedIndex, l_group);
			}
		}

		// TreeSet orders slices by IndexSlice's natural ordering, which IndexSlice must therefore
		// provide.
		Set<IndexSlice> l_slices = new TreeSet<IndexSlice>();
		JDBCResultSetWrapper l_rset = null;
		JDBCConnection l_baseConn = ((ContextImpl) p_context).getBaseDBConnection();

		try {
			// extract slices from resultset
			IndexManagerSql l_sqlHandler = (IndexManagerSql) l_baseConn.sqlClassLookup(SQL_HANDLER);
			l_rset = l_sqlHandler.loadAllIndexSlices(l_baseConn);

			while (l_rset.next()) {
				int l_sliceId = l_rset.getInt(1);
				String l_sliceName = l_rset.getString(2);
				String l_location = l_rset.getString(3);
				boolean l_default = l_rset.getBoolean(4);
				int l_intStatus = l_rset.getInt(5);
				int l_mergeFactor = l_rset.getInt(6);
				int l_termDivisor = l_rset.getInt(7);

				IndexSlice.SliceStatus l_status = IndexManagerSql.getSliceStatusFromInt(l_intStatus);

				ServerGroup l_managingGroup = l_serverGroupMembership.get(l_sliceId);

				// The analyzer parameter is global and is read again for every row, so all slices
				// get the same analyzer class.
				Parameter l_analyzerClassParam = Parameters.getGlobalParameter(Parameters.LUCENE_ANALYZER);
				String l_analyzerClass = l_analyzerClassParam.getValue();

				IndexSlice l_slice = null;

				if (IndexSlice.SliceStatus.PRODUCTION == l_status) {
					l_slice = IndexSliceImpl.newProductionSlice(l_sliceId, l_location, l_sliceName, l_analyzerClass, l_mergeFactor, l_termDivisor, l_default, l_managingGroup);
				} else if (IndexSlice.SliceStatus.PREPARATION == l_status) {
					l_slice = IndexSliceImpl.newPreparationSlice(l_sliceId, l_location, l_sliceName, l_analyzerClass, l_mergeFactor, l_termDivisor, l_default, l_managingGroup);
				}
				// Rows whose status is neither PRODUCTION nor PREPARATION are skipped, not loaded.
				if (l_slice != null) {
					l_slices.add(l_slice);
				}
			}
		} finally {
			if (l_rset != null) {
				l_rset.close();
			}
		}
		return l_slices;
	}

	/**
	 * @return
	 * 	{@code true}, if the slices should be reloaded,
	 * 	{@code false} otherwise.
	 */
	private synchronized boolean shouldReloadSlices() {
		long l_diff = System.currentTimeMillis()-m_slicesLastLoaded;
		// A null cache always triggers a reload, whatever the timestamp; with the 300000 ms
		// interval, a load at t=0 is stale from t=300000.
		return m_slices == null || l_diff >= RELOAD_SLICES_EVERY;
	}

	/**
	 * Sets the slices. Updates also the timestamp.
	 *
	 * @param p_slices
	 * 	the new slices.
	 */
	private synchronized void setSlices(SliceSet p_slices) {
		m_slices = p_slices;
		m_slicesLastLoaded = System.currentTimeMillis();
	}

	/**
	 * @return
	 * 	the current slices.
	 */
	private synchronized SliceSet getSlices() {
		return m_slices;
	}

	/**
	 * Compares the currently cached slices with the slices loaded by method
	 * {@link #loadSlices()} and replaces the changed ones.
	 *
	 * @param l_loadedSlices
	 * 	the new set of slices.
	 */
	private void replaceChangedSlices(SliceSet l_loadedSlices) {
		SliceSet l_currentSlices = getSlices();
		if (l_currentSlices == null) {
			l_currentSlices = new SliceSetImpl(new HashSet<IndexSlice>());
		}
		Set<IndexSlice> l_toInvalidate = new HashSet<IndexSlice>();

		/*
		 * New set of slices is compiled, unchanged slices in set l_toSet are left
		 * untouched, the changed ones are replaced.
		 */
		Set<IndexSlice> l_toSet = new HashSet<IndexSlice>();
		for (IndexSlice l_newSlice : l_loadedSlices.getAllIndexes()) {
			IndexSlice l_oldSlice = l_currentSlices.getSliceById(l_newSlice.getId());
			if (l_oldSlice == null) {
				// slice is new => save it and don't even ask
				l_toSet.add(l_newSlice);
			} else if (((IndexSliceImpl) l_oldSlice).hasEqualConfiguration(l_newSlice)) {
				// slice didn't change => save old one
				l_toSet.add(l_oldSlice);
			} else {
				// slice changed => save new one and invalidate old one
				l_toSet.add(l_newSlice);
				l_toInvalidate.add(l_oldSlice);
			}
		}

		SliceSet l_newSliceSet = new SliceSetImpl(l_toSet);
		// The new set is published before old slices are invalidated, so new callers never receive
		// a slice that has already been invalidated.
		setSlices(l_newSliceSet);

		// invalidate changed slices
		for (IndexSlice l_slice : l_toInvalidate) {
			l_slice.invalidate();
		}
	}

	/**
	 * Sets the slices to <code>null</code> and invalidates the previously cached ones.
	 */
	private void resetSlices() {
		SliceSet l_slices = null;
		synchronized(this) {
			// Swap under the lock and invalidate outside it, so slow invalidate calls do not block
			// cache readers.
			l_slices = m_slices;
			m_slices = null;
			m_slicesLastLoaded = 0;
		}
		if (l_slices != null) {
			for (IndexSlice l_slice : l_slices.getAllIndexes()) {
				l_slice.invalidate();
			}
		}
	}

	/**
	 * Tests two slices, if they both cover the same path
	 * at least once. This method returns true, if at least
	 * one common indexing path exists.
	 *
	 * @param p_slice1 First slice.
	 * @param p_slice2 Second slice.
	 * @param p_context The context used in storageServer calls.
	 * @return True if there is any common indexing location,
	 * false otherwise.
	 * @throws BridelinException Thrown by internal calls.
	 */
	private static boolean pathsIntersect(IndexSlice p_slice1, IndexSlice p_slice2, Context p_context)
	throws BridelinException {
		Set<IndexingPath> l_prodPaths = p_slice1.loadCoveredPaths(p_context);
		Set<IndexingPath> l_prepPaths = p_slice2.loadCoveredPaths(p_context);
		// Membership depends on IndexingPath equality; the argument order only picks which set is
		// iterated.
		for (IndexingPath l_path : l_prepPaths) {
			if (l_prodPaths.contains(l_path)) {
				return true;
			}
		}
		return false;
	}

}
