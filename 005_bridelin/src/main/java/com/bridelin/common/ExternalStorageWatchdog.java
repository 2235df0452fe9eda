package com.bridelin.common;

import com.bridelin.common.ExternalStorageDocstoreWatchdog.VerificationResult;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ExternalStorageNotMountedException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * <p><b>Description:</b> - Class that should be used to verify accessibility of external storage location.
 * It keeps one watchdog per document store using this external storage location; each of them verifies
 * a sample of blobs to decide whether the external storage location is accessible.
 * To limit the overhead of such check the last verification result is reused during the verification meantime.</p>
 * <p>To use it create ExternalStorageWatchdog instance and call {@link #verifyExternalStorage(String, Context) verifyExternalStorage} method.
 * This method throws ExternalStorageNotMountedException if external storage is not mounted properly.</p>
 * 
 * <p>The following <b>runtime properties</b> are used to configure the <b>behavior</b> of ExternalStorageWatchdog:</p>
 * <p><b>ExternalStorageWatchdog.verificationMeantimeInSec</b> = 30(default) - Defines how long a successful
 * verification result is reused before the external storage location is verified again.</p>
 * <p><b>ExternalStorageWatchdog.minCountOfBlobs</b> = 300(default) - Minimum number of blobs used for the sample of blobs.</p>
 * <p><b>ExternalStorageWatchdog.maxCountOfBlobs</b> = 1000(default) - Maximum number of blobs used for the sample of blobs.</p>
 * <p><b>ExternalStorageWatchdog.countOfBlobsSample</b> = 30(default) - Size of the sample of blobs.</p>
 * <p><b>ExternalStorageWatchdog.acceptablePercantageOfMissingFiles</b> = 70(default) - Defines
 * acceptable percent of files that cannot be found to consider external storage as valid.</p>
 *
 * <p><b>Title:</b>ExternalStorageWatchdog.java</p>
 */

public class ExternalStorageWatchdog {
	/**
	 * Limits come from runtime properties, with defaults of 300, 1000, 30 and 70 percent.
	 */
	public ExternalStorageWatchdog(int p_storageId, String p_storagePath) {
		this(p_storageId, p_storagePath,
			RuntimeProperties.getInstance().getIntegerValue("ExternalStorageWatchdog.minCountOfBlobs", 300),
			RuntimeProperties.getInstance().getIntegerValue("ExternalStorageWatchdog.maxCountOfBlobs", 1000),
			RuntimeProperties.getInstance().getIntegerValue("ExternalStorageWatchdog.countOfBlobsSample", 30),
			RuntimeProperties.getInstance().getIntegerValue("ExternalStorageWatchdog.acceptablePercantageOfMissingFiles", 70));
	} //ExternalStorageWatchdog

	/**
	 * This method should be used to verify if storage location is mounted.
	 * It uses a sample of blobs to verify accessibility of external storage location.
	 * To limit the overhead of such check the last verification result is reused during the verification meantime.
	 * This method throws ExternalStorageNotMountedException if external storage is not mounted properly.
	 * 
	 * @param p_dbName - Name of document store where storage is used to verify external storage for.
	 * @param p_context - Context used for thrown exceptions.
	 * 
	 * @throws ExternalStorageNotMountedException - Thrown if storage location is not accessible.
	 * @throws StorageServerException - Thrown in case of any other error.
	 */
	public void verifyExternalStorage(String p_dbName, Context p_context) throws StorageServerException {
		if (!Parameters.isExternalStorageWatchdogEnabled()) {
			// The flag is read without the lock so a disabled watchdog costs no locking on each
			// call. Resetting to NOT_VERIFIED forces a fresh verification as soon as the watchdog
			// is enabled again.
			if (m_lastVerificationResult != VerificationResult.NOT_VERIFIED) {
				synchronized (this) {
					m_lastVerificationResult = VerificationResult.NOT_VERIFIED;
				}
			}
			return;
		} //if
		// A VALID or NOT_ENOUGH_SAMPLES result is reused until the verification meantime has
		// passed. INVALID and NOT_VERIFIED always verify again, so while storage is down every
		// call checks it and recovery is seen at once.
		if (!isVerificationNeeded()) {
			return;
		} //if
		// The blank checks run only once a verification is due. While a cached result is reused, a
		// blank name returns quietly instead of throwing.
		if (StringUtils.isBlank(p_dbName) || StringUtils.isBlank(m_storagePath)) {
			throw new StorageServerException("Docstore name can not be empty.", p_context);
		} //if
		try {
			// The first call for a document store creates and registers its watchdog.
			VerificationResult l_result = getWatchdog(p_dbName).verifyExternalStorage(m_storagePath, true);
			if (l_result == VerificationResult.NOT_VERIFIED) {
				throw new InternalException("Unexpected verification result");
			} //if
			if (l_result == VerificationResult.INVALID) {
				setVerificationResults(VerificationResult.INVALID);
				throw new ExternalStorageNotMountedException(m_storageId, m_storagePath, p_context);
			} //if
			// Too few samples does not count as a failure and is handled like VALID. Both still
			// depend on the other document stores' watchdogs.
			if (l_result == VerificationResult.NOT_ENOUGH_SAMPLES || l_result == VerificationResult.VALID) {
				//check if all other external storage watchdogs registered for the same external storage are valid as well
				if (!areOtherWatchdogsAccessible(p_dbName, m_storagePath)) {
					setVerificationResults(VerificationResult.INVALID);
					throw new ExternalStorageNotMountedException(m_storageId, m_storagePath, p_context);
				} //if
				setVerificationResults(l_result);
				return;
			} //if
			throw new InternalException("Unrecognized VerificatinoResult: " + l_result);
		} catch (ExternalStorageNotMountedException l_esnme) {
			throw l_esnme;
		} catch (BridelinException l_xe) {
			throw new StorageServerException("ExternalStorageWatchdog:112", l_xe, p_context);
		} //try-catch
	} //verifyExternalStorage
	
	/**
	 * This method can be used to verify if storage location is mounted. It uses all registered watchdogs
	 * to verify storage location. If one of them is verified as invalid false is returned. In all other cases true is returned.
	 * 
	 * @param p_newLocation - New external location to verify.
	 * @param p_context - Context used for StorageServerException exception.
	 * @return true if no existing watchdog verifies the location as invalid. It returns true also if no watchdog exists
	 * for this location or if the watchdog is disabled.
	 * @throws StorageServerException
	 */
	public boolean isStorageLocationProperlyMounted(String p_newLocation, Context p_context) throws StorageServerException {
		if (!Parameters.isExternalStorageWatchdogEnabled()) {
			return true;
		} //if
		try {
			// A null name excludes no watchdog. A blank name also makes every registered watchdog
			// verify the new location, whatever its last result was.
			return areOtherWatchdogsAccessible(null, p_newLocation);
		} catch (BridelinException l_xe) {
			throw new StorageServerException("ExternalStorageWatchdog: 130", l_xe, p_context);
		} //try-catch
	} //isStorageLocationProperlyMounted
	
	/**
	 * Prints all information about state of external storages for this storage location. It includes
	 * how often and how long the storage was not properly mounted, samples of verified blobs and
	 * information if the file associated with blob id was found.
	 * 
	 * @param p_out - PrintWritter used to send output.
	 * @param p_tabStyle - Prefix to append before non-title lines.
	 * @param p_languageCode - language code.
	 */
	public void printStorageState(PrintWriter p_out, String p_tabStyle, String p_languageCode) {
		// The path is HTML-escaped because the output is rendered as admin HTML.
		p_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "XM_EXTERNAL_STORAGE_STATES_TITLE", ServletUtil.makeHtmlSafe(m_storagePath)));
		if (!Parameters.isExternalStorageWatchdogEnabled()) {
			// While disabled, no counters or samples are shown.
			p_out.println(p_tabStyle + InternalAdminUtil.translateAdminString(p_languageCode, "XM_EXTERNAL_STORAGE_STATES_DISABLED"));
			return;
		} //if
		long l_durationAsInvalidStorage, l_currentDurationAsInvalidStorage = 0;
		int  l_countAsInvalidStorage;
		VerificationResult l_status;
		long l_startTimeAsInvalidStorage;
		Map<String, Map<Integer, String>> l_allBlobsSample = new HashMap<String, Map<Integer, String>>();
		Map<String, Set<Integer>> l_allNotProperlyMountedBlobs = new HashMap<String, Set<Integer>>();
		int l_samplesCount = 0, l_notProperlyMountedSamplesCount = 0;
		// Only a snapshot is taken under the lock, and printing happens outside it so slow output
		// does not stall verification.
		synchronized (this) {
			l_durationAsInvalidStorage = m_durationAsInvalidStorage;
			l_countAsInvalidStorage = m_countAsInvalidStorage;
			l_status = m_lastVerificationResult;
			l_startTimeAsInvalidStorage = m_startTimeAsInvalidStorage;
			for (ExternalStorageDocstoreWatchdog l_watchdog : m_watchdogs.values()) {
				// A TreeMap copy lists blobs in ascending id order and keeps later sample changes
				// out of the printout.
				Map<Integer, String> l_blobsSample = new TreeMap<Integer, String>(l_watchdog.getLastVerifiedBlobsSample());
				l_allBlobsSample.put(l_watchdog.getDbName(), l_blobsSample);
				l_samplesCount += l_blobsSample.size();
				Set<Integer> l_invalidBlobs = l_watchdog.getLastNotProperlyMountedBlobs();
				l_allNotProperlyMountedBlobs.put(l_watchdog.getDbName(), l_invalidBlobs);
				l_notProperlyMountedSamplesCount += l_invalidBlobs.size();
			} //for
		} //sync -synchronized
		// A non-zero start time means storage is invalid right now. The ongoing outage is added to
		// the stored total. For example, 40 s stored plus an outage that began 5 s ago prints 45
		// s.
		if (l_startTimeAsInvalidStorage > 0) {
			l_currentDurationAsInvalidStorage = System.currentTimeMillis() - l_startTimeAsInvalidStorage;
			l_durationAsInvalidStorage += l_currentDurationAsInvalidStorage;
		} //if
		// When no document store has a watchdog yet, there are no counters or samples to show.
		if (l_allBlobsSample.isEmpty()) {
			p_out.println(p_tabStyle + InternalAdminUtil.translateAdminString(p_languageCode, "XM_EXTERNAL_STORAGE_STATES_NOWATCHDOG"));
			p_out.println();
			return;
		} //if
		if (l_status == VerificationResult.INVALID) {
			p_out.println(p_tabStyle + InternalAdminUtil.translateAdminString(p_languageCode, "XM_EXTERNAL_STORAGE_STATES_INVALID", InternalAdminUtil.formatDuration(p_languageCode, l_currentDurationAsInvalidStorage)));
		} else {
			p_out.println(p_tabStyle + InternalAdminUtil.translateAdminString(p_languageCode, "XM_EXTERNAL_STORAGE_STATES_WRITEABLE"));
		} //if-else
		p_out.println(p_tabStyle + InternalAdminUtil.translateAdminString(p_languageCode, "XM_EXTERNAL_STORAGE_STATES_INVALID_COUNT", String.valueOf(l_countAsInvalidStorage)));
		p_out.println(p_tabStyle + InternalAdminUtil.translateAdminString(p_languageCode, "XM_EXTERNAL_STORAGE_STATES_INVALID_TIME", InternalAdminUtil.formatDuration(p_languageCode, l_durationAsInvalidStorage)));
		p_out.println(p_tabStyle + InternalAdminUtil.translateAdminString(p_languageCode, "XM_EXTERNAL_STORAGE_STATES_SAMPLES", String.valueOf(l_samplesCount)));
		p_out.println(p_tabStyle + InternalAdminUtil.translateAdminString(p_languageCode, "XM_EXTERNAL_STORAGE_STATES_SAMPLES_INVALID", String.valueOf(l_notProperlyMountedSamplesCount)));
		String l_blobOk = InternalAdminUtil.translateAdminString(p_languageCode, "XM_EXTERNAL_STORAGE_STATES_BLOB_OK");
		String l_blobMissing = InternalAdminUtil.translateAdminString(p_languageCode, "XM_EXTERNAL_STORAGE_STATES_BLOB_MISSING");
		for (String l_dbName: l_allBlobsSample.keySet()) {
			Map<Integer, String> l_blobsSample = l_allBlobsSample.get(l_dbName);
			Set<Integer> l_notProperlyMountedBlobs = l_allNotProperlyMountedBlobs.get(l_dbName);
			for (int l_blobId : l_blobsSample.keySet()) {
				String l_relativePath = l_blobsSample.get(l_blobId);
				String l_blobState = l_blobOk;
				// The sample and the missing set were read in the same locked snapshot, so every
				// missing blob belongs to this document store's sample.
				if (l_notProperlyMountedBlobs.contains((Integer) l_blobId)) {
					l_blobState = l_blobMissing;
				} //if
				p_out.println(p_tabStyle 
					      + p_tabStyle 
					      + InternalAdminUtil.translateAdminString(p_languageCode, "XM_EXTERNAL_STORAGE_STATES_BLOB_SAMPLE", new String[] {
							l_dbName, 
							String.valueOf(l_blobId), 
							ServletUtil.makeHtmlSafe(l_relativePath),
							l_blobState}));
			} //for l_blobId
		} //for l_dbName
		p_out.println();
	} //printStorageState
	
	/**
	 * Removes the verification data of all document stores that are not contained in the given set
	 * of document store names. If the given set is null, all verification data is removed.
	 */
	public synchronized void cleanupVerificationData(Set<String> p_docStoreNames) {
		// The keys are copied first so entries can be removed from m_watchdogs while iterating.
		Set<String> l_dbNames = new HashSet<String>(m_watchdogs.keySet());
		for (String l_dbName : l_dbNames) {
			//remove watchdogs of document stores that are not listed
			if (p_docStoreNames == null || !p_docStoreNames.contains(l_dbName)) {
				m_watchdogs.remove(l_dbName);
				if (XSSLog.m_bStorageTrace) {
					XSSLog.log(11, "ExternalStorageWatchdog:192", 
					    "External storage watchdog for document store was removed.\nDocument store: '" + l_dbName + "'; " 
					    + "External storage id: '" + m_storageId + "'; External storage path: '" + m_storagePath + "'");
				} //if
			} //if
		} //for
	} //cleanupVerificationData
	
	/**
	 * This constructor takes explicit sample limits instead of reading runtime properties.
	 */
	ExternalStorageWatchdog(int p_storageId, String p_storagePath, int p_minCountOfBlobs, 
			int p_maxCountOfBlobs, int p_countOfBlobsSample, int p_acceptablePercantageOfMissingFiles) {
		m_minCountOfBlobs = p_minCountOfBlobs;
		m_maxCountOfBlobs = p_maxCountOfBlobs;
		m_countOfBlobsSample = p_countOfBlobsSample;
		m_acceptablePercantageOfMissingFiles = p_acceptablePercantageOfMissingFiles;
		m_storageId = p_storageId;
		m_storagePath = p_storagePath;
		// The next check time starts at now and the result as NOT_VERIFIED, so the first call
		// always verifies.
		m_nextVerificationTimestamp = System.currentTimeMillis();
		m_lastVerificationResult = VerificationResult.NOT_VERIFIED;
		m_watchdogs = new HashMap<String, ExternalStorageDocstoreWatchdog>();
		m_countAsInvalidStorage = 0;
		m_durationAsInvalidStorage = 0;
		// Zero means storage is not currently counted as invalid. printStorageState and
		// setVerificationResults rely on this.
		m_startTimeAsInvalidStorage = 0;
	} //ExternalStorageWatchdog

	/**
	 * Names are copied under the lock and the watchdogs are verified outside it, so slow file
	 * checks never block the other synchronized methods.
	 */
	private boolean areOtherWatchdogsAccessible(String p_dbName, String p_storagePath) throws BridelinException {
		Collection<String> l_dbNames = new ArrayList<String>();
		synchronized (this) {
			l_dbNames.addAll(m_watchdogs.keySet());
		} //sync
		// With a null name nothing is removed and all registered watchdogs are considered.
		l_dbNames.remove(p_dbName);
		for (String l_dbName : l_dbNames) {
			ExternalStorageDocstoreWatchdog l_watchdog = getRegisteredWatchdog(l_dbName);
			// A watchdog removed since the copy comes back null and is skipped.
			if (l_watchdog != null && (StringUtils.isBlank(p_dbName) 
					|| l_watchdog.getLastVerificationResult() == VerificationResult.INVALID)) {
				// The second argument is true when a document store name is given, and false in
				// the new-location check.
				VerificationResult l_resultOfInvalidWatchdog = l_watchdog.verifyExternalStorage(p_storagePath, StringUtils.isNotBlank(p_dbName));
				// The watchdog may have been removed by cleanupVerificationData while it was
				// verifying. Its INVALID result is then ignored.
				if (isWatchdogRegistered(l_dbName) && l_resultOfInvalidWatchdog == VerificationResult.INVALID) {
					return false;
				} //if
			} //if
		} //for
		return true;
	} //areOtherWatchdogsAccessible

	/**
	 * The check and the insert share the lock, so concurrent first calls for one document store
	 * create a single watchdog.
	 */
	private synchronized ExternalStorageDocstoreWatchdog getWatchdog(String p_dbName) throws InternalException {
		ExternalStorageDocstoreWatchdog l_watchdog = m_watchdogs.get(p_dbName);
		if (l_watchdog == null) {
			l_watchdog = new ExternalStorageDocstoreWatchdog(p_dbName, m_storageId, m_minCountOfBlobs, m_maxCountOfBlobs, m_countOfBlobsSample, m_acceptablePercantageOfMissingFiles);
			m_watchdogs.put(p_dbName, l_watchdog);
		} //if
		return l_watchdog;
	} //getWatchdog
	
	private synchronized boolean isWatchdogRegistered(String p_dbName) {
		return m_watchdogs.containsKey(p_dbName);
	} //isWatchdogRegistered
	
	//doesn't create new watchdog
	private synchronized ExternalStorageDocstoreWatchdog getRegisteredWatchdog(String p_dbName) {
		return m_watchdogs.get(p_dbName);
	} //getRegisteredWatchdog
	
	private synchronized boolean isVerificationNeeded() {
		return (m_nextVerificationTimestamp <= System.currentTimeMillis())
			|| (VerificationResult.INVALID == m_lastVerificationResult)
			|| (VerificationResult.NOT_VERIFIED == m_lastVerificationResult);
	} //isVerificationNeeded
	
	private synchronized void setVerificationResults(VerificationResult p_result) throws InternalException {
		// NOT_VERIFIED is kept only for the disabled or initial state and is never stored as a
		// verification outcome.
		if (p_result == VerificationResult.NOT_VERIFIED) {
			throw new InternalException("Unexpected verification result.");
		} //if
		// The invalid count grows only on the change into INVALID. Repeated INVALID results keep
		// the original start time.
		if (p_result == VerificationResult.INVALID 
		    && m_lastVerificationResult != VerificationResult.INVALID) {
			m_countAsInvalidStorage++;
			m_startTimeAsInvalidStorage = System.currentTimeMillis();
			XSSLog.log(13, "ExternalStorageWatchdog:301", "External storage is not any longer mounted properly. External storage id: '" + m_storageId + "'; External storage path: '" + m_storagePath + "'");
		} else if (p_result != VerificationResult.INVALID 
			  && m_lastVerificationResult == VerificationResult.INVALID) {
			long l_lastDurationAsInvalidStorage = System.currentTimeMillis() - m_startTimeAsInvalidStorage;
			m_durationAsInvalidStorage += l_lastDurationAsInvalidStorage;
			m_startTimeAsInvalidStorage = 0;
			if (XSSLog.m_bInfo) {
				XSSLog.log(12, "ExternalStorageWatchdog:313", "External storage is mounted properly. Storage was mounted improperly for "
				     + l_lastDurationAsInvalidStorage + "ms.\n" 
				     + "External storage id: '" + m_storageId + "'; External storage path: '" + m_storagePath + "'; "
				     + "");
			} //if-info
		} //if -else
		// The next check time is reset on every result. With the default of 30 s, the next check
		// is due 30000 ms from now. isVerificationNeeded still bypasses this time for INVALID.
		m_nextVerificationTimestamp = System.currentTimeMillis() + m_verificationMeantimeInMillies;
		m_lastVerificationResult = p_result;
	} //setVerificationResults
	
	//verification meantime in milliseconds
	private final long m_verificationMeantimeInMillies = 1000L * RuntimeProperties.getInstance().getIntegerValue("ExternalStorageWatchdog.verificationMeantimeInSec", 30);
	//minimum number of blobs for sample of blobs
	private final int m_minCountOfBlobs;
	//maximum number of blobs for sample of blobs
	private final int m_maxCountOfBlobs;
	//blobs sample size
	private final int m_countOfBlobsSample;
	//value from 0 to 100 defines percent of acceptable not properly mounted blobs samples
	private final int m_acceptablePercantageOfMissingFiles;
	
	private final int m_storageId;
	private final String m_storagePath;
	
	/**
	 * The map is keyed by document store name. It is guarded by this object's lock.
	 */
	private Map<String, ExternalStorageDocstoreWatchdog> m_watchdogs;
	
	/**
	 * This is in milliseconds since the epoch. It is written only in the constructor and
	 * setVerificationResults.
	 */
	private long m_nextVerificationTimestamp;
	private VerificationResult m_lastVerificationResult;
	
	private int m_countAsInvalidStorage;
	/**
	 * This holds the total milliseconds of finished outages only. An ongoing outage is held in
	 * m_startTimeAsInvalidStorage.
	 */
	private long m_durationAsInvalidStorage;
	
	/**
	 * This is 0 when storage is not invalid.
	 */
	private long m_startTimeAsInvalidStorage;
	
	static {
		com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/ExternalStorageWatchdog.java#4 $");
	} //static

} //ExternalStorageWatchdog
