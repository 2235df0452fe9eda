/*
 * Provides a task action for service nodes. Prepare runs the base preparation and then always
 * continues on the '.anyTransition' edge. Helper methods wrap the base instance as a task instance
 * and use it to resolve node-scoped variable names.
 */
package com.bridelin.workflow.api.docflow;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.TaskAction;
import com.bridelin.workflow.docflowjet.WorkflowTaskInstanceImpl;

public class ServiceNodeAction extends TaskAction
	{
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/workflow/api/docflow/ServiceNodeAction.java#1 $");
		}
	
	public String prepare(String p_argument)
		throws WorkflowException
		{
		super.prepare(p_argument);
		// '.anyTransition' is the convention for finding the outgoing transition automatically.
		return ".anyTransition";
		}

	public final WorkflowTaskInstance getTaskInstance()
		throws WorkflowException
		{
		// Creates a new wrapper around the base instance on each call; nothing is cached.
		return new WorkflowTaskInstanceImpl(getBaseInstance());
		}
	
	public final String getRealVariableName(String p_baseName)
		throws WorkflowException
		{
		// The resolved name depends on both the current node's name and the base name.
		return WorkflowLogicDefinition.getRealVariableName(getTaskInstance().getNodeName(), p_baseName);
		}
	}
