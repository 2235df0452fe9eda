package com.bridelin.workflow.jetengine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.CriticalErrorReporterImpl;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.threadconfig.SystemThreadDefinitionImpl;
import com.bridelin.storageServer.threadconfig.ThreadManager;
import com.bridelin.util.CleanlyStoppableThread;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.jetengine.instances.ProcessBase;
import com.bridelin.workflow.jetengine.instances.Workflow;
import com.bridelin.workflow.jetengine.search.CompoundSearch;
import com.bridelin.workflow.jetengine.search.CustomCodeExecutingCriterion;
import com.bridelin.workflow.jetengine.search.SearchCriterionBase;
import com.bridelin.workflow.jetengine.search.StatusCriterion;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The workflow executor class keeps track of workflows to be run and starts them on the engine using a threading
 * mechanism.
 */
public class WorkflowExecutor implements CleanlyStoppableThread
{

  /**
   * Gets the instance of the WorkflowExecutor class.
   */
  public static synchronized WorkflowExecutor getInstance()
  {
    if (m_instance == null)
      m_instance = new WorkflowExecutor();
    return m_instance;
  }

  /**
   * Notifies the waiting executor threads immediately that some action happened.
   */
  public void notifyExecutorOfAction()
  {
    ExecutorThread.notifyWorkers();
  }

  /**
   * Notifies the waiting external threads that some action happened at the end of the given transaction (in other
   * words, once the transaction is successfully commited).
   *
   * @param p_context The context of the transaction that needs to notify the external threads at the end.
   */
  public void notifyMeAtTheEndOfTransaction(Context p_context)
  {
    ((ContextImpl) p_context).setNotifyWorkflowScheduler();
  }

  /**
   * Sets the executor threads to work on pending active workflow jobs. Does nothing if the executor has already been
   * started.
   */
  public synchronized void startThreads()
  {
    if (!m_started)
    {
      m_started = true;
      changeNumberOfThreads(m_threadNumber);
    }
  }

  /**
   * Determines whether the executor has been started in this server session. Once started, calling startThreads again
   * has no effect.
   *
   * @return True if the executor has been started by this server session via the startThreads update.
   */
  public synchronized boolean hasEverBeenStarted()
  {
    return m_started;
  }

  /**
   * Change the number of executor threads running at a time.
   *
   * @param p_newNumberOfThreads The number of threads that need to be running after the method call.
   */
  public synchronized void changeNumberOfThreads(int p_newNumberOfThreads)
  {
    // Before start only the target is stored; startThreads later spawns that many threads.
    if (!m_started)
    {
      m_threadNumber = p_newNumberOfThreads;
      //make sure we set this to be used when starting for the first time
    }
    else if (p_newNumberOfThreads > m_threads.size())
    {
      //we have already been running and need more threads
      for (int i = m_threads.size(); i < p_newNumberOfThreads; i++)
      {
        ExecutorThread l_thread = new ExecutorThread(m_threadCounter);
        l_thread.setDaemon(true);
        l_thread.setName("WorkflowExecutor" + m_threadCounter);
        m_threads.add(l_thread);
        l_thread.start();
        m_threadCounter++;
      }
      m_threadNumber = p_newNumberOfThreads;
    }
    else if (p_newNumberOfThreads < m_threads.size())
    {
      m_threadNumber = p_newNumberOfThreads;
      //wake the executor threads up so the superfluous ones notice they should stop. These will remove
      // themselves on their own
      notifyExecutorOfAction();
    }

  }

