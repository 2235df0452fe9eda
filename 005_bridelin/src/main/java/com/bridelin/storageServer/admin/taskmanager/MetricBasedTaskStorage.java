package com.bridelin.storageServer.admin.taskmanager;

import com.bridelin.util.XSSLog;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Keeps at most m_limit agents with the highest metrics, each at least m_minValueToStore. The two
 * maps index the same entries in both directions and must be changed together. No synchronization
 * is done here.
 */
public class MetricBasedTaskStorage
{

	/**
	 * @param p_countLimit maximum number of stored agents
	 * @param p_minMetricToStore minimum metric value an agent needs to be stored
	 */
	public MetricBasedTaskStorage(int p_countLimit, long p_minMetricToStore)
	{
		m_limit = p_countLimit;
		m_minValueToStore = p_minMetricToStore;
	}

	/**
	 * @param p_agent
	 * @param p_metric
	 * @return true if the task was added / stored, false otherwise 
	 */
	public boolean decideStoringAgent(ServerTaskAgent p_agent, long p_metric)
	{
		if (isAgentStored(p_agent))
		{
			// Ties an existing agent to its stored metric so the entry can be found again in
			// m_metricsToAgents.
			long l_previousMetric = m_agentsToMetrics.get(p_agent);
			if (l_previousMetric == p_metric)
				return true; //already stored, no change in metric
			else
			{
				// A changed metric is stored as remove plus re-add, which keeps both maps
				// consistent. Dropping below the minimum leaves the agent out, yet the method
				// still returns false.
				removeAgent(p_agent, l_previousMetric);
				if (p_metric >= m_minValueToStore)
				{
					addAgent(p_agent, p_metric);
					return true;
				}
			}
		}
		else
		{
			if (p_metric < m_minValueToStore)
				return false;
			else if (getNumberOfStoredAgents() < m_limit)
			{
				addAgent(p_agent, p_metric);
				return true;
			}
			else if (m_limit == 0)
			{
				return false;
			}
			else if (p_metric > m_metricsToAgents.firstKey())
			{
				// replace an agent with the lowest stored metric
				ServerTaskAgent l_agentToRemove = m_metricsToAgents.get(m_metricsToAgents.firstKey()).iterator().next();
				removeAgent(l_agentToRemove, m_agentsToMetrics.get(l_agentToRemove));
				addAgent(p_agent, p_metric);
				return true;
			}
		}
		return false;
	}
	
	public boolean isMetricValueInsufficientForStorage(long p_metricValue)
	{
		// Lets callers skip work when no agent with this metric could ever be stored.
		return ((m_limit <=0) || (p_metricValue<m_minValueToStore));
	}

	/**
	 * Removes stored agents which are no longer running and finished before the given time.
	 * @param p_timestamp
	 */
	public void removeFinishedTasksOlderThan(Timestamp p_timestamp)
	{
		// Agents to remove are collected first to avoid changing the key set while iterating it.
		List<ServerTaskAgent> l_agentsToRemove = new ArrayList<ServerTaskAgent>();
		for (ServerTaskAgent l_agent : m_agentsToMetrics.keySet())
		{
			// getFinishTime is not null here, because isRunning stamps a finish time on any agent
			// it reports as stopped.
			if (!l_agent.isRunning() && l_agent.getFinishTime().before(p_timestamp))
			{
				l_agentsToRemove.add(l_agent);
			}
		}
		for (ServerTaskAgent l_agent : l_agentsToRemove)
		{
			removeAgent(l_agent, m_agentsToMetrics.get(l_agent));
		}
	}

	
	public ServerTaskAgent[] getAgents()
	{
		return m_agentsToMetrics.keySet().toArray(new ServerTaskAgent[0]);
	}

	public boolean isAgentStored(ServerTaskAgent p_agent)
	{
		return m_agentsToMetrics.containsKey(p_agent);
	}
	
	/**
	 * @param p_taskId
	 * @return stored agent with the given task ID, or null if there is none
	 */
	public ServerTaskAgent getAgent(String p_taskId)
	{
		// Linear scan, since agents are keyed by object, not by ID.
		for (ServerTaskAgent l_agent : m_agentsToMetrics.keySet())
		{
			if (l_agent.getTaskId().equals(p_taskId))
				return l_agent;
		}
		return null;
	}

	private void addAgent(ServerTaskAgent p_agent, long p_metric)
	{
		if (isAgentStored(p_agent))
		{
			XSSLog.log(37,"MetricBasedTaskStorage:118","Internal error task already stored "+p_agent.getTaskId()+" "+p_metric);
			return;
		}
		m_agentsToMetrics.put(p_agent, p_metric);
		// Agents with equal metrics share one set under the same key.
		if (!m_metricsToAgents.containsKey(p_metric))
		{
			m_metricsToAgents.put(p_metric, new HashSet<ServerTaskAgent>());
		}
		m_metricsToAgents.get(p_metric).add(p_agent);
	}
	
	private void removeAgent(ServerTaskAgent p_agent, long p_originalMetric)
	{
		m_agentsToMetrics.remove(p_agent);
		m_metricsToAgents.get(p_originalMetric).remove(p_agent);
		// Empty sets are dropped so that firstKey always gives a metric that is still in use.
		if (m_metricsToAgents.get(p_originalMetric).isEmpty())
		{
			m_metricsToAgents.remove(p_originalMetric);
		}
	}

	private int getNumberOfStoredAgents()
	{
		return m_agentsToMetrics.size();
	}
	
	private final int m_limit;
	private final long m_minValueToStore;

	private SortedMap<Long, Set<ServerTaskAgent>> m_metricsToAgents = new TreeMap<Long, Set<ServerTaskAgent>>();
	private Map<ServerTaskAgent, Long> m_agentsToMetrics = new HashMap<ServerTaskAgent, Long>();

	//Version information
	static
	{
		com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/taskmanager/MetricBasedTaskStorage.java#4 $");
	}
}
