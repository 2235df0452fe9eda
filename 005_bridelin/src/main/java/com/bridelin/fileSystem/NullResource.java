/*
 * Represents a placeholder directory entry of type "N" for a name that has no content yet. The
 * static create method checks the name, the parent and for duplicates, resolves the owner and
 * acting user IDs, allocates file and path IDs, then builds the entry with permission flags copied
 * from the parent, inserts it and caches it in the context. Deletion runs from deleteNode through
 * deleteNodeRecurse, which checks delete rights and the parent's lock, to removeNullResource,
 * which deletes the entry and writes a delete-history row. A move reduces to a delete, copying and
 * most metadata writes are rejected, and the properties version is fixed at 1.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.api.Comment;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryPermissionException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemNullResource;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidNullResourceOperationException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.RecursiveMoveException;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.storageServer.api.TagValueException;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

/**********
* A directory entry for a file that does not yet exist. It is stored in the database with type "N"
* and most content operations on it are rejected.
***********/


public class NullResource extends DirectoryEntry implements FileSystemNullResource {

   static {
      // Add the Class Version to a Cache
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/NullResource.java#53 $");
   }

   //Methods with Context
   public static NullResource create(VirtualServer p_virtualServer,
                                     String p_parentEntryName,
                                     String p_name,
                                     String p_ownerPrincipalID,
                                     ContextImpl p_context)
      throws InvalidEntryNameException, StorageServerException, DuplicateEntryException, EntryLockedException, EntryWriteException,
             EntryConditionsException, NoSuchParentDirectoryException, InvalidRequestException {

      // The operation type is only set when the context has none yet, so a caller that already set
      // one keeps its own value.
      p_context.setOperationTypeIfNotSet(15);
      // The name is checked before any lookup, so an invalid name fails without touching the
      // database.
      if(!FileSystemUtil.isValidEntryName(p_name))
         throw new InvalidEntryNameException(p_name,p_context);
      // Stripping the trailing slash keeps the join to a single separator: parent "/docs/" and
      // name "a.txt" give "/docs/a.txt" rather than "/docs//a.txt".
      p_parentEntryName = FileSystemUtil.stripTrailingSlash(p_parentEntryName);

      String l_dirEntName = p_parentEntryName + "/" + p_name;

      // Any existing entry under the full name, whatever its type, makes the create fail as a
      // duplicate.
      DirectoryEntry l_dirEnt = DirectoryEntry.find(p_virtualServer,l_dirEntName,false,p_context);
      if(l_dirEnt != null)
         throw new DuplicateEntryException(p_context);


      // A missing parent and a parent that is a File are both reported as
      // NoSuchParentDirectoryException, so a null resource can only be created under an entry that
      // is not a File.
      DirectoryEntry l_parent = DirectoryEntry.find(p_virtualServer,p_parentEntryName,true,p_context);
      if(l_parent==null)
         throw new NoSuchParentDirectoryException(p_context);
      if(l_parent instanceof File)
         throw new NoSuchParentDirectoryException(p_context);
      // The full path is validated after the parent checks; a failure is reported against the
      // parent's name, not the new entry's.
      if(!InternalFileSystemUtil.isPathValid(l_dirEntName,false))
         throw new NoSuchParentDirectoryException(p_parentEntryName,p_context);

      // Write checks on the parent run before any sequence value is drawn, so a refused create
      // does not consume file or path IDs.
      l_parent.checkAllForWrite();

      // One timestamp is used for both the creation and modification fields, so the two are equal
      // on a new null resource.
      Timestamp l_rightNow = ServletUtil.getGMT();

      // The parent's docstore name is the schema in which both external principal IDs are mapped
      // to internal integer IDs.
      String l_schemaName = l_parent.getDocstoreName();
      int l_user;
      int l_ownerPrincipalID;
      try {
         // The owner is resolved with the NoPrincipal lookup and the acting user from the context
         // user; any BridelinException from either is wrapped as a StorageServerException.
         l_ownerPrincipalID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(l_schemaName, p_ownerPrincipalID,p_context);
         l_user = PrincipalIDCache.getInternalPrincipalID(l_schemaName, p_context.getContextUser(), p_context);
      }
      catch(BridelinException l_xe) {
         throw new StorageServerException("NullResource:107", l_xe,p_context);
      }
      // Owner determination methods 0 and 2 take the owner from the parent directory
      if(Parameters.getOwnerDeterminationMethod() == 0
         || Parameters.getOwnerDeterminationMethod() == 2)
      {
         // When the parent's owner is used, the ID resolved from p_ownerPrincipalID is discarded,
         // although its lookup above has already run and can still fail the create.
         l_ownerPrincipalID = l_parent.m_ownerPrincipalID;
      }
      int l_fileID;
      int l_pathID;
      try {
         // The file ID and path ID come from two separate sequences; the file ID is passed to the
         // populate call twice, once near the start and once as the last argument.
         l_fileID = SequenceGenerator.getNextval("xyf_files");
         l_pathID = SequenceGenerator.getNextval("xyf_urls");
      }
      catch(InternalException l_ie) {
         throw new StorageServerException("NullResource:30", l_ie,p_context);
      }
      // The entry inherits from the parent its revisionable flag, trashcan path, pre-move name,
      // user permission flags and the parent's owner child-inherit deleteable and writeable flags,
      // which are passed twice; size starts at 0. The cast assumes the populate call returns a
      // NullResource for type "N".
      NullResource l_nullResource
          = (NullResource)internalPopulateDirectoryEntry(p_virtualServer, l_dirEntName, l_ownerPrincipalID,
                p_context, "N", l_fileID, l_parent.m_ID,
                "","" ,l_parent.isRevisionable(),
                l_parent.m_ownerChildInheritDeleteable, l_parent.m_ownerChildInheritWriteable,
                l_parent.m_ownerChildInheritDeleteable, l_parent.m_ownerChildInheritWriteable,
                l_rightNow, l_user, l_rightNow, l_user,
                l_parent.m_userReadable,
                l_parent.m_userWriteable, l_parent.m_userDeleteable, l_parent.m_userPermissionable,
                l_parent.m_userChildInheritReadable, l_parent.m_userChildInheritWriteable,
                l_parent.m_userChildInheritDeleteable, l_parent.m_userChildInheritPermissionable,
                Long.valueOf(0), -1l,
                false, false, true, false, 1, l_parent.m_trashcanPath,
                l_parent.m_preMoveName, 1, false, 1, l_schemaName, 0, l_pathID, null, l_fileID);

      // The entry is put into the context cache only after the insert returns, so an insert that
      // throws leaves nothing cached.
      l_nullResource.commonInsertLogic(l_parent, false, false);
      p_context.putDirectoryEntryIntoCache(l_nullResource);
      return l_nullResource;
   }


