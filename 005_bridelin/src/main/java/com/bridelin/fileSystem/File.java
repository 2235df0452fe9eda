/*
 * Stores a file whose content lives in one or more numbered revisions, and carries out its reads,
 * writes, version checkouts, locks, moves, copies, deletes, trash handling and retention settings
 * on top of the DirectoryEntry base. Almost every content accessor resolves a version through
 * getFileVersion and fetches it with getRevision, which caches Revision objects in m_revisions by
 * version number; -1 means the latest version and -10 the working copy. Creation runs from create
 * through internalCreateBlob, which turns the stream into a BinaryObject under quota and bandwidth
 * checks, into internalCreateFile, which hands off to writeNewFile, writeToNullResource or
 * writeToExistingFile. Checkout state is held in four flags that are saved as a bit mask by
 * calculateCheckoutFlags and loaded again by applyFlags. Moves use standardMove inside one
 * docstore and crossDocstoreMove across docstores, and trash moves rewrite permissions through
 * commonTrashLogic.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.TimedWaitDbLocker;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableBoolean;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.UnsupportedPropertyException;
import com.bridelin.fileSystem.events.FileSystemBandwidthEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryChangedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryClassificationChangedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryCreatedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryLoggingDisabledEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryLoggingEnabledEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyChangedEventImpl;
import com.bridelin.fileSystem.logger.AccessLogger;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.fileSystem.sql.FileSql;
import com.bridelin.fileSystem.trash.TrashUtil;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.BandwidthExceededException;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryOwnerException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryPermissionException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemLimits;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidContentTypeException;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.LogEntry;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.RecursiveMoveException;
import com.bridelin.storageServer.api.RevisionIllegalOperationException;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.EntryClassificationException;
import com.bridelin.storageServer.api.classification.InvalidClassificationActionException;
import com.bridelin.storageServer.api.classification.RetentionSchedule;
import com.bridelin.storageServer.classification.DocumentClassImpl;
import com.bridelin.storageServer.classification.RetentionScheduleImpl;
import com.bridelin.storageServer.permissions.AccessControlEntryImpl;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.AccessControlTemplate;
import com.bridelin.storageServer.permissions.api.AccessControlTemplateEntry;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.storageServer.properties.api.ShortStringProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import com.bridelin.storageServer.tables.XYF_BLOBS;
import com.bridelin.storageServer.thumbnail.ThumbnailGenerator;
import com.bridelin.util.IntEnumeration;
import com.bridelin.util.IntHashtable;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.properties.AccessLoggingProperty;
import com.bridelin.webdav.properties.VersioningProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/** A file entry, defined by a set of one or more revisions, only one of which is the "current" revision.
 *  To write to a file simply write to the File itself. If the file is checked out in place, the
 *  latest revision will be overlayed by writes made to it.
 *
 *  @see Revision
 */
public class File extends DirectoryEntry implements FileSystemFile
{
    /** Used to indicate no specific version is targeted (the latest version will be targeted) */
    public static final int DEFAULT_VERSION=-1;

    /**
     * Used to indicate a working resource version of an explicitly checked out revisionable file.
     *
     * @see #setFileVersionTarget(int)
     */
    public static final int WORKING_VERSION = -10;

    /**
     * Returns the stored content type up to the first semicolon, so "text/html; charset=UTF-8"
     * gives "text/html". A value without a semicolon is returned whole. A null content type gives
     * the empty string, not null, so callers can compare the result without a null test.
     */
    @Override
    public String getFileMimeType() throws StorageServerException {
        if (m_contentType == null) {
            return "";
        }

        int charsetIndex = m_contentType.indexOf(";");
        return (charsetIndex == -1) ? m_contentType : m_contentType.substring(0,charsetIndex);
    }

    /**
     * Searches for "charset" in a lower-cased copy, then cuts the original string from that
     * position. The result therefore includes the parameter name: "text/html; Charset=UTF-8" gives
     * "Charset=UTF-8", not just "UTF-8". If there is no charset parameter, or the content type is
     * null, the result is the empty string.
     */
    @Override
    public String getFileCharset() throws StorageServerException {
        if (m_contentType == null) {
            return "";
        }
        int l_charsetIndex = m_contentType.toLowerCase().indexOf("charset");
        return (l_charsetIndex == -1) ? "" : m_contentType.substring(l_charsetIndex);
    }

    /** Set the content language. Valid language tags are defined by RFC 1766 and presumably its successor RFC 3066.
     * <p>
     * This method stores the given value without validation.
     */
    public void setFileContentLanguage(String p_contentLanguage)
        throws StorageServerException, EntryPermissionDeniedException, InvalidRequestException
    { checkAllForWrite(); changeContentLanguage(p_contentLanguage); }

    /**
     * Returns the tag last stored by changeContentLanguage, which may be null because that method
     * accepts and stores null.
     */
    @Override
    public String getFileContentLanguage()
        throws StorageServerException
    { return m_contentLanguage; }

    @Override
    public boolean isLogging() { return m_logging; }

    /**
     *   Turn on/off logging (recording of access action on this resource) on given file
     */
    @Override
    public void setFileLogging(boolean p_logging)
        throws StorageServerException, EntryPermissionDeniedException
    {
        // Turning logging on or off needs permission-change rights, not write rights. The check
        // can throw InvalidRequestException, which this method does not declare, so it is wrapped
        // in a StorageServerException.
        try { checkAllForPermissionChangeOperation(); }
        catch (InvalidRequestException l_ire) { throw new StorageServerException("File:212",l_ire, m_context);}
        // changeLogging does nothing when the flag already has the requested value, so repeated
        // calls add no events and take no row lock.
        changeLogging(p_logging);
    }

    /** Is the file revisionable or not
     */
    @Override
    public boolean isRevisionable() {
        // If the observable holds no value, the NoValueException is logged and the file is treated
        // as not revisionable rather than failing the caller.
        try { return m_isVersioned.getValue(); }
        catch (NoValueException l_nve) { XSSLog.logException(19,"File:207", l_nve); return false; }
    }

    /** Set the file to allow revisions or not
     */
    @Override
    public void setFileRevisionable(boolean p_revisionable)
        throws StorageServerException, EntryPermissionDeniedException, InvalidRequestException
    {
        // Returns early when the flag already matches. A no-op call therefore skips the permission
        // check, the row lock and the property-changed event.
        if (p_revisionable == isRevisionable()) return;

        // The permission check comes before lockAndMarkForChange, so a caller without rights is
        // rejected before this row is claimed. Any checkout is undone before the flag changes, so
        // the revision cleanup below does not have to deal with a checkout in progress.
        checkAllForPermissionChangeOperation();
        lockAndMarkForChange();

        // if it's checked out, uncheck it out (in place)
        if (isCheckedOut())
        {
            // unCheckOut only handles an in-place checkout and throws VersionException for a
            // working checkout; both of its checked exceptions are wrapped here because this
            // method does not declare them.
            try { unCheckOut(); }
            catch (VersionException l_ve)
                { throw new StorageServerException("File:233 Error uncheckingout old resource.",l_ve, m_context); }
            catch (RevisionIllegalOperationException l_rioe)
                { throw new StorageServerException("File:236 Error uncheckingout old resource.",l_rioe, m_context); }
        }

        m_isVersioned.setValue(p_revisionable);
        // Turning versioning off keeps only the latest version. Every other number from 1 up to
        // getHighestVersion that isVersionValid accepts is deleted from storage and removed from
        // the revision cache, and then all checkout flags are cleared.
        if (!p_revisionable)
        {
            // delete all revisions except the latest
            for (int i=1;i<getHighestVersion()+1;i++)
            {
                // For example, with versions 1, 2 and 3 stored and latest 3, versions 1 and 2 are
                // deleted. Numbers left empty by earlier deletions fail isVersionValid and are
                // skipped, and the latest version is kept by the first test.
                if ((i!=getLatestFileVersion()) && (isVersionValid(i)))
                {
                    try { Revision.deleteRevision(this,i); m_revisions.remove(i); }
                    catch (RevisionIllegalOperationException l_rioe)
                        { throw new StorageServerException("File:171 Error Deleting old revisions.",l_rioe, m_context); }
                }
            }

            // need to reset all the other checked-out/locked flags
            clearCheckoutFlags();
        }
        // Adds a versioning property-change event whose value is "1" or "0". It is added whether
        // versioning was turned on or off, so listeners see both kinds of change.
        FileSystemEntryPropertyChangedEventImpl l_event = new FileSystemEntryPropertyChangedEventImpl(
            this,VersioningProperty.VERSIONING.getPropertyID(), (p_revisionable)?"1":"0");
        m_context.addEvent(l_event, true);
    }

    /**
     * Only numbers that isVersionValid accepts can become the target: DEFAULT_VERSION, the latest
     * version, the current target, WORKING_VERSION during a working checkout, and any stored
     * revision. The value goes into m_thisVersion, which getFileVersion and every per-version
     * accessor read.
     */
    @Override
    public void setFileVersionTarget(int p_version)
        throws StorageServerException, RevisionNotFoundException
    {
        if (isVersionValid(p_version)) { m_thisVersion.setValue(p_version); return; }
        throw new RevisionNotFoundException("File:283 Version " + p_version +
            " not found on file " + getName(), m_context);
    }

    /**
     * Needs a working checkout that already exists; this method does not create one
     * (doCheckOutWorking does). Without a working checkout it throws RevisionNotFoundException
     * instead of changing the target.
     */
    @Override
    public void setFileVersionTargetToWorking()
        throws RevisionNotFoundException, StorageServerException, InvalidRequestException
    {
        if (isCheckedOutWorking())
        {
            setFileVersionTarget(WORKING_VERSION);
        } else {
            throw new RevisionNotFoundException("File:295 "+ getName() + " is not checked out working, so working version not found.", m_context);
        }
    }

    @Override
    public int[] getFileVersionIDs()
        throws StorageServerException
    {
        // revision ids are the XYF_FILEVERSION XYF_ID of the file version in
        // the file system
        return Revision.getVersionIDs(this);
    }

    /** @return the targeted version of the file, or the latest version if no specific version is targeted
     */
    @Override
    public int getFileVersion()
        throws StorageServerException
    {
        // An unset target (DEFAULT_VERSION) is resolved to the latest version number, so callers
        // always get a concrete number. Any other target, including WORKING_VERSION (-10), is
        // returned exactly as stored.
        if (m_thisVersion.valueEquals(DEFAULT_VERSION)) {return getLatestFileVersion();}
        else {
            int l_version = -1;
            try {
                l_version = m_thisVersion.getValue();
                return l_version;
            }
            catch (NoValueException l_nve) {
                throw  new StorageServerException("Error Getting File Version", l_nve, m_context);
            }
        }
    }

    /** @return all the "real" versions of the file
     */
    public int[] getFileVersions()
        throws StorageServerException
    {
        // Scans version numbers from 0 up to the latest and keeps each one that isVersionValid
        // accepts, so the result is in ascending order. Numbers above the latest version are not
        // scanned, and WORKING_VERSION is not included because the scan starts at 0.
        List<Integer> l_versions = new ArrayList<Integer>();
        for (int i = 0; i < getLatestFileVersion() + 1; i++)
        {
            if (isVersionValid(i))
            {
                l_versions.add(Integer.valueOf(i));
            }
        }
        // Copies the boxed list into the int[] result in the same order.
        int[] l_versionArray = new int[l_versions.size()];
        for (int i = 0; i < l_versions.size(); i++)
        {
            l_versionArray[i] = l_versions.get(i).intValue();
        }
        return l_versionArray;
    }

    /** @return the XYF_FILEVERSION XYF_ID of the current revision */
    public int getFileVersionID()
        throws StorageServerException
    {
        // getRevision falls back to the latest revision when it is given an invalid number, so a
        // stale target gives the latest revision's ID rather than an error.
        return getRevision(getFileVersion()).getFileVersionID();
    }

    /**
     * Delete the targeted version of this file and reset the version target to the default version.
     */
    @Override
    public void deleteFileVersion()
        throws StorageServerException, EntryDeleteException, RevisionIllegalOperationException, InvalidRequestException,
            EntryConditionsException, EntryLockedException
    {
        // Delete rights are checked before the revisionable test. A caller without delete rights
        // gets the delete or permission exception even on a file that is not revisionable.
        checkAllForDelete();

        if (!isRevisionable())
        {
            throw new RevisionIllegalOperationException("File:320 can't call deleteFileVersion on a non-revisionable file", m_context);
        }

        // if the target is the working revision (-10), uncheckout.
        if (m_thisVersion.valueEquals(WORKING_VERSION)) { internalunCheckOut(); }

        // Uses the raw target in m_thisVersion, not the resolved number from getFileVersion, both
        // for the stored revision and for the cache key. After the uncheckout above, a
        // WORKING_VERSION target still names the working revision here.
        try
        {
            Revision.deleteRevision(this,m_thisVersion.getValue());
            m_revisions.remove(m_thisVersion.getValue());
        }
        catch (NoValueException l_nve)
        {
            throw new StorageServerException("File:315",l_nve, m_context);
        }

        // if you deleted something, then you no longer want a specific target.
        try { setFileVersionTarget(DEFAULT_VERSION); }
        catch (RevisionNotFoundException l_rnfe)
        {
            // unlikely
            throw new StorageServerException("File:343", l_rnfe, m_context);
        }
    }

    /** @return The revision ID of the current version
     */
    @Override
    public String getFileRevisionID()
        throws StorageServerException, InvalidRequestException
    {
        // The revision ID, creation time, creator, digest and size getters below all read the
        // revision chosen by getFileVersion, so they follow any target set through
        // setFileVersionTarget.
        return getRevision(getFileVersion()).getRevisionID();
    }

    /** @return the time when the current version was created
     */
    @Override
    public Timestamp getFileVersionCreationTimestamp()
        throws StorageServerException, InvalidRequestException
    {
        return getRevision(getFileVersion()).getCreationTimestamp();
    }

    /** @return the username that created the current version (distinct from owner)
     */
    @Override
    public String getFileVersionCreatedBy()
            throws StorageServerException, InvalidRequestException
    {
        return getRevision(getFileVersion()).getCreatedBy();
    }

    /** Change the username that created the current version (distinct from owner)
     */
    @Override
    public void changeFileVersionCreatedBy(String p_principal)
            throws InternalException, StorageServerException, InvalidRequestException
    {
        // The external principal ID is mapped to the numeric internal ID of this file's docstore
        // pool before it is stored on the revision. A lookup failure comes out as the declared
        // InternalException.
        JDBCConnection l_dbcon = getConnection();
        int l_internalPrincipalID =
            PrincipalIDCache.getInternalPrincipalIDNoPrincipal(l_dbcon.getPoolID(),p_principal, m_context);
        getRevision(getFileVersion()).changeCreatedBy(l_internalPrincipalID);
    }

    /** Change the time when the current version was created
     */
    @Override
    public void changeFileVersionCreationTimestamp(Timestamp p_timestamp)
            throws StorageServerException, InvalidRequestException
    {
        // Changes the creation date stored on the resolved revision; it does not change the file
        // entry's own creation timestamp.
        getRevision(getFileVersion()).changeCreationDate(p_timestamp);
    }

    /** Change the comments of current version
     */
    @Override
    public void changeFileVersionComment(String p_comment)
        throws StorageServerException
    {
        getRevision(getFileVersion()).changeComment(p_comment);
    }

    @Override
    public String getFileVersionComment()
        throws StorageServerException
    {
        return getRevision(getFileVersion()).getDeltaVComment();
    }

    /** @return a message digest of the current version
     */
    @Override
    public String getFileVersionDigest()
        throws StorageServerException, InvalidRequestException {
        return getRevision(getFileVersion()).getDigest();
    }

    /** @return the number of bytes for the current version
     */
    @Override
    public long getSizeOfFileVersion()
        throws StorageServerException, InvalidRequestException
    {
        // Size of the resolved revision, which can differ from the file's m_fileSize while a
        // working copy is being edited.
        return getRevision(getFileVersion()).getSize();
    }

    /**
     * Kept up to date by changeLatestVersion; getFileVersion and getRevision use it to resolve
     * DEFAULT_VERSION.
     */
    @Override
    public int getLatestFileVersion() { return m_latestVersion; }

    // download methods...
    /**
     *   get File's entire content and store into the OutputStream given
     */
    @Override
    public void getFileContent(OutputStream p_outStream)
        throws BandwidthExceededException, StorageServerException, InvalidRequestException
    {
       // Reads the whole resolved revision from byte 0 with bandwidth checks, caching and access
       // logging all on. The finally block closes the revision's repeated-read resources even if
       // the read throws.
       try {
            getFileContentWithoutClosing(p_outStream, 0, getRevision(getFileVersion()).getSize(), false, true, true, true);
        }finally {
            closeAfterReadContent();
        }
    }


    /**
     *   get File's entire content and store into the OutputStream given
     *   This flavor takes options whether or not to use bandwidth, load into the cache
     *      after reading it and log the access
     */
    public void getFileContent(OutputStream p_outStream, boolean p_bandwidthUsed, boolean p_loadInToCache, boolean p_log)
        throws BandwidthExceededException, StorageServerException, InvalidRequestException
    {
        // Same whole-file read as the overload without options, but the caller chooses whether
        // bandwidth is checked, whether the content is cached and whether the access is logged.
        // The commit flag is fixed to false.
        try {
            getFileContentWithoutClosing(p_outStream, 0, getRevision(getFileVersion()).getSize(), false, p_bandwidthUsed, p_loadInToCache, p_log);
        }finally {
            closeAfterReadContent();
        }
    }


    // Partial downloading methods...
    /**
     * Fetch a range of bytes from the BinaryObject
     *
     * @param os output stream to dump the file on
     * @param startPosition first byte to fetch
     * @param length length of the range to fetch
     * @param bandwidthUsed should bandwidth be used in this method
     * @param loadInToCache should file be load into cache
     */
    @Override
    public void getFileContent(OutputStream os, long startPosition, long length, boolean bandwidthUsed, boolean loadInToCache)
        throws BandwidthExceededException, StorageServerException
    {
        // Reads length bytes starting at startPosition, with commit false and logging on. Because
        // it closes the read in finally, a series of range reads should use the WithoutClosing
        // variants followed by a single closeAfterReadContent.
        try
        {
            getFileContentWithoutClosing(os, startPosition, length, false, bandwidthUsed, loadInToCache);
        }
        finally
        {
            closeAfterReadContent();
        }
    }

    @Override
    public void getFileContent(OutputStream os, long startPosition, long length, boolean commit, boolean bandwidthUsed, boolean loadInToCache)
        throws BandwidthExceededException, StorageServerException
    {
        // Same range read as above, but passes the caller's commit flag through to the revision.
        try
        {
            getFileContentWithoutClosing(os, startPosition, length, commit, bandwidthUsed, loadInToCache);
        }
        finally
        {
            closeAfterReadContent();
        }
    }
    /**
     * Fetch a range of bytes from the BinaryObject without closing the temp file for subsequent reads
     *
     * @param os output stream to dump the file on
     * @param startPosition first byte to fetch
     * @param length length of the range to fetch
     * @param bandwidthUsed should bandwidth be used in this method
     * @param loadInToCache should file be load into cache
     */
    @Override
    public void getFileContentWithoutClosing(OutputStream os, long startPosition, long length, boolean bandwidthUsed, boolean loadInToCache)
        throws BandwidthExceededException, StorageServerException
    {
        // Commit defaults to false in this overload.
        getFileContentWithoutClosing(os, startPosition, length, false, bandwidthUsed, loadInToCache);
    }

    @Override
    public void getFileContentWithoutClosing(OutputStream os, long startPosition, long length, boolean commit, boolean bandwidthUsed, boolean loadInToCache)
        throws BandwidthExceededException, StorageServerException
    {
        // Logging defaults to true in this overload, so ranged reads are logged unless the
        // seven-argument form is called directly.
        getFileContentWithoutClosing(os, startPosition, length, commit, bandwidthUsed, loadInToCache, true);
    }

    /**
     * Fetch a range of bytes from the BinaryObject without closing the temp file for subsequent reads
     *
     * @param os output stream to dump the file on
     * @param startPosition first byte to fetch
     * @param length length of the range to fetch
     * @param bandwidthUsed should bandwidth be used in this method
     * @param loadInToCache should file be load into cache
     * @param logging should downloading of file be logged
     */
    public void getFileContentWithoutClosing(OutputStream os, long startPosition, long length, boolean commit, boolean bandwidthUsed, boolean loadInToCache, boolean logging)
        throws BandwidthExceededException, StorageServerException
    {
        // Bandwidth is checked before any bytes are read, and only when the caller asks for it and
        // getBandwidthLimitsEnabled returns 1 or 3. Uploads in internalCreateBlob test for the
        // values 2 or 3 instead, so reads and uploads are switched on by different settings.
        if ((bandwidthUsed) &&
            ((Parameters.getBandwidthLimitsEnabled()==1) ||
                (Parameters.getBandwidthLimitsEnabled()==3)))
        {
            // The bandwidth check is made against this file's own path.
            if (!m_context.verifyBandwidth(m_virtualServer, getName(), m_context))
            {
                throw new BandwidthExceededException("File:461", m_context);
            }
        }

        // The read and the later closeAfterReadContent both address getRevision(getFileVersion()).
        // Changing the version target between the two calls would make the close reach a different
        // revision from the one that was read.
        getRevision(getFileVersion()).getBytesWithoutClosing(os, startPosition, length, commit, bandwidthUsed, loadInToCache, logging);
    }

    // Close method for repeated un-cached reads...
    /**
     * Close the file object's associated BinaryObject after repeated reads
     */
    @Override
    public void closeAfterReadContent()
        throws StorageServerException
    {
        // Releases what the resolved revision kept open for repeated reads. It must follow a
        // WithoutClosing read, under the same version target.
        getRevision(getFileVersion()).closeAfterRepeatedReads();
    }


    /**
     *   gets the File's Lifecycle access logs (view, copy, move, rename, redirect, etc.)        <br>
     *   Permissionable access on the file is required
     */
    @Override
    public LogEntry[] getFileLifecycleAccessLogs()
        throws StorageServerException, EntryPermissionDeniedException, InvalidRequestException
    {
        // Reading lifecycle logs needs permission-change rights, not read rights; a caller without
        // them gets EntryPermissionException. The logger returns an untyped Vector, which is
        // copied into a LogEntry array of the same length.
        if ((!m_context.isEntryPermissionable(this)))
        {
            throw new EntryPermissionException(getVirtualServer(), getName(), getContext());
        }
        Vector l_logEntries = AccessLogger.getLifecycleLogEntries(this);
        LogEntry[] l_return = new LogEntry[l_logEntries.size()];
        l_logEntries.copyInto(l_return);
        return l_return;
    }

    /** Add a LogEntry without having an actual event. This method should only be used if you are not
     * putting events/notifications in the context.
     */
    @Override public LogEntry addLogEntry(String p_action, String p_extraInfo) throws BridelinException {
        // Records the action against the resolved version, the current entry size and the owner,
        // stamped with the current GMT time. The file's logging flag is passed to the logger as
        // well, so nothing is read from the database to find it.
        return AccessLogger.addEntry(m_virtualServer, getName(), m_ID, m_docStore, isLogging(), m_context, getFileVersion(),
            p_action, p_extraInfo, getEntrySize(), getOwnerPrincipalID(), ServletUtil.getGMT());
    }

