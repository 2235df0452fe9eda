package com.bridelin.workflow.api.engine;

import com.bridelin.workflow.api.WorkflowException;

/**
 * A named value of a running activity.
 */
public interface Operand extends WorkflowObjectBase
{
    /**
     * Returns the value of the operand.
     */
    public String getValue() throws WorkflowException;

    /** Sets the value and stores it */
    public void setValue(String p_value) throws WorkflowException;

    /**
     * Returns the long string value of the operand.
     */
    public String getLongValue();

    /**
     * Sets the long string value of the operand.
     */
    public void setLongValue(String p_value) throws WorkflowException;
}
