package com.bridelin.util.output;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.bootstrap.BootloadManager;
import com.bridelin.common.bootstrap.Bootloaded;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.search.content.index.IndexingThread;
import com.bridelin.util.LogFileManager;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.api.ServletUtil;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Buffers all output messages and outputs them to the log files using a separate thread. 
 * This prevents indiviual log entry messages, that are generated among many threads handling 
 * concurrent requests, from having to to get in line for file system write access. This also 
 * improves throughput as write is performed to memory.<p>
 *
 * The buffered log file output queue is flushed whenever a certain number messages are to be output. 
 * Also, queue is flushed periodically controlled by <code>PeriodicDaemonThread</code> superclass.<p>
 *
 * The buffered log file output queue is flushed whenever a certain number messages are to be output 
 * or whenever "flush()" is explicitly called.<p>
 *
 * This class has singleton access only, as there only needs to be one instance for each Java virtual machine.
 * It is recommended to use <code>XSSLog</code> instead of this, as <code>XSSLog</code> provides a more
 * user friendly access.
 *
 * @see com.bridelin.util.XSSLog
  */

public class XSSLogger extends PeriodicDaemonThread 
    implements Bootloaded {
    
    static {
        com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/output/XSSLogger.java#42 $");
    }

    /**
     * How many messages to be buffered before flushing the buffer.
     */
    private final static int QUEUE_SIZE = 100;

    /**
     * Starts logging thread instance.
     */
    public void startRunning() {
        // Before boot the logger only registers for the boot callback, and the watchdog is started
        // in case that callback never starts it.
        if (!BootloadManager.isSystemBooted()) {
            if (! XSSLoggerWatchdog.getInstance().isRunning()) {
                XSSLoggerWatchdog.getInstance().startRunning();
            }

            BootloadManager.registerBootloadedInstance(this);
        } else {
            super.startRunning();
        }
    }
    
    /**
     * p_force skips the boot check; the watchdog uses it after repeated failed checks.
     */
    public void startRunning(boolean p_force) {
        if (p_force) {
            super.startRunning();
        } else {
            startRunning();
        }
    }
    
    /**
     * since we depend on IndexingThread and StorageServerEventBrokerImpl, among others,
     * we cannot initialize ourselves until those dependencies are bootloaded
     */
    public void notifySystemIsBooted() {
        if (!isRunning()) {
            startRunning();
        }
    }
    
    /**
     * Returns the singleton instance.
     */
    public static XSSLogger getInstance() {
        // The singleton is assigned last in static initialisation, so a null here means this class
        // was reached again while still initialising.
        if (m_singleton == null) {
            throw new NullPointerException("probable circular dependency");
        }
        return m_singleton;
    }

    /**
     * Log the message.
     * 
     * @param p_strType the type of the log message
     * @param p_strLoc a String describing this log entry's location

     * @param p_mesg a String describing the log entry or the Object to write
     */
    public void log(String p_strType, String p_strLoc, Object p_mesg) {
        addToQueue(p_strType, p_strLoc, p_mesg);
    }

    /**
     * Flush the buffered queue.
     */
    public void flush() {
        processQueue();
    }

    /**
     * Force a write of the queues status to the queues log
     * (intended for programmatic use during shutdown scenarios)
     */
    public void flushQueuesStatus() {
        // Resetting the deadline makes the next status write happen now regardless of the
        // 60-second interval.
        m_nextQueuesStatusLogging = 0;
        logQueuesStatus();
    }

    /**
     * This message is logged when the system is shutdown, so that users are
     * aware that all pending event was sent to disk and it is safe to stop
     * any web applications that relies on WFS (those applications
     * must get a message from WFS to let them know when it is safe to shutdown)
     */
    public void logQueueStatusShutdown() {
        try {
            PrintWriter l_out = LogFileManager.getInstance().createQueuesLogPrintWriter();
            if (l_out != null) {
                l_out.println("Server has been correctly prepared for shutdown, there are no pending ");
                l_out.println("events in the queues and no pending background work. You can safely stop the web applications.");
                l_out.println("------------------------------------------------------------------");
                l_out.close();
            }
        } catch (InternalException l_ie) {
            com.bridelin.util.XSSLog.logException(0, "XSSLogger:314", l_ie);
        }
    }

    /**
     * Register the passed in String, the thread description that will appear on
     * the trace line, for the current thread. If no String is provided, the 
     * logger will default to using the Thread name.   
     */
    public void registerThreadForLogging(String p_name) {
        m_loggingStringForThread.set(p_name);
    }
    
    /**
     * Runs every 5 seconds; log output is written first, then the queue status file at most once
     * per minute.
     */
    protected void performAction() {
        processQueue();
    	logQueuesStatus();
    }

    protected long getInitialPeriodicRunIntervalMillis() {
        return 5000;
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

    private XSSLogger() {
        super("BridelinXSSLoggerThread");
    }

    /**
     * Entries fill a fixed array of 100; a full array moves to the pending list and a fresh one
     * starts, so callers never wait on disk writes.
     */
    private synchronized void addToQueue(String p_strType, String p_strLoc, Object p_mesg) {
        m_messageQueue[ m_queuePosition ] = new OutputEntry(ServletUtil.getGMT(), p_strType, getLoggingStringForThread(), p_strLoc, p_mesg);
        m_queuePosition++;
        if (m_queuePosition == QUEUE_SIZE) {
            m_queuesToProcess.add(m_messageQueue);
            m_messageQueue = new Object[QUEUE_SIZE];
            m_queuePosition = 0;
        }
    }

    /**
     * Cached per thread; e.g. thread "HttpWorker-12" with id 57 yields "Htt..-12_57", while "main"
     * stays "main_1".
     */
    private String getLoggingStringForThread() {
        String l_loggingString = m_loggingStringForThread.get();
        if (l_loggingString == null) {
            // Format the thread name and thread id in a short format to 
            // use in each of the logging output lines. The format was
            // shortened to make logging more readable on smaller screen
            // resolutions. The format of the String is <abbreviated thread name>_<threadId>
            // where the abbreviated thread name has the format <first three chars>..<last three chars>
            Thread l_thread = Thread.currentThread();
            String l_name = l_thread.getName();
            if (l_name.length() <= 6) {
                l_loggingString = l_name + "_" + l_thread.getId();
            } else {
                l_loggingString = l_name.substring(0,3) + ".." + 
                    l_name.substring(l_name.length()-3,l_name.length()) + "_" + l_thread.getId();
            }
            m_loggingStringForThread.set(l_loggingString);
        }
        return l_loggingString;
    }

    /**
     * Skipped entirely while parameters are loading, so entries stay queued until a later run.
     */
    private void processQueue() {
        if (ParameterMaster.isLoading()) {
            return;
        }
        LogFileManager l_logFileManager = LogFileManager.getInstance();
        Object l_queueToProcess[] = null;
        synchronized (this) {
            // The partly filled array is handed off too, so an explicit flush writes every entry
            // logged so far.
            if (m_queuePosition != 0) {
                m_queuesToProcess.add(m_messageQueue);
                m_messageQueue = new Object[QUEUE_SIZE];
                m_queuePosition = 0;
            }
        }
        
        // Drain every pending queue before flushing
        while (true) {
            // Only the take from the list is locked; formatting and disk writes run outside the
            // lock so logging threads are not blocked.
            synchronized (this) {
                if (m_queuesToProcess.size() == 0) {
                    break;
                }
                l_queueToProcess = m_queuesToProcess.get(0);
                m_queuesToProcess.remove(0);
            }
            
            // Ok, let's process it and log to disk
            for (int i=0; i<QUEUE_SIZE; i++) {
                // Arrays handed off partly filled end at the first null slot.
                if (null == l_queueToProcess[i]) {
                    break;
                }
                OutputEntry l_oe = (OutputEntry) l_queueToProcess[i];
                StringBuffer l_messageBuffer = new StringBuffer();
                l_messageBuffer.append("[").append(getDate(l_oe.m_date)).append("] ");
                
                if (null != l_oe.m_threadString) {
                    l_messageBuffer.append("[").append(l_oe.m_threadString).append("] \t");
                }
                // Typed entries get tab-separated type and location columns, and each String[]
                // element is preceded by a space; untyped ones join elements directly.
                if (null == l_oe.m_strType) {
                    // Messages that are neither String nor String[] contribute no text, only the
                    // date and thread prefix.
                    if (l_oe.m_object instanceof String) {
                        l_messageBuffer.append((String) l_oe.m_object);
                    } else if (l_oe.m_object instanceof String[]) {
                        String[] l_message = (String[]) l_oe.m_object;
                        for (int j=0; j<l_message.length; j++) {
                            if (null != l_message[j]) {
                                l_messageBuffer.append(l_message[j]);
                            }
                        }
                    }
                } else {
                    l_messageBuffer.append(" ");
                    l_messageBuffer.append(l_oe.m_strType);
                    l_messageBuffer.append("\t");
                    l_messageBuffer.append(l_oe.m_strLoc);
                    l_messageBuffer.append("\t");
                    if (l_oe.m_object instanceof String) {
                        l_messageBuffer.append((String) l_oe.m_object);
                    } else if (l_oe.m_object instanceof String[]) {
                        String[] l_message = (String[]) l_oe.m_object;
                        for (int j=0; j<l_message.length; j++) {
                            if (null != l_message[j]) {
                                l_messageBuffer.append(" ");
                                l_messageBuffer.append(l_message[j]);
                            }
                        }
                    }
                }
                l_logFileManager.println(l_messageBuffer.toString());
            }
            l_queueToProcess = null;
        }
        // One flush after all pending arrays, not one per line.
        l_logFileManager.flush();
    }

    private static final long LOG_QUEUES_STATUS_INTERVAL = 60000; 
    private static final String EVENT_QUEUE_SIZE_FLAG = "xyEQ";
    private static final String INDEXING_QUEUE_SIZE_FLAG = "xyIQ";
    private static final String NOTIFICATION_QUEUE_SIZE_FLAG = "xyNQ";
    
    private void logQueuesStatus() {
        // Status is written only by server instances once parameters come from the database.
        if (ParameterMaster.isLoadedFromDB() && ParameterMaster.SERVER_INSTANCE) {
            if (m_nextQueuesStatusLogging <= System.currentTimeMillis()) {
                try {
                    PrintWriter l_out = LogFileManager.getInstance().createQueuesLogPrintWriter();
                    if (l_out != null) {
                        l_out.println("This file describes the contents of various system event queues. ");
                        l_out.println("It gets updated periodically by the server while it is running.");
                        l_out.println("Status snapshot at: " + getDate(new Date()));
                        l_out.println("------------------------------------------------------------------");
                        l_out.println("Event Queue Size (xyEQ): " + Integer.toString(StorageServerEventBrokerImpl.getNumberOfAsyncEvents()));
                        l_out.println("Indexing Queue Size (xyIQ): " + Integer.toString(IndexingThread.getInstance().getIndexingQueueSize()));
                        l_out.println("Notification Queue Size (xyNQ): " + Integer.toString(com.bridelin.storageServer.notification.NotificationEventQueue.getEventQueueSize()));
                        l_out.close();
                        // The next deadline is set only after a successful write, so a null writer
                        // or an exception means a retry on the next run.
                        m_nextQueuesStatusLogging = System.currentTimeMillis() + LOG_QUEUES_STATUS_INTERVAL; 
                    }
                } catch (InternalException l_ie) {
                    com.bridelin.util.XSSLog.logException(0, "XSSLogger:314", l_ie);
                }       
            } 
        }      
    }

    private String getDate(Date p_date) {
        // Until the system is booted and running, the default Date text is used because the
        // configured timezone may not be available yet.
        if (! BootloadManager.isSystemBooted() || ! ParameterMaster.getSystemIsRunning()) {
            return p_date.toString();
        } else {
            return ServletUtil.formatDateToISO8601(p_date, TimeZone.getTimeZone(Parameters.getDefaultTimezone()));
        }
    }

    private Object[] m_messageQueue = new Object[QUEUE_SIZE];
    private int m_queuePosition = 0;
    
    private List<Object[]> m_queuesToProcess = new Vector<Object[]>();
  
    private ThreadLocal<String> m_loggingStringForThread = new ThreadLocal<String>();
    
    private long m_nextQueuesStatusLogging = 0;
    
    /**
     * Declared last so the other field initialisers have run before the constructor call.
     */
    private static XSSLogger m_singleton = new XSSLogger();
}
