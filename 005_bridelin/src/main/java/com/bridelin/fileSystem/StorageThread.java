package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.MultipleAppServerProgram;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CloudStorageLocation;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.fileSystem.sql.StorageThreadSql;
import com.bridelin.fileSystem.virusScan.VirusScanInternal;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.util.ProcessDocstoreThread;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.SQLException;
import java.sql.Timestamp;

public class StorageThread extends ProcessDocstoreThread
{
    private static final int EXCEPTION_TOLERANCE = 20;

    private static final String m_className = "com.bridelin.fileSystem.StorageThread";

    private static final int SLEEP_TIME = 1000 * 60; // Sleep for 60 seconds

    public static StorageThread getInstance()
    {
        // A null here means getInstance was called during this class's own static initialization.
        if(m_singleton == null)
            throw new NullPointerException("probable circular dependency");
        return m_singleton;
    }

    /**
     * Scan a file system to look for binary objects to process.
     */
    protected void scanFileSystem(String p_fileSystem) throws BridelinException, SQLException
    {
        // The start time is taken once per scan and passed on to performAction.
        long l_now = System.currentTimeMillis();
        performAction(p_fileSystem, l_now);
    }

    /**
     * Runs each storage maintenance step for the pool, skipping any step that another app server
     * is already processing.
     */
    protected void performDocstoreAction(JDBCConnection p_dbcon, JDBCConnectionPool p_pool, long p_threadStartTime) throws BridelinException, SQLException
    {
      // Serializes whole cycles on this instance, because the single step-lock context field is
      // shared state.
      synchronized(m_lock)
      {
        XSSLog.registerThreadForLogging("xyStorage");
        String l_traceMsg = "";  // Messages to be written to the trace log

        try
        {
          // Look for Binary Object objects that have stalled during the upload of a new file to the storage.
          if(startProcessingOneStep("lookForStalledUploads", p_pool.getPoolID()))
          {
            int l_stopped = lookForStalledUploads(p_dbcon);
            if(XSSLog.m_bStorageTrace && l_stopped > 0)
                l_traceMsg += "Found " + l_stopped + " blobs that stalled while uploading. ";
            finishProcessingOneStep();
          }

          // Look for objects that have duplicates
          if(startProcessingOneStep("lookForDuplicates", p_pool.getPoolID()))
          {
            int l_dupes = lookForDuplicates(p_dbcon);
            if(XSSLog.m_bStorageTrace && l_dupes > 0)
                l_traceMsg += "Found " + l_dupes + " duplicates. ";
            finishProcessingOneStep();
          }

          // Look for objects that should be removed from temporary storage
          if(startProcessingOneStep("removeTemporaryStorage", p_pool.getPoolID()))
          {
            int l_temporaryRemoved = removeTemporaryStorage(p_dbcon);
            if(XSSLog.m_bStorageTrace && l_temporaryRemoved > 0)
                l_traceMsg += "Deleted " + l_temporaryRemoved + " from temporary storage. ";
            finishProcessingOneStep();
          }

          // Look for binary objects to be removed.
          if(startProcessingOneStep("deleteBinaryObjects", p_pool.getPoolID()))
          {
            int l_blobsRemoved = deleteBinaryObjects(p_dbcon, p_pool.getPoolParameters().getTemporaryStorageDeleteDays());
            if(XSSLog.m_bStorageTrace && l_blobsRemoved > 0)
                l_traceMsg += "Deleted " + l_blobsRemoved + " Binary Objects. ";
            finishProcessingOneStep();
          }

          // Look for binary objects Audit records to be removed
          if(startProcessingOneStep("removeDeleteAuditRecords", p_pool.getPoolID()))
          {
            int l_removedAudits = removeDeleteAuditRecords(p_dbcon, p_pool);
            if(XSSLog.m_bStorageTrace && l_removedAudits > 0)
                l_traceMsg += "Deleted " + l_removedAudits + " record(s) from system delete audit. ";
            finishProcessingOneStep();
          }

          // Perform a Virus Scan on binary objects.
          if(startProcessingOneStep("performVirusScan", p_pool.getPoolID()))
          {
            // When no server should scan, waiting objects are advanced here. Otherwise this server
            // either scans itself or only checks whether some server will.
            if(VirusScanInternal.noServerShouldVirusScan())
            {
                skipVirusScan(p_dbcon, p_pool);
            }
            else // We need to do scanning of content
            {
                // If this particular server should virus scan, check with VirusScanInternal to see if it's time to do another scan
                if(ServerGroup.getCurrentServerGroup().isVirusScanningEnabled())
                {
                    VirusScanInternal.performScan();
                }
                else if(!VirusScanInternal.doesAnyServerVirusScan())
                {
                    //virus scan hasn't been setup on any server in the server group, so the file will be left in WAITING_FOR_SCAN state indefinately
                    //log a warning alerting the admin. must choose any arbitrary logging category to user, since none is passed in
                   XSSLog.log(13, "StorageThread:161", "Virus Scan Configuration leaves file in waiting for scan state indefinately.");
                }
            }
            finishProcessingOneStep();
          }

          // Look for objects that failed from another thread
          // Making sure if the migration/recovery/virus thread failed, then trigger the appropriate scenario
          if(startProcessingOneStep("cleanupFailedOtherThreads", p_pool.getPoolID()))
          {
            int l_cleanup = cleanupFailedOtherThreads(p_dbcon, p_pool);
            if(XSSLog.m_bStorageTrace && l_cleanup > 0)
                l_traceMsg += "Cleaned up " + l_cleanup + " Binary Objects from failed Migration, Recovery, or Virus threads. ";
            finishProcessingOneStep();
          }

        }
        finally
        {
            // Rolls back a step lock left open when a step threw, so the next step's start check
            // does not fail on a non-empty context.
            releaseStepLockingContext();
        }

        boolean l_recoveryStarted = RecoveryManagerThread.startRunningIfNeeded();
        if (XSSLog.m_bStorageTrace && l_recoveryStarted)
        {
            l_traceMsg += "Recovery Manager Thread was started.";
        }

        if(l_traceMsg.length() > 0)
            logTrace("StorageThread:20", l_traceMsg);
      }
    }

