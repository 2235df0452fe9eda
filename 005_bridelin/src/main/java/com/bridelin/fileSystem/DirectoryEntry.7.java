package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.properties.BlobDeadProperty;
import com.bridelin.common.properties.ClobDeadProperty;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.common.properties.InternalPropertyOwner;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.PropertyStore;
import com.bridelin.common.properties.UnsupportedPropertyException;
import com.bridelin.common.properties.XmlDeadProperty;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyAddedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyChangedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyRemovedEventImpl;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.fileSystem.trash.TrashUtil;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidContentTypeException;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.properties.api.TimestampArrayProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import com.bridelin.util.XSSLog;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract base for file system entries that also acts as the owner of its own properties.
 * Property add, delete and lookup calls are passed on to m_propertyStore, which is assumed to be
 * set before any of them run.
 */
public abstract class DirectoryEntry implements FileSystemEntry, InternalPropertyOwner
{
	protected ContextImpl m_context;
	protected VirtualServer m_virtualServer;
	protected int m_ownerPrincipalID;
	protected String m_contentType;

	public enum TRASH_OP
	{
		TRASH,
		RESTORE,
		NONE
	}

	protected long m_fileSize;
	protected String m_docStore;
	protected PropertyStore m_propertyStore;

	private String m_direntName;

	private static String m_className = "com.bridelin.fileSystem.DirectoryEntry";
	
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
		
		DirectoryEntry parent = DirectoryEntry.find(m_virtualServer, FileSystemUtil.getParentFullName(trashCanPath), true, m_context);
		if (parent == null)
		{
			m_context.setFileSystemSecurityManager6(smgr);
			throw new StorageServerException("DirectoryEntry:2658", m_context);
		}

		try
		{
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
}
