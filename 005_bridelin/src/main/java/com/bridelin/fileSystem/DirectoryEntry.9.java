package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.properties.InternalPropertyOwner;
import com.bridelin.common.properties.PropertyStore;
import com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryOwnerException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.EntryWriteException;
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
import com.bridelin.storageServer.notification.SubscriptionManager;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.util.TimestampStorage;
import com.bridelin.util.XSSLog;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

public abstract class DirectoryEntry implements FileSystemEntry, InternalPropertyOwner {

  protected String m_type;
  protected boolean m_userReadable, m_userWriteable, m_userDeleteable, m_userPermissionable;
  protected boolean m_userChildInheritReadable, m_userChildInheritWriteable, m_userChildInheritDeleteable, m_userChildInheritPermissionable;
  protected boolean m_ownerDeleteable, m_ownerWriteable, m_ownerChildInheritDeleteable, m_ownerChildInheritWriteable;
  private String m_direntName; //full name
  private String m_fileName;
  protected String m_contentType;
  protected String m_contentLanguage;
  protected int m_ownerPrincipalID;
  protected int m_ID;
  protected int m_entryID;
  private int m_parentID, m_pathID = -1;
  protected String m_trashcanPath;

  protected String m_preMoveName;
  protected String m_preOverwriteName;

  /**
   * Trash operation of a move; it is passed on to the move event.
   */
  public enum TRASH_OP {
    TRASH,
    RESTORE,
    NONE
  }

  protected int m_lockType;

  protected long m_fileSize, m_quota;
  protected boolean m_quotaProtected;

  //Created
  protected Timestamp m_creationDate;

  //Updated(last modified)
  protected Timestamp m_lastUpdateDate;
  protected int m_lastUpdatedBy;

  protected int m_latestVersion;
  protected int m_highestVersion;
  protected int m_createdBy;

  //-----------------------------------------------
  protected PropertyStore m_propertyStore;
  protected boolean m_locksLoadedFromDB = false;
  protected boolean m_logging;
  protected boolean m_hasLocks;
  protected boolean m_hasDeadProperties;
  protected boolean m_hasSubscriptions = false;
  protected DirectoryEntrySubscriptions m_subscriptions = new DirectoryEntrySubscriptions();
  //-----------------------------------------------


  protected ContextImpl m_context;
  protected VirtualServer m_virtualServer;

  protected void replaceNullResource () throws StorageServerException, InvalidRequestException {

    try {
      JDBCConnection l_dbcon = getConnection();
      DirectoryEntrySql l_direntSql = getDirectoryEntrySql(l_dbcon);

      l_direntSql.replaceNullResource(
        l_dbcon, m_type, m_contentType, m_contentLanguage, m_fileSize, isRevisionable(),
        m_ownerDeleteable, m_ownerWriteable, m_ownerChildInheritDeleteable, m_ownerChildInheritWriteable,
        m_lastUpdateDate, m_lastUpdatedBy,
        m_logging, m_hasDeadProperties, m_latestVersion,
        m_quota, m_quotaProtected, m_trashcanPath,
        m_ID
        );
      // The cache is refreshed only after the SQL update succeeds, so a failed replace leaves the
      // cached entry as it was.
      m_context.putDirectoryEntryIntoCache(this);
    } catch (InternalException l_ie) {
      throw new StorageServerException("DirectoryEntry:230", l_ie, m_context);
    }
  }

