package com.bridelin.workflow.api.engine;

import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.rules.ChangeRule;
import com.bridelin.workflow.api.engine.rules.StartRule;

import java.sql.Timestamp;

/**
 * A running activity of a process.
 */
public interface Activity extends WorkflowObjectBase
{
    /**
     * Returns the ID of the activity.
     */
    public String getId();

    /** Returns the context the activity was loaded in */
    public Context getContext();

    /**
     * Returns the operand with the given label.
     */
    public Operand getOperand(String p_label) throws WorkflowException;

    public Operand[] getOperands() throws WorkflowException;

    /**
     * Returns all statuses the activity can hold.
     */
    public Status[] getStatuses() throws WorkflowException;

    /**
     * Returns the statuses the activity holds now.
     */
    public Status[] getCurrentStatuses() throws WorkflowException;

    /**
     * Adds a status to the ones the activity holds now.
     */
    public void addCurrentStatus(Status p_status) throws WorkflowException;

    /**
     * Removes a status from the ones the activity holds now.
     */
    public void removeCurrentStatus(Status p_status) throws WorkflowException;

    /**
     * Replaces the statuses the activity holds now.
     */
    public void setCurrentStatuses(Status[] p_statuses) throws WorkflowException;

    /**
     * Adds an actor for the given ability in the given role, and returns it.
     */
    public Actor addAbilityActor(String p_abilityID, String p_role) throws WorkflowException;

    public Actor[] getActors();

    /**
     * Returns the child activity with the given label.
     */
    public Activity getActivity(String p_label) throws WorkflowException;

    public Activity[] getActivities() throws WorkflowException;

    public Policy[] getPolicies() throws WorkflowException;

    /** Returns the state code of the activity */
    public int getState();

    /**
     * Returns the parent activity.
     */
    public Activity getParent() throws WorkflowException;

    public Timestamp getStartTimestamp();

    public Timestamp getStopTimestamp();

    public StartRule[] getStartRules() throws WorkflowException;

    public ChangeRule[] getChangeRules() throws WorkflowException;

    /**
     * Returns the process at the root of the activity tree.
     */
    public Process getRootProcess() throws WorkflowException;

    public Timer[] getTimers() throws WorkflowException;

    /** Marks the activity as done */
    public void setDone() throws WorkflowException;

    public void stop() throws WorkflowException;

    public void start() throws WorkflowException;

    /** Reloads the activity from the engine */
    public void refresh() throws WorkflowException;
}