  /**
   * A method to handle the fact that we could get a SQL deadlock because another thread or server is updating the same
   * records as we are in the same moment. When this happens, we want to retry the last transaction again (thus
   * reinitialize the context), instead of breaking the whole transaction. When many deadlocks occur over a short time
   * interval, it means there is trouble with the performance in the database and this should be reported to the system
   * log.
   *
   * @param p_numberOfDeadlocks The number of deadlocked transactions in this statement so far.
   * @param p_exception         The exception we got from the database. If it was the last retry, we now have to
   *                            rethrow it.
   * @exception DeadlockJetEngineException When the deadlock retry count has exceeded the highest number of retryable
   *                                       deadlocks.
   * @return True if the deadlock should be handled for this exception and we should retry the last transaction again.
   *         If this method returns false and you are trying to catch a deadlock exception, it means the exception is
   *         not a DeadlockJetEngineException or there has been another exception while actually running the retry, eg
   *         the upper code should throw it.
   */
  public synchronized boolean retryAfterDeadlock(int p_numberOfDeadlocks, DeadlockJetEngineException p_exception) throws DeadlockJetEngineException
  {
    // A count of zero or a null exception means the last run did not deadlock, so no retry is
    // wanted and false is returned; the global deadlock window is left untouched here.
    if (p_numberOfDeadlocks == 0 || p_exception == null)
    {
      //if there was no exception, reset everything
      if (p_exception == null && p_numberOfDeadlocks <= DEADLOCK_RETRIES && p_numberOfDeadlocks != NO_RETRY_ALLOWED)
      {
        if (p_numberOfDeadlocks > 0 && XSSLog.m_bInfo)
        {
          XSSLog.log(52, "WorkflowExecutor:166 " + Thread.currentThread().getName(),
              "Transaction rerun because of a previous deadlock was successful.");
        }
      }
      return false;
    }
    // Past the retry budget the window is reset before rethrowing, so the next caller starts a
    // fresh interval. With the default of 2 retries, a third deadlock (count 3) ends up here, as
    // does NO_RETRY_ALLOWED (-1).
    if (p_numberOfDeadlocks > DEADLOCK_RETRIES || p_numberOfDeadlocks == NO_RETRY_ALLOWED)
    {
      m_deadlockCount = 0;//restart all the deadlock counts
      m_firstDeadlock = null;
      throw p_exception;
    }
    // The window starts at the first deadlock after a reset; the counters are shared by all
    // threads, which is why the method is synchronized.
    if (m_firstDeadlock == null)
    {
      m_firstDeadlock = new Timestamp(System.currentTimeMillis());
    }
    m_deadlockCount++;
    // Only the deadlock that pushes the count past the limit logs a warning; with the default of
    // 30, the 31st deadlock within the window logs and resets the window.
    if (m_deadlockCount > MAX_DEADLOCKS)
    {
      XSSLog.log(53, "WorkflowExecutor:161", "Deadlocks were reported from the database, "
          + m_deadlockCount + " in the last " +
          (m_firstDeadlock == null ? "<unknown>" : (System.currentTimeMillis() - m_firstDeadlock.getTime())) + "ms. " +
          "You will see the deadlock stacktraces output among the INFO messages (if you turn them on). \n" +
          "All deadlocks in this interval were resolved successfully by re-running the last transaction. " +
          "The performance of the server could be degraded when too many deadlocks occur.");
      //restart all the deadlock counts
      m_deadlockCount = 0;
      m_firstDeadlock = null;
    }
    else
    {
      if (XSSLog.m_bInfo)
      {
        XSSLog.log(52, "WorkflowExecutor:166 " + Thread.currentThread().getName(),
            "DB deadlock detected. The last transaction will be rerunned.");
      }
      // A window older than MAX_DEADLOCK_INTERVAL (default 300000 ms, five minutes) is dropped
      // even though this deadlock was counted, so scattered deadlocks never add up to the warning
      // threshold.
      if (m_firstDeadlock.before(new Timestamp(System.currentTimeMillis() - MAX_DEADLOCK_INTERVAL))
          && m_deadlockCount > 0)
      {
        //will restart the validity of this period here if the deadlocks occur in too big an interval. So we do not
        //get a misleading error about the wrong time difference in the next log if we have been in some near but not
        //yet reached threshold.
        if (XSSLog.m_bWorkflowTrace)
        {
          XSSLog.log(51, "WorkflowExecutor:165",
              "Discarding time interval with " + m_deadlockCount + " successfully resolved deadlocks.");
        }
        m_deadlockCount = 0;
        m_firstDeadlock = null;
      }
    }
    // True tells the caller to rebuild its context and rerun the transaction.
    return true;
  }

