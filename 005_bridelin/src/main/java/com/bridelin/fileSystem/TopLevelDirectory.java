/*
 * Maps a top-level path on a virtual server to a document store name and to the directory entry
 * that backs that path. It creates, renames, moves to another store, looks up and deletes these
 * mappings, and it writes rows through a TopLevelDirectorySql object looked up by class name on
 * the context's base JDBC connection. Lookups pass through three layers in turn: a per-context
 * ContextCache holding changes made in the current context (including "LOCALLY_REMOVED" markers),
 * then a shared static LRUCache, then the database. Writers record their changes only in the
 * context cache and flag CacheMaster, and applyContextCache later copies a context's changes into
 * the shared cache. Both caches key entries as the virtual server name, "#", and the path.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.caches.ContextCache;
import com.bridelin.common.caches.ContextCacheManager;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.events.FileSystemEntryCreatedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl;
import com.bridelin.fileSystem.sql.TopLevelDirectorySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.RecursiveMoveException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.classification.InvalidClassificationActionException;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.permissions.DirectoryAccessControlEntryImpl;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.search.content.IndexManager;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.util.LRU.LRUCache;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
    TopLevelDirectory class that represents a top level directory in the file system. Each <code>TopLevelDirectory</code> object has a
    unique path, and is mapped to a file system directory entry and a document store.

    @see         com.bridelin.storageServer.api.FileSystemTopLevelDirectory
  */
public class TopLevelDirectory implements FileSystemTopLevelDirectory
{
	/**
	 * Resolves m_tlDirectory through FileSystem.findEntry and can lock it for update. A missing
	 * entry is treated as an inconsistency and raised as StorageServerException instead of being
	 * returned as null, so rename and changeDocstore can cast the result to Directory without a
	 * null check.
	 */
	public FileSystemDirectory getFileSystemDirectory( boolean p_lockForUpdate, Context p_context)
	throws BridelinException
	{
		FileSystemDirectory l_dir = ( FileSystemDirectory ) FileSystem.findEntry( m_virtualServer, m_tlDirectory, p_lockForUpdate, p_context);
		if (l_dir == null)
			throw new StorageServerException( "TopLevelDirectory:85 - must always be mappable to regular directory. Name= "+getName() + ", virtual server = " +m_virtualServer.getName(), p_context);
		return l_dir;
	}

	
	/**
	 * Returns the full path including its leading slash, for example "/docs". After rename it
	 * returns the new path.
	 */
	public String getName()
	{
		return m_tlDirectory;
	}


	/**
	 * The store is looked up by name on every call rather than held on this object. Any
	 * BridelinException from the lookup is wrapped in a StorageServerException.
	 */
	public DocumentStore getTopLevelDocumentStore( Context p_context)
	throws StorageServerException
	{
		try
		{
			return( DocumentStore.findDocumentStore( m_docStoreName, p_context));
		}
		catch( BridelinException l_xe)
		{
			throw new StorageServerException( "TopLevelDirectory:94", l_xe, p_context);
		}
	}



	/**
	  *   Return the name of the document store for this top level directory.
	  **/
	public String getDocumentStoreName()
	{
		// The value changes when changeDocstore runs, because that method reassigns
		// m_docStoreName.
		return m_docStoreName;
	}


