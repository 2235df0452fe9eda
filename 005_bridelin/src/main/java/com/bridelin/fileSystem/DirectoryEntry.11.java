package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.InternalPropertyOwner;
import com.bridelin.common.properties.PropertyStore;
import com.bridelin.fileSystem.events.FileSystemEntryDeletedEventImpl;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.fileSystem.trash.TrashUtil;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.classification.DocumentClassImpl;
import com.bridelin.storageServer.events.ImmediateDeleteEventInfo;
import com.bridelin.storageServer.permissions.AccessControlEntryImpl;
import com.bridelin.storageServer.permissions.DirectoryAccessControlEntryImpl;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * DirectoryEntry is the superclass of files and directories. It defines the common characteristics of both objects.
 */
public abstract class DirectoryEntry implements FileSystemEntry, InternalPropertyOwner
{

	protected ContextImpl m_context;
	protected VirtualServer m_virtualServer;
	protected int m_ownerPrincipalID;
	/**
	 * Database row ID of this entry; populateAccessControlEntry uses it as the key when it loads
	 * access control rows.
	 */
	protected int m_ID; // row in database

	/**
	 * Stays -1 until setPathID assigns it, so -1 means the path ID has not been set on this
	 * object.
	 */
	private int m_pathID = -1; // value unknown
	private boolean m_changed = false;
	private boolean m_urlChanged = false;
	private boolean m_transactionEnded = false;
	/**
	 * Index 1 caches a security check that depends on the owner. internalSetOwner and
	 * resetExternals clear it so a stale answer is not reused after the owner changes.
	 */
	private Boolean[] m_secCache = new Boolean[3];
	private boolean m_checkConditions = true;
	private Principal m_ownerPrincipal = null;  // cached owner principal

	private Hashtable<Integer,AccessControlEntry> m_accessControlEntry = null;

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

	protected boolean m_deleted = false;

	/**
	 * 'D' for a directory.
	 */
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

	protected int m_dbRowLocked;

	/**
	 * Access control entries whose principal is not valid
	 */
	protected List<AccessControlEntry> m_invalidACL;

	/**
	 * Concatenated access control entries, parsed when the entries are populated
	 */
	protected String m_concatinatedAccessControlEntryString = null;

	protected boolean m_hasLocks;

	protected boolean m_hasDeadProperties, m_hasDeadPropertiesIsWrong;

	protected boolean m_locksLoadedFromDB = false;

	protected int m_lockType;

	protected boolean m_logging;

	protected long m_fileSize;

	protected int m_latestVersion;

	protected long m_quota;

	protected boolean m_quotaProtected;

	protected String m_trashcanPath;

	protected Timestamp m_creationDate;

	protected int m_createdBy;

	protected Timestamp m_lastUpdateDate;

	protected int m_lastUpdatedBy;

	protected int m_highestVersion;

	protected boolean m_hasSubscriptions = false;
	protected DirectoryEntrySubscriptions m_subscriptions = new DirectoryEntrySubscriptions();

	protected String m_docStore;

	protected String m_lifecycleState;

	protected PropertyStore m_propertyStore;

	protected String m_preOverwriteName;

	/**
	 *  Classification related objects
	 */
	protected DocumentClass m_documentClass;

	/**
	 *  Full path name of the file or folder
	 */
	private String m_direntName;
	private String m_fileName;
	private int m_parentID;
}
