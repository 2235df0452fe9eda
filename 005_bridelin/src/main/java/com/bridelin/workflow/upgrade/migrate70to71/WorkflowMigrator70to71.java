/*
 * Moves each eligible root workflow from the XWF_* process tables into the XWFN_* tables,
 * committing once per workflow. migrateWorkflows reads the IDs and resets XWFN_LOCKS. For each ID
 * it loads a Workflow70 and rewrites its definition: class-name redirection, removal of error
 * nodes, and fixes to special task nodes and transition names. It saves that definition once per
 * distinct MD5 digest, then inserts the process, tasks, variables, timers and execution pointers
 * that refer to it. The old rows are then set to state 4, their run status and timers are removed,
 * and the operand is marked so a later run skips the workflow. createExecutionPointers and
 * getJoinNode share two static collections, which createExecutionPointers recreates on each call.
 */
package com.bridelin.workflow.upgrade.migrate70to71;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.WorkflowTaskInstance;
import com.bridelin.workflow.jetengine.instances.Task;
import com.bridelin.workflow.tables.XWFN_DEFINITION_XML;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.BooleanValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.IntegerValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.LongStringValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.StringValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.TimestampValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.DefinitionFactory;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.EndNode;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.ForkNode;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.JoinNode;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.VariableDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.XmlParsingTree;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def.NodeImpl;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def.ProcessDefinitionImpl;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def.TransitionImpl;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
* Migration procedure that:
*	1) Reads all valid workflows
*	2) Converts them to new format
*	3) Marks them as migrated
*	4) Aborts the original (and invalid) workflows
*/
public class WorkflowMigrator70to71 {
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/WorkflowMigrator70to71.java#22 $"); }

	/**
	 * Drives the whole migration on one connection and manages its transactions explicitly. Setup
	 * work is committed before the loop. After that, each workflow's inserts, old-row updates,
	 * migration mark and ID sequence are committed together, so a workflow is either migrated
	 * completely or left unmarked. Data problems are handled per workflow and the loop goes on.
	 * WorkflowException, NoValueException and SQLException stop the loop after logging the flow
	 * ID, and nothing is rolled back here first.
	 */
	public static void migrateWorkflows(Connection p_dbcon, DatabaseInfoImpl p_dbInfo) throws WorkflowException, NoValueException, InstallModelException, SQLException {
		// The ID generator must be ready before any getUniqueId call made by saveDefinition,
		// createNewWorkflow, createAllTasks and the other insert helpers.
		UpgradeIdGenerator.initIdGenerator(p_dbcon, p_dbInfo);
		long[] l_workflows = readAllIdsForMigration(p_dbcon);
		insertLocks(p_dbcon);
		// Makes the ID list read and the lock reset durable before the first workflow, so a later
		// rollback of one workflow cannot undo them.
		p_dbcon.commit();

		InstallerUtil.println("XM_WF_MIGRATE_WF_70TO71_START", new Object[] { l_workflows.length });
		for (int i = 0; i < l_workflows.length; i++) {
			Workflow70 l_flow = null;
			try {
				// If load throws, l_flow stays null, and handleInvalidDataException then finishes
				// the old rows through the real ID alone.
				l_flow = Workflow70.load(l_workflows[i], p_dbcon, p_dbInfo);
			}
			catch (InvalidDataException l_ide) {
				handleInvalidDataException(l_workflows[i], l_flow, l_ide, p_dbcon);
				continue;
			}
			try {
				// The order matters. The new rows are written first, then the old rows are
				// finished, then the operand marker is set, then the ID sequence is saved. All
				// four are committed together, so the marker is only ever stored alongside the
				// migrated data.
				migrateWorkflow(l_flow, p_dbcon, p_dbInfo);
				finishOriginalWorkflow(l_flow, p_dbcon);
				markWorkflowAsMigrated(l_workflows[i], p_dbcon);
				UpgradeIdGenerator.saveSequenceValue(p_dbcon);
				p_dbcon.commit();

				// Logs the zero-based index. The 1000th workflow has i = 999, so the message shows
				// 999.
				if ((i + 1) % WORKFLOW_COUNT_TO_LOG == 0) {
					InstallerUtil.println("XM_WF_MIGRATE_WF_70TO71_RUN", new Object[] { i });
				}
			}
			catch (InvalidDataException l_ide) {
				// Raised, for example, by insertNodeTransition when two branches produce the same
				// node, transition and source key. The handler rolls back the partial XWFN inserts
				// of this workflow only.
				handleInvalidDataException(l_workflows[i], l_flow, l_ide, p_dbcon);
			}
			catch (WorkflowException l_e) {
				// l_flow is never null here, because these exceptions can only come after a
				// successful load.
				InstallerUtil.println("XM_WORKFLOW_MIGRATION_FAILED_AT", l_flow.getId());
				throw l_e;
			}
			catch (NoValueException l_e) {
				InstallerUtil.println("XM_WORKFLOW_MIGRATION_FAILED_AT", l_flow.getId());
				throw l_e;
			}
			catch (SQLException l_e) {
				InstallerUtil.println("XM_WORKFLOW_MIGRATION_FAILED_AT", l_flow.getId());
				throw l_e;
			}
		}
		// Adds a final progress line when the last batch was partial. With 2500 workflows the loop
		// logs 999 and 1999, and this line logs 2500. With zero workflows, or with exactly 3000,
		// nothing is logged here.
		if ((l_workflows.length % WORKFLOW_COUNT_TO_LOG) != 0) {
			InstallerUtil.println("XM_WF_MIGRATE_WF_70TO71_RUN", new Object[] { l_workflows.length });
		}
	}

	/**
	 * The constant name is written to XWFN_VARIABLE.VAR_TYPE through toString. isStringValue
	 * decides whether the value goes to STR_VALUE or INT_VALUE, and all three actor types count as
	 * strings.
	 */
	private enum ValueType { STRING, LONG_STRING, INTEGER, TIMESTAMP, USER_ACTOR, GROUP_ACTOR, ABILITY_ACTOR };
	/**
	 * The ordinal is written to IS_INTERNAL. addVariable passes PUBLIC for every variable, so 0 is
	 * stored.
	 */
	private enum Visibility { PUBLIC, INTERNAL };

	/**
	 * Name of the self-loop transition that modifySpecialTaskNodes adds to each special task node.
	 */
	private static final String REFLEX_TRANS = "retry_trans";

	/**
	 * Label of the XWF_STATUS row whose link in XWF_PROCESS_CURRENTSTATUS unsetTaskRunStatus
	 * deletes for each old task.
	 */
	private static final String STATUS_TASKRUN = "STATUS.RUNSTATUS";

	/**
	 * Prefix of variables that migrateVariable never copies. The exact name is also read as a
	 * StringValue holding the node name that special task handling compares with task node names.
	 */
	private static final String VAR_COME_FROM = "xyt_ex_cf__";

	private static final int INIT_INT_VALUE = 0;

	/**
	 * Name prefix that marks special task nodes, both in the definition and in task node names.
	 */
	private static final String TASK_NODE_SPECIAL = "specialTaskNode_";
	/**
	 * Node name for which createExecutionPointers uses the unauthenticated principal when the
	 * task's step ID is -1.
	 */
	private static final String TASK_NODE_FINAL = "XYT_FINAL___";
	/**
	 * Name of the timer that modifySpecialTaskNodes removes from each special task node.
	 */
	private static final String SPECIAL_TIMER = "specialTaskNodeTimer_";
	/**
	 * The only row insertLocks leaves in XWFN_LOCKS.
	 */
	private static final String GLOBAL_LOCK_NAME = "GLOBAL";

	/**
	 * Execution pointers of the workflow being migrated, keyed by node name. Each started task has
	 * one entry and each join reached from a task has one entry. getJoinNode reads it to reuse
	 * join pointers and to find parent IDs.
	 */
	private static HashMap<String,ExecutionPointer> m_execPointers;

	/**
	 * Keys of the form "node#transition#fromNode" recorded while execution pointers are built. A
	 * repeated key is treated as invalid workflow data.
	 */
	private static Set<String> m_nodeTransitionNode;

	/**
	 * STATUS value for join pointers created in getJoinNode.
	 */
	private static final int WAITING_FOR_CHILDREN_INT_VAL = 1;
	/**
	 * STATUS value for the pointer of each started task.
	 */
	private static final int WAITING_INT_VAL = 5;

	//number of workflow to log message at
	private static final int WORKFLOW_COUNT_TO_LOG = 1000;

	/**
	 * This method reads all workflow real IDs that should be migrated from the old data schema. A workflow should be migrated provided all of
	 * these conditions are met:
	 * <br>
	 * <ul>
	 * <li> it is not deleted, </li>
	 * <li> it is a root workflow, </li>
	 * <li> it is not a definition, </li>
	 * <li> it is not already migrated to the new schema. </li>
	 * </ul>
	 */
	private static long[] readAllIdsForMigration(Connection p_dbcon) throws WorkflowException {
			List<Long> l_realIdList = new ArrayList<Long>();

			try {
				PreparedStatement l_stmt = null;
				ResultSet l_rset = null;

				try {
					// The inner join requires a WFOP.NODE_NAME operand, so a process without one
					// is never returned. A NULL LARGEVALUE3 counts as not yet migrated. The LIKE
					// pattern matches the marker that markWorkflowAsMigrated writes.
					l_stmt = p_dbcon.prepareStatement(
							"SELECT PROCESS.REALID " +
							"FROM XWF_PROCESS PROCESS JOIN XWF_OPERAND OPERAND ON PROCESS.REALID = OPERAND.PROCESS " +
							"WHERE PROCESS.ISDELETED = ? AND PROCESS.ISROOT = ? AND PROCESS.ISDEFINITION = ? AND " +
								"OPERAND.LABEL = ? AND (OPERAND.LARGEVALUE3 IS NULL OR NOT (OPERAND.LARGEVALUE3 LIKE ?)) " +
							"ORDER BY PROCESS.REALID");

					// Binds the filter to processes that are not deleted, are root processes and
					// are not definitions.
					l_stmt.setBoolean(1, false);
					l_stmt.setBoolean(2, true);
					l_stmt.setBoolean(3, false);
					l_stmt.setString(4, "WFOP.NODE_NAME");
					l_stmt.setString(5, "__MIGRATION_TO71_COMPLETED__");

					l_rset = l_stmt.executeQuery();

					// IDs come back in ascending real ID order, which is the order in which the
					// workflows are migrated.
					while (l_rset.next()) {
						l_realIdList.add(l_rset.getLong(1));
					}

				} finally {
					if (l_rset != null) {
						l_rset.close();
					}

					if (l_stmt != null) {
						l_stmt.close();
					}
				}

			} catch (SQLException l_ex) {
				throw new WorkflowException(l_ex);
			}

			// Copies the list into a primitive array of the same length. An empty result gives an
			// array of length 0.
			long[] l_realIds = new long[l_realIdList.size()];

			int i = 0;

			for (Long l_realId : l_realIdList) {
				l_realIds[i++] = l_realId;
			}

			return l_realIds;

		} // readAllIdsForMigration

