package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.properties.InternalPropertyOwner;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Principal;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryOwnerException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryPermissionException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.RecursiveMoveException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.TrashRestorePermissionException;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.EntryClassificationException;
import com.bridelin.storageServer.api.classification.InvalidClassificationActionException;
import com.bridelin.storageServer.permissions.AccessControlEntryImpl;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.util.XSSLog;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public abstract class DirectoryEntry implements FileSystemEntry, InternalPropertyOwner
{

	/**
	*************************************************
	* Name of the directory entry before a move
	*************************************************
	*/
	protected String m_preMoveName;

	/**
	*************************************************
	* The context of this directory entry
	*************************************************
	*/
	protected ContextImpl m_context;
	
	/**
	*************************************************
	* The virtual server this directory entry belongs to.
	*************************************************
	*/
	protected VirtualServer m_virtualServer;



	/**
	*************************************************
 	* ID of the owner principal associated with the entry
	*************************************************
	*/
	protected int m_ownerPrincipalID;

	/**
	*************************************************
	* Content type stored for the resource.
	*************************************************
	*/
	protected String m_contentType;

	/**
	*************************************************
	* Content language stored for the resource.
	*************************************************
	*/
	protected String m_contentLanguage;



	/**
	 * Says whether a copy or move is going to the trash, coming back from it, or is a plain
	 * operation.
	 */
	public enum TRASH_OP {

		TRASH,

		RESTORE,

		NONE

	}

	/**
	** ID of this directory entry
	 */
	protected int m_ID;

	protected int m_entryID;

	/**
	**  deleted flag
	 */

	protected boolean m_deleted=false;

	protected String m_type;

	protected boolean m_userReadable;
	protected boolean m_userWriteable;
	protected boolean m_userDeleteable;
	protected boolean m_userPermissionable;
	protected boolean m_userChildInheritReadable;
	protected boolean m_userChildInheritWriteable;
	protected boolean m_userChildInheritDeleteable;
	protected boolean m_userChildInheritPermissionable;

	protected boolean m_ownerDeleteable;
	protected boolean m_ownerWriteable;
	protected boolean m_ownerChildInheritDeleteable;
	protected boolean m_ownerChildInheritWriteable;

	protected int m_dbRowLocked;// depth of the DB row lock held on this entry, 0 if none
	
	/** 
	 * Invalid AccessControlEntry field.
	 * If not <code>null</code>, all ACEs in this field are deleted when the changes are posted.
	 */
	protected List<AccessControlEntry> m_invalidACL;

	protected String m_concatinatedAccessControlEntryString = null;
	/**
	*Indicates there are existing locks.
	*/
	protected boolean m_hasLocks;
	/**
	*Indicates there are dead properties.                        
	*/
	protected boolean m_hasDeadProperties;
	protected boolean m_locksLoadedFromDB = false;

	/**
	 ** Lock type for all existing locks on this directory entry
	*/
	protected int m_lockType;
	
	/** 
	 ** Indicates if this DirectoryEntry is allowed to be logged
	*/
	protected boolean m_logging; // allowed to be logged?

	protected long m_fileSize;


	protected int m_latestVersion; // the latest published version of the document
	protected long m_quota; // amount of bytes allocated for all lower level entries
	protected boolean m_quotaProtected; // whether the lower level entries need to stay within the quota for this folder
    protected String m_trashcanPath; //path to virtual_server's trash can
	protected Timestamp m_creationDate;
	protected int m_createdBy; // the ID of the principal == who created the file
	protected Timestamp m_lastUpdateDate;
	protected int m_lastUpdatedBy; // the ID of the principal == who updated the file
	protected int m_highestVersion; // the highest version that has been set
	protected boolean m_hasSubscriptions = false; //indicates if there are subscriptions
	
	/**
	*Stores all of the subscriptions for this entry
	*/
	protected DirectoryEntrySubscriptions m_subscriptions = new DirectoryEntrySubscriptions();

	//stores the name of the docstore (used for accessing the DB and the cache)
	protected String m_docStore;
	
	//stores the lifecycle state of the entry
	protected String m_lifecycleState;
	
	//used for checking if the directory entry name has changed
	protected String m_preOverwriteName;
	
	// class of this document
	protected DocumentClass m_documentClass;

	/**
	 * -1 until a path ID is assigned.
	 */
	private int m_pathID = -1;

	private String m_direntName; // actual name of the directory entry
	private String m_fileName;
	private int m_parentID;

	/**
	*If a change has been made to the entry.
	*/
	private boolean m_changed = false;
	private boolean m_urlChanged = false;

	private boolean m_transactionEnded = false;
	private boolean m_readTransactionEnded = false;
	/**
	 * Three cached security results; a null slot means not yet computed. The array is shared with
	 * the reloaded entry after a refresh.
	 */
	private Boolean [] m_secCache = new Boolean[3];

	private Principal m_ownerPrincipal = null;

	private Hashtable<String, Lock> m_locks = null;

	/**
	*************************************************
	* ACEs pulled out of the db. If null, ACEs
	* have yet to be pulled from the db.
	*************************************************
	*/
	private Hashtable<Integer, AccessControlEntry> m_accessControlEntry = null;

	/**
	 * This method is used to post the changes to the database 
	 * @param p_doDBwork
	 * 	<br/><br/>Boolean 
	 * @throws StorageServerException
	 */
	public void postChanges (boolean p_doDBwork) throws StorageServerException {

		// Without p_doDBwork nothing is written, but the change flags are still cleared below, so
		// pending changes are dropped.
		if (m_changed && p_doDBwork) {
			// If we just got new ACEs, delete the old ones
			if (m_invalidACL != null) {
				// Old ACEs are deleted before the row is written, and the list is cleared so a
				// second post does not delete them again.
				for (AccessControlEntry l_invalid : m_invalidACL) {
					((AccessControlEntryImpl) l_invalid).delete();
				}
				m_invalidACL = null;
			}

			JDBCConnection l_dbcon = getConnection();

			try 
			{
				DirectoryEntrySql l_direntSql = getDirectoryEntrySql(l_dbcon);

				l_direntSql.postChanges(l_dbcon, m_direntName, m_parentID, m_contentType,m_contentLanguage,
									     m_quota,m_type,  m_fileSize, isRevisionable(),
									     m_ownerDeleteable, m_ownerWriteable,
									     m_ownerChildInheritDeleteable, m_ownerChildInheritWriteable,
									     m_lastUpdateDate, m_lastUpdatedBy, m_logging, m_hasLocks,
									     m_hasDeadProperties, m_latestVersion, m_preMoveName,
									     m_quotaProtected, m_trashcanPath, m_ownerPrincipalID, m_fileName, m_ID, m_creationDate, m_createdBy,
									     m_highestVersion, m_hasSubscriptions, calculateCheckoutFlags(), m_pathID, m_lifecycleState, m_entryID, m_urlChanged);

				
			}
			catch (InternalException l_ie) {
				throw new StorageServerException("DirectoryEntry:200", l_ie, m_context);
			}
		}	

		// Cleared on every path that does not throw, including when no database work was done.
		m_changed = false;
		m_urlChanged = false;

	}

	
	/**
	 * Delete a node and children of node.
	 * <br/><br/>
	 * @throws StorageServerException
	 *   Generic Storage server exception
	 * @throws EntryDeleteException
	 *	Exception thrown if this entry can't be deleted.
	 * @throws EntryLockedException
	 *	Exception thrown if this entry is locked.
	 * @throws EntryConditionsException
	 * 	Exception thrown if evaluation of the conditions on this entry failed.
 	 * @throws RecursiveDeleteException
 	 * @throws QuotaExceededException
	 * @throws InvalidRequestException
	 * @throws VersionException
	 * @throws InvalidTrashCanException if the virtual server can't find a trash can
	 * @throws InvalidEntryNameException if there are  invalid characters in the name 
	 * @throws EntryOwnerException 
	 *************************************************
 	 */
	public abstract void deleteNode( boolean p_checkLocks, boolean p_beMoving,
			boolean p_checkClassification)
			throws StorageServerException, EntryDeleteException, RecursiveDeleteException,
				   QuotaExceededException, EntryLockedException, EntryConditionsException,
				   InvalidRequestException, VersionException, InvalidTrashCanException,
				   InvalidEntryNameException, EntryOwnerException;

	/***
	 *This method copies entry to a parent Directory entry
	 *@param p_parentID
	 *@param p_virtualServer
	 *@param p_parentPath; the path of the parent directory entry
	 *@param p_newName; the new name for the copy
	 *@param p_newDocstoreName; the name of the docstore we are copying to
	 *@param p_ownerPrincipalID; the principal id of the new owner
	 *@param p_checkPermissions
	 *@param p_trashOp;
	 *@param p_overwrite; whether or not to overwrite the entry if it exists
	 *
	 */
	public abstract DirectoryEntry copyNode(int p_parentID, VirtualServer p_virtualServer, String p_parentPath, String p_newName,
											   String p_newDocstoreName, int p_ownerPrincipalID,
											   boolean p_checkPermissions, TRASH_OP p_trashOp, boolean p_overwrite)
	  		throws StorageServerException, DuplicateEntryException, EntryLockedException,
		  		   EntryPermissionDeniedException, MoveCopyToSubdirectoryException, RecursiveDeleteException,
		  		   QuotaExceededException, NoSuchParentDirectoryException, EntryConditionsException,
		  		   InvalidEntryNameException, InvalidRequestException, VersionException,
		  		   InvalidTrashCanException, InvalidClassificationActionException;

	public abstract void moveNode(String toDirectory, String newName, boolean overwrite, TRASH_OP trashOp,
									 boolean checkPermissions, boolean subscriptions, String newDocstoreName)
	  		throws StorageServerException, DuplicateEntryException, EntryLockedException,
		  		   EntryPermissionDeniedException, MoveCopyToSubdirectoryException, RecursiveDeleteException,
		  		   QuotaExceededException, RecursiveMoveException, NoSuchParentDirectoryException,
		  		   EntryConditionsException, InvalidRequestException, VersionException,
		  		   InvalidTrashCanException, InvalidEntryNameException, InvalidClassificationActionException;

	/**
	 * Returns the security cache for this node.
	*/
	public Boolean[] readSecCache() 
	{
		return m_secCache;
	}

	public JDBCConnection getConnection()
		throws StorageServerException
	{
		return m_context.getDBConnection(getDocstoreName());
	}

	/**
	 * Locks the DB row of this entry if no row lock is held yet,
	 * reloading the entry from the locked row.
	*/
	public void lockDBRow(int p_depth)
			throws StorageServerException
	{
		// Using an entry after its transaction ended is refused before any database work is
		// attempted.
		if (m_transactionEnded)
		{
			throw new StorageServerException("DirectoryEntry:1712 Transaction Ended, can't continue to use this directory entry", m_context);
		}

		
			checkTransactionEnded();

		// A row lock is taken only when none is held yet; a deeper request on an already locked
		// entry leaves the recorded depth unchanged, so the first depth wins.
		if ((m_dbRowLocked<p_depth)&&(m_dbRowLocked==0))
		{
			// A pending change would be lost when the entry is reloaded from the locked row, so
			// locking a changed entry is refused instead.
			if(m_changed) {
				throw new StorageServerException("Locking is being requested for entry with flag m_changed = true. Entry: " +
						this.getName(), m_context);
			}
			//remove the cached copy of the DirectoryEntry as it may be different from the locked row from the db
			((ContextImpl)this.getContext()).removeDirectoryEntryFromCache(this);
			// The final true asks find for the locked row; because the cached copy was just
			// removed, this reads from the database rather than returning this same object.
			DirectoryEntry l_entry = DirectoryEntry.find(this.getVirtualServer(), this.getName(), true, ((ContextImpl)this.getContext()));

			if (l_entry == null) {
				throw new com.bridelin.storageServer.api.EntryMissingException("Entry " +this.getVirtualServer()+"/"+ this.getName()+
						" was deleted by other user.", this.getContext());
			}

			// Copies the locked row's state into this object, so callers keep using the same
			// instance they already hold.
			refreshEntry(l_entry);
			
			//re-insert this object into the context after refreshing it, or you wind up with two copy DirectoryEntry objects in the cache for this object
			((ContextImpl)this.getContext()).removeDirectoryEntryFromCache(l_entry);
			l_entry = null;
			((ContextImpl)this.getContext()).putDirectoryEntryIntoCache(this);
	
			// Set last, after the refresh, because refreshEntry copies m_dbRowLocked from the
			// found entry and would otherwise overwrite it.
			m_dbRowLocked = p_depth;
		}
	}


	protected void refreshEntry(DirectoryEntry p_entry) throws StorageServerException
	{

		if(m_changed) {
			throw new StorageServerException("Method refreshEntry cannot be called for changed entry.", this.getContext());
		}

		// The reloaded row must be the same entry: same ID, docstore and virtual server. Otherwise
		// the entry is treated as missing, for example when another thread removed it between the
		// read and the lock.
		if (p_entry == null || this.getID()!=p_entry.getID() ||  
			!this.getDocstoreName().equals(p_entry.getDocstoreName()) || 
			this.getVirtualServer().getID() != p_entry.getVirtualServer().getID()) {
			throw new com.bridelin.storageServer.api.EntryMissingException(
					"DirectoryEntry:1556 -- The FileSystemEntry you are attempting to lock no longer exists.  This is usually due to a race condition between two threads. To stop this case you need to use the p_lockDBRow = true in FileSystem.get() and find() before the call you are attempting to make to ensure you have a lock on the entire object.", this.getContext());
		}

		// Critical variables
		try {
			// These fields must not differ between the cached copy and the reloaded row; a
			// mismatch raises EntryMissingException, which is rethrown below as the public API
			// exception type.
			InternalFileSystemUtil.numberMemberEqualsAfterRefresh(m_parentID, p_entry.m_parentID);
			
			InternalFileSystemUtil.stringMemberEqualsAfterRefresh(m_contentType, p_entry.m_contentType);
			InternalFileSystemUtil.stringMemberEqualsAfterRefresh(m_contentLanguage, p_entry.m_contentLanguage);
			InternalFileSystemUtil.timestampMemberEqualsAfterRefresh(m_creationDate, p_entry.m_creationDate);
			InternalFileSystemUtil.numberMemberEqualsAfterRefresh(m_createdBy, p_entry.m_createdBy);
			InternalFileSystemUtil.numberMemberEqualsAfterRefresh(m_ownerPrincipalID, p_entry.m_ownerPrincipalID);
			InternalFileSystemUtil.numberMemberEqualsAfterRefresh(m_virtualServer.getID(), p_entry.m_virtualServer.getID());
			InternalFileSystemUtil.stringMemberEqualsAfterRefresh(m_docStore, p_entry.m_docStore);
			InternalFileSystemUtil.numberMemberEqualsAfterRefresh(m_pathID, p_entry.m_pathID);
			InternalFileSystemUtil.numberMemberEqualsAfterRefresh(m_entryID, p_entry.m_entryID);
			InternalFileSystemUtil.numberMemberEqualsAfterRefresh(m_latestVersion, p_entry.m_latestVersion);
			InternalFileSystemUtil.numberMemberEqualsAfterRefresh(m_highestVersion, p_entry.m_highestVersion);
		} catch (EntryMissingException p_eme) {
			throw new com.bridelin.storageServer.api.EntryMissingException(p_eme.getMessage(), p_eme, this.getContext());
		}
		
		// Change variables
		m_fileSize = p_entry.m_fileSize;
		m_ownerDeleteable = p_entry.m_ownerDeleteable;
		m_ownerWriteable = p_entry.m_ownerWriteable;
		m_ownerChildInheritDeleteable = p_entry.m_ownerChildInheritDeleteable;
		m_ownerChildInheritWriteable = p_entry.m_ownerChildInheritWriteable;
		m_userReadable = p_entry.m_userReadable;
		m_userWriteable = p_entry.m_userWriteable;
		m_userDeleteable = p_entry.m_userDeleteable;
		m_userPermissionable = p_entry.m_userPermissionable;
		m_userChildInheritReadable = p_entry.m_userChildInheritReadable;
		m_userChildInheritWriteable = p_entry.m_userChildInheritWriteable;
		m_userChildInheritDeleteable = p_entry.m_userChildInheritDeleteable;
		m_userChildInheritPermissionable = p_entry.m_userChildInheritPermissionable;
		m_lastUpdateDate = p_entry.m_lastUpdateDate;
		m_lastUpdatedBy = p_entry.m_lastUpdatedBy;
		m_quota = p_entry.m_quota;
		m_quotaProtected = p_entry.m_quotaProtected;
		m_logging = p_entry.m_logging;
		m_hasLocks = p_entry.m_hasLocks;
		m_hasDeadProperties = p_entry.m_hasDeadProperties;
		m_lifecycleState = p_entry.m_lifecycleState;
		m_trashcanPath = p_entry.m_trashcanPath;
		m_preMoveName = p_entry.m_preMoveName;
		m_hasSubscriptions = p_entry.m_hasSubscriptions;
		// Takes the lock depth of the reloaded object; lockDBRow sets the real depth again after
		// this returns.
		m_dbRowLocked = p_entry.m_dbRowLocked;
		m_deleted = p_entry.m_deleted;
		m_type = p_entry.m_type;
		m_concatinatedAccessControlEntryString = p_entry.m_concatinatedAccessControlEntryString;
		
		m_locks = p_entry.m_locks;
		m_locksLoadedFromDB = p_entry.m_locksLoadedFromDB;
		
		m_lockType = p_entry.m_lockType;
		m_subscriptions = p_entry.m_subscriptions;
		m_preOverwriteName = p_entry.m_preOverwriteName;
		m_documentClass = p_entry.m_documentClass;

		m_direntName = p_entry.m_direntName; // actual name of the directory entry
		m_fileName = p_entry.m_fileName;
		m_urlChanged = p_entry.m_urlChanged;

		m_transactionEnded = p_entry.m_transactionEnded; 
		m_readTransactionEnded = p_entry.m_readTransactionEnded;

		m_secCache = p_entry.m_secCache;

		m_ownerPrincipal = p_entry.m_ownerPrincipal;
		// Cached properties may be stale against the reloaded row, so they are discarded and
		// loaded again on demand.
		this.resetPropertyStore();


		// Reload locks
		this.loadLocks();

		// ACEs are reloaded only if they had been loaded or replaced before; an entry that never
		// touched its ACL keeps both fields null so they load lazily.
		if(m_accessControlEntry == null && m_invalidACL == null) {
			m_invalidACL = null;
			m_accessControlEntry = null;
		}
		else { // There are either ACEs or invalid ACEs, so reset them
			try {
				this.populateAccessControlEntry();
			}
			catch(InvalidRequestException l_e) {
				throw new StorageServerException("ACE refreshing failed.", l_e, getContext());
			}
		}

		// If we've made it this far, mark the entry unchanged
		m_changed = false;
	}


	/**
	 * @see com.bridelin.storageServer.api.FileSystemEntry#getDocumentClass()
	 */
	public DocumentClass getDocumentClass()
			throws BridelinException
	{
		populateDocumentClass();
		return this.m_documentClass;
	}


	//////////////////////////////////////////////////
	//                                              //
	// Plain Java methods
	//                                              //
	//////////////////////////////////////////////////

	public boolean doesLockTokenMatchAnyLock(String p_lockToken) throws StorageServerException
	{
		if (this.hasExistingLocks())
		{
			// Lock tokens are the keys of the lock table, so a match is an exact key lookup.
			if(this.internalGetLocks().containsKey(p_lockToken))
			{
				return(true);
			}
		}
		return(false);
	}

	/**
	 * Evaluates if <code>p_o</code> is the same as this object.
	 *
	 * @param p_o
	 * 	<br/><br/>Object 
	 */
	public boolean equals(Object p_o)
	{
		// Two entries are equal when virtual server, ID and docstore match; other state such as
		// name or pending changes is ignored, in step with hashCode below.
		if(p_o instanceof DirectoryEntry)
		{
			DirectoryEntry l_other = (DirectoryEntry) p_o;
			if(l_other.getVirtualServer().equals(this.getVirtualServer()) &&
			l_other.getID() == this.getID() &&
			l_other.getDocstoreName().equals(this.getDocstoreName())) return true;
		}
		return false;
	}


	public int hashCode()
	{
		// Combines the same three fields as equals, so equal entries always hash alike.
		int l_hash = 42;
		l_hash = 37 * l_hash + this.getVirtualServer().hashCode();
		l_hash = 37 * l_hash + this.getID();
		l_hash = 37 * l_hash + this.getDocstoreName().hashCode();
		return l_hash;
	}

	/**
	 * @throws EntryLockedException
	 * @throws EntryConditionsException
	 * @throws StorageServerException
	 * @throws EntryOwnerException 
	 * @throws InvalidRequestException 
	 * **************************
	 * Used for checking if an owner operation is allowed
	 * This method then checks to see if the DirectoryEntry is locked and if the conditions are valid
	 * <br/>
	 * Specific checks:<br/>
	 * context.isEntryOwner((DirectoryEntry) this)<br/>
	 * <br/>
	 ***************************
	 */
	public void checkAllForOwnerOperation() throws EntryLockedException,
			EntryConditionsException, StorageServerException, EntryOwnerException, InvalidRequestException {
		// Checks run in a fixed order: ownership first, then locks, then conditions; the first
		// failure decides which exception the caller sees.
		if(!m_context.isEntryOwner(this))
			throw new EntryOwnerException(getVirtualServer(), getName(),m_context);

		if(!m_context.isEntryUnlocked(this))
			throw new EntryLockedException(getVirtualServer(), getName(), m_context);

		if(!m_context.areConditionsValid(this))
			throw new EntryConditionsException(getVirtualServer(), getName(), m_context);
	}

	/**
	 * @throws EntryWriteException
	 * @throws EntryLockedException
	 * @throws EntryConditionsException
	 * @throws StorageServerException
	 * @throws InvalidRequestException 
	 * **************************
	 * Used for checking if the write operation was allowed
	 * This method then checks to see if the DirectoryEntry is locked and if the conditions are valid
	 * <br/>
	 * Specific checks:<br/>
	 * context.isEntryWriteable((DirectoryEntry) this)<br/>
	 * <br/>
	 ***************************
	 */
	public void checkAllForWrite() throws EntryWriteException, EntryLockedException, 
	EntryConditionsException, InvalidRequestException, StorageServerException {

		if(!m_context.isEntryWriteable(this)) {
			throw new EntryWriteException(getVirtualServer(), getName(), m_context);
		}

		if(!m_context.isEntryUnlocked(this)) {
			throw new EntryLockedException(getVirtualServer(), getName(), m_context);
		}

		if(!m_context.areConditionsValid(this)) {
			throw new EntryConditionsException(getVirtualServer(), getName(), m_context);
		}
	}

	/**
	 * @throws EntryWriteException
	 * @throws EntryLockedException
	 * @throws EntryConditionsException
	 * @throws StorageServerException
	 * @throws InvalidRequestException 
	 * @throws EntryPermissionException
	 * **************************
	 * Used for checking if the permission change operation was allowed
	 * This method runs the write checks and then checks if the entry is permissionable
	 * <br/>
	 * Specific checks:<br/>
	 * checkAllForWrite() (and)<br/>
	 * context.isEntryPermissionable((DirectoryEntry) this)<br/>
	 * <br/>
	 ***************************
	 */
	public void checkAllForPermissionChangeOperation() throws EntryWriteException, EntryLockedException, 
	EntryConditionsException, InvalidRequestException, StorageServerException,EntryPermissionException {
		// Permission changes require full write rights first, then the extra permissionable check.
		checkAllForWrite();
		if(!m_context.isEntryPermissionable(this)) {
			throw new EntryPermissionException(getVirtualServer(), getName(), m_context);
		}		
	}
	/**
	 * @throws EntryDeleteException
	 * @throws EntryLockedException
	 * @throws EntryConditionsException
	 * @throws StorageServerException
	 * @throws InvalidRequestException 
	 * **************************
	 * Used for checking if the delete operation was allowed
	 * This method then checks to see if the DirectoryEntry is locked and if the conditions are valid
	 * <br/>
	 * Specific checks:<br/>
	 * context.isEntryDeleteable((DirectoryEntry) this)<br/>
	 * <br/>
	 ***************************
	 */
	public void checkAllForDelete() throws EntryDeleteException, EntryLockedException, 
	EntryConditionsException, InvalidRequestException, StorageServerException {

		if(!m_context.isEntryDeleteable(this))
			throw new EntryDeleteException(getVirtualServer(), getName(),m_context);
		
		if(!m_context.isEntryUnlocked(this))
			throw new EntryLockedException(getVirtualServer(), getName(), m_context);
		
		if(!m_context.areConditionsValid(this))
			throw new EntryConditionsException(getVirtualServer(), getName(), m_context);
	}


	/**
	 * @throws TrashRestorePermissionException
	 * @throws EntryLockedException
	 * @throws EntryConditionsException
	 * @throws StorageServerException
	 * @throws InvalidRequestException 
	 * **************************
	 * Used for checking if the restore from trash operation was allowed
	 * This method then checks to see if the DirectoryEntry is locked and if the conditions are valid
	 * Specific checks:<br/>
	 * context.isEntryDeleteable((DirectoryEntry) this)
	 * or the user is the original owner
	 * or the user is the one who deleted the entry
	 * <br/>
	 ***************************
	 */
	public void checkAllForRestoreFromTrash() throws TrashRestorePermissionException, EntryLockedException, 
	EntryConditionsException, InvalidRequestException, StorageServerException {

		// Both stored principal IDs default to an empty string, so a missing or unreadable trash
		// property simply does not match the user.
		String l_userPrincipalId = m_context.getContextUser().getPrincipalID();
		String l_originalOwnerPrincipalId="";
		String l_deleterPrincipalId="";
		/* get the properties of the existing trash entry */
		try {
			PropertyDefinition l_ownerDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", "XY_TRASH_ORIGINAL_OWNER",m_context);
			StringProperty l_ownerProp = (StringProperty) getProperty(l_ownerDef, false, this.getContext());
			l_originalOwnerPrincipalId=(l_ownerProp != null) ? l_ownerProp.getValue() : "";
			PropertyDefinition l_deletedbyDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", "XY_TRASH_DELETED_BY",m_context);
			StringProperty l_deletedbyProp = (StringProperty) getProperty(l_deletedbyDef, false, this.getContext());
			l_deleterPrincipalId=(l_deletedbyProp != null) ? l_deletedbyProp.getValue() : "";
		} catch(BridelinException l_xe) {
			// A failure reading the trash properties is logged and not thrown; restore then
			// depends on delete rights alone.
			XSSLog.logException(0, "DirectoryEntry:1580", l_xe);
		}
		
		// Restore is allowed when the user may delete the entry, is its original owner, or is the
		// one who deleted it; any one of the three is enough.
		if(!m_context.isEntryDeleteable(this) 
				&& !l_userPrincipalId.equals(l_originalOwnerPrincipalId)
				&& !l_userPrincipalId.equals(l_deleterPrincipalId))
			throw new TrashRestorePermissionException(getVirtualServer(), getName(),m_context);
		
		if(!m_context.isEntryUnlocked(this))
			throw new EntryLockedException(getVirtualServer(), getName(), m_context);
		
		if(!m_context.areConditionsValid(this))
			throw new EntryConditionsException(getVirtualServer(), getName(), m_context);
	}
	

	/*** ********************************************
	 * Check for everything to classify a document
	 * @throws EntryLockedException
	 * @throws EntryConditionsException
	 * @throws StorageServerException
	 * @throws InvalidRequestException
	 * @throws EntryClassificationException
	  **********************************************/
	public void checkAllForClassification() throws EntryLockedException, EntryConditionsException, InvalidRequestException,
		StorageServerException, EntryClassificationException
	{

			// Make sure we can classify it
		try {
			if(!isEntryClassifiable()) {
				throw new EntryClassificationException(m_virtualServer, m_direntName, m_context);
			}
		}
		catch(BridelinException l_xe) {
			// Classification and storage exceptions pass through unchanged; any other
			// BridelinException is wrapped in a StorageServerException.
			if (l_xe instanceof EntryClassificationException)
				throw (EntryClassificationException) l_xe;
			else if (l_xe instanceof StorageServerException)
				throw (StorageServerException) l_xe;
			throw new StorageServerException("DirectoryEntry:1783", l_xe, m_context);
		}

		if(!m_context.isEntryUnlocked(this)) {
			throw new EntryLockedException(getVirtualServer(), getName(), m_context);
		}

		if(!m_context.areConditionsValid(this)) {
			throw new EntryConditionsException(getVirtualServer(), getName(), m_context);
		}
	}

	/**
	 * Use to test if e.g.<code>instanceof WorkingResouce</code>
	 * @return <code>false</code>
	 */
	public boolean isWorkingResource()
	{
		return false;
	}

	public void notifyLockCreated()
		throws StorageServerException,
			InvalidRequestException
	{
		// m_hasLocks may already be true even when the entry has no existing locks, so only flip the flag when needed
		if(this.hasExistingLocks()==false) {
			if(m_hasLocks==false) {
				this.lockAndMarkForChange();
				m_hasLocks = true;
			}
			// Cached lock flags are cleared whenever the entry had no existing locks, even if
			// m_hasLocks was already set.
			this.clearCachedLockFlags();
		}

	}

	/**
	 * Place a lock on the DirectoryEntry's DB row
	 * and mark the DirectoryEntry as changed.
	 */
	public void lockAndMarkForChange() throws StorageServerException
	{
		// The row lock and registration with the context happen only once per change cycle, so
		// repeated calls register the entry once.
		if (!m_changed)
		{
		// Must run while m_changed is still false, because lockDBRow refuses to lock an entry that
		// is already marked changed.
		this.lockDBRow(1);
		m_context.addChangedDirectoryEntry(this);
		}
		m_changed = true;
	}

	public static Vector getDirectoryEntriesFromDepthAndFullPath(VirtualServer p_virtualServer, String p_fullPath, int p_depth, int p_dbLock, ContextImpl p_context) throws StorageServerException
	{
		// Stays empty when no docstore connection is found for the path.
		Vector l_return = new Vector(10); // 10 is just a guess at how many we will find

		JDBCConnection l_dbcon = getDocumentStoreConnection(p_virtualServer, p_fullPath, p_context);
		if(l_dbcon != null) {

			// Takes the pool ID of the docstore connection as the docstore name for the query.
			String l_docStore = getDocumentStoreConnection(p_virtualServer, p_fullPath, p_context).getPoolID();

			// Empty strings and nulls leave the optional filters unset, and NO_RANGE returns every
			// match.
			getDirectoryEntriesFromDepthAndFullPath(l_docStore, p_virtualServer, p_fullPath, p_depth, "", "", "", null, null, null, QueryRange.NO_RANGE, p_dbLock, false, p_context, l_return);
		}
		return(l_return);
	}
	
}
