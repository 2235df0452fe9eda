package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def;

import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util.WorkflowXmlConstants;

/**
 * A timer of a task node; when it expires the task leaves by the timer's transition.
 */
public interface TimerDefinition extends GraphElement, WorkflowXmlConstants
{
}
