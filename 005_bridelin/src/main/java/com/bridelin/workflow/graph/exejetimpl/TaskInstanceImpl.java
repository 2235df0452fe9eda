package com.bridelin.workflow.graph.exejetimpl;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.security.api.Context;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.TaskAlreadyCompletedException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.InstanceOutOfSyncException;
import com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.api.graph.exe.TaskAction;
import com.bridelin.workflow.api.graph.exe.TaskInstance;
import com.bridelin.workflow.api.graph.exe.VariableContextInstance;
import com.bridelin.workflow.graph.exe.ProcessInstance;
import com.bridelin.workflow.graph.exe.RuntimeFactory;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.jetengine.instances.ProcessBase;
import com.bridelin.workflow.jetengine.instances.Task;

import java.lang.reflect.Field;
import java.sql.Timestamp;

/**
 * This class represents the public API of the task instance. It uses
 * the Task object to access the internals of the JetEngine
 * instances.
 *
 */
public class TaskInstanceImpl implements TaskInstance
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/exejetimpl/TaskInstanceImpl.java#9 $");
    }

	private Task m_task;
	private ProcessInstanceImpl m_processInstance;
	private VariableContextInstanceImpl m_variables;

	public TaskInstanceImpl(Task p_task) throws WorkflowException
	{
		m_task = p_task;
	}

	public void assignTo(ActorValue p_actor) throws WorkflowException
	{
	    try
        {
	        m_task.assignTo(p_actor);

        }
        catch (InstanceOutOfSyncException l_e)
        {
            // An out-of-sync instance is reported as already completed.
            throw new TaskAlreadyCompletedException();
        }
	}

	public ActorValue getAssignedTo() throws WorkflowException
	{
		return m_task.getAssignedTo();
	}

	public ProcessInstance getProcessInstance() throws WorkflowException
	{
		if (m_processInstance == null)
		{
			m_processInstance = new ProcessInstanceImpl(m_task.getParentWorkflow());
		}
		return m_processInstance;
	}

	public VariableContextInstance getVariableContext()
	{
		if (m_variables == null)
		{
			m_variables = new VariableContextInstanceImpl(m_task, m_task.getParentWorkflow());
		}
		return m_variables;
	}

	public boolean isCompleted() throws WorkflowException
	{
		ProcessBase.Status l_status = m_task.getStatus();
		// Both COMPLETED and ABORTED count as completed.
		return l_status == ProcessBase.Status.COMPLETED || l_status == ProcessBase.Status.ABORTED;
	}

	/**
	 * Records the completing user and marks the task as completed.
	 */
	public void setCompleted() throws WorkflowException
	{
	    if (!m_canBeCompleted)
            throw new TaskAlreadyCompletedException();
	    
	    String l_principalId = getContext().getContextUser().getPrincipalID();
	    if (!m_task.hasVariable(VariableStorage.Visibility.INTERNAL, VARIABLE_COMPLETED_BY ))
        {
            m_task.createLocalVariable(VariableStorage.Visibility.INTERNAL, VARIABLE_COMPLETED_BY,
                    ValueFactory.createStringValue(l_principalId) );
        }
        else
        {
            m_task.setVariableValue(VariableStorage.Visibility.INTERNAL,VARIABLE_COMPLETED_BY ,
                        ValueFactory.createStringValue(l_principalId) );
        }
		try
        {
            m_task.setCompleted();
        }
        catch (InstanceOutOfSyncException l_e)
        {
            throw new TaskAlreadyCompletedException();
        }
        // Cleared only after success, so a failed attempt can be retried.
        m_canBeCompleted = false;
	}

	/**
	 * @see com.bridelin.workflow.api.graph.exe.TaskInstance#getNodeName()
	 */
	public String getNodeName() throws WorkflowException
	{
		return m_task.getTaskNodeName();
	}

	/**
	 * @see com.bridelin.workflow.api.graph.exe.TaskInstance#getStartTime()
	 */
	public Timestamp getStartTime() throws WorkflowException
	{
		return m_task.getStartTimestamp();
	}

	/**
	 * @see com.bridelin.workflow.api.graph.exe.TaskInstance#getEndTime()
	 */
	public Timestamp getEndTime() throws WorkflowException
	{
		return m_task.getEndTimestamp();
	}

	/**
	 * @see com.bridelin.workflow.api.graph.exe.TaskInstance#getID()
	 */
	public String getID() throws WorkflowException
	{
		return m_task.getInstanceId();
	}

	/**
	 * Task wrappers handed to custom actions are marked this way, so action code cannot complete
	 * the task through them.
	 */
	public void setCannotBeCompleted()
	{
	    m_canBeCompleted = false;
	}

	public Context getContext() throws WorkflowException
	{
	    return m_task.getContext();
	}

    /**
     * Returns null while the task is not completed or when no "doneBy" value was recorded.
     */
    public String getCompletedBy() throws WorkflowException
    {
        if (!isCompleted())
            return null;
        if (!m_task.hasVariable(VariableStorage.Visibility.INTERNAL, VARIABLE_COMPLETED_BY ))
            return null;

        VariableValue l_val = m_task.getVariableValue(VariableStorage.Visibility.INTERNAL,
                VARIABLE_COMPLETED_BY ,
                ValueFactory.createStringValue(""));
        if (l_val == null)
            return null;

        return l_val.toString();
    }

	/**
	 * This method creates an arbitrary class and sets up all of its required
     * members so that this class behaves as if it's a core engine class.
	 *
	 * @param p_className
	 *    name of the class to be instantiated
	 * @param p_task
	 *    Task object belonding to this action
	 * @return TaskAction
	 * @throws WorkflowException
	 */
	public static TaskAction instantiateTaskAction(String p_className,TaskInstance p_task) throws WorkflowException
	{
	    // The cast requires a TaskInstanceImpl.
	    return instantiateTaskAction(p_className, ((TaskInstanceImpl)p_task).m_task);
	}
	/**
	 * Returns null when the class cannot be instantiated or when the hidden fields cannot be set.
	 */
	public static TaskAction instantiateTaskAction(String p_className,Task p_task) throws WorkflowException
	{
	    TaskAction l_taskAction = (TaskAction) RuntimeFactory.instantiate(p_className,TaskAction.class);
        if (l_taskAction == null)
            return null;

        Context l_context = p_task.getContext();
        // A fresh wrapper is created so that the action receives one whose completion is blocked.
        TaskInstanceImpl l_taskInstance = new TaskInstanceImpl(p_task);

        if (!setHiddenFieldsInTaskAction(l_taskAction,l_context,l_taskInstance))
            return null;
        return l_taskAction;
	}
	/**
	 * This method checks whethe the right methods where called during the run of the
	 * task action. It checks namely whether more than one of them was called. In order
	 * to avoid concurrency problems, only one method of the Prepare, AfterFinished, and
	 * TimerTriggered may be executed during the lifetime of an instance.
	 * @param p_method
	 * @param p_action
	 * @throws WorkflowException
	 */
	public static void checkTaskActionMethodCalled(TaskAction.ExecMethod p_method, TaskAction p_action)
	throws WorkflowException
	{
	    // Logs, but does not throw, when the action's override skipped the super call.
	    if (!p_action.wasMethodCalled(p_method) )
	    {
	        XSSLog.log(52, "TaskInstanceImpl:286@"+
	                        Thread.currentThread().getName(),
	        				"Custom workflow code "+
	                        p_action.getClass().getName()+": Method "+p_method+
	        				" does not call super."+p_method+" in its "+
	        				"implementation.");
	    }
	    int l_methods = 0;
	    if (p_action.wasMethodCalled(TaskAction.ExecMethod.PREPARE))
	        l_methods++;
	    if (p_action.wasMethodCalled(TaskAction.ExecMethod.AFTER_FINISHED))
            l_methods++;
        if (p_action.wasMethodCalled(TaskAction.ExecMethod.TIMER_TRIGGERED))
            l_methods++;

        // More than one of PREPARE, AFTER_FINISHED and TIMER_TRIGGERED on one instance is only
        // logged, not refused.
        if (l_methods > 1)
	        XSSLog.log(52, "TaskInstanceImpl:301@"+
                    Thread.currentThread().getName(),
    				"Internal error in custom workflow code "+
    				p_action.getClass().getName()+": "+
    				"Other execution method was called during the lifetime of the class than "+
    				p_method+". That is not allowed.");
	}
	/**
	 * This class set up all the hidden fields in the task action that
     * makes it are heterogenous part of the JetEngine code. No guarantees
     * are given that the function is succesful, but it is catched in the
     * manner that when it fails, the whole class will fail.
	 * @param p_action the action to be modified
	 * @param p_context Context to be set to it
	 * @param p_task TaskInstanceImpl object to be set to it
	 * @return <code>true</code> if the call succeeded, <code>false</code> otherwise.
	 */
	public static boolean setHiddenFieldsInTaskAction(TaskAction p_action,
	                    Context p_context,TaskInstanceImpl p_task)
	{
	    Class l_cls = TaskAction.class;
	    // Completion is blocked before any reflection runs, so the wrapper stays blocked even when
	    // setting fields fails.
	    p_task.setCannotBeCompleted();
	    try
        {
	        // Field names must match private fields declared on TaskAction itself, not on a
	        // subclass.
	        Field l_fld = l_cls.getDeclaredField("m_task");
	        l_fld.setAccessible(true);
	        l_fld.set(p_action,p_task);

	        l_fld = l_cls.getDeclaredField("m_context");
	        l_fld.setAccessible(true);
	        l_fld.set(p_action,p_context);
        }
        catch (Exception l_e)
        {
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_e);
            return false;
        }
        return true;
	}
	/**
	 * Sets the private flag m_canRollback on TaskAction to FALSE; any reflection failure is logged
	 * and rethrown as WorkflowException.
	 */
	public static void disableTransactionAbort(TaskAction p_action)
	    throws WorkflowException
	{
	    //set the hidden field m_canRollback to false, so that the
        //call of the rollbackTopTransaction has no effect
        Class l_cls = TaskAction.class;
        try
        {
            Field l_fld = l_cls.getDeclaredField("m_canRollback");
            l_fld.setAccessible(true);
            l_fld.set(p_action,Boolean.FALSE);
        }
        catch (Exception e)
        {
            XSSLog.logException(53, "disableTransactionAbort:385@"+Thread.currentThread().getName(), e);
            throw new WorkflowException("Error setting the m_canRollbackFlag");
        }
	}

    public void changeExecutionUser(String p_principalId) throws WorkflowException
    {
        m_task.changeExecutionUser(p_principalId);
    }
    public boolean isHardAborted() throws WorkflowException
    {
        return m_task.getStatus() == ProcessBase.Status.ABORTED;
    }

    private boolean m_canBeCompleted =true;
    /**
     * Internal variable that holds the principal ID of the completing user.
     */
    private static final String VARIABLE_COMPLETED_BY = "doneBy";
    public long getUniqueStartTag() throws WorkflowException
    {
        return m_task.getUniqueStartTag();
    }

    public boolean isInstanceValid()
    {
        return m_task.isInstanceValid();
    }

}