  /**
   * A method to handle the cases when the executor threads should stop after a fatal error occurs. When the fatal
   * errors start occuring too often in too little time, a critical error is reported and the executor threads are
   * paused.
   */
  public synchronized void reportFatalError() throws BridelinException
  {
    Timestamp l_now = new Timestamp(System.currentTimeMillis());

    // The first error ever recorded leaves the count at its initial 0, so it starts counting from
    // the second error onward.
    if (m_lastFatalError != null)
    {
      // Errors are chained by the gap to the previous one, not to the first, so a steady error
      // every 99 seconds with the default 100000 ms keeps the count growing without limit.
      if ((l_now.getTime() - m_lastFatalError.getTime()) < MAX_ERROR_DIFFERENCE)
      {
        //increment error count, we are still in the same time interval
        m_fatalErrorCount++;
      }
      else
      {
        //reset error count, not in the same interval
        m_fatalErrorCount = 1;
      }
    }
    // Recorded after the comparison so the next call measures its gap from this error.
    m_lastFatalError = l_now;
    // Fires on every further error once over the limit, not just once; each call reports again and
    // re-pauses all threads.
    if (m_fatalErrorCount > MAX_FATAL_ERRORS)
    {
      MessageBundle l_msgBundle = MessageBundleImpl.getStorageServerMessageBundle(Parameters.getDefaultLanguage());
      String l_message = l_msgBundle.getFormattedString("XM_WORKFLOW_EXECUTOR_PAUSED_DETAILS",
          new Object[]{Integer.valueOf(MAX_FATAL_ERRORS), Long.valueOf(WORKFLOW_EXECUTOR_PAUSE_PERIOD / 60000)});
      CriticalErrorReporterImpl.getInstance().reportCriticalError(1, l_message);
      pauseExecutorBecauseOfErrors();
    }
  }


  /**
   * When the server is shut down during a long running workflow in custom code execution, there is no way to finish
   * this workflow when the server starts and the workflow hangs in the system. To prevent this, all executing custom
   * code calls are marked as executing in the table. When we start the workflow executor, we first do a permanent
   * context search for all the remaining marked workflows and complete their callbacks by calling the abort() method on
   * them.
   */
  public void handleCustomExecutingWorkflows() throws JetEngineException
  {
    //Use a separate context to do this
    CompoundSearch l_search = new CompoundSearch();
    //Create the 2 search elements. The first to search for all potential custom code handling ones.
    SearchCriterionBase l_crit = new CustomCodeExecutingCriterion();
    List<SearchCriterionBase> l_andcrits = new ArrayList<SearchCriterionBase>();
    l_andcrits.add(l_crit);
    //Then all the ones in intermediate RUNNING mode that could have had timers or inner workflows running.
    Set<ProcessBase.Status> l_set = new HashSet<ProcessBase.Status>();
    l_set.add(ProcessBase.Status.RUNNING);
    //add the second criterion
    l_andcrits.add(new StatusCriterion(l_set));
    //put these two together
    l_search.createSimpleJoin(l_andcrits);

    Context l_context = null;
    try
    {
      //do it under admin as it is system-based
      try
      {
        //use permanent context
        l_context = AdminUtil.getContextForAdmin("handleCustomExecutingWorkflows");
        //execute the query
        String[] l_ids = Workflow.searchForWorkflows(l_search, false, l_context).m_ids;
        //make sure we close the database connection now so we have it open later for more updates
        l_context.rollbackContext();

        if (l_ids.length > 0 && XSSLog.m_bWorkflowTrace)
        {
          XSSLog.log(51, "WorkflowExecutor:274", "Found " + l_ids.length
              + " system workflows which did not finish the custom execution phase correctly before "
              + "the server was shutdown. Aborting them on jet engine level.");
        }

        for (String l_id : l_ids)
        {
          try
          {
            //Will need to run the abort() in a committable context even during shutdown.
            StorageServerEventBrokerImpl.makeContextCommittableDuringShutdown(l_context);
            //for each possible workflow to abort, make sure to do all the system actions on it by loading it once as a
            // system workflow
            Workflow l_inst = Workflow.loadWorkflowById(l_id, true, l_context);
            // A workflow that cannot be loaded is skipped without an abort or commit.
            if (l_inst != null)
            {
              //now abort it and this should call all the callbacks, etc.
              l_inst.abort();
              l_context.commitContext();
              //save all the changes
            }
          }
          catch (Exception e)
          {
            //we should not let this fail the workflow startup, instead dont do anything. maybe break statement
            //could be more advisable for safety
            XSSLog.log(53, "handleCustomExecutingWorkflows",
                "The workflow " + l_id + " could not be aborted and will be hanging "
                    + " in the system until manually aborted. Reason: \n" + e.toString());
          }
          // Discards any leftovers of a failed abort so the next workflow starts clean; after a
          // commit this has nothing to undo.
          l_context.rollbackContext();
          //begin a new context for next abort
        }
      }
      finally
      {
        if (l_context != null)
        {
          l_context.rollbackContext();
          //if we return or exception, close the connection but try not to loose the error
        }
      }
    }
    catch (BridelinException xe)
    {
      throw new JetEngineException("There was an exception initializing the workflow system: " + xe.toString());
    }
  }