	/**
	 * Rolls back whatever this workflow wrote so far, then finishes its old rows and commits. The
	 * operand marker is not set, so the same workflow is selected again by a later run.
	 */
	private static void handleInvalidDataException(long p_workflow, Workflow70 p_flow, InvalidDataException p_ide, Connection p_dbcon)
		throws WorkflowException, NoValueException, InstallModelException, SQLException
	{
		p_dbcon.rollback();

		if (p_flow != null) {
			//p_flow is null in case of exception thrown from Workflow70.load method
			finishOriginalWorkflow(p_flow, p_dbcon);
		} else {
			// Without a loaded Workflow70, the flow ID is looked up from the real ID, and the
			// tasks are found as XWF_PROCESS children.
			finishNotCompletelyLoadedWorkflow(p_workflow, MigrationUtil.getIdFromRealId(p_workflow, p_dbcon), p_dbcon);
		}

		if (p_flow != null) {
			InstallerUtil.println("XM_INVALID_WORKFLOW_MESSAGE", new Object[] {p_flow.getId(),p_ide.getMessage()});
		} else {
			InstallerUtil.println("XM_INVALID_WORKFLOW_MESSAGE", new Object[] {MigrationUtil.getIdFromRealId(p_workflow, p_dbcon),p_ide.getMessage()});
		}

		p_dbcon.commit();
	}

	/**
	 * Converts one loaded workflow into new-format rows inside the caller's open transaction, in
	 * this order: definition, process row, state corrections, tasks, variables, timers and
	 * execution pointers. The task ID map from createAllTasks links tasks to timers and pointers.
	 */
	private static void migrateWorkflow(Workflow70 p_flow, Connection p_dbcon, DatabaseInfoImpl p_dbInfo)
		throws WorkflowException, NoValueException, InstallModelException
	{
		//we need to use definition here because we perform redirection on it before saving anywhere
		ProcessDefinition l_nonMigratedDefinition = ProcessDefinitionImpl.parseFromXml(
				((ProcessDefinitionImpl)p_flow.getDefinition()).saveToXmlString());

		// saveDefinition mutates p_flow's own definition, so every later step works on the
		// migrated graph and its added variables.
		String l_definitionId = saveDefinition(p_flow.getDefinition(), p_flow, p_dbcon, p_dbInfo);
		String l_flowId = createNewWorkflow(p_flow, l_definitionId, p_dbcon);
		// Validates the definition after it has been changed and saved.
		p_flow.getDefinition().validate();
		//make necessary modifications on workflows and add missing ones
		Task70 l_startedErrorTask = getStartedErrorTask(p_flow);
		// The error task is removed here, and its special task node is restarted, before
		// createAllTasks reads the task list.
		if (l_startedErrorTask != null) {
			handleWorkflowInErrorTask(p_flow, l_nonMigratedDefinition, l_startedErrorTask, p_dbcon); //removes ERR task
		}

		HashMap<Task70, String> l_taskIds = createAllTasks(p_flow, l_flowId, p_dbcon, p_dbInfo);

		// The name comes from the unmodified copy, so it is the workflow's own label rather than
		// the default label set during saving.
		createAllVariables(p_flow, l_flowId, truncateWorkflowName(l_nonMigratedDefinition.getLabel()), p_dbcon, p_dbInfo);
		createAllTimers(p_flow, l_taskIds, l_flowId, l_definitionId, p_dbcon);
		createExecutionPointers(p_flow, l_flowId, l_taskIds, l_definitionId, p_dbcon, p_dbInfo);
	}

	/**
	 * Drops every node named XYT_EXERRNODE___ from the definition and returns the same definition
	 * object.
	 */
	private static ProcessDefinition removeErrorNodes(ProcessDefinition p_definition) throws WorkflowException {
		for (Node l_node : p_definition.getNodes()) {
			if ("XYT_EXERRNODE___".equals(l_node.getName())) {
				p_definition.removeNode(l_node);
			}
		}
		return p_definition;
	}

	/**
	 * For each node whose name starts with specialTaskNode_, this method removes its special timer
	 * and adds a retry_trans self-loop. It then adds the per-node variables. The node must be a
	 * TaskNode or the casts throw. addMissingVariablesToSTN first sets the task action to
	 * SpecialTaskAction with an empty argument. The setTaskAction line below runs afterwards, so
	 * the node ends with ExceptionCatcherTaskAction and the argument read back from the node.
	 */
	private static ProcessDefinition modifySpecialTaskNodes(ProcessDefinition p_definition, Connection p_dbcon) throws WorkflowException {
		for (Node l_node : p_definition.getNodes()) {
			if (l_node.getName().startsWith(TASK_NODE_SPECIAL)) {
				((TaskNode)l_node).removeTimer(((TaskNode)l_node).getTimer(SPECIAL_TIMER));
				((NodeImpl)l_node).makeTransitionToNode(l_node, REFLEX_TRANS);
				p_definition = addMissingVariablesToSTN(p_definition, (TaskNode)l_node, p_dbcon);
				((TaskNode) l_node).setTaskAction("com.bridelin.workflow.docflowjet.ExceptionCatcherTaskAction", ((TaskNode) l_node).getTaskActionArgument());
			}
		}
		return p_definition;
	}

	/**
	 * Task actions are read from the workflow's userTaskAction variables, not from the definition.
	 * Those values still carry the old docflow package names, because only definition defaults and
	 * written values are redirected. Nodes without the variable get "" and match neither branch.
	 */
	private static ProcessDefinition correctDefaultTransitionNames(ProcessDefinition p_definition, Workflow70 p_flow)
		throws WorkflowException
	{
		for (Node l_node : p_definition.getNodes()) {
			String l_taskAction = getTaskAction(p_flow, l_node.getName());
			if ("com.bridelin.webview.workflow.extensions.approval.ApprovalAction".equals(l_taskAction)) {
				// The renaming applies only to the arriving transitions of a predecessor that runs
				// SpecialTaskAction. Transitions arriving from a fork keep their names. Example: a
				// transition DF_TRANS_3 from a task node becomes DF_TRANS, while the same name
				// from a ForkNode is left unchanged.
				for (Node l_nodePred : l_node.getPredecessorNodes()) {
					if ("com.bridelin.workflow.docflow.SpecialTaskAction".equals(getTaskAction(p_flow, l_nodePred.getName()))) {
						for (Transition l_trans : l_nodePred.getArrivingTransitions()) {
							if (l_trans.getName().startsWith("DF_TRANS_") && ! (l_trans.getFrom() instanceof ForkNode)) {
								((TransitionImpl)l_trans).changeName("DF_TRANS");
							}
						}
					}
				}
			}
			if ("com.bridelin.webview.workflow.extensions.approval.ApprovalStatusDecisionAction".equals(l_taskAction)) {
				//this is transition that is followed by ExitPoint(fork, decision, END) so its name could have been taken from LINEAR
				for (Transition l_trans : l_node.getLeavingTransitions()) {
					// Any leaving transition whose name starts with DF_TRANS_ is renamed to
					// exactly DF_TRANS.
					if (l_trans.getName().startsWith("DF_TRANS_")) {
						((TransitionImpl)l_trans).changeName("DF_TRANS");
					}
				}
			}
			
		}
		return p_definition;
	}

	/**
	 * Adds six variable definitions to each special task node. Each one is named through
	 * getRealVariableName with the node name and a base name. taskErrorReason has no default
	 * value. taskStatus defaults to TASK_ABORTED and taskActor to the default assignee. The node's
	 * actor variable then points at its own taskActor variable, and its task action is set to
	 * SpecialTaskAction with an empty argument.
	 */
	private static ProcessDefinition addMissingVariablesToSTN(ProcessDefinition p_definition, TaskNode p_node, Connection p_dbcon) throws WorkflowException {
		String l_nodeName = p_node.getName();
		addNodeVariable(p_definition, l_nodeName, "comments", "com.bridelin.workflow.api.graph.data.StringValue", ValueFactory.createStringValue("<comments></comments>"));
		addNodeVariable(p_definition, l_nodeName, "runtimeClass", "com.bridelin.workflow.api.graph.data.StringValue", ValueFactory.createStringValue("com.bridelin.workflow.api.docflow.TaskRuntimeData"));
		addNodeVariable(p_definition, l_nodeName, "taskErrorReason", "com.bridelin.workflow.api.graph.data.StringValue", null);
		addNodeVariable(p_definition, l_nodeName, "isTaskLate", "com.bridelin.workflow.api.graph.data.BooleanValue", ValueFactory.createBooleanValue(false));
		addNodeVariable(p_definition, l_nodeName, "taskStatus", "com.bridelin.workflow.api.graph.data.StringValue", ValueFactory.createStringValue("TASK_ABORTED"));
		addNodeVariable(p_definition, l_nodeName, "taskActor", "com.bridelin.workflow.api.graph.data.ActorValue", MigrationUtil.getDefaultAssignee(p_dbcon));
		p_node.setActorVariable(MigrationUtil.getRealVariableName(l_nodeName, "taskActor"));
		p_node.setTaskAction("com.bridelin.workflow.docflowjet.SpecialTaskAction", "");
		return p_definition;
	}

