package com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.docflow.WorkflowLogicDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.DefinitionFactory;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.TaskNode;

/**
 * Class that enables adding custom workflow logic
 * to an existing or new process definition.
 * This is used for document flow workflows.
 */
public class WorkflowBuilder
{
	/**
	 * Constants for default transition names.
	 */
	public static final String DEFAULT_TRANSITION_NAME = "DF_TRANS";
	public static final String IF_THEN_TRANSITION_NAME = "THEN_TRANS";
	public static final String IF_ELSE_TRANSITION_NAME = "ELSE_TRANS";

	/**
	 * Empty definition creation.
	 */
	public WorkflowBuilder() throws WorkflowException
	{
		this(WF_NAME + DefinitionFactory.getUniqueID());
	}

	/**
	 * Empty definition creation.
	 */
	public WorkflowBuilder(String p_definitionName) throws WorkflowException
	{
		m_definition = DefinitionFactory.createDefinition(p_definitionName);
	}

	/**
	 * Start adding custom workflow logic for the step in progress. Calling this twice
	 * for one step results in exception. Creates the step result variable and
	 * returns the name of the node where to put the logic to.
	 */
	public String startAddingCustomStepLogic(CustomStepBase p_step)
		throws WorkflowException
	{
		// The step must be the one addWorkflowLogic set as in progress, and start may not be
		// called again before finish.
		if ((p_step.getStepID() != m_customInProgess.getStepID()) || m_customStarted)
		{
			throwInvalidUse(p_step, "Call startAddingCustomStepLogic at the beginning");
		}
		// Once finish has set the last custom node, start cannot be called again for this step.
		if (m_lastCustom != null)
		{
			throwInvalidUse(p_step, "Call startAddingCustomStepLogic at the beginning ONLY");
		}
		m_customStarted = true;
		m_definition.addVariableDefinition(getResultVariableNameForCurrentStep(),
				"com.bridelin.workflow.api.graph.data.BooleanValue", null);
		// The custom logic hangs off the node where the previous step ended.
		return m_lastNode.getName();
	}

	/**
	 * Finish adding logic started by startAddingCustomStepLogic. Calling this twice in one
	 * builder results in exception. The definition is validated here, with a temporary
	 * transition from the given last node to the end node if none exists.
	 * This must be called at the end to indicate the definition logic has been
	 * already built.
	 */
	public void finishAddingCustomStepLogic(String p_lastNodeName)
		throws WorkflowException
	{
		if (!m_customStarted)
		{
			throwInvalidUse(m_customInProgess, "Call startAddingCustomStepLogic first");
		}
		if (!m_definition.hasNode(p_lastNodeName))
		{
			throwInvalidUse(m_customInProgess,
					"The node " + p_lastNodeName + " does not exist in finishAddingCustomStepLogic");
		}
		m_lastCustom = m_definition.getNode(p_lastNodeName);
		m_customStarted = false;
		// Validation needs a path to the end node, so one is added only for the check and removed
		// afterwards if it was not already there.
		boolean transitionToEndNodeExisted = true;
		if (m_lastCustom.getLeavingTransitionToNode(m_definition.getEndNode()) == null)
		{
			m_lastCustom.makeTransitionToNode(m_definition.getEndNode());
			transitionToEndNodeExisted = false;
		}
		String l_validate = m_definition.validate();
		// An empty string from validate means the definition is valid.
		if (!"".equals(l_validate))
		{
			XSSLog.log(53, "WorkflowBuilder:117", "The following definition was generated using extensibility framework but could not be validated.\n Error: " + l_validate);
			throwInvalidUse(m_customInProgess, "There was a validation error. Check the conditions that must apply for the workflows. Error message: " + l_validate);
		}
		if (!transitionToEndNodeExisted)
		{
			// Removed only when this method added it, so a transition that existed before stays.
			m_lastCustom.removeTransition(m_lastCustom.getLeavingTransitionToNode(m_definition.getEndNode()));
		}
	}

