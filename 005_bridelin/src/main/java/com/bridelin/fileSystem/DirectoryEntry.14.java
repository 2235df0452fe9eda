package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.InternalPropertyOwner;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.fileSystem.subscriptions.SubscriptionImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemLimits;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidContentTypeException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.storageServer.classification.DocumentClassImpl;
import com.bridelin.storageServer.classification.RetentionScheduleImpl;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.util.PeriodicLogger;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Base class for file system entries.
 */
public abstract class DirectoryEntry implements FileSystemEntry, InternalPropertyOwner {

  protected ContextImpl m_context;
  // the virtual server the entry is associated with
  protected VirtualServer m_virtualServer;

  protected String m_contentType;

  /**
   * true if there are subscriptions.  It might be stale if the subscriptions
   * were changed through another Directory or File instance.
   */
  protected boolean m_hasSubscriptions = false;

  /** holder of subscriptions if loaded */
  protected DirectoryEntrySubscriptions m_subscriptions = new DirectoryEntrySubscriptions();

  /**
   * Looks up an entry by its full path.
   * @param p_virtualServer the virtual server that the entry is associated with
   * @param p_entryName the entry name_id to look for
   * @return the entry, or null if there is none
   */
  private static DirectoryEntry findInDatabase(VirtualServer p_virtualServer, String p_entryName, boolean p_lockForUpdate, ContextImpl p_context)
    throws StorageServerException {
    // A lock depth of 1 locks only the matched row; 0 reads without locking.
    int l_lockDepth = 0;
    if (p_lockForUpdate)
      l_lockDepth = 1;

    // The depth argument 0 limits the search to the entry at the path itself, so at most the first
    // row is needed.
    Vector l_return = getDirectoryEntriesFromDepthAndFullPath(p_virtualServer, p_entryName, 0, l_lockDepth, p_context);
    // get the first one
    if (l_return.size() == 0)
    	{
    	// A path that is not found is still recorded in the context's cache, so a repeated lookup
    	// of the same missing path can be answered without another query.
    	p_context.putDirectoryEntryIntoCache(p_virtualServer, p_entryName);
    	return null;
      }

    // Only the first match is returned; any further rows are ignored.
    return (DirectoryEntry)l_return.firstElement();
  }

  private static DirectoryEntry findPathIDInDatabase(String p_docstore, int p_pathID, ContextImpl p_context)
    throws StorageServerException {
    DirectoryEntry l_dirent = null;
    Vector l_return = new Vector();

    try {
      JDBCConnection l_dbcon = p_context.getDBConnection(p_docstore);
      // create the sql for the query
      DirectoryEntrySql l_direntSql = (DirectoryEntrySql) l_dbcon.sqlClassLookup(m_className);
      // get the where clause
      String l_where = l_direntSql.getPathLookupWhere();

      // Unlike the entry ID lookup, this query is never built for update, and it runs with lock
      // depth 0.
      String l_sql = l_direntSql.createSearchQueryCorePart(null, "", l_where, "", false, QueryRange.NO_RANGE, false);

      // create the bind parameters
      UserBase l_accessingUser = p_context.getContextUser();
      // The bind vector starts with the per-user values that the core query needs, so the path ID
      // binds must be appended after it, not before.
      Vector<Object> l_binds = createDirEntQuerySqlBindVector(l_dbcon, l_accessingUser, null, p_context);
      l_direntSql.getPathLookupBinds(l_binds, p_pathID);

      // bind parameters, and run the query
      bindDirectoryEntryQueryAndRun(l_dbcon, l_direntSql, l_sql, l_binds, l_accessingUser, p_context, false, 0, l_return);
      if (l_return.size() > 0) {
        l_dirent = (DirectoryEntry) l_return.firstElement();
      }
    } catch (InternalException l_ie) {
      throw new StorageServerException("DirectoryEntry:4854", p_context);
    }
    return l_dirent;
  }

