package com.bridelin.workflow.jetengine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.LdapSleepStateException;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.threadconfig.ThreadManager;
import com.bridelin.storageServer.threadconfig.ThreadWaitCondition;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.TaskAlreadyCompletedException;
import com.bridelin.workflow.api.docflow.InstanceOutOfSyncException;
import com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.jetengine.definitions.DefinitionStorage;
import com.bridelin.workflow.jetengine.instances.ExecutionPointer;
import com.bridelin.workflow.jetengine.instances.ProcessBase;
import com.bridelin.workflow.jetengine.instances.Task;
import com.bridelin.workflow.jetengine.instances.Timer;
import com.bridelin.workflow.jetengine.instances.Workflow;
import com.bridelin.workflow.jetengine.instances.WorkflowExecutionInstance;

import java.util.Date;

public class ExecutorThread extends Thread
{
  /****************************************************************************
   * Creates new thread
   * @param p_id index of created thread
   *****************************************************************************/
  public ExecutorThread(int p_id)
  {
    m_executorId=p_id;
  }

  @Override
  public void run()
  {
    try
    {
      XSSLog.registerThreadForLogging("xyWFExec"+m_executorId);
      if(XSSLog.m_bWorkflowTrace)
        XSSLog.log(51,"ExecutorThread:11","Executor thread start "+Thread.currentThread().getName());
      // The thread ends when the executor stops or reports too many workers; the finally block
      // always reports its death.
      while(WorkflowExecutor.getInstance().shouldWorkersContinueRunning() && !WorkflowExecutor.getInstance().checkThreadsTooMany(this))
      {
      	sleepAfterError();
        boolean l_somethingHappened=false;
        if (executeWorkflows())
        {
          // Activity only counts while the executor still wants this worker, so a stopping worker
          // skips the idle sleep and leaves the loop at once.
          if (WorkflowExecutor.getInstance().shouldWorkersContinueRunning() && !WorkflowExecutor.getInstance().checkThreadsTooMany(this))
            l_somethingHappened=true;
        }
        if (executeTimers())
        {
          if (WorkflowExecutor.getInstance().shouldWorkersContinueRunning() && !WorkflowExecutor.getInstance().checkThreadsTooMany(this))
            l_somethingHappened=true;
        }
        if (!l_somethingHappened)
        {
          // When neither workflows nor timers had work, the thread waits up to 10 s, or less if
          // notifyWorkers is called.
          if (WorkflowExecutor.getInstance().shouldWorkersContinueRunning() && !WorkflowExecutor.getInstance().checkThreadsTooMany(this))
            sleepUntilInterrupted(10*1000);
        }
      }
      if(XSSLog.m_bWorkflowTrace)
        XSSLog.log(51,"ExecutorThread:65","Executor thread end "+Thread.currentThread().getName());
    }
    finally
    {
      WorkflowExecutor.getInstance().notifyWorkerDeath(this);
    }
  }

  /****************************************************************************
   * Notifies all waiting worker threads that they should continue.
   *****************************************************************************/
  public static void notifyWorkers()
  {
    synchronized(m_lock)
    {
      m_lock.notifyAll();
    }
  }

  /****************************************************************************
   * Sets how long the thread should not take any new jobs after a fatal
   * error.
   * @param p_sleepTime number of ms the thread should sleep before it receives
   *                    any new job
   *****************************************************************************/
  public void pauseExecutorAfterFatalError(long p_sleepTime)
  {
    // Written under the same monitor that sleepAfterError uses when it decreases the value.
    synchronized(m_lock)
    {
      m_sleepTimeAfterError = p_sleepTime;
    }
  }

