/*
 * Keeps a single shared set of bounded task stores, one per metric, so that server task agents
 * which stand out on some measure can be looked up later. A caller reports a metric value through
 * reportEvent, which hands it to that metric's store to decide whether the agent is kept.
 * getArchivedAgents, getAgent and removeTooOldTasks then read or prune across every store. The
 * store map is filled once in the private constructor from runtime properties and then made
 * unmodifiable. Methods that read or change store contents hold the instance lock, apart from one
 * quick threshold check in reportEvent.
 */
package com.bridelin.storageServer.admin.taskmanager;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.PeriodicLogger;
import com.bridelin.util.RuntimeProperties;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaskArchives
{
  public enum Metrics
  {
    LONGEST_QUERY, MOST_UPDATED_ROWS, EXCEPTION, LONGEST_TASK, BIGGEST_CACHE, LONGEST_TRANS_MULTI, MOST_TRANS_MULTI, ALL_LONG_TASKS, ALL_TASKS;
  }

  /**
   * Returns whether the agent ends up archived. When p_canAlreadyBeenArchived is true, a value
   * that is turned down still returns true if any store already holds the agent.
   */
  public boolean reportEvent(ServerTaskAgent p_agent, Metrics p_metric, long p_metricValue, boolean p_canAlreadyBeenArchived)
  {
    MetricBasedTaskStorage l_storage = m_storages.get(p_metric);
    // A value the store already rejects returns false without taking the instance lock, so low
    // values do not contend for it.
    if (l_storage != null && l_storage.isMetricValueInsufficientForStorage(p_metricValue))
      return false;

    synchronized (this)
    {
      if (l_storage == null)
      {
        // should not happen, but if, then log it (otherwise it will not get logged at all)
        m_logger.log(36, "TaskArchives:80", "Storage for metric not found in task archives " + p_metric,false);
        if (p_canAlreadyBeenArchived) {
          return isArchived(p_agent);
        } else {
          return false;
        }
      }

      // A true answer from the store is returned directly, without checking the other stores.
      boolean l_isArchivedAfter = l_storage.decideStoringAgent(p_agent, p_metricValue);
      if (l_isArchivedAfter)
      {
        return true;
      }
      else
      {
        if (!p_canAlreadyBeenArchived)
        {
          return false;
        }
        else
        {
          return isArchived(p_agent);
        }
      }
    }
  }

  /**
   * The HashSet merges agents kept under several metrics into one entry, and the returned list has
   * no defined order.
   */
  public synchronized List<ServerTaskAgent> getArchivedAgents()
  {
    Set<ServerTaskAgent> l_result = new HashSet<ServerTaskAgent>();
    for (MetricBasedTaskStorage l_storage : m_storages.values())
    {
      l_result.addAll(Arrays.asList(l_storage.getAgents()));
    }
    List<ServerTaskAgent> l_ret = new ArrayList<ServerTaskAgent>();
    l_ret.addAll(l_result);
    return l_ret;
  }

  public synchronized void removeTooOldTasks()
  {
    for (MetricBasedTaskStorage l_storage : m_storages.values())
    {
      // The cutoff is the current time minus the configured hours. With the default of 96 that is
      // 96 * 3600 * 1000 = 345,600,000 ms. It is computed again for each store.
      l_storage.removeFinishedTasksOlderThan(new Timestamp(System.currentTimeMillis() - RuntimeProperties.getInstance().getLongValue("TaskArchives.RemoveTasksAfterHours", 96) * 3600 * 1000));
    }
  }

  /**
   * Stores are searched in map iteration order, and the first agent found for the id is returned.
   * Returns null when no store has it.
   */
  public synchronized ServerTaskAgent getAgent(String p_id)
  {
    for (MetricBasedTaskStorage l_storage : m_storages.values())
    {
      ServerTaskAgent l_agent = l_storage.getAgent(p_id);
      if (l_agent != null)
        return l_agent;
    }
    return null;
  }

  /**
   * The class lock makes the first call create both the instance and the logger exactly once.
   * Later calls return the same object.
   */
  public static synchronized TaskArchives getInstance()
  {
    if (m_instance == null)
    {
      m_instance = new TaskArchives();
      m_logger = new PeriodicLogger(1 * 60 * 60 * 1000);
    }
    return m_instance;
  }

  private TaskArchives()
  {
    initStorage();
  }

  /**
   * Only called from reportEvent while the instance lock is held.
   */
  private boolean isArchived(ServerTaskAgent p_agent)
  {
    for (MetricBasedTaskStorage l_storage : m_storages.values())
    {
      if (l_storage.isAgentStored(p_agent))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Each store gets a maximum count and a minimum value, both read from runtime properties with
   * the defaults shown. EXCEPTION has a fixed minimum of 0, and ALL_LONG_TASKS and ALL_TASKS
   * default to a maximum of 0 with a minimum of 0.
   */
  private void initStorage()
  {
    m_storages.put(Metrics.LONGEST_QUERY, new MetricBasedTaskStorage(
        RuntimeProperties.getInstance().getIntegerValue("TaskArchives.LongestQueryMax", 18),
        RuntimeProperties.getInstance().getIntegerValue("TaskArchives.LongestQueryMinValue", 10000)));

    m_storages.put(Metrics.MOST_UPDATED_ROWS, new MetricBasedTaskStorage(
        RuntimeProperties.getInstance().getIntegerValue("TaskArchives.MostUpdatedRowsMax", 20),
        RuntimeProperties.getInstance().getIntegerValue("TaskArchives.MostUpdatedRowsMinValue", 10)));

    m_storages.put(Metrics.EXCEPTION, new MetricBasedTaskStorage(
        RuntimeProperties.getInstance().getIntegerValue("TaskArchives.ExceptionMax", 100),
        0));

    m_storages.put(Metrics.LONGEST_TASK, new MetricBasedTaskStorage(
        RuntimeProperties.getInstance().getIntegerValue("TaskArchives.LongestTaskMax", 70),
        RuntimeProperties.getInstance().getIntegerValue("TaskArchives.LongestTaskMinValue", 10000)));

    m_storages.put(Metrics.BIGGEST_CACHE, new MetricBasedTaskStorage(
        RuntimeProperties.getInstance().getIntegerValue("TaskArchives.BiggestCacheMax", 40),
        RuntimeProperties.getInstance().getIntegerValue("TaskArchives.BiggestCacheMinValue", 100)));

    m_storages.put(Metrics.LONGEST_TRANS_MULTI, new MetricBasedTaskStorage(
        RuntimeProperties.getInstance().getIntegerValue("TaskArchives.LongestTransMultiMax", 40),
        RuntimeProperties.getInstance().getIntegerValue("TaskArchives.LongestTransMultiMinValue", 5000)));

    m_storages.put(Metrics.MOST_TRANS_MULTI, new MetricBasedTaskStorage(
        RuntimeProperties.getInstance().getIntegerValue("TaskArchives.MostTransMultiMax", 40),
        RuntimeProperties.getInstance().getIntegerValue("TaskArchives.MostTransMultiMinValue", 20)));

    m_storages.put(Metrics.ALL_LONG_TASKS, new MetricBasedTaskStorage(
            RuntimeProperties.getInstance().getIntegerValue("TaskArchives.AllLongMax", 0), 0));

    m_storages.put(Metrics.ALL_TASKS, new MetricBasedTaskStorage(
            RuntimeProperties.getInstance().getIntegerValue("TaskArchives.AllMax", 0), 0));

    // Replacing the map with a read-only view stops any metric from being added or removed after
    // construction.
    m_storages = Collections.unmodifiableMap(m_storages);

  }

  /**
   * The field initializer runs before the constructor body, so the map exists when initStorage
   * fills it.
   */
  private Map<Metrics, MetricBasedTaskStorage> m_storages = new HashMap<Metrics, MetricBasedTaskStorage>();

  private static TaskArchives m_instance = null;
  private static PeriodicLogger m_logger = null;

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/taskmanager/TaskArchives.java#3 $");
  }
}
