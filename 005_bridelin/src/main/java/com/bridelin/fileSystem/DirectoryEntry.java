package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.InternalPropertyOwner;
import com.bridelin.fileSystem.subscriptions.ResourceChangedSubscriptionImpl;
import com.bridelin.fileSystem.subscriptions.ResourceCommentChangedSubscriptionImpl;
import com.bridelin.fileSystem.subscriptions.ResourceReadSubscriptionImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.storageServer.api.Comment;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryOwnerException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryPermissionException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidNullResourceOperationException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.InvalidSubscriptionActionException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.RecursiveLockException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class DirectoryEntry implements FileSystemEntry, InternalPropertyOwner{

	private String m_direntName;         // Name of the file

	protected ContextImpl m_context;

	protected boolean m_deleted = false; // To mark file as deleted
	protected VirtualServer m_virtualServer; // the virtual server of the file

	protected boolean m_userReadable; // User permissions
	protected boolean m_userWriteable;
	protected boolean m_userDeleteable;
	protected boolean m_userPermissionable;

	protected boolean m_ownerDeleteable;
	protected boolean m_ownerWriteable;
	protected boolean m_ownerChildInheritDeleteable;
	protected boolean m_ownerChildInheritWriteable;

	protected int m_ownerPrincipalID;
	protected int m_lockType;
	protected long m_fileSize;    // size of the file

	protected Timestamp m_creationDate;
	protected int m_createdBy;
	protected Timestamp m_lastUpdateDate;
	protected int m_lastUpdatedBy;

	protected String m_contentType;
	protected String m_contentLanguage;

	protected boolean m_hasSubscriptions=false;

	protected DirectoryEntrySubscriptions m_subscriptions=new DirectoryEntrySubscriptions();
	protected int m_ID;
	private int m_pathID=-1;
	protected int m_entryID;
	private Hashtable<String,Lock> m_locks = null;

	public static final int SECCACHE_CONDITIONS = 0;
	public static final int SECCACHE_OWNER = 1;
	protected String m_preMoveName;
	public static final int DB_ROW_LOCK_NO = 0;
	public static final int DB_ROW_LOCK_DEPTH_0 = 1;
	public static final int DB_ROW_LOCK_DEPTH_INFINITY = 2;
	/**
	 * Gets the entry name
	 *
	 * @return the name relative to the current collection
	 */
	public String getName() {
		checkReadTransactionEnded();
		return m_direntName;
	}

	public VirtualServer getVirtualServer() {
		return m_virtualServer;
	}

	/**
	 * Returns the entryName for this DirectoryEntry.
	 * <p>
	 * @return the PrincipalID (entryName) of this entry's owner
	 * @throws StorageServerException if there's a problem
	 *
	 */
	public String getEntryOwnerPrincipalID() throws StorageServerException {
		try {
			// Maps the internal owner number to its principal ID through the cache; a lookup
			// failure becomes a StorageServerException.
			return PrincipalIDCache.getPrincipalID(getDocstoreName(),
					m_ownerPrincipalID,
					m_context).getPrincipalID();
		} catch (InternalException l_ie) {
			throw new StorageServerException("DirectoryEntry:101",l_ie,m_context);
		}
	}

	public Context getContext() {
		checkReadTransactionEnded();
		return m_context;
	}

	/**
	 * @return the pre-move name of an entry
	 *
	 */
	public String getPreMoveName() {
		return m_preMoveName;
	}

	public boolean isDeleted() {
		return m_deleted;
	}

	/**
	 * @return true if user has permission to read this cabinet and its contents
	 */
	public boolean isUserReadable() {
		return m_userReadable;
	}

	/**
	 * @return true if user has permission to add/delete contents and modify the cabinet metainfo
	 */
	public boolean isUserWriteable() {
		return m_userWriteable;
	}

	/**
	 * @return true if used has permission to delete this cabinet
	 */
	public boolean isUserDeleteable() {
		return m_userDeleteable;
	}

	/**
	 * @return true if user has permission to set ACEs on this fileSystemEntry
	 */
	public boolean isUserPermissionable() {
		return m_userPermissionable;
	}

	/**
	 * @return true if the owner can delete this entry
	 */
	public boolean isOwnerDeleteable() {
		return m_ownerDeleteable;
	}

	/**
	 * @return true if the owner can modify this cabinet and its metainfo
	 */
	public boolean isOwnerWriteable() {
		return m_ownerWriteable;
	}

	/**
	 * @return true if child inherits the ability to be deleted by some owner
	 */
	public boolean isOwnerChildInheritDeleteable() {
		return m_ownerChildInheritDeleteable;
	}

	/**
	 * @return true if child inherits the ability to be written by some owner
	 */
	public boolean isOwnerChildInheritWriteable() {
		return m_ownerChildInheritWriteable;
	}

	/**
	 * Returns the size of the directory on disk.
	 *
	 * @return the size of the file
	 */
	public long getEntrySize() {
		return m_fileSize;
	}

	/**
	 * Returns this entry's database ID.
	 *
	 * @return the database id
	 */
	public String getLocalEntryID() {
		// Combines the database ID and docstore name, for example ID 42 in docstore "main" gives
		// "42_main", so IDs stay distinct across docstores.
		return getID() + "_" + getDocstoreName();
	}

	public String getNameID() {
		// Uses the path ID, which is -1 until it is assigned, giving for example "-1_main".
		return m_pathID + "_" + getDocstoreName();
	}

	/**
	 * Returns this entry's database ID.
	 *
	 * @return the database id
	 */
	public String getEntryID() {
		return getEntryID(m_entryID,getDocstoreName());

	}

	public abstract long getTotalSize() throws StorageServerException, InvalidRequestException;

	public boolean hasExistingLocks() throws StorageServerException {
		// Any type other than DB_ROW_LOCK_NO, depth 0 or depth infinity, counts as locked.
		return getTypeOfLock() != DB_ROW_LOCK_NO;
	}

	public int getTypeOfLock() throws StorageServerException
	{
		// request lock from FileSystem
		loadLocks();
		return m_lockType;
	}

	public LockEntry getLock(String p_ID) throws EntryPermissionDeniedException, StorageServerException, InvalidRequestException {
		// Lock details are only revealed to callers who can read the entry;
		// findFileSystemEntryLock skips this check.
		if( !m_context.isEntryReadable( this ) ) {
			throw new EntryReadException( getVirtualServer(), getName(), m_context );
		}
		return findFileSystemEntryLock(p_ID);
	}

	public Ticket createTicket(String p_name, String p_password, Timestamp p_expiration) throws WFSSecurityException, EntryPermissionException, StorageServerException, InvalidRequestException, InvalidNullResourceOperationException {
		Ticket l_ticket = null;

		// Marks the entry for change before the tickets flag and permission checks run, so a
		// rejected request still goes through the lock step first.
		lockAndMarkForChange();
		try {

			// if guest tickets are not enabled, do not allow one to create them
			if (!Parameters.getTicketsEnabledFlag()) {
				throw new WFSSecurityException("DirectoryEntry:338 Tickets are not enabled.");
			}

                        if( !m_context.isEntryPermissionable(this) ) {
                                throw new EntryPermissionException(
                                        getVirtualServer(),
                                        getName(),
                                        m_context);
                        }

			// create the ticket
			TicketHelper l_helper = new TicketHelper(m_context.getContextUser(), p_name, p_password, p_expiration);
			l_ticket = l_helper.getTicket();

			// grant the ticket read access on this entry
			try {
				AccessControlEntry l_ace = findPrincipalAccessControlEntry(l_ticket.getPrincipalID());
				// A directory ACE is set through its full setter so that every flag is written
				// explicitly; any other ACE only has its readable flag turned on, leaving the rest
				// as they were.
				if (l_ace instanceof DirectoryAccessControlEntry) {
					((DirectoryAccessControlEntry)l_ace).setAccessControlEntry(true, Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false));
				} else {
					l_ace.setReadable(true);
				}
			} catch (BridelinException l_ex) {
				XSSLog.logException(19, "DirectoryEntry:312 Error setting ACE while creating ticket." , l_ex);
				// The ticket is deleted and the error rethrown only when a ticket was created; if
				// no ticket exists the ACE failure is logged and swallowed, and the method returns
				// null.
				if (l_ticket != null) {
					BridelinCorePrincipalManager l_principalManager = PrincipalManager.getBridelinCorePrincipalManagerImpl();
					if (l_principalManager != null) {
						l_principalManager.deleteTicket(l_ticket);
					}
					throw l_ex;
				}
			}

			return l_ticket;

		} catch (BridelinException l_xe) {
			if (l_xe instanceof StorageServerException) {
				throw (StorageServerException)l_xe;
			} else if (l_xe instanceof WFSSecurityException) {
				throw (WFSSecurityException)l_xe;
			} else if (l_xe instanceof EntryPermissionException) {
				throw (EntryPermissionException)l_xe;
			} else if (l_xe instanceof InvalidRequestException) {
				throw (InvalidRequestException)l_xe;
			} else {
				throw new StorageServerException("DirectoryEntry:349 Error Setting ticket read permissions.", l_xe, m_context);
			}
		}
	}

		public String getCommentSharing() throws BridelinException {
			return CommentImpl.getCommentSharing(this, getContext());
		}

		public void setCommentSharing(String p_sharing) throws BridelinException {
			// Null is rejected before the entry is marked for change, so a bad argument leaves the
			// entry untouched.
			if (p_sharing == null) {
				throw new IllegalArgumentException("DirectoryEntry:321");
			}
			lockAndMarkForChange();
			CommentImpl.setCommentSharing(this, p_sharing, getContext());
		}

		public Comment createComment(String p_authorPrincipalID, String p_comment) throws EntryPermissionDeniedException,StorageServerException, InvalidNullResourceOperationException{
			lockAndMarkForChange();
	    		return CommentImpl.create(this, p_authorPrincipalID, p_comment, null, getContext());
		}

		public Comment createComment(String p_authorPrincipalID, String p_comment, Timestamp p_creationDate) throws EntryPermissionDeniedException,StorageServerException{
			lockAndMarkForChange();
	    	return CommentImpl.create(this, p_authorPrincipalID, p_comment, p_creationDate, getContext());
		}

		public Comment[] getComments() throws EntryPermissionDeniedException, StorageServerException{
			try {
				return CommentImpl.find(this);
			} catch (InternalException p_ie) {
				throw new StorageServerException("DirectoryEntry:210", p_ie,getContext());
			}
		}

		public Comment getCommentByID(String p_commentID) throws BridelinException{
			try {
				// A non-numeric ID is logged and answered with null instead of an exception, so
				// callers must treat null as "not found or unparsable".
				int l_commentID = Integer.parseInt(p_commentID);
				return (CommentImpl.find(this, l_commentID));
			} catch (NumberFormatException nfe) {
				XSSLog.logException(19,
						"DirectoryEntry:355",
						"Failed to parse <" + p_commentID + "> into an int",
						nfe);
				return null;
			} catch (InternalException p_ie) {
				throw new StorageServerException("DirectoryEntry:353", p_ie,getContext());
			}
		}

		public void deleteAllComments() throws EntryPermissionDeniedException, StorageServerException{
			lockAndMarkForChange();
			try {
				CommentImpl.deleteAllComments(this);
			} catch (InternalException p_ie) {
				throw new StorageServerException("DirectoryEntry:218",p_ie,getContext());
			}
		}

		public Subscription createSubscription(String p_subscriberPrincipalID, int p_subscriptionType, int p_notificationType, Timestamp p_expirationDate) throws BridelinException {
			if (!Parameters.isSubscriptionsEnabled()) {
				throw new InvalidSubscriptionActionException("DirectoryEntry:344 Subscriptions are not enabled.", getContext());
			}
			lockAndMarkForChange();
			// test for valid user
			UserBase  l_subscriber = (UserBase)getContextImpl().findPrincipal(p_subscriberPrincipalID);
			// The subscriber must resolve to a principal; the cast means a principal that is not a
			// UserBase fails with ClassCastException rather than this check.
			if(l_subscriber == null)
			{
				throw new IllegalArgumentException("DirectoryEntry:239");
			}
			// create a subscription
			Subscription l_subscription;
			try
			{
				// Type codes 1, 2 and 3 select changed, comment-changed and read subscriptions;
				// any other value throws IllegalArgumentException after the entry has already been
				// marked for change.
				switch(p_subscriptionType) {
				   case 1:
					   l_subscription = ResourceChangedSubscriptionImpl.create(p_subscriberPrincipalID, this, p_notificationType, p_expirationDate, getContextImpl());
					   break;
				   case 2:
					   l_subscription = ResourceCommentChangedSubscriptionImpl.create(p_subscriberPrincipalID, this, p_notificationType, p_expirationDate, getContextImpl());
					   break;
				   case 3:
					   l_subscription = ResourceReadSubscriptionImpl.create(p_subscriberPrincipalID, this, p_notificationType, p_expirationDate, getContextImpl());
					   break;
				   default:
					   throw new IllegalArgumentException("DirectoryEntry:240");
				}
			} catch (InternalException l_ex) {
				throw new StorageServerException("DirectoryEntry:417", l_ex, getContextImpl() );
			}

			// Only a created subscription is cached and sets the has-subscriptions flag; the flag
			// is never cleared in this class.
			if (l_subscription != null)
			{
				// subscription has been created so add it to cache
				m_subscriptions.addSubscription(l_subscription);
				m_hasSubscriptions=true;
			}
			return(l_subscription);
		}

		public void deleteSubscriptions(String p_subscriberPrincipalID) throws BridelinException{
			lockAndMarkForChange();
			Subscription[] l_subscription = null;

			l_subscription = getSubscriptions(p_subscriberPrincipalID);

			if (l_subscription != null)
			{
				for (int i=0;i<l_subscription.length;i++)
				{
					commonDeleteSubscription(l_subscription[i],false);
				}
			}
		}

		public void deleteSubscription(Subscription p_subscription, boolean p_expiration) throws BridelinException{
			lockAndMarkForChange();
			Subscription[] l_subscriptions = null;
			boolean l_found = false;

			// Rejects a subscription that belongs to a different resource before anything is
			// deleted.
			if (!this.equals(p_subscription.getResource())){
				throw  new IllegalArgumentException("DirectoryEntry:297");
			}
			l_subscriptions = getSubscriptions();

			for (int i=0;i<l_subscriptions.length;i++){
				// Stops at the first match, so at most one cached subscription is removed on this
				// path.
				if (((Subscription)l_subscriptions[i]).equals(p_subscription)){
					commonDeleteSubscription(l_subscriptions[i], p_expiration);
					l_found = true;
					break;
				}
			}

			// if we could not find the subscription in the valid subscription list, check to see if the user is trying to delete an expired subscription
			if(l_found == false)
			{
				Timestamp l_now = ServletUtil.getGMT();
				boolean l_isExpired = ((Subscription)p_subscription).getExpirationDate().before(l_now);
				if(l_isExpired == false)
				{
					// it is not an expired subscription so log it
					XSSLog.log(19, "DirectoryEntry:313", "Not an expired subscription");
				}
				// either it was an expired subscription or it was a valid subscription that we could not find since it has already been deleted
				commonDeleteSubscription(p_subscription, p_expiration);
			}
		}

		/**
		* Gets all subscriptions that a particular user has on a resource
		*
		* @param p_subscriberPrincipalID principal whose subscriptions for this resource you want to retrieve
		* @return a subscription array containing all of the subscriptions
		*/
		public Subscription[] getSubscriptions(String p_subscriberPrincipalID) throws BridelinException{
			// Works on the already filtered list, so a non-owner asking for another principal's
			// subscriptions gets an empty array rather than an error.
			Subscription[] l_subscriptions = getSubscriptions();
			Vector l_result = new Vector();

			if (l_subscriptions != null)
			{
				for (int i=0;i<l_subscriptions.length;i++)
				{
					// The argument is dereferenced here, so a null principal ID throws
					// NullPointerException once any subscription is visible.
					if (p_subscriberPrincipalID.equals( l_subscriptions[i].getSubscriberPrincipalID() )){
						l_result.add(l_subscriptions[i]);
					}
				}
			}
			return (Subscription[])l_result.toArray(new Subscription[0]);
		}

		/**
		* Gets all subscriptions associated with this resource
		*
		* @return a subscription array containing all of the subscriptions
		*/
		public Subscription[] getSubscriptions() throws BridelinException {
			// get the subscriptions that exist
			Vector l_result = null;
			// The flag only records that subscriptions were ever added, so a true value can still
			// yield an empty array after filtering.
			if(hasSubscriptions()) {
				Context l_context = getContext();
				// A caller allowed to set permissions sees every subscriber's subscriptions;
				// anyone else sees only entries whose subscriber ID matches the context user's
				// principal ID.
				boolean isOwnerOrAdmin = l_context.isEntryPermissionable(this);
				String  l_userPrincipalID = l_context.getContextUser().getPrincipalID();
				// get the list of all subscriptions on this item
				Subscription[] l_subscriptions = m_subscriptions.getSubscriptions();
				if(isOwnerOrAdmin) {
					// we are the owner of the resource so we can return all subscriptions
					l_result = new Vector(Arrays.asList(l_subscriptions));
				} else {
					// we are not the owner so we are only allowed to return our own subscriptions
					l_result = new Vector();
					for(int i = 0; i < l_subscriptions.length; ++i) {
						// find out who the subscription belongs to
						String l_subscriberID = l_subscriptions[i].getSubscriberPrincipalID();
						if(l_userPrincipalID.equals(l_subscriberID)) {
							// it's mine so put it in the vector
							l_result.add(l_subscriptions[i]);
						}
					}
				}
			}
			if(l_result == null) {
				// no subscriptions so just return an empty vector
				l_result = new Vector(0);
			}
			// Expired subscriptions are filtered out last, so neither the owner nor the subscriber
			// ever gets one back from this method.
			return onlyNonExpiredSubscriptions(l_result);
		}

	public LockEntry findFileSystemEntryLock( String p_ID ) throws StorageServerException, InvalidRequestException {
		// A null table from the lock load means "no locks" and gives null, as does an unknown ID.
		Hashtable l_locks = internalGetLocks();
		if( l_locks != null ) {
			LockEntry l_return = (LockEntry) l_locks.get( p_ID );
			if( l_return == null ) {
				return null;
			} else {
				return l_return;
			}
		} else {
			return null;
		}
	}

	public LockEntry[] getLocks() throws EntryPermissionDeniedException, StorageServerException, InvalidRequestException {
		if( !m_context.isEntryReadable( this ) ) {
			throw new EntryReadException(getVirtualServer(), getName(), m_context);
		}
		return findFileSystemEntryLocks();
	}

	public LockEntry[] findFileSystemEntryLocks() throws StorageServerException, InvalidRequestException {
		Hashtable l_locks = internalGetLocks();
		int l_size = 0;
		if( l_locks != null ) {
			l_size = l_locks.size();
		}
		// Returns an empty array, never null, when no locks are loaded; the array length is taken
		// from the table size before walking its elements.
		LockEntry[] l_return = new LockEntry[l_size];
		if( l_size > 0 ) {
			Enumeration l_enum = l_locks.elements();
			for( int i = 0; l_enum.hasMoreElements(); i++ ) {
				l_return[i] = (LockEntry)l_enum.nextElement();
			}
		}
		return l_return;
	}

	/**
	* Locks the resource so that only the user who has the lock can write to it.
	* @param p_type A lock type, from <code>lockTypes</code>
	* @param p_depth The depth of the recursion, from <code>lockDepths</code>
	* @return lockID the ID of the resulting Lock.
	* @exception EntryLockedException if this resource or any of its children are locked.
	* @exception RecursiveLockException Thrown when you try to call LOCK with the recursive flag set to false, but container is null.
	* @exception EntryConditionsException if one of the conditions for this file is not met.
	* @exception EntryWriteException Thrown if the user does not have the authority to
	* write <code>this</code>.
	* @exception InvalidRequestException if the arguments provided to this function are invalid (ie, the same owner as another existing lock)
	*/
	public LockEntry lock(int p_type, int p_depth) throws StorageServerException, EntryLockedException, EntryWriteException, RecursiveLockException, EntryConditionsException, InvalidRequestException {
		// An empty WebDAV owner and the configured maximum lock time are used, so this lock lasts
		// as long as any lock may.
		LockEntry l_entry = createLock(p_type, "", p_depth, Parameters.getMaxLockSeconds() );
		return l_entry;
	}

	public LockEntry  lock(int p_type, int p_depth,int p_timeoutSeconds,String p_webdavOwner) throws StorageServerException, EntryLockedException, EntryWriteException, RecursiveLockException, EntryConditionsException, InvalidRequestException {
		LockEntry l_entry = createLock(p_type, p_webdavOwner, p_depth, p_timeoutSeconds);
		return l_entry;
	}

	public void deleteLock(LockEntry p_lock) throws InvalidRequestException, EntryConditionsException, StorageServerException, EntryOwnerException, EntryLockedException, EntryWriteException, VersionException, EntryPermissionDeniedException {
		((ContextImpl)getContext()).setOperationTypeIfNotSet(5);
		// Conditions are checked before unlocking every entry the lock covers; only after the
		// stored lock is deleted is it dropped from the local table, and then the last-lock state
		// is rechecked.
		if (m_context.areConditionsValid(this) == false) {
			throw new EntryConditionsException(m_virtualServer, m_direntName, m_context);
		}
		((Lock)p_lock).confirmAllEntriesUnlockable(m_context, this);
		((Lock)p_lock).delete();
		// The local table may not have been loaded yet, in which case there is nothing cached to
		// remove.
		if (m_locks != null) {
			m_locks.remove(p_lock.getID());
		}
		checkForLastLock();
	}

	public void renewLock(LockEntry p_lock, int p_timeout) throws StorageServerException, EntryConditionsException, InvalidRequestException, EntryOwnerException {

		lockAndMarkForChange();

		// Only the current lock owner may renew, and only when the entry's conditions hold; the
		// timeout is passed on unchanged.
		if (m_context.areConditionsValid(this) == false) {
			throw new EntryConditionsException(getVirtualServer(), getName(), m_context);
		}

		if (((Lock)p_lock).isCurrentUserLockOwner(m_context) == false) {
			throw new EntryOwnerException(m_virtualServer,m_direntName,m_context);
		}

		((Lock)p_lock).refreshLock(p_timeout);
	}

	public String getCreatedByPrincipalID() throws StorageServerException {
		try {
			return PrincipalIDCache.getPrincipalID(getDocstoreName(),
					m_createdBy,
					m_context).getPrincipalID();
		} catch (InternalException l_ie) {
			throw new StorageServerException("DirectoryEntry:40",l_ie,m_context);
		}
	}

	public String getCreatedBy() {
		try {
			return getCreatedByPrincipalID();
		} catch (BridelinException l_ie) {
			// Wraps the checked failure so this getter can keep a signature without checked
			// exceptions; the cause is kept for diagnosis.
			RuntimeException l_new=new RuntimeException("DirectoryEntry:50");
			l_new.initCause(l_ie);
			throw l_new;
		}

	}

	public int getCreatedByInternalID() {
		return m_createdBy;
	}

	public int getOwnerInternalID() {
		return m_ownerPrincipalID;
	}

	public Timestamp getCreationTimestamp() {
		return m_creationDate;
	}

	public Timestamp getLastUpdateTimestamp() {
		return m_lastUpdateDate;
	}

	/**
	 * Determines if there are subscriptions placed on this resource.  This will only tell you if there EVER were subscriptions on this resource.
	 *
	* @return true if there have been subscriptions added to the resource; otherwise false
	*/
	public boolean hasSubscriptions(){
		return m_hasSubscriptions;
	}

	public String getLastUpdatedByPrincipalID() throws BridelinException{
		try {
			return PrincipalIDCache.getPrincipalID(getDocstoreName(),
					m_lastUpdatedBy,
					m_context).getPrincipalID();
		} catch (InternalException l_ie) {
			throw new StorageServerException("DirectoryEntry:60",l_ie,m_context);
		}
	}

	public String getLastUpdatedBy () {
		try {
			return getLastUpdatedByPrincipalID();
		} catch (BridelinException l_ie) {
			// Same unchecked wrapping as getCreatedBy, keeping the original exception as the
			// cause.
			throw new RuntimeException("DirectoryEntry:70",l_ie);
		}
	}

	public int getLastUpdatedByInternalInt () {
		return m_lastUpdatedBy;
	}

	/**
	 * Deletes the entry.
	 *
	 * @exception EntryDeleteException if the user is not allowed to delete this entry.
	 * @exception RecursiveDeleteException if the user is not allowed to
	 * delete one of the children of <code>this</code>.
	 * @exception EntryConditionsException if one of the conditions for this file is not met.
	 * @exception EntryLockedException if this entry is locked by someone else
	 * @exception VersionException Thrown when the resource being acted upon
	 * does not match the version specified.
	 */
	public void delete()
	throws StorageServerException, EntryDeleteException, RecursiveDeleteException, InvalidRequestException, QuotaExceededException, EntryConditionsException,
	EntryLockedException, VersionException, InvalidTrashCanException, InvalidEntryNameException, EntryOwnerException {
		// Calls the overload with false; its meaning is defined by that overload.
		delete(false);
	}
}