  /****************************************************************************
   * Performs execution of timers corresponding to tasks in waiting workflows
   * @return true if there was a timer to process
   *****************************************************************************/
  private boolean executeTimers()
  {
    boolean l_somethingHappened=false;
    Context l_context=null;
    try
    {
      try
      {
        try
        {
          l_context = AdminUtil.getContextForAdmin("executeTimers");
          ContextImpl l_contextImpl = (ContextImpl)l_context;
          l_contextImpl.setOperationTypeIfNotSet(14);
        }
        catch(BridelinException e)
        {
          pauseAfterFatalError(e);
          return false;
        }
        //we'll be doing possibly lots of DB operations
        long l_timeToFinish=((new Date()).getTime())+5000L;
        while(WorkflowExecutor.getInstance().shouldWorkersContinueRunning()
         && (new Date()).getTime()<l_timeToFinish)
        {
          ThreadManager.getInstance().waitToFinalizeObjects(MIN_TIME_DIFF_TO_WAIT,MAX_TIME_TO_PAUSE,m_waiter);
          Workflow.setLowDeadlockPriority(l_context);
          ((ContextImpl)l_context).disableDirtyTransactionCheckingOnRollback();

          ExecutionPointer l_lockedPointer=null;
          Timer l_timer=null;
          Context l_lockedContext=null;
          Task l_task=null;
          try
          {
            DeadlockJetEngineException l_exception=null;
            int l_retries=0;
            String l_workflowId=null;
            try
            {
              do
              {
                l_exception=null;
                try
                {
                  // Only the first ten cached definition IDs are passed, which limits which flows'
                  // timers this pass considers.
                  l_timer=TimerManager.selectTimer(DefinitionStorage.getInstance().getFirstCachedDefinitionIds(10),l_context);
                  // Rolling back right after selection keeps the admin context from holding the
                  // selection's locks while the task is loaded.
                  l_context.rollbackContext();
                  if (l_timer==null)
                    return l_somethingHappened;
                  l_workflowId=l_timer.getFlowId();
                  l_somethingHappened=true;
                  //this will do a read lock of the flow!
                  l_task=Task.loadTaskById(l_timer.getTaskId(),l_context);
                  if (l_task==null)
                    throw new JetEngineException("Workflow's "+l_timer.getFlowId()+" timer "+l_timer.getId()+" has task ID "+l_timer.getTaskId()+" for which the task was not found");
                  //the timer could have been stored for another flow by an internal error, that's why we do the check
                  if (!l_workflowId.equals(l_task.getParentWorkflow().getInstanceId()))
                    throw new JetEngineException("ExecutorThread:154 Task's flow ID has to be equal to timer's flow ID. Timer Id: \""+l_timer.getFlowId()+"\"");

                  //this only finds the pointer, it is locked separately below so that other timers
                  //are able to be triggered while one of the pointer's tasks takes long time
                  ExecutionPointer l_pointer=ExecutionPointer.loadPointerByTaskNode(l_task.getParentWorkflow(),l_task.getTaskNodeName());
                  // Only the pointer ID is kept; the pointer and task objects were loaded under
                  // the unlocked context and must not be used after the rollback below.
                  String l_pointerId=null;
                  if (l_pointer!=null)
                    l_pointerId=l_pointer.getId();
                  l_context.rollbackContext(); //releases the read lock in the database
                  l_pointer=null;
                  l_task=null;
                  // lockAndCheckPointer may return null, in which case no timer is triggered and
                  // the outer loop selects the next one.
                  if (l_pointerId!=null)
                    l_lockedPointer=WorkflowExecutionInstance.lockAndCheckPointer(l_pointerId,l_workflowId,false,false);

                  //now that we have the pointer let's continue triggering with this pointer, locking is now done
                  if (l_lockedPointer!=null)
                  {
                    //we have to reload the task and the timer so that they are loaded with the locked context
                    l_lockedContext=l_lockedPointer.getContext();
                    l_task=Task.loadTaskById(l_timer.getTaskId(),l_lockedContext);

                    //check that the timer was not already triggered while the pointer was being locked
                    l_timer=TimerManager.loadTimerById(l_timer.getId(),l_lockedContext);
                    // Reloading under the locked context returns null when another worker already
                    // triggered and deleted this timer between selection and locking; the pointer
                    // is then dropped so nothing is triggered.
                    if (l_timer==null) //timer was already triggered
                      l_lockedPointer=null;
                    //the timer, task or pointer changed before the pointer was locked
                    else if (l_lockedPointer==null || l_timer==null || l_task==null
                     || !l_timer.getTaskId().equals(l_task.getInstanceId()) || l_task.getStatus()!=ProcessBase.Status.RUNNING
                     || !l_lockedPointer.isValid() || l_lockedPointer.getState()!=ExecutionPointer.State.WAITING
                     || !l_lockedPointer.getNodeName().equals(l_task.getTaskNodeName())
                     || !l_lockedPointer.getWorkflow().getInstanceId().equals(l_task.getParentWorkflow().getInstanceId()))
                    {
                      if (XSSLog.m_bWorkflowTrace)
                        XSSLog.log(51,"ExecutorThread:86","Selected timer was changed before it was locked. This may happen sometimes. If it happens very often it might show that the timer synchronization logic is not efficient under the current configuration and load of the server. This never means an error, it is only informational note.");
                      l_lockedPointer=null;
                    }
                  }
                } //deadlock is to be thrown for pointer locking only
                catch (DeadlockJetEngineException l_e)
                {
                  l_retries++;
                  l_exception=l_e;
                  // Both contexts are rolled back so the next retry starts without locks held from
                  // the failed attempt.
                  if (l_context!=null)
                    l_context.rollbackContext();
                  if (l_lockedContext!=null)
                    l_lockedContext.rollbackContext();
                }
              }
              while (WorkflowExecutor.getInstance().retryAfterDeadlock(l_retries,l_exception));
            }
            catch (BridelinException e)
            {
              handleFatalError(e,l_workflowId);
              //returns
              return l_somethingHappened;
            }

            try
            {
              //this is the part where we actually trigger the timer
              if (l_lockedPointer!=null)
              {
                if (XSSLog.m_bWorkflowTrace)
                  XSSLog.log(51,"ExecutorThread:192","Triggering timer "+l_timer.getName()+" flowID = "+l_timer.getFlowId());
                // Triggering runs under the locked pointer's own context, so committing that
                // context makes the timer change durable and releases the pointer lock.
                TimerManager.triggerTimer(l_timer,l_lockedPointer,l_task);
                l_lockedContext.commitContext();
              }
            }
            //triggering failed: roll back and handle the flow that caused it
            catch (Exception e)
            {
              try
              {
                logException(e);
                // l_lockedPointer is only non-null when triggerTimer was reached, so an exception
                // here implies it was set.
                String l_id=l_lockedPointer.getWorkflow().getInstanceId();
                l_lockedContext.rollbackContext();
                handleFatalError(e,l_id);
              }
              catch (BridelinException e1)
              {
                pauseAfterFatalError(e1);
                //returns
                return l_somethingHappened;
              }
            }
          }
          finally
          {
            try
            {
              // Runs on every iteration, including after a commit, so a locked context left open
              // by an early return or exception never keeps its locks.
              if (l_lockedContext!=null)
                l_lockedContext.rollbackContext();
            }
            catch (BridelinException e1)
            {
              logException(e1);
              return l_somethingHappened;
            }
          }
        }
      }
      finally
      {
        try
        {
          if (l_context!=null)
            l_context.rollbackContext();
        }
        catch (BridelinException e1)
        {
          logException(e1);
        }
      }
    }
    catch (Throwable e)
    {
      pauseAfterFatalError(e);
    }
    return l_somethingHappened;
  }