    /**
     *   deletes all lifecycle access log entries of this file
     */
    @Override
    public void deleteFileLifecycleAccessLogs()
        throws StorageServerException, EntryPermissionDeniedException, InvalidRequestException
    {
        // Purging the logs needs the same permission-change rights as turning logging on or off.
        checkAllForPermissionChangeOperation();
        // does a purge of all log entries....
        AccessLogger.deleteLifecycleLogEntries(this);
    }

    /**
     * Checked out in place.
     * A new version is created and the new version becomes the target.
     */
    @Override
    public void doCheckOutInPlace() throws StorageServerException, VersionException, EntryWriteException,
        EntryConditionsException, EntryLockedException, QuotaExceededException, VersionException, InvalidRequestException
    {
        // Fails with VersionException(0) when versioning is off or when any checkout, in place or
        // working, already exists.
        if ((!isRevisionable()) || (isCheckedOut()))
        {
            throw new VersionException(0, getContext());
        }

        // allow this only on the last version
        if (!m_thisVersion.valueEquals(DEFAULT_VERSION) && !m_thisVersion.valueEquals(getLatestFileVersion()))
        {
            // A target other than unset or the latest version is rejected with
            // VersionException(2), the same code versionWriteStart uses for a write through an
            // older version.
            throw new VersionException(2, getContext());
        }

        // Write rights are checked after the state checks, so a state error is reported ahead of a
        // permission error.
        checkAllForWrite();

        // if there are pre-existing locks, then set checkin on unlock
        boolean l_bLocked=hasExistingLocks();

        // set the internal flags/properties
        internalCheckOutInPlace(true,l_bLocked,null);
    }

    /**
     * The original version is preserved, and
     * you end up with a working version that you can modify freely.
     * The target automatically switches to working version.
     */
    @Override
    public void doCheckOutWorking()
        throws StorageServerException, VersionException, EntryWriteException, EntryConditionsException,
            EntryLockedException, QuotaExceededException, VersionException, InvalidRequestException
    {
        // All checks and the working copy itself are handled in checkOutWorkingInternal.
        checkOutWorkingInternal();
    }

    /**
     * Create new version. The source is implicitly the working version.
     * The target automatically switches to last version.
     */
    @Override
    public void doCheckInWorking()
        throws StorageServerException, VersionException, EntryLockedException, EntryConditionsException,
            EntryWriteException, QuotaExceededException, InvalidRequestException
    {
        // Both check-in entry points call checkIn, which picks an in-place or a working check-in
        // from the current flags, not from which public method was called.
        checkIn();
    }

    /** The latest version becomes the only version.    */
    @Override
    public void doCheckInInPlace()
        throws StorageServerException, VersionException, EntryLockedException, EntryConditionsException,
            EntryWriteException, QuotaExceededException, InvalidRequestException
    {
        // For an in-place checkout the overlaid revision stays as the newest version and only the
        // checkout flags are cleared; no new version number is assigned.
        checkIn();
    }

    /** @return true if file is checked out in place or working */
    @Override
    public boolean isCheckedOut()
    {
        // If the observable has no value, this is logged and treated as not checked out, the same
        // fallback isRevisionable uses.
        try { return m_isCheckedOut.getValue(); }
        catch (NoValueException l_nve) { XSSLog.logException(19, "File:440", l_nve); return false; }
    }

    /** @return true if file is checked out in place */
    @Override
    public boolean isCheckedOutInPlace()
        { return isCheckedOut() && m_checkedOutInPlace; }

    /** @return true if file is checked out working */
    @Override
    public boolean isCheckedOutWorking()
        { return isCheckedOut() && !m_checkedOutInPlace; }

    /** Uncheck out (the in place revision is discarded and the original is preserved)     */
    @Override
    public void unCheckOut()
        throws StorageServerException, VersionException, EntryPermissionDeniedException,
            RevisionIllegalOperationException, InvalidRequestException
    {
        // On an entry that is locked in this context, undoing a checkout needs permission-change
        // rights instead of write rights; see checkAllForUncheckout.
        checkAllForUncheckout();

        // Only an in-place checkout can be undone. The revision at the resolved version is deleted
        // from storage and from the cache, the flags are cleared, and m_highestVersion is lowered
        // by one, so the next getHighestVersion()+1 in checkIn hands that number out again. A
        // working checkout gets VersionException(5).
        if (isCheckedOutInPlace())
        {
            Revision l_revision = getRevision(getFileVersion());
            Revision.deleteRevision(this,l_revision.getVersion());
            m_revisions.remove(l_revision.getVersion());
            internalunCheckOut();
            m_highestVersion--;
        }
        else { throw new VersionException(5, getContext()); }
    }

    /** @return where the block that stores the current version is located
    */
    @Override
    public StorageLocation getFileVersionStorageLocation()
        throws StorageServerException
    {
        // Permanent storage location of the resolved revision; the temporary location is reported
        // separately below.
        return getRevision(getFileVersion()).getStorageLocation();
    }

    /** @return the storage file name of the current version. Without understanding the document store file store
     * structure, this information would be useless
     */
    @Override
    public String getFileVersionStorageFileName()
        throws StorageServerException
    {
       return getRevision(getFileVersion()).getStorageName();
    }

    /** @return where the temporary block that stores the current version is located
    */
    @Override
    public StorageLocation getFileVersionTemporaryStorageLocation()
        throws StorageServerException
    {
        return getRevision(getFileVersion()).getTemporaryStorageLocation();
    }

    @Override
    public String getFileVersionTemporaryStorageFileName()
        throws StorageServerException
    {
        return getRevision(getFileVersion()).getTemporaryStorageName();
    }

    /** Used for ContentManagement - get the storage name if it is an external storage blob,
     * otherwise null
     */
    public String getFileVersionExternalStorageFileName()
        throws StorageServerException
    {
        // not even checking the temp storage name
        if (getFileVersionStorageLocation() instanceof ExternalStorageLocation)
        {
            // The location test and the name lookup both use getRevision(getFileVersion()), so
            // they refer to the same revision; any other location type gives null.
            return getRevision(getFileVersion()).getStorageName();
        } else { return null; }
    }

    // create methods...
    /** Create a file from the given stream.
     *  @return the created entry, if successful
     */
    public static File create(VirtualServer p_virtualServer, String p_parentEntryName, String p_name, ContextImpl p_context,
            String p_mimeType, Boolean p_revisionable, Boolean p_logging, boolean p_overwrite,
            long p_expectedUploadSize, String p_ownerPrincipalID, boolean p_bandwidthUsed, InputStream p_in,
            DocumentClass p_documentClass, RetentionSchedule p_retentionSchedule,
            FileSystem.UnicodeNorm p_unicodeNorm
            )
        throws DuplicateEntryException, StorageServerException, QuotaExceededException,
            RecursiveDeleteException, EntryLockedException, NoSuchParentDirectoryException,
            EntryConditionsException, InvalidEntryNameException,
            BandwidthExceededException, VersionException, InvalidRequestException, InvalidTrashCanException,
            EntryPermissionDeniedException, EntryClassificationException,
            InvalidClassificationActionException, InvalidContentTypeException
    {
        // Records operation type 15 only if the context has no type yet, so an outer operation
        // that created this file keeps its own type.
        p_context.setOperationTypeIfNotSet(15);

        // The OVERWRITE normalization mode is accepted only together with p_overwrite. This test
        // and the two that follow run before any content is read or stored.
        if (!p_overwrite && (FileSystem.UnicodeNorm.OVERWRITE == p_unicodeNorm)) {
            throw new StorageServerException("Cannot use normalization overwrite mode when not overwriting", p_context);
        }

        if (!FileSystemLimits.isValidContentType(p_mimeType)) {
            throw new InvalidContentTypeException("File:598 Invalid content type specified: " + p_mimeType, p_context);
        }

        if (!InternalFileSystemUtil.isValidEntryNameForCreate(p_parentEntryName, p_name))
        {
            throw new InvalidEntryNameException(p_name, p_context);
        }

        // The full path feeds the normalization lookups. getBaseName later takes the possibly
        // normalized last part, so with IGNORE the name is used exactly as given.
        String l_entryFullPath = p_parentEntryName + "/" + p_name;

        final String l_nameAfterNorm;
        if (p_unicodeNorm == FileSystem.UnicodeNorm.IGNORE) {
            l_nameAfterNorm = l_entryFullPath;
            // Don't bother looking up what the normalized name is.
        } else {
            // The normalized name is looked up with the flag set to false before creation; the
            // same lookup with true after creation must give the same result.
            l_nameAfterNorm = DirectoryEntry.getNameAfterNormalization(p_virtualServer, l_entryFullPath,
                p_unicodeNorm, false, p_context);
        }

        // The stream is stored and the entry created under the normalized base name, while the
        // parent path stays as the caller gave it.
        File l_return = internalCreateBlob(p_virtualServer,p_parentEntryName, FileSystemUtil.getBaseName(l_nameAfterNorm),p_context,
            p_mimeType,p_revisionable,p_logging,p_overwrite,p_expectedUploadSize,p_ownerPrincipalID,p_bandwidthUsed,p_in,
            p_documentClass,p_retentionSchedule);

        // A mismatch between the names before and after creation throws EntryMissingException
        // after the content and entry have already been written in this context.
        final String l_checkNameAfterNorm = DirectoryEntry.getNameAfterNormalization(p_virtualServer,
            l_entryFullPath, p_unicodeNorm, true, p_context);
        if (! l_checkNameAfterNorm.equals(l_nameAfterNorm)) {
            throw new com.bridelin.storageServer.api.EntryMissingException("File:630", p_context);
        }

        return l_return;
    }

    /** Get all the information relating to a specific revision
     *
     * @param p_version the version desired to get. Note the behavior is to return the latest revision if the version
     *                  is invalid
     * @return the Revision for the version
     */
    public Revision getRevision(int p_version)
        throws StorageServerException
    {
        // The cache is created on demand if it has been set to null.
        if (m_revisions == null) { m_revisions = new IntHashtable(); }
        int l_versionRequested = p_version;

        // An unset target, or any number that isVersionValid rejects, is replaced by the latest
        // version. For example, getRevision(7) on a file whose latest version is 5 and which has
        // no version 7 returns revision 5 without any error.
        if ((p_version == DEFAULT_VERSION) || (!isVersionValid(p_version)))
        {
            // if a target isn't set, or if it's set wrong, get the latest version
            l_versionRequested = m_latestVersion;
        }

        // Each version number maps to one cached Revision object, built on first request. Later
        // calls return the same instance, so state held in it, such as an open read, lasts until
        // resetExternals or refreshEntry replaces the cache.
        Revision l_rev = (Revision)m_revisions.get(l_versionRequested);
        if (l_rev == null)
        {
             l_rev = new Revision(this, l_versionRequested);
            m_revisions.put(l_versionRequested, l_rev);
        }
        return l_rev;
    }

    /** Given the ID of a file version, return the corresponding version number
     */
    public int getVersionFromVersionID(int p_versionID) throws StorageServerException
    {
        // Maps a file-version row ID back to its version number with SQL on this file's docstore.
        // DEFAULT_VERSION is only the starting value; the result is whatever findVersion returns.
        JDBCConnection l_dbcon = m_context.getDBConnection(getDocStoreName());

        DirectoryEntrySql l_direntSql = getDirectoryEntrySql(l_dbcon);
        int l_return = DEFAULT_VERSION;
        try{
        l_return = l_direntSql.findVersion(l_dbcon,getID(),p_versionID);
        }catch(InternalException l_ie)
        {
           throw new StorageServerException("File:628", l_ie, m_context);
        }
        return l_return;
    }

    /** Get all the information relating to the latest revision
     */
    public Revision getLatestRevision()
        throws StorageServerException, InvalidRequestException
    { return getRevision(m_latestVersion); }

    @Override
    public void deleteNode(boolean p_force, boolean p_manageSize, boolean p_isReallyMove)
        throws StorageServerException, EntryLockedException, EntryDeleteException,
            RecursiveDeleteException, QuotaExceededException, EntryConditionsException, InvalidRequestException,
            VersionException, InvalidTrashCanException, EntryOwnerException
    {
        // The parent is looked up and this file's row locked before the parent is tested for null,
        // so a missing parent fails after the lock has been taken in this context.
        DirectoryEntry l_parent=DirectoryEntry.find(m_virtualServer,
            FileSystemUtil.getParentFullName(getName()),true,m_context);
        lockDBRow(1);

        if (l_parent == null)
        {
            //where's the parent dir ??
            throw new StorageServerException("File:738",m_context);
        }

        // The trash destination comes from the parent directory's m_trashcanPath. With p_force it
        // is set to empty, so deleteNodeRecurse removes the file outright instead of moving it to
        // the trash.
        String l_trashcanPath = l_parent.m_trashcanPath;
        if (p_force) {
            l_trashcanPath = "";
        }
        deleteNodeRecurse(p_manageSize, l_trashcanPath, p_isReallyMove);
    }

    @Override
    protected void deleteNodeRecurse(boolean p_manageSize, String p_trashcanPath, boolean p_isReallyMove)
        throws StorageServerException, EntryLockedException, EntryDeleteException, RecursiveDeleteException,
            QuotaExceededException, EntryConditionsException, InvalidRequestException, VersionException,
            InvalidTrashCanException, EntryOwnerException
    {
        if (XSSLog.m_bFileSysEntryTrace)
        {
            XSSLog.log(17,"File:540",
                "Deleting "+getName()+" ("+getLocalEntryID()+")");
        }

        // Delete rights on the file itself are checked before the parent is looked up.
        checkAllForDelete();

        DirectoryEntry l_parent=DirectoryEntry.find(m_virtualServer,
            FileSystemUtil.getParentFullName(getName()),true,m_context);

        if (l_parent == null)
        {
            //where's the parent dir ??
            throw new StorageServerException("File:739",m_context);
        }
        // The parent must also be unlocked in this context, because the delete below changes its
        // last-updated fields and its cached list of children.
        if (!((ContextImpl) getContext()).isEntryUnlocked(l_parent))
        {
            throw new EntryLockedException(l_parent.getVirtualServer(),
                l_parent.getName(),getContext());
        }

        String l_trashcanPath = p_trashcanPath;
        // A trash path equal to this file's own path means the file is the trash target itself, so
        // it is deleted outright. A trash path whose parent cannot be found also falls back to an
        // outright delete instead of failing.
        if (l_trashcanPath.equals(getName()))
        {
            l_trashcanPath = "";
        }
        else
        {
            DirectoryEntry l_trashParent=DirectoryEntry.find(m_virtualServer,
                FileSystemUtil.getParentFullName(l_trashcanPath),false,m_context);
            if (l_trashParent == null) {
                l_trashcanPath = "";
            }
        }

        internalDeleteNode(l_trashcanPath,p_manageSize,p_isReallyMove,null);
        // After removal the parent's last-updated time and user are set to now, and its cached
        // child list is cleared so later listings no longer show the file.
        l_parent.changeLastUpdatedByAndTimestamp(ServletUtil.getGMT(), m_context);
        ((Directory) l_parent).clearDirectoryEntryChildrenCache();
    }

    @Override
    public long getTotalSize()
        throws StorageServerException, InvalidRequestException
    {
        // The total comes from the database through the SQL class registered under m_className,
        // not from m_fileSize. Copy, move and delete use this figure for their quota decisions.
        JDBCConnection l_dbcon=getConnection();
        FileSql l_fileSql;
        try {
            l_fileSql = (FileSql) l_dbcon.sqlClassLookup(m_className);
            JDBCResultSetWrapper l_rset = null;
            try
            {
                // The result is the first column of the single row returned; the finally block
                // closes the result set even if reading it fails.
                l_rset=l_fileSql.getTotalSize(l_dbcon,m_ID);
                l_rset.next();
                return l_rset.getLong(1);
            }
            finally
            {
                if (l_rset!=null) l_rset.close();
            }
        }catch (InternalException l_ie)
        {
           throw new StorageServerException("File:790", l_ie, m_context);
        }

    }

    @Override
    public DirectoryEntry copyNode(int p_fromVersion, VirtualServer p_toVirtualServer,
        String p_toParent, String p_toName, String p_toOwnerPrincipalID,
        int p_depth, boolean p_overwrite, TRASH_OP p_trashOp, boolean p_recursed)
        throws StorageServerException, DuplicateEntryException, EntryLockedException,
            MoveCopyToSubdirectoryException, RecursiveDeleteException, QuotaExceededException,
            NoSuchParentDirectoryException, EntryConditionsException, InvalidEntryNameException,
            InvalidRequestException, VersionException, InvalidTrashCanException,
            EntryPermissionDeniedException, InvalidClassificationActionException
    {
        // The interface overload always copies properties; the overload below can turn that off.
        return copyNode(p_fromVersion, p_toVirtualServer, p_toParent, p_toName, p_toOwnerPrincipalID, p_depth,
            p_overwrite, p_trashOp, p_recursed, true);
    }

    public DirectoryEntry copyNode(int p_fromVersion, VirtualServer p_toVirtualServer,
        String p_toParent, String p_toName, String p_toOwnerPrincipalID,
        int p_depth, boolean p_overwrite, TRASH_OP p_trashOp, boolean p_recursed, boolean p_copyProperties)
        throws StorageServerException, DuplicateEntryException, EntryLockedException, MoveCopyToSubdirectoryException,
            RecursiveDeleteException, QuotaExceededException, NoSuchParentDirectoryException, EntryConditionsException,
            InvalidEntryNameException, InvalidRequestException, VersionException, InvalidTrashCanException,
            EntryPermissionDeniedException, InvalidClassificationActionException
    {
        if (XSSLog.m_bFileSysEntryTrace)
        {
            XSSLog.log(17,"File:762",
                "Copy from "+getName()+" to "+p_toParent+"/"+p_toName+" now commencing");
        }

        // Strips a trailing slash so the self-copy test matches. For example "/docs/" becomes
        // "/docs", and "/docs" + "/" + "x.txt" is compared with getName() "/docs/x.txt".
        p_toParent = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_toParent);

        // Copying a file onto its own path is refused. The test is repeated after the parent
        // lookup below, because find may return a stored name that differs from the string passed
        // in.
        if (m_virtualServer.equals(p_toVirtualServer) && getName().equals(p_toParent + "/" + p_toName))
        {
            throw new MoveCopyToSubdirectoryException(m_context);
        }

        // Copying needs only read rights on the source; write rights at the destination are
        // checked by fileUploadSetup.
        if (!m_context.isEntryReadable(this))
        {
            throw new EntryReadException(getVirtualServer(),getName(),getContext());
        }

        File l_to = null;

        // get the revision to use later
        Revision l_rev = getRevision(p_fromVersion);

        // Records whether the source and destination docstores are equal and passes that to
        // copyBinaryObject, which receives both connections.
        String l_db1 = getDocstoreName();
        DirectoryEntry l_parent=DirectoryEntry.find(p_toVirtualServer,p_toParent,
            true,m_context);

        if (l_parent == null)
        {
            //where's the parent dir ??
            throw new NoSuchParentDirectoryException(m_context);
        }

        p_toParent = l_parent.getName();

        if (m_virtualServer.equals(p_toVirtualServer) && getName().equals(p_toParent + "/" + p_toName))
        {
            throw new MoveCopyToSubdirectoryException(m_context);
        }

        // fileUploadSetup checks the destination and returns its free quota, plus the size of any
        // non-revisionable file there that will be replaced. The copy is refused if that is
        // smaller than this file's total size.
        long l_availableQuota = fileUploadSetup(p_toVirtualServer, p_toParent, p_toName, m_context, p_overwrite, p_trashOp);

        if (l_availableQuota<getTotalSize())
        {
            throw new QuotaExceededException(m_context);
        }
        // The new name is validated only for plain copies that are not recursive and that change
        // the base name. Trash operations, children copied recursively, and copies that keep the
        // source name skip the check.
        if (TRASH_OP.NONE.equals(p_trashOp) && !p_recursed)
        {
            String l_currentName = FileSystemUtil.getBaseName(this.getName());
            if (!StringUtils.equals(l_currentName, p_toName)) {
                if (!InternalFileSystemUtil.isValidEntryNameForCreate(p_toParent, p_toName)) {
                    throw new InvalidEntryNameException(p_toName, m_context);
                }
            }
        }

        String l_db2 = l_parent.getDocstoreName();
        JDBCConnection l_fromDBCon = m_context.getDBConnection(l_db1);
        JDBCConnection l_toDBCon = m_context.getDBConnection(l_db2);

        // The content is copied before the new entry exists; internalCreateFile then attaches the
        // copy to the new entry.
        BinaryObject l_copyBinaryObject = l_rev.copyBinaryObject((l_db1.equals(l_db2)),l_toDBCon,l_fromDBCon,m_context);

        // before I create I need to figure out the owner
        int l_ownerInternalPrincipalID=0;

        try {

            // The owner is resolved through the destination docstore's pool, because internal
            // principal IDs are looked up per pool.
            l_ownerInternalPrincipalID =
                PrincipalIDCache.getInternalPrincipalIDNoPrincipal(l_toDBCon.getPoolID(),
                p_toOwnerPrincipalID, m_context);
        }
        catch (InternalException l_ie)
        {
           throw new StorageServerException("File:849", l_ie, m_context);
        }

        DocumentClass l_copiedDocumentClass = null;
        boolean l_needCheckingClassifPermissions = true;

        // When properties are copied, the source's class is checked against the destination parent
        // here, so internalCreateFile is told not to check classification permissions again.
        // Without property copying the class stays null and that check stays on.
        if (p_copyProperties) {
            try
            {
                populateDocumentClass();
                l_copiedDocumentClass = processDocumentClass((Directory)l_parent, m_documentClass, m_context);

                l_needCheckingClassifPermissions = false;
                // A recursive copy keeps the source's own class rather than the processed one, but
                // processDocumentClass has already run and can still reject it.
                if (p_recursed) {
                    l_copiedDocumentClass = m_documentClass;
                }
                // Loads m_retentionSchedule from the file's properties so it can be passed to the
                // new file below.
                if (m_retentionSchedule == null) {
                    getRetentionSchedule();
                }
            }
            catch (BridelinException l_xe)
            {   if (l_xe instanceof StorageServerException) { throw (StorageServerException)l_xe; }
                if (l_xe instanceof InvalidClassificationActionException) {
                    throw (InvalidClassificationActionException)l_xe;
                }
                throw new StorageServerException("File:891 - Error populating DocumentClass .", l_xe, m_context);
            }
        }

        try {
            // The copy is created with no checkout, no access-control source, and the source's
            // content type and retention schedule. Revisionable and logging are passed as null, so
            // the new file stores false for both and skips the explicit adjustments in
            // writeNewFile.
            l_to = internalCreateFile(p_toVirtualServer, p_toParent, p_toName, m_context, l_copyBinaryObject,
                this.m_contentType, null,null, p_overwrite, null, l_ownerInternalPrincipalID, false,
                l_copiedDocumentClass, m_retentionSchedule, p_trashOp, p_recursed, l_needCheckingClassifPermissions);
        }
        catch (InvalidClassificationActionException l_pvfe)
        {
            throw new StorageServerException("File:934", m_context);
        }

