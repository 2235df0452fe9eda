package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.properties.InternalPropertyOwner;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.dasl.CustomPropertyInlineView;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public abstract class DirectoryEntry implements FileSystemEntry, InternalPropertyOwner
{
   private static class UseSqlLimitReadonlyData
   {
      private final boolean m_useLimitSql;
      private final boolean m_checkFSSMIsReadable;

      private UseSqlLimitReadonlyData(boolean p_useLimitSql, boolean p_checkFSSMIsReadable)
      {
         m_useLimitSql = p_useLimitSql;
         m_checkFSSMIsReadable = p_checkFSSMIsReadable;
      }
      
      public boolean isUseReadonlyLimitSql()
      {
        return m_useLimitSql;
      }
      
      public boolean isCheckFSSMIsReadable()
      {
        return m_checkFSSMIsReadable;
      }
   }

  /*
   * the internal entry ID
   */
  protected int m_ID;
  
  /*
   * Hashtable to cache most frequently used SQL query strings
   */
  private static Hashtable m_dirEntSqlCache = new Hashtable(30);


  private static interface DirEntryQueryGenerator
  {
    String getSql(QueryRange p_range) throws StorageServerException;
    Vector<Object> getBinds(QueryRange p_range) throws StorageServerException, InternalException;
  }

  private static String m_className = "com.bridelin.fileSystem.DirectoryEntry";


  /**
   * Queries directory entries by virtual server, path and depth.
   *
   * @param p_docStore
   *           String Document store name.
   * @param p_virtualServer
   *           the VirtualServer object.
   * @param p_fullPath
   *           String Full path to list from.
   * @param p_depth
   *           int Depth; 0 = current directory only.
   * @param p_from
   *           String from parameter for directory join
   * @param p_where
   *           String where parameter for optimized directory join
   * @param p_binds
   *           selection and data binds
   * @param p_range
   *           the row range of the dir entry table
   * @param p_dbLock
   *           Turn on/off pessimistic DB locking; if this flag is on the db row
   *           is locked until the connection is freed.
   * @param p_readableOnly
   *           Turns on/off active-only.
   * @param p_context
   *           Context The context object.
   * @param p_return
   *           a vector where to store the resulting directory entries
   * @return the query was limited and an additional directory entry exists
   */
  public static boolean getDirectoryEntriesFromDepthAndFullPath(String p_docStore, VirtualServer p_virtualServer,
      String p_fullPath, int p_depth, String p_from, String p_where, String p_orderBy,
      Vector<CustomPropertyInlineView> p_inlineViews, Vector<Object> p_inlineViewsBinds,
      Vector<Object> p_binds, QueryRange p_range, int p_dbLock, boolean p_readableOnly, ContextImpl p_context,
      Vector<DirectoryEntry> p_return) throws StorageServerException
  {
    // Only depths 0, 1 and 2 are accepted here; other values are rejected before any database
    // work.
    if (p_depth != 0 && p_depth != 1 && p_depth != 2)
    {
      throw new StorageServerException("Invalid depth value specified: "+p_depth, p_context);
    }
    // Don't bother querying the DB if nothing was requested
    if (p_range.getNumberOfRowsExpected() <= 0)
    {
      return false;
    }
    // For depth 1 the root entry is fetched first and the children are queried separately
    Vector <DirectoryEntry> l_rootEntryResult = new Vector(1);
    if (p_depth == 1)
    {
      // The root is fetched with no range so the range shift below is computed against the full
      // single-row result.
      getDirectoryEntriesFromDepthAndFullPathInternal(p_docStore, p_virtualServer, p_fullPath, 0, p_from, p_where, p_orderBy, p_inlineViews, p_inlineViewsBinds, p_binds, QueryRange.NO_RANGE, p_dbLock, p_readableOnly, p_context, l_rootEntryResult);
      if(l_rootEntryResult.size() > 1)
      {
        throw new StorageServerException("Attempt to get just root returned more entries: " + l_rootEntryResult.size(), p_context);
      }
      boolean l_rootDirectoryFound = l_rootEntryResult.size() == 1;
      // With this property set, an ordered listing falls back to a single depth 1 query, so the
      // root is sorted together with its children instead of always coming first.
      if(RuntimeProperties.getInstance().getBooleanValue("DirectoryEntry.orderedDirContentQueryImprovementDisabled", false) && l_rootDirectoryFound && StringUtils.isNotBlank(p_orderBy))
      {
        return getDirectoryEntriesFromDepthAndFullPathInternal(p_docStore, p_virtualServer, p_fullPath, p_depth, p_from, p_where, p_orderBy, p_inlineViews, p_inlineViewsBinds, p_binds, p_range, p_dbLock, p_readableOnly, p_context, p_return);
      }
      else
      {
        // When the root is missing, the requested range applies unchanged to the children query,
        // since no row is used by the root.
        QueryRange l_childrenOnlyRange = p_range;
        if(l_rootDirectoryFound)
        {
          l_childrenOnlyRange = getRangeForChildrenOnlyQuery(p_range, p_context);

          // A range that only had room for the root, such as rows 1..1, leaves no children to
          // fetch, so only the root is returned and no further rows are reported.
          if (l_childrenOnlyRange.getNumberOfRowsExpected() <= 0)
          {
            // The root goes to index 0 so it precedes any entries already in the caller's vector.
            p_return.insertElementAt(l_rootEntryResult.get(0), 0);
            return false;
          }
        }
        // Depth 3 is passed here to query only the children; the public method rejects 3, so
        // callers cannot request it directly.
        boolean l_moreExist = getDirectoryEntriesFromDepthAndFullPathInternal(p_docStore, p_virtualServer, p_fullPath, 3, p_from, p_where, p_orderBy, p_inlineViews, p_inlineViewsBinds, p_binds, l_childrenOnlyRange, p_dbLock, p_readableOnly, p_context, p_return);
        // The root is counted as row 1 of the combined listing, so it is prepended only when the
        // requested range includes that row.
        if( p_range.getMin() == 1 && l_rootDirectoryFound)
        {
          p_return.insertElementAt(l_rootEntryResult.get(0), 0);
        }
        return l_moreExist;
      }
    }
    else
    {
      return getDirectoryEntriesFromDepthAndFullPathInternal(p_docStore, p_virtualServer, p_fullPath, p_depth, p_from, p_where, p_orderBy, p_inlineViews, p_inlineViewsBinds, p_binds, p_range, p_dbLock, p_readableOnly, p_context, p_return);
    }
  }


  /**
   * Creates the range for a query that returns only the children, i.e. the
   * requested range shifted by one row to account for the root entry.
   *
   * @throws StorageServerException
   */
  private static QueryRange getRangeForChildrenOnlyQuery(QueryRange p_origRange, Context p_context) throws StorageServerException
  {
    //dont bother, entire rs will be returned anyway so return back as-is
    if (p_origRange.getMin() == 1 && p_origRange.getMax() == -1)
    {
      // Min 1 with max -1 is the full result, so no shift is needed.
      return p_origRange;
    }

    // A max of -1 means no upper bound; any other max below 1 cannot hold even the root row.
    if (p_origRange.getMax() != -1 && p_origRange.getMax() < 1)
    {
      throw new StorageServerException(  "Invalid max range: " + p_origRange.getMax(), p_context);
    }
    else if (p_origRange.getMin() == 1 && p_origRange.getMax() != -1)
    {
      // A range starting at row 1 covers the root plus max-1 children, e.g. rows 1..10 become
      // children rows 1..9 because the root takes the first row.
      return new QueryRange(1, p_origRange.getMax()-1, false);
    }
    else if (p_origRange.getMin() != 1 && p_origRange.getMax() != -1)
    {
      // A max below min selects no rows and is rejected rather than passed to the query.
      if ((p_origRange.getMax()-p_origRange.getMin()) < 0)
      {
        throw new StorageServerException(  "Invalid range definition. Max: " + p_origRange.getMax() + ", min: " + p_origRange.getMin(), p_context);
      }
      else
      {
        // Beyond the first row every position shifts down by one, e.g. rows 5..10 of the combined
        // listing are children rows 4..9.
        return new QueryRange(p_origRange.getMin()-1, p_origRange.getMax()-1, false);
      }

    }
    else if (p_origRange.getMin() != 1 && p_origRange.getMax() == -1)
    {
      // An open-ended range keeps max at -1 and only shifts min, e.g. rows 3.. become children
      // rows 2..
      return new QueryRange(p_origRange.getMin()-1, -1, false);
    }
    else
    {
      throw new StorageServerException(  "Invalid range definition. Max: " + p_origRange.getMax() + ", min: " + p_origRange.getMin(), p_context);
    }
  }


  /**
   * @param p_docStore
   *           String Document store name.
   * @param p_virtualServer
   *           the VirtualServer object.
   * @param p_fullPath
   *           String Full path to list from.
   * @param p_depth
   *           int Depth; 0 = current directory only.
   * @param p_from
   *           String from parameter for directory join
   * @param p_where
   *           String where parameter for optimized directory join
   * @param p_binds
   *           selection and data binds
   * @param p_range
   *           the row range of the dir entry table
   * @param p_dbLock
   *           Turn on/off pessimistic DB locking; if this flag is on the db row
   *           is locked until the connection is freed.
   * @param p_readableOnly
   *           Turns on/off active-only.
   * @param p_context
   *           Context The context object.
   * @throws StorageServerException
   */
  private static boolean getDirectoryEntriesFromDepthAndFullPathInternal(String p_docStore, VirtualServer p_virtualServer,
      String p_fullPath, int p_depth, String p_from, String p_where, String p_orderBy,
      Vector<CustomPropertyInlineView> p_inlineViews, Vector<Object> p_inlineViewsBinds,
      Vector<Object> p_binds, QueryRange p_range, int p_dbLock, boolean p_readableOnly, ContextImpl p_context,
      Vector<DirectoryEntry> p_return) throws StorageServerException
  {
    boolean l_lockDBRow = true;
    if (p_dbLock == 0)
    {
      l_lockDBRow = false;
    }
    // An empty path is treated the same as "/" when deciding whether the lookup starts at the
    // root.
    boolean l_fromRoot = p_fullPath.equals("/") || p_fullPath.equals("");
    
    // Contexts with unrestricted access skip the readable-only filtering, which also changes which
    // query generator is chosen below.
    if(accessAlwaysAllowed(p_context))
    {
      p_readableOnly = false;
    }
    
       
    
    UseSqlLimitReadonlyData l_useSqlToLimitReadonlyData = useSqlLimitReadonly(p_readableOnly, p_context);    
    
    
    try
    {
      JDBCConnection l_dbcon = p_context.getDBConnection(p_docStore);
      if (l_dbcon == null)
      {
        // With no connection for the document store the result is empty and no further rows are
        // reported.
        return false;
      }
      DirectoryEntrySql l_direntSql = (DirectoryEntrySql) l_dbcon
          .sqlClassLookup(m_className);
      if (XSSLog.m_bSqlReqTrace)
        XSSLog.log(32, "DirectoryEntrySql:1430",
            "Performing depth and full path lookup for path " + p_fullPath
                + ", depth = " + p_depth);

      UserBase l_accessingUser = p_context.getContextUser();
      if (l_accessingUser == null)
      {
        throw new StorageServerException(
            "DirectoryEntry:1521  Context has null user", p_context);
      }
      
      DirEntryQueryGenerator l_queryGen;
      // a plain depth 0 lookup without extra query parts uses the simpler single-entry query
      if (p_depth == 0 && (p_inlineViews == null || p_inlineViews.isEmpty()) && (p_from == null || p_from.equals("") ) && (p_where == null || p_where.equals("") ) && p_binds == null && p_range.equals(QueryRange.NO_RANGE) && !p_readableOnly) 
      {
        l_queryGen = new FindEntryDepthZeroGenerator(
          p_fullPath, p_virtualServer, l_lockDBRow, l_fromRoot, l_dbcon, l_direntSql, p_context);
      }
      else
      {
        l_queryGen = new EntryFromDepthAndFullPathGenerator(p_virtualServer,
          p_fullPath, p_depth, p_from, p_where, p_orderBy, l_useSqlToLimitReadonlyData.isUseReadonlyLimitSql(), l_lockDBRow, l_fromRoot,
          p_binds, p_inlineViews, p_inlineViewsBinds, l_dbcon, p_context);
      }
      
      boolean l_queryCouldHaveReturnedMoreRows = bindDirectoryEntryQueryAndRun(l_dbcon, l_direntSql, l_queryGen, l_accessingUser, 
          p_context, (p_readableOnly && l_useSqlToLimitReadonlyData.isCheckFSSMIsReadable()), p_range, p_dbLock, p_return);

      if (XSSLog.m_bFileSysEntryTrace)
        XSSLog.log(17, "DirectoryEntry:1409",
            "Database lookup for entry " + p_fullPath + " on "
                + p_virtualServer.getName() + " returned " + p_return.size()
                + " results"
                + (p_return.size() == 1 ? "(revision=" + p_return.get(0).getLocalEntryID() + ")" : ""));
      // A lookup that locked rows is registered with the context only when it found entries, so an
      // empty result leaves nothing registered.
      if (l_lockDBRow && p_return.size() > 0)
      {
        p_context.registerLockedEntryForGuard(p_fullPath);
      }
      return l_queryCouldHaveReturnedMoreRows;
    }
    catch (InternalException l_ie)
    {
      throw new StorageServerException("DirectoryEntry:1854", l_ie, p_context);
    }
  }

  /**
   * @param p_parent
   *           The parent directory entry.
   * @param p_dbLock
   *           Turn on/off pessimistic DB locking; if this flag is on the db row
   *           is locked until the connection is freed.
   * @param p_depthInfinity
   *           boolean Flag; depth infinity or depth one.
   * @param p_context
   *           Context The context object.
   * @throws StorageServerException
   */
  public static Vector getDirectoryEntriesFromParent(DirectoryEntry p_parent,
      int p_dbLock, boolean p_depthInfinity, ContextImpl p_context) throws StorageServerException
  {
    return getDirectoryEntriesFromParent(p_parent, p_dbLock, p_depthInfinity, false, p_context);
  }

  /**
   * Return Vector of children located directly/indirectly below the DirectoryEntry object.
   *
   * @param p_parent
   *           The parent directory entry.
   * @param p_dbLock
   *           Turn on/off pessimistic DB locking; if this flag is on the db row
   *           is locked until the connection is freed.
   * @param p_depthInfinity
   *           boolean Flag; depth infinity or depth one.
   * @param p_context
   *           Context The context object.
   * @param p_sortEntries
   *           sort entries by full path before returning them
   * @throws StorageServerException
   */
  public static Vector getDirectoryEntriesFromParent(DirectoryEntry p_parent,
      int p_dbLock, boolean p_depthInfinity, boolean p_sortEntries, ContextImpl p_context) throws StorageServerException
  {

    Vector l_return = new Vector();

    // Any nonzero p_dbLock requests row locking; only 0 disables it.
    boolean l_lockDBRow = true;
    if (p_dbLock == 0)
    {
      l_lockDBRow = false;
    }

    try
    {
      String l_docStore = p_parent.getDocstoreName();
      JDBCConnection l_dbcon = p_parent.getConnection();
      DirectoryEntrySql l_direntSql = (DirectoryEntrySql) l_dbcon.sqlClassLookup(m_className);

      String l_orderBy = null;
      if (p_sortEntries)
      {
        l_orderBy = l_direntSql.getFullPathOrderBy();
      }

      if (p_depthInfinity)
      {
        Vector l_binds = new Vector(1);
        String l_where = l_direntSql.getChildrenDepthInfinityWhere();
        l_direntSql.getChildrenDepthInfinityBinds(l_binds, p_parent.m_ID);
        // Depth infinity runs a depth 2 query filtered by the parent's ID, and the returned flag
        // for more rows is not used.
        getDirectoryEntriesFromDepthAndFullPath(l_docStore, p_parent.getVirtualServer(),
                                                p_parent.getName(), 2, "", l_where, l_orderBy, null, null, l_binds, QueryRange.NO_RANGE,
                                                p_dbLock, false, p_context, l_return);

        return l_return;
      }

      String l_where = l_direntSql.getChildrenWhere();
      String l_sql;

      if (l_lockDBRow)
      {
        // The cache key combines the store name with 5 for the locking query and 6 for the
        // non-locking one, so each store keeps its own query per lock mode.
        String l_lookMeUp = l_docStore + 5;
        l_sql = (String) m_dirEntSqlCache.get(l_lookMeUp);
        if (l_sql == null)
        {
          // The cached string is built with the order-by of the first call for this key; later
          // calls with a different sort flag reuse that same string.
          l_sql = l_direntSql.createSearchQueryCorePart(null, "", l_where, l_orderBy, true, QueryRange.NO_RANGE, false);
          m_dirEntSqlCache.put(l_lookMeUp, l_sql);
        }
      }
      else
      {
        String l_lookMeUp = l_docStore + 6;
        l_sql = (String) m_dirEntSqlCache.get(l_lookMeUp);
        if (l_sql == null)
        {
          l_sql = l_direntSql.createSearchQueryCorePart(null, "", l_where, l_orderBy, false, QueryRange.NO_RANGE, false);
          m_dirEntSqlCache.put(l_lookMeUp, l_sql);
        }
      }

      UserBase l_accessingUser = p_context.getContextUser();
      // pass in null for the extra binds
      Vector l_binds = createDirEntQuerySqlBindVector(l_dbcon, l_accessingUser, null, p_context);

      l_binds.addElement(p_parent.m_ID);

      // pass in false for readableOnly flag below
      bindDirectoryEntryQueryAndRun(l_dbcon, l_direntSql, l_sql, l_binds, l_accessingUser, p_context, false, p_dbLock, l_return);

    }
    catch (InternalException l_ie)
    {
      // The underlying InternalException is not attached, so only the location code is kept in the
      // thrown exception.
      throw new StorageServerException("DirectoryEntry:2044", p_context);
    }
    return l_return;
  }
}
