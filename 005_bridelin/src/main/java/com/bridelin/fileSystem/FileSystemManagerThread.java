/*
 * Runs as a periodic daemon that, on each pass, first cleans up verification data of external
 * storage locations under an admin context and then deletes expired lock rows, one document store
 * at a time. The single instance is built in the static initializer and handed out by getInstance.
 * The run interval, the log levels and the action come from overrides of the base thread's hooks.
 * The admin context is rolled back before lock cleanup starts, so the lock work runs on JDBC
 * connections borrowed from the pool for each store. Exceptions from a pass are caught and logged
 * rather than thrown out of performAction.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.sql.LockSql;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.XSSLog;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Threaded component that maintains the file system, cleans up lock records
 * which are past their expiration date and removes unused external storage verification data.
 */
public class FileSystemManagerThread extends PeriodicDaemonThread
{
	private static final int MINUTES=60*1000;	// milliseconds in a minute

	/**
	 * 60 * 60,000 ms = 3,600,000 ms, one hour, returned as the initial interval between runs.
	 */
	private static final int SLEEP_TIME=(MINUTES*60);

	private static final String SQL_FOR_LOCK_CLASS="com.bridelin.fileSystem.Lock";

	private static FileSystemManagerThread m_singleton;

	/**
 	* Returns the single instance.  
	*/
	public static FileSystemManagerThread getInstance()
		{
    	// The static initializer sets this field, so null here means getInstance was reached
    	// before class initialization finished.
    	if (m_singleton==null)
		    throw new NullPointerException("probable circular dependency");
    	return m_singleton;
		}


	@Override protected long getInitialPeriodicRunIntervalMillis() {
		return SLEEP_TIME;
	}

	@Override protected void logError(String ls, String msg) {
		XSSLog.log(4, ls, msg);
	}

	@Override protected void logError(String ls, String msg, Throwable e) {
		XSSLog.logException(4, ls, msg, e);
	}

	@Override protected void logInfo(String ls, String msg) {
		if (XSSLog.m_bInfo)
			XSSLog.log(3, ls, msg);
	}

	@Override protected void logTrace(String ls, String msg) {
		if (XSSLog.m_bLockTrace)
			XSSLog.log(2, ls, msg);
	}

	/** Cleans up external storage verification data and expired locks for all document stores. */
	@Override protected void performAction() {
		XSSLog.registerThreadForLogging("xyFileSysMng");
		String[] docstoreNames=null;

		Context adminContext=null;

		try {

			try {
				adminContext=AdminUtil.getContextForAdmin("FileSystemManagerThread.performAction");
				docstoreNames=DocumentStore.getAllDocumentStoreNames(adminContext);
				cleanupExternalStorageVerificationData(docstoreNames, adminContext);
			} finally {
				// Rolling back in finally releases the admin context whether or not the storage
				// cleanup threw; nothing it did is committed here.
				if(adminContext!=null) {
					adminContext.rollbackContext();
					adminContext=null;
				}
			}

			// Reached only when the inner block did not throw. An exception from one store's lock
			// cleanup leaves the loop, and later stores are not processed in this pass.
			if (docstoreNames!=null) {
				for (int i=0;i<docstoreNames.length;i++) {
					cleanupExpiredLocks(docstoreNames[i]);
				}
			}

		} catch (SQLException l_se) {
			XSSLog.logException(34,"FileSystemManagerThread:120", l_se);
		} catch (InternalException l_sse) {
			XSSLog.logException(34,"FileSystemManagerThread:122", l_sse);
		} catch (Exception l_e) {
			XSSLog.logException(4,"FileSystemManagerThread:116", l_e);
		}
	}

	private FileSystemManagerThread(String p_threadName) {
		super(p_threadName);
	}

