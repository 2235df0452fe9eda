package com.bridelin.workflow.graph.exe;

import com.bridelin.workflow.api.WorkflowException;

/**
 * Implemented by task actions that want to be called by the engine at extra points of the
 * task's life.
 */
public interface TaskActionHooks
{
    /** Called by the engine when the task is prepared, before the action's prepare */
    public void prepareHook() throws WorkflowException;
}
