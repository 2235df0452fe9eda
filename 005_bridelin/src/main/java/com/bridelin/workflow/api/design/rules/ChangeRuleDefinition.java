package com.bridelin.workflow.api.design.rules;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.rules.actions.ActionDefinition;
import com.bridelin.workflow.api.design.rules.actions.ChangeStateDefinition;

/**
 * A rule that performs an action on its activity when its condition holds.
 */
public interface ChangeRuleDefinition extends StartRuleDefinition
{
    /** Returns the action of the rule, or null */
    public ActionDefinition getAction() throws WorkflowException;

    /**
     * Sets the rule's action to one that puts the activity into state p_state.
     */
    public ChangeStateDefinition assignChageStateAction(int p_state) throws WorkflowException;
}
