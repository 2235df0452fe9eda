package com.bridelin.workflow.api.engine;

/**
 * A policy of a running activity: a class run when a given event occurs.
 */
public interface Policy extends WorkflowObjectBase
{
    /**
     * Returns the name of the event that runs the policy.
     */
    public String getEventName();

    /**
     * Returns the name of the class run on the event.
     */
    public String getClassName();
}
