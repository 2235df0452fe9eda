/*
 * Converts stored old-format route workflow instances into generated process definitions with
 * reactor instances and migrated runtime data, one workflow at a time. migrateWorkflows queries
 * the candidate process ids and wraps each in a ReactorMock. For each valid workflow,
 * migrateWorkflowToTemplate rebuilds its activities as an ExtensibleTemplate,
 * turnTemplateIntoReactorInstance turns that into a validated ProcessDefinition with an added
 * error node, and RuntimeDataMigrator moves the runtime data. GlobalUpgradeData, fetched per
 * connection, supplies sequence values, the seeded template and the ability key, and its counters
 * are saved after every workflow. Each workflow then has its route operand raised by 100 and is
 * committed, so the connection must not be in auto-commit mode, because JDBC commit fails there.
 */
package com.bridelin.workflow.upgrade.migrate60to70;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.webview.workflow.extensions.approval.ApprovalStep;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.webview.workflow.extensions.control.RestartOrAbortStep;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.docflow.WorkflowLogicDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.docflow.WorkflowLogicDefinitionImpl;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.docflow.WorkflowTemplateImpl;
import com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def.ExtensibleTemplate;
import com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def.IfStep;
import com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def.Step;
import com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def.WorkflowBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class reponsible for migrating workflow instances. This
 * should be used exclusively by installer.
 */
public class WorkflowInstanceMigrator60to70
{
    static
    {
        // Registers this class's identifier string with ClassVersionCache once, when the class is
        // loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/WorkflowInstanceMigrator60to70.java#19 $");
    }

    /*
     * Due date value that stands for no due date.
     */
    public static final int     NO_DUE_DATE_VALUE = 999;

    /**
     * Method will be used by the installer.
     * <p>
     * Migrate all workflow instances (new format runtime data and other Doc Flow artifacts)
     * stored in old format.
     * Takes following steps (per workflow):
     * * check validity of the old workflow (if invalid skip)
     * * translate old workflow to template and definition
     * * migrate runtime data
     * @param p_dbcon connection
     * @param  p_needTurnOffIdentities  {@code true} if flag has been put to off
     *                                  at the beginning of the upgrade
     * @return  {@code false} is nothing has
     *          been done.
     * @exception WorkflowException on fail to migrate workflows
     */
    public boolean migrateWorkflows(Connection p_dbcon, boolean p_needTurnOffIdentities) throws WorkflowException, SQLException, NoValueException, InstallModelException
    {
        // The query orders by REALID, so workflows are migrated in ascending id order.
        List<Integer> l_processes = findAllWorkflowInstances(p_dbcon);
        if (l_processes.isEmpty() == true) {
            InstallerUtil.println("XM_NO_WORKFLOW_INSTANCES_FOR_MIGRATION");
            // Returning here means GlobalUpgradeData is never fetched and no commit happens.
            return false;
        }
        GlobalUpgradeData l_globals = GlobalUpgradeData.getInstance(p_dbcon);

        if(p_needTurnOffIdentities) {
            l_globals.switchOnIdentityTurningOff();
        }

        InstallerUtil.println("XM_STARTING_MIGRATE_WORKFLOW_INSTANCES");
        for (Integer integer : l_processes)
        {
            int l_processId = integer;
            ReactorMock l_reactorMock = new ReactorMock(l_processId, p_dbcon);

            // Invalid workflows are only reported, but they still fall through to the counter
            // save, flag update and commit below, so a rerun will not pick them up again.
            if(l_reactorMock.getOldWorkflowData().isValidForMigration()){
                migrateWorkflow(l_reactorMock, p_dbcon);
            } else {
                InstallerUtil.println("XM_WORKFLOW_IS_INVALID", new Object[]{Long.valueOf(l_reactorMock.getOldWorkflowData().getWorkflowRealId())});
            }
            // Counter state, the migrated flag and this workflow's migration are committed
            // together, so each finished workflow is durable before the next one starts.
            l_globals.saveStateOfCounters(p_dbcon);
            setWorkflowMigratedFlag(l_processId, p_dbcon);
            p_dbcon.commit();
        }

        return true;
    }