	/**
	 Create root directory for a sub-tree directory

	 @param p_virtualServer VirtualServer
	 @param p_tlDirectoryName String Name of root
	 @param p_documentStoreName String Document store name for objects in root
	 @param p_bandwidthQuota long -2 removes the bandwidth quota, otherwise the bandwidth quota limit
	 @param p_quota long Quota for the top directory
	 @param p_quotaProtected boolean Should this top directory quota be protected
	 @param p_overwrite boolean Overwrite existing top level directory
	 @param p_ownerPrincipalID String PrincipalID of owner of top level directory
	 @param p_trashcan String Trashcan path for the directory's children
	 @param p_entryID int Entry ID to use, or -1 to use the new file ID
	 @param p_contentType String
	 @param p_context Context
	 @param p_accessControlEntryFrom DirectoryEntry
	 @param p_unicodeNorm FileSystem.UnicodeNorm
	 @return the new top level directory
	 *
	 * @throws StorageServerException 
	 * @throws DuplicateEntryException 
	 * @throws InvalidEntryNameException 
	 * @throws InvalidRequestException */
	public static TopLevelDirectory create(VirtualServer p_virtualServer,
										   String p_tlDirectoryName,
										   String p_documentStoreName,
										   long p_bandwidthQuota,
										   long p_quota,
										   boolean p_quotaProtected,
										   boolean p_overwrite,
										   String p_ownerPrincipalID,
										   String p_trashcan,
										   int p_entryID,
										   String p_contentType,
										   Context p_context,
										   DirectoryEntry p_accessControlEntryFrom,
										   FileSystem.UnicodeNorm p_unicodeNorm)
	   throws StorageServerException, DuplicateEntryException, InvalidEntryNameException, InvalidRequestException
	{
		((ContextImpl)p_context).setOperationTypeIfNotSet( 15);
		
		// OVERWRITE normalization is accepted only when p_overwrite is true. The check runs before
		// name validation and before any database work.
		if ( !p_overwrite && FileSystem.UnicodeNorm.OVERWRITE == p_unicodeNorm ) {
			throw new StorageServerException( "Cannot use normalization overwrite mode when not overwriting", p_context );
		}

		// The name is validated as passed, before any normalization. It must begin with "/" and
		// contain no further slash, so it names exactly one path segment.
		checkForValidName(p_virtualServer, p_tlDirectoryName, (ContextImpl)p_context);
		
		// A null content type is stored as an empty string.
		String l_contentType = (p_contentType == null)? "" : p_contentType;
		try
		{
			// The creating user is taken from the context. The user's principal ID is compared
			// with the owner below to decide the entry's user permission flags.
			JDBCConnection l_dbcon = ( (ContextImpl) p_context).getBaseDBConnection();
			UserBase l_creatingUser = p_context.getContextUser();
			String l_creatingUserPrincipalID = l_creatingUser.getPrincipalID();
			
			DirectoryEntry l_dirEnt = null;
			
			// In IGNORE mode the existing-entry lookup uses the raw name, and the raw name is kept
			// for every later step.
			if (p_unicodeNorm == FileSystem.UnicodeNorm.IGNORE) { // skip normalization
				l_dirEnt = DirectoryEntry.find(p_virtualServer, p_tlDirectoryName, false, (ContextImpl) p_context);
			}
			else {				
				// In every other mode the name is normalized first. The duplicate check, the row
				// insert, the directory entry and the cache key all use the normalized name,
				// because p_tlDirectoryName is reassigned at the end of this branch.
				String l_newDirName = DirectoryEntry.getNameAfterNormalization(p_virtualServer, p_tlDirectoryName, p_unicodeNorm, false, (ContextImpl) p_context);
				l_dirEnt = DirectoryEntry.find(p_virtualServer, l_newDirName, false, (ContextImpl) p_context);
				
				// If the name was changed by normalization and the trash can lies under the old name,
				// move the trash can path under the normalized name as well.
				if (!p_tlDirectoryName.equals(l_newDirName) && 
					null != p_trashcan &&
					FileSystemUtil.isPathChildOrSelf(p_tlDirectoryName,p_trashcan)) {
					// The old name prefix of the trash can is replaced with the normalized prefix,
					// so name "/a" normalized to "/b" with trash can "/a/trash" gives "/b/trash".
					// If normalization changed the name's length, the rebuilt path has a different
					// length and is rejected.
					String l_newTrashCanName = l_newDirName + p_trashcan.substring(p_tlDirectoryName.length());
					if (p_trashcan.length() != l_newTrashCanName.length()) {
						throw new StorageServerException( "Invalid trash constructed: "+l_newTrashCanName, p_context);
					}					
					p_trashcan = l_newTrashCanName;
				}				
				p_tlDirectoryName = l_newDirName;
			}
			
			// An existing entry at the name is delete-locked and deleted when p_overwrite is set;
			// otherwise it is reported as a duplicate.
			if (l_dirEnt != null)
			{
				if( p_overwrite)
				{
					DirectoryEntry.lockEntriesForDeleteOperation( p_virtualServer, p_tlDirectoryName, true, p_context); // this will delete-lock the path for us
					l_dirEnt.deleteNode( false, true, false);
				}
				else
				{
					throw new DuplicateEntryException( "TopLevelDirectory:134", p_context);
				}
			}

            // The SQL helper is found by this class's name on the base connection.
            TopLevelDirectorySql l_tlDirectorySql = (TopLevelDirectorySql)l_dbcon.sqlClassLookup( m_className);
            
			// A null store name is rejected before any row is inserted.
			if (p_documentStoreName == null)
			{
				throw new StorageServerException("TopLevelDirectory:131 - document store name is null", p_context);
			}

			// TODO need to validate document store?
            int l_principal = PrincipalIDCache.getInternalPrincipalID( "BRIDELIN_POOL", l_creatingUser, l_dbcon);
            
            // The index manager reports which search index slices cover the new path. The form of
            // the row insert depends on how many production and prepared slices it returns.
            IndexManager l_manager = SearchConfiguration.getInstance().getIndexManager();
            SliceSet l_updateSlices = l_manager.getIndexesForNewLocation(new IndexingPath(p_tlDirectoryName,p_virtualServer), p_context);
            
            List<IndexSlice> l_prodSlices = new ArrayList<IndexSlice>(l_updateSlices.getProductionIndexes());
            List<IndexSlice> l_prepSlices = new ArrayList<IndexSlice>(l_updateSlices.getPreparedIndexes());
            
            // No production and no prepared slices inserts the row without slice IDs. Prepared
            // slices without a production slice is a configuration error. One production and no
            // prepared slice stores the production slice ID, and one of each stores both IDs. Any
            // other combination, such as two production slices, throws.
            if(l_prodSlices.isEmpty())
            {
                if(l_prepSlices.isEmpty())
                    l_tlDirectorySql.insert(l_dbcon, ((VirtualServerImpl)p_virtualServer).getID(), p_tlDirectoryName, l_principal, p_documentStoreName);
                else
                    throw new StorageServerException("TopLevelDirectory:207 - Index configuration error, prepare indexes should not exist", p_context);
            }
            else if(l_prodSlices.size()==1 && l_prepSlices.isEmpty())
                l_tlDirectorySql.insert(l_dbcon, ((VirtualServerImpl)p_virtualServer).getID(), p_tlDirectoryName, l_principal, p_documentStoreName, l_prodSlices.get(0).getId());
            else if(l_prodSlices.size()==1 && l_prepSlices.size()==1)
                l_tlDirectorySql.insert(l_dbcon, ((VirtualServerImpl)p_virtualServer).getID(), p_tlDirectoryName, l_principal, p_documentStoreName, l_prodSlices.get(0).getId(), l_prepSlices.get(0).getId());
            else
                throw new StorageServerException("TopLevelDirectory:223 - Index configuration error", p_context);
            


 			// The creating user's internal ID within the target document store. It is recorded as
 			// both creator and last updater of the new entry.
 			int l_creatingUserID = PrincipalIDCache.getInternalPrincipalID(p_documentStoreName, l_creatingUser, p_context);
			// TODO file and path IDs should be allocated atomically
			int l_fileID = SequenceGenerator.getNextval("xyf_files");
			// File and path IDs come from two separate sequences and are fetched in two separate
			// calls.
			int l_pathID = SequenceGenerator.getNextval("xyf_urls");
			Directory l_dir = null;
			// The user permission flags passed below are all true only when the requested owner is
			// the creating user; otherwise all of them are false.
			boolean l_perms = p_ownerPrincipalID.equals( l_creatingUserPrincipalID);
			Timestamp l_rightNow = ServletUtil.getGMT();
			// The owner is resolved from the principal ID string alone, because only the ID is
			// passed in and no UserBase is available for the owner.
			int l_internalOwnerPrincipalID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(p_documentStoreName, p_ownerPrincipalID, p_context);
			// The entry ID defaults to the freshly allocated file ID. A p_entryID of -1 keeps that
			// default, and any other value replaces it.
			int l_entryID = l_fileID;
			// use the given entry ID if one was passed
			if(p_entryID  != -1)
				l_entryID = p_entryID;
			// Builds the Directory for the new path with type "D", the current GMT time as both
			// creation and update time, the requested quota and quota protection, the trash can
			// path, the store name and the new file, path and entry IDs.
			l_dir = (Directory)DirectoryEntry.populateDirectoryEntry( p_virtualServer, 
																	  p_tlDirectoryName,
																	  l_internalOwnerPrincipalID,
																	  p_context,
																	  "D",
																	  l_fileID,
																	  0,
																	  l_contentType,
																	  "",
																	  false,
																	  true,
																	  true,
																	  true,
																	  true,
																	  l_rightNow,
																	  l_creatingUserID,
																	  l_rightNow,
																	  l_creatingUserID,
																	  l_perms,
																	  l_perms,
																	  l_perms,
																	  l_perms,
																	  l_perms,
																	  l_perms,
																	  l_perms,
																	  l_perms,
																	  0,
																	  p_quota,
																	  p_quotaProtected,
																	  false,
																	  false,
																	  false,
																	  1,
																	  p_trashcan,
																	  "",
																	  1,
																	  false,
																	  1,
																	  p_documentStoreName,
																	  0,
																	  l_pathID,
																	  null,
																	  l_entryID);
			// A null result from populateDirectoryEntry aborts creation before commonInsertLogic
			// runs.
			if (l_dir == null)
				throw new StorageServerException( "TopLevelDirectory:10", p_context);
				
			l_dir.commonInsertLogic( p_accessControlEntryFrom, p_accessControlEntryFrom != null, false); // inherit permissions if given ACE
            
            // A p_bandwidthQuota of -2 removes any bandwidth quota. Every other value, including
            // 0, is passed on unchanged as the new limit.
            if(p_bandwidthQuota == -2)
            {
                BandwidthAdministrator.removeBandwidthQuota(l_dir, p_context);
            }
            else
            {
                BandwidthAdministrator.changeBandwidthQuotaLimit(l_dir, p_bandwidthQuota, p_context);
            }

                        
            ((ContextImpl)p_context).addEvent(new FileSystemEntryCreatedEventImpl( l_dir, false), true);

            // The creation is logged only when file system entry tracing is switched on.
            if ( XSSLog.m_bFileSysEntryTrace)
            {
                XSSLog.log( 17, "TopLevelDirectory:180", "Created new  Top-Level-Directory with name= "+p_tlDirectoryName + " on "+p_documentStoreName);
            }            

			// The new object is added only to the context cache. The shared LRU cache receives it
			// when applyContextCache runs for this context, and CacheMaster is told that covered
			// paths need reloading.
			TopLevelDirectory l_new = new TopLevelDirectory( p_virtualServer , p_tlDirectoryName, p_documentStoreName);
			getContextCache( p_context).add( getCacheIndex( p_virtualServer, p_tlDirectoryName), l_new);
			CacheMaster.setReloadCoveredPaths( p_context);
			return l_new;
		}
		catch( VetoEventException l_vee)
		{
			// A VetoEventException is rethrown unchanged so that the BridelinException handler
			// below does not wrap it.
			throw l_vee;
		}
		catch (BridelinException l_xe)
		{
			// Declared exception types pass through unchanged; any other BridelinException is
			// wrapped in a StorageServerException.
			if( l_xe instanceof DuplicateEntryException)
				throw( DuplicateEntryException) l_xe;
			else if( l_xe instanceof InvalidEntryNameException)
				throw (InvalidEntryNameException)l_xe;
			else if(l_xe instanceof StorageServerException)
            {
                throw (StorageServerException) l_xe;
            }
			else
				throw new StorageServerException( "TopLevelDirectory:233", l_xe, p_context);
		}
	}