  /**
   * Inserts data logic for file and folder entries
   */
  protected void commonInsertLogic(DirectoryEntry p_inheritAceFromEntry, boolean p_move, boolean p_trash) throws StorageServerException, InvalidRequestException, DuplicateEntryException {

    try {
      JDBCConnection l_dbcon = getConnection();
      DirectoryEntrySql l_direntSql = getDirectoryEntrySql(l_dbcon);

      try {
        l_direntSql.commonInsertLogic(
          l_dbcon, m_ID, m_parentID, m_type, m_direntName, ((VirtualServerImpl)m_virtualServer).getID(), m_ownerPrincipalID, m_contentType, m_contentLanguage, m_fileSize, isRevisionable(),
          m_ownerChildInheritDeleteable, m_ownerChildInheritWriteable,
          calculateCheckoutFlags(), m_creationDate, m_createdBy, m_lastUpdateDate, m_lastUpdatedBy,
          m_logging, m_hasLocks, m_hasDeadProperties, m_latestVersion, m_quota, m_quotaProtected,
          p_move, p_trash, m_preMoveName, m_trashcanPath, m_fileName, p_inheritAceFromEntry,
          m_highestVersion, m_hasSubscriptions, m_pathID, m_entryID
          );
      } catch (InternalException l_ie) {
        // The insert failed. Before reporting, this works out whether the failure came from a
        // competing write to the same path or from a duplicated entry ID.
        ContextImpl l_dupeContext = null;
        try {
          // The duplicate check runs on a fresh context for the same user, so the lookup reads
          // committed rows instead of the state of the transaction whose insert just failed. That
          // context is always rolled back in the finally block, on every path out.
          try {
              // look up with a separate context
              l_dupeContext = (ContextImpl)ContextFactory.create(m_context.getContextUser(), null);
            } catch(BridelinException l_xe) {
              throw new InternalException(l_xe);
            }
          // An entry already at the target path means a concurrent writer won the race. The caller
          // then gets a DuplicateEntryException with the database failure attached as its cause,
          // in place of a generic internal error.
          if (find(m_virtualServer,m_direntName,false, l_dupeContext) != null) { //an entry already exists at this path
            DuplicateEntryException l_dee = new DuplicateEntryException("It is probable that due to a simultaneous write to the same file, this write did not succeed.",m_context);
            l_dee.initCause(l_ie);
            if (XSSLog.m_bFileSysEntryTrace) {
              XSSLog.logException(17, "DirectoryEntry:3112", l_dee);
            }
            throw l_dee;
          } else { //log a warning, at most every two days, if the entry id is duplicated
            boolean l_logWarning = false;
            if (isEntryDuplicate(m_entryID, l_dupeContext)) {
                //close transaction when finished reading
                l_dupeContext.rollbackContext();
                l_dupeContext = null;
                synchronized (TimestampStorage.class) {
                    // Two days in milliseconds: 48 * 60 * 60 * 1000 = 172,800,000. The read,
                    // compare and write of the last-warning time stay inside one lock on
                    // TimestampStorage, so concurrent failed inserts cannot both pass the check
                    // and log twice in the same window.
                    long l_twoDays = 48 * 60 * 60 * 1000;
                    long l_now = (new Date()).getTime();
                    long l_nextRun = TimestampStorage.getInstance().getTimeOfLastDuplicateEntryWarning() + l_twoDays;
                    if (l_now > l_nextRun) {
                      TimestampStorage.getInstance().setTimeOfLastDuplicateEntryWarning(l_now);
                      l_logWarning = true;
                    }
                }
            }
            if (l_logWarning && XSSLog.m_bInfo) {
              XSSLog.log(1, "DirectoryEntry:3143", "Non-removable folder encountered (File ID: " + m_ID + " Entry ID: " + m_entryID + " Target Full Path: " + m_direntName + "), please run NonRemovableFolderFixScript utility.");
            }
            // When no entry exists at the path, the original database failure is rethrown. The
            // outer catch turns it into a StorageServerException, whether or not the warning was
            // logged.
            throw l_ie;
          }
        } finally {
            //close the separate transaction
            if (l_dupeContext != null) l_dupeContext.rollbackContext();
            l_dupeContext = null;
        }
      }
      // The entry is cached only when the insert or the duplicate handling did not throw.
      m_context.putDirectoryEntryIntoCache(this);

    } catch (InternalException l_ie) {
     throw new StorageServerException("DirectoryEntry:1900 Internal error creating file", l_ie, m_context);
    }
  }

