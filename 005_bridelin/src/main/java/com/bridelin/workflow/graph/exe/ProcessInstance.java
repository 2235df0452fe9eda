package com.bridelin.workflow.graph.exe;

import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.exe.TaskInstance;
import com.bridelin.workflow.api.graph.exe.VariableContextInstance;

import java.sql.Timestamp;
import java.util.Date;

/**
 * A running (or ended) instance of a process definition.
 */
public interface ProcessInstance
{
    public String getId() throws WorkflowException;

    public ProcessDefinition getProcessDefinition() throws WorkflowException;

    /** Returns the variables of the process */
    public VariableContextInstance getVariableContext();

    public Context getContext() throws WorkflowException;

    public void start() throws WorkflowException;

    /** Aborts the process, unless it has already ended */
    public void end() throws WorkflowException;

    /**
     * Separate from end(): end aborts a running process, this is its own operation.
     */
    public void delete() throws WorkflowException;

    /**
     * Once this is true, end() leaves the process as it is.
     */
    public boolean hasEnded() throws WorkflowException;

    public boolean isBeforeStart() throws WorkflowException;

    public Date getStartTime() throws WorkflowException;

    public Date getEndTime() throws WorkflowException;

    /** Returns the running tasks of the process */
    public TaskInstance[] findTasks() throws WorkflowException;

    /** Returns the running, completed and aborted tasks of the process */
    public TaskInstance[] findAllTasks() throws WorkflowException;

    /**
     * Locking is also reached through refreshInstance(true) and
     * RuntimeSessionJet.loadProcessInstance(id, true).
     */
    public void lockProcess() throws WorkflowException;

    public void setPersistent(boolean p_persistent) throws WorkflowException;

    public void setTechnicalInstance(boolean p_value);

    /**
     * The same time can be searched for with ProcessQueryCriterion.retentionTimeInInterval.
     */
    public void setFileRetentionTime(Timestamp p_retentionTime) throws WorkflowException;

    public Timestamp getFileRetentionTime() throws WorkflowException;

    /** Reloads the process, optionally locking it */
    public void refreshInstance(boolean p_withLock) throws WorkflowException;
}