  /**
   * Looks up an entry by its entry ID, optionally locking it for update.
   */
  private static DirectoryEntry findEntryIDInDatabase(int p_entryID, String p_docstore, boolean p_lockForUpdate,
                                               ContextImpl p_context)
    throws StorageServerException {
    int l_lockDepth = 0;
    if (p_lockForUpdate)
      l_lockDepth = 1;

    DirectoryEntry l_dirent = null;
    Vector l_return = new Vector();

    try {
      JDBCConnection l_dbcon = p_context.getDBConnection(p_docstore);
      // create the sql for the query
      DirectoryEntrySql l_direntSql = (DirectoryEntrySql) l_dbcon.sqlClassLookup(m_className);
      // get the where clause
      String l_where = l_direntSql.getEntryIDWhere();

      // The same flag drives the SQL (FOR UPDATE style locking) and the lock depth passed below;
      // the two must stay in step.
      String l_sql = l_direntSql.createSearchQueryCorePart(null, "", l_where, "", p_lockForUpdate, QueryRange.NO_RANGE, false);

      // create the bind parameters
      UserBase l_accessingUser = p_context.getContextUser();
      Vector l_binds = createDirEntQuerySqlBindVector(l_dbcon, l_accessingUser, null, p_context);
      l_direntSql.getEntryIDBinds(l_binds, p_entryID);

      // bind parameters, and run the query
      bindDirectoryEntryQueryAndRun(l_dbcon, l_direntSql, l_sql, l_binds, l_accessingUser, p_context, false, l_lockDepth, l_return);
      if (l_return.size() > 0) {
        l_dirent = (DirectoryEntry) l_return.firstElement();
      } else {
        // record the missing entry in the context's cache
        p_context.putDirectoryEntryIntoCache(getEntryID(p_entryID, p_docstore));
      }
    }
    catch (InternalException l_ie) {
      throw new StorageServerException("DirectoryEntry:4892", p_context);
    }

    return l_dirent;
  }

  /**
   * Looks up the entry of the given file ID.
   */
  private static DirectoryEntry findFileIDInDatabase(String p_docStore, int p_fileID, ContextImpl p_context) throws StorageServerException {
    DirectoryEntry l_dirent = null;
    // create the sql for the query
    Vector l_return = new Vector();

    try {
      JDBCConnection l_dbcon = p_context.getDBConnection(p_docStore);
      DirectoryEntrySql l_direntSql = (DirectoryEntrySql) l_dbcon.sqlClassLookup(m_className);
      // The cached entry is an array whose element 1 holds the SQL text; the binds appended below
      // must match that query's placeholders.
      Object l_cached[] = getCachedSql(p_docStore, l_direntSql, "", "", null, p_context, l_dbcon);
      String l_sql = (String) l_cached[1];

      // create the bind parameters
      UserBase l_accessingUser = p_context.getContextUser();
      Vector l_binds = createDirEntQuerySqlBindVector(l_dbcon, l_accessingUser, null, p_context);
      l_direntSql.getVersioningPathBinds(l_binds, p_fileID);

      // bind parameters, and run the query
      bindDirectoryEntryQueryAndRun(l_dbcon, l_direntSql, l_sql, l_binds, l_accessingUser, p_context, false, 0, l_return);
      if (l_return.size() > 0) {
        l_dirent = (DirectoryEntry) l_return.firstElement();
      }
    } catch (com.bridelin.common.InternalException l_ie) {

      throw new StorageServerException("DirectoryEntry:4931", p_context);
    }
    return l_dirent;
  }

  /**
   * Finds out which document store could contain the given p_fullPath.
   *
   * @return the DB connection of the document store that the resource is in, or null if it can't be determined.
   */
  private static JDBCConnection getDocumentStoreConnection(VirtualServer p_virtualServer, String p_fullPath, ContextImpl p_context)
      throws StorageServerException {
    // lookup the TLD that contains the resource
    FileSystemTopLevelDirectory l_rd = TopLevelDirectory.find(p_virtualServer, FileSystemUtil.getTopLevelDirectory(p_fullPath), p_context);

    // no TLD found
    if (l_rd == null) {
      // Tracing only; an unknown top level directory is not an error here, and callers get null.
      if (XSSLog.m_bFileSysEntryTrace)
        XSSLog.log(18, "DirectoryEntry:3320", "Found no TLD for " + p_fullPath + " on virtual server " + p_virtualServer.getName());
      return null;
    }

    String l_docStore = l_rd.getDocumentStoreName();
    JDBCConnection l_dbcon = p_context.getDBConnection(l_docStore);

    return l_dbcon;
  }

