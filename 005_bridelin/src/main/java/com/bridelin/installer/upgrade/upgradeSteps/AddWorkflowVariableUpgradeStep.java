/*
 * Adds a named variable row to XWFN_VARIABLE for each workflow returned by a public no-argument
 * Upgrader method that is looked up by name. It adds one row per workflow object, or one row per
 * qualifying task node. step() forwards the constructor's settings to the instance
 * addWorkflowVariable. That method selects the workflow IDs, drops the workflows or nodes that
 * already carry the variable, calls the static addWorkflowVariable once per row, and commits in
 * batches. A value is either the literal input or the result of a two-String method invoked
 * reflectively on the Upgrader. LONG_STRING values are split into 900-character XWFN_MULT_VAL
 * rows, linked through an ID stored in STR_VALUE.
 */
package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.jetengine.IdGenerator;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.tables.XWFN_VARIABLE;
import com.bridelin.workflow.upgrade.UpgradeIdGenerator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An upgrade step whose whole configuration is fixed at construction; step() runs it against the
 * given Upgrader and commits on that Upgrader's connection.
 */
public class AddWorkflowVariableUpgradeStep extends UpgradeStep
{
    // cache class name and revision
    static
    {
        // Registers this class's revision string with ClassVersionCache when the class is first
        // loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/AddWorkflowVariableUpgradeStep.java#7 $");
    }

    /**
     * WORKFLOW: the variable will be added to the workflow object.
     * ALL_TASKS: the variable will be added to all workflow task nodes.
     */
    public enum Target {
        WORKFLOW,
        ALL_TASKS
    }
    /**
     * Represent simple condition in form of VARIABLE_NAME=VARIABLE_VALUE
     */
    public static class VariableCondition
    {
        /**
         * Stores the three values without checks; getAllApplicableNodeNames requires a non-null
         * name and rejects a non-null value with an InstallModelException.
         */
        public VariableCondition(String p_name, String p_value, boolean p_stringType)
        {
            m_name = p_name;
            m_value = p_value;
            m_stringType = p_stringType;
        }

        public String getName()
        {
            return m_name;
        }

        public String getValue()
        {
            return m_value;
        }

        public boolean isStringType()
        {
            return m_stringType;
        }

        private String m_name;
        private String m_value;
        /**
         * Chooses between setString and setInt when a condition value is bound as a query
         * parameter.
         */
        private boolean m_stringType;
    }

    /**
     * Only the variable name goes to UpgradeStep as the argument array, with the fixed step type
     * ADD_WORKFLOW_VARIABLE. Every field is assigned here, so the initializers on m_target,
     * m_connectToTask and m_staticVariableValue are always replaced.
     */
    public AddWorkflowVariableUpgradeStep(int p_majorVersion, int p_minorVersion, int p_subVersion,
        String p_variableName, String p_searchingAlias,
        boolean p_staticVariableValue, String p_variableValue,
        VariableStorage.ValueType p_valueType,
        String p_customType, VariableStorage.Visibility p_visibility, String p_workflowSelection, Target p_target,
        boolean p_connectToTask, VariableCondition p_existingTaskVar, String p_stepID)
    {
        super(p_majorVersion, p_minorVersion, p_subVersion, "ADD_WORKFLOW_VARIABLE",
                new String[] { p_variableName }, p_stepID);
        m_variableName = p_variableName;
        m_searchingAlias = p_searchingAlias;
        m_staticVariableValue = p_staticVariableValue;
        m_variableValue = p_variableValue;
        m_valueType = p_valueType;
        m_customType = p_customType;
        m_visibility = p_visibility;
        m_workflowSelection = p_workflowSelection;
        m_connectToTask = p_connectToTask;
        m_existingTaskVar = p_existingTaskVar;
        m_target = p_target;

    }

    /**
     * Runs the whole upgrade with the values captured by the constructor; SQL failures surface as
     * InstallModelException.
     */
    public void step(Upgrader p_upgrader) throws InstallModelException, NoValueException {
        addWorkflowVariable(p_upgrader, m_variableName, m_searchingAlias, m_staticVariableValue, m_variableValue,
                            m_valueType, m_customType, m_visibility, m_workflowSelection,
                            m_target, m_connectToTask, m_existingTaskVar);
    }