    protected long getInitialPeriodicRunIntervalMillis()
    {
        return SLEEP_TIME;
    }

    private StorageThread(String p_threadName)
    {
        super(p_threadName);
    }

    private boolean startProcessingOneStep(String p_stepName, String p_poolID) throws BridelinException
    {
        // Steps run strictly one at a time: each start must be paired with finishProcessingOneStep
        // or releaseStepLockingContext, or the next start throws.
        if(m_contextForLockingSteps != null)
            throw new InternalException("Found non-empty locking context when starting one step processing.");

        // The lock key is per step and per pool, so two app servers can run different steps on the
        // same pool at once but never the same step. Null back means another server holds it.
        m_contextForLockingSteps = MultipleAppServerProgram.isAllowedToRun("StorageThread." + p_stepName + "." + p_poolID,
                                                                           -100000L,
                                                                           true, this, 0L);
        if(m_contextForLockingSteps == null) // already running
        {
            logTrace("StorageThread:174",   "Skipping step [" +  p_stepName + "." + p_poolID + "]." +
                                            " It is already being done by other app server.");

            return false; // already being processed by some other (currently running) thread, skip
        }

        return true; // go ahead and process this step
    }

    private void finishProcessingOneStep() throws BridelinException
    {
        if(m_contextForLockingSteps == null)
            throw new InternalException("Found empty locking context when finishing one step processing.");
        // Committing the context ends the claim on this step so another server can take it on a
        // later cycle.
        m_contextForLockingSteps.commitContext();
        m_contextForLockingSteps = null;
    }

    private void releaseStepLockingContext() throws BridelinException
    {
        if(m_contextForLockingSteps != null)
        {
            m_contextForLockingSteps.rollbackContext();
            m_contextForLockingSteps = null;
        }
    }

    /**
     * Clean up Binary Objects that have "stalled" during the upload of the blob to the storage.
     */
    private int lookForStalledUploads(JDBCConnection p_dbcon) throws InternalException
    {
        int l_stalled = BinaryObject.removeStalledBlobs(p_dbcon);

        try
        {
            p_dbcon.commit();
        }
        catch(SQLException l_sqe)
        {
            throw new InternalException("StorageThread:550", l_sqe);
        }

        return l_stalled;
    }