  /**
   * Returns false for the two built-in public principals, which have no group membership to
   * digest; any other user needs a digest.
   */
  private static boolean checkDigestFor(UserBase p_accessingUser) {
    if (!StringUtils.equals(p_accessingUser.getPrincipalID(), "NO_USER@PUBLIC") &&
        !StringUtils.equals(p_accessingUser.getPrincipalID(), "OWNER@PUBLIC")) {
      return true;
    }
    return false;
  }

  /**
   * Returns the group membership digest for the user, throwing an exception if there is an error.
   */
  private static String getGroupDigest(UserBase p_accessingUser, ContextImpl p_context) throws StorageServerException {
    String l_groupDigest;
    try {
      // A failure here is not tolerated: it is rethrown as a StorageServerException rather than
      // falling back to a default digest.
      l_groupDigest = PrincipalManager.getGroupMembershipDigest(p_accessingUser);
    } catch (BridelinException l_xe) {
      throw new StorageServerException("DirectoryEntry:3344", l_xe, p_context);
    }

    return l_groupDigest;
  }

  private void commonDeleteSubscription(Subscription p_subscription, boolean p_expiration)
      throws BridelinException {
    // The entry is locked and marked changed before anything is removed, so a failure after this
    // point still leaves the entry flagged for update.
    lockAndMarkForChange();
    if (p_subscription != null) {
      // The entry's list is updated first and the stored subscription is deleted afterwards; a
      // null subscription only locks the entry.
      m_subscriptions.removeSubscription(p_subscription);
      ((SubscriptionImpl)p_subscription).delete(getContext(), p_expiration);
    }
  }

  /**
   * Returns an empty array for an empty input, never null.
   */
  private Subscription[] onlyNonExpiredSubscriptions(Vector p_subscriptions) {

    Vector l_result = new Vector();

    if(p_subscriptions.size() > 0) {

      Timestamp l_now = ServletUtil.getGMT();
      // synchronizing to prevent concurrent access to the list
      synchronized(p_subscriptions) {
        for(int i=0; i<p_subscriptions.size(); i++) {

          Subscription l_subscription = (Subscription)p_subscriptions.elementAt(i);
          if(l_subscription != null) {

            Timestamp l_expirationDate = l_subscription.getExpirationDate();
            boolean l_isExpired = false;

            // DOES_NOT_EXPIRE is compared by reference, so only that exact constant counts as
            // never expiring; any other timestamp is checked against now.
            if(l_expirationDate != Subscription.DOES_NOT_EXPIRE) {
              // An expiration exactly equal to now is not before now, so that subscription is
              // still kept.
              l_isExpired = l_expirationDate.before(l_now);
            }

            if(!l_isExpired)
              l_result.add(l_subscription);
            }
          }
        }
      }

    return (Subscription[])l_result.toArray(new Subscription[0]);
  }

  /**
   * Checks whether DirectoryEntry with the id p_entryId is duplicate in the database.
   * @param p_entryId - the id of the DirectoryEntry.
   * @param p_context - The Context with which to execute the query.
   * @return boolean - true if and only if the DirectoryEntry is a duplicate.
   * @throws StorageServerException
   */
  private boolean isEntryDuplicate(int p_entryId,
                                   Context p_context)
      throws StorageServerException {
    boolean l_isEntryDuplicate = false;

    try {
      JDBCConnection l_dbcon =
          ((ContextImpl) p_context).getDBConnection(this.getDocstoreName());

      DirectoryEntrySql l_directoryEntrySql = getDirectoryEntrySql(l_dbcon);
      JDBCResultSetWrapper l_rset = null;
      try {
        // The query returns a single count; any count above zero makes this entry a duplicate, and
        // an empty result counts as not a duplicate.
        l_rset = l_directoryEntrySql.getNumberOfDuplicateEntries(l_dbcon, p_entryId);
        if (l_rset.next()) {
          int l_rowCount = l_rset.getInt(1);
          if (l_rowCount > 0) {
            l_isEntryDuplicate = true;
          }
        }
      }
      finally {
        // The result set is closed even when reading it throws.
        if (l_rset != null) {
          l_rset.close();
        }
      }
    }
    catch (InternalException l_ie) {
      String l_mi = DirectoryEntry.class.getName() + ":5534";
      throw new StorageServerException(l_mi, l_ie, p_context);
    }

    return l_isEntryDuplicate;
  }