        if (p_copyProperties)
        {
            // Properties of the chosen version are copied only after the new entry exists, so they
            // have an entry to attach to.
            try { l_to.copyProperties(this,p_fromVersion,true); }
            catch (PropertyValueFormatException l_pvfe)
            {
                // shouldn't happen, since the attributes on the entry are copied over
                throw new StorageServerException("File:830", m_context);
            }
        }
        return l_to;
    }

    @Override
    public void moveNode(String p_toParent, String p_toName, boolean p_overwrite, TRASH_OP p_trashOp, boolean p_manageSize, boolean p_recursed, String p_initialParent)
        throws StorageServerException, DuplicateEntryException, EntryLockedException, EntryReadException,
            EntryWriteException, MoveCopyToSubdirectoryException, EntryDeleteException,  RecursiveDeleteException,
            QuotaExceededException, RecursiveMoveException, NoSuchParentDirectoryException, EntryConditionsException,
            InvalidEntryNameException, InvalidRequestException, VersionException, InvalidTrashCanException,
            EntryOwnerException, InvalidClassificationActionException
    {
        // The old path is kept before commonMoveLogic runs; the quota comparison between top-level
        // directories, the old-parent lookup and the trace message all need it.
        String l_oldName = getName();
        // A file cannot be moved directly into the root directory.
        if ("/".equals(p_toParent)) {
            throw new EntryWriteException(getVirtualServer(), p_toParent, m_context);
        }
        // will throw for locked or unreadable directories
        p_toParent = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_toParent);
        commonMoveLogic(p_toParent, p_toName, p_overwrite, p_trashOp, p_recursed);
        Directory l_newParent = (Directory)DirectoryEntry.find(m_virtualServer,
            p_toParent,true,m_context);
        Directory l_oldParent = (Directory)DirectoryEntry.find(m_virtualServer,
            FileSystemUtil.getParentFullName(l_oldName),true,m_context);

        // A trash move adds a delete event that names the file's future path inside the trash
        // directory.
        if (p_trashOp == TRASH_OP.TRASH)
        {
            String l_afterName = p_toParent + "/" + FileSystemUtil.getBaseName(getName());
            m_context.addEvent(createDeleteEvent(l_afterName), true);
        }

        // if you are moving something via a trash operation, you want to allow for
        // the classification restrictions of the parent to be mitigated
        if (!p_recursed && p_trashOp != TRASH_OP.TRASH) {
            // call a method that checks the classification information of the parent for consistency
            checkParentDocumentClasses(l_newParent);
        }

        long l_totalSize = -1;

        // If the destination has less free quota than the file's size, a move to another top-level
        // directory fails at once. Within one top-level directory, getQuotaTreeDifference gives
        // the room between the two parent trees, and a result of -1 skips the second test. For
        // example, 100 bytes free, a 150-byte file and a difference of 200 lets the move go ahead.
        if (p_manageSize)
        {
            l_totalSize = getTotalSize();
            long l_availableQuota=setupQuotaCheck(p_toParent,m_virtualServer,m_context);
            if (l_availableQuota<l_totalSize)
            {
                boolean l_sameTLD = FileSystemUtil.getTopLevelDirectory(l_oldName).equals(FileSystemUtil.getTopLevelDirectory(p_toParent));
                if (l_sameTLD == false) {throw new QuotaExceededException(m_context);}
                // Ok, the directories are under the same top level directory, so we can be more intelligent
                // and only check the quota difference between the two parent trees
                long l_difference = l_newParent.getQuotaTreeDifference(l_oldParent);
                if ((l_difference != -1) && (l_difference < l_totalSize)) {throw new QuotaExceededException(m_context);}
            }
            // The file's size is released from quota up to the nearest common parent before the
            // move. standardMove charges it again at the same common parent, and crossDocstoreMove
            // charges it on the new entry.
            allocateQuota(l_totalSize*-1,getNearestCommonParentPath(l_newParent));
        }
        // The entry leaves the context cache before its name changes; standardMove puts it back
        // under the new name.
        m_context.removeDirectoryEntryFromCache(this);

        // this is a cross docstore move if the parent docstores are different
        boolean l_crossMove=false;

        // If the file and its new parent use different docstores, the file is copied and then
        // deleted; otherwise its row is updated where it is.
        l_crossMove = !getDocstoreName().equals(l_newParent.getDocstoreName());

        if (l_crossMove)
        {
            crossDocstoreMove(p_toParent,p_toName,p_manageSize,l_totalSize,p_trashOp,p_recursed,p_initialParent);
        }
        else // everything is in one docstore, skip the insert/delete like you'd expect a move to be
        {
            standardMove(p_toParent,p_toName,p_overwrite,p_trashOp,p_manageSize,l_totalSize,p_recursed, p_initialParent);
        }
        // Both parents' cached child lists are cleared so listings reflect the move, then both get
        // the same last-updated time.
        l_oldParent.clearDirectoryEntryChildrenCache();
        l_newParent.clearDirectoryEntryChildrenCache();
        Timestamp l_rightNow = ServletUtil.getGMT();

        // update updated by and timestamp attributes on the old and new parent
        // (note: if either of these fail an exception wil be thrown, which will leave
        // the updated by and timestamp attributes on the entry set)
        l_oldParent.changeLastUpdatedByAndTimestamp(l_rightNow, m_context);
        l_newParent.changeLastUpdatedByAndTimestamp(l_rightNow, m_context);

        if (XSSLog.m_bFileSysEntryTrace)
        {
            XSSLog.log(17,"File:843","File moved from "+l_oldName+" to "
                +p_toParent+"/"+p_toName);
        }
    }

    /**
     * Create new version. The source is implicitly the working version.
     * The target automatically switches to last version.
     */
    public void checkIn()
        throws StorageServerException, VersionException, EntryLockedException, EntryConditionsException,
            EntryWriteException, QuotaExceededException, InvalidRequestException
    {
        // lock
        lockAndMarkForChange();

        checkAllForWrite();

        // Takes the row lock, then checks write rights. An in-place checkout is finished by
        // checkInInPlace, and a file with no checkout gets VersionException(1); only a working
        // checkout reaches the branch below.
        if (isCheckedOutInPlace()) { checkInInPlace(); }

        // checked out working only checks in the working version
        else if (!isCheckedOut())
        {
            throw new VersionException(1, getContext());
        }
        else
        {
            // Working check-in: the working revision is renumbered to getHighestVersion()+1 and
            // becomes both the latest version and the target. For example, with highest 4 the
            // working copy becomes version 5. Its properties move with it through
            // updateVersionProperties, and the file size becomes the working revision's size.
            Revision l_Revision = getRevision(WORKING_VERSION); // WORKING_VERSION revision
            int l_newVer = getHighestVersion()+1;
            // convert the working revision
            long l_cb = l_Revision.getSize();

            l_Revision.update(this,WORKING_VERSION,l_newVer);
            updateVersionProperties(WORKING_VERSION, l_newVer, m_context);

            try
            {
                // changeLatestVersion also stamps the last-update time and user.
                changeLatestVersion(l_newVer);
                setFileVersionTarget(l_newVer);
            }
            catch (RevisionNotFoundException l_rnfe)
            {
                // no way this can happen
                throw new StorageServerException("File:1028", l_rnfe, m_context);
            }

            // set the size for the file
            changeFileSize(l_cb);

            // set the checked in flag....
            internalunCheckOut();
            // mark that this event was checkin
            m_context.addEvent(new FileSystemEntryChangedEventImpl(this, ""), true);
        }
    }

    /**
     * Checked out working is useful for creating new versions.
     * <p>
     * The original version is preserved, and
     * you end up with a working version that you can modify freely.
     * The target automatically switches to working version.
     */
    private void checkOutWorkingInternal()
        throws StorageServerException, VersionException, EntryWriteException, EntryConditionsException,
            EntryLockedException, QuotaExceededException, VersionException, InvalidRequestException
    {
        // Checks run in this order: write rights, versioning enabled (VersionException(0)), not
        // already checked out (VersionException(6)). Only then is the row locked.
        checkAllForWrite();
        if (!isRevisionable())
        {
            throw new VersionException(0, getContext());
        }
        if ((isCheckedOut()))
        {
            throw new VersionException(6,getContext());
        }
        lockAndMarkForChange();

        // The flags must be set before setFileVersionTarget(WORKING_VERSION) below, because
        // isVersionValid accepts the working number only while isCheckedOutWorking is true.
        m_isCheckedOut.setValue(true);
        m_checkedOutInPlace = false;
        // The working copy is made from the resolved target, which is not necessarily the latest
        // version, and its size is charged to quota before the copy is made.
        Revision l_oldRevision = getRevision(getFileVersion());
        int l_oldRevisionNumber = getFileVersion();
        allocateQuota(l_oldRevision.getSize(),null);

        // copyRevision(false) makes the working copy; the in-place checkout calls it with true
        // instead.
        l_oldRevision.copyRevision(false);

        try { setFileVersionTarget(WORKING_VERSION); }
        catch (RevisionNotFoundException l_rnfe)
        {
            throw new StorageServerException("File:938", l_rnfe, getContext());
        }

        // Properties of the source version are copied to the working version so the working copy
        // starts with the same per-version properties.
        copyVersionProperties(l_oldRevisionNumber, WORKING_VERSION, m_context);
    }

    /**
     * Prepares a write to a revisionable file. A write through the working target goes ahead
     * directly. Otherwise the target must be the latest version, and unless an in-place checkout
     * already exists, an automatic in-place checkout is created from the incoming blob.
     */
    public void versionWriteStart(BinaryObject p_sourceBlob)
        throws VersionException, StorageServerException,
            QuotaExceededException, EntryLockedException, EntryWriteException,
            EntryConditionsException, InvalidRequestException
    {
        // Lock state is read before any checkout so that an automatic checkout on a locked file
        // can be marked for check-in on unlock.
        boolean l_bLocked = hasExistingLocks();

        if (!isRevisionable()) { throw new StorageServerException("File:1750", getContext()); }
        if ((!(getFileVersion() == WORKING_VERSION)))
        {
            if (!isLastVersionTarget())
            {
                throw new VersionException(2, getContext());
            }
            // An explicit in-place checkout already has a revision to overlay, so no new checkout
            // is made.
            if (isCheckedOutInPlace()) { return; }
            // an explicit checked out working can't be written through a non-working version target
            else if (isCheckedOutWorking())
            {
                throw new VersionException(2, getContext());
            }
            // it's auto checkout in place here...
            internalCheckOutInPlace(false,l_bLocked, p_sourceBlob);
        }
    }

    /** Clean up after a write operation on a file
     */
    public void versionWriteEnd()
        throws VersionException, StorageServerException,
            EntryLockedException, EntryWriteException, EntryConditionsException,
            InvalidRequestException
    {
        // only an automatic checkout (not to be checked in on unlock) is checked in at the end of a write
        if (isCheckinOnWriteEnd())
        {
            // An automatic checkout made while the file was locked keeps running after this
            // method; checkDeltaVUnlock checks it in when the file is unlocked.
            checkInInPlace();
        }
    }

    @Override
    public Hashtable internalGetLocks() throws StorageServerException
    {
        Hashtable l_return = null;
        // When the target is the working resource and locks exist, the working-resource lock table
        // is returned instead of the regular locks, so lock checks on the working copy see only
        // its own locks.
        if (hasExistingLocks() && isWorkingResource())
            { l_return=m_hashWorkingLock; }
        else
        {
            l_return = super.internalGetLocks();
        }
        return l_return;
    }

    /** Clears the checkout state of the file.
     */
    public void internalunCheckOut()
        throws StorageServerException
    {
        // Takes the row lock before clearing all four checkout flags, so the change is recorded
        // for this entry.
        lockAndMarkForChange();

        clearCheckoutFlags();
    }

    public int getLockType() throws StorageServerException
    {
        // loadLocks runs first so working-resource locks have been moved out of the regular table
        // before the type is read.
        loadLocks();
        if (isWorkingResource()) return m_workingLockType;
        else return super.getTypeOfLock();
    }

    @Override
    protected void clearCachedLockFlags()
    {
        // Resets the working-lock table and its type before the base class resets the regular lock
        // state.
        m_hashWorkingLock = new Hashtable();
        m_workingLockType = 0;
        super.clearCachedLockFlags();
    }

    @Override
    protected void calculateLockType()
    {
        if (m_hashWorkingLock!=null)
        {
            // No working locks gives type 0, a single lock gives that lock's own type, and two or
            // more give 2. The base class then works out the regular lock type.
            switch (m_hashWorkingLock.size())
            {
                case 0:
                    m_workingLockType=0;
                    break;
                case 1:
                    Iterator<Lock> l_enum=m_hashWorkingLock.values().iterator();
                    Lock l_lock = l_enum.next();
                    m_workingLockType=l_lock.getType();
                    break;
                default: // many
                    m_workingLockType=2;
            }
        }
        super.calculateLockType();
    }

    @Override
    protected int getSpecialLockCount()
    {
        // Counts working-resource locks; zero when the table is null.
        return (m_hashWorkingLock == null) ? 0 : m_hashWorkingLock.size();
    }

    @Override
    protected void loadLocks() throws StorageServerException
    {
        // Records whether locks were already loaded before the base call, because working locks
        // only need moving out on the first load from the database; on later calls they have
        // already moved.
        boolean l_bHaveWeCheckedForWorkingLocks = m_locksLoadedFromDB;
        super.loadLocks();

        if (m_hasLocks && !l_bHaveWeCheckedForWorkingLocks)
        {
            // move the working resource locks from the regular locks to the working lock hash
            boolean l_bModified = false;
            Enumeration l_enum=getLocksSafely().elements();
            while (l_enum.hasMoreElements())
            {
                Lock l_lock = (Lock) l_enum.nextElement();
                // Each working-resource lock is removed from the regular table and added to
                // m_hashWorkingLock, so the two tables do not overlap.
                if (l_lock.isWorkingResourceLock())
                {
                    l_bModified = true;
                    getLocksSafely().remove(l_lock.getID());
                    addWorkingResourceLock(l_lock);
                }
            }
            // The working lock type is recalculated only when at least one lock moved.
            if (l_bModified) {calculateLockType();}
        }
    }

    // basic functionality methods....
    /** returns the checkout flags as a bit mask */
    @Override
    protected int calculateCheckoutFlags() throws StorageServerException
    {
        // Checks the flag combination before encoding it: a checkout needs versioning, and
        // check-in on unlock needs an in-place checkout. A bad combination throws
        // StorageServerException rather than producing a mask.
        int l_flag = 0;

        if ((isCheckedOut()) && (!isRevisionable()))
        {
            throw new StorageServerException("File:1304: "+getName() +" is checked out but not versioned.",
                m_context);
        }

        if ((m_checkInOnUnlock) && !isCheckedOutInPlace())
        {
            throw new StorageServerException("File:1273: "+getName()
                +" is marked for checkin on unlock but not checked out in place.", m_context);
        }

        if ((isCheckedOutInPlace()) && !(isCheckedOut()))
        {
            throw new StorageServerException("File:1276: "+getName()
                +" is checked out in place but not checked out.", m_context);
        }

        // Bits are CHECKEDOUT 1, INPLACE 2, AUTO_CHECKOUT 8 and CHECKIN_ON_UNLOCK 16. For example,
        // an automatic in-place checkout on a locked file encodes 1|2|8|16 = 27, and a working
        // checkout encodes 1.
        if (isCheckedOut()) { l_flag = l_flag | CHECKEDOUT; }
        if (isCheckedOutInPlace()) { l_flag = l_flag | INPLACE; }
            if (m_checkInOnUnlock) { l_flag = l_flag | CHECKIN_ON_UNLOCK; }
        if (m_isAutoCheckout) { l_flag = l_flag | AUTO_CHECKOUT; }

        return l_flag;
    }

    @Override
    protected void applyFlags(int p_flags, boolean p_revisionable)
    {
        // Reverses calculateCheckoutFlags. Mask bits are applied only when the file is versioned,
        // so a non-versioned file loads with every checkout flag false whatever the mask holds.
        // This method sets flags but does not clear them.
        m_isVersioned.setValue(p_revisionable);
        // only if it's versioned is it currently checked out...
        if (p_revisionable)
        {
            if ((p_flags & CHECKEDOUT) != 0) m_isCheckedOut.setValue(true);
            if ((p_flags & INPLACE)!= 0) m_checkedOutInPlace = true;
            if ((p_flags & AUTO_CHECKOUT)!= 0) m_isAutoCheckout = true;
            if ((p_flags & CHECKIN_ON_UNLOCK)!= 0) m_checkInOnUnlock = true;

            // An auxiliary flag without CHECKEDOUT throws an unchecked exception. For example,
            // mask 8 sets m_isAutoCheckout without a checkout and throws, while mask 2 alone
            // passes because isCheckedOutInPlace also needs isCheckedOut.
            if ((!isCheckedOut()) && ((isCheckedOutInPlace()) || (m_isAutoCheckout) || (m_checkInOnUnlock)))
            {
                throw new RuntimeException("File:1168 - "+getName()+" has problem with checkout flags");
            }
        }
    }

    /** Check if the given etag matches the etag of this file's current revision */
    public boolean doesETagMatch(String p_etag) throws StorageServerException {
        // Compares against the resolved revision's etag.
        Revision l_rev = getRevision(getFileVersion());

        if (XSSLog.isEnabled(29)) {
            XSSLog.log(29, "IfHeaderValidator:428", "Checking given etag("+p_etag+") against real ("+
                l_rev.getETagValue()+")");
        }


        // An exact, case-sensitive string comparison, so any quoting in the given etag must match
        // the stored form.
        return (l_rev.getETagValue().equals(p_etag));
    }

    /** Get the e-tag of the current revision */
    public String getETag() throws StorageServerException {
        Revision l_rev = getRevision(getFileVersion());
        return l_rev.getETagValue();
    }

    @Override
    protected void resetExternals()
        throws StorageServerException
    {
        // Clears the cached revisions and retention values so they are loaded again, lazily, from
        // storage and properties on next access.
        super.resetExternals();
        m_revisions = new IntHashtable();
        m_retentionSchedule = null;
        m_expirationDate = null;
        m_isPermanent = null;
        m_barcodeHeaderID = null;
    }

    @Override
    protected void refreshEntry(DirectoryEntry p_entry) throws StorageServerException
    {
        try
        {
            // The file sizes of the two entries must agree; a mismatch is reported as the API's
            // EntryMissingException with the entry name and ID.
            InternalFileSystemUtil.numberMemberEqualsAfterRefresh(m_fileSize, p_entry.m_fileSize);
        }
        catch (EntryMissingException l_eme)
        {
            throw new com.bridelin.storageServer.api.EntryMissingException("Falure during refreshing file size for entry "
                + p_entry.getName() + " Entry ID: " + p_entry.getEntryID(), l_eme, getContext());
        }
        super.refreshEntry(p_entry);
        if (p_entry instanceof File)
        {
            // The fields are shared by reference, not copied, so afterwards both objects use the
            // same revision cache, working-lock table and observable flags.
            m_isVersioned = ((File) p_entry).m_isVersioned;
            m_isCheckedOut = ((File) p_entry).m_isCheckedOut;
            m_thisVersion = ((File) p_entry).m_thisVersion;
            m_revisions = ((File) p_entry).m_revisions;
            m_retentionSchedule = ((File) p_entry).m_retentionSchedule;
            m_expirationDate = ((File) p_entry).m_expirationDate;
            m_isPermanent = ((File) p_entry).m_isPermanent;
            m_barcodeHeaderID = ((File) p_entry).m_barcodeHeaderID;
            m_isAutoCheckout = ((File) p_entry).m_isAutoCheckout;
            m_checkInOnUnlock = ((File) p_entry).m_checkInOnUnlock;
            m_checkedOutInPlace = ((File) p_entry).m_checkedOutInPlace;
            m_hashWorkingLock = ((File) p_entry).m_hashWorkingLock;
            m_workingLockType = ((File) p_entry).m_workingLockType;
            return;
        }
        // Refreshing from an entry that is not a File throws after the size check and the base
        // refresh have already run.
        throw new StorageServerException("Trying to refresh from non-File object: " + p_entry.getClass(), getContext());
    }

    @Override
    public void setDocumentClass(DocumentClass p_documentClass)
        throws BridelinException
    {
        // Checks classification rights, checks the class against the parent (using the parent's
        // default when the class is null), stores it with its own retention schedule applied, then
        // adds a classification-changed event.
        checkAllForClassification();

        internalSetDocumentClass(processDocumentClass(p_documentClass), true, false);
        m_context.addEvent(new FileSystemEntryClassificationChangedEventImpl(this), true);
    }

    @Override
    public RetentionSchedule getRetentionSchedule()
        throws BridelinException
    {
        // Loaded lazily from the retention-schedule long property. When the property is absent the
        // field stays null, so the property is read again on each call.
        if (m_retentionSchedule == null)
        {
            LongProperty l_retSchProp = getRetentionScheduleProperty();
            if (l_retSchProp != null)
            {
                m_retentionSchedule = RetentionScheduleImpl.find(l_retSchProp.getLongValue().intValue(), m_context);
            }
        }
        return m_retentionSchedule;
    }

    @Override
    public Timestamp getExpirationTimestamp()
        throws BridelinException
    {
        if (m_expirationDate == null)
        {
            TimestampProperty l_retExpProp = getRetentionExpirationProperty();
            if (l_retExpProp != null)
            {
                m_expirationDate = l_retExpProp.getTimestampValue();
            }
        }
        // A permanent file reports no expiration even when a date is stored; the stored date is
        // still cached.
        if (isPermanent())
        {
            return null;
        }
        return m_expirationDate;
    }

    @Override
    public boolean isPermanent()
        throws BridelinException
    {
        // A missing property is treated as not permanent, and that answer is cached; the other
        // lazy getters leave their field null instead.
        if (m_isPermanent == null)
        {
            BooleanProperty l_retPermProp = getRetentionPermanentProperty();
            if (l_retPermProp != null)
            {
                m_isPermanent = l_retPermProp.getBooleanValue();
            }
            else
            {
                m_isPermanent = Boolean.FALSE;
            }
        }
        return m_isPermanent.booleanValue();
    }

    @Override
    public String getBarcodeHeaderID() throws BridelinException {
        // Same lazy loading as the retention getters; an absent property leaves the field null, so
        // it is looked up again next time.
        if (m_barcodeHeaderID == null) {
            ShortStringProperty l_barcodeHeaderProp = getBarcodeHeaderProperty();
            if (l_barcodeHeaderProp != null) {
                m_barcodeHeaderID = l_barcodeHeaderProp.getValue();
            }
        }
        return m_barcodeHeaderID;
    }

    @Override
    public void setRetentionSchedule(RetentionSchedule p_retentionSchedule)
        throws BridelinException
    {
        // checkAllForRetention may allow this even on a file that is not retentionable, when the
        // schedule is the document class's own. The direct change then needs permission-change
        // rights through checkForRetentionStep.
        checkAllForRetention(p_retentionSchedule);
        internalSetRetentionSchedule(p_retentionSchedule, false, false);
    }

    @Override
    public void setExpirationTimestamp(Timestamp p_expirationTimestamp)
        throws BridelinException
    {
        checkAllForExpiration();
        // A permanent file cannot be given an expiration date; setPermanent(false) has to come
        // first.
        if (isPermanent())
        {
            throw new InvalidClassificationActionException("File:1282 - Cannot set an expiration date on a file that is marked as permanent.", m_context);
        }
        internalSetExpirationTimestamp(p_expirationTimestamp, false, false);
    }

    @Override
    public void setPermanent(boolean p_permanentFlag)
        throws BridelinException
    {
        checkAllForExpiration();
        // Setting permanent to true also deletes any stored expiration date, through
        // internalSetPermanent.
        internalSetPermanent(p_permanentFlag, false, false);
    }

    @Override
    public int getCurrentVersionForProperties() throws StorageServerException {
        return getFileVersion();
    }

    @Override
    public void setCurrentVersionForProperties(int p_version, Context p_context) throws StorageServerException, RevisionNotFoundException {
        // the context parameter is ignored
        setFileVersionTarget(p_version);
    }

    public TimedWaitDbLocker.LOCK_STATE lockAssociatedBlobInDatabase(long p_timeout, Context p_context)
        throws StorageServerException, InternalException
    {
        // Locks the blob row of the resolved revision in this file's docstore, waiting up to
        // p_timeout. The returned state tells the caller how the attempt ended.
        JDBCConnection l_docstoreConn = ((ContextImpl)p_context).getDBConnection(getDocstoreName());
        return TimedWaitDbLocker.timedLockDBRow(XYF_BLOBS.getInstance(), XYF_BLOBS.BLOB_ID, getRevision(getFileVersion()).getBlobID(), p_timeout, null, l_docstoreConn);
    }

    @Override
    public VirusScanningStatus getVirusScanningStatus()
            throws StorageServerException, NoValueException
    {
        // Passes the raw target to getRevision, which maps DEFAULT_VERSION and unknown numbers to
        // the latest revision; an unset target throws NoValueException to the caller.
        return getRevision(m_thisVersion.getValue()).getVirusScanStatus();
    }

    @Override
    public Timestamp getVirusScanDate()
            throws StorageServerException, NoValueException
    {
        return getRevision(m_thisVersion.getValue()).getVirusScanDate();
    }

    // other methods...
    public ObservableBoolean m_isVersioned  = new ObservableBoolean(false);
    /**
     * True for both in-place and working checkouts; m_checkedOutInPlace tells them apart.
     */
    public ObservableBoolean m_isCheckedOut  = new ObservableBoolean(false);
    /**
     * Version target for all per-version accessors; DEFAULT_VERSION means follow the latest
     * version.
     */
    public ObservableInteger m_thisVersion  = new ObservableInteger(DEFAULT_VERSION);
    /**
     * Revision cache keyed by version number. getRevision and addRevisionToCache fill it, and
     * resetExternals and refreshEntry replace it.
     */
    protected IntHashtable  m_revisions     = new IntHashtable();
    /**
     * This field and the next three are lazy caches of the retention properties; null means not
     * loaded yet or absent.
     */
    private RetentionSchedule m_retentionSchedule;
    private Timestamp m_expirationDate;
    private Boolean m_isPermanent;
    private String m_barcodeHeaderID;

    protected File(VirtualServer p_virtualServer, String p_direntName, int p_ownerPrincipalID,
        Context p_context, boolean p_revisionable, int p_flags)
    {
        // Base setup runs before applyFlags, so getName is available for that method's error
        // message.
        super();
        commonConstructorLogic(p_virtualServer, p_direntName,
            p_ownerPrincipalID, p_context);
        // The type code "F" matches the type passed to populateDirectoryEntry in the creation
        // paths of this class.
        m_type="F";
        applyFlags(p_flags, p_revisionable);

        if (XSSLog.m_bFileSysEntryTrace)
        {
            String l_state = (isRevisionable())?"versioned":"not versioned";
            l_state += (isCheckedOut())?", checked out ":"";
            l_state += (isCheckedOut())?((m_checkedOutInPlace)? "in place":"working"):"";
            XSSLog.log(17,"File:1174","File "+getName()+" instantiated "
                +l_state);
        }
    }

    /** update the number of the latest version of a file object
     *   usually called when a file is overwritten and creates the new latest version
     */
    protected void changeLatestVersion(int p_latestVersion)
        throws StorageServerException, InvalidRequestException
    {
        // Does nothing when the value is unchanged. Otherwise it locks the row, sets the latest
        // version, raises m_highestVersion to at least that value (highest 3 with latest 5 gives
        // 5; highest 7 with latest 5 keeps 7), and stamps the last-update time and user.
        if (m_latestVersion != p_latestVersion)
        {
            lockAndMarkForChange();
            m_latestVersion = p_latestVersion;
            // keep the highest version at least as high as the latest version
            m_highestVersion = (m_highestVersion>m_latestVersion)?m_highestVersion:m_latestVersion;

            m_lastUpdateDate = ServletUtil.getGMT();
            try
            { m_lastUpdatedBy = PrincipalIDCache.getInternalPrincipalID(getDocstoreName(),
                m_context.getContextUser(),m_context); }
            catch (InternalException l_ie)
            { throw new StorageServerException("File:586", l_ie, m_context); }
        }

    }

    /** If the file is marked for checkin on unlock, check it in */
    protected void checkDeltaVUnlock() throws StorageServerException, InvalidRequestException,
        EntryConditionsException, EntryWriteException, VersionException, InvalidRequestException
    {
        // Finishes an automatic checkout made while the file was locked. A lock exception from the
        // check-in is wrapped because this method does not declare it.
        if (isCheckinOnUnlock())
        {
            try { checkInInPlace(); }
            catch (EntryLockedException l_ele)
            {
                throw new StorageServerException("File:1441", l_ele, m_context);
            }
        }
    }

    /**
     *   the highest version number that was assigned to this file
     */
    protected int getHighestVersion()
    {
       // Largest version number handed out so far. It can exceed the latest version, and a working
       // check-in takes its new number from it.
       return m_highestVersion;
    }


    ////////////////////
    // Private Methods
    ////////////////////

    /**
     *   get the connection to the document store of the given top level directory
     */
    private static JDBCConnection getConnection(
        VirtualServer p_virtualServer,
        String p_topDirName,
        Context p_context
        )
            throws StorageServerException,NoSuchParentDirectoryException
     {
        // get the document store
        TopLevelDirectory l_tld = TopLevelDirectory.find(p_virtualServer, p_topDirName, p_context);

        // Finds the docstore through the top-level directory. A missing top-level directory, or a
        // context without that docstore's connection, both come out as
        // NoSuchParentDirectoryException.
        if (l_tld == null) {throw new NoSuchParentDirectoryException(p_context);}

        JDBCConnection l_dbcon = ((ContextImpl) p_context).getDBConnection( l_tld.getDocumentStoreName() );

        if (l_dbcon == null)
        {
            // the context had a top level directory but not its docstore
            throw new NoSuchParentDirectoryException(p_context);
        }
        return l_dbcon;
    }

    private static File internalCreateBlob(
        VirtualServer p_virtualServer,
        String p_parentEntryName,
        String p_name,
        ContextImpl p_context,
        String p_mimeType,
        Boolean p_revisionable,
        Boolean p_logging,
        boolean p_overwrite,
        long p_expectedUploadSize,
        String p_ownerPrincipalID,
        boolean p_bandwidthUsed,
        InputStream p_in,
        DocumentClass p_documentClass,
        RetentionSchedule p_retentionSchedule
        )
        throws DuplicateEntryException, StorageServerException, QuotaExceededException,
            RecursiveDeleteException, EntryLockedException, NoSuchParentDirectoryException,
            EntryConditionsException, InvalidEntryNameException, BandwidthExceededException,
            EntryDeleteException, VersionException, InvalidRequestException, InvalidTrashCanException,
            EntryPermissionDeniedException, EntryClassificationException, InvalidClassificationActionException
     {
        // The connection belongs to the docstore of the parent path's top-level directory; the new
        // blob is written there.
        String l_tldName = FileSystemUtil.getTopLevelDirectory(p_parentEntryName);

        JDBCConnection l_dbcon = getConnection(p_virtualServer, l_tldName, p_context);

        long l_byteCount = 0;

        // attempt to grab the parent....
        DirectoryEntry l_parent = DirectoryEntry.find(p_virtualServer, p_parentEntryName, false, p_context);

        if (l_parent == null)
        {
            //where's the parent dir ??
            throw new NoSuchParentDirectoryException(p_context);
        }

        // From here on the parent's stored name replaces the caller's spelling in every path
        // built.
        p_parentEntryName=l_parent.getName();

        // verify the bandwidth for this path
        if (    p_bandwidthUsed && ((Parameters.getBandwidthLimitsEnabled() == 2) ||
            (Parameters.getBandwidthLimitsEnabled() == 3))
            )
        {
            // Upload bandwidth is checked against the parent path when getBandwidthLimitsEnabled
            // returns 2 or 3, before anything is read from the stream.
            if (!p_context.verifyBandwidth(p_virtualServer,p_parentEntryName, p_context))
            {
                throw new BandwidthExceededException("File:598", p_context);
            }
        }


        // Quota is checked against the caller's expected size before reading. The same available
        // quota is passed to createBinaryObject, and its over-the-limit exception is turned into
        // QuotaExceededException below, so a stream longer than announced is still stopped.
        long l_availableQuota = fileUploadSetup(p_virtualServer, p_parentEntryName, p_name, p_context,
            p_overwrite, TRASH_OP.NONE);

        // An expected size of 0 or -1 always passes this pre-check; for example, 100 bytes free
        // with -1 expected goes on to the read.
        if (l_availableQuota<p_expectedUploadSize) {throw new QuotaExceededException(p_context);}

        int l_internalPrincipalID;
        // first save out the blob
        try
        { l_internalPrincipalID=PrincipalIDCache.getInternalPrincipalIDNoPrincipal(l_dbcon.getPoolID(),
            p_ownerPrincipalID, p_context); }
        catch (InternalException l_ie) { throw new StorageServerException("File:628", l_ie, p_context); }
        BinaryObject l_binaryObject;
        try
        {
            try {
                l_binaryObject =BinaryObject.createBinaryObject(l_dbcon, p_context, p_in, l_availableQuota);
                l_byteCount=l_binaryObject.getSize();
            }
            catch (ByteWritingOverMaxException l_bwome)
            {
                // The number of bytes written before the failure is kept so the bandwidth event in
                // the finally block charges the partial upload.
                l_byteCount=l_bwome.getAmountWritten();
                throw new QuotaExceededException(p_context);
            }
            catch (ByteWritingException l_bwe)
            {
                l_byteCount=l_bwe.getAmountWritten();

                // Socket errors and socket timeouts become StorageServerIOException with the
                // socket's message; other write failures keep their cause inside a
                // StorageServerException.
                if( (l_bwe.getCause() instanceof SocketException) ||
                    (l_bwe.getCause() instanceof SocketTimeoutException) ) {

                    throw new StorageServerIOException(l_bwe.getCause().getMessage(), p_context);

                } else {

                    throw new StorageServerException("File:548 Unexpected error creating file.", l_bwe.getCause(), p_context);

                }
            }
            catch (InternalException l_e) { throw new StorageServerException("File:553 Unexpected error creating file.", p_context); }
        }
        finally
        {
            // handle bandwidth for partial uploads
            long l_finalSize=l_byteCount;
            // The input stream is closed on every path; an IOException on close is thrown from
            // finally and replaces any exception already on its way out.
            try { p_in.close(); }
            catch (IOException l_ioe)
            {
                throw new StorageServerException("File:649",l_ioe, p_context);
            }
            // The bandwidth event carries the bytes actually written, whether the upload succeeded
            // or failed.
            if (p_bandwidthUsed)
            {
                p_context.addEvent(new FileSystemBandwidthEventImpl(p_virtualServer,
                    p_parentEntryName+"/"+p_name,false,false,0,l_finalSize,
                    p_context.getContextUser().getPrincipalID()),false);
            }
        }
        // The size check is skipped when the expected size is 0 or -1. For example, 500 expected
        // and 480 stored throws StorageServerIOException.
        if (l_binaryObject.getSize() != p_expectedUploadSize && p_expectedUploadSize != 0 && p_expectedUploadSize != -1)
        {
            throw new StorageServerIOException(
                "File:623 - File size and content length do not match. "+
                l_binaryObject.getSize() + " != " + p_expectedUploadSize,
                p_context);
        }
        // When overwriting an entry that already exists, entries at that path are locked for
        // deletion before internalCreateFile replaces it.
        if (p_overwrite) {
                DirectoryEntry l_entryToBeCreated = DirectoryEntry.find(p_virtualServer, p_parentEntryName + "/" + p_name, false, p_context);
            if (l_entryToBeCreated != null) {
                DirectoryEntry.lockEntriesForDeleteOperation(p_virtualServer, p_parentEntryName + "/" + p_name, true, p_context);
            }
        }
        // Creation goes on with no trash operation, not recursed, and classification permission
        // checks turned on.
        return internalCreateFile(p_virtualServer,p_parentEntryName,p_name, p_context,
            l_binaryObject,p_mimeType,p_revisionable,p_logging,p_overwrite,null,l_internalPrincipalID,false,
            p_documentClass, p_retentionSchedule, DirectoryEntry.TRASH_OP.NONE, false, true);
    }

    /**
     *   p_revisionable must be resolved before calling this
     */
    private static File internalCreateFile(
        VirtualServer p_virtualServer,
        String p_parentEntryName,
        String p_name,
        ContextImpl p_context,
        BinaryObject p_binaryObject,
        String p_mimeType,
        Boolean p_revisionable,
        Boolean p_logging,
        boolean p_overwrite,
        DirectoryEntry p_accessControlEntryFrom,
        int p_ownerPrincipalID,
        boolean p_isCheckedOut,
        DocumentClass p_documentClass,
        RetentionSchedule p_retentionSchedule,
        DirectoryEntry.TRASH_OP p_trashOp,
        boolean p_recursed,
        boolean p_checkForClassificationPermissions
        )
        throws  DuplicateEntryException, QuotaExceededException,
            RecursiveDeleteException, NoSuchParentDirectoryException,
            InvalidEntryNameException, VersionException, InvalidTrashCanException,
            EntryConditionsException, EntryLockedException, EntryPermissionDeniedException,
            StorageServerException, InvalidRequestException, EntryClassificationException,
            InvalidClassificationActionException
    {
        // check the name
        if (!FileSystemUtil.isValidEntryName(p_name))
        {
            // The base name is validated on its own here, separately from the path check further
            // down.
            throw new InvalidEntryNameException(p_name, p_context);
        }

        // strip trailing slash from parent folder name
        p_parentEntryName=FileSystemUtil.stripTrailingSlash(p_parentEntryName);

        DirectoryEntry l_entryOverwritten = null;
        // checked for null below
        Directory l_parentDirectory = null;

        String l_direntName = p_parentEntryName + "/" + p_name;

        Timestamp l_rightNow = ServletUtil.getGMT();

        //      the parent really exists
        DirectoryEntry l_parent = DirectoryEntry.find(p_virtualServer, p_parentEntryName, true, p_context);

        // The parent must exist and be a Directory; any other entry type there is reported as a
        // missing parent.
        if (l_parent == null)
        {
            throw new NoSuchParentDirectoryException(p_context);
        }

        if ( !(l_parent instanceof Directory))
        {
            throw new NoSuchParentDirectoryException("File:564 - parent not a directory",p_context);
        }

        // the full path cannot be invalid, only problem is root
        if (!InternalFileSystemUtil.isPathValid(l_direntName,false))
        {
            throw new NoSuchParentDirectoryException(p_parentEntryName,p_context);
        }

        l_parentDirectory = ((Directory) l_parent);
        // The parent's last-updated fields and its child cache are updated before any of the three
        // create paths below runs.
        l_parentDirectory.changeLastUpdatedByAndTimestamp(l_rightNow, p_context);
        l_parentDirectory.clearDirectoryEntryChildrenCache();


        // does an entry already exist ?
        l_entryOverwritten = DirectoryEntry.find(p_virtualServer, l_direntName, true, p_context);

        File l_newFile = null;

        // doesn't exist, make
        if (l_entryOverwritten == null)
        {
            // Nothing exists at the path: a new row is created.
            l_newFile = writeNewFile(p_virtualServer, p_name, p_context, p_binaryObject,
                p_mimeType, p_ownerPrincipalID, l_rightNow, l_parentDirectory, p_logging,
                p_revisionable, p_trashOp, p_recursed);
        }
        else // exists - so we're in "write" mode
        {
            // get the current state of the object (in case of DeltaV)
            l_entryOverwritten.calculateCheckoutFlags();

            // Trash operations skip the write check on the entry being replaced.
            if (!(p_trashOp == TRASH_OP.TRASH)) {
                l_entryOverwritten.checkAllForWrite();
            }

            // A File is written into (a new revision or an overwrite), a NullResource is replaced
            // in place, and any other type, such as a directory, is a duplicate.
            if (l_entryOverwritten instanceof File)
            {
                File l_file = (File)l_entryOverwritten;

                l_newFile = l_file.writeToExistingFile(p_context, p_binaryObject,
                    p_mimeType, p_overwrite);
            } else if (l_entryOverwritten instanceof NullResource) {
                l_newFile = writeToNullResource(p_virtualServer, l_parentDirectory,
                    p_context, p_binaryObject, p_mimeType, p_ownerPrincipalID,
                    (NullResource)l_entryOverwritten, l_direntName, l_rightNow,
                                                p_logging, p_revisionable, p_recursed);
            } else {
                // if it's not overwritable, throw
                throw new DuplicateEntryException("You can not overwrite a "+l_entryOverwritten.getClass()+" with a file.",p_context);
            }
        }

        DocumentClass l_newDocClass = null;

        if (p_documentClass != null) {
            // when overwriting an existing entry and we are not specifing a new document
            // then leave the document class intact -- no need to set it.  If we do and
            // the destination is under a different classification parent than the source
            // we will mess up the classification of the destination
            if (!p_overwrite || (l_entryOverwritten == null) || l_entryOverwritten instanceof NullResource) {

                // The class is checked against the new file's actual parent, and the parent's
                // default is substituted when needed.
                l_newDocClass = l_newFile.processDocumentClass(p_documentClass);
            }
        }
        // For trash operations, condition checks on the new entry are turned off before the
        // classification and retention writes below.
        if (p_trashOp == TRASH_OP.TRASH) { l_newFile.setCheckConditions(false); }

        // Because && binds tighter than ||, a retention schedule alone also triggers the
        // classification permission check, provided p_checkForClassificationPermissions is true.
        if (p_checkForClassificationPermissions && (l_newDocClass != null && p_documentClass != null || p_retentionSchedule != null)) {
            if (!(p_trashOp == TRASH_OP.TRASH)) { l_newFile.checkAllForClassification(); }
        }

        try {
            // A schedule supplied by the caller wins over the class's own schedule: the class is
            // then set without applying its retention, and the given schedule is applied
            // afterwards.
            boolean l_applyClassRetention = true;
            if(p_retentionSchedule != null) { l_applyClassRetention = false; }
            if (p_overwrite && l_newDocClass == null && (l_entryOverwritten != null) && l_entryOverwritten instanceof File) {
                // so now we know that we are doing an overwrite and the new document class for the
                // new file is null in the case that we are overwriting a File entry
                // in this circumstance we want to preserve the existing file's classifications
                File l_fileOverwritten = (File) l_entryOverwritten;
                l_newFile.internalSetDocumentClass(l_fileOverwritten.getDocumentClass(), false, false);
                if(l_applyClassRetention) {
                    // The old file's schedule is copied as a bare property through
                    // internalSetRetentionProp, without recalculating expiration, permanence,
                    // owner or template permissions.
                    if (l_fileOverwritten.getRetentionSchedule() != null) {
                        l_newFile.internalSetRetentionProp(l_fileOverwritten.getRetentionSchedule());
                    }
                }
            } else {
                // all new classifications, create it from scratch
                l_newFile.internalSetDocumentClass(l_newDocClass, l_applyClassRetention, false);
            }
            if(!l_applyClassRetention) {
                l_newFile.internalSetRetentionSchedule(p_retentionSchedule, false, false);
            }
        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException) { throw (StorageServerException)l_xe; }
            throw new StorageServerException("File:1665", l_xe, p_context);
        }

        try {
            // Overwriting a File keeps that file's comment-sharing setting; otherwise the setting
            // comes from the parent.
            if (p_overwrite && l_entryOverwritten != null && l_entryOverwritten instanceof File) {
                CommentImpl.setCommentSharing(l_newFile, CommentImpl.getCommentSharing(l_entryOverwritten, p_context), p_context);
            } else {
                CommentImpl.applyCommentSharingFromParent(l_newFile, l_parent, p_context, p_trashOp);
            }
        } catch (BridelinException l_ie) {
            throw new StorageServerException("File:1757", l_ie, p_context);
        }

        if (l_newDocClass != null) {
            p_context.addEvent(new FileSystemEntryClassificationChangedEventImpl(l_newFile), true);
        }

        try {
            JDBCConnection l_dbcon = l_newFile.getConnection();
            // The blob is recorded as locked in the context and marked as fully written only after
            // the entry exists, linking the content to the new file.
            p_context.recordBlobLocked(l_dbcon.getPoolID(), p_binaryObject.getBlobID());
            p_binaryObject.markWriteDone(l_dbcon);
        } catch (InternalException l_exInternal) {
            throw new StorageServerException("File:1790", l_exInternal, p_context);
        }

        try {
            // For plain creates, a stale thumbnail is cleared when a thumbnail provider applies;
            // trash copies and restores skip this.
            if (p_trashOp == TRASH_OP.NONE) {
                if (l_newFile.hasThumbnailProvider(p_context)) {
                    ThumbnailGenerator.getInstance().clearThumbnail(l_newFile, p_context);
                }
            }
            return l_newFile;
        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException) { throw (StorageServerException) l_xe; }
            throw new StorageServerException("File:1767", l_xe, p_context);
        }
    }

    private static File writeNewFile(
        VirtualServer p_virtualServer,
        String p_name,
        ContextImpl p_context,
        BinaryObject p_binaryObject,
        String p_mimeType,
        int p_ownerPrincipalID,
        Timestamp p_rightNow,
        Directory p_parent,
        Boolean p_logging,
        Boolean p_revisionable,
        DirectoryEntry.TRASH_OP p_trashOp,
        boolean p_recursed
        )
        throws NoSuchParentDirectoryException, EntryWriteException,  EntryLockedException,
            EntryConditionsException, InvalidRequestException, StorageServerException,
            DuplicateEntryException, QuotaExceededException, VersionException, EntryPermissionDeniedException
    {

        // Files cannot be created directly in the root directory.
        if (p_parent instanceof RootDirectory)
        {
            throw new EntryWriteException(p_virtualServer,
                p_parent.getName(),p_context);
        }

        // Trash operations skip the write check on the parent.
        if (!(p_trashOp == TRASH_OP.TRASH)) { p_parent.checkAllForWrite(); }

        // A null flag means false here. The blocks further down act only when the caller gave an
        // explicit value that differs from what the new file reports.
        final boolean l_loggingFlag = p_logging != null ? p_logging.booleanValue() : false;
        final boolean l_revisionableFlag = p_revisionable != null ? p_revisionable.booleanValue() : false;

        String p_parentEntryName = p_parent.getName();
        String l_direntName = p_parentEntryName + "/" + p_name;

        int l_ownerPrincipalID = p_ownerPrincipalID;

        // When getOwnerDeterminationMethod returns 0 or 2, the parent's owner replaces the
        // requested owner.
        if (Parameters.getOwnerDeterminationMethod() == 0 ||
            Parameters.getOwnerDeterminationMethod() == 2 ) {
            // use the parent owner instead
            l_ownerPrincipalID = p_parent.m_ownerPrincipalID;
        }


        File l_newFile = null;
        try
        {
            String l_docStore = p_parent.getDocstoreName();
            // The creating user's internal ID is resolved in the parent's docstore and stored as
            // both creator and last updater.
            int l_user = PrincipalIDCache.getInternalPrincipalID(l_docStore,p_context.getContextUser(),p_context);

            // One value from the files sequence serves as both the entry ID and the final ID
            // argument; a separate value from the urls sequence becomes the path ID.
            int l_fileID = SequenceGenerator.getNextval("xyf_files");
            // Owner delete and write rights, and every user right, come from the parent's
            // child-inherit settings, and creation and update share one timestamp.
            l_newFile = (File)populateDirectoryEntry(
                p_virtualServer,
                l_direntName,
                l_ownerPrincipalID,
                p_context,
                "F",
                l_fileID,
                p_parent.m_ID,
                p_mimeType,
                "",
                l_revisionableFlag,
                p_parent.m_ownerChildInheritDeleteable,
                p_parent.m_ownerChildInheritWriteable,
                p_parent.m_ownerChildInheritDeleteable,
                p_parent.m_ownerChildInheritWriteable,
                p_rightNow,
                l_user,
                p_rightNow,
                l_user,
                p_parent.m_userChildInheritReadable,
                p_parent.m_userChildInheritWriteable,
                p_parent.m_userChildInheritDeleteable,
                p_parent.m_userChildInheritPermissionable,
                p_parent.m_userChildInheritReadable,
                p_parent.m_userChildInheritWriteable,
                p_parent.m_userChildInheritDeleteable,
                p_parent.m_userChildInheritPermissionable,
                p_binaryObject.getSize(),
                -1,
                false,
                l_loggingFlag,
                false,
                false,
                1,
                null,
                "",
                1,
                false,
                1,
                l_docStore,
                0,
                SequenceGenerator.getNextval("xyf_urls"),
                null,
                l_fileID);
        }
        catch (BridelinException l_xe)
        {   if (l_xe instanceof StorageServerException) { throw (StorageServerException)l_xe; }
            throw new StorageServerException("File:1703", l_xe, p_context);
        }

        if (p_trashOp == TRASH_OP.TRASH) { l_newFile.setCheckConditions(false); }

        if (l_newFile == null)
        {
            throw new StorageServerException("File:1647",p_context);
        }
        else
        {
            // commonInsertLogic inserts the row under the parent; quota and the first revision
            // follow.
            l_newFile.commonInsertLogic(p_parent, false, false);
        }
        // Quota is charged for the blob size, then revision 1 is made from the blob and cached, so
        // reads need no storage lookup.
        l_newFile.allocateQuota(p_binaryObject.getSize(),null);

        Revision l_revision = Revision.createInitialRevision(l_newFile,p_binaryObject);

        // so cache it
        l_newFile.addRevisionToCache(l_revision);

        // this sets the correct flags for the parent...
        l_newFile.copyLocks(p_parent, false);
        // The file is cached only after its locks have been copied from the parent.
        p_context.putDirectoryEntryIntoCache(l_newFile);

        // Trash operations get no created event and no flag adjustments.
        if (p_trashOp != TRASH_OP.TRASH)
        {
            p_context.addEvent(new FileSystemEntryCreatedEventImpl(l_newFile, p_recursed), true);

            // handle when opposite of default
            if (p_revisionable != null&& l_newFile.isRevisionable()!=p_revisionable.booleanValue())
            {
                FileSystemSecurityManager6 l_secmgr=null;
                try
                {
                    // The admin security manager is swapped in so the requested setting is applied
                    // without the caller needing permission-change rights; finally puts back the
                    // caller's manager.
                    l_secmgr = p_context.getContextFileSystemSecurityManager6();
                    p_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
                    l_newFile.setFileRevisionable(p_revisionable.booleanValue());
                }
                catch (StorageServerException l_ex) { throw l_ex; }
                finally
                {
                    if (l_secmgr!=null) p_context.setFileSystemSecurityManager6(l_secmgr);
                }
            }

            // handle when opposite of default
            if (p_logging != null && l_newFile.isLogging()!=p_logging.booleanValue())
            {
                FileSystemSecurityManager6 l_secmgr=null;
                try
                {
                    l_secmgr = p_context.getContextFileSystemSecurityManager6();
                    p_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
                    l_newFile.setFileLogging(p_logging.booleanValue());
                }
                catch (StorageServerException l_ex) { throw l_ex; }
                finally
                {
                    if (l_secmgr!=null) p_context.setFileSystemSecurityManager6(l_secmgr);
                }
            }
        }

    return l_newFile;
    }

    /** replace the null resource */
    private static File writeToNullResource (
        VirtualServer p_virtualServer,
        Directory p_parent,
        ContextImpl p_context,
        BinaryObject p_binaryObject,
        String p_mimeType,
        int p_ownerPrincipalID,
        NullResource p_nullResource,
        String l_direntName,
        Timestamp l_rightNow,
        Boolean p_logging,
        Boolean p_revisionable,
        boolean p_recursed
    ) throws EntryWriteException,  EntryLockedException,
            EntryConditionsException, InvalidRequestException, StorageServerException,
            VersionException, QuotaExceededException, EntryPermissionDeniedException
    {
        // When getOwnerDeterminationMethod returns 0 or 2, the null resource's owner is used.
        int l_ownerPrincipalID = p_ownerPrincipalID;

        if (Parameters.getOwnerDeterminationMethod() == 0 ||
            Parameters.getOwnerDeterminationMethod() == 2 ) {
            // use the null resource's owner instead
            l_ownerPrincipalID = p_nullResource.m_ownerPrincipalID;
        }

        final boolean l_loggingFlag = p_logging != null ? p_logging.booleanValue() : false;
        final boolean l_revisionableFlag = p_revisionable != null ? p_revisionable.booleanValue() : false;

        // don't need to do any file overwrite stuff like moving revisions, locks, properties, we're dealing with NullResource
        // just remove the null resource from the cache
        p_context.removeDirectoryEntryFromCache(p_nullResource);
        String l_docStore;
        int l_user;

        try {
            l_docStore = p_nullResource.getDocstoreName();

            l_user = PrincipalIDCache.getInternalPrincipalID(l_docStore,p_context.getContextUser(),p_context);
        } catch (InternalException l_xe)
        {
            throw new StorageServerException("File:1603", l_xe, p_context);
        }

        // The checkout flags of the null resource carry over to the new file.
        int l_checkedOutFlags = p_nullResource.calculateCheckoutFlags();

        // The file keeps the null resource's ID, parent, path ID, creation data, subscription flag
        // and entry ID, so it replaces the null resource rather than adding a second entry; owner
        // rights come from the null resource's own flags.
        File l_file = (File)populateDirectoryEntry(
            p_virtualServer,
            l_direntName,
            l_ownerPrincipalID,
            p_context,
            "F",
            p_nullResource.m_ID,
            p_nullResource.getParentID(),
            p_mimeType,
            "",
            l_revisionableFlag,
            p_nullResource.m_ownerDeleteable,
            p_nullResource.m_ownerWriteable,
            p_nullResource.m_ownerChildInheritDeleteable,
            p_nullResource.m_ownerChildInheritWriteable,
            p_nullResource.m_creationDate,
            p_nullResource.m_createdBy,
            l_rightNow,
            l_user,
            p_nullResource.m_userChildInheritReadable,
            p_nullResource.m_userChildInheritWriteable,
            p_nullResource.m_userChildInheritDeleteable,
            p_nullResource.m_userChildInheritPermissionable,
            p_nullResource.m_userChildInheritReadable,
            p_nullResource.m_userChildInheritWriteable,
            p_nullResource.m_userChildInheritDeleteable,
            p_nullResource.m_userChildInheritPermissionable,
            p_binaryObject.getSize(),
            -1,
            false,
            l_loggingFlag,
            true,
            false,
            1,
            null,
            "",
            1,
            p_nullResource.m_hasSubscriptions,
            1,
            l_docStore,
            l_checkedOutFlags,
            p_nullResource.getPathID(),
            null,
            p_nullResource.m_entryID);

        // now, do the replace..
        l_file.replaceNullResource();

        // Quota is charged and revision 1 created from the blob, as in writeNewFile.
        l_file.allocateQuota(p_binaryObject.getSize(),null);

        Revision l_revision = Revision.createInitialRevision(l_file,p_binaryObject);

        // so cache it
        l_file.addRevisionToCache(l_revision);

        // Unlike writeNewFile, the created event and the flag adjustments below are not skipped
        // for trash operations.
        p_context.addEvent(new FileSystemEntryCreatedEventImpl(l_file, p_recursed), true);

        // handle when opposite of default
        if (p_revisionable != null&& l_file.isRevisionable()!=p_revisionable.booleanValue())
        {
            FileSystemSecurityManager6 l_secmgr=null;
            try
            {
                l_secmgr = p_context.getContextFileSystemSecurityManager6();
                p_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
                l_file.setFileRevisionable(p_revisionable.booleanValue());
            }
            catch (StorageServerException l_ex) { throw l_ex; }
            finally
            {
                if (l_secmgr!=null) p_context.setFileSystemSecurityManager6(l_secmgr);
            }
        }

        // handle when opposite of default
        if (p_logging != null && l_file.isLogging()!=p_logging.booleanValue())
        {
            FileSystemSecurityManager6 l_secmgr=null;
            try
            {
                l_secmgr = p_context.getContextFileSystemSecurityManager6();
                p_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
                l_file.setFileLogging(p_logging.booleanValue());
            }
            catch (StorageServerException l_ex) { throw l_ex; }
            finally
            {
                if (l_secmgr!=null) p_context.setFileSystemSecurityManager6(l_secmgr);
            }
        }

        return l_file;
    }

    private File writeToExistingFile(ContextImpl p_context, BinaryObject p_binaryObject,
        String p_mimeType, boolean p_overwrite)
        throws EntryWriteException,  EntryLockedException, EntryConditionsException,
            InvalidRequestException, StorageServerException, VersionException,
            QuotaExceededException, RecursiveDeleteException, EntryDeleteException, DuplicateEntryException,
            InvalidTrashCanException, EntryOwnerException
    {
        // A revisionable file takes the content as a new or overlaid revision on this same object.
        // Otherwise overwrite may return a different File object, so callers must use the returned
        // entry.
        File l_return = this;
        if (isRevisionable())
        {
            putToRevisionable(p_binaryObject,p_context);
        }
        else
        {
            // not revisionable, so the file is overwritten
            File l_newFile = overwrite(this, this.getName(),
                    p_binaryObject, p_mimeType, this.m_logging, p_overwrite, p_context);
            l_return = l_newFile;
        }

        return l_return;
    }

    /**
     *   overwrite the given non-revisionable file, moving the old content to the trashcan if there is one
     *
     */
    private static File overwrite(File p_file, String p_direntName,
        BinaryObject p_newBlob, String p_mimeType, boolean p_logging, boolean p_allowOverwrite,
        ContextImpl p_context)
        throws StorageServerException, InvalidRequestException, VersionException,
        EntryLockedException, EntryWriteException, EntryConditionsException,
        RecursiveDeleteException, QuotaExceededException, EntryDeleteException,
        DuplicateEntryException, InvalidTrashCanException, EntryOwnerException
    {
        // Without permission to overwrite, an existing non-revisionable file counts as a
        // duplicate.
        if (!p_allowOverwrite) {
            throw new DuplicateEntryException(p_context);
        }

        DirectoryEntry l_parent = DirectoryEntry.find(p_file.m_virtualServer,
            FileSystemUtil.getParentFullName(p_file.getName()),true,p_context);

        if (l_parent == null)
        {
            //where's the parent dir ??
            throw new StorageServerException("File:1489",p_context);
        }

        // The entry ID is captured before the rename so the copy in the trash can be tagged with
        // it.
        String l_entryID = p_file.getEntryID();

        File l_file;
        final Timestamp l_rightNow = ServletUtil.getGMT();

        String l_docStore = p_file.getDocstoreName();
        int l_user = -1;
        try { l_user = PrincipalIDCache.getInternalPrincipalID(l_docStore,p_context.getContextUser(),p_context); }
        catch (InternalException l_ie)
                { throw new StorageServerException("File:2097", l_ie, p_context); }

        String l_toTrashcanPath = "";
        String l_trashcanPath = ((Directory)l_parent).getTrashcanPath();

        // With a trashcan, the old object is renamed with a random suffix and given a new file ID
        // and path ID. A new File is then created at the original path that takes over the old
        // path ID and entry ID, so references to the entry follow the new content while the old
        // content goes to the trash.
        if ((l_trashcanPath!=null) && (!l_trashcanPath.equals("")))
        {
            p_context.removeDirectoryEntryFromCache(p_file);

            File l_tmpFile; // pointer to the old entry

            l_tmpFile = p_file;

             int l_oldPathID = l_tmpFile.getPathID();

            try {
                                        int l_fileID = SequenceGenerator.getNextval("xyf_files");
                                        int l_oldEntryID = l_tmpFile.m_entryID;
                // The suffix frees the original path and is cut off later at the last underscore;
                // for example "/docs/a.txt_123" becomes "/a.txt".
                l_tmpFile.setName(l_tmpFile.getName()+"_"+ServletUtil.getRandom());

                l_tmpFile.setPathID(SequenceGenerator.getNextval("xyf_urls"));
                l_tmpFile.m_entryID=l_fileID;

                // The rename is saved before the new row is inserted at the freed path.
                l_tmpFile.postChanges(true);

                final Timestamp l_creationTimestamp = l_tmpFile.getCreationTimestamp();

                // The replacement is not revisionable and logs if either the caller's flag or the
                // old file's flag asks for it.
                l_file = (File) populateDirectoryEntry(
                    p_file.m_virtualServer,
                    p_direntName,
                    l_tmpFile.m_ownerPrincipalID,
                    p_context,
                    "F",
                    l_fileID,
                    l_tmpFile.getParentID(),
                    p_mimeType,
                    "",
                    false,
                    l_tmpFile.m_ownerDeleteable,
                    l_tmpFile.m_ownerWriteable,
                    l_tmpFile.m_ownerChildInheritDeleteable,
                    l_tmpFile.m_ownerChildInheritWriteable,
                    l_creationTimestamp,
                    l_tmpFile.m_createdBy,
                    l_rightNow,
                    l_user,
                    l_tmpFile.m_userReadable,
                    l_tmpFile.m_userWriteable,
                    l_tmpFile.m_userDeleteable,
                    l_tmpFile.m_userPermissionable,
                    l_tmpFile.m_userChildInheritReadable,
                    l_tmpFile.m_userChildInheritWriteable,
                    l_tmpFile.m_userChildInheritDeleteable,
                    l_tmpFile.m_userChildInheritPermissionable,
                    p_newBlob.getSize(),
                    -1,
                    false,
                    p_logging || l_tmpFile.m_logging,/*Overwritten file moves the logs with it...*/
                    false,
                    false,
                    1,
                    null,
                    "",
                    1,
                    l_tmpFile.m_hasSubscriptions,// new file gets the moved subscriptions
                    1,
                    l_docStore,
                    l_tmpFile.calculateCheckoutFlags(),
                    l_oldPathID,
                    null,
                    l_oldEntryID);
            }
            catch (StorageServerException l_sse) { throw l_sse; }
            catch (BridelinException l_xe) { throw new StorageServerException("File:1528", l_xe, p_context); }

            // do the locks
            l_file.commonInsertLogic(l_tmpFile, false, false);
            // commonInsertLogic inserts the row and copyLocks takes over the old object's locks
            // before the content and properties are attached.
            l_file.copyLocks(l_tmpFile, true);

            // add the new blob
            Revision l_revision = Revision.createInitialRevision(l_file, p_newBlob);

            // so cache it
            l_file.addRevisionToCache(l_revision);

            // copy the properties
            try { l_file.copyProperties(l_tmpFile, l_tmpFile.getFileVersion(), true); }
            catch (EntryPermissionDeniedException l_epde)
            {
                throw new StorageServerException("File:1868", l_epde, l_file.getContext());
            }
            catch (PropertyValueFormatException l_pvfe)
            {
                throw new StorageServerException("File:1873", l_pvfe, l_file.getContext());
            }

            // Subscriptions move to the new file, and comments are copied to it.
            l_file.moveSubscriptions(l_tmpFile);

            // comments too
            l_file.copyComments(l_tmpFile);

            // clean up the old blob by moving it to the trashcan...
            // set the trashcan->overwritten files unique path to the old write name
            // and change name of  original
            FileSystemSecurityManager6 l_secmgr = l_tmpFile.getContext().getContextFileSystemSecurityManager6();

            // Moving the old content to the trash runs under the admin security manager; finally
            // puts back the caller's manager.
            l_tmpFile.getContext().setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
            try
            {
                // m_preOverwriteName keeps the live path, and overwriteInTrashCan stores it on the
                // backup as m_preMoveName.
                l_tmpFile.m_preOverwriteName = l_file.getName();
                l_tmpFile.setName( "/"+FileSystemUtil.getBaseName(l_tmpFile.getName().
                    substring(0,l_tmpFile.getName().lastIndexOf("_"))));
                p_context.putDirectoryEntryIntoCache(l_tmpFile);

                // With the overwrite flag, internalDeleteNode goes to overwriteInTrashCan and
                // returns the backup's path, which the changed event below carries.
                l_toTrashcanPath = l_tmpFile.internalDeleteNode(l_trashcanPath,true,true, l_entryID);
            }
            finally
            { l_tmpFile.getContext().setFileSystemSecurityManager6(l_secmgr); }

            // quota for the new content
            l_file.allocateQuota(p_newBlob.getSize(),null);

            // Access logs are copied from the old entry to the new one.
            AccessLogger.copyLogEntries(l_tmpFile,l_file,p_context);

            p_context.putDirectoryEntryIntoCache(l_file);
        }
        else // there's no trashcan, so just do an update
        {
             // With no trashcan, this same object is updated and the latest revision's content is
             // replaced.
             p_file.lockAndMarkForChange();
            long l_newFileSize = p_newBlob.getSize();

             p_file.m_contentType=p_mimeType;
            p_file.m_fileSize=l_newFileSize;

            p_file.m_lastUpdateDate=l_rightNow;
            p_file.m_lastUpdatedBy=l_user;

            // The latest revision object is captured before overwriteRevision and put back in the
            // cache afterwards under its version number.
            Revision l_rev = p_file.getLatestRevision();

            p_file.overwriteRevision(p_newBlob);

            // reset the cache
            p_file.addRevisionToCache(l_rev);
            l_file=p_file;
        }
        // The trash path is empty when there was no trashcan.
        p_context.addEvent(new FileSystemEntryChangedEventImpl(l_file, l_toTrashcanPath), true);
        return l_file;
    }

    private void putToRevisionable(BinaryObject p_newBlob, ContextImpl p_context)
        throws VersionException, InvalidRequestException, StorageServerException,
            EntryConditionsException, EntryWriteException, EntryLockedException, QuotaExceededException
    {
        // A working checkout sends the write to the working version; if that target cannot be set,
        // VersionException(1) is thrown.
        if (isCheckedOutWorking())
        {
            try { setFileVersionTargetToWorking(); }
            catch (RevisionNotFoundException l_rnfe)
            { throw new VersionException(1,p_context); }
        }

        // Checkout state is read before versionWriteStart, because an automatic checkout started
        // there would make isCheckedOut true. Only an explicit checkout has the blob overlaid; an
        // automatic checkout already built its new revision from the blob.
        boolean l_isExplicitCheckout = isCheckedOut();
        versionWriteStart(p_newBlob);

        // if there was an explicit checkout, this just has to overlay the current revision...
        if (l_isExplicitCheckout) { overlayRevision(p_newBlob); }

        // Checks in an automatic checkout unless it waits for unlock.
        versionWriteEnd();
    }

    private void addRevisionToCache(Revision p_revision) throws StorageServerException
    {
        // Keyed by the revision's own version number, so a later getRevision for that number
        // returns this object.
        if (m_revisions==null) { m_revisions=new IntHashtable(); }
        m_revisions.put(p_revision.getVersion(), p_revision);
    }

    /************************************************************
     *   standard move methods
     ************************************************************/
    private void standardMove(String p_toParent,String p_toName,boolean p_overwrite,TRASH_OP p_trashOp, boolean p_manageSize,long p_totalFileSize, boolean p_recursed, String p_initialTargetParent)
        throws StorageServerException, EntryLockedException, EntryWriteException, QuotaExceededException,
            EntryConditionsException, InvalidRequestException, VersionException
    {
        p_toParent = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_toParent);

        // Parent lookup for the move target.
        Directory l_parent = (Directory)DirectoryEntry.find(m_virtualServer,p_toParent,false,m_context);

        if (l_parent == null)
        {
            throw new StorageServerException("File:978",m_context);
        }

        p_toParent=l_parent.getName();

        // common parent used for the quota allocation
        String l_commonParent = getNearestCommonParentPath(l_parent);
        // The source parent and the initial target parent decide isRename, which controls the
        // owner and permission changes below.
        String l_fromParent = FileSystemUtil.getParentFullName(getName());
        boolean l_isRename = isRename(p_initialTargetParent, l_fromParent, p_toParent);

        // Name, file name and parent ID change in memory; postChanges below writes them together
        // with the new path ID, owner and trash path.
        setName(p_toParent  + "/" + p_toName);
        setFileName(p_toName);
        setParentID(l_parent.getID());
        // The class is checked again for the new parent, except for recursive children and trash
        // moves.
        if (!p_recursed && p_trashOp != TRASH_OP.TRASH) {
            try
            {
                resetDocumentClass();
            }
            catch (BridelinException l_xe)
            {   if (l_xe instanceof StorageServerException) { throw (StorageServerException)l_xe; }
                throw new StorageServerException("File:2106", l_xe, m_context);
            }
        }
        // Each move gets a new path ID.
        try { setPathID(SequenceGenerator.getNextval("xyf_urls")); }
        catch (InternalException l_ie)
                { throw new StorageServerException("File:1614", l_ie, m_context); }

        // The original owner is kept so mergePermissionsForCollaboration can still grant them
        // rights after ownership passes to the new parent's owner.
        int l_originalOwnerInternalPrincipalID = m_ownerPrincipalID;
        if (p_trashOp == TRASH_OP.NONE && (Parameters.getOwnerDeterminationMethod() == 0 ||
                                           Parameters.getOwnerDeterminationMethod() == 2 ) &&
            !l_isRename) {
            m_ownerPrincipalID = l_parent.m_ownerPrincipalID;
        }
        // The trash destination follows the new parent.
        m_trashcanPath = l_parent.m_trashcanPath;
        // This must come before mergePermissionsForCollaboration
        postChanges(true);

        if (p_manageSize)
        {
            // Charges the size back at the same common parent that moveNode released it from.
            allocateQuota(p_totalFileSize,l_commonParent);
        }

        // cache this and set the locks of the new parent
        m_context.putDirectoryEntryIntoCache(this);
        // Locks come from the new parent, replacing those inherited from the old one.
        copyLocks(l_parent, false);
        if (p_trashOp == TRASH_OP.NONE && (Parameters.getOwnerDeterminationMethod() == 2 &&
                                           !l_isRename)) {
            Directory l_initialParent = (Directory)DirectoryEntry.find(m_virtualServer,p_initialTargetParent,false,m_context);
            mergePermissionsForCollaboration(l_initialParent, l_originalOwnerInternalPrincipalID);
        }
        // Applies the trash or restore permission changes; nothing happens for TRASH_OP.NONE.
        commonTrashLogic(p_recursed,l_parent,p_trashOp);
    }

    private void commonTrashLogic(boolean p_recursed, Directory l_parent, TRASH_OP p_trashOp) throws StorageServerException
    {
        // Trash: under admin rights, give the owner and the deleter read access on the trash
        // directory when configured, save the original owner and permissions in properties,
        // inherit from the trash parent, give read back to the kept principals, then give
        // ownership to the trash parent's owner.
        if (p_trashOp == TRASH_OP.TRASH )
        {
            FileSystemSecurityManager6 l_secmgr = null;
            try
            {
                l_secmgr = m_context.getContextFileSystemSecurityManager6();
                m_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
                String l_orginalOwnerPrincipalId = this.getOwnerPrincipalID();
                // make sure the owner and the deleter can read the trash directory
                if ( !p_recursed && InternalUsersUtil.addTrashPermissionsForUser(getAccessingUser()) ) {
                    Principal l_deleterPrincipal = this.getAccessingUser();
                    String l_deleterPrincipalId = l_deleterPrincipal.getPrincipalID();
                    Principal l_ownerPrincipal = getOwnerPrincipal();
                    if ( l_ownerPrincipal != null ) {
                        if ( !getContextImpl().isEntryReadable(l_parent, l_ownerPrincipal)) {
                            AccessControlEntry l_orginalownerace = l_parent.findPrincipalAccessControlEntry(l_orginalOwnerPrincipalId);
                            l_orginalownerace.setReadable(true);
                        }
                    }
                    if ( !getContextImpl().isEntryReadable(l_parent, l_deleterPrincipal ) ) {
                        AccessControlEntry l_deleterace = l_parent.findPrincipalAccessControlEntry(l_deleterPrincipalId);
                        l_deleterace.setReadable(true);
                    }
                }
                // The saved owner and permissions are what the RESTORE branch reads back.
                setTrashProperties(l_orginalOwnerPrincipalId);
                setTrashPropertyForPermissions();
                AccessControlEntry[] l_aces = new AccessControlEntry[0];
                // decide whose read permissions are retained in the trash
                switch(Parameters.getTrashRetainReadPermissions()){
                    case ALL_PREVIOUS: l_aces = findAllPrincipalAccessControlEntry(); break;
                    case DELETER: l_aces = new AccessControlEntry[1];
                                  l_aces[0] = this.findPrincipalAccessControlEntry(this.getAccessingUser().getPrincipalID()); break;
                    case NOBODY: l_aces = new AccessControlEntry[0]; break;
                    default: break;
                }
                List<String> l_list = new ArrayList<String>();
                for (AccessControlEntry l_ace : l_aces){
                    // Under DELETER the deleter keeps read even without it before; under the other
                    // settings only principals that could read before keep it.
                    if (l_ace.isReadable() || Parameters.getTrashRetainReadPermissions() == Parameters.TrashRetainReadPermissions.DELETER) {
                        l_list.add(l_ace.getPrincipalID());
                    }
                }
                // The principal list is built before inheritPermissionsFromParent replaces this
                // file's entries; read is then granted back to each one.
                this.inheritPermissionsFromParent(l_parent);
                for (Object l_prinId: l_list){
                    AccessControlEntry l_ace = this.findPrincipalAccessControlEntry((String)l_prinId);
                    l_ace.setReadable(true);
                }
                if (!l_orginalOwnerPrincipalId.equals(l_parent.getOwnerPrincipalID()))
                {
                    // The original owner should not lose Read permissions just because the owner is different...
                   AccessControlEntry l_orginalownerace = this.findPrincipalAccessControlEntry(l_orginalOwnerPrincipalId);
                   l_orginalownerace.setReadable(true);
                }
            }
            catch (BridelinException l_e)
            {   throw new StorageServerException("File:2276", l_e, m_context);
            }
            finally
            {
                if (l_secmgr!=null) { m_context.setFileSystemSecurityManager6(l_secmgr); }
            }
            // change the owner last...
            internalSetOwner (l_parent.getOwnerPrincipalID());
        } else if(p_trashOp == TRASH_OP.RESTORE) {
            // Restore: delete every current ACE, restore the owner saved at trash time if that
            // principal still exists, then apply each saved permission string.
            FileSystemSecurityManager6 l_secmgr = null;
            try
            {
                l_secmgr = m_context.getContextFileSystemSecurityManager6();
                m_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
                // Don't propogate permission Changes to Children for Restoring from trash
                AccessControlEntry[] l_aces = this.findAllPrincipalAccessControlEntry();
                for (AccessControlEntry l_ace : l_aces){
                    this.deleteAccessControlEntry(l_ace.getPrincipalID());
                }
                PropertyDefinition l_ownerDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer",
                    "XY_TRASH_ORIGINAL_OWNER", this.getContext());
                StringProperty l_ownerProp = (StringProperty) this.getProperty(l_ownerDef, false, this.getContext());
                if ( l_ownerProp != null ) {
                    String l_ownerPrincipalId = l_ownerProp.getValue();
                    if (PrincipalManager.findPrincipalBase(l_ownerPrincipalId) != null){
                       this.internalSetOwner(l_ownerPrincipalId);
                    }
                }
                PropertyDefinition l_userPermDef = TrashUtil.getTrashOriginalPermissionUsersPropertyDef(this.m_context);
                StringArrayProperty l_userPermProp = (StringArrayProperty)this.getProperty(l_userPermDef, false, this.getContext());
                String[] l_users = l_userPermProp != null ? l_userPermProp.getStringValues() : null;
                PropertyDefinition l_permDef = TrashUtil.getTrashOriginalPermissionsPropertyDef(this.m_context);
                ShortStringArrayProperty l_permProp = (ShortStringArrayProperty)this.getProperty(l_permDef, false, this.getContext());
                String[] l_permissions = l_permProp != null ? l_permProp.getStringValues() : null;
                // The saved lists must both exist and have the same length; otherwise no saved
                // permissions are applied and the file keeps no ACEs.
                if (l_users != null && l_permissions != null && (l_users.length == l_permissions.length))
                {
                    for(int i=0; i< l_users.length; i++){
                        String l_principalId = l_users[i];
                        AccessControlEntry l_ace = this.findPrincipalAccessControlEntry(l_principalId);
                        if (l_ace != null)
                        {
                            // Each saved string holds up to four Y/N characters for read, write,
                            // delete and permission, in that order. For example "YNNY" gives read
                            // and permission, and missing characters stay false.
                            boolean[] l_vals = {false,false,false,false};
                            for (int l_count=0; l_count < l_permissions[i].length() && l_count < 4; l_count++)
                            {
                                l_vals[l_count] = ('Y' == l_permissions[i].charAt(l_count));
                            }
                            l_ace.setAccessControlEntry(l_vals[0], l_vals[1], l_vals[2], l_vals[3]);
                        }
                    }
                }
            }catch (BridelinException l_e)
            {
                throw new StorageServerException("File:2325", l_e, m_context);
            }finally{
                if (l_secmgr != null) {m_context.setFileSystemSecurityManager6(l_secmgr);}
            }
            // The trash properties are removed once the restore is done.
            this.removeTrashProperties();
        }
    }

    private void setTrashPropertyForPermissions() throws BridelinException
    {
        // Writes two parallel arrays: principal IDs, and four-letter Y/N strings at the same
        // index. An existing property is updated in place; a missing one is added.
        AccessControlEntry[] l_aces = findAllPrincipalAccessControlEntry();
        List<String> l_userslist = new ArrayList<String>();
        List<String> l_permlist = new ArrayList<String>();
        for (AccessControlEntry l_ace : l_aces)
        {
            l_userslist.add(l_ace.getPrincipalID());
            StringBuffer l_perm = new StringBuffer();
            l_perm.append(l_ace.isReadable() ? "Y" : "N");
                l_perm.append(l_ace.isWriteable() ? "Y" : "N");
                l_perm.append(l_ace.isDeleteable() ? "Y" : "N");
                l_perm.append(l_ace.isPermissionable() ? "Y" : "N");
                l_permlist.add(l_perm.toString());
        }
        String[] l_usersarr = new String[0];
        l_usersarr = l_userslist.toArray(l_usersarr);
        PropertyDefinition l_userPermDef = TrashUtil.getTrashOriginalPermissionUsersPropertyDef(this.m_context);
        StringArrayProperty l_userPermProp = (StringArrayProperty)this.getProperty(l_userPermDef, false, this.getContext());
        if ( l_userPermProp == null )
        {
            this.addStringArrayProperty(l_userPermDef, l_usersarr, false, this.m_context);
        } else {
            l_userPermProp.setStringValues(l_usersarr, false, this.m_context);
        }
        String[] l_permarr = new String[0];
        l_permarr = l_permlist.toArray(l_permarr);
        PropertyDefinition l_permDef = TrashUtil.getTrashOriginalPermissionsPropertyDef(this.m_context);
        ShortStringArrayProperty l_permProp = (ShortStringArrayProperty)this.getProperty(l_permDef, false, this.m_context);
        if ( l_permProp == null )
        {
            this.addShortStringArrayProperty(l_permDef, l_permarr, false, this.m_context);
        } else {
            l_permProp.setStringValues(l_permarr, false, this.m_context);
        }
    }

    /************************************************************
     *   cross-docstore move methods
     ************************************************************/
    private void crossDocstoreMove(String p_toParent,String p_toName,boolean p_manageSize,long p_totalSize,
        TRASH_OP p_trashOp, boolean p_recursed, String p_initialTargetParent)
        throws StorageServerException, EntryWriteException, EntryConditionsException, QuotaExceededException,
            NoSuchParentDirectoryException, RecursiveDeleteException, EntryDeleteException, EntryLockedException,
            InvalidRequestException, VersionException, InvalidTrashCanException, EntryOwnerException, InvalidClassificationActionException
    {
        if (XSSLog.m_bFileSysEntryTrace)
        {
            XSSLog.log(17,"File:1799","Cross-docstore move of "+
                this.getName()+" ("+getLocalEntryID()+") to "+p_toParent+"/"+p_toName);
        }

        p_toParent = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_toParent);

        // if a parent doesn't exist, throw, not create
        DirectoryEntry l_parent=DirectoryEntry.find(getVirtualServer(),p_toParent,false,m_context);

        // The target parent must already exist; it is not created.
        if (l_parent==null) {   throw new NoSuchParentDirectoryException(m_context);  }

        p_toParent=l_parent.getName();

        String l_fromParent = FileSystemUtil.getParentFullName(getName());
        boolean l_isRename = isRename(p_initialTargetParent, l_fromParent, p_toParent);
        // create the new entry in the target docstore with the appropriate owner,
        // then copy the revisions, properties, permissions, locks, subscriptions,
        // comments, logs and classification over and delete this entry

        int l_thisVersion = DEFAULT_VERSION;
        String l_destOwnerStringID;

        // The raw target is kept so both the source and the target can be pointed back at it after
        // the revision loop.
        try { l_thisVersion = m_thisVersion.getValue(); }
        catch (NoValueException l_nve) { throw new StorageServerException("File:2029", l_nve, m_context);  }

        try
        {
            // When getOwnerDeterminationMethod returns 0 or 2, a move takes the new parent's owner
            // but a rename keeps the current owner; otherwise the owner stays.
            if (Parameters.getOwnerDeterminationMethod() == 0 ||
                Parameters.getOwnerDeterminationMethod() == 2  ) {
                if (l_isRename) {
                    // preserve the owner setting if it is a rename
                    l_destOwnerStringID=this.getOwnerPrincipalID();
                } else {
                    l_destOwnerStringID=l_parent.getOwnerPrincipalID();
                }
            } else {
                l_destOwnerStringID=this.getOwnerPrincipalID();
            }

            // Owner, last updater and creator are resolved to internal IDs in the destination
            // docstore.
            int l_destInternalOwnerID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(
                l_parent.getDocstoreName(), l_destOwnerStringID, getContext());

            int l_destUser = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(
                l_parent.getDocstoreName(), getLastUpdatedBy(), getContext());

            int l_destCreatedBy = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(
                l_parent.getDocstoreName(), getCreatedBy(), l_parent.getContext());
            // A new path ID and a new file ID are assigned, while the entry ID carries over.
            int l_pathID = SequenceGenerator.getNextval("xyf_urls");
            File l_target = (File)
                populateDirectoryEntry (
                    l_parent.getVirtualServer(),
                    p_toParent+"/"+p_toName,
                    l_destInternalOwnerID,
                    l_parent.getContext(),
                    m_type, // file
                    SequenceGenerator.getNextval("xyf_files"),
                    l_parent.getID(), // new parent
                    m_contentType,
                    m_contentLanguage,
                    isRevisionable(),
                    m_ownerDeleteable,
                    m_ownerWriteable,
                    m_ownerChildInheritDeleteable,
                    m_ownerChildInheritWriteable,
                    m_creationDate,
                    l_destCreatedBy,
                    m_lastUpdateDate,
                    l_destUser,
                    m_userReadable,
                    m_userWriteable,
                    m_userDeleteable,
                    m_userPermissionable,
                    m_userChildInheritReadable,
                    m_userChildInheritWriteable,
                    m_userChildInheritDeleteable,
                    m_userChildInheritPermissionable,
                    m_fileSize,
                    m_quota,
                    m_quotaProtected,
                    m_logging,
                    m_hasLocks,
                    m_hasDeadProperties,
                    m_latestVersion,
                    l_parent.m_trashcanPath,
                    getName(),
                    m_highestVersion,
                    m_hasSubscriptions,
                    1,
                    l_parent.getDocstoreName(),
                    calculateCheckoutFlags(),
                    l_pathID, // NEW PATHID
                    m_lifecycleState,
                    m_entryID
                    );

            // Quota for the file's total size is charged on the new entry.
            if (p_manageSize) { l_target.allocateQuota(p_totalSize,null); }

            // do the inserts
            l_target.commonInsertLogic((DirectoryEntry)null, false, false);

            // load all the valid versions into the revision cache
            for (int i=1;i<=m_highestVersion; i++)
            {
                // Every valid version is loaded into the cache first, because the copy loop below
                // walks m_revisions and would otherwise miss revisions that were never read.
                if (isVersionValid(i)) { getRevision(i); }
            }

            // load the working revision too
            if (isCheckedOutWorking()) { getRevision(WORKING_VERSION); }

            // copy current properties
            l_target.copyProperties(this,DEFAULT_VERSION,true);

            // copy over every revision (and the props)
            l_target.m_revisions=new IntHashtable();
            // Each cached revision is duplicated into the new docstore under the same number, and
            // its per-version properties are copied by pointing the target at that version.
            IntEnumeration l_keys = m_revisions.keys();
            Revision l_fromRev;
            Revision l_toRev = null;
            while (l_keys.hasMoreElements())
            {
                int l_key = l_keys.nextElement();
                l_fromRev=(Revision)m_revisions.get(l_key);

                l_toRev = Revision.duplicateInNewDocstore(l_target, l_fromRev);

                // add it to the stashed copy
                l_target.m_revisions.put(l_key,l_toRev);

                // copy all the revision's props
                l_target.setFileVersionTarget(l_fromRev.getVersion());
                l_target.copyProperties(this,l_fromRev.getVersion(),false);
            }

            // Both entries go back to the original target after the loop has moved the target's
            // pointer.
            setFileVersionTarget(l_thisVersion);
            l_target.setFileVersionTarget(l_thisVersion);

            // add the acls
            AccessControlEntry[] l_aclList = findAllPrincipalAccessControlEntry();
            // Each ACE is rebuilt on the target with its rights unchanged and its principal
            // resolved in the destination docstore.
            for (int i=0;i<l_aclList.length;i++)
            {
                AccessControlEntryImpl l_fromAcl=(AccessControlEntryImpl)l_aclList[i];
                AccessControlEntryImpl l_toAcl=new AccessControlEntryImpl(l_target,
                    PrincipalIDCache.getInternalPrincipalIDNoPrincipal(
                    l_parent.getDocstoreName(), l_fromAcl.getPrincipalID(), m_context),
                    l_fromAcl.isReadable(),
                    l_fromAcl.isWriteable(),
                    l_fromAcl.isDeleteable(),
                    l_fromAcl.isPermissionable());

                // skip the principal with internal id 4
                if ( PrincipalIDCache.getInternalPrincipalIDNoPrincipal(
                    l_target.getDocstoreName(), l_toAcl.getPrincipalID(), m_context ) != 4 ){
                    l_toAcl.doUpdate();
                }
            }

            // When getOwnerDeterminationMethod returns 2 and this is not a rename, collaboration
            // permissions are merged on the target, using the original owner's ID resolved in the
            // initial parent's docstore.
            if (Parameters.getOwnerDeterminationMethod() == 2 &&
                !l_isRename) {
                Directory l_initialParent = (Directory)DirectoryEntry.find(m_virtualServer,p_initialTargetParent,false,m_context);
                // the original owner's principal ID
        String l_principal =  PrincipalIDCache.getPrincipalID(this.getDocstoreName(), m_ownerPrincipalID, getContext()).getPrincipalID();
        // the original owner's internal principal id in the initial parent's docstore
        int l_originalOwnerInternalPrincipalID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(l_initialParent.getDocstoreName(), l_principal, getContext());
                l_target.mergePermissionsForCollaboration(l_initialParent, l_originalOwnerInternalPrincipalID);
        }
            // make all the locks the same...
            l_target.copyLocks(l_parent, false);

            // copy over the subscriptions
            l_target.moveSubscriptions(this);

            // copy over the comments
            l_target.copyComments(this);

            // copy over the access logs
            AccessLogger.moveLogEntriesAcrossDocstores(this,l_target, m_context);

            //    copy the document class (and retention)
            populateDocumentClass();
            // processDocumentClass can throw if the destination does not allow the class; its
            // return value is not used, so the target receives m_documentClass as it is.
            processDocumentClass((Directory)l_parent, m_documentClass, m_context);
            // The cross-docstore flag set to true makes checkForRetentionStep skip its permission
            // tests and makes internalSetRetentionSchedule skip recalculating permanence,
            // expiration, owner and template, so expiration and permanence are copied explicitly
            // next.
            l_target.internalSetDocumentClass(m_documentClass, true, true);
            RetentionSchedule l_retSchedule = getRetentionSchedule();
            l_target.internalSetRetentionSchedule(l_retSchedule, false, true);
            Timestamp l_expireDate = getExpirationTimestamp();
            l_target.internalSetExpirationTimestamp(l_expireDate, false, true);
            if (isPermanent())
            {
                l_target.internalSetPermanent(true, false, true);
            }

            // cache the target
            l_target.m_context.putDirectoryEntryIntoCache(l_target);
            if (p_trashOp == TRASH_OP.NONE && (Parameters.getOwnerDeterminationMethod() == 2 &&
                !l_isRename)) {
                Directory l_initialParent = (Directory)DirectoryEntry.find(m_virtualServer,p_initialTargetParent,false,m_context);
                mergePermissionsForCollaboration(l_initialParent, l_destInternalOwnerID);
            }
            // Trash or restore permission changes are applied to the new entry, not to this one.
            l_target.commonTrashLogic(p_recursed,(Directory)l_parent,p_trashOp);
        }
        catch (BridelinException l_xe)
        { throw new StorageServerException("File:1596",l_xe, m_context); }

        // do a final delete on self
        deleteNode(true,false,true);
    }

    /**
     *   overlay the current content
     */
    private void overlayRevision(BinaryObject l_newBinaryObject)
        throws StorageServerException, QuotaExceededException,  EntryLockedException, EntryConditionsException,
            EntryWriteException, InvalidRequestException
    {
        // Targets other than the working copy overlay the latest revision. The working copy uses a
        // new Revision object rather than the cached one.
        boolean l_bInPlace = true;
        Revision l_revision;
        if (getFileVersion()!=WORKING_VERSION) {
            l_revision = getRevision(DEFAULT_VERSION);
        } else {
            l_revision = new Revision(this,WORKING_VERSION);
            l_bInPlace = false;
        }

        // Only the size difference is charged to quota: old 1000 and new 1500 charges 500, and new
        // 800 charges -200.
        long l_oldSize=l_revision.getSize();
        long l_newSize = l_newBinaryObject.getSize();

        // check to make sure this is legit
        allocateQuota(l_newSize-l_oldSize,null);

        l_revision.overlayRevision(this,l_newBinaryObject);

        // File size and update time change only for in-place overlays; a working copy's size
        // reaches the file at check-in.
        if (l_bInPlace)
        {
            changeFileSize(l_newSize);
            // update the last update timestamp
            changeLastUpdateTimestamp(ServletUtil.getGMT());
        }
    }

    /**
     *   overwrite the current content
     */
    private void overwriteRevision(BinaryObject l_newBinaryObject)
            throws StorageServerException, QuotaExceededException, EntryLockedException,
                EntryConditionsException, EntryWriteException, InvalidRequestException
    {
         // -1 is DEFAULT_VERSION, that is the latest revision. Quota is charged by the size
         // difference, then the file size is updated.
         Revision l_revision = getRevision(-1);
        long l_oldSize = l_revision.getSize();
        long l_newSize = l_newBinaryObject.getSize();

        // check to make sure this is legit
        allocateQuota(l_newSize-l_oldSize,null);

         l_revision.overwriteRevision(this,l_newBinaryObject);
        changeFileSize(l_newSize);
    }

    private String internalDeleteNode(String p_trashcanPath,boolean p_manageSize, boolean p_isOverwrite, String p_entryId)
        throws StorageServerException, QuotaExceededException, EntryConditionsException,
            EntryLockedException, EntryDeleteException, RecursiveDeleteException, InvalidRequestException,
            VersionException, InvalidTrashCanException, EntryOwnerException
    {

        // With no trash path: measure the size while revisions still exist, skip the delete event
        // for overwrites, mark the row deleted, remove all revisions, and release quota if asked.
        // With a trash path, the file is copied into the trash (overwrite) or moved there
        // (delete).
        String l_return = "";
        // regular delete...
        if ((p_trashcanPath==null) || (p_trashcanPath.equals("")))
        {
            long l_fileSize = getTotalSize();

            if(!p_isOverwrite) {
                m_context.addEvent(createDeleteEvent(""), true);
            }
            this.m_deleted=true;
            commonDeleteLogic();

            Revision.deleteRevisions(this);
            if (p_manageSize)
            {
                allocateQuota(l_fileSize*-1,null);
            }
        }
        else
        {
            try
            {
                if(p_isOverwrite) {
                    l_return = overwriteInTrashCan(p_trashcanPath, p_entryId);
                } else {
                    moveToTrashCan(p_trashcanPath);
                }
            }
            catch (MoveCopyToSubdirectoryException l_mctse)
                { throw new StorageServerException("File:1725", l_mctse, m_context); }
        }
        return l_return;
    }

    /** Trash can overwrite method */
    private String overwriteInTrashCan(String p_trashCanPath, String p_entryID)
            throws StorageServerException
    {
        p_trashCanPath = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_trashCanPath);

        if (!InternalFileSystemUtil.isPathValid(p_trashCanPath,false))
        {
            throw new StorageServerException("Invalid trashcan path "+p_trashCanPath, m_context);
        }

        try {
            // lock
            lockAndMarkForChange();
            // The directory for overwritten files is named by TrashUtil under the trash path and
            // created if missing.
            String l_overwrite_dir_name = p_trashCanPath+"/"+
                TrashUtil.getOverwrittenFilesDirNameAndSetProperty(p_trashCanPath,
                getVirtualServer(), m_context);

            FileSystemEntry l_overwrittenfiles_entry =
                FileSystem.findEntry(getVirtualServer(), l_overwrite_dir_name, false, m_context);

            if ((l_overwrittenfiles_entry instanceof FileSystemDirectory))
            {   } // great.
            else
            {
                // create the overwritten files directory
                createTrashCanOverwriteDirectory(l_overwrite_dir_name);
            }

            String l_name = FileSystemUtil.getBaseName(getName());

            FileSystemEntry l_backup_file = FileSystem.findEntry(getVirtualServer(),l_overwrite_dir_name+"/"+l_name,
                false, m_context);

            // if a backup copy of another entry already uses this name, use a name with the entry id appended
            if ((l_backup_file instanceof FileSystemFile)) {
                PropertyDefinition l_entryIdPropDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer",
                    "XY_TRASH_ENTRY_ID", m_context);

                StringProperty l_entryIdProp = (StringProperty) l_backup_file.getProperty(l_entryIdPropDef,false,m_context);

                // If an existing backup with this base name belongs to another entry (its stored
                // entry ID differs), the name gets "_" plus this entry ID. A backup of the same
                // entry is reused and made revisionable, so the new copy is written to it as a
                // revision.
                if ((l_entryIdProp != null) && (p_entryID != null) && (!p_entryID.equalsIgnoreCase(l_entryIdProp.getValue()))) {
                    l_name = l_name + "_" + p_entryID;
                    l_backup_file = FileSystem.findEntry(getVirtualServer(),l_overwrite_dir_name+"/"+l_name,
                        false, m_context);
                }
                if (l_backup_file instanceof FileSystemFile) {
                    ((File)l_backup_file).setCheckConditions(false);
                    if (!((FileSystemFile)l_backup_file).isRevisionable()) {
                        ((FileSystemFile)l_backup_file).setFileRevisionable(true);
                    }
                }
            }
            String l_orginalOwnerPrincipalId = this.getOwnerPrincipalID();
            // Repeat the trash permission checks from commonTrashLogic because it could have been done on the trash directory and not here
            if ( InternalUsersUtil.addTrashPermissionsForUser(this.getAccessingUser())) {
                Directory l_trashdir = (Directory)FileSystem.findEntry(getVirtualServer(), p_trashCanPath, false, m_context);
                l_trashdir.setCheckConditions(false);
                Principal l_overwriterPrincipal = this.getAccessingUser();
                String l_overwriterPrincipalId = l_overwriterPrincipal.getPrincipalID();
                Principal l_ownerPrincipal = this.getOwnerPrincipal();
                if ( l_ownerPrincipal != null ) {
                    if ( !getContextImpl().isEntryReadable(l_trashdir, l_ownerPrincipal)) {
                        AccessControlEntry l_orginalownerace = l_trashdir.findPrincipalAccessControlEntry(l_orginalOwnerPrincipalId);
                        l_orginalownerace.setReadable(true);
                    }
                }
                if ( !getContextImpl().isEntryReadable(l_trashdir, l_overwriterPrincipal ) ) {
                    AccessControlEntry l_deleterace = l_trashdir.findPrincipalAccessControlEntry(l_overwriterPrincipalId);
                    l_deleterace.setReadable(true);
                }
                if ( ! (l_overwrittenfiles_entry instanceof FileSystemDirectory)) {
                    l_overwrittenfiles_entry =
                        FileSystem.findEntry(getVirtualServer(), l_overwrite_dir_name, false, m_context);
                }
                Directory l_overwrittenfiles_dir = (Directory)l_overwrittenfiles_entry;
                l_overwrittenfiles_dir.setCheckConditions(false);
                if ( l_ownerPrincipal != null ) {
                    if ( !getContextImpl().isEntryReadable(l_overwrittenfiles_dir, l_ownerPrincipal)) {
                        AccessControlEntry l_orginalownerace = l_overwrittenfiles_dir.findPrincipalAccessControlEntry(l_orginalOwnerPrincipalId);
                        l_orginalownerace.setReadable(true);
                    }
                }
                if ( !getContextImpl().isEntryReadable(l_overwrittenfiles_dir, l_overwriterPrincipal ) ) {
                    AccessControlEntry l_deleterace = l_overwrittenfiles_dir.findPrincipalAccessControlEntry(l_overwriterPrincipalId);
                    l_deleterace.setReadable(true);
                }
            }
            // Copies the latest version (-1) into the trash with overwrite on, as a TRASH
            // operation, with this file's owner. Recursed is true, so the name is not validated.
            copyNode(-1,getVirtualServer(),l_overwrite_dir_name,l_name, getOwnerPrincipalID(),1,true, DirectoryEntry.TRASH_OP.TRASH, true);

            String l_return = l_overwrite_dir_name+"/"+l_name;

            // now, get the object you just put in there, and set this property
            l_backup_file = FileSystem.findEntry(getVirtualServer(),
                l_overwrite_dir_name+"/"+l_name,false, m_context);

            // The backup gets the trash date set to now and the entry ID, and an oldest-version
            // date only if none exists yet.
            if( (l_backup_file instanceof File) ) {
                ((File)l_backup_file).setCheckConditions(false);
                // this is overwriting, set the property to the overwritten time
                PropertyDefinition l_datePropDef = TrashUtil.getTrashDatePropertyDef(m_context);
                final Timestamp l_now = ServletUtil.getGMT();
                TimestampProperty l_dateProp =
                    (TimestampProperty)l_backup_file.getProperty(l_datePropDef,false,m_context);
                if (l_dateProp==null) {
                    l_backup_file.addTimestampProperty(l_datePropDef,l_now,false,m_context);
                } else {
                    l_dateProp.setTimestampValue(l_now,false,getContext());
                }
                // set the entry id
                PropertyDefinition l_entryIdPropDef = TrashUtil.getTrashEntryIdPropertyDef(m_context);
                StringProperty l_entryIdProp =
                    (StringProperty)l_backup_file.getProperty(l_entryIdPropDef,false, m_context);

                // A missing entry-ID property with no entry ID to store is an error.
                if ((l_entryIdProp == null) && (p_entryID != null)) {
                    l_backup_file.addStringProperty(l_entryIdPropDef, p_entryID, false, m_context);
                } else if (l_entryIdProp == null) {
                    throw new StorageServerException("DirectoryEntry:2852:"+p_trashCanPath+" XX "+p_entryID,m_context);
                } else  {
                    l_entryIdProp.setPropertyValue(p_entryID, false, m_context);
                }
                // set the oldest timestamp
                PropertyDefinition l_oldestDatePropDef = TrashUtil.getTrashOldestVerDatePropertyDef(m_context);
                TimestampProperty l_oldestDateProp =
                    (TimestampProperty)l_backup_file.getProperty(l_oldestDatePropDef,false, getContext());
                if (l_oldestDateProp == null) {
                    l_backup_file.addTimestampProperty(l_oldestDatePropDef, l_now, false, getContext());
                }
                // remember the name before the overwrite
                ((File)l_backup_file).m_preMoveName = getPreOverwriteName();


                // The backup inherits from the overwritten-files directory; read is then granted
                // to every principal that could read the live file, and to the original owner.
                l_overwrittenfiles_entry = FileSystem.findEntry(getVirtualServer(), l_overwrite_dir_name, false, m_context);
                ((File)l_backup_file).inheritPermissionsFromParent((DirectoryEntry)l_overwrittenfiles_entry);
                AccessControlEntry[] l_aces = this.getPrincipalAccessControlEntries();
                // Don't propogate permission Changes to Children for Overwriting in trash.
                for (AccessControlEntry l_ace : l_aces ) {
                    if ( l_ace.isReadable()) {
                        AccessControlEntry l_toace = l_backup_file.getAccessControlEntry(l_ace.getPrincipalID());
                        l_toace.setReadable(true);
                    }
                }
                if (!((File)l_backup_file).getOwnerPrincipalID().equals(l_orginalOwnerPrincipalId))
                {
                    // The original owner should not lose Read permissions just because the owner is different...
                   AccessControlEntry l_orginalownerace = l_backup_file.getAccessControlEntry(l_orginalOwnerPrincipalId);
                   l_orginalownerace.setReadable(true);
                }
            }
            // now it should be in place, do the logical delete...
            deleteNode(true,true,true);
            return l_return;
        } catch (BridelinException l_e ) {
            if (l_e instanceof StorageServerException) { throw (StorageServerException) l_e; }
            throw new StorageServerException("DirectoryEntry:4034:"+l_e.getStackTraceAsString(), l_e, m_context);
        }
    }


    private void createTrashCanOverwriteDirectory(String p_overwriteDirPath)
        throws StorageServerException, InvalidRequestException, InvalidTrashCanException
    {
        p_overwriteDirPath = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_overwriteDirPath);

        // trashname is the pathname of the trash dir
        String l_trashname = FileSystemUtil.getParentFullName(p_overwriteDirPath);

        // If the trash directory is not found, its parent is looked up and the lookup repeated;
        // the lookup inside the insert block below decides whether it has to be created.
        DirectoryEntry l_trashdir =
            DirectoryEntry.find(m_virtualServer,l_trashname, true, m_context);

        // the trashdirectory may not be there, either...
        if (l_trashdir == null)
        {
            DirectoryEntry.find(m_virtualServer,FileSystemUtil.getParentFullName(l_trashname), true, m_context);
            // try it again after looking up its parent
            l_trashdir =
                DirectoryEntry.find(m_virtualServer,l_trashname, true, m_context);
        }

        // now see if this path exists;
        boolean l_found = false;
        DirectoryEntry l_overwriteDir =
            DirectoryEntry.find(m_virtualServer,p_overwriteDirPath, true, m_context);

        if (l_overwriteDir!=null)
        {
            l_found=true;
            // A file that sits at the directory path is deleted under admin rights, and the
            // directory is then created in its place.
            if (l_overwriteDir instanceof File)
            {
                FileSystemSecurityManager6 l_secmgr = getContext().getContextFileSystemSecurityManager6();

                try {
                    l_overwriteDir.m_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
                    l_overwriteDir.deleteNode(false,true,false);
                }
                catch (Exception l_e)
                { throw new StorageServerException("File:2695", l_e, m_context); }
                finally
                { l_overwriteDir.m_context.setFileSystemSecurityManager6(l_secmgr); }

                l_found=false;
            }
        }

        // doesn't exist or was a file, so do an insert
        if (!l_found)
        {
            FileSystemSecurityManager6 l_secmgr = m_context.getContextFileSystemSecurityManager6();
            m_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
            try
            {
                // make sure the dir exists
                l_trashdir = DirectoryEntry.find(m_virtualServer,l_trashname, true, m_context);

                // doesn't exist...
                if (l_trashdir == null)
                {
                    // createTrashCan builds the missing trash directory, which must then be found
                    // or the method throws.
                    createTrashCan(FileSystemUtil.getParentFullName(p_overwriteDirPath));
                    l_trashdir = DirectoryEntry.find(m_virtualServer,
                        FileSystemUtil.getParentFullName(p_overwriteDirPath),true,m_context);
                    if (l_trashdir==null)
                    { throw new StorageServerException("File:2719",m_context); }
                }

                // The new directory gets the trash directory's owner.
                String l_parentOwnerPrincipalID =
                    PrincipalIDCache.getPrincipalID(getDocstoreName(), l_trashdir.m_ownerPrincipalID, m_context).getPrincipalID();

                l_trashdir.setCheckConditions(false);
                // The root directory cannot hold the overwritten-files directory.
                if (l_trashname.equals("/"))
                    { throw new InvalidTrashCanException("File:2729", m_context); }

                        // Created as a TRASH operation with IGNORE normalization, then given the
                        // trash directory's own trash path.
                        l_overwriteDir = (DirectoryEntry)Directory.create(
                    m_virtualServer,
                    FileSystemUtil.getParentFullName(p_overwriteDirPath),
                    FileSystemUtil.getBaseName(p_overwriteDirPath),
                    m_context,
                    null,
                    false,
                    false,
                    null,
                    null,
                    DirectoryEntry.TRASH_OP.TRASH,
                    false,
                    false,
                    l_parentOwnerPrincipalID, // just make it the same owner
                    0,
                    null,
                    null,
                    false,
                    -1,
                    null,
                    null,
                    FileSystem.UnicodeNorm.IGNORE);
                // set the trashcan path
                l_overwriteDir.setCheckConditions(false);
                ((Directory)l_overwriteDir).changeTrashcan(((Directory)l_trashdir).getTrashcanPath());
            }
            catch (BridelinException l_xe)
            {
                if (l_xe instanceof InvalidTrashCanException) { throw (InvalidTrashCanException)l_xe; }
                if (l_xe instanceof InvalidRequestException) { throw (InvalidRequestException)l_xe; }
                if (l_xe instanceof StorageServerException) { throw (StorageServerException)l_xe; }
                throw new StorageServerException("File:2736:"+l_xe.getStackTraceAsString(), l_xe, m_context);
            }
            finally
            { m_context.setFileSystemSecurityManager6(l_secmgr); }
        }
    }

    private String getDocStoreName() throws StorageServerException
    {
        FileSystemTopLevelDirectory l_tld = null;
        // Resolves the docstore through this file's top-level directory; a missing one throws.
        l_tld = TopLevelDirectory.find(getVirtualServer(), FileSystemUtil.getTopLevelDirectory(getName()), getContext());

        if (l_tld==null)
        { throw new StorageServerException("File:1578",getContext()); }
        return l_tld.getDocumentStoreName();
    }

    private void changeLogging(boolean p_logging)
        throws StorageServerException
    {
        // Does nothing when the flag is unchanged. Otherwise it adds an enabled or disabled event,
        // adds a property-changed event and updates the context's own copy of the flag.
        if (m_logging!=p_logging)
        {
            lockAndMarkForChange();
            m_logging=p_logging;

            if (p_logging) {
                m_context.addEvent(new FileSystemEntryLoggingEnabledEventImpl(this), true);
            } else {
                m_context.addEvent(new FileSystemEntryLoggingDisabledEventImpl(this), true);
            }

            FileSystemEntryPropertyChangedEventImpl l_event = new FileSystemEntryPropertyChangedEventImpl(
            this,AccessLoggingProperty.ACCESS_LOGGING.getPropertyID(), (p_logging)?"1":"0");
            m_context.addEvent(l_event, true);

            // update the logging flag in the context instead of re-querying the DB
            m_context.setLogging(this,p_logging);
        }

    }

    /**
     *   called when a file checked out in place is checked back in
     */
    private void checkInInPlace()
        throws StorageServerException, VersionException, EntryLockedException,
            EntryWriteException, EntryConditionsException, InvalidRequestException
    {
        checkAllForWrite();

        // A check-in in place needs write rights and an in-place checkout; anything else gets
        // VersionException(1).
        if (!isCheckedOutInPlace())
        {
            throw new VersionException(1, getContext());
        }
        else
        {
            lockAndMarkForChange();

            clearCheckoutFlags();
            // mark that this event was checkin
            m_context.addEvent(new FileSystemEntryChangedEventImpl(this, ""), true);
        }
    }

    private void clearCheckoutFlags()
    {
        // Clears all four checkout flags; callers take the row lock first.
        m_isCheckedOut.setValue(false);
        m_isAutoCheckout=false;
        m_checkInOnUnlock=false;
        m_checkedOutInPlace=false;
    }

    /**
     *   create a new revision for the checkout in place and
     *      set the checked out flags....
     */
    private void internalCheckOutInPlace(boolean p_bExplicit, boolean p_bLocked, BinaryObject p_sourceBlob)
        throws  StorageServerException, VersionException,
            QuotaExceededException, EntryConditionsException,
            EntryWriteException, EntryLockedException, InvalidRequestException
    {
        // canBeCheckedOutInPlace throws for an explicit request on a checked-out file and returns
        // false for an implicit one. That false result is reported as VersionException(6) for a
        // working checkout.
        if (canBeCheckedOutInPlace(p_bExplicit))
        {
            // lock
            lockAndMarkForChange();
            int l_oldRevisionNumber = getFileVersion();
            Revision l_oldRevision = getRevision(l_oldRevisionNumber);
            Revision l_newRevision = null;

            // Quota is charged for the new revision: the incoming blob's size, or the old
            // revision's size when copying.
            allocateQuota(p_sourceBlob!=null?p_sourceBlob.getSize():l_oldRevision.getSize(),null);

            if (p_sourceBlob!=null)
            {
                // An automatic checkout caused by a write builds the new revision straight from
                // the incoming blob, while an explicit checkout copies the old revision.
                l_newRevision = Revision.createRevision(this, p_sourceBlob);
            }
            else
            {
                // just a straight copy of the old revision
                l_newRevision = l_oldRevision.copyRevision(true);
            }

            // so cache it
            addRevisionToCache(l_newRevision);

            // set the checked out flags
            setCheckOutInPlace(p_bExplicit,p_bLocked);

            // copy the properties from the old version to the new version
            copyVersionProperties(l_oldRevisionNumber, l_newRevision.getVersion(), m_context);
        }
        else
        {
            if (isCheckedOutWorking())
            {
                throw new VersionException(6,getContext());
            }
            else
            {
                throw new StorageServerException("File:1755 -- unexplained implicit checkout failure",getContext());
            }
        }
    }

    /**
     *   checks that a file can be uploaded into the given parent under the given name
     *   and returns the available quota
     */
    private static long fileUploadSetup(VirtualServer p_virtualServer, String p_parentEntryName,
        String p_name, ContextImpl p_context, boolean p_overwrite, TRASH_OP p_trashOp)
        throws DuplicateEntryException, StorageServerException, EntryWriteException, EntryLockedException,
            NoSuchParentDirectoryException, EntryConditionsException, InvalidRequestException
    {
        // Shared by create and copy to check a destination and return its free quota.
        p_parentEntryName = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_parentEntryName);

        long l_availableQuota = 0L;

        // the parent dir doesn't exist...
        DirectoryEntry l_parent = DirectoryEntry.find(p_virtualServer, p_parentEntryName, false, p_context);
        if (l_parent == null) {
            throw new NoSuchParentDirectoryException(p_context);
        }

        p_parentEntryName = l_parent.getName();
        String l_direntName = p_parentEntryName + "/" + p_name;

        // check the quota info for the parent dir
        l_availableQuota=setupQuotaCheck(p_parentEntryName,p_virtualServer, p_context);

        DirectoryEntry l_dirent= DirectoryEntry.find(p_virtualServer, l_direntName, false, p_context) ;

        if (l_dirent!=null)
        {
            if (l_dirent instanceof NullResource) {
                if (!(p_trashOp == TRASH_OP.TRASH)) {
                    // Here we have to check to write on the single entry rather than the parent.
                    // This is because the parent may be locked if, say, the file is a child of
                    // an exclusive-locked NullResource.  The lock is going to be released by the
                    // create file, so we should be ok in this situation.
                    l_dirent.checkAllForWrite();
                }
               // A null resource returns at once, without the duplicate, lock and revisionable
               // checks below.
               return l_availableQuota;
            } else if (l_dirent instanceof Directory)  {
                // Checks run in order: directory conflict, duplicate (only when the entry is
                // writable and overwrite is off), write rights, then lock. An unwritable file
                // therefore gets EntryWriteException even when overwrite is off.
                throw new DuplicateEntryException("can't upload a file over a directory", p_context);
            } else if (!p_overwrite && p_context.isEntryWriteable(l_dirent)) {
                // file exists and overwriting is not allowed
                throw new DuplicateEntryException(p_context);
            } else if (!p_context.isEntryWriteable(l_dirent)) {
                throw new EntryWriteException(l_dirent.getVirtualServer(),
                    l_dirent.getName(), p_context);
            } else if (!p_context.isEntryUnlocked(l_dirent)) {
                throw new EntryLockedException(l_dirent.getVirtualServer(),
                    l_dirent.getName(), p_context);
            }

            if (!(p_trashOp == TRASH_OP.TRASH)) {
                // need to check for conditions, etc
                l_dirent.checkAllForWrite();
            }

            // Replacing a non-revisionable file frees its current size, so that size is added to
            // the free quota; Long.MAX_VALUE is left unchanged so the sum cannot overflow. For
            // example, 100 free plus a 40-byte old file gives 140.
            if (!((File)l_dirent).isRevisionable())
            {
                 // the existing content will be replaced, so its size becomes available
                if (l_availableQuota<Long.MAX_VALUE)
                {
                    l_availableQuota+=l_dirent.getTotalSize();
                }
            }
        }
        else
        {
            if (!(p_trashOp == TRASH_OP.TRASH)) {
                // need to check for conditions, etc
                l_parent.checkAllForWrite();
            }
        }
        return l_availableQuota;
    }

    private static long setupQuotaCheck(String p_parentEntryName,VirtualServer p_virtualServer,
        Context p_context)
        throws NoSuchParentDirectoryException, InvalidRequestException, StorageServerException
    {
        // The parent must exist and be a Directory.
        DirectoryEntry l_parent = DirectoryEntry.find(p_virtualServer, p_parentEntryName, false,
            (ContextImpl)p_context);

        if (l_parent == null) {
            throw new NoSuchParentDirectoryException(p_context);
        }

        if (!(l_parent instanceof Directory)){
            // parent not a directory
            throw new NoSuchParentDirectoryException(p_context);
        }

        long l_availableQuota=((Directory)l_parent).getAvailableDirectoryQuota();
        return l_availableQuota;
    }

    /**
     * Return whether or not the targeted version is the latest version
     * @return true if this is the latest version, false if not
     */
    private boolean isLastVersionTarget()
    {
        // Unset or equal to the latest version.
        return (m_thisVersion.valueEquals(File.DEFAULT_VERSION)|| m_thisVersion.valueEquals(getLatestFileVersion()));
    }

    private boolean isCheckinOnUnlock()
    {
        return m_checkInOnUnlock;
    }

    private boolean isCheckinOnWriteEnd()
    {
        // An automatic checkout is checked in at write end only when it is not waiting for unlock.
        if (isCheckinOnUnlock()) return false;
        return m_isAutoCheckout;
    }

    /** add a lock to the working resource locks */
    private void addWorkingResourceLock(Lock p_lock)
    {
        // Keyed by lock ID, matching the key used to remove it from the regular table.
        m_hashWorkingLock.put(p_lock.getID(),p_lock);
    }

    private boolean canBeCheckedOutInPlace(boolean p_bExplicit) throws VersionException
    {
        // An explicit checkout of a file that is already checked out throws; an implicit one just
        // gets false.
        if (p_bExplicit && isCheckedOut()) {
                throw new VersionException(0,getContext());
        }
        return !isCheckedOut();
    }

    private void setCheckOutInPlace(boolean p_bExplicit, boolean p_bLocked) throws StorageServerException,
        VersionException
    {
        // if explicit is false, then it's an automatic checkout caused by a write
        if (!canBeCheckedOutInPlace(p_bExplicit))
            throw new StorageServerException("File:182",getContext());

        lockAndMarkForChange();
        m_isCheckedOut.setValue(true);
        m_checkedOutInPlace = true;
        // Implicit checkouts set AUTO_CHECKOUT, and if the file was locked also CHECKIN_ON_UNLOCK,
        // which moves the check-in from versionWriteEnd to checkDeltaVUnlock.
        if (!p_bExplicit)
        {
            m_isAutoCheckout=true;
            if (p_bLocked) m_checkInOnUnlock=true;
        }
    }

    /** Set the content language. Valid language tags are defined by RFC 1766 and presumably its successor RFC 3066.
     */
    private void changeContentLanguage(String p_language)
        throws StorageServerException, InvalidRequestException
    {
        // Changes only when the value actually differs, with null counted as a value: null to "en"
        // and "en" to null change, while null to null and "en" to "en" do not, so an unchanged
        // value takes no row lock.
        if(p_language!=null && !p_language.equals(m_contentLanguage) ||
            p_language==null && m_contentLanguage!=null) {
            lockAndMarkForChange();
            m_contentLanguage=p_language;
        }
    }

    private boolean isVersionValid(int p_version)
        throws StorageServerException
    {
        // Fast cases that need no storage lookup: the latest version, unset, the current target,
        // and the working version during a working checkout.
        if ((p_version == m_latestVersion)
            || (p_version == DEFAULT_VERSION)
            || (m_thisVersion.valueEquals(p_version)))
        { return true; }

        if ((p_version == WORKING_VERSION) && (isCheckedOutWorking()))
        { return true; }

        // Any other number is checked against the stored revisions.
        return Revision.isRevisionValid(this,p_version);
    }

    public void internalSetDocumentClass(DocumentClass p_docClass, boolean p_setRetentionScheduleFlag, boolean p_isCrossDocStoreMove)
        throws EntryPermissionDeniedException, StorageServerException, UnsupportedPropertyException,
            InvalidRequestException, DuplicatePropertyException, PropertyValueFormatException,
            PropertyWriteException, InvalidPropertyValueException, InternalException
    {
        super.internalSetDocumentClass(p_docClass);
        // With the flag set and a class given, the class's own retention schedule is applied as
        // part of classification; a class without a schedule leaves the current schedule as it is.
        if (p_setRetentionScheduleFlag && p_docClass != null)
        {
            RetentionSchedule l_schedule = p_docClass.getRetentionSchedule();
            if (l_schedule != null)
            {
                internalSetRetentionSchedule(l_schedule, true, p_isCrossDocStoreMove);
            }
        }
    }

    private void checkParentDocumentClasses(Directory p_parent) throws StorageServerException, InvalidClassificationActionException {
        DocumentClass[] l_parentDocClasses;
        DocumentClass l_documentClass = null;
        try {
            l_documentClass = getDocumentClass();
            l_parentDocClasses = null;
        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException) {
                throw (StorageServerException)l_xe;
            }
            throw new StorageServerException("File:2704 - Error Setting DocumentClassImpl.", l_xe, m_context);
        }
        try {
            l_parentDocClasses = p_parent.getAllowedDocumentClasses();

            // Applies only when the parent allows specific classes. An unclassified file needs a
            // parent default, and a classified file must be in the list. It only checks;
            // processDocumentClass does the substitution.
            if (l_parentDocClasses != null && l_parentDocClasses.length > 0)
            {
                if (l_documentClass == null)
                {
                    // USE DEFAULT
                    if (p_parent.getDefaultAllowedDocumentClass() == null)
                    {
                            throw new InvalidClassificationActionException("File:2675", m_context);
                    }
                }
                else if (!Arrays.asList(l_parentDocClasses).contains(l_documentClass))
                {
                    throw new InvalidClassificationActionException("File:2679", m_context);
                }
            }
        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException) {
                throw (StorageServerException)l_xe;
            }
            if (l_xe instanceof InvalidClassificationActionException) {
                throw (InvalidClassificationActionException)l_xe;
            }
            throw new StorageServerException("File:2685", l_xe, m_context);
        }
    }

    /** Returns the document class to use under the given parent: the given class if the parent allows it,
     *  the parent's default class if none is given
     */
    DocumentClass processDocumentClass(Directory p_parent, DocumentClass p_docClass, Context p_context)
            throws StorageServerException, InvalidClassificationActionException
    {
        DocumentClass[] l_parentDocClasses = null;
        DocumentClass l_docClass = p_docClass;
        try {
            l_parentDocClasses = p_parent.getAllowedDocumentClasses();
        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException) { throw (StorageServerException)l_xe; }
            throw new StorageServerException("File:2668", l_xe, p_context);
        }
        // For a parent that allows {A, B} with default A: null becomes A, B stays B, and C throws.
        // A parent with an empty or null list returns the input unchanged, including null.
        if (l_parentDocClasses != null && l_parentDocClasses.length > 0)
        {
            if (l_docClass == null)
            {
                DocumentClass l_parentDefault = null;
                try {
                    l_parentDefault = p_parent.getDefaultAllowedDocumentClass();
                } catch (BridelinException l_xe) {
                    if (l_xe instanceof StorageServerException) { throw (StorageServerException)l_xe; }
                    throw new StorageServerException("File:2730", l_xe, p_context);
                }
                if (l_parentDefault == null)
                {
                    throw new InvalidClassificationActionException("File:2749", p_context);
                }
                l_docClass = l_parentDefault;
            }
            else if (!Arrays.asList(l_parentDocClasses).contains(l_docClass))
            {
                throw new InvalidClassificationActionException("File:2714", p_context);
            }
        }
        return l_docClass;
    }

    private DocumentClass processDocumentClass(DocumentClass p_docClass)
            throws StorageServerException, InvalidClassificationActionException
    {
        Directory l_parent = null;
        // Uses this file's current parent.
        l_parent = (Directory)DirectoryEntry.find(m_virtualServer, FileSystemUtil.getParentFullName(getName()),false,m_context);
        return processDocumentClass(l_parent, p_docClass, m_context);
    }

    private void resetDocumentClass()
        throws EntryPermissionDeniedException, StorageServerException, InternalException,
            UnsupportedPropertyException, InvalidRequestException, DuplicatePropertyException,
            PropertyValueFormatException, PropertyWriteException, InvalidPropertyValueException,
            InvalidClassificationActionException
    {
        populateDocumentClass();
        DocumentClass l_processedClass = processDocumentClass(m_documentClass);

        // Writes only when the processed class differs, counting null on just one side as a
        // difference. For example, null becoming the parent's default triggers the write and
        // applies its retention.
        if (
            ( l_processedClass != null && m_documentClass != null && !l_processedClass.equals(m_documentClass) ) ||
            ( ((m_documentClass == null) || (l_processedClass == null)) && ((m_documentClass != null)||(l_processedClass != null))) ) {
                internalSetDocumentClass(l_processedClass, true, false);
        }
    }

    private void checkForRetentionStep(boolean p_isThisChangePartOfClassification,
            boolean p_isCrossDocstoreMove) throws BridelinException
    {
        boolean l_throwPermException=false;
        // Changes that are part of classification need write rights, direct retention changes need
        // permission-change rights, and cross-docstore moves skip both.
        if (p_isThisChangePartOfClassification && !p_isCrossDocstoreMove)
        {
            if (!getContext().isEntryWriteable(this))
            {
                l_throwPermException = true;
            }
        }
        else if (!p_isCrossDocstoreMove)
        {
            if (!getContext().isEntryPermissionable(this))
            {
                l_throwPermException = true;
            }
        }

        if (l_throwPermException)
        {
            throw new EntryPermissionException(getVirtualServer(),getName(),getContext());
        }
    }

    private void internalSetRetentionSchedule(RetentionSchedule p_retentionSchedule,
            boolean p_retentionStepIsPartOfClassification, boolean p_isCrossDocStoreMove)
                throws StorageServerException
    {
        lockAndMarkForChange();

        try
        {
           // The current schedule is loaded first so that clearing an existing schedule is
           // noticed; when both the old and new schedules are null, nothing is checked or written.
           if (m_retentionSchedule == null)
            {
                getRetentionSchedule();
            }
            if (p_retentionSchedule != null || m_retentionSchedule != null)
            {
                checkForRetentionStep(p_retentionStepIsPartOfClassification, p_isCrossDocStoreMove);
                m_retentionSchedule = p_retentionSchedule;
                LongProperty l_retSchProp = getRetentionScheduleProperty();
                boolean l_isRetSchPropSet = false;

                // Creates the ID property when missing, otherwise updates it.
                if (p_retentionSchedule != null)
                {
                    Long l_retSchID=Long.valueOf(((RetentionScheduleImpl)p_retentionSchedule).getID());
                    if (l_retSchProp == null)
                    {
                        l_retSchProp = createRetentionScheduleProperty(l_retSchID);
                        l_isRetSchPropSet = true;
                    }
                    if (!l_isRetSchPropSet)
                    {
                        l_retSchProp.setLongValue((long)((RetentionScheduleImpl)p_retentionSchedule).getID(), false, m_context);
                    }
                    if (!p_isCrossDocStoreMove)
                    {
                        // update permanent property
                        boolean l_perm = p_retentionSchedule.isPermanent();
                        internalSetPermanent(l_perm, p_retentionStepIsPartOfClassification, p_isCrossDocStoreMove);

                        // update expiration date
                        if (!l_perm)
                        {
                            // Expiration is counted from the file's creation timestamp, not from
                            // the time the schedule is applied.
                            Timestamp l_expirationDate = ((RetentionScheduleImpl)p_retentionSchedule).calculateExpirationTimestamp(getCreationTimestamp());
                            internalSetExpirationTimestamp(l_expirationDate, p_retentionStepIsPartOfClassification, p_isCrossDocStoreMove);
                        }

                        // set owner
                        String l_retentionOwnerPrincipalID = p_retentionSchedule.getOwnerPrincipalID();
                        if (l_retentionOwnerPrincipalID != null)
                        {
                            internalSetOwner(l_retentionOwnerPrincipalID);
                        }

                        // set perms
                        AccessControlTemplate l_template = p_retentionSchedule.getAccessControlTemplate();
                        if (l_template != null)
                        {
                            // Every ACE except OWNER@PUBLIC is cleared to no rights, then each
                            // template entry's rights are applied, so the template replaces the
                            // file's other permissions.
                            AccessControlEntry[] l_aces = findAllPrincipalAccessControlEntry();
                            for (int i=0; i<l_aces.length; i++)
                            {
                                if (!l_aces[i].getPrincipalID().equals("OWNER@PUBLIC"))
                                {
                                    ((AccessControlEntryImpl)l_aces[i]).internalSetAccessControlEntry(false, false,false,false);
                                }
                            }

                            AccessControlTemplateEntry[] l_templateEntries = l_template.getAccessControlTemplateEntries();
                            for (int i=0; i<l_templateEntries.length; i++)
                            {
                                AccessControlEntry l_ace = findPrincipalAccessControlEntry(l_templateEntries[i].getPrincipalID());
                                ((AccessControlEntryImpl)l_ace).internalSetAccessControlEntry(l_templateEntries[i].isReadable(),
                                    l_templateEntries[i].isWriteable(), l_templateEntries[i].isDeleteable(),
                                    l_templateEntries[i].isPermissionable());
                            }
                        }
                    }
                }
                else if (l_retSchProp != null)
                {
                    // A null schedule deletes an existing schedule property.
                    deleteProperty(l_retSchProp, false, m_context);
                }
            }
        }
        catch (BridelinException l_xe)
        {
            if (l_xe instanceof StorageServerException) { throw (StorageServerException)l_xe; }
            throw new StorageServerException("File:2838",l_xe, m_context);
        }
    }

    private void internalSetRetentionProp(RetentionSchedule p_retentionSchedule) throws StorageServerException{
        try {
           // Same property handling as internalSetRetentionSchedule, but without the row lock, the
           // permission check or the follow-on updates.
           if (m_retentionSchedule == null)
            {
                getRetentionSchedule();
            }
            if (p_retentionSchedule != null || m_retentionSchedule != null)
            {
                m_retentionSchedule = p_retentionSchedule;
                LongProperty l_retSchProp = getRetentionScheduleProperty();
                boolean l_isRetSchPropSet = false;

                if (p_retentionSchedule != null)
                {
                    Long l_retSchID=Long.valueOf(((RetentionScheduleImpl)p_retentionSchedule).getID());
                    if (l_retSchProp == null)
                    {
                        l_retSchProp = createRetentionScheduleProperty(l_retSchID);
                        l_isRetSchPropSet = true;
                    }
                    if (!l_isRetSchPropSet)
                    {
                        l_retSchProp.setLongValue((long)((RetentionScheduleImpl)p_retentionSchedule).getID(), false, m_context);
                    }
                }
                else if (l_retSchProp != null)
                {
                    deleteProperty(l_retSchProp, false, m_context);
                }
            }
        }
        catch (BridelinException l_xe)
        {
            if (l_xe instanceof StorageServerException) {
                throw (StorageServerException)l_xe;
            }
            throw new StorageServerException("File:3103",l_xe, m_context);
        }
    }

    private void internalSetExpirationTimestamp(Timestamp p_expirationTimestamp, boolean p_isThisChangePartOfClassification,
            boolean p_isCrossDocstoreMove) throws StorageServerException
    {
        lockAndMarkForChange();

        try
        {
            // Unlike internalSetRetentionSchedule, the permission check runs before the current
            // value is loaded.
            checkForRetentionStep(p_isThisChangePartOfClassification, p_isCrossDocstoreMove);

           if (m_expirationDate == null)
            {
                getExpirationTimestamp();
            }
            // Writes only when the old or new value is not null: an existing property is updated,
            // null deletes it, and otherwise a new property is created.
            if (p_expirationTimestamp != null || m_expirationDate != null)
            {
                m_expirationDate = p_expirationTimestamp;
                TimestampProperty l_retExpProp = getRetentionExpirationProperty();
                if (l_retExpProp != null || p_expirationTimestamp == null)
                {
                    if (p_expirationTimestamp != null)
                    {
                        l_retExpProp.setTimestampValue(p_expirationTimestamp, false, m_context);
                    }
                    else
                    {
                        deleteProperty(l_retExpProp, false, m_context);
                    }
                }
                else
                {
                    l_retExpProp = createRetentionExpirationProperty(p_expirationTimestamp);
                }
            }
        }
        catch (BridelinException l_xe)
        {
            if (l_xe instanceof StorageServerException) { throw (StorageServerException)l_xe; }
            throw new StorageServerException("com.bridelin.fileSystem.File.internalSetExpirationTimestamp():3015",l_xe, m_context);
        }
    }

    private void internalSetPermanent(boolean p_permanentFlag, boolean p_isThisChangePartOfClassification,
            boolean p_isCrossDocstoreMove) throws StorageServerException
    {
        lockAndMarkForChange();

        try
        {
            checkForRetentionStep(p_isThisChangePartOfClassification, p_isCrossDocstoreMove);

            // The flag is written every time, creating the property if missing; setting it to true
            // also clears the expiration date using the same flags.
            m_isPermanent = Boolean.valueOf(p_permanentFlag);
            BooleanProperty l_retPermProp = getRetentionPermanentProperty();
            boolean l_isPropSet = false;
            if (l_retPermProp == null)
            {
                l_retPermProp = createRetentionPermanentProperty(p_permanentFlag);
                l_isPropSet = true;
            }
            if (!l_isPropSet)
            {
                l_retPermProp.setBooleanValue(p_permanentFlag, false, m_context);
            }
            if (p_permanentFlag)
            {
                internalSetExpirationTimestamp(null, p_isThisChangePartOfClassification, p_isCrossDocstoreMove);
            }
        }
        catch(BridelinException l_xe)
        {
            if (l_xe instanceof StorageServerException) { throw (StorageServerException)l_xe; }
            throw new StorageServerException("com.bridelin.fileSystem.File.internalSetPermanent():3023",l_xe, m_context);
        }
    }

    private LongProperty getRetentionScheduleProperty() throws StorageServerException
    {
        return (LongProperty)getProperty(RetentionScheduleImpl.getRetentionPropertyDefinition(m_virtualServer, m_context), false, m_context);
    }

    private TimestampProperty getRetentionExpirationProperty() throws StorageServerException
    {
        return (TimestampProperty)getProperty(RetentionScheduleImpl.getExpirationPropertyDefinition(m_virtualServer, m_context), false, m_context);
    }

    private BooleanProperty getRetentionPermanentProperty() throws StorageServerException
    {
        return (BooleanProperty)getProperty(RetentionScheduleImpl.getPermanentFlagPropertyDefinition(m_virtualServer, m_context), false, m_context);
    }

    private ShortStringProperty getBarcodeHeaderProperty()
        throws StorageServerException
    {
        return (ShortStringProperty)getProperty(DocumentClassImpl.getBarcodeIDPropertyDefinition(
            m_virtualServer, m_context), false, m_context);
    }

    private LongProperty createRetentionScheduleProperty(Long p_value)
        throws EntryPermissionDeniedException, StorageServerException, UnsupportedPropertyException,
            InvalidRequestException, DuplicatePropertyException, PropertyValueFormatException,
            PropertyWriteException, InvalidPropertyValueException
    {
        try
        {
            // A PropertyException is unwrapped: a permission denial inside it is rethrown as such,
            // and any other cause becomes a StorageServerException.
            return addLongProperty(RetentionScheduleImpl.getRetentionPropertyDefinition(m_virtualServer, m_context), p_value, false, m_context);
        }
        catch (PropertyException l_poe)
        {
            BridelinException l_causing = l_poe.getCausingException();
            if (l_causing instanceof EntryPermissionDeniedException)
            {
                throw (EntryPermissionDeniedException)l_causing;
            }
            throw new StorageServerException("File:3121, PropertyOwnerException",l_causing, m_context);
        }
    }

    private TimestampProperty createRetentionExpirationProperty(Timestamp p_value) throws EntryPermissionDeniedException, StorageServerException,
        UnsupportedPropertyException, InvalidRequestException, DuplicatePropertyException, PropertyValueFormatException, PropertyWriteException,
        InvalidPropertyValueException
    {
        try
        {
            // Same unwrapping as createRetentionScheduleProperty.
            return addTimestampProperty(RetentionScheduleImpl.getExpirationPropertyDefinition(m_virtualServer, m_context), p_value, false, m_context);
        }
        catch (PropertyException l_poe)
        {
            BridelinException l_causing = l_poe.getCausingException();
            if (l_causing instanceof EntryPermissionDeniedException)
            {
                throw (EntryPermissionDeniedException)l_causing;
            }
            throw new StorageServerException("File:3130, PropertyOwnerException",l_causing, m_context);
        }
    }

    private BooleanProperty createRetentionPermanentProperty(Boolean p_value) throws EntryPermissionDeniedException, StorageServerException,
        UnsupportedPropertyException, InvalidRequestException, DuplicatePropertyException, PropertyValueFormatException, PropertyWriteException,
        InvalidPropertyValueException
    {
        try
        {
            // Same unwrapping as createRetentionScheduleProperty.
            return addBooleanProperty(RetentionScheduleImpl.getPermanentFlagPropertyDefinition(m_virtualServer, m_context), p_value, false, m_context);
        }
        catch (PropertyException l_poe)
        {
            BridelinException l_causing = l_poe.getCausingException();
            if (l_causing instanceof EntryPermissionDeniedException)
            {
                throw (EntryPermissionDeniedException)l_causing;
            }
            throw new StorageServerException("File:3160, PropertyOwnerException",l_causing, m_context);
        }
    }

    private void checkAllForRetention(RetentionSchedule p_schedule)
        throws EntryLockedException, EntryConditionsException, InvalidRequestException, StorageServerException,
        EntryClassificationException
    {
        // first do document classification
        try
        {
            // When retention changes are not otherwise allowed, the only change permitted is
            // applying the document class's own schedule, matched by ID, to a classifiable file
            // that has no schedule yet.
            if ( !this.isEntryRetentionable())
            {
                // allowed only when applying the document class's own retention schedule
                boolean l_operationAllowed=false;
                DocumentClass l_docClass=this.getDocumentClass();
                RetentionSchedule l_currentSchedule=this.getRetentionSchedule();
                if (l_docClass!=null && l_currentSchedule==null && p_schedule!=null
                    && isEntryClassifiable())
                {
                    RetentionSchedule l_rSchedule=l_docClass.getRetentionSchedule();
                    if (l_rSchedule!=null && ((RetentionScheduleImpl)l_rSchedule).getID()
                        ==((RetentionScheduleImpl)p_schedule).getID())
                        l_operationAllowed=true;
                }
                if (!l_operationAllowed) {
                    throw new EntryClassificationException(m_virtualServer, getName(), m_context);
                }
            }
        }
        catch (BridelinException l_xe)
        {   if (l_xe instanceof EntryClassificationException) { throw (EntryClassificationException)l_xe; }
            if (l_xe instanceof StorageServerException) { throw (StorageServerException)l_xe; }
            throw new StorageServerException("DirectoryEntry:1783",l_xe, m_context);
        }

        // The entry must also be unlocked in this context and pass the context's conditions.
        if (!m_context.isEntryUnlocked(this))
        {
            throw new EntryLockedException(getVirtualServer(),getName(),m_context);
        }

        // check some context conditions
        if ( !m_context.areConditionsValid(this))
        {
            throw new EntryConditionsException(getVirtualServer(),getName(),m_context);
        }
    }

    private void checkAllForExpiration()
        throws EntryLockedException, EntryConditionsException, InvalidRequestException, StorageServerException,
        EntryClassificationException
    {
         // first do document classification
        try
        {
        // Stricter than checkAllForRetention: a file that is not retentionable has no exception
        // here.
        if ( !this.isEntryRetentionable()) {
                throw new EntryClassificationException(m_virtualServer, getName(), m_context);
        }
        }
        catch (BridelinException l_xe)
        {   if (l_xe instanceof EntryClassificationException) { throw (EntryClassificationException)l_xe; }
            if (l_xe instanceof StorageServerException) { throw (StorageServerException)l_xe; }
            throw new StorageServerException("DirectoryEntry:1783",l_xe, m_context);
        }

        if (!m_context.isEntryUnlocked(this))
        {
            throw new EntryLockedException(getVirtualServer(),getName(),m_context);
        }

        // check some context conditions
        if ( !m_context.areConditionsValid(this))
        {
            throw new EntryConditionsException(getVirtualServer(),getName(),m_context);
        }
    }

    // checks for undoing a checkout
    private void checkAllForUncheckout()
        throws EntryWriteException,EntryLockedException, EntryPermissionException,
            EntryConditionsException, InvalidRequestException, StorageServerException
    {
        // Unlocked: the full write check. Locked in this context: permission-change rights plus
        // valid conditions are enough, so a principal with those rights can undo a checkout on a
        // locked file.
        if (m_context.isEntryUnlocked(this))
        {
            checkAllForWrite();
        }
        else
        {
            if ( !m_context.isEntryPermissionable(this))
            {
                throw new EntryPermissionException(getVirtualServer(),getName(),m_context);
            }
            if ( !m_context.areConditionsValid(this))
            {
                throw new EntryConditionsException(getVirtualServer(),getName(),m_context);
            }
        }
    }

    /**
     * Set by an implicit in-place checkout caused by a write; cleared by clearCheckoutFlags.
     */
    private boolean m_isAutoCheckout   = false;
    /**
     * Set when an implicit checkout happened while locks existed; check-in then waits for unlock.
     */
    private boolean m_checkInOnUnlock   = false;
    /**
     * Separates in-place from working checkouts while m_isCheckedOut is true.
     */
    private boolean m_checkedOutInPlace    = false;
    /**
     * Bits of the saved checkout mask; value 4 is not used here.
     */
    private static final int CHECKEDOUT    = 1; //0x00000001;//
    private static final int INPLACE   = 2; //0x00000002;//
    private static final int AUTO_CHECKOUT = 8; //0x00000008;//
    private static final int CHECKIN_ON_UNLOCK = 16; //0x00000010;//
    /**
     * Working-resource locks keyed by lock ID, kept separate from the regular locks by loadLocks.
     */
    private Hashtable<String,Lock> m_hashWorkingLock = new Hashtable<String,Lock>();
    /**
     * Type of the working locks, as calculated by calculateLockType.
     */
    private int m_workingLockType = 0;

    /**
     * Key used to look up the SQL class in getTotalSize.
     */
    private static String m_className = "com.bridelin.fileSystem.File";

    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/File.java#357 $"); }
}
