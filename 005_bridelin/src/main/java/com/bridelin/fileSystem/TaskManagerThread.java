/*
 * Runs a single periodic daemon that keeps the internal task manager and the task archive tidy.
 * getInitialPeriodicRunIntervalMillis supplies the run interval from runtime properties,
 * defaulting to 500 ms, and the log hooks route the thread's diagnostics through XSSLog. On each
 * run, performAction throttles two heavier jobs with timestamps kept on the instance. It refreshes
 * long-running tasks every runCheckMillis, default 3000 ms, or sooner when the backlog of
 * reportedly dead tasks exceeds a threshold. It prunes too-old archived tasks every 30 minutes.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.taskmanager.InternalServerTaskManager;
import com.bridelin.storageServer.admin.taskmanager.TaskArchives;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;

public class TaskManagerThread extends PeriodicDaemonThread
{
    private TaskManagerThread(String p_name)
    {
        super(p_name);
    }

    /**
     * Synchronized lazy creation, so concurrent first callers still share one instance and only
     * one thread of this name is built.
     */
    public static synchronized TaskManagerThread getInstance()
    {
        if (m_singleton==null)
        {
            m_singleton = new TaskManagerThread("TaskManagerThread");
        }
        return m_singleton;
    }

    protected long getInitialPeriodicRunIntervalMillis() { return RuntimeProperties.getInstance().getLongValue("TaskManagerThread.runIntervalMillis", 500); }

    protected void logError(String p_strLoc, String p_strMsg) { XSSLog.log(37, p_strLoc, p_strMsg); }

    protected void logError(String p_strLoc, String p_strMsg, Throwable p_e) { XSSLog.logException(37, p_strLoc, p_strMsg, p_e); }

    /**
     * Info messages are emitted only while the global info flag is on, so the call costs little
     * when it is off.
     */
    protected void logInfo(String p_strLoc, String p_strMsg)
    {
        if (XSSLog.m_bInfo)
        {
            XSSLog.log(1, p_strLoc, p_strMsg);
        }
    }

    protected void logTrace(String p_strLoc, String p_strMsg)
    {
        if (XSSLog.m_bAdminTrace)
        {
            XSSLog.log(35, p_strLoc, p_strMsg);
        }
    }

    protected void performAction()
    {
        // Registers the thread name on every run; it is cheap to repeat and keeps log lines
        // attributed to this thread.
        XSSLog.registerThreadForLogging("xyTskMgrThr");
        long l_now = System.currentTimeMillis();
        long l_runningCheckPeriodicity = RuntimeProperties.getInstance().getLongValue("TaskManagerThread.runCheckMillis",3000);

        int l_tasks = InternalServerTaskManager.getInstance().getNumberOfReportedlyDeadTasksToCleanup();
        int l_minTasksToCheck = RuntimeProperties.getInstance().getIntegerValue("TaskManagerThread.tasksToTriggerCheck", 500);

        // With the defaults, a last check at 10 000 and a current time of 13 500 gives 10 000 < 10
        // 500, so the refresh runs. More than 500 pending dead tasks forces a refresh before the
        // period ends.
        if (m_lastRunningCheck < l_now - l_runningCheckPeriodicity || l_tasks > l_minTasksToCheck)
        {
            InternalServerTaskManager.getInstance().refreshLongRunningTasks();
            // The time is taken after the refresh finishes, so the next period counts from the end
            // of the refresh and not from l_now.
            m_lastRunningCheck = System.currentTimeMillis();
        }
        // check for archive every 30 minutes
        if (m_lastArchiveCheck < l_now - 30 * 60 *1000)
        {
            TaskArchives.getInstance().removeTooOldTasks();
            m_lastArchiveCheck = System.currentTimeMillis();
        }
    }

    private static TaskManagerThread m_singleton = null;
    /**
     * Both timestamps start at zero, so the first run always performs both the refresh and the
     * archive pruning.
     */
    private long m_lastArchiveCheck = 0;
    private long m_lastRunningCheck = 0;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/TaskManagerThread.java#5 $");
    }
}
