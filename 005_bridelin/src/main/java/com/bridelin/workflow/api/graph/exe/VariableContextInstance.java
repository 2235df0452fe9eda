package com.bridelin.workflow.api.graph.exe;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.VariableValue;

/**
 * The variables of a process or of a task.
 */
public interface VariableContextInstance
{
    /** Returns the value of a variable, or null */
    public VariableValue getVariable(String p_name) throws WorkflowException;

    /**
     * Returns true if the context has the named variable.
     */
    public boolean hasVariable(String p_name) throws WorkflowException;

    /** Sets the value of a variable and stores it */
    public void setVariable(String p_name, VariableValue p_value) throws WorkflowException;

    /** Sets the name by which a variable is found in searches */
    public void setSearchingAlias(String p_variableName, String p_alias) throws WorkflowException;

    /**
     * Returns the name by which the variable is found in searches.
     */
    public String getSearchingAlias(String p_variableName) throws WorkflowException;

    /** Makes the variable searchable together with the given task */
    public void interconnectVariableWithTask(String p_variableName, String p_taskId) throws WorkflowException;

    /**
     * Returns true if the variables of the context are read-only.
     */
    public boolean isReadOnly() throws WorkflowException;
}