  //----------------------------------------------------------------------------------------------------------------------------------
  //
  // Inner class:  DirectoryEntrySubscriptions
  //
  //----------------------------------------------------------------------------------------------------------------------------------

  /** holds the lazily loaded subscriptions of this entry */
  protected class DirectoryEntrySubscriptions {

    /** returns whether the subscriptions are currently loaded */
    protected boolean areSubscriptionsLoaded()
    { return m_subscriptions != null; }

    /** clears loaded subscriptions - allowing to be lazy loaded again */
    protected void flushSubscriptions()
    { m_subscriptions = null; }

    /**
     * Retrieve the subscriptions for this Directory Entry.  If none,
     * returns an empty array.
     */
    protected synchronized Subscription[] getSubscriptions()
      throws BridelinException {
      // Subscriptions load on first use; after flushSubscriptions the next call reloads them from
      // the database.
      if (!areSubscriptionsLoaded())
        loadSubscriptions();

      return (Subscription[])(Subscription[])m_subscriptions.toArray(new Subscription[0]);
    }

    /**
     * Adds a subscription, replacing any loaded subscription with the same ID
     * @param p_subscription The subscription to add
     */
    protected synchronized void addSubscription(Subscription p_subscription)
        throws BridelinException {
      // A subscription for a different resource is rejected, so this list only ever holds this
      // entry's subscriptions.
      if (!p_subscription.getResource().getNameID().equals(getNameID()))
        throw new IllegalArgumentException("DirectoryEntry:241");

      if (!areSubscriptionsLoaded())
        loadSubscriptions();

      if (m_subscriptions == null) {
        m_subscriptions = new Vector();
      } else {
        //Make sure the subscription doesn't already exist
        int l_id = p_subscription.getID();
        // Walks backwards so that removing by index does not skip the element that moves into the
        // freed slot; every copy with the same ID is dropped.
        for (int i = m_subscriptions.size() - 1; i >= 0; i--) {
          if (l_id == ((Subscription)m_subscriptions.get(i)).getID()) {
            m_subscriptions.remove(i);
          }
        }
      }

      m_subscriptions.add(p_subscription);
      // Adding always sets the flag, since the list now has at least one element.
      m_hasSubscriptions = true;
    }

    /**
     * Removes a subscription from the loaded subscriptions
     * @param p_subscription The subscription to remove
     * @return Whether the subscription was in the list so removed
     */
    protected synchronized boolean removeSubscription(Subscription p_subscription)
        throws BridelinException {
      if (!p_subscription.getResource().getNameID().equals(getNameID()))
        throw new IllegalArgumentException("DirectoryEntry:242");

      if (!areSubscriptionsLoaded())
        loadSubscriptions();

      // Removal uses equals on the subscription, not its ID, unlike addSubscription.
      boolean l_wasRemoved = m_subscriptions.remove(p_subscription);
      // The flag tracks the loaded list, so removing the last subscription clears it.
      m_hasSubscriptions = !m_subscriptions.isEmpty();

      return l_wasRemoved;
    }

