package com.bridelin.workflow.api.engine;

import com.bridelin.workflow.api.WorkflowException;

/**
 * A principal taking part in a running activity in a role.
 */
public interface Actor
{
    /**
     * Returns the ID of the actor.
     */
    public String getID() throws WorkflowException;

    /**
     * Returns the role the actor has in the activity.
     */
    public String getRole() throws WorkflowException;

    /** Returns the actor type code */
    public int getType();

    /**
     * Returns the principal ID of the actor.
     */
    public String getPrincipalID();
}
