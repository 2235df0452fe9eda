package com.bridelin.storageServer.api;

import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.NoValueException;
import com.bridelin.storageServer.api.classification.RetentionSchedule;

import java.io.OutputStream;
import java.sql.Timestamp;

/**
 * {@link FileSystemFile} interface for representation of files in the
 * {@link FileSystem}.
 */
public interface FileSystemFile extends FileSystemEntry{
	/**
	 * Currently used to indicate that the working version of the file should
	 * be the target of the getter methods.
	 */
	int DEFAULT_VERSION = -1;

	/** the mime type of this file ("application/pdf")*/
	String getFileMimeType() throws BridelinException;
	/** the character encoding of this file ("UTF-8")*/
	String getFileCharset() throws BridelinException;
	/** the language/locale of the file ("en_US") */
	String getFileContentLanguage() throws BridelinException;
	/** @return if the file is logged  */
	boolean isLogging();
	/** @param logging true means log this file */
	public void setFileLogging( boolean logging) throws BridelinException;
	/** @return if the file is revisioned  */
	boolean isRevisionable();
	/** change if we will revision this */
	public void setFileRevisionable( boolean bRevisionable) throws BridelinException;

	/**
	 * Selects which version the file getters act on; DEFAULT_VERSION means the working version.
	 */
	public void setFileVersionTarget( int fakeToVersionNumber ) throws BridelinException;
	/** set the target version as the latest working */
	public void setFileVersionTargetToWorking() throws BridelinException;
	/** @return the versions up to the current max */
	public int[] getFileVersionIDs() throws BridelinException;
	/** @return return the version number of this file */
	public int getFileVersion() throws BridelinException;
	/** remove the file version */
	public void deleteFileVersion() throws BridelinException;
	/** the revision ID of this file */
	public String getFileRevisionID() throws BridelinException;
	/** the creation date of this file version */
	public Timestamp getFileVersionCreationTimestamp() throws BridelinException;
	/** who is the creator */
	public String getFileVersionCreatedBy() throws BridelinException;
	/** change the creator */
	public void changeFileVersionCreatedBy( String p_createdBy ) throws BridelinException;
	/** change the version's creation timestamp to p_ts; warning: not intended for casual use */
	public void changeFileVersionCreationTimestamp( Timestamp p_ts ) throws BridelinException;
	/** File Version Storage Location  */
	public StorageLocation getFileVersionStorageLocation() throws BridelinException;
	/** logical filename for us in the storage location */
	public String getFileVersionStorageFileName() throws BridelinException;
	/**
	 * Returns the actual temporary storage location for a versioned file.
	 */
	public StorageLocation getFileVersionTemporaryStorageLocation() throws BridelinException;
	/**
	 * Returns the temporary storage file name that goes with the temporary storage location.
	 */
	public String getFileVersionTemporaryStorageFileName() throws BridelinException;

	/**
	 * Returns the digest of the selected version's content.
	 */
	public String getFileVersionDigest() throws BridelinException;

	/**
	 * These two throw only StorageServerException, not the general BridelinException.
	 */
	public String getFileVersionComment() throws StorageServerException;
	/**
	 * Changes the comment on the currently selected version.
	 */
	public void changeFileVersionComment( String fileVersionComment ) throws StorageServerException;

	/**
	 * Returns the size of the selected version, not the whole file.
	 */
	public long getSizeOfFileVersion() throws BridelinException;
	/** version of this file */
	public int getLatestFileVersion() throws BridelinException;
	/** get the content in the stream */
	public void getFileContent( OutputStream out) throws BridelinException;
	/**
	 * Streams a byte range starting at startPos; the flags control XML headers, version checking,
	 * and whether errors are thrown.
	 */
	public void getFileContent( OutputStream out, long startPos, long length, boolean addXMLHeaders, boolean byteRangeClientMuchCheckVersion, boolean throwError) throws BridelinException;
	/** Streams a byte range of the current version. */
	public void getFileContent( OutputStream out, long startPos, long length, boolean bandwidthUsed, boolean loadInToCache) throws BandwidthExceededException, StorageServerException;
	/**
	 * Streams a byte range of the current version and keeps the content open for further reads;
	 * closeAfterReadContent must be called when done.
	 */
	public void getFileContentWithoutClosing( OutputStream out, long startPos, long length, boolean bandwidthUsed, boolean loadInToCache) throws BandwidthExceededException, StorageServerException;
	/** As above; p_commit commits the transaction once the bytes are read. */
	public void getFileContentWithoutClosing( OutputStream out, long startPos, long length, boolean commit, boolean bandwidthUsed, boolean loadInToCache) throws BandwidthExceededException, StorageServerException;
	/** Closes the content kept open by getFileContentWithoutClosing. */
	public void closeAfterReadContent() throws StorageServerException;
	/** @return the virus scanning state of the selected version */
	public VirusScanningStatus getVirusScanningStatus() throws StorageServerException, NoValueException;
	/** @return when the selected version was found clean, or null */
	public Timestamp getVirusScanDate() throws StorageServerException, NoValueException;

	/**
	 * Virus scanning state of a file version.
	 */
	public static enum VirusScanningStatus {
		/** Not scanned, and no scan is pending. */
		UNSCANNED,
		/** Waiting to be scanned. */
		SCHEDULED,
		/** Scanned and found clean. */
		CLEAN
	}

	/** get the log */
	public LogEntry[] getFileLifecycleAccessLogs() throws BridelinException;
	/**
	 * Adds one access-log record for the given principal and action, and returns it.
	 */
	public LogEntry   addLogEntry( String principalID, String action ) throws BridelinException;
	/** delete the logs */
	public void deleteFileLifecycleAccessLogs() throws BridelinException;
	/** check out for edit */
	public void doCheckOutInPlace() throws BridelinException;
	/**
	 * Working check-out; each check-out mode has its own check-in, with doCheckInInPlace pairing
	 * with doCheckOutInPlace.
	 */
	public void doCheckOutWorking() throws BridelinException;
	/** check back in */
	public void doCheckInWorking() throws BridelinException;
	/**
	 * Checks in a file that was checked out in place.
	 */
	public void doCheckInInPlace() throws BridelinException;

	/**
	 * True for either kind of check-out; the next two methods tell the kinds apart.
	 */
	public boolean isCheckedOut() throws BridelinException;
	/**
	 * True only for an in-place check-out.
	 */
	public boolean isCheckedOutInPlace() throws BridelinException;
	/**
	 * True only for a working check-out.
	 */
	public boolean isCheckedOutWorking() throws BridelinException;
	/** undo the check out */
	public void unCheckOut() throws BridelinException;
	/** @return get the retention on the file */
	public RetentionSchedule getRetentionSchedule() throws BridelinException;
	/** get when it expires */
	public Timestamp getExpirationTimestamp() throws BridelinException;
	/** is it permanent */
	public boolean isPermanent() throws BridelinException;
	/** get barcode related info */
	public String getBarcodeHeaderID() throws BridelinException;
	/** set the retention on the file */
	public void setRetentionSchedule(com.bridelin.storageServer.api.classification.RetentionSchedule retentionSchedule) throws BridelinException;
	/**
	 * Sets the retention expiry time directly.
	 */
	public void setExpirationTimestamp( Timestamp p_timestamp ) throws BridelinException;
	/**
	 * Marks whether the file is kept permanently.
	 */
	public void setPermanent( boolean permanent ) throws BridelinException;
}
