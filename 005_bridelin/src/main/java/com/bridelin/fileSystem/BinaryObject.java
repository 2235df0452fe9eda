package com.bridelin.fileSystem;

import com.bridelin.common.BinaryObjectStorage;
import com.bridelin.common.CloudStorageLocationImpl;
import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.common.FileSystemBinaryObjectStorage;
import com.bridelin.common.FilterEngine;
import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.StorageLocationUtil;
import com.bridelin.common.TimedWaitDbLocker;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CloudStorageLocation;
import com.bridelin.common.api.DatabaseStorageLocation;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.VirusScanFile;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.events.FileSystemBandwidthEventImpl;
import com.bridelin.fileSystem.sql.BinaryObjectSql;
import com.bridelin.fileSystem.virusScan.InternalVirusScanFile;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.storageServer.cloudStorage.CloudBinaryObjectStorage;
import com.bridelin.storageServer.tables.XYF_BLOBS;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A binary object represents a generic file object. To determine the
 * state of a BLOB, check the storage state field.
 * <p>
 *
 * This API can be used to upload a binary object to the Document Store.
 * To upload a new binary object, create it by calling
 * <code>BinaryObject.createBinaryObject()</code>, which stores the content
 * read from the given input stream.
 * <p>
 *
 * This API can be used to download a binary object from the Document Store
 * by calling <code>getBytes</code> on an existing binary object.
 */
public class BinaryObject implements Runnable {

    /**
     * Constructor for new binary object
     *
     * @param p_blobID the INTERNAL blob id of the binary object.
     * @param p_refCount the refcount on this binary object.  You should not reference a binary object that has 0 refcount.  (memory leaks)
     * @param p_size the size of the binary object.
     * @param p_state the state string of the binary object.
     * @param p_storageState the state of this binary object.
     * @param p_storageDate for states where SOME external operation is pending, the date on this state.
     * @param p_digest the digest for this binary object (MD5)
     * @param p_storageLocation the primary storage location for this blob
     * @param p_storageName the primary storage name (no content if storage location is database)
     * @param p_temporaryStorageLocation the temporary storage location for this blob
     * @param p_temporaryStorageName the temporary storage name (no content if storage location is database)
     * @param p_dbBlob If either storage or temporary storage is set to database, the handle to the database storage object
     * @param p_recoverDate the date of the recover operation, if applicable
     * @param p_storageFilter the filters to use when processing this blob
     * @exception com.bridelin.common.InternalException InternalException
     */
    protected BinaryObject(int p_blobID, int p_refCount, long p_size, String p_state, int p_storageState, Timestamp p_storageDate, String p_digest, int p_storageLocation, String p_storageName, int p_temporaryStorageLocation, String p_temporaryStorageName, DBBinaryObjectStorage p_dbBlob, Timestamp p_recoverDate, com.bridelin.common.api.StorageFilter p_storageFilter) throws InternalException
        {
        m_blobID = p_blobID;
        m_refCount = p_refCount;
        m_size = p_size;
        m_state = p_state;
        m_storageState = p_storageState;
        m_storageDate = p_storageDate;
        m_digest = p_digest;
        m_dbBlob = p_dbBlob;
        m_recoverDate = p_recoverDate;

        setStorage(StorageLocationUtil.find(p_storageLocation), p_storageName, StorageLocationUtil.find(p_temporaryStorageLocation), p_temporaryStorageName, p_storageFilter);
        }

    //-------------------------------------------
    // Static class methods - blob creation,
    //-------------------------------------------
    /**
     * CreateBinaryObject
     *
     * Creates a new BinaryObject and stores the content read from p_in in it.
     * The returned BinaryObject's storage is switched to the given connection.
     *
     * @param p_dbcon The database connection.
     * @param p_context The security context
     * @param p_in the data to put in the binary object.
     * @param p_maxSize max size of the binary object.
     * @return The new binary object instance
     * @exception ByteWritingOverMaxException ByteWritingOverMaxException
     * @exception ByteWritingException ByteWritingException
     * @exception com.bridelin.common.InternalException InternalException
     * @exception com.bridelin.storageServer.api.StorageServerException StorageServerException
     */
    public static BinaryObject createBinaryObject(JDBCConnection p_dbcon, Context p_context, InputStream p_in, long p_maxSize) throws ByteWritingOverMaxException, ByteWritingException, InternalException, StorageServerException
        {
        JDBCConnection l_dbcon =null;
        BinaryObject l_binObj = null;
        try
            {
            try
                {
                // The work runs on a separately borrowed connection so the blob row can be
                // committed on its own, without committing whatever the caller's connection holds.
                l_dbcon = JDBCConnectionPool.borrowConnection(p_dbcon.getPoolID());

                //get a reference to the appropriate sql class.  We do this here because we're not sure if we're going to be writing files or db in the end
                BinaryObjectSql l_binSql = (BinaryObjectSql) l_dbcon.sqlClassLookup(m_className);

                //allocate blob id, create db records, etc
                l_binObj = internalCreateBinaryObjectSetup(l_dbcon, p_context, l_binSql);
                // The blob row is committed before any content is written. The record, in state
                // BO_BEGIN, therefore exists even if the upload fails part way.
                l_dbcon.commit();

                MessageDigest l_digest = null;
                try
                    {
                    l_digest = MessageDigest.getInstance("MD5");
                    }
                catch(NoSuchAlgorithmException l_nsae) {throw new StorageServerException("BinaryObject:10", l_nsae, p_context);}
                // The digest is computed while the bytes are written, so the content is read only
                // once. The hex MD5 is then stored with the size.
                DigestInputStream l_digIn = new DigestInputStream(p_in, l_digest);

                long l_size = l_binObj.putBytes(l_digIn, p_maxSize);

                byte[] l_result = l_digest.digest();
                String l_digestString = Hex.bytesToHex(l_result);
                // Size and digest are known only after the whole stream has been consumed, so they
                // are written in a second update and a second commit.
                l_binSql.updateBinaryObject(l_dbcon, l_size, l_digestString, l_binObj.getBlobID());
                l_binObj.m_size = l_size;
                l_binObj.m_digest = l_digestString;

                if (XSSLog.m_bFileSysEntryTrace)
                    XSSLog.log(17,"BinaryObject:133","Created new BinaryObject, blobid=" + l_binObj.getBlobID() + ", temporary storage = " + l_binObj.getTemporaryStorageName() + ", final storage = " + l_binObj.getStorageName());

                l_dbcon.commit();
                // The connection is returned and nulled before the switch, so the finally block
                // does not roll it back.
                JDBCConnectionPool.returnConnection(l_dbcon);
                l_dbcon = null;

                // Database storage handles are tied to the connection they came from. Once the
                // borrowed connection is back in the pool, they are rebuilt on the caller's
                // connection.
                l_binObj.switchStorageConnection(p_dbcon, l_binSql);

                return l_binObj;
                }
            finally
                {
                //in some case we rethrow an exception, so make sure the connection is returned
                if(l_dbcon!=null)
                    {
                    // This path is reached only when an exception escaped. Uncommitted work on the
                    // borrowed connection is rolled back before the connection goes back to the
                    // pool.
                    l_dbcon.rollback();
                    JDBCConnectionPool.returnConnection(l_dbcon);
                    }
                }
            }
        catch(SQLException l_sqe) {throw new StorageServerException("BinaryObject:160", l_sqe, p_context);}
        }

    /**
     * Creates a new binary object by copying the storage area from another binary object.
     * This binary object must not be in a deleted state, or the copy could have incorrect data.
     *
     * @param p_sameDocStore boolean set to true if the to db and from db are the same document store
     * @param p_toDBCon DatabaseConnection, usually the connection of the context attempting to copy to a new binary object
     * @param p_fromDBCon DatabaseConnection, usually the connection of the context attempting to copy from an old binary object
     * @param p_fromBinaryObject the binary object to copy from
     * @param p_context com.bridelin.security.api.Context, usually the Context of the context attempting to copy to a new binary object
     * @return Returns a BinaryObject copying the storage area from another one, the caller should set it
     * to the corresponding File entry
     * @exception com.bridelin.storageServer.api.StorageServerException StorageServerException
     */
    public static BinaryObject copyBinaryObject(boolean p_sameDocStore, JDBCConnection p_toDBCon, JDBCConnection p_fromDBCon, BinaryObject p_fromBinaryObject, Context p_context) throws StorageServerException
        {
        try
            {
            // Within one document store, a blob in a settled state is shared rather than
            // duplicated: it moves to the matching copy state and the same object is returned. Any
            // other state, or a different store, gets a full content copy.
            if (p_sameDocStore)
                {
                //see if the binary object's state is one of the copyable states
                //note: if you add a copyable state later, make sure to add it to the constants
                //  section and to this check
                if  (p_fromBinaryObject.m_storageState == com.bridelin.fileSystem.BinaryObject.BO_CHK_DUPLICATE_COMPLETE ||
                    p_fromBinaryObject.m_storageState == com.bridelin.fileSystem.BinaryObject.BO_VIRUS_SCAN_COMPLETE ||
                    p_fromBinaryObject.m_storageState == com.bridelin.fileSystem.BinaryObject.BO_TEMPORARY_DELETE_COMPLETE ||
                    p_fromBinaryObject.m_storageState == com.bridelin.fileSystem.BinaryObject.BO_COPY_DUPLICATE_COMPLETE ||
                    p_fromBinaryObject.m_storageState == com.bridelin.fileSystem.BinaryObject.BO_COPY_VIRUS_SCAN_COMPLETE ||
                    p_fromBinaryObject.m_storageState == com.bridelin.fileSystem.BinaryObject.BO_COPY_TEMP_DELETE_COMPLETE)
                    {
                    //in the same doc store, and the binary object is copyable, just hand back the old one with
                    //updated status
                    p_fromBinaryObject.resetForCopy(p_fromDBCon, p_context);
                    // The caller receives the very same instance. Its m_storageState now holds the
                    // copy state set by resetForCopy.
                    return p_fromBinaryObject;
                    }
                }

            //if we reach here, we want to construct a new
            return createNewCopy(p_toDBCon, p_fromBinaryObject, p_context);
            }
        catch(InternalException l_ie) {throw new StorageServerException("BinaryObject:233", l_ie, p_context);}
        }

    //-------------------------------------------
    // Public instance methods
    //-------------------------------------------

    public int getBlobID()
        {
        return m_blobID;
        }
    public int getRefCount()
        {
        return m_refCount;
        }
    public long getSize()
        {
        return m_size;
        }
    public String getState()
        {
        return m_state;
        }
    public String getDigest()
        {
        return m_digest;
        }
    public int getStorageState()
        {
        return m_storageState;
        }
    public Timestamp getStorageDate()
        {
        return m_storageDate;
        }
    public StorageLocation getStorageLocation()
        {
        return m_storageLocation;
        }
    public String getStorageName()
        {
        return m_storageName;
        }
    public StorageLocation getTemporaryStorageLocation()
        {
        return m_temporaryStorageLocation;
        }
    public String getTemporaryStorageName()
        {
        return m_temporaryStorageName;
        }
    public Timestamp getRecoverDate()
        {
        return m_recoverDate;
        }


    public void closeAfterRead(Context p_context) throws StorageServerException
        {
        try {
            if (m_storageEngine != null)
                m_storageEngine.closeAfterRead();
        }
        catch(InternalException l_ie) {throw new StorageServerException("BinaryObject:292", l_ie, p_context);}
    }