	private static void addNodeVariable(ProcessDefinition p_definition, String p_nodeName, String p_baseName, String p_variableType, VariableValue p_defaultValue) throws WorkflowException {
		p_definition.addVariableDefinition(MigrationUtil.getRealVariableName(p_nodeName, p_baseName), p_variableType, p_defaultValue);
	}

	/**
	 * Stores one XWFN_DEFINITION_XML row that links a definition ID to the MD5 digest of its XML
	 * and to the XWFN_MULT_VAL ID holding that XML.
	 */
	private static void saveDefinitionReference(String p_definitionId, String p_md5hash, String p_multVarId, Connection p_dbcon) throws WorkflowException {
		PreparedStatement l_stmt = null;
		try {
			l_stmt = p_dbcon.prepareStatement("INSERT INTO XWFN_DEFINITION_XML(ID, MD5HASH, MULT_VAR_ID) VALUES (?, ?, ?)");
			l_stmt.setString(1, p_definitionId);
			l_stmt.setString(2, p_md5hash);
			l_stmt.setString(3, p_multVarId);
			l_stmt.executeUpdate();
		} catch (SQLException l_ex) {
			throw new WorkflowException(l_ex);
		} finally {
			if (l_stmt != null) {
				try {
					l_stmt.close();
				} catch (SQLException l_ex2) {
					throw new WorkflowException(l_ex2);
				}
			}
		}
	}

	/**
	 * Hashes the definition and looks up an existing row with the same digest. It returns "" when
	 * none is found, and saveDefinition treats that as the signal to insert. The comparison text
	 * comes from p_dbInfo and must contain exactly one placeholder, which is bound at index 1.
	 */
	private static String getExistingDefinitionID(ProcessDefinition p_definition, Connection p_dbcon, DatabaseInfoImpl p_dbInfo)
		throws WorkflowException
	{
		String l_md5hash = computeDefinitionDigest((ProcessDefinitionImpl)p_definition);
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try {
			l_stmt = p_dbcon.prepareStatement("SELECT ID FROM XWFN_DEFINITION_XML WHERE MD5HASH = "
					+ p_dbInfo.getVarcharStmtParam(XWFN_DEFINITION_XML.MD5HASH));
			l_stmt.setString(1, l_md5hash);
			l_rset = l_stmt.executeQuery();
			if (! l_rset.next()) {
				return "";
			} else {
				return l_rset.getString(1);
			}
		} catch (SQLException l_ex) {
			throw new WorkflowException(l_ex);
		} finally {
			if (l_rset != null) {
				try {
					l_rset.close();
				} catch (SQLException l_ex) {
					throw new WorkflowException(l_ex);
				}
			}
			if (l_stmt != null) {
				try {
					l_stmt.close();
				} catch (SQLException l_ex2) {
					throw new WorkflowException(l_ex2);
				}
			}
		}
	}

	/**
	 * This method creates and saves a definition for the migrated workflow. If there exists exactly the same definition in
	 * the database (we check for this with XML MD5 digest) we do nothing. Otherwise, we create a new definition.
	 *
	 * @return Returns generated definition ID.
	 */
	private static String saveDefinition(ProcessDefinition p_definition, Workflow70 p_flow, Connection p_dbcon, DatabaseInfoImpl p_dbInfo)
			throws WorkflowException {
		// Resetting label and name first means that definitions differing only in those two fields
		// produce the same XML and digest, and so share one stored definition.
		p_definition.setLabel(MigrationUtil.DEFAULT_DEFINITION_LABEL);
		((ProcessDefinitionImpl)p_definition).changeName(MigrationUtil.DEFAULT_DEFINITION_NAME);
		//redirection
		for (VariableDefinition l_varDef : p_definition.getVariableDefinitions()) {
			//if must be String or LongString and it should start with...
			VariableValue l_varValue = l_varDef.getDefaultValue();
			// Only String and LongString defaults are redirected. Example:
			// com.bridelin.workflow.docflow.Foo becomes com.bridelin.workflow.docflowjet.Foo.
			// Other value types are kept unchanged.
			String l_strValue = "";
			if (l_varValue instanceof StringValue) {
				l_strValue = ((StringValue)l_varValue).getStringVal();
				l_strValue = doRedirection(l_strValue);
				l_varDef.setDefaultValue(ValueFactory.createStringValue(l_strValue));
			} else if (l_varValue instanceof LongStringValue) {
				l_strValue = ((LongStringValue)l_varValue).getStringVal();
				l_strValue = doRedirection(l_strValue);
				l_varDef.setDefaultValue(ValueFactory.createLongStringValue(l_strValue));
			}
		}
		// Redirection runs before modifySpecialTaskNodes, whose task action names are already
		// docflowjet names. All structural changes come before the digest, so the digest reflects
		// the final XML.
		p_definition = doRedirection(p_definition);
		p_definition = removeErrorNodes(p_definition);
		p_definition = modifySpecialTaskNodes(p_definition, p_dbcon);
		p_definition = correctDefaultTransitionNames(p_definition, p_flow);

		String l_definitionId = getExistingDefinitionID(p_definition, p_dbcon, p_dbInfo);
		if ("".equals(l_definitionId)) {
			// The XML is split into rows under a new multi-value ID, and the digest is computed
			// again over the same final XML for the reference row.
			String l_multVarId = saveMultipleRowStringValue(((ProcessDefinitionImpl)p_definition).saveToXmlString(), p_dbcon, p_dbInfo);
			l_definitionId = UpgradeIdGenerator.getUniqueId(UpgradeIdGenerator.IdType.DEFINITION_ID, UpgradeIdGenerator.UNKNOWN_WORKFLOW_ID);
			saveDefinitionReference(l_definitionId, computeDefinitionDigest((ProcessDefinitionImpl)p_definition), l_multVarId, p_dbcon);
		}
		return l_definitionId;
	}

	/**
	 * Stores a string as numbered rows of at most 900 characters, with SEQUENCE_NR starting at 1,
	 * and returns the new variable ID. Example: 2000 characters give 2000 / 900 = 2 rows, plus 1
	 * for the remainder of 200, so the rows hold 900, 900 and 200 characters. An empty string
	 * gives one row containing "", and null gives one row with a NULL value.
	 */
	private static String saveMultipleRowStringValue(String p_value, Connection p_dbcon, DatabaseInfoImpl p_dbInfo)
		throws WorkflowException {
		PreparedStatement l_stmt = null;
		String l_variableId = UpgradeIdGenerator.getUniqueId(UpgradeIdGenerator.IdType.MULT_VAR_ID, UpgradeIdGenerator.UNKNOWN_WORKFLOW_ID);
		
		int l_rowsLength = 1;
		String[] l_rows = null;
		if (p_value != null) {
			if (p_value.length() > 0) {
				l_rowsLength = (p_value.length() / 900) + ((p_value.length() % 900 > 0) ? 1 : 0);
			}
			l_rows = new String[l_rowsLength];
			// Each pass cuts off the first 900 characters and reassigns p_value to the rest. After
			// the loop, p_value holds the last chunk, which is still non-null, so the insert
			// branch below is the one taken. For exactly 1800 characters, the second pass finds
			// 900 left and stores them whole.
			for (int i = 0; i < l_rows.length; i++) {
				if (p_value.length() <= 900) {
					l_rows[i] = p_value;
				} else {
					l_rows[i] = p_value.substring(0, 900);
					p_value = p_value.substring(900);
				}
			}
		}

		try {
			l_stmt = p_dbcon.prepareStatement("INSERT INTO XWFN_MULT_VAL (VARIABLE_ID, SEQUENCE_NR, STR_VALUE) VALUES (?, ?, ?)");
			if (p_value != null) {
				for (int i = 0; i < l_rows.length; i++) {
					l_stmt.setString(1, l_variableId);
					l_stmt.setInt(2, i + 1);
					p_dbInfo.setUTF8String(l_stmt, 3,  l_rows[i]);
					l_stmt.executeUpdate();
					// The statement is closed and prepared again after every row. The last
					// prepared statement is closed in the finally block.
					l_stmt.close();
					l_stmt = null;
					l_stmt = p_dbcon.prepareStatement("INSERT INTO XWFN_MULT_VAL (VARIABLE_ID, SEQUENCE_NR, STR_VALUE) VALUES (?, ?, ?)");
				}
			} else {
				l_stmt.setString(1, l_variableId);
				l_stmt.setInt(2, 1);
				l_stmt.setNull(3, java.sql.Types.VARCHAR);
				l_stmt.executeUpdate();
			}
		} catch (SQLException l_sqe) {
			throw new WorkflowException(l_sqe);
		} finally {
			if (l_stmt != null) {
				try {
					l_stmt.close();
				} catch (SQLException l_sqe) {
					throw new WorkflowException(l_sqe);
				}
			}
		}
		return l_variableId;
	}


