package com.bridelin.workflow.api.design;

/**
 * A policy: a class run when a given event occurs on an activity.
 */
public interface PolicyDefinition extends WorkflowObjectDefinitionBase
{
    /** Returns the name of the event that triggers the policy */
    public String getEventName();

    /** Sets the name of the event that triggers the policy */
    public void setEventName(String p_event);

    /** Returns the name of the class run by the policy */
    public String getClassName();

    /** Sets the name of the class run by the policy */
    public void setClassName(String p_className);
}