	/**
	 * This can be called from inside addWorkflowLogic of a custom step,
	 * after startAddingCustomStepLogic has been called. This creates
	 * a node of the given type, connects it from the previous node (if given)
	 * with the given transition and, for task nodes, creates the task variables.
	 * Task nodes need a task action class extending ExtensibleTaskAction and
	 * optionally a runtime data class extending ExtensibleTaskRuntimeData; fork
	 * and join nodes accept neither and no actor. If the error node should also
	 * be created for a task node, it is generated automatically, named by
	 * getErrorNodeName and connected back to the new node.
	 */
	public Node addNode(int p_nodeTypeID, String p_previousNodeName, String p_transitionName,
		String p_runtimeDataClassName, String p_taskActionClassName, ActorValue p_defaultAssignedTo,
		int p_dueDays, boolean p_createErrorNode)
		throws WorkflowException
	{
		try
		{
			Node l_newNode = null;
			if (!m_customStarted)
			{
				throwInvalidUse(m_customInProgess, "Call startAddingCustomStepLogic first");
			}
			// The private error type is allowed here because addNode calls itself with it when
			// building error nodes.
			if ((p_nodeTypeID != NT_FORK_NODE) && (p_nodeTypeID != NT_JOIN_NODE) &&
					(p_nodeTypeID != NT_TASK_NODE) && (p_nodeTypeID != NT_TASK_ERROR_NODE))
			{
				throwInvalidUse(m_customInProgess, "Invalid node type in addNode");
			}
			if (p_previousNodeName == null)
			{
				p_previousNodeName = "";
			}
			// An empty previous name means the new node is left unconnected.
			if ((m_definition.getNode(p_previousNodeName) == null) && !"".equals(p_previousNodeName))
			{
				throwInvalidUse(m_customInProgess, "Invalid previous node name in addNode");
			}
			if ((p_transitionName == null) || "".equals(p_transitionName))
			{
				p_transitionName = DEFAULT_TRANSITION_NAME;
			}
			if ((p_nodeTypeID == NT_FORK_NODE) || (p_nodeTypeID == NT_JOIN_NODE))
			{
				if ((p_runtimeDataClassName != null) && (p_runtimeDataClassName.length() > 0))
				{
					throwInvalidUse(m_customInProgess, "Runtime class acceptable only for TaskNode.");
				}
				if ((p_taskActionClassName != null) && (p_taskActionClassName.length() > 0))
				{
					throwInvalidUse(m_customInProgess, "Task action class acceptable only for TaskNode.");
				}
				if (p_defaultAssignedTo != null)
				{
					throwInvalidUse(m_customInProgess, "Only TaskNode can be assigned to an actor. In this case actor must be null.");
				}
			}
			else
			{
				if ((p_taskActionClassName == null) || (p_taskActionClassName.length() == 0))
				{
					throwInvalidUse(m_customInProgess, "Task action class missing for TaskNode.");
				}
			}

			// Check correctness of the arguments.
			if (p_runtimeDataClassName == null)
			{
				p_runtimeDataClassName = "";
			}
			if (!p_runtimeDataClassName.equals(""))
			{
				Class l_runtimeClass = null;
				try {
					l_runtimeClass = Class.forName(p_runtimeDataClassName);
				} catch (ClassNotFoundException e) {
					throwInvalidUse(m_customInProgess,
						"Cannot find runtime class " + p_runtimeDataClassName);
				}
				// Checked against the class found by name, so a moved base class ends in the
				// ClassNotFoundException handler below.
				if (!Class.forName("com.bridelin.webview.workflow.extensibility.def.ExtensibleTaskRuntimeData").
						isAssignableFrom(l_runtimeClass))
				{
					throwInvalidUse(m_customInProgess, "Runtime class " + p_runtimeDataClassName
						+ " not descendant of ExtensibleTaskRuntimeData");
				}
			}
			if ((p_taskActionClassName != null) && (p_taskActionClassName.length() > 0))
			{
				Class l_taskClass = null;
				try {
					l_taskClass = Class.forName(p_taskActionClassName);
				} catch (ClassNotFoundException e) {
					throwInvalidUse(m_customInProgess, "Cannot find task action class "
        				+ p_taskActionClassName);
				}

				if (!Class.forName("com.bridelin.webview.workflow.extensibility.exe.ExtensibleTaskAction").
						isAssignableFrom(l_taskClass))
				{
					throwInvalidUse(m_customInProgess, "Task action class " + p_taskActionClassName
						+ " not descendant of ExtensibleTaskAction");
				}
			}

			// Create the nodes.
			if (p_nodeTypeID == NT_FORK_NODE)
			{
				l_newNode = m_definition.addForkNode(m_definition.generateNodeName());
			}
			else if (p_nodeTypeID == NT_JOIN_NODE)
			{
				l_newNode = m_definition.addJoinNode(m_definition.generateNodeName());
			}
			else if (p_nodeTypeID == NT_TASK_ERROR_NODE)
			{
				// The error node name comes from its previous node, so getNodeNameFromErrorNode
				// can recover the task node later.
				l_newNode = m_definition.addTaskNode(getErrorNodeName(p_previousNodeName));
			}
			else if (p_nodeTypeID == NT_TASK_NODE)
			{
				l_newNode = m_definition.addTaskNode(m_definition.generateNodeName());
				// Create the error node and the transition from it.
				if (p_createErrorNode)
				{
					// The recursive call connects the task node to its error node with
					// ERROR_TRANS; the line after leads the error node back to the task node.
					Node l_errorNode = addNode(NT_TASK_ERROR_NODE, l_newNode.getName(),
						ERROR_TRANSITION_NAME, "com.bridelin.webview.workflow.extensibility.def.ErrorTaskRuntimeData",
						"com.bridelin.webview.workflow.extensibility.exe.ExtensibleTaskAction",
						null, p_dueDays, false);
					// Error nodes are never given their own error node, since the recursive call
					// passes false.
					l_errorNode.makeTransitionToNode(l_newNode, DEFAULT_TRANSITION_NAME);
				}
			}
			// Connect with the previous node.
			if (!p_previousNodeName.equals(""))
			{
				m_definition.getNode(p_previousNodeName).makeTransitionToNode(l_newNode, p_transitionName);
			}

			// Create the variables.
			if ((p_nodeTypeID == NT_TASK_NODE) || (p_nodeTypeID == NT_TASK_ERROR_NODE))
			{
				WorkflowLogicDefinition.addVariablesToTaskNode(m_definition, l_newNode.getName(),
					p_runtimeDataClassName, p_dueDays, p_defaultAssignedTo,
					p_taskActionClassName, m_customInProgess.getStepID());
			}

			// Return.
			return l_newNode;
		} catch (ClassNotFoundException e) {
			WorkflowException t = new WorkflowException("Some class has probably changed location");
			t.initCause(e);
			throw t;
		}
	}