    /**
     * Collects the target workflow IDs and narrows them by what already exists. It then adds the
     * rows, committing whenever more than TRANSACTION_MAX_COUNT variables are pending and once
     * more at the end. A repeated run skips workflows (WORKFLOW) or nodes (ALL_TASKS) that already
     * carry the variable name.
     */
    public void addWorkflowVariable(Upgrader p_upgrader,
        String p_variableName, String p_searchingAlias,
        boolean p_staticVariableValue, String p_variableValue,
        VariableStorage.ValueType p_valueType,
        String p_customType, VariableStorage.Visibility p_visibility,
        String p_workflowSelection,Target p_target, boolean p_connectToTask, VariableCondition p_existingTaskVar)
        throws InstallModelException, NoValueException {
        try {
            // Create a set with ids of all workflows that need to be visited.
            // If some workflows already are updated, then they will
            // be subtracted from the set in order to optimize the upgrade.
            Set<String> l_wfIds = new HashSet<String>();
            // The HashSet drops duplicate IDs returned by the selection method, so each workflow
            // is visited once.
            l_wfIds.addAll(Arrays.asList(getWorkflowIdsByMethodInvocation(p_upgrader, p_workflowSelection)));

            InstallerUtil.println("XM_WF_ADD_VARIABLE_START",
                            new Object[]{ Integer.valueOf(l_wfIds.size()), p_variableName });

            int l_wfCounter=0;
            int l_variableCounter = 0;

            // Both start empty, and only the branch chosen by p_target fills one of them.
            Map<String, Set<String>> l_taskNames = new HashMap<String, Set<String>>();
            Set<String> l_workflowsWithVariable = new HashSet<String>();

            if (p_target == Target.ALL_TASKS)
            {
                // For ALL_TASKS the workflow set is not trimmed; workflows without an entry in
                // this map are skipped inside the loop instead.
                l_taskNames = getAllApplicableNodeNames(p_upgrader, p_existingTaskVar, p_variableName);
            }
            else
            {
                // For WORKFLOW, every workflow that already has a variable with exactly this name
                // is removed, so a repeated run does not add it twice.
                l_workflowsWithVariable =  getWorkflowsWithVariable(p_upgrader, p_variableName);
                l_wfIds.removeAll(l_workflowsWithVariable);
            }

            for (String l_wfId : l_wfIds)
            {
                try
                {
                    /**
                     * Add variables to all wf tasks, if target is ALL_TASK
                     */
                    if (p_target == Target.ALL_TASKS)
                    {
                        // Null means no node in this workflow qualified; nothing is added, but the
                        // workflow still counts toward l_wfCounter.
                        Set<String> l_tasksToAdd =  l_taskNames.get(l_wfId);
                        if (l_tasksToAdd != null){
                            for (String l_taskName : l_tasksToAdd){

                                // Per-task variables are encoded in the name: task Review and
                                // variable dueDate give docflowVar_Review_dueDate.
                                // getAllApplicableNodeNames parses this same pattern.
                                String l_varName = "docflowVar_" + l_taskName + "_" + p_variableName;

                                // Raised only when a qualifying task exists; the catch below wraps
                                // it into InstallModelException, which ends the whole run.
                                if (p_connectToTask)
                                    throw new WorkflowException("Unsupported p_connectToTask");
                                l_variableCounter++;
                                // The value is resolved per task, so a method-supplied value
                                // receives both the workflow ID and the task name.
                                addWorkflowVariable(p_upgrader, l_varName, p_searchingAlias,
                                                    getVariableValue(p_upgrader, p_variableValue, p_staticVariableValue,
                                                                     l_wfId, l_taskName),
                                                    p_valueType, p_customType, p_visibility, l_wfId);
                            }
                        }
                    }
                    /**
                     * Add variable to workflow object, if target is WORKFLOW
                     */
                    else if (p_target == Target.WORKFLOW)
                    {
                        l_variableCounter++;
                        // The task name is null here because the variable belongs to the workflow
                        // object itself.
                        addWorkflowVariable(p_upgrader, p_variableName, p_searchingAlias,
                                            getVariableValue(p_upgrader, p_variableValue, p_staticVariableValue, l_wfId, null),
                                            p_valueType, p_customType, p_visibility, l_wfId);
                    }
                    l_wfCounter++;
                    // This is an intermediate commit so that huge installations do not build one
                    // giant transaction. The threshold, TRANSACTION_MAX_COUNT, is
                    // checked after each workflow, so a single workflow can push the count past
                    // it. If the run fails partway, rows committed earlier remain.
                    if (l_variableCounter > TRANSACTION_MAX_COUNT)
                    {
                        p_upgrader.getConnection().commit();
                        // The progress message reports the cumulative workflow count, not the
                        // number of workflows in this batch.
                        InstallerUtil.println("XM_WF_ADD_VARIABLE_RUN",
                                        new Object[]{ p_variableName, Integer.valueOf(l_wfCounter) });
                        // Resetting the counter means the final commit below runs only if
                        // variables were added after this point.
                        l_variableCounter = 0;
                    }
                }
                catch (WorkflowException l_ex)
                {
                    // Converts the workflow error into the declared InstallModelException; batches
                    // committed earlier stay in the database.
                    throw new InstallModelException("CoreGlobalSchema72Upgrader:145", l_ex);
                }
            }

            // Commits the remaining batch; when nothing was added at all, no commit or progress
            // message happens.
            if (l_variableCounter > 0)
            {
                p_upgrader.getConnection().commit();
                InstallerUtil.println("XM_WF_ADD_VARIABLE_RUN",
                                new Object[]{ p_variableName, Integer.valueOf(l_wfCounter) });
            }
        }
        catch (SQLException l_sqle)
        {
            // SQL failures from queries, inserts and commits are all wrapped together with the
            // variable name.
            throw new InstallModelException("AddWorkflowVariableUpgrade:61",
                                            "Error when adding new workflow variable " + p_variableName, l_sqle);
        }
    }

