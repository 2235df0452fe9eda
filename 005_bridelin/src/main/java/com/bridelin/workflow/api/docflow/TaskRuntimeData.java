package com.bridelin.workflow.api.docflow;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.webui.docflow.DocflowDispatcher;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.docflowjet.WorkflowTaskInstanceImpl;
import com.bridelin.workflow.graph.exe.RuntimeFactory;

public class TaskRuntimeData
	{
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/workflow/api/docflow/TaskRuntimeData.java#1 $");
		}
	public enum TaskType
		{
		/**
		Custom implemented task-type
		*/
		CUSTOM_TASK,
		/**
		Workflow system task intended for displaying exceptions that occurred during assignment
		time, that is during assign the exe-user is set
		*/
		EXECUTION_USER_ERROR_TASK
		}
	
	public static TaskRuntimeData instantiate(String p_className, WorkflowTaskInstance p_instance)
		{
		// Returns null when the class cannot be instantiated, and in that case no task instance is
		// attached.
		TaskRuntimeData l_inst = (TaskRuntimeData)RuntimeFactory.instantiate(p_className, TaskRuntimeData.class);
		if(l_inst != null)
			l_inst.setTaskInstance(p_instance);
		return l_inst;
		}
	
	/**
	 * Should return a text (translated) describing specific states of the task for
	 * the currently logged in user. By default returns the translated completed status.
	 * @throws WorkflowException
	 */
	public String getSpecificStatus()
		throws WorkflowException
		{
		String l_key = WorkflowTaskInstanceImpl.getTaskStatusMessageKey(WorkflowTaskInstance.TaskStatus.TASK_COMPLETED);
		return DocflowDispatcher.trans(l_key, getCurrentUser());
		}
	
	/**
	 * Custom tasks must override this method; the default implementation throws for them
	 * and returns true for system tasks.
	 *
	 * @return true if this TaskRuntimeData is for the interactive custom step
	 */
	public boolean isInteractive()
		throws WorkflowException
		{
		// Custom tasks must give their own answer. Only system tasks reach the default of true.
		if(getSystemTaskType() == TaskType.CUSTOM_TASK)
			{
			throw new WorkflowException("Your class " + this.getClass().getName()
				+" does not override the method " + "isInteractive"
				+ " which it MUST do. See TaskRuntimeData.isInteractive for explanation.");
			}
		
		return true;
		}
	
	/**
	Only system tasks may be visible by default, e.g. the error handling mechanism
	to notify about exceptions during assignment of exe user.
	*/
	public boolean isVisibleTask()
		throws WorkflowException
		{
		// Custom tasks are hidden by default; system error tasks depend on their status and start
		// time.
		if(getSystemTaskType() == TaskType.EXECUTION_USER_ERROR_TASK)
			return isSystemTaskVisible();
		
		return false;
		}
	
	/**
	 * Whether this task is an error task.
	 * @return false by default
	 * @throws WorkflowException
	 */
	public boolean isErrorTask()
		throws WorkflowException
		{
		return false;
		}
	
	/**
	 * Returns the workflow task instance, at which the invocation is performed.
	 */
	public WorkflowTaskInstance getTask() { return m_instance; }
	
	/**
	Workflow System generated tasks have special handling in the workflow GUI, for example
	they are identified differently.
	*/
	public TaskType getSystemTaskType() throws WorkflowException
		{
		// The "specialTaskNode_" prefix on the node name is the only thing that marks a system
		// error task. m_instance must be set before this call.
		if(m_instance.getNodeName().startsWith("specialTaskNode_"))
			return TaskType.EXECUTION_USER_ERROR_TASK;
	
		return TaskType.CUSTOM_TASK;
		}

	
	/**
	* Returns an empty name by default.
	* You should override it and provide your custom implementation.
	*/
	public String getTaskTypeName() throws WorkflowException
		{
		return "";
		}
	
	public void notifyOfReassignment(ActorValue p_actor, Context p_context) throws WorkflowException
		{
		}
	
	public void notifyOfReassignment(ActorValue p_oldActor, ActorValue p_newActor, Context p_context)
		throws WorkflowException
		{
		}
	
	/**
	* 
	* @param p_delegator
	* @param p_proxy
	* @param p_isDelegatorNotificationEnabled Indicates if delegator should be sent notification on received
	* tasks when in office operations.
	* @param p_context
	* @throws WorkflowException
	*/
	public void notifyOfDelegation(ActorValue p_delegator, ActorValue p_proxy, boolean p_isDelegatorNotificationEnabled,
		Context p_context)
		throws WorkflowException
		{}
	
	/**
	 * A helper method. Returns the user in the context of which the invocation is performed.
	 * @return user in the context of which the invocation is performed.
	 */
	public final UserBase getCurrentUser()
		throws WorkflowException
		{
		// Assumes the instance is a WorkflowTaskInstanceImpl; any other implementation would cause
		// a ClassCastException.
		return ((WorkflowTaskInstanceImpl)m_instance).getContext().getContextUser();
		}
	
	/**
	 * Current user's check in order visibility of system tasks
	 * @return true, if system task can be presented in the tasklist for the current user
	 */
	private boolean isSystemTaskVisible()
		throws WorkflowException
		{
		WorkflowTaskInstance.TaskStatus l_taskStatus = getTask().getTaskStatus();
	
		//Only running tasks, or aborted tasks of an aborted workflow, are visible
		if((l_taskStatus != WorkflowTaskInstance.TaskStatus.TASK_RUNNING)
		&& ((l_taskStatus != WorkflowTaskInstance.TaskStatus.TASK_ABORTED)
		|| ((getTask()).getWorkflowInstance().getState() != WorkflowInstance.FlowStatus.DF_ABORTED)))
			{
			return false;
			}
	
		//Only execution user error system tasks
		if(getSystemTaskType() != TaskType.EXECUTION_USER_ERROR_TASK) {
			return false;
		}
	
		//Is the task started?
		if(getTask().getStartTime() == null)
			return false;
	
		return true;
		}
	
	private void setTaskInstance(WorkflowTaskInstance p_instance) { m_instance = p_instance; }
	
	private WorkflowTaskInstance m_instance;
	}
