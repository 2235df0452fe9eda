package com.bridelin.workflow.api.graph.exe;

import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.graph.exe.ProcessInstance;

import java.sql.Timestamp;

/**
 * A task of a running process: the work of one task node, assigned to an actor.
 */
public interface TaskInstance
{
    /**
     * Returns the ID of the task.
     */
    public String getID() throws WorkflowException;

    /** Returns the name of the task node the task runs */
    public String getNodeName() throws WorkflowException;

    /**
     * Returns the process instance the task belongs to.
     */
    public ProcessInstance getProcessInstance() throws WorkflowException;

    /** Returns the local variables of the task */
    public VariableContextInstance getVariableContext();

    /**
     * Returns the security context of the task.
     */
    public Context getContext() throws WorkflowException;

    /**
     * Assigns the task to the given actor.
     */
    public void assignTo(ActorValue p_actor) throws WorkflowException;

    /**
     * Returns the actor the task is assigned to.
     */
    public ActorValue getAssignedTo() throws WorkflowException;

    /**
     * Returns true if the task is completed.
     */
    public boolean isCompleted() throws WorkflowException;

    /** Marks the task as completed */
    public void setCompleted() throws WorkflowException;

    /** Marks that the task cannot be completed */
    public void setCannotBeCompleted();

    /** Returns the principal ID that completed the task */
    public String getCompletedBy() throws WorkflowException;

    /**
     * Returns when the task started.
     */
    public Timestamp getStartTime() throws WorkflowException;

    /**
     * Returns when the task ended.
     */
    public Timestamp getEndTime() throws WorkflowException;
}
