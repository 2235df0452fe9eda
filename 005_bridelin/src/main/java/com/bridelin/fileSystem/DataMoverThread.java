package com.bridelin.fileSystem;

import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CloudStorageLocation;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

/**
*
* .WHAT IT DOES
*
* ..PURPOSE
*   Make a thread that will move files one by one from the current Storage
*   location to the new one, if the admin wants to change it.
*
* ..CONTEXT USAGE
*   None. Makes its own contexts as it needs them.
*
* ..DECISIONS
*   Because of its design, and from the factory, there
*   should only be one of these active at a time.
*
*   Each file is basically moved by marking the binary object
*   to be moved as such, copying the data (if any) to the
*   new SL, and then updating the BO itself as moved.
*
*   All the methods are private except the factorymethod
*   and the constructor.
*
* ..BOUNDARY CASES
*   No exception is allowed to be thrown out of run(); any
*   failure is logged and the thread exits.
*
*   There is no interface for this thread other than a constructor, in
*   a static method startRunning, that starts a new one of these.
*
* .OPTIMIZATIONS
*   Note: because of a select, insert and update for each file in case
*         we crash, this thread is much slower than a straight copy.
*
*/

public class DataMoverThread extends Thread
{
    /////////////////////////////////////////////////////////////////////
    //
    // private variables
    //
    /////////////////////////////////////////////////////////////////////

    /** which doc store we operate on */
    private String m_documentStoreName;

    /** where we are going */
    private StorageLocation m_newStorageLocation;

    /** where we are going to put the temp files */
    private StorageLocation m_newTempStorageLocation;

    /** the id of an external storage location, or 0 otherwise */
    private int m_newStorageID;

    /** private singleton for this class */
    private static DataMoverThread m_thread;