    /**
     * Used by the BinaryObjectService to get the binary object.
     *
     * @param p_out OutputStream to write the contents of this BinaryObject
     * @param p_startPosition The beginning position in the binary object.
     * @param p_length The length in bytes to read from the binary object, starting at p_startPosition.
     * @param p_commit boolean specifying to commit or not
     *    this should be set to false if this method called from within a filter build
     *    otherwise, set to true
     * @param p_bandwidthUsed whether this read should be counted against the bandwidth usage
     * @param p_loadInToCache Whether to try and run through the binary object cache.  If the
     *    binary object is added to the cache, a separate thread loads it while
     *    this thread writes the cached bytes to p_out.
     * @param p_bLog unused
     *
     * @param p_context The security context
     * @param p_bandwidthVS The VirtualServer to which reads are counted.
     * @param p_fileFullPath The full path of the file to which reads are counted.
     * @param p_closeStream whether to close the storage after reading when not reading through the cache
     * @exception com.bridelin.storageServer.api.StorageServerException StorageServerException
     */
    public void getBytes(OutputStream p_out, long p_startPosition, long p_length, boolean p_commit, boolean p_bandwidthUsed, boolean p_loadInToCache, boolean p_bLog, Context p_context, VirtualServer p_bandwidthVS, String p_fileFullPath, boolean p_closeStream) throws StorageServerException
        {
        // This is stored on the instance because readFromCacheEntry, which runs later in the same
        // call, decides on its own whether to commit the context.
        m_commit = p_commit;

        // A zero-length read writes nothing but still commits when asked, so callers see the same
        // transaction behaviour as for a real read.
        if (p_length==0)
            {
            //nothing to write!
            if (m_commit)
                {
                try {
                    p_context.commitContext();
                }
                catch(BridelinException l_xe) {
                    if(l_xe instanceof StorageServerException)
                        throw (StorageServerException)l_xe;
                    else throw new StorageServerException("BinaryObject:20", l_xe, p_context);
                }
                }
            return;
            }

        // For example, with a size of 1000, start 900 and length 100 is allowed, while start 901
        // and length 100 throws.
        if (p_length + p_startPosition > m_size)
            throw new StorageServerException("BinaryObject:30 Can't Read Past the Size of the File", p_context);

        //Look for the file in the cache.  If found, we can stop immediately and just send it
        try {
            m_cacheEntry = BinaryObjectCache.find(m_blobID);
        }
        catch(InternalException l_ie) {throw new StorageServerException("BinaryObject:40", l_ie, p_context);}

        // On a cache hit the storage is never opened, so committing first cannot release anything
        // the read depends on.
        if (m_cacheEntry != null)
            {
            //found in cache
            if (m_commit)
                {
                //verify the context is not dirty, as we don't want to commit before
                //returning potentially dirty objects
                InternalFileSystemUtil.assertContextNotDirty(p_context);
                try {
                    p_context.commitContext();
                }
                catch(BridelinException l_xe) {
                    if(l_xe instanceof StorageServerException)
                        throw (StorageServerException)l_xe;
                    else throw new StorageServerException("BinaryObject:50", l_xe, p_context);
                }
                }
            readFromCacheEntry(p_out, p_startPosition, p_length, p_bandwidthUsed, p_context, p_bandwidthVS, p_fileFullPath);
            BinaryObjectCache.incrementCacheHits();
            return;
            }
        else
            {
            if (p_loadInToCache)
                {
                //In the event that file is not cached, we'll load it into the cache
                //while, at the same time, providing data to the original caller.
                //We fork a thread to pull the object off storage and the current
                //thread blocks until bytes are available.
                try {
                    // The cache may decline to take the entry; in that case the read falls through
                    // to the direct storage read below.
                    m_cacheEntry = BinaryObjectCache.add(m_blobID, m_size);
                }
                catch(InternalException l_ie) {throw new StorageServerException("BinaryObject:60", l_ie, p_context);}

                //NOTE: m_cacheEntry may be NULL at this point!!!  Add does not
                //guarantee that we will be able to place it in cache.
                }


            if (m_cacheEntry != null)
                {
                //in this case we are cacheing
                //fork thread which will read from the storage into the cache entry
                Thread l_thread = new Thread(this, "BinaryObject Add " + m_blobID);
                try
                    {
                    // The thread starts before the caller is served, because readFromCacheEntry
                    // waits for bytes that only the loader produces.
                    l_thread.start();
                    readFromCacheEntry(p_out, p_startPosition, p_length, p_bandwidthUsed, p_context, p_bandwidthVS, p_fileFullPath);
                    BinaryObjectCache.incrementCacheMisses();
                    return;
                    }
                finally
                    {
                    try {
                        // The join is in the finally block, so this method never returns while the
                        // loader is still using the storage engine or this object. This holds even
                        // if writing to p_out failed.
                        l_thread.join();
                    }
                    catch (InterruptedException l_ie) {}
                    }
                }
            else
                {
                // If the read fails before anything is counted, this value stays in place for the
                // closing bandwidth event.
                long l_total = 1;
                //in this case, m_cacheEntry is null, either because loading in to cache wasn't requested, or because the cache said we couldn't

                /*Why do we do a try-finally?  Because if p_out is closed (which happens
                    when we're racing a client), an exception is thrown and we
                    still need to log the amount that was read.*/
                try
                    {
                    // A start event with zero bytes is recorded before reading. The finally block
                    // records the end event with the amount actually sent.
                    if (p_bandwidthUsed)
                        {
                        FileSystemBandwidthEventImpl l_event = new FileSystemBandwidthEventImpl(p_bandwidthVS, p_fileFullPath, true, true, p_length, 0, p_context.getContextUser().getPrincipalID());
                        ((com.bridelin.security.ContextImpl)p_context).addEvent(l_event, false);
                        }

                    // Only non-database storage is committed before reading. Database content is
                    // read through the context's connection, so committing first could invalidate
                    // the stream being read.
                    if(m_storageEngine.isNotDatabaseStorage() && m_commit) {
                        //verify the context is not dirty, as we don't want to commit before
                        //returning potentially dirty objects
                        InternalFileSystemUtil.assertContextNotDirty(p_context);
                        try {
                            p_context.commitContext();
                        }
                        catch(BridelinException l_xe) {
                            if(l_xe instanceof StorageServerException)
                                throw (StorageServerException)l_xe;
                            else throw new StorageServerException("BinaryObject:70", l_xe, p_context);
                        }
                        }

                    if (XSSLog.m_bFileSysEntryTrace)
                        XSSLog.log(17,"BinaryObject:80","Start read from file for " + m_blobID + " (" + Long.toString (System.currentTimeMillis()) + ")");

                    try
                        {   
                        m_storageEngine.openForRead(m_blobID);
                        try {
                            l_total = m_storageEngine.getBytes(p_startPosition, p_out, p_length);
                        } finally {
                            // If p_closeStream is false the storage stays open after reading, and
                            // the caller closes it later with closeAfterRead.
                            if(p_closeStream)
                                m_storageEngine.closeAfterRead();
                        }
                        }
                    catch(ByteWritingException l_bwe)
                        {
                            // Even on failure, the partial count is kept so the bandwidth event in
                            // the finally block reports what was sent.
                            l_total = l_bwe.getAmountWritten();
                            // IO causes are raised as the IO subtype so callers can treat a lost
                            // client stream differently from a storage fault.
                            if(l_bwe.getCause() instanceof IOException)
                            	throw new StorageServerIOException("BinaryObject:385", l_bwe.getCause(), p_context);
                            else
								throw new StorageServerException("BinaryObject:390 " + l_bwe.toString(), l_bwe, p_context);
                        }
                    
                    catch(InternalException l_ie)
                        {
                        throw new StorageServerException("BinaryObject:85", l_ie, p_context);
                        }

                    if (XSSLog.m_bFileSysEntryTrace)
                        XSSLog.log(17,"BinaryObject:110","End read for " + m_blobID +" (" + Long.toString (System.currentTimeMillis()) + ")");

                    com.bridelin.fileSystem.BinaryObjectCache.incrementCacheFullMisses();
                    }
                finally
                    {
                    // This runs on success and failure alike, so bytes sent before a client
                    // disconnect are still counted.
                    if (p_bandwidthUsed)
                        {
                        FileSystemBandwidthEventImpl l_event = new FileSystemBandwidthEventImpl(p_bandwidthVS, p_fileFullPath, false, true, p_length, l_total, p_context.getContextUser().getPrincipalID());
                        ((com.bridelin.security.ContextImpl)p_context).addEvent(l_event, false);
                        }
                    }
                }
            }
        }

    //-------------------------------------------
    // Runnable methods
    //-------------------------------------------
    /**
     * run - loads the whole binary object into its cache entry.
     */
    public void run()
        {
        // The flag starts true so that any exit other than the full success path marks the cache
        // entry as errored. The reader thread waiting on the entry then stops instead of sleeping
        // forever.
        boolean l_errored = true;
        try
            {
            BinaryObjectCacheEntry l_cacheOutStream = m_cacheEntry;

            if (XSSLog.m_bFileSysEntryTrace)
                XSSLog.log(17,"BinaryObject:110","Start load into cache from file for " + m_blobID + " (" + Long.toString (System.currentTimeMillis()) + ")");

            m_storageEngine.openForRead(m_blobID);

            try {
            // The load holds the object's monitor. readFromCacheEntry commits under the same
            // monitor, so the commit cannot overlap this read from storage.
            synchronized(this) {
                long l_bytesFound = m_storageEngine.getBytes(0, l_cacheOutStream, m_size);
                // The whole object must land in the cache. A short read would leave the reader
                // waiting for bytes that never come, so it is treated as an error.
                if(l_bytesFound != m_size) throw new InternalException("BinaryObject:485 - File size in databse is not consistent with stored file data size on storage. Bytes found: "+l_bytesFound+", file size: " + m_size + ". BLOB_ID = "+m_blobID);
            }
            } finally {
                // The storage is closed before the entry is closed, so it is released even if the
                // size check throws.
                m_storageEngine.closeAfterRead();
            }

            l_cacheOutStream.close();
            l_errored = false;

            if (XSSLog.m_bFileSysEntryTrace)
                XSSLog.log(17,"BinaryObject:120","End load into cache for " + m_blobID + " (" + Long.toString (System.currentTimeMillis()) + ")");
            }
        catch(Exception l_e)
            {
            // Exceptions cannot leave run(). They are logged here and reported to the reader only
            // through the errored flag, and readFromCacheEntry points users at this log.
            XSSLog.logException(0,"BinaryObject:130","Exception",l_e);
            }
        finally
            {
            if (l_errored)
                m_cacheEntry.setErrored();
            }
        return;
        }

    //-------------------------------------------
    // Static class methods - blob management
    //-------------------------------------------

    /**
     * Get a binary object that needs a virus scan to be run on it, if one exists.
     * @param p_dbcon The database connection to get this blob from.
     * @return The binary object to scan, or null if none exists.
     * @exception com.bridelin.common.InternalException InternalException
     */
    public static BinaryObject getBinaryObjectForVirusScan(JDBCConnection p_dbcon) throws InternalException {
        /*
         We first find out if any blobs are waiting to be virus scanned.  If none
         exist, we check any blobs in the virus scan in progress state are older
         than two hours.
         */

        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);
        // The query for blobs waiting to be scanned is tried first. The stalled query runs only
        // when that finds nothing.
        JDBCResultSetWrapper l_rset = null;

