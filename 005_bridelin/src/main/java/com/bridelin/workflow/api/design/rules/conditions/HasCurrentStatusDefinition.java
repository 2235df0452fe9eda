package com.bridelin.workflow.api.design.rules.conditions;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.StatusDefinition;

/**
 * A condition that holds when an activity has a given current status.
 */
public interface HasCurrentStatusDefinition extends ConditionDefinition
{
    /**
     * The activity whose current statuses are checked against getStatus.
     */
    public ActivityDefinition getActivity() throws WorkflowException;

    public StatusDefinition getStatus();

    public void setStatus(StatusDefinition p_status);
}
