package com.bridelin.webview.workflow.extensibility.def;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.TaskActionBase;
import com.bridelin.workflow.api.docflow.TaskRuntimeData;
import com.bridelin.workflow.api.docflow.WorkflowLogicDefinition;
import com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.api.graph.def.DefinitionFactory;
import com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.docflowjet.WorkflowLogicDefinitionImpl;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds the workflow logic of a template and names the nodes and variables that custom
 * workflow steps create.
 */
public class WorkflowBuilder
{
	/**
	 * Used for every forward transition: start to first step, step to step, last step to end, and
	 * error node back to its step.
	 */
	public static final String DEFAULT_TRANSITION_NAME = "DF_TRANS";
	/**
	 * An action returns this name to go from its step node to that step's error node.
	 */
	public static final String ERROR_TRANSITION_NAME = "ERROR_TRANS";

	/**
	 * Convenience method to get name of a variable that
	 * has been created for the node - delegates to WorkflowLogicDefinition.
	 */
	public static String getRealVariableName(String p_nodeName, String p_baseName)
	{
		return WorkflowLogicDefinition.getRealVariableName(p_nodeName, p_baseName);
	}

	/** Name of the error node that belongs to the node. */
	public static String getErrorNodeName(String p_nodeName)
	{
		// Example: node "node3" gives "ERROR_NODE__node3". PredicateTaskAction builds the same
		// name to find the error node's variables, so both sides must go through this method.
		return ERROR_NODE_NAME_PREFIX + p_nodeName;
	}

	/**
	 * Generates the workflow logic of the template: the steps (<TT>step</TT> elements, in document
	 * order) run one after the other. A step names its task action class in the attribute
	 * <TT>action</TT> (argument in <TT>argument</TT>) and may name its TaskRuntimeData class in
	 * <TT>runtimedata</TT>. Its <TT>&lt;var name="..." type="string|long|integer" global="true|false"&gt;default&lt;/var&gt;</TT>
	 * children declare the variables of its node (or, with global="true", of the workflow) that its
	 * action uses; type long (LongStringValue) is the default. Each step also gets the workflow
	 * variable of its result (step variable "stepResult"). Each step node gets an error node (ErrorTaskRuntimeData) that its action
	 * reaches through ERROR_TRANS; finishing the error task runs the step again.
	 *
	 * @param p_assignee actor of the step tasks and, until the step sets another, of the error tasks
	 */
	public static ProcessDefinition createWorkflowLogic(ExtensibleTemplate p_template, ActorValue p_assignee) throws WorkflowException
	{
		// The unique ID gives each call a definition with its own name.
		ProcessDefinition l_definition = DefinitionFactory.createDefinition(WF_NAME + DefinitionFactory.getUniqueID());
		Node l_last = l_definition.getStartNode();
		NodeList l_steps = p_template.getStepElements();
		for (int i = 0; i < l_steps.getLength(); i++)
		{
			Element l_step = (Element) l_steps.item(i);
			String l_action = l_step.getAttribute("action");
			int l_stepId;
			try
			{
				// A missing id reads as "" and fails here like any non-integer. It is parsed
				// before the action check so that error can name the step.
				l_stepId = Integer.parseInt(l_step.getAttribute("id"));
			}
			catch (NumberFormatException l_ex)
			{
				throw new WorkflowException("Template step without a valid id: " + l_step.getAttribute("id"));
			}
			if (l_action.length() == 0)
			{
				throw new WorkflowException("Template step " + l_stepId + " names no task action");
			}
			String l_runtimeData = l_step.getAttribute("runtimedata");
			// Without runtimedata the step uses the base TaskRuntimeData class.
			if (l_runtimeData.length() == 0)
			{
				l_runtimeData = TaskRuntimeData.class.getName();
			}

			TaskNode l_node = l_definition.addTaskNode(l_definition.generateNodeName());
			WorkflowLogicDefinition.addVariablesToTaskNode(l_definition, l_node.getName(), l_runtimeData,
					WorkflowLogicDefinition.NO_DUE_DAYS, p_assignee, l_action, l_stepId);
			// An absent argument attribute yields an empty string, not null.
			l_node.setTaskActionArgument(l_step.getAttribute("argument"));
			addStepVariables(l_definition, l_node.getName(), l_step);
			// Declared on the workflow, not on the node, with no default. PredicateTaskAction
			// writes "T" or "F" to it under the same step-ID name.
			l_definition.addVariableDefinition(WorkflowLogicDefinition.createStepSpecificVariableName(l_stepId, "stepResult"),
					VariableValue.STRING_VALUE_TYPE, null);
			l_last.makeTransitionToNode(l_node, DEFAULT_TRANSITION_NAME);

			TaskNode l_error = l_definition.addTaskNode(getErrorNodeName(l_node.getName()));
			WorkflowLogicDefinition.addVariablesToTaskNode(l_definition, l_error.getName(),
					ErrorTaskRuntimeData.class.getName(), WorkflowLogicDefinition.NO_DUE_DAYS, p_assignee,
					TaskActionBase.class.getName(), l_stepId);
			// setTaskIntoError writes only variables that exist, so without this declaration the
			// notification would never be stored.
			WorkflowLogicDefinitionImpl.addNodeVariable(l_definition, l_error.getName(), "taskErrorNotification",
					VariableValue.LONG_STRING_VALUE_TYPE, ValueFactory.createLongStringValue(""));
			l_node.makeTransitionToNode(l_error, ERROR_TRANSITION_NAME);
			l_error.makeTransitionToNode(l_node, DEFAULT_TRANSITION_NAME);
			// The chain continues from the step node. The error node is reached only through
			// ERROR_TRANS.
			l_last = l_node;
		}
		// With no steps, the start node leads straight to the end node.
		l_last.makeTransitionToNode(l_definition.getEndNode(), DEFAULT_TRANSITION_NAME);
		return l_definition;
	}

