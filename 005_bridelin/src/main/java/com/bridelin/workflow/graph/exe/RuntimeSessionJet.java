package com.bridelin.workflow.graph.exe;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.exe.TaskInstance;

/**
 * A session with the workflow engine, for one context: creates, loads and finds process
 * instances and tasks.
 */
public interface RuntimeSessionJet
{
    public ProcessInstance createProcessInstance(ProcessDefinition p_definition) throws WorkflowException;

    /**
     * One-argument form; use the overload with p_lock to load under a lock.
     */
    public ProcessInstance loadProcessInstance(String p_processInstanceId) throws WorkflowException;

    /** Loads a process instance, locking it if p_lock is set */
    public ProcessInstance loadProcessInstance(String p_processInstanceId, boolean p_lock) throws WorkflowException;

    public TaskInstance loadTaskInstance(String p_taskInstanceId) throws WorkflowException;

    /**
     * Queries made here go to the ComplexProcessQuery overloads of findProcessInstances and
     * findTasks, which return IDs only.
     */
    public ComplexProcessQuery createProcessQuery();

    /**
     * Queries made here go to the CompoundProcessQuery overloads, which return loaded objects or,
     * with p_countOnly, just the count.
     */
    public CompoundProcessQuery createCompoundQuery();

    /** Returns the IDs of the matching process instances */
    public String[] findProcessInstances(ComplexProcessQuery p_query) throws WorkflowException;

    /** Finds the matching process instances; with p_countOnly only the count is filled */
    public ObjectsFound findProcessInstances(CompoundProcessQuery p_query, boolean p_countOnly) throws WorkflowException;

    /** Returns the IDs of the matching tasks */
    public String[] findTasks(ComplexProcessQuery p_query) throws WorkflowException;

    /** Finds the matching tasks; with p_countOnly only the count is filled */
    public ObjectsFound findTasks(CompoundProcessQuery p_query, boolean p_countOnly) throws WorkflowException;
}