  /****************************************************************************
   * Handles an exception that occurs during workflow execution. If the flow
   * that caused the error is known (and the error is not an LDAP problem),
   * the exception is logged and the flow is aborted, otherwise the worker is
   * paused for some time.
   * @param p_exception the exception that occured
   * @param p_causingId id of the flow that was being processed when error
   *                    occured, this takes precedence over the flow ID given
   *                    by a JetEngineException
   *****************************************************************************/
  private void handleFatalError(Throwable p_exception, String p_causingId)
  {
    // A flow ID passed by the caller takes precedence over the one carried by a
    // JetEngineException.
    String l_causingId=null;
    if (p_exception instanceof JetEngineException && ((JetEngineException)p_exception).getCausingWorkflowId()!=null)
      l_causingId=((JetEngineException)p_exception).getCausingWorkflowId();
    if (p_causingId!=null)
      l_causingId=p_causingId;
    //we don't abort flows for ldap problems
    if (l_causingId==null || p_exception instanceof LdapSleepStateException)
      pauseAfterFatalError(p_exception);
    else
    {
      logException(p_exception);
      lowLevelAbortFlow(l_causingId);
    }
  }

  /****************************************************************************
   * Tries to execute an action in some workflow
   * @return true if there was something to process,
   *         false if workflow table was empty
   *****************************************************************************/
  private boolean executeWorkflows()
  {
    boolean l_somethingFound=false;
    String l_pointerId=null;//null means not locked
    long l_timeToFinish=((new Date()).getTime())+5000L;
    String l_lastExecutedWf=null;
    int l_subsequentSteps=0;
    String l_customCodeWorkflowId=null;
    // A pending custom-code flow keeps the loop going even after the 5000 ms budget or a stop
    // request, so that flow is finished or aborted rather than left mid-step.
    while(l_customCodeWorkflowId!=null || (WorkflowExecutor.getInstance().shouldWorkersContinueRunning()
     && (new Date()).getTime()<l_timeToFinish))
    {
      if (l_customCodeWorkflowId==null)//we don't want to wait between consecutive custom code steps
        ThreadManager.getInstance().waitToFinalizeObjects(MIN_TIME_DIFF_TO_WAIT,MAX_TIME_TO_PAUSE,m_waiter);
      Context l_context=null;
      try
      {
        //the context is rolled back at the end of each iteration
        try
        {
          ExecutionPointer l_pointer=null;
          try
          {
            try
            {
              try
              {
                // The second argument tells the selector that the same flow is being continued
                // after custom code.
                l_pointer=WorkflowExecutionInstance.selectPointerToExecute(l_pointerId,l_customCodeWorkflowId!=null);
              }
              //deadlock is handled below
              catch (DeadlockJetEngineException l_e)
              {
                throw l_e;
              }
              //unexpected error before locking: pause and give up this round
              catch (Exception l_ex)
              {
                pauseAfterFatalError(l_ex);
                return false;
              }
              if (l_pointer!=null)
              {
                l_somethingFound=true;
                l_context=l_pointer.getWorkflow().getContext();
              }
              // A flow in custom code whose pointer cannot be selected again is aborted, because
              // it cannot continue from its custom-code state.
              if (l_pointer==null && l_customCodeWorkflowId!=null)
              {
                XSSLog.log(53,"ExecutorThread:325","The workflow " + l_customCodeWorkflowId + " could not continue in custom code execution, aborting");
                lowLevelAbortFlow(l_customCodeWorkflowId);
                l_customCodeWorkflowId=null;
              }
            }
            //on deadlock we roll back and try again
            catch (DeadlockJetEngineException l_e)
            {
              if (l_context!=null)
                l_context.rollbackContext();
              // A retry count of -1 is passed while continuing custom code, and 1 otherwise; the
              // return value is ignored and the loop always continues.
              if (l_customCodeWorkflowId==null)
                WorkflowExecutor.getInstance().retryAfterDeadlock(1,l_e);
              else
                WorkflowExecutor.getInstance().retryAfterDeadlock(-1,l_e);
              l_pointerId=null;
              continue;
            }
          }
          catch (Exception e)
          {
            handleFatalError(e,l_customCodeWorkflowId);
            l_customCodeWorkflowId=null;
            return l_somethingFound;
          }
          //preparing the runtime instance of the flow for execution (custom code execution if applicable)
          if (l_pointer!=null && (WorkflowExecutor.getInstance().shouldWorkersContinueRunning() || l_customCodeWorkflowId!=null))
          {
            WorkflowExecutionInstance l_inst;
            try
            {
              l_inst=WorkflowExecutionInstance.constructInstance(l_pointer.getWorkflow());  //this will do a read lock of the flow
            }
            catch (Exception e1)
            {
              handleFatalError(e1,l_customCodeWorkflowId);
              l_customCodeWorkflowId=null;
              return l_somethingFound;
            }
            try
            {
              //test number of subsequent steps and if needed throw an exception
              try
              {
                // Counts consecutive steps of the same flow. With the default of 500, the 501st
                // consecutive step throws, and the flow ID on the exception lets handleFatalError
                // abort it.
                if (l_pointer.getWorkflow().getInstanceId().equals(l_lastExecutedWf))
                  l_subsequentSteps++;
                else
                {
                  l_lastExecutedWf=l_pointer.getWorkflow().getInstanceId();
                  l_subsequentSteps=0;
                }
                if (l_subsequentSteps>MAX_SUBSEQUENT_STEPS)
                  throw new JetEngineException("The workflow "+ l_lastExecutedWf +" has performed more than allowed "+MAX_SUBSEQUENT_STEPS+" subsequent steps. It may be cycling which would occupy the server executing capacity. ",l_lastExecutedWf);

                //the single execution step itself
                l_pointer=l_inst.doExecutionStep(l_pointer);
              }
              //on deadlock we roll back and try again
              catch (DeadlockJetEngineException l_e)
              {
                //rollback here so workflow is reloaded in next try
                l_context.rollbackContext();
                if (l_customCodeWorkflowId==null)
                  WorkflowExecutor.getInstance().retryAfterDeadlock(1,l_e);
               else{
                  WorkflowExecutor.getInstance().retryAfterDeadlock(-1,l_e);
               }
               l_pointerId=null;
               continue;
              }
              boolean l_executePrepare=false;
              String l_execPointerId=null;
              TaskNode l_node=null;
              String l_transitionToTake=null;
              UserBase l_execUser=null;
              if (l_pointer!=null)
              {
                l_pointerId=l_pointer.getId();
                // In these two states the pointer data is copied into locals so the commit below
                // can release the pointer lock before the custom code runs.
                if (l_pointer.getState()==ExecutionPointer.State.EXECUTE_AFTERFINISHED || l_pointer.getState()==ExecutionPointer.State.EXECUTE_PREPARE)
                {//the custom code of this flow should be processed
                  l_customCodeWorkflowId=l_lastExecutedWf;
                  //we store the data we need for execution so we can release lock on pointer
                  l_executePrepare=l_pointer.getState()==ExecutionPointer.State.EXECUTE_PREPARE;
                  l_node=(TaskNode)l_pointer.getWorkflow().getProcessDefinition().getNode(l_pointer.getNodeName());
                  l_transitionToTake=l_pointer.getTransitionToTake();
                  l_execPointerId=l_pointerId;
                  l_execUser=l_pointer.getExecutionUser();
                }
                else
                  l_customCodeWorkflowId=null;
              }
              else
              {
                l_pointerId=null;
                l_customCodeWorkflowId=null;
              }
              //commit to release the locks before the custom code is executed
              l_context.commitContext();
              if (l_customCodeWorkflowId!=null)
              {
                String l_id=l_customCodeWorkflowId;
                //the custom code execution continues only if executeCustomCode says so
                l_customCodeWorkflowId=null;
                if (executeCustomCode(l_executePrepare,l_id,l_execPointerId,l_node,l_transitionToTake,l_execUser))
                  l_customCodeWorkflowId=l_id;
              }
            }
            catch (Exception e)
            {
              l_customCodeWorkflowId=null;
              logException(e);
              String l_id=l_lastExecutedWf;
              //1. rolling back as if the error happened before pointer/workflow was locked
              l_context.rollbackContext();
              //1.1 aborts the flow if known, otherwise pauses the thread for some time
              handleFatalError(e,l_id);
              //1.2 we continue with another pointer
              l_pointerId=null;
            }
          }
          else
            //nothing more to execute
            return l_somethingFound;
        }
        finally
        {
          try
          {
            // Rolling back after a commit ends nothing, but after an early return or exception it
            // releases the locks of this iteration's workflow context.
            if (l_context!=null)
              l_context.rollbackContext();
          }
          catch (BridelinException e1)
          {
            logException(e1);
          }
        }
      }
      catch(Throwable e)
      {
        //generic place of last safe guard against errors
        pauseAfterFatalError(e);
      }
    }

    return l_somethingFound;
  }

