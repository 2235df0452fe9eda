package com.bridelin.storageServer.admin.api;

import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.DatabaseStorageLocation;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.File;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.sql.ExternalStoragePathResolverSql;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.StorageServerException;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Maps external storage file paths to the WFS files and versions that use them, and the reverse.
 */
public class ExternalStoragePathResolver {
	
	// Virtual servers used to look up names by id.
	private static VirtualServer [] m_virtualServerArray = null;
	/**
	 * Used as the key for sqlClassLookup, which picks the SQL helper for the database of each
	 * connection.
	 */
	private static final String m_className = "com.bridelin.storageServer.admin.api.ExternalStoragePathResolver";

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/storageServer/admin/api/ExternalStoragePathResolver.java#1 $");
	}

	/**
	 * This method will find all WFS URLs that are mapped to an External file path at a given External Storage Location.
	 * This method will return an integer indicating how many files are mapped to the External File Path given in the first parameter. 
	 * The parameters p_vsNames and p_WFSURLS are constructed for outputting the results of this query to the caller.  This method also  
	 * outputs the version number for each WFS URL. 
	 * @param      p_externalFilePath
	 *             external storage file URL String
	 * @param      p_vsNames
	 *             ArrayList where virtual server names will be contained upon a successful search
	 * @param      p_WFSURLS
	 *             ArrayList of WFS URLs found
	 * @param      p_version
	 *             ArrayList of version numbers 
	 * @param      p_context
	 * 		       The user's Context
	 * @return the number of WFS URLs found to map to the given External File Path
	 * @exception StorageServerException,
	 *                   if p_externalFilePath is null or "" or the storage location is a database storage location.
	 *            InternalException,
	 *                   if p_context is null.
	 */

	public static int resolveExternalPath(String p_externalFilePath, ArrayList<String> p_vsNames, ArrayList<String> p_WFSURLS, ArrayList<Integer> p_version, Context p_context) throws BridelinException {
		int l_return = 0;
		if(p_externalFilePath == null || "".equals(p_externalFilePath)){
			throw new StorageServerException("ExternalStoragePathResolver:60  Must pass non-null external storage file URL",p_context);
		}
			
		if (p_context == null){
			throw new InternalException("ExternalStoragePathResolver:62  Must pass non-null context");
		}
		
		//load the list of external storage location
		String [] l_externalStorageURL = loadAvaliableExternalStorageLocations(p_context);
		
		//find the longest external storage location that the external file path starts with
		String l_externalStorageLocationURL = getExternalStorageLocationURLForFile(l_externalStorageURL, p_externalFilePath);
		
		//chop off the file separator from the end
		String l_strippedExternalStorageLocationURL = l_externalStorageLocationURL;
		if(l_externalStorageLocationURL.endsWith("\\") || l_externalStorageLocationURL.endsWith("/")){
			l_strippedExternalStorageLocationURL = l_externalStorageLocationURL.substring(0, l_externalStorageLocationURL.length()-1);
		}
		
		//get the file name 
		String l_storageFileName = p_externalFilePath.substring(l_strippedExternalStorageLocationURL.length());
		// convert the windows \ into /
		l_storageFileName = l_storageFileName.replace('\\', '/');
	
		//Fetch the storage location object from database for the given external storage location
		StorageLocation l_sl = StorageLocation.find(l_externalStorageLocationURL, p_context);
	
		//cast it to external storage location object as we know it came from that type
		ExternalStorageLocationImpl l_eslImpl = (ExternalStorageLocationImpl) l_sl;
		int l_storageLocationID = l_eslImpl.getExternalStorageID();
	
		//a database storage location cannot be resolved
		if(l_sl instanceof DatabaseStorageLocation)
		{
			throw new StorageServerException("ExternalStoragePathResolver:69 Storage Location must be an instance of ExternalStorageLocation",p_context);
		}
		
		String [] l_docstoresToCheck = getDocumentStoresToCheckForStorageLocation(l_externalStorageLocationURL,p_context);
		
		//search the database and find the blob_id from the given external storage location and the external storage file path
		//using database specific implementation of the interface
		JDBCConnection l_dbcon = null;
		ExternalStoragePathResolverSql l_externalStoragePathResolverSql = null;
		JDBCResultSetWrapper l_dbResults = null;
		// The loop stops at the first document store that has a row; later stores are not
		// searched.
		boolean l_continue = true;
		boolean l_found = false;
		int l_blobID = -1;
		try{
			// query each document store until we find the record
			for(int i=0; i<l_docstoresToCheck.length && l_continue; i++){			
				//close the resultset of the previous document store
				if(l_dbResults!=null){
					l_dbResults.close();
				}
				l_dbcon = ((ContextImpl) p_context).getDBConnection(l_docstoresToCheck[i]);
				
				l_externalStoragePathResolverSql = (ExternalStoragePathResolverSql) l_dbcon.sqlClassLookup(m_className);
				l_dbResults = l_externalStoragePathResolverSql.getBlodID(l_dbcon, l_storageLocationID, l_storageFileName);
				
				// if we find IN ANY DOCUMENT STORE, we are done!
				while(l_dbResults.next()){
					l_continue = false;
					l_found = true;
					// When several rows match, the last row's blob ID is kept.
					l_blobID = l_dbResults.getInt(1);
				}
			}
					
			//fetch the list of WFS URL that is mapped to the external file path
			if(l_found){
				//close the resultset
				if(l_dbResults!=null){
					l_dbResults.close();
				}
				l_dbResults = null;
				// Uses the connection and SQL helper of the document store where the blob was
				// found, so this query runs against that store.
				l_dbResults = l_externalStoragePathResolverSql.getFullWFSURL(l_dbcon, l_blobID);
				//find virtual server names corresponding to vsids
				m_virtualServerArray = VirtualServer.findVirtualServers();
				// add returned values to the p_vsNames and/or p_WFSURLS if passed in
				while(l_dbResults.next()){
					int l_vs = l_dbResults.getInt(1);
					String l_url = l_dbResults.getString(2);
					int l_ver = l_dbResults.getInt(3);
								
					if(p_vsNames!= null) {
						// A virtual server ID missing from the array gives an empty name.
						p_vsNames.add(getVirtualServerName(l_vs));
					}
					if(p_WFSURLS!= null) {
						p_WFSURLS.add(l_url);
					}
					if(p_version!= null) {
						p_version.add(Integer.valueOf(l_ver));
					}
					// Rows are counted even when all output lists are null.
					l_return++;
				}
			}	
		}
		catch(BridelinException l_ex)
		{
			throw l_ex;
		}
		finally{
			//close the resultset
			if(l_dbResults!=null){
				l_dbResults.close();
			}
		}
		
		return l_return;
	}
	
	
	/**
	 * This method will find the external storage file path for the current version of a given WFS file.
	 * @param      p_file
	 *             WFS file
	 * @param      p_context
	 * 		       The user's Context
	 * @return The external file path, or null if the current version of this file is not in external storage.
	 * @exception StorageServerException,
	 *                   If p_file is equal to null.
	 *            InternalException,
	 *                   If p_context is equal to null.
	 */

	public static String resolveWFSFileAndVersion(FileSystemFile p_file, Context p_context) throws BridelinException {
		String l_return = null;
		
		if(p_file == null){
			throw new StorageServerException("ExternalStoragePathResolver:151  Must pass non-null instance of File",p_context);
		}
		if (p_context == null){
			throw new InternalException("ExternalStoragePathResolver:157  Must pass non-null context");
		}
		File l_file = (File) p_file;

		int l_version = l_file.getFileVersion();

		StorageLocation l_storageLocation = l_file.getRevision(l_version).getStorageLocation();

		//confirm it is an external storage location
		if(! (l_storageLocation instanceof ExternalStorageLocation)){
			return l_return;
		}
		
		//cast it to proper object
		ExternalStorageLocation l_storage = (ExternalStorageLocation) l_storageLocation;
		
		//get current location of the external storage area
		String l_externalStorageLocationURL = l_storage.getCurrentStorageLocation();
		String l_storageFilename = l_file.getRevision(l_version).getStorageName();
		
		//chop off the file separator from the end
		String l_strippedExternalStorageLocationURL = l_externalStorageLocationURL;
		if(l_externalStorageLocationURL.endsWith("\\") || l_externalStorageLocationURL.endsWith("/")){
			l_strippedExternalStorageLocationURL = l_externalStorageLocationURL.substring(0,l_externalStorageLocationURL.length() - 1);
		}

		// On Windows the stored forward slashes become backslashes, the reverse of what
		// resolveExternalPath does.
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.indexOf("windows") != -1) {
			l_storageFilename = l_storageFilename.replace('/', '\\');
		}

		String l_finalName = l_strippedExternalStorageLocationURL + l_storageFilename;
		// A concatenation is never null, so this only returns the same value again.
		l_finalName = (l_finalName != null && !"".equals(l_finalName) ? l_finalName : "");
		l_return = l_finalName;

		return l_return;
	}


	/**
	 * This is a convenience method for loading the URLs of all External Storage locations.
	 * 
	 * @param   p_adminContext
	 *             admin context
	 * @return String[] containing storage location URL
	 * @exception BridelinException
	 */
	private static String[] loadAvaliableExternalStorageLocations(Context p_adminContext) throws BridelinException {
		
		ExternalStorageLocation [] recoveryManagerEntries = ExternalStorageLocation.getAllExternalStorageLocations(p_adminContext);

		//treat a null result as no locations
		if(recoveryManagerEntries == null){
			recoveryManagerEntries = new ExternalStorageLocation[0];
		}

		int j=0;
		int l_noOfStorageLocation = recoveryManagerEntries.length;
		// The array has one slot per location, but empty URLs are skipped, so the slots at the end
		// stay null; callers have to skip nulls.
		String [] l_storageLocationURL = new String[l_noOfStorageLocation];
		
		for( int i=0; i<recoveryManagerEntries.length; i++ ) {
			if (!recoveryManagerEntries[i].getCurrentStorageLocation().equals("")) {
				l_storageLocationURL[j++] = recoveryManagerEntries[i].getCurrentStorageLocation();
			} 
		}

		return l_storageLocationURL;
	}
	
	
	
	/**
	 * This method will find the longest storage location URL that the given external file path starts with.
	 * @param      p_storageLocationURL
	 *             the storage location URLs
	 * @param      p_externalFilePath
	 *             The external file whole path
	 * @return String, the matching storage location URL, otherwise an empty string.
	 * 
	 */
	private static String getExternalStorageLocationURLForFile(String [] p_storageLocationURL, String p_externalFilePath) {
		String l_return = "";
		for(int i=0;i<p_storageLocationURL.length;i++){
			// Taking the longest prefix picks the most specific location when locations nest; for
			// example, "/ext/a" wins over "/ext" for "/ext/a/f".
			if(p_storageLocationURL[i] != null && p_externalFilePath.startsWith(p_storageLocationURL[i]) && p_storageLocationURL[i].length() > l_return.length()){
				l_return = p_storageLocationURL[i];
			}
		}
		return l_return;
	}
	
	private static String[] getDocumentStoresToCheckForStorageLocation(String p_storageLocation, Context p_context) throws BridelinException{
		String [] l_docStores = DocumentStore.getAllDocumentStoreNames(p_context);
		Vector l_includedDocstores = new Vector();
		for(int j=0; j<l_docStores.length; j++){
			DocumentStore l_docStore = DocumentStore.findDocumentStore(l_docStores[j], p_context);
			StorageLocation l_sl = l_docStore.getStorageLocation(p_context);

			//make sure the storage location is not DB storage
			if( l_sl instanceof ExternalStorageLocation){
				ExternalStorageLocation l_el = (ExternalStorageLocation) l_sl;
	
				// get required location corresponding to the docStore
				String l_location = l_el.getCurrentStorageLocation();
				// An exact string match, so a difference only in a trailing separator or in case
				// gives no match.
				if(l_location.equals(p_storageLocation)){
					l_includedDocstores.add(l_docStores[j]);
				}
			}
		}
		
		// if none of the document stores use this storage location, we need to search SOMETHING. just return them all
		if(l_includedDocstores.isEmpty()){
			for(int j=0; j<l_docStores.length; j++){
				// The result is thrown away; the call only runs the lookup, which raises an error
				// if the read fails.
				DocumentStore.findDocumentStore(l_docStores[j], p_context);
				l_includedDocstores.add(l_docStores[j]);
			}
		}
		
		String [] l_docstoresToCheck = new String[l_includedDocstores.size()];
		l_docstoresToCheck = (String[])l_includedDocstores.toArray(l_docstoresToCheck);
		return l_docstoresToCheck;
		
	}
	
	private static String getVirtualServerName(int p_virtualServerID){
		String l_return = "";
		if(m_virtualServerArray != null && m_virtualServerArray.length > 0){
			for ( int i = 0; i<m_virtualServerArray.length;i++){
				if (m_virtualServerArray[i].getID() == p_virtualServerID){
					l_return = m_virtualServerArray[i].getName();
					break;
				}
			}
		}
		return l_return;
	}
}
