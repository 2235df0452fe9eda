/*
 * Runs batch virus scans over every document store, taking one stored binary object at a time from
 * each store and handing it to a VirusScanThread together with freshly built scanner instances.
 * performScan and rescanAll first set the shared scanner classes and concurrency limit, then loop
 * over the stores, reserving a slot per blob in a lock-guarded counter; the slot is released
 * through doneWithOneScan either here or when scanCompleted or scanFailed reports the outcome.
 * Each blob's storage state moves through an in-process value before scanning and then to a
 * completion or failure value. A completed scan may replace the blob with a repaired file, delete
 * infected revisions, or just mark it done.
 */
package com.bridelin.fileSystem.virusScan;

import com.bridelin.common.InternalException;
import com.bridelin.common.StringUtil;
import com.bridelin.common.VirusScanResultImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirusScan2;
import com.bridelin.common.api.VirusScanFile;
import com.bridelin.common.api.VirusScanResult;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.fileSystem.BinaryObject;
import com.bridelin.fileSystem.Revision;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.Server;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * All state is static, so one batch run at a time shares the counters, scanner classes and rescan
 * cutoff below.
 */
public class VirusScanInternal {
	/**
	 * Scanner classes set by performScan or rescanAll; getNewScanners and isScanningGoingToHappen
	 * read them, so either entry point must run first.
	 */
	private static Class[] m_scannerClass = null;
	/**
	 * Number of reserved scan slots, incremented by canScanMoreBlobsSimultaneously and decremented
	 * by doneWithOneScan, always under m_blobsBeingScannedLock.
	 */
	private static int m_blobsBeingScanned = 0;
	private static Object m_blobsBeingScannedLock = new Object();
	/**
	 * Blobs handed to a scanner since resetCounterAndTimer; only the plain scan path increments
	 * it, and shouldScanMoreBlobs caps it.
	 */
	private static int m_numScansPerformed;
	/**
	 * Start of the current scan batch in epoch milliseconds, used by shouldScanMoreBlobs for its
	 * time limit.
	 */
	private static long m_scanStartTimeMillis;
	/**
	 * Cutoff passed to BinaryObject.getBinaryObjectForVirusRescan, fixed once per rescanAll so
	 * blobs rescanned during the run are not picked again.
	 */
	private static Timestamp m_rescanStartTime;
	/**
	 * Upper bound for m_blobsBeingScanned, reloaded from Parameters at the start of each scan or
	 * rescan run.
	 */
	private static int m_maxSimultaneousScans;

	/**
	 * Wait between checks while every scan slot is taken.
	 */
	private static final long MINIMUM_DELAY_MILLISECS= 500;

	/**
	 * Expects a scanner class name as the first argument; a second argument of "--rescan" selects
	 * a full rescan instead of a normal batch. With no arguments, args[0] throws and the catch
	 * just prints the trace.
	 */
	public static void main(String args[]) {
		try {
			if (args.length > 1 && args[1].equals("--rescan")) {
				Class[] l_class = new Class[1];
				l_class[0] = Class.forName(args[0]);
				VirusScanInternal.rescanAll(l_class);
			} else {
				Class[] l_class = new Class[1];
				l_class[0] = Class.forName(args[0]);
				VirusScanInternal.performScan(l_class);
			}
		} catch (Exception p_e) {
			p_e.printStackTrace();
		}
	}

	/**
	 * Returns false only when the configured scanner classes cannot be loaded or a PlugInException
	 * escapes; BridelinException still propagates to the caller.
	 */
	public static boolean rescanAll() throws BridelinException {
		try {
			rescanAll(getVirusScannClassesFromParameter());
			return true;
		} catch (ClassNotFoundException p_cnfe) {
			XSSLog.logException(47, "VirusScanInternal:76", "Virus Scanner couldn't start.  Please reconfigure.", p_cnfe);
			return false;
		} catch (PlugInException p_pie) {
			XSSLog.logException(47, "VirusScanInternal:78", "Virus Scanner couldn't start.  Please reconfigure.", p_pie);
			return false;
		}
	}

	/**
	 * Rescans every document store with the given scanners. Any non-plugin failure on a store is
	 * wrapped in a PlugInException naming that store, and the remaining stores are skipped.
	 */
	public static void rescanAll(Class[] p_class) throws PlugInException, BridelinException {
		m_scannerClass = p_class;
		m_maxSimultaneousScans = Parameters.getMaximumSimulatenousVirusScans();
		// The cutoff must be taken before any store is visited so that shouldRescanMoreBlobs and
		// getNextBlobToRescan compare against the same timestamp.
		resetRescanTimer();
		String[] l_fileSystems = getFileSystemsToScan();
		for (int i = 0; i < l_fileSystems.length; i++) {
			try {
				rescanFileSystem(l_fileSystems[i]);
			} catch (Exception p_e) {
				if (p_e instanceof PlugInException) {
					throw (PlugInException)p_e;
				} else {
					throw new PlugInException("Unable to scan file system " + l_fileSystems[i], p_e);
				}
			}
		}
		if (XSSLog.m_bVirusScanTrace) {
			XSSLog.log(45, "VirusScanInternal:96", "Virus rescan complete.");
		}
	}