  /****************************************************************************
   * This is called when executing custom code to not include all the needed
   * ugly code to the main flow.
   * @param p_executePrepare if true the state is EXECUTE_PREPARE,
   *                         otherwise it is EXECUTE_AFTERFINISHED
   * @param p_workflowId id of the processed flow's instance id
   * @param p_execPointerId id of the executed pointer
   * @param p_node definition node of the pointer
   * @param p_transitionToTake name of the transition to take
   * @param p_execUser the user who should be used to execute the code,
   *                   the admin context is used if null
   * @return true if flow should launch another custom code execution right away
   *****************************************************************************/
  private boolean executeCustomCode(boolean p_executePrepare, String p_workflowId, String p_execPointerId, TaskNode p_node, String p_transitionToTake, UserBase p_execUser)
  {
    Context l_context=null;
    try
    {
      try
      {
        // With no execution user the custom code runs as admin; otherwise it runs in a context for
        // that user.
        if (p_execUser==null)
          l_context = AdminUtil.getContextForAdmin("executeCustomCode");
        else
          l_context = ContextFactory.create(p_execUser,null);

        Workflow l_workflow=Workflow.loadWorkflowById(p_workflowId,false,l_context);
        if(l_workflow==null)
          throw new JetEngineException("Could not load workflow "+p_workflowId);

        WorkflowExecutionInstance l_inst=new WorkflowExecutionInstance(l_workflow,true);
        //run the custom code, the pointer is not locked while it runs
        String l_trans=null;
        Exception l_outOfSyncException=null;
        // These two exceptions are deferred so that a flow aborted or completed meanwhile is
        // rolled back quietly instead of being aborted again.
        try
        {
          l_trans=l_inst.executeCustomCode(p_executePrepare,p_node,p_transitionToTake);
        }
        catch (TaskAlreadyCompletedException l_e)
        {
          l_outOfSyncException=l_e;
        }
        catch (InstanceOutOfSyncException l_e)
        {
          l_outOfSyncException=l_e;
        }

        //check whether the workflow was aborted or completed meanwhile
        l_workflow=Workflow.loadWorkflowById(p_workflowId,false,l_context);
        // A missing, aborted or completed flow discards the custom code's work and stops
        // continuation.
        if (l_workflow==null || l_workflow.getStatus()==ProcessBase.Status.ABORTED || l_workflow.getStatus()==ProcessBase.Status.COMPLETED)
        {
          if (XSSLog.m_bWorkflowTrace)
            XSSLog.log(51,"ExecutorThread:465","Workflow "+p_workflowId+" was changed during the processing of custom code (probably aborted), rolling back the custom code transaction");
          l_context.rollbackContext();
          return false;
        }
        else
        {
          if (l_outOfSyncException!=null)
          {
            //handled the same way as a failure of the custom code
            throw l_outOfSyncException;
          }
          // The custom code's transaction is committed before the pointer is locked, so the two
          // are stored separately.
          l_context.commitContext();
          //now that the custom code is done we lock the pointer and store the transition to take
          int l_deadlocked=0;
          DeadlockJetEngineException l_exception=null;
          do
          {
            l_exception=null;
            try
            {
              // The workflow is loaded with locking here, unlike the unlocked loads above, because
              // the pointer is about to be changed.
              l_workflow=Workflow.loadWorkflowById(p_workflowId,true,l_context);
              if(l_workflow==null)
                throw new JetEngineException("Could not load workflow "+p_workflowId);
              ExecutionPointer l_pointer=ExecutionPointer.loadPointerById(p_execPointerId,l_workflow,l_context);
              if (l_pointer==null)
                //the pointer is gone, nothing more to do
                return false;
              else
              {
                l_pointer.changeTransitionToTake(l_trans);
              }
            }
            //on deadlock we retry right away
            catch (DeadlockJetEngineException l_e)
            {
              l_exception=l_e;
              l_deadlocked++;
              l_context.rollbackContext();
            }
          }
          while (WorkflowExecutor.getInstance().retryAfterDeadlock(l_deadlocked,l_exception));
          l_context.commitContext();
          return true;
        }
      }
      finally
      {
        // After a commit this rollback has no effect; on an error it discards uncommitted
        // custom-code work before the flow is aborted.
        if (l_context!=null)
          l_context.rollbackContext();
      }
    }
    catch (Exception e)
    {
      // Any failure, including a deferred out-of-sync exception, aborts the flow and stops
      // custom-code continuation.
      logException(e);
      lowLevelAbortFlow(p_workflowId);
      return false;
    }
  }

