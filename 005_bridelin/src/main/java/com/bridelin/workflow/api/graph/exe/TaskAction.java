package com.bridelin.workflow.api.graph.exe;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.TaskAlreadyCompletedException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.graph.exe.RuntimeFactory;
import com.bridelin.workflow.graph.exe.RuntimeSessionJet;

/**
 * Base class for actions implementing tasks in common custom activities. 
 */
abstract public class TaskAction
{
    
    /** Return constant of the {@link #afterFinished} method for normal exit */
    public static final String TAKE_ANY_TRANSITION = ".anyTransition";
    
    /** Return constant of the {@link #afterFinished} method meaning
     *  take the only transition */
    public static final String TAKE_THE_ONLY_TRANSITION = TAKE_ANY_TRANSITION;
    
    /** Return constant of the {@link #prepare} method meaning 
     *  add the task into task list */
    public static final String PUT_INTO_TASKLIST = "";

    /** Declarators of methods of the TaskAction class. This is used 
     *  by the public method {@link #wasMethodCalled}.
     */
    public static enum ExecMethod {
        /** The {@link #prepare} method */
        PREPARE,
        /** The {@link #afterFinished} method */
        AFTER_FINISHED,
        /** The {@link #timerTriggered} method */
        TIMER_TRIGGERED
    }
    
    
    //----------------------------------------------------------------
    // Methods executing workflow operations
    //----------------------------------------------------------------

    /**
     * Executed when a single task is to be created. 
     * May be called only once during one execution.
     * 
     * @param p_argument   the argument passed into behavior
     * @return String the name of the group of users who should complete the task 
     *                or {@link #PUT_INTO_TASKLIST} constant meaning to put the task to the all-users
     *                tasklist
     * @throws WorkflowException if called twice during one execution
     */
    public String prepare(String p_argument) throws WorkflowException
    {
        // Checked before the flag is set, so the first call passes and every later call in the
        // same execution throws. The flag is never reset in this class. An override that skips
        // super also skips this check, and wasMethodCalled(PREPARE) then reports false.
        if (m_prepareCalled)
            throw new WorkflowException(
                "Action " + getClass().getName() + " tries to call prepare twice during one execution. " +
                "That is not allowed."
            );
        
        m_prepareCalled = true;
        // An empty string sends the task to the all-users task list.
        return PUT_INTO_TASKLIST;
    }
    
    /**
     * Executed on task completion.
     * May be called again during one execution only after the context was rolled back.
     * 
     * @param p_argument          the argument passed into behavior
     * @param p_transitionToTake  the transition proposed as the task outcome
     * @return String the name of transition which should be the task outcome
     * @throws WorkflowException if called twice during one execution
     */
    public String afterFinished(String p_argument, String p_transitionToTake) throws WorkflowException
    {
        // A repeat call is allowed only once rollbackExecContext has completed. Nothing resets
        // m_contextRolledBack, so after one rollback any number of further calls pass.
        if (m_afterCalled && (! m_contextRolledBack))
            throw new WorkflowException(
                "Action " + getClass().getName() + " tries to call afterFinished twice during one execution. " +
                "That is not allowed."
            );
        
        m_afterCalled = true;
        // By default the proposed transition is accepted unchanged.
        return p_transitionToTake;
    }
    
    /**
     * Used when a timer is attached to the single task.
     * May be called only once during one execution.
     * 
     * @param p_timerName        the name of the triggered timer
     * @param p_transitionName   the name of the transition of the timer
     * @return String the result of the timer handling
     * @throws WorkflowException if called twice during one execution
     */
    public String timerTriggered(String p_timerName, String p_transitionName) throws WorkflowException
    {
        if (m_timerCalled)
            throw new WorkflowException(
                "Action " + getClass().getName() + " tries to call timerTriggered twice during one execution. " +
                "That is not allowed."
            );
        
        m_timerCalled = true;
        return PUT_INTO_TASKLIST;
    }
    
    /**
     * Rolls back the custom code transaction of the execution context and 
     * reloads the task instance in a new runtime session.
     * 
     * @throws WorkflowException if rollback is not allowed or fails
     * @throws TaskAlreadyCompletedException if the task no longer exists after the rollback
     */
    public void rollbackExecContext() throws WorkflowException
    {
        // Checked first so that a call that is not allowed neither rolls back nor reloads
        // anything.
        if (!m_canRollback)
            throw new WorkflowException(
                getClass().getName() + " tried to call " +
                "rollbackExecContext() method where this is not allowed. " +
                "This is an error of this workflow activity. " +
                "The author of the activity should consult " +
                "TaskAction.rollbackExecContext javadoc as well as the Activity " +
                "Definition API description to find out why this is happening. " +
                "One possible reason is trying to call this from timerTriggered method"
            );
        
        if (XSSLog.m_bWorkflowTrace)
            XSSLog.log(51, "TaskAction:296@" + Thread.currentThread().getName(),
                "Rolling back custom code transaction on request of activity " + getClass().getName());
        
        // The ID is read before the rollback because m_task is replaced below and the reload needs
        // it.
        String l_id = m_task.getID();
        try {
            m_context.rollbackContext();
        } catch (BridelinException e) {
            // The checked BridelinException is wrapped so that the method keeps its
            // WorkflowException signature.
            throw new WorkflowException(e);
        }
        
        // The task is reloaded through a new session on the rolled-back context. The old instance
        // is not reused.
        RuntimeSessionJet l_sess = RuntimeFactory.createNewRuntimeSession(m_context);
        m_task = l_sess.loadTaskInstance(l_id);
        // A null result means the task no longer exists. m_task is then left null and
        // m_contextRolledBack is not set, so afterFinished still refuses a repeat call.
        if (m_task == null)
            throw new TaskAlreadyCompletedException();
        
        // Set only after a successful reload. This is the flag that lets afterFinished run again.
        m_contextRolledBack = true;
    }
    
    
    //----------------------------------------------------------------
    // Public interface for calling task action methods 
    //----------------------------------------------------------------
    
    /**
     * Call this to test if the callback method was called during 
     * current execution cycle.
     */
    final public boolean wasMethodCalled(ExecMethod p_method)
    {
        // These are reference comparisons, so a null or unlisted argument falls through to false
        // without an exception.
        if (p_method == ExecMethod.PREPARE)
            return m_prepareCalled;
        if (p_method == ExecMethod.AFTER_FINISHED)
            return m_afterCalled;
        if (p_method == ExecMethod.TIMER_TRIGGERED)
            return m_timerCalled;            
        return false;
    }
    
    /**
     * Returns the context object used by the task action object 
     * in its execution.
     */
    final public Context getExecutionContext()
    {
        return m_context;
    }
    
    /**
     * Returns the task instance the action works with.
     */
    final protected TaskInstance getBaseInstance()
    {
        return m_task;
    }
    
    private TaskInstance m_task = null;
    private Context m_context = null;
    /**
     * Boxed Boolean that is auto-unboxed in the rollback guard. Assigning null to it would make
     * that guard throw NullPointerException.
     */
    private Boolean m_canRollback = true;
    
    // These fields are primarily for wasMethodCalled().
    private boolean m_prepareCalled = false;
    private boolean m_afterCalled = false;
    private boolean m_timerCalled = false;
    private boolean m_contextRolledBack = false;
    
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/workflow/api/graph/exe/TaskAction.java#1 $");
    }
}