	/**
	 * Deletes, one at a time, the locks of the given document store whose expiration date
	 * has passed, for as long as the thread is running.
	 */
	private void cleanupExpiredLocks(String p_docstoreName) throws SQLException, InternalException {
		JDBCConnection dbcon=null;
		JDBCResultSetWrapper l_rset=null;	

		try {
			try {
				dbcon=JDBCConnectionPool.borrowConnection(p_docstoreName);		
			} catch ( InternalException l_e ) {
				XSSLog.log(34,"FileSystemManagerThread.cleanupExpiredLocks():141","Cannot access document store; check configuration");
				throw l_e;
			}

			LockSql l_lockSql = (LockSql) dbcon.sqlClassLookup(SQL_FOR_LOCK_CLASS);
			// The cutoff is taken once per store, so locks that expire while the loop runs are
			// left for a later pass.
			Timestamp l_now = new Timestamp(System.currentTimeMillis());

			// Each iteration fetches one expired lock, deletes it by the id in column 1 and
			// commits in the finally block. The loop ends when the query returns no row or the
			// thread stops running.
			while (isRunning()) {
				try {
					l_rset = l_lockSql.getExpiredLock(dbcon, l_now);
					if (l_rset.next() && isRunning() ) {
						int l_lockID=l_rset.getInt(1);
						l_lockSql.deleteLock(dbcon, l_lockID);
					} else {
						break;
					}
				} finally {
					if (l_rset!=null) {
						l_rset.close();
						l_rset = null;
					}
					dbcon.commit();
				}
			}
		} finally {
			if (dbcon!=null) {
				try {
					// Rolling back before the connection goes back to the pool discards any
					// uncommitted work, for example after a failed SQL class lookup.
					dbcon.rollback();
				} catch ( SQLException l_sqe ) {
					XSSLog.logException(34,"FileSystemManagerThread.cleanupExpiredLocks():176", "Unexpected exception rolling back connection.", l_sqe);
				}
				JDBCConnectionPool.returnConnection(dbcon);
			}
		}
	}

	/**
	 * Iterates the document stores and removes stale or unused {@link ExternalStorageLocation} watchdog
	 * files.
	 * @param p_docstoreNames Document store names for all Bridelin document stores.
	 * @param p_context Context to use.
	 */
	private void cleanupExternalStorageVerificationData(String[] p_docstoreNames, Context p_context) {
		try {
			// Maps an external storage id to the names of the document stores that use it.
			Map<Integer,Set<String>> l_externalStorageToDocstores=new HashMap<Integer,Set<String>>();

			for (String l_dsName : p_docstoreNames) {
				DocumentStore l_docStore=DocumentStore.findDocumentStore(l_dsName, p_context);
				if (l_docStore!=null) {
					StorageLocation l_storage=l_docStore.getStorageLocation(p_context);
					// Only stores whose location is an ExternalStorageLocationImpl are recorded;
					// stores with other storage types never enter the map.
					if (l_storage instanceof ExternalStorageLocationImpl) {
						int l_storageId=l_storage.getId();
						Set<String> l_dsNames=l_externalStorageToDocstores.get(l_storageId);
						if (l_dsNames==null) {
							l_dsNames=new HashSet<String>();
							l_externalStorageToDocstores.put(l_storageId,l_dsNames);
						}
						l_dsNames.add(l_dsName);
					}
				}
			}

			ExternalStorageLocation[] l_extStorages=ExternalStorageLocation.getAllExternalStorageLocations(p_context);
			for (ExternalStorageLocation l_storage : l_extStorages) {
				ExternalStorageLocationImpl l_extStorage=(ExternalStorageLocationImpl)l_storage;
				// Each external location receives the set of stores that use it. A location that
				// no store references gets null from the map lookup.
				l_extStorage.cleanupVerificationData(l_externalStorageToDocstores.get(l_storage.getId()));
			}


		} catch ( BridelinException l_xe ) {
			// The error is logged and not rethrown, so performAction still goes on to the
			// expired-lock cleanup.
			XSSLog.logException(11,
				"Unexpected exception occurred while unused external storage watchdogs were being removed.", l_xe );
		}
	}

	static {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/FileSystemManagerThread.java#22 $");
		m_singleton = new FileSystemManagerThread("FileSystemManagerThread");
	}
}
