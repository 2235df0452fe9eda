package com.bridelin.workflow.api.design;

import com.bridelin.workflow.api.WorkflowException;

/**
 * A named value (operand) of an activity.
 */
public interface OperandDefinition extends WorkflowObjectDefinitionBase
{
    /** Returns the value of the operand */
    public String getValue() throws WorkflowException;

    /** Sets the value of the operand */
    public void setValue(String p_value) throws WorkflowException;

    /** Returns the long value of the operand */
    public String getLongValue();

    /** Sets the long value of the operand */
    public void setLongValue(String p_value);
}
