package com.bridelin.webview.workflow.extensibility.def;

import com.bridelin.workflow.api.docflow.WorkflowLogicDefinition;

/**
 * Naming helpers for the nodes and variables that custom workflow steps create.
 */
public class WorkflowBuilder
{
	/**
	 * Convenience method to get name of a variable that
	 * has been created for the node - delegates to WorkflowLogicDefinition.
	 */
	public static String getRealVariableName(String p_nodeName, String p_baseName)
	{
		return WorkflowLogicDefinition.getRealVariableName(p_nodeName, p_baseName);
	}

	private WorkflowBuilder() { }
}
