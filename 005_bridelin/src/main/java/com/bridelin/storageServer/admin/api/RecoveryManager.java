package com.bridelin.storageServer.admin.api;

import com.bridelin.common.CloudStorageLocationImpl;
import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CloudStorageLocation;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.BinaryObject;
import com.bridelin.fileSystem.ExternalStorageCheckThread;
import com.bridelin.fileSystem.StorageServerContextFreeException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.sql.RecoveryManagerSql;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.PrintWriter;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * RecoveryManager is used to bulk recover binary files.
 */
public class RecoveryManager
{
	private static final String m_className = "com.bridelin.storageServer.admin.api.RecoveryManager";

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/api/RecoveryManager.java#63 $");
	}

	/**
	 * Stops the recovery process.
	 * <p>You may check if there is anything to recover by using <code>RecoveryManager.getRecoverableFilesCount</code> (a returned count of 0 tells there are no more recoverable files in the system).
	 *
	 * @return The number of binary files that were left to be recovered
	 *
	 * @see RecoveryManager#getRecoverableFilesCount
	 */
	public static int stopRecovery(Context p_context) throws BridelinException
	{
		int l_count = 0;
		// Passing null counts recoverable files in every storage location, so any pending recovery
		// anywhere means work is left to stop.
		if ( RecoveryManager.getRecoverableFilesCount(null) == 0 )
		{
			return l_count;
		}

		Timestamp l_now = ServletUtil.getGMT();

		String[] l_docStoreNames = DocumentStore.getAllDocumentStoreNames(p_context);
		if ( l_docStoreNames != null )
		{
			for ( String l_docStoreName : l_docStoreNames )
			{
				JDBCConnection l_dbcon = null;
				try
				{
					l_dbcon = ((ContextImpl)p_context).getDBConnection(l_docStoreName);
				}
				catch ( StorageServerException l_ie )
				{
					XSSLog.log(13, "RecoveryManager:105", "Cannot access document store " + l_docStoreName + "; check configuration");
					// Rethrows after logging, so the stores after the failing one are not
					// processed.
					throw l_ie;
				}

				// Every store is stopped with the same timestamp, taken once before the loop, so
				// all rows stopped in this call carry one time.
				l_count += BinaryObject.stopRecoveryForAllUnprocessedBlobs(l_dbcon, l_now);
				// Commits after each document store, so stores already stopped stay stopped if a
				// later store fails to connect.
				p_context.commitContext();
			}
		}

		return l_count;
	}

	/**
	 * Gets the number of recoverable files currently in the system.
	 * @see RecoveryManager#stopRecovery
	 */
	public static int getRecoverableFilesCount(ExternalStorageLocation p_storageLocation) throws BridelinException
	{
		int l_count = 0;
		Context l_adminContext = null;
		try
		{
			// Uses its own admin context and not a caller's, so this works without a caller
			// context; it is only read from and is always rolled back.
			l_adminContext = AdminUtil.getContextForAdmin("RecoveryManager.getRecoverableFilesCount");

			String[] l_docStoreNames = DocumentStore.getAllDocumentStoreNames(l_adminContext);
			if ( l_docStoreNames != null )
			{
				for ( String l_docStoreName : l_docStoreNames )
				{
					JDBCConnection l_dbcon = null;
					try
					{
						l_dbcon = ((ContextImpl)l_adminContext).getDBConnection(l_docStoreName);
					}
					catch ( StorageServerException l_sse )
					{
						XSSLog.log(13, "RecoveryManager:82", "Cannot access document store " + l_docStoreName + "; check configuration");
						throw new StorageServerContextFreeException("Cannot access document store ", l_sse);
					}

					l_count += BinaryObject.getBinaryObjectsRecoverableCount(l_dbcon, p_storageLocation);
					// Rolls back after each store to end that store's read transaction before the
					// next connection is used.
					l_adminContext.rollbackContext();
				}
			}
		}
		finally
		{
			// Runs on every exit, including a connection failure, so the admin context is always
			// rolled back.
			if ( l_adminContext != null )
			{
				l_adminContext.rollbackContext();
				l_adminContext = null;
			}
		}

		return l_count;
	}

	/**
	 * Starts a new recovery process.
	 *
	 * @return The number of binary files that were marked for recovery
	 *
	 * @throws RecoveryInProgressException If the recovery process is already running
	 */

	public static int startRecovery(Context p_context, ExternalStorageLocation p_storageLocation) throws BridelinException
	{
		int l_totalObjectsToBeRecovered = 0;

		// is there a recovery in progress?
		if ( RecoveryManager.getRecoverableFilesCount(p_storageLocation) > 0 )
		{
			throw new RecoveryInProgressException("RecoveryManager:143 - Recovery is already running in the system.", p_context);
		}

		String[] l_poolIDs = DocumentStore.getAllDocumentStoreNames(p_context);
		// No null check here, unlike stopRecovery; a null array of store names would throw
		// NullPointerException.
		for ( String l_poolID : l_poolIDs )
		{
			JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(l_poolID);
			// The time is read again for each store, so stores marked in one call can carry
			// slightly different timestamps.
			int l_thisRun = BinaryObject.markForRecovery(l_dbcon, ServletUtil.getGMT(), p_storageLocation);
			l_totalObjectsToBeRecovered += l_thisRun;
			// Commits per store; if a later store fails, stores already marked stay marked and
			// this call's total is lost.
			p_context.commitContext();
		}

		if ( l_totalObjectsToBeRecovered == 0 && XSSLog.m_bInfo )
		{
			XSSLog.log(1, "RecoveryManager:237", "There are no objects that can be recovered");
		}
		return l_totalObjectsToBeRecovered;
	}

	/**
	 * Starts a new recovery process.
	 *
	 * @return The number of binary files that were marked for recovery
	 *
	 * @throws RecoveryInProgressException If the recovery process is already running
	 */

	public static int recoverAll(Context p_context) throws BridelinException
	{
		// A null location means recovery across all storage locations.
		return RecoveryManager.startRecovery(p_context, (ExternalStorageLocation) null);
	}

	/**
	 * Returns a list (array) of all soft deleted directory entries that match the search criteria. Either param
	 * <code>p_fromDate</code> or <code>p_toDate</code> or both accept the wildcard value '*', which leaves that end of the
	 * date range open.
	 *
	 * @param p_context The request context
	 * @param p_topDirectory The top level directory to look in
	 * @param p_vserver The name of the virtual server
	 * @param p_subdirectory The path below the top level directory; '*' may be used as a wildcard
	 * @param p_fromDate The from criteria for the search, in mm/dd/yyyy format
	 * @param p_toDate The to criteria for the search, in mm/dd/yyyy format
	 *
	 * @throws StorageServerException is thrown if the virtual server cannot be found or for any database error
	 */
	public static DeletedEntry[] getDeletedEntries(Context p_context, String p_topDirectory, String p_vserver, String p_subdirectory, String p_fromDate, String p_toDate) throws BridelinException
	{
		try
		{
			Timestamp l_fromTS = null;
			Timestamp l_toTS = null;

			// set date (time is set to the beginning of day)
			if ( !p_fromDate.equals("*") )
			{
				l_fromTS = RecoveryManager.getTSFromString(p_fromDate, p_context);
			}

			if ( !p_toDate.equals("*") )
			{
				l_toTS = RecoveryManager.getTSFromString(p_toDate, p_context);
			}

			VirtualServer l_virtualServer = VirtualServer.find(p_vserver);
			if ( l_virtualServer == null )
			{
				throw new StorageServerException("Virtual server " + p_vserver + " could not be found", p_context);
			}

			// make sure start with a leading '/' for directory names
			String l_topDirName = p_topDirectory;
			// Example: "home" becomes "/home", so the path pattern below and the directory lookup
			// both see a rooted name.
			if ( !l_topDirName.startsWith("/") )
			{
				l_topDirName = "/" + l_topDirName;
			}

			FileSystemTopLevelDirectory l_topLevelDirectory = FileSystem.findTopLevelDirectoryEntry(l_virtualServer, l_topDirName, p_context);

			String[] l_docstores = null;
			// When no top-level directory matches the name, every document store is searched.
			if ( l_topLevelDirectory == null )
			{
				// looking from the root - need to go through all document stores
				l_docstores = DocumentStore.getAllDocumentStoreNames(p_context);
			}
			else
			{
				l_docstores = new String[]
				{l_topLevelDirectory.getDocumentStoreName()};
			}

			// create SQL matching criteria
			String l_matchPath = l_topDirName;
			// Example: top "/home" and subdirectory "u1" give "/home/u1"; with "/u1" no extra
			// slash is added.
			if ( !p_subdirectory.startsWith("/") )
			{
				l_matchPath = l_matchPath + "/";
			}

			// Converts the user wildcard '*' into the SQL LIKE wildcard '%'.
			l_matchPath = l_matchPath + p_subdirectory.replace('*', '%');

			// if no wildcard was found, append one
			if ( l_matchPath.indexOf("%") < 0 )
			{
				l_matchPath = l_matchPath + "%";
			}

			ArrayList l_results = new ArrayList();
			for ( int i = 0; i < l_docstores.length; i++ )
			{
				l_results.addAll(getDeletedEntriesFromDocstore(l_docstores[i], l_matchPath, l_fromTS, l_toTS, l_virtualServer, p_context));
			}

			DeletedEntry[] l_return = (DeletedEntry[])l_results.toArray(new DeletedEntry[]
			{});

			return l_return;
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("RecoveryManager:165", l_ie, p_context);
		}
	}



	public static void ExternalStorageCheck( String[] p_storageURLs, String p_logFile, boolean p_moveOrphanedSystemFiles, long p_endTimeInMillis, PrintWriter p_externalLogger) throws BridelinException
	{
		ExternalStorageCheckThread.startRunning( p_storageURLs, p_logFile, p_moveOrphanedSystemFiles, p_endTimeInMillis, p_externalLogger);
		return;
	}

	public static void ExternalStorageCheck( String[] p_storageURLs, String p_logFile, boolean p_moveOrphanedSystemFiles) throws BridelinException
	{
		// With Long.MAX_VALUE as end time and no external logger, the check has no time limit.
		ExternalStorageCheckThread.startRunning( p_storageURLs, p_logFile, p_moveOrphanedSystemFiles,  Long.MAX_VALUE, null);
		return;
	}

	private RecoveryManager()
	{
		super();
	}

	/**
	 * Returns an ArrayList of deleted entries for a given docstore by performing a query for
	 * deleted entries.
	 * @param p_docstore The docstore to search for deleted entries in
	 * @param p_matchPath The SQL pattern the path must match
	 * @param p_fromTS The beginning of the date range to search for deleted entries
	 * @param p_toTS The end of the date range to search for deleted entries. Use null for no end date
	 * @param p_vserver The Virtual Server to look in
	 * @param p_context The BridelinContext to operate in
	 */
	private static List getDeletedEntriesFromDocstore(String p_docstore, String p_matchPath, Timestamp p_fromTS, Timestamp p_toTS, VirtualServer p_vserver, Context p_context) throws InternalException, StorageServerException
	{
		JDBCResultSetWrapper l_dbResults = null;
		try
		{
			JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(p_docstore);

			RecoveryManagerSql l_recoveryManagerSql = (RecoveryManagerSql)l_dbcon.sqlClassLookup("com.bridelin.storageServer.admin.api.RecoveryManager");

			l_dbResults = l_recoveryManagerSql.getDeletedEntries(l_dbcon, p_vserver.getID(), p_matchPath, p_fromTS, p_toTS);

			ArrayList l_results = new ArrayList();
			while ( l_dbResults.next() )
			{
				// Column 6 holds the storage location id; columns 1, 3, 4 and 5 feed the
				// DeletedEntry and column 7 holds the blob id.
				int l_storageLocationID = l_dbResults.getInt(6);
				String l_storageLocation = null;
				ExternalStorageLocation l_externalStorage = ExternalStorageLocationImpl.findExternalStorageLocation(l_storageLocationID);
				MessageBundle l_msgBun = MessageBundleImpl.getDefaultAdminMessageBundle();

				// This label is kept when the id matches neither an external nor a cloud location.
				l_storageLocation = l_msgBun.getString("DATABASE_STORAGE"); // default value. may be set to the real value below

				if ( l_externalStorage != null )
				{
					// it's external storage
					l_storageLocation = l_externalStorage.getCurrentStorageLocation();
				}
				else // check if it's the cloud
				{
					CloudStorageLocation l_cloudStorage  = CloudStorageLocationImpl.findLocation(l_storageLocationID);
					if ( l_cloudStorage != null )
					{
						// it's cloud storage
						int l_blobId = l_dbResults.getInt(7);
	                	// build a readable location from the cloud storage location id and the blob id
	                	l_storageLocation = l_msgBun.getFormattedString("XM_STORAGE_LOCATION_URL",
	                			new Object[] {Integer.toString(l_cloudStorage.getId()), Integer.toString(l_blobId) });
					}
				}
					

				DeletedEntry l_DeletedEntry = new DeletedEntry(l_dbResults.getString(1),
															p_vserver.getName(),
															l_dbResults.getInt(3),
															l_storageLocation,
															l_dbResults.getString(4),
															l_dbResults.getTimestamp(5));
				l_results.add(l_DeletedEntry);
			}

			return l_results;
		}
		finally
		{
			// The result set is closed on every exit; the connection belongs to the context and is
			// not closed here.
			if ( l_dbResults != null )
			{
				l_dbResults.close();
			}
		}
	}


	/**
	 * Gets the timestamp value from string
	 * @param p_date The date portion of Timestamp (in mm/dd/yr format)
	 */
	private static Timestamp getTSFromString(String p_date, Context p_context) throws StorageServerException
	{
		try
		{
			// The incoming date format is mm/dd/yyyy. Convert it to the sql date format
			StringTokenizer l_st = new StringTokenizer(p_date, "/", false);
			// Anything other than three '/'-separated parts is rejected, for the to date as well
			// despite the message text.
			if ( l_st.countTokens() != 3 )
			{
                throw new StorageServerException("RecoveryManager :140 - Incorrect from date format", p_context);
			}
			String mm = l_st.nextToken();
			String dd = l_st.nextToken();
			String yr = l_st.nextToken();
			String sqlDateSeparator = "-";

			// Reorders mm/dd/yyyy into yyyy-mm-dd: "03/07/2020" becomes "2020-3-7" order, i.e.
			// "2020-03-07". Date.valueOf throws IllegalArgumentException on bad parts, which is
			// not caught here.
			Date l_date = Date.valueOf(yr + sqlDateSeparator + mm + sqlDateSeparator + dd);
			// The timestamp is midnight at the start of that day in the JVM's default time zone.
			return new Timestamp(l_date.getTime());
		}
		catch (NoSuchElementException l_nse)
		{
			throw new StorageServerException(" RecoveryManager :200 Incorrect date provided ", l_nse, p_context);
		}
	}
}