    /**
     * Adds new workflow variable
     *
     * @param p_name Variable name
     * @param p_searchingAlias Alias that will be used in substitution mechanism
     * @param p_value Variable value
     * @param p_valueType Type of the value
     * @param p_customType Type of the custom type
     * @param p_visibility Visibility, possible values are INTERNAL or PUBLIC
     * @param p_workflowId Workflow ID
     */
    public static void addWorkflowVariable(Upgrader p_upgrader,
        String p_name, String p_searchingAlias,
        String p_value, VariableStorage.ValueType p_valueType, String p_customType,
        VariableStorage.Visibility p_visibility, String p_workflowId)
        throws SQLException, InstallModelException, NoValueException
    {
        PreparedStatement l_stmt = null;
        try
        {
            // Stays null unless the type is LONG_STRING; a non-null ID triggers the XWFN_MULT_VAL
            // insert after the variable row is written.
            String l_multId = null;

            l_stmt = p_upgrader.getPreparedStatement("INSERT INTO XWFN_VARIABLE (" +
                    "ID, " +
                    "PROCESS_ID, " +
                    "TASK_ID, " +
                    "NAME, " +
                    "VAR_TYPE, " +
                    "IS_INTERNAL, " +
                    "STR_VALUE, " +
                    "INT_VALUE, " +
                    "CUSTOM_TYPE, " +
                    "ALIAS" +
                    ")  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            // The row ID comes from UpgradeIdGenerator for the VARIABLE_ID kind, scoped by the
            // workflow ID.
            l_stmt.setString(1, UpgradeIdGenerator.getUniqueId(UpgradeIdGenerator.IdType.VARIABLE_ID, p_workflowId, p_upgrader));
            l_stmt.setString(2, p_workflowId);


            // for task object
            l_stmt.setNull(3, Types.VARCHAR);

            l_stmt.setString(4, p_name);
            l_stmt.setString(5, p_valueType.toString());
            // IS_INTERNAL stores the enum ordinal, so the order of the Visibility constants
            // defines the stored numbers.
            l_stmt.setInt(6, p_visibility.ordinal());
            // isStringValue throws for any type other than the seven it lists, before the insert
            // runs; the finally block still closes the statement.
            if (isStringValue(p_valueType))
            {
                if (p_valueType == VariableStorage.ValueType.LONG_STRING)
                {
                    // Save value into mult val table
                    l_multId = UpgradeIdGenerator.getUniqueId(UpgradeIdGenerator.IdType.MULT_VAR_ID, IdGenerator.UNKNOWN_WORKFLOW_ID, p_upgrader);
                    // For LONG_STRING, STR_VALUE holds the key of the XWFN_MULT_VAL rows rather
                    // than the text itself.
                    l_stmt.setString(7, l_multId);
                }
                else
                {
                    // Other string types store the value inline through the database-specific
                    // UTF-8 setter.
                    p_upgrader.getDatabaseInfo().setUTF8String(l_stmt, 7, p_value);
                }
            }
            else
            {
                l_stmt.setNull(7, Types.VARCHAR);
            }

            if (!isStringValue(p_valueType))
            {
                // INTEGER and TIMESTAMP values must be decimal text. Long.valueOf throws
                // NumberFormatException for null or non-numeric input, and this method does not
                // catch it.
                l_stmt.setLong(8, Long.valueOf(p_value).longValue());
            }
            else
            {
                l_stmt.setNull(8, Types.BIGINT);
            }

            l_stmt.setString(9, p_customType);

            if (p_searchingAlias != null)
            {
                l_stmt.setString(10, p_searchingAlias);
            }
            else
            {
                l_stmt.setNull(10, Types.VARCHAR);
            }

            l_stmt.executeUpdate();
            // The statement is closed and nulled right after the insert, so the finally block does
            // not close it a second time.
            p_upgrader.closePreparedStatement(l_stmt); l_stmt = null;

            // now save multiple row string value
            if(l_multId != null)
            {
                // Runs only after the variable row has been inserted, so the chunk rows refer to
                // an existing variable.
                saveMultipleRowStringValue(p_upgrader, p_value, l_multId);
            }
        }
        catch (JetEngineException l_ex)
        {
            // Rewraps the JetEngineException into the declared InstallModelException.
            throw new InstallModelException("AddWorkflowVariableUpgradeStep:104", l_ex);
        }
        finally
        {
          if (l_stmt != null) { p_upgrader.closePreparedStatement(l_stmt); l_stmt = null; }
        }

    }

    /**
    * accesses Bridelin db to find set of node names that can have variable added to.
    * Set of node names includes names of nodes in given workflow that
    * don't have variable with name p_varToBeAddedName and have associated
    * variable whose name matches p_existingTaskVar name.
    */
   private Map<String, Set<String>> getAllApplicableNodeNames(Upgrader p_upgrader,
                                                             VariableCondition p_existingTaskVar,
                                                             String p_varToBeAddedName)
           throws InstallModelException,
                  NoValueException,
                  SQLException
  {

     // Maps workflow ID to the names of nodes that have the existing variable and lack the new
     // one; workflows with no such node are absent.
     Map<String, Set<String>> l_candidateNodes = new HashMap<String, Set<String>>();
     // get all workflow nodes for all workflows
     Map<String, Set<String>> l_allNodes = getAllNodeNamesForAllWf(p_upgrader);

     PreparedStatement l_stmt = null;
     ResultSet l_rset = null;
     // Database-specific placeholder for a VARCHAR parameter that is compared with the NAME
     // column.
     String l_varNameColumn = p_upgrader.getDatabaseInfo().getVarcharStmtParam(XWFN_VARIABLE.NAME);
     String l_existingVarNameClause = "";

     if (p_existingTaskVar != null && p_existingTaskVar.getName() != null)
     {
         l_existingVarNameClause = "AND ( V.NAME LIKE " + l_varNameColumn + " ) ";
     }
     else
     {
         // A name criterion is mandatory; without it there is no way to choose nodes, so the step
         // fails before any query runs.
         throw new InstallModelException("AddWfVarupgrade:303",
                                         "Cannot add variable to all nodes, var criterion must be applied");
     }

     if (p_existingTaskVar.getValue() != null)
     {
         // Only name matching is supported; a value condition aborts the step.
         throw new InstallModelException("AddWfVarupgrade:297", "Var value criterion not supported for AddWfVarUpgradeStep");
     }
     try
     {
         l_stmt = p_upgrader.getPreparedStatement("SELECT V.NAME, V.PROCESS_ID" +
                 " FROM XWFN_VARIABLE V JOIN XWFN_PROCESS P " +
                 "ON V.PROCESS_ID = P.ID " +
                 l_existingVarNameClause);

         int l_colIndex = 1;
         if (p_existingTaskVar != null && p_existingTaskVar.getName() != null)
         {
             if (p_existingTaskVar.getValue() != null)
             {
                 if (p_existingTaskVar.isStringType())
                 {
                     l_stmt.setString(l_colIndex ++, p_existingTaskVar.getValue());
                 }
                 else
                 {
                     l_stmt.setInt(l_colIndex ++, Integer.parseInt(p_existingTaskVar.getValue()));
                 }
             }
             // Matches docflowVar_<anything>_<name>. In SQL LIKE both % and _ are wildcards, so
             // loosely matching rows are filtered below by the node-name check.
             l_stmt.setString(l_colIndex ++, "docflowVar_%_" + p_existingTaskVar.getName());
         }

        l_rset = l_stmt.executeQuery();

        // 11, the length of the docflowVar_ prefix.
        int l_prefixLength = ("docflowVar_").length();
        int l_suffixLength = ("_" + p_existingTaskVar.getName()).length();

        while (l_rset.next())
        {
            String l_wfId = l_rset.getString("PROCESS_ID");
            String l_nodeName = l_rset.getString("NAME");
            // Strips the prefix and suffix. For condition name owner and row
            // docflowVar_Approve_owner (length 24), the suffix _owner has length 6, so
            // substring(11, 18) gives Approve.
            l_nodeName = l_nodeName.substring(l_prefixLength, l_nodeName.length() - l_suffixLength);
            // An empty name comes from a row like docflowVar__owner, where % matched nothing; such
            // rows are ignored.
            if (l_nodeName.length() > 0)
            {
                // For every workflow where "docflowVar_<node-name>_<variable-name>" is found
                // Build map with existing nodes
                //
                Set<String> l_nodesOfWorkflow = l_allNodes.get(l_wfId);
                // Only names that are real nodes of this workflow's definition count, which
                // discards matches produced by the LIKE wildcards.
                if (l_nodesOfWorkflow != null && l_nodesOfWorkflow.contains(l_nodeName))
                {
                    Set<String> l_nodeNames = l_candidateNodes.get(l_wfId);
                    if (l_nodeNames == null)
                    {
                        l_nodeNames = new HashSet<String>();
                        l_candidateNodes.put(l_wfId, l_nodeNames);
                    }
                    l_nodeNames.add(l_nodeName);
                }
            }
        }

        // clean up for reuse and also release memory
        l_stmt.close();
        l_rset.close();
        // Drops the reference to the full node map, which is not needed after this point.
        l_allNodes = null;

        // get all task that have variable with p_varToBeAddedName name set
        //
        Map<String, Set<String>> l_wfTasksHavingVar = new HashMap<String, Set<String>>();
        l_stmt = p_upgrader.getPreparedStatement("SELECT V.NAME, V.PROCESS_ID" +
                 " FROM XWFN_VARIABLE V JOIN XWFN_PROCESS P " +
                 "ON V.PROCESS_ID = P.ID" +
                 " WHERE V.NAME LIKE " + l_varNameColumn);
        // Uses the same encoding with the name of the variable being added, to find nodes that
        // already have it.
        l_stmt.setString(1, "docflowVar_%_" + p_varToBeAddedName);

        l_rset = l_stmt.executeQuery();

        // The suffix length is recomputed for the new name, while the prefix length stays 11.
        l_suffixLength = ("_" + p_varToBeAddedName).length();
        while (l_rset.next())
        {
            String l_wfId = l_rset.getString("PROCESS_ID");
            String l_nodeName = l_rset.getString("NAME");
            l_nodeName = l_nodeName.substring(l_prefixLength, l_nodeName.length() - l_suffixLength);
            if (l_nodeName.length() > 0)
            {
                Set<String> l_nodeNames = l_wfTasksHavingVar.get(l_wfId);
                if (l_nodeNames == null)
                {
                    l_nodeNames = new HashSet<String>();
                    l_wfTasksHavingVar.put(l_wfId, l_nodeNames);
                }

                l_nodeNames.add(l_nodeName);
            }
        }

        // remove all nodes that are not applicable for variable hookup
        for (String l_wfId : l_wfTasksHavingVar.keySet())
        {
            Set<String> l_notApplicableNodes = l_wfTasksHavingVar.get(l_wfId);
            Set<String> l_candidateNodesForOneWf = l_candidateNodes.get(l_wfId);
            if (l_candidateNodesForOneWf != null && l_notApplicableNodes != null)
            {
                // Nodes already carrying the variable are dropped: candidates {Approve, Review}
                // minus {Review} leave {Approve}.
                l_candidateNodesForOneWf.removeAll(l_notApplicableNodes);
                if (l_candidateNodesForOneWf.isEmpty())
                {
                    // Empty entries are removed so that the caller skips the workflow entirely.
                    l_candidateNodes.remove(l_wfId);
                }
            }
        }
      }
      catch(NumberFormatException l_ne)
      {
          throw new InstallModelException("AddWorkflowVariableUpgradeStep:365", "Value (" + p_existingTaskVar.getValue() +
                  ") of variable condition (Name: " + p_existingTaskVar.getName() + ") is not of integer type");
      }
      finally
      {
         // Closing in finally also covers exceptions thrown between or during the two queries.
         if (l_stmt != null)
         {
            p_upgrader.closePreparedStatement(l_stmt); l_stmt = null;
         }
         if (l_rset != null)
         {
            l_rset.close(); l_rset = null;
         }
      }
    return l_candidateNodes;
  }

    /**
     * return set of workflow IDs of that have variable with p_varToBeAddedName name set
     */
    private Set<String> getWorkflowsWithVariable(Upgrader p_upgrader, String p_varToBeAddedName)
       throws InstallModelException, NoValueException, SQLException
    {
        // IDs of every process that has a variable row with exactly this name, whether or not the
        // row belongs to a task.
        Set<String> l_allWorkflows = new HashSet<String>();
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try
        {
            l_stmt = p_upgrader.getPreparedStatement("SELECT V.PROCESS_ID" +
                 " FROM XWFN_VARIABLE V" +
                 " WHERE NAME = " + p_upgrader.getDatabaseInfo().getVarcharStmtParam(XWFN_VARIABLE.NAME));
            // Equality rather than LIKE, so only the exact name counts.
            l_stmt.setString(1, p_varToBeAddedName);

            l_rset = l_stmt.executeQuery();

            while (l_rset.next())
            {
                 String l_wfId = l_rset.getString("PROCESS_ID");
                 l_allWorkflows.add(l_wfId);
            }

        }
        finally
        {
            if (l_stmt != null)
            {
               p_upgrader.closePreparedStatement(l_stmt); l_stmt = null;
            }
            if (l_rset != null)
            {
                l_rset.close(); l_rset = null;
            }
        }

        return l_allWorkflows;
    }


    /**
     * return set of task names for all workflows
     */
    private Map<String, Set<String>> getAllNodeNamesForAllWf(Upgrader p_upgrader)
            throws InstallModelException, NoValueException, SQLException
    {
        Map<String, Set<String>> l_allWfTasks = new HashMap<String, Set<String>>();
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // Nodes are linked to a process through the shared DEFINITION_ID, and their names come
            // from XWFN_NAME; DISTINCT removes repeated name and process pairs.
            l_stmt = p_upgrader.getPreparedStatement("SELECT DISTINCT T.NAME, P.ID" +
                    " FROM XWFN_PROCESS P JOIN XWFN_NODE N " +
                    "ON N.DEFINITION_ID = P.DEFINITION_ID" +
                    " JOIN XWFN_NAME T ON T.ID = N.NAME_ID");

            l_rset = l_stmt.executeQuery();

            while (l_rset.next())
            {
                String l_wfId = l_rset.getString("ID");
                String l_nodeName = l_rset.getString("NAME");
                Set<String> l_nodeNames = l_allWfTasks.get(l_wfId);
                if (l_nodeNames == null)
                {
                    l_nodeNames = new HashSet<String>();
                }
                l_nodeNames.add(l_nodeName);

                // Putting the same set back on every row is harmless, and it also registers a
                // newly created set.
                l_allWfTasks.put(l_wfId, l_nodeNames);
            }
            return l_allWfTasks;
        }
        finally
        {
            if (l_stmt != null)
            {
                p_upgrader.closePreparedStatement(l_stmt);
                l_stmt = null;
            }
            if (l_rset != null)
            {
                l_rset.close();
                l_rset = null;
            }
        }
    }

