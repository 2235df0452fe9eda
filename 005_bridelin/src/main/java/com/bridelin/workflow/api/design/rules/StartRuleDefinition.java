package com.bridelin.workflow.api.design.rules;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.rules.conditions.AndDefinition;
import com.bridelin.workflow.api.design.rules.conditions.ConditionDefinition;
import com.bridelin.workflow.api.design.rules.conditions.StateEqualsDefinition;

/**
 * A rule that starts its activity when its condition holds. Assigning a condition
 * replaces the previous one.
 */
public interface StartRuleDefinition
{
    /**
     * Replaces the rule's condition with an AND condition. Part conditions are added through the
     * returned object.
     */
    public AndDefinition assignAndCondition() throws WorkflowException;

    /**
     * Replaces the rule's condition with one that holds while p_activity is in state p_state.
     */
    public StateEqualsDefinition assignStateEqualsCondition(ActivityDefinition p_activity, int p_state) throws WorkflowException;

    /** Returns the condition of the rule, or null */
    public ConditionDefinition getCondition() throws WorkflowException;

    /** Removes the condition of the rule */
    public void removeCondition() throws WorkflowException;
}