	/**
	 * Utility method used to create a new workflow in the XWFN_PROCESS table.
	 *
	 * @return Returns the generated workflow ID.
	 */
	private static String createNewWorkflow(Workflow70 p_flow, String p_definitionId, Connection p_dbcon)
	throws WorkflowException{
		PreparedStatement l_stmt = null;
		String l_workflowId = null;
		String l_flowStateStringVal = getWorkflowStatusFromVariable(p_flow);
		Workflow70.State l_flowState = p_flow.getState();
		
		// A flow that is FINISHED but whose flowStatus variable says DF_ABORTED is stored as
		// ABORTED. Any other combination keeps the loaded state.
		if ((l_flowStateStringVal != null && l_flowStateStringVal.equals("DF_ABORTED"))
			&& p_flow.getState() == Workflow70.State.FINISHED) {
			l_flowState = Workflow70.State.ABORTED;
		}
		try {
			l_stmt = p_dbcon.prepareStatement("INSERT INTO XWFN_PROCESS(ID, DEFINITION_ID, STATUS, START_DATE, END_DATE) VALUES (?, ?, ?, ?, ?)");
			l_workflowId = UpgradeIdGenerator.getUniqueId(UpgradeIdGenerator.IdType.WORKFLOW_ID, UpgradeIdGenerator.UNKNOWN_WORKFLOW_ID);
			l_stmt.setString(1, l_workflowId);
			l_stmt.setString(2, p_definitionId);
			l_stmt.setInt(3, l_flowState.ordinal());

			if (p_flow.getStartDate() == null) {
				l_stmt.setNull(4, java.sql.Types.BIGINT);
			} else {
				l_stmt.setLong(4, p_flow.getStartDate().getTime());
			}

			if (p_flow.getEndDate() == null) {
				l_stmt.setNull(5, java.sql.Types.BIGINT);
			} else {
				l_stmt.setLong(5, p_flow.getEndDate().getTime());
			}

			l_stmt.executeUpdate();
		}
		catch (SQLException l_ex) {
			throw new WorkflowException(l_ex);
		}
		finally {
			if (l_stmt != null) {
				try {
					l_stmt.close();
				}
				catch (SQLException l_ex) {
					throw new WorkflowException(l_ex);
				}
			}
		}
		return l_workflowId;
	}