    /**
     * Stores the text as rows numbered from 1 under one VARIABLE_ID, each holding at most 900
     * characters; a null value becomes one row with a NULL STR_VALUE.
     */
    private static void saveMultipleRowStringValue(Upgrader p_upgrader, String p_value, String p_id)
            throws InstallModelException, NoValueException, SQLException
    {
        PreparedStatement l_stmt = null;

        // maximum length of one stored chunk
        int MAX_MULT_VAL_COLUMN_LENGTH = 900;

        // An empty string keeps this default of 1 and stores a single empty chunk.
        int l_rowsLength = 1;
        String[] l_rows = null;

        if (p_value != null)
        {
            if (p_value.length() > 0)
            {
                 // Ceiling division: a 2000-character value gives 2000/900 = 2, plus 1 for the
                 // remaining 200, so 3 rows of 900, 900 and 200.
                 l_rowsLength = (p_value.length() / MAX_MULT_VAL_COLUMN_LENGTH) +
                            (((p_value.length() % MAX_MULT_VAL_COLUMN_LENGTH) > 0) ? 1 : 0);
            }

            l_rows = new String[l_rowsLength];
            for (int i = 0; i < l_rows.length; i++)
            {
                if (p_value.length() <= MAX_MULT_VAL_COLUMN_LENGTH)
                {
                   l_rows[i] = p_value;
                }
                else
                {
                   l_rows[i] = p_value.substring(0, MAX_MULT_VAL_COLUMN_LENGTH);
                   // p_value is consumed from the front, so after the loop it holds the last chunk
                   // and is still non-null for the check below.
                   p_value = p_value.substring(MAX_MULT_VAL_COLUMN_LENGTH);
                }
            }
        }

        try
        {
            // Insert string value
            l_stmt = p_upgrader.getPreparedStatement("INSERT INTO XWFN_MULT_VAL (" +
                    "VARIABLE_ID, " +
                    "SEQUENCE_NR, " +
                    "STR_VALUE) VALUES (?, ?, ?)");

            if (p_value != null)
            {
                for (int i = 0; i < l_rows.length; i++)
                {
                    l_stmt.setString(1, p_id);
                    // SEQUENCE_NR records each chunk's position, starting at 1.
                    l_stmt.setInt(2, (i+1));
                    p_upgrader.getDatabaseInfo().setUTF8String(l_stmt, 3, l_rows[i]);
                    l_stmt.executeUpdate();
                    // A fresh statement is prepared after every row; the one left over after the
                    // last row is closed by the finally block.
                    p_upgrader.closePreparedStatement(l_stmt);
                    l_stmt = null;

                    l_stmt = p_upgrader.getPreparedStatement("INSERT INTO XWFN_MULT_VAL (" +
                            "VARIABLE_ID, " +
                            "SEQUENCE_NR, " +
                            "STR_VALUE) VALUES (?, ?, ?)");

                }
            }
            else
            {
                // Null input still gets a single row, so the ID written to STR_VALUE has at least
                // one XWFN_MULT_VAL row.
                l_stmt.setString(1, p_id);
                l_stmt.setInt(2, 1);
                l_stmt.setNull(3, Types.VARCHAR);
                l_stmt.executeUpdate();
            }
        }
        finally
        {
            if (l_stmt != null)
            {
                p_upgrader.closePreparedStatement(l_stmt);
                l_stmt = null;
            }
        }
    }


