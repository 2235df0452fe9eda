package com.bridelin.storageServer.admin.taskmanager;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.RuntimeProperties;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * This class is designed to minimize concurrency bottleneck related to
 * manipulating/scanning agent sets.
 *
 * short-running tasks are not "visible" to clients. As long as there are no tasks
 * running longer that m_taskIsLongRunningAfterMs, these tasks are not inserted in
 * global task list and all operations performed on them are very quick.
 *
 * Tasks are moved to global task list once run time exceeds this time.
 */
public class ShortTasksStorage {

    public ShortTasksStorage() {
    }

    /**
     * Adds short-running task to a short running list
     * @param p_task
     */
    public synchronized void addShortRunningTask(ServerTaskAgent p_task) {
        m_localShortRunningTasks.add(p_task);
    }

    public synchronized void markTaskAsCompleted(ServerTaskAgent p_task) {
        // Long-running tasks are already in the global list, so their IDs are queued for removal.
        // Short tasks were never published and are only counted.
        if (p_task.isLongRunning()) {
            m_completedTasksSet.add(p_task.getTaskId());
        }
        else{
            m_shortCompletedTasksCount++;
        }
    }

    /**
     * Removes finished tasks and tasks running longer than the threshold from the
     * short running list and resets the count of completed short tasks.
     * @return tasks that became long-running
     */
    public synchronized List<ServerTaskAgent> getTasksToMoveIntoLongRunning() {
        List<ServerTaskAgent> l_longRunningTasks = new ArrayList<ServerTaskAgent>();

        // The counter is reset on each scan. getReportedlyDeadTasksCount therefore counts only
        // short completions since the last scan.
        m_shortCompletedTasksCount = 0;
        long l_checkTime = System.currentTimeMillis();
        for (ListIterator<ServerTaskAgent> l_iterator = m_localShortRunningTasks.listIterator(); l_iterator.hasNext();) {
            ServerTaskAgent l_oldestTask = l_iterator.next();
            // Finished tasks are dropped regardless of age. A task that ends before the threshold
            // is never reported as long-running.
            if (!l_oldestTask.isRunning()) {
                l_iterator.remove();
                continue;
            }
            // Strict comparison with the 5000 ms default: a task started at 1000 is moved when
            // checked at 6001 (5001 > 5000), but not at 6000.
            if ((l_checkTime - l_oldestTask.getStartTime().getTime()) > m_taskIsLongRunningAfterMs) {
                l_iterator.remove();
                // The flag is set before the task is handed out, so a later markTaskAsCompleted
                // sends its ID to the completed set instead of the short counter.
                l_oldestTask.setTaskIsLongRunning();
                l_longRunningTasks.add(l_oldestTask);
            }
        }
        return l_longRunningTasks;
    }

    /**
     * Returns list of completed task IDs and clears up this list by operation
     * @return list of task IDs to remove from global table
     */
    public synchronized List<String> getAndCleanupCompletedTaskIDs() {
        List<String> l_completedTasksSnapshot = new ArrayList<String>();
        // Copying and clearing under the same lock returns each completed ID exactly once.
        l_completedTasksSnapshot.addAll(m_completedTasksSet);
        m_completedTasksSet.clear();
        return l_completedTasksSnapshot;
    }

    /**
     * Counts tasks in inner task set
     */
    public synchronized int getTaskCount() {
        return m_localShortRunningTasks.size();
    }

    /**
     * Get count of tasks that are maybe not running anymore, basing on our information
     */
    public synchronized int getReportedlyDeadTasksCount() {
        return m_completedTasksSet.size() + m_shortCompletedTasksCount;
    }

    //Those tasks are not run for too long yet, so we haven't announced them to client yet
    private LinkedList<ServerTaskAgent> m_localShortRunningTasks = new LinkedList<ServerTaskAgent>();
    //IDs of long-running tasks that are completed but not yet removed
    private List<String> m_completedTasksSet = new ArrayList<String>();
    private int m_shortCompletedTasksCount = 0;
    //Task is considered long-running after this time, 5 seconds by default
    private final long m_taskIsLongRunningAfterMs = RuntimeProperties.getInstance().getLongValue("InternalServerTaskManager.TaskIsLongRunningAfterMs", 5000);

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/taskmanager/ShortTasksStorage.java#4 $");
    }

}
