/*
 * Models one index slice: fixed configuration checked by the two factory methods, a lazily created
 * LuceneDriver, a validity flag, and a cached set of covered top-level directories per virtual
 * server. covers, isGlobal and toString read that cache and reload it through an admin context
 * when it is missing or older than five minutes; loadCoveredPaths forces a reload with the
 * caller's context. A slice is global when its covered paths equal every available indexing path
 * and the SQL handler's index count for its status is exactly one. A global slice also reports
 * itself as default and covers every well-formed path. Equality, hashing and ordering use only the
 * id, while hasEqualConfiguration compares all settings and the covered paths.
 */
package com.bridelin.storageServer.search.content;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.search.content.index.sql.IndexSliceImplSql;
import com.bridelin.storageServer.search.engine.IndexingRequestManager;
import com.bridelin.util.XSSLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class IndexSliceImpl implements IndexSlice, Comparable<IndexSlice>
{
    /**
     * Cleared by invalidate and never set back to true within this class; it is read and written
     * under the instance lock.
     */
    private boolean m_valid;
    private final int m_id;
    private final int m_mergeFactor;
    private final int m_termInfoDivisor;
    private final String m_description;
    /**
     * Wall-clock milliseconds of the last successful setPaths; it stays zero until the first load,
     * and until then m_paths being null forces a reload anyway.
     */
    private long m_pathsLastLoaded;
    /**
     * Null until the first successful load; setPaths refills it in place, and getPaths hands out
     * only unmodifiable copies of it.
     */
    private Set<IndexingPath> m_paths;
    private final boolean m_default;
    /**
     * Derived rather than configured: loadPathsFromDB recomputes it on every path load.
     */
    private boolean m_global;
    /**
     * Created lazily by getLuceneDriver; once stored, it is never replaced within this class.
     */
    private LuceneDriver m_luceneDriver;
    private final String m_location;
    private final String m_analyzerClass;
    private final SliceStatus m_status;
    private final ServerGroup m_managingServerGroup;
    /**
     * indexOccupancyExceeded compares with >=, so an occupancy of exactly 85.0 already refuses new
     * requests.
     */
    private static final double MAXIMUM_INDEX_OCCUPANCY = 85.0;
    /**
     * 300000 ms is five minutes; shouldReloadPaths compares the cache age against it.
     */
    private static final long DIFF_BETWEEN_LOADING_PATHS = 300000L;
    private static final String SQL_HANDLER = IndexSliceImpl.class.getName();
    private static final String NAME_FORMAT = "[ id = %d,%n location = %s,%n paths = %s,%n state = %s]";
    
    static 
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/IndexSliceImpl.java#2 $");
    }
    
    /**
     * Rejects a blank location, description or analyzer class with InternalException before
     * construction; the numeric fields and the server group are passed through unchecked.
     */
    public static IndexSlice newProductionSlice(
            int p_id
            , String p_location
            , String p_description
            , String p_analyzerClass
            , int p_mergeFactor
            , int p_termInfoDivisor
            , boolean p_default
            , ServerGroup p_managingServerGroup) throws BridelinException
    {
        commonValidate(p_location, p_description, p_analyzerClass);
        return new IndexSliceImpl(p_id
                , SliceStatus.PRODUCTION
                , p_description
                , p_location
                , p_analyzerClass
                , p_mergeFactor
                , p_termInfoDivisor
                , p_default
                , p_managingServerGroup);
    }
    
    /**
     * Same checks as newProductionSlice, but with status PREPARATION, so getPreparationStatus will
     * query the database for this slice.
     */
    public static IndexSlice newPreparationSlice(
            int p_id
            , String p_location
            , String p_description
            , String p_analyzerClass
            , int p_mergeFactor
            , int p_termInfoDivisor
            , boolean p_default
            , ServerGroup p_managingServerGroup) throws BridelinException
    {
        commonValidate(p_location, p_description, p_analyzerClass);
        return new IndexSliceImpl(p_id
                , SliceStatus.PREPARATION
                , p_description
                , p_location
                , p_analyzerClass
                , p_mergeFactor
                , p_termInfoDivisor
                , p_default
                , p_managingServerGroup);
        
    }
    
    public int getId()
    {
        return m_id;
    }
    
    public String getName()
    {
        return m_description;
    }
    
    public synchronized boolean isValid() 
    { 
        return m_valid; 
    }
    
    /**
     * Exceptions from the occupancy lookup propagate instead of being treated as "accepts" or
     * "refuses".
     */
    public synchronized boolean acceptsNewIndexingRequests(Context p_context) throws BridelinException
    { 
        return !indexOccupancyExceeded(p_context); 
    }
    
    public String getPhysicalLocation() 
    {
        return m_location;
    }
    
    public SliceStatus getStatus()
    {
        return m_status;
    }

    /**
     * A production slice returns NOT_APPLICABLE without touching the database; otherwise the
     * context must be a ContextImpl, because it is cast to obtain the base connection.
     */
    public PreparationStatus getPreparationStatus(Context p_context) throws BridelinException
    {
        if (SliceStatus.PRODUCTION == getStatus())
        {
            return PreparationStatus.NOT_APPLICABLE;
        }
        
        JDBCConnection l_baseConn = ((ContextImpl)p_context).getBaseDBConnection();
        IndexSliceImplSql l_sqlHandler = (IndexSliceImplSql) l_baseConn.sqlClassLookup (SQL_HANDLER);
        return l_sqlHandler.getPreparationStatus(getId(), l_baseConn);
    }
    
    /**
     * The reload runs outside the instance lock. Several threads that see a stale cache can each
     * reload, and the last setPaths call decides the cached state; if a reload fails, the previous
     * m_global is returned.
     */
    public boolean isGlobal()
    {
        if (shouldReloadPaths())
        {
            reloadPaths();
        }
        
        synchronized (this)
        {
            return m_global;
        }
    }

    /**
     * A global slice reports default even when it was built with p_default false.
     */
    public boolean isDefault()
    {
        if (isGlobal())
        {
            return true;
        }
        
        return m_default;
    }

    /**
     * Only the flag is cleared under the lock. Because getLuceneDriver builds a driver lazily,
     * invalidating a slice that has no driver yet creates one first.
     */
    public void invalidate()
    {
        synchronized (this)
        {
            m_valid = false;
        }
        getLuceneDriver().invalidate();
    }

    /**
     * Null paths, blank full paths and paths without a virtual server are never covered, not even
     * by a global slice. Otherwise the path is reduced with FileSystemUtil.getTopLevelDirectory
     * and paired with the same virtual server, and that pair must be present in the cache.
     */
    public boolean covers(IndexingPath p_path)
    {
        if (p_path != null 
                && !StringUtils.isBlank(p_path.getFullPath())
                && p_path.getVirtualServer() != null)
        {
            if (isGlobal())
            {
                return true;
            }

            String l_tldName = FileSystemUtil.getTopLevelDirectory(p_path.getFullPath());
            IndexingPath l_toFind = new IndexingPath(l_tldName, p_path.getVirtualServer());

            return getCoveredPathsCached().contains(l_toFind);
        }
        else
        {
            return false;
        }
    }

    /**
     * Unlike the cached accessors, this always queries the database with the caller's context and
     * lets exceptions propagate. It also refreshes the shared cache and its timestamp.
     */
    public Set<IndexingPath> loadCoveredPaths(Context p_context) throws BridelinException
    {
        loadPathsFromDB(p_context);
        return getPaths();
    }

    public int getMergeFactor() 
    { 
        return m_mergeFactor; 
    }
    
    public int getTermInfoDivisor() 
    { 
        return m_termInfoDivisor; 
    }
    
    /**
     * The field is read under the lock, a new driver is built outside it, and
     * replaceOrGetLuceneDriver keeps whichever driver was stored first. A thread that loses the
     * race gets the stored driver back, and its own new instance is not kept.
     */
    public LuceneDriver getLuceneDriver () 
    {      
        LuceneDriver l_driver = null;
        
        synchronized (this)
        {       
            l_driver = m_luceneDriver;
        }
        
        if (l_driver == null)
        {
            l_driver = replaceOrGetLuceneDriver (LuceneDriver.getInstance (this, m_analyzerClass));
        }
        
        return l_driver;
    }

    public ServerGroup getManagingServerGroup() 
    { 
        return m_managingServerGroup; 
    }
    
    /**
     * This method checks for identical configuration wrt the slice in parameter:
     * validity, id, default flag, merge factor, term info divisor, name, location,
     * status, managing server group, global flag and covered paths.
     * 
     * @param p_slice Slice to compare configuration with 
     * 
     * @return true if both slices have equal configuration, otherwise false.
     */
    public boolean hasEqualConfiguration(IndexSlice p_slice)
    {
        if (p_slice == null)
        {
            return false;
        }
        
        // isDefault and isGlobal further down can trigger a path reload from the database.
        if (isValid() != p_slice.isValid())
        {
            return false;
        }
        
        if (getId() != p_slice.getId())
        {
            return false;
        }
        
        if (isDefault() != p_slice.isDefault())
        {
            return false;
        }
        
        if (getMergeFactor() != p_slice.getMergeFactor())
        {
            return false;
        }
        
        if (getTermInfoDivisor() != p_slice.getTermInfoDivisor())
        {
            return false;
        }
        
        if (!StringUtils.equals(getName(), p_slice.getName()))
        {
            return false;
        }
        
        if (!StringUtils.equals(getPhysicalLocation(), p_slice.getPhysicalLocation()))
        {
            return false;
        }
        
        if (getStatus() != p_slice.getStatus())
        {
            return false;
        }
        
        // Null-safe comparison of the server groups: two nulls count as equal, and one null
        // against a non-null does not.
        if ((getManagingServerGroup() != null && p_slice.getManagingServerGroup() == null)
                || (getManagingServerGroup() == null && p_slice.getManagingServerGroup() != null)
                || (getManagingServerGroup() != null && p_slice.getManagingServerGroup() != null
                        && !getManagingServerGroup().equals(p_slice.getManagingServerGroup())))
        {
            return false;
        }
        
        if (isGlobal() != p_slice.isGlobal())
        {
            return false;
        }
        
        // Paths are compared only when the other slice is also an IndexSliceImpl; other
        // implementations are judged by the checks above alone.
        if (p_slice instanceof IndexSliceImpl)
        {
            IndexSliceImpl l_other = (IndexSliceImpl)p_slice;
            if (!getPaths().equals(l_other.getPaths()))
            {
                return false;
            }
        }
        
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        StringBuilder l_pathsString = new StringBuilder();
        // Reading through the cache can reload paths from the database. The paths come out as
        // serverId:fullPath pairs separated by commas, in HashSet iteration order.
        Iterator<IndexingPath> l_paths = getCoveredPathsCached().iterator();
        while (l_paths.hasNext())
        {
            IndexingPath l_path = l_paths.next();
            l_pathsString.append(l_path.getVirtualServer().getID());
            l_pathsString.append(":");
            l_pathsString.append(l_path.getFullPath());
            if (l_paths.hasNext())
            {
                l_pathsString.append(",");
            }
        }

        Object[] l_args = {m_id,
                getPhysicalLocation(),
                l_pathsString.toString(),
                String.valueOf(getStatus().toString())};

        return String.format(NAME_FORMAT, l_args);
    }

    /*
     * This class has natural ordering by id.
     */
    public int compareTo(IndexSlice p_that)
    {
        // Orders by ascending id only; because equals also compares classes, ordering and equals
        // agree only between IndexSliceImpl instances.
        if (this == p_that)
        {
            return 0;
        }

        return Integer.valueOf(getId()).compareTo(p_that.getId());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Depends only on the id, matching equals; for example, id 7 gives 31 * 1 + 7 = 38.
        final int prime = 31;
        int result = 1;
        result = prime * result + m_id;
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object p_other)
    {
        if (this == p_other)
        {
            return true;
        }
        
        if (p_other == null)
        {
            return false;
        }
        
        // Compares exact classes, so a subclass instance with the same id is not equal.
        if (getClass() != p_other.getClass())
        {
            return false;
        }
        
        /*
         * Same class, none is null...
         */
        final IndexSliceImpl other = (IndexSliceImpl) p_other;
        
        if (m_id != other.m_id)
        {
            return false;
        }
        
        return true;
    }

    /**
     * m_paths stays null and m_global false until the first path load.
     */
    protected IndexSliceImpl(int p_id
            , SliceStatus p_status
            , String p_description
            , String p_location
            , String p_analyzerClass
            , int p_mergeFactor
            , int p_termInfoDivisor
            , boolean p_default
            , ServerGroup p_managingServerGroup)
    {
        m_valid = true;
        m_pathsLastLoaded = 0L;
        m_id = p_id;
        m_status = p_status;
        m_description = p_description;
        m_default = p_default;
        m_location = p_location;
        m_analyzerClass = p_analyzerClass;
        m_mergeFactor = p_mergeFactor;
        m_termInfoDivisor = p_termInfoDivisor;
        m_managingServerGroup = p_managingServerGroup;
    }
    
    /**
     * If the last reload failed, its exception was logged and swallowed, so this returns the older
     * cached set.
     */
    protected Set<IndexingPath> getCoveredPathsCached()
    {       
        if (shouldReloadPaths())
        {              
            reloadPaths();
        }
        
        return getPaths();
    }
    
    /**
     * Stores p_newDriver only when no driver is set yet, so the first stored driver is kept for
     * the life of the slice.
     */
    private synchronized LuceneDriver replaceOrGetLuceneDriver (LuceneDriver p_newDriver)
    {
        LuceneDriver l_driver = null;
    
        if (m_luceneDriver != null)
        {
            l_driver = m_luceneDriver;
        }
        else
        {
            l_driver = p_newDriver;
            m_luceneDriver = p_newDriver;
        }
    
        return l_driver;
    }
    
    /**
     * Clears and refills the existing set rather than replacing it. Readers stay consistent
     * because getPaths copies under the same lock. The timestamp is set only here, so a failed
     * load does not restart the five-minute interval.
     */
    private synchronized void setPaths(Set<IndexingPath> p_coveredPaths, boolean p_isGlobal)
    {
        if (m_paths == null)
        {
            m_paths = new HashSet<IndexingPath>();
        }
        else
        {
            m_paths.clear();
        }
        
        m_paths.addAll(p_coveredPaths);
        m_global = p_isGlobal;
        m_pathsLastLoaded = System.currentTimeMillis();
    }
    
    /**
     * Returns a snapshot, so later setPaths calls do not change sets already handed out.
     */
    private synchronized Set<IndexingPath> getPaths()
    {
        return Collections.unmodifiableSet(new HashSet<IndexingPath>(m_paths));
    }
    
    /**
     * True on the first call, and again whenever at least 300000 ms have passed since the last
     * successful load; a cache loaded at t=1000 needs reloading from t=301000 on.
     */
    private synchronized boolean shouldReloadPaths()
    {
        return m_paths == null || ((System.currentTimeMillis() - m_pathsLastLoaded) >= DIFF_BETWEEN_LOADING_PATHS);
    }
    
    /**
     * Uses its own admin context: commits on success, otherwise rolls back in the finally block.
     * BridelinException is logged and swallowed, so the stale cache stays and the next call tries
     * again.
     */
    private void reloadPaths () 
    {
        Context l_adminContext = null;
        try
        {
            try
            {
                l_adminContext = AdminUtil.getContextForAdmin ("IndexSliceImpl:getCoveredPathsCached");
                loadPathsFromDB (l_adminContext);
                l_adminContext.commitContext ();
                // Nulling the context after the commit keeps the finally block from rolling it
                // back.
                l_adminContext = null;
            }
            finally
            {
                if (l_adminContext != null)
                {
                    l_adminContext.rollbackContext ();
                    l_adminContext = null;
                }
            }
        }
        catch (BridelinException l_xe)
        {
            XSSLog.logException (50, "IndexSliceImpl:284", l_xe);
        }
    }

    /**
     * Reads rows of (top-level directory, virtual server name) for this slice's id; the result set
     * is closed in the finally block even if iteration throws.
     */
    private void loadPathsFromDB(Context p_context) throws BridelinException
    {
        Set<IndexingPath> l_coveredPaths = new HashSet<IndexingPath>();

        JDBCResultSetWrapper l_rset = null; 
        JDBCConnection l_baseConn = ((ContextImpl)p_context).getBaseDBConnection();
        IndexSliceImplSql l_sqlHandler = (IndexSliceImplSql) l_baseConn.sqlClassLookup(SQL_HANDLER);
        try
        {
            l_rset = l_sqlHandler.loadIndexingPaths(getId(), l_baseConn);

            while (l_rset.next())
            {
                String l_tldName = l_rset.getString(1);
                String l_vsName = l_rset.getString(2);

                l_coveredPaths.add(new IndexingPath(
                        l_tldName, VirtualServer.find(l_vsName)));
            }
        }
        finally
        {
            if (l_rset != null)
            {
                l_rset.close();
            }
        }

        // Global needs the covered set to equal the full available set and an index count of
        // exactly 1. For example, with a count of 2, a slice that covers every available path is
        // still not global.
        int l_indexesCount = l_sqlHandler.getNumberOfIndexes(getStatus(), l_baseConn);
        Set<IndexingPath> l_allPaths = getAvailablePaths (p_context);
        boolean l_global = l_coveredPaths.equals(l_allPaths) && l_indexesCount == 1;
        // Reached only if every step above succeeded; any exception leaves the previous cache and
        // timestamp untouched.
        setPaths(l_coveredPaths, l_global);
    }

    private Set<IndexingPath> getAvailablePaths(Context p_context) throws BridelinException
    {
        return IndexManager.getInstance().getAllAvailableIndexingPaths(p_context);
    }

    private boolean indexOccupancyExceeded(Context p_context) throws BridelinException
    {
        return getIndexQueueOccupancy(p_context) >= MAXIMUM_INDEX_OCCUPANCY;
    }

    private double getIndexQueueOccupancy(Context p_context) throws BridelinException
    {
        IndexingRequestManager l_mgr = IndexingRequestManager.getInstance();
        // Occupancy is computed by the IndexingRequestManager singleton for this slice, and its
        // exceptions pass straight up through acceptsNewIndexingRequests.
        return l_mgr.getIndexQueueOccupancy(this, p_context);
    }
    
    /**
     * StringUtils.isBlank treats null, empty and whitespace-only strings alike, so all three are
     * rejected for each argument.
     */
    private static void commonValidate(String p_location
            , String p_description
            , String p_analyzerClass) throws InternalException
    {
        if (StringUtils.isBlank(p_location))
        {
            throw new InternalException("Index location may not be blank");
        }

        if (StringUtils.isBlank(p_description))
        {
            throw new InternalException("Index description may not be null");
        }

        if (StringUtils.isBlank(p_analyzerClass))
        {
            throw new InternalException("Analyzer class may not be null");
        }
    }
}