   /**
    * Deletes this NullResource.
    *
    * @param p_force has no effect for a NullResource.
    *
    * @param p_manageSize passed on to the internal delete.
    *
    * @param p_isReallyMove true if the delete is part of a move operation
    *
    * @exception StorageServerException A database error or other unexpected exception occurred.
    * @exception EntryLockedException The parent of the NullResource is locked.
    * @exception EntryDeleteException
    * @exception EntryConditionsException
    * @exception InvalidRequestException
    *
    */
   public void deleteNode(boolean p_force, boolean p_manageSize, boolean p_isReallyMove)
      throws EntryDeleteException, EntryLockedException, EntryConditionsException, StorageServerException, InvalidRequestException,
             VersionException {
      // p_force is ignored and the trashcan path is passed as an empty string.
      deleteNodeRecurse(p_manageSize, "",p_isReallyMove);
   }

   //INTERNAL USE ONLY
   protected void deleteNodeRecurse(boolean p_manageSize, String p_trashcanPath, boolean p_isReallyMove) throws EntryDeleteException,
         EntryLockedException, EntryConditionsException, StorageServerException, InvalidRequestException, VersionException {

      // Delete rights are checked before the parent is looked up; a missing parent is treated as
      // an unexpected storage error, not as a missing-parent error.
      checkAllForDelete();

      DirectoryEntry l_parent = DirectoryEntry.find(m_virtualServer, FileSystemUtil.getParentFullName(getName()), false,m_context);
      if(l_parent==null)
         throw new StorageServerException("File:110",m_context);

      // Only the parent's lock state is checked here; if the context does not report the parent as
      // unlocked, the delete is refused with an exception naming the parent.
      if (!m_context.isEntryUnlocked(l_parent))
         throw new EntryLockedException(l_parent.getVirtualServer(), l_parent.getName(),getContext());

      // The deleted flag is set before the removal runs, so it stays true even if
      // removeNullResource then throws.
      m_deleted = true;

      removeNullResource();

   }