	/**
	 * Loads the configured scanner classes and runs one batch; load and plugin failures are logged
	 * and swallowed, so callers see no error for them.
	 */
	public static void performScan() throws BridelinException {
		try {
			VirusScanInternal.performScan(VirusScanInternal.getVirusScannClassesFromParameter());
		} catch (ClassNotFoundException p_cnfe) {
			XSSLog.logException(47, "VirusScanControlThread:97", "Virus Scanner couldn't start - Virus Scan class: "+
				Arrays.toString(Parameters.getVirusScanningClasses())+" isn't in the classpath or doesn't exist.  Please reconfigure.", p_cnfe);
		} catch (PlugInException p_pie) {
			XSSLog.logException(47, "VirusScanControlThread:48", "Virus Scanner couldn't start.  Please reconfigure.", p_pie);
		}
	}

	/**
	 * One batch over all stores. The counter and timer are reset once here, not per store, so the
	 * limits in shouldScanMoreBlobs are shared across all stores in the batch.
	 */
	public static void performScan(Class[] p_class) throws PlugInException, BridelinException {
		m_scannerClass = p_class;
		m_maxSimultaneousScans = Parameters.getMaximumSimulatenousVirusScans();
		resetCounterAndTimer();
		String[] l_fileSystems = getFileSystemsToScan();
		for (int i = 0; i < l_fileSystems.length; i++) {
			try {
				scanFileSystem(l_fileSystems[i]);
			} catch (Exception p_e) {
				if (p_e instanceof PlugInException) {
					throw (PlugInException)p_e;
				} else {
					throw new PlugInException("Unable to scan file system " + l_fileSystems[i], p_e);
				}
			}
		}
	}

	/**
	 * Returns true when scanning is disabled globally or no server groups are listed for scanning.
	 */
	public static boolean noServerShouldVirusScan() throws BridelinException {
		if (!Parameters.isVirusScanningEnabled()) {
			return true;
		}
		// A null or empty group list is treated as unset here, as in doesAnyServerVirusScan.
		String l_paramString = Parameters.getGlobalParameter(Parameters.VIRUSSCAN_SERVER_GROUPS).getValue();
		if (l_paramString == null || l_paramString.equals("")) {
			return true;
		}
		return false;
	}

	public static boolean doesAnyServerVirusScan() throws BridelinException {
		String l_paramString = Parameters.getGlobalParameter(Parameters.VIRUSSCAN_SERVER_GROUPS).getValue();
		// no need to iterate through anything if it's not set
		if (l_paramString == null || l_paramString.equals("")) {
			return false;
		} else {
			// The parameter holds a comma-separated list of server group names to match against
			// each live server's group.
			String[] l_vscanGroupNames = StringUtil.commaListToArray(l_paramString);
			Context l_context = null;
			try {
				l_context = AdminUtil.getContextForAdmin("doservergroupscan");
				ServerGroup l_serverGroup = null;
				Server[] l_liveServers = Server.getAllLiveServers(l_context);
				for (int i = 0; i < l_liveServers.length; i++) {
					l_serverGroup = l_liveServers[i].getServerGroupOfServer(l_context);
					for (int j = 0; j < l_vscanGroupNames.length; j++) {
						// Example: with the list "groupA,groupB", a live server in groupB returns
						// true at its first match.
						if (l_serverGroup.getName().equals(l_vscanGroupNames[j])) {
							// Returning here leaves l_context non-null, so the finally block rolls
							// the context back instead of committing it.
							return true;
						}
					}
				}
				// Reached only when no live server matched; the context is committed and cleared
				// so the finally block skips the rollback.
				l_context.commitContext();
				l_context = null;
			} finally {
				if (l_context != null) {
					l_context.rollbackContext();
					l_context = null;
				}
			}
			return false;
		}
	}

	/**
	 * Reports a finished scan. The slot is released first, so a failure in the follow-up work
	 * cannot hold a slot. Any BridelinException from the follow-up is logged and not rethrown.
	 */
	public static void scanCompleted(VirusScanResult p_result, BinaryObject p_blob, String p_docstoreName, Context p_context) {
		VirusScanResultImpl l_result = (VirusScanResultImpl)p_result;
		int l_resultVal = l_result.m_returnCode;
		try {
			doneWithOneScan();
			// Return code 1 replaces the blob with the scanner's new file, code 2 removes the
			// affected revisions, and every other code marks the blob done.
			switch (l_resultVal) {
				case 1 : {
					replaceBlob(p_blob, p_context, p_docstoreName, l_result.m_newFile, l_result.m_info);
					break;
				}
				case 2 : {
					processUnfixableBlob(p_blob, p_context, p_docstoreName, l_result);
					break;
				}
				default : {
					markBlobClean(p_blob, p_context, p_docstoreName);
				}
			}
		} catch (BridelinException l_xe) {
			XSSLog.logException(47, "VirusScanInternal:363", l_xe);
		}
	}

	/**
	 * Releases the scan slot and then moves the blob to its failure state; a state-update
	 * InternalException comes back as StorageServerException.
	 */
	public static void scanFailed(BinaryObject p_blob, Context p_context, String p_docstoreName, PlugInException p_pie) throws StorageServerException {
		doneWithOneScan();
		errorScanningBlob(p_blob, p_docstoreName, p_context, p_pie);
	}

	/**
	 * Starts a new batch window for shouldScanMoreBlobs.
	 */
	private static void resetCounterAndTimer() {
		m_numScansPerformed = 0;
		m_scanStartTimeMillis = System.currentTimeMillis();
	}

	private static void incrementCounter() {
		m_numScansPerformed++;
	}

