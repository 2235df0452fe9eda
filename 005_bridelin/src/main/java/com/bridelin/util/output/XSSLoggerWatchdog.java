/*
 * Runs a singleton periodic thread, started by XSSLogger before the system is booted, that checks
 * every 10 seconds whether the XSSLogger singleton is running. Once it sees the logger running, it
 * resets its failure count and stops itself. If the logger still is not running, the third failed
 * check forces it to start without waiting for boot. Each later failed check flushes the logger's
 * queue from this thread so buffered messages still reach the log. The logging hooks send messages
 * to XSSLog after boot and to standard error before it.
 */
package com.bridelin.util.output;

import com.bridelin.common.bootstrap.BootloadManager;
import com.bridelin.util.PeriodicDaemonThread;

/**
 * <code>XSSLoggerWatchdog</code> is an instance of <code>PeriodicDaemonThread</code> which monitors 
 * <code>XSSLogger</code> on a regular basis, to ensure it is running.
   */
public class XSSLoggerWatchdog extends PeriodicDaemonThread {
    
    static {
        com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/output/XSSLoggerWatchdog.java#17 $");
    }
    
    /**
     * The field is null only if this runs before the class's static initializer assigns it, such
     * as from code triggered during that initialization.
     */
    public static XSSLoggerWatchdog getInstance() {
        if (m_singleton == null) {
            throw new NullPointerException("probable circular dependency");
        }
        return m_singleton;
    }
    
    protected void performAction() {
        checkXSSLogger();
    }
    
    protected long getInitialPeriodicRunIntervalMillis() {
        return RUN_INTERVAL_MILLIS;
    }
    
    protected void logError(String p_strLoc, String p_strMsg) {
        if (BootloadManager.isSystemBooted()) {
            com.bridelin.util.XSSLog.log(0, p_strLoc, p_strMsg);    
        } else {
            System.err.println(p_strLoc + "  " + p_strMsg);
        }
    }
    
    protected void logError(String p_strLoc, String p_strMsg, Throwable p_e) {
        if (BootloadManager.isSystemBooted()) {
            com.bridelin.util.XSSLog.logException(0, p_strLoc, p_strMsg, p_e);    
        } else {
            System.err.println(p_strLoc + "  " + p_strMsg);
            p_e.printStackTrace(System.err);
        }
    }
    
    protected void logInfo(String p_strLoc, String p_strMsg) {
        if ((BootloadManager.isSystemBooted()) && (com.bridelin.util.XSSLog.m_bInfo)) {
            com.bridelin.util.XSSLog.log(1, p_strLoc, p_strMsg);
        }
    }
    
    protected void logTrace(String p_strLoc, String p_strMsg) {
        if ((BootloadManager.isSystemBooted()) && (com.bridelin.util.XSSLog.m_bMiscTrace)) {
            com.bridelin.util.XSSLog.log(38, p_strLoc, p_strMsg);
        }
    }
    
    private XSSLoggerWatchdog() {
        super("XSSLoggerWatchdog");
    }
    
    private void checkXSSLogger() {
        final XSSLogger l_logger = XSSLogger.getInstance();
        
        if (l_logger.isRunning()) {
            m_failedCheck = 0;
            stopRunning(); // no need to keep checking once running
        } else { 
            m_failedCheck++;
            // With 10-second runs, failures at roughly 10, 20 and 30 seconds reach 3, and
            // startRunning(true) calls the thread start directly instead of registering for boot.
            if (m_failedCheck == MAX_FAILED_CHECKS) {
                l_logger.startRunning(true);
            } else if (m_failedCheck > MAX_FAILED_CHECKS) {
                // The flag keeps the error to one message while flushing continues on every later
                // check.
                if (!m_startFailureLogged) { // log once
                    logError("XSSLoggerWatchdog", "XSSLogger failed to start");
                }
                m_startFailureLogged = true;
                
                l_logger.flush();
            }
        }
    }
    
    /**
     * Static state persists across checks and is shared with the single instance.
     */
    private static int m_failedCheck = 0; 
    private static boolean m_startFailureLogged = false;
    private static final int MAX_FAILED_CHECKS = 3;
    private static final int RUN_INTERVAL_MILLIS = 10*1000; // 10 seconds
    
    private static XSSLoggerWatchdog m_singleton = new XSSLoggerWatchdog();
}