    /**
     * Look for Binary Objects that have duplicates in the system, committing after each row
     * that is worked on.
     */
    private int lookForDuplicates(JDBCConnection p_dbcon) throws InternalException
    {
        BinaryObject l_binObject = null;
        int l_blobEqualCount = 0;
        // We want to set a limit on the number of rows we process at one time, so each thread doesn't spin forever.
        // If we don't do this, we would keep processing until something stopped us. This thread will get called
        // again later.
        int l_rowsProcessed = 0;
        // An exception tolerance count that allows us to ignore a MAXIMUM of EXCEPTION_TOLERANCE number of bad
        // Binary Objects, or for times when the local database has temporarily gone on holiday... In some of these
        // cases, we would keep getting back the same list of missing Binary Objects and end up running forever.
        // By keeping this counting guy in place, this will quit running in a timely manner.
        int l_exceptionCount = 0;

        // Each pass claims one object, commits its state, then works on it. The loop stops when
        // the queue is empty twice in a row, after more than 1000 rows, or after more than
        // EXCEPTION_TOLERANCE failures in a row.
        while(isRunning())
        {
            // An empty first fetch is rolled back and retried once, so a read inside a stale
            // transaction does not end the pass early. Only a second empty result means there is
            // no work.
            l_binObject = BinaryObject.getBinaryObjectForDuplicateCheck(p_dbcon);
            if(l_binObject == null)
            {
                try
                {
                    // Call rollback to free database resources
                    p_dbcon.rollback();
                }
                catch (SQLException l_sqe)
                {
                    throw new InternalException("StorageThread:181", l_sqe);
                }

                l_binObject = BinaryObject.getBinaryObjectForDuplicateCheck(p_dbcon);
                if(l_binObject == null)
                {
                    try
                    {
                        // Call rollback to free database resources
                        p_dbcon.rollback();
                        return l_blobEqualCount;
                    }
                    catch (SQLException l_sqe)
                    {
                        throw new InternalException("StorageThread:257", l_sqe);
                    }
                }
            }

            try
            {
                Timestamp l_now = ServletUtil.getGMT();

                // Update this binary object so we don't step on ourselves while we're looking for a duplicate row to represent the same bytes on disk
                l_binObject.updateBinaryObjectStorageState(p_dbcon, 30, l_now);
                p_dbcon.commit();

                // Check to see if the binary object has a duplicate and increase the blob equal number
                BinaryObject l_duplicate = l_binObject.getDuplicateBinaryObject(p_dbcon);
                if(l_duplicate != null)
                {
                    l_binObject.processDuplicateBlob(p_dbcon, l_duplicate);
                    l_blobEqualCount++;
                }
                else // Since there was no duplicate, move this binary object on down the chain with an updated storage state
                {
                    l_binObject.updateBinaryObjectStorageState(p_dbcon, 40, l_now);
                }
                p_dbcon.commit();

                if(XSSLog.m_bStorageTrace)
                    XSSLog.log(11, "StorageThread:90", "Duplicate check for blob (" + l_binObject.getBlobID() + (l_duplicate!=null?", " + l_duplicate.getBlobID():"") + ")");

                // Only consecutive failures count toward the tolerance. One success resets it, so
                // scattered bad rows do not end the pass.
                l_exceptionCount = 0;
            }
            catch(SQLException l_exSQL)
            {
                XSSLog.log(13, "StorageThread:298", "Failed to process duplicate check for blob " + getBlobExceptionID(l_binObject));
                throw new InternalException("StorageThread:300", l_exSQL);
            }
            catch(InternalException l_exInternal)
            {
                l_exceptionCount++;
                XSSLog.logException(13, "StorageThread:303", "Failed to process duplicate check for blob " + getBlobExceptionID(l_binObject), l_exInternal);
                try
                {
                    p_dbcon.rollback();
                }
                catch(SQLException l_exSQL)
                {
                    throw new InternalException("StorageThread:304", l_exSQL);
                }
            }
            finally
            {
                // Counted in finally so failed rows also count toward the 1000-row cap.
                l_rowsProcessed++;
            }

            // The cap is checked after the increment, so up to 1001 rows can be handled per call.
            if(l_rowsProcessed > 1000 || l_exceptionCount > EXCEPTION_TOLERANCE)
                break;
        }

        return l_blobEqualCount;
    }

