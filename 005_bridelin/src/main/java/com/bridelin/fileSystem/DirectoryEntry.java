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
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.fileSystem.events.FileSystemEntryCopiedEventImpl;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.RecursiveMoveException;
import com.bridelin.storageServer.api.classification.InvalidClassificationActionException;
import com.bridelin.storageServer.permissions.AccessControlEntryImpl;
import com.bridelin.storageServer.permissions.DirectoryAccessControlEntryImpl;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.webdav.properties.DescriptionProperty;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.URL;
import com.bridelin.common.properties.UnsupportedPropertyException;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.security.api.Principal;
import com.bridelin.storageServer.admin.CriticalErrorReporterImpl;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.TagValueException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.properties.TagsProperty;
import java.text.Normalizer;
import java.text.ParseException;
import java.util.StringTokenizer;
import org.apache.commons.lang.StringUtils;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.storageServer.api.TrashRestorePermissionException;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.EntryClassificationException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.StringProperty;
import java.util.List;
import com.bridelin.webdav.dasl.CustomPropertyInlineView;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.PropertyStore;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.storageServer.classification.DocumentClassImpl;
import com.bridelin.storageServer.classification.properties.DocumentClassPropertyManager;
import com.bridelin.storageServer.properties.api.BigDecimalArrayProperty;
import com.bridelin.storageServer.properties.api.BigDecimalProperty;
import com.bridelin.storageServer.properties.api.BooleanArrayProperty;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.ShortStringProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;
import com.bridelin.util.IntHashtable;
import com.bridelin.workflow.security.GlobalUserCacheManager;
import java.math.BigDecimal;
import com.bridelin.common.properties.BlobDeadProperty;
import com.bridelin.common.properties.ClobDeadProperty;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.XmlDeadProperty;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyAddedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyChangedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyRemovedEventImpl;
import com.bridelin.fileSystem.trash.TrashUtil;
import com.bridelin.storageServer.api.InvalidContentTypeException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.properties.api.TimestampArrayProperty;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import com.bridelin.security.LockingViolationsManager;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.engine.IndexingRequest;
import com.bridelin.storageServer.search.engine.IndexingRequestManager;
import com.bridelin.storageServer.thumbnail.ThumbnailGenerator;
import java.io.IOException;
import com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.storageServer.notification.SubscriptionManager;
import com.bridelin.util.TimestampStorage;
import java.util.Date;
import com.bridelin.common.properties.DeadProperty;
import com.bridelin.fileSystem.events.RemoveNullResourceEventImpl;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.storageServer.api.recordsManagement.records5015.UniqueIDPropertyDefinitionValidator;
import com.bridelin.storageServer.security.api.FileSystemStandardSecurityManager;
import com.bridelin.fileSystem.events.FileSystemEntryDeletedEventImpl;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.events.ImmediateDeleteEventInfo;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import java.util.ArrayList;
import java.util.Properties;
import com.bridelin.common.PrincipalNotFoundException;
import com.bridelin.common.api.PlugInException;
import com.bridelin.security.PrincipalUtil;
import com.bridelin.security.TicketUser;
import com.bridelin.security.api.GrantedAccessBase;
import com.bridelin.storageServer.security.FileSystemReadAllSecurityManager;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import com.bridelin.common.StringUtil;
import com.bridelin.common.properties.IndexedDeadProperty;
import java.sql.SQLTimeoutException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.subscriptions.SubscriptionImpl;
import com.bridelin.security.ManagerCache;
import com.bridelin.storageServer.api.FileSystemLimits;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.classification.RetentionScheduleImpl;
import com.bridelin.util.PeriodicLogger;

