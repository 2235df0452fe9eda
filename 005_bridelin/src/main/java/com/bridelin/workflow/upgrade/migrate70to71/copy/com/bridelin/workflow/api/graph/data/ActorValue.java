package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data;

/** Represents a variable holding a principal: a user, a group or an ability
 */
public interface ActorValue extends VariableValue {

    /**
     * Principal ID only; its kind comes separately from getPrincipalType.
     */
    public String getPrincipalID();

    /** Returns "USER", "GROUP" or "ABILITY" */
    public String getPrincipalType();
}