  /**
   * Moves the directory entry to the new name.
   *
   * @param p_toParent target parent path
   * @param p_toName target name
   * @param p_overwrite whether an existing target is deleted
   * @param p_trashOp trash operation of this move
   * @param p_recursed whether the move is part of a recursive move
   */
  protected void commonMoveLogic(String p_toParent, String p_toName, boolean p_overwrite, TRASH_OP p_trashOp, boolean p_recursed) throws StorageServerException, DuplicateEntryException,
      EntryLockedException, EntryReadException, EntryWriteException, EntryDeleteException, InvalidEntryNameException, MoveCopyToSubdirectoryException, VersionException, RecursiveDeleteException, QuotaExceededException, RecursiveMoveException, NoSuchParentDirectoryException, EntryConditionsException, InvalidRequestException, InvalidTrashCanException, EntryOwnerException {

    // Strip slash from end of p_toParent if not equal to '/'
    p_toParent = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_toParent);

    String l_strToName = null;
    if ("/".equals(p_toParent)) {
        l_strToName = "/" + p_toName;
    } else {
        l_strToName = p_toParent + '/' + p_toName;
    }
    if (XSSLog.m_bFileSysEntryTrace) {
      XSSLog.log(17, "DirectoryEntry:953", "Move of " + getName() + " (" + getLocalEntryID() + ") to " + l_strToName);
    }
    DirectoryEntry l_parent = find(m_virtualServer, p_toParent, true, m_context);

    if (l_parent == null || !(l_parent instanceof Directory)) {
      throw new NoSuchParentDirectoryException(m_context);
    }

    // The name is taken again from the parent that was found, so the subdirectory and same-name
    // checks below compare against the name as stored.
    p_toParent = l_parent.getName();
    boolean l_docstoreChange = false;
    // The root has no docstore, so a move directly under the root never counts as a docstore
    // change.
    if (!p_toParent.equals("/")) // root dir has no docstore
      l_docstoreChange = !getDocstoreName().equals(l_parent.getDocstoreName());

    // Name validation for creation applies only to a direct, user-level move. Trash and restore
    // moves, and children moved as part of a recursive move, skip it.
    if (TRASH_OP.NONE.equals(p_trashOp) && !p_recursed) {
      String l_currentParent = FileSystemUtil.getParentFullName(getName());
      String l_currentName = FileSystemUtil.getBaseName(getName());
      boolean l_isRename = isRename(p_toParent, l_currentParent, p_toParent);
      boolean l_nameChanged = l_isRename || !StringUtils.equals(l_currentName, p_toName);
      if (l_nameChanged && !InternalFileSystemUtil.isValidEntryNameForCreate(p_toParent, p_toName)) {
        throw new InvalidEntryNameException(p_toName, m_context);
      }
    }

    // the target may not be this entry or one of its subdirectories
    if (p_toParent.startsWith(m_direntName + "/") || p_toParent.equals(m_direntName)) {
        throw new MoveCopyToSubdirectoryException(m_context);
    }

    // Moving to the same full path is allowed only when the docstore changes. Otherwise it is a
    // no-op and is rejected.
    if (m_direntName.equals(l_strToName) && !l_docstoreChange) {
      throw new MoveCopyToSubdirectoryException(m_context);
    }

    if (!FileSystemUtil.isValidEntryName(p_toName)) throw new InvalidEntryNameException(p_toName, m_context);

    // Read permission is not required when moving into the trash.
    if (p_trashOp != TRASH_OP.TRASH) {
        if (!m_context.isEntryReadable(this)) {
          throw new EntryReadException(getVirtualServer(), this.getName(), m_context);
        }
    }
    if (!m_context.areConditionsValid(this)) {
        throw new EntryConditionsException(getVirtualServer(), this.getName(), m_context);
    }

    // Restoring from the trash has its own permission checks. Every other move needs the same
    // rights as deleting the source.
    if (p_trashOp == TRASH_OP.RESTORE) checkAllForRestoreFromTrash();
    else checkAllForDelete();