  /****************************************************************************
   * Aborts the workflow and its pointers,
   * is supposed not to fail even if there is some error it just rollbacks
   *****************************************************************************/
  private void lowLevelAbortFlow(String p_flowId)
  {
    Context l_context=null;
    try
    {
      l_context=AdminUtil.getContextForAdmin("lowLevelAbortFlow");
      Workflow l_flow=Workflow.loadWorkflowById(p_flowId,true,l_context);
      // A missing, already aborted or completed flow is left alone and no fatal error is reported.
      if (l_flow!=null && l_flow.getStatus()!=ProcessBase.Status.ABORTED && l_flow.getStatus()!=ProcessBase.Status.COMPLETED)
      {
        XSSLog.log(53, "ExecutorThread:289", "Trying to abort the workflow "+p_flowId+" because a fatal error was encountered, see previous exceptions.");
        //obtain accurate lock (we were working with cache)
        l_flow.ensureLockedAndRefreshed();
        WorkflowExecutionInstance l_inst=WorkflowExecutionInstance.constructInstance(l_flow);
        l_inst.end(true);
        l_context.commitContext();
        // Set to null after the commit so the finally block does not roll back a finished
        // transaction.
        l_context=null;
        WorkflowExecutor.getInstance().reportFatalError();
      }
    }
    catch (BridelinException e)
    {
      logException(e);
    }
    finally
    {
      try
      {
        if (l_context!=null)
          l_context.rollbackContext();
      }
      catch (BridelinException e)
      {
        logException(e);
      }
    }
  }

