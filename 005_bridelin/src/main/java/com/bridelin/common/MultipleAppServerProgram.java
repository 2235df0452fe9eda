/*
 * Coordinates named programs across several application servers through one database row per
 * program. Locking that row gives one server exclusive use, and the row also stores the program's
 * last run date. isAllowedToRun and getExclusiveLock open an admin context and make sure the row
 * exists, inserting and committing it separately if needed. They then lock the row, and
 * isAllowedToRun also checks the last run date against a period. On success the caller gets the
 * still-open context and must end it with commit or rollback; on refusal the context is rolled
 * back here and null is returned.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.sql.MultipleAppServerProgramsSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.tables.XY_PROGRAMS;
import com.bridelin.util.CleanlyStoppableThread;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

public class MultipleAppServerProgram
{
    static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/MultipleAppServerProgram.java#19 $");}
    
    /**
     * Used as periodicity it puts the threshold 100,000 ms after now: with now = 5,000,000 the
     * threshold is 5,100,000, so any last run date up to 100 seconds in the future passes.
     */
    public static final long NO_PERIODICITY_CHECK = -100000;

    /** 
     * return true if and only if p_programName exists and is last run before p_runBeforeDate
     */
    public static boolean updateLastRunDateIfBefore(String p_programName, Timestamp p_runBeforeDate, Context p_context)
                         throws BridelinException {
        // The SQL class is looked up on the context's base connection by this class's name, and
        // the statement runs on that same connection.
        JDBCConnection l_dbCon = ((ContextImpl) p_context).getBaseDBConnection();
        MultipleAppServerProgramsSql l_sql =
         (MultipleAppServerProgramsSql) l_dbCon.sqlClassLookup(MultipleAppServerProgram.class.getName());
 
        return l_sql.updateLastRunDateIfBefore(p_programName, p_runBeforeDate, l_dbCon);
    }


    /**
     * programExists reads a null result as "no such program".
     */
    public static Timestamp getLastRunDate(String p_programName, Context p_context) throws BridelinException {
        JDBCConnection l_dbCon = ((ContextImpl) p_context).getBaseDBConnection();
        return getLastRunDate(p_programName, l_dbCon);
    }

    public static Context getExclusiveLock(String p_programName, CleanlyStoppableThread p_thread, long p_timeout)
        throws BridelinException { 
        
        Context l_adminContext = null;
        try { 
            l_adminContext = AdminUtil.getContextForAdmin("MultipleAppServerProgram:150");
            // With p_lock true, this is true only when the row exists and this server now holds
            // its lock.
            if (insertProgramWithLockIfNotExists(p_programName, true, p_thread, p_timeout, l_adminContext)) { 
                return l_adminContext;
            } else { 
                //this should be unnecessary, as no actions have occured, but safety prevails.
                l_adminContext.rollbackContext();
                return null;
            }
        } catch (Throwable l_ex) { 
            if (l_adminContext != null) { 
                l_adminContext.rollbackContext();
            }
            throw l_ex;
        }
    }

    /**
     * Returns an admin Context if allowed to run, otherwise null.
     */
    public static Context isAllowedToRun(String p_programName, long p_periodicity, boolean p_lock, CleanlyStoppableThread p_thread) throws BridelinException { 
        // Long.MAX_VALUE leaves the wait bounded only by the lockSleepTime property.
        return isAllowedToRun(p_programName, p_periodicity, p_lock, p_thread, Long.MAX_VALUE);
    }

    /**
     * Returns an admin Context if allowed to run, otherwise null.
     */
    public static Context isAllowedToRun(String p_programName, long p_periodicity, boolean p_lock, CleanlyStoppableThread p_thread, long p_timeout) throws BridelinException { 
        Context l_adminContext = null;
        l_adminContext = AdminUtil.getContextForAdmin("MultipleAppServerProgram:150");
        ((ContextImpl)l_adminContext).setOperationTypeIfNotSet(14);
        boolean l_returnContext = false;
        try { 
            if (insertProgramWithLockIfNotExists(p_programName, p_lock, p_thread, p_timeout, l_adminContext)) { 
                Timestamp l_now = ServletUtil.getGMT();
                // With periodicity 3,600,000 and now 10,000,000 the threshold is 6,400,000, and
                // the program is allowed only if updateLastRunDateIfBefore reports a last run
                // before it.
                Timestamp l_timestamp = new Timestamp(l_now.getTime() - p_periodicity);
                
                if (updateLastRunDateIfBefore(p_programName, l_timestamp, l_adminContext)) {
                    l_returnContext = true;
                } else { 
                    l_returnContext = false;
                }
            } else { 
                l_returnContext = false;
            }
        } finally { 
            // Every refusal, and any exception thrown above, rolls the admin context back, with
            // dirty-transaction checking turned off first.
            if (l_adminContext != null && !l_returnContext) { 
                ((ContextImpl) l_adminContext).disableDirtyTransactionCheckingOnRollback();
                l_adminContext.rollbackContext();
            }

            // On success the context, still holding the lock and the date update, is handed to the
            // caller uncommitted.
            if (l_returnContext) {
	      return l_adminContext;
            }
        }
        return null;
    }

    static void insertProgram(String p_programName, Context p_context) throws BridelinException {
        JDBCConnection l_dbCon = ((ContextImpl) p_context).getBaseDBConnection();
        insertProgram(p_programName, l_dbCon);
    }

    static TimedWaitDbLocker.LOCK_STATE lock(String p_programName, CleanlyStoppableThread p_thread, long p_timeout, Context p_context) throws BridelinException {
        JDBCConnection l_dbCon = ((ContextImpl) p_context).getBaseDBConnection();

        // The wait is the smaller of the property (default 4000 ms) and p_timeout: a p_timeout of
        // 1000 gives 1000, Long.MAX_VALUE gives 4000.
        long l_allowedTimeout = Math.min(RuntimeProperties.getInstance().getLongValue("MultipleAppServerProgram.lockSleepTime", 4000), p_timeout);
        return TimedWaitDbLocker.timedLockDBRow(XY_PROGRAMS.getInstance(), XY_PROGRAMS.PROGRAM_NAME, p_programName,
	   l_allowedTimeout, p_thread, l_dbCon);
    }

    static void insertProgram(String p_programName, JDBCConnection p_dbcon) throws BridelinException {
      MultipleAppServerProgramsSql l_sql =
        (MultipleAppServerProgramsSql) p_dbcon.sqlClassLookup(MultipleAppServerProgram.class.getName());
      l_sql.insertProgram(p_programName, p_dbcon);     
    }

    private static enum PROGRAM_STATE  {EXIST, EXIST_LOCKED, NOT_EXIST, RUN_DISABLED};
    private static PROGRAM_STATE programExists(String p_programName, boolean p_lock, CleanlyStoppableThread p_thread, long p_timeout, Context p_context) throws BridelinException {
         // With locking, the lock outcome gives the state: LOCKED maps to EXIST, ALREADY_LOCKED to
         // EXIST_LOCKED, ROW_EMPTY to NOT_EXIST and RUN_DISABLED to itself; any other state is an
         // error. Without locking, a non-null last run date counts as existing.
         if (p_lock) {
            TimedWaitDbLocker.LOCK_STATE l_lockState = lock(p_programName, p_thread, p_timeout, p_context);
            if (l_lockState == TimedWaitDbLocker.LOCK_STATE.LOCKED) {
                return PROGRAM_STATE.EXIST;
             } else if (l_lockState == TimedWaitDbLocker.LOCK_STATE.ALREADY_LOCKED) {
                return PROGRAM_STATE.EXIST_LOCKED;               
             } else if (l_lockState == TimedWaitDbLocker.LOCK_STATE.ROW_EMPTY) {
                 return PROGRAM_STATE.NOT_EXIST;
             } else if (l_lockState == TimedWaitDbLocker.LOCK_STATE.RUN_DISABLED) {
                 return PROGRAM_STATE.RUN_DISABLED;
             } else {
               throw new StorageServerException("Invalid lock state received: "+l_lockState, p_context);
             }
         } else {
             if (getLastRunDate(p_programName, p_context) != null) {
               return PROGRAM_STATE.EXIST;
             } else {
               return PROGRAM_STATE.NOT_EXIST;
             }
         }
    }
 
    private static boolean insertProgramWithLockIfNotExists(String p_programName, boolean p_lock, CleanlyStoppableThread p_thread, long p_timeout, Context p_context) throws BridelinException {
        /*
         * Test to see if we've ever run this guy before.  If not, go ahead and create it.
         */
        PROGRAM_STATE l_programState = programExists(p_programName, p_lock, p_thread, p_timeout, p_context);

        // A disabled program, or one whose row is already locked, is refused without inserting
        // anything.
        if (PROGRAM_STATE.RUN_DISABLED.equals(l_programState) || PROGRAM_STATE.EXIST_LOCKED.equals(l_programState)) {
          return false; 
        } else if (PROGRAM_STATE.NOT_EXIST.equals(l_programState)) { 
            /******* roll back first so the insert is committed in its own transaction */
            p_context.rollbackContext();            
            // The context was rolled back just before, so this insert is committed on its own
            // before locking is tried again.
            insertProgram(p_programName, p_context);           
            p_context.commitContext();
            
             /******* now that we've created the entry, re-lock */
            l_programState = programExists(p_programName, p_lock, p_thread, p_timeout, p_context);
            if (PROGRAM_STATE.RUN_DISABLED.equals(l_programState) || PROGRAM_STATE.EXIST_LOCKED.equals(l_programState)) {
              return false;  
            } else if (PROGRAM_STATE.NOT_EXIST.equals(l_programState)) {
              // A row that still does not exist after a committed insert is reported as an
              // internal error.
              throw new InternalException("Couldn't acquire exclusive lock for "+p_programName);
            }
        }

        // Reached for EXIST, first time or after the insert; without locking this only means the
        // row exists.
        return true;
    }

    private static Timestamp getLastRunDate(String p_programName, JDBCConnection p_dbcon) throws BridelinException  {
        MultipleAppServerProgramsSql l_sql =
          (MultipleAppServerProgramsSql) p_dbcon.sqlClassLookup(MultipleAppServerProgram.class.getName());
        return l_sql.getLastRunDate(p_programName, p_dbcon);     
    }
}
