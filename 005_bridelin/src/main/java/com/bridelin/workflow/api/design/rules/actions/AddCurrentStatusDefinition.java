package com.bridelin.workflow.api.design.rules.actions;

import com.bridelin.workflow.api.design.StatusDefinition;

/**
 * An action that adds a current status of the activity.
 */
public interface AddCurrentStatusDefinition extends ActionDefinition
{
    /**
     * The status this action adds to the activity.
     */
    public StatusDefinition getStatus();

    public void setStatus(StatusDefinition p_status);
}