	/**
	 * Uses the GMT time from ServletUtil so the cutoff can be compared with stored rescan times.
	 */
	private static void resetRescanTimer() {
		m_rescanStartTime = ServletUtil.getGMT();
	}

	private static void scanFileSystem(String p_fileSystem) throws Exception{

		// Note that there may be multiple VirusScanners available so we can't rely
		// on the value of shouldScanMoreBlobs having changed because getNextUnscannedBlob
		// returned non-null.  So instead check to see if  getNextUnscannedBlob
		// returned non-null and check to shouldScanMoreBlobs after each scanBlob.

		if (XSSLog.m_bVirusScanTrace) {
			XSSLog.log(45, "VirusScanInternal:169", "Starting to scan more BLOBS from file-system " + p_fileSystem);
		}

		// The batch ends when the count or time limit is reached, when no unscanned blob remains,
		// or when a blob could not be handed off.
		while (shouldScanMoreBlobs()) {
			// A true result has already reserved a slot, and scanNextUnscannedBlob or a later
			// scanCompleted or scanFailed must release it.
			if (canScanMoreBlobsSimultaneously()) {
				boolean l_successfullyScannedBlob = scanNextUnscannedBlob(p_fileSystem);
				if (l_successfullyScannedBlob == false) {
					break;
				}
			} else {
				// Every slot is busy, so wait and check again; running scans free slots as they
				// finish.
				Thread.sleep(MINIMUM_DELAY_MILLISECS);
			}
		}

		if (XSSLog.m_bVirusScanTrace) {
			XSSLog.log(45, "VirusScanInternal:182", "Scanned " + m_numScansPerformed + " more BLOBS from file-system " + p_fileSystem);
		}
	}

	/**
	 * Like scanFileSystem but without the count and time limits; it stops only when no blob older
	 * than the rescan cutoff remains or a hand-off fails.
	 */
	private static void rescanFileSystem(String p_fileSystem) throws Exception{

		if (XSSLog.m_bVirusScanTrace) {
			XSSLog.log(45, "VirusScanInternal:263", "Starting to rescan BLOBS from file-system " + p_fileSystem);
		}

		// Borrows a connection for each check, so every pass queries the store for a remaining
		// candidate.
		while (shouldRescanMoreBlobs(p_fileSystem)) {
			if (canScanMoreBlobsSimultaneously()) {
				boolean l_successfullyScannedBlob = rescanNextUnrescannedBlob(p_fileSystem);
				if (l_successfullyScannedBlob == false) {
					break;
				}
			} else {
				Thread.sleep(MINIMUM_DELAY_MILLISECS);
			}
		}

		if (XSSLog.m_bVirusScanTrace) {
			XSSLog.log(45, "VirusScanInternal:272", "Rescanned file-system " + p_fileSystem);
		}
	}