    private int deleteBinaryObjects(JDBCConnection p_dbcon, int p_temporaryDeleteDays) throws InternalException
    {
        BinaryObject l_binObject = null;
        int l_binaryObjectsDeleted = 0;
        int l_exceptionCount = 0;

        while(isRunning())
        {
            // When there has been NO number of days specified to keep on temporary storage, we will always delete it when we get to this point.
            l_binObject = BinaryObject.getBinaryObjectsToDelete(p_dbcon, (p_temporaryDeleteDays == 0));

            if(l_binObject == null)
            {
                try
                {
                    p_dbcon.rollback();
                }
                catch(SQLException l_sqe)
                {
                    throw new InternalException("StorageThread:270", l_sqe);
                }

                boolean l_allowReferenced = (p_temporaryDeleteDays == 0);
                l_binObject = BinaryObject.getBinaryObjectsToDelete(p_dbcon, l_allowReferenced);

                if(l_binObject == null)
                {
                    try
                    {
                        p_dbcon.rollback();
                        return l_binaryObjectsDeleted;
                    }
                    catch(SQLException l_sqe)
                    {
                        throw new InternalException("StorageThread:310", l_sqe);
                    }
                }
            }

            try
            {
                Timestamp l_now = ServletUtil.getGMT();

                // Mark the physical delete as started to make sure there is not contention on this entity in the database
                l_binObject.updateBinaryObjectStorageState(p_dbcon, 70, l_now);

                p_dbcon.commit();

                // Delete the actual blob from the storage system
                l_binObject.delete(p_dbcon);
                l_binaryObjectsDeleted++;

                // Commit the removal of the binary object out of the local db
                //
                // NOTE THAT THERE IS A MINOR DATA ISSUE HERE -- if the StorageThread dies at this point, then
                //      we will have 'lost' a physical blob on a storage location. However, the database will be
                //      clean with respect to Binary Object rows.
                p_dbcon.commit();

                if(XSSLog.m_bStorageTrace)
                    XSSLog.log(11, "StorageThread:120", "Delete for blob (" + l_binObject.getBlobID() + ")");

                l_exceptionCount = 0;
            }
            catch(SQLException l_sqe)
            {
                XSSLog.log(13, "StorageThread:338", "Error deleting " + getBlobExceptionID(l_binObject) + " in deleteBinaryObjects.");
                throw new InternalException("StorageThread:353", l_sqe);
            }
            catch(InternalException l_exInternal)
            {
                l_exceptionCount++;
                XSSLog.logException(13, "StorageThread:346", "Error deleting " + getBlobExceptionID(l_binObject) + " in deleteBinaryObjects.", l_exInternal);
                try
                {
                    p_dbcon.rollback();
                }
                catch(SQLException l_exSQL)
                {
                    throw new InternalException("StorageThread:367", l_exSQL);
                }
            }

            // Unlike the duplicate pass, only successful deletes count toward the cap. A run of
            // failures ends the loop only through the exception tolerance.
            if(l_binaryObjectsDeleted > 1000 || l_exceptionCount > EXCEPTION_TOLERANCE)
                break;
        }

        return l_binaryObjectsDeleted;
    }

