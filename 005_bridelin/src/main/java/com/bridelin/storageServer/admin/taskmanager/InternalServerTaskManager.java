package com.bridelin.storageServer.admin.taskmanager;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Server;
import com.bridelin.util.XSSLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>Provides access to data for XSS internal purposes related to taskmanager.
 * </p><p>
 * It has two different storage
 * types for agents/tasks: <i>short-</i> and <i>long-</i>running.
 * 
 *
 */
public class InternalServerTaskManager
  {
  static
    {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/taskmanager/InternalServerTaskManager.java#5 $");
    }

  
  private ShortTasksStorage m_shortTaskStorage = new ShortTasksStorage();
  private LongTasksStorage m_longTaskStorage = new LongTasksStorage();
  private String m_thisServerTaskMgrID;
  /**
   * The counter starts at 1000, so the first id ends in _1001.
   */
  private int m_currentTaskIndex = 1000;
  /**
   * Holds the cached Server. It stays null until getServer() succeeds, and a failed attempt is
   * retried on the next call.
   */
  private AtomicReference<Server> m_server= new AtomicReference<>(null);
  private AtomicBoolean m_serverInitialized = new AtomicBoolean(false);
  private int m_numberOfThreadExecutionsSinceLastLongCheck = 0;
  private static InternalServerTaskManager m_singleton = null;
  
    public synchronized static InternalServerTaskManager getInstance()
    {
      if (m_singleton==null)
        m_singleton = new InternalServerTaskManager();
      return m_singleton;
    }
  
  /**
   * Registers a new local short-running tasks with passed identification.
   * @param p_task Task to register;
   */
  public void registerLocalTask(ServerTaskAgent p_task)
    {
      m_shortTaskStorage.addShortRunningTask(p_task);
    }
  
  /**
   * To be called when task is completed.
   * @param p_task task that is completed (can be already removed or not present)
   */
  public void reportLocalTaskCompleted(ServerTaskAgent p_task)
    {
      m_shortTaskStorage.markTaskAsCompleted(p_task);
    }
  
  /**
   * Gets information about a long-running task or an archived task. Consistency 
   * is not fully protected against moviong tasks in/out of storages.
   * @param p_taskID id of the task
   * @return Task with ID if long-running or archived, or null if not found
   */
  public ServerTaskLocalProxy getTask(String p_taskID)
    {
      // Long-running storage is checked before the archives. Short-running tasks are never found
      // by this method.
      ServerTaskAgent l_agent = m_longTaskStorage.getTask(p_taskID);
      if (l_agent==null)
        l_agent = TaskArchives.getInstance().getAgent(p_taskID);
      if (l_agent==null)
        return null;
      return new ServerTaskLocalProxy(l_agent, getServer());
    }
  
  /**
   * Gets list of currently running tasks. This method only works on the long-running tasks.
   * @return List of all long-running tasks, a new collection each time.
   */
  public List<ServerTaskLocalProxy> getTasks()
    {
      List<ServerTaskLocalProxy> l_localTasks = new ArrayList<ServerTaskLocalProxy>();    
      List<ServerTaskAgent> l_localTaskAgents = m_longTaskStorage.getTasks();
      for (ServerTaskAgent l_taskAgent : l_localTaskAgents)
        l_localTasks.add(new ServerTaskLocalProxy(l_taskAgent, getServer()));
      return l_localTasks;
    }

  /**
   * Gets a set of IDs of all of the currently running long tasks. This method only works on 
   * the long-running tasks.
   * @return Set of IDs of all long-running tasks.
   */
  public Set<String> getRunningTaskIDs()
    {
      return m_longTaskStorage.getTaskIDs();
    }
  
  /**
   * Gets list of all archived tasks, copied from the TaskArchives.
   * @return List of all tasks in archives.
   */
  public List<ServerTaskLocalProxy> getArchivedTasks()
    {
      List<ServerTaskLocalProxy> l_localTasks = new ArrayList<ServerTaskLocalProxy>(); 
      List<ServerTaskAgent> l_localTaskAgents = new ArrayList<ServerTaskAgent>();
      l_localTaskAgents.addAll(TaskArchives.getInstance().getArchivedAgents());
      for (ServerTaskAgent l_taskAgent : l_localTaskAgents)
        l_localTasks.add(new ServerTaskLocalProxy(l_taskAgent, getServer()));
      return l_localTasks;
    } 
  
  /**
   * Gets a set of IDs of all of the currently archived.
   * @return Set of all the task IDs that are in the archives, a new collection each time.
   */
  public Set<String> getArchivedTaskIDs()
    {
      List<ServerTaskLocalProxy> l_tasks = getArchivedTasks();
      Set<String> l_result = new HashSet<String>();
      for (ServerTaskLocalProxy l_task : l_tasks)
        l_result.add(l_task.getTaskId());
      return l_result;
    } 
   
  /**
   * Gets number of tasks which are not long-running, thus are in quick access storage.
   * @return number of short-running tasks
   */
  public int getNumberOfShortRunningTasks()
    {
      return m_shortTaskStorage.getTaskCount();
    }

  /**
   * Gets number of tasks which are long-running. Archived tasks are not counted.
   * @return number of long-running tasks
   */
  public int getNumberOfLongRunningTasks()
    {
      return m_longTaskStorage.getTaskCount();
    }
  
  
  /**
   * Gets number of tasks which were marked as died, but were not yet (or are currently being) cleaned up.
   * @return number of tasks marked as died
   */
  public int getNumberOfReportedlyDeadTasksToCleanup()
    {
      return m_shortTaskStorage.getReportedlyDeadTasksCount();
    }
  
  /**
   * To be called periodically by other thread: moves new long-running agents from the
   * short-running storage, removes completed ones, and every so often checks the
   * long-running agents for termination.
   */
  public void refreshLongRunningTasks()
    {
      List<ServerTaskAgent> l_newLongRunningTasks = null;
      List<String> l_completedTaskIDs = null;
      // Promoted and completed tasks are read out before the long storage changes. A task promoted
      // and completed in the same pass is added and then removed.
      l_newLongRunningTasks = m_shortTaskStorage.getTasksToMoveIntoLongRunning();
      l_completedTaskIDs = m_shortTaskStorage.getAndCleanupCompletedTaskIDs();
      if (l_newLongRunningTasks != null && !l_newLongRunningTasks.isEmpty())
        m_longTaskStorage.addNewTasks(l_newLongRunningTasks);
      if (l_completedTaskIDs!=null && !l_completedTaskIDs.isEmpty())
        m_longTaskStorage.removeFinishedTasks(l_completedTaskIDs);
      // This counter is not synchronized; it assumes refreshLongRunningTasks() is called from a
      // single thread.
      m_numberOfThreadExecutionsSinceLastLongCheck++;
      // The full termination check runs only on every 101st call.
      if (m_numberOfThreadExecutionsSinceLastLongCheck>100)
        {
          m_numberOfThreadExecutionsSinceLastLongCheck=0;
          m_longTaskStorage.checkLongRunningTasksForTerminated();
        }
    }
  
  
  /**
   * Gets a unique ID for a server task. Method is synchronized but takes very little time
   * to finish.
   * @return Task-unique String ID for a new ServerTask
   */
  public synchronized String getNextTaskID()
    {
      m_currentTaskIndex++;
      // When the index passes 999999, a fresh server id is generated and the index restarts, so
      // ids do not repeat under the old prefix.
      if (m_currentTaskIndex > 999999)
         {
          m_thisServerTaskMgrID = generateServerTaskMgrId();
          m_currentTaskIndex = 1000;
         }
      return m_thisServerTaskMgrID + "_" + m_currentTaskIndex;
    }

  /**
   * Creates the manager and generates the ID of this server for tasks.
   */
  private InternalServerTaskManager()
    {
      m_thisServerTaskMgrID=generateServerTaskMgrId();
    }
  
  /**
   * Gets a Server object specifying this server or null if some failures occurs.
   * @return Server object for this server, or null if getting the Server failed.
   */
  private Server getServer()
    {
      // Several threads may race through this block; each one may look up the server, and the last
      // set() wins.
      if (!m_serverInitialized.get())
        {
          Context l_context = null;
          try
            {
              try
                {
                  l_context = AdminUtil.getContextForAdmin("InternalServerTaskManager:219");
                  Server l_server = Server.findServer(ParameterMaster.getServerIPAddress(), ParameterMaster.getServerInternalAdminPort(), l_context);
                  m_server.set(l_server);
                  m_serverInitialized.set(true);
                }
              finally
                {
                  if (l_context != null)
                    {
                      // The admin context is only used for reading, so it is always rolled back,
                      // even when the lookup fails.
                      l_context.rollbackContext();
                      l_context=null;
                    }
                }
            }
          catch (BridelinException e)
            {
              XSSLog.logException(37, "InternalServerTaskManager:228", e);
            }
        }
      return m_server.get();
    }
  
  /**
   * Generates the ID for this server for tasks.
   * @return String ID of this task server.
   */
  private static String generateServerTaskMgrId()
    {
      String l_thisServerTaskMgrId=null;
      try
        {
          l_thisServerTaskMgrId = Integer.toString(SequenceGenerator.getNextval("xy_unique_identifier"));
        }
      catch (InternalException l_ie)
        {
          XSSLog.logException(0,
                               "InternalServerTaskManager:176",
                               "Getting server task ID failed. Using backup ID.",
                               l_ie);
          // The fallback is a random number between 0 and 99999, which may collide with an id from
          // the sequence or from another server.
          Random l_random = new Random(System.currentTimeMillis());
          l_thisServerTaskMgrId = Integer.toString(l_random.nextInt(100000));
        }
      return l_thisServerTaskMgrId;
    }
  
  }
