package com.bridelin.webview.workflow.extensibility.exe;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.TaskRuntimeData;
import com.bridelin.workflow.api.docflow.WorkflowInstance;
import com.bridelin.workflow.api.docflow.WorkflowTaskInstance;
import com.bridelin.workflow.api.graph.exe.VariableContextInstance;

/**
 * The task of a custom workflow step, as its actions see it. It wraps the docflow task instance.
 */
public class ExtensibleTaskInstance
{
    public ExtensibleTaskInstance(WorkflowTaskInstance p_task)
    {
        // Stored as given. Every getter reads through to this task.
        m_task = p_task;
    }

    /** The wrapped docflow task. */
    public WorkflowTaskInstance getTask()
    {
        return m_task;
    }

    public String getID() throws WorkflowException
    {
        return m_task.getID();
    }

    /** Name of the workflow node of the task; node-scoped variable names are built from it. */
    public String getNodeName() throws WorkflowException
    {
        // getErrorNodeName prefixes this name to form the step's error node name.
        return m_task.getNodeName();
    }

    /** ID of the template step the task belongs to. */
    public int getStepID() throws WorkflowException
    {
        return m_task.getStepID();
    }

    public VariableContextInstance getVariableContext() throws WorkflowException
    {
        return m_task.getVariableContext();
    }

    public WorkflowInstance getWorkflowInstance() throws WorkflowException
    {
        return m_task.getWorkflowInstance();
    }

    /** The workflow instance of the task as an extensible flow. */
    public ExtensibleFlowInstance getFlowInstance() throws WorkflowException
    {
        // Each call returns a new wrapper, so compare results by their workflow instance, not by
        // identity.
        return new ExtensibleFlowInstance(m_task.getWorkflowInstance());
    }

    /** The runtime data object of the custom step, of the class the step was built with. */
    public TaskRuntimeData getExtRuntimeData()
    {
        // The class is the step's runtimedata attribute, or TaskRuntimeData when that is empty.
        // Callers cast to it.
        return m_task.getTaskRuntimeData();
    }

    private final WorkflowTaskInstance m_task;
}