	/**
	 * Method that adds an unconnected no-op task node.
	 */
	public TaskNode addNoopNode()
		throws WorkflowException
	{
		// A due days value of -1 and no actor are passed; the node gets no previous node, so the
		// caller must connect it.
		return (TaskNode) addNode(NT_TASK_NODE, "", "", "",
			"com.bridelin.webview.workflow.extensibility.exe.NoopAction",
			null, -1, false);
	}

	/**
	 * Create a new variable for this node - this is just a
	 * convenience method.
	 */
	public void addNodeVariable(String p_nodeName, String p_baseName, String p_variableType,
		VariableValue p_defaultValue)
		throws WorkflowException
	{
		if (!m_customStarted)
		{
			throwInvalidUse(m_customInProgess, "Call startAddingCustomStepLogic first");
		}
		if (!m_definition.hasNode(p_nodeName))
		{
			throwInvalidUse(m_customInProgess, "Node " + p_nodeName + " not defined, "
				+ "cannot add variable to it.");
		}
		m_definition.addVariableDefinition(getRealVariableName(p_nodeName, p_baseName),
			p_variableType, p_defaultValue);
	}

	/**
	 * This can be called for variables the node does not have, therefore
	 * utilizing the step ID as prefix is the convention.
	 */
	public void addStepVariable(int p_stepID, String p_baseName, String p_variableType,
		VariableValue p_defaultValue)
		throws WorkflowException
	{
		m_definition.addVariableDefinition(getStepSpecificVariableName(p_stepID, p_baseName),
			p_variableType, p_defaultValue);
	}

