package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.InternalPropertyOwner;
import com.bridelin.fileSystem.events.FileSystemEntryCopiedEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryOwnerException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryPermissionException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEvent;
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
import com.bridelin.storageServer.api.classification.InvalidClassificationActionException;
import com.bridelin.storageServer.permissions.AccessControlEntryImpl;
import com.bridelin.storageServer.permissions.DirectoryAccessControlEntryImpl;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.properties.DescriptionProperty;
import java.sql.Timestamp;
import java.util.Enumeration;

public abstract class DirectoryEntry implements FileSystemEntry, InternalPropertyOwner {

  protected ContextImpl m_context;

  protected VirtualServer m_virtualServer;

  /**
   * Defines the trash operation in progress when performing low level delete and move operations in this class.
   */
  public enum TRASH_OP {
    TRASH, RESTORE, NONE
  }

  protected String m_type;

  protected Timestamp m_creationDate;

  protected int m_createdBy;

  protected Timestamp m_lastUpdateDate;

  protected int m_lastUpdatedBy;

  @Override
  public void delete(boolean p_force) throws StorageServerException, EntryDeleteException, RecursiveDeleteException, InvalidRequestException,
      QuotaExceededException, EntryConditionsException, EntryLockedException, VersionException, InvalidTrashCanException, InvalidEntryNameException,
      EntryOwnerException {
    ((ContextImpl) (getContext())).setOperationTypeIfNotSet(3);
    boolean l_userHasNeededPermissions = userHasPermissionsForDelete(m_virtualServer, getName(), getContext());

    try {
      // A forced delete locks only this entry's row, with mode 2 or 1 depending on the permission
      // check, but it first needs the parent to exist. A non-forced delete locks through
      // lockEntriesForDeleteOperation instead.
      if (p_force) {
        DirectoryEntry l_parent = DirectoryEntry.find(m_virtualServer, FileSystemUtil.getParentFullName(getName()), true, (ContextImpl) getContext());
        if (l_parent == null) {
          throw new NoSuchParentDirectoryException(getContext());
        }
        if (l_userHasNeededPermissions) {
          lockDBRow(2);
        } else {
          lockDBRow(1);
        }
      } else {
        lockEntriesForDeleteOperation(m_virtualServer, getName(), l_userHasNeededPermissions, getContext());
      }
    } catch (NoSuchParentDirectoryException e) {
      // re-throw this specific exception so we can be a bit more informative
      throw new com.bridelin.storageServer.api.EntryMissingException("Parent of entry to be deleted does not exist: "
          + FileSystemUtil.getParentFullName(getName()), e, getContext());
    }

    // make sure the subscription list is populated before we lock it
    try {
      getSubscriptions();
    } catch (BridelinException l_xe) {
      XSSLog.logException(19, "DirectoryEntry:559", "Failed to load subscriptions", l_xe);
    }

    // make sure the document class information is populated prior to locking
    try {
      populateDocumentClass();
    } catch (BridelinException l_xe) {
      XSSLog.logException(19, "DirectoryEntry:689", "Failed to load document class", l_xe);
    }

    // now delete the object itself
    deleteNode(p_force, true, false);

    // The failed permission check is raised only after the node has been deleted. This is the
    // purge-and-overwrite case described below, where removal proceeds but the caller still gets
    // an entry-missing error rather than a success.
    if (!l_userHasNeededPermissions) {
      // special case for delete on purge and overwrite when source path permissions == false
      // this prevents somebody from overwriting a doc in a directory that they don't have permissions to
      throw new com.bridelin.storageServer.api.EntryMissingException("DirectoryEntry:808", getContext());
    }
  };

  /**
   * Copy from one VS implementation to a different one - uses a VS name
   */
  public FileSystemEntry copyEntry(int p_fromVersion, String p_toVirtualServer, String p_toParent, String p_toName, String p_toOwnerPrincipalID,
      boolean p_overwrite) throws StorageServerException, DuplicateEntryException, EntryLockedException, EntryPermissionDeniedException,
      MoveCopyToSubdirectoryException, EntryConditionsException, RecursiveDeleteException, QuotaExceededException, NoSuchParentDirectoryException,
      VersionException, InvalidEntryNameException, InvalidRequestException, InvalidTrashCanException, InvalidClassificationActionException {

    // Resolves the target virtual server by name. An unknown name fails before any lock is taken.
    VirtualServer l_virtualServer = VirtualServerImpl.find(p_toVirtualServer);
    if (l_virtualServer == null) {
      throw new StorageServerException("DirectoryEntry:80", m_context);
    }
    return copyToLocal(p_fromVersion, l_virtualServer, p_toParent, p_toName, p_toOwnerPrincipalID, p_overwrite);
  }

