package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util.WorkflowXmlConstants;

/**
 * A variable of a process definition: its name, type and default value.
 */
public interface VariableDefinition extends GraphElement, WorkflowXmlConstants
{

    /** Returns the type name, one of the VariableValue *_VALUE_TYPE constants */
    public String getVariableType();

    public VariableValue getDefaultValue() throws WorkflowException;

    public void setDefaultValue(VariableValue p_value) throws WorkflowException;
}
