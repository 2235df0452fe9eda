package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.VersionException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.InvalidClassificationActionException;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.properties.api.PropertyOwner;

import java.io.InputStream;
import java.sql.Timestamp;

/**
 * {@link FileSystemEntry} describes public elements of an entry in the Bridelin
 * file system.
 */
public interface FileSystemEntry extends PropertyOwner {


	/** @return the name of this entry */
	String                  getName();
	/** @return internal key for this entry */
	String                  getEntryID();
	/** @return the PrincipalID of the owner of this entry */
	String                  getEntryOwnerPrincipalID() throws BridelinException;
	/** @return the virtual server this lived on */
	VirtualServer           getVirtualServer();
	/** @return the context of this entry */
	Context                 getContext();
	/** @return the full path of this entry before it was moved (if it has ever). Can be null*/
	String                  getPreMoveName();
	/** @return if the current user can read */
	public boolean          isUserReadable();
	/** @return if the user can write */
	public boolean          isUserWriteable();
	/** @return if deletable */
	public boolean          isUserDeleteable();
	/** @return if user can modify the ACL */
	public boolean          isUserPermissionable();
	/** @return if the owner can write */
	public boolean                  isOwnerWriteable();
	/** @return if the owner can delete */
	public boolean                  isOwnerDeleteable();

	/** @return the size of this entry */
	public long                     getEntrySize();
	/** @return the total size of this entry including all children */
	public long                     getTotalSize() throws BridelinException;

	/** @return if this entry has any locks */
	public boolean hasExistingLocks() throws BridelinException;
	/**
	 * The int codes for lock types are defined by the lock implementation.
	 */
	public int getTypeOfLock() throws BridelinException;

	/**
	 * This name-based ID is separate from getEntryID.
	 */
	public String getNameID();

	/** @return the lock with the given ID */
	public LockEntry        getLock(String p_lockID) throws BridelinException;
	/** @return array of locks */
	public LockEntry[]              getLocks() throws BridelinException;
	/** @return a lock */
	public LockEntry        lock(int lockType, int lockScope) throws BridelinException;
	/** create a lock */
	public LockEntry        lock(int lockType, int lockScope, int lockWebdavLockTimeoutDuration, String lockWebdavLockToken) throws BridelinException;
	/** delete the given lock */
	public void                     deleteLock(LockEntry gLock) throws BridelinException;
	/** renew a lock */
	public void                     renewLock(LockEntry lockEntryToRenew, int timeoutDuration) throws BridelinException;

	/** file/directory creator */
	public String                   getCreatedByPrincipalID() throws BridelinException;
	/** @return creation timestamp */
	public Timestamp                getCreationTimestamp();
	/** @return last update timestamp */
	public Timestamp                getLastUpdateTimestamp();
	/** last changed by who  */
	public String           getLastUpdatedByPrincipalID() throws BridelinException;

	// Modifying actions
	public void                     delete() throws BridelinException;
	/** copy to */
	public FileSystemEntry          copyToLocal(int pathNameStyle, VirtualServer sourceEntryVSName, String targetEntryName, String targetFileName, String targetOwner, boolean deleteEntry)  throws BridelinException;
	/** move this entry */
	public void                     move(String destinationDirectoryName, String newOwnerPrincipalID, boolean deleteEntry)  throws BridelinException;

	/**
	 * Copies this entry to p_toParent/p_toName, handling a differently normalized existing target
	 * name as given.
	 */
	public FileSystemEntry copyToLocalWithNorm(int p_fromVersion, VirtualServer p_toVirtualServer, String p_toParent, String p_toName,
		String p_toOwnerPrincipalID, boolean p_overwrite, FileSystem.UnicodeNorm p_normalizationMode) throws VersionException, InvalidRequestException,
		InvalidEntryNameException, EntryConditionsException, NoSuchParentDirectoryException, QuotaExceededException, RecursiveDeleteException,
		MoveCopyToSubdirectoryException, EntryPermissionDeniedException, EntryLockedException, DuplicateEntryException, StorageServerException,
		InvalidTrashCanException, InvalidClassificationActionException;

	/**
	 * Moves this entry to p_toParent/p_toName, handling a differently normalized existing target
	 * name as given.
	 *
	 * @return the full path of the moved entry
	 */
	public String moveWithNorm(String p_toParent, String p_toName, boolean p_overwrite, FileSystem.UnicodeNorm p_normalizationMode)
		throws StorageServerException, DuplicateEntryException, EntryLockedException, EntryPermissionDeniedException, MoveCopyToSubdirectoryException,
		EntryConditionsException, RecursiveDeleteException, QuotaExceededException, RecursiveMoveException, NoSuchParentDirectoryException,
		InvalidEntryNameException, InvalidRequestException, VersionException, InvalidTrashCanException, InvalidClassificationActionException;
	/**
	 * Returns the access control entry for one principal on this entry.
	 */
	public AccessControlEntry       getAccessControlEntry(String principalID) throws BridelinException;
	/** delete an access control entry */
	public void                     deleteAccessControlEntry(String aclUserName) throws BridelinException;
	/** @return ACEs */
	public AccessControlEntry[]     getPrincipalAccessControlEntries() throws BridelinException;