   /**
    * This method is the same as {@link com.bridelin.storageServer.api.FileSystemEntry#getEntrySize}.
    */
   public long getTotalSize() throws StorageServerException {
      // The total is the entry's own size; no other entries are summed into it.
      return getEntrySize();
   }

   /**
    * Copying a NullResource is not supported; it always fails with a read exception.
    */
   public DirectoryEntry copyNode(int p_fromVersion, VirtualServer p_toVirtualServer, 
                                  String p_toParent, String p_toName,
                                  String p_toOwnerPrincipalID, int p_depth,
                                  boolean p_overwrite, TRASH_OP p_trashOp,
                                  boolean p_recursed)
      throws StorageServerException, DuplicateEntryException, EntryLockedException,
             EntryReadException, MoveCopyToSubdirectoryException, RecursiveDeleteException, QuotaExceededException,
             NoSuchParentDirectoryException, EntryConditionsException, InvalidEntryNameException {

      // Every argument is ignored; the exception names this entry, not the target.
      throw new EntryReadException(m_virtualServer, getName(), m_context);
   }

   /**
    * Moving a NullResource just deletes it; a failed delete is reported as a read exception.
    */
   public void moveNode(String p_toParent,
                        String p_toName, boolean p_overwrite,
                        TRASH_OP p_trashOp, boolean p_manageSize,
                        boolean p_recursed, String p_initialParent)
      throws StorageServerException, DuplicateEntryException, EntryLockedException, EntryReadException,
             MoveCopyToSubdirectoryException, RecursiveDeleteException, QuotaExceededException, RecursiveMoveException,
             NoSuchParentDirectoryException, EntryConditionsException, InvalidEntryNameException, InvalidRequestException, 
             VersionException {

      // The target parent, name and overwrite arguments are ignored; the entry is deleted with
      // force and the move flag set. EntryDeleteException is rethrown as EntryReadException
      // because moveNode does not declare EntryDeleteException.
      try {
         deleteNode(true, p_manageSize, true);
      }
      catch(EntryDeleteException l_ede) {
         throw new EntryReadException(m_virtualServer, getName(), m_context);
      }
   }

   /**
    * Removes the entry and records it in the delete history.
    */
   public void removeNullResource()
      throws StorageServerException, InvalidRequestException, EntryConditionsException, VersionException, EntryLockedException {

      // The entry is removed first and the delete-history row is written afterwards.
      commonDeleteLogic();

      JDBCConnection l_dbConn = getConnection();
      DirectoryEntrySql l_direntSql = getDirectoryEntrySql(l_dbConn);

      try {
         // The history row gets a new ID from the file-versions sequence, the current time from
         // System.currentTimeMillis rather than ServletUtil.getGMT as in create, and the accessing
         // user mapped to an internal ID using the connection's pool ID as the schema name.
         int l_newfileVersionID = SequenceGenerator.getNextval("xyf_file_versions");
         l_direntSql.insertNullResourceIntoDeleteHistory(l_dbConn,l_newfileVersionID,new Timestamp(System.currentTimeMillis()),
              PrincipalIDCache.getInternalPrincipalID(l_dbConn.getPoolID(), getAccessingUser(), getContext()),this.getID(),
              this.getName(), this.getVirtualServer().getID());
      }
      catch(InternalException l_ie) {
         // Only InternalException is wrapped here; the other declared exceptions propagate
         // unchanged.
         throw new StorageServerException("NullResource:266", l_ie,getContext());
      }
   }

