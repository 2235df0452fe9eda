/*
 * Exposes a workflow's public variables to API callers, with write permission decided by the
 * process part that created this view. Reads, alias calls and task-link calls go straight to the
 * workflow holder. setVariable first asks isReadOnly and refuses the write with
 * TaskAlreadyCompletedException. setVariableInternally writes the same way but skips that check.
 */
package com.bridelin.workflow.graph.exejetimpl;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.TaskAlreadyCompletedException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.api.graph.exe.VariableContextInstance;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.jetengine.instances.ProcessBase;
import com.bridelin.workflow.jetengine.instances.Workflow;

public class VariableContextInstanceImpl implements VariableContextInstance
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/exejetimpl/VariableContextInstanceImpl.java#10 $");
    }
	private Workflow m_variableHolder;
	private ProcessBase m_instantiator;

	public VariableContextInstanceImpl(ProcessBase p_instantiator,Workflow p_variableHolder)
	{
	    m_variableHolder = p_variableHolder;
	    m_instantiator = p_instantiator;
	}
	public VariableValue getVariable(String p_name) throws WorkflowException
	{
		// Reads only PUBLIC visibility, passing null as the third argument.
		return m_variableHolder.getVariableValue(VariableStorage.Visibility.PUBLIC,p_name,null);
	}
	public boolean hasVariable(String p_name) throws WorkflowException
	{
		return m_variableHolder.hasVariable(VariableStorage.Visibility.PUBLIC,p_name);
	}
	public void setSearchingAlias(String p_variableName, String p_alias) throws WorkflowException
	{
		m_variableHolder.setSearchingAliasForVariableName(p_variableName,p_alias);
	}
	public void interconnectVariableWithTask(String p_variableName, String p_taskId) throws WorkflowException
	{
	    m_variableHolder.interconnectVariableWithTask(p_variableName,p_taskId);
	}
	public String getSearchingAlias(String p_variableName) throws WorkflowException
	{
	    return m_variableHolder.getSearchingAliasForVariableName(p_variableName);
	}

    public boolean isReadOnly() throws WorkflowException
    {
        //technical instances can really write variables
        if (m_variableHolder.isTechnicalInstance())
            return false;

        // For other instances, the view is read-only exactly when the instantiator reports that it
        // cannot write variables.
        return !m_instantiator.canWriteVariables();
    }
    public void setVariableInternally(String p_name, VariableValue p_value) throws WorkflowException
    {
        m_variableHolder.setVariableValue(VariableStorage.Visibility.PUBLIC,p_name,p_value);
    }
	public void setVariable(String p_name, VariableValue p_value) throws WorkflowException
	{
		// A read-only view reports the write as TaskAlreadyCompletedException, and nothing is
		// stored.
		if (isReadOnly())
		    throw new TaskAlreadyCompletedException();
	    setVariableInternally(p_name, p_value);
	}


}
