package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.Comment;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryOwnerException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.RecursiveLockException;
import com.bridelin.storageServer.api.RecursiveMoveException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.InvalidClassificationActionException;
import com.bridelin.storageServer.permissions.RootDirectoryAccessControlEntryImpl;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;

import java.sql.Timestamp;
import java.util.List;
import java.util.Vector;

/**
 * Virtual root of a virtual server's file system, with ID 0 and an empty name, and its own parent.
 * It is never stored as a row: its fields are fixed in internalPopulate, and every mutating
 * operation either throws or does nothing.
 */
public class RootDirectory extends Directory implements FileSystemDirectory {
   static {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/RootDirectory.java#47 $");
   }
   public static final int VIEW_NONE=0, VIEW_ALL=1, VIEW_AUTH=2;
   public static final String STR_VIEW_NONE="none",STR_VIEW_ALL="all",STR_VIEW_AUTH="auth",STR_VIEW_INVALID="invalid";
   public static final int FILE_ID=0;
   /**
    * The virtual server ID is part of the entry ID, because every server has a root with the same
    * FILE_ID.
    */
   public String getEntryID() {
      return getEntryID(getID(),m_virtualServer.getID()+"");
   }
   public long getDirectoryQuota() { return -1l; }
   public LockEntry lock(int p_type, int p_depth, int p_timeoutSeconds, String p_webdavOwner) throws StorageServerException,EntryLockedException,EntryWriteException, RecursiveLockException, EntryConditionsException, InvalidRequestException {
      //this operation is not supported on RootDirectory objects and will always throw EntryWriteException:
      throw new EntryWriteException(getVirtualServer(),getName(),m_context);
   }
   public LockEntry lock(int p_type, int p_depth) throws StorageServerException,EntryLockedException,EntryWriteException, RecursiveLockException, EntryConditionsException, InvalidRequestException {
      //this operation is not supported on RootDirectory objects and will always throw EntryWriteException:
      throw new EntryWriteException(getVirtualServer(),getName(),m_context);
   }
   public void setQuota(long p_quota) throws EntryPermissionDeniedException,StorageServerException {
      //this operation is not supported on RootDirectory objects and will always throw EntryWriteException:
      throw new EntryWriteException(getVirtualServer(),getName(),m_context);
   }
   public boolean isDirectoryQuotaProtected() { return true; }
   /**
    * Ignored, since the root stays quota protected whatever is passed; changeTrashcan below is
    * likewise a no-op.
    */
   public void changeQuotaProtectedFlag(boolean p_quotaProtected) throws StorageServerException,InvalidRequestException { }
   public String getTrashcanPath() { return ""; }
   public void changeTrashcan(String p_trashcanPath) throws StorageServerException { }
   /**
    * Counts across every document store, because the root's children can sit in any of them. The
    * result is the sum of the per-store counts; with no stores it is 0.
    */
   public int getNumberReadableImmediateChildren() throws StorageServerException {
      String[] l_docStores=DocumentStore.getAllDocumentStoreNames(m_context);
      int l_num=0;
      for(String l_docStore : l_docStores) {
         l_num+=DirectoryEntry.getNumberReadableImmediateChildren(getID(),getVirtualServer().getID(),l_docStore,m_context);
      }
      return l_num;
   }
   /**
    * Read access is decided here, once per instance, from the configured root view state and the
    * calling user. An unrecognized state is treated like VIEW_NONE, so the root is unreadable.
    */
   public static RootDirectory getRootDirectory(VirtualServer p_server,Context p_context) throws StorageServerException {
      RootDirectory l_root=new RootDirectory(p_server,p_context);
      switch(Parameters.getRootViewState()) {
         case VIEW_ALL:    l_root.m_userReadable=true; return l_root;
         case VIEW_NONE:   //fall-through
         default:    l_root.m_userReadable=false; return l_root;
         // With VIEW_AUTH only the unauthenticated principal is refused; every other principal of
         // the context may read the root.
         case VIEW_AUTH:
            if(p_context.getContextUser().getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID)) {
               l_root.m_userReadable=false; return l_root;
            }
            l_root.m_userReadable=true; return l_root;
      }
   }
   public static Directory create(VirtualServer p_virtualServer,String p_parentEntryName,String p_name,Context p_context, long p_quota, boolean p_overWrite, DirectoryEntry p_permissionsFrom, boolean p_trash, boolean p_topLevel, String p_ownerPrincipalID) throws DuplicateEntryException,StorageServerException,EntryWriteException,NoSuchParentDirectoryException,EntryLockedException,EntryDeleteException,RecursiveDeleteException,QuotaExceededException, EntryConditionsException, InvalidEntryNameException
   {
      //this operation is not supported on RootDirectory objects and will always throw EntryWriteException:
      throw new EntryWriteException(p_virtualServer,p_name,p_context);
   }

   // - returns all top-level directories
   public Vector internalGetFileSystemEntries(boolean p_lockDBRows, boolean p_sortEntries) throws StorageServerException {
      String[] l_tlds=TopLevelDirectory.getTopLevelDirectories(m_virtualServer,m_context);
      Vector l_return=new Vector(l_tlds.length);
      for(int ii=0;ii<l_tlds.length;ii++) {
         DirectoryEntry l_dirent=DirectoryEntry.find(m_virtualServer,l_tlds[ii],p_lockDBRows,m_context);
         if(l_dirent!=null) l_return.add(l_dirent);
      }
      return l_return;
   }

   /**
    * Total size is the entry size only, which internalPopulate sets to 0. Children are not summed.
    */
   public long getTotalSize() throws StorageServerException {
      return getEntrySize();
   }
   public void deleteNode(boolean p_force,boolean p_manageSize,boolean p_isReallyMove) throws RecursiveDeleteException,EntryLockedException,EntryConditionsException,EntryDeleteException,StorageServerException ,QuotaExceededException, InvalidRequestException, VersionException, InvalidTrashCanException, InvalidEntryNameException, EntryOwnerException {
      //This operation is not supported on RootDirectory objects and will always throw EntryDeleteException
      throw new EntryDeleteException(getVirtualServer(),getName(),m_context);
   }
   public DirectoryEntry copyNode(int p_fromVersion,VirtualServer p_toVirtualServer,String p_toParent,String p_toName,String p_toOwnerPrincipalID,int p_depth,boolean p_overwrite,DirectoryEntry.TRASH_OP p_trashOp, boolean p_recursed) throws StorageServerException,DuplicateEntryException,EntryLockedException,EntryPermissionDeniedException,MoveCopyToSubdirectoryException,RecursiveDeleteException,QuotaExceededException,NoSuchParentDirectoryException, EntryConditionsException, InvalidEntryNameException, InvalidRequestException, VersionException, InvalidTrashCanException, EntryOwnerException, InvalidClassificationActionException {
      return copyNode(p_fromVersion,p_toVirtualServer,p_toParent,p_toName,p_toOwnerPrincipalID,p_depth,p_overwrite,false,false,null,p_trashOp,p_recursed);
   }
   /**
    * Copy and move of the root throw EntryReadException, while lock, delete and create throw write
    * or delete exceptions. Callers that catch a specific type depend on this difference.
    */
   public DirectoryEntry copyNode(int p_fromVersion,VirtualServer p_toVirtualServer,String p_toParent,String p_toName,String p_toOwnerPrincipalID,int p_depth,boolean p_overwrite,boolean p_move,boolean p_rename,DirectoryEntry p_accessControlEntryFrom,DirectoryEntry.TRASH_OP p_trashOp, boolean p_recursed) throws StorageServerException,DuplicateEntryException,EntryLockedException,EntryPermissionDeniedException,MoveCopyToSubdirectoryException,RecursiveDeleteException,QuotaExceededException,NoSuchParentDirectoryException, EntryConditionsException, InvalidEntryNameException, InvalidRequestException, VersionException, InvalidTrashCanException, InvalidClassificationActionException {
      //This operation is not supported on RootDirectory objects and will always throw EntryReadException
      throw new EntryReadException(getVirtualServer(),getName(),m_context);
   }
   public void moveNode(String p_toParent,String p_toName,boolean p_overwrite,DirectoryEntry.TRASH_OP p_trashOp,boolean p_manageSize, boolean p_recursed, String p_initialParent) throws StorageServerException,DuplicateEntryException,EntryLockedException,EntryPermissionDeniedException,MoveCopyToSubdirectoryException,RecursiveDeleteException,QuotaExceededException,RecursiveMoveException,NoSuchParentDirectoryException, EntryConditionsException, InvalidRequestException, VersionException, InvalidTrashCanException, InvalidEntryNameException, InvalidClassificationActionException {
      //This operation is not supported on RootDirectory objects and will always throw EntryReadException
      throw new EntryReadException(getVirtualServer(),getName(),m_context);
   }
   public long getAvailableDirectoryQuota() throws StorageServerException, InvalidRequestException { return Long.MAX_VALUE; }
   public JDBCConnection getConnection() throws StorageServerException { return m_context.getBaseDBConnection(); }
   public String getOwnerPrincipalID() { return "NO_USER@PUBLIC"; }
   public Comment[] getComments() throws EntryPermissionDeniedException, StorageServerException { return new Comment[0]; }
   public Comment getCommentByID(String p_commentID) throws EntryPermissionDeniedException, StorageServerException { return null; }
   public Comment createComment(String p_authorPrincipalID, String p_comment) throws EntryPermissionDeniedException, StorageServerException { throw new EntryWriteException(getVirtualServer(),getName(),m_context); }
   public String getCreatedByPrincipalID() throws StorageServerException { return "NO_USER@PUBLIC"; }
   public String getLastUpdatedByPrincipalID() throws StorageServerException { return "NO_USER@PUBLIC"; }
   public void postChanges(boolean p_doDBwork) throws StorageServerException { }
   /**
    * Never returns null. A principal with no stored entry gets a fresh entry whose flags are all
    * false, so callers can test permissions without a null check.
    */
   public AccessControlEntry findPrincipalAccessControlEntry(String p_principalID) throws StorageServerException, InvalidRequestException {
      AccessControlEntry l_return=null;
      try {
         //principals without an entry get one that grants nothing
         int l_internalPrincipalID=PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL",p_principalID,m_context);
         Integer l_int=l_internalPrincipalID;
         // Entries are keyed by the boxed internal principal ID, so the int is boxed before the
         // lookup.
         l_return=getAccessControlEntries().get(l_int);
         if(l_return==null) {
            l_return=new RootDirectoryAccessControlEntryImpl(this,l_internalPrincipalID,false,false,false,false,false,false,false,false);
         }
      }
      catch(InternalException l_ie) { throw new StorageServerException("RootDirectory:273",l_ie,m_context); }
      return l_return;
   }
   /**
    * Counting or listing the whole tree under the root is refused with InternalException, not
    * StorageServerException. Callers must handle this explicitly.
    */
   public long getNumberOfEntriesContained(long p_stopCountingAtThisSize, boolean p_countAlsoNullResources) throws StorageServerException,InternalException {
      throw new InternalException("This method cannot be invoked on a root directory.");
   }
   public long getNumberOfEntriesContained(long p_stopCountingAtThisSize) throws StorageServerException,InternalException {
      throw new InternalException("This method cannot be invoked on a root directory.");
   }
   public String[] getDirectoryContentsEntryIds(boolean p_recurse, FileSystemDirectory.FileTypeFilter p_fileTypes, boolean p_sortForUpdate) throws BridelinException {
      throw new InternalException("This method cannot be invoked on a root directory.");
   }
   public String[] getDirectoryContentsEntryIds(boolean p_recurse, FileSystemDirectory.FileTypeFilter p_fileTypes, int p_startIndex, int p_endIndex) throws BridelinException {
      throw new InternalException("This method cannot be invoked on a root directory.");
   }
   public List<Integer> getDirectoryContentsInternalEntryIds(boolean p_recurse, FileSystemDirectory.FileTypeFilter p_fileTypes,
         boolean p_sortForUpdate, QueryRange p_range) throws BridelinException {
      throw new InternalException("This method cannot be invoked on a root directory.");
   }


   /**
    * Maps a view state to its configuration string. Any value outside the three states gives
    * "invalid" instead of throwing.
    */
   public static String getRootViewString(int p_state) {
      String l_ret;
      switch(p_state) {
         case VIEW_ALL:  l_ret=STR_VIEW_ALL; break;
         case VIEW_NONE: l_ret=STR_VIEW_NONE; break;
         case VIEW_AUTH: l_ret=STR_VIEW_AUTH; break;
         default: l_ret=STR_VIEW_INVALID; break;
      }
      return l_ret;
   }

   /**
    * Each top-level directory is followed by all of its descendants, so a parent always comes
    * before its contents. The starting capacity is a guess of 100 items per top-level directory;
    * the Vector grows past it if needed.
    */
   protected Vector internalGetFileSystemEntryTree(boolean p_lockDBRows, boolean p_sortEntries) throws StorageServerException, InvalidRequestException {
      String[] l_tlds=TopLevelDirectory.getTopLevelDirectories(m_virtualServer,m_context);
      Vector l_return=new Vector(l_tlds.length * 100); // multiply this by 100 for the number of items
      for(int ii=0;ii<l_tlds.length;ii++) {
         DirectoryEntry l_dirent=DirectoryEntry.find(m_virtualServer,l_tlds[ii],p_lockDBRows,m_context);
         if(l_dirent!=null) {
            // The lock mode passed on for descendants is 2 when rows are to be locked and 0
            // otherwise.
            int l_dbLocked = (p_lockDBRows)?2:0;
            l_return.add(l_dirent);
            l_return.addAll(getDirectoryEntriesFromParent(l_dirent,l_dbLocked,true,p_sortEntries,m_context));
         }
      }
      return l_return;
   }

   protected RootDirectory(VirtualServer p_virtualServer,Context p_context) {
      super(p_virtualServer,"",-1,p_context);
      internalPopulate(p_virtualServer,p_context);
   }
   /**
    * The read flags for principals 3 and 1 follow the root view state, so they should agree with
    * getRootDirectory. VIEW_AUTH grants read only through entry 3 and VIEW_ALL only through entry
    * 1; VIEW_NONE grants neither. Principal 4 always gets its two true flags, whatever the state.
    */
   public void populateAccessControlEntry() throws StorageServerException, InvalidRequestException {
      //read access for principals 3 and 1 depends on the configured root view state
      int l_rootViewState=Parameters.getRootViewState();
      addAccessControlEntryToMember(4,new RootDirectoryAccessControlEntryImpl(this,4,true,false,false,true,false,false,false,false));
      addAccessControlEntryToMember(3,new RootDirectoryAccessControlEntryImpl(this,3,l_rootViewState==VIEW_AUTH,false,false,false,false,false,false,false));
      addAccessControlEntryToMember(1,new RootDirectoryAccessControlEntryImpl(this,1,l_rootViewState==VIEW_ALL,false,false,false,false,false,false,false));
   }

   /**
    * Called from the constructor after super(). Every field is set here because no database row
    * backs the root. The parent ID and the entry ID are both FILE_ID, so walking up from the root
    * ends at the root.
    */
   private void internalPopulate(VirtualServer p_virtualServer,Context p_context) {
      setParentIDNoUpdate(RootDirectory.FILE_ID);
      m_ID=RootDirectory.FILE_ID;
      m_contentType="";
      m_contentLanguage="";
      m_ownerDeleteable=false;
      m_ownerWriteable=false;
      // Creation time is fixed at 1 ms after the epoch, so it is the same for every instance. The
      // update time below is the moment of construction, so it differs from one instance to the
      // next.
      m_creationDate=new Timestamp(1l);
      m_createdBy=5;
      m_lastUpdateDate=new Timestamp(System.currentTimeMillis());
      m_lastUpdatedBy=5;
      m_userReadable=false;
      m_userWriteable=false;
      m_userDeleteable=false;
      m_userPermissionable=false;
      m_fileSize=0;
      // A quota of -1 matches getDirectoryQuota. getAvailableDirectoryQuota reports
      // Long.MAX_VALUE, so the root never limits the size of what is below it.
      m_quota=-1;
      m_quotaProtected=true;
      m_logging=false;
      m_hasLocks=false;
      m_hasDeadProperties=true;
      m_latestVersion=0;
      m_ownerPrincipalID=5;
      m_virtualServer=p_virtualServer;
      m_trashcanPath="";
      m_preMoveName="";
      m_highestVersion=0;
      m_dbRowLocked=1;
      // Document store for the root is taken from the new-user setting each time an instance is
      // built, so a change to that parameter reaches roots built later.
      m_docStore=Parameters.getNewUserDocumentStore();
   }
}