    String l_fromParentName = FileSystemUtil.getParentFullName(m_direntName);
    DirectoryEntry l_fromParent = find(m_virtualServer, l_fromParentName, true, m_context);
    // Write access on the target parent is checked only once, at the top of a non-trash move.
    // Recursive children rely on the check made for their top entry.
    if (p_trashOp != TRASH_OP.TRASH && !p_recursed) {
        l_parent.checkAllForWrite();
    }
    if (!m_context.isEntryUnlocked(l_parent)) {
        throw new EntryLockedException(l_parent.getVirtualServer(), l_parent.getName(), m_context);
    }
    if (l_fromParent != null && !m_context.isEntryUnlocked(l_fromParent)) {
        throw new EntryLockedException(m_virtualServer, m_direntName, m_context);
    }

    DirectoryEntry l_to = find(m_virtualServer, l_strToName, true, m_context);
    // The type check runs before any overwrite, so an entry of a different kind is never deleted.
    if (l_to != null) {
        checkOverwriteType(l_to);
        if (p_overwrite) {
            l_to.deleteNode(false, true, false);
        } else {
          // Without overwrite, an existing target is a duplicate unless the docstore changes and
          // the existing target lies in a different docstore than this entry.
          if (!l_docstoreChange) throw new DuplicateEntryException(m_context);
          else if (!l_to.getDocstoreName().equals(this.getDocstoreName())) throw new DuplicateEntryException(m_context);
        }
    }

    // detach this entry from its locks
    Hashtable l_locks = internalGetLocks();
    if (l_locks != null) {
        Enumeration l_enum = l_locks.elements();
        while (l_enum.hasMoreElements()) {
            Lock.removeNodeFromLock( (Lock) l_enum.nextElement(), this);
        }
    }

    // m_preMoveName is kept as it is when the entry is moving out of a trash folder and already
    // has one. That lets a restore find the original location. When trashing an entry that
    // replaced another, the name it overwrote is recorded instead.
    if (! (l_fromParent != null && "trash".equals(l_fromParent.getFileContentType()) && m_preMoveName != null)) {
      if (p_trashOp == TRASH_OP.TRASH && m_preOverwriteName != null) {
        m_preMoveName = m_preOverwriteName;
      } else {
        m_preMoveName = m_direntName;
      }
    }

