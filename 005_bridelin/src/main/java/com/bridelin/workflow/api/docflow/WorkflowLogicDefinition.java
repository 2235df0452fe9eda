package com.bridelin.workflow.api.docflow;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.api.graph.data.StringValue;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.api.graph.exe.VariableContextInstance;
import com.bridelin.workflow.docflowjet.DocflowCommentsImpl;
import com.bridelin.workflow.docflowjet.SpecialTaskAction;
import com.bridelin.workflow.docflowjet.WorkflowLogicDefinitionImpl;
import com.bridelin.workflow.graph.exe.RuntimeFactory;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * All functionality for constructing process definition which is docflow logic
 * specific.
 *
 */
public class WorkflowLogicDefinition
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/api/docflow/WorkflowLogicDefinition.java#21 $");
	}


	/**
	 * Indicate that the workflow task created from the given node in process definition
	 * should have no due date
	 */
	public final static int NO_DUE_DAYS = -1;


	/**
	 * Creates specific variables for task node with name p_newNodeName from process def p_definition
	 * Node variables are:
	 *  <P><ul>
	 *  <li> comments
	 *  <li> runtimeClass
	 *  <li> taskErrorReason
	 *  <li> isTaskLate
	 *  <li> dueDate
	 *  <li> taskStatus
	 *  <li> taskActor
	 *  <li> stepId
	 *  <li> taskType
	 *  <li> taskOutcome
	 *  <li> isVisible
	 *  <li> xtsk_isIntrctv
	 *  <li> taskDelagator
	 *    </ul>
	 * </P>
	 * Also adds dueDateTimer to the node containing due date.
	 *
	 * The due time of day is the current hour and minute.
	 * @param p_definition
	 * @param p_newNodeName
	 * @param p_runtimeDataClassName - name of class to be used in creating workflow task
	 *        instance in order to get the variable's values. Class must extend
	 *        TaskRuntimeData abstract base class.
	 * @param p_dueDays - how many days will the task be given to be performed. If due date
	 *        is not to be used, then pass NO_DUE_DAYS to this argument
	 * @param p_defaultAssignedTo - who is responsible for performing this task
	 * @param p_taskActionClassName -- the class that implements ServiceNodeAction
	 * @param p_stepID - unique positive integer representing this node in this process
	 * @exception WorkflowException
	 * @see #addVariablesToTaskNode(ProcessDefinition, String, String, int, int, int, ActorValue, String, int)
	 */
	public static void addVariablesToTaskNode (
			ProcessDefinition p_definition, String p_newNodeName,
			String p_runtimeDataClassName, int p_dueDays,
			ActorValue p_defaultAssignedTo, String p_taskActionClassName,
			int p_stepID)
			throws WorkflowException
	{
		// The current local hour and minute become the due time, so a task created at 14:37 with 3
		// due days falls due at 14:37 three days later.
		Calendar l_cal = Calendar.getInstance();
		int l_hour = l_cal.get(Calendar.HOUR_OF_DAY );
		int l_minute = l_cal.get(Calendar.MINUTE);

		addVariablesToTaskNode(
				p_definition, p_newNodeName, p_runtimeDataClassName,
				p_dueDays, l_hour, l_minute, p_defaultAssignedTo,
				p_taskActionClassName, p_stepID
		);
	}


	/**
	 * Creates specific variables for task node with name p_newNodeName from process def p_definition
	 * Node variables are:
	 *  <P><ul>
	 *  <li> comments
	 *  <li> runtimeClass
	 *  <li> taskErrorReason
	 *  <li> isTaskLate
	 *  <li> dueDate
	 *  <li> taskStatus
	 *  <li> taskActor
	 *  <li> stepId
	 *  <li> taskType
	 *  <li> taskOutcome
	 *  <li> isVisible
	 *  <li> xtsk_isIntrctv
	 *  <li> taskDelagator
	 *    </ul>
	 * </P>
	 * Also adds dueDateTimer to the node containing due date.
	 * @param p_definition
	 * @param p_newNodeName
	 * @param p_runtimeDataClassName - name of class to be used in creating workflow task
	 *        instance in order to get the variable's values. Class must extend
	 *        TaskRuntimeData abstract base class.
	 * @param p_dueDays - how many days will the task be given to be performed. If due date
	 *        is not to be used, then pass NO_DUE_DAYS to this argument
	 * @param p_dueHourInDay - hour of day (24 hour representation) of the due date. When NO_DUE_DAYS
	 *        is passed to dueDays, then this argument does nothing.
	 * @param p_dueMinuteInHour - minute in hour of the due date. When NO_DUE_DAYS
	 *        is passed to dueDays, then this argument does nothing.
	 * @param p_defaultAssignedTo - who is responsible for performing this task
	 * @param p_taskActionClassName -- the class that implements ServiceNodeAction
	 * @param p_stepID - unique positive integer representing this node in this process
	 * @exception WorkflowException
	 */
	public static void addVariablesToTaskNode (
				ProcessDefinition p_definition, String p_newNodeName,
				String p_runtimeDataClassName, int p_dueDays, int p_dueHourInDay, int p_dueMinuteInHour,
				ActorValue p_defaultAssignedTo, String p_taskActionClassName, int p_stepID)
					throws WorkflowException
	{

		// Validated before anything is added, so a bad step ID leaves the definition untouched.
		if ( ! WorkflowLogicDefinitionImpl.checkStepId(p_newNodeName, p_stepID) )
			throw new WorkflowException ("Step ID must be a positive number");

		// The node must already exist in the definition and be a TaskNode; otherwise the cast
		// fails, and a missing node gives null, which fails later at the timer or actor call.
		TaskNode p_newNode = (TaskNode)p_definition.getNode (p_newNodeName);

		// Null or empty means no runtime class is checked here, but the runtimeClass variable is
		// still added with that value.
		if ( p_runtimeDataClassName != null && p_runtimeDataClassName.length() != 0 )
		{
			// Instantiated only to prove the class can be loaded as a TaskRuntimeData; the
			// instance itself is discarded.
			Object l_inst = RuntimeFactory.instantiate(
					p_runtimeDataClassName,
					TaskRuntimeData.class);
			if (l_inst == null)
				throw new WorkflowException(
						"Cannot use runtime class " + p_runtimeDataClassName);
		}

		// Same check for the task action class, which must be usable as a ServiceNodeAction.
		if ( p_taskActionClassName != null && p_taskActionClassName.length() != 0 )
		{
			Object l_inst = RuntimeFactory.instantiate(
					p_taskActionClassName,
					ServiceNodeAction.class);
			if (l_inst == null)
				throw new WorkflowException(
						"Cannot use task action class " + p_taskActionClassName);
		}

		// Comments start as the empty comments XML rather than null, so readers always get
		// parseable content.
		WorkflowLogicDefinitionImpl.addNodeVariable(
			p_definition, p_newNodeName, "comments", VariableValue.LONG_STRING_VALUE_TYPE,
			ValueFactory.createLongStringValue (DocflowCommentsImpl.getEmptyCommentsXml()));

		addRuntimeClassToNode(p_definition, p_newNodeName, p_runtimeDataClassName);

		WorkflowLogicDefinitionImpl.addNodeVariable(
			p_definition, p_newNodeName, "taskErrorReason", VariableValue.LONG_STRING_VALUE_TYPE, null);

		WorkflowLogicDefinitionImpl.addNodeVariable(
			p_definition, p_newNodeName, "isTaskLate", VariableValue.BOOLEAN_VALUE_TYPE,
			ValueFactory.createBooleanValue (false));

		// Only the exact value NO_DUE_DAYS (-1) skips the due date; any other number, including
		// other negatives, sets a date in the past or future.
		if (p_dueDays != NO_DUE_DAYS) {
			Timestamp l_dueDate = getDateForAbsoluteTimer (p_dueDays, p_dueHourInDay, p_dueMinuteInHour);
			WorkflowLogicDefinitionImpl.addNodeVariable(
				p_definition, p_newNodeName, "dueDate",
				"com.bridelin.workflow.api.graph.data.DateValue",
				l_dueDate == null ? null : ValueFactory.createTimestampValue (l_dueDate));

			// The timer uses the same timestamp as the dueDate variable, so the two always agree
			// when the node is built.
			p_newNode.addAbsoluteTimer("dueDateTimer", l_dueDate);
		}

		// Status starts as TASK_ABORTED until the runtime sets it otherwise.
		WorkflowLogicDefinitionImpl.addNodeVariable(
			p_definition, p_newNodeName, "taskStatus", VariableValue.STRING_VALUE_TYPE,
			ValueFactory.createStringValue(
					WorkflowTaskInstance.TaskStatus.TASK_ABORTED.toString()));

		WorkflowLogicDefinitionImpl.addNodeVariable(
			p_definition, p_newNodeName, "taskActor", VariableValue.ACTOR_VALUE_TYPE,
			p_defaultAssignedTo);
		// The actor variable is looked up under its node-scoped name, matching how addNodeVariable
		// stores "taskActor" for this node.
		p_newNode.setActorVariable(
				WorkflowLogicDefinition.getRealVariableName(p_newNodeName, "taskActor"));

		// Set default task assignment action
		p_newNode.setTaskAction(p_taskActionClassName,"");

		WorkflowLogicDefinitionImpl.addNodeVariable(
			p_definition, p_newNodeName, "stepId", VariableValue.INTEGER_VALUE_TYPE,
			ValueFactory.createIntegerValue(p_stepID));

		WorkflowLogicDefinitionImpl.addNodeVariable(
			p_definition, p_newNodeName, "taskType", VariableValue.STRING_VALUE_TYPE, null);

		WorkflowLogicDefinitionImpl.addNodeVariable(
			p_definition, p_newNodeName, "taskOutcome", VariableValue.STRING_VALUE_TYPE, null);

		// 0 means not visible and not interactive until changed at runtime.
		WorkflowLogicDefinitionImpl.addNodeVariable(
			p_definition, p_newNodeName, "isVisible", VariableValue.INTEGER_VALUE_TYPE,
			ValueFactory.createIntegerValue (0));

		WorkflowLogicDefinitionImpl.addNodeVariable(
			p_definition, p_newNodeName, "xtsk_isIntrctv", VariableValue.INTEGER_VALUE_TYPE,
			ValueFactory.createIntegerValue (0));


		WorkflowLogicDefinitionImpl.addNodeVariable(
				p_definition, p_newNodeName, "taskDelagator",
				VariableValue.ACTOR_VALUE_TYPE, null);
	}


	/**
	 * Creates specific node variables for service node. Variables are:
	 * <P><ul>
	 *    <li> stepId
	 *    </ul>
	 *</P>
	 * @param p_definition
	 * @param p_newNodeName
	 * @param p_stepID - unique positive integer representing this node in this process
	 * @exception WorkflowException
	 */
	public static void addVariablesToServiceNode (
			ProcessDefinition p_definition, String p_newNodeName, int p_stepID)
					throws WorkflowException
	{
		// Same positive step ID rule as task nodes; the check runs before the variable is added.
		if ( ! WorkflowLogicDefinitionImpl.checkStepId(p_newNodeName, p_stepID))
			throw new WorkflowException ("Step ID must be positive number");

		WorkflowLogicDefinitionImpl.addNodeVariable (p_definition, p_newNodeName,
				"stepId", VariableValue.INTEGER_VALUE_TYPE, ValueFactory.createIntegerValue (p_stepID));
	}


	/**
	 * Returns name of variable which holds part of data in workflow instance that can be used for
	 * communication within a single workflow and which cannot be overwritten by another node.
	 *
	 * Example of use:
	 * <code>
	 *   ProcessDefinition l_def;
	 *   // create new definition...
	 *   String l_myVariableName = WorkflowLogicDefinition.getRealVariableName("xyz","someCommunication");
	 *   WorkflowLogicDefinitionImpl.addNodeVariable (l_def, "xyz", "someCommunication", VariableValue.STRING_VALUE_TYPE, null);
	 * </code>
	 * @param p_nodeName -
	 * @param p_baseName
	 */
	public static String getRealVariableName (String p_nodeName, String p_baseName) {
		// Example: node "xyz" and base "someCommunication" give
		// "docflowVar_xyz_someCommunication". Node names containing "_" can collide with other
		// node/base pairs.
		return "docflowVar_" + p_nodeName + "_" + p_baseName;
	}


	/**
	 * Creates name of variable which holds part of data in workflow instance that can be used for
	 * communication within a single workflow and which cannot be overwritten by another node.
	 *
	 * @param p_stepID
	 * @param p_baseName
	 */
	public static String createStepSpecificVariableName (int p_stepID, String p_baseName)
	{
		// Example: step 7 and base "result" give "docflowStepVar_7_result".
		return "docflowStepVar_" + p_stepID + "_" + p_baseName;
	}


	/**
	 * Checks whether or not given node is "special" node when realized workflow definition is built with
	 * SpecialTaskAction being used as action for the task performed in node.
	 * @param p_flow
	 * @param p_nodeName -- name of node to test
	 */
	public static boolean isSpecialTaskNode (WorkflowInstance p_flow, String p_nodeName)
		throws WorkflowException
	{
		VariableContextInstance p_context = p_flow.getGlobalVariableContext();
		// Read from the global context under the node-scoped name; a missing variable counts as
		// not special.
		StringValue l_taskActionVar = (StringValue)p_context.getVariable (
				WorkflowLogicDefinition.getRealVariableName(p_nodeName, "userTaskAction"));
		String l_taskAction = "";
		if (l_taskActionVar != null)
		{
			l_taskAction = l_taskActionVar.getStringVal();
		}
		// Compared by exact fully qualified class name, so a subclass of SpecialTaskAction does
		// not count.
		if (l_taskAction.equals(SpecialTaskAction.class.getName()))
			return true;

		return false;
	}


	/**
	 * If given workflow is build with realize methods for xpdl and node with given p_nodeName is special node
	 *  (see isSpecialTaskNode), then this method returns name of the node that is immediate successor of that
	 *  "special" node.
	 * @param p_flow -- instance of realized workflow
	 * @param p_nodeName -- name of node from which the search is made
	 * @return -- name of successor of "special" node or empty string if node passed in p_nodeName is not special.
	 */
	public static String getNodeNameFollowingSpecialTaskNode (WorkflowInstance p_flow, String p_nodeName)
		throws WorkflowException
	{
		String l_nodeName = "";
		if ( ! isSpecialTaskNode(p_flow, p_nodeName))
			return l_nodeName;

		ProcessDefinition l_def = p_flow.getProcessDefinition();
		Node l_specNode = l_def.getNode (p_nodeName);

		if (l_specNode != null)
		{
			// Only the transition named "exec_trans" is followed; the node is expected to have
			// one, because a missing transition would make getTo fail.
			Transition l_trans = l_specNode.getLeavingTransition ("exec_trans");
			if (l_trans.getTo() != null)
				l_nodeName = l_trans.getTo().getName();
		}
		return l_nodeName;
	}


	/** ------------------------------------- Private Statics ---------------------------------------- **/


	/**
	 *
	 * @param p_definition
	 * @param p_nodeName
	 * @param p_runtimeClassName - the name of class to be used in creating workflow task
     *        instance in order to get the variable's values. Class must extend
     *        TaskRuntimeData abstract base class.
	 * @exception WorkflowException
	 */
	private static void addRuntimeClassToNode(
			ProcessDefinition p_definition, String p_nodeName,
			String p_runtimeClassName)
				throws WorkflowException
	{
		WorkflowLogicDefinitionImpl.addNodeVariable(
				p_definition, p_nodeName, "runtimeClass",
				VariableValue.STRING_VALUE_TYPE,
				ValueFactory.createStringValue(p_runtimeClassName));
	}


	/**
	 * Returns new instance of Timestamp p_daysInFuture days from today at the given hour and minute
	 * @param p_daysInFuture
	 * @param p_hour - specified in 24 hour representation
	 * @param p_minutes
	 */
	private static Timestamp getDateForAbsoluteTimer (int p_daysInFuture, int p_hour, int p_minutes)
	{
		Calendar l_cal = Calendar.getInstance();
		// Adding to DAY_OF_MONTH rolls over months and years, so 5 days after Jan 30 is Feb 4.
		l_cal.add (Calendar.DAY_OF_MONTH, p_daysInFuture);

		// Setting the time after the day shift keeps the given clock time even across a daylight
		// saving change; seconds and milliseconds are zeroed so the due time is on the minute.
		l_cal.set (Calendar.HOUR_OF_DAY, p_hour);
		l_cal.set (Calendar.MINUTE, p_minutes);
		l_cal.set (Calendar.SECOND, 0);
		l_cal.set (Calendar.MILLISECOND, 0);

		return new Timestamp (l_cal.getTime().getTime());
	}


}
