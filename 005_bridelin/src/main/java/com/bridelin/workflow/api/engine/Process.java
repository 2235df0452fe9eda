package com.bridelin.workflow.api.engine;

import com.bridelin.workflow.api.WorkflowException;

/**
 * The root activity of a running process.
 */
public interface Process extends Activity
{
    /** Deletes the process */
    public void delete() throws WorkflowException;
}
