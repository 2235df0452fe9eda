package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.notification.log.AbstractLog;

/**
 * Static facade over one shared AbstractLog, so every class in this package writes through the
 * same logger.
 */
public class Log {
    /**
     * Logging
     */
    private static class InternalLog extends AbstractLog {
        public InternalLog() {
            // The three arguments are passed to AbstractLog unchanged.
            super(44, 43, 42);
        }
    }

    private static final AbstractLog m_log = new InternalLog();

    /**
     * Return whether info-level logging is enabled
     */
    protected static boolean isInfoEnabled() {
        // Check this before building expensive info messages, so the string work is skipped when
        // info logging is off.
        return m_log.isInfoEnabled();
    }

    /**
     * Return whether trace-level logging is enabled
     */
    protected static boolean isTraceEnabled() {
        // Check this before building expensive trace messages, so the string work is skipped when
        // trace logging is off.
        return m_log.isTraceEnabled();
    }

    /**
     * Log an error message into the error log.
     */
    protected static void error(String p_strLoc, String p_strMsg) {
        m_log.error(p_strLoc, p_strMsg);
    }

    /**
     * Log an error message with stack trace into the error log.
     */
    protected static void error(String p_strLoc, String p_strMsg, Throwable p_e) {
        m_log.error(p_strLoc, p_strMsg, p_e);
    }

    /**
     * Log an info message into the info log.
     */
    protected static void info(String p_strLoc, String p_strMsg) {
        m_log.info(p_strLoc, p_strMsg);
    }

    /**
     * Log an info message into the info log.
     */
    protected static void info(String p_strLoc, String p_strMsg, Throwable p_e) {
        m_log.info(p_strLoc, p_strMsg, p_e);
    }

    /**
     * Log an trace message into the trace log.
     */
    protected static void trace(String p_strLoc, String p_strMsg) {
        m_log.trace(p_strLoc, p_strMsg);
    }

    /**
     * Log an trace message into the trace log.
     */
    protected static void trace(String p_strLoc, String p_strMsg, Throwable p_e) {
        m_log.trace(p_strLoc, p_strMsg, p_e);
    }

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/Log.java#21 $");
    }
}
