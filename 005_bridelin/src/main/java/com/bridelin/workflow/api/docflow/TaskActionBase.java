package com.bridelin.workflow.api.docflow;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.TaskAction;
import com.bridelin.workflow.docflowjet.ExceptionCatcherTaskAction;
import com.bridelin.workflow.docflowjet.WorkflowTaskInstanceImpl;

public class TaskActionBase extends ServiceNodeAction
	{
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/workflow/api/docflow/TaskActionBase.java#1 $");
		}
	
	public String prepare(String p_argument)
		throws WorkflowException
		{
		// Returns "" which puts the task into the task list, so the task is interactive.
		super.prepare(p_argument);
	
		WorkflowTaskInstance l_task = getTaskInstance();

		//A run-time consistency check of the execution user.
		if(l_task.getStepID() > 0) //i.e. node not on start
			{
			String l_contextUser = getExecutionContext().getContextUser().getPrincipalID();
			String l_executionUser = l_task.getExecutionUser();
			if(!l_contextUser.equals(l_executionUser))
				{
				throw new WorkflowException("Workflow framework failed to run the task under the correct execution user's context. "
					+ "The workflow logic was not correctly generated. One usual cause could be that some custom step claims "
					+ "to be noninteractive while its real implementation is interactive. Non-interactive task MUST NOT return '' "
					+ "or PUT_INTO_TASKLIST from the prepare method. Context user: "
					+ l_contextUser + " execution user: "+l_executionUser);
				}
			}
	
		if(l_task instanceof WorkflowTaskInstanceImpl)
			{
			WorkflowTaskInstanceImpl l_taskImpl = (WorkflowTaskInstanceImpl)l_task;
			
			//if the assignee is no longer an actor, if system proxy user is set, then delegate to system proxy
			l_taskImpl.delegateTaskToProxyIfSet(l_taskImpl.getAssignedTo());
			}
	
		return "";
		}

	public String timerTriggered(String p_timerName, String p_transitionName)
		throws WorkflowException
		{
		super.timerTriggered(p_timerName, p_transitionName);
	
		// Only the timer named "dueDateTimer" marks the task late; any other timer has no effect
		// here.
		if(p_timerName.equals("dueDateTimer"))
			{
			ExceptionCatcherTaskAction.setTaskLate(getTaskInstance());
			}
	
		return "";
		}
	
	public String afterFinished(String p_argument, String p_transitionToTake)
		throws WorkflowException
		{
		super.afterFinished(p_argument, p_transitionToTake);
	
		// set finished status of task.
		afterFinishedLogic();
	
		//this return value defines trough which edge the process continues.
		if(p_transitionToTake == null || p_transitionToTake.length() <= 0)
			return ".anyTransition";   //this is a convention to automatically find the outgoing transition .anyTransition
		else
			return p_transitionToTake;
		}

	public final void rollbackExecContext()
		throws WorkflowException
		{
		super.rollbackExecContext();
	
		// The finished status is applied again after rollback, but only when afterFinished had
		// already run in this execution context.
		if(wasMethodCalled(TaskAction.ExecMethod.AFTER_FINISHED))
			{
			afterFinishedLogic();
			}
		}
	
	private void afterFinishedLogic()
		throws WorkflowException
		{
		WorkflowTaskInstance l_task = getTaskInstance();
	
		// A task already in error keeps TASK_ERROR; it is never overwritten with completed.
		if(l_task.getTaskStatus() != WorkflowTaskInstance.TaskStatus.TASK_ERROR) //prevent fading of errors
			{
			((WorkflowTaskInstanceImpl)l_task).setGeneralTaskStatus(WorkflowTaskInstance.TaskStatus.TASK_COMPLETED);
			}
	
		//check for more delayed or late tasks
		boolean l_flowLate = false;     //initial state
		WorkflowTaskInstance l_tasks[] = l_task.getWorkflowInstance().getTasks(false);
		for(WorkflowTaskInstance l_locTask : l_tasks)
			{
			// The current task is left out, so the flow counts as late only when some other task
			// is late; the scan stops at the first late one.
			if(l_task.getID().equals(l_locTask.getID()) == true)
				continue; //skip current task
	
			if(l_locTask.isLate() == true)
				{
				l_flowLate = true;
				break;
				}
			}
		ExceptionCatcherTaskAction.setLateVariables(getTaskInstance(), l_flowLate, false);
		}
	}
