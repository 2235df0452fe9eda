package com.bridelin.workflow.docflowjet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.TaskRuntimeData;
import com.bridelin.workflow.api.docflow.WorkflowInstance;
import com.bridelin.workflow.api.docflow.WorkflowTaskInstance;

/**
 * Contains runtime data about special tasks.
 */

public class SpecialTaskRuntimeData
extends TaskRuntimeData
{

  ///////////////////////
  //CLASS VARIABLES
  ///////////////////////

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/SpecialTaskRuntimeData.java#10 $");
  }

  ///////////////////////
  //METHODS
  ///////////////////////

  /**
   * Tells, if task is visible. The task is visible when it is an execution user error task
   * that has started and is either running, or aborted together with its workflow.
   *
   * @return   True, if task is visible, False otherwise.
   *
   * @throws   WorkflowException  - if the task data cannot be read
  */

  public boolean isVisibleTask()
  throws WorkflowException
  {
    WorkflowTaskInstance.TaskStatus l_taskStatus = getTask().getTaskStatus();
    // Hidden unless the task is running, or aborted while its workflow is also aborted; it must
    // also be an execution user error task that has a start time.
    if
    (
        (
            l_taskStatus != WorkflowTaskInstance.TaskStatus.TASK_RUNNING
            &&
            (
                l_taskStatus != WorkflowTaskInstance.TaskStatus.TASK_ABORTED
                ||
                getTask().getWorkflowInstance().getState() != WorkflowInstance.FlowStatus.DF_ABORTED
            )
        )
        || getSystemTaskType() != TaskRuntimeData.TaskType.EXECUTION_USER_ERROR_TASK
        || getTask().getStartTime() == null
    )
    {
      return false;
    }
    else
    {
      return true;
    }
  }

}
