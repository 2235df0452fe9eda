package com.bridelin.workflow.api.design;

import com.bridelin.workflow.api.WorkflowException;

/**
 * A principal (user, group or ability) taking part in an activity in a role.
 */
public interface ActorDefinition
{
    /** Returns the ID of the principal */
    public String getID() throws WorkflowException;

    /** Returns the role of the actor */
    public String getRole() throws WorkflowException;

    /** Returns the actor type code */
    public int getType();

    /** Returns the ID of the principal */
    public String getPrincipalID();
}