  /****************************************************************************
   * Logs an error in ExecutorThread:24 unless it was already logged
   * @param p_exception the exception that occurred
   *****************************************************************************/
  private void logException(Throwable p_exception)
  {
    boolean l_logged=false;
    if (p_exception instanceof BridelinException)
      l_logged=((BridelinException)p_exception).getLogged();
    if (!l_logged)
      XSSLog.logException(53,"ExecutorThread:24",p_exception);
  }

  /****************************************************************************
   * Logs the exception and starts waiting for some time
   * @param p_exception exception that log should contain
   *****************************************************************************/
  private void pauseAfterFatalError(Throwable p_exception)
  {
    if (p_exception!=null)
    {
      // Exceptions already marked as logged are not logged twice.
      if (!(p_exception instanceof BridelinException) || !((BridelinException)p_exception).getLogged())
        logException(p_exception);
    }
    if (XSSLog.m_bWorkflowTrace)
      XSSLog.log(51,"ExecutorThread:26@"+Thread.currentThread().getName(),"Executor thread encountered a fatal error. Pausing the thread for some time.");

    //go to sleep for some time
    long l_endingTime=(new Date().getTime())+PAUSE_WHEN_ERROR;
    while(new Date().getTime()<l_endingTime && WorkflowExecutor.getInstance().shouldWorkersContinueRunning())
      sleepUntilInterrupted(PAUSE_WHEN_ERROR/20);
  }

