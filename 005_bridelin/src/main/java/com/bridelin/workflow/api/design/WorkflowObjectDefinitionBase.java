package com.bridelin.workflow.api.design;

import com.bridelin.workflow.api.WorkflowException;

/**
 * Common part of all workflow design objects: a label and a description.
 */
public interface WorkflowObjectDefinitionBase
{
    /** Returns the label of this definition */
    public String getLabel() throws WorkflowException;

    /** Sets the label of this definition */
    public void setLabel(String p_label);

    /** Returns the description of this definition */
    public String getDescription();

    /** Sets the description of this definition */
    public void setDescription(String p_description);
}
