/*
 * PostgreSQL SQL for the search upgrade. Each statement carries a LIMIT taken from p_limit, so the
 * caller can work through XWFN_VARIABLE in batches. interconnectTasks runs its update directly and
 * returns the row count. The other methods only return SQL text whose ? placeholders are bound by
 * the base class.
 */
package com.bridelin.workflow.upgrade.migrate71to72.sql.postgres;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.workflow.tables.XWFN_VARIABLE;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *
 * DB specific SQL for the search upgrade.
 */
public class SearchUpgradeSql extends com.bridelin.workflow.upgrade.migrate71to72.sql.SearchUpgradeSql 
{
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate71to72/sql/postgres/SearchUpgradeSql.java#2 $");
    }    
  
    
    /**
     * Links variables to tasks in the same process whose name is built from the task's node name.
     * The UPDATE ... FROM join with a limited subselect caps each call at p_limit rows. Only rows
     * with TASK_ID still NULL qualify, so repeated calls move forward, and a return of 0 means
     * nothing is left to link.
     */
    @Override
    public int interconnectTasks(String p_variableName, int p_limit, JDBCConnection p_dbConn) throws StorageServerException, SQLException
    {
        PreparedStatement  l_stmt = null; 
        ResultSet l_rset = null;
        try{ 
            // The name pattern is 'docflowVar_' || NODE_NAME || '_' + p_variableName. For node
            // Review and variable status, it matches the variable docflowVar_Review_status.
            // p_limit is concatenated into the SQL text, while the two name fragments are bound as
            // parameters.
            l_stmt = p_dbConn.prepareStatement("UPDATE XWFN_VARIABLE SET TASK_ID = V_T.T_ID " +
            " FROM (SELECT XWFN_VARIABLE.ID AS V_ID, XWFN_TASK.ID AS T_ID FROM XWFN_VARIABLE, XWFN_TASK " +
            " WHERE XWFN_VARIABLE.PROCESS_ID = XWFN_TASK.PROCESS_ID " +
            " AND XWFN_VARIABLE.NAME = " + p_dbConn.getVarcharStmtParam(XWFN_VARIABLE.NAME) + " || XWFN_TASK.NODE_NAME || " + p_dbConn.getVarcharStmtParam(XWFN_VARIABLE.NAME) + " AND XWFN_VARIABLE.TASK_ID IS NULL " +
            " LIMIT " + p_limit + ") V_T" +
            " WHERE XWFN_VARIABLE.ID = V_T.V_ID");
            
            // Parameter 1 is the prefix before the node name, and parameter 2 is the
            // underscore-joined variable name appended after it.
            l_stmt.setString(1, "docflowVar_");
            l_stmt.setString(2, "_" + p_variableName);
            return l_stmt.executeUpdate();
        }
        finally{
            if(l_stmt != null) {
                l_stmt.close();
                l_stmt = null;
            }
            if (l_rset != null) {
                l_rset.close();
                l_rset = null;
            }
        }
    }
    
    /**
     * The returned query has two placeholders, a string value matched against STR_VALUE and an int
     * value matched against INT_VALUE, and it returns up to p_limit PROCESS_ID and NAME pairs.
     */
    @Override
    protected String getSqlToFindWorkflowsToUpgradeWithPlaceHolders(int p_limit)
    {
        return "SELECT PROCESS_ID, NAME FROM XWFN_VARIABLE WHERE ( STR_VALUE = ? OR INT_VALUE = ? ) LIMIT " + p_limit;
    }
    
    // Custom method that has db-specific sql statement.
    @Override
    protected String getSqlToUpdateStringPlaceHolders(int p_limit, JDBCConnection p_dbcon)
    {
        // The limited subselect is turned into an array and matched with = ANY.
        return "UPDATE XWFN_VARIABLE SET STR_VALUE = ? WHERE ID = ANY (ARRAY(SELECT ID FROM " +
            "XWFN_VARIABLE WHERE STR_VALUE = ? AND NAME LIKE ? LIMIT " + p_limit + "))";
    }
    
    // Custom method that has db-specific sql statement.
    @Override
    protected String getSqlToUpdateIntPlaceHolders(int p_limit, JDBCConnection p_dbcon)
    {
        // This is the integer counterpart of the string update. Placeholders are bound in this
        // order: the new INT_VALUE, the old INT_VALUE to replace, and the LIKE pattern for NAME.
        return "UPDATE XWFN_VARIABLE SET INT_VALUE = ? WHERE ID = ANY (ARRAY(SELECT ID " + 
        "FROM XWFN_VARIABLE WHERE INT_VALUE = ? AND NAME LIKE ? LIMIT " + p_limit + "))";
    }
}