  /****************************************************************************
   * Interruptable sleep - when the executor thread pool is being stopped
   * then sleep is interrupted so thread can die.
   * @param p_milliseconds wait time
   *****************************************************************************/
  private void sleepUntilInterrupted(long p_milliseconds)
  {
    synchronized(m_lock)
    {
      try
      {
        // notifyWorkers wakes this wait early; an interrupt is swallowed and the caller checks its
        // loop conditions again.
        m_lock.wait(p_milliseconds);
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  /****************************************************************************
   * Sleeps for the time set after a fatal error before the thread takes any
   * new tasks.
   *****************************************************************************/
  private void sleepAfterError()
  {
    while(m_sleepTimeAfterError>0 && WorkflowExecutor.getInstance().shouldWorkersContinueRunning()
     && !WorkflowExecutor.getInstance().checkThreadsTooMany(this))
    {
      long l_sleepStarted=System.currentTimeMillis();
      // The remaining time is reduced by the time actually slept, so an early wake-up from
      // notifyWorkers only shortens the wait by the time elapsed.
      sleepUntilInterrupted(m_sleepTimeAfterError);
      synchronized(m_lock)
      {
        m_sleepTimeAfterError-=System.currentTimeMillis()-l_sleepStarted;
      }
    }
  }

  /****************************************************************************
   * Lets the thread keep waiting only while the workers should be running.
   *****************************************************************************/
  private static class Waiter implements ThreadWaitCondition
  {
    @Override
    public boolean canContinueWaiting()
    {
      return WorkflowExecutor.getInstance().shouldWorkersContinueRunning();
    }
  }

  /** monitor for worker threads to wait on when they have nothing to do or the executor is to be stopped */
  private static Class m_lock=ExecutorThread.class;

  /** how long the thread pauses after a fatal error */
  private static final long PAUSE_WHEN_ERROR=RuntimeProperties.getInstance().getLongValue("ExecutorThread.pauseWhenError",30000);

  /** if more than this number of subsequent steps of one flow is performed it is aborted */
  private static final int MAX_SUBSEQUENT_STEPS=RuntimeProperties.getInstance().getIntegerValue("ExecutorThread.maxSubsequentSteps",500);

  /** maximum pause time passed to the thread manager when waiting */
  private static final int MAX_TIME_TO_PAUSE=RuntimeProperties.getInstance().getIntegerValue("ExecutorThread.maxTimeToPause",30000);

  /** minimum time difference passed to the thread manager when waiting */
  private static final int MIN_TIME_DIFF_TO_WAIT=RuntimeProperties.getInstance().getIntegerValue("ExecutorThread.minTimeDiffToWait",2000);

  /** index of the executor */
  private int m_executorId;

  /** ms to sleep before taking new things - this is set after a fatal error occurs */
  private long m_sleepTimeAfterError=0;

  /** condition used when waiting for the thread manager */
  private Waiter m_waiter=new Waiter();
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/ExecutorThread.java#33 $");
  }
}
