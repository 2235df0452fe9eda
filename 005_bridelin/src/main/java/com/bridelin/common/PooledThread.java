/*
 * Runs one Runnable handed over by its ThreadPool, then gives itself back to that pool. setRunner
 * stores the target, performAction runs it through invokeTarget, and the finally block clears the
 * target and calls returnThread on the pool from the constructor. The flag passed to returnThread
 * is true when the target threw.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.XSSLog;

public class PooledThread extends PeriodicDaemonThread {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/PooledThread.java#24 $");
    }

    public void performAction() {
        invokeTarget();
    }

    /*
      Constructs a thread that belongs to the specified ThreadGroup.
    */
    protected PooledThread(ThreadPool p_pool, ThreadGroup p_group, String p_name) {
        super(p_group, p_name);
        m_threadPool = p_pool;
    }

    protected long getInitialPeriodicRunIntervalMillis() {
        return 0L; // Don't sleep even once before invoking periodic run
    }

    protected void setRunner(Runnable p_target) {
        m_target = p_target;
    }

    protected void logError(String p_strLoc, String p_strMsg) {
        XSSLog.log(0, p_strLoc, p_strMsg);
    }

    protected void logError(String p_strLoc, String p_strMsg, Throwable p_e) {
        XSSLog.logException(0, p_strLoc, p_strMsg, p_e);
    }

    protected void logInfo(String p_strLoc, String p_strMsg) {
        if (XSSLog.m_bInfo) {
            XSSLog.log(1, p_strLoc, p_strMsg);
        }
    }

    protected void logTrace(String p_strLoc, String p_strMsg) {
        if (XSSLog.m_bMiscTrace) {
            XSSLog.log(38, p_strLoc, p_strMsg);
        }
    }

    private void invokeTarget() {
        // Starts true and is cleared only after run returns normally, so any exception or error
        // from the target reaches the pool as true.
        boolean l_terminateThread = true;
        try {
            stopRunning();
            m_target.run();
            l_terminateThread = false;
        } finally {
            // Cleared before the thread is returned, so an idle pooled thread keeps no reference
            // to the finished task.
            m_target = null;
            m_threadPool.returnThread(this, l_terminateThread);
        }
    }

    private ThreadPool m_threadPool = null;
    private Runnable m_target = null;
}