    /**
     * Builds the template first, then the definition and reactor instance, then migrates runtime
     * data, passing the same ReactorMock to both later steps.
     */
    private void migrateWorkflow(ReactorMock p_reactorMock, Connection p_dbcon)
        throws WorkflowException, SQLException, NoValueException, InstallModelException
    {
        ExtensibleTemplate l_template = migrateWorkflowToTemplate(p_reactorMock.getOldWorkflowData(), p_dbcon);
        turnTemplateIntoReactorInstance(l_template, p_reactorMock, p_dbcon);
        RuntimeDataMigrator l_migrator = new RuntimeDataMigrator(p_reactorMock, p_dbcon);
        l_migrator.migrateRuntimeData();
    }

    /**
     * Selects processes that are not deleted, are roots, are not definitions, and have an
     * IS_ROUTE_OPERAND operand stored as the string "1" or "2". Already migrated processes hold
     * 101 or 102 and so no longer match.
     */
    private List<Integer> findAllWorkflowInstances(Connection p_dbcon) throws SQLException, NoValueException, InstallModelException
    {
        PreparedStatement l_stmt = p_dbcon.prepareStatement(
          "SELECT PROCESS.REALID FROM XWF_PROCESS PROCESS INNER JOIN XWF_OPERAND OPERAND ON"+
          " (OPERAND.PROCESS = PROCESS.REALID)"+
          " WHERE PROCESS.ISDELETED = ? AND PROCESS.ISROOT = ?"+
          " AND PROCESS.ISDEFINITION = ? AND OPERAND.LABEL = ? AND (OPERAND.INDEXVALUE = ?"+
          " OR OPERAND.INDEXVALUE = ?) ORDER BY PROCESS.REALID");
        ResultSet l_rs = null;
        List<Integer> l_processes = new ArrayList<Integer>();

        try {
            l_stmt.setBoolean(1, false);
            l_stmt.setBoolean(2, true);
            l_stmt.setBoolean(3, false);
            l_stmt.setString(4, "IS_ROUTE_OPERAND");
            l_stmt.setString(5, "1");
            l_stmt.setString(6, "2");
            l_rs = l_stmt.executeQuery();

            while(l_rs.next()){
                l_processes.add(Integer.valueOf(l_rs.getInt("REALID")));
            }
        } finally {
            // Both resources are closed in finally, so a failing query or read still releases them
            // before the exception propagates.
            if(l_rs != null)
                l_rs.close();
            if(l_stmt != null)
                l_stmt.close();
        }

        return l_processes;
    }

