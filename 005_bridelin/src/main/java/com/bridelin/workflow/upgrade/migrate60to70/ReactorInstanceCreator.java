package com.bridelin.workflow.upgrade.migrate60to70;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.docflow.WorkflowLogicDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.EndNode;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ForkNode;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.JoinNode;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.StartNode;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.TimerDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.VariableDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.data.PackedStringMapImpl;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def.NodeImpl;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def.ProcessDefinitionImpl;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def.TaskNodeImpl;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def.VariableDefinitionImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates Reactor instances for workflow definitions during the upgrade, using the
 * upgrade data and the reactor mock instead of the runtime reactor.
 */
public class ReactorInstanceCreator
{
	/**
	 * Creates an instance of the given definition in the newly installed reactor
	 * and returns its workflow id.
	 */
	public static String createReactorInstance(ProcessDefinition p_definition,
			 				String p_templateId, String p_templateOwner, ReactorMock p_reactorMock,
             				Connection p_dbcon)
		throws WorkflowException, NoValueException, InstallModelException
	{
		WorkflowInfo l_info;

		try
		{
			l_info = createAndSaveDefinition(p_definition, p_reactorMock, p_dbcon);
		}
		catch(SQLException l_ex)
		{
			throw new WorkflowException(l_ex);
		}
		// The flow lock, task entries and start data are written only after the definition's
		// activities exist. The task ids are passed in node order, which matches the activities
		// created in the node loop.
		ProcessSearcherMock.createFlowLock(l_info.m_workflowId, p_dbcon);
		ProcessSearcherMock.createTaskEntriesForWorkflow(l_info.m_workflowId, l_info.m_taskIds, p_dbcon);
		ProcessSearcherMock.updateStartWorkflowData(l_info.m_workflowId,
											p_templateId, p_templateOwner, p_definition.getLabel(),
											p_reactorMock.getOldWorkflowData(), p_dbcon);

		return l_info.m_workflowId;
	}

	/**
	 * Constant for the starting policy class.
	 */
	public static final String POLICY_STARTING_CLASS = "com.bridelin.workflow.graph.exe.StartingPolicy";

	/**
	 * Operand constants.
	 */
	public static final String OP_START_NODE_VALUE = "START_NODE";
	public static final String OP_NODE_TYPE = "NODE_TYPE";
	public static final String OP_TIMER_EXECUTION_USER = "TIMER_EXEC_USER";
	public static final String OP_ACTOR_VAR = "ACTOR_VAR";
	public static final String TRANS_STATUS_PREFIX = "TRSTAT.";
	public static final String OP_VALUE_ROOT = "NODE_NAME.ROOT";
	public static final String OP_NODE_NAME = "NODE_NAME";
	public static final String OP_INSTANCE_ID = "INSTANCE_ID";
	public static final String OP_DEFINITION_XML = "DEFINITION_XML";
	public static final String OPERAND_NAME_PREFIX = "WFOP.";
	public static final String OP_TASK_ACTION = "TASK_ACTION";
	public static final String OP_TYPES = "NODE_VAR_TYPES";
	public static final String OP_UNSEARCHABLE_VARS = "UNSEARCH_VARS";
	public static final String OP_TASK_ACTION_ARG = "TASK_ACTION_ARG";
	public static final String OP_TASK_COUNTER = "TASK_COUNTER";
	public static final String OP_EXIT_TRANS = "EXIT_TRANS";
	public static final String OP_COMPLETED_BY = "COMPLETED_BY";
	public static final String OP_DEF_COUNTER = "DEFINITION_COUNTER";
	public static final String OP_END_NODE_VALUE = "END_NODE";
	public static final String OP_TASK_NODE_VALUE = "TASK_NODE";
	public static final String OP_FORK_NODE_VALUE = "FORK_NODE";
	public static final String OP_JOIN_NODE_VALUE = "JOIN_NODE";
	public static final String OP_EXPECTED_TIMER = "EXPCT_TMR";
	public static final String OP_START_TIME_MSEC = "START_MSEC";
	public static final String OP_RESERVED = "RESERVED";

