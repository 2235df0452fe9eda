package com.bridelin.workflow.api.docflow;

import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.exe.VariableContextInstance;

import java.sql.Timestamp;

/**
 * Represents a workflow instance that is running on a file system entry.
 */
public interface WorkflowInstance
{
    /**
     * Flow running state
     */
    public static enum FlowStatus
    {
        /**
         * DF_RUNNING is the only non-terminal state. The other three mark a workflow that has
         * ended.
         */
        DF_RUNNING,
        DF_COMPLETED,
        DF_ABORTED,
        DF_ERROR
    };


    /**
     * Aborts workflow instance
     *
     * @param action is reason for aborting this workflow
     * @throws WorkflowException
     */
    public void abort(String action) throws WorkflowException;


    /**
     * Gets abort reason for this workflow
     *
     * @return returns the reason this workflow was aborted
     * @throws WorkflowException
     */
    public String getAbortReason() throws WorkflowException;


    /**
     * Checks if the workflow is running and one of its tasks is
     * late
     *
     * @return returns if the workflow is running and one of its tasks is late
     * @throws WorkflowException
     */
    public boolean isLate() throws WorkflowException;


    /**
     * Evaluates the workflow and returns whether it is still
     * running or not
     *
     * @return if workflow is running
     * @exception WorkflowException on underlying error
     */
    public boolean isRunning() throws WorkflowException;


    /**
     * This will delete the workflow instance.
     *
     * @throws WorkflowException on underlying error
     */
    public void delete() throws WorkflowException;


    /**
     * Returns the name of the workflow instance
     *
     * @return name of workflow instance
     * @throws WorkflowException
     */
    public String getName() throws WorkflowException;


    /**
     * Gets the user (if any) who intiatied this workflow
     *
     * @return the id of the user who started the workflow
     * @throws WorkflowException
     */
    public String getInitiatorID() throws WorkflowException;


    /**
     * Gets the owner of this workflow
     *
     * @return the principal ID of the owner
     * @throws WorkflowException
     */
    public String getWorkflowOwnerID() throws WorkflowException;


    /**
     * Gets the timestamp of when this workflow was started
     *
     * @return the start time
     * @throws WorkflowException
     */
    public Timestamp getStartTimestamp() throws WorkflowException;


    /**
     * Gets the timestamp when the workflow was completed
     *
     * @return the end time
     * @throws WorkflowException
     */
    public Timestamp getEndTimestamp() throws WorkflowException;


    /**
     * Gets whether this workflow can be aborted
     *
     * @return if this workflow can be aborted
     * @throws WorkflowException
     */
    public boolean canBeAborted() throws WorkflowException;


    /**
     * Gets the current state of this workflow
     *
     * @return the state of the workflow
     * @throws WorkflowException
     */
    public FlowStatus getState() throws WorkflowException;


    /**
     * Gets the entry this workflow instance is running on
     *
     * @return the entry this workflow instance is running on
     * @throws WorkflowException
     */
    public FileSystemEntry getWorkflowTarget() throws WorkflowException;


    /**
     * Gets tasks for this workflow instance. If includeCompleted
     * is true completed tasks are included as well
     *
     * @return the WorkflowTaskInstances started by this workflow instance
     * @throws WorkflowException
     */
    public WorkflowTaskInstance[] getTasks(boolean includeCompleted) throws WorkflowException;


    /**
     * Gets the unique ID of this workflow instance
     *
     * @return the unique ID of this workflow instance
     * @throws WorkflowException
     */
    public String getWorkflowInstanceID() throws WorkflowException;


    /**
     * This returns the current template for this workflow instance
     *
     * @return the current template
     * @throws WorkflowException
     */
    public WorkflowTemplate getTemplate() throws WorkflowException;


    /**
     * Get a user for the execution scope.
     *
     * @see #setExecutionUser
     * @param scope the execution scope
     * @return String userid for the specified execution scope
     * @throws WorkflowException
     */
    public String getExecutionUser(int scope) throws WorkflowException;


    /**
     * Set a user for the execution scope.
     *
     * @see #getExecutionUser
     * @param p_userID use principal_id
     * @param scope the execution scope
     * @throws WorkflowException
     */
    public void setExecutionUser(String p_userID, int scope) throws WorkflowException;


    /**
     * Sets the entry this workflow instance is running on
     *
     * @param p_target the target entry
     * @throws WorkflowException
     */
    public void setWorkflowTarget(FileSystemEntry p_target) throws WorkflowException;


    /**
     * The process definition used to create this instance
     *
     * @return ProcessDefinition for this instance
     * @throws WorkflowException
     */
    public ProcessDefinition getProcessDefinition() throws WorkflowException;


    /**
     * Get the gobal variables
     *
     * @return the global variable context
     * @throws WorkflowException
     */
    public VariableContextInstance getGlobalVariableContext() throws WorkflowException;




    /**
     * This will give the ability to link to instances
     *
     * @param p_workflowInstanceLink will be linked from this instance
     * @throws WorkflowException
     */
    public void linkToWorkflow(WorkflowInstance p_workflowInstanceLink) throws WorkflowException;

    /**
     * This will return a linked to worklfow instance
     *
     * @return to what workflow this workflow instance is linked to
     * @throws WorkflowException
     */
    public WorkflowInstance getLinkedToWorkflow() throws WorkflowException;


    /**
     * Marks this workflow instance as not persistent
     *
     * @throws WorkflowException
     */
    public void setNotPersistent() throws WorkflowException;

}