    private void turnTemplateIntoReactorInstance(ExtensibleTemplate p_template, ReactorMock p_reactorMock, Connection p_dbcon)
        throws WorkflowException, NoValueException, InstallModelException
    {
        GlobalUpgradeData l_globalData = GlobalUpgradeData.getInstance(p_dbcon);

        /*
         * # Create a definition and instance of the workflow
         */
        String l_definitionName = "DOCFLOW_" + l_globalData.getNextSequenceValue();
        // The name built just above from the next sequence value (sequence value 42 gives
        // DOCFLOW_42) names the generated definition, while the visible label is set to the old
        // workflow's name.
        ProcessDefinition l_def = createProcessDefiniton(p_template, l_definitionName);
        l_def.setLabel(p_reactorMock.getOldWorkflowData().getName());

        /*
         * # Prepare the seeded WorkflowTemplate
         */
        WorkflowTemplateImpl l_seededTemplate = l_globalData.getSeededTemplate();
        // The label and description are set on the object returned by getSeededTemplate before it
        // is handed to the standard-element helpers and its ID and owner are used for the
        // instance.
        l_seededTemplate.setLabel(p_reactorMock.getOldWorkflowData().getName());
        l_seededTemplate.setDescription("");

        /*
         * # Add standard process definition elements
         */
        WorkflowLogicDefinitionImpl.addStandardVariables(l_def, l_seededTemplate, p_template.saveToXml(true), false);
        // The owner of the old workflow becomes the principal for the final standard elements, and
        // an empty map is passed for the Integer-to-String mapping.
        WorkflowLogicDefinitionImpl.addFinalStandardElements(l_def,
                                                             l_seededTemplate,
                                                             p_reactorMock.getOldWorkflowData().getOwnerPrincipalId(),
                                                             new HashMap<Integer, String>());
        // The ability key is fetched before validation, but it is only used by the error node
        // added after validation.
        String l_adminAbilityKey = l_globalData.getWorkflowAbilityKey(p_dbcon);

        // Validation runs before the error node and replaceTaskActions change the definition, so
        // those later changes are not covered by it. A null or empty result counts as valid.
        String l_error = l_def.validate();
        if (l_error != null && l_error.length() > 0) {
            throw new WorkflowException ("Definition validation error: " + l_error);
        }

        // The error node is wired to nodes whose action is still SpecialTaskAction at this point,
        // before replaceTaskActions runs on the definition.
        addExecutionContextErrorNode(l_def, l_adminAbilityKey);
        WorkflowLogicDefinitionImpl.replaceTaskActions(l_def);
        // The reactor instance is tied to the seeded template's ID and owner, not to the old
        // workflow's owner.
        ReactorInstanceCreator.createReactorInstance(l_def, l_seededTemplate.getID(), l_seededTemplate.getOwner(), p_reactorMock, p_dbcon);
    }

    /**
     * Add execution context error XIS node
     * because it doesn't exist for migrated workflows.
     * @param p_definition process definition
     * @param p_adminAbilityKey admin key
     * @throws WorkflowException  on fail
     */
    private void addExecutionContextErrorNode(ProcessDefinition p_definition, String p_adminAbilityKey)
        throws WorkflowException
    {
        // The fixed node name is also what the loop below checks, so the error node is never
        // linked to itself.
        TaskNode l_errorNode = p_definition.addTaskNode("XYT_EXERRNODE___");

        // Gives the error node task variables whose actor is the admin ability key, wrapped as an
        // ABILITY actor value, and whose action class is SecurityContextErrorAction.
        WorkflowLogicDefinition.addVariablesToTaskNode(p_definition,
                                                       l_errorNode.getName(),
                                                       "com.bridelin.workflow.api.docflow.TaskRuntimeData",
                                                       -1,
                                                       ValueFactory.createActorValue(p_adminAbilityKey, "ABILITY"),
                                                       "com.bridelin.workflow.docflow.SecurityContextErrorAction",
                                                       -1);
        // Declares a string-valued process variable with no initial value.
        p_definition.addVariableDefinition("xyt_ex_cf__", "com.bridelin.workflow.api.graph.data.StringValue", null);

        Node[] l_nodes = p_definition.getNodes();
        // Each task node running SpecialTaskAction gets two transitions: EXEC_ERROR_TRANS into the
        // error node, and a return path from the error node named after the node, so node A1 gets
        // EXTRAN__A1. Return names stay distinct as long as node names are.
        for (Node l_node : l_nodes) {
            if(l_node instanceof TaskNode
                    && ((TaskNode)l_node).getTaskAction().equals("com.bridelin.workflow.docflow.SpecialTaskAction")
                    && ! l_node.getName().equals("XYT_EXERRNODE___")) {

                l_node.makeTransitionToNode(l_errorNode, "EXEC_ERROR_TRANS");
                l_errorNode.makeTransitionToNode(l_node, "EXTRAN__"+ l_node.getName());
            }
        }
    }

