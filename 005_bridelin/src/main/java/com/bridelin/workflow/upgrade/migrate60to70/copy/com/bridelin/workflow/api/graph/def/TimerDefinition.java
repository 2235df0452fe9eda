package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def;

/**
 * A timer of a task node; when it expires the task leaves by the timer's transition.
 */
public interface TimerDefinition extends GraphElement
{

    /** Returns the principal ID the expiry is executed as */
    public String getExecutionUser();

    /**
     * Principal ID the expiry runs as; read back by getExecutionUser.
     */
    public void setExecutionUser(String p_principalID);
}
