package com.bridelin.storageServer.admin.taskmanager;

import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds long running tasks keyed by task ID. Every public method is synchronized on this instance,
 * so the map is only touched under that lock.
 */
public class LongTasksStorage
{
	/**
	 * Added tasks into the long running tasks storage.
	 * 
	 * @param p_newTasks newTasks which will be added.
	 */
	public synchronized void addNewTasks(List<ServerTaskAgent> p_newTasks)
	{
		// With MAX_TASK_IDS_LOG_COUNT of 10, a batch of 9 tasks lists its IDs and a batch of 10 or
		// more logs the fixed message instead.
		boolean l_logMovedTaskIDs = (p_newTasks.size() < MAX_TASK_IDS_LOG_COUNT);
		String l_movedTaskIDs = (l_logMovedTaskIDs ? "" : "Too many tasks moved to log the IDs.");

		for (ServerTaskAgent l_task : p_newTasks)
		{
			// put replaces an entry with the same ID, so a duplicate keeps the newer agent and
			// only the old one is reported below.
			ServerTaskAgent l_alreadyStoredTask = m_localLongRunningTasks.put(l_task.getTaskId(), l_task);

			if (l_logMovedTaskIDs)
			{
				// Puts a separator between IDs but not before the first one, e.g. "a, b, c".
				if (l_movedTaskIDs.length() > 0)
				{
					l_movedTaskIDs += ", ";
				}
				l_movedTaskIDs += l_task.getTaskId();
			}

			if (l_alreadyStoredTask != null)
			{
				XSSLog.log(37, "LongTasksStorage:59", "Task " + l_alreadyStoredTask.getTaskId() + " was already added into the long running tasks.");
			}
		}

		// Runs even for an empty list, logging "Moved 0 tasks".
		logTrace("LongTasksStorage:63", "Moved " + p_newTasks.size() + " tasks into long running. Task IDs: " + l_movedTaskIDs);
	}

	/**
	 * Removes completed tasks from the long running tasks storage.
	 * 
	 * @param p_completedTaskIDs IDs of completed tasks.
	 */
	public synchronized void removeFinishedTasks(List<String> p_completedTaskIDs)
	{
		// Counts only IDs that were actually stored, so unknown or repeated IDs neither count nor
		// appear in the log.
		int l_completedLongRunningTasksCount = 0;
		String l_completedTaskIDsForLog = "";

		for (String l_completedTaskID : p_completedTaskIDs)
		{
			ServerTaskAgent l_completedLongTask = m_localLongRunningTasks.remove(l_completedTaskID);
			if (l_completedLongTask != null)
			{
				l_completedLongRunningTasksCount++;

				if (l_completedTaskIDsForLog.length() > 0)
				{
					l_completedTaskIDsForLog += ", ";
				}
				l_completedTaskIDsForLog += l_completedTaskID;
			}
		}

		// The ID string is always built in full and then replaced once 10 or more tasks were
		// removed.
		l_completedTaskIDsForLog = (l_completedLongRunningTasksCount < MAX_TASK_IDS_LOG_COUNT ? l_completedTaskIDsForLog : "Too many tasks completed to log.");
		// When nothing was removed, the " Task IDs:" suffix is dropped entirely.
		l_completedTaskIDsForLog = (l_completedLongRunningTasksCount > 0 ? " Task IDs: " + l_completedTaskIDsForLog : "");

		logTrace("LongTasksStorage:83", "Completed " + l_completedLongRunningTasksCount + " long running tasks." + l_completedTaskIDsForLog);
	}

	/**
	 * Returns list of tasks which were stored.
	 * 
	 * @return List of tasks which were stored.
	 */
	public synchronized List<ServerTaskAgent> getTasks()
	{
		// Returns a copy, so callers can iterate it outside the lock and changing it does not
		// affect storage.
		List<ServerTaskAgent> l_tasksSnapshot = new ArrayList<>();
		l_tasksSnapshot.addAll(m_localLongRunningTasks.values());
		return l_tasksSnapshot;
	}

	/**
	 * Returns IDs of tasks which were stored.
	 * 
	 * @return IDs of tasks which were stored.
	 */
	public synchronized Set<String> getTaskIDs()
	{
		return new HashSet<>(m_localLongRunningTasks.keySet());
	}

	/**
	 * Returns task with given task ID.
	 * 
	 * @param p_taskID taskID of the task. 
	 * @return Gets task with given task ID.
	 */
	public synchronized ServerTaskAgent getTask(String p_taskID)
	{
		return m_localLongRunningTasks.get(p_taskID);
	}
	
	/**
	 * Removes tasks which are no more running.
	 */
	public synchronized void checkLongRunningTasksForTerminated()
	{
		// IDs are collected first and removed afterwards, because removing from the map while
		// iterating its values would throw ConcurrentModificationException.
		List<String> l_terminatedTaskIDs = new ArrayList<String>();

		for (ServerTaskAgent l_task : m_localLongRunningTasks.values())
		{
			// isRunning also stamps a finish time on agents whose holder is gone, so this check
			// has that side effect.
			if (l_task.isRunning() == false)
			{
				l_terminatedTaskIDs.add(l_task.getTaskId());
			}
		}

		for (String l_terminatedTaskID : l_terminatedTaskIDs)
		{
			m_localLongRunningTasks.remove(l_terminatedTaskID);
		}

		// Up to 20 removed IDs are listed in the log; above that, only the count is logged.
		if (l_terminatedTaskIDs.size() > 20)
		{
			logTrace("LongTasksStorage:133", "Removed " + l_terminatedTaskIDs.size() + " tasks which failed to report that they completed. ");
		}
		else if (l_terminatedTaskIDs.size() > 0)
		{
			logTrace("LongTasksStorage:133", "Removed following tasks: " + l_terminatedTaskIDs.toString() + ". These tasks failed to report that they completed. ");
		}
	}

	/**
	 * Returns count of stored tasks.
	 * 
	 * @return Count of stored tasks.
	 */
	public synchronized int getTaskCount()
	{
		return m_localLongRunningTasks.size();
	}
	
	/**
	 * Writes the message to XSSLog if tracing is enabled.
	 * 
	 * @param p_strLoc The line location where the log statement occurs.
	 * @param p_strMsg The log message.
	 */
	private void logTrace(String p_strLoc, String p_strMsg)
	{
		// Tracing is on if either the global admin trace flag or the property
		// ServerTaskManager.enableTracing is set. The property is read again on every call.
		if (XSSLog.m_bAdminTrace || RuntimeProperties.getInstance().getBooleanValue("ServerTaskManager.enableTracing", false))
		{
			XSSLog.log(35, p_strLoc, p_strMsg);
		}
	}

	/**
	 * Map where long running tasks are stored.
	 */
	private Map<String, ServerTaskAgent> m_localLongRunningTasks = new HashMap<String, ServerTaskAgent>();

	/**
	 * Since logging of task IDs is done into one log message, we need to limit count
	 * of IDs to not overflow the log. This limit is used in such cases.
	 */
	private static final int MAX_TASK_IDS_LOG_COUNT = 10;
	
	//Version information
	static
	{
		com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/taskmanager/LongTasksStorage.java#6 $");
	}
}
