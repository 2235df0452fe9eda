package com.bridelin.workflow.docflowjet;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.LdapSleepStateException;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.roles.AbilityImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.ServiceNodeAction;
import com.bridelin.workflow.api.docflow.TemplateManager;
import com.bridelin.workflow.api.docflow.WorkflowLogicDefinition;
import com.bridelin.workflow.api.docflow.WorkflowTaskInstance;
import com.bridelin.workflow.api.docflow.WorkflowTemplate;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.graph.exejetimpl.VariableContextInstanceImpl;
import com.bridelin.workflow.jetengine.WorkflowExecutor;

/**
 * This ServiceNodeAction is used to execute SpecialTasks of workflows. Essentialy it sets owner of the
 * workflow as executionUser (via WorkflowInstance.setExecutionUser() method) and then takes the
 * execute transition on the workflow instance.
 */
public class SpecialTaskAction
extends ServiceNodeAction
{
  //////////////////
  //CLASS VARIABLES
  //////////////////
  private static long SLEEPING_INTERVAL  = 1000L;
  /**
   * Total wait after an LDAP sleep state before the retry transition, checked in SLEEPING_INTERVAL
   * steps so worker shutdown is noticed within about a second.
   */
  private static long SLEEPING_TIME      = 60000L; 

  /** 
   * Constant representing the return value to returned from prepare() to cause it to run the <code>sleep</code> method
   * and then run the prepare method again.  The <code>sleep</code> method is called if an LDAP SleepStateException occurs
   * while executing prepare().
   */
  public static final String REFLEX_TRANS = "retry_trans";

  /**
   * Constant representing the transition returned from prepare() once the execution user has been set.
   */
  public static final String EXECUTE_TRANSITION = "exec_trans";
  
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/SpecialTaskAction.java#12 $");
  }

  /////////
  //METHODS
  ////////////////

  /**
   * Executes logic for initiation of special task. Executions starts with ServiceNode; when the
   * owner of the template is found as a user, that user becomes the execution user.
   * If it does not find the user, the workflow is put into error state and the task is
   * reassigned to workflow administrators.
   *
   *
   * @throws WorkflowException
   * @return String transition that this execution is supposed to take.
   */
  public String prepare( String p_whatIsIt )
  throws WorkflowException
  {
    super.prepare( p_whatIsIt ); 
    WorkflowTaskInstanceImpl l_task = (WorkflowTaskInstanceImpl) getTaskInstance();
    WorkflowInstanceImpl l_inst = l_task.getWorkflowInstance();
    
    String l_templateId = l_inst.getTemplateIDFast();

    WorkflowTemplate l_metadata = null;

    if( l_templateId != null )
    {
      l_metadata = TemplateManager.getTemplateByID( l_templateId, getExecutionContext() );
      
      // A detached instance uses its own template snapshot, and its owner is set to the current
      // execution user so the lookup below resolves to that user.
      if( l_inst.isDetachedFromTemplate() )
      {
        WorkflowTemplate l_dataSnapshot = l_inst.getTemplate();
        l_metadata = l_dataSnapshot;
        
        l_metadata.setOwner( l_task.getExecutionUser() );
      }
    }
    
    Principal l_owner = null;
    String l_princId = null;
    if( l_metadata != null )
    {
      try
      {
        l_owner = PrincipalManager.findPrincipal( l_metadata.getOwner() );
        if( l_owner == null && l_metadata.getShippedByBridelin() )
        {
          //Shipped templates without a usable owner fall back to the execution user.
          l_owner = PrincipalManager.findPrincipal( l_task.getExecutionUser()  );
        }
        if( l_owner != null )
          l_princId = l_owner.getPrincipalID();
      }
      catch (BridelinException l_e)
      {
        // Lookup failure leaves the owner null, which sends the flow into the error branch below.
        CustomLog.swallowExceptionWithoutLogging(
            "Historical reasons, should be once checked and corrected" , l_e );
      }
    }

    // Only a resolved user can become the execution user; groups, other principal kinds or failed
    // lookups put the workflow in error state.
    if( l_owner == null || l_princId == null || (l_owner instanceof UserBase) == false )
    {
      l_inst.setErrorState( true );
      Ability l_ability = null;
      try
      {
        l_ability = AbilityImpl.findAbility( "XY_ABILITY_WORKFLOW_ADMIN",
                                           VirtualServer.getDefaultVirtualServer(), getExecutionContext() );
      }
      catch( InternalException l_ex )
      {
        throw new WorkflowException( l_ex );
      }
      catch( StorageServerException l_ex )
      {
        throw new WorkflowException( l_ex );
      }
      // With no admin ability found, the task keeps its assignment but is still made visible.
      if( l_ability  != null )
      {
        l_task.reassign( ValueFactory.createActorValue( l_ability.getKey(), "ABILITY" ) );
      }
      setSpecialTaskVisible();
      // An empty transition keeps the token on this task until an administrator resolves it.
      return "";
    }
    try
    {
      l_inst.setExecutionUser( l_princId, l_task.getStepID() );
      l_task.setEffectiveExecutionUser( l_princId );
      
      return EXECUTE_TRANSITION;
    }
    catch( WorkflowException l_wfe )
    {
      if( l_wfe.isWrappedInstanceOf( LdapSleepStateException.class ) )
      {
        //LDAP is in sleep state: wait up to SLEEPING_TIME (or until workers stop) before retrying.
        XSSLog.logException(
            53, 
            "SpecialTaskAction:132", l_wfe );
        // Rolled back before the wait so the partial execution-user change is not committed.
        rollbackExecContext();
        
        long l_startTime = System.currentTimeMillis();
        
        while( 
            WorkflowExecutor.getInstance().shouldWorkersContinueRunning()
            && ( System.currentTimeMillis() - l_startTime ) < SLEEPING_TIME )
        {
          sleepUntilInterrupted( SLEEPING_INTERVAL );
        }
        
        // Retried through the reflex transition, which runs prepare again; after shutdown starts,
        // the retry happens without the full wait.
        return REFLEX_TRANS;
      }
      else
      {
        throw l_wfe;
      }
    }
  }


  /**
   * Not supported; always throws.
   *
   * @param  p_timerName        Name of the ocurred timer event.
   *
   * @param p_eventExpectedTransition  Name of the transition, that was
   * expected to be applied on token moved on by timer.
   *
   * @throws WorkflowException always
   *
   * @return    never returns normally.
   */

  public String timerTriggered( String p_timerName, String p_eventExpectedTransition  )
  throws WorkflowException
  {
    throw new WorkflowException( "Internal error. Since 7.1 this should not be called" );
  }



  /**
   * Cleans up the task instance that has terminated its activity.
   * @param p_whatIsIt Specifies, what should be done during cleanup phase. Cleanup can be performed
   *                   after transition is selected, or after it is performed on token.
   *
   *
   * @param  p_transTaken Transition selected to be taken on token by this action.
   *
   * @throws WorkflowException
   *
   * @return       Transition to be actually taken on tasks token after this call is made.
   */

  public String afterFinished( String p_whatIsIt, String p_transTaken )
  throws WorkflowException
  {
    super.afterFinished( p_whatIsIt, p_transTaken );
    
    WorkflowTaskInstance l_task = getTaskInstance();
    
    if ( l_task.getTaskStatus() != WorkflowTaskInstance.TaskStatus.TASK_ERROR )
    {
      ((WorkflowTaskInstanceImpl)l_task).setGeneralTaskStatus( WorkflowTaskInstance.
              TaskStatus.TASK_COMPLETED );
    }
    
    if( EXECUTE_TRANSITION.equals( p_transTaken ) )
    {
      return EXECUTE_TRANSITION;
    }
    else // reflex transition
    {
      // On retry the assignment is cleared so the next attempt starts unassigned.
      getTaskInstance().reassign( null );
      return REFLEX_TRANS;
    }
  }
  
  private void setSpecialTaskVisible()
    throws WorkflowException
  {
    VariableContextInstanceImpl l_varContext = (VariableContextInstanceImpl) getTaskInstance().getVariableContext();
    boolean l_isVisible = true;//isVisible
    String l_isVisibleRealName = WorkflowLogicDefinition.getRealVariableName( getTaskInstance().getNodeName(), "isVisible" );
    l_varContext.setVariable( l_isVisibleRealName, ValueFactory.createIntegerValue( l_isVisible ? 1 : 0 ) );
  }

  private void sleepUntilInterrupted(long p_milliseconds)
  {
    try
    {
      // sleep is static and always pauses the calling thread; an interrupt only ends this interval
      // early, and the loop in prepare keeps waiting.
      Thread.currentThread().sleep(p_milliseconds);
    }
    catch (InterruptedException ex) {}
  }
}