    /**
     * For passed in workflow data it creates similar
     * extensible definition
     * @param p_oldData  old workflow data
     * @param p_dbcon  connection
     * @return equivalent template
     * @throws WorkflowException  {@code worklowRealId} is missing or other error
     * @throws NoValueException IS dependent issue
     * @throws InstallModelException  IS dependent issue
     * @throws SQLException  DB related issue
     */
    private ExtensibleTemplate migrateWorkflowToTemplate(Workflow60 p_oldData, Connection p_dbcon) throws SQLException, WorkflowException, NoValueException, InstallModelException
    {
        // All precondition and activity lookups below are keyed by this root id.
        long l_rootId = p_oldData.getWorkflowRealId();

        // The template is one IfStep whose condition is an approval step. Its then-branch is a
        // no-op, and its else-branch is a restart-or-abort step with fixed instruction text.
        ExtensibleTemplate l_def = new ExtensibleTemplate(null);
        l_def.setNotificationsFlag(p_oldData.getSendProgressEmail());
        l_def.setNotificationsTo(ExtensibleTemplate.OwnerType.PROCESS_SUBMITTER);
        l_def.setSubmitterAdmins(true);

        IfStep l_if = new IfStep(null);
        l_def.getRoot().appendStep(l_if);

        Step l_approvalStep = new Step("com.bridelin.webview.workflow.extensions.approval.ApprovalStep", null);
        // The cast depends on Step creating step data of the class named in its constructor.
        ApprovalStep l_approval = (ApprovalStep)l_approvalStep.getStepData();
        l_approval.setInstructions(p_oldData.getInstructions());

        l_if.getConditions().appendStep(l_approvalStep);

        Step l_noopStep  = new Step("com.bridelin.webview.workflow.extensibility.def.NoopStep", null);
        l_if.getThen().appendStep(l_noopStep);

        Step l_restartOrAbortStep = new Step("com.bridelin.webview.workflow.extensions.control.RestartOrAbortStep", null);
        ((RestartOrAbortStep)l_restartOrAbortStep.getStepData()).setInstructions("XM_LABEL_WF_R_AND_A_TEMPLATE_RESTART_INSTR");
        l_if.getElse().appendStep(l_restartOrAbortStep);

        // Maps each activity id, written as a string, to the id of the activity that follows it.
        Map<String, Long> l_nextActivity = TemplateMigrator.getPreconditions(l_rootId, p_dbcon);
        /*
         * With preconditions the participants are sequential (due days add up),
         * without them they are parallel
         */
        if (l_nextActivity.size() != 0) {
          // Walks the chain from the first activity, visiting one more activity than there are
          // links, so 2 links give 3 participants. Negative due days count as 0 and due days
          // accumulate: 2, -1 and 3 give participant due days 2, 2 and 5.
          long l_currentActivity = TemplateMigrator.findFirstActivityId(l_rootId, p_dbcon);
          l_approval.setParallel(false);

          int l_dueDays = 0;
          for (int i = 0; i < l_nextActivity.size()+1; i++) {
              TemplateMigrator.Activity l_act = TemplateMigrator.getActivityByRealId(l_currentActivity, p_dbcon);
              int l_actDues = l_act.getDueDays();
              if (l_actDues < 0) l_actDues = 0;
              l_dueDays += l_actDues;
              l_approval.addParticipant(l_act.getActorValue(), l_act.isMandatory(), l_act.isReview(), l_dueDays);

              Long l_id = l_nextActivity.get(String.valueOf(l_currentActivity));
              // If an activity has no successor entry, l_currentActivity stays unchanged and the
              // remaining iterations read that same activity again.
              if (l_id != null)
                  l_currentActivity = l_id;
          }
        } else {
            // In parallel mode each participant keeps its own due days as stored, unsummed and
            // unclamped, in the order getAllActivities returns.
            l_approval.setParallel(true);

          List<Long> l_activities = TemplateMigrator.getAllActivities(l_rootId, p_dbcon);

          for (int i = 0; i < l_activities.size(); i++) {
              long l_activity = l_activities.get(i);
              TemplateMigrator.Activity l_act = TemplateMigrator.getActivityByRealId(l_activity, p_dbcon);
              l_approval.addParticipant(l_act.getActorValue(), l_act.isMandatory(), l_act.isReview(), l_act.getDueDays());
          }
        }

        return l_def;
    }