    private int removeTemporaryStorage(JDBCConnection p_dbcon) throws InternalException
    {
        BinaryObject l_binObject = null;
        int l_oldDupsCount = 0;
        int l_exceptionCount = 0;

        // Iterate through the pool only if they are using temporary storage
        int l_temporaryDeleteDays = JDBCConnectionPool.getJDBCConnectionPool(p_dbcon.getPoolID()).getPoolParameters().getTemporaryStorageDeleteDays();
        // Zero days means temporary storage is not in use for this pool, so there is nothing to
        // clear.
        if(l_temporaryDeleteDays == 0)
            return 0;

        while(isRunning())
        {
            l_binObject = BinaryObject.getTemporaryDataToDelete(p_dbcon, l_temporaryDeleteDays);
            if(l_binObject == null)
            {
                try
                {
                    // Call rollback to free database resources
                    p_dbcon.rollback();
                }
                catch (SQLException l_sqe)
                {
                    throw new InternalException("StorageThread:353", l_sqe);
                }

                l_binObject = BinaryObject.getTemporaryDataToDelete(p_dbcon, l_temporaryDeleteDays);
                if(l_binObject == null)
                {
                    try
                    {
                        // Call rollback to free database resources
                        p_dbcon.rollback();
                        return l_oldDupsCount;
                    }
                    catch(SQLException l_sqe)
                    {
                        throw new InternalException("StorageThread:373", l_sqe);
                    }
                }
            }

            try
            {
                Timestamp l_now = ServletUtil.getGMT();

                // If the primary copy is gone but the temporary copy exists, the object is
                // recovered from temporary instead of deleted.
                if(l_binObject.missingOnPrimaryPresentOnTemporary())
                {
                    // Update the storage date of the object to prevent contention in other threads
                    l_binObject.updateBinaryObjectStorageDate(p_dbcon, l_now);
                    p_dbcon.commit();

                    // Here, we are doing the recovery operation early, based on the storage date time
                    l_binObject.recoverStorageFromTemporary(p_dbcon);
                }
                else
                {
                    // State 50 marks the temporary delete as started and is committed first. State
                    // 60 is committed only after the bytes are removed, so a crash in between
                    // leaves the object at 50.
                    l_binObject.updateBinaryObjectStorageState(p_dbcon, 50, l_now);
                    p_dbcon.commit();

                    // Delete the blob from temporary storage
                    l_binObject.deleteTemporaryStorage(p_dbcon);

                    // Mark the temporary delete as completed
                    l_binObject.updateBinaryObjectStorageState(p_dbcon, 60, l_now);
                }

                // Counts recoveries as well as temporary deletes.
                l_oldDupsCount++;

                // Commit the removal from temporary storage
                p_dbcon.commit();

                if(XSSLog.m_bStorageTrace)
                    XSSLog.log(11, "StorageThread:402", "Remove temp storage check for blob (" + l_binObject.getBlobID() + ")");

                l_exceptionCount = 0;
            }
            catch(SQLException l_sqe)
            {
                XSSLog.log(13, "StorageThread:403", "Error deleting " + getBlobExceptionID(l_binObject) + " from temporary storage failed.");
                throw new InternalException("StorageThread:408", l_sqe);
            }
            catch(InternalException l_ie)
            {
                l_exceptionCount++;
                XSSLog.logException(13, "StorageThread:385", "Error deleting " + getBlobExceptionID(l_binObject) + " from temporary storage failed.", l_ie);
                try
                {
                    p_dbcon.rollback();
                }
                catch(SQLException l_exSQL)
                {
                    throw new InternalException("StorageThread:438", l_exSQL);
                }
            }

            if(l_oldDupsCount > 1000 || l_exceptionCount > EXCEPTION_TOLERANCE)
                break;
        }

        return l_oldDupsCount;
    }

    /**
     * Cleans up Binary Objects that failed from Store Files Threads, Data Mover Threads,
     * Recovery Threads, and Virus Scan Threads.
     */
    private int cleanupFailedOtherThreads(JDBCConnection p_dbcon, JDBCConnectionPool p_pool) throws InternalException
    {
        BinaryObject l_binObject = null;
        int l_failed = 0;
        boolean l_failedMigration = false;

        while(isRunning())
        {
            l_binObject = BinaryObject.getBinaryObjectFailedFromOtherThreads(p_dbcon);
            if(l_binObject == null)
            {
                try
                {
                    // Call rollback to free database resources
                    p_dbcon.rollback();
                }
                catch (SQLException l_sqe)
                {
                    throw new InternalException("StorageThread:442", l_sqe);
                }

                l_binObject = BinaryObject.getBinaryObjectFailedFromOtherThreads(p_dbcon);
                if(l_binObject == null)
                {
                    try
                    {
                        p_dbcon.rollback();
                        break;
                    }
                    catch(SQLException l_sqe)
                    {
                        throw new InternalException("StorageThread:438", l_sqe);
                    }
                }
            }

            Timestamp l_now = ServletUtil.getGMT();
            int l_storageState = l_binObject.getStorageState();
            int l_newState = -1;

            // States 80 through 110 were left by a failed data mover run, which has to be restarted
            if(l_storageState == 80)
            {
                l_failedMigration = true;
                l_newState = 20;
            }
            else if(l_storageState == 90)
            {
                l_failedMigration = true;
                l_newState = 40;
            }
            else if(l_storageState == 100)
            {
                l_failedMigration = true;
                l_newState = 48;
            }
            else if(l_storageState == 110)
            {
                l_failedMigration = true;
                l_newState = 60;
            }
            else if(l_storageState == 120)
            {
                l_newState = 20;
            }
            else if(l_storageState == 130)
            {
                l_newState = 40;
            }
            else if(l_storageState == 140)
            {
                l_newState = 48;
            }
            else
            {
                l_newState = BinaryObject.getCreateCopyNextState(l_storageState, false);
            }

            // Runs outside the try, so an InternalException from this update ends the pass right
            // away. This loop has no row cap or exception tolerance.
            l_binObject.updateBinaryObjectStorageState(p_dbcon, l_newState, l_now);

            try
            {
                // Commit the reset storage state
                p_dbcon.commit();
                l_failed++;
            }
            catch(SQLException l_sqe)
            {
                throw new InternalException("StorageThread:130", l_sqe);
            }
        }

        // Started once, after all rows are reset, and only if at least one failed migration was
        // seen.
        if(l_failedMigration)
            DataMoverThread.startRunning(p_pool.getPoolID(), p_pool.getPoolParameters().getStorageLocation(), p_pool.getPoolParameters().getTemporaryStorageLocation());

        return l_failed;
    }