   /**
    * Always returns NULL.
    */
   public DocumentClass getDocumentClass() throws BridelinException {
      return null;
   }

   /**
    * A null resource cannot be given a document class; the attempt fails with
    * InvalidNullResourceOperationException.
    */
   public void setDocumentClass(DocumentClass p_documentClass) throws BridelinException {
      throw new InvalidNullResourceOperationException(m_virtualServer, getName(), m_context);
   }

   /**
    * Matches the only version that setCurrentVersionForProperties accepts.
    */
   public int getCurrentVersionForProperties() throws StorageServerException {
      return 1;
   }

   public void setCurrentVersionForProperties(int p_version, Context p_context)
      throws StorageServerException, RevisionNotFoundException {

      // Version 1 is accepted as a no-op; any other value fails, and the exception uses this
      // entry's context rather than p_context.
      if (p_version != 1)
         throw new RevisionNotFoundException("Cannot set a Null Resource to a version other than 1", m_context);
   }

   /**
    * Tags, tickets, subscriptions and comments are all refused on a null resource with the same
    * exception naming this entry.
    */
   public void setTags(String[] p_tags) throws EntryWriteException, EntryLockedException, EntryConditionsException,
      StorageServerException, TagValueException, BridelinException {
      throw new InvalidNullResourceOperationException(m_virtualServer, getName(), m_context);
   }

   public Ticket createTicket(String p_name, String p_password, Timestamp p_expiration)
      throws WFSSecurityException, EntryPermissionException, StorageServerException, 
            InvalidRequestException, InvalidNullResourceOperationException {

      throw new InvalidNullResourceOperationException(m_virtualServer, getName(), m_context);
   }

   public Subscription createSubscription(String p_subscriberPrincipalID,
                                          int p_subscriptionType,
                                          int p_notificationType,
                                          Timestamp p_expirationDate)
      throws BridelinException {
      
      throw new InvalidNullResourceOperationException(m_virtualServer, getName(), m_context);
   }

   public Comment createComment(String p_authorPrincipalID, String p_comment)
      throws EntryPermissionDeniedException, StorageServerException, InvalidNullResourceOperationException {
      
      throw new InvalidNullResourceOperationException(m_virtualServer, getName(), m_context);
   }

   /**
    * The type is assigned after the shared constructor logic, so it overrides any type that logic
    * sets.
    */
   protected NullResource(VirtualServer p_virtualServer, String p_direntName, int p_ownerPrincipalID, Context p_context) {
      commonConstructorLogic(p_virtualServer, p_direntName, p_ownerPrincipalID, p_context);
      m_type = "N";
   }

   //INTERNAL USE ONLY
   /**
    * Removes the NULL resource using this entry's connection, without recording delete history.
    */
   protected void removeNullResourceInGet(Context p_context)
      throws StorageServerException, InvalidRequestException, EntryConditionsException, VersionException, EntryLockedException {

      // p_context is not used; the deletion runs through the overload that takes this entry's own
      // connection.
      NullResource l_nullResource = this;
      JDBCConnection l_dbcon = l_nullResource.getConnection();
      commonDeleteLogic(l_dbcon);
   }

   /**
    * A null resource has no content, so it is never offered for indexing.
    */
   protected boolean canEverBeIndexed() {
      return false;
   }

}
