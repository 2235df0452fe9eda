/*
 * Singleton daemon thread that wakes every fifteen minutes. The first tick after each startRunning
 * only clears a flag. Each later tick calls SystemStarter.startStorageThread and, on server
 * instances, ParameterMaster.registerServer. It raises a critical error when registration returns
 * true more than two hours after the thread started. Callers can also keep named objects in a
 * shared table, which stopRunning empties.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.bootstrap.SystemStarter;
import com.bridelin.storageServer.admin.CriticalErrorReporterImpl;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.XSSLog;

import java.util.Hashtable;
import java.util.Map;

public class KeepAliveThread extends PeriodicDaemonThread
{
    static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/KeepAliveThread.java#35 $");}

    /**
     * A Hashtable, so addObject and removeObject may be called from any thread without extra
     * locking; nothing in this class reads the entries.
     */
    private Map<String, Object> m_objects;

    /**
      * @return The only instance of this class. Note that it might not be running!
      */
    public static KeepAliveThread getInstance()
    {
        // The singleton is assigned by the last static initializer, so a call made while this
        // class is still being initialized sees null and fails here.
        if (m_singleton == null) {
            throw new NullPointerException("probable circular dependency");
        }
        return m_singleton;
    }


    public void addObject(String p_name, Object p_obj)
    {
        m_objects.put(p_name, p_obj);
    }

    public void removeObject(String p_name)
    {
        m_objects.remove(p_name);
    }

    public synchronized void startRunning()
    {
        // Resetting the flag makes the first tick after every start skip the registration check;
        // the time recorded here is what shouldReportFalseRegistration measures from.
        m_initialPerformAction = true;
        m_threadStartupTime = System.currentTimeMillis();
        super.startRunning();
    }

    public synchronized void stopRunning()
    {
        // The named objects are dropped before the superclass stops the thread.
        m_objects.clear();
        super.stopRunning();
    }

    @Override
    protected void performAction() {
        XSSLog.registerThreadForLogging("xyKeepAlive");
        if (m_initialPerformAction) {
            m_initialPerformAction = false;
        } else {
            checkRegistration();
        }
    }

    @Override
    protected long getInitialPeriodicRunIntervalMillis() {
       return SLEEP_TIME;
    }

    @Override
    protected void logError(String p_strLoc, String p_strMsg) {
       XSSLog.log(37, p_strLoc, p_strMsg);
    }

    @Override
    protected void logError(String p_strLoc, String p_strMsg, Throwable p_e) {
        XSSLog.logException(37, p_strLoc, p_strMsg, p_e);
    }

    @Override
    protected void logInfo(String p_strLoc, String p_strMsg) {
        if (XSSLog.m_bInfo) XSSLog.log(1, p_strLoc, p_strMsg);
    }

    @Override
    protected void logTrace(String p_strLoc, String p_strMsg) {
        if (XSSLog.isEnabled(35)) {
            XSSLog.log(35, p_strLoc, p_strMsg);
        }
    }

    private KeepAliveThread() {
        super("BridelinKeepAliveThread");
        m_objects = new Hashtable<String, Object>(10);
    }

    private void checkRegistration()
    {
        try {
            SystemStarter.startStorageThread();
            // SERVER_INSTANCE is tested first, so registerServer is only called on server
            // instances.
            if (ParameterMaster.SERVER_INSTANCE && ParameterMaster.registerServer()) {
                if (shouldReportFalseRegistration()) {
                    MessageBundle l_msgBundle = MessageBundleImpl.getStorageServerMessageBundle(Parameters.getDefaultLanguage());
                    // The message is filled with the internal admin port, as a string, and the
                    // server IP address.
                    String l_message = l_msgBundle.getFormattedString("XM_MESSAGE_INTER_SERVER_COMMUNICATION_DETAIL", new Object[] {String.valueOf(ParameterMaster.getServerInternalAdminPort()), ParameterMaster.getServerIPAddress()});
                    CriticalErrorReporterImpl.getInstance().reportCriticalError(9, l_message);
                }
            }
        }
        catch (BridelinException l_ie) {
            // Only BridelinException is caught; it is logged as an error and the tick ends without
            // reporting.
            logError("KeepAliveThread:1010", l_ie.getMessage(), l_ie);
        }
    }

    private boolean shouldReportFalseRegistration() {
        // Before startRunning, m_threadStartupTime is Long.MAX_VALUE, so the difference is
        // negative and nothing is reported; afterwards reporting starts once more than 7,200,000
        // ms have passed.
        return (System.currentTimeMillis() - m_threadStartupTime > MINIMUM_STARTUP_OFFSET);
    }

    /** Indicates that we're on our first iteration.  During our first loop, the registration check is skipped.
     */
    private boolean m_initialPerformAction = true;
    private long m_threadStartupTime = Long.MAX_VALUE;

    /**
     * 1000 * 60 * 15 = 900,000 ms between ticks.
     */
    private static final long SLEEP_TIME = 1000 * 60 * 15;
    /** Give us two hours for the server to start up. */
    private static final long MINIMUM_STARTUP_OFFSET = 1000 * 60 * 60 * 2;
    /**
     * Created eagerly when the class is initialized; the constructor is private, so this is the
     * only instance.
     */
    private static KeepAliveThread m_singleton = new KeepAliveThread();
}
