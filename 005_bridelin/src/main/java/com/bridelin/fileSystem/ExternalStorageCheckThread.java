package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.DatabaseStorageLocation;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.sql.RecoveryManagerSql;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.output.CharsetPrintWriter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class ExternalStorageCheckThread extends Thread
{
	
	//
	// Start Running
	//

	/**
	* Checks the input and creates and starts the ExternalStorageCheckThread.
	* Only one external storage check can be running at a time.  An Exception
	* will be thrown if there is already an storage check thread running.
	* <br>
	* The thread must be daemon thread.
	* If it is not the execution cannot be terminated if the expired time is reached
	* <br>
	* When the thread encounters exceptions it aborts the execution and logs the exception
	* to the log stream.
	*
	* @param p_storageURLs The storage URLs to check.
	* @param p_logFile The output file to print the logs.
	* @param p_moveOrphanedSystemFiles If true the System files which are orphaned are
	*               moved to -storageurl-/ORPHANED location.
    * @param p_endTimeInMillis endTime to be able to terminate the execution. Has to be later than the current time
    * @param p_externallogger writer to external log that is visible to system administrators
	*/
	public static synchronized void startRunning(String[] p_storageURLs,
												 String p_logFile,
												 boolean p_moveOrphanedSystemFiles,
												 long p_endTimeInMillis,
												 PrintWriter p_externallogger) throws BridelinException
	{
		// Both the test and the assignment happen under the class lock, so two callers cannot both
		// start a check.
		if(m_thread == null)
		{
			m_thread = new ExternalStorageCheckThread("ExternalStorageCheckThread",p_storageURLs,p_logFile,p_moveOrphanedSystemFiles, p_endTimeInMillis, p_externallogger);

			//Make sure if the expiry time is reached and for some reason thread cannot terminate
			//(too long execution sql statement, etc)
			// the JVM will not get stuck and will terminate the thread.
			m_thread.setDaemon(true);
			
			m_thread.start();
		}
		else
		{
			throw new InternalException("The is already a External Storage Check in progress.");
		}
	}
	

	/**
	* Returns true if a and external storage check is in progress, false otherwise.
	*/
	public static synchronized boolean isRunning()
	{
		return (m_thread != null);
	}


	//
	// Run
	//

	/**
    * After it gets the context, it logs the beginning of the scan, 
    * checks each storage location and logs the summary.
	* At the end it rolls back the context.
	*/
	public void run()
	{
		try
		{
			try
			{
				m_context = AdminUtil.getContextForAdmin(this.getName());

				logBoth("EXTERNALSTORAGECHECK_BEGIN");

                logExternal( "Beginning The External Storage Check" );

				for(int i=0;i<m_storageURLs.length;i++)
				{
					logNewLine();
					logMessage("EXTERNALSTORAGECHECK_CHECKING_LOCATION",m_storageURLs[i]);

                    logExternal( "Checking Storage Location: '" + m_storageURLs[i] + "'" );

					checkStorageUrl(m_storageURLs[i]);

					reportOrphanedSystemFiles(m_storageURLs[i]);

					// The deadline is also checked inside each step, but this break stops the
					// remaining locations from starting. The summary steps still run afterwards.
					if(getTimeHasExpired())
					{
						break;
					}
				}

				reportFilesWithIncorrectTemporaryStorageLocation();

				reportSummary();
			}
			finally
			{
				// The admin context is rolled back on every path; this scan only reads the
				// database, apart from moving files on disk.
				if(m_context != null)
				{
					m_context.rollbackContext();
				}
			}
		}
		catch(Exception l_e)
		{
			logBoth("EXTERNALSTORAGECHECK_EXCEPTION",new String[]{l_e.getMessage(),Long.toString(m_dbFilesProcessed),Long.toString(m_systemFilesProcessed)});
			logDebug("EXTERNALSTORAGECHECK_STACKTRACE",StringUtil.getExceptionStackTrace(l_e));

			XSSLog.logException(13,"ExternalStorageCheckThread:60",l_e.getMessage(),l_e);
		}

		// Logs are closed and the single-instance slot is cleared whether the run succeeded or
		// failed, so a later startRunning can start a new check.
		closeLogs();

		synchronized(ExternalStorageCheckThread.class)
		{
			// This is cleared under the class lock that startRunning and isRunning also hold, so
			// their test of m_thread stays consistent.
			m_thread = null;
		}
	}



	//
	// Constructor
	//

	private ExternalStorageCheckThread(String p_threadName, String[] p_storageURLs, String p_logFile, boolean p_moveOrphanedSystemFiles, long p_endTimeInMillis, PrintWriter p_externalLogger) throws BridelinException
	{
		super(p_threadName);

		m_storageURLs = p_storageURLs;

		m_messageBundle = MessageBundleImpl.getDefaultAdminMessageBundle();

		m_systemFileCache = new Hashtable(1000);
		m_loadedSystemDirectories = new Hashtable(1000);

        // An end time that is not in the future is rejected before any log file is opened.
        if ( p_endTimeInMillis <= System.currentTimeMillis() )
        {
            throw new InternalException("ExternalStorageCheckThread:146 The end time of execution of this thread has to be in future."); 
        }

        m_endTimeInMillis = p_endTimeInMillis;
        m_externalLogger = p_externalLogger;


		try
		{
		
			//Set Log Output
			m_logOut = new CharsetPrintWriter(new FileOutputStream(p_logFile,true));

			// The debug writer exists only while admin trace is on; every debug helper checks the
			// same flag before writing.
			if(XSSLog.m_bAdminTrace)
			{
				String l_debugFileName = p_logFile + ".debug";
				m_debugOut = new CharsetPrintWriter(new FileOutputStream(l_debugFileName,true));
			}
		}
		catch(FileNotFoundException l_fnfe)
		{
			throw new InternalException("RecoveryManager:212 Log file not found",l_fnfe);
		}

		m_moveOrphanedSystemFiles = p_moveOrphanedSystemFiles;
	}


	//
	// Recover DocumentStore
	//

	/**
	* Checks every database file of the given storage location against the files on the system.
	* Note: It doesn't handle the database storage.
	*/
	private void checkStorageUrl(String p_storageURL) throws BridelinException
	{
		JDBCConnection l_dbcon = null;
		RecoveryManagerSql l_recoveryManagerSql = null;
		JDBCResultSetWrapper l_dbResults = null;

		StorageLocation l_sl = StorageLocation.find(p_storageURL, m_context);
		if(l_sl instanceof DatabaseStorageLocation)
		{
			throw new StorageServerException("RecoveryManager:454", m_context);
		}

		String l_filePath = null;
		String l_systemDirectory = null;

		String[] l_docstoresToCheck = getDocumentStoresToCheckForStorageLocation(p_storageURL);
		for (int i = 0; i < l_docstoresToCheck.length; i++)
		{
			try
			{
				l_dbcon = ((ContextImpl)m_context).getDBConnection(l_docstoresToCheck[i]);
				l_recoveryManagerSql = (RecoveryManagerSql)l_dbcon.sqlClassLookup("com.bridelin.fileSystem.ExternalStorageCheckThread");

				l_dbResults = l_recoveryManagerSql.getDBFiles(l_dbcon,l_sl.getId());
				while(l_dbResults.next())
				{
					l_filePath = getSystemPath(p_storageURL, l_dbResults.getString(1));

					l_systemDirectory = getSystemParent(l_filePath);
					if(!systemDirectoryLoaded(l_systemDirectory))
					{
						loadSystemDirectory(p_storageURL,l_systemDirectory);
					}
					// The deadline is checked after loading, which can be slow for large
					// directories, and before each file is compared.
					if(getTimeHasExpired())
					{
						return;
					}
					checkFilePath(p_storageURL,l_filePath);
				}
			}
			finally
			{
				if(l_dbResults != null)
				{
					l_dbResults.close();
				}
			}
		}
	}

	/**
	* Creates a list of all the document store names, and iterates through them ,in order to find and store the document stores
	* related to the input file path.
	*/
	private String[] getDocumentStoresToCheckForStorageLocation(String p_storageLocation) throws BridelinException
	{
		String[] l_docStores = DocumentStore.getAllDocumentStoreNames(m_context);

		Vector l_includedDocstores = new Vector();

		for (int j = 0; j < l_docStores.length; j++)
		{
			DocumentStore l_docStore = DocumentStore.findDocumentStore(l_docStores[j], m_context);

			StorageLocation l_sl = l_docStore.getStorageLocation(m_context);

			if (l_sl instanceof ExternalStorageLocation && (((ExternalStorageLocation) l_sl).getCurrentStorageLocation()).equals(p_storageLocation))
			{
				l_includedDocstores.add(l_docStores[j]);
			}
		}
		
		// if no docstores were found for this storage location, check all docstores, just in case.... 
		if (l_includedDocstores.isEmpty())
		{
			for (int j = 0; j < l_docStores.length; j++)
			{
				DocumentStore l_docStore = DocumentStore.findDocumentStore(l_docStores[j], m_context);

				l_includedDocstores.add(l_docStores[j]);
			}			
		}

		String[] l_docstoresToCheck = new String[l_includedDocstores.size()];
		l_docstoresToCheck = (String[]) l_includedDocstores.toArray(l_docstoresToCheck);

		return l_docstoresToCheck;
	}


	/**
	* Returns the parent direcotry of the file passed as input, ie everything before the last
	* file separator.  If the file seperator isn't found then the path passed in is returned.
	*/
	private String getSystemParent(String p_filePath)
	{
		int l_lastSeperator = p_filePath.lastIndexOf(java.io.File.separator);
		if(l_lastSeperator == -1)
		{
			return p_filePath;
		}

		return p_filePath.substring(0,l_lastSeperator);
	}

	/**
	* Returns true if the system directory corresponding to the passed directory path
	* has been loaded. False otherwise.
	*/
	private boolean systemDirectoryLoaded(String p_systemDirPath)
	{
		return m_loadedSystemDirectories.containsKey(p_systemDirPath);
	}

	/**
	* Loads the given system directory and stores all the files that exist within that directory
	* in the system file cache.
	*/
	private void loadSystemDirectory(String p_storageUrl, String p_systemDirPath)
	{
		// With the deadline passed, the directory is not marked loaded. The caller checks the
		// deadline next and returns.
		if(getTimeHasExpired())
		{
			return;
		}

		java.io.File l_systemDir = new java.io.File(p_systemDirPath);

		// The directory is marked loaded before it is listed, so one that doesn't exist or can't
		// be listed is never retried for later rows.
		m_loadedSystemDirectories.put(p_systemDirPath,p_systemDirPath);

		if(l_systemDir.exists())
		{
			java.io.File[] l_files = l_systemDir.listFiles();

			if (l_files == null)
			{
				// skip directory if its files cannot be listed
				logBoth("XM_ERROR_EXTSTORAGECHECK_NOFILES_IN_DIR", new String[]{l_systemDir.getAbsolutePath()});
			}
			else
			{
				for(int i=0;i<l_files.length;i++)
				{
					if(l_files[i].isFile())
					{
						m_systemFilesProcessed++;
						if ( m_systemFilesProcessed % NUMBER_OF_PROCESSED_FILES_TO_LOG_PROGRESS == 0 )
						{
							logExternalFilesLoaded();
						}
						// File entries are stored with a String value and directory entries with
						// the File itself; reportOrphanedSystemFiles tells files from directories
						// by this value type.
						m_systemFileCache.put(l_files[i].getAbsolutePath(),l_files[i].getAbsolutePath());
					}
					else
					{
						m_systemFileCache.put(l_files[i].getAbsolutePath(),l_files[i]);
					}

					if(getTimeHasExpired())
					{
						return;
					}
				}
			}
		}

		//If the system directory is not the same as the storage location's directory, recurse
		//up to the parent directory and load those files as well.
		if(!p_systemDirPath.equals(p_storageUrl))
		{
			String l_parent = getSystemParent(p_systemDirPath);
			if(!systemDirectoryLoaded(l_parent))
			{
				loadSystemDirectory(p_storageUrl,l_parent);
			}
		}
	}

	/**
	* Checks to see if the given file existes on the system.
	* If it is not found, this calls the dbFileExists function to see whether the
	* file is in the database.
	*/
	private void checkFilePath(String p_storageLocation, String p_filePath) throws StorageServerException
	{
		// Removing the path both tests membership and marks it as matched, so
		// reportOrphanedSystemFiles later sees only disk entries that no database row claimed.
		// Paths built by getSystemPath must match File.getAbsolutePath() exactly, or every file
		// looks unmatched.
		if(m_systemFileCache.remove(p_filePath) == null)
		{
			//reached if the file was not in the cache.
			if(systemFileExists(p_filePath)
			   || !dbFileExists(p_storageLocation,p_filePath))
			{
				//do nothing
			}
			else
			{
				logMessage("EXTERNALSTORAGECHECK_DB_FILE_NOT_FOUND",p_filePath);
				m_systemFilesNotFound++;
			}
		}

		m_dbFilesProcessed++;

		showProgress(p_filePath);
	}

	/**
	* Checks for the existence on the system of the given file path.
	*/
	private boolean systemFileExists(String p_filePath) throws StorageServerException
	{
		java.io.File l_file = new java.io.File(p_filePath);
		return (l_file != null && l_file.exists());
	}

	/**
	* Checks to see if the given file row exists in the database.
	*/
	private boolean dbFileExists(String p_storageLocation, String p_systemPath) throws StorageServerException
	{
		try
		{
			JDBCConnection l_dbcon = null;
			RecoveryManagerSql l_recoveryManagerSql = null;
			JDBCResultSetWrapper l_dbResults = null;

			String l_storagePath = getStoragePath(p_storageLocation,p_systemPath);
			boolean l_found = false;
	
			if(l_storagePath != null)
			{
				String[] l_docstoresToCheck = getDocumentStoresToCheckForStorageLocation(p_storageLocation);

				// The search stops at the first document store with a row for the path.
				for (int i = 0; !l_found && i < l_docstoresToCheck.length; i++)
				{
					try
					{
						l_dbcon = ((ContextImpl)m_context).getDBConnection(l_docstoresToCheck[i]);
						l_recoveryManagerSql = (RecoveryManagerSql)l_dbcon.sqlClassLookup("com.bridelin.fileSystem.ExternalStorageCheckThread");
		
						l_dbResults = l_recoveryManagerSql.getOneFileByPath(l_dbcon,l_storagePath);
						if(l_dbResults.next())
						{
							l_found = true;
						}
					}
					finally
					{
						if(l_dbResults != null)
						{
							l_dbResults.close();
						}
					}
				}

			}

			return l_found;
		}
		catch(BridelinException l_xe)
		{
			// A StorageServerException is rethrown unchanged; any other BridelinException is wrapped
			// with the path added for context.
			if(l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}

			// Wrapping keeps the cause while meeting this method's narrower throws clause.
			throw new StorageServerException("ExternalStorageCheckThread:265 Error Checking if "+p_systemPath+" exists in the DB: "+l_xe.getMessage(),l_xe,m_context);
		}
	}



	private void reportFilesWithIncorrectTemporaryStorageLocation() throws BridelinException
	{
		String[] l_docStoreNames = DocumentStore.getAllDocumentStoreNames(m_context);
		JDBCResultSetWrapper l_dbResults = null;
		
		for ( String l_docStoreName : l_docStoreNames )
		{
			try
			{
				RecoveryManagerSql l_recoveryManagerSql = null;
				DocumentStore l_docStore = null;
				l_docStore = DocumentStore.findDocumentStore(l_docStoreName, m_context);

				JDBCConnection l_con = ((ContextImpl)m_context).getDBConnection(l_docStoreName);
				l_recoveryManagerSql = (RecoveryManagerSql)l_con.sqlClassLookup("com.bridelin.fileSystem.ExternalStorageCheckThread");
				// One row more than the limit is requested so that going past the limit can be
				// detected. Reaching 201 returns before that row is logged, and reportSummary then
				// prints the "exceeded" message.
				l_dbResults = l_recoveryManagerSql.getFilesWithIncorrectTemporaryStorageLocation(l_con, MAX_NUMBER_OF_FILES_WITH_INCORRECT_EXTERNAL_STORAGE_LOCATION + 1);
				int l_docStoreCounter = 0;

				while(l_dbResults.next())
				{
					m_filesWithIncorrectTemporaryStorageLocation++;
					l_docStoreCounter++;

					// The counter spans all document stores, so the 200 limit applies to the whole
					// report, not to each store.
					if ( ( m_filesWithIncorrectTemporaryStorageLocation > MAX_NUMBER_OF_FILES_WITH_INCORRECT_EXTERNAL_STORAGE_LOCATION ) || getTimeHasExpired() )
					{
						return;
					}

					// The store's heading is written only before its first reported file, so
					// stores with no such files print nothing.
					if ( l_docStoreCounter == 1 )
					{
						logNewLine();
						logMessage("XM_MESSAGE_INCORRECT_EXT_STORAGE_LOC_DOCSTORE", l_docStore.getDisplayName());
					}

					logMessage("XM_MESSAGE_FILE_WITH_INCORRECT_EXT_STORAGE_LOC", l_dbResults.getString(1));
				}
			}
			finally
			{
				if(l_dbResults != null)
				{
					l_dbResults.close();
					l_dbResults = null;
				}
			}
		}
	}


	/**
	* All the system files that were not found in the database are counted as database files not found,
	* and are displayed to the user.
	*/
	private void reportOrphanedSystemFiles(String p_storageLocation) throws BridelinException
	{
		Set l_keyset = m_systemFileCache.keySet();

		String[] l_keys = new String[l_keyset.size()];
		l_keys = (String[]) l_keyset.toArray(l_keys);
		// Keys are sorted so that orphans are reported in path order and directories come just
		// before their contents.
		Arrays.sort(l_keys);

		String l_systemPath = null;
		Object l_systemObject = null;

		for(int i=0;i<l_keys.length;i++)
		{
			m_totalNumberOfFilesCheckedAgainsDB++;
			if ( m_totalNumberOfFilesCheckedAgainsDB % PROGRESS_FILE_CHECK == 0 )
			{
				logDbCheckProgress();
			}

			if(getTimeHasExpired())
			{
				return;
			}

			l_systemPath = l_keys[i];
			l_systemObject = m_systemFileCache.remove(l_systemPath);

			//If the directory is still in the loadedSystemDirectories hashtable,
			//it means that the directory was empty, so this needs to be checked
			//to see whether this was the highest level directory in its tree.
			//If so, then the directory needs to be checked against the database
			//in case it contains files.
			if(m_loadedSystemDirectories.remove(l_systemPath) == null)
			{
				if(l_systemObject instanceof String)	// this is a file
				{
					// The file is checked on disk again because it may have been deleted or moved
					// since the directory was listed.
					if( systemFileExists(l_systemPath) && !dbFileExists(p_storageLocation,l_systemPath))
					{
						//This file is indeed orphaned.
						logMessage("EXTERNALSTORAGECHECK_SYSTEM_FILE_NOT_FOUND",l_systemPath);
						m_dbFilesNotFound++;

						moveSystemFile(p_storageLocation,l_systemPath);
					}
				}
				else
				{
					//This is an empty directory, but it is the highest level in the tree which is now empty.
					//This could be because the directory contains files in the database.
					//Drill down the tree to check against the database for the existence of these files.
					if(!l_systemPath.equals(p_storageLocation + java.io.File.separator + MOVE_DIRECTORY_NAME)
					   && isFileOrDirectoryThatContainsFiles(p_storageLocation,(java.io.File)l_systemObject))
					{
						logMessage("EXTERNALSTORAGECHECK_SYSTEM_FILE_NOT_FOUND",l_systemPath);
						m_dbFilesNotFound++;

						moveSystemFile(p_storageLocation,l_systemPath);
					}
				}
			}
		}

		// Loaded directories are forgotten after each storage location, so the next location loads
		// its own directories again. The system file cache is already empty here, because every
		// key was removed above.
		m_loadedSystemDirectories = new Hashtable();

		getFilesWithMissingBlobRows(p_storageLocation);
	}

	/**
    * This calls a recovery query to get all documents those are missing blob information in metadata table.
	*/
	private void getFilesWithMissingBlobRows(String p_storageLocation) throws BridelinException
	{

		String[] l_documentStores = getDocumentStoresToCheckForStorageLocation(p_storageLocation);
		DocumentStore l_docStore = null;
		RecoveryManagerSql	l_recoveryManagerSql = null;
		String l_fullPath = null;
		for ( int i = 0; i < l_documentStores.length; i++ )
		{
			if(getTimeHasExpired())
			{
				return;
			}
			l_docStore = DocumentStore.findDocumentStore(l_documentStores[i], m_context);
			if ( l_docStore != null )
			{
				try 
				{
					JDBCConnection l_dbcon = ((ContextImpl)m_context).getDBConnection(l_docStore.getName());
					l_recoveryManagerSql = (RecoveryManagerSql)l_dbcon.sqlClassLookup(ExternalStorageCheckThread.class.getName());
		
					JDBCResultSetWrapper l_rset = null;
					try 
					{
						l_rset = l_recoveryManagerSql.getFilesWithMissingBlobRows(l_dbcon);
						while (l_rset.next()) 
						{
							l_fullPath = l_rset.getString(1);
							logMessage("EXTERNALSTORAGECHECK_FILES_MISSING_METADATA",l_fullPath);
                            m_filesMissingBlob ++;
						}//while		
					}					
					finally 
					{
						if ( l_rset != null )
						{
							l_rset.close();
						}
					}
				}
				catch (BridelinException l_ie)
				{
					throw new StorageServerException(ExternalStorageCheckThread.class.getName() + ":365" , l_ie, m_context);
				}
			}
		}
	}

	/**
	* Moves the given system file if the system is set to do so.
	* It moves that file to <external storage location>/ORPHANED/.... - relative path
	*/
	private void moveSystemFile(String p_storageLocation, String p_systemPath)
	{
		if(m_moveOrphanedSystemFiles)
		{
			java.io.File l_source = new java.io.File(p_systemPath);

			// The path below the storage location is kept under ORPHANED. For example, storage
			// "/ext" and file "/ext/a/b.dat" give "/ext/ORPHANED/a/b.dat". The file path must
			// start with the storage location.
			String l_destString = p_storageLocation + java.io.File.separator + MOVE_DIRECTORY_NAME + p_systemPath.substring(p_storageLocation.length());
			java.io.File l_dest = new java.io.File(l_destString);

			// Parent directories are created first because renameTo does not create them. The
			// boolean results of mkdirs and renameTo are not checked, so a failed move is still
			// counted and logged as orphaned.
			l_dest.getParentFile().mkdirs();
			l_source.renameTo(l_dest);
		}
	}


	/**
	* Returns the full system path of the file based on the storage URL and the location path
	*/
	private String getSystemPath(String p_storageURL,String p_locationPath)
	{
		StringBuffer l_return = new StringBuffer(p_storageURL);

		// Database paths use '/'; on Windows they are converted to '\' so the result equals the
		// absolute paths stored in the system file cache.
		if(java.io.File.separator.equals("\\"))
		{
			l_return.append(p_locationPath.replace('/','\\'));
		}
		else
		{
			l_return.append(p_locationPath);
		}

		return l_return.toString();
	}

	/**
	* Returns the path of the file relative to the storage URL, based on the system path,
	* or null if the system path is not inside the storage URL.
	*/
	private String getStoragePath(String p_storageURL,String p_systemPath)
	{
		String l_return = null;

		// A plain prefix test, so "/ext2/x" also counts as inside "/ext". The result always begins
		// with "/", matching the form used in the database, e.g. "/ext" and "/ext/a/b" give
		// "/a/b".
		if(p_systemPath.startsWith(p_storageURL))
		{
			l_return = p_systemPath.substring(p_storageURL.length());

			if(java.io.File.separator.equals("\\"))
			{
				l_return = l_return.replace('\\','/');
			}

			if(!l_return.startsWith("/"))
			{
				l_return = "/" + l_return;
			}
		}

		return l_return;
	}

    /**
	* Returns true if the passed File is a file on the system that doesn't exist in the database,
	* or if it is a directory that contains files on the system that don't exist in the database..
	*/
	private boolean isFileOrDirectoryThatContainsFiles(String p_storageLocation,java.io.File p_file) throws StorageServerException
	{
		if(p_file == null)
		{
			return false;
		}

		if(p_file.isFile())
		{
			return !dbFileExists(p_storageLocation,p_file.getAbsolutePath());
		}
		else
		{
			java.io.File[] l_files = p_file.listFiles();
			if(l_files == null || l_files.length == 0)
			{
				return false;
			}
			else
			{
				for(int i=0;i<l_files.length;i++)
				{
					if(isFileOrDirectoryThatContainsFiles(p_storageLocation,l_files[i]))
					{
						return true;
					}
				}
			}
		}

		return false;
	}


	//
	// Report Summary
	//

	/**
	* Prints the summary data to the log and debug outputs.
	* The summary data contains the total number of System files processed,
	* the total number of local storage files processed, and the total number
	* of inconsistencies between the two.
	*/
	private void reportSummary()
	{
		bothNewLine();


		if (m_moveOrphanedSystemFiles)
		{
			boolean l_orphanedFolderExist = false;
			for ( String l_extStoragesPathToProcess : m_storageURLs )
			{
				String l_orphanedFolderString = l_extStoragesPathToProcess + java.io.File.separator + MOVE_DIRECTORY_NAME;
				Path l_orphanedFolderPath = Paths.get(l_orphanedFolderString);
				if ( Files.isDirectory( l_orphanedFolderPath) )
				{
					logBoth("XM_MESSAGE_EXTERNALSTORAGECHECK_LOCATION", l_orphanedFolderString);
					l_orphanedFolderExist = true;
				}
			}

			if ( !l_orphanedFolderExist )
			{
				logBoth("XM_MESSAGE_EXTERNALSTORAGECHECK_NO_ORPHANED_FOLDER");
			}

			bothNewLine();
		}


		if(getTimeHasExpired())
		{
			logBoth("XM_MESSAGE_EXTERNALSTORAGECHECK_TIMEOUT");
            logExternal( "" );
            logExternal( "The external storage check has completed, but it was termintated prematurely. Not all external storages were processed completely." );
		}
		else
		{
			logBoth("EXTERNALSTORAGECHECK_COMPLETE");
		}

		// The "matched" summary is printed only when all four problem counters are zero.
		if(m_dbFilesNotFound == 0 && m_systemFilesNotFound == 0 && m_filesMissingBlob == 0 && m_filesWithIncorrectTemporaryStorageLocation == 0)
		{
			logBoth("EXTERNALSTORAGECHECK_SUMMARY_FILES_MATCHED",new String[]{Long.toString(m_systemFilesProcessed),Long.toString(m_dbFilesProcessed)});
		}
		else
		{
			logBoth("EXTERNALSTORAGECHECK_SUMMARY_FILES_PROCESSED",new String[]{Long.toString(m_systemFilesProcessed),Long.toString(m_dbFilesProcessed)});
			if(m_dbFilesNotFound > 0)
			{
				logBoth("EXTERNALSTORAGECHECK_SUMMARY_DB_FILES_MISSING",Long.toString(m_dbFilesNotFound));
			}
			if(m_systemFilesNotFound > 0)
			{
				logBoth("EXTERNALSTORAGECHECK_SUMMARY_SYSTEM_FILES_MISSING",Long.toString(m_systemFilesNotFound));
			}
            if(m_filesMissingBlob > 0)
            {
                logBoth("EXTERNALSTORAGECHECK_SUMMARY_FILES_MISSING_METADATA",Long.toString(m_filesMissingBlob));
            }
			if(m_filesWithIncorrectTemporaryStorageLocation > 0)
			{
				// The counter can stop at 201, one past the limit, so a value above 200 means the
				// list was cut short.
				if ( m_filesWithIncorrectTemporaryStorageLocation <= MAX_NUMBER_OF_FILES_WITH_INCORRECT_EXTERNAL_STORAGE_LOCATION )
				{
					logBoth("XM_MESSAGE_INCORRECT_EXT_STORAGE_LOC_SUMMARY",Long.toString(m_filesWithIncorrectTemporaryStorageLocation));
				}
				else
				{
					logBoth("XM_MESSAGE_INCORRECT_EXT_STORAGE_LOC_SUMMARY_EXCEEDED",Long.toString(MAX_NUMBER_OF_FILES_WITH_INCORRECT_EXTERNAL_STORAGE_LOCATION));
				}
			}
		}

	}



	//
	// Output
	//

	/**
	* Writes a debug dot or a debug message with the current
	* progress based on the passed in p_lastDBFileProcessed to the debug stream.
	* A dot is written every 10 files processed and a statement is
	* written every 1000 files.
	*/
	private void showProgress(String p_lastDBFileProcessed)
	{
		if(XSSLog.m_bAdminTrace)
		{
			// In trace mode, a dot is written every 10 database files and a progress line every
			// 1000 files.
			if(m_dbFilesProcessed % PRINT_DOT_INTERVAL == 0)
			{
				printDebugDot();
			}

			if(m_dbFilesProcessed % PROGRESS_FILE_CHECK == 0)
			{
				String l_progressTime = ServletUtil.getGMT().toString();

				debugNewLine();

				logDebug("EXTERNALSTORAGECHECK_DEBUG_PROGRESS",new String[]{
					l_progressTime,
					Long.toString(m_dbFilesProcessed),
					Long.toString(m_systemFilesProcessed),
					p_lastDBFileProcessed});
			}
		}
	}


	//
	// Utility
	//

	/**
	* Writes a message from the bundle to the log stream.
	*/
	private void logMessage(String p_message)
	{
		m_logOut.print(m_messageBundle.getString(p_message) + "\n");
		m_logOut.flush();
	}

	/**
	* Writes a single message from the bundle to the log stream.
	*/
	private void logMessage(String p_message, String p_messageArg)
	{
		logMessage(p_message,new String[]{p_messageArg});
	}

	/**
	* Writes a message from the bundle to the log stream.
	*/
	private void logMessage(String p_message, String[] p_messageArgs)
	{
		m_logOut.print(m_messageBundle.getFormattedString(p_message,p_messageArgs) + "\n");
		m_logOut.flush();
	}

	/**
	* Writes a new line to the log stream
	*/
	private void logNewLine()
	{
		m_logOut.print("\n");
	}


	/**
	* Writes a message from the bundle to the debug stream.
	*/
	private void logDebug(String p_message)
	{
		if(XSSLog.m_bAdminTrace)
		{
			m_debugOut.print(m_messageBundle.getString(p_message) + "\n");
			m_debugOut.flush();
		}
	}

	/**
	* Writes a single message from the bundle to the debug stream.
	*/
	private void logDebug(String p_message, String p_messageArg)
	{
		logDebug(p_message,new String[]{p_messageArg});
	}

	/**
	* Writes a message from the bundle to the debug stream.
	*/
	private void logDebug(String p_message, String[] p_messageArgs)
	{
		if(XSSLog.m_bAdminTrace)
		{
			m_debugOut.print(m_messageBundle.getFormattedString(p_message,p_messageArgs) + "\n");
			m_debugOut.flush();
		}
	}

	/**
	* Writes a new line to the debug stream
	*/
	private void debugNewLine()
	{
		if(XSSLog.m_bAdminTrace)
		{
			m_debugOut.print("\n");
		}
	}

	/**
	* Writes a message to both the log and debug streams.
	*/
	private void logBoth(String p_message)
	{
		logMessage(p_message);
		logDebug(p_message);
	}

	/**
	* Writes a single message to both the log and debug streams.
	*/
	private void logBoth(String p_message, String p_messageArg)
	{
		logMessage(p_message,p_messageArg);
		logDebug(p_message,p_messageArg);
	}

	/**
	* Writes a message to both the log and debug streams.
	*/
	private void logBoth(String p_message, String[] p_messageArgs)
	{
		logMessage(p_message,p_messageArgs);
		logDebug(p_message,p_messageArgs);
	}

	/**
	* Writes a new line to both the log and debug streams.
	*/
	private void bothNewLine()
	{
		logNewLine();
		debugNewLine();
	}

	/**
	* Prints a dot ('.') at every ten scans.
	*/
	private void printDebugDot()
	{
		if(XSSLog.m_bAdminTrace)
		{
			m_debugOut.print('.');
		}
	}

	private void closeLogs()
	{
		m_logOut.flush();
		m_logOut.close();

		if(m_debugOut != null)
		{
			m_debugOut.flush();
			m_debugOut.close();
		}
	}


    private void logExternal( String p_message )
    {
        if ( m_externalLogger != null )
        {
           m_externalLogger.println( p_message );
           m_externalLogger.flush();
        }
    }


    /**
     * This method is called when the external storage check finishes processing a number of external storage files. Number of the files is defined
     * using the variable NUMBER_OF_PROCESSED_FILES_TO_LOG_PROGRESS.
     */
    private void logExternalFilesLoaded()
    {
        logExternal( m_systemFilesProcessed + " external storage files loaded so far" );
    }



    /**
     * This method is called by external storage check finishes processing a number of files in database. Number of the files is defined using
     * the variable PROGRESS_FILE_CHECK.
     */
    private void logDbCheckProgress()
    {
        logExternal( m_totalNumberOfFilesCheckedAgainsDB + " external storage files checked in database so far" );
    }


	/**
	* Returns true if the process has been running longer than the time allotted to it,
	* false if it still has time left to run.
	*/
	private boolean getTimeHasExpired()
	{
		// The deadline counts as reached once the current time equals the end time.
		return (System.currentTimeMillis() >= m_endTimeInMillis);
	}


	/**
	* Member Variables
	*/


	private long m_systemFilesProcessed = 0;
	private long m_dbFilesProcessed = 0;
	private long m_dbFilesNotFound = 0;
	private long m_systemFilesNotFound = 0;
    private long m_filesMissingBlob = 0;
    private long m_filesWithIncorrectTemporaryStorageLocation = 0;

	private MessageBundle m_messageBundle;


	private Hashtable m_systemFileCache;
	private Hashtable m_loadedSystemDirectories;

	private boolean m_moveOrphanedSystemFiles = false;

	private Context m_context;
	private String[] m_storageURLs;
	private PrintWriter m_logOut;
	private PrintWriter m_debugOut;

    private long m_endTimeInMillis = 0;

    private PrintWriter m_externalLogger = null;

    private long m_totalNumberOfFilesCheckedAgainsDB = 0;

	private static ExternalStorageCheckThread m_thread;

	private final static int PROGRESS_FILE_CHECK = 1000;
	private final static int PRINT_DOT_INTERVAL = 10;
	private final static String MOVE_DIRECTORY_NAME = "ORPHANED";
    private final static int NUMBER_OF_PROCESSED_FILES_TO_LOG_PROGRESS = 1000;
	private final static int MAX_NUMBER_OF_FILES_WITH_INCORRECT_EXTERNAL_STORAGE_LOCATION = 200;


	private static final String m_className = "com.bridelin.fileSystem.ExternalStorageCheckThread";

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/ExternalStorageCheckThread.java#40 $");
	}

}