  /**
   * Copy from one VS implementation to a different one -
   * 
   * @param p_fromVersion Version to copy from, 0 or less = most recent version (if version doesn't exist, copies most recent version) - for dirs, use 0
   * @param p_toVirtualServer VirtualServer to copy to
   * @param p_toParent String: Directory to copy entry to
   * @param p_toName the name to create the copy with
   * @param p_toOwnerPrincipalID principalID of new owner - <B>Only used on file, ignore for dir</B>
   * @param p_overwrite Whether to overwrite if there is <CODE>p_targetEntryName</CODE>
   * @param p_normalizationMode how the target name is unicode normalized
   * @exception VersionException Throws version exception if the version specified by <CODE>p_fromVersion</CODE> doesn't exist
   * @exception InvalidRequestException if <CODE>p_targetEntryName</CODE> is not valid name
   * @exception InvalidEntryNameException thrown if p_targetEntryName does not end in a letter or number
   * @exception StorageServerException if a general error occurs in the call to move the entry
   * @exception EntryConditionsException The copy operation CAN NOT overwrite a directory
   * @exception DuplicateEntryException Thrown if the new name for the copy already exists
   * @exception NoSuchParentDirectoryException
   * @exception QuotaExceededException
   * @exception RecursiveDeleteException
   * @exception MoveCopyToSubdirectoryException
   * @exception EntryPermissionDeniedException
   * @exception EntryLockedException
   * @exception InvalidTrashCanException Throws exception when parentDir is a descendent of the trashCan and overWrite is set for the copy
   * @exception InvalidClassificationActionException If destination DocumentClass does not allow the performance of the action.
   **/
  @Override
  public FileSystemEntry copyToLocalWithNorm(int p_fromVersion, VirtualServer p_toVirtualServer, String p_toParent, String p_toName,
      String p_toOwnerPrincipalID, boolean p_overwrite, FileSystem.UnicodeNorm p_normalizationMode) throws VersionException, InvalidRequestException,
      InvalidEntryNameException, EntryConditionsException, NoSuchParentDirectoryException, QuotaExceededException, RecursiveDeleteException,
      MoveCopyToSubdirectoryException, EntryPermissionDeniedException, EntryLockedException, DuplicateEntryException, StorageServerException,
      InvalidTrashCanException, InvalidClassificationActionException {

    // OVERWRITE normalization replaces a conflicting entry, so it is rejected unless the caller
    // also asked to overwrite.
    if (!p_overwrite && FileSystem.UnicodeNorm.OVERWRITE == p_normalizationMode) {
      throw new StorageServerException("Cannot use normalization overwrite mode when not overwriting", getContext());
    }

    ((ContextImpl) getContext()).setOperationTypeIfNotSet(2);

    // The trailing slash is stripped before the empty check here, so an input that strips down to
    // "" still becomes root. moveWithNorm does these two steps in the reverse order.
    p_toParent = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_toParent);

    if (p_toParent.equals("")) {
      p_toParent = "/";
    }

    String l_targetEntryName = null;
    // Root is special-cased to avoid a double slash. For example, parent "/" with name "a" gives
    // "/a", while parent "/x" gives "/x/a".
    if ("/".equals(p_toParent)) {
      l_targetEntryName = "/" + p_toName;
    } else {
      l_targetEntryName = p_toParent + "/" + p_toName;
    }
    String l_newName = l_targetEntryName;
    if (p_normalizationMode != FileSystem.UnicodeNorm.IGNORE) {
      l_newName = getNameAfterNormalization(p_toVirtualServer, l_targetEntryName, p_normalizationMode, false, getContextImpl());
    }

