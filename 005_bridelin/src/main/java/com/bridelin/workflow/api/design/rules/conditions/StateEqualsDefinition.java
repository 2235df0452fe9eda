package com.bridelin.workflow.api.design.rules.conditions;

import com.bridelin.workflow.api.design.ActivityDefinition;

/**
 * A condition that holds when an activity is in a given state.
 */
public interface StateEqualsDefinition extends ConditionDefinition
{
    /**
     * The activity whose state is compared with getState.
     */
    public ActivityDefinition getActivity();

    public int getState();

    public void setState(int p_state);
}