	private static final String FINAL_NODE = "XYT_FINAL___";

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/ReactorInstanceCreator.java#11 $");
	}

	private static class WorkflowInfo
	{
		public String m_workflowId;
		public long m_realWorkflowId;
		public List<String> m_taskIds = new ArrayList<String>();
	};

	/**
	 * This is the central bit of the class. It creates the reactor activities, operands
	 * and rules for the definition and fills the runtime lookup.
	 */
	private static WorkflowInfo createAndSaveDefinition(ProcessDefinition p_definition,
											ReactorMock p_reactorMock,
                 							Connection p_dbcon)
		throws WorkflowException, SQLException, NoValueException, InstallModelException
	{
		WorkflowInfo l_wfInfo = new WorkflowInfo();

		// The workflow id comes from the shared upgrade sequence and not from the reactor. The
		// root activity and the lookup are both keyed to it.
		l_wfInfo.m_workflowId = GlobalUpgradeData.getInstance(p_dbcon).getNextReactorId();

		ProcessDefinitionImpl l_orig_def = (ProcessDefinitionImpl) p_definition;

		// save the definition xml
		String l_definitionXml = ((ProcessDefinitionImpl) p_definition).saveToXmlString();

		// create root activity
		l_wfInfo.m_realWorkflowId =
			p_reactorMock.createProcessInstance("NWFD_"+p_definition.getName(),
								l_wfInfo.m_workflowId);
		p_reactorMock.addOperandToActivity(l_wfInfo.m_realWorkflowId, OPERAND_NAME_PREFIX+OP_NODE_NAME, OP_VALUE_ROOT);

		// One sequence value serves as the instance id of the root and of every node activity, so
		// they all share the same WFOP.INSTANCE_ID.
		String l_uniqueVal = GlobalUpgradeData.getInstance(p_dbcon).getNextSequenceValue();
		p_reactorMock.addOperandToActivity(l_wfInfo.m_realWorkflowId, OPERAND_NAME_PREFIX+OP_INSTANCE_ID, l_uniqueVal);

		p_reactorMock.addLongOperandToActivity(l_wfInfo.m_realWorkflowId,
													OPERAND_NAME_PREFIX+OP_DEFINITION_XML, l_definitionXml);

		// The definition counter draws a second sequence value, so it always differs from the
		// instance id drawn just above.
		p_reactorMock.addOperandToActivity(l_wfInfo.m_realWorkflowId, OPERAND_NAME_PREFIX+OP_DEF_COUNTER,
				 new Integer(GlobalUpgradeData.getInstance(p_dbcon).getNextSequenceValue()).toString());

		// global variables and their types
		addVarsAndTypes(p_definition, l_wfInfo.m_realWorkflowId, true, p_reactorMock);

		// set up definition in the lookup.
		RuntimeDataLookup l_lookup = p_reactorMock.getRuntimeLookup();
		// The lookup has to hold the definition and both ids before any node activity is
		// registered against it.
		l_lookup.setDefinition(p_definition);
		l_lookup.setWorkflowRealId(l_wfInfo.m_realWorkflowId);
		l_lookup.setWorkflowId(l_wfInfo.m_workflowId);

		// create an activity for every node
		Node[] l_nodes = p_definition.getNodes();
		// Node name maps to activity real id, and every later step finds activities by name
		// through this map. If two nodes share a name, the later one overwrites the earlier.
		HashMap<String,Long> l_actnodes = new HashMap<String,Long>();

		for(int i=0;i<l_nodes.length;i++)
		{
			// Each node gets its own reactor id, including start, end, fork and join nodes, so the
			// task id list has one entry per node.
			String l_newTaskId = GlobalUpgradeData.getInstance(p_dbcon).getNextReactorId();
			l_wfInfo.m_taskIds.add(l_newTaskId);
			long l_activityRealId =
				p_reactorMock.createSubactivity("NWFD_"+p_definition.getName()+"_"+l_nodes[i].getName(),
														l_newTaskId, l_wfInfo.m_realWorkflowId);
			l_actnodes.put(l_nodes[i].getName(), l_activityRealId);
			l_lookup.setActivityNodeName(l_activityRealId, l_nodes[i].getName());

			// add statuses to activity
			Transition[] l_trans = l_nodes[i].getLeavingTransitions();
			// There is one status per leaving transition, named TRSTAT.<transition>. The starting
			// rules built at the end of this method refer to these status names.
			for(int j=0;j<l_trans.length;j++)
				p_reactorMock.addStatusToActivity(l_activityRealId,
							TRANS_STATUS_PREFIX+l_trans[j].getName());

			// setup the correct operands
			p_reactorMock.addOperandToActivity(l_activityRealId, OPERAND_NAME_PREFIX+OP_NODE_NAME, l_nodes[i].getName());
			// This is the same instance id as on the root activity.
			p_reactorMock.addOperandToActivity(l_activityRealId, OPERAND_NAME_PREFIX+OP_INSTANCE_ID, l_uniqueVal);
			p_reactorMock.addPolicyToActivity(l_activityRealId, "POLICY.STARTING",
											"ProcessStarted", POLICY_STARTING_CLASS);

			l_lookup.setTaskIdForRealId(l_activityRealId, l_newTaskId);

			// Start, end, fork and join nodes are typed SYSTEM here. Task nodes get their type
			// from their task action further down.
			if(l_nodes[i] instanceof StartNode)
			{
				p_reactorMock.addOperandToActivity(l_activityRealId, OPERAND_NAME_PREFIX+OP_NODE_TYPE,
													OP_START_NODE_VALUE);
				l_lookup.setActivityType(l_activityRealId, RuntimeDataLookup.TaskType.SYSTEM);
			}
			else
				if(l_nodes[i] instanceof EndNode)
				{
					p_reactorMock.addOperandToActivity(l_activityRealId, OPERAND_NAME_PREFIX+OP_NODE_TYPE,
														OP_END_NODE_VALUE);
					l_lookup.setActivityType(l_activityRealId, RuntimeDataLookup.TaskType.SYSTEM);
				}
				else
					if(l_nodes[i] instanceof TaskNode)
					{
						p_reactorMock.addOperandToActivity(l_activityRealId, OPERAND_NAME_PREFIX+OP_NODE_TYPE,
														OP_TASK_NODE_VALUE);
					}
					else
						if(l_nodes[i] instanceof ForkNode)
						{
							p_reactorMock.addOperandToActivity(l_activityRealId, OPERAND_NAME_PREFIX+OP_NODE_TYPE,
														OP_FORK_NODE_VALUE);
							l_lookup.setActivityType(l_activityRealId, RuntimeDataLookup.TaskType.SYSTEM);
						}
						else if(l_nodes[i] instanceof JoinNode)
						{
							p_reactorMock.addOperandToActivity(l_activityRealId, OPERAND_NAME_PREFIX+OP_NODE_TYPE,
														OP_JOIN_NODE_VALUE);
							l_lookup.setActivityType(l_activityRealId, RuntimeDataLookup.TaskType.SYSTEM);
						}

			// Task Nodes
			if(l_nodes[i] instanceof TaskNodeImpl)
			{
				TaskNodeImpl l_node = (TaskNodeImpl) l_nodes[i];

				// node specific variables
				addVarsAndTypes(p_definition, l_activityRealId, false, p_reactorMock);

				// timer execution users
				TimerDefinition[] l_timers = l_node.getTimers();
				for(int k=0;k<l_timers.length;k++)
					addExecutionUser(l_timers[k], l_activityRealId, p_reactorMock);

				// actor variable
				if(l_node.getActorVariable() != null)
					p_reactorMock.addOperandToActivity(l_activityRealId, OPERAND_NAME_PREFIX+OP_ACTOR_VAR,
														l_node.getActorVariable());
				else
					p_reactorMock.addOperandToActivity(l_activityRealId, OPERAND_NAME_PREFIX+OP_ACTOR_VAR, "");

				// The task action is read from the node's userTaskAction variable default, not
				// from getTaskAction(). That variable default is what classifies the node.
				String l_taskAction = getTaskAction(l_node);

				// An empty action means the node has no userTaskAction variable or its default is
				// empty. Such a definition cannot be migrated.
				if(l_taskAction.length() == 0)
					throw new WorkflowException("No node should be without task action");

				// These actions carry no placement of their own here. Their placement comes later
				// from the graph walk.
				if(l_taskAction.equals("com.bridelin.workflow.docflow.SpecialTaskAction")
				   || l_taskAction.equals("com.bridelin.workflow.docflow.SecurityContextErrorAction")
				   || l_taskAction.equals("com.bridelin.workflow.docflow.FinishingNodeAction")
				   || l_taskAction.equals("com.bridelin.workflow.api.docflow.ServiceNodeAction")
				   || l_taskAction.equals("com.bridelin.webview.workflow.extensibility.exe.NoopAction"))
				{
					l_lookup.setActivityType(l_activityRealId, RuntimeDataLookup.TaskType.OTHER_TYPE);
				}
				else if(l_taskAction.equals("com.bridelin.webview.workflow.extensions.approval.ApprovalAction"))
				{
					l_lookup.setActivityType(l_activityRealId, RuntimeDataLookup.TaskType.APPROVAL_ACTION);
					l_lookup.setTaskPlacement(l_activityRealId, RuntimeDataLookup.TaskPlacement.APPROVAL_BLOCK);

					// The step id is read from the node's stepId variable default. It must parse
					// as an int, or Integer.valueOf throws NumberFormatException.
					String p_varName = WorkflowLogicDefinition.getRealVariableName(l_node.getName(), "stepId");
					int l_stepId = Integer.valueOf(p_definition.getVariableDefinition(p_varName).
												getDefaultValue().toString()).intValue();
					l_lookup.setApprovalStepId(l_stepId);
				}
				else if(l_taskAction.equals("com.bridelin.webview.workflow.extensibility.exe.IfDecisionAction"))
				{
					l_lookup.setActivityType(l_activityRealId, RuntimeDataLookup.TaskType.IF_DECISION);
				}
				else if(l_taskAction.equals("com.bridelin.webview.workflow.extensions.approval.ApprovalStatusDecisionAction"))
				{
					l_lookup.setActivityType(l_activityRealId, RuntimeDataLookup.TaskType.APPROVAL_DECISION);
				}
				else if(l_taskAction.equals("com.bridelin.webview.workflow.extensions.control.RestartOrAbortAction"))
				{
					l_lookup.setActivityType(l_activityRealId, RuntimeDataLookup.TaskType.RESTART_ABORT);
				}
				else
					throw new WorkflowException("Unknown task action " + l_taskAction);

				// task action
				String l_realTaskAction = l_node.getTaskAction();
				if(l_realTaskAction == null)
					l_realTaskAction = "";
				p_reactorMock.addOperandToActivity(l_activityRealId, OPERAND_NAME_PREFIX+OP_TASK_ACTION, l_realTaskAction);

				// task action argument
				if(l_node.getTaskActionArgument() != null)
					p_reactorMock.addOperandToActivity(l_activityRealId, OPERAND_NAME_PREFIX+OP_TASK_ACTION_ARG,
															l_node.getTaskActionArgument());
				else
					p_reactorMock.addOperandToActivity(l_activityRealId, OPERAND_NAME_PREFIX+OP_TASK_ACTION_ARG, "");

				// The task counter starts at "1" for every migrated task node.
				p_reactorMock.addOperandToActivity(l_activityRealId, OPERAND_NAME_PREFIX+OP_TASK_COUNTER, "1");

				// Only task nodes get the run status. Other node types have just their transition
				// statuses.
				p_reactorMock.addStatusToActivity(l_activityRealId, "STATUS.RUNSTATUS");

				// exit transition
				p_reactorMock.addOperandToActivity(l_activityRealId, OPERAND_NAME_PREFIX+OP_EXIT_TRANS,
                                l_orig_def.getExitTransitionForNode(l_node.getName()));

				// completed by
				p_reactorMock.addOperandToActivity(l_activityRealId, OPERAND_NAME_PREFIX+OP_COMPLETED_BY, "");

				// temporary variables
				p_reactorMock.addOperandToActivity(l_activityRealId, OPERAND_NAME_PREFIX+OP_EXPECTED_TIMER, "");
				p_reactorMock.addOperandToActivity(l_activityRealId, OPERAND_NAME_PREFIX+OP_START_TIME_MSEC, "");
				// The reserved slots are named WFOP.RESERVED1 and WFOP.RESERVED2 and start empty.
				p_reactorMock.addOperandToActivity(l_activityRealId, OPERAND_NAME_PREFIX+OP_RESERVED+"1", "");
				p_reactorMock.addOperandToActivity(l_activityRealId, OPERAND_NAME_PREFIX+OP_RESERVED+"2", "");
			}
		}

		/*
		 * Here we go through the definition graph and set up the
		 * task placement information.
		 *
		 * The first node is the start node. Either it has a participant
		 * node coming next, or it has a fork and several participant nodes.
		 *
		 * If there is a fork, there is a join further on. Otherwise, the
		 * serial workflows have if nodes. The nodes behind the join node up to
		 * the if node belong to the common block.
		 *
		 * From the if node, the THEN transition leads to the positive branch
		 * and the ELSE transition to the negative branch, which ends in the
		 * restart or abort node. The followers of the restart or abort node
		 * other than the final node are never reachable.
		 */

		Node l_node = p_definition.getStartNode();
		long l_activityRealId;

		// the first participant node can either be an APPROVAL_ACTION node
		// or the STN of a participant group
		l_activityRealId = getActivityForNode(l_node, l_actnodes);

		String l_nodeAction = "";
		// The walk starts at the start node and marks each node BEFORE_APPROVAL until it reaches
		// the fork or the first approval node. Neither of those is marked by this loop.
		while(!(l_node instanceof ForkNode) &&
			  !l_nodeAction.equals("com.bridelin.webview.workflow.extensions.approval.ApprovalAction"))
		{
			l_activityRealId = getActivityForNode(l_node, l_actnodes);
			l_lookup.setTaskPlacement(l_activityRealId, RuntimeDataLookup.TaskPlacement.BEFORE_APPROVAL);

			// go to the next node
			l_node = getNextExitNode(l_node, p_definition);
			l_nodeAction = getTaskAction(l_node);
		}

		if(l_node instanceof ForkNode)
		{
			Transition[] l_outtranses = l_node.getLeavingTransitions();
			Node l_subfork;
			String l_subAction;
			// sort the transitions in order to set up the fork participants properly
			Arrays.sort(l_outtranses, new TransitionComparator());
			int l_currentParticipant = 0;

			for(Transition l_trans : l_outtranses)
			{
				l_subfork = l_trans.getTo();
				l_subAction = getTaskAction(l_subfork);

				// Each fork branch must be an STN followed directly by an approval node. Any other
				// shape aborts.
				if(!l_subAction.equals("com.bridelin.workflow.docflow.SpecialTaskAction"))
					throw new WorkflowException("Direct follower of the fork node should be STN?");

				l_lookup.setTaskPlacement(getActivityForNode(l_subfork, l_actnodes), RuntimeDataLookup.TaskPlacement.BEFORE_APPROVAL);

				// the approval node
				l_subfork = getNextExitNode(l_subfork, p_definition);
				l_subAction = getTaskAction(l_subfork);
				if(!l_subAction.equals("com.bridelin.webview.workflow.extensions.approval.ApprovalAction"))
					throw new WorkflowException("Direct follower of the fork node STN is not approval?");

				l_lookup.setTaskParticipantIndex(getActivityForNode(l_subfork, l_actnodes), l_currentParticipant);

				l_currentParticipant++;
			}
		}
		else // serial
		{
			// The index starts at -1 so the first approval node gets 0. Non-approval nodes in
			// between keep the index of the approval node before them.
			int l_participantIndex = -1;
			if(!l_nodeAction.equals("com.bridelin.webview.workflow.extensions.approval.ApprovalAction"))
				throw new WorkflowException("Something is wrong here, must be approval task");

			// The getTo() of an arriving transition is the approval node itself, so the loop
			// begins at that node.
			Transition l_incomingTrans = l_node.getArrivingTransitions()[0];

			while(l_incomingTrans != null)
			{
				l_node = l_incomingTrans.getTo();
				l_nodeAction = getTaskAction(l_node);
				if(l_nodeAction.equals("com.bridelin.webview.workflow.extensions.approval.ApprovalAction"))
					l_participantIndex++;

				l_lookup.setTaskPlacement(getActivityForNode(l_node, l_actnodes), RuntimeDataLookup.TaskPlacement.APPROVAL_BLOCK);
				l_lookup.setTaskParticipantIndex(getActivityForNode(l_node, l_actnodes), l_participantIndex);

				Transition[] l_outtranses = l_node.getLeavingTransitions();
				l_incomingTrans = null;

				for(Transition l_trans : l_outtranses)
				{
					// Error transitions and transitions into noop nodes do not continue the
					// approval chain. Exactly one other transition may leave each node, and the
					// walk ends when there is none.
					if(l_trans.getName().equals("EXEC_ERROR_TRANS"))
						continue;
					if(!getTaskAction(l_trans.getTo()).equals("com.bridelin.webview.workflow.extensibility.exe.NoopAction"))
					{
						if(l_incomingTrans != null)
							throw new WorkflowException("Unexpected more than one approval block transition");
						l_incomingTrans = l_trans;
					}
				}
			}
		}

		// run through the nodes and find at least one join node. If found, the same
		// will be the last node before status/action after the common block
		l_node = null;
		// Only the first join node in node order is used.
		for(int i=0;i<l_nodes.length && l_node == null;i++)
		{
			l_node = l_nodes[i];
			if(!(l_node instanceof JoinNode))
				l_node = null;
		}

		if(l_node != null) // there is at least one join node
		{
			// The walk marks the join node and each follower as common until it reaches the if
			// node, which is also marked. Without an if node, getNextExitNode eventually throws.
			while(l_node != null)
			{
				// goes first here - noops after join are common followers going to if or if-follower noop
				l_lookup.setTaskPlacement(getActivityForNode(l_node, l_actnodes),
											RuntimeDataLookup.TaskPlacement.AFTER_APPROVAL_COMMON);

				l_node = getNextExitNode(l_node, p_definition);

				if(getTaskAction(l_node).equals("com.bridelin.webview.workflow.extensibility.exe.IfDecisionAction"))
				{
					l_lookup.setTaskPlacement(getActivityForNode(l_node, l_actnodes),
												RuntimeDataLookup.TaskPlacement.AFTER_APPROVAL_COMMON);
					l_node = null;
				}
			}
		}
		else
		{
			// serial workflow - every if node and the noop node arriving to it are in the
			// common block
			if(!p_reactorMock.getOldWorkflowData().isSerial())
				throw new WorkflowException("Workflow type mismatch");

			Node l_if_node;
			for(int i=0;i<l_nodes.length;i++)
			{
				if(getTaskAction(l_nodes[i]).equals("com.bridelin.webview.workflow.extensibility.exe.IfDecisionAction"))
				{
					l_if_node = l_nodes[i];
					l_lookup.setTaskPlacement(getActivityForNode(l_if_node, l_actnodes),
												RuntimeDataLookup.TaskPlacement.AFTER_APPROVAL_COMMON);

					l_node = null; // here we keep noop node
					Transition[] l_transes = l_if_node.getArrivingTransitions();
					// If several noop nodes arrive at the if node, the last one found is used.
					for(Transition l_trans : l_transes)
						if(getTaskAction(l_trans.getFrom()).equals("com.bridelin.webview.workflow.extensibility.exe.NoopAction"))
							l_node = l_trans.getFrom();

					if(l_node == null)
						throw new WorkflowException("Could not find adjacent NoopNode to IfNode");

					l_lookup.setTaskPlacement(getActivityForNode(l_node, l_actnodes),
												RuntimeDataLookup.TaskPlacement.AFTER_APPROVAL_COMMON);
				}
			}
		}

		// get the first IF decision node
		Node l_ifNode;
		l_node = null;
		// Only the first if node in node order splits the positive and negative branches.
		for(int i=0;i<l_nodes.length && l_node == null;i++)
		{
			l_node = l_nodes[i];
			if(!getTaskAction(l_node).equals("com.bridelin.webview.workflow.extensibility.exe.IfDecisionAction"))
				l_node = null;
		}

		if(l_node == null)
			throw new WorkflowException("IfDecision node not found??");

		l_ifNode = l_node;

		// then go from the node towards the THEN_TRANS transition. The node should be set with the Positive
		// follower place.
		Transition l_outtrans;
		l_outtrans = l_node.getLeavingTransition("THEN_TRANS");
		if(l_outtrans == null)
			throw new WorkflowException("IfDecision node has no THEN transition");
		l_node = l_outtrans.getTo();

		// The positive branch runs until a node has no leaving transitions. The end node is then
		// marked explicitly.
		while(l_node.getLeavingTransitions().length > 0)
		{
			l_lookup.setTaskPlacement(getActivityForNode(l_node, l_actnodes),
										RuntimeDataLookup.TaskPlacement.AFTER_APPROVAL_POSITIVE);
			l_node = getNextExitNode(l_node, p_definition);
		}

		// we have no outgoing node, we must be on the last node
		l_node = p_definition.getEndNode();

		// that's it for the positive branch
		l_lookup.setTaskPlacement(getActivityForNode(l_node, l_actnodes),
									RuntimeDataLookup.TaskPlacement.AFTER_APPROVAL_POSITIVE);

		// go back to the if node
		l_node = l_ifNode;

		// then go from the node towards the ELSE_TRANS transition. The node should be set with the Negative
		// follower place.
		l_outtrans = l_node.getLeavingTransition("ELSE_TRANS");
		if(l_outtrans == null)
			throw new WorkflowException("IfDecision node has no ELSE transition");
		l_node = l_outtrans.getTo();

		// will be restart or abort node
		while(!getTaskAction(l_node).equals("com.bridelin.webview.workflow.extensions.control.RestartOrAbortAction"))
		{
			l_lookup.setTaskPlacement(getActivityForNode(l_node, l_actnodes),
										RuntimeDataLookup.TaskPlacement.AFTER_APPROVAL_NEGATIVE);
			l_node = getNextExitNode(l_node, p_definition);
		}

		// restart action mustn't have any other followers than final node
		l_lookup.setTaskPlacement(getActivityForNode(l_node, l_actnodes),
									RuntimeDataLookup.TaskPlacement.RESTART_OR_ABORT);

		// that's it for the negative branch
		Transition[] l_outtranses = l_node.getLeavingTransitions();
		// Every follower of the restart-or-abort node other than the final node is marked as never
		// reachable.
		for(Transition l_trans : l_outtranses)
			if(!l_trans.getTo().getName().equals(FINAL_NODE))
			{
				l_node = l_trans.getTo();
				l_lookup.setTaskPlacement(getActivityForNode(l_node, l_actnodes),
											RuntimeDataLookup.TaskPlacement.NEVER_REACHABLE);
			}

		// set the execution error node as never reachable
		l_node = p_definition.getNode("XYT_EXERRNODE___");
		l_lookup.setTaskPlacement(getActivityForNode(l_node, l_actnodes),
									RuntimeDataLookup.TaskPlacement.NEVER_REACHABLE);

		// and, we're left with those that aren't approval blocks. There must no
		// relevant participant index here
		for(Node l_someNode : l_nodes)
			if(l_lookup.getTaskPlacement(getActivityForNode(l_someNode, l_actnodes)) != RuntimeDataLookup.TaskPlacement.APPROVAL_BLOCK)
				l_lookup.setTaskParticipantIndex(getActivityForNode(l_someNode, l_actnodes), -1);

		// Here we set up manually the starting rules of the node activities.
		long l_ruleActivityRealId, l_ruleInactRealId;

		for(int i=0;i<l_nodes.length;i++)
		{
			l_ruleActivityRealId = l_actnodes.get(l_nodes[i].getName()).longValue();
			Transition[] l_trans = l_nodes[i].getArrivingTransitions();
			Node l_incomingNode;

			// A non-join node gets one rule per arriving transition, so any one of its
			// predecessors reaching the matching TRSTAT status starts it. Nodes with no arriving
			// transitions get no rule here.
			if(l_nodes[i] instanceof JoinNode == false && l_trans.length > 0)
				for(int j=0;j<l_trans.length;j++)
				{
					l_incomingNode = l_trans[j].getFrom();
					l_ruleInactRealId = l_actnodes.get(l_incomingNode.getName()).longValue();
					p_reactorMock.addStandardNodeStartingRule(l_ruleActivityRealId, l_ruleInactRealId,
												TRANS_STATUS_PREFIX + l_trans[j].getName());
				}
			else // for join nodes
				if(l_nodes[i] instanceof JoinNode)
				{
					// A join node gets a single rule that lists all of its predecessors and their
					// statuses together.
					List<Long> l_actRealIds = new ArrayList<Long>();
					List<String> l_statusNames = new ArrayList<String>();
					for(int j=0;j<l_trans.length;j++)
					{
						l_incomingNode = l_trans[j].getFrom();
						l_actRealIds.add(l_actnodes.get(l_incomingNode.getName()));
						l_statusNames.add(TRANS_STATUS_PREFIX + l_trans[j].getName());
					}

					p_reactorMock.addJoinNodeStartingRule(l_ruleActivityRealId, l_actRealIds, l_statusNames);
				}
		}

		// finish with the starting rule linking the end and start node activities
		p_reactorMock.addStartAndEndNodeStartingRule(
				l_actnodes.get(p_definition.getEndNode().getName()).longValue(),
				l_actnodes.get(p_definition.getStartNode().getName()).longValue());

		return l_wfInfo;
	}


	/**
	 * Sets up the global variables and variable types
	 */
	private static void addVarsAndTypes(ProcessDefinition p_newDefinition,
									final long p_reactorInstanceRealId, boolean p_isRootProcess,
									ReactorMock p_reactorMock)
		throws WorkflowException, NoValueException, InstallModelException
	{
		boolean isProcessDefinition = p_isRootProcess;
		String l_prefix;

		// Root variables use the GLOBVAL. prefix and node variables use LOCVAL.
		if(isProcessDefinition)
			l_prefix = "GLOBVAL.";
		else
			l_prefix = "LOCVAL.";

		VariableDefinition[] l_vardefs = p_newDefinition.getVariableDefinitions();
		PackedStringMapImpl l_typeMap = new PackedStringMapImpl();
		PackedStringMapImpl l_varMap = new PackedStringMapImpl();

		for(int i=0;i<l_vardefs.length;i++)
		{
			VariableValue l_defValue = l_vardefs[i].getDefaultValue();
			String l_varType = l_vardefs[i].getVariableType();
			String l_defValueStr = null;

			if(l_defValue != null)
				l_defValueStr = l_defValue.toString();

			// Long string variables become long operands only on the root. On a node activity they
			// fall through to the searchable check.
			if(l_varType.equals("com.bridelin.workflow.api.graph.data.LongStringValue")
					&& isProcessDefinition)
			{
				p_reactorMock.addLongOperandToActivity(p_reactorInstanceRealId,
						l_prefix+l_vardefs[i].getName(), l_defValueStr);
			}
			else
				if(((VariableDefinitionImpl)l_vardefs[i]).isSearchable())
					// searchable variables get an operand of their own
					p_reactorMock.addOperandToActivity(p_reactorInstanceRealId,
														l_prefix+l_vardefs[i].getName(),
														 l_defValueStr);
				else if(isProcessDefinition)
					// do not generate OP but add it to the var set variable
					l_varMap.addElement(l_vardefs[i].getName(), l_defValueStr == null ? "" : l_defValueStr);

			// Types are recorded only for the root, one entry per variable.
			if(isProcessDefinition)
				l_typeMap.addElement(l_vardefs[i].getName(), l_varType);
		}

		if(isProcessDefinition)
		{
			// generate the map of global var types
			p_reactorMock.addLongOperandToActivity(p_reactorInstanceRealId, OPERAND_NAME_PREFIX+OP_TYPES, l_typeMap.toString());
			String l_mapToStore = l_varMap.toString();

			p_reactorMock.addLongOperandToActivity(p_reactorInstanceRealId, OPERAND_NAME_PREFIX+OP_UNSEARCHABLE_VARS, l_mapToStore);
		}
	}

	/**
	 * Sets up the executionUser for the timer on the node.
	 */
	private static void addExecutionUser(TimerDefinition p_timer, long p_reactorInstanceRealId,
										 ReactorMock p_reactorMock)
		throws WorkflowException, NoValueException, InstallModelException
	{
		String l_principalID = p_timer.getExecutionUser();
		// A timer with no execution user is stored as an empty string. The operand name ends in
		// the timer name.
		if(l_principalID == null)
			l_principalID = "";
		String l_timerName = p_timer.getName();
		p_reactorMock.addOperandToActivity(p_reactorInstanceRealId,
												OPERAND_NAME_PREFIX+OP_TIMER_EXECUTION_USER+l_timerName, l_principalID);
	}

	private static long getActivityForNode(Node p_node, Map<String,Long> p_nodeMap)
		throws WorkflowException
	{
		// The lookup is by node name only, so it depends on node names being unique.
		Long l_res = p_nodeMap.get(p_node.getName());
		if(l_res == null)
			throw new WorkflowException("Activity for node "+p_node.getName()+" not found");
		else
			return l_res.longValue();
	}

	private static Node getNextExitNode(Node p_node, ProcessDefinition p_definition)
		throws WorkflowException
	{
		String l_exitTransition;

		// With a single leaving transition it is taken whatever its name. With zero or several,
		// the definition's exit transition for the node decides.
		if(p_node.getLeavingTransitions().length == 1)
			// we don't care, at this place, about any other fields - one transition is always returned
			l_exitTransition = p_node.getLeavingTransitions()[0].getName();
		else
			l_exitTransition = ((ProcessDefinitionImpl) p_definition).getExitTransitionForNode(p_node.getName());

		if(l_exitTransition == null)
			throw new WorkflowException("Trying to move away from node "
						+ p_node.getName() + " using "
						+ "the exit transition but no exit transition defined.");

		return getNextNode(p_node, l_exitTransition);
	}

	private static Node getNextNode(Node p_node, String p_transitionName)
		throws WorkflowException
	{
		Transition l_trans = p_node.getLeavingTransition(p_transitionName);
		if(l_trans == null)
			throw new WorkflowException("Node " + p_node.getName()
					+ " has no leaving transition " + p_transitionName);
		return l_trans.getTo();
	}

	private static class TransitionComparator implements Comparator<Transition>
	{
		public int compare(Transition o1, Transition o2)
		{
			// The order is plain String.compareTo on names, so it is case-sensitive, and "P10"
			// sorts before "P2".
			return o1.getName().compareTo(o2.getName());
		}
	}

	private static String getTaskAction(Node p_node)
		throws WorkflowException
	{
		String l_action;

		// Non-task nodes always yield "", so callers can compare the result with equals without a
		// null check.
		if(p_node instanceof TaskNode)
		{
			String l_varName = WorkflowLogicDefinition.getRealVariableName(p_node.getName(), "userTaskAction");
			VariableDefinition l_def = ((NodeImpl)p_node).getProcessDefinition().getVariableDefinition(
			                                                      l_varName);

			if(l_def != null)
				l_action = l_def.getDefaultValue().toString();
			else
				l_action = "";
		}
		else
			l_action = "";

		if(l_action == null)
			l_action = "";

		return l_action;
	}

}