  /**
   * Stop the thread execution in the moment this function is called. Should be called on the server shutdown. Will wait
   * a finite amount of time for threads to stop. Any threads not cleanly stopped by the timeout will be logged as an
   * error. The timeout amount is controlled by the WorkflowExecutor.shutdownTimeout property.
   */
  public void shutdownExecutor()
  {
    // Unsynchronized read; it only waits, it does not ask threads to stop, so stopRunning or
    // changeNumberOfThreads(0) must already have been called.
    if (m_started)
    {
      long l_time = System.currentTimeMillis();
      int l_threadCount = getNumberOfRunningThreads();

      // Polls every 150 ms until no threads are registered or SHUTDOWN_TIMEOUT_MS (default 4000
      // ms) has passed.
      while (System.currentTimeMillis() - l_time < SHUTDOWN_TIMEOUT_MS && l_threadCount > 0)
      {
        //the time we already spent in here is less than the threshold and at least 1 thread was not shutdown yet
        try
        {
          //just sleep a little bit to block our current thread while other threads are closing their stuff down
          Thread.sleep(150);
        }
        catch (InterruptedException e) {}
        l_threadCount = getNumberOfRunningThreads();
      }
      //check the status of threads after the necessary time passed. If they are closed, we do not have to worry,
      // otherwise warn about the problem.
      if (l_threadCount > 0)
      {
        warnAboutNotFinishedThreads();
      }
    }
  }

  /**
   * Returns true if setting deadlock priority hints is still considered supported. This is cleared by
   * setSettingDeadlockPriorityNotSupported after the first failed attempt.
   */
  public boolean isSettingDeadlockPrioritySupported()
  {
    return m_setDeadlockPrioritySupported;
  }

  /**
   * Notify the executor that it should not try to set deadlock priority again as it failed the first time.
   */
  public void setSettingDeadlockPriorityNotSupported()
  {
    m_setDeadlockPrioritySupported = false;
  }

  /**
   * Get how many executor threads are running now.
   *
   * @return The number of threads, 0 means all threads are done.
   */
  public synchronized int getNumberOfRunningThreads()
  {
    return m_threads.size();
  }

  /**
   * Gets the number of workflow executor threads in the whole installation, as counted by the thread manager.
   *
   * @return The number of executor threads in the installation.
   */
  public synchronized int getNumberOfExecutorThreadsInInstallation() throws JetEngineException
  {
    try
    {
      return ThreadManager.getInstance().getThreadCountInInstallation("T_WORKFLOW_EXECUTOR",
          getNumberOfRunningThreads(), 900000L, true);
    }
    catch (BridelinException l_xe)
    {
      throw new JetEngineException(l_xe);
    }
  }

  //
  // Callback-based thread methods
  //

  public synchronized boolean shouldWorkersContinueRunning()
  {
    // Zero threads requested is the stop signal for the whole executor.
    return m_threadNumber > 0;
  }


  @Override
  public synchronized boolean isRunning()
  {
    return shouldWorkersContinueRunning();
  }

  @Override
  public synchronized boolean isWorking()
  {
    return getNumberOfRunningThreads() > 0;
  }

  @Override
  public boolean hasFinished()
  {
    return (getNumberOfRunningThreads() == 0);
  }

  @Override
  public void stopRunning()
  {
    //the same as changeNumberOfThreads(0) - every thread stops itself once it notices it is superfluous
    changeNumberOfThreads(0);
  }

  @Override
  public void notifyOfWorkPending()
  {
    notifyExecutorOfAction();
  }

  //
  // package and private methods
  //

  synchronized void notifyWorkerDeath(ExecutorThread p_worker)
  {
    // Removes by identity; the loop goes on after a removal, which is harmless because a thread is
    // listed at most once.
    for (int i = 0; i < m_threads.size(); i++)
    {
      if (m_threads.get(i) == p_worker)
        m_threads.remove(i);
    }
    //just change the setting for the number of threads again so a new thread is spawned to take
    // its place.
    changeNumberOfThreads(m_threadNumber);
  }

