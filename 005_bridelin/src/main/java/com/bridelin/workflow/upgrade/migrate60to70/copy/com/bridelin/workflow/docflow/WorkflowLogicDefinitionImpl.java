package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.docflow;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.docflow.WorkflowLogicDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.IntegerValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.StringValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.TimerDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.VariableDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def.VariableDefinitionImpl;

import java.util.HashMap;

/**
 * This class contains the definitions required for the logic of a document flow.
 *
 */
public class WorkflowLogicDefinitionImpl
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/docflow/WorkflowLogicDefinitionImpl.java#7 $");
	}

	public static final String VARIABLE_IS_LATE = "isTaskLate";
	public static final String VARIABLE_DUE_DATE = "dueDate";
	public static final String VARIABLE_RUNTIME_CLASS = "runtimeClass";
	public static final String VARIABLE_TASK_STATUS = "taskStatus";
	public static final String DUE_DATE_TIMER_NAME = "dueDateTimer";
	public static final String VARIABLE_FLOW_STATUS = "flowStatus";
	public static final String VARIABLE_FLOW_IS_LATE = "isFlowLate";
	public static final String VARIABLE_DOCUMENT = "document";
	public static final String VARIABLE_OWNER = "owner";
	public static final String VARIABLE_TEMPLATE_ID = "templateId";
	public static final String VARIABLE_TEMPLATE_ID_SRCH = "templateIdSrch";
	public static final String VARIABLE_ABORT_REASON = "abortReason";
	public static final String VARIABLE_COMMENTS = "comments";
	public static final String VARIABLE_DETACHED = "isDetached";
	public static final String VARIABLE_TEMPLATE_XML = "templateXml";
	public static final String VARIABLE_TEMPLATE_METADATA = "templateMetaXml";
	public static final String VARIABLE_STEP_ID = "stepId";
	public static final String VARIABLE_ERROR_REASON = "taskErrorReason";
	public static final String VARIABLE_STEP_EXECUTION_USER = "stepExecutionUser";
	public static final String VARIABLE_RESERVED = "reservedVar";
	
	public static final String TASK_NODE_SPECIAL = "specialTaskNode_";
	public static final String SPECIAL_TIMER = "specialTaskNodeTimer_";
	public static final String EXEC_ERROR_NODE = "XYT_EXERRNODE___";
	public static final String VARIABLE_ACTOR = "taskActor";

	//Manually specified prefixes
	//Do not change these strings
	//***IMPORTANT***
	public static final String DOCFLOW_VAR_PREFIX = "docflowVar_";
	public static final String DOCFLOW_STEPVAR_PREFIX = "docflowStepVar_";

	//Finish Node/Transition Parameters
	private static final String FINISH_TRANSITION_NAME="finish";
	private static final String FINAL_NODE = "XYT_FINAL___";

	/**
	 * Adds a variable to the given process definition in a special textual manner.
	 * Used when a variable should be associated with a node.
	 *
	 * @param p_definition The process definition.
	 * @param p_nodeName The node name.
	 * @param p_baseName The base name of the variable being added.
	 * @param p_variableType The variable data type.
	 * @param p_defaultValue The default value of the variable.
	 */
	public static void addNodeVariable( ProcessDefinition p_definition, String p_nodeName, String p_baseName, String p_variableType, VariableValue p_defaultValue ) throws WorkflowException {
		p_definition.addVariableDefinition( WorkflowLogicDefinition.getRealVariableName( p_nodeName, p_baseName ),  p_variableType, p_defaultValue );
	}

	/**
	 * Determines if the given flow definition is compatible with the docflows:
	 * the end node must have a single <code>TaskNode</code> predecessor using the
	 * finishing node action, and every <code>TaskNode</code> must have an integer
	 * step ID variable.
	 *
	 * @param p_definition The definition to check.
	 * @return true if the definition is compatible, or false otherwise.
	 */
	public static boolean checkTaskCompatibility( ProcessDefinition p_definition ) throws WorkflowException {
		//check final node
		if ( p_definition.getEndNode().getPredecessorNodes().length != 1 )
			return false;
		if ( !( p_definition.getEndNode().getPredecessorNodes()[0] instanceof TaskNode) )
			return false;

		TaskNode l_task = (TaskNode) p_definition.getEndNode().getPredecessorNodes()[0];
		// A predecessor without a "userTaskAction" variable makes this lookup fail rather than
		// return false. So replaceTaskActions must already have been run on the definition.
		if ( !getUserBaseActionClassName( p_definition, l_task).equals("com.bridelin.workflow.docflow.FinishingNodeAction") )
			return false;

		//check each node to see if it's compatible
		Node[] l_nodes = p_definition.getNodes();
		for ( final Node l_node : l_nodes ) {
			if ( l_node instanceof TaskNode ) {
				VariableDefinition l_var = p_definition.getVariableDefinition( WorkflowLogicDefinition.getRealVariableName( l_node.getName(), VARIABLE_STEP_ID ) );
				if ( l_var == null )
					return false;
				if ( ! ( l_var.getDefaultValue() instanceof IntegerValue) )
					return false;

				// The result of checkStepId is ignored, so a step ID of 0 or less does not make
				// the definition incompatible here.
				checkStepId( l_node.getName(), ((IntegerValue) l_var.getDefaultValue()).getIntVal() );
			}
		}
		return true;
	}

	/**
	 * Adds the special task nodes and the "Final Step" node, which provides finishing
	 * features for the given flow.
	 *
	 * @param p_definition The definition to modify.
	 * @param p_metadata The metadata.
	 * @param p_defaultExecutionUser The default step execution user.
	 * @param p_executionUsersMap The execution users by step ID.
	 */
	public static void addFinalStandardElements( ProcessDefinition p_definition,
	WorkflowTemplateImpl p_metadata, String p_defaultExecutionUser, HashMap<Integer,String> p_executionUsersMap ) throws WorkflowException {
		// Special nodes are added first, so the final node added after them gets no special node
		// in front of it.
		addSpecialTaskNodes( p_definition, p_defaultExecutionUser, p_executionUsersMap );

		//add the finalization node
		TaskNode l_finishNode = p_definition.addTaskNode( FINAL_NODE );
		l_finishNode.setTaskAction( "com.bridelin.workflow.docflow.FinishingNodeAction", "" );
		// A step ID of -1 is the same marker getNodeStepID uses for a node without a step.
		WorkflowLogicDefinition.addVariablesToServiceNode( p_definition, l_finishNode.getName(), -1 );

		// The arriving transitions are redirected before the finish transition exists, so the new
		// finish-to-end transition is not redirected onto itself.
		p_definition.getEndNode().redirectArrivingTransitionsToNode(l_finishNode);
		l_finishNode.makeTransitionToNode( p_definition.getEndNode(), FINISH_TRANSITION_NAME );
	}

	/**
	 * Replaces all the TaskActions in the given process with <code>ExceptionCatcherTaskAction</code>,
	 * storing the original TaskAction in the variables.
	 *
	 * @param p_definition The definition to modify.
	 */
	public static void replaceTaskActions( ProcessDefinition p_definition ) throws WorkflowException {
		for ( final Node l_node : p_definition.getNodes() ) {
			if ( l_node instanceof TaskNode ) {
				String l_taskAction = ((TaskNode) l_node).getTaskAction();
				String l_taskActionArgument = ((TaskNode) l_node).getTaskActionArgument();
				((TaskNode) l_node).setTaskAction( "com.bridelin.workflow.docflow.ExceptionCatcherTaskAction", l_taskActionArgument );
				WorkflowLogicDefinitionImpl.addNodeVariable(p_definition, l_node.getName(), "userTaskAction", "com.bridelin.workflow.api.graph.data.StringValue",
					ValueFactory.createStringValue(l_taskAction));

			}
		}
	}

	/**
	 * Adds the standard flow-wide variable elements to the given flow definition, with
	 * the given template metadata information.
	 *
	 * @param p_definition The definition to modify.
	 * @param p_metadata The metadata.
	 * @param p_templateXml The String XML definition of the template at the time of
	 *   flow construction.
	 * @param p_detachedFromTemplate Should this variable be immediately detached from the
	 *   template (a form flow not associated with a template at flow's creation).
	 */
	public static void addStandardVariables( ProcessDefinition p_definition, WorkflowTemplateImpl p_metadata, String p_templateXml, boolean p_detachedFromTemplate ) throws WorkflowException {
		p_definition.addVariableDefinition(VARIABLE_DETACHED, "com.bridelin.workflow.api.graph.data.BooleanValue", ValueFactory.createBooleanValue(p_detachedFromTemplate));

		((VariableDefinitionImpl)p_definition.addVariableDefinition(VARIABLE_DOCUMENT, "com.bridelin.workflow.api.graph.data.StringValue", null)).setSearchable();

		p_definition.addVariableDefinition(VARIABLE_FLOW_IS_LATE, "com.bridelin.workflow.api.graph.data.BooleanValue", ValueFactory.createBooleanValue(false));
		p_definition.addVariableDefinition(VARIABLE_OWNER, "com.bridelin.workflow.api.graph.data.ActorValue", null);

		String l_idToStore;
		// A detached flow stores an empty template ID, so searches by template ID do not match it.
		if ( p_detachedFromTemplate )
			l_idToStore = "";
		else
			l_idToStore = p_metadata.getID();

		VariableDefinitionImpl l_def = (VariableDefinitionImpl)p_definition.addVariableDefinition(VARIABLE_TEMPLATE_ID_SRCH, "com.bridelin.workflow.api.graph.data.StringValue",
			ValueFactory.createStringValue(l_idToStore));
		l_def.setSearchable();
		((VariableDefinitionImpl)p_definition.addVariableDefinition(VARIABLE_FLOW_STATUS, "com.bridelin.workflow.api.graph.data.StringValue", ValueFactory.createStringValue("DF_RUNNING"))).setSearchable();
		p_definition.addVariableDefinition(VARIABLE_ABORT_REASON, "com.bridelin.workflow.api.graph.data.StringValue", null);
		// saveToXml fails if the metadata has no last-modified time.
		p_definition.addVariableDefinition(VARIABLE_TEMPLATE_METADATA, "com.bridelin.workflow.api.graph.data.StringValue", ValueFactory.createStringValue(p_metadata.saveToXml()));
		p_definition.addVariableDefinition(VARIABLE_TEMPLATE_XML, "com.bridelin.workflow.api.graph.data.LongStringValue", ValueFactory.createLongStringValue(p_templateXml));

		p_definition.addVariableDefinition("reservedVar1", "com.bridelin.workflow.api.graph.data.StringValue", null);
		p_definition.addVariableDefinition("reservedVar2", "com.bridelin.workflow.api.graph.data.StringValue", null);
		p_definition.addVariableDefinition("reservedVar3", "com.bridelin.workflow.api.graph.data.StringValue", null);
		p_definition.addVariableDefinition("reservedVar4", "com.bridelin.workflow.api.graph.data.StringValue", null);
	}

	/**
	 * Adds the execution context error handling node to the given flow definition, and
	 * adds transitions between each special task node and this node.
	 *
	 * @param p_definition The flow to modify.
	 * @param p_context The context used to look up the workflow admin ability.
	 */
	public static void addExecutionContextErrorNode( ProcessDefinition p_definition, final Context p_context ) throws WorkflowException {
		Ability l_ability;
		try {
			// Any lookup failure is rethrown as a WorkflowException before the graph is changed,
			// so the definition stays untouched.
			l_ability = RolesManager.findAbility( "XY_ABILITY_WORKFLOW_ADMIN", VirtualServer.getDefaultVirtualServer(), p_context );
		} catch (BridelinException e) {
			throw new WorkflowException( e );
		}

		//add the error node
		final TaskNode l_errorNode = p_definition.addTaskNode( EXEC_ERROR_NODE );
		WorkflowLogicDefinition.addVariablesToTaskNode( p_definition, l_errorNode.getName(),
			"com.bridelin.workflow.api.docflow.TaskRuntimeData", -1,
				ValueFactory.createActorValue( l_ability.getKey(), "ABILITY" ),
					"com.bridelin.workflow.docflow.SecurityContextErrorAction", -1 );

		//make possible to store exception.
		p_definition.addVariableDefinition("xyt_ex_cf__", "com.bridelin.workflow.api.graph.data.StringValue", null);

		//add transition to the error node for each special node
		final Node[] l_nodes = p_definition.getNodes();
		for ( final Node l_node : l_nodes ) {
			// Only nodes running SpecialTaskAction get the error node links. The error node itself
			// is excluded, because it is added as a task node just above.
			if ( ( l_node instanceof TaskNode )
			&& ( ( (TaskNode)l_node ).getTaskAction().equals( "com.bridelin.workflow.docflow.SpecialTaskAction" ) )
			&& !( (l_node.getName()).equals(EXEC_ERROR_NODE)  ) ) {
				l_node.makeTransitionToNode( l_errorNode, "EXEC_ERROR_TRANS" );
				// The node name goes into the return transition name, which keeps each return path
				// unique. For example, "specialTaskNode_0" gives "EXTRAN__specialTaskNode_0".
				l_errorNode.makeTransitionToNode( l_node, "EXTRAN__" + l_node.getName() );
			}
		}
	}

	/**
	 * Check if there is a StepId which is < 1.
	 *
	 */
	public static boolean checkStepId( final String p_nodeName, int p_stepId ) throws WorkflowException {
		//exec error and final node are exempt from the step ID check
		if ( !p_nodeName.equals(EXEC_ERROR_NODE)
		&& !p_nodeName.equals(FINAL_NODE)
		&& ( p_stepId <= 0 ) )
			return false;

		return true;
	}

	//Returns the class name for the user's custom action of the given Task
	private static String getUserBaseActionClassName( ProcessDefinition p_definition, TaskNode p_task ) throws WorkflowException {
		return ( (StringValue)p_definition.getVariableDefinition( WorkflowLogicDefinition.getRealVariableName( p_task.getName(), "userTaskAction" ) ).
			getDefaultValue() ).getStringVal();
	}

	//Sets the execution user of the given timer and stores it in a step-specific
	//variable if that variable does not exist yet.
	private static void addExecutionUser( int p_stepID, TimerDefinition p_timer, ProcessDefinition p_def, String p_principalID ) throws WorkflowException {
		p_timer.setExecutionUser( p_principalID );
		// Only the first user seen for a step is stored. Later special nodes for the same step
		// still set their own timer user, but they leave the variable alone.
		String l_varName = WorkflowLogicDefinition.createStepSpecificVariableName( p_stepID, VARIABLE_STEP_EXECUTION_USER );
		if ( p_def.getVariableDefinition( l_varName ) == null )
			p_def.addVariableDefinition( l_varName, "com.bridelin.workflow.api.graph.data.StringValue",
				ValueFactory.createStringValue( p_principalID ) );
	}

	private static void addSpecialTaskNodes( ProcessDefinition p_def, String p_defaultExecutionUser, HashMap<Integer,String> p_executionUsersMap ) throws WorkflowException {

		// The index keeps the special node names distinct across the whole definition: 0, 1, 2,
		// and so on.
		int uniqueIndex = 0;
		//iterate through each node's leaving transitions, inserting special nodes
		//where the step context changes

		for ( Node l_node : p_def.getNodes() ) {
			// The leaving transitions are taken as an array before the loop, so the transitions
			// this loop removes and re-adds do not disturb it.
			Transition[] l_transitions = l_node.getLeavingTransitions();
			for ( Transition l_trans : l_transitions ) {
				Node l_nodeTo = l_trans.getTo();
				int l_stepIDFrom = getNodeStepID( p_def, l_node.getName() );
				int l_stepIDTo = getNodeStepID( p_def, l_nodeTo.getName() );

				// A special node goes on a transition only when at least one end has a step ID,
				// the target is not stepless while the source has one, and the step changes or the
				// source is interactive. No special node goes on a transition that leaves an
				// interactive node for a node without a step ID. Transitions between two stepless
				// nodes are never touched.
				if ( ( l_stepIDFrom != -1 || l_stepIDTo != -1 ) && ( l_stepIDFrom == -1 || l_stepIDTo != -1 ) && ( l_stepIDFrom == -1 || l_stepIDTo != l_stepIDFrom || isNodeInteractive(l_node.getName(),p_def) ) && !( isNodeInteractive( l_node.getName(),p_def ) && l_stepIDTo==-1) ) {
					//create special task node here
					l_node.removeTransition(l_trans);

					//make special node
					TaskNode l_specNode = p_def.addTaskNode( TASK_NODE_SPECIAL + uniqueIndex++ );

					l_specNode.setTaskAction( "com.bridelin.workflow.docflow.SpecialTaskAction", "" );

					//reroute the transition through the special node
					l_node.makeTransitionToNode( l_specNode, l_trans.getName() );
					l_specNode.makeTransitionToNode( l_nodeTo, "exec_trans" );

					WorkflowLogicDefinition.addVariablesToServiceNode( p_def, l_specNode.getName(), l_stepIDTo );

					// The zero-delay timer lets the special node run at once under the execution
					// user set just below.
					TimerDefinition l_timer = l_specNode.addRelativeTimer( SPECIAL_TIMER, 0L );
					// A per-step user from the map wins over the default. A target step of -1 is
					// looked up in the map like any other key.
					if ( p_executionUsersMap.containsKey( l_stepIDTo ) ) {
						addExecutionUser( l_stepIDTo, l_timer, p_def, p_executionUsersMap.get(l_stepIDTo) );
					} else {
						addExecutionUser( l_stepIDTo, l_timer, p_def, p_defaultExecutionUser );
					}
				}

			}

		}

	}

	//gets the value of the stepID variable of the given node
	//returns -1 if the node has no stepID variable
	private static int getNodeStepID( final ProcessDefinition p_def, final String p_nodeName ) throws WorkflowException {
		//try to get stepID variable for this working node
		String l_varName = WorkflowLogicDefinition.getRealVariableName( p_nodeName, VARIABLE_STEP_ID );
		VariableDefinition l_varDef = p_def.getVariableDefinition( l_varName );

		if (  ( l_varDef ) != null ) {
			// The cast throws if the step ID default value is not an IntegerValue.
			// checkTaskCompatibility tests this type first.
			return ((IntegerValue)l_varDef.getDefaultValue()).getIntVal();
		}
		return -1;
	}

	private static boolean isNodeInteractive( final String p_nodeName, final ProcessDefinition p_def ) throws WorkflowException {
		//fetch node's runtimeclass to make decision
		final String l_varName = WorkflowLogicDefinition.getRealVariableName( p_nodeName, VARIABLE_RUNTIME_CLASS );
		final VariableDefinition l_varDef= p_def.getVariableDefinition( l_varName );

		if( l_varDef!=null) {
			String l_name = ((StringValue)l_varDef.getDefaultValue()).getStringVal();

			// error node works in new context
			if( p_nodeName.equals(EXEC_ERROR_NODE) ) {
				return true;
			}

			if ( l_name.equals("com.bridelin.workflow.api.docflow.TaskRuntimeData") )
				return false;
			if ( l_name.equals("com.bridelin.webview.workflow.extensions.approval.ApprovalTaskRuntimeData") )
				return true;
			if ( l_name.equals("com.bridelin.webview.workflow.extensibility.def.ErrorTaskRuntimeData") )
				return true;
			if ( l_name.equals("com.bridelin.webview.workflow.extensibility.def.ParameterCollectionRtData") )
				return true;
			if ( l_name.equals("com.bridelin.webview.workflow.extensions.control.RestartOrAbortTaskRuntimeData") )
				return true;

			// Any runtime class not listed here, and any node with no runtime class variable,
			// counts as non-interactive.
			return false;
		}
		return false;
	}

}