    /** loads the subscriptions for this entry from the database */
    private void loadSubscriptions() throws BridelinException {
      // get subscriptions
      Context l_context = getContext();

      // The list is cleared first so that, if loading throws, the next call sees it as not loaded
      // and tries again.
      m_subscriptions = null;

      try {
        Subscription l_s[] = SubscriptionImpl.getSubscriptions(l_context, DirectoryEntry.this);

        m_subscriptions = new Vector(Arrays.asList(l_s));
      } catch (InternalException l_ie) {
        throw new StorageServerException("DirectoryEntry:338", l_ie, l_context);
      }

      // Guards against a null result so later calls always find a list.
      if (m_subscriptions == null) {
        m_subscriptions = new Vector();
      }

      // if there's a mismatch between the db's opinion of whether there are subscriptions, set it to our opinion
      boolean l_hasSubscriptions = !m_subscriptions.isEmpty();
      // The database flag is brought in line with what was actually loaded; a failure to store the
      // flag is only logged, and the in-memory flag is still updated.
      if (l_hasSubscriptions != m_hasSubscriptions) {
        try {
          changeHasSubscriptionsFlag(l_hasSubscriptions);
        } catch (InternalException l_ie) {
          XSSLog.logException(19, "DirectoryEntry:3747", "Error setting subscriptions flag", l_ie);
        }
        // update the flag of this entry
        m_hasSubscriptions = l_hasSubscriptions;
      }

      if (m_subscriptions == null)
        m_subscriptions = new Vector();
    }

    /** holds the list of subscriptions for this DirectoryEntry */
    private Vector m_subscriptions = null;
  }

  //----------------------------------------------------------------------------------------------------------------------------------
  //
  // Inner class:  DirEntryQueryGenerator
  //
  //----------------------------------------------------------------------------------------------------------------------------------

  private interface DirEntryQueryGenerator {

    public String getSql(QueryRange p_queryRange) throws StorageServerException;

    public Vector<Object> getBinds(QueryRange p_queryRange) throws StorageServerException, InternalException;
  }

  //----------------------------------------------------------------------------------------------------------------------------------
  //
  // Inner Class:  TicketHelper
  //
  // Helper class that stores just enough information to create a Ticket later.
  //----------------------------------------------------------------------------------------------------------------------------------

  private static class TicketHelper extends Ticket {
    /**
     * Only the values needed to build the ticket are kept; the Ticket itself is created in
     * getTicket.
     */
    private UserBase m_ticketOwner;
    private String m_ticketName, m_ticketPassword;
    private Timestamp m_ticketExpiration;

    public TicketHelper(UserBase p_owner, String p_name, String p_password, Timestamp p_expiration) {
      m_ticketOwner = p_owner;
      m_ticketName = p_name;
      m_ticketPassword = p_password;
      m_ticketExpiration = p_expiration;

      try {
        BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
        // If the principal manager cannot be resolved, the error is logged and the ID stays at -1,
        // which is then passed to Ticket.create.
        m_principalImplID = ManagerCache.getPrincipalImplID(l_xyCoreInstance.getClass().getName());
      } catch (BridelinException l_xe) {
        XSSLog.logException(19, "DirectoryEntry:5387", l_xe);
      }
    }

    public Ticket getTicket() throws WFSSecurityException {
      return Ticket.create(m_ticketOwner, m_ticketName, m_ticketPassword, m_ticketExpiration, m_principalImplID);
    }

    private int m_principalImplID = -1;
  }

  /**
   * Checks if a property definition is related to document classification
   *
   * @param p_propDef property definition to check
   * @return true if the property definition is DocumentClass, DefaultDocumentClass, AllowedDocumentClass, or Retention property.
   * @throws com.bridelin.storageServer.api.StorageServerException
   */
  private boolean isClassificationProperty(PropertyDefinition p_propDef) throws StorageServerException {
    return p_propDef.equals(DocumentClassImpl.getDocumentClassPropertyDefinition(m_virtualServer, m_context)) ||
           p_propDef.equals(DocumentClassImpl.getDefaultDocumentClassPropertyDefinition(m_virtualServer, m_context)) ||
           p_propDef.equals(DocumentClassImpl.getAllowedDocumentClassPropertyDefinition(m_virtualServer, m_context)) ||
           p_propDef.equals(RetentionScheduleImpl.getRetentionPropertyDefinition(m_virtualServer, m_context));
  }

