package com.bridelin.storageServer.admin;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.admin.api.LogicalServerTask;
import com.bridelin.storageServer.admin.api.Server;
import com.bridelin.storageServer.admin.api.ServerTaskManager;
import com.bridelin.storageServer.admin.api.TaskSearchFilter;
import com.bridelin.storageServer.admin.servlet.RemoteAdminServlet;
import com.bridelin.storageServer.admin.taskmanager.InternalServerTaskManager;
import com.bridelin.storageServer.admin.taskmanager.ServerTaskLocalProxy;
import com.bridelin.storageServer.admin.taskmanager.ServerTaskRemoteProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Default implementation for the {@code ServerTaskManager} interface.
 *
 */
public class ServerTaskManagerImpl implements ServerTaskManager
{
	public ServerTaskManagerImpl(Server p_server)
	{
		this.m_server = p_server;
	}

	@Override
	public Collection<LogicalServerTask> getTasks(long p_runningLongerThan, int p_maxNumber) throws BridelinException
	{
		return getFilteredTasks(p_runningLongerThan, p_maxNumber);
	}

	/**
	 * This {@code getTasks} version provides filtered tasks of the server this manager was created for only.
	 * If that server is the local instance, the filter is applied locally; otherwise it is sent to the remote server.
	 *
	 * @param p_searchFilter filter to retrieve items
	 * @return Collection of {@code LogicalServerTask} objects
	 * @throws BridelinException
	 */
	@Override
	public Collection<LogicalServerTask> getTasks(TaskSearchFilter p_searchFilter) throws BridelinException
	{
		List<LogicalServerTask> l_foundTasks = new ArrayList<>();
		if (this.isRequestServerLocal())
		{
			// Perform the search locally on the instance and return the results found, if any
			l_foundTasks.addAll(p_searchFilter.filterTasks(this.getLocalTasks()));
		}
		else
		{
			l_foundTasks.addAll(this.getRemoteTasks(p_searchFilter));
		}
		return l_foundTasks;
	}

	/**
	 * Run a search against the task queue found by the {@code taskID}.
	 *
	 * @param p_taskID ID of queue task
	 * @return logical task
	 */
	@Override
	public LogicalServerTask getTaskFromId(String p_taskID)
	{
		LogicalServerTask l_foundTask = null;
		if (this.isRequestServerLocal())
		{
			l_foundTask = InternalServerTaskManager.getInstance().getTask(p_taskID);
		}
		else
		{
			// No remote call is made here. The proxy is created for any ID, even one that does not
			// exist on the remote server.
			l_foundTask = new ServerTaskRemoteProxy(p_taskID, this.m_server);
		}
		return l_foundTask;
	}

	/**
	 * Gets tasks currently on the task queue, filtered by running time and limited in number.
	 * <br>
	 * A task is added when {@code p_runningLongerThan} < (finishTime - startTime) <br>
	 *
	 * @param p_runningLongerThan value in milliseconds
	 * @param p_maxNumber         maximum number of tasks returned
	 * @return Collection of {@code LogicalServerTask} objects
	 * @throws com.bridelin.common.api.BridelinException
	 */
	private Collection<LogicalServerTask> getFilteredTasks(long p_runningLongerThan, int p_maxNumber) throws BridelinException
	{
		if (this.isRequestServerLocal())
		{
			return filterTasks(this.getLocalTasks(), p_runningLongerThan, p_maxNumber);
		}
		else
		{
			// apply all filters here on the local server on the list of remote task proxies gotten from the remote server
			return filterTasks(this.getRemoteTasks(null), p_runningLongerThan, p_maxNumber);
		}
	}

	private List<ServerTaskLocalProxy> getLocalTasks() throws BridelinException
	{
		Set<String> l_ids = new HashSet<>();
		// Archived tasks are appended to this returned list, so the manager must hand back a list
		// that allows adding.
		List<ServerTaskLocalProxy> l_tasks = InternalServerTaskManager.getInstance().getTasks();
		for (ServerTaskLocalProxy l_task : l_tasks)
		{
			// remember the IDs of the current tasks
			l_ids.add(l_task.getTaskId());
		}
		List<ServerTaskLocalProxy> l_archivedTasks = InternalServerTaskManager.getInstance().getArchivedTasks();
		for (ServerTaskLocalProxy l_task : l_archivedTasks)
		{
			// add archived tasks if they are not already there
			if (!l_ids.contains(l_task.getTaskId()))
			{
				l_tasks.add(l_task);
				l_ids.add(l_task.getTaskId());
			}
		}
		return l_tasks;
	}

