package com.bridelin.workflow.api.engine;

import com.bridelin.workflow.api.WorkflowException;

/**
 * Common part of all objects of a running process: a label and a description.
 */
public interface WorkflowObjectBase
{
    /** Returns the label of the object */
    public String getLabel() throws WorkflowException;

    /** Returns the description of the object */
    public String getDescription();
}