	/**
	 * Utility method used to create all tasks in the XWFN_TASK table.
	 *
	 * @return Returns a map of Task values (key) and their generated IDs. The ID's are used to link the task instances to timers and variables.
	 */
	private static HashMap<Task70, String> createAllTasks(Workflow70 p_flow, String p_flowId, Connection p_dbcon, DatabaseInfoImpl p_dbInfo)
	throws WorkflowException {
		String l_taskId;
		HashMap<Task70, String> l_taskIds = new HashMap<Task70, String>();
		PreparedStatement l_stmt = null;
		Task70 l_errorTask = null;
		
		for (Task70 l_possibleErrTask : p_flow.getTasks()) {
			if ("XYT_EXERRNODE___".equals(l_possibleErrTask.getTaskNodeName())) {
				l_errorTask = l_possibleErrTask;
			}
		}
		String l_flowState = getWorkflowStatusFromVariable(p_flow);
		
		for (Task70 l_task : p_flow.getTasks()) {
			correctTaskStates(p_flow.getDefinition(), p_flow, l_task);
			//We set new states taking into account flowState (aborted or not)
			if (l_task.getTaskNodeName().startsWith(TASK_NODE_SPECIAL)) {
				// A special task that never started is stored as UNSTARTED, whatever state it had
				// before.
				if (l_task.getStartDate() == null) {
					l_task.setState(Workflow70.State.UNSTARTED);
				} else {
					// Compares workflow end with error task end in milliseconds. Example:
					// 1,000,500 minus 999,000 is 1500, which is below 2000, so the flag is true. A
					// negative difference also sets it.
					boolean l_errTaskEndWithin2secondsOfWfEnd = false;
					if ((l_errorTask != null) && (p_flow.getEndDate() != null) && (l_errorTask.getEndDate() != null)) {
						l_errTaskEndWithin2secondsOfWfEnd = (p_flow.getEndDate().getTime() - l_errorTask.getEndDate().getTime()) < 2000;
					}
					// The come-from variable must exist as a StringValue whenever a started
					// special task is present, or this line throws.
					String l_nodeFrom = ((StringValue)p_flow.getVariableValue(VAR_COME_FROM)).getStringVal();
					// Leaves the state unchanged when there is no error task and this started
					// special task is the come-from node. That is the situation after
					// handleWorkflowInErrorTask restarts it and removes the error task.
					if ((l_errorTask == null) && (l_task.getState() == Workflow70.State.STARTED)
						&& (l_task.getTaskNodeName().equals(l_nodeFrom)))
					{
					} else {
						// The come-from special task becomes ABORTED only when all of these hold:
						// an error task exists and is ABORTED, flowStatus is DF_ABORTED, and the
						// error task ended less than 2 seconds before the workflow. Every other
						// started special task becomes FINISHED.
						if ((l_errorTask != null) && (l_flowState != null) && (l_flowState.equals("DF_ABORTED"))
							&& (l_errorTask.getState() == Workflow70.State.ABORTED) && l_errTaskEndWithin2secondsOfWfEnd
							&& (l_task.getTaskNodeName().equals(l_nodeFrom)))
						{
							l_task.setState(Workflow70.State.ABORTED);
						} else {
							l_task.setState(Workflow70.State.FINISHED);
						}
					}
				}
			}
		}
		
		for (Task70 l_task : p_flow.getTasks()) {
			try {
				// Only real tasks with a start date get a row and an ID. Tasks that are skipped
				// are missing from the map, so their timers later receive a null task ID.
				if (l_task.isRealTask() && l_task.getStartDate() != null) {
					l_stmt = p_dbcon.prepareStatement("INSERT INTO XWFN_TASK(ID, PROCESS_ID, NODE_NAME, STATUS, ACTOR, ACTOR_TYPE, START_DATE, END_DATE) " +
							"VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
					l_taskId = UpgradeIdGenerator.getUniqueId(UpgradeIdGenerator.IdType.TASK_ID, p_flowId);
					l_taskIds.put(l_task, l_taskId);
					l_stmt.setString(1, l_taskId);
					l_stmt.setString(2, p_flowId);
					l_stmt.setString(3, l_task.getTaskNodeName());
					l_stmt.setInt(4, l_task.getState().ordinal());

					//get principalId
					int l_actorID = 0;
					int l_actorType = Task.TaskActorType.USER.getDbCode();
					if (l_task.getActor() != null) {
						l_actorID = MigrationUtil.convertPrincipalId(l_task.getActor().getPrincipalID(), l_task.getActor().getPrincipalType(), p_dbcon, p_dbInfo);
						if ("ABILITY".equals(l_task.getActor().getPrincipalType())) {
							l_actorType = Task.TaskActorType.ABILITY.getDbCode();
						} else if ("GROUP".equals(l_task.getActor().getPrincipalType())) {
							l_actorType = Task.TaskActorType.GROUP.getDbCode();
						}
					}
					l_stmt.setInt(5, l_actorID);
					l_stmt.setInt(6, l_actorType);

					if (l_task.getStartDate() != null) {
						l_stmt.setLong(7, l_task.getStartDate().getTime());
					}
					else {
						l_stmt.setNull(7, java.sql.Types.BIGINT);
					}

					if (l_task.getEndDate() != null) {
						l_stmt.setLong(8, l_task.getEndDate().getTime());
					}
					else {
						l_stmt.setNull(8, java.sql.Types.BIGINT);
					}
					l_stmt.executeUpdate();
				}
			}
			catch (SQLException l_ex) {
				throw new WorkflowException(l_ex);
			}
			finally {
				if (l_stmt != null) {
					try {
						l_stmt.close();
						l_stmt = null;
					}
					catch (SQLException l_ex) {
						throw new WorkflowException(l_ex);
					}
				}
			}
		}
		return l_taskIds;
	}

	/**
	 * For a started task whose action is ApprovalAction, this method walks forward along exit
	 * transitions. It resets to UNSTARTED each following task that is a started real task or runs
	 * SpecialTaskAction, and stops at the first task that is neither. Example: approval A started,
	 * then B started and real, then C unstarted: B is reset and the walk stops at C.
	 */
	private static void correctTaskStates(ProcessDefinition p_definition, Workflow70 p_flow, Task70 p_task) throws WorkflowException {
		Workflow70.State l_state = p_task.getState();
		if ((l_state == Workflow70.State.STARTED) &&
			("com.bridelin.webview.workflow.extensions.approval.ApprovalAction".equals(getTaskAction(p_flow, p_task.getTaskNodeName())))) {
			Task70 l_nextTask = getNextTaskFollowingExitTransition(p_definition, p_flow, p_task);
			while ((l_nextTask != null && l_nextTask.getState() == Workflow70.State.STARTED && l_nextTask.isRealTask())
					||
					(l_nextTask != null
							&& "com.bridelin.workflow.docflow.SpecialTaskAction".equals(getTaskAction(p_flow, l_nextTask.getTaskNodeName())))) {
				l_nextTask.setState(Workflow70.State.UNSTARTED);
				l_nextTask = getNextTaskFollowingExitTransition(p_definition, p_flow, l_nextTask);
			}
		}
	}

	/**
	 * Picks the successor reached through the node's exit transition. The name stays "" when no
	 * successor matches. The task lookup happens in Workflow70.
	 */
	private static Task70 getNextTaskFollowingExitTransition(ProcessDefinition p_definition, Workflow70 p_flow, Task70 p_task)
			throws WorkflowException {
		String l_nextNodeName = "";
		Node l_node = p_definition.getNode(p_task.getTaskNodeName());
		String l_exitTrans = getExitTransitionFromNode((ProcessDefinitionImpl)p_definition, l_node);
		for (Node l_successor : l_node.getSuccessorNodes()) {
			if (l_successor.getArrivingTransitionFromNode(l_node).getName().equals(l_exitTrans)) {
				l_nextNodeName = l_successor.getName();
			}
		}
		return p_flow.getTaskByNodeName(l_nextNodeName);
	}

	/**
	 * Reads the node's userTaskAction variable from the workflow, not from the definition. It
	 * returns "" when the variable is absent, and the cast requires a StringValue when it is
	 * present.
	 */
	private static String getTaskAction(Workflow70 p_flow, String p_nodeName) throws WorkflowException {
		String l_taskActionVariableName = MigrationUtil.getRealVariableName(p_nodeName, "userTaskAction");
		VariableValue l_varValue = p_flow.getVariableValue(l_taskActionVariableName);
		if (l_varValue != null) {
			return ((StringValue)l_varValue).getStringVal();
		}
		return "";
	}


	private static void createAllVariables(Workflow70 p_flow, String p_flowId, String p_flowName, Connection p_dbcon, DatabaseInfoImpl p_dbInfo)
	throws WorkflowException {
		createAllWorkflowVariables(p_flow, p_flowId, p_flowName, p_dbcon, p_dbInfo);
	}


	/**
	 * Writes every workflow variable as a process-level row, with a null task ID. Come-from
	 * variables and error-node variables are skipped. It then adds the workflow name and, unless
	 * the flow is a drop box, the template owner read from templateMetaXml.
	 */
	private static void createAllWorkflowVariables(Workflow70 p_flow, String p_flowId, String p_flowName, Connection p_dbcon, DatabaseInfoImpl p_dbInfo)
	throws WorkflowException {
		VariableValue l_value;
		HashMap<String, Task70> l_statusTaskMap = new HashMap<String, Task70>();

		// Maps each special task node's taskStatus variable name to its task, so that a finished
		// task's status can be rewritten below.
		for (Task70 l_task : p_flow.getTasks()) {
			if (l_task.getTaskNodeName().startsWith(TASK_NODE_SPECIAL)) {
				String l_statusVarName = MigrationUtil.getRealVariableName(l_task.getTaskNodeName(), "taskStatus");
				l_statusTaskMap.put(l_statusVarName, l_task);
			}
		}
		//regular workflow variables
		for (String l_varName : p_flow.getVariableNames()) {
			if (migrateVariable(l_varName)) {
				l_value = p_flow.getVariableValue(l_varName);
				//status of a finished special task node becomes completed
				Task70 l_task = l_statusTaskMap.get(l_varName);
				// A special task that createAllTasks set to FINISHED has its status stored as
				// TASK_COMPLETED. A restarted error task keeps TASK_ERROR, because its state is
				// STARTED.
				if ((l_task != null) && (l_task.getState() == Workflow70.State.FINISHED)) {
					l_value = ValueFactory.createStringValue("TASK_COMPLETED");
				}
				// For names chosen by convertVariableToLongString, the existing value must be a
				// StringValue or null. Null becomes a LongString holding null, so it is stored as
				// a long string.
				if (convertVariableToLongString(l_varName)) {
					if (l_value != null) {
						l_value = ValueFactory.createLongStringValue(((StringValue)l_value).getStringVal());
					} else {
						l_value = ValueFactory.createLongStringValue(null);
					}
				}
				addVariable(p_flowId, null, l_varName, l_value, p_flow.getDefinition(), p_dbcon, p_dbInfo);
			}
		}
		addVariable(p_flowId, null, MigrationUtil.VARIABLE_WORKFLOW_NAME, ValueFactory.createStringValue(p_flowName), p_flow.getDefinition(), p_dbcon, p_dbInfo);
		if (! p_flow.isDropBox()) {
			addVariable(p_flowId, null, MigrationUtil.VARIABLE_TEMPLATE_OWNER,
				getTemplateOwner(p_flow), p_flow.getDefinition(), p_dbcon, p_dbInfo);
		}
	}

	/**
	 * Picks the stored type from the runtime value. When the value is null, it uses the
	 * definition's declared type instead, and that definition must exist. String values are
	 * redirected before storage. The custom type letters L, S, B, I, T and A record the original
	 * kind. Actor values with a principal type other than USER, GROUP or ABILITY produce no row.
	 */
	private static void addVariable(String p_workflowId, String p_taskId, String p_varName, VariableValue p_value, ProcessDefinition p_definition, Connection p_dbcon, DatabaseInfoImpl p_dbInfo)
	throws WorkflowException
	{
		String l_varType = "";
		if (p_value == null) {
			VariableDefinition l_varDef = p_definition.getVariableDefinition(p_varName);
			l_varType = l_varDef.getVariableType();
		}
		if (p_value instanceof LongStringValue) {
			String l_strValue = doRedirection(((LongStringValue)p_value).getStringVal());
			// A LONG_STRING value is split into XWFN_MULT_VAL rows by setVariableStatement, and
			// STR_VALUE holds the multi-value ID.
			createVariable(p_workflowId, p_taskId, Visibility.PUBLIC, p_varName, ValueType.LONG_STRING, "L", l_strValue, p_dbcon, p_dbInfo);
			saveMultipleRowStringValue(p_varName, p_dbcon, p_dbInfo);
		} else if (p_value instanceof StringValue) {
			String l_strValue = doRedirection(((StringValue)p_value).getStringVal());
			createVariable(p_workflowId, p_taskId, Visibility.PUBLIC, p_varName, ValueType.STRING, "S", l_strValue, p_dbcon, p_dbInfo);
		} else if (l_varType.equals("com.bridelin.workflow.api.graph.data.BooleanValue") || (p_value instanceof BooleanValue)) {
			// A boolean is stored as an INTEGER with custom type B. A value printing "T" gives 1,
			// any other text gives 0, and null stays null.
			String l_boolAsStr = null;
			if (p_value != null) {
				l_boolAsStr = "0";
				if ("T".equals(p_value.toString())) {
					l_boolAsStr = "1";
				}				
			}
			createVariable(p_workflowId, p_taskId, Visibility.PUBLIC, p_varName, ValueType.INTEGER, "B", l_boolAsStr, p_dbcon, p_dbInfo);
		} else if (l_varType.equals("com.bridelin.workflow.api.graph.data.IntegerValue") || (p_value instanceof IntegerValue)) {
			String l_intAsStr = null;
			if (p_value != null) {
				l_intAsStr = String.valueOf(((IntegerValue)p_value).getIntVal());
			}
			createVariable(p_workflowId, p_taskId, Visibility.PUBLIC, p_varName, ValueType.INTEGER, "I", l_intAsStr, p_dbcon, p_dbInfo);
		} else if (l_varType.equals("com.bridelin.workflow.api.graph.data.DateValue") || (p_value instanceof TimestampValue)) {
			String l_timestampAsStr = null;
			if (p_value != null) {
				l_timestampAsStr = String.valueOf(((TimestampValue)p_value).getTimestampVal().getTime());
			}
			createVariable(p_workflowId, p_taskId, Visibility.PUBLIC, p_varName, ValueType.TIMESTAMP, "T", l_timestampAsStr, p_dbcon, p_dbInfo);
		} else if (l_varType.equals("com.bridelin.workflow.api.graph.data.ActorValue") || (p_value instanceof ActorValue)) {
			// A null actor value is treated as USER with a null principal ID, so it still gets a
			// USER_ACTOR row.
			String l_principalId = p_value != null ? ((ActorValue)p_value).getPrincipalID() : null;
			String l_principalType = p_value != null ? ((ActorValue)p_value).getPrincipalType() : "USER";

			if ("USER".equals(l_principalType)) {
				createVariable(p_workflowId, p_taskId, Visibility.PUBLIC, p_varName, ValueType.USER_ACTOR, "A", l_principalId, p_dbcon, p_dbInfo);
			} else if ("GROUP".equals(l_principalType)) {
				createVariable(p_workflowId, p_taskId, Visibility.PUBLIC, p_varName, ValueType.GROUP_ACTOR, "A", l_principalId, p_dbcon, p_dbInfo);
			} else if ("ABILITY".equals(l_principalType)) {
				createVariable(p_workflowId, p_taskId, Visibility.PUBLIC, p_varName, ValueType.ABILITY_ACTOR, "A", l_principalId, p_dbcon, p_dbInfo);
			}
		}
	}

	
	/**
	 * Returns false for come-from variables and for variables of the error node, so they are never
	 * copied.
	 */
	private static boolean migrateVariable(String p_varName) {
		if (p_varName.startsWith("docflowVar_XYT_EXERRNODE___")
			|| p_varName.startsWith(VAR_COME_FROM))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Selects the names stored as long strings. Examples: docflowVar_… names ending in comments,
	 * docflowStepVar_… names ending in instructions, and templateMetaXml.
	 */
	private static boolean convertVariableToLongString(String p_varName) {
		if (p_varName.startsWith("docflowVar_") && p_varName.endsWith("comments")) {
			return true;
		} else if (p_varName.startsWith("docflowStepVar_") && p_varName.endsWith("instructions")) {
			return true;
		} else if ("templateMetaXml".equals(p_varName)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Works against a limit L. A name longer than L - 1 characters is cut to L - 2, so a name of L
	 * characters loses two, while one of L - 1 characters is kept whole.
	 */
	private static String truncateWorkflowName(String l_flowName) {
		if (l_flowName.length() > MigrationUtil.MAX_STRING_LENGTH71 - 1) {
			return l_flowName.substring(0,  MigrationUtil.MAX_STRING_LENGTH71 - 2);
		}
		return l_flowName;
	}

	/**
	 * Changes only a value that starts with the old docflow package. Null passes through
	 * unchanged.
	 */
	private static String doRedirection(String p_varValue) {
		if (p_varValue != null && p_varValue.startsWith("com.bridelin.workflow.docflow.")) {
			p_varValue = p_varValue.replaceFirst("com.bridelin.workflow.docflow.", "com.bridelin.workflow.docflowjet.");
		}
		return p_varValue;
	}

	/**
	 * Applies the same package redirection to each TaskNode's task action and keeps its argument.
	 * Other node kinds are not touched.
	 */
	private static ProcessDefinition doRedirection(ProcessDefinition p_definition) throws WorkflowException {
		for (Node l_node : p_definition.getNodes()) {
			if (l_node instanceof TaskNode) {
				String l_taskAction = ((TaskNode)l_node).getTaskAction();
				if (l_taskAction != null && l_taskAction.startsWith("com.bridelin.workflow.docflow.")) {
					l_taskAction = l_taskAction.replaceFirst("com.bridelin.workflow.docflow.", "com.bridelin.workflow.docflowjet.");
					((TaskNode)l_node).setTaskAction(l_taskAction, ((TaskNode)l_node).getTaskActionArgument());
				}
			}
		}
		return p_definition;
	}
	

	/**
	 * Inserts one XWFN_VARIABLE row with a fresh ID tied to the workflow. String and actor types
	 * fill STR_VALUE and leave INT_VALUE NULL. Numeric types do the reverse. A null custom type is
	 * stored as NULL.
	 */
	private static void createVariable(String p_workflowId, String p_taskId, Visibility p_visibility, String p_name, ValueType p_initialValueType, String p_customType, String p_value, Connection p_dbcon, DatabaseInfoImpl p_dbInfo)
	throws WorkflowException {
		PreparedStatement l_stmt = null;

		try {
			l_stmt = p_dbcon.prepareStatement("INSERT INTO XWFN_VARIABLE (ID, PROCESS_ID, TASK_ID, NAME, VAR_TYPE, IS_INTERNAL, STR_VALUE, INT_VALUE, CUSTOM_TYPE) " +
					" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
			l_stmt.setString(1, UpgradeIdGenerator.getUniqueId(UpgradeIdGenerator.IdType.VARIABLE_ID, p_workflowId));
			l_stmt.setString(2, p_workflowId);
			if (p_taskId == null) {
				l_stmt.setNull(3, java.sql.Types.VARCHAR);
			} else {
				l_stmt.setString(3, p_taskId);
			}
			p_dbInfo.setUTF8String(l_stmt, 4, p_name);
			l_stmt.setString(5, p_initialValueType.toString());
			l_stmt.setInt(6, p_visibility.ordinal());
			//, STR_VALUE
			if (isStringValue(p_initialValueType)) {
				setVariableStatement(l_stmt, p_dbcon, 7, p_initialValueType, p_value, p_dbInfo);
			} else {
				l_stmt.setNull(7, java.sql.Types.VARCHAR);
			}
			//, INT_VALUE
			if (! isStringValue(p_initialValueType)) {
				setVariableStatement(l_stmt, p_dbcon, 8, p_initialValueType, p_value, p_dbInfo);
			} else {
				l_stmt.setNull(8, java.sql.Types.BIGINT);
			}
			if (p_customType == null) {
				l_stmt.setNull(9, java.sql.Types.VARCHAR);
			} else {
				l_stmt.setString(9, p_customType);
			}
			l_stmt.executeUpdate();
		}
		catch (SQLException l_se) {
			throw new WorkflowException(l_se);
		}
		finally {
			if (l_stmt != null) {
				try {
					l_stmt.close();
				}
				catch (SQLException l_se) {
					throw new WorkflowException(l_se);
				}
			}
		}
	}

	/**
	 * Binds the value at one parameter index. LONG_STRING values are first saved as chunk rows,
	 * and the new multi-value ID is bound in their place. Other strings are bound as UTF-8.
	 * Non-string values must be null or parse with Long.valueOf, or a NumberFormatException is
	 * thrown.
	 */
	private static void setVariableStatement(PreparedStatement p_statement, Connection p_dbcon, int p_startAt, ValueType p_valueType, String p_value, DatabaseInfoImpl p_dbInfo)
	throws WorkflowException, SQLException {
		PreparedStatement l_stmt = p_statement;
		boolean stringValue = isStringValue(p_valueType);

		if (stringValue) {
			if (p_valueType == ValueType.LONG_STRING) {
				String l_id = saveMultipleRowStringValue(p_value, p_dbcon, p_dbInfo);
				l_stmt.setString(p_startAt, l_id);
			} else {
				p_dbInfo.setUTF8String(l_stmt, p_startAt, p_value);
			}
		}
		else {
			if (p_value == null) {
				l_stmt.setNull(p_startAt, java.sql.Types.BIGINT);	
			} else{				
				l_stmt.setLong(p_startAt, Long.valueOf(p_value));
			}
			
		}
	}

	/**
	 * Actor principals count as strings, so they go to STR_VALUE.
	 */
	private static boolean isStringValue(ValueType p_valueType) {
		return (p_valueType == ValueType.STRING || p_valueType == ValueType.LONG_STRING ||
				p_valueType == ValueType.ABILITY_ACTOR || p_valueType == ValueType.GROUP_ACTOR || p_valueType == ValueType.USER_ACTOR);
	}

	
	/**
	 * Adds one timer row for each task that has a timer. A task without a row in the task map gets
	 * a null TASK_ID.
	 */
	private static void createAllTimers(Workflow70 p_flow, HashMap<Task70, String> p_taskIds, String p_workflowId, String p_definitionId, Connection p_dbcon)
	throws WorkflowException {
		Timer70 l_timer;
		//task timers
		for (Task70 l_task : p_flow.getTasks()) {
			l_timer = l_task.getTimer();
			if (l_timer != null) {
				addTimer(l_timer, p_taskIds.get(l_task), p_workflowId, p_definitionId, p_dbcon);
			}
		}
	}

	/**
	 * Inserts one XWFN_TIMER row that carries the flow and definition IDs and the trigger time
	 * read from the old timer.
	 */
	private static void addTimer(Timer70 p_timer, String p_taskId, String p_workflowId, String p_definitionId, Connection p_dbcon) throws WorkflowException {
		PreparedStatement l_stmt = null;

		try {
			l_stmt = p_dbcon.prepareStatement("INSERT INTO XWFN_TIMER (ID, TASK_ID, FLOW_ID, TIMER_NAME, DEFINITION_ID, TRIGGER_TIME) VALUES (?, ?, ?, ?, ?, ?)");
			l_stmt.setString(1, UpgradeIdGenerator.getUniqueId(UpgradeIdGenerator.IdType.TIMER_ID, p_workflowId));
			l_stmt.setString(2, p_taskId);
			l_stmt.setString(3, p_workflowId);
			l_stmt.setString(4, p_timer.getName());
			l_stmt.setString(5, p_definitionId);
			l_stmt.setLong(6, p_timer.getTriggerTime());
			l_stmt.executeUpdate();
		}
		catch (SQLException l_se) {
			throw new WorkflowException(l_se);
		}
		finally {
			if (l_stmt != null) {
				try {
					l_stmt.close();
				}
				catch (SQLException l_se) {
					throw new WorkflowException(l_se);
				}
			}
		}
	}

	/**
	 * Finds this process's XWF_STATUS row labelled STATUS.RUNSTATUS and returns if there is none.
	 * It deletes the current-status link only when one exists.
	 */
	private static void unsetTaskRunStatus(long p_realId, Connection p_dbcon)
		throws WorkflowException, NoValueException, InstallModelException
	{
		try {
			PreparedStatement l_stmt = null;
			ResultSet l_rset = null;
			int l_statusId = -1;

			try {
				l_stmt = p_dbcon.prepareStatement( "SELECT REALID FROM XWF_STATUS WHERE PROCESS=? AND LABEL=? ");

				l_stmt.setLong(1, p_realId);
				l_stmt.setString(2, STATUS_TASKRUN);

				l_rset = l_stmt.executeQuery();

				if (!l_rset.next()) {
					return;
				}

				l_statusId = l_rset.getInt(1);

			} finally {
				if (l_rset != null) {
					l_rset.close();
				}

				if (l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}

			boolean l_statusIsSet = false;

			try {
				l_stmt = p_dbcon.prepareStatement("SELECT 1 FROM XWF_PROCESS_CURRENTSTATUS WHERE PROCESS=? AND STATUS=? ");

				l_stmt.setLong(1, p_realId);
				l_stmt.setInt(2, l_statusId);

				l_rset = l_stmt.executeQuery();

				l_statusIsSet = l_rset.next();

			} finally {
				if (l_rset != null) {
					l_rset.close();
				}

				if (l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}

			if (l_statusIsSet) {
				try {
					l_stmt = p_dbcon.prepareStatement("DELETE FROM XWF_PROCESS_CURRENTSTATUS WHERE PROCESS=? AND STATUS=?");

					l_stmt.setLong(1, p_realId);
					l_stmt.setInt(2, l_statusId);

					l_stmt.executeUpdate();

				} finally {
					if (l_stmt != null) {
						l_stmt.close();
						l_stmt = null;
					}
				}
			}

		} catch (SQLException l_ex) {
			throw new WorkflowException(l_ex);
		}

	}
	

	/**
	 * Removes the old timers of a task, matched by its string task ID.
	 */
	private static void deleteTaskTimers(String p_taskId, Connection p_dbcon) throws WorkflowException {
		PreparedStatement l_stmt = null;

		try {
			l_stmt = p_dbcon.prepareStatement("DELETE FROM XWF_TIMERS WHERE TASK_ID=?");
			l_stmt.setString(1, p_taskId);
			l_stmt.executeUpdate();
		}
		catch (SQLException l_se) {
			throw new WorkflowException(l_se);
		}
		finally {
			if (l_stmt != null) {
				try {
					l_stmt.close();
				}
				catch (SQLException l_se) {
					throw new WorkflowException(l_se);
				}
			}
		}
	}

	/**
	 * Writes the marker that readAllIdsForMigration filters on, so a committed workflow is not
	 * selected again.
	 */
	private static void markWorkflowAsMigrated(long p_realId, Connection p_dbcon)
	throws WorkflowException {
		try {
			PreparedStatement l_stmt = null;
			try {
				l_stmt = p_dbcon.prepareStatement("UPDATE XWF_OPERAND SET LARGEVALUE3=? WHERE LABEL=? AND PROCESS=? ");
				l_stmt.setString(1, "__MIGRATION_TO71_COMPLETED__");
				l_stmt.setString(2, "WFOP.NODE_NAME");
				l_stmt.setLong(3, p_realId);

				l_stmt.executeUpdate();

			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch (SQLException l_ex) {
			throw new WorkflowException(l_ex);
		}
	}

	/**
	 * Finishes the workflow row and then every task still in p_flow's task list. Each gets state 4
	 * and RUNNING = 0 for the flow's ID, its run status is removed, and its timers are deleted.
	 */
	private static void finishOriginalWorkflow(Workflow70 p_flow, Connection p_dbcon) throws WorkflowException, NoValueException, InstallModelException {
		setActivityStateAborted(p_flow.getRealId(), p_flow.getId(), p_dbcon);
		for (Task70 l_task : p_flow.getTasks()) {
			setActivityStateAborted(l_task.getRealId(), p_flow.getId(), p_dbcon);
			unsetTaskRunStatus(l_task.getRealId(), p_dbcon);
			deleteTaskTimers(l_task.getId(), p_dbcon);
		}
	}

	/**
	 * Does the same as finishOriginalWorkflow using real IDs only. Tasks are the XWF_PROCESS
	 * children, and each task's string ID is looked up individually.
	 */
	private static void finishNotCompletelyLoadedWorkflow(long p_wfRealId, String p_wfId, Connection p_dbcon) throws WorkflowException, NoValueException, InstallModelException {
		setActivityStateAborted(p_wfRealId, p_wfId, p_dbcon);
		List<Long> l_taskRealIds = loadWorkflowTaskRealIds(p_wfRealId, p_dbcon);
		for (long l_taskRealId : l_taskRealIds) {
			String l_taskId = MigrationUtil.getIdFromRealId(l_taskRealId, p_dbcon);
			setActivityStateAborted(l_taskRealId, l_taskId, p_dbcon);
			unsetTaskRunStatus(l_taskRealId, p_dbcon);
			deleteTaskTimers(l_taskId, p_dbcon);
		}
	}

	/**
	 * Returns the real IDs of all XWF_PROCESS rows whose PARENT is the given process. The list is
	 * empty when there are none.
	 */
	private static List<Long> loadWorkflowTaskRealIds(long p_realId, Connection p_dbcon) throws WorkflowException {
		List<Long> l_taskIds = new ArrayList<Long>();
		PreparedStatement l_stmt = null;
		ResultSet l_rs = null;

		try {
			l_stmt = p_dbcon.prepareStatement("SELECT REALID FROM XWF_PROCESS WHERE PARENT = ?");
			try {
				l_stmt.setLong(1, p_realId);

				l_rs = l_stmt.executeQuery();
				while (l_rs.next()) {
					long l_realId = l_rs.getLong(1);
					l_taskIds.add(l_realId);
				}
			}
			finally {
				if (l_rs != null) {
					l_rs.close();
					l_rs = null;
				}

				if (l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch (SQLException l_ex) {
			throw new WorkflowException(l_ex);
		}

		return l_taskIds;
	}

	/**
	 * Performs two updates: XWF_PROCESS.STATE becomes 4 for the real ID, and every XWF_DATA_LOOKUP
	 * row whose FLOW_ID equals p_id gets RUNNING = 0.
	 */
	private static void setActivityStateAborted(long p_realId, String p_id, Connection p_dbcon) throws WorkflowException, NoValueException, InstallModelException {
		try {
			PreparedStatement l_stmt = null;

			try {
				l_stmt = p_dbcon.prepareStatement("UPDATE XWF_PROCESS SET STATE=? WHERE REALID=?");

				l_stmt.setInt(1, 4);
				l_stmt.setLong(2, p_realId);

				l_stmt.executeUpdate();

			} finally {
				if (l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}

			try {
				l_stmt = p_dbcon.prepareStatement("UPDATE XWF_DATA_LOOKUP SET RUNNING=? WHERE FLOW_ID=?");

				l_stmt.setInt(1, 0);
				l_stmt.setString(2, p_id);

				l_stmt.executeUpdate();

			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}

		} catch (SQLException l_ex) {
			throw new WorkflowException(l_ex);
		}
	}


	/**
	 * Hashes the definition's UTF-8 XML with MD5 and returns it as hex. Any failure, including
	 * serialization, is rethrown with the class name and the exception text.
	 */
	private static String computeDefinitionDigest(ProcessDefinitionImpl p_definition)
	throws WorkflowException {
		String l_defXml = "";
		try {
			l_defXml = p_definition.saveToXmlString();
			MessageDigest l_digest = MessageDigest.getInstance("MD5");
			l_digest.update(l_defXml.getBytes(StandardCharsets.UTF_8));
			byte[] l_result = l_digest.digest();
			return Hex.bytesToHex(l_result);
		}
		catch (Exception l_ex) {
			throw new WorkflowException(WorkflowMigrator70to71.class.getName() + ":1041" + l_ex.toString());
		}
	}

	/**
	 * Requires templateMetaXml to be present as a StringValue. The owner comes from that XML's
	 * owner_id attribute after XML unescaping.
	 */
	private static StringValue getTemplateOwner(Workflow70 p_flow) throws WorkflowException {
		String l_metadataXml = ((StringValue)p_flow.getVariableValue("templateMetaXml")).getStringVal();
		XmlParsingTree l_tree = DefinitionFactory.getParsingTree(l_metadataXml);
		return ValueFactory.createStringValue(XmlParsingTreeImpl.unescapeXml(l_tree.getAttribute("owner_id")));
	}

	/**
	 * Builds one pointer per started, inserted task. Its execution user is the unauthenticated
	 * principal for the final node with step -1, the step's execution user for other non-drop-box
	 * flows, and 0 for drop boxes. getJoinNode creates the enclosing join pointers and returns the
	 * nearest join. That join's pointer becomes the task pointer's parent. All pointers are
	 * inserted at the end.
	 */
	private static void createExecutionPointers(Workflow70 p_flow, String p_flowId, HashMap<Task70, String> p_taskIds, String p_definitionId,
		Connection p_dbcon, DatabaseInfoImpl p_dbInfo) throws WorkflowException
	{
		String l_joinNode;
		String l_parentId;
		ExecutionPointer l_ep;
		ProcessDefinitionImpl l_definition = (ProcessDefinitionImpl)p_flow.getDefinition();
		m_execPointers = new HashMap<String,ExecutionPointer>();
		m_nodeTransitionNode = new HashSet<String>();
		for (Task70 l_task : p_taskIds.keySet()) {
			if (l_task.getState().equals(Workflow70.State.STARTED)) {
				int l_executionUser = 0;
				// getStepId is only evaluated for the final node here. For every other task in a
				// non-drop-box flow, it must succeed in the branch below.
				if (l_task.getTaskNodeName().equals(TASK_NODE_FINAL) && (getStepId(l_task, p_flow) == -1)) {
					l_executionUser =
						MigrationUtil.convertPrincipalId(
							PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID, "USER", p_dbcon, p_dbInfo);
				} else if (! p_flow.isDropBox()) {
					l_executionUser = getStepExecutionUser(getStepId(l_task, p_flow), p_flow, p_dbcon, p_dbInfo);
				}
				l_joinNode = getJoinNode(
					l_definition, 
					l_definition.getNode(l_task.getTaskNodeName()),
					p_flowId,
					l_executionUser,
					false);
				l_parentId = null;
				if (! "".equals(l_joinNode)) {
					// getJoinNode puts the join's pointer into the map before returning its name,
					// so this lookup finds it.
					l_parentId = m_execPointers.get(l_joinNode).ID;
				}
				l_ep = new ExecutionPointer(UpgradeIdGenerator.getUniqueId(UpgradeIdGenerator.IdType.EXEC_POINTER_ID, p_flowId),
						p_flowId,
						l_task.getTaskNodeName(), 
						WAITING_INT_VAL, 
						l_parentId,
						l_executionUser);
				m_execPointers.put(l_task.getTaskNodeName(), l_ep);
			}
		}
		for (ExecutionPointer l_ep2 : m_execPointers.values()) {
			addExecutionPointer(l_ep2, p_definitionId, p_dbcon);
		}
	}

	/**
	 * Follows exit transitions from p_node and returns the name of the first join reached, or ""
	 * when the path ends. A reached join gets a status-1 pointer whose parent is the next join
	 * beyond it. A nested fork is skipped by jumping past its join. Example: T → J1 → X → J2 →
	 * End. J2 gets no parent, J1's parent is J2, and the call returns J1, so T's parent is J1.
	 */
	private static String getJoinNode(
			ProcessDefinitionImpl p_definition, 
			Node p_node,
			String p_flowId,
			int p_executionUser,
			boolean p_encounteredJoin) throws WorkflowException
	{
		String l_exitTrans = getExitTransitionFromNode(p_definition, p_node);
		for (Node l_successor : p_node.getSuccessorNodes()) {
			if (l_successor.getArrivingTransitionFromNode(p_node).getName().equals(l_exitTrans)) {
				if (l_successor instanceof JoinNode) {
					// Recurses before recording this branch, so the outer join's pointer exists
					// and can serve as this join's parent.
					String l_joinNode = getJoinNode(p_definition, l_successor, p_flowId, p_executionUser, true);
					String l_parentId = null;
					insertNodeTransition(l_successor.getName(), l_exitTrans, p_node.getName());
					if (! "".equals(l_joinNode)) {
						l_parentId = m_execPointers.get(l_joinNode).ID;
					}
					if (m_execPointers.get(l_successor.getName()) == null) {
						ExecutionPointer l_ep = new ExecutionPointer(UpgradeIdGenerator.getUniqueId(UpgradeIdGenerator.IdType.EXEC_POINTER_ID, p_flowId),
							p_flowId, l_successor.getName(), WAITING_FOR_CHILDREN_INT_VAL, l_parentId, p_executionUser);
						m_execPointers.put(l_successor.getName(), l_ep);
					} else {
						// A join that is reached again must have the same execution user.
						// Different users from two branches of one fork stop the migration.
						if (m_execPointers.get(l_successor.getName()).EXEC_USER != p_executionUser) {
							throw new WorkflowException(WorkflowMigrator70to71.class.getName() +
								":1120 A step execution user is different for tasks in branches " +
								"within one fork. This situation may happen when there is some " +
								"user defined step. (This happened before join node: " + l_successor.getName() + ")");
						}
					}
					return l_successor.getName();
				} else if (l_successor instanceof EndNode) {
					// Records the end transition only when no join was passed. Reaching the end
					// twice that way makes insertNodeTransition report invalid data.
					if (! p_encounteredJoin) {
						//parent is ExecPointer for root node of WF i.e. there is no node above this one
						insertNodeTransition(l_successor.getName(), "", "");
					}
					return "";
				} else if (l_successor instanceof ForkNode) {
					// The fork's join is found along its first branch, and the walk continues
					// after that join. Example: T → F → (A, B) → J → K continues from K.
					String l_joinNode = getNextJoin(p_definition, l_successor.getSuccessorNodes()[0]);
					return getJoinNode(
						p_definition, 
						p_definition.getNode(l_joinNode).getSuccessorNodes()[0],
						p_flowId,
						p_executionUser,
						p_encounteredJoin);
				} else {
					return getJoinNode(p_definition, l_successor, p_flowId, p_executionUser, p_encounteredJoin);
				}
			}
		}
		return "";
	}
	
	//Follows the exit transitions to the next join node
	private static String getNextJoin(ProcessDefinitionImpl p_definition, Node p_node) throws WorkflowException {
		// Does not track nesting: the first join along exit transitions is returned. It returns ""
		// when no successor matches.
		String l_exitTrans = getExitTransitionFromNode(p_definition, p_node);
		for (Node l_successor : p_node.getSuccessorNodes()) {
			if (l_successor.getArrivingTransitionFromNode(p_node).getName().equals(l_exitTrans)) {
				if (l_successor instanceof JoinNode) {
					return l_successor.getName();
				} else {
					return getNextJoin(p_definition, l_successor);
				}
			}
		}
		return "";
	}

	/**
	 * Prefers the definition's declared exit transition. Without one, a node with exactly one
	 * leaving transition uses it, and a node with zero or several throws.
	 */
	private static String getExitTransitionFromNode(ProcessDefinitionImpl p_definition, Node p_node) throws WorkflowException {
		String l_exitTrans = p_definition.getExitTransitionForNode(p_node.getName());
		if (l_exitTrans == null) {
			if (p_node.getLeavingTransitions().length != 1) {
				throw new WorkflowException("No exit transition for node " + p_node.getName());
			} else {
				l_exitTrans = p_node.getLeavingTransitions()[0].getName();
			}
		}
		return l_exitTrans;
	}
	
	/**
	 * In-memory form of one XWFN_EXEC_POINTER row. PARENT_ID is null for pointers with no
	 * enclosing join.
	 */
	private static class ExecutionPointer {
		public ExecutionPointer(String p_id, String p_flowId, String p_nodeName, int p_status, String p_parentId, int p_execUser) throws WorkflowException {
			ID = p_id;
			PROCESS_ID = p_flowId;
			NODE_NAME = p_nodeName;
			STATUS = p_status;
			PARENT_ID = p_parentId;
			EXEC_USER = p_execUser;
		}
		
		public String ID;
		public String PROCESS_ID;
		public String NODE_NAME;
		public int STATUS;
		public String PARENT_ID = null;
		int EXEC_USER;
	}
	
	/**
	 * Inserts the pointer. TRANSITION is always NULL, and a null parent is stored as NULL.
	 */
	private static void addExecutionPointer(ExecutionPointer p_ep, String p_definitionId, Connection p_dbcon) throws WorkflowException {
		PreparedStatement l_stmt = null;
		try {
			l_stmt = p_dbcon.prepareStatement(
					"INSERT INTO XWFN_EXEC_POINTER(ID, PROCESS_ID, NODE_NAME, STATUS, PARENT_ID, TRANSITION, EXEC_USER, DEFINITION_ID) " + 
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
			l_stmt.setString(1, p_ep.ID);
			l_stmt.setString(2, p_ep.PROCESS_ID);
			l_stmt.setString(3, p_ep.NODE_NAME);
			l_stmt.setInt(4, p_ep.STATUS);
			if (p_ep.PARENT_ID != null) {
				l_stmt.setString(5, p_ep.PARENT_ID);
			} else {
				l_stmt.setNull(5, java.sql.Types.VARCHAR);
			}
			l_stmt.setNull(6, java.sql.Types.VARCHAR);
			l_stmt.setInt(7, p_ep.EXEC_USER);
			l_stmt.setString(8, p_definitionId);
			l_stmt.executeUpdate();
		} catch (SQLException l_ex) {
			throw new WorkflowException(l_ex);
		}
		finally {
			if (l_stmt != null) {
				try {
					l_stmt.close();
				}
				catch (SQLException l_ex) {
					throw new WorkflowException(l_ex);
				}
			}
		}
	}

	/**
	 * Returns the first task on the error node that is STARTED, or null when there is none.
	 */
	private static Task70 getStartedErrorTask(Workflow70 p_flow) {
		for (Task70 l_task : p_flow.getTasks()) {
			if ("XYT_EXERRNODE___".equals(l_task.getTaskNodeName()) &&
				(l_task.getState() == Workflow70.State.STARTED)) {
				return l_task;
			}
		}
		return null;
	}
	
	/**
	 * Looks up the come-from node in the unmodified definition, then restarts its task with the
	 * default assignee and no end date. It removes the error task from the flow and sets the
	 * node's taskStatus and taskErrorReason variables in place. Those variables must already exist
	 * as StringValues. createAllWorkflowVariables later stores the changed values.
	 */
	private static void handleWorkflowInErrorTask(
		Workflow70 p_flow, ProcessDefinition p_nonMigratedDef, Task70 p_errorTask, Connection p_dbcon) throws WorkflowException {
		String l_nodeFrom = ((StringValue)p_flow.getVariableValue(VAR_COME_FROM)).getStringVal();
		Task70 l_stn = p_flow.getTaskByNodeName(p_nonMigratedDef.getNode(l_nodeFrom).getName());
		l_stn.setState(Workflow70.State.STARTED);
		l_stn.setActor(MigrationUtil.getDefaultAssignee(p_dbcon));
		l_stn.setEndDate(null);
		p_flow.removeTask(p_errorTask);
		StringValue l_taskStatusVar = (StringValue)p_flow.getVariableValue(
				MigrationUtil.getRealVariableName(l_stn.getTaskNodeName(), "taskStatus"));
		l_taskStatusVar.setStringVal(WorkflowTaskInstance.TaskStatus.TASK_ERROR.toString());
		StringValue l_errorReasonVar = (StringValue)p_flow.getVariableValue(
				MigrationUtil.getRealVariableName(l_stn.getTaskNodeName(), "taskErrorReason"));
		l_errorReasonVar.setStringVal("The workflow could not continue. The execution user context is missing or invalid. " +
				"An Error Resolution task has been assigned to the workflow owner to resolve this problem.");
	}
	
	
	/**
	 * Builds a key such as J1#DF_TRANS#T. A second call with the same key means two branches would
	 * share one pointer, so it raises InvalidDataException.
	 */
	private static void insertNodeTransition(
			String p_nodeName, String p_transitionName, String p_nodeFromName) throws InvalidDataException {
		String l_nodeTrans = p_nodeName + '#' + p_transitionName + '#' + p_nodeFromName;
		if (! m_nodeTransitionNode.contains(l_nodeTrans)) {
			m_nodeTransitionNode.add(l_nodeTrans);
		} else {
			throw new InvalidDataException("The workflow is invalid! There is more than one execution pointer per WF branch.");
		}
	}
	
	/**
	 * Empties XWFN_LOCKS and then inserts the single GLOBAL row.
	 */
	private static void insertLocks(Connection p_dbcon) throws WorkflowException {
		PreparedStatement l_stmt = null;
		try {
			l_stmt = p_dbcon.prepareStatement("DELETE FROM XWFN_LOCKS");
			l_stmt.executeUpdate();	
		} catch (SQLException l_ex) {
			throw new WorkflowException(l_ex);
		}
		finally {
			if (l_stmt != null) {
				try {
					l_stmt.close();
				}
				catch (SQLException l_ex) {
					throw new WorkflowException(l_ex);
				}
			}
		}
		l_stmt = null;
		try {
			l_stmt = p_dbcon.prepareStatement("INSERT INTO XWFN_LOCKS (NAME) VALUES (?)");
			l_stmt.setString(1, GLOBAL_LOCK_NAME);
			l_stmt.executeUpdate();	
		} catch (SQLException l_ex) {
			throw new WorkflowException(l_ex);
		}
		finally {
			if (l_stmt != null) {
				try {
					l_stmt.close();
				}
				catch (SQLException l_ex) {
					throw new WorkflowException(l_ex);
				}
			}
		}
	}

	/**
	 * Reads the step's stepExecutionUser variable. It throws when the variable is missing or
	 * empty, and otherwise converts the value as a USER principal.
	 */
	private static int getStepExecutionUser(int p_stepId, Workflow70 p_workflow, Connection p_dbcon, DatabaseInfoImpl p_dbInfo)
	throws WorkflowException {
		StringValue l_actor =
			(StringValue)p_workflow.getVariableValue(
					MigrationUtil.createStepSpecificVariableName(p_stepId, "stepExecutionUser"));
		if (l_actor == null) {
			throw new WorkflowException("No execution user set for workflow " + p_workflow.getId() + " step " + p_stepId);
		}
		if ((l_actor.getStringVal() == null) || (l_actor.getStringVal().length() == 0)) {
			throw new WorkflowException("Execution user is empty for workflow " + p_workflow.getId() + " step " + p_stepId);
		}
		return MigrationUtil.convertPrincipalId(l_actor.getStringVal(), "USER", p_dbcon, p_dbInfo);
	}
	
	/**
	 * The node's stepId variable must exist and be an IntegerValue. A missing one stops the
	 * migration with the flow and task IDs.
	 */
	private static int getStepId(Task70 p_task, Workflow70 p_workflow) throws WorkflowException {
		VariableValue l_value = p_workflow.getVariableValue(
				MigrationUtil.getRealVariableName(p_task.getTaskNodeName(), "stepId"));
		if (l_value == null) {
			throw new WorkflowException("Workflow ID " + p_workflow.getId() + " Task ID " + p_task.getId() +
				" has no step ID variable");
		}
		return ((IntegerValue)l_value).getIntVal();
	}

	/**
	 * Returns the flowStatus string, or null when the variable is absent.
	 */
	private static String getWorkflowStatusFromVariable(Workflow70 p_flow) {
		String l_flowState = null;
		VariableValue l_var = p_flow.getVariableValue("flowStatus");
		if (l_var != null) {
			l_flowState = ((StringValue)l_var).getStringVal();
		}
		return l_flowState;
	}
	
}
