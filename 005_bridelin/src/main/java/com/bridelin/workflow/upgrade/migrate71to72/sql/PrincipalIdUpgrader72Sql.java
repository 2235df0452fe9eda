package com.bridelin.workflow.upgrade.migrate71to72.sql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.tables.XWFN_PROCESS;
import com.bridelin.workflow.tables.XWFN_VARIABLE;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Provides database access for the upgrade of workflow variables to the 7.2 users and groups.
 *
 */
public class PrincipalIdUpgrader72Sql {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate71to72/sql/PrincipalIdUpgrader72Sql.java#7 $");
    }

    /**
     * Returns the SQL string concatenation operator; subclasses for databases with a different
     * operator can override it. No caller is in this file.
     */
    protected String getStringConcatOp() {
        return "||";
    }

    /**
     * Determines whether the specified step from the "upgraded steps" table already exists in the
     * upgraded steps table
     * 
     * @param p_stepTable The table with "upgraded steps"
     * @param p_stepID
     *         The workflow step
     * @param p_dbcon
     *         The connection to the database
     * @return true if the step already exists in the step table
     * @throws java.sql.SQLException
     */
    public boolean doesRestartTableContainStep(String p_stepTable, String p_stepID, Connection p_dbcon) throws
            SQLException {

        // The table name is concatenated into the SQL because a table name cannot be bound as a
        // parameter, so p_stepTable must be a known table name, not user input.
        String l_sql = "SELECT STEP FROM " + p_stepTable + " WHERE STEP = ?";
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try {
            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_stmt.setString(1, p_stepID);
            l_rset = l_stmt.executeQuery();
            // Only existence matters, so the first row is enough and duplicate step rows still
            // give true.
            if (l_rset.next()) {
                return true;
            } else {
                return false;
            }

        } finally {
            if (l_rset != null) {
                l_rset.close();
                l_rset = null;
            }
            if (l_stmt != null) {
                l_stmt.close();
                l_stmt = null;
            }
        }
    }

    /**
     * Table existence check; this implementation always reports that the table does not exist.
     * 
     * @param p_tableName The name of the table to query for
     * @param p_dbcon
     *         The connection to the database
     * @return always false
     * @throws java.sql.SQLException
     */
    public boolean tableExists(String p_tableName, Connection p_dbcon) throws SQLException {
        return false;
    }

    /**
     * Saves the input template to the database using the specified template id
     * 
     * @param p_template The template to save
     * @param p_templateId The template id to use for saving
     * @param p_con The connection to the database
     * @throws java.sql.SQLException
     */
    public void saveTemplateToDB(String p_template, String p_templateId, JDBCConnection p_con)
            throws SQLException, NoValueException {

        PreparedStatement l_stmt = null;
        // The template is stored in ordered chunks of at most 900 characters.
        int l_xmlDataLength = (p_template.length() / 900 + (p_template.length() % 900 > 0 ? 1 : 0));
        String[] l_xmlData = new String[l_xmlDataLength];
        for (int i = 0; i < l_xmlData.length; i++) {
            // The last chunk takes whatever remains; the earlier chunks are cut to exactly 900
            // characters and the rest is carried forward.
            if (p_template.length() <= 900) {
                l_xmlData[i] = p_template;
                p_template = "";
            } else {
                l_xmlData[i] = p_template.substring(0, 900);
                p_template = p_template.substring(900);
            }
        }
        try {
            // Old chunks are deleted first so a shorter template leaves no stale trailing chunks
            // behind. The delete and the inserts are only as atomic as the caller's transaction.
            l_stmt = p_con.prepareStatement("DELETE FROM XWF_DOCFLOW_TEMPLATE_DATA WHERE TEMPLATE_ID = ?");
            l_stmt.setString(1, p_templateId);
            l_stmt.executeUpdate();
            l_stmt.close();
            l_stmt = null;

            l_stmt = p_con.prepareStatement(
                    "INSERT INTO XWF_DOCFLOW_TEMPLATE_DATA (TEMPLATE_ID, TEMPLATE_DATA, TEMPLATE_ORDER) VALUES (?, ?, ?)");
            for (int i = 0; i < l_xmlData.length; i++) {
                l_stmt.setString(1, p_templateId);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(2, l_xmlData[i]);
                // TEMPLATE_ORDER is 1-based and getTemplateByID sorts by it to rebuild the text in
                // order.
                l_stmt.setInt(3, i + 1);
                l_stmt.executeUpdate();
            }
        } finally {
            if (l_stmt != null) {
                l_stmt.close();
                l_stmt = null;
            }
        }
    }

    /**
     * Retrieves all the workflow task names.
     * 
     * @param p_wfId The workflow id
     * @param p_con The connect to the database
     * @return A list of all the workflow task names.
     * @throws java.sql.SQLException
     */
    public List<String> getAllWfTaskNodeNames(String p_wfId, JDBCConnection p_con)
            throws SQLException, NoValueException {

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        List<String> l_nodes = new ArrayList<String>();
        try {
            l_stmt =
                    p_con.prepareStatement("SELECT NO.NAME FROM XWFN_DEF_NODE NO JOIN XWFN_DEFINITION D ON D.ID = NO.DEFINITION_ID"
                            + " JOIN XWFN_PROCESS P ON D.EXTERNAL_ID = P.DEFINITION_ID WHERE P.ID = "
                            + p_con.getVarcharStmtParam(XWFN_PROCESS.ID)
                            + " AND NO.TYPE = ?");
            l_stmt.setString(1, p_wfId);
            // Only nodes of TYPE 1 are returned; getStepTaskNodes uses the same filter for task
            // nodes.
            l_stmt.setInt(2, 1);
            l_rset = l_stmt.executeQuery();
            while (l_rset.next()) {
                l_nodes.add(l_rset.getString(1));
            }
        } finally {
            if (l_stmt != null) {
                l_stmt.close();
                l_stmt = null;
            }
            if (l_rset != null) {
                l_rset.close();
                l_rset = null;
            }
        }
        return l_nodes;
    }

    /**
     * Retrieves Process ID and Definition ID values pairs from the workflow table.
     * 
     * @param p_con The connect to the database
     * @return HashMap including Process ID and Definition ID pairs
     * @throws java.sql.SQLException
     */
    public Map<String, Integer> getProcessIDWitdDefId(JDBCConnection p_con) throws SQLException, NoValueException {

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        Map<String, Integer> l_processIds = new HashMap<String, Integer>();
        try {
            l_stmt =
                    p_con.prepareStatement("SELECT XWFN_PROCESS.ID, XWFN_DEFINITION.ID FROM XWFN_DEFINITION"
                            + " JOIN XWFN_PROCESS ON XWFN_DEFINITION.EXTERNAL_ID = XWFN_PROCESS.DEFINITION_ID");
            l_rset = l_stmt.executeQuery();
            while (l_rset.next()) {
                // A process id maps to a single definition id; if the join gives more than one row
                // for a process, the last row read wins.
                l_processIds.put(l_rset.getString(1), l_rset.getInt(2));
            }
        } finally {
            if (l_stmt != null) {
                l_stmt.close();
                l_stmt = null;
            }
            if (l_rset != null) {
                l_rset.close();
                l_rset = null;
            }
        }
        return l_processIds;
    }

    /**
     * Retrieves the task nodes for each step of a given workflow.
     * 
     * @param p_wfId The workflow id
     * @param p_defId
     *         The DEFINITION_ID
     * @param p_con The connect to the database
     * @return HashMap including step and Node pairs
     * @throws java.sql.SQLException
     */
    public Map<Integer, Collection<String>> getStepTaskNodes(String p_wfId, Integer p_defId, JDBCConnection p_con)
            throws SQLException, NoValueException {

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        Map<Integer, Collection<String>> l_stepNodes = new HashMap<Integer, Collection<String>>();
        try {
            l_stmt =
                    p_con.prepareStatement("SELECT XWFN_DEF_NODE.NAME FROM XWFN_DEF_NODE WHERE XWFN_DEF_NODE.DEFINITION_ID = ?"
                            + " AND XWFN_DEF_NODE.TYPE = ?");
            l_stmt.setInt(1, p_defId);
            l_stmt.setInt(2, 1);
            l_rset = l_stmt.executeQuery();
            Map<String, String> l_variableToNodeNames = new HashMap<String, String>();
            while (l_rset.next()) {
                String l_nodeName = l_rset.getString(1);
                // Each task node is linked to its step-id variable, e.g. node "Review" maps from
                // "docflowVar_Review_stepId".
                l_variableToNodeNames.put("docflowVar_" + l_nodeName + "_stepId", l_nodeName);
            }
            l_rset.close();
            l_rset = null;
            l_stmt.close();
            l_stmt = null;
            if (l_variableToNodeNames.isEmpty()) {
                return l_stepNodes;
            }

            StringBuffer l_sql = new StringBuffer("SELECT V.INT_VALUE, V.NAME FROM XWFN_VARIABLE V WHERE V.PROCESS_ID = "
                    + p_con.getVarcharStmtParam(XWFN_PROCESS.ID) + " AND (");
            boolean l_first = true;
            // One OR term is added per variable name. If the definition has no task nodes, an
            // empty map has already been returned above.
            int l = l_variableToNodeNames.size();
            for (int i = 0; i < l; i++) {
                if (l_first) {
                    l_sql.append(" V.NAME = " + p_con.getVarcharStmtParam(XWFN_VARIABLE.NAME));
                    l_first = false;
                } else {
                    l_sql.append(" OR V.NAME = " + p_con.getVarcharStmtParam(XWFN_VARIABLE.NAME));
                }
            }
            l_sql.append(" )");

            l_stmt = p_con.prepareStatement(l_sql.toString());
            // Parameter 1 is the process id. The variable names bind from index 2 in keySet order;
            // only their count has to match the OR terms, so the order does not matter.
            l_stmt.setString(1, p_wfId);
            int i = 2;
            for (String l_variableName : l_variableToNodeNames.keySet()) {
                l_stmt.setString(i, l_variableName);
                i++;
            }
            l_rset = l_stmt.executeQuery();
            Set<String> l_variableNames = l_variableToNodeNames.keySet();
            while (l_rset.next()) {
                // getInt returns 0 for a NULL INT_VALUE, so variables with no step id are grouped
                // under step 0.
                Integer l_stepId = l_rset.getInt(1);

                // Initialize the map.
                if (!l_stepNodes.containsKey(l_stepId)) {
                    l_stepNodes.put(l_stepId, new HashSet<String>());
                }
                Collection<String> l_nodes = l_stepNodes.get(l_stepId);

                String l_variableName = l_rset.getString(2);
                // Every returned name was one of the bound keys, so this check is a guard; nodes
                // that share a step id collect in that step's set.
                if (l_variableNames.contains(l_variableName)) {
                    l_nodes.add(l_variableToNodeNames.get(l_variableName));
                }
            }

        } finally {
            if (l_stmt != null) {
                l_stmt.close();
                l_stmt = null;
            }
            if (l_rset != null) {
                l_rset.close();
                l_rset = null;
            }
        }

        return l_stepNodes;
    }

    /**
     * Gets all distinct template ID's stored within the DB
     * 
     * @return Array of template IDs for templates currently stored
     */
    public String[] getTemplateIdsForPrincipalIDUpgrade(Connection l_con) throws SQLException {

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        List<String> l_templateIds = new ArrayList<String>();

        try {
            l_stmt = l_con.prepareStatement("SELECT DISTINCT T.TEMPLATE_ID FROM XWF_DOCFLOW_TEMPLATE_DATA T");
            l_rset = l_stmt.executeQuery();
            while (l_rset.next()) {
                l_templateIds.add(l_rset.getString(1));
            }
        } finally {
            if (l_stmt != null) {
                l_stmt.close();
                l_stmt = null;
            }
            if (l_rset != null) {
                l_rset.close();
                l_rset = null;
            }
        }

        return l_templateIds.toArray(new String[l_templateIds.size()]);
    }

    /**
     * Gets a template based on the passed in ID using the connection passed in
     * 
     * @param p_templateId The temlate id of the template to retrieve
     * @param p_con The connection to the database
     * @return The contents of the retrieved template
     * @throws java.sql.SQLException
     */
    public String getTemplateByID(String p_templateId, Connection p_con) throws SQLException {

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        StringBuffer l_oneTemplate = new StringBuffer();

        try {
            // Chunks are concatenated in TEMPLATE_ORDER; an unknown id gives an empty string, not
            // null.
            l_stmt = p_con.prepareStatement("SELECT T.TEMPLATE_DATA FROM XWF_DOCFLOW_TEMPLATE_DATA T WHERE TEMPLATE_ID = ? ORDER BY T.TEMPLATE_ORDER");
            l_stmt.setString(1, p_templateId);
            l_rset = l_stmt.executeQuery();
            while (l_rset.next()) {
                l_oneTemplate.append(l_rset.getString(1));
            }
        } finally {
            if (l_stmt != null) {
                l_stmt.close();
                l_stmt = null;
            }
            if (l_rset != null) {
                l_rset.close();
                l_rset = null;
            }
        }

        return l_oneTemplate.toString();
    }

    /**
     * Returns all of the workflow ids whose given variable has a null or empty value.
     * 
     * @param p_varName Name of the variable for which the query is run.
     * @return Array of workflow ids that contain the variable.
     * @throws com.bridelin.common.api.NoValueException
     * @throws com.bridelin.storageServer.api.installer.InstallModelException
     */
    public String[] getWorkflowsForPrincipalIDUpgrade(JDBCConnection p_con, String p_varName)
            throws NoValueException, InstallModelException, SQLException {

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        List<String> l_wfIds = new ArrayList<String>();
        try {
            l_stmt = p_con.prepareStatement("SELECT P.ID FROM XWFN_PROCESS P JOIN XWFN_VARIABLE V ON " +
                    "P.ID = V.PROCESS_ID WHERE V.NAME = " + p_con.getVarcharStmtParam(XWFN_VARIABLE.NAME) + " AND " +
                    "(V.STR_VALUE IS NULL OR V.STR_VALUE = ?)");
            l_stmt.setString(1, p_varName);
            l_stmt.setString(2, "");

            l_rset = l_stmt.executeQuery();
            while (l_rset.next()) {
                l_wfIds.add(l_rset.getString(1));
            }
        } finally {
            if (l_stmt != null) {
                l_stmt.close();
                l_stmt = null;
            }
            if (l_rset != null) {
                l_rset.close();
                l_rset = null;
            }
        }

        return l_wfIds.toArray(new String[l_wfIds.size()]);
    }

    /**
     * Returns a task-value mapping for a local task variable
     * 
     * @param p_wfId     The workflow id for the variable(s)
     * @param p_varName  The variable whose values we need
     * @param p_con      The database connection to get the values on.
     * @return           The map of Strings (task ids) to Strings (task variable value).
     */
    public Map<String, String> getTaskLocalVariableValues(String p_wfId, String p_varName, JDBCConnection p_con)
            throws SQLException {

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        Map<String, String> l_taskVars = new HashMap<String, String>();
        try {
            l_stmt = p_con.prepareStatement("SELECT V.TASK_ID, V.STR_VALUE FROM XWFN_VARIABLE V WHERE " +
                    "V.PROCESS_ID = " + p_con.getVarcharStmtParam(XWFN_PROCESS.ID) + " AND " +
                    "V.NAME = " + p_con.getVarcharStmtParam(XWFN_VARIABLE.NAME));
            l_stmt.setString(1, p_wfId);
            l_stmt.setString(2, p_varName);

            l_rset = l_stmt.executeQuery();
            while (l_rset.next()) {
                // Keyed by TASK_ID, so if a task has duplicate rows, the last value read wins. A
                // process-level variable with a NULL task id is stored under the null key.
                l_taskVars.put(l_rset.getString(1), l_rset.getString(2));
            }
        } finally {
            if (l_stmt != null) {
                l_stmt.close();
                l_stmt = null;
            }
            if (l_rset != null) {
                l_rset.close();
                l_rset = null;
            }
        }
        return l_taskVars;
    }

    /**
     * Updates tasks local variable value.
     * 
     * @param p_taskId   The task whose local variable value needs updating.
     * @param p_newPID   The principal id value that needs to be set.
     * @param p_varName  The local variable to update.
     * @param p_con      The database connection on which to execute the SQL.
     */
    public void updateTaskLocalVariable(String p_taskId, String p_newPID, String p_varName, JDBCConnection p_con)
            throws SQLException, WorkflowException {

        PreparedStatement l_stmt = null;
        try {
            l_stmt = p_con.prepareStatement("UPDATE XWFN_VARIABLE SET STR_VALUE = ? WHERE " +
                    "NAME = " + p_con.getVarcharStmtParam(XWFN_VARIABLE.NAME) + " AND " +
                    "TASK_ID = " + p_con.getVarcharStmtParam(XWFN_VARIABLE.TASK_ID));
            l_stmt.setString(1, p_newPID);
            l_stmt.setString(2, p_varName);
            l_stmt.setString(3, p_taskId);
            l_stmt.executeUpdate();
            l_stmt.close();
            l_stmt = null;
        } finally {
            if (l_stmt != null) {
                l_stmt.close();
                l_stmt = null;
            }
        }
    }

    /**
     * Persists a step, which specifies that all the variables for a specific workflow have been
     * upgraded.
     * 
     * @param p_stepTable The table which should be used to write the record in.
     * @param p_stepId    The workflow id which has been upgraded.
     * @param p_con       The connection onto which to save the record
     */
    public void setWorkflowPIDsUpdateCompleted(String p_stepTable, String p_stepId, Connection p_con)
            throws BridelinException, SQLException {
        PreparedStatement l_stmt = null;
        try {
            // The insert has no column list, so the step table must have exactly one column. A
            // step that is recorded twice either fails or is duplicated, depending on the table's
            // constraints.
            String l_sql = "INSERT INTO " + p_stepTable + " VALUES (?)";
            l_stmt = p_con.prepareStatement(l_sql);
            l_stmt.setString(1, p_stepId);
            l_stmt.executeUpdate();
        } finally {
            if (l_stmt != null) {
                l_stmt.close();
                l_stmt = null;
            }
        }
    }

    /**
     * Returns the workflow top level and task variables which need to be upgraded to 7.2 principal ids.
     * 
     * @param p_workflowId            The workflow whose variables we need.
     * @param p_alreadyUpgradedVarNames The list of the workflow variable names that have already been upgraded
     * @param p_con                   The connection onto which to run the queries.
     * @return                        A variable name to variable value map.
     */
    public Map<String, String> getVariablesToUpgrade(String p_workflowId, List<String> p_alreadyUpgradedVarNames, JDBCConnection p_con)
            throws SQLException {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        Map<String, String> l_vars = new HashMap<String, String>();
        try {
            String l_variableVarTypeColunmn = p_con.getVarcharStmtParam(XWFN_VARIABLE.VAR_TYPE);
            l_stmt = p_con.prepareStatement("SELECT V.NAME, V.STR_VALUE FROM XWFN_VARIABLE V WHERE " +
                    "V.PROCESS_ID = " + p_con.getVarcharStmtParam(XWFN_PROCESS.ID) + " AND (" +
                    "V.VAR_TYPE = " + l_variableVarTypeColunmn + " OR " +
                    "V.VAR_TYPE = " + l_variableVarTypeColunmn + ") AND " +
                    "V.CUSTOM_TYPE = " + p_con.getVarcharStmtParam(XWFN_VARIABLE.CUSTOM_TYPE) +
                    " AND V.STR_VALUE <> ?" +
                    " AND V.STR_VALUE IS NOT NULL");

            l_stmt.setString(1, p_workflowId);
            // Parameters 2 and 3 are the two actor types, 4 is the custom type "A", and 5 excludes
            // empty values.
            l_stmt.setString(2, "USER_ACTOR");
            l_stmt.setString(3, "GROUP_ACTOR");
            l_stmt.setString(4, "A");
            l_stmt.setString(5, "");

            l_rset = l_stmt.executeQuery();
            while (l_rset.next()) {
                String l_varName = l_rset.getString(1);
                // Variables that are already upgraded are dropped here on the client side, which
                // lets a restarted run skip them.
                if (!p_alreadyUpgradedVarNames.contains(l_varName)) {
                    l_vars.put(l_varName, l_rset.getString(2));
                }
            }
        } finally {
            if (l_stmt != null) {
                l_stmt.close();
                l_stmt = null;
            }
            if (l_rset != null) {
                l_rset.close();
                l_rset = null;
            }
        }
        return l_vars;
    }

    /**
     * Updates workflow variables.
     * 
     * @param p_workflowId   The workflow whose variables we need.
     * @param l_varsToUpgrade The map of variable names and values that need to be upgraded.
     * @param p_con          The connection onto which to run the queries.
     */
    public void upgradeVariables(String p_workflowId, Map<String, String> l_varsToUpgrade, JDBCConnection p_con)
            throws SQLException {
        PreparedStatement l_stmt = null;
        try {
            // One statement serves every variable and is closed in the finally block.
            l_stmt = p_con.prepareStatement("UPDATE XWFN_VARIABLE SET STR_VALUE = ? WHERE " +
                    "PROCESS_ID = " + p_con.getVarcharStmtParam(XWFN_PROCESS.ID) + " AND " +
                    "NAME = " + p_con.getVarcharStmtParam(XWFN_VARIABLE.NAME));
            for (String l_varName : l_varsToUpgrade.keySet()) {
                // The map value is the new string written to the variable; an empty map does
                // nothing.
                l_stmt.setString(1, l_varsToUpgrade.get(l_varName));
                l_stmt.setString(2, p_workflowId);
                l_stmt.setString(3, l_varName);
                l_stmt.executeUpdate();
            }
        } finally {
            if (l_stmt != null) {
                l_stmt.close();
                l_stmt = null;
            }
        }
    }
}
