package com.bridelin.storageServer.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.TopLevelDirectory;
import com.bridelin.fileSystem.events.FileSystemEntryIdChangedEventImpl;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.fileSystem.batchedProcessing.LargeOperationsExecutorImpl;
import com.bridelin.fileSystem.logger.AccessLogger;
import com.bridelin.fileSystem.subscriptions.SubscriptionImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.batchedProcessing.LargeOperationsExecutor;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.util.XSSLog;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * {@link FileSystem} allows retrieval of specific entries from the file
 * system tree in the context of security. This class works in conjunction
 * with {@link DirectoryEntry}.
 */
public class FileSystem {
	// // ClassVersionCache ////////////////////////////////////////////////////////////////////
	static{ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/storageServer/api/FileSystem.java#2 $");}

	/**
	 * How a new or target name is handled when an entry exists whose name differs from it only in
	 * Unicode normalization form (NFC or NFD).
	 */
	public enum UnicodeNorm {
		/** Use the name as given, without looking for a differently normalized entry. */
		IGNORE,
		/** Fail with a DuplicateEntryException if a differently normalized entry exists. */
		FAIL,
		/** Use the name of the differently normalized entry, replacing it; only with overwrite. */
		OVERWRITE
	}

	/**
	 * Gets an {@link FileSystemEntry} in the {@link FileSystem} given a file system
	 * path.
	 * @param p_virtualServer the virtual server
	 * @param p_entryName the file system path for the entry
	 * @param p_lockForUpdate Should this be a LOCK FOR UPDATE query
	 * @param p_context the {@link Context} to use
	 * @return the {@link FileSystemEntry} at the given file system path
	 * @throws BridelinException
	 */
	public static FileSystemEntry getEntry(VirtualServer p_virtualServer, String p_entryName, boolean p_lockForUpdate, Context p_context) throws BridelinException{
		// A null name is rejected before lookup, so the caller gets a storage error rather than
		// whatever the lookup would do with null.
		if( p_entryName == null ){
			throw new StorageServerException("FileSystem:93  Null entry name passed in",p_context);
		}
		// The cast assumes every Context passed in is a ContextImpl; any other implementation
		// fails here with ClassCastException.
		FileSystemEntry l_return = DirectoryEntry.find( p_virtualServer, p_entryName, p_lockForUpdate, (ContextImpl)p_context );
		// A missing entry is returned as null without any permission check, so callers must handle
		// null separately from a denial.
		if(null != l_return) {
			try{
				// Readability is checked before conditions, so an unreadable entry always reports
				// a read denial even if its conditions also fail.
				if( !p_context.isEntryReadable( l_return) ){
					throw new EntryReadException( l_return.getVirtualServer(), l_return.getName(), p_context );
				}
				if( !p_context.verifyConditions( l_return)  ){
					throw new EntryConditionsException( l_return.getVirtualServer(), l_return.getName(), p_context );
				}
			}
			catch(BridelinException l_xe){
				// The three expected failure types are rethrown as they are; any other
				// BridelinException is wrapped, so callers only see these three or a wrapped storage
				// error.
				if( l_xe instanceof StorageServerException )
					throw (StorageServerException)l_xe;
				if( l_xe instanceof EntryReadException )
					throw (EntryReadException)l_xe;
				if( l_xe instanceof EntryConditionsException )
					throw (EntryConditionsException)l_xe;
				throw new StorageServerException("FileSystem: 142", l_xe, p_context);
			}
		}
		return l_return;
	}

	/**
	 * Unpermissioned entry lookup
	 */
	public static FileSystemEntry findEntry( VirtualServer p_virtualServer, String p_entryName, boolean p_lockForUpdate, Context p_context ) throws BridelinException{
		// Only the context is checked with an InternalException, since the storage exceptions
		// below need a context to be built.
		if ( p_context == null ){throw new InternalException("FileSystem:147  Must pass non-null context");}
		if( p_entryName == null ){
			throw new StorageServerException("FileSystem:149  Must pass non-null entry name",p_context);
		}
		if( p_virtualServer == null){
			throw new StorageServerException("FileSystem:152  Must pass non-null virtual server", p_context);
		}
		// No read or condition checks are made here; callers get entries the user may not be
		// allowed to see.
		return DirectoryEntry.find( p_virtualServer, p_entryName, p_lockForUpdate, (ContextImpl)p_context );
	}

	/**
	 * Unpermissioned entry lookup which, when p_normalize is set and no entry has the exact name,
	 * also looks for the name in the other Unicode normalization form.
	 */
	public static FileSystemEntry findEntryWithNorm( VirtualServer p_virtualServer, String p_entryName, boolean p_lockForUpdate, boolean p_normalize, Context p_context ) throws BridelinException{
		FileSystemEntry l_entry = findEntry( p_virtualServer, p_entryName, p_lockForUpdate, p_context );
		if ( l_entry == null && p_normalize ){
			l_entry = DirectoryEntry.findNormalized( p_virtualServer, p_entryName, p_lockForUpdate, (ContextImpl)p_context );
		}
		return l_entry;
	}




	/**
	 * Gets an {@link FileSystemEntry} in the {@link FileSystem} given a specific
	 * ID. Current returns null if ID is invalid or entry cannot be found.
	 *
	 * Also note that if the entry is not readable a null will be returned and
	 * no exception generated.
	 *
	 * @param p_id the ID of the {@link FileSystemEntry} to obtain.
	 * @param p_context the {@link Context} to use
	 * @return the {@link FileSystemEntry} at that ID.
	 */

	public static FileSystemEntry getEntryFromID( String p_id, Context p_context ){
		// The ID must be exactly pathID_docStoreID, for example "42_store1"; any other token count
		// returns null instead of throwing.
		StringTokenizer l_strTok = new StringTokenizer( p_id, "_" );
		if( l_strTok.countTokens() != 2 ) return null;
		String l_strPathID = l_strTok.nextToken();
		String l_dbID = l_strTok.nextToken();
		// A non-numeric path ID returns null, as for any other invalid ID.
		int l_pathID;
		try { l_pathID = new Integer( l_strPathID ).intValue(); }
		catch( NumberFormatException l_nfe ) { return null; }
		FileSystemEntry l_entry = null;
		try {
			l_entry = DirectoryEntry.findFromPathID( l_dbID, l_pathID, (ContextImpl)p_context );
			if (XSSLog.m_bFileSysEntryTrace) {
				XSSLog.log(17,"FileSystem:170", "Finding file from pathID " + l_pathID + " and doc store id " + l_dbID + (l_entry == null ? " (not found)" : " (found)"));
			}
			return l_entry;
		}
		catch( StorageServerException l_sse ) {
			// Storage failures are turned into null, so "not found" and "lookup failed" look the
			// same to the caller.
			return null;
		}
	}



	/**
	 * Convenience form that reads without a lock for update.
	 */
	public static FileSystemEntry findEntryFromEntryID(String p_id, Context p_context)
		throws BridelinException
	{return findEntryFromEntryID( p_id, false, p_context );}

	/**
	 * @param p_id on format pathID_docStoreID
	 * @param p_lockForUpdate should the returned entry be locked for this transaction.
	 */
	public static FileSystemEntry findEntryFromEntryID( String p_id, boolean p_lockForUpdate, Context p_context)
		throws BridelinException
	{return DirectoryEntry.findFromEntryID( p_id, p_lockForUpdate, (ContextImpl)p_context );}

	/**
	 * Finds an entry by its entry ID, also when it has been moved to another document store since
	 * the ID was stored. An entry found in another document store under the same numeric ID
	 * raises an asynchronous entry ID changed event, so that the listener named by p_listenerId
	 * can update the stored ID.
	 *
	 * @param p_id on format pathID_docStoreID
	 * @param p_listenerId identifies the holder of the stored ID, for example "BOOKMARK_LISTENER"
	 * @param p_listenerAdditionalParameters passed on to that listener, for example a bookmark ID
	 * @return the entry, or null if it exists in no document store
	 */
	public static FileSystemEntry findEntryFromEntryIdCrossDocstore( String p_id, boolean p_lockForUpdate, Context p_context, String p_listenerId, String p_listenerAdditionalParameters)
		throws BridelinException
	{
		FileSystemEntry l_entry = findEntryFromEntryID( p_id, p_lockForUpdate, p_context );
		Integer l_plainID = DirectoryEntry.parseIDFromEntryID( p_id );
		if ( l_entry != null || l_plainID == null ){return l_entry;}
		String l_oldDocstore = DirectoryEntry.parseDocstoreIDFromEntryID( p_id );
		String[] l_docstores = DocumentStore.getAllDocumentStoreNames( p_context );
		for ( int i = 0; i < l_docstores.length; i++ ){
			if ( l_docstores[i].equals( l_oldDocstore ) ){continue;}
			String l_newID = DirectoryEntry.getEntryID( l_plainID.intValue(), l_docstores[i] );
			l_entry = findEntryFromEntryID( l_newID, p_lockForUpdate, p_context );
			if ( l_entry != null ){
				StorageServerEventBrokerImpl.raiseAsyncEvent( new FileSystemEntryIdChangedEventImpl( p_context.getContextUser().getPrincipalID(), l_newID, p_id, p_listenerId, p_listenerAdditionalParameters ), p_context );
				return l_entry;
			}
		}
		return null;
	}

	/**
	 * Empties the trash can of the specified {@link FileSystemDirectory}.
	 *
	 * @param p_dir The {@link FileSystemDirectory} from which the trash
	 *		directory contents should be obtained
	 * @throws BridelinException
	 */
	public static void emptyTrashcan( FileSystemDirectory p_dir ) throws BridelinException
	{emptyTrashcan( p_dir, ((DirectoryEntry)p_dir).getContext() );}



	public static void emptyTrashcan( FileSystemDirectory p_dir, Context p_context ) throws BridelinException{
		// The cast assumes the directory passed in is a Directory implementation.
		String l_trashCanPath = ( (Directory)p_dir).getTrashcanPath();
		//if a trashcan path is returned, try to delete objects in that directory
		if ( !(l_trashCanPath == null || l_trashCanPath.equals("")) ){
			// The trash directory is fetched with a lock for update, so its rows stay locked while
			// the children are deleted.
			FileSystemEntry l_trashDir = FileSystem.findEntry( p_dir.getVirtualServer(), l_trashCanPath, true, p_context );
			// A trash path that no longer resolves, or resolves to a file, makes this method do
			// nothing.
			if ( l_trashDir != null && l_trashDir instanceof FileSystemDirectory){
				// Only children the user can read are listed, and they are locked for update, so
				// unreadable entries stay in the trash.
				FileSystemEntry[] l_children = ( (FileSystemDirectory)l_trashDir ).getReadableDirectoryContents( false, true );
				//get all entries first
				for (int i = 0; i < l_children.length; i++){
					try{
						// Each child is deleted on its own, so one failure does not undo the
						// deletes that already succeeded.
						l_children[i].delete();	//delete per entry to avoid rollback of all if only some were deleted
					}
					catch ( VetoEventException l_vee ){
						// A veto must reach the client, so it is rethrown before the general catch
						// below can swallow it.
						throw l_vee; //this one needs to be thrown back up to the client
					}
					catch ( BridelinException l_uqee ){
						//exception for one entry shouldn't cause the whole delete to be backed out
					}
				}
			}
		}
	}




	/**
	 * Creates a {@link FileSystemFile} from the given creation data.
	 */
	public static FileSystemFile createFile( CreateFileData p_data, Context p_context) throws BridelinException
	{return createFileWithNorm( p_data, UnicodeNorm.IGNORE, p_context );}

	/**
	 * Creates a {@link FileSystemFile}, handling a differently normalized existing name as given.
	 */
	public static FileSystemFile createFileWithNorm( CreateFileData p_data, UnicodeNorm p_unicodeNorm, Context p_context) throws BridelinException
	{return File.create(p_data.getVirtualServer(), p_data.getParentEntryName(), p_data.getName(), (ContextImpl)p_context, p_data.getContentType(), p_data.getRevisionableFlag(), p_data.getLoggingFlag(), p_data.getOverwriteFlag(), 0, p_data.getOwnerPrincipalID(), p_data.getBandwidthUsedFlag(), p_data.getInStream(), p_data.getDocumentClass(), p_data.getRetentionSchedule(), p_unicodeNorm);}


	/**
	 * Creates a {@link FileSystemTopLevelDirectory} entry.
	 *
	 * @param p_data a {@link CreateTopLevelDirectoryData} instance.
	 * @param p_context the {@link Context} in which the creation occurs.
	 * @return a {@link FileSystemTopLevelDirectory} entry in the file system.
	 * @throws BridelinException
	 */
	public static FileSystemTopLevelDirectory createTopLevelDirectory(CreateTopLevelDirectoryData p_data, Context p_context) throws BridelinException
	{return createTopLevelDirectoryWithNorm(p_data, UnicodeNorm.IGNORE, p_context);}

	/**
	 * Creates a {@link FileSystemTopLevelDirectory} entry, handling a differently normalized
	 * existing name as given.
	 */
	public static FileSystemTopLevelDirectory createTopLevelDirectoryWithNorm(CreateTopLevelDirectoryData p_data, UnicodeNorm p_unicodeNorm, Context p_context) throws BridelinException
	{return TopLevelDirectory.create(p_data.m_virtualServer, p_data.m_tlDirectoryName, p_data.m_documentStoreName, p_data.m_bandwidthQuota, p_data.m_quota, p_data.m_quotaProtected, p_data.m_overwrite, p_data.m_ownerPrincipalID, p_data.m_trashcan, -1, null, p_context, null, p_unicodeNorm);}

	/**
	 * Finds a specific {@link FileSystemTopLevelDirectory} entry.
	 *
	 * @param p_virtualServer the virtual server in which the TLD resides.
	 * @param p_topLevelDirectoryName the name of the {@link FileSystemTopLevelDirectory}.
	 * @param p_context the {@link Context} in which the
	 *		{@link FileSystemTopLevelDirectory} is requested.
	 * @return a {@link FileSystemTopLevelDirectory} instance.
	 * @throws BridelinException
	 */
	public static FileSystemTopLevelDirectory findTopLevelDirectoryEntry(VirtualServer p_virtualServer, String p_topLevelDirectoryName, Context p_context) throws BridelinException
	{return TopLevelDirectory.find(p_virtualServer, p_topLevelDirectoryName, p_context);}

	/**
	 * Finds a {@link FileSystemTopLevelDirectory} entry; when p_normalize is set and none has the
	 * exact name, also looks for the name in the other Unicode normalization form.
	 */
	public static FileSystemTopLevelDirectory findTopLevelDirectoryEntryWithNorm(VirtualServer p_virtualServer, String p_topLevelDirectoryName, boolean p_normalize, Context p_context) throws BridelinException
	{
		FileSystemTopLevelDirectory l_return = TopLevelDirectory.find(p_virtualServer, p_topLevelDirectoryName, p_context);
		if (l_return == null && p_normalize) {
			DirectoryEntry l_entry = DirectoryEntry.findNormalized(p_virtualServer, p_topLevelDirectoryName, false, (ContextImpl)p_context);
			if (l_entry != null) l_return = TopLevelDirectory.find(p_virtualServer, l_entry.getName(), p_context);
		}
		return l_return;
	}

	/**
	 * Finds all top level directories of a virtual server.
	 *
	 * @param p_virtualServer the virtual server from which the
	 *		{@link FileSystemTopLevelDirectory} names should be
	 *		obtained.
	 * @param p_context the {@link Context} in which the request is made
	 * @return an array of top level directory names
	 * @throws BridelinException
	 */
	public static String[] findTopLevelDirectoryEntries(VirtualServer p_virtualServer, Context p_context) throws BridelinException
	{return TopLevelDirectory.getTopLevelDirectories(p_virtualServer, p_context);}

	/**
	 * Query {@link FileSystemTopLevelDirectory} instances.
	 *
	 * @param p_name name of the top level directory
	 * @param p_virtualServer name of the virtual server
	 * @param p_context the context of the operation
	 * @return an array of {@link FileSystemTopLevelDirectory} instances
	 * @throws BridelinException
	 */
	public static FileSystemTopLevelDirectory[] queryTopLevelDirectoryEntries(String p_name, String p_virtualServer, Context p_context) throws BridelinException
	{return TopLevelDirectory.query(p_name, p_virtualServer, p_context);}

	/**
	 * Creates a {@link Directory} from the given creation data and applies its bandwidth quota.
	 */
	public static FileSystemDirectory createDirectory(CreateDirectoryData p_data, Context p_context) throws BridelinException
	{return createDirectoryWithNorm(p_data, UnicodeNorm.IGNORE, p_context);}

	/**
	 * Creates a {@link Directory}, handling a differently normalized existing name as given.
	 */
	public static FileSystemDirectory createDirectoryWithNorm(CreateDirectoryData p_data, UnicodeNorm p_unicodeNorm, Context p_context) throws BridelinException{
		try{

			// The trash operation is NONE, so this creates an ordinary directory and not a trash
			// move or restore.
			FileSystemDirectory l_directory = Directory.create( p_data.m_virtualServer, p_data.m_parentEntryName, p_data.m_name, (ContextImpl)p_context, p_data.m_quota, p_data.m_quotaProtected, p_data.m_overwrite, null, p_data.m_trashcan, DirectoryEntry.TRASH_OP.NONE, false, false, p_data.m_ownerPrincipalID, 0, p_data.m_allowedDocumentClasses, p_data.m_assignedDocumentClass, false, -1, null, null, p_unicodeNorm);
			// A bandwidth quota of -2 means remove any quota; every other value is passed on as
			// the new limit.
			if (p_data.m_bandwidthQuota == -2){ BandwidthAdministrator.removeBandwidthQuota(l_directory, p_context);}
			else{BandwidthAdministrator.changeBandwidthQuotaLimit(l_directory, p_data.m_bandwidthQuota, p_context);}
			// Directory creation and quota setup happen in one call, but a quota failure is thrown
			// after the directory has already been created.
			return l_directory;
		}
		catch ( RecursiveDeleteException l_rde ){throw new StorageServerException("FileSystem:358", l_rde, p_context);}
	}

	/**
	 * Return the access log entries for a specific entry.
	 */
	public static LogEntry[] getAccessLogs( VirtualServer p_virtualServer, String p_entry, Context p_context) throws BridelinException{
		// Copies the log Vector into a typed array; an empty Vector gives an empty array, not
		// null.
		Vector l_logEntries = AccessLogger.getLogEntries( p_virtualServer, p_entry, p_context);

		LogEntry[] l_return = new LogEntry[l_logEntries.size()];
		l_logEntries.copyInto(l_return);

		return l_return;
	}

	/**
	 * Passes the days, store and virtual server straight through to the access logger.
	 */
	public static void deleteOldAccessLogs( int p_daysOld, String p_docStore, VirtualServer p_virtualServer, Context p_context ) throws BridelinException{
		AccessLogger.deleteAccessLogs( p_daysOld, p_docStore, p_virtualServer, p_context );
	}

	/**
	 * Calls the virtual-server form with null for the server.
	 */
	public static void deleteOldAccessLogs( int p_daysOld, String p_docStore, Context p_context )
		throws BridelinException
	{deleteOldAccessLogs( p_daysOld, p_docStore, null, p_context );}


	/**
	 * Never called
	 */
	private FileSystem(){}
	/**
	 * Get Subscriptions based on user
	 * @param p_principalID
	 * @param p_context
	 * @return Subscriptions
	 * @throws BridelinException
	 */
	public static Subscription[] getSubscriptions( String p_principalID, Context p_context ) throws BridelinException{
		// Any lookup failure is wrapped in a StorageServerException that names this call.
		try {
			Subscription[] l_subscription = SubscriptionImpl.getSubscriptions(p_context, p_principalID);
			return l_subscription;
		}
		catch ( BridelinException l_xe ){
			throw new StorageServerException( "FileSystem:488 - Unable to get subscriptions", l_xe, p_context);
		}
	}

	/**
	 * Restores the {@link FileSystemEntry} in the
	 * {@link FileSystemTopLevelDirectory} which resides in the trash can
	 * to a new location.
	 *
	 * @param p_entryName the file system path for the entry to restore.
	 * @param p_vserver the virtual server
	 * @param p_toParentEntryName the file system path for the entry's new location
	 * @param p_context the context in which to do the restore
	 * @throws BridelinException
	 */
	public static void restoreFromTrash( String p_entryName, VirtualServer p_vserver, String p_toParentEntryName, Context p_context ) throws BridelinException {
		// The trash directory is taken to be the entry's direct parent.
		String l_trashPath = FileSystemUtil.getParentFullName(p_entryName);
		//figure out this stuff loaded and that it is a directory and it is the trash can
		FileSystemEntry l_trashDir = FileSystem.findEntry( p_vserver, l_trashPath, false, p_context );
		// The parent is accepted only if it is a directory with content type "trash"; a null
		// parent fails instanceof and leads to the last exception.
		if ( (l_trashDir instanceof FileSystemDirectory) && ("trash".equals(l_trashDir.getFileContentType())) ){
			FileSystemEntry l_entry = FileSystem.findEntry( p_vserver, p_entryName, false, p_context );
			if ( l_entry != null ){
				//get the stored away overwrite user/role xml
				StringArrayProperty l_userPermProp;
				// The saved-permissions property is used as the marker that the entry was trashed
				// in a way that can be restored.
				PropertyDefinition l_userPermDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", "XY_TRASH_ORGINAL_PERMISSION_USERS", p_context);
				l_userPermProp = (StringArrayProperty)l_entry.getProperty(l_userPermDef, false, p_context);

				if ( l_userPermProp != null ){
					// With no target given, the entry goes back to the parent of its pre-move
					// path; a null pre-move name would break this.
					String l_toParentName = p_toParentEntryName != null ? p_toParentEntryName : FileSystemUtil.getParentFullName(l_entry.getPreMoveName());
					// The source and target paths are locked before moving so that concurrent
					// moves on either path cannot interleave.
					DirectoryEntry.lockEntriesForMoveOperation( p_vserver, l_entry.getName(), p_vserver, l_toParentName + "/" + FileSystemUtil.getBaseName(l_entry.getPreMoveName()), DirectoryEntry.userHasPermissionsForMove( p_vserver, l_entry.getName(), p_vserver, l_toParentName, p_context ), p_context );
					( (DirectoryEntry)l_entry ).moveNode( l_toParentName, FileSystemUtil.getBaseName(l_entry.getPreMoveName()), false, DirectoryEntry.TRASH_OP.RESTORE, true, false, l_toParentName );
				}
				else{
					// Entries without the saved-permissions property are refused rather than
					// restored with unknown permissions.
					throw new TrashRestoreException( "FileSystem:509; FileSystemEntry does not have the information to be restored", p_context );
				}
			}
			else{
				throw new TrashRestoreException( "FileSystem:510: FileSystemEntry being restored does not exist", p_context );
			}
		}
		else{
			throw new TrashRestoreException( "FileSystem:511: Parent directory of the FileSystemEntry being restored is not a trash directory", p_context );
		}
	}
	/**
	 * Each call returns a new executor instance.
	 */
	public static LargeOperationsExecutor createLargeOperationsExecutor(){
		return new LargeOperationsExecutorImpl();
	}
}