    boolean l_userHasNeededPermissions = userHasPermissionsForCopy(getVirtualServer(), getName(), p_toVirtualServer, l_newName, getContext());
    // we don't need to validate the result of the return value since it will either succeed or throw an exception
    lockEntriesForCopyOperation(getVirtualServer(), getName(), p_toVirtualServer, l_newName, l_userHasNeededPermissions, getContext());
    // Normalization is computed again after the lock step because another entry can appear or
    // vanish between the first check and the lock. If the normalized target differs now, the copy
    // is refused, so it never writes under a name that no longer matches the conflict state.
    if (p_normalizationMode != FileSystem.UnicodeNorm.IGNORE) {
      String l_targetEntryNameAfterLock = getNameAfterNormalization(p_toVirtualServer, l_targetEntryName, p_normalizationMode, false, getContextImpl());
      if (!l_targetEntryNameAfterLock.equals(l_newName)) {
        // a normalization conflict changed in the meantime
        throw new com.bridelin.storageServer.api.EntryMissingException("DE:867", getContext());
      }
    }

    FileSystemEntry l_created = copyNode(p_fromVersion, p_toVirtualServer, p_toParent, FileSystemUtil.getBaseName(l_newName), p_toOwnerPrincipalID,
        2, p_overwrite, TRASH_OP.NONE, false);

    // need to verify that we have permissions to continue once the operation is completed
    if (!l_userHasNeededPermissions) {
      // special case for delete on purge and overwrite when source path permissions == false
      // this prevents somebody from overwriting a doc in a directory that they don't have permissions to
      throw new com.bridelin.storageServer.api.EntryMissingException("DirectoryEntry:892", getContext());
    }

