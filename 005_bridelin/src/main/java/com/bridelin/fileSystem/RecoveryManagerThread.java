/*
 * Runs one background daemon thread that, for each listed document store, finds binary objects
 * awaiting recovery, moves each into an in-progress recovery state, restores its storage from
 * temporary storage and then marks it recovered. startRunningIfNeeded probes each managed store
 * with a short-lived connection and hands the stores that have recoverable objects to
 * startRunning, which creates the thread only if none exists. The static m_thread and
 * m_docstoreNames are shared state guarded by the class lock. run clears both when it ends, so a
 * later call can start a new thread.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.ServerGroupImpl;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.threadconfig.ThreadManager;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

public class RecoveryManagerThread extends Thread
	{
	/**
	 * Non-null from the moment startRunning creates a thread until that thread's run finishes.
	 */
	private static RecoveryManagerThread m_thread = null;

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/RecoveryManagerThread.java#24 $"); // $NON-NLS-1$
		}
		
	/**
	 * Returns true only when it created the thread; if one is already running, the given store
	 * names are ignored and false is returned.
	 */
	public static synchronized boolean startRunning(Set<String> p_docStoreNames) throws InternalException
		{
		if ( m_thread == null )
			{
			m_thread = new RecoveryManagerThread("BridelinDataMoverThread ", p_docStoreNames); //$NON-NLS-1$
			m_thread.setDaemon(true);
			m_thread.start();
			return true;
			}
		return false;
		}
		
	public static boolean startRunningIfNeeded() throws BridelinException
		{
		synchronized(RecoveryManagerThread.class)
			{
			// This check is only a fast exit, because the lock is released before the scan. Two
			// callers may both scan, but startRunning repeats the check under the lock, so only
			// one thread starts.
			if ( m_thread != null )
				return false;
			}
			
		Context l_adminContext = null;
		Set<String> l_docStoresToBeProcessed = new HashSet<String>(); 
		try
			{
			l_adminContext = AdminUtil.getContextForAdmin("RecoveryManagerThread.startRunningIfNeeded"); // $NON-NLS-1$
			for (String l_docstoreName : ((ServerGroupImpl)ServerGroup.getCurrentServerGroup()).getManagedDocumentStoreNames(l_adminContext))
				{
				if (existAnyRecoverableObjects(l_docstoreName))
					l_docStoresToBeProcessed.add(l_docstoreName);
				}
			}
		finally
			{
			// The admin context is used only to read store names, so it is rolled back and never
			// committed.
			if ( l_adminContext != null )
				{
				l_adminContext.rollbackContext();
				l_adminContext = null;
				}
			}			
		
		// When no store has recoverable objects, no thread is started and false is returned.
		if ( l_docStoresToBeProcessed.size() > 0 )	
			{
			return startRunning(l_docStoresToBeProcessed);
			}	
		
		return false;
		}

	/**
	 * 60000 ms is one minute, waited when objects are reported recoverable but none could be
	 * fetched.
	 */
	private static final int SLEEP_MILISECONDS = 60000;
	/**
	 * Static rather than per instance: the constructor writes it, run reads it and run's finally
	 * clears it.
	 */
	private static Set<String> m_docstoreNames;

	/**
	* this method is called by the start method.  This begins execution in its own thread
	* The method, for each document store:
	* 1.  Checks to see whether any objects are 'recoverable'
	* 2.  For objects which are recoverable, moves each object into its recovery manager state,
	*	recovers its storage from the temporary storage and marks the recovery as done
	* Processing stops when the exclusive lock for a document store cannot be obtained.
	*/
   public void run()
   		{	
		Context l_adminContext = null;
		
		try 
			{
			JDBCConnection l_dbcon = null;
			for (String l_docstoreName : m_docstoreNames)
				{
				try
					{
					try 
						{
						l_dbcon = JDBCConnectionPool.borrowConnection(l_docstoreName);
						}
						catch (Exception l_e )
						{
						XSSLog.log(13, "RecoveryManagerThread:10", "Cannot access document store " + l_docstoreName + "; check configuration"); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
						// The rethrow reaches run's outer catch, so the stores still left in the
						// loop are not processed.
						throw l_e;
						}
						
					l_dbcon.setNeedToCommit(true);	
					// An exclusive lock on the store under T_RECOVERY_MGR; a null result means the
					// lock could not be obtained.
					l_adminContext = ThreadManager.getInstance().getExclusiveLock("T_RECOVERY_MGR", l_docstoreName, null); //$NON-NLS-1$
					if (l_adminContext == null)
						{
						// This break leaves the whole store loop, not only this store; the inner
						// finally still returns the connection.
						break;
						}
						
					// Re-queried on every pass, so the loop ends only once the store reports no
					// recoverable objects.
					while (BinaryObject.areBinaryObjectsRecoverable(l_dbcon))
						{
						BinaryObject l_binObject = null;
						l_binObject = BinaryObject.getBinaryObjectForRecovery(l_dbcon);
						// Objects are recoverable but none was handed out, so wait a minute and
						// test again.
						if (l_binObject == null)
							{
							try
								{
								sleep(SLEEP_MILISECONDS);
								}
								catch (InterruptedException e)
								{
								/// ignore exceptions
								}
							continue;
							}
						else
							{
							Timestamp l_now = ServletUtil.getGMT();
							int l_newStorageState = -1; //invalid

							// Note!!  Make sure that you manage the storage state appropriately if you 
							// add or remove a case to this
							// each recovery state maps to its recovery manager state while the object is being recovered
							int l_storageState = l_binObject.getStorageState();
							// Maps each recovery state to its in-progress state: 20→120, 40→130,
							// 48→140. Any other state throws, which ends the whole thread.
							if (l_storageState == 20)
								l_newStorageState = 120;
							else if (l_storageState == 40)
								l_newStorageState = 130;
							else if (l_storageState == 48)
								l_newStorageState = 140;
							else
								{		
								throw new InternalException("RecoveryManagerThread:105");   // $NON-NLS-1$						
								}	
								
							l_binObject.updateBinaryObjectStorageState(l_dbcon, l_newStorageState, l_now);		
							
							try 
								{							
								// Committing here makes the in-progress state durable before
								// recoverStorageFromTemporary touches the storage.
								l_dbcon.commit();	
								} 
							catch (SQLException l_sqe)
								{
								throw new InternalException("RecoveryManagerThread:115", l_sqe); // $NON-NLS-1$
								} 
							
							// do the ACTUAL recovery
							l_binObject.recoverStorageFromTemporary(l_dbcon);
							
							// Maps back to the original state, for example 130→40, which
							// recoveryDone receives.
							if (l_newStorageState == 120)
								l_storageState = 20;
							else if (l_newStorageState == 130)
								l_storageState = 40;
							else if (l_newStorageState == 140)
								l_storageState = 48;
							else
								{
								throw new InternalException("RecoveryManagerThread:129");	 // $NON-NLS-1$					
								}
							
							l_binObject.recoveryDone(l_dbcon, l_storageState, l_now);
							// Commits the finished state; the rollback in the finally block
							// discards only work left uncommitted after a failure.
							l_dbcon.commit();
								
							if (XSSLog.m_bStorageTrace)
								{
								// Builds a location prefix from getLocation, then appends the
								// storage name.
								String l_location = getLocation(l_binObject.getStorageLocation()) + l_binObject.getStorageName();
								String l_tempLocation = getLocation(l_binObject.getTemporaryStorageLocation()) + l_binObject.getTemporaryStorageName();
								String l_traceMsg = "Blob was successfully recovered.  ID: " + l_binObject.getBlobID() + " size: " + l_binObject.getSize() + " storage location: " + l_location + " temp storage location: " + l_tempLocation;  // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
								XSSLog.log(11, "RecoveryManagerThread:20", l_traceMsg); // $NON-NLS-1$
								} 
		
							}			  
						} 	
					} 
					finally
					{
					if ( l_dbcon != null )
						{
						// Rolling back first means uncommitted work from a failed pass is not
						// handed back to the pool with the connection.
						l_dbcon.rollback();
						JDBCConnectionPool.returnConnection(l_dbcon);
						l_dbcon = null;
						}
						
					if ( l_adminContext != null )
						{
						//just rollback (and we need to be sure to NOT commit!)
						l_adminContext.rollbackContext();
						l_adminContext = null;
						}
					}
				}
			}
		catch (SQLException l_se)
			{
			// Any exception that escapes the store loop ends processing of all remaining stores;
			// each kind is logged under its own code.
			XSSLog.logException(34, "RecoveryManagerThread:30", l_se ); // $NON-NLS-1$
			}
		catch (InternalException l_sse)
			{
			XSSLog.logException(13, "RecoveryManagerThread:40", l_sse ); // $NON-NLS-1$
			}
		catch (Exception l_e)
			{
			// Runtime exceptions get only a generic message, with no exception details logged.
			if (l_e instanceof RuntimeException)
				XSSLog.log(13, "RecoveryManagerThread:50", "Cannot access store turn on trace for more details" ); //$NON-NLS-1$ // $NON-NLS-2$
			else
				{
				XSSLog.logException(13, "RecoveryManagerThread:60", l_e);// $NON-NLS-1$
				}
			}
		finally
			{
			if (XSSLog.m_bStorageTrace)
				XSSLog.log(11, "RecoveryManagerThread:225", "Recovery Manager Thread was finished"); // $NON-NLS-1$
			// Cleared under the class lock so that startRunning and startRunningIfNeeded can start
			// a fresh thread afterward.
			synchronized(RecoveryManagerThread.class)
				{
				m_thread = null;
				m_docstoreNames = null;
				}
			}
		}
	   
	/**
	 * Returns "database:" unless the location is an ExternalStorageLocation, in which case it
	 * returns that location's current storage location.
	 */
	private String getLocation(StorageLocation p_loc)
		{
		String l_storageLocName = "database:"; // $NON-NLS-1$
		if (p_loc instanceof ExternalStorageLocation)
			l_storageLocName = ((ExternalStorageLocation)p_loc).getCurrentStorageLocation();
		return l_storageLocName;
		}
	/**
	 * Writes the static name set, so the set belongs to the class rather than to this thread
	 * object.
	 */
	private RecoveryManagerThread( String p_threadName, Set<String> p_docStoreNames)
		{
		super(p_threadName);
		m_docstoreNames = p_docStoreNames;
		}
	/**
	 * Borrows a connection, asks whether any objects are recoverable, then rolls back and returns
	 * the connection. An SQLException is wrapped in an InternalException that names the store.
	 */
	private static boolean existAnyRecoverableObjects(String p_documentStoreName) throws InternalException
		{
		JDBCConnection l_dbcon = null;
		boolean l_existAnyRecoverableObject = false;
		try
			{
		try
			{
			try
				{
				l_dbcon = JDBCConnectionPool.borrowConnection(p_documentStoreName);
				}
				catch (InternalException l_e )
				{
				XSSLog.log(13, "RecoveryManagerThread:117", "Cannot access document store " + p_documentStoreName + "; check configuration"); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
				throw l_e;
				}
				
			l_existAnyRecoverableObject = BinaryObject.areBinaryObjectsRecoverable(l_dbcon);
			}
			finally
			{
			if ( l_dbcon != null )
				{
				l_dbcon.rollback();
				JDBCConnectionPool.returnConnection(l_dbcon);
				l_dbcon = null;
				}
			}
			return l_existAnyRecoverableObject;
		}
		catch (SQLException l_sqle)
			{
			throw new InternalException("RecoveryManagerThread:135 - SQLException while checking for any recoverable objects on docstore " + p_documentStoreName, l_sqle); //$NON-NLS-1$
			}
		}
}
