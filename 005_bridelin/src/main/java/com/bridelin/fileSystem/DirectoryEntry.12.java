package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.PrincipalNotFoundException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.properties.InternalPropertyOwner;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.PrincipalUtil;
import com.bridelin.security.TicketUser;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.GrantedAccessBase;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.RecursiveMoveException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.classification.InvalidClassificationActionException;
import com.bridelin.storageServer.security.FileSystemReadAllSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import com.bridelin.storageServer.security.api.FileSystemStandardSecurityManager;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.dasl.CustomPropertyInlineView;
import com.bridelin.workflow.security.GlobalUserCacheManager;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
* <tt>DirectoryEntry</tt> is the base implementation of <tt>FileSystemEntry</tt>
* shared by the concrete file system entries.
**/
public abstract class DirectoryEntry 
  implements FileSystemEntry, InternalPropertyOwner
{
  protected ContextImpl m_context; // the context that this object is associated to
  public static enum TRASH_OP{ TRASH, RESTORE, NONE};

  protected boolean m_hasLocks;  //flag for whether or not we need to check for locks

  private String m_direntName;

  private static Hashtable m_dirEntSqlCache = new Hashtable(30); //cache of sql statements keyed by pool id and lock mode

  private static String m_className="com.bridelin.fileSystem.DirectoryEntry";

//**********ADMIN OBJECTS*******************
  private Hashtable<String, Lock> m_locks = null;		


/******************************************
 *
 * 	HELPER / PRIVATE METHODS
 *
 ******************************************/  

  //This is a wrapper for getDirectoryEntryByEntryIDFromCache that throws context mismatch exceptions
  private static DirectoryEntry findEntryIDInCache(String p_entryID, Context p_context, boolean[] p_foundInCache) throws StorageServerException {
    DirectoryEntry l_found = ((ContextImpl) p_context).getDirectoryEntryByEntryIDFromCache(p_entryID, p_foundInCache);
    // The cache is looked up through the given context, but an entry found there must belong to
    // that same context. A mismatch is an error rather than a cache miss.
    if (l_found != null && !l_found.getContext().equals(p_context)) {                                                                              
        throw new StorageServerException("DirectoryEntry:4196 - context does not match", p_context);
    }
        return l_found;
  }

  
  //This is a wrapper for getDirectoryEntryByFileIDFromCache that throws context mismatch exceptions
  private static DirectoryEntry findFileIDInCache(String p_docStore, int p_fileID, Context p_context) throws StorageServerException {
    DirectoryEntry l_found =  ((ContextImpl) p_context).getDirectoryEntryByFileIDFromCache(p_docStore, p_fileID);
    if (l_found != null && !l_found.getContext().equals(p_context)) {                                                                              
        throw new StorageServerException("DirectoryEntry:4206 - context does not match", p_context);
    }
        return l_found;
  }


  /*
   * This method is a helper method for delete.
   * @param p_trashCanPath The path to the trash can directory.
   * @param p_tryNum On the first try this is 1 and the plain base name is used.  If a
   * DuplicateEntryException is thrown then this number is increased and the method is called
   * again.  From the second try on a GMT date stamp is appended to the name, and from the
   * third try on the try number is appended as well.
   * <tt>StorageServerExeption<tt> some non-recoverable error occurred.
   */
  private void moveToTrashCan(String p_trashCanPath, int p_tryNum)	
    throws RecursiveDeleteException, EntryLockedException, QuotaExceededException,
    StorageServerException, EntryConditionsException, MoveCopyToSubdirectoryException,
    InvalidRequestException, VersionException, InvalidTrashCanException
  {
    StringBuffer l_trashNameStrBuf = new StringBuffer();
    try{
      // append on the base name to the trash can path
      l_trashNameStrBuf = l_trashNameStrBuf.append(p_trashCanPath).append('/')
        .append(FileSystemUtil.getBaseName(m_direntName));
      // if this is the first attempt then just use the simple base name
      // the next attemp uses the date stamp
      if(p_tryNum > 1){
        // stamp in date on second try
        Calendar l_gmtCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        l_trashNameStrBuf.append(l_gmtCal.get(Calendar.YEAR));
        String l_month = Integer.toString(l_gmtCal.get(Calendar.MONTH) + 1);
        if(l_month.length() == 1)
          l_trashNameStrBuf.append('0');
        l_trashNameStrBuf.append(l_month);
        String l_day = Integer.toString(l_gmtCal.get(Calendar.DAY_OF_MONTH));
        if(l_day.length() == 1)
          l_trashNameStrBuf.append('0');
        l_trashNameStrBuf.append(l_day);
        String l_hour = Integer.toString(l_gmtCal.get(Calendar.HOUR_OF_DAY));
        if(l_hour.length() == 1)
          l_trashNameStrBuf.append('0');
        l_trashNameStrBuf.append(l_hour);
        String l_min = Integer.toString(l_gmtCal.get(Calendar.MINUTE));
        if(l_min.length() == 1)
          l_trashNameStrBuf.append('0');
        l_trashNameStrBuf.append(l_min);				
        String l_sec = Integer.toString(l_gmtCal.get(Calendar.SECOND));
        if(l_sec.length() == 1)
          l_trashNameStrBuf.append('0');
        l_trashNameStrBuf.append(l_sec);
        // from the third atempt on add the try number to the name
        if(p_tryNum > 2)
          l_trashNameStrBuf.append('-').append(p_tryNum - 1);	
      }

      String l_trashCanName = l_trashNameStrBuf.toString();
      // verify that the new name is a valid name - ie, the parent exists, and it is a valid file name
      try{
        // get the name of the parent - new put name could be a path to a new put location
        String l_trashCanParent = FileSystemUtil.getParentFullName(l_trashCanName);
        FileSystemEntry l_parentTrash = FileSystem.findEntry(getVirtualServer(), l_trashCanParent, false,  m_context);
        // The trash can parent must exist and must be a directory. Otherwise the
        // NoSuchParentDirectoryException leads to the trash can being created.
        if(l_parentTrash == null || !(l_parentTrash instanceof FileSystemDirectory))
          throw new NoSuchParentDirectoryException(l_trashCanParent, m_context);

        //verify the put name - only check the last element, the parent has been checked
        String l_dirEntries[] = FileSystemUtil.parseName(l_trashCanName);
        // Only the last path element is checked, because the parent was resolved just above.
        if(!FileSystemUtil.isValidEntryName(l_dirEntries[l_dirEntries.length - 1]))
          //throw exception incorrect new put name, contains some invalid entry name
          throw new InvalidEntryNameException(l_dirEntries[l_dirEntries.length - 1], m_context);
      }catch(BridelinException l_ex){
        // Only these two exceptions keep their own type, because the outer handlers treat them
        // differently. A missing parent leads to the trash can being created, and a bad name is
        // reported as an invalid trash can path. Any other failure is wrapped.
        if(l_ex instanceof NoSuchParentDirectoryException)
          throw (NoSuchParentDirectoryException)l_ex;
        else if(l_ex instanceof InvalidEntryNameException)
          throw (InvalidEntryNameException)l_ex;
        else
          throw new StorageServerException("DirectoryEntry:4458", l_ex, m_context);
      }

      // Both the destination parent and the last argument are the trash can's parent directory.
      // The move uses TRASH_OP.TRASH so that the entry is marked as trashed rather than simply
      // moved.
      moveNode(FileSystemUtil.getParentFullName(l_trashCanName),
	FileSystemUtil.getBaseName(l_trashCanName), false,
          TRASH_OP.TRASH, true,
	false, FileSystemUtil.getParentFullName(l_trashCanName));

    } catch (InvalidClassificationActionException l_ice) {
      // Classification errors are wrapped as a general storage error.
      throw new StorageServerException("DirectoryEntry:3575", l_ice, m_context); // this should not throw InvalidClassificationActionException here
    } catch (InvalidEntryNameException l_se) {
      // thrown if the trash can name contains an invalid entry name
      throw new StorageServerException("DirectoryEntry:480 - The trash can path is invalid.", l_se, m_context);	
    } catch(EntryPermissionDeniedException l_pe){
      throw new StorageServerException("DirectoryEntry:500", l_pe, m_context);
    } catch(DuplicateEntryException l_de){
      // if the new put name already exists
      if(XSSLog.m_bFileSysEntryTrace)
        XSSLog.log(17, "DirectoryEntry:4369", "An object with name <" + l_trashNameStrBuf + "> already exists in the trash can");
      // The DuplicateEntryException was recorded on the context when it was raised. It is popped
      // here because the move is retried and the error is recovered from.
      m_context.popException(); // restore context exception stack on recovery per DSS rules
      // try again with a different name
      p_tryNum++;
      // The retry count only ever grows, and each retry picks a new name. Try 2 appends a
      // yyyyMMddHHmmss GMT stamp straight after the base name, so "a.txt" gets 14 digits added.
      // Try 3 also appends "-2", and try 4 appends "-3".
      moveToTrashCan(p_trashCanPath, p_tryNum);
    } catch(RecursiveMoveException l_rme){
      // A failed recursive move is reported to callers as a failed recursive delete, with the move
      // error kept inside it.
      RecursiveDeleteException l_rde = new RecursiveDeleteException(m_context);
      try{
        l_rde.addNewException(l_rme);
      }catch(BridelinException l_xe){
        if( l_xe instanceof StorageServerException)
          throw (StorageServerException)l_xe;
        else
          throw new StorageServerException("DirectoryEntry:2725", l_xe, m_context);
      }
      throw l_rde;
    } catch (NoSuchParentDirectoryException l_nspd){
      // A missing trash can parent counts as recoverable. The exception is popped, the trash can
      // is created, and the move is attempted again.
      m_context.popException();// restore context exception stack on recovery per DSS rules
      //try to create the trash can
      createTrashCan(p_trashCanPath);
      //try deleting again now
      moveToTrashCan(p_trashCanPath);
    } catch(VetoEventException l_vee){
      throw l_vee;
    }
  }


  //Checks whether the principal of an ACE still refers to a valid principal.
  private boolean aceUserIsValid(int p_principalID) throws StorageServerException {
        // built-in principal ids are always valid
        if (p_principalID == 1)
            return true;
        if (p_principalID == 4)
            return true;
        if (p_principalID == 3)
            return true;

        String l_principalID;
        try {
            l_principalID = PrincipalIDCache.getPrincipalID(getDocstoreName(),
                    p_principalID, m_context).getPrincipalID();

            Principal l_principal = getContextImpl().findPrincipal(l_principalID);
            
            if (l_principal == null)
                return false;

            // A principal is valid if it is not a GrantedAccessBase, or if it is one that has an
            // owner ID. A GrantedAccessBase with no owner is treated as invalid.
            if (!(l_principal instanceof GrantedAccessBase)
                    || (((GrantedAccessBase) l_principal).getOwnerID() != null))
                return true;
            return false;
        } catch (PrincipalNotFoundException l_ie) {
            return false;
        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            throw new StorageServerException("DirectoryEntry:2792", l_xe,
                    m_context);
        }
  }
  

  //Updates the cached group membership of the user in the database when its digest has changed,
  //and updates the global user cache accordingly.
  private static void updateCachedPrincipals(String p_fileSystemName, UserBase p_user, String p_currentDbDigest)
          throws InternalException {
        JDBCConnection l_dbcon = null;
        try {
          try {
            // We get a fresh update of all user groups. This may or may not
            // modify the DB cache, depending
            // on the digest freshness in the DB.
            String[] l_groups = ServletUtil.removeDuplicates(PrincipalManager.getGroupMembership(p_user));
            String l_groupMembershipDigest = PrincipalManager.getGroupMembershipDigest(p_user);

            // The database is written only when the stored digest differs from the current one. A
            // null stored digest differs from any non-null current digest, so it also leads to an
            // update.
            if (!StringUtils.equals(p_currentDbDigest,l_groupMembershipDigest) ) {
                l_dbcon = JDBCConnectionPool.borrowConnection(p_fileSystemName);

                DirectoryEntrySql l_direntSql = (DirectoryEntrySql) l_dbcon.sqlClassLookup(m_className);

                int l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID(p_fileSystemName, p_user, l_dbcon);
                
                // This array has one internal ID for each distinct group, in the same order as
                // l_groups. Duplicate group names were removed beforehand.
                int[] l_internalGroupIDs = new int[l_groups.length];
                for (int i = 0; i < l_groups.length; i++) {
                  l_internalGroupIDs[i] = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(p_fileSystemName, l_groups[i], l_dbcon);
                }
                
                synchronized (DirectoryEntry.class) { 
                    l_direntSql.updateCachedPrincipals(l_dbcon, l_internalPrincipalID, 
                            !(l_internalPrincipalID == 2) && !(p_user instanceof TicketUser),
                            l_groupMembershipDigest, l_internalGroupIDs);
                    // commit this update right away even if the current transaction may be rolled back
                    l_dbcon.commit();
                    JDBCConnectionPool.returnConnection(l_dbcon);
                    l_dbcon=null;
                }
            }
            // The global user cache is updated on every call, even when the database digest was
            // already current.
            GlobalUserCacheManager.setDigest(p_user.getPrincipalID(), l_groupMembershipDigest, l_groups.length, 
                    PrincipalUtil.containsSuperUserGroup(l_groups));
          } finally {
                // The connection is still held here only if something failed before the commit.
                // The uncommitted work is rolled back before the connection goes back to the pool.
                if (l_dbcon != null) {
                    l_dbcon.rollback();
                JDBCConnectionPool.returnConnection(l_dbcon);
                }
          }
        } catch (BridelinException l_xe) {
            if (l_xe instanceof PlugInException)
                throw new InternalException("DirectoryEntry:2911", l_xe);
            else if (l_xe instanceof InternalException)
                throw (InternalException) l_xe;
            else
                throw new InternalException("DirectoryEntry:2913", l_xe);
        } catch (SQLException l_se){
            throw new InternalException("DirectoryEntry:570", l_se);
        }
    }



  /*
   *loads the locks for the current object, and clears m_hasLocks once no locks remain
   */
  private void checkForLastLock()
    throws StorageServerException, InvalidRequestException, EntryConditionsException, EntryWriteException, VersionException
  {
    loadLocks();
    if (m_hasLocks == true) {

      // No user locks remain. What happens next depends on whether any special locks are still
      // counted.
      if ((m_locks == null) || (m_locks.size() == 0))
        {
          /* p_lock is null (no user locks). If we also don't have any special lock count, 
             then we know the only locks are internal/system-owned, and it is safe to unlock --
           meaning we will set m_hasLocks to false.  Otherwise, we can't unlock 
           (we don't know what the special locks are for), so keep the existing m_hasLocks
           value so we continue to check for locks until we're free of special locks. */
          if (getSpecialLockCount() == 0)
          {
          
          //at this point we are sure there are no locks left-- set up in file specific manner
          m_hasLocks = false;
          // Cached lock flags are cleared only after m_hasLocks is set to false. The entry is then
          // locked and marked as changed so that the new state is saved.
          clearCachedLockFlags();
          // For a revisionable File, the delta-v lock state depends on its file, so it gets its
          // own unlock check.
          if ( (this.isRevisionable() == true) && (this instanceof File) )
	  /* "has delta-v lock" is a function of that entry's file, rather than
             directory. */
            ((File) this).checkDeltaVUnlock();
          lockAndMarkForChange();
          }
        }//end of if no locks
    }//end if there are locks
  }//end checkForLastLock

  /**
   * Supplies the SQL and the bind values of a directory entry query.
   */
  private static interface DirEntryQueryGenerator {
    public String getSql(QueryRange p_range) throws StorageServerException;

    public Vector<Object> getBinds(QueryRange p_range) throws StorageServerException, InternalException;
  }

  /**
   * Use a depth and starting full path name to get an array of DirectoryEntries.
   */
  private static class EntryFromDepthAndFullPathGenerator implements DirEntryQueryGenerator {
    private final DirectoryEntrySql m_direntSql;
    private final Vector<CustomPropertyInlineView> m_inlineViews;
    private final String m_from;
    private final String m_where;
    private final String m_orderBy;
    private final boolean m_lockDBRow;
    private final boolean m_hierarchical;
    private final Vector<Object> m_binds;

    private EntryFromDepthAndFullPathGenerator(VirtualServer p_virtualServer, String p_fullPath, int p_depth, String p_from, String p_where,
                                               String p_orderBy, boolean p_useSqlToLimitReadonly, boolean p_lockDBRow, boolean p_fromRoot,
                                               Vector<Object> p_binds, Vector<CustomPropertyInlineView> p_inlineViews, Vector<Object> p_inlineViewsBinds,
                                               JDBCConnection p_dbcon, ContextImpl p_context) throws StorageServerException,
                                                                                                     InternalException {
      m_direntSql = (DirectoryEntrySql) p_dbcon.sqlClassLookup(m_className);
      m_inlineViews = p_inlineViews;
      m_from = p_from;
      m_orderBy = p_orderBy;
      m_lockDBRow = p_lockDBRow;
      // Only a depth of 2 that does not start from the root uses the hierarchical query. In that
      // case the depth and path WHERE clause is left out, because the derived hierarchical table
      // already limits the rows to the subtree.
      m_hierarchical = ((p_depth == 2) && !p_fromRoot);

      // The readable-only clause and then the caller's clause are appended to the depth clause.
      // Each piece must bring its own leading connector.
      String l_where = m_hierarchical ? "" : m_direntSql.getDepthAndFullPathWhere(p_depth, p_fullPath);
      if (p_useSqlToLimitReadonly) {
        l_where += m_direntSql.getReadableOnlyWhere();
      }
      l_where += p_where;
      m_where = l_where;
      // Bind order must follow the placeholder order in the SQL: the recursive CTE binds go in
      // first, then the inline view binds, then the hierarchical or depth and path binds, then the
      // readable-only binds, and the caller's binds go last.
      List l_recursiveCTEbinds = m_hierarchical ? m_direntSql.getCommonTableExpBinds(((VirtualServerImpl)p_virtualServer).getID(), p_fullPath) : null;
      m_binds = createDirEntQuerySqlBindVector(p_dbcon, p_context.getContextUser(), l_recursiveCTEbinds, p_context);

      // Inline view binds are added directly after the base binds, which matches where the inline
      // views sit in the FROM part.
      if (p_inlineViewsBinds != null) {
        m_binds.addAll(p_inlineViewsBinds);
      }
      if (m_hierarchical) {
        m_direntSql.addDerivedHierarchicalTableBinds(m_binds, ((VirtualServerImpl)p_virtualServer).getID(), p_fullPath);
      } else {
        m_direntSql.getDepthAndFullPathBinds(p_depth, m_binds, ((VirtualServerImpl)p_virtualServer).getID(), p_fullPath);
      }

      // The readable-only binds use the internal principal ID of the context user. Resolving that
      // ID can fail, and any such failure is wrapped as a storage error.
      if (p_useSqlToLimitReadonly) {
        try {
          int l_user =
            PrincipalIDCache.getInternalPrincipalID(p_dbcon.getPoolID(), p_context.getContextUser(), p_context);
          m_direntSql.getReadableOnlyBinds(m_binds, l_user);
        }
        catch (BridelinException l_xe) {
          throw new StorageServerException("DirectoryEntry:2187", l_xe, p_context);
        }
      }

      if (p_binds != null) {
        m_binds.addAll(p_binds);
      }
    }

    public String getSql(QueryRange p_range) {
      return m_direntSql.createSearchQueryCorePart(m_inlineViews, m_from, m_where, m_orderBy, m_lockDBRow, p_range,
                                                   m_hierarchical);
    }

    public Vector<Object> getBinds(QueryRange p_range) throws StorageServerException, InternalException {
      // Each call works on a copy so that range binds added for one page never build up in the
      // shared bind list that later calls reuse.
      Vector<Object> l_rangeBinds = new Vector<Object>(m_binds); // make a copy
      m_direntSql.getQueryRangeBinds(p_range, l_rangeBinds); // and add the range if this is a range query
      return l_rangeBinds;
    }
  }

  /**
   * Get a DirectoryEntry via its full path name.
   */
  private static class FindEntryDepthZeroGenerator implements DirEntryQueryGenerator {
    private final String m_sql;
    private final String m_fullPath;
    private final VirtualServer m_virtualServer;
    private final JDBCConnection m_dbcon;
    private final DirectoryEntrySql m_direntSql;
    private final ContextImpl p_context;

    private FindEntryDepthZeroGenerator(String p_fullPath, VirtualServer p_virtualServer, boolean p_lockDBRow,
                                        boolean p_fromRoot, JDBCConnection p_dbcon, DirectoryEntrySql p_direntSql, ContextImpl p_pContext) {
      m_fullPath = p_fullPath;
      m_virtualServer = p_virtualServer;
      m_dbcon = p_dbcon;
      m_direntSql = p_direntSql;
      this.p_context = p_pContext;

      // cache this SQL per pool and lock mode
      String l_lookMeUp = "";
      if (p_lockDBRow) {
        l_lookMeUp = (m_dbcon.getPoolID()) + "lock";
      }
      else {
        l_lookMeUp = (m_dbcon.getPoolID()) + "nolock";
      }

      // The cached SQL is keyed only by pool ID and lock mode, such as "<poolID>lock" or
      // "<poolID>nolock". The path is never part of the SQL text and goes in later through
      // getBinds.
      String l_sql = (String) m_dirEntSqlCache.get(l_lookMeUp);
      if (l_sql == null) {
        String l_where = m_direntSql.getDepthAndFullPathWhere(0, m_fullPath);
        l_sql = m_direntSql.createSearchQueryCorePart(null, "", l_where, "", p_lockDBRow, QueryRange.NO_RANGE, false);
        m_dirEntSqlCache.put(l_lookMeUp, l_sql);
      }
      m_sql = l_sql;
    }

    public String getSql(QueryRange p_range) throws StorageServerException {
      return m_sql;
    }

    /**
     * The binds are rebuilt on every call for the current context user. Range binds are never
     * added, because this query always uses NO_RANGE.
     */
    public Vector<Object> getBinds(QueryRange p_range) throws StorageServerException, InternalException {
      Vector<Object> l_binds =
        createDirEntQuerySqlBindVector(m_dbcon, p_context.getContextUser(), null, p_context);
      m_direntSql.getDepthAndFullPathBinds(0, l_binds, ((VirtualServerImpl)m_virtualServer).getID(), m_fullPath);
      return l_binds;
    }
  }

  private static class UseSqlLimitReadonlyData {
    private final boolean m_useLimitSql;
    private final boolean m_checkFSSMIsReadable;

    private UseSqlLimitReadonlyData(boolean p_useLimitSql, boolean p_checkFSSMIsReadable) {
      m_useLimitSql = p_useLimitSql;
      m_checkFSSMIsReadable = p_checkFSSMIsReadable;
    }

    public boolean isUseReadonlyLimitSql() {
      return m_useLimitSql;
    }

    public boolean isCheckFSSMIsReadable() {
      return m_checkFSSMIsReadable;
    }
  }

  private static UseSqlLimitReadonlyData useSqlLimitReadonly(boolean p_readableOnly, ContextImpl p_context) throws StorageServerException {
    boolean l_useLimitSql = p_readableOnly;
    boolean l_checkFSSMIsReadable = p_readableOnly;
    // When readable-only filtering is not asked for, both flags stay false, so neither the SQL
    // filter nor the manager check is applied.
    if (p_readableOnly == true) { // only if this option is asked for
      try {
        FileSystemSecurityManager6 l_secMgr = p_context.getContextFileSystemSecurityManager6();
        // Reflection finds which class declares the isEntryReadable that this manager actually
        // uses. A subclass that overrides the method is therefore treated differently from the
        // class it extends.
        Class l_secMgrClass = l_secMgr.getClass();
        Method l_entryReadable = l_secMgrClass.getMethod("isEntryReadable", new Class[]{FileSystemEntry.class});
        Class l_declaringClass = l_entryReadable.getDeclaringClass();
        boolean l_isEntryReadableAugmented = (l_secMgr instanceof FileSystemStandardSecurityManager)
          && ((FileSystemStandardSecurityManager)l_secMgr).isEntryReadableAugmented();
        boolean l_isFSSSMDeclaringClass = l_declaringClass.equals(FileSystemStandardSecurityManager.class);
        // Filtering readability in SQL is used when isEntryReadable is declared by
        // FileSystemStandardSecurityManager itself, or when that manager reports it is augmented.
        l_useLimitSql = l_isFSSSMDeclaringClass || l_isEntryReadableAugmented; // should we go as deep into the SQL as we can?
        // be sure to still do the security manager check if we are augmented or the FSMM of the user getting the results is not
        // the standard one
        l_checkFSSMIsReadable = !l_useLimitSql || l_isEntryReadableAugmented;
      }
      catch (SecurityException l_ex) {
        throw new StorageServerException("DirectoryEntry:4749", l_ex, p_context);
      }
      catch (NoSuchMethodException l_ex) {
        throw new StorageServerException("DirectoryEntry:4749", l_ex, p_context);
      }
    }
    return new UseSqlLimitReadonlyData(l_useLimitSql, l_checkFSSMIsReadable);
  }

  private static boolean accessAlwaysAllowed(ContextImpl p_context) throws StorageServerException {
    try {
      Class l_secMgrClass = p_context.getContextFileSystemSecurityManager6().getClass();
      Method l_entryReadable = l_secMgrClass.getMethod("isEntryReadable", new Class[]{FileSystemEntry.class});
      Class l_declaringClass = l_entryReadable.getDeclaringClass();
      // Access counts as always allowed only when isEntryReadable is declared by the admin manager
      // or the read-all manager. A subclass that overrides it does not qualify.
      return l_declaringClass.equals(FileSystemAdminSecurityManager.class) ||
        l_declaringClass.equals(FileSystemReadAllSecurityManager.class);
    }
    catch (SecurityException l_ex) {
      throw new StorageServerException("DirectoryEntry:4825", l_ex, p_context);
    }
    catch (NoSuchMethodException l_ex) {
      throw new StorageServerException("DirectoryEntry:4825", l_ex, p_context);
    }
  }

}