    /**
     * Returns variable value that has been a parameter, or the method provides it
     *
     * @param p_method Method that provides value
     * @param p_staticVariableValue if true, the variable value is static and took from the input
     * @param p_wfId - workflow id
     * @return Variable value
     */
    private String getVariableValue(Upgrader p_upgrader, String p_method, boolean p_staticVariableValue, String p_wfId, String p_taskName)
        throws InstallModelException
    {
        // When static, the p_method argument is the value itself, the same for every workflow and
        // task.
        if(p_staticVariableValue){
            return p_method;
        }
        else
        {

            String l_variableValue = "";
            Exception l_e = null;
            try
            {
                // getMethod finds only public methods, here one taking two Strings, on the
                // Upgrader's runtime class, so the configured name must match exactly.
                Method l_method = p_upgrader.getClass().getMethod(p_method, new Class[] {String.class, String.class});
                // The arguments are the workflow ID and the task name, which is null for the
                // WORKFLOW target. A non-String result raises ClassCastException, which is caught
                // below.
                l_variableValue = (String)l_method.invoke(p_upgrader, new Object[] { p_wfId, p_taskName}) ;
            }
            catch (NoSuchMethodException l_nsme)
            {
                l_e = l_nsme;
            }
            catch (IllegalAccessException l_iae)
            {
                l_e = l_iae;
            }
            catch (InvocationTargetException l_ite)
            {
                l_e = l_ite;
            }
            catch (ClassCastException l_cce)
            {
                l_e = l_cce;
            }

            if (l_e != null)
            {
                // Each failure is printed and then wrapped with the method name, so a wrong
                // configured name stops the upgrade.
                l_e.printStackTrace();
                throw new InstallModelException("AddWorkflowVariableUpgradeStep:303",
                                                "Illegal method: '" + p_method + "'", l_e);
            }
            return l_variableValue;
        }
    }

