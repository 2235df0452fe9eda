package com.bridelin.workflow.api.graph.data;

import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.WorkflowException;

/** Represents a variable holding a principal: a user, a group or an ability
 */
public interface ActorValue extends VariableValue {

    /**
     * Makes the value a user with the given principal ID.
     */
    public void setUserPrincipalID(String p_principalID) throws WorkflowException;

    /**
     * Makes the value a group with the given principal ID.
     */
    public void setGroupPrincipalID(String p_principalID) throws WorkflowException;

    /**
     * Makes the value an ability with the given ID.
     */
    public void setAbilityID(String p_abilityID) throws WorkflowException;

    /**
     * Returns the ID of the principal or ability held.
     */
    public String getPrincipalID();

    /** Returns "USER", "GROUP" or "ABILITY" */
    public String getPrincipalType();

    /**
     * Returns true if the principal is the given one or, for a group or an ability, if the given
     * principal belongs to it.
     */
    public boolean matchesPrincipalID(String p_principalID, Context p_context) throws WorkflowException;
}