    /**
     * @param p_virtualServer
     * @param p_newName
     * @param p_context 
     * @throws StorageServerException
     * @throws DuplicateEntryException 
     * @throws InvalidEntryNameException 
     * @throws InvalidRequestException 
     */
    private static void checkForUniqueValidName(VirtualServer p_virtualServer, String p_newName, ContextImpl p_context)
        throws StorageServerException, DuplicateEntryException, InvalidEntryNameException, InvalidRequestException
    {
        // Validates the shape of the name, then rejects an entry that already exists under exactly
        // this name. No normalization is applied here; rename performs its normalized check later.
        checkForValidName( p_virtualServer, p_newName, p_context);
        DirectoryEntry l_dirEnt = DirectoryEntry.find( p_virtualServer, p_newName, false, p_context);
        if (l_dirEnt != null)
            throw new DuplicateEntryException("Resource "+p_newName + " already exists.", p_context);
    }
    
    /**
     * "/docs" passes: the slash is stripped, "docs" is checked as an entry name, and the slash is
     * restored with no second "/" after position 0. "docs" fails the first test, and "/a/b" fails
     * either the entry-name test or the later slash search. The reassignments change only the
     * local parameter.
     */
    private static void checkForValidName(VirtualServer p_virtualServer, String p_newName, ContextImpl p_context)
        throws StorageServerException, DuplicateEntryException, InvalidEntryNameException, InvalidRequestException
    {
        if(!p_newName.startsWith("/"))
            throw new InvalidEntryNameException("TopLevelDirectory:207 - name "+p_newName+" does not begin with a slash.", p_context);
        p_newName = p_newName.substring(1);
        if(!FileSystemUtil.isValidEntryName( p_newName ))
            throw new InvalidEntryNameException(p_newName, p_context);
        
        p_newName = "/"+p_newName;
        int l_index = p_newName.indexOf("/",1);
        if(l_index > -1)
            throw new InvalidEntryNameException(p_newName, p_context);
    }

	
    /**
     *   Rename the top level directory.
     *
     * @param p_virtualServer
     * @param p_newPath
     * @param p_context
     * @throws StorageServerException
     * @throws InternalException
     * @throws EntryPermissionDeniedException
     * @throws QuotaExceededException
     * @throws VersionException
     * @throws InvalidTrashCanException
     * @throws RecursiveDeleteException
     * @throws RecursiveMoveException
     * @throws PlugInException
     * @throws InvalidRequestException
     * @throws InvalidEntryNameException
     * @throws NoSuchParentDirectoryException
     * @throws DuplicateEntryException
     *
     */
    public void rename(VirtualServer p_virtualServer, String p_newPath, Context p_context) throws StorageServerException, InternalException, PlugInException, DuplicateEntryException, EntryPermissionDeniedException, QuotaExceededException, RecursiveMoveException, RecursiveDeleteException, NoSuchParentDirectoryException, InvalidEntryNameException, InvalidRequestException, VersionException, InvalidTrashCanException
    {
        // The new path is checked for shape and exact duplicates, then against the creation rules
        // of InternalFileSystemUtil, all before the directory is locked.
        checkForUniqueValidName(p_virtualServer, p_newPath, (ContextImpl)p_context);
        if (!InternalFileSystemUtil.isValidTopDirectoryPathForCreate( p_newPath))
            throw new InvalidEntryNameException(p_newPath, p_context);

        Directory l_fromDir;
        try
        {
            // The current directory is fetched locked for update, because its entry is moved in
            // place.
            l_fromDir = (Directory) getFileSystemDirectory( true , p_context);
        }
        catch (BridelinException l_xe)
        {
            if( l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException( "TopLevelDirectory:292", l_xe, p_context);
        }
        // The old path is read from the entry itself and is used afterwards to remove the old
        // context cache key.
        String l_oldPath = l_fromDir.getName();

        // For example, "/reports" becomes "reports", which is the entry name moveNode expects
        // under the root.
        String l_newName = p_newPath.substring(1); // Remove slash for directory entry name

        // A nested path such as "/a/b" is rejected here as an invalid name.
        if( l_newName.contains("/" ))
            throw new InvalidEntryNameException("TopLevelDirectory:300 - name "+p_newPath+" is not valid", p_context);

        try
        {
            // The entry is moved under the root "/" with its new name and no trash handling.
            l_fromDir.moveNode( "/", l_newName, false, DirectoryEntry.TRASH_OP.NONE, false, true, "/");
        }
        catch (MoveCopyToSubdirectoryException l_mce)
        {
            // A MoveCopyToSubdirectoryException is reported as an EntryReadException on the path
            // as it was before the rename.
            throw new EntryReadException( m_virtualServer, m_tlDirectory, p_context);
        }
        catch (InvalidClassificationActionException l_ice)
        {
            throw new StorageServerException( "TopLevelDirectory:310", l_ice, p_context);
        }
        
        // After the move, a normalized lookup of the new name finds any other entry whose name
        // normalizes to the same value. That case is reported as a duplicate.
        DirectoryEntry l_targetTld = DirectoryEntry.findNormalized(p_virtualServer, l_newName, false, (ContextImpl) p_context);
        if (l_targetTld != null && !l_targetTld.getName().equals(l_newName)) { // an exactly equal path is not a duplicate of itself
        	throw new DuplicateEntryException(p_context);
        }
        // Cache keys are swapped in the context cache before m_tlDirectory changes, so the old key
        // is built from the entry's former name and the new key from p_newPath.
        getContextCache( p_context).remove( getCacheIndex( m_virtualServer, l_oldPath)); // Remove old entry

        getContextCache( p_context).add( getCacheIndex( m_virtualServer, p_newPath), this);
        // This instance is renamed in place, so every holder of a reference to it sees the new
        // path.
        m_tlDirectory = p_newPath;
        // Unlike create and delete, a rename flags a reload of the top-level directory list rather
        // than of the covered paths.
        CacheMaster.setReloadTopLevelDirs( p_context); // name change
    }

 
   /**
   *   Change the doc store for this top level directory.  Happens as a creation in the new location and a delete of the old.
   * All children are moved to the new directory.
   */ 
    public void changeDocstore( VirtualServer p_virtualServer, String p_newDocstoreName, Context p_context) throws StorageServerException, InternalException, PlugInException, DuplicateEntryException, EntryPermissionDeniedException, QuotaExceededException, RecursiveMoveException, RecursiveDeleteException, NoSuchParentDirectoryException, InvalidEntryNameException, InvalidRequestException, VersionException, InvalidTrashCanException
    {
		// The target store must exist. Lookup errors and a null result are both reported as
		// StorageServerException.
		DocumentStore l_newStore;
		try
		{
			l_newStore = DocumentStore.findDocumentStore( p_newDocstoreName, p_context);
		}
		catch (BridelinException l_xe)
		{
			throw new StorageServerException( "TopLevelDirectory:327, Error finding Document Store", l_xe, p_context);
		}
		if( l_newStore == null)
		{
			throw new StorageServerException( "TopLevelDirectory:297, could not find document store "+p_newDocstoreName, p_context);
		}
        
   // Get existing directory
        Directory l_fromDir;
        try
        {
            // The existing directory is locked for update, because it is replaced and then deleted
            // at the end of this method.
            l_fromDir = (Directory) getFileSystemDirectory( true, p_context);
        }
        catch (BridelinException l_xe)
        {
            if( l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else                 
                throw new StorageServerException( "TopLevelDirectory:365", l_xe, p_context); 
        }


	// Remove old entry from cache
		((ContextImpl) p_context).removeDirectoryEntryFromCache( l_fromDir);
		// Create a new directory in the new doc store
		int l_createdByDest = PrincipalIDCache.getInternalPrincipalIDNoPrincipal( p_newDocstoreName, l_fromDir.getCreatedByPrincipalID(), p_context);
		// The creator is mapped from the old entry's creator into the new store, while the last
		// updater is the context user in the new store.
		int l_lastUpdatedByDest = PrincipalIDCache.getInternalPrincipalID( p_newDocstoreName, p_context.getContextUser(), p_context);
		// The new entry gets a fresh file ID and path ID but reuses the old entry ID, so the entry
		// keeps its identity across stores.
		int l_fileID = SequenceGenerator.getNextval("xyf_files");
		int l_pathID = SequenceGenerator.getNextval("xyf_urls");
		Timestamp l_rightNow = ServletUtil.getGMT();
		int l_internalOwnerPrincipalID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(p_newDocstoreName, l_fromDir.getOwnerPrincipalID(), p_context);
		// Builds the replacement directory at the same path in the new store. It copies the old
		// creation time, owner, user and child-inherit permission flags, quota protection,
		// dead-property and subscription flags, trash can path and lifecycle state. The quota is
		// passed as -1 and set from the old entry after the children move.
		Directory l_dir = (Directory)DirectoryEntry.populateDirectoryEntry( p_virtualServer, 
																  m_tlDirectory,
                                                                l_internalOwnerPrincipalID,
																  p_context,
																  "D",
																  l_fileID,
																  0,
																  "",
																  "",
																  false,
																  true,
																  true,
																  true,
																  true,
																  l_fromDir.getCreationTimestamp(),
																  l_createdByDest,
																  l_rightNow,
																  l_lastUpdatedByDest,
																  l_fromDir.isUserReadable(),
																  l_fromDir.isUserWriteable(),
																  l_fromDir.isUserDeleteable(),
																  l_fromDir.isUserPermissionable(),
																  l_fromDir.m_userChildInheritReadable,
																  l_fromDir.m_userChildInheritWriteable,
																  l_fromDir.m_userChildInheritDeleteable,
																  l_fromDir.m_userChildInheritPermissionable,
																  0,
																  -1,
																  l_fromDir.isDirectoryQuotaProtected(),
																  false,
																  false,
																  l_fromDir.m_hasDeadProperties,
																  1,
																  l_fromDir.getTrashcanPath(),
																  "",
																  1,
																  l_fromDir.m_hasSubscriptions,
																  1, 
																  p_newDocstoreName,
																  0,
																  l_pathID,
																  l_fromDir.m_lifecycleState,
																  l_fromDir.m_entryID);
		if (l_dir == null)
			throw new StorageServerException( "TopLevelDirectory:330", p_context);
		// Runs commonInsertLogic on the new directory with no access control source.
		l_dir.commonInsertLogic( null, true, false);
        
		try
		{
			// Carry over an assigned bandwidth quota
			long l_bwQuota = BandwidthAdministrator.getAssignedBandwidthQuota( l_fromDir, p_context);
			// -2 means no bandwidth quota is assigned, the same value create uses for removal. In
			// that case nothing is set on the new directory.
			if( l_bwQuota != -2)
				BandwidthAdministrator.changeBandwidthQuotaLimit( l_dir, l_bwQuota, p_context);
		}
		catch (BridelinException l_xe)
		{
			if( l_xe instanceof StorageServerException)
				throw (StorageServerException) l_xe;
			else
				throw new StorageServerException( "TopLevelDirectory:447", l_xe, p_context);
		}

	//  Change the directories document store name
        
		JDBCConnection l_dbcon = ( (ContextImpl) p_context).getBaseDBConnection();
        TopLevelDirectorySql l_tlDirectorySql =  (TopLevelDirectorySql)l_dbcon.sqlClassLookup(m_className);
        
		// The store name field is changed before the row update. The row is keyed by virtual
		// server ID and path, and the path is passed unchanged as both the old and the new value.
		m_docStoreName = p_newDocstoreName;
        int l_principal = PrincipalIDCache.getInternalPrincipalID( "BRIDELIN_POOL", p_context.getContextUser(), l_dbcon);
		l_tlDirectorySql.updateTopLevelDirectory(l_dbcon, ((VirtualServerImpl)p_virtualServer).getID(), m_tlDirectory, p_newDocstoreName, m_tlDirectory,l_principal );
        
// Copy the ACL
        try
        {
            // Each principal ACE of the old directory is rebuilt on the new directory, with its
            // principal remapped into the new store's internal IDs and all eight permission flags
            // copied.
            AccessControlEntry[] l_aclList = l_fromDir.findAllPrincipalAccessControlEntry();
            for (int i=0; i<l_aclList.length; i++)
            {
                DirectoryAccessControlEntryImpl l_fromAcl = (DirectoryAccessControlEntryImpl)l_aclList[i];
                DirectoryAccessControlEntryImpl l_toAcl = new DirectoryAccessControlEntryImpl( l_dir, PrincipalIDCache.getInternalPrincipalIDNoPrincipal( l_dir.getDocstoreName(), l_fromAcl.getPrincipalID(), p_context),
                                                                                               l_fromAcl.isReadable(),
                                                                                               l_fromAcl.isWriteable(),
                                                                                               l_fromAcl.isDeleteable(),
                                                                                               l_fromAcl.isPermissionable(),
                                                                                               l_fromAcl.isChildInheritReadable(),
                                                                                               l_fromAcl.isChildInheritWriteable(),
                                                                                               l_fromAcl.isChildInheritDeleteable(),
                                                                                               l_fromAcl.isChildInheritPermissionable());
                if (PrincipalIDCache.getInternalPrincipalIDNoPrincipal( l_dir.getDocstoreName(), l_toAcl.getPrincipalID(), p_context) != 4)
                { // internal principal 4 is not copied
                    l_toAcl.doUpdate();
                }
            }
		}
		catch( BridelinException p_xe)
		{
			if( p_xe instanceof StorageServerException)
				throw (StorageServerException) p_xe;
			else
				throw new StorageServerException( "TopLevelDirectory:417", p_xe, p_context);
        }
        
// Copy Properties
        try
        {
            // Copies the properties from the old directory onto the new one. A
            // PropertyValueFormatException is reported as a StorageServerException.
            l_dir.copyProperties( l_fromDir, -1, true);
        }
        catch (PropertyValueFormatException l_pvfe)
        {
            throw new StorageServerException( "TopLevelDirectory:466", p_context);
        }    


        // Add the file system entry move event to the context
        ((ContextImpl)p_context).addEvent( new FileSystemEntryMovedEventImpl( l_fromDir, l_dir.getName()), true);

// Move all kids
        try
        {
            // The children move under the new directory's name, which equals the old path, with no
            // trash handling. The move event is registered before this step runs.
            l_fromDir.moveKids( l_dir, false, DirectoryEntry.TRASH_OP.NONE, l_dir.getName());
        }
        catch (MoveCopyToSubdirectoryException l_mce)
        {
            throw new EntryReadException( m_virtualServer, m_tlDirectory, p_context);
        }
        catch (InvalidClassificationActionException l_ice)
        {
            throw new StorageServerException( "TopLevelDirectory:514", l_ice, p_context);
        }
        // The quota, created as -1 above, is copied only after all children have been moved.
        l_dir.m_quota = l_fromDir.m_quota;

// Move subscriptions & delete the old directory
		l_dir.moveSubscriptions( l_fromDir);

   		// The old directory is deleted last, after its ACL, properties, children and subscriptions
   		// have been carried over.
   		l_fromDir.commonDeleteLogic();

// change cache stuff
		getContextCache( p_context).add( getCacheIndex( m_virtualServer, m_tlDirectory), this);
		// The same cache key is re-added pointing at this object, which now carries the new store
		// name.
		CacheMaster.setReloadTopLevelDirs( p_context);
    }


	/**
	 * 
	 * @param p_virtualServer
	 * @param p_topLevelDirectoryName
	 * @param p_context
	 * @return the top level directory, or null if none exists
     * @throws StorageServerException
	 */
	public static TopLevelDirectory find( VirtualServer p_virtualServer, String p_topLevelDirectoryName, Context p_context) throws StorageServerException
	{
		// Looks up the context cache first, then the shared LRU cache, then the database. The
		// context cache is consulted only when it has changes in this context.
		String l_cacheIndex = getCacheIndex(p_virtualServer,p_topLevelDirectoryName);
		ContextCache l_contextCache = getContextCache( p_context);
		boolean l_contextCacheChangedAlready = l_contextCache.isChanged();
		
		// check for in-context changes before looking at global cache
		if( l_contextCacheChangedAlready)
		{
			Object l_contextCachedTLD = l_contextCache.get( l_cacheIndex);
			if (l_contextCachedTLD != null)
			{
				// The "LOCALLY_REMOVED" marker means the directory was deleted in this context.
				// Null is returned without consulting the shared cache or the database.
				if( l_contextCachedTLD.equals( "LOCALLY_REMOVED"))
					return null;
				else
					return (TopLevelDirectory) l_contextCachedTLD;
			}
		}
        // A shared-cache hit is counted. When the context cache has changes, the hit is also
        // copied into it, so later lookups in this context take the first branch.
        TopLevelDirectory l_tlDir = (TopLevelDirectory) m_tlDirCache.find( l_cacheIndex);
        if (l_tlDir != null)
        {
            m_cacheHits++;
			if( l_contextCacheChangedAlready)
				l_contextCache.add( l_cacheIndex, l_tlDir);
            return l_tlDir;
        }
        // On a miss the database is queried. The first result column is read as the store name.
        m_cacheMisses++;
        JDBCConnection l_dbcon = ( (ContextImpl) p_context).getBaseDBConnection();
		try
		{
			TopLevelDirectorySql l_tlDirectorySql =  (TopLevelDirectorySql)l_dbcon.sqlClassLookup(m_className);
			JDBCResultSetWrapper l_rset = null;
			try
			{
                l_rset = l_tlDirectorySql.find(l_dbcon, p_topLevelDirectoryName,((VirtualServerImpl)p_virtualServer).getID());
				// When no row exists, null is returned and nothing is cached, so every lookup of
				// an absent name goes to the database.
				if (!l_rset.next())
					return null;
				l_tlDir = new TopLevelDirectory( p_virtualServer, p_topLevelDirectoryName, l_rset.getString( 1));
				// A database result is written straight into the shared cache, unlike create,
				// which writes only to the context cache.
				m_tlDirCache.add( l_cacheIndex, l_tlDir);
				if( l_contextCacheChangedAlready)
					l_contextCache.add( l_cacheIndex, l_tlDir);
				return l_tlDir;
			}
			finally
			{
				if (l_rset != null)
				{
					l_rset.close();
				}
			}
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException( "TopLevelDirectory:427", l_ie, p_context);
		}
	}


	/**
	 * 
	 * @param p_name
	 * @param p_virtualServer
	 * @param p_context
	 * @return the matching top level directories
     * @throws StorageServerException
	 */
	public static TopLevelDirectory[] query(String p_name, String p_virtualServer,Context p_context)
	   throws StorageServerException
	{
		// A null or empty pattern matches everything, and "*" is turned into the SQL wildcard "%".
		// For example, "doc*" becomes "doc%".
		if( p_name == null || p_name.equals( ""))
			p_name = "%";
		if( p_virtualServer == null || p_virtualServer.equals( ""))
			p_virtualServer = "%";

		p_name=p_name.replace('*','%');
		p_virtualServer=p_virtualServer.replace('*','%');

		try
		{
			JDBCConnection l_dbcon = ( (ContextImpl) p_context).getBaseDBConnection();
            TopLevelDirectorySql l_tlDirectorySql =  (TopLevelDirectorySql)l_dbcon.sqlClassLookup(m_className);
			JDBCResultSetWrapper l_rset = null;
			Vector l_dirs = new Vector( 10);

			try
			{
                l_rset = l_tlDirectorySql.query(l_dbcon,p_name, p_virtualServer);
                
				while(l_rset.next())
				{
                    String l_name = l_rset.getString(1);
                    // The second result column is a virtual server ID. An ID that does not resolve
                    // aborts the whole query.
                    VirtualServer l_virtualServer = VirtualServerImpl.find(l_rset.getInt(2));
                    if(l_virtualServer == null)
                    {
                        throw new StorageServerException( "TopLevelDirectory:458",p_context);                        
                    }
					// Each matching row is resolved through find, so the caches are used and
					// filled. Rows that find turns into null are only logged and are left out of
					// the result.
					TopLevelDirectory l_dir = find( l_virtualServer,l_name, p_context);
					if (l_dir != null)
						l_dirs.addElement( l_dir);
                    else if(XSSLog.m_bInfo)
                    {
                        XSSLog.log(12,"TopLevelDirectory:476","null found: " + l_name + " " + l_virtualServer );
                    }
 			}
			}
			finally
			{
				if (l_rset != null)
				{
					l_rset.close();
				}
			}

			TopLevelDirectory[] l_return = new TopLevelDirectory[ l_dirs.size()];
			l_dirs.copyInto( l_return);
			return l_return;
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException( "TopLevelDirectory:30", l_ie, p_context);
		}
	}
    
	/**
	 * Get list of paths of top-level directories
	 * @param p_virtualServer VirtualServer
	 * @param p_context Context
	 * @return String[]
	 * @throws StorageServerException
	 */
	public static String[] getTopLevelDirectories( VirtualServer p_virtualServer, Context p_context) throws StorageServerException
		{
    		// "%" matches every top-level directory of the server.
    		return getTopLevelDirectories(p_virtualServer, "%", p_context);
		}
	public static String[] getTopLevelDirectories( VirtualServer p_virtualServer, String p_sqlWildcard, Context p_context) throws StorageServerException
	{
		try
		{
			JDBCConnection l_dbcon = ( (ContextImpl) p_context).getBaseDBConnection();
            TopLevelDirectorySql l_tlDirectorySql =  (TopLevelDirectorySql)l_dbcon.sqlClassLookup(m_className);
			JDBCResultSetWrapper l_rset = null;
			Vector l_dirs = new Vector( 10);

			try
			{
				l_rset = l_tlDirectorySql.query(l_dbcon,p_sqlWildcard, p_virtualServer.getName());
                
				while(l_rset.next())
				{
                    String l_name = l_rset.getString(1);
                    // The virtual server is resolved only to check that it exists; the returned
                    // list holds just the path strings from column one.
                    VirtualServer l_virtualServer = VirtualServerImpl.find(l_rset.getInt(2));
                    if(l_virtualServer == null)
                    {
                        throw new StorageServerException( "TopLevelDirectory:30", p_context);
                    }
 					l_dirs.addElement( l_name);
 				}
			}
			finally
			{
				if (l_rset != null)
				{
					l_rset.close();
				}
			}

			String[] l_return = new String[ l_dirs.size()];
			l_dirs.copyInto( l_return);
			return l_return;
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException( "TopLevelDirectory:30", l_ie, p_context);
		}
	}    
    
   	/**
	 *   The number of bytes used on this directory since the beginning of the current bandwidth period.
	 *
	 * @param p_context Context
	 *
	 * @return long
   * @throws BridelinException
	 */
	public long getPeriodBandwidthUsed( Context p_context) throws BridelinException
	{
		// Bandwidth figures are kept by the context and are keyed by virtual server and current
		// path, so they follow a rename only through m_tlDirectory.
		return ((ContextImpl)p_context).getBandwidthUsedThisPeriod( m_virtualServer, m_tlDirectory) ;
	}
    
  	/**
	 *   The start of the bandwidth period for this directory.
	 *
	 * @param p_context Context
	 *
	 */
	public Timestamp getStartOfBandwidthPeriod( Context p_context) throws BridelinException
	{
		return ((ContextImpl)p_context).getBandwidthPeriodStart( m_virtualServer, m_tlDirectory) ;
	}

  	/**
	 *  The total amount of bandwidth used by this directory.
	 *
	 * @param p_context Context
	 *
	 * @return the total amount of bandwidth used by this directory
	 */
	public long getTotalBandwidthUsed( Context p_context) throws BridelinException
	{
		return ((ContextImpl)p_context).getBandwidthUsedTotal( m_virtualServer, m_tlDirectory);
	}

	/**
	 * 
	 * @return number of cached top level directories
	 */
	public static int getNumberCached()
	{
		// Counts only the shared LRU cache, not entries held in any context cache.
		return m_tlDirCache.size();
	}

    
    /**
     * Hit and miss counters are static, are shared across all contexts, and are not reset by
     * reload.
     */
    public static int getCacheHits()
    {
        return m_cacheHits;
    }
    
    public static int getCacheMisses()
    {
        return m_cacheMisses;
    }
    
	public static void reload()
	{
		// Replaces the shared cache with an empty one sized from the current server group's
		// setting, dropping every cached directory.
		m_tlDirCache = new LRUCache( ServerGroup.getCurrentServerGroup().getTopLevelDirectoryCacheSize());
	}

	
	/**
	 * 
	 * @param p_contextCache
	 * @throws InternalException
	 */
	public static void applyContextCache( ContextCache p_contextCache)
	   throws InternalException
	{
		// Applies a context's changes to the shared cache key by key. A "LOCALLY_REMOVED" value
		// removes the key; any other value is added under the key, replacing an older entry.
		Hashtable l_changes = p_contextCache.getCache();
		Iterator l_it = l_changes.keySet().iterator();
		while (l_it.hasNext())
		{
			Object l_key = l_it.next();
			Object l_cached = l_changes.get( l_key);
			// removed entries are marked with a string marker
			if( l_cached.equals( "LOCALLY_REMOVED"))
			{
				m_tlDirCache.remove( l_key);
			}
			else
			{
				m_tlDirCache.add( l_key, l_cached);
			}
		}
	}

	
	/**
	 * 
	 * @param p_virtualServer
	 * @param p_tlDirectory
	 * @param p_conn
     * @param p_context 
	 * @throws StorageServerException
	 */
	protected static void delete(VirtualServer p_virtualServer, String p_tlDirectory, JDBCConnection p_conn, Context p_context)
	   throws StorageServerException
	{
		// Deletes the row through the context's base connection and records the removal in the
		// context cache, then flags a covered-path reload.
		JDBCConnection l_dbcon = ( (ContextImpl) p_context).getBaseDBConnection();
		try
		{
            TopLevelDirectorySql l_tlDirectorySql =  (TopLevelDirectorySql)l_dbcon.sqlClassLookup(m_className);
            l_tlDirectorySql.delete(l_dbcon,((VirtualServerImpl)p_virtualServer).getID(),p_tlDirectory);
			getContextCache( p_context).remove( getCacheIndex( p_virtualServer, p_tlDirectory));
			CacheMaster.setReloadCoveredPaths( p_context);
		}
		catch (InternalException l_ie)
		{
            throw new StorageServerException( "TopLevelDirectory:30", l_ie, p_context);
		}
    }

	/**
	 * All context-level caching in this class goes through the context's TLD_CACHE slot.
	 */
	private static ContextCache getContextCache( Context p_context)
	{
		return  ( (ContextImpl) p_context).getContextCache( ContextCacheManager.TLD_CACHE);
	}
    
	/**
	 * Builds the shared key for both caches. For example, server "vs1" and path "/docs" give
	 * "vs1#/docs".
	 */
	private static String getCacheIndex( VirtualServer p_virtualServer, String p_topLevelDirectoryName)
	{
		StringBuffer l_buf = new StringBuffer(p_virtualServer.getName());
		l_buf.append("#");
		l_buf.append(p_topLevelDirectoryName);
		return l_buf.toString();
	}

	/**
	 * The constructor is private; instances are built only by create and by database loads in
	 * find.
	 */
	private TopLevelDirectory(VirtualServer p_virtualServer, String p_tlDirectory, String p_docStoreName)
	{
        m_virtualServer = p_virtualServer;
		m_tlDirectory = p_tlDirectory;
		m_docStoreName = p_docStoreName;
	}

    /**
     * The server fixes the cache key prefix and the scope of the bandwidth lookups.
     */
    private VirtualServer m_virtualServer;
	/**
	 * The path including its leading slash. It changes in rename, which is why cache keys are
	 * rebuilt there.
	 */
	private String m_tlDirectory;
	/**
	 * The document store name. It is replaced by changeDocstore.
	 */
	private String m_docStoreName;
	/**
	 * The key used to look up the TopLevelDirectorySql helper on a connection.
	 */
	private static String m_className = "com.bridelin.fileSystem.TopLevelDirectory";
	/**
	 * The shared cache used across contexts. It is sized from the server group when the class
	 * loads and is rebuilt by reload.
	 */
	private static LRUCache m_tlDirCache = new LRUCache( ServerGroup.getCurrentServerGroup().getTopLevelDirectoryCacheSize());
    private static int m_cacheHits = 0;
    private static int m_cacheMisses = 0;


    static
    {
        // Registers this class's identification string with ClassVersionCache when the class
        // loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/TopLevelDirectory.java#104 $");    
    }
}
