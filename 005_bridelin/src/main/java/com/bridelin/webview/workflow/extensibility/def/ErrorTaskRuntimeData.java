package com.bridelin.webview.workflow.extensibility.def;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.TaskRuntimeData;

/**
 * Runtime data of the task that reports a failed custom step to its error assignee; the reason
 * is in the task's "taskErrorReason" variable, the notification in "taskErrorNotification".
 */
public class ErrorTaskRuntimeData extends TaskRuntimeData
{
    /** The error assignee has to deal with the task. */
    @Override
    public boolean isInteractive() throws WorkflowException
    {
        // Always interactive, because the error assignee has to act on the task.
        return true;
    }

    @Override
    public boolean isErrorTask() throws WorkflowException
    {
        // Always marked as an error task.
        return true;
    }

    /** The error reason of the task. */
    @Override
    public String getSpecificStatus() throws WorkflowException
    {
        // The status shown for the task is its error reason.
        return getTask().getErrorReason();
    }
}
