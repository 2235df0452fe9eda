package com.bridelin.webview.workflow.extensions.approval;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.TaskRuntimeData;

/**
 * Runtime data of an approval task: a participant approves or rejects the workflow target and
 * may comment on it (the task's "comments" variable).
 */
public class ApprovalTaskRuntimeData extends TaskRuntimeData
{
    /** A participant has to decide. */
    @Override
    public boolean isInteractive() throws WorkflowException
    {
        // Constant: every approval task counts as interactive, whatever its state.
        return true;
    }
}