    /** how often we ask if there is another file to move */
    private static final int SLEEP_MILISECONDS = 60000;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/DataMoverThread.java#27 $");
    }

    /////////////////////////////////////////////////////////////////////
    //
    // public methods
    //
    /////////////////////////////////////////////////////////////////////

    /**
     * start (or restart) the Data Mover Thread.
     *
     * @param p_documentStoreName  the doc store we are using
     * @param p_newStorageLocation where we are going to put it
     * @param p_newTempStorageLocation where the temp files will be
     */
    public static synchronized void startRunning( String
                p_documentStoreName, StorageLocation p_newStorageLocation,
                StorageLocation p_newTempStorageLocation)
            throws InternalException
    {
        // m_thread is static, so only one migration can run at a time, whatever the doc store; a
        // second call throws until run() clears it.
        if(m_thread == null)
        {
            // If the constructor throws (cloud target), m_thread is never assigned, so a later
            // call can still start.
            m_thread = new DataMoverThread("BridelinDataMoverThread for " +
                p_documentStoreName,
                p_documentStoreName, p_newStorageLocation,
                p_newTempStorageLocation);
            // Daemon, so an unfinished migration does not keep the JVM alive.
            m_thread.setDaemon(true);
            m_thread.start();
        }
        else
        {
            throw new InternalException("Cannot be migrating files and change " +
                "Storage Locations, please wait for migration to stop");
        }
    }

    /////////////////////////////////////////////////////////////////////
    //
    // private methods
    //
    /////////////////////////////////////////////////////////////////////

    /**
     * like all threads, start the thread processing.  Note that if
     * there are any problems it does not throw an exception, but cleans
     * up locks and quietly exits.
     */
    @Override
    public void run()
    {
        try
        {
            // Stays null if no context could be obtained; the finally block then has nothing to
            // roll back.
            Context l_context = null;
            String l_traceMsg = "DataMoverThread";
            try
            {
                //try to never have this blow up
                try
                {
                    //get context that won't expire unbeknownst to us
                    l_context =
                        AdminUtil.getContextForAdmin("DataMoverThread_" + m_documentStoreName);
                }
                catch (Exception l_e)
                {
                    XSSLog.log(13, "DataMoverThread:10", "Cannot access document store; check configuration");
                    // Rethrown after logging so the outer handlers end the thread and clear
                    // m_thread.
                    throw l_e;
                }

                // One binary object per pass, until none remain migratable for the target storage
                // ID.
                while (BinaryObject.areBinaryObjectsMigratable(l_context,
                            m_documentStoreName, m_newStorageID))
                {
                    BinaryObject l_binObject = null;
                    l_binObject = BinaryObject.getBinaryObjectForMigration(l_context,
                        m_documentStoreName, m_newStorageID);
                    // No object was handed out although some remain migratable: roll back to drop
                    // locks, wait 60 seconds, then ask again. An interrupt just retries at once.
                    if(l_binObject == null)
                    {
                        try
                        {
                            //make sure we are not holding any locks
                            l_context.rollbackContext();

                            //wait for the next file
                            sleep(SLEEP_MILISECONDS);
                        }
                        catch (InterruptedException ie)
                        {
                            //if awaken, not a problem, just try again immediately
                        }
                        continue;
                    }

                    //find out what state to go into from the current one
                    Timestamp l_now = ServletUtil.getGMT();
                    int l_newStorageState = -1;
                    int l_storageState = l_binObject.getStorageState();

                    // Maps 20 to 80, 40 to 90, 48 to 100 and 60 to 110. Any other state throws,
                    // which ends the thread through the catch below.
                    if (l_storageState == 20)
                        l_newStorageState = 80;
                    else if(l_storageState == 40)
                        l_newStorageState = 90;
                    else if(l_storageState == 48)
                        l_newStorageState = 100;
                    else if(l_storageState == 60)
                        l_newStorageState = 110;
                    else
                        throw new InternalException("DataMoverThread:79");

                    JDBCConnection l_dbcon = ((ContextImpl)l_context).getDBConnection(m_documentStoreName);
                    //now update the BinaryObjects state to moveFile, moveLob, etc.
                    l_binObject.updateBinaryObjectStorageState(l_dbcon,l_newStorageState,l_now);
                    // Committed before copying, so if the copy fails the row is already marked as
                    // being moved.
                    l_context.commitContext();
                    // The connection is not reused after the commit; a fresh one is fetched for
                    // the second update.
                    l_dbcon = null;
                    //////////////////////////////////////////////////////////////////////////////////
                    // This is where the real work is
                    //////////////////////////////////////////////////////////////////////////////////
                    l_binObject.migrateToNewStorageLocation(l_context,
                            m_documentStoreName, m_newStorageLocation,
                            m_newTempStorageLocation);

                    //find out what state we just went into
                    if(l_newStorageState == 80)
                        l_storageState = 20;
                    else if(l_newStorageState == 90)
                        l_storageState = 40;
                    else if(l_newStorageState == 100)
                        l_storageState = 48;
                    else if(l_newStorageState == 110)
                        l_storageState = 48;
                    else
                        throw new InternalException("DataMoverThread:121");

                    l_dbcon = ((ContextImpl)l_context).getDBConnection(m_documentStoreName);
                    //now update the BinaryObjects state
                    l_binObject.updateBinaryObjectStorageState(l_dbcon,l_storageState,l_now);
                    // Second commit records the state after the copy; each file costs separate
                    // transactions, which is why this is slower than a straight copy.
                    l_context.commitContext();
                    l_dbcon = null;

                    if(XSSLog.m_bStorageTrace)
                        XSSLog.log(11, "DataMoverThread:20", l_traceMsg);
                } //end of loop
            } //try for finally
            finally
            {
                // Runs on every exit path, so the thread never leaves holding a DB connection or
                // locks.
                if (l_context != null)
                {
                    //make sure we are not holding a DBConnection
                    l_context.rollbackContext();
                    l_context = null;
                }
            }
        }
        catch(BridelinException l_sse)
        {
            // Logged only; the thread then ends and m_thread is cleared below.
            XSSLog.logException(34, "DataMoverThread:40", l_sse);
            //go away now, to sleep, to dream
        }
        //the last resort of exception catching, but most exceptions should end up with above.
        catch(Exception l_e)
        {
                // Runtime exceptions get a short message without the stack; other checked
                // exceptions are logged in full.
                if (l_e instanceof RuntimeException)
                    XSSLog.log(13, "DataMoverThread:50", "Cannot access store turn on trace for more details");
                else
                    XSSLog.logException(13, "DataMoverThread:60", l_e);
                //go away now, to sleep, to dream
        }
        //either this thread ended normally, or by throwing some sort of exception.
        //restart the state as this loses its uniqueness.
        synchronized(DataMoverThread.class)
        {
            // Cleared under the class monitor that startRunning also holds, so a new migration can
            // start only after this one has finished.
            m_thread = null;
        }
    }

    /**
     * Creates a Data Mover Thread.  It does not actually start,
     * YOU must call start() to do that.
     */
    private DataMoverThread(String p_threadName,
            String p_documentStoreName, StorageLocation p_storageLocation,
            StorageLocation p_tempStorageLocation)
    {
        super(p_threadName);

        m_documentStoreName = p_documentStoreName;
        m_newTempStorageLocation = p_tempStorageLocation;
        m_newStorageLocation = p_storageLocation;
        // 0 stands for any target that is not an external storage location.
        m_newStorageID = 0;
        if (m_newStorageLocation instanceof ExternalStorageLocation)
        {
            // Assumes every ExternalStorageLocation here is an ExternalStorageLocationImpl; any
            // other implementation would fail this cast.
            m_newStorageID = ((ExternalStorageLocationImpl)m_newStorageLocation).getId();
        }
        else if (m_newStorageLocation instanceof CloudStorageLocation)
        {
            // Migration to cloud is not supported by the DataMover.
            throw new RuntimeException("Cannot move data to cloud " +
                    "storage location using DataMover. Attempted to move " +
                    "to cloud storage location ID " + m_newStorageLocation.getId());
        }
    }
}