/**
 * DirectoryEntry is the superclass of files and directories. It defines the common characteristics of both objects.
 */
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
				if (l_subscriptions[i].equals(p_subscription)){
					commonDeleteSubscription(l_subscriptions[i], p_expiration);
					l_found = true;
					break;
				}
			}

			// if we could not find the subscription in the valid subscription list, check to see if the user is trying to delete an expired subscription
			if(l_found == false)
			{
				Timestamp l_now = ServletUtil.getGMT();
				boolean l_isExpired = p_subscription.getExpirationDate().before(l_now);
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

  /**
   * Defines the trash operation in progress when performing low level delete and move operations in this class.
   */
  public enum TRASH_OP {
    TRASH, RESTORE, NONE
  }

  protected String m_type;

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
      Integer l_int = l_intPrincipalID;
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

	/** Tags property methods */ 
	@Override
	public void setTags(String[] p_tags) throws EntryWriteException, EntryLockedException, EntryConditionsException, StorageServerException, TagValueException, BridelinException
	{
		try {
			// The tag property is fetched before the entry is locked and marked for change; the
			// entry is locked before any write to the property.
			ShortStringArrayProperty l_prop = (ShortStringArrayProperty) getProperty(TagsProperty.getDeadPropertyDefinition(m_context), false, m_context);
			//lock self before calling setter to update string property
			lockAndMarkForChange();
			if (l_prop != null)
			{
				// Null tags delete an existing property and do nothing when there is none;
				// non-null tags update the property or create it.
				if (p_tags == null)
					deleteProperty(l_prop, true, m_context);
				else
					l_prop.setStringValues(p_tags, true, m_context);
			}
			else if (p_tags != null)
			{
				addShortStringArrayProperty(TagsProperty.getDeadPropertyDefinition(m_context), p_tags, true, m_context);
			}
			
		} catch (InvalidPropertyValueException l_ipve) {
			//value must not be null or contain spaces
			throw new TagValueException("DirectoryEntry:995, tags cannot be null or contain spaces", m_context);
		} catch (PropertyValueFormatException l_pvfe) {
			//value must not be null or contain spaces
			throw new TagValueException("DirectoryEntry:997, tags cannot be null or contain spaces", m_context);
		} catch (PropertyWriteException l_pwe) {
			throw new EntryWriteException(m_virtualServer, m_direntName, m_context);
		} catch (DuplicatePropertyException l_dpe) {
			throw new StorageServerException("DirectoryEntry:1008", l_dpe, m_context);
		} catch (UnsupportedPropertyException l_upe) {
			throw new StorageServerException("DirectoryEntry:1011", l_upe, m_context);
		} catch (PropertyException l_pe) {
			// A property failure caused by a write, lock or condition problem on the entry is
			// rethrown as that exception, so callers can tell it apart from an internal error.
			BridelinException l_cause = l_pe.getCausingException();
			if (l_cause instanceof EntryWriteException)
				throw (EntryWriteException)l_cause;
			else if (l_cause instanceof EntryLockedException)
				throw (EntryLockedException)l_cause;
			else if (l_cause instanceof EntryConditionsException)
				throw (EntryConditionsException)l_cause;
			else
				throw new StorageServerException("DirectoryEntry:1008, TagsSet", l_pe, m_context);
		} 
	}

	@Override
	public String[] getTags() throws BridelinException
	{
		ShortStringArrayProperty l_prop = (ShortStringArrayProperty)getProperty(TagsProperty.getDeadPropertyDefinition(m_context),
												  true, m_context);
		// No tag property yields an empty array, never null.
		if (l_prop != null)
			return l_prop.getStringValues();
		else
			return new String[0];
	}

	protected int m_dbRowLocked;

	protected boolean m_hasDeadProperties;

	protected boolean m_hasDeadPropertiesIsWrong;

	
	protected String m_docStore;

	private int m_parentID;

    private boolean m_transactionEnded = false;

	private boolean m_readTransactionEnded = false;

	private static String m_className = "com.bridelin.fileSystem.DirectoryEntry";

	// cached owner principal, refreshed when the owner ID changes
	private Principal m_ownerPrincipal = null;

	// time of the last critical report about an invalid entry name
	private static long m_lastCriticalReportTime = 0L;

	public int getOwnerPrincipalIDInternalInt()
	{
		return m_ownerPrincipalID;
	}


	public ContextImpl getContextImpl()
	{
		return m_context;
	}

	

	/**
	 * Gets the Principal of the owner of this DirectoryEntry.
	 */
	public Principal getOwnerPrincipal() throws BridelinException
	{
		//first get the owner principalID string because if this DirectoryEntry has its
		//principalID modified in this session, then the cached m_ownerPrincipal isn't the right one
		String l_ownerPrincipalId = getOwnerPrincipalID();
		// The owner ID is read again on every call, so a change of owner in this session replaces
		// the cached Principal instead of returning the stale one.
		if ( m_ownerPrincipal == null || !m_ownerPrincipal.getPrincipalID().equals( l_ownerPrincipalId ) ) 
		{
				m_ownerPrincipal =  getContextImpl().findPrincipal(l_ownerPrincipalId);
		}
		return m_ownerPrincipal;
	}

	/**
	 * This is called when the client wants to see a version of the file other than the latest (head) version.
	 */
	public static DirectoryEntry findWithRevision(VirtualServer p_virtualServer, String p_direntName, int p_version, ContextImpl p_context) throws StorageServerException, RevisionNotFoundException, InvalidRequestException
    {
		if (p_direntName.equals("") || p_direntName.equals("/"))
		{
			return RootDirectory.getRootDirectory(p_virtualServer, p_context);
		}
		else
		{
			//try to get this file from the cache
			boolean[] l_foundInCache = new boolean[1];
			DirectoryEntry l_dirent = findInCache(p_virtualServer, p_direntName, p_context, l_foundInCache);
			if (l_dirent != null)
			{
				// A cached File whose version differs from the requested one is dropped, and the
				// version is then looked up in the database; directories in the cache are returned
				// without a version check.
				if (l_dirent instanceof File && (p_version != ((File)l_dirent).getFileVersion()))
				{
					if (XSSLog.m_bFileSysEntryTrace)
						XSSLog.log(17,"DirectoryEntry:901", "File " +l_dirent.getName()+ " found in cache but with version " + ((File)l_dirent).getFileVersion() + " rather than requested " + p_version);
					l_dirent = null;
				}
				else
					return l_dirent;
			}
			//if l_entry is null at this point, then we didn't find the file/folder in the cache either because it was not cached OR because it was cached as null because it definitely does not exist
			else if (l_foundInCache[0]) //if it was cached as a null
				return null;	//then it definitely does not exist
			
			//since no luck finding in the cache, we must look in the db
			l_dirent = getDirectoryEntryWithRevisionFromFullPath(p_virtualServer, p_direntName, p_version, p_context);
			return l_dirent;
		}
	}

	
	public static DirectoryEntry find( VirtualServer p_virtualServer, URL p_URL, String p_servletPrefix, ContextImpl p_context ) throws StorageServerException, InvalidRequestException
	{
		// Now we get the actual URI (need to strip out some things first)
		String l_headerUri;
		try {
			l_headerUri = WebdavUtil.stripPrefixFromURI(p_URL.getPath(), p_servletPrefix);
   	    	} catch (ParseException l_iae) { 
        	throw new StorageServerException("DirectoryEntry:160", l_iae, p_context);
 	    	} 

		l_headerUri = FileSystemUtil.stripTrailingSlash(l_headerUri);
    		
		// now actually look for the dirent itself in the db.
		DirectoryEntry l_dirent = find(p_virtualServer, l_headerUri, false, p_context);
		return l_dirent;
	}

	/**
	 * perform a find that normalizes the string passed in if the normal find fails to find a file
	 * @throws StorageServerException 
	 */
	public static DirectoryEntry findNormalized(VirtualServer p_virtualServer, String p_entryName, boolean p_lockForUpdate, ContextImpl p_context) throws StorageServerException 
	{
		DirectoryEntry l_dirent = find( p_virtualServer, p_entryName, p_lockForUpdate, p_context );
		//normalized form would be decompose, so first try a straightforward find
		if( l_dirent == null )  { 
			// This runtime property switches the normalized retry on and off; it defaults to true.
			// The normal find above always runs first, so an exact match always wins.
			boolean l_utf8AwareRequests = RuntimeProperties.getInstance().getBooleanValue("DirectoryEntry.useNormalizedFind", true);
			if (l_utf8AwareRequests) {
				// Normalization is performed for all requests
				if( p_entryName != null && p_entryName.startsWith("/") )
				{
					String l_parentPath = FileSystemUtil.getParentFullName( p_entryName );
					String l_baseEntryName = null;
					// A parent path longer than "/" gets a trailing slash so it can be prefixed to
					// the normalized base name. For an entry directly under the root, the whole
					// name, including its leading slash, is normalized and looked up.
					if( l_parentPath.length() > 1 ) {
						l_parentPath += "/";
						l_baseEntryName = FileSystemUtil.getBaseName( p_entryName );
					} else {
						l_parentPath = "";
						l_baseEntryName = p_entryName;
					}
					if (!StringUtils.isBlank(l_baseEntryName)) {
						// Normalize Entry Base Name
						boolean l_isSameInNFCandNFD = java.text.Normalizer.normalize(l_baseEntryName, Normalizer.Form.NFC).equals(java.text.Normalizer.normalize(l_baseEntryName, Normalizer.Form.NFD));
						if (!l_isSameInNFCandNFD) {
							// The name is retried in the opposite normalization form. A name in
							// neither form is tried as NFC first and then as NFD.
							if( java.text.Normalizer.isNormalized( l_baseEntryName, java.text.Normalizer.Form.NFC )) {
								// NFC Entry NAME passed, thus get candidate entry and look up in current Docstore with NFD
								l_dirent = find( p_virtualServer, l_parentPath+java.text.Normalizer.normalize( l_baseEntryName, java.text.Normalizer.Form.NFD ), p_lockForUpdate, p_context );
							} else if( java.text.Normalizer.isNormalized( l_baseEntryName, java.text.Normalizer.Form.NFD )){
								// NFD Entry NAME passed, thus get candidate entry and look up in current Docstore with NFC
								l_dirent = find( p_virtualServer, l_parentPath+java.text.Normalizer.normalize( l_baseEntryName, java.text.Normalizer.Form.NFC ), p_lockForUpdate, p_context );
							}else{
								l_dirent = find( p_virtualServer, l_parentPath+java.text.Normalizer.normalize( l_baseEntryName, java.text.Normalizer.Form.NFC ), p_lockForUpdate, p_context );
								if (null==l_dirent) {
									l_dirent = find( p_virtualServer, l_parentPath+java.text.Normalizer.normalize( l_baseEntryName, java.text.Normalizer.Form.NFD ), p_lockForUpdate, p_context );
								}
							}
						}
					}
				}
			}
		}
		return l_dirent;
	}

	
	/**
	 * calls findNormalized and then returns the name of the file after (possible) normalization
	 * @throws StorageServerException 
	 * @throws DuplicateEntryException 
	 */
	public static String getNameAfterNormalization(VirtualServer p_server, String p_originalName, FileSystem.UnicodeNorm p_normalizationMode, boolean p_lock, ContextImpl p_context) throws DuplicateEntryException, StorageServerException{
		DirectoryEntry l_entry = findNormalized(p_server, p_originalName, p_lock, p_context );
		if ( l_entry != null ){
			//if we did not change the file name, go ahead and return
			if (l_entry.getName().equals(p_originalName)){
				return p_originalName;
			}
			//non-normalized entry (p_originalName) exists and throw an exception
			else if (p_normalizationMode == FileSystem.UnicodeNorm.FAIL ){
				throw new DuplicateEntryException("Duplicate normalized entry "+ p_originalName, p_context);
			} 
			else if (p_normalizationMode == FileSystem.UnicodeNorm.OVERWRITE ){
				return l_entry.getName();
			} else {
				throw new StorageServerException("Invalid UnicodeNorm type "+ p_originalName +". Only FAIL and OVERWRITE are allowed here", p_context);
			}
		} else{
			return p_originalName;
		}
	}	

	public static DirectoryEntry find(String p_docstore, int p_fileID, ContextImpl p_context ) throws StorageServerException
	{
		DirectoryEntry l_returnEntry = findFileIDInCache(p_docstore, p_fileID, p_context);
		if (l_returnEntry != null)
			return l_returnEntry;
		return findFileIDInDatabase(p_docstore, p_fileID, p_context);
	}

    
    /*
     * Create an EntryID based on FileID and Docstore
     */
     public static String getEntryID(int p_entryID, String p_docstore)
	{
		// The sign is dropped so that IDs stored as negative values give the same string as their
		// positive counterparts; for example, -42 and 42 in docstore "ds1" both give "42_ds1".
		return Math.abs(p_entryID) + "_" + p_docstore;
	}	

    

	/**
	 * Retrieves a DirectoryEntry based on an EntryID (rather than searching by entry name), using the
	 * DirectoryEntries primary key (int plus docstore name)
	 * @param p_entryID - the "EntryID" of the file or folder
	 * @return DirectoryEntry the directory entry found using the entry ID.  Null if it was not found.
	 * @param p_lockForUpdate - set to TRUE if you want to get a lock on that row in the database or false if not.
	 */
	public static DirectoryEntry findFromEntryID(String p_entryID, boolean p_lockForUpdate, ContextImpl p_context) throws StorageServerException
    {
		// The ID must split on "_" into exactly two tokens, the number and the docstore; anything
		// else returns null rather than throwing. A docstore name that itself contains "_"
		// therefore never resolves here.
		StringTokenizer l_strTok = new StringTokenizer(p_entryID, "_");
		if (l_strTok.countTokens() != 2)
			return null;

		// A non-numeric first token throws NumberFormatException, which is not wrapped in
		// StorageServerException.
		int l_entryID = new Integer(l_strTok.nextToken()).intValue();
		String l_docstore = l_strTok.nextToken();

		//see if this is root file/folder
		if (l_entryID == 0)
		{
			//THIS IS THE ROOT DIRECTORY; ROOT DIRECTORY IS CACHED, SO RETURN THAT
			int l_vsID = new Integer(l_docstore).intValue();
			VirtualServer l_vs = VirtualServerImpl.find(l_vsID);
			return RootDirectory.getRootDirectory(l_vs, p_context);
		}
		
		//try to find in cache.  If we can't find it, then look in the db
		boolean[] l_inCache = new boolean[1];
		DirectoryEntry l_returnEntry = findEntryIDInCache(p_entryID, p_context, l_inCache);
		if (l_returnEntry != null)
		{
			//if locking is requested but not already locked
			if (l_returnEntry.m_dbRowLocked != 1 &&
				l_returnEntry.m_dbRowLocked != 2 &&
				p_lockForUpdate == true)
			{
				//we need to look in the database to get a lock
			}
			else
			{
				return l_returnEntry;
			}
		}
		else if (l_inCache[0] && !p_lockForUpdate)
		{
			//if l_entry is null at this point then we didn't find the file/folder in the cache either because it was not cached OR because it was cached as null
			if (l_inCache[0]) //if it was cached as a null
				return null;
		}
		
		//...still haven't found
		//now look in the database for the directory
		DirectoryEntrySql l_direntSql = null;
		try {
			l_direntSql = (DirectoryEntrySql) p_context.getDBConnection(l_docstore).sqlClassLookup(m_className);
		} catch (InternalException l_e) {
			throw new StorageServerException("DirectoryEntry:1470", l_e, p_context);
		}

		// When this connection's SQL cannot lock through the entry-ID access path, the entry is
		// read without a lock and then fetched again by full name with a lock. Between the two
		// reads the entry can be renamed or removed, so the locked result may be null.
		if(p_lockForUpdate && !l_direntSql.canLockUsingAnyAccessPath()) {
			//we cannot obtain a lock with this select, so find the entry with a read-only
			//select first and then look it up again by name with a lock

			//this call does not lock
			DirectoryEntry l_entry = findEntryIDInDatabase(l_entryID, l_docstore, false, p_context);
			if(l_entry != null) {
				//this call with explicit name does lock the file
				l_entry = find(l_entry.getVirtualServer(), l_entry.getName(), true, p_context);
			}
			return l_entry;
		} else {
			return findEntryIDInDatabase(l_entryID, l_docstore, p_lockForUpdate, p_context);
		}
	}

    /**
     * find directory entry from docstore and pathId
     */
    public static DirectoryEntry findFromPathID(String p_docstore, int p_pathID, ContextImpl p_context) throws StorageServerException
    {
		//try to find the file/folder in the in-memory cache.  If we can't find it, then look in the db.
		DirectoryEntry l_returnEntry = findPathIDInCache(p_docstore, p_pathID, p_context);
		if (l_returnEntry != null)
			return l_returnEntry;

		return findPathIDInDatabase(p_docstore, p_pathID, p_context);
	}

	

	public static DirectoryEntry find( VirtualServer p_virtualServer, String p_entryName, boolean p_lockForUpdate, ContextImpl p_context ) throws StorageServerException
    {
		if (p_entryName.equals("") || p_entryName.equals("/"))
		{
			//THIS IS THE ROOT DIRECTORY; ROOT DIRECTORY IS CACHED, SO RETURN THAT
			return RootDirectory.getRootDirectory(p_virtualServer, p_context);
		}
		else
		{
			//If we have a folder coming in with an entryname that looks like "/work/test/" then assume that folder test must exist
			String l_direntName = p_entryName;
			boolean l_expectDirectory = false;
			// A trailing slash means the caller expects a folder. The slash is removed for the
			// lookup, and a match that turns out not to be a Directory is reported as not found.
			if (l_direntName.endsWith("/"))
			{
				l_direntName = l_direntName.substring(0, l_direntName.length()-1);
				l_expectDirectory = true;
			}
				
			//try to get this file/folder from the in-memory cache.  
			boolean[] l_inCache = new boolean[1];
			DirectoryEntry l_returnEntry = findInCache(p_virtualServer, l_direntName, p_context, l_inCache);
			if (l_returnEntry != null)
			{
				//if locking is requested but not already locked
				if (l_returnEntry.m_dbRowLocked != 1 &&
					l_returnEntry.m_dbRowLocked != 2 &&
					p_lockForUpdate == true)
				{
					//we need to look in the database to get a lock
				}
				else
				{
					return l_returnEntry;
				}
			}
			//if l_entry is null at this point then we didn't find the file/folder in the cache either because it was not cached OR because it was cached as null
			else if (l_inCache[0] && !p_lockForUpdate) //if it was cached as a null, then it definitely does not exist
				return null;
			//else we didn't find it in the cache, so look for it in the database
			
			//...still haven't found it
			l_returnEntry = findInDatabase(p_virtualServer, l_direntName, p_lockForUpdate, p_context);
			if (l_returnEntry != null)
			{
				// The folder check runs only on the database path; an entry returned from the
				// cache is not checked against the trailing-slash expectation.
				if (l_expectDirectory && !(l_returnEntry instanceof Directory))
					return null;  //no match, return null
			}
			
			//check the stored name of the entry and report it if it is invalid
			if (l_returnEntry != null)
			{
				String l_parentPath = FileSystemUtil.getParentFullName( l_returnEntry.getName() );
				// Invalid stored names are reported only when canReportInvalidFilenameAlert allows
				// it. The timestamp set below is shared by all instances, so repeated lookups of
				// bad names do not flood the critical-error report.
				if ( canReportInvalidFilenameAlert() && 
					 (	!FileSystemUtil.isValidEntryName(l_returnEntry.getFileName()) || 
						!InternalFileSystemUtil.isValidEntryNameForCreate(l_parentPath, l_returnEntry.getFileName()) || 
						!InternalFileSystemUtil.isPathValid(l_returnEntry.getName(), false)) 
						)
				{
					//report it!
					MessageBundle l_msgBundle = MessageBundleImpl.getStorageServerMessageBundle( Parameters.getDefaultLanguage() );
					String l_message = l_msgBundle.getFormattedString("XM_ERROR_CRITICAL_INVALID_ENTRY_NAME", new Object[]{ l_returnEntry.getName() });
					
					//report it to the Health page..
					CriticalErrorReporterImpl.getInstance().reportCriticalError( 12, l_message );
					
					m_lastCriticalReportTime = System.currentTimeMillis();
				}
			}
			return l_returnEntry;
		}
	}

	public String getOwnerPrincipalID()
	{
		try
		{
			return getEntryOwnerPrincipalID();
		}
		catch ( BridelinException l_ie ) {
			// The declared signature allows no checked exception, so a lookup failure surfaces as
			// an unchecked RuntimeException.
			throw new RuntimeException( "DirectoryEntry:840", l_ie );
		}
	}

	
	public String getDocstoreName()
	{
		return m_docStore;
	}

	
	public int getID()
	{	
		return m_ID;
	}

	
	public int getParentID()
	{
		return m_parentID;
	}

	
	public void changeOwnerDeleteable(boolean p_ownerDeleteable) throws StorageServerException, InvalidRequestException
	{
		// Locking and marking for change happens only when the value actually changes, so setting
		// the same value again leaves the row untouched. The same rule applies to the other change
		// methods below.
		if (m_ownerDeleteable != p_ownerDeleteable)
		{
			lockAndMarkForChange();
			m_ownerDeleteable = p_ownerDeleteable;
		}
	}

	public void changeOwnerWriteable(boolean p_ownerWriteable) throws StorageServerException, InvalidRequestException
	{
		if (m_ownerWriteable != p_ownerWriteable)
		{
			lockAndMarkForChange();
			m_ownerWriteable = p_ownerWriteable;
		}
	}

	public void changeOwnerChildInheritDeleteable(boolean p_ownerChildInheritDeleteable) throws StorageServerException, InvalidRequestException
    {
		if (m_ownerChildInheritDeleteable != p_ownerChildInheritDeleteable)
		{
			lockAndMarkForChange();
			m_ownerChildInheritDeleteable = p_ownerChildInheritDeleteable;
		}
	}

	public void changeOwnerChildInheritWriteable(boolean p_ownerChildInheritWriteable) throws StorageServerException, InvalidRequestException
	{
		if (m_ownerChildInheritWriteable != p_ownerChildInheritWriteable)
		{
			lockAndMarkForChange();
			m_ownerChildInheritWriteable = p_ownerChildInheritWriteable;
		}
	}

	@Override
	public boolean mayHaveDeadProperties() throws StorageServerException
	{
		return m_hasDeadProperties;
	}

	@Override
	public void changeMayHaveDeadProperties( boolean p_value ) throws StorageServerException
	{
		if (m_hasDeadProperties != p_value)
		{
			lockAndMarkForChange();
			m_hasDeadProperties = p_value;
		}
	}


	public boolean wasHasDeadPropFlagWrong()
	{
		return m_hasDeadPropertiesIsWrong;
	}

	public void setHasDeadPropFlagAsWrong()
	{
		m_hasDeadPropertiesIsWrong = true;
	}

	/**
	 * Returns the locks of this entry, or null if it has none.
	 */
	public Hashtable internalGetLocks() throws StorageServerException
	{
		// The same table is returned rather than a copy, so createLock adds new locks straight
		// into this entry's lock set.
		if ( hasExistingLocks() ) 
		{
			return m_locks;
		}
		return null;
	}

	


	/**
	 * Creates a new lock on this file or directory and adds it to the
	 * m_locks hashtable member.
	 */
	public LockEntry createLock(int p_lockType, String p_owner, int p_depth, int p_timeout) throws StorageServerException, EntryLockedException, EntryWriteException, RecursiveLockException, EntryConditionsException, InvalidRequestException
	{
		((ContextImpl)this.getContext()).setOperationTypeIfNotSet(4);
		try {
			// Locks are recorded under the context user's internal principal ID in this entry's
			// docstore.
			int l_prinID = PrincipalIDCache.getInternalPrincipalID(this.getDocstoreName(), m_context.getContextUser(), m_context);
			Lock l_lock = Lock.create(this, l_prinID, p_lockType, p_owner, p_depth, p_timeout);
			// This relies on internalGetLocks returning non-null once Lock.create has succeeded;
			// otherwise the put would throw NullPointerException outside the BridelinException
			// handler.
			internalGetLocks().put(l_lock.getID(), l_lock);
			if (XSSLog.m_bFileSysEntryTrace)
			{
				XSSLog.log(17,"DirectoryEntry:993", "Created depth " +((p_depth==0)?("zero"):("infinity"))+ " lock on file " + this.getName());
			}
			return l_lock;
		} catch (BridelinException l_xe) {
			// Declared exception types pass through unchanged; any other BridelinException is
			// wrapped in StorageServerException.
			if (l_xe instanceof StorageServerException)
				throw (StorageServerException)l_xe;
			else if (l_xe instanceof EntryLockedException)
				throw (EntryLockedException)l_xe;
			else if (l_xe instanceof EntryWriteException)
				throw (EntryWriteException)l_xe;
			else if (l_xe instanceof RecursiveLockException)
				throw (RecursiveLockException)l_xe;
			else if (l_xe instanceof EntryConditionsException)
				throw (EntryConditionsException)l_xe;
			else
				throw new StorageServerException("DirectoryEntry:190", l_xe, m_context);
		}
	}

	
	public boolean isRevisionable() { return false; }

	/**
	 * Marks the transaction and the read transaction as ended.
	 */
	public void endTransaction() throws StorageServerException
	{
		// Ending the full transaction also ends the read transaction; endReadTransaction ends only
		// the latter.
		m_transactionEnded = true;
		m_readTransactionEnded = true;
	}

	/**
	 * Marks the read transaction as ended.
	 */
	public void endReadTransaction()
	{
		m_readTransactionEnded = true;
	}

	protected boolean m_userChildInheritReadable;

	protected boolean m_userChildInheritWriteable;

	protected boolean m_userChildInheritDeleteable;

	protected boolean m_userChildInheritPermissionable;

	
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

	protected boolean m_locksLoadedFromDB = false;

	
	/** 
	 ** Indicates if this DirectoryEntry is allowed to be logged
	*/
	protected boolean m_logging; // allowed to be logged?


	protected int m_latestVersion; // the latest published version of the document

	protected long m_quota; // amount of bytes allocated for all lower level entries

	protected boolean m_quotaProtected; // whether the lower level entries need to stay within the quota for this folder

    protected String m_trashcanPath; //path to virtual_server's trash can

	protected int m_highestVersion; // the highest version that has been set

	
	//stores the lifecycle state of the entry
	protected String m_lifecycleState;

	
	//used for checking if the directory entry name has changed
	protected String m_preOverwriteName;

	
	// class of this document
	protected DocumentClass m_documentClass;

	private String m_fileName;

	/**
	*If a change has been made to the entry.
	*/
	private boolean m_changed = false;

	private boolean m_urlChanged = false;

	/**
	 * Three cached security results; a null slot means not yet computed. The array is shared with
	 * the reloaded entry after a refresh.
	 */
	private Boolean [] m_secCache = new Boolean[3];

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

   private static class UseSqlLimitReadonlyData
   {
      private final boolean m_useLimitSql;
      private final boolean m_checkFSSMIsReadable;

      private UseSqlLimitReadonlyData(boolean p_useLimitSql, boolean p_checkFSSMIsReadable)
      {
         m_useLimitSql = p_useLimitSql;
         m_checkFSSMIsReadable = p_checkFSSMIsReadable;
      }
      
      public boolean isUseReadonlyLimitSql()
      {
        return m_useLimitSql;
      }
      
      public boolean isCheckFSSMIsReadable()
      {
        return m_checkFSSMIsReadable;
      }
   }

  
  /*
   * Hashtable to cache most frequently used SQL query strings
   */
  private static Hashtable m_dirEntSqlCache = new Hashtable(30);


  private static interface DirEntryQueryGenerator
  {
    String getSql(QueryRange p_range) throws StorageServerException;
    Vector<Object> getBinds(QueryRange p_range) throws StorageServerException, InternalException;
  }


  /**
   * Queries directory entries by virtual server, path and depth.
   *
   * @param p_docStore
   *           String Document store name.
   * @param p_virtualServer
   *           the VirtualServer object.
   * @param p_fullPath
   *           String Full path to list from.
   * @param p_depth
   *           int Depth; 0 = current directory only.
   * @param p_from
   *           String from parameter for directory join
   * @param p_where
   *           String where parameter for optimized directory join
   * @param p_binds
   *           selection and data binds
   * @param p_range
   *           the row range of the dir entry table
   * @param p_dbLock
   *           Turn on/off pessimistic DB locking; if this flag is on the db row
   *           is locked until the connection is freed.
   * @param p_readableOnly
   *           Turns on/off active-only.
   * @param p_context
   *           Context The context object.
   * @param p_return
   *           a vector where to store the resulting directory entries
   * @return the query was limited and an additional directory entry exists
   */
  public static boolean getDirectoryEntriesFromDepthAndFullPath(String p_docStore, VirtualServer p_virtualServer,
      String p_fullPath, int p_depth, String p_from, String p_where, String p_orderBy,
      Vector<CustomPropertyInlineView> p_inlineViews, Vector<Object> p_inlineViewsBinds,
      Vector<Object> p_binds, QueryRange p_range, int p_dbLock, boolean p_readableOnly, ContextImpl p_context,
      Vector<DirectoryEntry> p_return) throws StorageServerException
  {
    // Only depths 0, 1 and 2 are accepted here; other values are rejected before any database
    // work.
    if (p_depth != 0 && p_depth != 1 && p_depth != 2)
    {
      throw new StorageServerException("Invalid depth value specified: "+p_depth, p_context);
    }
    // Don't bother querying the DB if nothing was requested
    if (p_range.getNumberOfRowsExpected() <= 0)
    {
      return false;
    }
    // For depth 1 the root entry is fetched first and the children are queried separately
    Vector <DirectoryEntry> l_rootEntryResult = new Vector(1);
    if (p_depth == 1)
    {
      // The root is fetched with no range so the range shift below is computed against the full
      // single-row result.
      getDirectoryEntriesFromDepthAndFullPathInternal(p_docStore, p_virtualServer, p_fullPath, 0, p_from, p_where, p_orderBy, p_inlineViews, p_inlineViewsBinds, p_binds, QueryRange.NO_RANGE, p_dbLock, p_readableOnly, p_context, l_rootEntryResult);
      if(l_rootEntryResult.size() > 1)
      {
        throw new StorageServerException("Attempt to get just root returned more entries: " + l_rootEntryResult.size(), p_context);
      }
      boolean l_rootDirectoryFound = l_rootEntryResult.size() == 1;
      // With this property set, an ordered listing falls back to a single depth 1 query, so the
      // root is sorted together with its children instead of always coming first.
      if(RuntimeProperties.getInstance().getBooleanValue("DirectoryEntry.orderedDirContentQueryImprovementDisabled", false) && l_rootDirectoryFound && StringUtils.isNotBlank(p_orderBy))
      {
        return getDirectoryEntriesFromDepthAndFullPathInternal(p_docStore, p_virtualServer, p_fullPath, p_depth, p_from, p_where, p_orderBy, p_inlineViews, p_inlineViewsBinds, p_binds, p_range, p_dbLock, p_readableOnly, p_context, p_return);
      }
      else
      {
        // When the root is missing, the requested range applies unchanged to the children query,
        // since no row is used by the root.
        QueryRange l_childrenOnlyRange = p_range;
        if(l_rootDirectoryFound)
        {
          l_childrenOnlyRange = getRangeForChildrenOnlyQuery(p_range, p_context);

          // A range that only had room for the root, such as rows 1..1, leaves no children to
          // fetch, so only the root is returned and no further rows are reported.
          if (l_childrenOnlyRange.getNumberOfRowsExpected() <= 0)
          {
            // The root goes to index 0 so it precedes any entries already in the caller's vector.
            p_return.insertElementAt(l_rootEntryResult.get(0), 0);
            return false;
          }
        }
        // Depth 3 is passed here to query only the children; the public method rejects 3, so
        // callers cannot request it directly.
        boolean l_moreExist = getDirectoryEntriesFromDepthAndFullPathInternal(p_docStore, p_virtualServer, p_fullPath, 3, p_from, p_where, p_orderBy, p_inlineViews, p_inlineViewsBinds, p_binds, l_childrenOnlyRange, p_dbLock, p_readableOnly, p_context, p_return);
        // The root is counted as row 1 of the combined listing, so it is prepended only when the
        // requested range includes that row.
        if( p_range.getMin() == 1 && l_rootDirectoryFound)
        {
          p_return.insertElementAt(l_rootEntryResult.get(0), 0);
        }
        return l_moreExist;
      }
    }
    else
    {
      return getDirectoryEntriesFromDepthAndFullPathInternal(p_docStore, p_virtualServer, p_fullPath, p_depth, p_from, p_where, p_orderBy, p_inlineViews, p_inlineViewsBinds, p_binds, p_range, p_dbLock, p_readableOnly, p_context, p_return);
    }
  }


  /**
   * Creates the range for a query that returns only the children, i.e. the
   * requested range shifted by one row to account for the root entry.
   *
   * @throws StorageServerException
   */
  private static QueryRange getRangeForChildrenOnlyQuery(QueryRange p_origRange, Context p_context) throws StorageServerException
  {
    //dont bother, entire rs will be returned anyway so return back as-is
    if (p_origRange.getMin() == 1 && p_origRange.getMax() == -1)
    {
      // Min 1 with max -1 is the full result, so no shift is needed.
      return p_origRange;
    }

    // A max of -1 means no upper bound; any other max below 1 cannot hold even the root row.
    if (p_origRange.getMax() != -1 && p_origRange.getMax() < 1)
    {
      throw new StorageServerException(  "Invalid max range: " + p_origRange.getMax(), p_context);
    }
    else if (p_origRange.getMin() == 1 && p_origRange.getMax() != -1)
    {
      // A range starting at row 1 covers the root plus max-1 children, e.g. rows 1..10 become
      // children rows 1..9 because the root takes the first row.
      return new QueryRange(1, p_origRange.getMax()-1, false);
    }
    else if (p_origRange.getMin() != 1 && p_origRange.getMax() != -1)
    {
      // A max below min selects no rows and is rejected rather than passed to the query.
      if ((p_origRange.getMax()-p_origRange.getMin()) < 0)
      {
        throw new StorageServerException(  "Invalid range definition. Max: " + p_origRange.getMax() + ", min: " + p_origRange.getMin(), p_context);
      }
      else
      {
        // Beyond the first row every position shifts down by one, e.g. rows 5..10 of the combined
        // listing are children rows 4..9.
        return new QueryRange(p_origRange.getMin()-1, p_origRange.getMax()-1, false);
      }

    }
    else if (p_origRange.getMin() != 1 && p_origRange.getMax() == -1)
    {
      // An open-ended range keeps max at -1 and only shifts min, e.g. rows 3.. become children
      // rows 2..
      return new QueryRange(p_origRange.getMin()-1, -1, false);
    }
    else
    {
      throw new StorageServerException(  "Invalid range definition. Max: " + p_origRange.getMax() + ", min: " + p_origRange.getMin(), p_context);
    }
  }


  /**
   * @param p_docStore
   *           String Document store name.
   * @param p_virtualServer
   *           the VirtualServer object.
   * @param p_fullPath
   *           String Full path to list from.
   * @param p_depth
   *           int Depth; 0 = current directory only.
   * @param p_from
   *           String from parameter for directory join
   * @param p_where
   *           String where parameter for optimized directory join
   * @param p_binds
   *           selection and data binds
   * @param p_range
   *           the row range of the dir entry table
   * @param p_dbLock
   *           Turn on/off pessimistic DB locking; if this flag is on the db row
   *           is locked until the connection is freed.
   * @param p_readableOnly
   *           Turns on/off active-only.
   * @param p_context
   *           Context The context object.
   * @throws StorageServerException
   */
  private static boolean getDirectoryEntriesFromDepthAndFullPathInternal(String p_docStore, VirtualServer p_virtualServer,
      String p_fullPath, int p_depth, String p_from, String p_where, String p_orderBy,
      Vector<CustomPropertyInlineView> p_inlineViews, Vector<Object> p_inlineViewsBinds,
      Vector<Object> p_binds, QueryRange p_range, int p_dbLock, boolean p_readableOnly, ContextImpl p_context,
      Vector<DirectoryEntry> p_return) throws StorageServerException
  {
    boolean l_lockDBRow = true;
    if (p_dbLock == 0)
    {
      l_lockDBRow = false;
    }
    // An empty path is treated the same as "/" when deciding whether the lookup starts at the
    // root.
    boolean l_fromRoot = p_fullPath.equals("/") || p_fullPath.equals("");
    
    // Contexts with unrestricted access skip the readable-only filtering, which also changes which
    // query generator is chosen below.
    if(accessAlwaysAllowed(p_context))
    {
      p_readableOnly = false;
    }
    
       
    
    UseSqlLimitReadonlyData l_useSqlToLimitReadonlyData = useSqlLimitReadonly(p_readableOnly, p_context);    
    
    
    try
    {
      JDBCConnection l_dbcon = p_context.getDBConnection(p_docStore);
      if (l_dbcon == null)
      {
        // With no connection for the document store the result is empty and no further rows are
        // reported.
        return false;
      }
      DirectoryEntrySql l_direntSql = (DirectoryEntrySql) l_dbcon
          .sqlClassLookup(m_className);
      if (XSSLog.m_bSqlReqTrace)
        XSSLog.log(32, "DirectoryEntrySql:1430",
            "Performing depth and full path lookup for path " + p_fullPath
                + ", depth = " + p_depth);

      UserBase l_accessingUser = p_context.getContextUser();
      if (l_accessingUser == null)
      {
        throw new StorageServerException(
            "DirectoryEntry:1521  Context has null user", p_context);
      }
      
      DirEntryQueryGenerator l_queryGen;
      // a plain depth 0 lookup without extra query parts uses the simpler single-entry query
      if (p_depth == 0 && (p_inlineViews == null || p_inlineViews.isEmpty()) && (p_from == null || p_from.equals("") ) && (p_where == null || p_where.equals("") ) && p_binds == null && p_range.equals(QueryRange.NO_RANGE) && !p_readableOnly) 
      {
        l_queryGen = new FindEntryDepthZeroGenerator(
          p_fullPath, p_virtualServer, l_lockDBRow, l_fromRoot, l_dbcon, l_direntSql, p_context);
      }
      else
      {
        l_queryGen = new EntryFromDepthAndFullPathGenerator(p_virtualServer,
          p_fullPath, p_depth, p_from, p_where, p_orderBy, l_useSqlToLimitReadonlyData.isUseReadonlyLimitSql(), l_lockDBRow, l_fromRoot,
          p_binds, p_inlineViews, p_inlineViewsBinds, l_dbcon, p_context);
      }
      
      boolean l_queryCouldHaveReturnedMoreRows = bindDirectoryEntryQueryAndRun(l_dbcon, l_direntSql, l_queryGen, l_accessingUser, 
          p_context, (p_readableOnly && l_useSqlToLimitReadonlyData.isCheckFSSMIsReadable()), p_range, p_dbLock, p_return);

      if (XSSLog.m_bFileSysEntryTrace)
        XSSLog.log(17, "DirectoryEntry:1409",
            "Database lookup for entry " + p_fullPath + " on "
                + p_virtualServer.getName() + " returned " + p_return.size()
                + " results"
                + (p_return.size() == 1 ? "(revision=" + p_return.get(0).getLocalEntryID() + ")" : ""));
      // A lookup that locked rows is registered with the context only when it found entries, so an
      // empty result leaves nothing registered.
      if (l_lockDBRow && p_return.size() > 0)
      {
        p_context.registerLockedEntryForGuard(p_fullPath);
      }
      return l_queryCouldHaveReturnedMoreRows;
    }
    catch (InternalException l_ie)
    {
      throw new StorageServerException("DirectoryEntry:1854", l_ie, p_context);
    }
  }

  /**
   * @param p_parent
   *           The parent directory entry.
   * @param p_dbLock
   *           Turn on/off pessimistic DB locking; if this flag is on the db row
   *           is locked until the connection is freed.
   * @param p_depthInfinity
   *           boolean Flag; depth infinity or depth one.
   * @param p_context
   *           Context The context object.
   * @throws StorageServerException
   */
  public static Vector getDirectoryEntriesFromParent(DirectoryEntry p_parent,
      int p_dbLock, boolean p_depthInfinity, ContextImpl p_context) throws StorageServerException
  {
    return getDirectoryEntriesFromParent(p_parent, p_dbLock, p_depthInfinity, false, p_context);
  }

  /**
   * Return Vector of children located directly/indirectly below the DirectoryEntry object.
   *
   * @param p_parent
   *           The parent directory entry.
   * @param p_dbLock
   *           Turn on/off pessimistic DB locking; if this flag is on the db row
   *           is locked until the connection is freed.
   * @param p_depthInfinity
   *           boolean Flag; depth infinity or depth one.
   * @param p_context
   *           Context The context object.
   * @param p_sortEntries
   *           sort entries by full path before returning them
   * @throws StorageServerException
   */
  public static Vector getDirectoryEntriesFromParent(DirectoryEntry p_parent,
      int p_dbLock, boolean p_depthInfinity, boolean p_sortEntries, ContextImpl p_context) throws StorageServerException
  {

    Vector l_return = new Vector();

    // Any nonzero p_dbLock requests row locking; only 0 disables it.
    boolean l_lockDBRow = true;
    if (p_dbLock == 0)
    {
      l_lockDBRow = false;
    }

    try
    {
      String l_docStore = p_parent.getDocstoreName();
      JDBCConnection l_dbcon = p_parent.getConnection();
      DirectoryEntrySql l_direntSql = (DirectoryEntrySql) l_dbcon.sqlClassLookup(m_className);

      String l_orderBy = null;
      if (p_sortEntries)
      {
        l_orderBy = l_direntSql.getFullPathOrderBy();
      }

      if (p_depthInfinity)
      {
        Vector l_binds = new Vector(1);
        String l_where = l_direntSql.getChildrenDepthInfinityWhere();
        l_direntSql.getChildrenDepthInfinityBinds(l_binds, p_parent.m_ID);
        // Depth infinity runs a depth 2 query filtered by the parent's ID, and the returned flag
        // for more rows is not used.
        getDirectoryEntriesFromDepthAndFullPath(l_docStore, p_parent.getVirtualServer(),
                                                p_parent.getName(), 2, "", l_where, l_orderBy, null, null, l_binds, QueryRange.NO_RANGE,
                                                p_dbLock, false, p_context, l_return);

        return l_return;
      }

      String l_where = l_direntSql.getChildrenWhere();
      String l_sql;

      if (l_lockDBRow)
      {
        // The cache key combines the store name with 5 for the locking query and 6 for the
        // non-locking one, so each store keeps its own query per lock mode.
        String l_lookMeUp = l_docStore + 5;
        l_sql = (String) m_dirEntSqlCache.get(l_lookMeUp);
        if (l_sql == null)
        {
          // The cached string is built with the order-by of the first call for this key; later
          // calls with a different sort flag reuse that same string.
          l_sql = l_direntSql.createSearchQueryCorePart(null, "", l_where, l_orderBy, true, QueryRange.NO_RANGE, false);
          m_dirEntSqlCache.put(l_lookMeUp, l_sql);
        }
      }
      else
      {
        String l_lookMeUp = l_docStore + 6;
        l_sql = (String) m_dirEntSqlCache.get(l_lookMeUp);
        if (l_sql == null)
        {
          l_sql = l_direntSql.createSearchQueryCorePart(null, "", l_where, l_orderBy, false, QueryRange.NO_RANGE, false);
          m_dirEntSqlCache.put(l_lookMeUp, l_sql);
        }
      }

      UserBase l_accessingUser = p_context.getContextUser();
      // pass in null for the extra binds
      Vector l_binds = createDirEntQuerySqlBindVector(l_dbcon, l_accessingUser, null, p_context);

      l_binds.addElement(p_parent.m_ID);

      // pass in false for readableOnly flag below
      bindDirectoryEntryQueryAndRun(l_dbcon, l_direntSql, l_sql, l_binds, l_accessingUser, p_context, false, p_dbLock, l_return);

    }
    catch (InternalException l_ie)
    {
      // The underlying InternalException is not attached, so only the location code is kept in the
      // thrown exception.
      throw new StorageServerException("DirectoryEntry:2044", p_context);
    }
    return l_return;
  }

    /**
     * Property set
     */
    protected PropertyStore m_propertyStore;

    
    /**
     * Looks up the entry at the given full path together with the given revision, as seen by the
     * user of the given context. Returns null when no such entry is found.
     */
    public static DirectoryEntry getDirectoryEntryWithRevisionFromFullPath(VirtualServer p_virtualServer, 
            String p_fullPath, int p_version, ContextImpl p_context) throws StorageServerException, RevisionNotFoundException, InvalidRequestException
    {
        JDBCResultSetWrapper l_rset = null;
        try {

            UserBase l_accessingUser = p_context.getContextUser();
            
            JDBCConnection l_dbcon = getDocumentStoreConnection(p_virtualServer, p_fullPath, p_context);
            // When no document store serves this path, the method reports no entry rather than
            // failing.
            if (l_dbcon == null)
                return null;

            // Group membership is validated against this connection's pool before any query, so
            // the permission columns returned reflect current membership.
            GlobalUserCacheManager.validateGroupMembershipDigest(l_accessingUser.getPrincipalID(), l_dbcon.getPoolID(), p_context);
            
            DirectoryEntrySql l_direntSql = (DirectoryEntrySql)l_dbcon.sqlClassLookup(m_className);

            String l_tlDir = FileSystemUtil.getTopLevelDirectory(p_fullPath);
            String l_slDir = FileSystemUtil.getSecondLevelDirectory(p_fullPath);

            int l_user;
            try {
                // Principal ids are internal to each connection pool, so the user is translated
                // for the pool that owns this path before querying.
                l_user = PrincipalIDCache.getInternalPrincipalID(l_dbcon.getPoolID(), l_accessingUser, p_context);
            } catch (BridelinException l_xe) {
                throw new StorageServerException("DirectoryEntry:1965", l_xe, p_context);
            }
            try {
                //This kicks off the first query...
                l_rset = l_direntSql.getDirectoryEntryWithRevisionFromFullPath(
                    l_dbcon, ((VirtualServerImpl)p_virtualServer).getID(), p_fullPath, l_tlDir, l_slDir, p_version, l_user);
                boolean l_hasEntry = false;
                String l_accessControlEntry;
                if (l_rset.next()) {
                    // Column 24 holds the access string. Its first eight characters are read below
                    // as the eight permission flags, so it must be at least eight characters long.
                    l_accessControlEntry = l_rset.getString(24);
                    l_hasEntry = true;
                } else {
                    //no row found: grant no access, followed by the user's docstore digest
                    l_accessControlEntry = "NNNNNNNN"+getDocstoreUserDigest(l_accessingUser, l_dbcon.getPoolID());
                }

                String l_groupDigest = getGroupDigest(l_accessingUser, p_context);

                //use ACE check to see if the Group Digest is correct
                String l_aceGroupDigest = getAceGroupDigest(l_accessControlEntry, l_accessingUser, l_dbcon.getPoolID());
                
                //If the digest is stale, update the cached principals and requery the database
                if( checkDigestFor(l_accessingUser) && ! l_groupDigest.equals(l_aceGroupDigest) ) {
                    updateCachedPrincipals(l_dbcon.getPoolID(), l_accessingUser, l_aceGroupDigest);
                    //now that permission information has been updated we need to re-query the db to get the correct data
                    l_rset.close();
                    // Clearing the reference before re-querying means that if the second query
                    // throws, the finally block does not close the already-closed result set
                    // again.
                    l_rset = null;
                    //This kicks off the second query...
                    l_rset = l_direntSql.getDirectoryEntryWithRevisionFromFullPath(
                                                                                                  l_dbcon, ((VirtualServerImpl)p_virtualServer).getID(), p_fullPath, l_tlDir, l_slDir, p_version, l_user);
                    // If the re-query finds nothing, the result is null, even though the first
                    // query may have returned a row.
                    if (!l_rset.next()) {
                        if (XSSLog.m_bFileSysEntryTrace) {
                            XSSLog.log(17, "DirectoryEntry:1704 (getDirectoryEntryWithRevisionFromFullPath", "Second result set contained nothing for " + p_fullPath + " on virtual server " + p_virtualServer.getName());
                        }
                        return null;
                    }
                    l_accessControlEntry = l_rset.getString(24);
                    l_hasEntry = true;
                }
                        
                if (l_hasEntry) {
                    //the result set is already positioned on the row, so do not call l_rset.next() again!

                    p_context.populateBandwidthInfo(p_virtualServer, p_fullPath, 
                            l_rset.getTimestamp(40).getTime(), l_rset.getLong(41),
                            l_rset.getLong(42), l_rset.getLong(43));

                    // The entry is built for the virtual server recorded on the row, which is
                    // looked up by id. If that id is unknown, the lookup fails instead of falling
                    // back to p_virtualServer.
                    VirtualServer l_virtualServer = VirtualServerImpl.find(l_rset.getInt(23));
                    if (l_virtualServer == null)
                        throw new StorageServerException("DirectoryEntry:400", p_context);

                    DirectoryEntry l_dirent = populateDirectoryEntry(
                                                              l_virtualServer, 
                                                              l_rset.getString(2), //objType
                                                              l_rset.getInt(6), //isdir
                                                              p_context,
                                                              l_rset.getString(1), //idStr 
                                                              l_rset.getInt(3), //entryId
                                                              l_rset.getInt(4), //parentId
                                                              l_rset.getString(5), //name
                                                              l_rset.getString(47), //modifiedName
                                                              l_rset.getString(7).equals("Y"), //hasSecondLevel
                                                              l_rset.getString(8).equals("Y"), //isHidden
                                                              l_rset.getString(9).equals("Y"), //isSystem
                                                              l_rset.getString(49).equals("Y"), //isMarkedForDelete
                                                              l_rset.getString(50).equals("Y"), //isDeleted
                                                              l_rset.getTimestamp(10), //createTime
                                                              l_rset.getInt(11), //createdBy
                                                              l_rset.getTimestamp(12), //lastAccessDate
                                                              l_rset.getInt(13), //lastAccessedBy
                                                              l_accessControlEntry.charAt(0) == 'Y', //can_Access
                                                              l_accessControlEntry.charAt(1) == 'Y', //can_DeleteSelf
                                                              l_accessControlEntry.charAt(2) == 'Y', //can_Lastaccess
                                                              l_accessControlEntry.charAt(3) == 'Y', //can_Lastupdate
                                                              l_accessControlEntry.charAt(4) == 'Y', //can_ModifyContents
                                                              l_accessControlEntry.charAt(5) == 'Y', //can_ReadContents
                                                              l_accessControlEntry.charAt(6) == 'Y', //can_ReadMeta
                                                              l_accessControlEntry.charAt(7) == 'Y', //can_WriteMeta
                                                              l_rset.getLong(14), //fileSize
                                                              l_rset.getLong(15), //lastUpdateDate
                                                              l_rset.getString(20).equals("Y"), //hasQuotaGoverned
                                                              l_rset.getString(16).equals("Y"), //isEncrypted
                                                              l_rset.getString(17).equals("Y"), //isAutoVersioned
                                                              l_rset.getString(18).equals("Y"), //isExternalProp
                                                              l_rset.getInt(19), //documentClassID
                                                              coalesceToEmpty(l_rset.getString(21)), //externalProps
                                                              l_rset.getString(22), //description
                                                              l_rset.getInt(45), //shareReferenceDbid
                                                              l_rset.getString(52).equals("Y"), //unorderedFolder
                                                              0,  //isNoStore
                                                              l_dbcon.getPoolID(),
                                                              l_rset.getInt(46), //docClassRef
                                                              l_rset.getInt(53), //documents in folder
                                                              l_rset.getString(54), //original collection name
                                                              l_rset.getInt(55) //trash collection level
                                                              );

                    // populateDirectoryEntry may decline to build an entry for this row. That case
                    // is reported as not found.
                    if (l_dirent == null) {
                        if (XSSLog.m_bFileSysEntryTrace) { 
                            XSSLog.log(17, "DirectoryEntry:1769 (getDirectoryEntryWithRevisionFromFullPath", "populateDirectoryEntry returned null for " + p_fullPath + " on virtual server " + p_virtualServer.getName());
                        }
                        return null;
                    }

                    if (l_dirent instanceof File) {
                        File l_file = (File)l_dirent;

                        int l_requestedVersion = l_rset.getInt(28);
                        // A p_version of -1 requests no specific version. For any other value, a
                        // mismatch with the row's version is only logged, and the row's version is
                        // the one populated.
                        if (p_version != -1 && l_requestedVersion != p_version) {
                            //a mismatch is only logged; the version from the database is used
                            XSSLog.log(19, "DirectoryEntry:1913", "Version pulled from database (" + l_requestedVersion + ") should be identical to version requested (" + p_version + ") for resource " + l_dirent.getName());
                        }
                        StorageFilter l_storageFilter = JDBCConnectionPool.getJDBCConnectionPool(l_dbcon.getPoolID()).getPoolParameters().getStorageFilter();
                        Revision l_rev = new Revision(l_file, l_requestedVersion);
                        l_rev.populate(
                                       l_rset.getInt(25),
                                       l_rset.getTimestamp(26),
                                       l_rset.getInt(27),
                                       l_requestedVersion,
                                       l_rset.getInt(29),
                                       l_rset.getLong(30),
                                       l_rset.getDBBinaryObjectStorage(31),
                                       l_rset.getInt(32),
                                       l_rset.getTimestamp(33),
                                       l_rset.getInt(34),
                                       l_rset.getString(35),
                                       l_rset.getInt(36),
                                       l_rset.getString(37),
                                       l_rset.getString(44),
                                       l_rset.getString(51),
                                       l_rset.getInt(38),
                                       l_rset.getString(39),
                                       l_rset.getTimestamp(48), l_rset.getString(54), l_rset.getTimestamp(56),
                                       l_dbcon.getPoolID(), l_storageFilter);

                        // The revisions table is replaced, so the returned File holds exactly one
                        // revision: the one read from this row.
                        l_file.m_revisions = new IntHashtable<>();
                        // A target of -1 means the latest version. A specific version number is
                        // kept as the target only when an older revision was read. For example, if
                        // version 3 is read and the latest is 5, the target is 3; if version 5 is
                        // read and the latest is 5, the target is -1.
                        l_file.setFileVersionTarget(l_requestedVersion == l_file.getLatestFileVersion() ? -1 : l_requestedVersion);
                        l_file.m_revisions.put(l_requestedVersion, l_rev);
                    }
                    if (XSSLog.m_bFileSysEntryTrace) {
                        XSSLog.log(17, "DirectoryEntry:1804 (getDirectoryEntryWithRevisionFromFullPath", "Found valid instance for directory entry " + p_fullPath + " on virtual server " + p_virtualServer.getName());
                    }
                    return l_dirent;
                }
                    
                if (XSSLog.m_bFileSysEntryTrace) {
                    XSSLog.log(17, "DirectoryEntry:1812 (getDirectoryEntryWithRevisionFromFullPath", "First result set empty for  " + p_fullPath + " on virtual server " + p_virtualServer.getName());
                }
                return null;
            } finally {
                // l_rset may have been swapped for the second query's result set, so only the last
                // one opened is closed here. The first is closed explicitly before the swap.
                if (l_rset != null)
                    l_rset.close();
            }
        } catch (InternalException l_ie) {
            XSSLog.logException(19, "DirectoryEntry:1785", l_ie);
            throw new StorageServerException("DirectoryEntry:1786", l_ie, p_context);
        } catch (VersionException l_ve) {
            throw new StorageServerException("DirectoryEntry:1788", l_ve, p_context);
        } catch (EntryConditionsException l_ve) {
            throw new StorageServerException("DirectoryEntry:1790", l_ve, p_context);
        } catch (StorageServerException l_se) {
            throw l_se;
        } catch (BridelinException l_xe) {
            throw new StorageServerException("DirectoryEntry:2676", l_xe, p_context);
        }
    }

    
    /**
     * Changes only the recorded file size of this entry. If the size differs, the entry is locked
     * and marked as updated now by the context user.
     * 
     * @param p_size
     *            Physical file size of the file on storage
     * @throws StorageServerException
     * @throws InvalidRequestException
     */
    public void changeFileSize(long p_size) throws StorageServerException, InvalidRequestException
    {
        // When the size is unchanged, nothing is locked and the update time and updater stay as
        // they were.
        if(m_fileSize!=p_size) {
            // The entry is locked and marked before any field changes, so the new values are part
            // of the pending change.
            lockAndMarkForChange();
            m_fileSize=p_size;
            m_lastUpdateDate=ServletUtil.getGMT();
            try {    
                // If the principal lookup fails, the new size and update time have already been
                // set on this object when the exception is thrown.
                m_lastUpdatedBy=PrincipalIDCache.getInternalPrincipalID(getDocstoreName(),m_context.getContextUser(),m_context);
            } catch(BridelinException l_xe) {
                throw new StorageServerException("DirectoryEntry:1787",l_xe,m_context);
            }
        }
    }

    /**
     * Updates only the hasSubscriptions flag of this entry, locking it if the value changes.
     * 
     * @param p_hasSubscriptionsShouldBe
     *            should the hasSubscriptions flag be set?
     * @throws BridelinException
     */
   public void changeHasSubscriptionsFlag(boolean p_hasSubscriptionsShouldBe) throws BridelinException {
      // Only a real change locks the entry. Setting the flag to its current value does nothing.
      if(m_hasSubscriptions != p_hasSubscriptionsShouldBe) {
         lockAndMarkForChange();
         m_hasSubscriptions = p_hasSubscriptionsShouldBe;
      }
   }

    
   /**
    * This is the name the entry had before it was overwritten and renamed. It may be null.
    */
   public String getPreOverwriteName() { return m_preOverwriteName; }

   
    /**
    * Associates the given {@link DocumentClass} with this <code>DirectoryEntry</code>.  During the set,
    * all properties of the old <code>DocumentClass</code> that do not exist in the given
    * <code>DocumentClass</code> WILL BE DELETED from this entry.
    * @param p_docClass The class to set. Passing null will remove the class.
    */
   public void internalSetDocumentClass(DocumentClass p_docClass)
         throws EntryPermissionDeniedException, StorageServerException, UnsupportedPropertyException, InvalidRequestException,
            DuplicatePropertyException, PropertyValueFormatException, PropertyWriteException, InvalidPropertyValueException, InternalException
   {
      // The entry is locked even when the class turns out to be unchanged and nothing else is
      // done.
      lockAndMarkForChange();

      // The current class must be loaded before comparing, otherwise m_documentClass could look
      // unset and trigger a spurious change.
      populateDocumentClass();        
      // True when exactly one side is null, or when both are set and not equal. Two nulls or equal
      // classes skip all work.
      if( (p_docClass != null && m_documentClass == null) || 
          (p_docClass == null && m_documentClass != null) || 
          (p_docClass != null && m_documentClass != null && !p_docClass.equals( m_documentClass ))) {
         
         LongArrayProperty l_docClassProp = getDocumentClassProperty();                     
         
         //If the new class is null we want to get rid of the property
         Long[] l_propValue = null;
         if( p_docClass != null ) {
            // The class is stored as a single-element long array holding the class id. For
            // example, class id 12 becomes {12L}.
            l_propValue = new Long[] {Long.valueOf( ( (DocumentClassImpl)p_docClass ).getID() )};
         }
         
         //If we don't have a doc class prop, and the new class isn't null we need to create the prop
         if( l_docClassProp == null ) {
            //only create the property if we have a value
            if( l_propValue != null ) {
               //reflect the new doc class in the property table
               l_docClassProp = createDocumentClassProperty( l_propValue);
            }
         } else { //the property exists, so delete it if we have a null doc class or update the value otherwise
                        
            try {               
               if( l_propValue != null ) {                  
                  // The class property itself is written with permission checks off. The old-only
                  // properties below are deleted with checks on.
                  l_docClassProp.setLongValues(l_propValue,false,m_context);
               } else {
                  deleteProperty(l_docClassProp,false,m_context);
               }
               
               //now that we know the doc class was changed, look for Properties that are in the old doc class and not in the new
               if(m_documentClass != null) {
                  DocumentClassProperty[] l_oldDocClassProperties = m_documentClass.getDocumentClassProperties(); 
                  List l_newDocClassProperties = null;
                  if( p_docClass != null ) {
                     l_newDocClassProperties = Arrays.asList(DocumentClassPropertyManager.getPropertyDefinitions(p_docClass.getDocumentClassProperties(),m_context));
                  }                 

                  Property l_toDelete = null;
                  PropertyDefinition l_oldPropertyDefinition = null;
                  
                  for(int i=0; i<l_oldDocClassProperties.length; i++) {
                     
                     l_oldPropertyDefinition = l_oldDocClassProperties[i].getDefinition( m_context );
                              
                     // A null list (the class is being removed) means every property of the old
                     // class is deleted.
                     if(l_newDocClassProperties == null || !l_newDocClassProperties.contains(l_oldPropertyDefinition)) {
                        // Properties are read without permission checks so that ones the user
                        // cannot see are still found. The delete below then applies the permission
                        // check.
                        l_toDelete = getProperty(l_oldPropertyDefinition,false,m_context);
                        if(l_toDelete != null) {
                           try {
                              deleteProperty(l_toDelete,true,m_context);
                           } catch(PropertyException l_pwe) {
                              //pass permission errors on unchanged, wrap anything else
                              BridelinException l_causing = l_pwe.getCausingException();
                              // A permission denial is thrown as EntryPermissionDeniedException so
                              // callers can tell it apart from other failures. Everything else is
                              // wrapped.
                              if(l_causing instanceof EntryPermissionDeniedException) {
                                 throw (EntryPermissionDeniedException)l_causing;
                              } else {
                                 throw new StorageServerException("DirectoryEntry:2254, PropertyOwnerException Problem",l_causing,m_context);
                              }
                           }
                        }
                     }
                  }
               }
            } catch( BridelinException l_xe ) {
               // StorageServerExceptions raised inside, including the wrapped ones above, pass
               // through unchanged. Other Bridelin errors get the class-setting error code.
               if( l_xe instanceof StorageServerException ) {
                  throw (StorageServerException)l_xe;
               } else {
                  throw new StorageServerException("DirectoryEntry:2314 - Error Setting DocumentClassImpl.", l_xe, m_context);
               }
            }
         }
         // The in-memory class is updated only after every property change above has succeeded. A
         // thrown exception leaves the old class recorded.
         m_documentClass = p_docClass;
      }
   }

   
    //**********************************************************************//
    //********** Property Set implementation **********//******************//
    //**********************************************************************//

   @Override
   public Property[] getProperties(boolean p_checkPermissions, Context p_context) throws StorageServerException {
       // Every property operation is delegated to m_propertyStore, which must be set before any of
       // these methods is called.
       return m_propertyStore.getProperties(p_checkPermissions, p_context);
    }

   
    @Override
    public Property getProperty(PropertyDefinition p_propDef, boolean p_checkPermissions, Context p_context) throws StorageServerException {
       return m_propertyStore.getProperty(p_propDef, p_checkPermissions, p_context);
    }

    @Override
    public Property addProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       // Permission checking, duplicate detection and value validation for added properties all
       // happen in the property store. This method only forwards the call.
       return m_propertyStore.addProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public StringProperty addStringProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addStringProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public StringArrayProperty addStringArrayProperty(PropertyDefinition p_propDef, String[] p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addStringArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public ShortStringProperty addShortStringProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addShortStringProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public ShortStringArrayProperty addShortStringArrayProperty(PropertyDefinition p_propDef, String[] p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addShortStringArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public LongProperty addLongProperty(PropertyDefinition p_propDef, Long p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addLongProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public LongArrayProperty addLongArrayProperty(PropertyDefinition p_propDef, Long[] p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addLongArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public BigDecimalProperty addBigDecimalProperty(PropertyDefinition p_propDef, BigDecimal p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addBigDecimalProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public BigDecimalArrayProperty addBigDecimalArrayProperty(PropertyDefinition p_propDef, BigDecimal[] p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addBigDecimalArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public BooleanProperty addBooleanProperty(PropertyDefinition p_propDef, Boolean p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addBooleanProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public BooleanArrayProperty addBooleanArrayProperty(PropertyDefinition p_propDef, Boolean[] p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addBooleanArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public TimestampProperty addTimestampProperty(PropertyDefinition p_propDef, Timestamp p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addTimestampProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

	
	private boolean m_checkConditions=true;

	/**
	 * Removes every trash bookkeeping property: the trashed date, original users and permissions,
	 * deleted-by, original owner, entry id and oldest version date. Each one is deleted only if it
	 * is present, so calling this on an entry that was never trashed does nothing. Errors are
	 * logged, not thrown, so a failure part way leaves the remaining properties in place.
	 */
	public void removeTrashProperties()
	{
		try
		{
			// mark the property owner as possibly having dead properties
			m_propertyStore.getPropertyOwner().changeMayHaveDeadProperties(true);

			PropertyDefinition datePropertyDef = TrashUtil.getTrashDatePropertyDef(m_context);
			TimestampProperty dateProperty = (TimestampProperty)getProperty(datePropertyDef, false, m_context);
			if (dateProperty != null)
			{
				deleteProperty(dateProperty, false, m_context);
			}

			PropertyDefinition userPermissionsPropertyDef = TrashUtil.getTrashOriginalPermissionUsersPropertyDef(m_context);
			Property userPermissionsProperty = getProperty(userPermissionsPropertyDef, false,  m_context);
			if (userPermissionsProperty != null)
			{
				deleteProperty(userPermissionsProperty, false,  m_context);
			}
			
			PropertyDefinition permissionsPropertyDef = TrashUtil.getTrashOriginalPermissionsPropertyDef(m_context);
			Property permissionsProperty = getProperty(permissionsPropertyDef, false,  m_context);
			if (permissionsProperty != null)
			{
				deleteProperty(permissionsProperty, false,  m_context);
			}

			PropertyDefinition deletedByPropertyDef = TrashUtil.getTrashDeletedByPropertyDef(m_context);
			Property deletedByProperty = getProperty(deletedByPropertyDef, false,  m_context);
			if (deletedByProperty != null)
			{
				deleteProperty(deletedByProperty, false,  m_context);
			}
			
			PropertyDefinition originalOwnerPropertyDef = TrashUtil.getTrashOriginalOwnerPropertyDef(m_context);
			Property originalOwnerProperty = getProperty(originalOwnerPropertyDef, false,  m_context);
			if (originalOwnerProperty != null)
			{
				deleteProperty(originalOwnerProperty, false,  m_context);
			}

			PropertyDefinition entryIdPropertyDef = TrashUtil.getTrashEntryIdPropertyDef(m_context);
			Property entryIdProperty = getProperty(entryIdPropertyDef, false,  m_context);
			if (entryIdProperty != null)
			{
				deleteProperty(entryIdProperty, false,  m_context);
			}
			
			PropertyDefinition overwrittenOldVerPropertyDef = TrashUtil.getTrashOldestVerDatePropertyDef(m_context);
			Property oldVerProperty = getProperty(overwrittenOldVerPropertyDef, false, m_context);
			if (oldVerProperty != null)
			{
				deleteProperty(oldVerProperty, false, m_context);
			}
		}
		catch (BridelinException e)
		{
			XSSLog.logException(0, "DirectoryEntry:4034", e);
		}
	}

	
	public boolean isCheckConditions() {
		return m_checkConditions;
	}

	public void createTrashCan(String trashCanPath) throws StorageServerException, InvalidRequestException, InvalidTrashCanException
	{			
		boolean makeNew = false;
		trashCanPath = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(trashCanPath);
		if (!InternalFileSystemUtil.isPathValid(trashCanPath,false))
			throw new InvalidTrashCanException(trashCanPath, m_context);

		
		// first, let's check to see if the trash can exists
		DirectoryEntry findTrashCan = DirectoryEntry.findNormalized(m_virtualServer, trashCanPath, false, m_context);
		
		if (findTrashCan != null)
		{
			makeNew = true;
			// A plain file at the trash can path blocks creating a directory there. It is locked
			// and deleted under the admin security manager, so the caller's own permissions on
			// that file do not matter.
			if (findTrashCan instanceof File)
			{
				FileSystemSecurityManager6 smgr = null;
				try {
					lockEntriesForDeleteOperation(m_virtualServer, trashCanPath, true, m_context);
				} catch (NoSuchParentDirectoryException e) {
					throw new StorageServerException("Locking for delete operation failed.",e,getContext());
				}
				try
				{	// need to override security					
					smgr = getContext().getContextFileSystemSecurityManager6();
					findTrashCan.m_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
					findTrashCan.deleteNode(false, true, false);
				}
				catch (Exception e)
				{
					throw new StorageServerException("DirectoryEntry:2643",e,m_context);
				}
				finally
				{
					// smgr stays null if reading the current manager failed. In that case there is
					// nothing to put back, and the admin manager set on findTrashCan's context is
					// left in place.
					if (smgr != null)
						findTrashCan.m_context.setFileSystemSecurityManager6(smgr);
				}
				
				makeNew = false;
			}
		}
				
		// makeNew is true only when an entry that is not a File already sits at the path. In that
		// case the existing entry is kept as the trash can and nothing is created. When a File was
		// there, it has just been deleted and creation goes ahead.
		if (makeNew)
			return;
		
		// okay if we get here we can create the trash can
		DirectoryEntry trashCanDir = null;
		// The admin manager is installed for the whole create sequence. Every exit after this
		// point, including the early throw when no parent is found, must restore smgr, or the
		// context keeps admin rights.
		FileSystemSecurityManager6 smgr = m_context.getContextFileSystemSecurityManager6();
		m_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
		
		try
		{
			DirectoryEntry parent = DirectoryEntry.find(m_virtualServer, FileSystemUtil.getParentFullName(trashCanPath), true, m_context);
			if (parent == null)
			{
				throw new StorageServerException("DirectoryEntry:2658", m_context);
			}

			String parentOwnerPrincipalID = PrincipalIDCache.getPrincipalID(getDocstoreName(), parent.m_ownerPrincipalID, m_context).getPrincipalID();	
			
			String trashParent = FileSystemUtil.getParentFullName(trashCanPath);
			// A trash can directly under the root is created as a top-level directory. Deeper
			// paths are created as a normal directory inside the existing parent, owned by the
			// parent's owner.
			if (trashParent.equals("/"))
			{
				trashCanDir = (Directory) TopLevelDirectory.create(m_virtualServer, trashCanPath, m_docStore, -1L, -1L, false, false, "NO_USER@PUBLIC", null, -1, "trash", m_context, null, FileSystem.UnicodeNorm.FAIL).getFileSystemDirectory(false, m_context);
			}
			else
			{
				trashCanDir = Directory.create(m_virtualServer, FileSystemUtil.getParentFullName(trashCanPath), FileSystemUtil.getBaseName(trashCanPath), m_context,
						null,false ,true, null, null ,  DirectoryEntry.TRASH_OP.TRASH, false,
						false, parentOwnerPrincipalID, 0L, null, null, false, -1, null, "trash", FileSystem.UnicodeNorm.OVERWRITE);
			}
			
			// Condition checks are switched off on the new directory so the trash can setup and
			// the permission changes below are not blocked by them.
			trashCanDir.setCheckConditions(false);

			((Directory) trashCanDir).changeTrashcan("");
			
			TrashUtil.getOverwrittenFilesDirNameAndSetProperty(trashCanPath, getVirtualServer(),m_context);

			// clear the trash can's permissions, except the owner's
			AccessControlEntry l_aces[] = trashCanDir.getPrincipalAccessControlEntries();

			// Every access control entry except OWNER@PUBLIC is removed. Only the owner entry
			// stays, so the trash can does not inherit access from the parent.
			for (AccessControlEntry l_ace : l_aces)
			{
				if (!l_ace.getPrincipalID().equals("OWNER@PUBLIC"))
				{
					trashCanDir.deleteAccessControlEntry(l_ace.getPrincipalID());
				}
			}
		}
		catch (BridelinException e)
		{
			// Name errors from creation surface as InvalidTrashCanException. Storage errors are
			// rethrown unchanged, and anything else is wrapped.
			if (e instanceof InvalidEntryNameException)
			{
				throw new InvalidTrashCanException("DirectoryEntry:2984 - The trash can path is invalid", e, m_context); // the trash can path is invalid
			}
			else if (e instanceof StorageServerException)
			{
				throw (StorageServerException) e;
			}
			else
			{
				throw new StorageServerException("DirectoryEntry:2669",e,m_context);
			}
		}
		finally
		{	// restore security manager
			m_context.setFileSystemSecurityManager6(smgr);
		}
	}

	/**
	 * Charges bytesChanged to quota in the database, then adds it to the cached size of each
	 * ancestor directory. A zero change skips both steps. A negative value is applied the same way
	 * and lowers the cached sizes.
	 */
	public void allocateQuota(long bytesChanged, String quotaDir) throws StorageServerException, InvalidRequestException, QuotaExceededException
	{
		if (bytesChanged == 0)
		{
			return;
		}

		JDBCConnection con = getConnection();
		try
		{
			DirectoryEntrySql direntSql = (DirectoryEntrySql) con.sqlClassLookup(m_className);
			direntSql.allocateQuota(con, bytesChanged, this, quotaDir, m_context);

			String name = m_direntName;
			// For an entry directly under the root that carries a pre-overwrite name, the
			// ancestors are walked using that name instead.
			if (FileSystemUtil.getParentFullName(m_direntName).equals("/")
					&& getPreOverwriteName() != null)
				name = getPreOverwriteName();
			
			String parents[] = FileSystemUtil.parseName(name);

			StringBuffer currentDirectory = new StringBuffer("");
			boolean[] testPublic = new boolean[1];
			for (int i = 0; i < parents.length; i++)
			{
				// The last element of the parsed name is the entry itself and is skipped. For
				// example, /a/b/c.txt updates the cache for /a and /a/b. Ancestors not in the
				// cache are not touched.
				if (parents.length > i + 1)
				{
					currentDirectory.append("/" + parents[i]);
					DirectoryEntry dirEnt = findInCache(m_virtualServer, currentDirectory.toString(), m_context, testPublic);
					if (dirEnt != null)
					{
						dirEnt.m_fileSize += bytesChanged;
					}
				}
			}
		}
		catch (InternalException e)
		{
			throw new StorageServerException("DirectoryEntry:210", e, m_context);
		}
	}

	/**
	 * A null or blank content type is reported as an empty string, never as null.
	 */
	public String getFileContentType() throws StorageServerException 
	{
		if(StringUtils.isBlank(m_contentType)) 
			return ""; 
		else return m_contentType;
	}

	/**
	 * The lock and mark step runs before the write check, so the entry is held while it is checked
	 * and then changed.
	 */
	public void setFileContentType(String contentType)
			throws StorageServerException, EntryPermissionDeniedException, InvalidRequestException, InvalidContentTypeException
	{
		lockAndMarkForChange();
		checkAllForWrite();

		changeContentType(contentType);

	}


	public TimestampArrayProperty addTimestampArrayProperty(PropertyDefinition pd, Timestamp[] value, boolean override, Context context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException
	{
		return m_propertyStore.addTimestampArrayProperty(pd, value, override, context);
	}

	public XmlDeadProperty addXmlProperty(PropertyDefinition pd, String value, String lang, HashSet namespaces, boolean override, Context context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException
	{
		return m_propertyStore.addXmlProperty(pd, value, lang, namespaces, override, context);
	}

	public ClobDeadProperty addClobProperty(PropertyDefinition pd, String value, boolean override, Context context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException
	{
		return m_propertyStore.addClobProperty(pd, value, override, context);
	}

	public BlobDeadProperty addBlobProperty(PropertyDefinition p_propDef, InputStream p_value, boolean p_override, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException
	{
		return m_propertyStore.addBlobProperty(p_propDef,p_value,p_override,p_context);
	}

	
	public BlobDeadProperty addBlobProperty(PropertyDefinition p_propDef, byte[] p_value, boolean p_override, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException
	{
		return m_propertyStore.addBlobProperty(p_propDef,p_value,p_override,p_context);
	}

	
	/**
	 * Variant that uses this entry's own context. Lock, write and condition failures wrapped in a
	 * PropertyException are unwrapped and rethrown as their own types. Any other cause is wrapped
	 * in a StorageServerException.
	 */
	public XmlDeadProperty addXmlProperty(PropertyDefinition pd, String value, String lang, HashSet namespaces, boolean override) throws EntryLockedException, EntryWriteException, EntryConditionsException, StorageServerException, UnsupportedPropertyException, InvalidRequestException, DuplicatePropertyException, PropertyWriteException,	EntryPermissionDeniedException, PropertyValueFormatException, InvalidPropertyValueException
	{
		try
		{
			return addXmlProperty(pd, value, lang, namespaces, override, m_context);
		}
		catch (PropertyException poe)
		{
			BridelinException xe = poe.getCausingException();
			if (xe instanceof EntryLockedException)
			{
				throw (EntryLockedException) xe;
			}
			else if (xe instanceof EntryWriteException)
			{
				throw (EntryWriteException) xe;
			}
			else if (xe instanceof EntryConditionsException)
			{
				throw (EntryConditionsException) xe;
			}
			else if (xe instanceof EntryConditionsException)
			{
				throw (EntryConditionsException) xe;
			}
			else
			{
				throw new StorageServerException("DirectoryEntry:2362 -- PropertyOwnerException", poe, m_context);
			}
		}
	}

	/**
	 * Same unwrapping rules as the context-free addXmlProperty, applied to CLOB properties.
	 */
	public ClobDeadProperty addClobProperty(PropertyDefinition pd, String value, boolean override) throws EntryLockedException, EntryWriteException, EntryConditionsException, StorageServerException, UnsupportedPropertyException, InvalidRequestException, DuplicatePropertyException, PropertyWriteException, EntryPermissionDeniedException, PropertyValueFormatException, InvalidPropertyValueException
	{
		try
		{
			return addClobProperty(pd, value, override, m_context);
		}
		catch (PropertyException poe)
		{
			BridelinException xe = poe.getCausingException();
			if (xe instanceof EntryLockedException)
			{
				throw (EntryLockedException) xe;
			}
			else if (xe instanceof EntryWriteException)
			{
				throw (EntryWriteException) xe;
			}
			else if (xe instanceof EntryConditionsException)
			{
				throw (EntryConditionsException) xe;
			}
			else if (xe instanceof EntryConditionsException)
			{
				throw (EntryConditionsException) xe;
			}
			else
			{
				throw new StorageServerException("DirectoryEntry:2561 -- PropertyOwnerException", poe, m_context);
			}
		}
	}


	public void deleteProperty(Property p, boolean override, Context c) throws PropertyException, PropertyWriteException, StorageServerException
	{
		m_propertyStore.deleteProperty(p, override, c);
	}

	public Property addProperty(PropertyID p_propID, int p_propertyType, String p_value, String p_xmlLang, Set<Namespace> p_namespaces, boolean p_override, Context p_context )
	throws PropertyException,
	StorageServerException,
	UnsupportedPropertyException,
	InvalidRequestException,
	DuplicatePropertyException,
	PropertyWriteException,
	PropertyValueFormatException,
	InvalidPropertyValueException	
	{
		return m_propertyStore.addProperty( p_propID, p_propertyType, p_value, p_xmlLang, p_namespaces, p_override, p_context); 
	}

	
	
	/**
	 * p_xmlLang and p_namespaces are accepted but are not passed on to the property store.
	 */
	public Property addProperty(DeadPropertyDefinition p_propdef, String p_value, String p_xmlLang, HashSet p_namespaces, boolean p_override, Context p_context )
	throws PropertyException,
	StorageServerException,
	UnsupportedPropertyException,
	InvalidRequestException,
	DuplicatePropertyException,
	PropertyWriteException,
	PropertyValueFormatException,
	InvalidPropertyValueException	
	{
		return m_propertyStore.addProperty( p_propdef, p_value, p_override, p_context );
	}

	
	public void updateVersionProperties( int p_versionID, int p_fileID, Context p_context ) throws StorageServerException
	{
		m_propertyStore.updateVersionProperties(p_versionID, p_fileID, p_context);
	}

	
	public void copyVersionProperties( int p_versionID, int p_fileID, Context p_context ) throws StorageServerException
	{
		m_propertyStore.copyVersionProperties(p_versionID, p_fileID, p_context);
	}

	
	public Set<Namespace> getPropertyNamespaces(Context p_context) throws StorageServerException
	{
		return m_propertyStore.getPropertyNamespaces(p_context);
	}

	
	// InternalPropertyOwner interface implementation
	public int getPropertyOwnerType()
	{
		return 0;
	}

	public int getPropertyOwnerID(Context p_context)
	{
		return getID();
	}

	/**
	 * An entry with ID 0 keeps its properties in the BRIDELIN_POOL connection pool. Every other
	 * entry uses its docstore's pool.
	 */
	public String getConnectionPoolNameForPropertyStorage()
	{
		if (getID() != 0)
		{
			return getDocstoreName();
		}
		else
		{
			return "BRIDELIN_POOL";
		}
	}

	public void throwPropChangeEvent(PropertyDefinitionImpl p_prop, String newVal ) throws VetoEventException
	{
		// Each property event is added with the flag set to true. A listener can then veto the
		// change by throwing VetoEventException out of this method.
		ContextImpl conCopy = m_context;
		FileSystemEntryPropertyChangedEventImpl event = new FileSystemEntryPropertyChangedEventImpl( this, p_prop.getPropertyID(), newVal );
		conCopy.addEvent( event, true );
	}

	

	public void throwPropRemovedEvent(PropertyDefinitionImpl p_prop ) throws VetoEventException
	{
		m_context.addEvent( new FileSystemEntryPropertyRemovedEventImpl( this, p_prop.getPropertyID() ), true );
	}

	
	public void throwPropAddedEvent(PropertyDefinitionImpl p_prop, String value ) throws VetoEventException
	{
		m_context.addEvent( new FileSystemEntryPropertyAddedEventImpl(this, p_prop.getPropertyID(), value), true);
	}

	/**
	 * p_context is ignored. The lock is always taken on this entry's row through lockDBRow(1).
	 */
	public void lockOwner(Context p_context) throws StorageServerException
	{
		lockDBRow(1);
	}

	/**
	 * Maps each write-check failure to a PropertyException so that callers on the property side
	 * only have to handle one exception type.
	 */
	public void canWritePropertiesToPropertyOwner() throws PropertyException
	{
		try
		{
			checkAllForWrite();
		}
		catch (EntryWriteException ewe)
		{
			throw new PropertyException(ewe, m_context);
		}
		catch (EntryLockedException ele)
		{
			throw new PropertyException(ele, m_context);
		}
		catch (StorageServerException sse)
		{
			throw new PropertyException(sse, m_context);
		}
		catch (EntryConditionsException ece)
		{
			throw new PropertyException(ece, m_context);
		}
		catch (InvalidRequestException ire)
		{
			throw new PropertyException(ire, m_context);
		}
	}

	public boolean arePropertiesReadableOnPropertyOwner() throws StorageServerException
	{
		return m_context.isEntryReadable(this);
	}

   private boolean m_readTransactionEndedCheckEnabled = true;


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

  private DirectoryEntrySql m_direntSql;

  protected void copyProperties(DirectoryEntry p_fromDirent, int p_fromVersion, boolean p_copyNonVersionedProperties,
    Set<PropertyDefinition> p_propsNotToCopy)
      throws StorageServerException, EntryLockedException, EntryWriteException,
	     EntryConditionsException, InvalidRequestException, EntryPermissionDeniedException,
             PropertyValueFormatException
    {
      try
      {
        Property[] l_props;
        // The file version target must be set before the properties are read, so the properties
        // come from p_fromVersion and not from the current version.
        if (p_fromDirent instanceof File)
        {
          ((File)p_fromDirent).setFileVersionTarget(p_fromVersion);
        }

        if (p_copyNonVersionedProperties)
        {
          l_props = p_fromDirent.getProperties(false,m_context);
        }
        else
        {
          // This path copies only the versioned properties of the source.
          l_props = p_fromDirent.m_propertyStore.getVersionedProperties(p_fromDirent.m_context).getProperties(false,m_context);
        }

        for (int i=0;i<l_props.length;i++)
        {
          //only dead properties are expected here
          DeadProperty l_prop = (DeadProperty)l_props[i];
          // A null or empty exclusion set means every property is copied.
          if(p_propsNotToCopy != null && !(p_propsNotToCopy.size() ==0) && p_propsNotToCopy.contains(l_prop.getPropertyDefinition())){
            continue;
          }
          PropertyDefinition l_propDef=l_prop.getPropertyDefinition();
          // Classification properties are never copied here.
          if (isClassificationProperty(l_propDef)){
            continue;
          }

          //Don't create property if it already exists
          DeadProperty l_findProp = (DeadProperty)m_propertyStore.getProperty(l_propDef,false,m_context);
          //A unique ID property is added with an empty value, since copying the real value
          //would violate uniqueness as soon as the new property is added
          boolean l_isUniqueIdProp = false;
          if (l_propDef.getPropertyDefinitionValidator2() instanceof UniqueIDPropertyDefinitionValidator)
          {
            l_isUniqueIdProp = true;
          }

          if (l_findProp == null){
            // If the property is missing, it is created. A unique ID property gets "" in place of
            // the source value.
            m_propertyStore.internalAddProperty((DeadPropertyDefinition)l_propDef, (l_isUniqueIdProp) ? "" : l_prop.getNativeValue(), l_prop.getValueLang(), l_prop.getPropertyValueNamespaces(), false, false, m_context);
          }
          else
          {
            // An existing unique ID property keeps its own value. Every other existing property is
            // overwritten with the source value.
            if (!l_isUniqueIdProp)
            l_findProp.setNativeValue(l_prop.getNativeValue(), false, m_context);
          }
        }

      }
      catch (PropertyWriteException l_pwe)
      {
        // Any property write failure is reported as a write failure on this entry, under this
        // entry's name.
        throw new EntryWriteException(getVirtualServer(), getName(), m_context);
      }
      catch (DuplicatePropertyException l_dpe)
      {
        throw new StorageServerException("DirectoryEntry: 2661", l_dpe, m_context);
      }
      catch (RevisionNotFoundException l_rnfe)
      {
        throw new StorageServerException("DirectoryEntry: 2475", l_rnfe, m_context);
      }
      catch (BridelinException l_xe)
      {
        throw new StorageServerException("DirectoryEntry:2908", l_xe, m_context);
      }
    }

    protected static DirectoryEntry populateDirectoryEntry(VirtualServer p_virtualServer, String p_direntName, int p_ownerPrincipalID, Context p_context,
			String p_fileType, int p_direntID, int p_parentID, String p_contentType, String p_contentLanguage,
			boolean p_revisionable, boolean p_ownerDeleteable, boolean p_ownerWriteable, boolean p_ownerChildInheritDeleteable,
			boolean p_ownerChildInheritWriteable, java.sql.Timestamp p_creationDate, int p_createdBy,
			java.sql.Timestamp p_lastUpdateDate, int p_lastUpdatedBy, boolean p_readable, boolean p_writeable,
			boolean p_deleteable, boolean p_permissionable, boolean p_inheritReadable, boolean p_inheritWriteable,
			boolean p_inheritDeleteable, boolean p_inheritPermissionable, long p_fileSize, long p_quota,
			boolean p_quotaProtected, boolean p_logging, boolean p_hasLocks, boolean p_hasDeadProps, int p_latestVersion,
			String p_trashcanPath, String p_preMoveName, int p_highestVersion, boolean p_hasSubscriptions,
                        int p_lockDBRow, String p_docStore, int p_flags, int p_pathID, String p_lifecycleState,
                        int p_entryID)
					throws StorageServerException, EntryConditionsException, VersionException

    {

      DirectoryEntry l_dirent = internalPopulateDirectoryEntry(p_virtualServer, p_direntName, p_ownerPrincipalID, p_context,
			p_fileType, p_direntID, p_parentID, p_contentType, p_contentLanguage,
			p_revisionable, p_ownerDeleteable, p_ownerWriteable, p_ownerChildInheritDeleteable,
			p_ownerChildInheritWriteable, p_creationDate, p_createdBy,
			p_lastUpdateDate, p_lastUpdatedBy, p_readable, p_writeable,
			p_deleteable, p_permissionable, p_inheritReadable, p_inheritWriteable,
			p_inheritDeleteable, p_inheritPermissionable, p_fileSize, p_quota,
			p_quotaProtected, p_logging, p_hasLocks, p_hasDeadProps, p_latestVersion,
			p_trashcanPath, p_preMoveName, p_highestVersion, p_hasSubscriptions,
                        p_lockDBRow, p_docStore, p_flags, p_pathID, p_lifecycleState, p_entryID);

      //A null resource without locks is scheduled for removal and not returned
      if(l_dirent instanceof NullResource && !l_dirent.hasExistingLocks() && !StorageServerEventBrokerImpl.isProcessingAsyncEvent(p_context)){
        ((ContextImpl)p_context).addEvent(new RemoveNullResourceEventImpl( p_context.getContextUser().getPrincipalID(), l_dirent.getEntryID()), false);
        return null;
      }
      return l_dirent;

    }


    protected static DirectoryEntry internalPopulateDirectoryEntry(VirtualServer p_virtualServer, String p_direntName, int p_ownerPrincipalID, Context p_context,
			String p_fileType, int p_directoryEntryID, int p_parentID, String p_contentType, String p_contentLanguage,
			boolean p_revisionable, boolean p_ownerDeleteable, boolean p_ownerWriteable, boolean p_ownerChildInheritDeleteable,
			boolean p_ownerChildInheritWriteable, java.sql.Timestamp p_creationDate, int p_createdBy,
			java.sql.Timestamp p_lastUpdateDate, int p_lastUpdatedBy, boolean p_userReadable, boolean p_userWriteable,
			boolean p_userDeleteable, boolean p_userPermissionable, boolean p_userInheritReadable, boolean p_userInheritWriteable,
			boolean p_userInheritDeleteable, boolean p_userInheritPermissionable, long p_fileSize, long p_quota,
			boolean p_quotaProtected, boolean p_logging, boolean p_hasLocks, boolean p_hasDeadProps, int p_latestVersion,
			String p_trashcanPath, String p_preMoveName, int p_highestVersion, boolean p_hasSubscriptions,
                        int p_lockDBRow, String p_docStore, int p_flags, int p_pathID, String p_lifecycleState,
                        int p_entryID)
					throws StorageServerException

    {
      boolean l_foundInCache[] = new boolean[1];
      DirectoryEntry l_dirent;
      boolean l_putInCache=true;

      //An entry found in the cache is discarded if it is from a different docstore,
      //and returned as is if its DB row was locked in this session
      l_dirent = findInCache(p_virtualServer,p_direntName,p_context,l_foundInCache);

      // An entry cached for a different docstore is not reused. It is also not replaced in the
      // cache, because l_putInCache stays false below.
      if (l_dirent != null && !StringUtils.equals(l_dirent.getDocstoreName(),p_docStore))
      {
        l_putInCache = false;
        l_dirent = null;
      }
      // When the cached entry has a different ID, the checks below are skipped. The object is
      // still reused and repopulated, but it is not put into the cache again.
      if (l_dirent != null && l_dirent.getID()==p_directoryEntryID)
      {
        // A cached entry whose DB row was already locked in this session is returned untouched.
        // Its fields are not overwritten with the freshly read values, so changes made under that
        // lock stay in place.
        if (l_dirent.m_dbRowLocked==1 || l_dirent.m_dbRowLocked==2) {
          return l_dirent;
        }
        // The type codes are "D" for directory, "F" for file and "N" for null resource. A cached
        // object of another class means the cache and the DB disagree, and this fails rather than
        // handing out the wrong subclass.
        if ((p_fileType.equals("D") && !(l_dirent instanceof Directory)) ||
          (p_fileType.equals("F") && !(l_dirent instanceof File)) ||
          (p_fileType.equals("N") && !(l_dirent instanceof NullResource)))
        {
          throw new StorageServerException("DirectoryEntry:3742 - Conflicting file type found in cache: "+p_virtualServer.getName()+":"+p_direntName+" "+p_fileType+"   "+l_dirent,p_context);
        }

      }

      boolean l_entryIsInCache=true;
      if (l_dirent == null)
      {
        l_entryIsInCache = false;
        //not in cache, create the correct subclass of DirectoryEntry
        if (p_fileType.equals("D")) {
	           l_dirent = new Directory(p_virtualServer, p_direntName, p_ownerPrincipalID, p_context);
             // This flag enables the ancestor check below for every entry populated afterwards in
             // the same context.
             if (p_lockDBRow==2) {
                //Remember that there was a durable directory lock in this session
                ((ContextImpl)p_context).setInfinityLockedDirectoryInTransaction();
             }
        } else if (p_fileType.equals("F")) {
	           l_dirent = new File(p_virtualServer, p_direntName, p_ownerPrincipalID, p_context, p_revisionable, p_flags);
        } else {  //any other type is a null resource
	           l_dirent = new NullResource(p_virtualServer, p_direntName, p_ownerPrincipalID, p_context);
        }
      } else {
           // Externals are reset and flags reapplied because a reused cached object may hold state
           // from its earlier load.
           l_dirent.resetExternals();
           l_dirent.applyFlags(p_flags, p_revisionable);
      }
      //populate with data
      l_dirent.m_ID = p_directoryEntryID;
      l_dirent.m_parentID = p_parentID;
      l_dirent.m_contentType = p_contentType;
      l_dirent.m_contentLanguage = p_contentLanguage;
      l_dirent.m_ownerDeleteable = p_ownerDeleteable;
      l_dirent.m_ownerWriteable = p_ownerWriteable;
      l_dirent.m_ownerChildInheritDeleteable = p_ownerChildInheritDeleteable;
      l_dirent.m_ownerChildInheritWriteable = p_ownerChildInheritWriteable;
      l_dirent.m_creationDate = p_creationDate;
      l_dirent.m_createdBy = p_createdBy;
      l_dirent.m_lastUpdateDate = p_lastUpdateDate;
      l_dirent.m_lastUpdatedBy = p_lastUpdatedBy;
      l_dirent.m_userReadable = p_userReadable;
      l_dirent.m_userWriteable = p_userWriteable;
      l_dirent.m_userDeleteable = p_userDeleteable;
      l_dirent.m_userPermissionable = p_userPermissionable;
      l_dirent.m_userChildInheritReadable = p_userInheritReadable;
      l_dirent.m_userChildInheritWriteable = p_userInheritWriteable;
      l_dirent.m_userChildInheritDeleteable = p_userInheritDeleteable;
      l_dirent.m_userChildInheritPermissionable = p_userInheritPermissionable;
      l_dirent.m_fileSize = p_fileSize;
      l_dirent.m_quota = p_quota;
      l_dirent.m_quotaProtected = p_quotaProtected;
      l_dirent.m_logging = p_logging;
      l_dirent.m_hasLocks = p_hasLocks;
      l_dirent.m_hasDeadProperties = p_hasDeadProps;
      l_dirent.m_latestVersion = p_latestVersion;
      l_dirent.m_ownerPrincipalID = p_ownerPrincipalID;

      l_dirent.m_virtualServer = p_virtualServer;
      l_dirent.m_docStore = p_docStore;
      l_dirent.m_pathID = p_pathID;
      l_dirent.m_lifecycleState = p_lifecycleState;
      l_dirent.m_entryID = p_entryID;

      // A null trashcan path is stored as "".
      l_dirent.m_trashcanPath = coalesceToEmpty(p_trashcanPath);
      l_dirent.m_preMoveName=p_preMoveName;
      l_dirent.m_highestVersion=p_highestVersion;
      l_dirent.m_hasSubscriptions = p_hasSubscriptions;
      //Has a parent of the entry been locked in this session, creating a 'sticky' lock on the entry?
      if (((ContextImpl)p_context).isInfinityLockedDirectoryInTransaction() && p_lockDBRow != 2) {
        if (DirectoryEntryUtil.isSomeParentInfinityLocked(p_virtualServer,p_direntName, p_context)) {
          // The value 2 is kept on the cached object, so later lookups in the same transaction
          // return it early from the row-locked branch above.
          l_dirent.m_dbRowLocked = 2;  //This will stick in the cache
        } else {
          l_dirent.m_dbRowLocked = p_lockDBRow;
        }
      } else {
        l_dirent.m_dbRowLocked = p_lockDBRow;
      }

      //put the object into the transaction cache
      if (!l_entryIsInCache && l_putInCache ) {
        ((ContextImpl)p_context).putDirectoryEntryIntoCache(l_dirent);
      }

      return l_dirent;
    }


    /**
     * This counts the immediate children of p_parentFileId that the context user may read. It
     * returns 0 when the docstore has no connection or the query yields no row.
     */
    protected static int getNumberReadableImmediateChildren(int p_parentFileId, int p_virtualServerID, String p_docStore,
                                                            ContextImpl p_context) throws StorageServerException
    {
       int l_return=0;
       JDBCResultSetWrapper l_rset=null;
       String l_secClassName=p_context.getContextFileSystemSecurityManager6().getClass().getName();
       // Read-only mode holds only when the security manager's class is exactly
       // FileSystemStandardSecurityManager. A subclass does not match.
       boolean l_readOnly=l_secClassName.equals(FileSystemStandardSecurityManager.class.getName());

       try
       {
           try
           {
                JDBCConnection l_dbcon = p_context.getDBConnection(p_docStore);
                if (l_dbcon==null)
                {
                    return 0;
                }
                DirectoryEntrySql l_direntSql = (DirectoryEntrySql)l_dbcon.sqlClassLookup("com.bridelin.fileSystem.DirectoryEntry");
                if(XSSLog.m_bSqlReqTrace){
                  XSSLog.log(32,"DirectoryEntry:2253","getNumberReadableImmediateChildren ");
                }
                UserBase l_accessingUser = p_context.getContextUser();
                if(l_accessingUser == null){
                  throw new StorageServerException("DirectoryEntry:1521  Context has null user", p_context);
                }
                // The group membership digest is validated before the count is run.
                GlobalUserCacheManager.validateGroupMembershipDigest(l_accessingUser.getPrincipalID(),p_docStore,p_context);

                int l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID( l_dbcon.getPoolID(), l_accessingUser, p_context);
                String l_digest = "";
                //the group digest is only looked up when read only is true
                l_rset = l_direntSql.getNumberReadableImmediateChildren(l_dbcon,p_parentFileId,p_virtualServerID,l_internalPrincipalID,l_readOnly);
                // With no row, the count stays 0 and the digest stays "". In read-only mode an
                // empty digest then differs from any non-empty group digest and triggers a
                // refresh.
                if(l_rset.next())
                {
                    l_return = l_rset.getInt(1);
                    l_digest = l_rset.getString(2);
                }

                //since we only care when we are read only, we should check digest only in read only mode
                if (l_readOnly)
                {
                  if (checkDigestFor(l_accessingUser))
                  {
                    String l_groupDigest = getGroupDigest(l_accessingUser, p_context);
                    // if the digests are not the same, then our cached principals need to be updated
                    if (!l_groupDigest.equals(l_digest))
                    {
                        // no need to catch the exception if this fails;  let it drop down to outer catch
                        updateCachedPrincipals(p_docStore, l_accessingUser, l_digest);
                        // we might be able to just throw this away, but we are careful and close it also
                        l_rset.close();
                        // The field is cleared before the new query, so the finally block never
                        // closes the same result set twice.
                        l_rset = null;
                        //get the new results now
                        l_rset = l_direntSql.getNumberReadableImmediateChildren(l_dbcon,p_parentFileId,p_virtualServerID,l_internalPrincipalID,l_readOnly);
                        if (l_rset.next())
                        {
                          l_return = l_rset.getInt(1);
                        }
                    }
                  }
                }
            } //end of try around getting connection and sql
            finally
            {
                // This closes whichever result set is still open, including the one from the
                // repeated query.
                if(l_rset!=null){
		    l_rset.close();
		}
            }
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("DirectoryEntry:1854", p_context);
        }
        catch (StorageServerException l_se)
        {
           // This is rethrown as is, so the BridelinException handler below does not wrap it again.
           throw l_se;
        }
        catch (BridelinException l_xe)
        {
          throw new StorageServerException("DirectoryEntry:4845", l_xe, p_context);
        }
        return l_return;

    }



  protected DirectoryEntrySql getDirectoryEntrySql(JDBCConnection p_dbcon) throws StorageServerException{
    // The SQL helper is looked up once per instance and then reused for any connection passed in
    // later.
    if(m_direntSql==null){
      try{
        m_direntSql = (DirectoryEntrySql)p_dbcon.sqlClassLookup(m_className);
      }catch (InternalException l_ie){
        throw new StorageServerException("DirectoryEntry:470",
					 l_ie, m_context);
      }
    }
    return m_direntSql;
  }

  /**
   * The lock type is 0 with no locks and the lock's own type with exactly one lock. With two or
   * more locks it is 2, whatever their types.
   */
  protected void calculateLockType(){
    Enumeration l_enum;
    Lock l_lock;

    switch(getLocksSafely().size()){
      case 0:{
        m_lockType = 0;
        break;
      }
      case 1:{
        l_enum = getLocksSafely().elements();
        l_lock = (Lock)l_enum.nextElement();

        m_lockType = l_lock.getType();
        break;
      }
      default:{
        m_lockType = 2;
        break;
      }
    }
  }

  /**
   * Only a file and a directory conflict. A null resource can be overwritten by either, and either
   * can overwrite it.
   */
  protected void checkOverwriteType(DirectoryEntry p_to) throws DuplicateEntryException{

    if((this instanceof File && p_to instanceof Directory)
	|| (p_to instanceof File && this instanceof Directory)){

      throw new DuplicateEntryException("You can not overwrite a file with a directory"
				      + " or a directory with a file.", m_context);
    }
    return;
  }


  //loads locks from DB if we think we might have any
  protected void loadLocks() throws StorageServerException{
    // The loaded flag is set before the DB read. If loading throws, the DB is not retried for this
    // object.
    if (m_hasLocks && !m_locksLoadedFromDB){
      m_locksLoadedFromDB=true;
      m_locks=Lock.getLocksOnFile(this);
      // No locks in the DB clears m_hasLocks and the cached lock flags, so later calls skip the
      // lookup.
      if(m_locks.size() == 0){
        m_hasLocks = false;
        clearCachedLockFlags();
      }
      else
      {
        calculateLockType();
      }
    }
  }

  /**
   * This never returns null. It creates an empty table on first use, so callers can size or
   * enumerate it before any locks are loaded.
   */
  protected Hashtable<String,Lock> getLocksSafely(){
    if(m_locks == null ){
      m_locks = new Hashtable();
    }
    return m_locks;
  }

  /**
   * The base class has no special locks.
   */
  protected int getSpecialLockCount(){
    return 0;
  }

  /**
   * The entry is locked and marked changed only when the value actually differs. Setting the same
   * user again causes no write.
   */
  protected void changeLastUpdatedBy(int p_lastUpdatedBy) throws StorageServerException{
    if (m_lastUpdatedBy!=p_lastUpdatedBy){
      lockAndMarkForChange();
      m_lastUpdatedBy=p_lastUpdatedBy;
    }
  }

  protected LongArrayProperty getDocumentClassProperty()  throws StorageServerException{
    LongArrayProperty l_prop = (LongArrayProperty) getProperty(DocumentClassImpl.getDocumentClassPropertyDefinition(m_virtualServer,m_context),false,m_context);
    return l_prop;
  }//end of getDocumentClassProperty()

  protected LongArrayProperty createDocumentClassProperty(Long[] p_initialValue) throws EntryPermissionDeniedException, StorageServerException, UnsupportedPropertyException, InvalidRequestException, DuplicatePropertyException, PropertyValueFormatException, PropertyWriteException, InvalidPropertyValueException  {
    try{
      return addLongArrayProperty(DocumentClassImpl.getDocumentClassPropertyDefinition(m_virtualServer,m_context), p_initialValue, false, m_context);
    }catch (PropertyException l_poe){
      // A permission failure inside the property layer is rethrown as itself, so callers can catch
      // it directly. Every other cause is wrapped as a StorageServerException.
      BridelinException l_causing = l_poe.getCausingException();
      if(l_causing instanceof EntryPermissionDeniedException){
        throw (EntryPermissionDeniedException) l_causing;
      }else{
        throw new StorageServerException("DirectoryEntry:3362, PropertyOwnerException", l_causing, m_context);
      }
    }

  }//end of createDocumentClassProperty()

	protected void populateDocumentClass() throws StorageServerException, InternalException
	{
		if (m_documentClass == null)
		{
			LongArrayProperty l_docStoreProp = getDocumentClassProperty();
			if (l_docStoreProp != null)
			{
				Long[] l_values = l_docStoreProp.getLongValues();
				if (l_values.length > 0)
				{
					// Only the first value counts, so a property holding several IDs still yields
					// one document class. The long is cut to int by intValue.
					int l_docClassID = l_docStoreProp.getLongValues()[0].intValue();
					m_documentClass = DocumentClassImpl.find(l_docClassID, m_context);
				}
			}
		}
	}

	protected void setDocumentClassProperty() throws StorageServerException
	{
		try
		{
			// A null document class maps to a null value, which removes an existing property below
			// rather than storing an empty array.
			Long[] l_value = ((m_documentClass == null) ? null : new Long[]{ Long.valueOf(((DocumentClassImpl)m_documentClass).getID())});
			LongArrayProperty l_docClassProp = getDocumentClassProperty();
			if (l_docClassProp == null)
			{
				// With no stored property and no class there is nothing to write, so no empty
				// property gets created.
				if (l_value != null)
				{
					l_docClassProp = createDocumentClassProperty(l_value);
				}
			}
			else
			{
				try
				{
					if (l_value != null)
					{
						l_docClassProp.setLongValues(l_value, false, m_context);
					}
					else
					{
						deleteProperty(l_docClassProp, false, m_context);
					}
				}
				catch (BridelinException l_xe)
				{
					// StorageServerException is passed on unchanged. Any other BridelinException is
					// wrapped so callers only see StorageServerException.
					if (l_xe instanceof StorageServerException)
					{
						throw (StorageServerException) l_xe;
					}
					throw new StorageServerException("DirectoryEntry:3658 - Error Setting DocumentClassImpl.", l_xe, m_context);
				}
			}
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException) l_xe;
			}
			throw new StorageServerException("DirectoryEntry:3663", l_xe, getContext());
		}
	}

	protected void internalSetOwner(String p_ownerPrincipalID) throws StorageServerException {
		int l_internalNewPrincipalID;
		try
		{
			// The external principal ID is turned into the internal numeric ID first. If that
			// lookup fails, nothing on the entry changes.
			l_internalNewPrincipalID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(getDocstoreName(), p_ownerPrincipalID, m_context);
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("DirectoryEntry:3472", l_ie, m_context);
		}
		if (m_ownerPrincipalID != l_internalNewPrincipalID)
		{
                        // Lock and mark as changed only when the owner really differs, so setting
                        // the same owner again leaves the entry unmodified.
                        lockAndMarkForChange();
			this.m_ownerPrincipalID = l_internalNewPrincipalID;
			m_secCache[1] = null;
			// Drop the cached owner principal so the next lookup resolves the new owner.
			m_ownerPrincipal = null;
		}
	}

	/**
	 * Returns a pathname indicating the nearest common parent directory of this DirectoryEntry and p_other
	 */
	protected String getNearestCommonParentPath(DirectoryEntry p_other)
	{
		//note it's possible that p_other is me, but that's ok
		String[] l_thisDirs = FileSystemUtil.parseName(this.m_direntName);
		String[] l_otherDirs = FileSystemUtil.parseName(p_other.m_direntName);
		StringBuffer l_commonPath = new StringBuffer();

		// The loop walks matching path components from the root and stops at the first mismatch.
		// For example, /a/b/c and /a/b/d give "/a/b". Paths with no common component give "", and
		// the same entry gives its own full path.
		for (int l_count = 0; l_count < l_thisDirs.length && l_count < l_otherDirs.length ; l_count++)
		{
			if (l_thisDirs[l_count].equals(l_otherDirs[l_count]))
			{
				l_commonPath.append("/");
				l_commonPath.append(l_thisDirs[l_count]);
			}
			else
			{
				break;
			}
		}

		return l_commonPath.toString();
	}

	protected void clearPermissions(AccessControlEntry l_ace) throws BridelinException
	{
		// All four permission flags are set to false rather than the entry being removed, so the
		// principal stays listed with no rights.
		l_ace.setAccessControlEntry(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
	}

	public void populateAccessControlEntry() throws StorageServerException, InvalidRequestException
	{
		if (m_accessControlEntry == null)
		{
			// A concatenated ACL string preloaded with the entry is tried first. It may fill
			// m_accessControlEntry and save the database query.
			if (m_concatinatedAccessControlEntryString != null)
			{
				//there's a concatenated ACL string, parse it
				parseACLString(m_concatinatedAccessControlEntryString, this);
			}

			if (m_accessControlEntry == null) // still not there, so look for it in database
			{
				m_accessControlEntry = new Hashtable<Integer,AccessControlEntry>();
				// The owner entry is always added under the fixed ID 4 before the database rows
				// are read. A row for principal 4 in the result set replaces it.
				int l_ownerPrincipalID = 4;// 4 is the owner principal ID

				if(m_type.equals("D"))
				{
					// Owner read and permission rights, and their inherited forms, are always
					// true. Only write and delete come from the owner flags.
					m_accessControlEntry.put(l_ownerPrincipalID,new DirectoryAccessControlEntryImpl(this, l_ownerPrincipalID,
							true, isOwnerWriteable(), isOwnerDeleteable(), true,
							true,  isOwnerChildInheritWriteable(), isOwnerChildInheritDeleteable(), true));
				}
				else
				{
					m_accessControlEntry.put(l_ownerPrincipalID,new AccessControlEntryImpl(this, l_ownerPrincipalID,
							true, isOwnerWriteable(), isOwnerDeleteable(),true));
				}

				JDBCConnection l_dbcon = getConnection();
				DirectoryEntrySql l_direntSql = getDirectoryEntrySql(l_dbcon);
				JDBCResultSetWrapper l_rset = null;
				AccessControlEntry l_aclEntry = null;
				try
				{
					try
					{
						l_rset = l_direntSql.populateAccessControlEntry(l_dbcon, this.m_ID);
						while(l_rset.next())
						{
							int l_principalID = l_rset.getInt(1);
							// A permission flag column is true only when it is exactly "Y". Any
							// other value counts as false, and a null column throws
							// NullPointerException.
							boolean l_readable = l_rset.getString(2).equals("Y");
							boolean l_writeable = l_rset.getString(3).equals("Y");
							boolean l_deleteable = l_rset.getString(4).equals("Y");
							boolean l_permissionable = l_rset.getString(5).equals("Y");

							if(this.m_type.equals("D"))
							{
								// Columns 6 to 9 hold the child inheritance flags and are read
								// only for directories.
								boolean l_childInheritReadable = l_rset.getString(6).equals("Y");
								boolean l_childInheritWriteable = l_rset.getString(7).equals("Y");
								boolean l_childInheritDeleteable = l_rset.getString(8).equals("Y");
								boolean l_childInheritPermissionable = l_rset.getString(9).equals("Y");
								l_aclEntry = new DirectoryAccessControlEntryImpl(this, l_principalID,
										l_readable,l_writeable,l_deleteable,l_permissionable,
										l_childInheritReadable,l_childInheritWriteable,l_childInheritDeleteable,l_childInheritPermissionable);
							}
							else
							{
								l_aclEntry = new AccessControlEntryImpl(this, l_principalID, l_readable, l_writeable, l_deleteable, l_permissionable);
							}

							// Entries whose principal fails validation are kept apart in
							// m_invalidACL and never placed in the live ACL map.
							if(aceUserIsValid(l_principalID))
							{
								m_accessControlEntry.put(l_principalID, l_aclEntry);
							}
							else
							{
								if (m_invalidACL == null)
								{
									m_invalidACL = new ArrayList<AccessControlEntry>(1);
								}
								m_invalidACL.add(l_aclEntry);
							}
						}
					}
					finally
					{
						// The result set is closed even when a row fails to parse, before any
						// InternalException is wrapped.
						if (l_rset != null) { l_rset.close(); }
					}
				}
				catch (InternalException l_ie)
				{
					throw new StorageServerException("DirectoryEntry:2925", l_ie, m_context);
				}
			}
		}
		// This trace is logged on every call, including when the ACL was already cached and
		// nothing was loaded.
		if (XSSLog.m_bFileSysEntryTrace)
		{
			XSSLog.log(17, "DirectoryEntry:2929",  "Populated internal access control entry for " + m_direntName + " on " + m_virtualServer.getName());
		}
	}

	protected void setName(String p_name) throws StorageServerException
	{
		lockAndMarkForChange();
		// Changing the name, file name, parent or path ID sets m_urlChanged. That flag blocks
		// resetExternals until the change is cleared.
		m_urlChanged = true;
		m_direntName = p_name;
	}

	protected String getFileName()
	{
		return m_fileName;
	}

	protected void setFileName(String p_name) throws StorageServerException
	{
		lockAndMarkForChange();
		m_urlChanged = true;
		m_fileName = p_name;
	}

	protected void setParentID(int p_id) throws StorageServerException
	{
		lockAndMarkForChange();
		m_urlChanged = true;
		m_parentID = p_id;
	}

	protected void setPathID(int p_id) throws StorageServerException
	{
		lockAndMarkForChange();
		m_urlChanged = true;
		m_pathID = p_id;
	}

	/**
	 * Sets the field directly, without locking or marking for change, so nothing is written for
	 * this assignment.
	 */
	protected void setParentIDNoUpdate(int p_parentID)
	{
		m_parentID = p_parentID;
	}

	/**
	 *  Helper method to set trash-related properties.
	 */
	protected void setTrashProperties( String p_originalOwnerPrincipalId )
	{
		try
		{
			// Trash date
			PropertyDefinition l_datePropDef = TrashUtil.getTrashDatePropertyDef( m_context );
			// The trash date is stored in GMT.
			Timestamp l_now = ServletUtil.getGMT();

			// Each trash property is created if it is missing and overwritten if present, so
			// trashing the same entry again updates the values instead of failing.
			TimestampProperty l_dateProp = ( TimestampProperty )getProperty(l_datePropDef, false, m_context);
			if ( l_dateProp == null )
			{
				addTimestampProperty( l_datePropDef, l_now, false, m_context);
			}
			else
			{
				l_dateProp.setTimestampValue(l_now, false, m_context);
			}

			PropertyDefinition l_deletedbyDef = TrashUtil.getTrashDeletedByPropertyDef( m_context );
			StringProperty l_deletedbyProp = ( StringProperty )getProperty(l_deletedbyDef, false, m_context);
			String l_deletedBy = m_context.getContextUser().getPrincipalID();
			if ( l_deletedbyProp == null )
			{
				addStringProperty( l_deletedbyDef, l_deletedBy, false, m_context );
			}
			else
			{
				l_deletedbyProp.setPropertyValue(l_deletedBy, false, m_context);
			}

			PropertyDefinition l_ownerDef = TrashUtil.getTrashOriginalOwnerPropertyDef( m_context );
			StringProperty l_ownerProp = ( StringProperty )getProperty(l_ownerDef, false, m_context);
			String l_owner = p_originalOwnerPrincipalId;
			if ( l_ownerProp == null )
			{
				addStringProperty( l_ownerDef, l_owner, false, m_context);
			}
			else
			{
				l_ownerProp.setPropertyValue(l_owner, false, m_context);
			}
		}
		catch ( BridelinException l_e )
		{
			// Failures are logged and swallowed, so a trash operation does not stop because a
			// trash property could not be written.
			XSSLog.logException(0, "DirectoryEntry:3961", l_e );
		}
	}

	protected boolean isEntryRetentionable() throws BridelinException
	{
		UserBase l_principal = m_context.getContextUser();
		// Both the global setting and the virtual server setting must enable classification. The
		// user also needs permission rights on the entry plus the retention schedule ability.
		if (Parameters.isClassificationEnabled() && ClassificationManager.isClassificationEnabled(getVirtualServer()))
		{
			if (m_context.isEntryPermissionable(this))
			{
				Ability l_ability = RolesManager.findAbility( ClassificationManager.ABILITY_TO_SET_RETENTION_SCHEDULES_NAME, getVirtualServer(), m_context);
				return m_context.hasAbility(l_principal, l_ability, m_context);
			}
		}
		return false;
	}

	// An entry can be classified when classification is enabled, the user can write the entry,
	// and the user has the ability to classify files or directories, as fits the entry.
	protected boolean isEntryClassifiable() throws BridelinException
	{
		if (Parameters.isClassificationEnabled() && ClassificationManager.isClassificationEnabled(getVirtualServer()))
		{
			// The ability checked depends on the entry kind. An entry that is neither a file nor a
			// directory always gets false.
			if (this instanceof FileSystemFile)
			{
				if (m_context.isEntryWriteable(this))
				{
					Ability l_ability = RolesManager.findAbility( ClassificationManager.ABILITY_TO_CLASSIFY_FILES_NAME, getVirtualServer(), m_context);
					return m_context.hasAbility(m_context.getContextUser(), l_ability, m_context);
				}
			}
			else if (this instanceof FileSystemDirectory)
			{
				if (m_context.isEntryWriteable(this))
				{
					Ability l_ability = RolesManager.findAbility( ClassificationManager.ABILITY_TO_CLASSIFY_DIRECTORIES_NAME, getVirtualServer(), m_context);
					return m_context.hasAbility(m_context.getContextUser(), l_ability, m_context);
				}
			}
		}
		return false;
	}

	/**
	 *  Sets whether conditions are checked.
	 */
	protected void setCheckConditions(boolean p_check)
	{
		m_checkConditions = p_check;
	}

	/**
	 *  Returns the checkout flags of this entry; none by default.
	 */
	protected int calculateCheckoutFlags() throws StorageServerException
	{
		return 0;
	}

	/**
	 *  Applies the given flags to this entry.
	 */
	protected void applyFlags(int p_flags, boolean p_revisionable)
	{
		//default implementation -- can't do anything
	}

	/**
	 * Resets state of all Java objects taken from other places.
	 */
	protected void resetExternals() throws StorageServerException
	{
		// Resetting is refused while changes are pending, after deletion, or after the transaction
		// ended, because dropping cached state then would lose or contradict uncommitted work.
		if (m_changed || m_deleted || m_transactionEnded || m_urlChanged)
		{
			throw new StorageServerException("DirectoryEntry:4105 - Attempted to reset entry in invalid state. " + m_changed + " " + m_deleted + " " + m_transactionEnded + " " + m_urlChanged, getContext());
		}

		markAccessControlEntriesAsNotLoaded();
		m_documentClass = null;

		clearCachedLockFlags();

		resetPropertyStore();

		//clear the cached security check
		m_secCache[1] = null;

		m_subscriptions.flushSubscriptions();
	}

	protected void changeLastUpdatedByAndTimestamp(Timestamp p_timeStamp, ContextImpl p_context)
	throws StorageServerException, InvalidRequestException
	{
		// The timestamp is changed before the user ID lookup. If the lookup fails, the timestamp
		// change stays in place.
		changeLastUpdateTimestamp(p_timeStamp);
		try
		{
			int l_user = PrincipalIDCache.getInternalPrincipalID(getDocstoreName(), p_context.getContextUser(), p_context);
			changeLastUpdatedBy(l_user);
		}
		catch (BridelinException l_xe)
		{
			throw new StorageServerException("DirectoryEntry:4611", l_xe, p_context);
		}

	}

	protected FileSystemEntryDeletedEventImpl createDeleteEvent(String p_targetEntryFullPath) throws StorageServerException
	{
		try
		{
			if(Parameters.isRecordsManagementEnabled())
			{
				// Record information is put into the context's Properties, so it stays there for
				// later users of the same context.
				Properties l_props = getContext().getProperties();

				l_props.put("Bridelin.ID", getID() );
				l_props.put("Bridelin.DOCSTORE", getDocstoreName() );

				ImmediateDeleteEventInfo.FILE_TYPES l_fileType = ImmediateDeleteEventInfo.FILE_TYPES.FILE;

				// NullResource is checked before FileSystemDirectory, and anything matching
				// neither is reported as FILE.
				if(this instanceof NullResource)
				{
					l_fileType = ImmediateDeleteEventInfo.FILE_TYPES.NULL_RESOURCE;
				}
				else if(this instanceof FileSystemDirectory)
				{
					l_fileType = ImmediateDeleteEventInfo.FILE_TYPES.DIRECTORY;
				}

				l_props.put("Bridelin.FILE_TYPE", l_fileType);
				l_props.put("Bridelin.CREATED_BY", getCreatedByPrincipalID() );
				l_props.put("Bridelin.PROPERTIES", getProperties(false, getContext()) );

				if(this instanceof FileSystemFile)
				{
					l_props.put("Bridelin.IS_RECORD", RecordsManager5015.isRecord((FileSystemFile)this, getContext()));
					l_props.put("Bridelin.IS_RECORD_FOLDER", Boolean.FALSE);
					l_props.put("Bridelin.IS_RECORD_CATEGORY", Boolean.FALSE);
					l_props.put("Bridelin.IS_SERIES", Boolean.FALSE);
					l_props.put("Bridelin.HAS_TRASH_CAN", Boolean.FALSE);
				}
				else if(this instanceof FileSystemDirectory)
				{
					l_props.put("Bridelin.IS_RECORD_FOLDER", RecordsManager5015.isRecordFolder((FileSystemDirectory)this, getContext()));
					l_props.put("Bridelin.IS_RECORD_CATEGORY", RecordsManager5015.isRecordCategory((FileSystemDirectory)this, getContext()));
					l_props.put("Bridelin.IS_SERIES", RecordsManager5015.isSeries((FileSystemDirectory)this));

					String l_trashCanPath = ((FileSystemDirectory)this).getTrashcanPath();
					// A trash can counts only when the path is neither null nor empty.
					if(l_trashCanPath!=null && !l_trashCanPath.equals(""))
					{
						l_props.put("Bridelin.HAS_TRASH_CAN", Boolean.TRUE);
					}
					else
					{
						l_props.put("Bridelin.HAS_TRASH_CAN", Boolean.FALSE);
					}

					l_props.put("Bridelin.IS_RECORD", Boolean.FALSE);
				}

			}


			Subscription[] l_subscriptions = null;
			List<Integer> l_canReadPrincipalIDs = null;

			if ( Parameters.isSubscriptionsEnabled() )
			{
				l_subscriptions = getSubscriptions();

				Hashtable<Integer,AccessControlEntry> l_aces = getAccessControlEntries();

				// The size is one more than the ACE count to leave room for the owner, which is
				// always added at the end.
				l_canReadPrincipalIDs = new ArrayList<Integer>( l_aces.size() + 1 );
				Enumeration l_enum = l_aces.keys();
				while ( l_enum.hasMoreElements() )
				{
					Integer l_internalID = ( Integer )l_enum.nextElement();
					AccessControlEntry l_ace = l_aces.get( l_internalID );
					// Only principals with read access get the delete notification, plus the
					// owner.
					if ( l_ace.isReadable() )
					{
						l_canReadPrincipalIDs.add(l_internalID);
					}
				}

				Integer l_owner = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(getDocstoreName(), getOwnerPrincipalID(), getContext());
				// The owner is added without checking for a duplicate, so it can appear twice if
				// it also holds a readable ACE.
				l_canReadPrincipalIDs.add( l_owner );
			}


			return new FileSystemEntryDeletedEventImpl(this, p_targetEntryFullPath, l_subscriptions, l_canReadPrincipalIDs );
		}
		catch (BridelinException p_xe)
		{
			throw new StorageServerException("Getting subscriptions failed", p_xe, m_context);
		}
	}

	//special method for rename
	protected static boolean isRename(String p_initialTargetParent, String p_fromParent, String p_toParent)
	{
		// This is true when the initial target parent lies within the source parent and the source
		// and destination parents have the same depth. For example, with source /a/b and
		// destination /a/c, both depth 2, and initial target /a/b, it returns true.
		int l_fromParentDepth = FileSystemUtil.parseName(p_fromParent).length;
		int l_toParentDepth = FileSystemUtil.parseName(p_toParent).length;
		return FileSystemUtil.isPathChildOrSelf(p_initialTargetParent, p_fromParent) && l_fromParentDepth == l_toParentDepth;
	}

	protected void checkTransactionEnded() throws StorageServerException
	{
		if (m_transactionEnded)
		{
			throw new StorageServerException("DirectoryEntry:1712 Transaction Ended, can't continue to use this directory entry", m_context);
		}
	}

	protected static DirectoryEntry findInCache(VirtualServer p_virtualServer, String p_fullName, Context p_context, boolean[] p_foundInCache) throws StorageServerException
	{
		DirectoryEntry l_found = ((ContextImpl)p_context).getDirectoryEntryFromCache(p_virtualServer, p_fullName, p_foundInCache);

		if (l_found != null)
		{
			// A cached entry is only handed back to the context that loaded it. A mismatch is
			// treated as an error rather than a cache miss.
			if (!l_found.getContext().equals(p_context))
			{
				throw new StorageServerException("DirectoryEntry:2605 - context does not match", p_context);
			}
		}

		return l_found;
	}

	private static DirectoryEntry findPathIDInCache(String p_docStore, int p_pathID, Context p_context) throws StorageServerException
	{
		DirectoryEntry l_found = ((ContextImpl)p_context).getDirectoryEntryByPathIDFromCache(p_docStore, p_pathID);

		if (l_found != null)
		{
			if (!l_found.getContext().equals(p_context))
			{
				throw new StorageServerException("DirectoryEntry:4186 - context does not match", p_context);
			}
		}

		return l_found;
	}

	protected boolean canEverBeIndexed()
	{
		return true;
	}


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

	



	
	private static Object[] getCachedSql( String p_docStore,
										  DirectoryEntrySql p_direntSql,
										  String p_from,
										  String p_where,
										  Vector p_binds,
										  Context p_context,
										  JDBCConnection p_dbcon
										 )
	{
		
		String sql = null;
		int sqlId; 
		
		//if the caller just passed in all empty for the query pieces, cache it!
		if( (p_from == null || p_from.equals("")) && (p_where == null || p_where.equals("")) && p_binds == null )
		{
			sqlId = 4; 	
			String lookMeUp = p_docStore + sqlId; 
			sql = (String)m_dirEntSqlCache.get( lookMeUp );
			if( sql == null )
			{
				String where = p_direntSql.getVersioningPathWhere();
				sql = p_direntSql.createSearchQueryCorePart(null, "", where, "", false, QueryRange.NO_RANGE, false );				
				m_dirEntSqlCache.put( lookMeUp, sql ); 
			}
		}
		else
		{
			String where = p_direntSql.getVersioningPathWhere();
			where += p_where; 
			sql = p_direntSql.createSearchQueryCorePart(null, p_from, where, "", false, QueryRange.NO_RANGE, false ); //is uncached
			sqlId = -1; 
		}
		Object[] l_return = new Object[2]; 
		l_return[0] = sqlId;
		l_return[1] = sql;
		
		return l_return;
	}

	
	/** runs a prebuilt query without paging
	 * @throws StorageServerException 
	 */
	private static boolean bindDirectoryEntryQueryAndRun(final JDBCConnection p_dbcon,
														   final DirectoryEntrySql p_direntSql,
														   final String p_sql,
														   final Vector<Object> p_binds,
														   final UserBase p_accessingUser,
														   final ContextImpl p_context,
														   final boolean p_checkReadable,
														   final int p_lockDBRow,
														   final Vector<DirectoryEntry> p_result
														  )
	throws StorageServerException
	{
		return bindDirectoryEntryQueryAndRun(p_dbcon, p_direntSql, new DirEntryQueryGenerator()
		{
			public String getSql(
					final QueryRange p_range) throws StorageServerException
			{
				// This generator serves only the single unpaged run; a paged range would run the
				// same unlimited sql again.
				if (!QueryRange.NO_RANGE.equals(p_range))
				{
					throw new StorageServerException("DirectoryEntry:4735 - Attempting to iterate over a no-limit query",
							p_context);
				}
				return p_sql;
			}

			public Vector<Object> getBinds(
					final QueryRange p_range) throws StorageServerException
			{
				if (!QueryRange.NO_RANGE.equals(p_range))
				{
					throw new StorageServerException("DirectoryEntry:4742 - Attempting to iterate over a no-limit query",
							p_context);
				}
				return p_binds;
			}
		} , p_accessingUser, p_context, p_checkReadable, QueryRange.NO_RANGE, p_lockDBRow, p_result);
	}

	
	
	/**
	 * determine the maximum limit for a row range limit multiplied by a given value
	 * @param p_currentMaxValue current value of the limit
	 * @param p_multiplicator multiplicator
	 * @return -1 (no limit) if the current value has no limit or the multiplied value would exceed Long.MAX_VALUE
	 */
	private static long getMaxRangeLimitMultiplied(final long p_currentMaxValue, final long p_multiplicator)
	{
		if( p_currentMaxValue == -1L)
			return -1L;
		
		// Dividing instead of multiplying avoids overflow; any product that would reach
		// Long.MAX_VALUE yields -1, meaning no limit. A maximum of 0 would divide by zero here.
		if( Long.MAX_VALUE / p_currentMaxValue > p_multiplicator )
			return p_currentMaxValue * p_multiplicator;
		else
			return -1L; 
	}

	/**
	 * creates the sql and runs the query
	 * @returns  true if the limit for the query was reached and there are possibly more entries available
	 * @throws StorageServerException 
	 */
	private static boolean bindDirectoryEntryQueryAndRun(final JDBCConnection p_dbcon,
														   final DirectoryEntrySql p_direntSql,
														   final DirEntryQueryGenerator p_queryGenerator,
														   final UserBase p_accessingUser,
														   final ContextImpl p_context,
														   final boolean p_checkReadable,
														   final QueryRange p_range,
														   final int p_lockDBRow,
														   final Vector<DirectoryEntry> p_result
														  )
	throws StorageServerException
	{


		// A query timeout of zero or less disables the deadline; -2 keeps timeToDie out of the
		// timeToDie > 0 check in the loop. A timeout of 30 gives a deadline 30000 ms from now.
		long timeToDie = (p_context.getQueryTimeout() > 0 ?  System.currentTimeMillis() + p_context.getQueryTimeout() * 1000 : -2);

		p_dbcon.setNeedToCommit(true);
		boolean queryStopped = false;
		JDBCResultSetWrapper l_rset = null;
		// When readability is checked, rows are fetched from row 1 with twice the requested
		// maximum, since unreadable rows are dropped after loading. A range maximum of 50 fetches
		// up to 100 rows; a maximum of -1 stays unlimited.
		QueryRange l_workingrange =  p_checkReadable? new QueryRange(1, getMaxRangeLimitMultiplied(p_range.getMax(),2), true) : p_range;
		// Without the readability check the database range already skips to the minimum, so only
		// the expected row count is counted. With it, counting starts at row 1, so the count must
		// reach the range maximum.
		final long limit = !p_checkReadable ? p_range.getNumberOfRowsExpected() : p_range.getMax();
		// Capping the page size at Long.MAX_VALUE / 100 keeps the next-page bounds (max + pageSize
		// + 1) from overflowing.
		long pageSize = Math.min( l_workingrange.getNumberOfRowsExpected(), Long.MAX_VALUE / 100 );
		int numberReturned = 0;
		
		try
		{	
			//get and validate the docstore user from cache
			GlobalUserCacheManager.validateGroupMembershipDigest(p_accessingUser.getPrincipalID(), p_dbcon.getPoolID(), p_context );

			
			// Run the query assuming the user's group membership is cached. If the group digest stored with the ACE
			// differs, the cached principals are updated and the query is run a second time.
			boolean morePossible = true;
			while (morePossible)
			{
				
				if( timeToDie > 0 && System.currentTimeMillis() > timeToDie )
					throw new InternalException( new SQLTimeoutException()); 
			
				try
				{
					int iterationRead = 0;
					morePossible = false;
					final String p_sql = p_queryGenerator.getSql(l_workingrange);

					final Vector<Object> p_binds = p_queryGenerator.getBinds(l_workingrange);
					
					
					// The cached user returned is from the same pool as the current connection
					l_rset = p_direntSql.bindDirectoryEntryQueryAndRun( p_dbcon, p_sql, p_binds);
					boolean l_hasEntry = l_rset.next();
	
					// The ACE string holds eight Y/N permission flags followed by the group digest.
					// Without a row, the docstore user digest is used for the comparison below.
					String l_accessControlEntry = null;
					if (l_hasEntry)
						l_accessControlEntry = l_rset.getString(25);
					else
					{
						// With no row, this string has no permission flags, only the docstore user
						// digest after the eight N characters, so the digest check still compares
						// against something.
						l_accessControlEntry = "NNNNNNNN" + getDocstoreUserDigest(p_accessingUser, p_dbcon.getPoolID()) ;
					}
					
					// Now that we have the entry ACE information for any entries we are about to load (if any...) validate the user's docstore group membership digest
					// If not the same then the query is rerun.
					String l_groupDigest = getGroupDigest(p_accessingUser, p_context);
					String l_aceGroupDigest = getAceGroupDigest(l_accessControlEntry, p_accessingUser, p_dbcon.getPoolID());
					// A mismatch means the cached group membership is stale. The principals are
					// refreshed to the ACE digest, and the same sql and binds are run once more,
					// since the rows visible to the user may have changed.
					if( checkDigestFor(p_accessingUser) && !l_groupDigest.equals(l_aceGroupDigest))
					{
						updateCachedPrincipals(p_dbcon.getPoolID(), p_accessingUser, l_aceGroupDigest);							
						l_rset.close();
 
						l_rset = p_direntSql.bindDirectoryEntryQueryAndRun( p_dbcon, p_sql, p_binds);
						// If the rerun returns no rows, the method returns false at once;
						// queryStopped is not reported in this case.
						if( l_rset.next() == false )
							return false;
						else
						{
							l_accessControlEntry = l_rset.getString(25); 
							l_hasEntry = true; 
						}
					}
					
					if (l_hasEntry)
					{
						do
						{
							l_accessControlEntry = l_rset.getString(25);
							VirtualServer l_virtualServer = VirtualServerImpl.find(l_rset.getInt(24));

							if( l_virtualServer == null ) {
								throw new StorageServerException("DirectoryEntry:450", p_context);
							}

							// Each Y/N column becomes true only for an exact "Y". A null in any of
							// these columns throws NullPointerException, except columns 22 and 28,
							// which are coalesced to empty.
							DirectoryEntry l_dirent = populateDirectoryEntry(l_virtualServer,
									l_rset.getString(2),
									l_rset.getInt(6),
									p_context,
									l_rset.getString(1),
									l_rset.getInt(3),
									l_rset.getInt(4),
									l_rset.getString(5),
									coalesceToEmpty( l_rset.getString(28)),
									l_rset.getString(7).equals("Y"),
									l_rset.getString(8).equals("Y"),
									l_rset.getString(9).equals("Y"),
									l_rset.getString(29).equals("Y"),
									l_rset.getString(30).equals("Y"),
									l_rset.getTimestamp(10),
									l_rset.getInt(11),
									l_rset.getTimestamp(12),
									l_rset.getInt(13),
									l_accessControlEntry.charAt(0) == 'Y' ,
									l_accessControlEntry.charAt(1) == 'Y' ,
									l_accessControlEntry.charAt(2) == 'Y' ,
									l_accessControlEntry.charAt(3) == 'Y' ,
									l_accessControlEntry.charAt(4) == 'Y' ,
									l_accessControlEntry.charAt(5) == 'Y' ,
									l_accessControlEntry.charAt(6) == 'Y' ,
									l_accessControlEntry.charAt(7) == 'Y' ,
									l_rset.getLong(14)+l_rset.getLong(15),
									l_rset.getLong(16),
									l_rset.getString(21).equals("Y"),
									l_rset.getString(17).equals("Y"),
									l_rset.getString(18).equals("Y"),
									l_rset.getString(19).equals("Y"),
									l_rset.getInt(20),
									coalesceToEmpty( l_rset.getString(22)),
									l_rset.getString(23),
									l_rset.getInt(26),
									l_rset.getString(31).equals("Y"),
									p_lockDBRow,
									p_dbcon.getPoolID(), 
									l_rset.getInt(27),
									l_rset.getInt(32),
									l_rset.getString(33),
									l_rset.getInt(34));

							if( loadEntry( l_dirent, l_accessControlEntry, l_rset , p_checkReadable, p_context ) )
							{
								numberReturned ++;
								
								if( p_checkReadable )
								{
									// Readable entries below the range minimum are skipped so that
									// paging counts only readable rows. They are removed from the
									// context cache, which populateDirectoryEntry may have filled.
									if( numberReturned >= p_range.getMin() )
										p_result.addElement( l_dirent );
									else
										p_context.removeDirectoryEntryFromCache( l_dirent );
								}
								else
									p_result.addElement( l_dirent );
								
							}
							else if( l_dirent != null ){
								p_context.removeDirectoryEntryFromCache( l_dirent ); 
							}
							iterationRead++;
						} while( (limit == -1L || numberReturned < limit)&& l_rset.next() );
					}
					// Reading exactly one row more than the page expects means the page was full
					// and more rows may follow, so another page is fetched. The extra row is read
					// and loaded, but it is not counted toward the next range.
					if( iterationRead == l_workingrange.getNumberOfRowsExpected() + 1 )
					{
						morePossible = true;
						
						//at most ten percent of the rows read were readable
						if( p_checkReadable && iterationRead  / 10 >= numberReturned )
						{
							String currentLoadedInfo = ". Currently loaded " + numberReturned +" entries from " + numberReturned + " found.";
							
							//this query already had a page that was not sufficient, this is an increase
							final long pagePrimaryIncrease = RuntimeProperties.getInstance().getLongValue("DirectoryEntry.customSecMgrPagePrimaryIncrease", 1000L); 
							
							if( pageSize < pagePrimaryIncrease )
							{
								pageSize = pagePrimaryIncrease;
								if (XSSLog.m_bFileSysEntryTrace) {
									XSSLog.log(17, "DirectoryEntry:6409", "Increasing page size for paged search to " + pagePrimaryIncrease + currentLoadedInfo );
								}
							}	
							else
							{
								final long pageSecondaryIncrease = RuntimeProperties.getInstance().getLongValue("DirectoryEntry.customSecMgrPageSecondaryIncrease", 10000L );
								if (pageSize < pageSecondaryIncrease)
								{
									pageSize = pageSecondaryIncrease;  
									if (XSSLog.m_bFileSysEntryTrace) {
										XSSLog.log(17,"DirectoryEntry:6417", "Secondary increase of page size for paged search to " + pageSecondaryIncrease + currentLoadedInfo );
									}
								}
								else
								{
									if (XSSLog.m_bFileSysEntryTrace) {
										XSSLog.log(17,"DirectoryEntry:6421", "Page size already at maximum value "+ pageSecondaryIncrease + currentLoadedInfo );
									}
								} 
							}
						}
						// The next page starts two past the previous maximum to skip the extra
						// look-ahead row already read, and it spans pageSize rows plus one more
						// look-ahead row.
						l_workingrange =  new QueryRange( l_workingrange.getMax() + 2, 
																						 l_workingrange.getMax() + pageSize + 1, true);
					}
					
					// Finding a further row after the limit is reached means the result was cut
					// short, and the caller is told so through the return value.
					if( numberReturned == limit )
					{
						if( l_rset.next() )
							//found more entries than the limit allows
							queryStopped = true;
					}
					
					if (XSSLog.m_bFileSysEntryTrace) {
						XSSLog.log(17,"DirectoryEntry:3193", " bindDirectoryEntryQueryAndRun returning " +
																				 p_result.size() + " entries for binds vector " + StringUtil.vectorToString(p_binds));
					}
				}
				finally
				{
					if( l_rset != null )
						l_rset.close();
				}
			}
			return queryStopped;
		} catch(InternalException l_ie )
        {
			throw new com.bridelin.storageServer.api.StorageServerException("DirectoryEntry:460",l_ie, p_context);
        }
        catch(VersionException l_ie )
        {
			throw new com.bridelin.storageServer.api.StorageServerException("DirectoryEntry:2453",l_ie,p_context);
        }
        catch( EntryConditionsException l_ie )
        {
            throw new com.bridelin.storageServer.api.StorageServerException("DirectoryEntry:2455",l_ie,p_context);
        }
		catch (StorageServerException l_se)
		{
			// just throw this again
			throw l_se;
		}
        catch (BridelinException l_xe)
        {
            throw new StorageServerException("DirectoryEntry:6283",l_xe, p_context);
        }
		
	}

	////end create foad query////////////////

	////begin digest methods
	private static String getDocstoreUserDigest(UserBase p_user, String p_dbName) throws InternalException
	{
		JDBCConnection l_dbcon = null;
		try
		{
			try
			{
				l_dbcon = JDBCConnectionPool.borrowConnection(p_dbName);
				DirectoryEntrySql l_direntSql = (DirectoryEntrySql) l_dbcon.sqlClassLookup(m_className);

				// Get internal Principal ID

				int l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID(p_dbName, p_user, l_dbcon);
				String l_digest = l_direntSql.getDocstoreUserDigest(l_dbcon, l_internalPrincipalID);
				// "00" stands in when no digest is stored, so callers always get a non-null
				// string.
				return (l_digest != null) ? l_digest : "00";
			}
			finally
			{
				if (l_dbcon != null)
				{
					// The borrowed connection only reads, so it is rolled back before it goes back
					// to the pool, and no open transaction is handed on.
					l_dbcon.rollback();
					JDBCConnectionPool.returnConnection(l_dbcon);
				}
			}
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof PlugInException)
			{
				throw new InternalException("DirectoryEntry:5251", l_xe);
			}
			else if (l_xe instanceof InternalException)
			{
				throw (InternalException) l_xe;
			}
			else
				throw new InternalException("DirectoryEntry:5253", l_xe);
		}
		catch (SQLException l_se)
		{
			throw new InternalException("DirectoryEntry:5255", l_se);
		}
	}

	
	
	private static boolean loadEntry( DirectoryEntry l_dirent, String l_accessControlEntry, JDBCResultSetWrapper l_rset,
										boolean p_checkReadable, ContextImpl p_context ) throws StorageServerException, InternalException
	{
		if( l_dirent != null )
		{
			// Properties are loaded only for entries that will be returned; the index properties
			// start at result column 34.
			if (!p_checkReadable || p_context.isEntryReadable(l_dirent))
			{
				l_dirent.m_concatinatedAccessControlEntryString = l_accessControlEntry;
				IndexedDeadProperty.initPropertiesFromResultSet(l_rset, l_dirent,
						l_dirent.m_propertyStore.getVersionedProperties(l_dirent.getContext()), 34, p_context);

				l_dirent.m_propertyStore.getVersionedProperties(l_dirent.getContext()).setIndexLoaded(true);
				return true; 
			}
			else
				return false;
		}
		else 
			return false; 
		
	}

	private static String coalesceToEmpty(final String p_string) {
		
		return (p_string == null ? "" : p_string );

	}

	/**
	 * extracts the group digest that follows the eight permission flags of an ACE string
	 */
	private static String getAceGroupDigest(String l_accessControlEntry, UserBase p_accessingUser, String p_poolId) throws InternalException
	{
		// The digest sits between the eight flags and the first '#', or runs to the end when no
		// ACL follows. The string must be at least eight characters long, or substring throws.
		int l_index = l_accessControlEntry.indexOf('#');
		String l_aceGroupDigest = null;
		if( l_index != -1 )
			l_aceGroupDigest = l_accessControlEntry.substring( 8 , l_index);
		else
			l_aceGroupDigest = l_accessControlEntry.substring( 8 );

		// No usable digest in the ACE, fall back to the docstore user digest
		if( StringUtils.isEmpty(l_aceGroupDigest) || l_aceGroupDigest.length() < 4 ) 
		{
			l_aceGroupDigest = getDocstoreUserDigest(p_accessingUser, p_poolId);
		}
		return l_aceGroupDigest;
	}

	private static void parseACLString(String p_parseString, DirectoryEntry p_entry) throws StorageServerException, InvalidRequestException
	{
		// Parsing happens only when the string ends with '>', has at least one '#', and was not
		// cut off as overflowing. Any other string leaves the ACEs marked as not loaded.
		if( p_parseString.endsWith(">") /*has stuff to parse*/ && p_parseString.contains("#") /*has an ACL*/
				&& !p_parseString.contains("overflow")/*acl was not overflowing*/ )
		{

			p_parseString = p_parseString.substring(0, p_parseString.length()-1); // we dont' need the trailing indicator, this case tests it already
			
			int l_aclEnd = 0;
			int l_aclStart = 0;
			String l_nextACL = null;
			int l_break = 0;
			String l_permissions = null;
			String l_principalIDString = null;
			AccessControlEntry l_aclEntry = null;


			// Create the owner entry without loading the db.
			int l_ownerPrincipalID = 4;

			if( p_entry.m_type.equals( "D" ))
				p_entry.addAccessControlEntryToMember(l_ownerPrincipalID, new DirectoryAccessControlEntryImpl(p_entry, l_ownerPrincipalID, true,
						p_entry.isOwnerWriteable(),
						p_entry.isOwnerDeleteable(), true,
						true, p_entry.isOwnerChildInheritWriteable(),
						p_entry.isOwnerChildInheritDeleteable(),
						true));
			else
				p_entry.addAccessControlEntryToMember(l_ownerPrincipalID, new AccessControlEntryImpl(p_entry,l_ownerPrincipalID, true,
						p_entry.isOwnerWriteable(),
						p_entry.isOwnerDeleteable(), true));

			while( l_aclEnd < p_parseString.length() )
			{
				//get the string
				l_aclStart = p_parseString.indexOf('#',l_aclEnd);
				l_aclEnd = p_parseString.indexOf('#',l_aclStart+1);
				if( l_aclEnd == -1 )
					l_aclEnd = p_parseString.length();

				l_nextACL = p_parseString.substring( l_aclStart+1, l_aclEnd );
								
				// A segment needs more than eight characters: a numeric principal id followed by
				// exactly eight flags. For example, "12YNNYNNNN" gives principal 12 and flags
				// YNNYNNNN. A non-numeric id throws NumberFormatException.
				if( l_nextACL.length() > 8 )
                {
					//parse it! principal id followed by eight permission flags
					l_break = l_nextACL.length()-8;
					l_principalIDString = l_nextACL.substring(0,l_break); 
					l_permissions = l_nextACL.substring(l_break);

					int l_principalID = Integer.parseInt( l_principalIDString ); 

					boolean l_readable = l_permissions.substring(0,1).equals("Y");
					boolean l_writeable = l_permissions.substring(1,2).equals("Y");
					boolean l_deleteable = l_permissions.substring(2,3).equals("Y");
					boolean l_permissionable = l_permissions.substring(3,4).equals("Y");
					boolean l_childInheritReadable = l_permissions.substring(4,5).equals("Y");
					boolean l_childInheritWriteable = l_permissions.substring(5,6).equals("Y");
					boolean l_childInheritDeleteable = l_permissions.substring(6,7).equals("Y");
					boolean l_childInheritPermissionable = l_permissions.substring(7,8).equals("Y");

					if( p_entry.m_type.equals( "D" ))
						l_aclEntry = new DirectoryAccessControlEntryImpl(p_entry, l_principalID, l_readable, l_writeable, l_deleteable, l_permissionable,
								l_childInheritReadable,l_childInheritWriteable,l_childInheritDeleteable,l_childInheritPermissionable);
					else
						l_aclEntry = new AccessControlEntryImpl(p_entry,l_principalID,l_readable,l_writeable,l_deleteable,l_permissionable);

					//ACEs of principals that are not valid here are kept apart in m_invalidACL
					if (p_entry.aceUserIsValid(l_principalID))
						p_entry.addAccessControlEntryToMember(l_principalID, l_aclEntry);
					else
					{
						if (p_entry.m_invalidACL == null)
							p_entry.m_invalidACL = new ArrayList<AccessControlEntry>(1);
						p_entry.m_invalidACL .add( l_aclEntry );
					}
                }  
				else
				{
					//malformed ACL segment
					XSSLog.log(19, "parseACLString:3310", "Error parsing acls for " + p_entry.getName() + " Acl to parse is " + l_nextACL + " whole acl string is " + p_parseString );
				}
    		} 
		}
		else
		{
			if( p_parseString.endsWith(">") ) 
			{
				XSSLog.log(19,  "DirectoryEntry:4154", "Acl String empty for entry " + p_entry.getName() + " file_id=" + p_entry.getID() + " whole acl string is " + p_parseString);  
			}
			else if( p_parseString.endsWith("overflow"))
			{
				XSSLog.log(17,  "DirectoryEntry:5130", "Acl String is too long to be processed by the permission database stored function. Entry = " + p_entry.getName() + " file_id = " + p_entry.getID() + " whole acl string = " + p_parseString);
			}
			p_entry.markAccessControlEntriesAsNotLoaded();

		}
	}	

	////end query and utitlites

	/**
	 * returns binds for query executions : first cte binds then user binds
	 * @param p_dbcon	connection
	 * @param p_accessingUser	user
	 * @param p_cteBinds	cte binds, may be null
	 * @param p_context	context
	 * @return binds vector
	 * @throws StorageServerException
	 */
	private static Vector createDirEntQuerySqlBindVector(final JDBCConnection p_dbcon, 
										  final UserBase p_accessingUser,
										  final List<Object> p_cteBinds,
										  final ContextImpl p_context)
	throws StorageServerException
	{
		Vector l_return = new Vector();
		// The order matters: CTE binds must come before the user bind so they line up with the
		// placeholders in the sql.
		if (p_cteBinds != null)
			l_return.addAll(p_cteBinds);

		if( p_accessingUser == null)
			throw new StorageServerException("DirectoryEntry:3608  User p_accessingUser must not be null",p_context);


		int l_user;
		try {
			l_user = PrincipalIDCache.getInternalPrincipalID(p_dbcon.getPoolID(),p_accessingUser,p_context);
		} catch (BridelinException l_xe) {
			throw new StorageServerException("DirectoryEntry:2187",l_xe,p_context);
		}
		l_return.addElement(l_user);
		return l_return;
	}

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

      return (Subscription[])m_subscriptions.toArray(new Subscription[0]);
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

  /**
   * Eight "N" flags, one per permission, used when no permissions are known.
   */
  private static final String DEFAULT_USER_PERMISSIONS = "NNNNNNNN";

  private static final String DEFAULT_GROUP_DIGEST_STRING = "00";

  private static final long INTERVAL_TO_SEND_CRITICAL_REPORT = 1800000L;

  private static PeriodicLogger m_readTransactionEndedLogger = null;

  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/DirectoryEntry.java#456 $");
  }
}
