package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data;

import com.bridelin.workflow.api.WorkflowException;

/** Represents a particular actor, assigned to a user, a group or a security
 *  ability
 */
public interface ActorValue extends VariableValue {

    /** Indicates a user principal ID type */
    public static final String USER_TYPE = "USER";

    /** Indicates a group principal ID type */
    public static final String GROUP_TYPE = "GROUP";

    /** Indicates an ability type */
    public static final String ABILITY_TYPE = "ABILITY";

    /** Sets the user principal ID */
    public void setUserPrincipalID(String userPrincipalID) throws WorkflowException;

    /** Sets the group principal ID */
    public void setGroupPrincipalID(String groupPrincipalID) throws WorkflowException;

    /** Sets the ability ID */
    public void setAbilityID(String actorAbilityID) throws WorkflowException;

    /** Gets the principal ID or the ability ID */
    public String getPrincipalID();

    /** Gets the ID type -- either USER_TYPE, GROUP_TYPE or ABILITY_TYPE */
    public String getPrincipalType();
}