    /**
     * Returns workflow ids that are returned by the given method
     *
     * @param p_method Method that returns list of workflow ids
     * @return List of workflow ids
     */
    private String[] getWorkflowIdsByMethodInvocation(Upgrader p_upgrader, String p_method)
        throws InstallModelException
    {
        String[] l_wfIds = new String[0];
        Exception l_e = null;
        try
        {
            // Same reflective lookup, this time for a public no-argument method returning
            // String[].
            Method l_method = p_upgrader.getClass().getMethod(p_method);
            l_wfIds = (String[])l_method.invoke(p_upgrader);
        }
        catch (NoSuchMethodException l_nsme)
        {
            l_e = l_nsme;
        }
        catch (IllegalAccessException l_iae)
        {
            l_e = l_iae;
        }
        catch (InvocationTargetException l_ite)
        {
            l_e = l_ite;
        }
        catch (ClassCastException l_cce)
        {
            l_e = l_cce;
        }

        if (l_e != null)
        {
            l_e.printStackTrace();
            throw new InstallModelException("AddWorkflowVariableUpgradeStep:335",
                "Illegal method: '" + p_method + "'", l_e);
        }
        return l_wfIds;
    }
    /**
     * Returns true if value type is string type, otherwise - false
     *
     * @param p_valueType Value type
     * @return True if value type is string type, otherwise - false
     */
    private static boolean isStringValue(VariableStorage.ValueType p_valueType)
        throws InstallModelException
    {
        // Five types are stored as strings and two as numbers; any other ValueType is rejected.
        if (p_valueType == VariableStorage.ValueType.STRING ||
            p_valueType == VariableStorage.ValueType.LONG_STRING ||
            p_valueType == VariableStorage.ValueType.ABILITY_ACTOR ||
            p_valueType == VariableStorage.ValueType.GROUP_ACTOR ||
            p_valueType == VariableStorage.ValueType.USER_ACTOR
            )
        {
            return true;
        }
        else if (p_valueType == VariableStorage.ValueType.INTEGER ||
                 p_valueType == VariableStorage.ValueType.TIMESTAMP
                 )
        {
            return false;
        }
        throw new InstallModelException("AddWorkflowVariableUpgradeStep:120",
                                        "Unexpected variable value type");
    }

