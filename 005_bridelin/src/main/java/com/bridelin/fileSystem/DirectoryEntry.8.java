package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.properties.BlobDeadProperty;
import com.bridelin.common.properties.InternalPropertyOwner;
import com.bridelin.common.properties.PropertyStore;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.LockingViolationsManager;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryOwnerException;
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
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.permissions.DirectoryAccessControlEntryImpl;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.engine.IndexingRequest;
import com.bridelin.storageServer.search.engine.IndexingRequestManager;
import com.bridelin.storageServer.thumbnail.ThumbnailGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public abstract class DirectoryEntry implements FileSystemEntry, InternalPropertyOwner
{

   protected ContextImpl m_context;

   protected VirtualServer m_virtualServer;

   protected int m_ownerPrincipalID;

   protected int m_ID;
   protected boolean m_userReadable;
   protected boolean m_userWriteable;
   protected boolean m_userDeleteable;
   protected boolean m_userPermissionable;
   protected boolean m_userChildInheritReadable;
   protected boolean m_userChildInheritWriteable;
   protected boolean m_userChildInheritDeleteable;
   protected boolean m_userChildInheritPermissionable;

   protected int m_dbRowLocked;

   protected String m_concatinatedAccessControlEntryString=null;
   protected boolean m_locksLoadedFromDB=false;
   protected int m_lockType;

   protected String m_docStore;


   /**
    * Property store of this entry, created in the constructor.
    */
   protected PropertyStore m_propertyStore;

   private String m_direntName;
   private String m_fileName;

   private int m_pathID = -1;
   private boolean m_readTransactionEndedCheckEnabled = true;
   private Hashtable<String, Lock> m_locks = null;
   private Hashtable<Integer, AccessControlEntry> m_accessControlEntry = null;


   protected DirectoryEntry()
   {
      m_propertyStore = new PropertyStore(this);
   }

   public static void lockEntriesForCopyOperation(VirtualServer p_fromVirtualServer, String p_sourcePath, VirtualServer p_toVirtualServer, String p_destinationPath, boolean p_allowDepthInfinityLock, Context p_context) throws NoSuchParentDirectoryException, StorageServerException
   {
      new DirectoryEntryLocker().lockEntriesForCopyOperation(p_fromVirtualServer, makeOneMemberList(p_sourcePath),
            p_toVirtualServer, makeOneMemberList(p_destinationPath), p_allowDepthInfinityLock, p_context);
   }

   public static void lockEntriesForDeleteOperation(VirtualServer p_virtualServer, String p_sourcePath, boolean p_allowDepthInfinityLock, Context p_context) throws NoSuchParentDirectoryException, StorageServerException
   {
      new DirectoryEntryLocker().lockEntriesForDeleteOperation(p_virtualServer, makeOneMemberList(p_sourcePath),
            p_allowDepthInfinityLock, p_context);
   }

   public static void lockEntriesForMoveOperation(VirtualServer p_fromVirtualServer, String p_sourcePath, VirtualServer p_toVirtualServer, String p_destinationPath, boolean p_allowDepthInfinityLock, Context p_context) throws NoSuchParentDirectoryException, StorageServerException
   {
      new DirectoryEntryLocker().lockEntriesForMoveOperation(p_fromVirtualServer, makeOneMemberList(p_sourcePath),
            p_toVirtualServer, makeOneMemberList(p_destinationPath), p_allowDepthInfinityLock, p_context);
   }

   public static void lockMultipleEntriesForCopyOperation(VirtualServer p_virtualServer, List<String> p_sourcePaths, List<String> p_destinationPaths, boolean p_allowDepthInfinityLock, Context p_context) throws NoSuchParentDirectoryException, StorageServerException
   {
      new DirectoryEntryLocker().lockEntriesForCopyOperation(p_virtualServer, p_sourcePaths, p_virtualServer,
            p_destinationPaths, p_allowDepthInfinityLock, p_context);
   }

   public static void lockMultipleEntriesForDeleteOperation(VirtualServer p_virtualServer, List<String> p_sourcePaths, boolean p_allowDepthInfinityLock, Context p_context) throws NoSuchParentDirectoryException, StorageServerException
   {
      new DirectoryEntryLocker().lockEntriesForDeleteOperation(p_virtualServer, p_sourcePaths,
            p_allowDepthInfinityLock, p_context);
   }

   public static void lockMultipleEntriesForMoveOperation(VirtualServer p_virtualServer, List<String> p_sourcePaths, List<String> p_destinationPaths, boolean p_allowDepthInfinityLock, Context p_context) throws NoSuchParentDirectoryException, StorageServerException
   {
      new DirectoryEntryLocker().lockEntriesForMoveOperation(p_virtualServer, p_sourcePaths, p_virtualServer,
            p_destinationPaths, p_allowDepthInfinityLock, p_context);
   }

   /**
    * Returns the access control entries of this entry, loading them first if needed.
    */
   public Hashtable<Integer, AccessControlEntry> getAccessControlEntries() throws StorageServerException, InvalidRequestException
   {
      if(m_accessControlEntry == null)
         populateAccessControlEntry();

      return m_accessControlEntry;
   }
   
   public void addAccessControlEntryToMember(int p_principalID, AccessControlEntry p_ace)
   {
	   // Adding builds the map on first use, so after an add, getAccessControlEntries returns this
	   // map without loading from the database.
	   if(m_accessControlEntry == null)
		   m_accessControlEntry = new Hashtable<Integer, AccessControlEntry>();
	   
	   m_accessControlEntry.put(p_principalID, p_ace);
   }
   
   public void removeAccessControlEntryFromMember(int p_principalID) throws StorageServerException
   {
      // Removing an ACE without a DB row lock is reported to LockingViolationsManager, but the
      // removal still goes ahead.
      if(m_dbRowLocked == 0)
         LockingViolationsManager.getInstance().entryShouldBeLocked(this.getName(),
               "When removing ACEs the entry must be locked",this.getContext());
      // When ACEs were never loaded, there is nothing cached to remove and the call does nothing.
      if(m_accessControlEntry != null)
      {
         m_accessControlEntry.remove(p_principalID);
      }
   }
   
   /**
    * Clearing both the map and the concatenated string makes the next getAccessControlEntries
    * reload from storage.
    */
   public void markAccessControlEntriesAsNotLoaded()
   {
	   m_accessControlEntry = null;
	   m_concatinatedAccessControlEntryString = null;
   }

   /**
    * Figures out if a user has the needed permissions for a move
    * 
    */
   public static boolean userHasPermissionsForMove(VirtualServer p_fromVirtualServer, String p_directoryToBeMoved, VirtualServer p_toVirtualServer, String p_targetDirectory, Context p_context) throws StorageServerException
   {
      // Each check below returns false instead of throwing, so a missing entry or any failed check
      // reads as "no permission".
      DirectoryEntry l_source = DirectoryEntry.find(p_fromVirtualServer, p_directoryToBeMoved, false,(ContextImpl)p_context);

      if(l_source == null)
         return false;

      //make sure the user has read permissions on the entry to be moved
      if(!((ContextImpl)p_context).isEntryReadable(l_source))
         return false;

      //make sure the user has delete permissions on the file to be moved
      try
      {
         l_source.checkAllForDelete();
         // References are cleared right after each check, which lets the entry object be released
         // before the next lookup.
         l_source = null;
      }
      catch(EntryLockedException | InvalidRequestException |EntryConditionsException | EntryDeleteException l_ex)
      {
         return false;
      }

      //make sure the user has write permissions to the target directory
      DirectoryEntry l_targetDir = DirectoryEntry.find(p_toVirtualServer, p_targetDirectory, false, (ContextImpl)p_context);

      if(l_targetDir == null)
         return false;

      try
      {
         l_targetDir.checkAllForWrite();
         l_targetDir = null;
      }
      catch(EntryLockedException | InvalidRequestException | EntryConditionsException | EntryWriteException l_ex)
      {
         return false;
      }

      return true;
      
   }
   

   /**
    * Figures out if a user has the needed permissions for a copy
    * 
    */
   public static boolean userHasPermissionsForCopy(VirtualServer p_fromVirtualServer, String p_directoryToBeCopied, VirtualServer p_toVirtualServer, String p_destinationPath, Context p_context) throws StorageServerException
   {
      DirectoryEntry l_source = DirectoryEntry.find(p_fromVirtualServer, p_directoryToBeCopied, false,(ContextImpl)p_context);

      if(l_source == null) //the entry doesnt exist
      {  return false; }

      //make sure the user has read permissions on the entry to be copied
      if(!((ContextImpl)p_context).isEntryReadable(l_source))
      {  return false; }

      l_source = null;

      DirectoryEntry l_targetEntry = DirectoryEntry.find(p_toVirtualServer, p_destinationPath, false, (ContextImpl)p_context);

      // When the destination is an existing file it will be overwritten, so write access on that
      // file is needed; otherwise write access on the destination's parent directory is needed.
      if(l_targetEntry != null && l_targetEntry instanceof File)
      {
         try
         {
            l_targetEntry.checkAllForWrite();
            l_targetEntry = null;
         }
         catch(EntryLockedException | InvalidRequestException | EntryConditionsException | EntryWriteException l_ex)
         {  return false; }
      }
      else
      {
         DirectoryEntry l_targetDir = DirectoryEntry.find(p_toVirtualServer, FileSystemUtil.getParentFullName(p_destinationPath), false, (ContextImpl)p_context);
      
         if(l_targetDir == null)
         {  return false; }
      
         try
         {
            l_targetDir.checkAllForWrite();
            l_targetDir = null;
         }
         catch(EntryLockedException | InvalidRequestException | EntryConditionsException | EntryWriteException l_ex)
         { return false; }
      }

      return true;
      
   }   

   /**
    * Figures out if a user has the needed permissions for a delete
    */
   public static boolean userHasPermissionsForDelete(VirtualServer p_server, String p_directoryToBeDeleted, Context p_context) throws StorageServerException
   {
      DirectoryEntry l_source = DirectoryEntry.find(p_server, p_directoryToBeDeleted, false,(ContextImpl)p_context);

      if(l_source == null)
      return false;

      //make sure the user has delete permissions on the file to be deleted
      try
      {
         l_source.checkAllForDelete();
         l_source = null;
      }
      catch(EntryLockedException | InvalidRequestException | EntryConditionsException | EntryDeleteException l_ex)
      {
         return false;
      }   

      return true;
      
   }

   public void copyComments(DirectoryEntry p_from) throws StorageServerException
   {
      // Comments are copied differently depending on whether both entries share the same document
      // store.
      if(!p_from.getDocstoreName().equals(getDocstoreName()))
         CommentImpl.crossDocstoreCopyComments(p_from, this);
      else
         CommentImpl.localDocstoreCopyComments(p_from, this);
   }

   public void disableReadTransactionEndedCheck()
   {
      m_readTransactionEndedCheckEnabled = false;
   }
   
   
   protected abstract void deleteNodeRecurse(boolean p_recursive, String p_fromParent, boolean p_deleteAllComments) throws 
   StorageServerException, EntryDeleteException,RecursiveDeleteException, QuotaExceededException, EntryLockedException, 
      EntryConditionsException, InvalidRequestException, VersionException, InvalidTrashCanException, InvalidEntryNameException, 
      EntryOwnerException;

   /**
    * Resets lock state so the next lock query reloads from the database; 0 is the lock type used
    * for "not loaded".
    */
   protected void clearCachedLockFlags()
   {
      m_locks = null;
      m_locksLoadedFromDB = false;
      m_lockType = 0;
   }


   public void resetCachedPermissions() throws StorageServerException
   {
	   boolean l_userReadable=false,l_userWriteable=false,l_userDeleteable=false,l_userPermissionable=false;
	   boolean l_userChildInheritReadable=false,l_userChildInheritWriteable=false,l_userChildInheritDeleteable=false,l_userChildInheritPermissionable=false;
	   String l_userPrincipalID = getContext().getContextUser().getPrincipalID();
	   
	   try{
	   	AccessControlEntry l_acl=null;
	   	Integer l_internalID=null;
	   	String l_principalID=null;

	   	UserBase l_user = getContext().getContextUser();
	   	String[] l_groups = PrincipalManager.getGroupMembership(l_user);

	   	// The caller's own principal ID is compared against every ACE key below, so both the
	   	// user's ID and group list are resolved once, before the loop.
	   	Enumeration l_keys = getAccessControlEntries().keys();
	   	while(l_keys.hasMoreElements()){
	   	   l_internalID = (Integer)l_keys.nextElement();
	   	   l_principalID=PrincipalIDCache.getPrincipalID(m_docStore, l_internalID.intValue(), m_context).getPrincipalID();
	   	   boolean l_found =false;
	   		
	   	   //special principals (1 to 3, and 4 for the owner) or the user itself -> pick up the child inherits
	   	   if( (l_internalID.intValue() == 2) ||
	   	        (l_internalID.intValue() == 3) ||
	   	        (l_internalID.intValue() == 1) ||
	   	        (l_internalID.intValue() == 4) && l_userPrincipalID.equals(getOwnerPrincipalID()) ||
	   	        l_principalID.equals(l_userPrincipalID)){

	   	      l_acl = findPrincipalAccessControlEntry(l_principalID);
	   	      // Rights are OR-ed across every matching ACE, so any single grant wins and nothing
	   	      // here can take a right away.
	   	      l_userReadable = l_acl.isReadable() || l_userReadable;
	   	      l_userWriteable = l_acl.isWriteable() || l_userWriteable;
	   	      l_userDeleteable = l_acl.isDeleteable() || l_userDeleteable;
	   	      l_userPermissionable = l_acl.isPermissionable() || l_userPermissionable;
	   	      
	   	      // Child-inherit flags exist only on directory ACEs; for file ACEs they stay false.
	   	      if(l_acl instanceof DirectoryAccessControlEntryImpl){
	   	      	l_userChildInheritReadable = ((DirectoryAccessControlEntryImpl)l_acl).isChildInheritReadable() || l_userChildInheritReadable;
	   	      	l_userChildInheritWriteable = ((DirectoryAccessControlEntryImpl)l_acl).isChildInheritWriteable() || l_userChildInheritWriteable;
	   	      	l_userChildInheritDeleteable = ((DirectoryAccessControlEntryImpl)l_acl).isChildInheritDeleteable() || l_userChildInheritDeleteable;
	   	      	l_userChildInheritPermissionable = ((DirectoryAccessControlEntryImpl)l_acl).isChildInheritPermissionable() || l_userChildInheritPermissionable;
	   	      }
	   	      l_found=true;
	   	   }
	   		
	   	   //otherwise look for a matching group
	   	   for(int l_count=0;(!l_found && (l_count<l_groups.length));l_count++){
	   	      if(l_groups[l_count].equals(l_principalID)){
	   	         l_found=true;
	   	         l_acl = findPrincipalAccessControlEntry(l_principalID);
	   	         l_userReadable = l_acl.isReadable() || l_userReadable;
	   	         l_userWriteable = l_acl.isWriteable() || l_userWriteable;
	   	         l_userDeleteable = l_acl.isDeleteable() || l_userDeleteable;
	   	         l_userPermissionable = l_acl.isPermissionable() || l_userPermissionable;

	   	         if(l_acl instanceof DirectoryAccessControlEntryImpl){
	   	         	l_userChildInheritReadable = ((DirectoryAccessControlEntryImpl)l_acl).isChildInheritReadable() || l_userChildInheritReadable;
	   	         	l_userChildInheritWriteable = ((DirectoryAccessControlEntryImpl)l_acl).isChildInheritWriteable() || l_userChildInheritWriteable;
	   	         	l_userChildInheritDeleteable = ((DirectoryAccessControlEntryImpl)l_acl).isChildInheritDeleteable() || l_userChildInheritDeleteable;
	   	         	l_userChildInheritPermissionable = ((DirectoryAccessControlEntryImpl)l_acl).isChildInheritPermissionable() || l_userChildInheritPermissionable;
	   	         }
	   	      }
	   	   }
	   	}
	   	
	   	// Cached fields are written only after the whole loop succeeds, so an exception leaves the
	   	// previous cached permissions in place.
	   	m_userReadable= l_userReadable;
	   	m_userWriteable= l_userWriteable;
	   	m_userDeleteable= l_userDeleteable;
	   	m_userPermissionable= l_userPermissionable;
	   	m_userChildInheritReadable= l_userChildInheritReadable;
	   	m_userChildInheritWriteable= l_userChildInheritWriteable;
	   	m_userChildInheritDeleteable= l_userChildInheritDeleteable;
	   	m_userChildInheritPermissionable= l_userChildInheritPermissionable;

	   	return;
	   }catch (BridelinException l_xe) {
	      // A StorageServerException is rethrown as is; any other BridelinException is wrapped so
	      // the method's declared exception stays StorageServerException.
	      if (l_xe instanceof StorageServerException) {
	         throw (StorageServerException)l_xe;
	      }else{
	         throw new StorageServerException("DirectoryEntry:2644 Error reseting cached permissions", l_xe, m_context);}
	   }
	}
   
   protected void commonConstructorLogic(VirtualServer p_virtualServer, String p_direntName,
                                         int p_ownerPrincipalID, Context p_context)
   {
	   
		// An empty name denotes the root and is stored as "/", so getBaseName and parent lookups
		// always see a non-empty path.
		if (p_direntName.equals("")) m_direntName = "/";
		else                         m_direntName = p_direntName;
		m_fileName = FileSystemUtil.getBaseName(m_direntName);
		
	   m_virtualServer = p_virtualServer;
	   m_ownerPrincipalID = p_ownerPrincipalID;
	   m_context = (ContextImpl) p_context;
   }


   /* returns the numeric ID from the first part of the entry ID */
	public static Integer parseIDFromEntryID(String p_entryID)
	{
		// An entry ID has the form "<number>_<docstore>", e.g. "42_ds1" gives 42. Any other number
		// of parts, or a non-numeric first part, gives null.
		String[] l_parts = p_entryID.split("_");
		if(l_parts.length != 2)
			return null;
		// try and convert first part to int
		int ret = 0;
		try
		{
			ret = Integer.parseInt(l_parts[0]);
		}
		catch(NumberFormatException l_nfe)
		{
			return null;
		}
		
		return ret;
	}
	
	public static String parseDocstoreIDFromEntryID(String p_entryID)
	{
		// Same "<number>_<docstore>" form; "42_ds1" gives "ds1", and anything without exactly one
		// "_" gives null.
		String[] l_parts = p_entryID.split("_");
		if(l_parts.length != 2)
			return null;
		
		return  l_parts[1];
		
	}
	
	/* returns the internal numeric representation of the path */
	public int getPathID()
	{
		return m_pathID;
	}


	protected void commonDeleteLogic() throws StorageServerException, InvalidRequestException,
				  VersionException, EntryLockedException,EntryConditionsException
	{
		commonDeleteLogic(getConnection());
	}


   protected void commonDeleteLogic(JDBCConnection p_dbcon) throws StorageServerException,
								    InvalidRequestException, VersionException, EntryLockedException, EntryConditionsException
   {
	   
      // If the parent directory is locked, don't allow an entry to be deleted from it.
      String l_parent = FileSystemUtil.getParentFullName(m_direntName);

      // Entries directly under the root skip the parent lock check; any other parent must exist
      // and be unlocked before deletion.
      if(!l_parent.equals("/"))
      {
         FileSystemEntry l_fromParent = DirectoryEntry.find(m_virtualServer, l_parent, false, m_context);

         if(l_fromParent == null)
   		   throw new StorageServerException("DirectoryEntry:1883   Parent not found for " + m_direntName, m_context);

         if(!(m_context.isEntryUnlocked(l_fromParent))){
            throw new EntryLockedException(m_virtualServer, m_direntName,m_context);
         }
      }

      // The entry is taken out of every lock it belongs to before its row is deleted, so no lock
      // keeps pointing at it.
      if (hasExistingLocks())
      {
         //remove this entry from all of its locks
      	Enumeration l_locks = getLocksSafely().elements();
         while(l_locks.hasMoreElements())
         {
            Lock.removeNodeFromLock((Lock)l_locks.nextElement(), this);
         }
      }
            
      // A removal from the search index is queued only when search is ready, the entry is
      // indexable and the path is not already being removed, which avoids duplicate remove
      // requests.
      if(SearchConfiguration.getInstance().isSearchReady())
      {
          if (canEverBeIndexed())
          {
              try 
              {
            	  	DocumentStore l_docstore = DocumentStore.findDocumentStore(getDocstoreName(), getContext());
                  //queue the removal of the entry from the search index
                  if (IndexingRequestManager.getInstance().checkPathBeingRemoved(m_pathID, l_docstore, m_context))
                  {
                      IndexingPath l_path = new IndexingPath(getName(), getVirtualServer());
                      IndexingRequestManager.getInstance().insertRemoveRequest(l_path, IndexingRequest.RequestSource.EVENT, m_context);
                  }
              }
              catch(StorageServerException l_ex){
                 throw l_ex;
              }
              catch(BridelinException l_ex) {
            	  throw new StorageServerException("DirectoryEntry:3870", l_ex, m_context);
              }
          }
      }
      
      // The SQL delete runs on the given connection, so it takes part in the caller's transaction.
      DirectoryEntrySql l_direntSql = getDirectoryEntrySql(p_dbcon);
      try {
		l_direntSql.commonDeleteLogic(p_dbcon, m_ID);
	  }catch (InternalException l_ie) {throw new StorageServerException ("DirectoryEntry:220", l_ie, m_context);}

      // Cache removal comes after the SQL delete succeeds; if the delete throws, the entry stays
      // cached.
      m_context.removeDirectoryEntryFromCache(this);
      m_context.removeChangedDirectoryEntry(this);

   }

   protected void moveToTrashCan(String p_trashCanPath) throws RecursiveDeleteException, EntryLockedException, QuotaExceededException, StorageServerException, EntryConditionsException, MoveCopyToSubdirectoryException, InvalidRequestException, VersionException, InvalidTrashCanException
   { moveToTrashCan(p_trashCanPath, 1); }
   

   @Override
   public UserBase getAccessingUser()
   { return getContext().getContextUser(); }


   @Override
   public InputStream getThumbnail(ThumbnailSize p_size, Context p_context) throws BridelinException {
	   InputStream l_ret = null;
	   try {
		   BlobDeadProperty l_prop = ThumbnailGenerator.getInstance().getExistingThumbnail(this, p_size, p_context);
		   // A thumbnail is generated when none is stored, or when the stored one is marked
		   // unthumbnailable but may be recreated.
		   if (l_prop == null || ((l_prop != null) && ThumbnailGenerator.getInstance().isUnthumbnailable(l_prop, p_context) && ThumbnailGenerator.getInstance().isThumbnailRecreateable(l_prop, p_context))) {
			   try{
				   l_ret = ThumbnailGenerator.getInstance().generateThumbnail(this, p_size, p_context);
				   // A null or empty result is stored as the unthumbnailable marker, so later
				   // calls do not try generation again unless it is recreatable.
				   if (l_ret == null || ((l_ret != null) && (l_ret.available() == 0))) {
					   l_ret = ThumbnailGenerator.getUnthumbnailableValue();
				   }
				   // The new thumbnail is stored, then read back from the property, so the stream
				   // returned to the caller comes from storage and not from the generation stream
				   // closed below.
				   ThumbnailGenerator.getInstance().setThumbnail(this, p_size, l_ret, p_context);
				   l_prop = ThumbnailGenerator.getInstance().getExistingThumbnail(this, p_size, p_context);
			   } finally {
				   if (l_ret != null) {
					   l_ret.close();
				   }
			   }
		   }	
		   // The unthumbnailable marker and an empty stored stream both come back as null.
		   if (l_prop != null && !ThumbnailGenerator.getInstance().isUnthumbnailable(l_prop, p_context)) {
			   l_ret = l_prop.getStreamValue();
			   if (l_ret.available() > 0) {
				   return l_ret;
			   } else {
				   return null;
			   }
		   } else {
			   return null;
		   }
	   } catch (IOException l_ex) {
		   throw new StorageServerException("File:1313", l_ex, p_context);
	   }
   }
   

   @Override
   public boolean hasThumbnailProvider(Context p_context) throws BridelinException {
	   return ThumbnailGenerator.getInstance().hasProvider(this, p_context);
   }

}
