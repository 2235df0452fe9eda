package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data;

import com.bridelin.workflow.api.WorkflowException;

/** Represents a boolean, yes/no value
 */
public interface BooleanValue extends VariableValue {

    /** Returns a boolean */
    public boolean getBooleanVal();

    /** Sets a boolean */
    public void setBooleanVal(boolean booleanVal) throws WorkflowException;
}