	/**
	 * Runs after a slot was reserved. If no blob is waiting, the slot is given back here because
	 * no scan will report completion.
	 */
	private static boolean scanNextUnscannedBlob(String p_docstoreName) throws InternalException, PlugInException, SQLException, StorageServerException, BridelinException {
		BinaryObject l_blobToScan = getNextUnscannedBlob(p_docstoreName);
		if (l_blobToScan == null) {
			doneWithOneScan();
			return false;
		} else if (scanBlob(l_blobToScan, p_docstoreName)) {
			incrementCounter();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same slot handling as scanNextUnscannedBlob, but it picks blobs by the rescan cutoff and
	 * does not touch the batch counter.
	 */
	private static boolean rescanNextUnrescannedBlob(String p_docstoreName) throws InternalException, PlugInException, SQLException, StorageServerException, BridelinException {
		BinaryObject l_blobToScan = getNextBlobToRescan(p_docstoreName, m_rescanStartTime);
		if (l_blobToScan == null) {
			doneWithOneScan();
			return false;
		} else if (rescanBlob(l_blobToScan, p_docstoreName)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the store names under an admin context that is always rolled back, since nothing is
	 * written; lookup failures become a PlugInException.
	 */
	private static String[] getFileSystemsToScan() throws PlugInException {
		try {
			Context l_adminContext = null;
			try {
				l_adminContext = AdminUtil.getContextForAdmin("VirusScanInternal.getFileSystemsToScan");
				return DocumentStore.getAllDocumentStoreNames(l_adminContext);
			} finally {
				if (l_adminContext != null) {
					l_adminContext.rollbackContext();
					l_adminContext = null;
				}
			}
		} catch (BridelinException p_xe) {
			throw new PlugInException("Unable to get list of file systems.", p_xe);
		}
	}

	/**
	 * Claims the next blob whose rescan time is before p_beforeDate by moving it to its in-process
	 * state and committing, so it is not returned again on a later call.
	 */
	private static BinaryObject getNextBlobToRescan(String p_docstoreName, Timestamp p_beforeDate) throws InternalException, StorageServerException {
		JDBCConnection l_dbcon = null;
		BinaryObject l_blob = null;

		try {
			try {
				l_dbcon = JDBCConnectionPool.borrowConnection(p_docstoreName);
			} catch (InternalException l_ie) {
				throw new InternalException("VirusScanInternal:314 - Cannot access document store; check configuration", l_ie);
			}
			// setNeedToCommit is set before any work on the borrowed connection.
			l_dbcon.setNeedToCommit(true);
			l_blob = BinaryObject.getBinaryObjectForVirusRescan(l_dbcon, p_beforeDate);
			if (l_blob == null) {
				return null;
			} else {
				// The in-process state depends on the blob's current state; an unexpected state
				// throws before the commit.
				setVirusScanInProcess(l_blob.getStorageState(), l_blob, l_dbcon);
				try {
					l_dbcon.commit();
					return l_blob;
				} catch (SQLException l_sqe) {
					throw new InternalException("VirusScanInternal:268", l_sqe);
				}
			}
		} finally {
			// The rollback runs on every exit path, including after a commit, and the connection
			// always goes back to the pool; a rollback SQLException replaces any result.
			if (l_dbcon != null) {
				try {
					l_dbcon.rollback();
				} catch (SQLException l_sqe) {
					throw new InternalException("VirusScanInternal:646", l_sqe);
				}
				JDBCConnectionPool.returnConnection(l_dbcon);
			}
		}
	}

	/**
	 * When scanning is effectively off, the blob is set straight to state 48 on a pool connection
	 * without starting a thread, and its slot is released first.
	 */
	private static boolean scanBlob(BinaryObject p_blob, String p_docstoreName) throws PlugInException, InternalException, StorageServerException {
		if (!VirusScanInternal.isScanningGoingToHappen()) {
			doneWithOneScan();
			return independentlySetNewVirusScanState(48, p_blob, p_docstoreName);
		}
		return commonScanBlob(48, p_blob, p_docstoreName);
	}

	/**
	 * When scanning is off, the blob moves to the completion state for its in-process state
	 * instead of a fixed value, so a blob found in state 44 ends in 60.
	 */
	private static boolean rescanBlob(BinaryObject p_blob, String p_docstoreName) throws PlugInException, InternalException, StorageServerException {
		int l_currentState = p_blob.getStorageState();

		// If they want to turn off scanning, set the new state to complete, then quit.
		if (!VirusScanInternal.isScanningGoingToHappen()) {
			doneWithOneScan();
			return independentlySetVirusScanComplete(p_blob, p_docstoreName);
		}
		return commonScanBlob(l_currentState, p_blob, p_docstoreName);
	}

	/**
	 * Starts an asynchronous scan and returns true at once; the outcome arrives later through
	 * scanCompleted or scanFailed. p_completionState is not read.
	 */
	private static boolean commonScanBlob(int p_completionState, BinaryObject p_blob, String p_docstoreName) throws PlugInException, InternalException, StorageServerException {
		VirusScanFile l_vsFile = p_blob.getFileForVirusScan(p_docstoreName);
		// A null file means the content cannot be scanned as a file, so the blob is marked
		// complete without a scan and its slot is released.
		if (l_vsFile == null) {
			XSSLog.log(46, "VirusScanInternal:300",
				"The file associated with blob# "+p_blob.getBlobID()+" couldn't be scanned because its primary storage "+
				" location is in a database and not in a file-system." +
				"\n   To ensure that this file is scanned for viruses:\n "+
				"   1)ensure that its document store uses a file-system storage location as its primary storage location" +
				"   2)migrate the content into the new storage location "+
				"   3)and rescan from the virus scan parameters admin page.");
			doneWithOneScan();
			return independentlySetVirusScanComplete(p_blob, p_docstoreName);
		}
		// instantiate appropriate virus scans
		VirusScan2[] l_scanner = getNewScanners();
		// Each scan gets its own scanner instances from getNewScanners, so no scanner object is
		// shared between concurrent threads.
		VirusScanThread l_virusScan = new VirusScanThread(l_scanner, l_vsFile, p_docstoreName, p_blob);
		// spin up scan with appropriate vscan
		l_virusScan.start();
		// True means only that the thread was started, not that the content is clean.
		return true;
	}

	/**
	 * Claims the next never-scanned blob the same way getNextBlobToRescan does: it sets the
	 * in-process state and commits before returning.
	 */
	private static BinaryObject getNextUnscannedBlob(String p_docstoreName) throws InternalException, StorageServerException {
		JDBCConnection l_dbcon = null;
		BinaryObject l_blob = null;

		try {
			try {
				l_dbcon = JDBCConnectionPool.borrowConnection(p_docstoreName);
			} catch (InternalException l_ie) {
				throw new InternalException("VirusScanInternal:314 - Cannot access document store; check configuration", l_ie);
			}
			l_dbcon.setNeedToCommit(true);
			l_blob = BinaryObject.getBinaryObjectForVirusScan(l_dbcon);
			if (l_blob == null) {
				return null;
			} else {
				// If setNewVirusScanState fails it returns false, which is ignored here, and the
				// blob is still returned for scanning.
				setVirusScanInProcess(l_blob.getStorageState(), l_blob, l_dbcon);
				try {
					l_dbcon.commit();
					return l_blob;
				} catch (SQLException l_sqe) {
					throw new InternalException("VirusScanInternal:646", l_sqe);
				}
			}
		} finally {
			if (l_dbcon != null) {
				try {
					l_dbcon.rollback();
				} catch (SQLException l_sqe) {
					throw new InternalException("VirusScanInternal:646", l_sqe);
				}
				JDBCConnectionPool.returnConnection(l_dbcon);
			}
		}
	}

	/**
	 * Checks and reserves a slot in one synchronized step. Example: with a maximum of 3 and 3
	 * running, it returns false and the caller sleeps; with 2 running, the count becomes 3 and it
	 * returns true.
	 */
	private static boolean canScanMoreBlobsSimultaneously() {
		synchronized (m_blobsBeingScannedLock) {
			if (m_blobsBeingScanned < m_maxSimultaneousScans) {
				m_blobsBeingScanned++;
				return true;
			}
		}
		return false;
	}

	/**
	 * Must be called once for each true result from canScanMoreBlobsSimultaneously; an extra call
	 * lowers the count and lets more scans run at once.
	 */
	private static void doneWithOneScan() {
		synchronized (m_blobsBeingScannedLock) {
			m_blobsBeingScanned--;
		}
	}

	/**
	 * Reads with the same cutoff as getNextBlobToRescan but writes nothing; the rollback in the
	 * finally block discards the transaction.
	 */
	private static boolean shouldRescanMoreBlobs(String p_docstoreName) throws InternalException, StorageServerException {
		JDBCConnection l_dbcon = null;
		try {
			try {
				l_dbcon = JDBCConnectionPool.borrowConnection(p_docstoreName);
			} catch (InternalException l_ie) {
				throw new InternalException("VirusScanInternal:314 - Cannot access document store; check configuration", l_ie);
			}
			l_dbcon.setNeedToCommit(true);
			BinaryObject l_blob = BinaryObject.getBinaryObjectForVirusRescan(l_dbcon, m_rescanStartTime);
			if (l_blob != null) {
				return true;
			}
		} finally {
			if (l_dbcon != null) {
				try {
					l_dbcon.rollback();
				} catch (SQLException l_sqe) {
					throw new InternalException("VirusScanInternal:646", l_sqe);
				}
				JDBCConnectionPool.returnConnection(l_dbcon);
			}
		}
		return false;
	}

	/**
	 * Example: the batch stops after the 100th hand-off, or once 60000 ms have passed since
	 * resetCounterAndTimer, whichever comes first.
	 */
	private static boolean shouldScanMoreBlobs() {
		final int MAX_SCANS = 100;
		final int MAX_SCAN_SECONDS = 60;

		return (m_numScansPerformed < MAX_SCANS) &&
			((System.currentTimeMillis() - m_scanStartTimeMillis) < MAX_SCAN_SECONDS*1000);
	}

	/**
	 * Sets the completion state through the caller's context connection. Errors are logged and
	 * swallowed here, whereas replaceBlob and processUnfixableBlob rethrow them.
	 */
	private static void markBlobClean(BinaryObject p_blob, Context p_context, String p_docstoreName) throws BridelinException {
		int l_currentState = p_blob.getStorageState();
		try {
			// The completion state is derived from the current in-process state, for example 45 or
			// 43 becomes 48 and 44 becomes 60.
			boolean l_success = setVirusScanComplete(l_currentState, p_blob, p_docstoreName, p_context);
			if (!l_success) {
				XSSLog.log(47, "VirusScanInternal:460", "Unable to set virus-scan state to clean for BinaryObject #" + p_blob.getBlobID());
				throw new StorageServerException("VirusScanInternal:460 - Unable to set virus-scan state to clean for BinaryObject #"+p_blob.getBlobID(),
					p_context);
			}
		} catch (BridelinException p_xe) {
			XSSLog.logException(47, "VirusScanInternal:464", "Unable to set virus-scan state to clean for BinaryObject #" + p_blob.getBlobID(),
				p_xe);
			return;
		}
		if (XSSLog.m_bVirusScanTrace) {
			XSSLog.log(45, "VirusScanInternal:440", "Virus Scanner marked blob "+p_blob.getBlobID()+" clean");
		}
	}

	/**
	 * Logs the scan error and returns the blob to a state derived from its in-process state; a
	 * state that is not in-process raises InternalException, rethrown as StorageServerException.
	 */
	private static void errorScanningBlob(BinaryObject p_blob, String p_docstoreName, Context p_context, Exception p_e) throws StorageServerException {
		XSSLog.logException(47, "VirusScanInternal:412", "Error while scanning "+p_blob.getBlobID(), p_e);
		try {
			setVirusScanFailed(p_blob.getStorageState(), p_blob, p_docstoreName, p_context);
		} catch (InternalException p_ie) {
			throw new StorageServerException("VirusScanInternal:426", p_ie, p_context);
		}
	}

	/**
	 * Loads the repaired file into a new blob and points the revisions at it. The temporary file
	 * is deleted only after that succeeds, and then the blob is marked complete.
	 */
	private static void replaceBlob(BinaryObject p_blob, Context p_context, String p_docstoreName, File p_file, String p_info) throws BridelinException {
		MessageBundle l_mb = MessageBundleImpl.getDefaultStorageServerMessageBundle();
		XSSLog.log(46, "VirusScanInternal:420", "Virus scanner fixed blob: " + p_blob.getBlobID(), l_mb.getString(p_info));
		try {
			FileInputStream l_inStream = new FileInputStream(p_file);
			replaceBlobFromStream(p_blob, l_inStream, p_context, p_docstoreName);
			// On a replacement failure the method exits before this delete, so the repaired file
			// stays on disk.
			p_file.delete();
		}catch (java.io.FileNotFoundException p_fnfe) {
			XSSLog.logException(47, "VirusScanInternal:463", "Can't find the fixed file.", p_fnfe);
			throw new PlugInException("VirusScanInternal:463 - Can't find the fixed file.", p_fnfe);
		} catch (InternalException p_ie) {
			XSSLog.logException(47, "VirusScanInternal:471", "Error while replacing fixed file.", p_ie);
			throw p_ie;
		}
		// Both the fixed-file case and the clean case end with the same completion-state update;
		// here a failure is rethrown to scanCompleted, which logs it.
		int l_currentState = p_blob.getStorageState();
		try {
			boolean l_success = setVirusScanComplete(l_currentState, p_blob, p_docstoreName, p_context);
			if (!l_success) {
				XSSLog.log(47, "VirusScanInternal:452", "Unable to set virus-scan state to clean for BinaryObject #" + p_blob.getBlobID());
				throw new StorageServerException("VirusScanInternal: 452 - Unable to set virus-scan state to clean for BinaryObject #"+p_blob.getBlobID(),
					p_context);
			}
		} catch (BridelinException p_xe) {
			XSSLog.logException(47, "VirusScanInternal:464", "Unable to set virus-scan state to clean for BinaryObject #" + p_blob.getBlobID(),
				p_xe);
			throw p_xe;
		}
	}

	/**
	 * Handles a blob that could not be repaired. It groups the revisions that use the blob by file
	 * name, optionally notifies the people involved, removes the revisions, and then marks the
	 * blob complete.
	 */
	private static void processUnfixableBlob(BinaryObject p_blob, Context p_context, String p_docstoreName, VirusScanResultImpl p_virusScanResult) throws BridelinException {
		MessageBundle l_mb = MessageBundleImpl.getDefaultStorageServerMessageBundle();
		try{
			if (XSSLog.m_bVirusScanTrace) {
				XSSLog.log(45, "VirusScanInternal:686", "Virus Scanner found unfixable blob: " + p_blob.getBlobID() + " Virus Scan Result Info: \n" + l_mb.getString(p_virusScanResult.m_info)+" Virus Scan Return Code: "+p_virusScanResult.m_returnCode);
			}
			// Every revision that references this blob is affected, across all files that share
			// it.
			Revision[] l_revisions = Revision.findAssociatedRevisions(p_blob.getBlobID(), p_context, p_docstoreName);
			// sort revisions to put all those with the same file name together
			Arrays.sort(l_revisions, new Comparator() {
				public int compare(Object p_left, Object p_right) {
					return ((Revision)p_left).getFile().getName().compareTo(((Revision)p_right).getFile().getName());
				}
			});
			// walk through revisions by file name
			for (int i = 0; i < l_revisions.length;) {
				// get all revisions associated with one file
				ArrayList l_rtp = new ArrayList(); // revisions to process
				// The inner loop moves i forward, so the outer for statement has no update clause
				// of its own.
				String l_pathName = l_revisions[i].getFile().getName();
				for (; i < l_revisions.length && l_revisions[i].getFile().getName().equals(l_pathName); i++) {
					l_rtp.add(l_revisions[i]);
				}
				// notify people for this file
				if (Parameters.isVirusScanNotificationEnabled()) {
					// A set, so a user who is both the owner and a revision creator is notified
					// only once for that file.
					Set l_users = new HashSet();
					l_users.add(((Revision)l_rtp.get(0)).getFile().getOwnerPrincipalID());
					for (int j = 0; j < l_rtp.size(); j++) {
						l_users.add(((Revision)l_rtp.get(j)).getCreatedBy());
					}
					// One notification per file name, covering all of its affected revisions and
					// users.
					VirusScanNotification l_vsn = new VirusScanNotification((Revision[])l_rtp.toArray(new Revision[0]), (String[])l_users.toArray(new String[0]), p_virusScanResult);
					l_vsn.doNotification(p_context);
				}
				// remove each revision
				for (int j = 0; j < l_rtp.size(); j++) {
					com.bridelin.fileSystem.File l_file = ((Revision)l_rtp.get(j)).getFile();
					int l_ver = ((Revision)l_rtp.get(j)).getVersion();
					// The version target must be set before deleteFileVersion so that the call
					// removes this revision's version.
					l_file.setFileVersionTarget(l_ver);
					// Only a specific version is removed when the file keeps other versions; a
					// file with a single version, or one that is not revisionable, is deleted as a
					// whole.
					if (l_file.isRevisionable() && l_file.getFileVersionIDs().length > 1) {
						l_file.deleteFileVersion();
						if (XSSLog.m_bVirusScanTrace) {
							XSSLog.log(45, "VirusScanInteral:609", "Virus Scanner deleted version " + l_ver + " of file: "+l_file.getName(), l_mb.getString(p_virusScanResult.m_info));
						}
					} else {
						l_file.delete(true);
						if (XSSLog.m_bVirusScanTrace) {
							XSSLog.log(45, "VirusScanInteral:604", "Virus Scanner deleted file: "+l_file.getName(),
								l_mb.getString(p_virusScanResult.m_info));
						}
					}
				}
			}
		} catch (BridelinException p_xe) {
			XSSLog.logException(47, "VirusScanInternal:492", "Error while deleting unfixable virus-infected file", p_xe);
			throw p_xe;
		}
		// The blob is marked complete only after every affected revision was removed; a deletion
		// error is rethrown before this point.
		int l_currentState = p_blob.getStorageState();

		try {
			boolean l_success = setVirusScanComplete(l_currentState, p_blob, p_docstoreName, p_context);
			if (!l_success) {
				XSSLog.log(47, "VirusScanInternal:460", "Unable to set virus-scan state to clean for BinaryObject #" + p_blob.getBlobID());
				throw new StorageServerException("VirusScanInternal:460 - Unable to set virus-scan state to clean for BinaryObject #"+p_blob.getBlobID(),
					p_context);
			}
		} catch (BridelinException p_xe) {
			XSSLog.logException(47, "VirusScanInternal:464", "Unable to set virus-scan state to clean for BinaryObject #" + p_blob.getBlobID(),
				p_xe);
			throw p_xe;
		}
	}

	/**
	 * Works on the context's own connection, so the new blob and the revision changes share its
	 * transaction.
	 */
	private static void replaceBlobFromStream(BinaryObject p_oldBlob, InputStream p_inStream, Context p_context, String p_docstoreName) throws InternalException {
		try {
			JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(p_docstoreName);
			// Long.MAX_VALUE is passed as the last argument to createBinaryObject.
			BinaryObject l_newBlob = BinaryObject.createBinaryObject(l_dbcon, p_context, p_inStream, Long.MAX_VALUE);
			Revision[] l_revisions = Revision.findAssociatedRevisions(p_oldBlob.getBlobID(), p_context, p_docstoreName);
			long l_oldSize = p_oldBlob.getSize();
			long l_newSize = l_newBlob.getSize();
			// Example: an old size of 1000 and a new size of 900 give -100, which is charged to
			// each affected file's quota.
			long l_changeSize = l_newSize - l_oldSize;
			for (int i = 0; i < l_revisions.length; i++) {
				com.bridelin.fileSystem.File l_file = l_revisions[i].getFile();
				l_revisions[i].setBlobID(l_newBlob.getBlobID(), l_dbcon);
				l_file.allocateQuota(l_changeSize,null);
				// Only a ByteArrayInputStream source changes the file's content type.
				if (p_inStream instanceof java.io.ByteArrayInputStream) {
					l_file.setFileContentType("text/plain");
				}
			}
			((ContextImpl)p_context).recordBlobLocked(l_dbcon.getPoolID(), l_newBlob.getBlobID());
			// The new blob is marked written only after every revision points to it and the lock
			// is recorded in the context.
			l_newBlob.markWriteDone(l_dbcon);
		} catch (BridelinException p_xe) {
			if (p_xe instanceof InternalException) {
				throw (InternalException)p_xe;
			} else {
				throw new InternalException("VirusScanInternal:594", p_xe);
			}
		}
	}

	/**
	 * Builds one new instance of each configured class through its public no-argument constructor;
	 * any reflection failure becomes a PlugInException that names the class.
	 */
	private static VirusScan2[] getNewScanners() throws PlugInException {
		VirusScan2[] l_return = new VirusScan2[m_scannerClass.length];
		for (int i = 0; i < m_scannerClass.length; i++) {
			try {
				l_return[i] = (VirusScan2)m_scannerClass[i].getConstructor().newInstance();
			} catch (NoSuchMethodException l_nsme) {
				throw new PlugInException("Exception: can't load virus scanner class: "+m_scannerClass[i].getName(), l_nsme);
			} catch (InvocationTargetException l_ite) {
				throw new PlugInException("Exception: can't load virus scanner class: "+m_scannerClass[i].getName(), l_ite);
			} catch (IllegalAccessException l_iae) {
				throw new PlugInException("Exception: can't load virus scanner class: "+m_scannerClass[i].getName(), l_iae);
			} catch (IllegalArgumentException l_e) {
				throw new PlugInException("Exception: can't load virus scanner class: "+m_scannerClass[i].getName(), l_e);
			} catch (SecurityException l_e) {
				throw new PlugInException("Exception: can't load virus scanner class: "+m_scannerClass[i].getName(), l_e);
			} catch (InstantiationException l_e) {
				throw new PlugInException("Exception: can't load virus scanner class: "+m_scannerClass[i].getName(), l_e);
			}
		}
		return l_return;
	}

	/**
	 * Writes the state and commits on the given connection. Update and commit failures are logged
	 * and reported as false instead of thrown.
	 */
	private static boolean setNewVirusScanState(int p_newState, BinaryObject p_blob, JDBCConnection p_dbcon) throws StorageServerException {
		if (XSSLog.m_bVirusScanTrace) {
			XSSLog.log(45, "VirusScanInternal:535", "Setting blob " + p_blob.getBlobID() + " to state: " + p_newState);
		}
		try {
			// The commit happens here, so the claiming methods also commit in setNewVirusScanState
			// before their own commit.
			p_blob.setNewVirusScanState(p_newState, p_dbcon);
			p_dbcon.commit();
		} catch (InternalException l_ie) {
			XSSLog.logException(47, "VirusScanInternal:513", "Error while updating Binary Object's storage state", l_ie);
			return false;
		} catch (SQLException l_sqe) {
			XSSLog.logException(47, "VirusScanInternal:516", "Error while updating Binary Object's storage state", l_sqe);
			return false;
		}
		if (XSSLog.m_bVirusScanTrace) {
			XSSLog.log(45, "VirusScanInternal:557", "Set blob "+p_blob.getBlobID()+" to state: "+p_newState);
		}
		return true;
	}

	/**
	 * Maps an in-process state back after a failed scan: 45 returns to 40, 43 to 48, and 44 to 60;
	 * any other state throws.
	 */
	private static boolean setVirusScanFailed(int p_previousState, BinaryObject p_blob, String p_docstoreName, Context p_context) throws InternalException, StorageServerException {
		if (p_previousState == 45) {
			return dependentlySetNewVirusScanState(40, p_blob, p_docstoreName, p_context);
		} else if (p_previousState == 43) {
			return dependentlySetNewVirusScanState(48, p_blob, p_docstoreName, p_context);
		} else if (p_previousState == 44) {
			return dependentlySetNewVirusScanState(60, p_blob, p_docstoreName, p_context);
		} else {
			throw new InternalException("VirusScanInternal:597 - Invalid previous state for virus rescan failed: "+p_previousState);
		}
	}

	/**
	 * Maps the state a blob is found in to its in-process state: 40 or 45 becomes 45, 43 or 48
	 * becomes 43, and 44 or 60 becomes 44. Example: a blob found in 40 goes to 45, then to 48 on
	 * success or back to 40 on failure.
	 */
	private static boolean setVirusScanInProcess(int l_previousState, BinaryObject p_blob, JDBCConnection p_dbcon) throws InternalException, StorageServerException {
		switch (l_previousState) {
			case 40 :
			case 45 : {
				return setNewVirusScanState(45, p_blob, p_dbcon);
			}
			case 43 :
			case 48 : {
				return setNewVirusScanState(43, p_blob, p_dbcon);
			}
			case 44 :
			case 60 : {
				return setNewVirusScanState(44, p_blob, p_dbcon);
			}
			default : {
				throw new InternalException("VirusScanInternal:612 - Invalid previous state for virus rescan start: "+l_previousState);
			}
		}
	}

	/**
	 * The update uses the context's connection, so it commits that connection.
	 */
	private static boolean setVirusScanComplete(int p_previousState, BinaryObject p_blob, String p_docstoreName,	Context p_context) throws InternalException, StorageServerException {
		return dependentlySetNewVirusScanState(getCompletionState(p_previousState), p_blob, p_docstoreName, p_context);
	}

	/**
	 * Uses a borrowed pool connection, for paths that have no context, such as when scanning is
	 * off or the content cannot be scanned as a file.
	 */
	private static boolean independentlySetVirusScanComplete(BinaryObject p_blobInProcess, String p_docstoreName) throws StorageServerException, InternalException {
		return independentlySetNewVirusScanState(getCompletionState(p_blobInProcess.getStorageState()), p_blobInProcess, p_docstoreName);
	}

	/**
	 * Runs on the connection the context holds for this store, so the commit in
	 * setNewVirusScanState also commits other pending work on that connection.
	 */
	private static boolean dependentlySetNewVirusScanState(int p_newState, BinaryObject p_blob, String p_docstoreName, Context p_context) throws StorageServerException {
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(p_docstoreName);
		return setNewVirusScanState(p_newState, p_blob, l_dbcon);
	}

	/**
	 * Borrows a separate pool connection; the finally block rolls back anything left uncommitted
	 * and always returns the connection.
	 */
	private static boolean independentlySetNewVirusScanState(int p_newState, BinaryObject p_blob, String p_docstoreName) throws InternalException, StorageServerException {
		JDBCConnection l_dbcon = null;
		try {
			try {
				l_dbcon = JDBCConnectionPool.borrowConnection(p_docstoreName);
			} catch (InternalException l_ie) {
				throw new InternalException("VirusScanInternal:645 - Cannot access document store; check configuration", l_ie);
			}
			l_dbcon.setNeedToCommit(true);
			return setNewVirusScanState(p_newState, p_blob, l_dbcon);
		} finally {
			if (l_dbcon != null) {
				try {
					l_dbcon.rollback();
				} catch (SQLException l_sqe) {
					throw new InternalException("VirusScanInternal:646", l_sqe);
				}
				JDBCConnectionPool.returnConnection(l_dbcon);
			}
		}
	}

	/**
	 * Any configured name that cannot be loaded stops the whole load with ClassNotFoundException.
	 */
	private static Class[] getVirusScannClassesFromParameter() throws ClassNotFoundException {
		String[] l_scanners = Parameters.getVirusScanningClasses();
		Class[] l_classes = new Class[l_scanners.length];
		for (int i = 0; i < l_scanners.length; i++) {
			l_classes[i] = Class.forName(l_scanners[i]);
		}
		return l_classes;
	}

	/**
	 * Gives the state a blob takes after a successful scan: 45 and 43 both lead to 48, and 44
	 * leads to 60.
	 */
	private static int getCompletionState(int p_inProcessState) throws InternalException {
		if (p_inProcessState == 45) {
			return 48;
		} else if (p_inProcessState == 43) {
			return 48;
		} else if (p_inProcessState == 44) {
			return 60;
		} else {
			throw new InternalException("VirusScanInternal:651 - Invalid previous state for virus rescan complete: "+p_inProcessState);
		}
	}

	/**
	 * False when no scanner classes are set, or when the only class is NoVirusScanner; any list of
	 * two or more classes counts as real scanning.
	 */
	private static boolean isScanningGoingToHappen() {
		boolean l_return = false;
		if (m_scannerClass != null && m_scannerClass.length > 0) {
			if (m_scannerClass.length == 1) {
				if (!m_scannerClass[0].getName().equals("com.bridelin.fileSystem.virusScan.NoVirusScanner")) {
					l_return = true;
				}
			} else {
				l_return = true;
			}
		}
		return l_return;
	}

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/virusScan/VirusScanInternal.java#55 $");
	}
}