	private List<ServerTaskRemoteProxy> getRemoteTasks(TaskSearchFilter p_searchCriteria) throws BridelinException
	{
		List<String> l_remoteServerTaskIDs = this.getTaskIDsFromRemoteServer(p_searchCriteria);
		List<ServerTaskRemoteProxy> l_remoteTasks = new ArrayList<>();
		for (String l_taskID : l_remoteServerTaskIDs)
		{
			ServerTaskRemoteProxy l_remoteProxy = new ServerTaskRemoteProxy(l_taskID, this.m_server);
			l_remoteTasks.add(l_remoteProxy);
		}
		return l_remoteTasks;
	}

	/**
	 * @param p_searchCriteria {@code TaskSearchFilter} sent to the remote server: may be {@code null} for complete search
	 * @return List of task IDs
	 * @throws BridelinException
	 */
	private List<String> getTaskIDsFromRemoteServer(TaskSearchFilter p_searchCriteria) throws BridelinException
	{
		ServerRequest l_request = new ServerRequest("getAllServerTaskIDs");
		if (p_searchCriteria != null)
		{
			l_request.setNameValue("taskSearchFilter", RemoteAdminServlet.serializeSearchCriteria(p_searchCriteria));
		}
		ServerResponse l_response = l_request.sendRequest(this.m_server);
		// Any error, whether from an unreachable server or an error response, produces an empty
		// list, indistinguishable from a server with no tasks.
		if (l_response != null && l_response.isErrored() != ServerResponse.ERROR)
		{
			String l_result = (String) l_response.getNameValuePairs().get("getAllServerTaskIDs");
			String[] l_taskIDs = RemoteAdminServlet.deserializeStringArray(l_result);
			if (l_taskIDs != null)
			{
				// The list is fixed-size, but the callers only copy it or iterate over it.
				return Arrays.asList(l_taskIDs);
			}
			else
			{
				// no tasks found on remote server
				return new ArrayList<>();
			}
		}
		// if the remote server does not respond, simply return an empty list.
		return new ArrayList<>();
	}

	/**
	 * Filters the given tasks by running time and limits their number. Tasks without a start time
	 * count as having run for zero milliseconds; unfinished tasks are measured up to now. <br>
	 * A task is added when <b>p_runningLongerThan < (finishTime - startTime)</b><br>
	 *
	 * @param p_tasksForFiltering Collection of {@code LogicalServerTask} objects to filter
	 * @param p_runningLongerThan value in milliseconds
	 * @param p_maxNumber         maximum number of tasks returned
	 * @return Filtered collection of {@code LogicalServerTask} objects
	 * @throws com.bridelin.common.api.BridelinException
	 */
	private Collection<LogicalServerTask> filterTasks(Collection<? extends LogicalServerTask> p_tasksForFiltering,
													  long p_runningLongerThan,
													  int p_maxNumber)
			throws BridelinException
	{
		// A single "now" is used for the whole pass, so all unfinished tasks are measured against
		// the same instant.
		long l_now = System.currentTimeMillis();

		List<LogicalServerTask> l_foundTasks = new ArrayList<>();

		long l_finish;
		long l_start;

		// Iterate through all tasks
		for (LogicalServerTask l_task : p_tasksForFiltering)
		{
			// An unfinished task is measured up to now. For example, started 5000 ms ago and not
			// finished gives 5000.
			l_finish = l_now;
			if (l_task.getFinishTime() != null)
			{
				l_finish = l_task.getFinishTime().getTime();
			}
			l_start = l_now;
			if (l_task.getStartTime() != null)
			{
				l_start = l_task.getStartTime().getTime();
			}
			else
			{
				// With no start time the duration is 0, even if a finish time was set above.
				l_finish = l_now;
				l_start = l_now;
			}

			// Filter tasks
			if (l_finish - l_start > p_runningLongerThan)
			{
				l_foundTasks.add(l_task);
				// The limit is checked only after a match is added, so p_maxNumber of 0 or less
				// still returns one task.
				if (l_foundTasks.size() >= p_maxNumber)
				{
					break;
				}
			}
		}

		return l_foundTasks;
	}

	/**
	 * Determine if the server with which the task manager is communicating is the same as the local or remote server
	 *
	 * @return {@code true} when the server with which the task manager is communicating is the local server
	 */
	private boolean isRequestServerLocal()
	{
		// Outside a server instance, every server counts as remote, even one matching the local
		// address.
		return ParameterMaster.SERVER_INSTANCE
				&& StringUtils.equals(this.m_localIpAdress, this.m_server.getIpAddress())
				&& this.m_localAdminPort == this.m_server.getPort();
	}

	// -----------------------------------------------------------------------
	private Server m_server = null;
	// local server IP address
	private String m_localIpAdress = ParameterMaster.getServerIPAddress();
	// local server port
	private int m_localAdminPort = ParameterMaster.getServerInternalAdminPort();

	// -----------------------------------------------------------------------
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/ServerTaskManagerImpl.java#5 $");
	}
}