    // trigger move event
    if (p_trashOp != TRASH_OP.TRASH) {
        m_context.addEvent(new FileSystemEntryMovedEventImpl(this, l_strToName, p_trashOp, p_recursed), true);
    }
  }

  /**
   * Removes reference lock to this node. Also removes the lock record from DB if there are no more lock to file.
   *
   * @exception StorageServerException
   * @exception EntryWriteException
   */
  protected void internalRemoveLock(String p_lockID) throws StorageServerException, InvalidRequestException, EntryConditionsException, EntryWriteException, VersionException  {
    Hashtable l_locks = internalGetLocks();
    if (l_locks!=null) {
      l_locks.remove(p_lockID);
      // Removing the last lock also clears the database lock record.
      checkForLastLock();
    }
  }

  protected void resetPropertyStore() {
    m_propertyStore = new PropertyStore(this);
  }

  /**
   * Copies locks from another entry to this entry. Only locks of depth 2 are
   * copied unless p_copyAll is set.
   *
   * @param p_from
   * @param p_copyAll
   * @exception StorageServerException
   */
  protected void copyLocks(DirectoryEntry p_from, boolean p_copyAll) throws StorageServerException, EntryConditionsException, EntryWriteException, EntryLockedException, InvalidRequestException, VersionException {
    if (p_from.hasExistingLocks()) {
      Hashtable l_locks = p_from.internalGetLocks();
      Enumeration l_enum = l_locks.elements();
      boolean l_addedLock = false;
      while (l_enum.hasMoreElements()) {
        Lock l_lock = (Lock) l_enum.nextElement();
        // Only depth-2 locks carry over unless p_copyAll is set. The last copied lock's type
        // becomes this entry's lock type.
        if (l_lock.getDepth() == 2 || p_copyAll) {
          Lock.addNodeToLock(l_lock, this);
          l_addedLock = true;
          m_lockType = l_lock.getType();
          getLocksSafely().put(l_lock.getID(), l_lock);
        }
      }
      // The entry is marked as locked only once, and only if at least one lock was actually added.
      if (l_addedLock && !m_hasLocks) {
        lockAndMarkForChange();//marks file that there are locks on it
        m_locksLoadedFromDB = true;
        m_hasLocks = true;
      }
    }
  }

  protected void moveSubscriptions(DirectoryEntry p_from) throws StorageServerException {
    // The database move is skipped when the source has no subscriptions.
    if (!p_from.hasSubscriptions()) return;
    try {
      SubscriptionManager.moveSubscriptions(p_from, this);
    } catch (InternalException l_ie) {
      throw new StorageServerException("DirectoryEntry:369",l_ie,p_from.getContext());
    }

    // The source is cleared and this entry's cached subscriptions are flushed, so they are
    // reloaded with the moved rows.
    p_from.m_hasSubscriptions = false;
    synchronized (this) {
      m_hasSubscriptions = true;
      m_subscriptions.flushSubscriptions();
    }
  }

  protected void inheritPermissionsFromParent (DirectoryEntry p_parentDirent) throws StorageServerException, InvalidRequestException {
    JDBCConnection l_dbcon = getConnection();
    DirectoryEntrySql l_direntSql = getDirectoryEntrySql(l_dbcon);
    try {
    // The parent's owner child-inherit flags are passed for both the owner rights and the owner
    // child-inherit rights, matching the field copies below.
    l_direntSql.inheritPermissionsFromParent(l_dbcon, p_parentDirent.m_ownerChildInheritDeleteable, p_parentDirent.m_ownerChildInheritWriteable, p_parentDirent.m_ownerChildInheritDeleteable, p_parentDirent.m_ownerChildInheritWriteable, m_ID, p_parentDirent.m_ID);
    } catch (InternalException l_ie) {
     throw new StorageServerException("DirectoryEntry:370", l_ie, m_context);
    }

    m_userReadable = p_parentDirent.m_userChildInheritReadable;
    m_userDeleteable = p_parentDirent.m_userChildInheritDeleteable;
    m_userWriteable = p_parentDirent.m_userChildInheritWriteable;
    m_userPermissionable = p_parentDirent.m_userChildInheritPermissionable;
    m_ownerDeleteable = p_parentDirent.m_ownerChildInheritDeleteable;
    m_ownerWriteable = p_parentDirent.m_ownerChildInheritWriteable;
    m_ownerChildInheritDeleteable = p_parentDirent.m_ownerChildInheritDeleteable;
    m_ownerChildInheritWriteable = p_parentDirent.m_ownerChildInheritWriteable;

    // The in-memory flags now follow the parent, so the loaded ACEs are stale and must be read
    // again.
    markAccessControlEntriesAsNotLoaded();
    if (XSSLog.m_bFileSysEntryTrace) {
        XSSLog.log(17, "DirectoryEntry:2293", "Reset access control entry executed for "+ getName());
    }

  }

  protected void mergePermissionsForCollaboration (DirectoryEntry p_inheritFromDirent, int p_originalOwnerPrincipalID) throws StorageServerException, InvalidRequestException {

    JDBCConnection l_dbcon = getConnection();
    DirectoryEntrySql l_direntSql = getDirectoryEntrySql(l_dbcon);
    try {
    l_direntSql.mergePermissionsForCollaboration(l_dbcon, this.m_ID, p_originalOwnerPrincipalID, this.m_ownerWriteable, this.m_ownerDeleteable, this.m_ownerChildInheritWriteable, this.m_ownerChildInheritDeleteable, p_inheritFromDirent.m_ID, p_inheritFromDirent.m_ownerPrincipalID, p_inheritFromDirent.m_ownerChildInheritWriteable, p_inheritFromDirent.m_ownerChildInheritDeleteable);
    } catch (InternalException l_ie) {
     throw new StorageServerException("DirectoryEntry:3318", l_ie, m_context);
    }

    // Same owner: each right ends up as the union of this entry's right and the inheriting entry's
    // child-inherit right, so no right is lost.
    if (p_originalOwnerPrincipalID == p_inheritFromDirent.m_ownerPrincipalID) {
        m_ownerDeleteable |= p_inheritFromDirent.m_ownerChildInheritDeleteable;
        m_ownerWriteable |= p_inheritFromDirent.m_ownerChildInheritWriteable;
        m_ownerChildInheritDeleteable |= p_inheritFromDirent.m_ownerChildInheritDeleteable;
        m_ownerChildInheritWriteable |= p_inheritFromDirent.m_ownerChildInheritWriteable;

        m_userReadable |= p_inheritFromDirent.m_userChildInheritReadable;
        m_userDeleteable |= p_inheritFromDirent.m_userChildInheritDeleteable;
        m_userWriteable |= p_inheritFromDirent.m_userChildInheritWriteable;
        m_userPermissionable |= p_inheritFromDirent.m_userChildInheritPermissionable;
    } else {

      // owner differs: the original owner keeps its rights as user permissions
      try {
        int l_userPrincipalID = PrincipalIDCache.getInternalPrincipalID(getDocstoreName(), m_context.getContextUser(), m_context);
        // When the current user is the original owner, that user keeps read and permission rights.
        // Delete and write become the union of the old owner right, the user right and the
        // inherited user right.
        if (l_userPrincipalID == p_originalOwnerPrincipalID) {
          m_userReadable = true;
          m_userDeleteable = m_ownerDeleteable | m_userDeleteable | p_inheritFromDirent.m_userChildInheritDeleteable;
          m_userWriteable = m_ownerWriteable | m_userWriteable | p_inheritFromDirent.m_userChildInheritWriteable;
          m_userPermissionable = true;
        } else {
          m_userReadable |= p_inheritFromDirent.m_userChildInheritReadable;
          m_userDeleteable |= p_inheritFromDirent.m_userChildInheritDeleteable;
          m_userWriteable |= p_inheritFromDirent.m_userChildInheritWriteable;
          m_userPermissionable |= p_inheritFromDirent.m_userChildInheritPermissionable;
        }
      } catch (InternalException l_ie) {
       throw new StorageServerException("DirectoryEntry:3353", l_ie, m_context);
      }

      // With different owners, the owner flags are replaced, not merged, by the inheriting entry's
      // child-inherit flags.
      m_ownerDeleteable = p_inheritFromDirent.m_ownerChildInheritDeleteable;
      m_ownerWriteable = p_inheritFromDirent.m_ownerChildInheritWriteable;
      m_ownerChildInheritDeleteable = p_inheritFromDirent.m_ownerChildInheritDeleteable;
      m_ownerChildInheritWriteable = p_inheritFromDirent.m_ownerChildInheritWriteable;
    }

    markAccessControlEntriesAsNotLoaded();

  }

  /**
   * Copies properties from another entry, without a comment.
   *
   * @param p_fromDirent directory entry to copy properties from
   * @param p_fromVersion version of the properties
   * @param p_copyNonVersionedProperties whether non-versioned properties are copied too
   * @exception StorageServerException
   */
  protected void copyProperties(DirectoryEntry p_fromDirent, int p_fromVersion, boolean p_copyNonVersionedProperties) throws StorageServerException, EntryLockedException, EntryWriteException, EntryConditionsException, InvalidRequestException, EntryPermissionDeniedException, PropertyValueFormatException {
    // A null fourth argument means the properties are copied without a comment.
    copyProperties(p_fromDirent, p_fromVersion, p_copyNonVersionedProperties, null);
  }
}