    /**
     * remove binary object delete audit records from the binary object delete audit table  where
     * the date is more than the System Delete Audit Difference days.
     */
    private int removeDeleteAuditRecords(JDBCConnection p_dbcon, JDBCConnectionPool p_pool) throws InternalException
    {
        // How much aged binary object delete audit records we want to keep?
        int l_systemDeleteAuditDays  = p_pool.getPoolParameters().getSystemDeleteAuditDays();

        // What time is it now?
        Timestamp l_timeNow = ServletUtil.getGMT();

        // Now subtract the 'Days of Interest' from the current date and time
        Timestamp l_timeDelete = new Timestamp(l_timeNow.getTime() - l_systemDeleteAuditDays * 1L*24*60*60*1000);

        // Remove the aged audit records.
        StorageThreadSql l_estSql = (StorageThreadSql) p_dbcon.sqlClassLookup(m_className);
        int l_count = l_estSql.deleteSystemDeleteAudit(p_dbcon, l_timeDelete);

        // Commit the removal of the audit records out of the local db
        try
        {
            p_dbcon.commit();
        }
        catch(SQLException l_sqe)
        {
            throw new InternalException("StorageThread:160", l_sqe);
        }

        return l_count;
    }

    /**
     * Moves binary objects that are waiting for a virus scan on to the next storage state,
     * since no server is set to scan them.
     */
    private int skipVirusScan(JDBCConnection p_dbcon, JDBCConnectionPool p_pool) throws InternalException
    {
        int l_count = 0;

        while(isRunning())
        {
            BinaryObject l_binObject = BinaryObject.getBinaryObjectForVirusScan(p_dbcon);

            if(l_binObject == null)
            {
                try
                {
                    p_dbcon.rollback();
                }
                catch(SQLException l_sqe)
                {
                    throw new InternalException("StorageThread:532", l_sqe);
                }

                l_binObject = BinaryObject.getBinaryObjectForVirusScan(p_dbcon);
                if(l_binObject == null)
                {
                    try
                    {
                        p_dbcon.rollback();
                        return l_count;
                    }
                    catch(SQLException l_sqe)
                    {
                        throw new InternalException("StorageThread:525", l_sqe);
                    }
                }
            }

            Timestamp l_now = ServletUtil.getGMT();
            // With scanning turned off everywhere, objects waiting for a scan are moved straight
            // to state 48.
            l_binObject.updateBinaryObjectStorageState(p_dbcon, 48, l_now);

            try
            {
                p_dbcon.commit();
            }
            catch(SQLException l_sqe)
            {
                throw new InternalException("StorageThread:490", l_sqe);
            }

            l_count++;
            // Stops after 1001 objects. The rest are handled on a later cycle.
            if(l_count > 1000)
                break;
        }

        return l_count;
    }

    /**
     * Convenience method to get a String defining a reference for a Binary Object when printing
     * out the command line trace and exceptions and such.
     */
    private String getBlobExceptionID(BinaryObject l_binObject)
    {
        StorageLocation l_storageLocation = l_binObject.getStorageLocation();
        String l_storageLocName = "database:";
        // Database-stored blobs fall through with the "database:" prefix. The storage name is
        // appended to whichever prefix applies.
        if(l_storageLocation instanceof ExternalStorageLocation)
            l_storageLocName = ((ExternalStorageLocation)l_storageLocation).getCurrentStorageLocation();
        else if(l_storageLocation instanceof CloudStorageLocation)
            l_storageLocName = "Cloud storage [" + ((CloudStorageLocation)l_storageLocation).getId() + "]";

        return l_binObject.getBlobID() + ":" + l_storageLocName + l_binObject.getStorageName();
    }

    private final Object m_lock = new Object();

    //the context used for synchronizing
    private Context m_contextForLockingSteps = null;

    private static StorageThread m_singleton; // singleton
    static
    {
        String m_RCSId = "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/StorageThread.java#70 $";
        ClassVersionCache.addClass(m_RCSId);
        // Built in the static initializer, so getInstance can return null only when it is called
        // while this class is still initializing.
        m_singleton = new StorageThread("BridelinStorageThread");
    }
}