        try {
            l_rset = l_binSql.getBinaryObjectForVirusScanNew(p_dbcon);
            BinaryObject l_return = getBinaryObject(l_rset, p_dbcon);
            // The first result set is closed before it is reused, so the finally block only ever
            // closes the one still open.
            if(l_return != null) return l_return;
            else l_rset.close(); l_rset = null;

            Timestamp l_timeNow = ServletUtil.getGMT();
            // ERROR_HOURS of 2 gives 2*60*60*1000 = 7,200,000 ms. This fits in an int, and blobs
            // whose state is older than that count as stalled.
            Timestamp l_timeErrored = new Timestamp(l_timeNow.getTime() - (ERROR_HOURS*60*60*1000));
            l_rset = l_binSql.getBinaryObjectForVirusScanStalled(p_dbcon, l_timeErrored);
            return getBinaryObject(l_rset, p_dbcon);
        } finally {
            if(l_rset != null) { l_rset.close(); l_rset = null; }
        }
        }

    /**
     * Get a binary object that needs a virus scan to be rerun, if one exists.
     *
     * @param p_dbcon The database connection to get this blob from.
     * @param p_olderThan The date that must be older than the virus scan date for a file to be selected for
     *     rerunning the virus scan.
     * @return A blob that needs a virus scan rerun
     * @exception com.bridelin.common.InternalException InternalException
     */
    public static BinaryObject getBinaryObjectForVirusRescan(JDBCConnection p_dbcon, Timestamp p_olderThan) throws InternalException {
        /*
         We first find out if there are any blobs that do not have pending virus scans,
         and have a virus scan date that is older than p_olderThan.  If no such blob exists,
         we check to see if there are any blobs whose virus scan have been pending for
         two hours.
         */

        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);
        JDBCResultSetWrapper l_rset = null;
        BinaryObject l_return = null;

        try {

            l_rset = l_binSql.getBinaryObjectForVirusRescanNew(p_dbcon, p_olderThan);
            l_return = getBinaryObject(l_rset, p_dbcon);
            if(l_return != null) return l_return;
            else l_rset.close(); l_rset = null;

            Timestamp l_timeNow = ServletUtil.getGMT();
            Timestamp l_timeErrored = new Timestamp(l_timeNow.getTime() - (ERROR_HOURS*60*60*1000));
            l_rset = l_binSql.getBinaryObjectForVirusRescanStalled(p_dbcon, l_timeErrored);
            l_return = getBinaryObject(l_rset, p_dbcon);
            return l_return;
        } finally {
            if(l_rset != null) { l_rset.close(); l_rset = null; }
        }
        }

    /**
     * Returns the binary object as a VirusScanFile object.
     *
     * @param p_docstoreName the docstore
     * @return com.bridelin.common.api.VirusScanFile VirusScanFile, or null if the storage has no file for it
     * @exception com.bridelin.common.InternalException InternalException
     */
    public VirusScanFile getFileForVirusScan(String p_docstoreName) throws InternalException {
        // A null path means the storage cannot offer a local file to scan, and callers get null to
        // match.
        String l_filePath = m_storageEngine.getBinaryObjectStorage().getFileForVirusScan();
        if(l_filePath == null) return null;
        return new InternalVirusScanFile(l_filePath, m_storageEngine.getStorageFilter(), m_blobID, p_docstoreName);
        }

    //-------------------------------------------
    // Public instance methods - blob management
    //-------------------------------------------

    /**
     * Update the state of a virus scan.
     * @param p_state The virus scan state to set whatever blob belongs to this call.
     * @param p_dbcon The database connection to change this in.
     * @exception com.bridelin.common.InternalException InternalException
     */
    public void setNewVirusScanState(int p_state, JDBCConnection p_dbcon) throws InternalException{
        Timestamp l_now = ServletUtil.getGMT();
        // The state and the scan timestamp share one time value, so both columns agree.
        updateBinaryObjectStorageState(p_dbcon, p_state, l_now);
        setVirusScanTimestamp(p_dbcon, l_now);
        }

    //-------------------------------------------
    /**
     * Moves all content associated with this blob source to the provided location.
     * This method also handles moving between various database and external storage locations.
     * Moving the content also persists (commit) where the blob can be found.
     *
     * @param p_context The context performing the move operation.
     * @param p_dbName The database pool string the context is from.
     * @param p_newStorageLocation The StorageLocation that will be the new primary storage for this blob.
     * @param p_newTempStorageLocation The StorageLocation that will be the new secondary storage for this blob.
     *
     * @exception com.bridelin.common.api.BridelinException
     */
    public void migrateToNewStorageLocation(Context p_context, String p_dbName, StorageLocation p_newStorageLocation, StorageLocation p_newTempStorageLocation) throws BridelinException {
    // Moving to the current primary location does nothing; only the primary is compared, so a
    // temporary-only change is not made here.
    if(p_newStorageLocation.equals(m_storageLocation)) return;

    JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(p_dbName);
    // These stay empty when the target is the database, since database storage keeps no name.
    String l_storageName = "";
    String l_temporaryStorageName = "";
    Timestamp l_rightNow = ServletUtil.getGMT();
    BinaryObjectStorage l_primary = null;
    BinaryObjectStorage l_temporary = null;
    boolean l_moveIntoDB = false;//are we moving this blob into the database?

    //figure out what to set the primary storage to create objects for
    if(p_newStorageLocation instanceof ExternalStorageLocation)
        {
        ExternalStorageLocationImpl l_extStorage = (ExternalStorageLocationImpl)p_newStorageLocation;
        l_extStorage.verifyExternalStorage(p_dbName, p_context);
        l_storageName = FileSystemBinaryObjectStorage.createFilename(l_extStorage, m_blobID, p_dbName, l_rightNow);
        l_primary = new FileSystemBinaryObjectStorage(l_extStorage, l_storageName);
        }
	else if(p_newStorageLocation instanceof CloudStorageLocation)
		{
		 // Cloud targets are refused here; this method handles only external and database
		 // locations.
		 throw new InternalException("Migration to Cloud storage location can be done only using special Apirun. Attempted migration to cloud storage ID "+p_newStorageLocation.getId());
		}
    else
        {
        l_primary = m_dbBlob;
        l_moveIntoDB = true;
        }

    //figure out what to set the secondary storage to create objects for
    if(p_newTempStorageLocation == m_temporaryStorageLocation || p_newTempStorageLocation==null)
        {
        /*do nothing*/
        }
    else
        {
        if(p_newTempStorageLocation instanceof ExternalStorageLocation)
            {
            l_temporaryStorageName = FileSystemBinaryObjectStorage.createFilename((ExternalStorageLocationImpl)p_newTempStorageLocation, m_blobID, p_dbName, l_rightNow);
            l_temporary = new FileSystemBinaryObjectStorage((ExternalStorageLocation)p_newTempStorageLocation, l_temporaryStorageName);
            }
		else if(p_newTempStorageLocation instanceof CloudStorageLocation)
			{
			 throw new InternalException("Temporary storage location cannot be set to a Cloud storage location. Attempted setting to cloud storage location ID "+((CloudStorageLocation)p_newTempStorageLocation).getId());
			}
        else //db
            {
            l_temporary = m_dbBlob;
            l_moveIntoDB = true;
            }
        }

    //delete the old temporary storage
    //note - if we get interrupted in the body of this method after deleting the tmp location
    //and migrating the primary, the temporary copy is lost
    deleteStorage(l_dbcon, m_tempStorageEngine);

    FilterEngine l_deleteMe = null;
    if(l_moveIntoDB)
        {//moving into database
        // Within the database the same blob row is both source and target, so the content is
        // rewritten in place and no old storage is deleted afterwards.
        if(m_storageLocation instanceof DatabaseStorageLocation)
            {//was already in db - just rewrite
            BinaryObjectStorage.copyBinaryObjectStorage(l_primary, m_blobID, null, -1, m_storageEngine.getBinaryObjectStorage(), m_blobID);
            }
        else
            {
            // If the new temporary location and name equal the current primary, the existing file
            // already serves as the new temporary. Only the new primary is written, and the old
            // file is kept.
            if(m_storageLocation.equals(p_newTempStorageLocation) && m_storageName.equals(l_temporaryStorageName))
                {//the current primary is the new temporary location, so only the primary is written
                BinaryObjectStorage.copyBinaryObjectStorage(l_primary, m_blobID, null, -1, m_storageEngine.getBinaryObjectStorage(), m_blobID);
                }
            else
                {//move from file system to db or a new fs
                BinaryObjectStorage.copyBinaryObjectStorage(l_primary, m_blobID, l_temporary, m_blobID, m_storageEngine.getBinaryObjectStorage(), m_blobID);
                // The old primary is deleted only after the commit below, so the blob never points
                // at storage that has already been removed.
                l_deleteMe = m_storageEngine;
                }
            }
        }
    else
        {//moving out of database
        if(m_storageLocation.equals(p_newTempStorageLocation) && m_storageName.equals(l_temporaryStorageName))
            {//the current primary is the new temporary location, so only the primary is written
            BinaryObjectStorage.copyBinaryObjectStorage(l_primary, m_blobID, null, -1, m_storageEngine.getBinaryObjectStorage(), m_blobID);
            }
        else
            {
            BinaryObjectStorage.copyBinaryObjectStorage(l_primary, m_blobID, l_temporary, m_blobID, m_storageEngine.getBinaryObjectStorage(), m_blobID);
            l_deleteMe = m_storageEngine;
            }
        }

    // This updates both the instance engines and the database row to the new locations before the
    // commit makes them durable.
    setStorageLocations(p_newStorageLocation, l_storageName, p_newTempStorageLocation, l_temporaryStorageName, m_storageEngine.getStorageFilter(), l_dbcon);

    //store updated location information in database
    p_context.commitContext();//TODO: consider making this less brutal - the context might have other things on it

    //we'll explicitly clean up the old storage; at this point the binary object is fully updated.
    //The commit may have freshened the connection, so look it up off of the context again.
    l_dbcon = ((ContextImpl)p_context).getDBConnection(p_dbName);
    // If no old storage needs removing, this is null and deleteStorage returns at once.
    deleteStorage(l_dbcon, l_deleteMe);
    }

    //-------------------------------------------
    /**
     * Tells the blob that it's done being written.
     * @param p_dbcon The database connection to mark this blob as write done.
     * @exception com.bridelin.common.InternalException InternalException
     */
    public void markWriteDone(JDBCConnection p_dbcon) throws InternalException {
    BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);

    // getCreateCopyNextState throws for any state outside BO_BEGIN and the settled or copy states,
    // so marking a blob in another state fails here.
    int l_nextStorageState = getCreateCopyNextState(getStorageState(), false);

    // Storage is checked only on the first transition from BO_BEGIN to BO_WRITE_DONE. Copy states
    // simply map back to their settled states.
    if(m_storageState == BO_BEGIN && l_nextStorageState == BO_WRITE_DONE)
        {
        //For blobs not stored in the database, make sure the content was actually stored
        //before marking the write as done.
        if(m_tempStorageEngine != null && m_tempStorageEngine.isNotDatabaseStorage())
            verifyBlobStoredSuccessfully(m_tempStorageEngine.getBinaryObjectStorage());
        if(m_storageEngine != null && m_storageEngine.isNotDatabaseStorage())
            verifyBlobStoredSuccessfully(m_storageEngine.getBinaryObjectStorage());
    }

        m_storageState = l_nextStorageState;
        l_binSql.markWriteDone(p_dbcon, getBlobID(), getStorageState());
        }

    /**
     * Delete this blob.
     * Delete the blob storage, ie. actual contents of the blob and the db table entry.
     *
     * NOTE - this method does not enforce that the refcount on this blob is zero.
     *
     * @param p_dbcon the connection to do delete this blob in
     * @exception com.bridelin.common.InternalException InternalException
     */  
    public void delete(JDBCConnection p_dbcon) throws InternalException {
		// The temporary content is removed first, then the primary, then the row. The row is
		// removed last so a failure part way leaves a record that still names the remaining
		// storage.
		if (m_tempStorageEngine != null)
			{
			m_tempStorageEngine.getBinaryObjectStorage().delete();    		
			}
    	
    	m_storageEngine.getBinaryObjectStorage().delete();    

        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);
        l_binSql.deleteBinaryObject(p_dbcon, m_blobID);
        }

    //-------------------------------------------
    // class methods - blob recovery
    //-------------------------------------------

    /**
     * Mark blobs as recoverable.
     * Specify a location to mark only blobs in the location specified.
     * If the location is null, -1 is passed as the location.
     *
     * @param p_dbcon The database connection to set these blobs recoverable in.
     * @param p_time The date for the recovery.
     * @param p_location The external storage location to mark recoverable.
     * @return An integer indicating how many records were updated.
     * @exception com.bridelin.common.InternalException InternalException
     */
    public static int markForRecovery(JDBCConnection p_dbcon, Timestamp p_time, ExternalStorageLocation p_location) throws InternalException {
        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);
        // -1 stands for "all locations" when p_location is null.
        int l_storageLocation = -1;
        if(p_location!=null)
            l_storageLocation = p_location.getId();
        return l_binSql.markForRecovery(p_dbcon, p_time, l_storageLocation);
        }

    /**
     * Get the number of blobs that are recoverable.
     * Specify a location to count only blobs in the location specified.
     * If the location is null, -1 is passed as the location.
     * @param p_dbcon The database connection to count this blobs in.
     * @param p_location The location that the blobs are being stored in.
     * @return the number of recoverable blobs
     * @exception com.bridelin.common.InternalException InternalException
     */
    public static int getBinaryObjectsRecoverableCount(JDBCConnection p_dbcon, ExternalStorageLocation p_location) throws InternalException {
        int l_storageLocation = -1;
        if(p_location!=null)
            l_storageLocation = p_location.getId();
        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);
        return l_binSql.getBinaryObjectsRecoverableCount(p_dbcon, l_storageLocation);
        }

    public static int stopRecoveryForAllUnprocessedBlobs(JDBCConnection p_dbcon, Timestamp p_time) throws InternalException {
        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);
        return l_binSql.stopRecoveryForAllUnprocessedBlobs(p_dbcon, p_time);
        }

    //Protected because this is only to be used internally
    protected static boolean areBinaryObjectsMigratable(Context p_context, String p_dbName, int p_storageLocation) throws StorageServerException, InternalException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(p_dbName);
        BinaryObjectSql l_binSql = (BinaryObjectSql) l_dbcon.sqlClassLookup(m_className);

        JDBCResultSetWrapper l_rset = null;
        try {
            l_rset = l_binSql.areBinaryObjectsMigratable(l_dbcon, p_storageLocation);
            // One row is enough to know the location still holds blobs, so the rest is never read.
            if(l_rset.next())
                return true;//found one, this location needs to be migrated
            else
                return false;//no more files, this location has been emptied
        } finally {
            if(l_rset != null) { l_rset.close(); l_rset = null; }
        }
    }

    protected static BinaryObject getBinaryObjectForMigration(Context p_context, String p_dbName, int p_newStorageLocation) throws StorageServerException, InternalException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(p_dbName);
        JDBCResultSetWrapper l_rset = null;
        BinaryObjectSql l_binSql = (BinaryObjectSql) l_dbcon.sqlClassLookup(m_className);

        try {
            l_rset = l_binSql.getBinaryObjectForMigration(l_dbcon, p_newStorageLocation);
            return getBinaryObject(l_rset, l_dbcon);
        }
        finally {
            if(l_rset != null) { l_rset.close(); l_rset = null; }
        }
        }

    /**
     * areBinaryObjectsRecoverable
     *
     * @param p_dbcon The database connection to know if there are recoverable blobs.
     * @return boolean
     * @exception com.bridelin.common.InternalException InternalException
     */
    protected static boolean areBinaryObjectsRecoverable(JDBCConnection p_dbcon) throws InternalException {
        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);

        JDBCResultSetWrapper l_rset = null;
        try {
            l_rset = l_binSql.areBinaryObjectsRecoverable(p_dbcon);
            if(l_rset.next())
                return true;//found one recoverable blob
            else
                return false;//no recoverable blobs
        } finally {
            if(l_rset != null) { l_rset.close(); l_rset = null; }
        }
        }

    /**
     * getBinaryObjectForRecovery
     *
     * @param p_dbcon The database connection to get the recoverable blobs in.
     * @return com.bridelin.fileSystem.BinaryObject
     * @exception com.bridelin.common.InternalException InternalException
     */
    protected static BinaryObject getBinaryObjectForRecovery(JDBCConnection p_dbcon) throws InternalException {
        JDBCResultSetWrapper l_rset = null;
        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);
        try {
            l_rset = l_binSql.getBinaryObjectForRecovery(p_dbcon);
            return getBinaryObject(l_rset, p_dbcon);
        }
        finally {
            if(l_rset != null) { l_rset.close(); l_rset = null; }
        }
        }

    /**
     * Remove blobs that have been in a state for longer than a day.
     * @param p_dbcon The database connection to use for finding these blobs.
     * @return An integer indicating the number of stalled blobs found.
     * @exception com.bridelin.common.InternalException INTERNAL ONLY
     */
    protected static int removeStalledBlobs(JDBCConnection p_dbcon) throws InternalException {
        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);
        Timestamp l_timeNow = ServletUtil.getGMT();
        // 24*60*60*1000 = 86,400,000 ms, which still fits in an int.
        Timestamp l_timeErrored = new Timestamp(l_timeNow.getTime() - (24*60*60*1000));
        return l_binSql.removeStalledBlobs(p_dbcon, l_timeErrored);
        }

    /**
     * Get the blob that needs a duplicate check to be run on it, if one exists.
     *
     * @param p_dbcon The database connection to get this blob from.
     * @return A BinaryObject that needs to run a
     * duplicate check or null if the blob does not exist.
     * @exception com.bridelin.common.InternalException InternalException
     */
    protected static BinaryObject getBinaryObjectForDuplicateCheck(JDBCConnection p_dbcon) throws InternalException {
        /*
         We first find out if any blobs are waiting for a duplicate check.  If none
         exist, we check any blobs in the duplicate check in progress state are older
         than two hours.
         */

        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);
        JDBCResultSetWrapper l_rset = null;

        try {
            l_rset = l_binSql.getBinaryObjectForDuplicateCheckNew(p_dbcon);
            BinaryObject l_return = getBinaryObject(l_rset, p_dbcon);
            if(l_return != null) return l_return;
            else l_rset.close(); l_rset = null;

            Timestamp l_timeNow = ServletUtil.getGMT();
            Timestamp l_timeErrored = new Timestamp(l_timeNow.getTime() - (ERROR_HOURS*60*60*1000));
            l_rset = l_binSql.getBinaryObjectForDuplicateCheckStalled(p_dbcon, l_timeErrored);
            return getBinaryObject(l_rset, p_dbcon);
        } finally {
            if(l_rset != null) { l_rset.close(); l_rset = null; }
        }
        }

    /**
     * Updates the state of a BLOB.
     *
     * @param p_dbcon DatabaseConnection to do the update
     * @param p_newState the state to set the BLOB to
     * @param p_time the time you want the time and storage date to be set to
     * @exception com.bridelin.common.InternalException InternalException
     */
    protected void updateBinaryObjectStorageState(JDBCConnection p_dbcon, int p_newState, Timestamp p_time) throws InternalException {
        m_storageState = p_newState;
        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);
        l_binSql.updateBinaryObjectStorageState(p_dbcon, m_blobID, p_newState, p_time);
        }

    protected void updateBinaryObjectStorageDate(JDBCConnection p_dbcon, Timestamp p_time) throws InternalException {
        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);
        l_binSql.updateBinaryObjectStorageDate(p_dbcon, m_blobID, p_time);
        }

    /**
     * Tells the blob that recovery is done.
     * @param p_dbcon DatabaseConnection, the connection to recover this blob in
     * @param p_newState the state for the blob to go into
     * @param p_time the current time
     * @exception com.bridelin.common.InternalException InternalException
     */
    protected void recoveryDone(JDBCConnection p_dbcon, int p_newState, Timestamp p_time) throws InternalException {
        m_storageState = p_newState;
        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);
        l_binSql.recoveryDone(p_dbcon, m_blobID, p_newState, p_time);
        }

    /**
     * Gets a binary object that is a duplicate of this binary object.  Null is
     * returned if no duplicate exists.
     *
     * @param p_dbcon The connection in which to perform this operation.
     * @return A duplicate binary object, or null if none is found.
     * @exception com.bridelin.common.InternalException INTERNAL ONLY
     */
    protected BinaryObject getDuplicateBinaryObject(JDBCConnection p_dbcon) throws InternalException {

        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);
        JDBCResultSetWrapper l_rset = null;
        BinaryObject l_return = null;
        try {
            // Candidates share this blob's digest, but equal digests are not trusted alone. Sizes
            // must match and the bytes are compared before a duplicate is accepted.
            l_rset = l_binSql.getDuplicateBinaryObjects(p_dbcon, m_digest, m_blobID);
            BinaryObject l_try = getBinaryObject(l_rset, p_dbcon);
            BinaryObjectStorage l_storage = m_storageEngine.getBinaryObjectStorage();
            BinaryObjectStorage l_tryStorage = null;
            for(; l_try != null; l_try = getBinaryObject(l_rset, p_dbcon))
                {
                l_tryStorage = l_try.m_storageEngine.getBinaryObjectStorage();
                // Two empty blobs are equal without opening either storage. Otherwise equal sizes
                // are required before the more costly byte comparison.
                if((m_size == 0 && l_try.m_size == 0) || (m_size == l_try.m_size && compareBinaryObjectStorage(l_storage, m_blobID, l_tryStorage, l_try.m_blobID)))
                    {
                    l_return = l_try;
                    break;
                    }
                }
            return l_return;
        } finally {
        if(l_rset != null) { l_rset.close(); }
        }
    }

    /**
     * Marks the duplicate binary object as waiting for garbage collection.
     *
     * @param p_dbcon DatabaseConnection
     * @param l_duplicate The binary object to mark as a duplicate.
     * @exception com.bridelin.common.InternalException InternalException
     */
    protected void processDuplicateBlob(JDBCConnection p_dbcon, BinaryObject l_duplicate) throws InternalException {
        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);
        l_binSql.processDuplicateBlobs(p_dbcon, m_blobID, l_duplicate.m_blobID);
        }

    /**
     * Get a blob that can have its temporary storage deleted.
     * @param p_dbcon DatabaseConnection
     * @param p_recoverableDays the number of days that a temporary storage set must have been stored before it is elligible for a delete
     * @return a BinaryObject we can delete temporary storage for, or if none exists, a BinaryObject
     *         whose temporary storage process has failed
     * @exception com.bridelin.common.InternalException InternalException
     */
    protected static BinaryObject getTemporaryDataToDelete(JDBCConnection p_dbcon, int p_recoverableDays) throws InternalException {
        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);

        JDBCResultSetWrapper l_rset = null;
        try {
            Timestamp l_timeNow = ServletUtil.getGMT();

            // The long literals keep the product from overflowing an int. For example, 30 days is
            // 2,592,000,000 ms, which is larger than Integer.MAX_VALUE.
            Timestamp l_timeRecoverable = new Timestamp(l_timeNow.getTime() - (p_recoverableDays*24L*60L*60L*1000L));
            l_rset = l_binSql.getTemporaryDataToDelete(p_dbcon, l_timeRecoverable);
            BinaryObject l_return = getBinaryObject(l_rset, p_dbcon);
            if(l_return != null) return l_return;
            else l_rset.close(); l_rset = null;

            Timestamp l_timeErrored = new Timestamp(l_timeNow.getTime() - (ERROR_HOURS*60*60*1000));
            l_rset = l_binSql.getTemporaryDataToDeleteStalled(p_dbcon, l_timeErrored);
            return getBinaryObject(l_rset, p_dbcon);
        } finally {
        if(l_rset != null) { l_rset.close(); l_rset = null; }
        }
    }

    /**
     * Deletes data in the temporary storage location for this BinaryObject.
     * @param p_dbcon DatabaseConnection
     * @exception com.bridelin.common.InternalException InternalException
     */
    protected void deleteTemporaryStorage(JDBCConnection p_dbcon) throws InternalException {
        if (m_tempStorageEngine != null) {
            deleteStorage(p_dbcon, m_tempStorageEngine);
            // The blob then has no temporary location, so later reads and writes use only the
            // primary.
            setStorageLocations(m_storageLocation, m_storageName, null, null, m_storageEngine.getStorageFilter(), p_dbcon);
            }
    }

    /**
     * Checks to see if this blob has a missing primary and an existing temporary file.
     */
    protected boolean missingOnPrimaryPresentOnTemporary() throws InternalException {
        //if temporary storage is set
        if(m_tempStorageEngine != null &&
           //and primary isn't there
           !m_storageEngine.getBinaryObjectStorage().exists() &&
           //and temporary is there
           m_tempStorageEngine.getBinaryObjectStorage().exists())
            {
            return true;
            }
        //all others are fine
        return false;
    }

    /**
     * Finds one binary object to delete.  If none is found, finds one whose
     * delete has been stalled for longer than two hours.
     * @param p_dbcon DatabaseConnection
     * @param p_deleteBlobsStatusVirusScanComplete whether blobs with virus scan complete status are to be deleted
     * @exception com.bridelin.common.InternalException INTERNAL ONLY
     * @return com.bridelin.fileSystem.BinaryObject
     */
    protected static BinaryObject getBinaryObjectsToDelete(JDBCConnection p_dbcon, boolean p_deleteBlobsStatusVirusScanComplete) throws InternalException {
        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);

        JDBCResultSetWrapper l_rset = null;
        try {
            l_rset = l_binSql.getBinaryObjectsToDelete(p_dbcon, p_deleteBlobsStatusVirusScanComplete);
            BinaryObject l_return = getBinaryObject(l_rset, p_dbcon);
            if(l_return != null) return l_return;
            else l_rset.close(); l_rset = null;

            Timestamp l_timeNow = ServletUtil.getGMT();
            Timestamp l_timeErrored = new Timestamp(l_timeNow.getTime() - (ERROR_HOURS*60*60*1000));
            l_rset = l_binSql.getBinaryObjectsToDeleteStalled(p_dbcon, l_timeErrored);
            return getBinaryObject(l_rset, p_dbcon);
        } finally {
            if(l_rset != null) { l_rset.close(); l_rset = null; }
        }
    }

    /**
     * recoverStorageFromTemporary
     *
     * @param p_dbcon DatabaseConnection
     * @exception com.bridelin.common.InternalException InternalException
     */
    protected void recoverStorageFromTemporary(JDBCConnection p_dbcon) throws InternalException {
        // Recovery from a cloud primary is refused before any storage is touched.
        if(m_storageLocation instanceof CloudStorageLocation)
            throw new InternalException("Cannot recover from Cloud storage location. Attempted recovery from cloud storage location ID "+m_storageLocation.getId());

        //otherwise we assume temporary is filestore and primary is whatever it is
        if ((m_tempStorageEngine != null) && (m_tempStorageEngine.getBinaryObjectStorage().exists()))
            {
            //for file storage, a fresh primary storage name is created
            deleteStorage(p_dbcon, m_storageEngine);
            if(m_storageEngine.getBinaryObjectStorage() instanceof FileSystemBinaryObjectStorage)
                {
                String l_storageName = FileSystemBinaryObjectStorage.createFilename((ExternalStorageLocationImpl)m_storageLocation, m_blobID, p_dbcon.getPoolID(), ServletUtil.getGMT());
                setStorageLocations(m_storageLocation, l_storageName, m_temporaryStorageLocation, m_temporaryStorageName, m_storageEngine.getStorageFilter(), p_dbcon);
                }
            // Content is copied from the temporary engine into the primary engine.
            FilterEngine.copyContentTo2(m_storageEngine, m_blobID, null, -1, m_tempStorageEngine, m_blobID);
            }
    }


    /**
     * Finds one binary objects whose state is one that represents a failure from some other thread.
     *
     * @param p_dbcon DatabaseConnection
     * @exception com.bridelin.common.InternalException INTERNAL ONLY
     * @return com.bridelin.fileSystem.BinaryObject
     */
    protected static BinaryObject getBinaryObjectFailedFromOtherThreads(JDBCConnection p_dbcon) throws InternalException {

        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);
        JDBCResultSetWrapper l_rset = null;
        try {
            Timestamp l_timeNow = ServletUtil.getGMT();
            Timestamp l_timeErrored = new Timestamp(l_timeNow.getTime() - (ERROR_HOURS*60*60*1000));
            l_rset = l_binSql.getBinaryObjectFailedFromOtherThreads(p_dbcon, l_timeErrored);
            return getBinaryObject(l_rset, p_dbcon);
        } finally {
            if(l_rset != null) { l_rset.close(); l_rset = null; }
        }
    }

    /**
     * getCreateCopyNextState
     *
     * @param p_curState curState
     * @param p_removeFromThread removeFromThread
     * @return int
     * @exception com.bridelin.common.InternalException InternalException
     */
    protected static int getCreateCopyNextState(int p_curState, boolean p_removeFromThread) throws InternalException
        {
        // BO_BEGIN always leads to BO_WRITE_DONE, whatever p_removeFromThread is.
        if(p_curState == BO_BEGIN)
            return BO_WRITE_DONE;

        // When true, a settled state maps to its copy state, and copy states stay as they are.
        // When false, the mapping runs the other way. Any state outside these six and BO_BEGIN
        // throws.
        if(p_removeFromThread)
            {
            switch(p_curState){
                case BO_CHK_DUPLICATE_COMPLETE:
                    return BO_COPY_DUPLICATE_COMPLETE;
                case BO_VIRUS_SCAN_COMPLETE:
                    return BO_COPY_VIRUS_SCAN_COMPLETE;
                case BO_TEMPORARY_DELETE_COMPLETE:
                    return BO_COPY_TEMP_DELETE_COMPLETE;
                case BO_COPY_DUPLICATE_COMPLETE:
                case BO_COPY_VIRUS_SCAN_COMPLETE:
                case BO_COPY_TEMP_DELETE_COMPLETE:
                    return p_curState;
                default: /* do nothing */
                }
            }
        else
            {
            switch(p_curState){
                case BO_CHK_DUPLICATE_COMPLETE:
                case BO_VIRUS_SCAN_COMPLETE:
                case BO_TEMPORARY_DELETE_COMPLETE:
                    return p_curState;
                case BO_COPY_DUPLICATE_COMPLETE:
                    return BO_CHK_DUPLICATE_COMPLETE;
                case BO_COPY_VIRUS_SCAN_COMPLETE:
                    return BO_VIRUS_SCAN_COMPLETE;
                case BO_COPY_TEMP_DELETE_COMPLETE:
                    return BO_TEMPORARY_DELETE_COMPLETE;
                default: /* do nothing */
                }
            }

        throw new InternalException("BinaryObject:1064 - Invalid blob state: " + p_curState);
    }

    /**
     * chooseWhichConnectionToUse
     *
     * @param p_contextConnection DatabaseConnection
     * @param p_newConnection DatabaseConnection
     * @param p_blobId blobId
     * @return DatabaseConnection
     * @exception com.bridelin.common.InternalException InternalException
     */
    protected static JDBCConnection chooseWhichConnectionToUse(JDBCConnection p_contextConnection, JDBCConnection p_newConnection, int p_blobId) throws InternalException
        {
        // The row lock is tried on the new connection for up to 5000 ms.
        TimedWaitDbLocker.LOCK_STATE l_lockState = TimedWaitDbLocker.timedLockDBRow(
            XYF_BLOBS.getInstance(),
            XYF_BLOBS.BLOB_ID,
            p_blobId,
            5000, /*milliseconds*/
            null,/*no list*/
            p_newConnection/*con*/);

        // If someone else already holds the row, the context connection tries the lock without
        // waiting. If it gets the lock, the context connection is used so this call does not block
        // on the main database.
        if(l_lockState == TimedWaitDbLocker.LOCK_STATE.ALREADY_LOCKED)
            {
            //if we're locked, then we need to decide if this guy *the context* is locked
            l_lockState = TimedWaitDbLocker.timedLockDBRow(
                XYF_BLOBS.getInstance(),
                XYF_BLOBS.BLOB_ID,
                p_blobId,
                0/*dont' wait at all*/,
                null,/*no list*/
                p_contextConnection/*the context is our last best bet at not blocking on activities in the main database*/);

            // In every other outcome the new connection is returned, including when the context
            // attempt fails too.
            if(l_lockState == TimedWaitDbLocker.LOCK_STATE.LOCKED) return p_contextConnection;
            else return p_newConnection;
            }
        else return p_newConnection;
        }

    //-------------------------------------------
    // Misc Private Methods
    //-------------------------------------------

    /**
     * helper method
     *
     * @param p_storageLocation storageLocation
     * @param p_storageName storageName
     * @param p_tempStorageLocation tempStorageLocation
     * @param p_tempStorageName tempStorageName
     * @param p_filter the storage filter
     * @param p_dbcon DatabaseConnection
     * @exception com.bridelin.common.InternalException InternalException
     */
    private void setStorageLocations(StorageLocation p_storageLocation, String p_storageName, StorageLocation p_tempStorageLocation, String p_tempStorageName, com.bridelin.common.api.StorageFilter p_filter, JDBCConnection p_dbcon) throws InternalException{
        //set instance storage variables
        setStorage(p_storageLocation, p_storageName, p_tempStorageLocation, p_tempStorageName, p_filter);

		//get ids for storage location
		int l_storageLocation = getStorageLocationInternalID(p_storageLocation);
		// A null location maps to -1, external and cloud locations to their id, and every other type to 0.
		int l_tempStorageLocation = getStorageLocationInternalID(p_tempStorageLocation);

		//set values in database
        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);
        l_binSql.setStorageLocations(p_dbcon, m_blobID, l_storageLocation, p_storageName, l_tempStorageLocation, p_tempStorageName);
        }

    /**
     * Writes the content of the input stream to the primary and, if set, the temporary storage.
     * @param p_inStream A data input stream that we are reading data from
     * @param p_maxSize the maximum size of the binary object.
     * @return The total amount of bytes written.
     * @exception ByteWritingOverMaxException ByteWritingOverMaxException
     * @exception ByteWritingException ByteWritingException
     */
    private long putBytes(InputStream p_inStream, long p_maxSize) throws ByteWritingOverMaxException, ByteWritingException {
        //the overall byte position in the entire binaryObject
        long l_position = 0;

        //We read in as many bytes as the binary object storage says is preferred.
        //Since data could be getting written to both a database and physical storage, get the
        //min of their buffer sizes.
        int l_bufferSize = m_storageEngine.getBinaryObjectStorage().getPreferredByteArraySize();
        if (m_tempStorageEngine != null) {
            int l_tmpBufferSize = m_tempStorageEngine.getBinaryObjectStorage().getPreferredByteArraySize();
            if(l_tmpBufferSize < l_bufferSize)
                l_bufferSize = l_tmpBufferSize;
            }
        byte l_buf[] = new byte[l_bufferSize];
        int l_readLength = -1;
        int l_bufIndex = 0;
        int l_bufRoomLeft = l_buf.length;


        boolean l_foundEnd = false;
        try {
            //tell the storage we will begin writing
            m_storageEngine.openForWrite(m_blobID);
            if(m_tempStorageEngine!=null)
                m_tempStorageEngine.openForWrite(m_blobID);

            try {
                while(!l_foundEnd)
                {
                 //read until our buffer is full or we've reached the end.
                 //The value of "l_readLength" controlled by the inputStream passed in.
                 while(l_bufRoomLeft > 0 && (l_readLength = p_inStream.read(l_buf, l_bufIndex, l_bufRoomLeft)) != -1)
                     {
                     l_bufIndex += l_readLength;
                     l_bufRoomLeft -= l_readLength;
                     }

                 //now we either filled up the buffer, or reached the end, lets flush.
                 if(l_bufIndex == 0)
                     {
                     // An empty buffer is expected only at end of stream. If data was already
                     // written and the read did not return -1, the stream returned zero bytes
                     // without ending, which would otherwise loop forever.
                     if(l_position != 0 && l_readLength != -1)
                         throw new InternalException("BinaryObject:140");
                     }
                 else if(l_bufIndex < l_bufferSize)
                     {
                     //assume we hit the end of file.  Create a new byte array with the proper size.
                     byte[] l_newbuf = new byte[l_bufIndex];
                     System.arraycopy(l_buf, 0, l_newbuf, 0, l_bufIndex);
                     //hand off the smaller buffer to the blob so it can store it.
                     m_storageEngine.putBytes(l_position, l_newbuf);
                     if(m_tempStorageEngine!=null)
                         m_tempStorageEngine.putBytes(l_position, l_newbuf);
                     }
                 else
                     {
                     //the buffer is full, store it as it is
                     m_storageEngine.putBytes(l_position, l_buf);
                     if(m_tempStorageEngine!=null)
                         m_tempStorageEngine.putBytes(l_position, l_buf);
                     }

                 //update total position;
                 l_position += l_bufIndex;

                 // throw an exception if we overwrote the max allowed size
                 if(l_position - 1 > p_maxSize)
                     throw new ByteWritingOverMaxException(l_position);

                 if (l_readLength == -1)
                     l_foundEnd = true;

                 //reset and prepare for a new write.
                 l_bufIndex = 0;
                 l_bufRoomLeft = l_buf.length;
                 }
            }
            finally
            {
                //tell the storage we are done writing.
                m_storageEngine.closeAfterWrite();
                if(m_tempStorageEngine!=null)
                    m_tempStorageEngine.closeAfterWrite();
            }
        }
        catch(ByteWritingOverMaxException l_bwe) { throw l_bwe; }
        catch(java.io.IOException l_io) { throw new ByteWritingException(l_position, l_io);}
        catch(InternalException l_sse) { throw new ByteWritingException(l_position, l_sse);}

        // This is the number of bytes read from the stream and stored; createBinaryObject records
        // it as the blob size.
        return l_position;
    }

    //max buffer size in bytes to use while reading from the cache
    private static final int BUF_SIZE = 32*1024;

    /**
     * readFromCacheEntry
     *
     * @param p_out OutputStream
     * @param p_startPosition startPosition
     * @param p_length length
     * @param p_bandwidthUsed bandwidthUsed
     * @param p_context Context
     * @param p_bandwidthVS bandwidthVS
     * @param p_fileFullPath fileFullPath
     * @exception com.bridelin.storageServer.api.StorageServerException StorageServerException
     */
    private void readFromCacheEntry(OutputStream p_out, long p_startPosition, long p_length, boolean p_bandwidthUsed, Context p_context, com.bridelin.common.api.VirtualServer p_bandwidthVS, String p_fileFullPath) throws StorageServerException {
        //Compare object used to cleanly remove usage
        Object l_lock = new Object();
        //total number of bytes written
        long l_totalWritten = 0;
        try {
            if (p_bandwidthUsed)
                {
                FileSystemBandwidthEventImpl l_event = new FileSystemBandwidthEventImpl(p_bandwidthVS, p_fileFullPath, true, true, p_length, 0, p_context.getContextUser().getPrincipalID());
                ((com.bridelin.security.ContextImpl)p_context).addEvent(l_event, false);
                }

            // The entry is marked as in use under a lock object unique to this call, and
            // setFinished releases exactly that use.
            m_cacheEntry.setUsing(l_lock);

            boolean l_isCommitted = false;
            long l_currentCacheSize = 0;
            long l_lastPosition = p_startPosition;
            // This polls the growing cache entry: it writes whatever new bytes exist, sleeps 5 ms
            // when none have arrived, and stops once the requested range is present.
            while(true)
                {
                l_currentCacheSize = m_cacheEntry.getCurrentSize();
                // The context is committed once, and only after the loader has the full object.
                // Committing earlier could release the storage the loader is still reading.
                if (m_cacheEntry.getSize() == l_currentCacheSize && !l_isCommitted && m_commit)
                    {
                    //verify the context is not dirty, as we don't want to commit before
                    //returning potentially dirty objects
                    InternalFileSystemUtil.assertContextNotDirty(p_context);
                    //Once the entire file is in the cache, we can safely commit at any point,
                    //as we know the file is fully loaded.
                    //The commit is synchronized against the thread that is loading the
                    //file into cache.
                    synchronized(this) {
                        ((ContextImpl)p_context).commitContext();
                        l_isCommitted = true;
                    }
                    }

                if (l_currentCacheSize > l_lastPosition)
                    {
                    try {
                        //We want to write as many bytes as possible at the same time
                        long l_writeSize = BUF_SIZE;
                        // Bytes are written in chunks of at most BUF_SIZE, capped by what is
                        // cached and by the requested end. For example, with 100000 bytes cached,
                        // start 0 and length 100000, the chunks are 32768, 32768, 32768 and 1696.
                        // The loop stops after the short chunk.
                        do
                            {
                            //We cannot exceed what is currently in the cache
                            l_writeSize = Math.min(l_writeSize, l_currentCacheSize - l_lastPosition);
                            //We cannot exceed the hard cap the client requested
                            l_writeSize = Math.min(l_writeSize, p_length + p_startPosition - l_lastPosition);
                            // The int casts assume positions fit in an int. That is bound by the
                            // cache entry's byte array.
                            p_out.write(m_cacheEntry.getBytes(), (int)l_lastPosition, (int)l_writeSize);
                            l_totalWritten += l_writeSize;
                            l_lastPosition += l_writeSize;
                            }
                        while (l_writeSize == BUF_SIZE);
                        }
                    catch(IOException l_e)
                        {
                        //this can happen if we loose a connection.
                        if (XSSLog.m_bFileSysEntryTrace)
                            XSSLog.logException(17,"BinaryObject:1164 Showing stack trace for StorageServerIOException in case it's not a client socket close event\n",l_e);
                        throw new StorageServerIOException("BinaryObject:150 Connection/Stream to caller lost", l_e, p_context);
                        }
                    }
                else
                    {
                    try {
                        // No new bytes have arrived yet, so the loop pauses briefly instead of
                        // spinning while the loader catches up.
                        Thread.sleep(5);
                        }
                    catch(InterruptedException l_ie)
                        {}
                    }

                // The error flag is checked after each pass. A failed load ends this loop rather
                // than leaving it waiting on a size that will never be reached.
                if (m_cacheEntry.isErrored())
                    throw new StorageServerException("BinaryObject:160 See the preceeding exception in com.bridelin.fileSystem.BinaryObject.run", p_context);

                //check this at the end so that if we have a small file we will still iterate through loop before returning.
                if (l_currentCacheSize >= p_length + p_startPosition)
                    return;
                }
            }
        finally
            {
            // The usage is always released, even on failure, so the cache can reclaim or evict the
            // entry.
            m_cacheEntry.setFinished(l_lock);
            if (p_bandwidthUsed)
                {
                FileSystemBandwidthEventImpl l_event = new FileSystemBandwidthEventImpl(p_bandwidthVS, p_fileFullPath, false, true, p_length, l_totalWritten, p_context.getContextUser().getPrincipalID());
                ((com.bridelin.security.ContextImpl)p_context).addEvent(l_event, false);
                }
            }
    }

    /**
     * Internal methods for initial creation of the binary object.
     * Simply create the DB record and new storage space.
     * The caller can either store data in this
     * blob, or delete it.
     *
     * @param p_dbcon DatabaseConnection
     * @param p_context Context
     * @param p_binSql BinaryObjectSql
     * @return BinaryObject
     * @exception com.bridelin.storageServer.api.StorageServerException StorageServerException
     */
    private static BinaryObject internalCreateBinaryObjectSetup(JDBCConnection p_dbcon, Context p_context, BinaryObjectSql p_binSql) throws StorageServerException{
        try {
            String l_pool = p_dbcon.getPoolID();
            // The blob id comes from the xyf_blobs sequence before any storage name is made,
            // because file names are built from it.
            int l_blobID = SequenceGenerator.getNextval("xyf_blobs");

            Timestamp l_rightNow = ServletUtil.getGMT();

            String l_storageName = "";
            String l_temporaryStorageName = "";
            int l_storageID = 0;
            int l_temporaryStorageID = 0;

            //flag if any location needs a blob in the database
            boolean l_eitherStorageLocationUsesDB = false;

            //figure out what to set the primary storage to create objects for
            StorageLocation l_storageLocation = ((ContextImpl)p_context).getStorageLocation(l_pool);
            if(l_storageLocation instanceof ExternalStorageLocation)
                {
                ExternalStorageLocationImpl l_extStorage = (ExternalStorageLocationImpl)l_storageLocation;
                l_extStorage.verifyExternalStorage(l_pool, p_context);
                l_storageName = FileSystemBinaryObjectStorage.createFilename(l_extStorage, l_blobID, l_pool, l_rightNow);
                l_storageID = l_extStorage.getId();
                }
			else if(l_storageLocation instanceof CloudStorageLocation)
				{
				// Cloud storage gets no name here; setStorage names cloud blobs by their id.
				l_storageID = l_storageLocation.getId();
				}            
            else
                l_eitherStorageLocationUsesDB = true;

            StorageLocation l_temporaryStorageLocation = ((ContextImpl)p_context).getTemporaryStorageLocation(l_pool);
            if(l_temporaryStorageLocation == null)
                {
                // -1 in the row marks that there is no temporary location.
                l_temporaryStorageID = -1;
                }
            else if(l_temporaryStorageLocation instanceof ExternalStorageLocation)
                {
                l_temporaryStorageName = FileSystemBinaryObjectStorage.createFilename((ExternalStorageLocationImpl)l_temporaryStorageLocation, l_blobID, l_pool, l_rightNow);
                l_temporaryStorageID = l_temporaryStorageLocation.getId();
                }
			else if(l_temporaryStorageLocation instanceof CloudStorageLocation)
				{
				throw new InternalException("Cannot set Cloud storage location to temporary. Attempted setting cloud storage location ID "+l_temporaryStorageLocation.getId());
				}             
            else
                l_eitherStorageLocationUsesDB = true;

            //create the database record for this blob
            p_binSql.createBinaryObject(p_dbcon, l_blobID, l_rightNow, l_storageID, l_storageName, l_temporaryStorageID, l_temporaryStorageName);

            com.bridelin.common.api.StorageFilter l_storageFilter = JDBCConnectionPool.getJDBCConnectionPool(l_pool).getPoolParameters().getStorageFilter();

            DBBinaryObjectStorage l_blob = null;
            // The database blob handle is fetched only when a database location is in use, so
            // m_dbBlob stays null for other storage.
            if(l_eitherStorageLocationUsesDB)
                l_blob = p_binSql.getBlob(p_dbcon, l_blobID);

            // The new object starts with refcount 0, size 0 and a blank digest. Callers write the
            // real size and digest once the content is stored.
            BinaryObject l_binObj = new BinaryObject(l_blobID, 0, 0, "", BO_BEGIN, l_rightNow, "                                                                 ", l_storageID, l_storageName, l_temporaryStorageID, l_temporaryStorageName, l_blob, null, l_storageFilter);
            // The caller must commit this connection, and both creation paths do so right after
            // this returns.
            p_dbcon.setNeedToCommit(true);
            return l_binObj;
        }
        catch(InternalException l_ie) {throw new StorageServerException("BinaryObject:345", l_ie, p_context);}
    }

    /**
     * resetForCopy
     *
     * @param p_toDBCon DatabaseConnection
     * @param p_context Context
     * @exception com.bridelin.common.InternalException InternalException
     * @exception com.bridelin.storageServer.api.StorageServerException StorageServerException
     */
    private void resetForCopy(JDBCConnection p_toDBCon, Context p_context) throws InternalException, StorageServerException
        {
        JDBCConnection l_dbcon = null;
        JDBCConnection l_workingCon = null;
        try {
            try {
                // If the context already holds the blob lock, its own connection is used;
                // otherwise a connection is chosen by lock availability.
                if(!((ContextImpl)p_context).isBlobLocked(p_toDBCon.getPoolID(), getBlobID()))
                    { 
                    //blob isn't locked, so we're going to open a connection and see what locks us
                    l_dbcon = JDBCConnectionPool.borrowConnection(p_toDBCon.getPoolID());

                    l_workingCon = chooseWhichConnectionToUse(p_toDBCon, l_dbcon, getBlobID());
                    }
                else        
                    l_workingCon = p_toDBCon;

                BinaryObjectSql l_binSql = (BinaryObjectSql) l_workingCon.sqlClassLookup(m_className);
                // With true, the settled state maps to its copy state. This marks the blob as
                // shared by a copy.
                m_storageState = getCreateCopyNextState(getStorageState(), true);
                l_binSql.updateBinaryObjectStorageState(l_workingCon, getBlobID(), getStorageState(), ServletUtil.getGMT());

                // A borrowed connection is committed and returned here. The context connection is
                // left for the caller to commit.
                if(l_dbcon!=null) {
                    l_dbcon.commit();
                    JDBCConnectionPool.returnConnection(l_dbcon);
                    l_dbcon = null;
                }
                }
                finally
                    {
                    //in some case we rethrow an exception, so make sure the connection is returned
                    if(l_dbcon!=null)
                        {
                        l_dbcon.rollback();
                        JDBCConnectionPool.returnConnection(l_dbcon);
                        }
                    }
            }
        catch(SQLException l_exSQL) {throw new StorageServerException("BinaryObject:1331", l_exSQL, p_context);}
        }


    /**
     * createNewCopy
     *
     * @param p_toDBCon DatabaseConnection
     * @param p_fromBinaryObject fromBinaryObject
     * @param p_context Context
     * @return BinaryObject
     * @exception com.bridelin.common.InternalException InternalException
     * @exception com.bridelin.storageServer.api.StorageServerException StorageServerException
     */
    private static BinaryObject createNewCopy(JDBCConnection p_toDBCon, BinaryObject p_fromBinaryObject, Context p_context) throws InternalException, StorageServerException
        {
        JDBCConnection l_dbcon = null;
        try {
            try {
                l_dbcon = JDBCConnectionPool.borrowConnection(p_toDBCon.getPoolID());
                BinaryObjectSql l_binSql = (BinaryObjectSql) l_dbcon.sqlClassLookup(m_className);

                //allocate blob id, create db records, etc
                BinaryObject l_binObj = internalCreateBinaryObjectSetup(l_dbcon, p_context, l_binSql);
                // The new row is committed before the content copy, so the record exists even if
                // the copy fails.
                l_dbcon.commit();

                //copies the content from the old record's blob to the new one
                FilterEngine.copyContentTo2(l_binObj.m_storageEngine, l_binObj.m_blobID, l_binObj.m_tempStorageEngine, l_binObj.m_blobID, p_fromBinaryObject.m_storageEngine, p_fromBinaryObject.m_blobID);

                //Update the metadata to what it is in the other binary object
                l_binSql.updateBinaryObject(l_dbcon, p_fromBinaryObject.m_size, p_fromBinaryObject.m_digest, l_binObj.m_blobID);
                l_binObj.m_size = p_fromBinaryObject.m_size;
                l_binObj.m_digest = p_fromBinaryObject.m_digest;

                l_dbcon.commit();
                JDBCConnectionPool.returnConnection(l_dbcon);
                l_dbcon = null;

                l_binObj.switchStorageConnection(p_toDBCon, l_binSql);

                return l_binObj;
                }
            finally
                {
                //in some case we rethrow an exception, so make sure the connection is returned
                if(l_dbcon!=null)
                    {
                    l_dbcon.rollback();
                    JDBCConnectionPool.returnConnection(l_dbcon);
                    }
                }
        }
        catch(SQLException l_exSQL) {throw new StorageServerException("BinaryObject:261", l_exSQL, p_context);}
        }

    /**
     * switchStorageConnection
     *
     * @param p_dbcon DatabaseConnection
     * @param p_binSql BinaryObjectSql
     * @exception com.bridelin.common.InternalException InternalException
     */
    private void switchStorageConnection(JDBCConnection p_dbcon, BinaryObjectSql p_binSql) throws InternalException
        {
        BinaryObjectStorage l_storage = null;
        // Only database engines are rebuilt, with one blob handle shared by primary and temporary.
        // File and cloud engines do not depend on the connection.
        if(m_storageLocation instanceof DatabaseStorageLocation)
            {
            l_storage = p_binSql.getBlob(p_dbcon, getBlobID());
            m_storageEngine = new FilterEngine(l_storage, m_storageEngine.getStorageFilter());
            }

        if(m_temporaryStorageLocation instanceof DatabaseStorageLocation)
            {
            if(l_storage==null)
                l_storage = p_binSql.getBlob(p_dbcon, getBlobID());
            // The primary's filter is reused here; setStorage gives both engines the same filter
            // anyway.
            m_tempStorageEngine = new FilterEngine(l_storage, m_storageEngine.getStorageFilter());
            }
        }

    /**
     * helper function. Assumes the 1st element is the blobID, and the 2nd element is the refCount
     *
     * @param p_rset JDBCResultSetWrapper
     * @param p_dbcon DatabaseConnection
     * @return BinaryObject
     * @exception com.bridelin.common.InternalException InternalException
     */
    private static BinaryObject getBinaryObject(JDBCResultSetWrapper p_rset, JDBCConnection p_dbcon) throws InternalException
        {
        // This reads at most one row. The loops in the callers call it again to move through the
        // result set.
        if(p_rset.next())
            return new BinaryObject(p_rset.getInt(1), p_rset.getInt(2), p_rset.getLong(3), p_rset.getString(4), p_rset.getInt(5), p_rset.getTimestamp(6), p_rset.getString(7), p_rset.getInt(8), p_rset.getString(9), p_rset.getInt(10), p_rset.getString(11), p_rset.getDBBinaryObjectStorage(12), p_rset.getTimestamp(13), JDBCConnectionPool.getJDBCConnectionPool(p_dbcon.getPoolID()).getPoolParameters().getStorageFilter());
        else
            return null;
        }

    /**
     * compareBinaryObjectStorage - make sure both storage implementations have the same data.
     *
     * @param p_one BinaryObjectStorage
     * @param p_oneBlobID BlobID
     * @param p_two BinaryObjectStorage
     * @param p_twoBlobID BlobID
     * @return boolean
     * @exception com.bridelin.common.InternalException INTERNAL ONLY
     */
    static boolean compareBinaryObjectStorage(BinaryObjectStorage p_one, int p_oneBlobID, BinaryObjectStorage p_two, int p_twoBlobID) throws InternalException {
        //keep track of the position
        long l_position = 0;
        //set both binary object storages to prefered byte array length.
        int l_byteArraySize = Math.min(p_one.getPreferredByteArraySize(), p_two.getPreferredByteArraySize());

        byte[] l_buf1 = new byte[l_byteArraySize];
        byte[] l_buf2 = new byte[l_byteArraySize];

        //read length from 1
        int l_readSize1 = 1;
        //read length from 2
        int l_readSize2 = 1;

        p_one.openBinaryObjectForRead(p_oneBlobID);
        p_two.openBinaryObjectForRead(p_twoBlobID);
        try {

        // The loop runs until the first storage returns no bytes. Unequal read sizes are
        // reconciled by reading the rest from the shorter side, and a gap in either source returns
        // false.
        while(l_readSize1 > 0)
            {
            //read from first binary object.
            l_readSize1 = p_one.getBytes(l_position, l_buf1, 0, l_buf1.length);
            //read the same part from the second binary buffer
            l_readSize2 = p_two.getBytes(l_position, l_buf2, 0, l_buf2.length);

            //make sure same size.
            if(l_readSize1 == l_readSize2)
                {
                //compare the entire byte array for equality
                if(compareByteArrays(l_buf1, 0, l_buf2, 0, l_readSize1))
                    {
                    //need to jump the index by the amount read.
                    l_position += l_readSize1;
                    }
                else
                    return false;
                }
            //read 1 > read 2
            else if(l_readSize1 > l_readSize2)
                {
                //similar to before. Compare till end of buffer 2.
                if(compareByteArrays(l_buf1, 0, l_buf2, 0, l_readSize2))
                    {
                    //compare the rest of byte array to the second buffer
                    int l_needToRead = l_readSize1 - l_readSize2;
                    // This is where the shorter side continues reading in its storage to cover the
                    // extra bytes the longer side returned.
                    long l_smallerStart = l_position + l_readSize2;

                    if(compareTillEndOfByteArrays(l_buf1, l_readSize2, l_needToRead, l_buf2, l_smallerStart, p_two))
                        {
                        //We are done. Add what we needed to read.
                        l_position += l_readSize1;
                        }
                    else
                        return false;
                    }
                else
                    {
                    return false;
                    }
                }
            else
                {
                //compare what can be compared.
                if(compareByteArrays(l_buf1, 0, l_buf2, 0, l_readSize1))
                    {
                    //rest of buffer 2 to compare.
                    int l_needToRead = l_readSize2 - l_readSize1;
                    long l_smallerStart = l_position + l_readSize1;
                    if(compareTillEndOfByteArrays(l_buf2, l_readSize1, l_needToRead, l_buf1, l_smallerStart, p_one))
                        {
                        l_position += l_readSize2;
                        }
                    else
                        return false;
                    }
                else
                    return false;
                }
            }
        }
        finally
        {
           p_one.closeBinaryObjectAfterRead();
           p_two.closeBinaryObjectAfterRead();
        }

        return true;
    }

    /**
     * Compares if two byte arrays are equal.
     */
    private static boolean compareByteArrays(byte[] l_one, int p_oneStart, byte[] l_two, int p_twoStart, int p_compareLength) throws InternalException {
        // The bounds are checked before comparing, so a bad range throws instead of reading past
        // the array.
        if(p_oneStart + p_compareLength > l_one.length)
            throw new InternalException("Invalid parameters: start " + p_oneStart + " length " + p_compareLength + " array size " + l_one.length);
        if(p_twoStart + p_compareLength > l_two.length)
            throw new InternalException("Invalid parameters: start " + p_twoStart + " length " + p_compareLength + " array size " + l_two.length);

        int i = p_oneStart;
        int k = p_twoStart;
        while(i < p_oneStart + p_compareLength)
            {
            if(l_one[i] != l_two[k])
                return false;
            ++i;
            ++k;
            }
        return true;
    }

    private static boolean compareTillEndOfByteArrays(byte[] l_longer, int p_longerStart, int p_longerLeft, byte[] l_smaller, long p_smallerStart, BinaryObjectStorage p_small) throws InternalException {
        //amount of bytes we still need to read.
        int l_needToRead = p_longerLeft;
        //start of index of the longer array when reading.
        int l_longerPositionStart = p_longerStart;
        //position in the smaller storage to start reading from.
        long l_readStartPosition = p_smallerStart;
        while(l_needToRead > 0)
            {
            //l_readLength, need to read, at the most, smaller.length bytes.
            int l_readLength = Math.min(l_needToRead, l_smaller.length);

            int l_read = p_small.getBytes(l_readStartPosition, l_smaller, 0, l_readLength);
            //make sure we can actually read
            if(l_read > 0)
                {
                if(!compareByteArrays(l_longer, l_longerPositionStart, l_smaller, 0, l_read))
                    {
                    return false;
                    }
                else
                    {
                    l_longerPositionStart += l_read;
                    l_needToRead -= l_read;
                    l_readStartPosition += l_read;
                    }
                }
            //for some reason cannot read.  return false.
            else
                return false;
            }

        //we are ok
        return true;
    }

    /**
     * updateVirusScanTimestamp
     * @param p_dbcon DatabaseConnection
     * @param p_time time
     * @exception com.bridelin.common.InternalException INTERNAL ONLY
     */
    private void setVirusScanTimestamp(JDBCConnection p_dbcon, Timestamp p_time) throws InternalException
        {
        BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);
        l_binSql.updateVirusScanTimestamp(p_dbcon, m_blobID, p_time);
        }

    /**
     * deleteStorage
     *
     * @param p_dbcon DatabaseConnection
     * @param p_engine FilterEngine
     * @exception com.bridelin.common.InternalException InternalException
     */
    private void deleteStorage(JDBCConnection p_dbcon, FilterEngine p_engine) throws InternalException {
        if (p_engine == null)
            return;
		
        BinaryObjectStorage l_storage = p_engine.getBinaryObjectStorage();
        //if this is a db backed BO
        if (l_storage instanceof DBBinaryObjectStorage) {
            BinaryObjectSql l_binSql = (BinaryObjectSql) p_dbcon.sqlClassLookup(m_className);
            l_binSql.removeBlob(p_dbcon, m_blobID);
        //if this is file system backed bo
        }else {
            FileSystemBinaryObjectStorage l_binFile = (FileSystemBinaryObjectStorage)l_storage;
            l_binFile.delete();
        }
        }

    /**
     * helper method
     *
     * @param p_storageLocation StorageLocation
     * @param p_storageName storageName
     * @param p_temporaryStorageLocation temporaryStorageLocation
     * @param p_temporaryStorageName temporaryStorageName
     * @param p_storageFilter storageFilter
     * @exception com.bridelin.common.InternalException InternalException
     */
    private void setStorage(StorageLocation p_storageLocation, String p_storageName, StorageLocation p_temporaryStorageLocation, String p_temporaryStorageName, com.bridelin.common.api.StorageFilter p_storageFilter) throws InternalException{
        m_storageLocation = p_storageLocation;
        m_storageName = p_storageName;
        m_temporaryStorageLocation = p_temporaryStorageLocation;
        m_temporaryStorageName = p_temporaryStorageName;

        BinaryObjectStorage l_storage = null;
        BinaryObjectStorage l_tmpStorage = null;

        // The storage type follows the location type: database uses the shared m_dbBlob, cloud
        // builds a provider-backed store, and anything else is treated as external file storage.
        if(m_storageLocation instanceof DatabaseStorageLocation)
            l_storage = m_dbBlob;	    
		else if (m_storageLocation instanceof CloudStorageLocation) 
			{
			try {
			    l_storage = new CloudBinaryObjectStorage(((CloudStorageLocationImpl)m_storageLocation).createCloudProvider(),Integer.toString(m_blobID), ((CloudStorageLocation)m_storageLocation).getCopyOfConfig().getWriteCacheSize());
			    
			}
			catch(InternalException ie)
				{
				throw ie;
				}
			catch(BridelinException xe)
				{
				throw new InternalException(xe);
				}
			// The given name is replaced with the blob id, so a cloud blob's name always matches
			// the id it is stored under.
			m_storageName = Integer.toString(m_blobID); //cloud storage names the blob by its id
			
			}
        else
            l_storage = new FileSystemBinaryObjectStorage((ExternalStorageLocation)m_storageLocation, m_storageName);

        m_storageEngine = new FilterEngine(l_storage, p_storageFilter);

        // A null temporary location clears the engine, and every temporary-storage path checks for
        // null before using it.
        if(m_temporaryStorageLocation!=null)
            {
            if(m_temporaryStorageLocation instanceof DatabaseStorageLocation)
                l_tmpStorage = m_dbBlob;
            else
                l_tmpStorage = new FileSystemBinaryObjectStorage((ExternalStorageLocation)m_temporaryStorageLocation, m_temporaryStorageName);

            m_tempStorageEngine = new FilterEngine(l_tmpStorage, p_storageFilter);
            }
        else
            {
            m_tempStorageEngine = null;
            }
        }

    private static int getStorageLocationInternalID(StorageLocation p_sl)
		{
		int l_return = 0;
		if(p_sl == null)
			{
			l_return = -1;
			}
		else if(p_sl instanceof ExternalStorageLocation || p_sl instanceof CloudStorageLocation)
			{
			l_return = p_sl.getId();
			}
		//else, it's db
		return l_return;
		}


    /**
     * Verifies that a BinaryObjectStorage implementation has successfully stored its file.
     * Throws an InternalException containing the internal ID for the BinaryObject to
     * help track it down.
     *
     * @param p_binaryStorage com.bridelin.common.BinaryObjectStorage
     * @exception com.bridelin.common.InternalException InternalException
     */
    private void verifyBlobStoredSuccessfully(BinaryObjectStorage p_binaryStorage) throws InternalException {
        if(p_binaryStorage instanceof FileSystemBinaryObjectStorage)
            {
            //try to read at least one byte to be able to detect invalid/hanging file systems.
            int l_firstByte = -1;
            try {
                l_firstByte = ((FileSystemBinaryObjectStorage)p_binaryStorage).getFirstByte();
            } catch(InternalException l_ie) {
                throw new InternalException("Blob "+getBlobID()+" cannot be read.", l_ie);
                }

            //The file is only invalid if no byte could be read although its size is not zero.
            if(l_firstByte < 0 && p_binaryStorage.getSize()>0)
                {
                throw new InternalException("Blob "+getBlobID()+" is empty but file size is not zero.");
                }
            }
		else if(p_binaryStorage instanceof CloudBinaryObjectStorage) {
            // Cloud storage is checked only for existence; no bytes are read.
            if(!p_binaryStorage.exists()) {
				StorageLocation l_storageLocation = getStorageLocation(); //Check cloud storage id
				if(l_storageLocation instanceof CloudStorageLocation)
					throw new InternalException("Blob "+getBlobID()+" cannot be read from storage location ID "+l_storageLocation.getId());
                throw new InternalException("Blob "+getBlobID()+" cannot be read. Found invalid location type for cloud storage: "+l_storageLocation.getClass().getName());
				}
			}
        else
            throw new InternalException("Unsupported storage type for verification: "+p_binaryStorage.getClass().getName());
        }

    //-------------------------------------------
    // Class Members
    //-------------------------------------------
    static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/BinaryObject.java#85 $");
        }

    //Blob States
    public static final int INVALID_LENGTH = -1;
    /**Blob is in the initial state after created in the database.*/
    public static final int BO_BEGIN = 10;
    /**Blob has been fully written.*/
    public static final int BO_WRITE_DONE = 20;
    /**Data Mover has started the duplicate check.*/
    public static final int BO_CHK_DUPLICATE_INPROCESS =30;
    /**Data Mover has completed the duplicate check, this is for initial BO created*/
    public static final int BO_CHK_DUPLICATE_COMPLETE = 40;
    public static final int BO_VIRUS_SCAN_INPROCESS = 45;   //Data Mover has started to virus scan
    public static final int BO_VIRUS_SCAN_COMPLETE = 48; //Data Mover has completed virus scan
    public static final int BO_VIRUS_RESCAN_FROM_VIRUSSCAN_COMPLETE_INPROCESS = 43;
    public static final int BO_VIRUS_RESCAN_FROM_TEMPDEL_COMPLETE_INPROCESS = 44;
    public static final int BO_TEMPORARY_DELETE_INPROCESS = 50; //Data Mover has started the temporary delete
    public static final int BO_TEMPORARY_DELETE_COMPLETE = 60;//Data Mover has completed temporary delete
    public static final int BO_DELETE_INPROCESS = 70;//Delete has started.
    public static final int BO_DATA_MOVER_WRITE_DONE = 80;
    public static final int BO_DATA_MOVER_CHK_DUPLICATE_COMPLETE = 90;
    public static final int BO_DATA_MOVER_VIRUS_SCAN_COMPLETE= 100;
    public static final int BO_DATA_MOVER_TEMP_DELETE_COMPLETE = 110;
    public static final int BO_RECOVERY_MANAGER_WRITE_DONE = 120;
    public static final int BO_RECOVERY_MANAGER_CHK_DUPLICATE_COMPLETE = 130;
    public static final int BO_RECOVERY_MANAGER_VIRUS_SCAN_COMPLETE= 140;

    /**
    Binary Object copied while in the duplicate check complete state.
    IMPORTANT NOTE: getCreateCopyNextState maps between the copy states and the
    corresponding complete states; when adding a new copy state, add case
    statements to both switches in that method.
    */
    public static final int BO_COPY_DUPLICATE_COMPLETE = 150;
    public static final int BO_COPY_VIRUS_SCAN_COMPLETE = 160;
    public static final int BO_COPY_TEMP_DELETE_COMPLETE = 170;

    /**
     * This is set per read by getBytes and shared with the loader thread through run().
     */
    private BinaryObjectCacheEntry m_cacheEntry = null;

    //Lookup key for the SQL class used by BinaryObject
    private static final String m_className = "com.bridelin.fileSystem.BinaryObject";
    /**
     * This is the age in hours after which an in-progress state counts as stalled in the scan,
     * duplicate, temporary-delete and failure queries.
     */
    private static final int ERROR_HOURS = 2;

    //-------------------------------------------
    // Private Members
    //-------------------------------------------
    /**Blob ID*/
    private int m_blobID;
    /**Reference count*/
    private int m_refCount;
    /**File size*/
    private long m_size;
    /**State string of the blob.*/
    private String m_state;

    /**BLOB's Current State*/
    private int m_storageState;

    /**Related to state, the date for which the state happened.*/
    private Timestamp m_storageDate;

    /**Primary storage location*/
    private StorageLocation m_storageLocation;
    /**The name of this blob in the primary storage location*/
    private String m_storageName;
    /**Primary workhorse for storing content in this blob*/
    private FilterEngine m_storageEngine;

    /**Temporary storage location, used for this blob.
    Mainly for data recovery situations.*/
    private StorageLocation m_temporaryStorageLocation;
    /**The name of this blob in the temporary storage
    Mainly for data recovery situations.*/
    private String m_temporaryStorageName;
    /**Temporary storage system.
    Mainly for data recovery situations.*/
    private FilterEngine m_tempStorageEngine;

    /**MD5 digest of the content of this blob.*/
    private String m_digest;
    /**Database representation for the binary object, if binary object is stored
    in the content table.  Null if object stored else where*/
    private DBBinaryObjectStorage m_dbBlob;

    /**Date of the recover operation, if applicable.*/
    private Timestamp m_recoverDate;

    /**Whether getBytes commits the context once the data is available.*/
    boolean m_commit;
}
