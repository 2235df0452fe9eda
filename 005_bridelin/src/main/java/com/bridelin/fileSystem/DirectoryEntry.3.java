package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.InternalPropertyOwner;
import com.bridelin.common.properties.UnsupportedPropertyException;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Principal;
import com.bridelin.storageServer.admin.CriticalErrorReporterImpl;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.RecursiveLockException;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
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
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.properties.TagsProperty;
import java.text.Normalizer;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public abstract class DirectoryEntry implements FileSystemEntry, InternalPropertyOwner
{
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
	
    public enum TRASH_OP  {
    	TRASH,
    	RESTORE,
    	NONE
    }

    protected ContextImpl m_context;
	protected VirtualServer m_virtualServer;
	
	/** DirectoryEntries table columns used for caching */
	protected int m_ownerPrincipalID;
	protected int m_ID;
	protected boolean m_ownerDeleteable;
	protected boolean m_ownerWriteable;
	protected boolean m_ownerChildInheritDeleteable;
	protected boolean m_ownerChildInheritWriteable;
	protected int m_dbRowLocked;
	protected boolean m_hasDeadProperties;
	protected boolean m_hasDeadPropertiesIsWrong;
	
	protected String m_docStore;
	private String m_direntName;
	private int m_parentID;
    private boolean m_transactionEnded = false;
	private boolean m_readTransactionEnded = false;

	private static String m_className = "com.bridelin.fileSystem.DirectoryEntry";

	// cached owner principal, refreshed when the owner ID changes
	private Principal m_ownerPrincipal = null;

	private Hashtable<String, Lock> m_locks = null;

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
}