	/**
	 * Add transition between two nodes.
	 */
	public void connectNodesWithTransition(String p_fromNodeName,
		String p_toNodeName, String p_transitionName) throws WorkflowException
	{
		if (!m_customStarted)
		{
			throwInvalidUse(m_customInProgess, "Call startAddingCustomStepLogic first");
		}
		if (!m_definition.hasNode(p_fromNodeName))
		{
			throwInvalidUse(m_customInProgess, "Node " + p_fromNodeName + " not defined, "
				+ "cannot make transition.");
		}
		if (!m_definition.hasNode(p_toNodeName))
		{
			throwInvalidUse(m_customInProgess, "Node " + p_toNodeName + " not defined, "
				+ "cannot make transition.");
		}
		if ((p_transitionName == null) || "".equals(p_transitionName))
		{
			p_transitionName = DEFAULT_TRANSITION_NAME;
		}
		m_definition.getNode(p_fromNodeName).makeTransitionToNode(
			m_definition.getNode(p_toNodeName), p_transitionName);
	}

	/**
	 * Construct the error node name.
	 */
	public static String getErrorNodeName(String p_nodeName)
	{
		// For example, node "N5" gives "ERROR_NODE__N5".
		return ERROR_NODE_NAME_PREFIX + p_nodeName;
	}

	/**
	 * Convenience method to get name of a variable that
	 * has been created for the node - delegates to WorkflowLogicDefinition.
	 */
	public static String getRealVariableName(String p_nodeName, String p_baseName)
	{
		return WorkflowLogicDefinition.getRealVariableName(p_nodeName, p_baseName);
	}

	/**
	 * Convenience method to get name of a variable that
	 * has been created for the step result - delegates to WorkflowLogicDefinition.
	 */
	public static String getRealStepResultVariableName(int p_stepID)
	{
		String l_stepResultVariableName = "";
		l_stepResultVariableName = WorkflowLogicDefinition.createStepSpecificVariableName(p_stepID, VARIABLE_STEP_RESULT);
		return l_stepResultVariableName;
	}

	/**
	 * Return the name of the node based on the name of error node.
	 */
	public static String getNodeNameFromErrorNode(String p_errorNodeName)
	{
		// Returns the empty string for names without the prefix, never null.
		if (p_errorNodeName.startsWith(ERROR_NODE_NAME_PREFIX))
		{
			return p_errorNodeName.substring(ERROR_NODE_NAME_PREFIX.length());
		}
		return "";
	}

	/**
	 * This should be called only when some additional work has to be done on
	 * the definition - when done, call validate.
	 */
	public ProcessDefinition getProcessDefinition()
	{
		return m_definition;
	}