    /*
     * Call into package access voodoo (generating extensible workflow logic definition)
     */
    private ProcessDefinition createProcessDefiniton(
      ExtensibleTemplate p_template,
      String p_definitionName
    ) throws WorkflowException
    {
        // Invokes WorkflowBuilder's non-public generateWorkflow reflectively with the template and
        // a fixed label key, then reads the result from getProcessDefinition. getDeclaredMethod
        // finds only methods declared on WorkflowBuilder itself, not inherited ones.
        WorkflowBuilder l_builder = new WorkflowBuilder(p_definitionName);
        Class[] l_types = { ExtensibleTemplate.class, String.class };
        Object[] l_args = { p_template, "XM_LABEL_WF_R_AND_A_TEMPLATE_NAME" };

        try {
            Method l_method = l_builder.getClass().getDeclaredMethod("generateWorkflow", l_types);
            l_method.setAccessible(true);
            l_method.invoke(l_builder, l_args);
        } catch (IllegalAccessException l_ex) {
            throw new WorkflowException(l_ex.getMessage());
        } catch (IllegalArgumentException l_ex) {
            throw new WorkflowException(l_ex.getMessage());
        } catch (InvocationTargetException l_ex) {
            // A BridelinException raised inside generateWorkflow is rewrapped whole. Other causes
            // keep only the message.
            Throwable l_cause = l_ex.getCause();
            // Unwrapping the invocation exception keeps the original BridelinException instead of
            // the reflective wrapper's message.
            if(l_cause instanceof BridelinException)
                throw new WorkflowException((BridelinException)l_cause);
            throw new WorkflowException(l_ex.getMessage());
        } catch (NoSuchMethodException l_ex) {
            throw new WorkflowException(l_ex.getMessage());
        } catch (SecurityException l_ex) {
            throw new WorkflowException(l_ex.getMessage());
        }


        return l_builder.getProcessDefinition();
    }

    /**
     * Marks the workflow as migrated by adding 100 to its
     * route operand value (e.g. 1 becomes 101, 2 becomes 102).
     * @param p_workflowRealId  workflow real id
     * @param p_dbcon  connection
     */
    private void setWorkflowMigratedFlag( long p_workflowRealId, Connection p_dbcon) throws SQLException, NoValueException, InstallModelException
    {
      // Reads the route operand of the workflow, using only the first row if there are several. A
      // non-numeric value makes Integer.parseInt throw NumberFormatException.
      PreparedStatement l_stmt = p_dbcon.prepareStatement("SELECT INDEXVALUE FROM XWF_OPERAND WHERE PROCESS = ? AND LABEL = ?");
      ResultSet l_rs = null;
      int l_indexValue = 0;

      try {
          l_stmt.setLong(1, p_workflowRealId);
          l_stmt.setString(2, "IS_ROUTE_OPERAND");
          l_rs = l_stmt.executeQuery();
          if(l_rs.next())
          {
              String l_strValue = l_rs.getString("INDEXVALUE");
              l_indexValue = Integer.parseInt(l_strValue);
          }
      } finally {
          if(l_rs != null){
              l_rs.close();
          }
          if(l_stmt != null){
              l_stmt.close();
              // The variable is reset so it can hold the update statement below, and so the second
              // finally only closes that new statement.
              l_stmt = null;
          }
      }

      // A missing row or a value of 0 or less leaves the operand untouched. Values are stored back
      // as strings, matching how the finder query compares them.
      if(l_indexValue > 0){
        l_stmt = p_dbcon.prepareStatement("UPDATE XWF_OPERAND SET INDEXVALUE = ? WHERE PROCESS = ? AND LABEL = ?");
        try {
            l_stmt.setString(1, Integer.valueOf(l_indexValue + 100).toString());
            l_stmt.setLong(2, p_workflowRealId);
            l_stmt.setString(3, "IS_ROUTE_OPERAND");
            l_stmt.executeUpdate();
        } finally {
            if(l_stmt != null){
                l_stmt.close();
                l_stmt = null;
            }
        }
      }
    }

}