    ((DirectoryEntry) l_created).copyComments(this);
    // The event path is built from the raw parent and name, not the normalized name. Under root
    // this yields "//name".
    FileSystemEvent l_newEvent = new FileSystemEntryCopiedEventImpl(this, p_fromVersion, p_toParent + "/" + p_toName, p_toVirtualServer.getName());
    m_context.addEvent(l_newEvent, true);
    return l_created;
  }

  @Override
  public FileSystemEntry copyToLocal(int p_fromVersion, VirtualServer p_toVirtualServer, String p_toParent, String p_toName, String p_toOwnerPrincipalID,
      boolean p_overwrite) throws VersionException, InvalidRequestException, InvalidEntryNameException, EntryConditionsException,
      NoSuchParentDirectoryException, QuotaExceededException, RecursiveDeleteException, MoveCopyToSubdirectoryException, EntryPermissionDeniedException,
      EntryLockedException, DuplicateEntryException, StorageServerException, InvalidTrashCanException, InvalidClassificationActionException {
    // A plain copy uses IGNORE, so the target name is taken as given and is never re-checked after
    // locking.
    return copyToLocalWithNorm(p_fromVersion, p_toVirtualServer, p_toParent, p_toName, p_toOwnerPrincipalID, p_overwrite, FileSystem.UnicodeNorm.IGNORE);
  }

  /**
   * Moves the entry to a new parent directory and base name.
   * 
   * @param p_toParent String: the new parent directory
   * @param p_toName String: the new base name
   * @param p_overwrite boolean: overwrite an existing entry (of the same type)
   * @param p_normalizationMode how the target name is unicode normalized
   * @exception StorageServerException Thrown if an unknown error occurred while moving
   * @exception DuplicateEntryException Thrown if an entry with the p_newPathName already exists
   * @exception EntryLockedException Thrown if the entry is locked
   * @exception EntryConditionsException Thrown if...
   * 1/ source contains target as a subdirectory
   * 2/ a Directory is being copied over a String
   * @exception EntryPermissionDeniedException Thrown if the user doesn't have permissions to move the entry
   * @exception MoveCopyToSubdirectoryException
   * @exception RecursiveDeleteException this only occurs when a move of a directory/file to the same place is done with overwrite set to true
   * when the parentDir is the trashcan. It occurs in the delete method before we getLock. This will cause the file system operation to not be rolledback
   * because the exception will be thrown after the db transaction started.
   * @exception QuotaExceededException Quota has been exceeded
   * @exception RecursiveMoveException Thrown if the entry being moved would result in a recursive move
   * @exception NoSuchParentDirectoryException Thrown if the parent containing the src doesn't exist
   * @exception InvalidEntryNameException thrown if p_targetEntryName does not end in a letter or number
   * @exception InvalidRequestException thrown if entry is not valid
   * @exception InvalidTrashCanException
   * @exception VersionException - if the version is checked out by somebody else and overwrite is set to true
   * @exception InvalidClassificationActionException If destination DocumentClass does not allow the performance of the action.
   */
  @Override
  public String moveWithNorm(String p_toParent, String p_toName, boolean p_overwrite, FileSystem.UnicodeNorm p_normalizationMode)
      throws StorageServerException, DuplicateEntryException, EntryLockedException, EntryPermissionDeniedException, MoveCopyToSubdirectoryException,
      EntryConditionsException, RecursiveDeleteException, QuotaExceededException, RecursiveMoveException, NoSuchParentDirectoryException,
      InvalidEntryNameException, InvalidRequestException, VersionException, InvalidTrashCanException, InvalidClassificationActionException {
    // OVERWRITE normalization would replace a conflicting entry, so it is allowed only when
    // p_overwrite is true.
    if (!p_overwrite && FileSystem.UnicodeNorm.OVERWRITE == p_normalizationMode) {
      throw new StorageServerException("Cannot use normalization overwrite mode when not overwriting", getContext());
    }

    ((ContextImpl) getContext()).setOperationTypeIfNotSet(1);

    String l_oldPath = getName();

    if (p_toParent.equals("")) {
      p_toParent = "/";
    }

    // This runs after the empty-to-root check, so an input such as "" becomes "/" and then stays
    // "/".
    p_toParent = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_toParent);

    // figure out the full name of the resource
    String l_strToName = null;
    if ("/".equals(p_toParent)) {
      l_strToName = "/" + p_toName;
    } else {
      l_strToName = p_toParent + "/" + p_toName;
    }
    String l_targetEntryName = l_strToName;
    String l_normalizedName = l_strToName;
    if (p_normalizationMode != FileSystem.UnicodeNorm.IGNORE) {
      l_normalizedName = getNameAfterNormalization(m_virtualServer, l_targetEntryName, p_normalizationMode, false, getContextImpl());
    }

    // Permission for the move is checked against the destination parent, not the full target name.
    // The lock, however, uses the unnormalized full target name l_strToName.
    boolean l_userHasNeededPermissions = userHasPermissionsForMove(m_virtualServer, getName(), m_virtualServer, p_toParent, getContext());
    // we don't need to validate the result of the return value since it will either succeed or throw an exception
    lockEntriesForMoveOperation(m_virtualServer, getName(), m_virtualServer, l_strToName, l_userHasNeededPermissions, getContext());
    // Normalization is checked again after locking. A concurrent create or delete of a
    // near-identical name can change the outcome between the two calls, and going ahead with the
    // stale name could collide or bypass the chosen normalization rule.
    if (p_normalizationMode != FileSystem.UnicodeNorm.IGNORE) {
      String l_targetEntryNameAfterLock = getNameAfterNormalization(m_virtualServer, l_targetEntryName, p_normalizationMode, false, getContextImpl());
      if (!l_targetEntryNameAfterLock.equals(l_normalizedName)) {
        // a normalization conflict changed in the meantime
        throw new com.bridelin.storageServer.api.EntryMissingException("DE:867", getContext());
      }
    }

    // do the move of the source object into the destination
    moveNode(p_toParent, FileSystemUtil.getBaseName(l_normalizedName), p_overwrite, TRASH_OP.NONE, true, false, p_toParent);

    if (XSSLog.m_bFileSysEntryTrace) {
      XSSLog.log(17, "DirectoryEntry:438", "Moved node " + l_oldPath + " to " + getName());
    }

    // need to verify that we have permissions to continue once the operation is completed
    if (!l_userHasNeededPermissions) {
      // special case for delete on purge and overwrite when source path permissions == false
      // this prevents somebody from overwriting a doc in a directory that they don't have permissions to
      throw new com.bridelin.storageServer.api.EntryMissingException("DirectoryEntry:978", getContext());
    }

    // This returns the requested path. When normalization changed the base name, the result can
    // differ from the entry's actual new name.
    return l_strToName;
  }

  @Override
  public void move(String p_toParent, String p_toName, boolean p_overwrite) throws StorageServerException, DuplicateEntryException, EntryLockedException,
      EntryPermissionDeniedException, MoveCopyToSubdirectoryException, EntryConditionsException, RecursiveDeleteException, QuotaExceededException,
      RecursiveMoveException, NoSuchParentDirectoryException, InvalidEntryNameException, InvalidRequestException, VersionException, InvalidTrashCanException,
      InvalidClassificationActionException {
    // A plain move uses IGNORE, which skips the normalization conflict checks.
    moveWithNorm(p_toParent, p_toName, p_overwrite, FileSystem.UnicodeNorm.IGNORE);
  }

  /**
   * Returns an access control entry for the specified principal. An access control entry defines the privileges that the specified principal has on the
   * file system entry to which the entry belongs.
   * 
   * <br>
   * Access control on the new entry will have no effect until the access control entry is saved using the <CODE>commit</CODE> method.
   * 
   * @param p_principalID the id of the principal to which the access control entry applies
   * 
   * @return the access control entry
   * 
   * @exception EntryPermissionDeniedException Thrown if the user doesn't have permissions to get this entry
   * @exception StorageServerException if some other error occurred while retrieving an access control entry
   **/
  @Override
  public com.bridelin.storageServer.permissions.api.AccessControlEntry getAccessControlEntry(String p_principalID) throws EntryPermissionDeniedException,
      StorageServerException, InvalidRequestException {
    // This refuses access when the context does not allow permissions on this entry. Otherwise the
    // lookup may create a new uncommitted ACE.
    if (!m_context.isEntryPermissionable(this)) {
      throw new EntryPermissionException(getVirtualServer(), getName(), m_context);
    }

    return findPrincipalAccessControlEntry(p_principalID);
  }

  /**
   * Deletes the access control entry for the specified principal. Once the access control entry is deleted, the principal no longer directly has any
   * permissions on the entry via the ACE.
   * 
   * @param p_principalID the id of the principal
   * 
   * @exception InvalidRequestException
   * @exception EntryPermissionDeniedException Thrown if the user doesn't have permissions to delete ACE's on the entry
   * @exception StorageServerException if some other error occurred while deleting an access control entry
   * @exception InvalidEntryNameException Thrown if the name of the entry is invalid
   **/
  @Override
  public void deleteAccessControlEntry(String p_principalID) throws EntryPermissionDeniedException, StorageServerException, InvalidRequestException,
      InvalidEntryNameException {
    Context l_context = getContext();
    ((ContextImpl) l_context).setOperationTypeIfNotSet(6);

    // The name is validated before any lock is taken, so an invalid name fails without marking the
    // entry changed.
    if (!FileSystemUtil.isValidEntryName(getFileName())) {
      throw new InvalidEntryNameException(getName(), l_context);
    }

    // The entry is locked before the ACE is fetched. The ACE may be created here if it is missing,
    // and that creation is recorded on this locked entry.
    lockAndMarkForChange();
    AccessControlEntry l_ace = getAccessControlEntry(p_principalID);

    try {
      // The switch compares internal principal ids 1, 3 and 4. Those principals keep their ACE
      // with its permissions cleared, and every other principal's ACE is deleted.
      switch (PrincipalIDCache.getInternalPrincipalIDNoPrincipal(getDocstoreName(), p_principalID, m_context)) {
      case 1:
      case 3:
      case 4:
        // special principals only get their permissions cleared
        clearPermissions(l_ace);
        break;
      default:
        ((AccessControlEntryImpl) l_ace).delete();

      }
    } catch (InternalException p_ie) {
      throw new StorageServerException("DirectoryEntry:510", p_ie, m_context);
    } catch (BridelinException p_xe) {
      // bubble up exceptions that can be thrown by delete/clearPermission above
      if (p_xe instanceof StorageServerException) {
        throw (StorageServerException) p_xe;
      } else if (p_xe instanceof EntryPermissionDeniedException) {
        throw (EntryPermissionDeniedException) p_xe;
      } else if (p_xe instanceof InvalidRequestException) {
        throw (InvalidRequestException) p_xe;
      } else {
        // any other exception gets wrapped
        throw new StorageServerException("DirectoryEntry:519", p_xe, m_context);
      }
    }

  }

  /**
   * Looks up the ACE by internal principal id. When there is none, it creates an uncommitted ACE
   * with all privileges false and caches it on this entry, so repeated calls return the same
   * object. Entries of type "D" get the directory ACE type; every other type gets the plain one.
   */
  public AccessControlEntry findPrincipalAccessControlEntry(String p_principalID) throws StorageServerException, InvalidRequestException {
    // grab the existing ACE and if it doesn't exist create a new ACE (uncommited)
    try {
      int l_intPrincipalID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(getDocstoreName(), p_principalID, m_context);
      // The cache is keyed by a boxed Integer, so the lookup depends on Integer equality rather
      // than identity.
      Integer l_int = (int) l_intPrincipalID;
      AccessControlEntry l_return = getAccessControlEntries().get(l_int);
      if (l_return == null) {
        if (m_type.equals("D")) {
          l_return = new com.bridelin.storageServer.permissions.DirectoryAccessControlEntryImpl(this, l_intPrincipalID, false, false, false, false, false,
              false, false, false);
        } else {
          l_return = new com.bridelin.storageServer.permissions.AccessControlEntryImpl(this, l_intPrincipalID, false, false, false, false);
        }
        addAccessControlEntryToMember(l_int, l_return);
      }
      return l_return;
    } catch (InternalException l_ie) {
      throw new StorageServerException("DirectoryEntry:90", l_ie, m_context);
    }
  }

  @Override
  public AccessControlEntry[] getPrincipalAccessControlEntries() throws BridelinException {

    if (m_context.isEntryPermissionable(this) == false) {
      throw new EntryPermissionException(getVirtualServer(), getName(), m_context);
    }

    return findAllPrincipalAccessControlEntry();
  }

  /**
   * The array's runtime type follows m_type, so the casts below succeed only if every cached ACE
   * matches the entry type. A mismatch throws ArrayStoreException or ClassCastException.
   */
  public AccessControlEntry[] findAllPrincipalAccessControlEntry() throws StorageServerException, InvalidRequestException {

    // The size and the enumeration come from two separate getAccessControlEntries calls. The loop
    // assumes the collection does not change between them.
    int l_returnSize = getAccessControlEntries().size();
    AccessControlEntry[] l_return;
    if (m_type.equals("D")) {
      l_return = new DirectoryAccessControlEntryImpl[l_returnSize];
    } else {
      l_return = new AccessControlEntryImpl[l_returnSize];
    }

    Enumeration l_enum = getAccessControlEntries().elements();
    for (int i = 0; l_enum.hasMoreElements(); i++) {
      if (m_type.equals("D")) {
        l_return[i] = (DirectoryAccessControlEntryImpl) l_enum.nextElement();
      } else {
        l_return[i] = (AccessControlEntryImpl) l_enum.nextElement();
      }
    }
    return l_return;
  }

  /**
   * Sets the owner of the entry.
   * 
   * <br>
   * Ownership on the new entry will have no effect until the entry is saved using the <CODE>commit</CODE> method.
   * 
   * @param p_ownerPrincipalID principalID of new owner
   * 
   * @exception EntryPermissionDeniedException Thrown if the user doesn't have permissions to set the entry's owner
   * @exception InvalidRequestException
   * @exception StorageServerException if some other error occurred while updating the entry
   **/
  @Override
  public void setOwner(String p_ownerPrincipalID) throws StorageServerException, EntryPermissionDeniedException, InvalidRequestException {
    // The entry is locked before the owner checks, so both the checks and the change run against
    // the locked row.
    lockAndMarkForChange();
    checkAllForOwnerOperation();

    internalSetOwner(p_ownerPrincipalID);
  }

  /**
   * Changes the creation timestamp of an entry. This method should be used when it is necessary to set the date an entry was created to a date prior to
   * when that entry version was saved to the file system.
   * 
   * @param p_creationDate the date to set as the creation date
   * 
   * @exception InvalidRequestException
   * @exception StorageServerException if some other error occurred while updating the entry
   **/
  @Override
  public void changeCreationTimestamp(Timestamp p_creationDate) throws StorageServerException, InvalidRequestException {
    // The entry is locked and marked only when the value actually changes, so setting the same
    // timestamp causes no write. m_creationDate must be non-null here, or equals throws.
    if (!m_creationDate.equals(p_creationDate)) {
      lockAndMarkForChange();
      m_creationDate = p_creationDate;
    }

  }

  /**
   * Changes the last update timestamp of an entry. This method should be used when it is necessary to set the date an entry was last updated to a date
   * prior to that entry version was saved to the file system.
   * 
   * @param p_lastUpdateDate the date to set as the last update date
   * @exception InvalidRequestException
   * @exception StorageServerException if some other error occurred while updating the entry
   **/
  @Override
  public void changeLastUpdateTimestamp(Timestamp p_lastUpdateDate) throws StorageServerException, InvalidRequestException {
    // The entry is marked changed only on a real difference, and m_lastUpdateDate must be
    // non-null. A null argument counts as a change.
    if (!m_lastUpdateDate.equals(p_lastUpdateDate)) {
      lockAndMarkForChange();
      m_lastUpdateDate = p_lastUpdateDate;
    }
  }

  /**
   * Changes the entity that last updated an entry. This method should be used when it is necessary to change the entity that last updated the entry.
   * 
   * @param p_lastUpdatedByID the principal_id of the entity that last updated the entry
   * 
   * @exception EntryPermissionDeniedException Thrown if the user doesn't have permissions to change who the entry was last updated by
   * @exception InvalidRequestException
   * @exception StorageServerException if some other error occurred while updating the entry
   **/
  @Override
  public void changeEntryLastUpdatedBy(String p_lastUpdatedByID) throws StorageServerException, EntryPermissionDeniedException, InvalidRequestException {
    try {
      int l_intUserID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(getDocstoreName(), p_lastUpdatedByID, m_context);
      // The string principal is converted to its internal int before comparing, and the entry is
      // locked only when the id differs.
      if (m_lastUpdatedBy != l_intUserID) {
        lockAndMarkForChange();
        m_lastUpdatedBy = l_intUserID;
      }

    } catch (InternalException l_ie) {
      throw new StorageServerException("DirectoryEntry:130", l_ie, m_context);
    }
  }

  /**
   * Changes the entity which created an entry. This method should be used when it is necessary to change the entity which created the entry.
   * 
   * @param p_createdBy the principal_id of the entity which created the entry
   * 
   * @exception EntryPermissionDeniedException Thrown if the user doesn't have permissions to set who created the entry
   * @exception StorageServerException if some other error occurred while updating the entry
   * @exception InvalidRequestException
   **/
  @Override
  public void changeEntryCreatedBy(String p_createdBy) throws StorageServerException, EntryPermissionDeniedException, InvalidRequestException {
    try {
      int l_intUserID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(getDocstoreName(), p_createdBy, m_context);
      // The entry is locked only if the resolved internal id differs from the stored creator.
      if (l_intUserID != m_createdBy) {
        lockAndMarkForChange();
        m_createdBy = l_intUserID;
      }
    } catch (InternalException l_ie) {
      throw new StorageServerException("DirectoryEntry:140", l_ie, m_context);
    }
  }

  /**
   * Sets the description attached to an entry.
   * 
   * @param p_description the description to attach to the entry
   * 
   * @exception StorageServerException if some other error occurred while updating the entry
   */
  @Override
  public void setDescription(String p_description) throws BridelinException {
    // The existing property is read before locking. Depending on whether it exists, the
    // description is either updated in place or added as a new short-string dead property.
    Property l_prop = getProperty(DescriptionProperty.getDeadPropertyDefinition(m_context), false, m_context);
    lockAndMarkForChange();
    if (l_prop != null) {
      l_prop.setPropertyValue(p_description, false, m_context);
    } else {
      addShortStringProperty(DescriptionProperty.getDeadPropertyDefinition(m_context), p_description, false, m_context);
    }
  }

  /**
   * Returns the description attached to an entry. If no description is present, returns null.
   * 
   * @return the description attached to an entry, or null if no description was attached to the entry
   * @exception StorageServerException if some other error occurred while retrieving the description
   */
  @Override
  public String getDescription() throws BridelinException {
    // When no description property is stored, this returns null rather than an empty string.
    Property l_prop = getProperty(DescriptionProperty.getDeadPropertyDefinition(m_context), false, m_context);
    if (l_prop != null) {
      return l_prop.getValue();
    } else {
      return null;
    }
  }

}