	/**
	 * Method that given a class name instantiates it with given base. If it does not work,
	 * it outputs null.
	 */
	public static Object instantiate (String p_className, Class p_baseClass)
	{
		Class l_class;
		try {
			// Every failure (missing class, wrong base, no public no-argument constructor) yields
			// null rather than an exception.
			l_class = Class.forName(p_className);
		} catch (ClassNotFoundException e) {
			return null;
		}
		if (!p_baseClass.isAssignableFrom(l_class))
		{
			return null;
		}
		try {
			Object l_instance = l_class.newInstance();
			return l_instance;
		} catch (InstantiationException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	/**
	 * Create the workflow logic for given steps.
	 */
	void generateWorkflow(ExtensibleTemplate p_template, String p_label) throws WorkflowException
	{
		// Define the definition.
		ProcessDefinition l_def = m_definition;
		l_def.setLabel(p_label);
		m_lastNode = l_def.getStartNode();

		// Add all worflow piece.
		addWorkflowLogic(p_template.getRoot());
		// Only the final node is joined to the end node; if it already leads there, no second
		// transition is added.
		if (m_lastNode.getLeavingTransitionToNode(m_definition.getEndNode()) == null)
		{
			m_lastNode.makeTransitionToNode(m_definition.getEndNode(), DEFAULT_TRANSITION_NAME);
		}
	}

	/**
	 * Add the workflow logic for given sequence of steps (either from the main body or
	 * from THEN/ELSE block).
	 */
	void addWorkflowLogic(StepGroup p_group) throws WorkflowException
	{
		StepBase[] l_steps = p_group.getSteps();
		for (int i = 0; i < p_group.getNumberOfSubsteps(); ++i)
		{
			if (l_steps[i] instanceof Step)
			{
				// Handle the step.
				Step l_step = (Step) l_steps[i];
				// State is reset for every step so that start and finish are checked per step.
				m_customStarted = false;
				m_lastCustom = null;
				CustomStepBase l_curr = l_step.getStepData();
				m_customInProgess = l_curr;
				((Step) l_steps[i]).getStepData().addWorkflowLogic(this);
				// The step must not swap the builder's current step while adding its logic.
				if (m_customInProgess != l_curr)
				{
					throwInvalidUse(m_customInProgess,
						"The custom step workflow logic addition was not successful");
				}
				// The step must have called finish, which sets the last custom node and clears the
				// started flag.
				if (m_customStarted || (m_lastCustom == null))
				{
					throwInvalidUse(m_customInProgess, "Call finishAddingCustomStepLogic before you return from addWorkflowLogic");
				}
				if (!m_definition.hasNode(m_lastCustom.getName()))
				{
					throwInvalidUse(m_customInProgess, "Call finishAddingCustomStepLogic before you return from addWorkflowLogic with correct last node");
				}
				// The next step is chained after the node this step named in finish.
				m_lastNode = m_lastCustom;
				m_lastCustom = null;
			}
			else if (l_steps[i] instanceof IfStep)
			{
				// Handle the if step.
				addWorkflowLogicForIfStep((IfStep) l_steps[i]);
			}
			else if (l_steps[i] instanceof StepGroup)
			{
				addWorkflowLogic((StepGroup) l_steps[i]);
			}
		}
	}

	/**
	 * Create name for the step specific variable.
	 */
	private static String getStepSpecificVariableName(int p_stepId, String p_baseName)
	{
		return WorkflowLogicDefinition.createStepSpecificVariableName(p_stepId, p_baseName);
	}

	/**
	 * Method that treats If step.
	 */
	private void addWorkflowLogicForIfStep(IfStep p_step) throws WorkflowException
	{
		ThenElseStep l_stepThen = p_step.getThen();
		ThenElseStep l_stepElse = p_step.getElse();
		StepGroup l_stepCond = p_step.getConditions();
		// The conditions run first; the decision node reads the result variable of the last
		// condition step, which is still the step in progress.
		addWorkflowLogic(l_stepCond);

		// add the decision node
		Node l_decisionNode = m_definition.addTaskNode(m_definition.generateNodeName());
		m_lastNode.makeTransitionToNode(l_decisionNode, DEFAULT_TRANSITION_NAME);
		((TaskNode) l_decisionNode).setTaskAction(
			"com.bridelin.webview.workflow.extensibility.exe.IfDecisionAction", "");
		((TaskNode) l_decisionNode).setTaskActionArgument(
			WorkflowLogicDefinition.createStepSpecificVariableName(
			m_customInProgess.getStepID(), VARIABLE_STEP_RESULT));
		WorkflowLogicDefinition.addVariablesToServiceNode(m_definition,
			l_decisionNode.getName(), m_customInProgess.getStepID());

		// add the THEN node
		Node l_thenNode = m_definition.addTaskNode(m_definition.generateNodeName());
		// The decision node has two leaving transitions, THEN_TRANS and ELSE_TRANS, which the
		// decision action chooses between.
		l_decisionNode.makeTransitionToNode(l_thenNode, IF_THEN_TRANSITION_NAME);
		((TaskNode) l_thenNode).setTaskAction(
			"com.bridelin.workflow.api.docflow.ServiceNodeAction", "");
		WorkflowLogicDefinition.addVariablesToServiceNode(m_definition,
			l_thenNode.getName(), m_customInProgess.getStepID());

		// get the THEN worklow logic
		m_lastNode = l_thenNode;
		addWorkflowLogic(l_stepThen);
		// Kept so the THEN branch can be joined with the ELSE branch at the shared last node.
		Node l_lastThenNode = m_lastNode;

		// add the ELSE node
		Node l_elseNode = m_definition.addTaskNode(m_definition.generateNodeName());
		// Validation in the ELSE steps runs while the THEN branch's final node has no way out,
		// hence the temporary end transition below.
		m_definition.getNode(l_decisionNode.getName()).makeTransitionToNode(l_elseNode, IF_ELSE_TRANSITION_NAME);
		((TaskNode) l_elseNode).setTaskAction(
			"com.bridelin.workflow.api.docflow.ServiceNodeAction", "");
		WorkflowLogicDefinition.addVariablesToServiceNode(m_definition,
			l_elseNode.getName(), m_customInProgess.getStepID());

		// get the ELSE workflow
		m_lastNode = l_elseNode;

		// while the ELSE logic is built and validated, the last THEN node
		// temporarily leads to the end node; if there is already a transition
		// between the last node and the end node, don't add another one
		boolean transitionToEndNodeExisted = true;
		if(l_lastThenNode.getLeavingTransitionToNode(m_definition.getEndNode()) == null)
		{
			l_lastThenNode.makeTransitionToNode(m_definition.getEndNode(),
				DEFAULT_TRANSITION_NAME);
			transitionToEndNodeExisted = false;
		}
		
		addWorkflowLogic(l_stepElse);

		// Removed again only if it was added here, before the THEN end is joined to the merge
		// node.
		if(!transitionToEndNodeExisted)
			l_lastThenNode.removeTransition(l_lastThenNode.getLeavingTransitionToNode(m_definition.getEndNode()));
		
		Node l_lastElseNode = m_lastNode;

		// add the Last node
		m_lastNode = m_definition.addTaskNode(m_definition.generateNodeName());
		((TaskNode) m_lastNode).setTaskAction(
			"com.bridelin.workflow.api.docflow.ServiceNodeAction", "");
		// Both branches meet in one new service node, which becomes the last node for the steps
		// that follow.
		l_lastThenNode.makeTransitionToNode(m_lastNode,
			DEFAULT_TRANSITION_NAME);
		l_lastElseNode.makeTransitionToNode(m_lastNode,
			DEFAULT_TRANSITION_NAME);
		WorkflowLogicDefinition.addVariablesToServiceNode(m_definition,
			m_lastNode.getName(), m_customInProgess.getStepID());
	}

	/**
	 * Get the name of the variable that stores the result for current step.
	 */
	private String getResultVariableNameForCurrentStep() throws WorkflowException
	{
		if (!m_customStarted)
		{
			throwInvalidUse(m_customInProgess, "Call startAddingCustomStepLogic first");
		}
		return getRealStepResultVariableName(m_customInProgess.getStepID());
	}

	/**
	 * Throwing exception with msg about invalid use of class.
	 */
	private void throwInvalidUse(CustomStepBase p_step, String p_message)
		throws WorkflowException
	{
		// The message names the step class so the offending custom step can be told apart.
		throw new WorkflowException("Invalid use of WorkflowBuilder inside of " +
				p_step.getClass().toString() + ": " + p_message);
	}

	/**
	 * Prefix of all workflow names generated for document flows.
	 */
	private static final String WF_NAME = "DOCFLOW_";

	/**
	 * These constants define how the result of the last step must be named.
	 */
	private static final String VARIABLE_STEP_RESULT = "stepResult";

	/**
	 * The process definition to which another transaction or node will
	 * be added.
	 */
	private ProcessDefinition m_definition = null;

	/**
	 * Last created node. Its name is returned by startAddingCustomStepLogic
	 * and it is set to the node passed to finishAddingCustomStepLogic.
	 */
	private Node m_lastNode = null;

	/**
	 * The flag indicating that custom step logic is being added, i.e.
	 * startAddingCustomStepLogic was called but finishAddingCustomStepLogic not yet.
	 */
	private boolean m_customStarted = false;

	/**
	 * The last node after after the custom logic.
	 */
	private Node m_lastCustom = null;

	/**
	 * The custom step that is being processed with this builder.
	 * This contains the step with it's data.
	 */
	private CustomStepBase m_customInProgess = null;

	/**
	 * Node types accepted by addNode.
	 */
	public static final int NT_FORK_NODE = 2;
	public static final int NT_JOIN_NODE = 4;
	public static final int NT_TASK_NODE = 8;
	/**
	 * Not public: only addNode creates error nodes, and their names come from the previous node.
	 */
	private static final int NT_TASK_ERROR_NODE = 12;

	/**
	 * Prefix for generated error node name - used to construct
	 * error node for proper reuse without change to addNode call.
	 */
	private static final String ERROR_NODE_NAME_PREFIX = "ERROR_NODE__";

public static final String ERROR_TRANSITION_NAME = "ERROR_TRANS";

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/webview/workflow/extensibility/def/WorkflowBuilder.java#6 $");
    }
}