    /**
     * Base name of the variable; for ALL_TASKS each row's name is built as
     * docflowVar_<task>_<this>.
     */
    private String m_variableName;
    /**
     * Written to ALIAS; null stores SQL NULL.
     */
    private String m_searchingAlias;
    /**
     * Either the literal value or, when m_staticVariableValue is false, the name of a public
     * Upgrader method that produces it.
     */
    private String m_variableValue;
    private VariableStorage.ValueType m_valueType;
    /**
     * Written to CUSTOM_TYPE unchanged.
     */
    private String m_customType;
    private VariableStorage.Visibility m_visibility;
    /**
     * Name of the public no-argument Upgrader method that yields the IDs of the workflows to
     * visit.
     */
    private String m_workflowSelection;
    /**
     * WORKFLOW: the variable will be added to the workflow object.
     * ALL_TASKS: the variable will be added to all workflow task nodes.
     */
    private Target m_target = Target.WORKFLOW;
    /**
     * If true, the variable should be connected to the workflow task node objects (not supported).
     */
    private boolean m_connectToTask = false;
    /**
     * If true, the variable value is static and took from the input
     */
    private boolean m_staticVariableValue = false;
    /**
     * Commit transactions after this number of added variables
     */
    private static final int TRANSACTION_MAX_COUNT = 50000;
    /**
     * Variable used in order to determine workflow nodes
     */
    private VariableCondition m_existingTaskVar;
}
