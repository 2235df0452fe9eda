package com.bridelin.workflow.api.docflow;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.api.graph.exe.VariableContextInstance;

import java.sql.Timestamp;

/**
 * A task of a workflow instance, as seen by the users working on it.
 */
public interface WorkflowTaskInstance
{
    /**
     * General task state. The names are stored, so they must not change.
     */
    public static enum TaskStatus
    {
        TASK_RUNNING,
        TASK_COMPLETED,
        TASK_ABORTED,
        /**
         * Set by setErrorStatus; getErrorReason then gives the reason.
         */
        TASK_ERROR
    };

    /**
     * Returns the ID of the task.
     */
    public String getID() throws WorkflowException;

    /** Returns the name of the workflow step (graph node) of the task */
    public String getNodeName() throws WorkflowException;

    /**
     * Returns the ID of the workflow step of the task.
     */
    public int getStepID() throws WorkflowException;

    /** Returns the name of the task type */
    public String getTaskTypeName() throws WorkflowException;

    /**
     * Returns the workflow instance the task belongs to.
     */
    public WorkflowInstance getWorkflowInstance() throws WorkflowException;

    /**
     * Returns the variables of the task.
     */
    public VariableContextInstance getVariableContext() throws WorkflowException;

    /**
     * Returns the runtime data of the task.
     */
    public TaskRuntimeData getTaskRuntimeData();

    /**
     * Returns the comments users added to the task.
     */
    public DocflowComments getComments() throws WorkflowException;

    /** Returns the principal ID the task's actions are executed as */
    public String getExecutionUser() throws WorkflowException;

    /**
     * Returns when the task started.
     */
    public Timestamp getStartTime() throws WorkflowException;

    /**
     * Returns when the task ended.
     */
    public Timestamp getEndTime() throws WorkflowException;

    /**
     * Returns the date the task is due by; isLate tells whether it has passed.
     */
    public Timestamp getDueDate() throws WorkflowException;

    /** Returns true if the task is past its due date */
    public boolean isLate() throws WorkflowException;

    /** Assigns the task to another actor */
    public void reassign(ActorValue p_newActor) throws WorkflowException;

    /**
     * Returns the actor the task is assigned to; reassign changes it.
     */
    public ActorValue getAssignedTo() throws WorkflowException;

    /** Returns the principal ID that completed the task */
    public String getCompletedBy() throws WorkflowException;

    /**
     * Returns the general state of the task.
     */
    public TaskStatus getTaskStatus() throws WorkflowException;

    /** Returns the task-type specific status string */
    public String getSpecificTaskStatus() throws WorkflowException;

    public boolean isInteractive() throws WorkflowException;

    public boolean isVisible() throws WorkflowException;

    /**
     * Marks the task as completed.
     */
    public void setCompleted() throws WorkflowException;

    /** Puts the task in the error state with the given reason */
    public void setErrorStatus(String p_errorReason) throws WorkflowException;

    /**
     * Returns the reason given to setErrorStatus.
     */
    public String getErrorReason() throws WorkflowException;

    public long getUniqueStartTag() throws WorkflowException;

    /** Returns true if the task was delegated to a proxy */
    public boolean wasDelegated() throws WorkflowException;

    /** Returns the actor that last delegated the task */
    public ActorValue getLastDelegator() throws WorkflowException;
}
