package com.bridelin.workflow.api.graph.def;

/**
 * A timer of a task node; when it expires the task leaves by the timer's transition.
 */
public interface TimerDefinition extends GraphElement
{
    /** Returns the name of the transition taken when the timer expires */
    public String getTransitionName();

    /**
     * Sets the name of the transition taken when the timer expires.
     */
    public void setTansitionName(String p_transitionName);

    /** Returns the principal ID the expiry is executed as */
    public String getExecutionUser();

    /**
     * Sets the principal ID the expiry is executed as.
     */
    public void setExecutionUser(String p_principalID);
}