  /**
   * Method to check if the given executor thread should be destroyed because the allowed number of running worker
   * threads has been lowered. If so, the thread is removed from the list of running threads.
   *
   * @param p_worker The thread doing the check.
   * @return True if this thread should stop, false if it should keep running.
   */
  synchronized boolean checkThreadsTooMany(ExecutorThread p_worker)
  {
    // Any thread that checks first while the list is over target removes itself, so the target is
    // reached no matter which threads exit.
    if (m_threads.size() > m_threadNumber)
    {
      for (int i = 0; i < m_threads.size(); i++)
      {
        if (m_threads.get(i) == p_worker)
          m_threads.remove(i);
      }
      return true;
    }
    return false;
  }

  /**
   * Sets all the executor threads to pause for the configured period instead of closing them.
   */
  private void pauseExecutorBecauseOfErrors()
  {
    // Called only from the synchronized reportFatalError, so the list cannot change during the
    // loop.
    for (ExecutorThread l_thread : m_threads)
    {
      l_thread.pauseExecutorAfterFatalError(WORKFLOW_EXECUTOR_PAUSE_PERIOD);
    }
  }

  /**
   * Private constructor to handle the singleton pattern.
   */
  private WorkflowExecutor() {}

  /**
   * A method to handle the reporting of the threads not terminated within the expected timeout on the server shutdown.
   */
  private synchronized void warnAboutNotFinishedThreads()
  {
    if (getNumberOfRunningThreads() > 0)
    {
      XSSLog.log(53, "WorkflowExecutor:356",
          "The server is going to shutdown and there are still " + (getNumberOfRunningThreads())
              + " executor threads unfinished. This could cause some workflows "
              + "be aborted when the server will start again.");
    }
  }

  /**
   * Static, so the target count outlives the instance and is read before getInstance creates the
   * singleton.
   */
  private static int m_threadNumber = SystemThreadDefinitionImpl.getInstance().
      getDefaultCountPerServer("T_WORKFLOW_EXECUTOR");
  //the number of threads that should be running at a time
  private static int m_threadCounter = 0;
  //the thread count so we know how to name each thread.

  /**
   * The interval in ms within which consecutive fatal errors are counted together.
   */
  private static long MAX_ERROR_DIFFERENCE = RuntimeProperties.getInstance().getLongValue(
      "WorkflowExecutor.maxErrorDifference", 100000);
  /**
   * How many errors in the time interval indicate something is wrong so instead we should pause and give the admin a
   * critical error.
   */
  private static int MAX_FATAL_ERRORS = RuntimeProperties.getInstance().getIntegerValue(
      "WorkflowExecutor.maxFatalErrors", 10);

  /**
   * How many ms should pass between deadlock transactions to still be considered as the same group of deadlocks (e.g
   * reported as trouble when it was such a short interval. Defaults to 5 minutes.
   */
  private static long MAX_DEADLOCK_INTERVAL = RuntimeProperties.getInstance().getLongValue(
      "WorkflowExecutor.maxDeadlockInterval", 300000);

  /**
   * How many deadlocks are allowed before we log them as a sign the database might have problems. This defaults to 30.
   */
  private static int MAX_DEADLOCKS = RuntimeProperties.getInstance().getIntegerValue(
      "WorkflowExecutor.maxDeadlockCount", 30);

  /**
   * How long in ms the executor threads pause after too many fatal errors.
   */
  private static long WORKFLOW_EXECUTOR_PAUSE_PERIOD = RuntimeProperties.getInstance().getLongValue(
      "WorkflowExecutor.pauseTimeout", 300000);

  /**
   * The amount of time in ms we will wait for the executor threads to close themselves when we are shutting down.
   * Defaults to 4 seconds.
   */
  private static int SHUTDOWN_TIMEOUT_MS = RuntimeProperties.getInstance().getIntegerValue(
      "WorkflowExecutor.shutdownTimeout", 4000);

  /**
   * Deadlock count value meaning the transaction must not be retried.
   */
  public static final int NO_RETRY_ALLOWED = -1;

  /**
   * The retry count for deadlock tranzactions.
   */
  private static int DEADLOCK_RETRIES = RuntimeProperties.getInstance().getIntegerValue(
      "WorkflowExecutor.deadlockRetries", 2);

  private Timestamp m_lastFatalError = null;
  private int m_fatalErrorCount = 0;
  private Timestamp m_firstDeadlock = null;
  private int m_deadlockCount = 0;

  private static WorkflowExecutor m_instance = null;

  private boolean m_started = false;

  private List<ExecutorThread> m_threads = new ArrayList<ExecutorThread>();

  private boolean m_setDeadlockPrioritySupported = true;

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/WorkflowExecutor.java#30 $");
  }
}