	/** @return created (user) comment */
	public Comment                  createComment(String commentBody, String returnEntry) throws BridelinException;
	/** create comment with timestamp */
	public Comment                  createComment(String commentBody, String returnEntry, Timestamp timestamp) throws BridelinException;
	/** @return the comments made for this entry */
	public Comment[]                        getComments() throws BridelinException;
	/** @return the comment with the ID */
	public Comment          getCommentByID(String commentID) throws BridelinException;
	/** delete the comments made for this entry */
	public void                     deleteAllComments() throws BridelinException;

	/**
	 * Transfers ownership of this entry to the given principal.
	 */
	public void                     setOwner(String newOwner) throws BridelinException;
	/** change each entry's creation timestamp to p_ts; warning: not intended for casual use */
	public void                     changeCreationTimestamp( Timestamp p_ts ) throws BridelinException;
	/** change each entry's last update timestamp to p_ts; warning: not intended for casual use */
	public void                     changeLastUpdateTimestamp( Timestamp p_ts ) throws BridelinException;
	/** change each entry's last updater; warning: not intended for casual use */
	public void                     changeEntryLastUpdatedBy( String p_lastChangedBy ) throws BridelinException;
	/** change each entry's creator; warning: not intended for casual use */
	public void                     changeEntryCreatedBy( String p_createdBy ) throws BridelinException;
	/** Open a subscription*/
	public Subscription             createSubscription(String principal, int eventType, int depth, Timestamp expiration) throws BridelinException;
	/** get all subscriptions*/
	public Subscription[]           getSubscriptions() throws BridelinException;
	/**
	 * Returns only the subscriptions held by the given principal.
	 */
	public Subscription[]           getSubscriptions( String principal ) throws BridelinException;

	/**
	 * The flag chooses whether the delete is recursive.
	 */
	public void                     delete(boolean doRecursiveDelete) throws BridelinException;
	/** @return the document class of this entry */
	public DocumentClass            getDocumentClass() throws BridelinException;
	/**
	 * Sets the document class of this entry.
	 */
	public void                     setDocumentClass(DocumentClass documentClass) throws BridelinException;

	/** set the content type */
	public void                     setFileContentType(String fileContentType) throws BridelinException;
	/** get the content type */
	public String           getFileContentType() throws BridelinException;
	/**
	 * The description is stored as free text.
	 */
	public void                     setDescription( String p_comment ) throws BridelinException;
	/**
	 * Returns the stored description text.
	 */
	public String           getDescription() throws BridelinException;

	/** make the ticket */
	public Ticket           createTicket(String ticketID, String ownerPrincipalID, Timestamp expire) throws BridelinException;

	/** who sees the comments */
	public String           getCommentSharing() throws BridelinException;
	/** who sees the comments */
	public void                     setCommentSharing(String commentSharing) throws BridelinException;

	/** get tags */
	public String[]         getTags() throws BridelinException;
	/** set tags */
	public void                     setTags( String[] p_tags ) throws BridelinException;

	/**
	 * Returns an InputStream for the thumbnail of the desired size from the first ThumbnailProvider
	 *
	 * @param thSize the desired thumbnail size, must be specified
	 * @return returns the thumbnail as an InputStream, can return null
	 * @throws BridelinException if retrieval error occurs
	 */
	InputStream                     getThumbnail(ThumbnailSize thSize, Context cxt) throws BridelinException;

	/**
	 * Checks for a thumbnail provider attached to this file entry.
	 *
	 * @return true if there is a provider configured
	 */
	boolean                         hasThumbnailProvider(Context cxt) throws BridelinException;

	/** @return the user accessing this entry */
	UserBase                        getAccessingUser();
	/**
	 * Fixed thumbnail sizes, for example SMALL is 60 wide by 80 high; providers depend on these
	 * numbers.
	 */
	public static enum ThumbnailSize{
			//WARNING: If thumbnail sizes are changed, look for usage in the thumbnail provider!
			SMALL(60,80),
			/**
			 * LARGE is four times SMALL in width and about four times in height.
			 */
			LARGE(240,300);

		/**
		 * The fields are set only by the constructor and never changed afterwards.
		 */
		private int m_width;
		private int m_height;

		public int getWidth(){return m_width;}
		public int getHeight(){return m_height;}

		ThumbnailSize(int width, int height){
			m_width = width;
			m_height = height;
		}
	};
}