  /**
   * Sets the MIME content type for this DirectoryEntry if it differs from the
   * current one, rejecting invalid content types.
   */
  private void changeContentType(String p_contentType)
      throws StorageServerException, InvalidRequestException, InvalidContentTypeException {
    // Setting the same type again does nothing, so the entry is not locked or marked changed.
    if (m_contentType == null || !m_contentType.equals(p_contentType)) {
      // reject invalid content types
      if (!FileSystemLimits.isValidContentType(p_contentType)) {
        throw new InvalidContentTypeException("DirectoryEntry:6138 Invalid content type specified: " + p_contentType, m_context);
      }

      // Validation comes before the lock, so an invalid type never locks the entry.
      lockAndMarkForChange();
      m_contentType = p_contentType;
    }
  }

  private void checkReadTransactionEnded() {
    // Only logs; use of an entry after its read transaction ended is reported, never refused.
    if (m_readTransactionEnded && m_readTransactionEndedCheckEnabled) {
      String l_message = "Context used for loading entry was already committed.";
      if (XSSLog.m_bInfo) {
        getReadTransactionEndedLogger().log(1, "DirectoryEntry:1477", l_message, true);
      }

      if (XSSLog.m_bMiscTrace) {
        XSSLog.logWithStackTrace(38, "DirectoryEntry:1482", l_message);
      }
    }
  }

  /** lazily creates the logger that reports use of an entry after its read transaction ended */
  private static synchronized PeriodicLogger getReadTransactionEndedLogger() {
    if (m_readTransactionEndedLogger == null) {
      // The report interval comes from a runtime property, 3600000 ms (one hour) by default, and
      // is read once when the logger is created.
      m_readTransactionEndedLogger = new PeriodicLogger(
          RuntimeProperties.getInstance().getLongValue("DirectoryEntry.readTransEnded", 3600000L));
    }
    return m_readTransactionEndedLogger;
  }

  /** true if enough time has passed since the last report and reporting is enabled */
  private static synchronized boolean canReportInvalidFilenameAlert() {
    // 1800000 ms is 30 minutes between reports; the runtime property can turn reporting off
    // altogether.
    return System.currentTimeMillis() - m_lastCriticalReportTime >= INTERVAL_TO_SEND_CRITICAL_REPORT &&
           RuntimeProperties.getInstance().getBooleanValue("DirectoryEntry.CanReportInvalidFilenameAlert", true);
  }

  private static List<String> makeOneMemberList(String l_path) {
    List<String> l_oneMemberList = new ArrayList<String>(1);
    l_oneMemberList.add(l_path);
    return l_oneMemberList;
  }

  private int m_pathID = -1;
  /**
   * Shared by all instances and guarded by Hashtable's own synchronization; initial capacity 30.
   */
  private static Hashtable m_dirEntSqlCache = new Hashtable(30);
  private boolean m_changed = false;
  private boolean m_urlChanged = false;
  private boolean m_transactionEnded = false;
  private boolean m_readTransactionEnded = false;
  private boolean m_readTransactionEndedCheckEnabled = true;
  /**
   * Three cached permission results; null means not yet computed.
   */
  private Boolean[] m_secCache = new Boolean[3];
  private static String m_className = "com.bridelin.fileSystem.DirectoryEntry";
  private DirectoryEntrySql m_direntSql;
  /**
   * Eight "N" flags, one per permission, used when no permissions are known.
   */
  private static final String DEFAULT_USER_PERMISSIONS = "NNNNNNNN";
  private static final String DEFAULT_GROUP_DIGEST_STRING = "00";
  private boolean m_checkConditions = true;
  private Principal m_ownerPrincipal = null;
  private Hashtable<String, Lock> m_locks = null;
  private Hashtable<Integer, AccessControlEntry> m_accessControlEntry = null;
  private static long m_lastCriticalReportTime = 0L;
  private static final long INTERVAL_TO_SEND_CRITICAL_REPORT = 1800000L;
  private static PeriodicLogger m_readTransactionEndedLogger = null;

  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/DirectoryEntry.java#456 $");
  }
}
