package com.bridelin.webview.workflow.extensions.control;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.TaskRuntimeData;

/**
 * Runtime data of the task in which a user decides whether a workflow is restarted or aborted,
 * with a comment (the task's "comments" variable).
 */
public class RestartOrAbortTaskRuntimeData extends TaskRuntimeData
{
    /** A user has to decide. */
    @Override
    public boolean isInteractive() throws WorkflowException
    {
        // Constant: every restart-or-abort task counts as interactive, whatever its state.
        return true;
    }
}
