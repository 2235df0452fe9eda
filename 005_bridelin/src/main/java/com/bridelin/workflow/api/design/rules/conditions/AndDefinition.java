package com.bridelin.workflow.api.design.rules.conditions;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.StatusDefinition;

/**
 * A condition combining its part conditions with a logical AND.
 */
public interface AndDefinition extends ConditionDefinition
{
    public ConditionDefinition[] getConditions() throws WorkflowException;

    /**
     * Adds a nested AND condition as a part of this one.
     */
    public AndDefinition addAndCondition() throws WorkflowException;

    public OrDefinition addOrCondition() throws WorkflowException;

    /**
     * Adds a part that holds while p_activity has p_status as a current status.
     */
    public HasCurrentStatusDefinition addHasCurrentStatusCondition(ActivityDefinition p_activity,
        StatusDefinition p_status) throws WorkflowException;

    public StateEqualsDefinition addStateEqualsCondition(ActivityDefinition p_activity, int p_state) throws WorkflowException;

    /**
     * Removes one part condition from this AND.
     */
    public void removeCondition(ConditionDefinition p_condition) throws WorkflowException;
}