	/** Declares the variables of the <TT>var</TT> children of the step element. */
	private static void addStepVariables(ProcessDefinition p_definition, String p_nodeName, Element p_step) throws WorkflowException
	{
		for (org.w3c.dom.Node l_child = p_step.getFirstChild(); l_child != null; l_child = l_child.getNextSibling())
		{
			// Only direct var children count. Deeper var elements and other children are ignored.
			if (!(l_child instanceof Element) || !"var".equals(((Element) l_child).getTagName()))
				continue;
			Element l_var = (Element) l_child;
			String l_type = l_var.getAttribute("type");
			String l_text = l_var.getTextContent();
			String l_valueType;
			VariableValue l_value;
			if ("integer".equals(l_type))
			{
				l_valueType = VariableValue.INTEGER_VALUE_TYPE;
				// Blank text gives no default. Other text is trimmed and must be an int, or a
				// NumberFormatException escapes unchecked.
				l_value = (l_text.trim().length() == 0) ? null : ValueFactory.createIntegerValue(Integer.parseInt(l_text.trim()));
			}
			else if ("string".equals(l_type))
			{
				l_valueType = VariableValue.STRING_VALUE_TYPE;
				// String text is kept untrimmed, whitespace included.
				l_value = ValueFactory.createStringValue(l_text);
			}
			else
			{
				// Absent or unknown types, such as "long", end up here as long strings.
				l_valueType = VariableValue.LONG_STRING_VALUE_TYPE;
				l_value = ValueFactory.createLongStringValue(l_text);
			}
			String l_name = l_var.getAttribute("name");
			// Only the exact value "true" makes a variable global. For globals the first
			// declaration wins, and later ones, including those from other steps, are skipped.
			if (!"true".equals(l_var.getAttribute("global")))
				WorkflowLogicDefinitionImpl.addNodeVariable(p_definition, p_nodeName, l_name, l_valueType, l_value);
			else if (p_definition.getVariableDefinition(l_name) == null)
				p_definition.addVariableDefinition(l_name, l_valueType, l_value);
		}
	}

	private static final String WF_NAME = "DOCFLOW_";
	private static final String ERROR_NODE_NAME_PREFIX = "ERROR_NODE__";

	private WorkflowBuilder() { }
}
