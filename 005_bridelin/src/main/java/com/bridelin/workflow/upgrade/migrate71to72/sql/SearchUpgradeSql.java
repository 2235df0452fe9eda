/*
 * Abstract base for database-specific SQL that finds and replaces search placeholder values in
 * workflow variables during migration. Subclasses build the SQL text, including the row limit;
 * this class binds parameters in a fixed order and runs the statements. The query method groups
 * the placeholder values still present by workflow. The two update overloads replace a placeholder
 * with a real string or integer value and return the affected row count.
 */
package com.bridelin.workflow.upgrade.migrate71to72.sql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.installer.upgrade.CoreGlobalSchema72Upgrader;
import com.bridelin.storageServer.api.StorageServerException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Contains SQL components and statements that need to be DB agnostic 
 * for 7.1 to 7.2 migration of search data.
 */
public abstract class SearchUpgradeSql {
    
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate71to72/sql/SearchUpgradeSql.java#4 $");
    }
    
    /**
     * Subclass SQL must take two parameters in this order: the string placeholder, then the
     * integer placeholder. The query must return the workflow id first and the placeholder second.
     */
    protected abstract String getSqlToFindWorkflowsToUpgradeWithPlaceHolders(int p_limit);
    
    /**
     * Returned SQL must take three parameters in this order: the new value, the string
     * placeholder, and the name pattern.
     */
    protected abstract String getSqlToUpdateStringPlaceHolders(int p_limit, JDBCConnection p_dbConn)
        throws SQLException;
    /**
     * Takes the same three-parameter order as the string form, but parameters 1 and 2 are bound as
     * longs.
     */
    protected abstract String getSqlToUpdateIntPlaceHolders(int p_limit, JDBCConnection p_dbConn)
            throws SQLException;
 
    public abstract int interconnectTasks(String p_wfId, int p_limit, JDBCConnection p_dbConn)
        throws StorageServerException, SQLException;
    
    /**
     * Updates task and workflow level variables that store name like in a string.
     * 
     * @param p_nameLike The string after which the variable names start.
     * @param p_value    The value to set
     * @param p_limit    The query rownum limit
     * @param p_dbConn   The connction onto which to set the value
     * @return           The number of updated rows.
     */
    public int updatePlaceHolders(String p_nameLike, String p_value, int p_limit, JDBCConnection p_dbConn)
            throws StorageServerException, SQLException {

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try {
            // The subclass builds the statement for the current connection, so its parameter
            // positions must match the bindings below.
            l_stmt = p_dbConn.prepareStatement(getSqlToUpdateStringPlaceHolders(p_limit, p_dbConn));
            ((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_value);
            // Only rows still holding the string placeholder are updated, which lets a repeated
            // run skip rows that already have a value.
            l_stmt.setString(2, CoreGlobalSchema72Upgrader.WF_SEARCH_VAR_PLACEHOLDER);
            l_stmt.setString(3, p_nameLike);
            int numberOfRowsModified = l_stmt.executeUpdate();            
            return numberOfRowsModified;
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
    }
    
    public int updatePlaceHolders(String p_nameLike, int p_value, int p_limit, JDBCConnection p_dbConn)
            throws StorageServerException, SQLException {

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try {
            l_stmt = p_dbConn.prepareStatement(getSqlToUpdateIntPlaceHolders(p_limit, p_dbConn));
            l_stmt.setLong(1, p_value);
            // The integer placeholder is parsed from a string constant on each call; a non-numeric
            // constant would throw NumberFormatException here.
            l_stmt.setLong(2, Long.parseLong(CoreGlobalSchema72Upgrader.WF_SEARCH_VAR_PLACEHOLDER_INT));
            l_stmt.setString(3, p_nameLike);
            int numberOfRowsModified = l_stmt.executeUpdate();
            return numberOfRowsModified;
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
    }
    
    public Map<String, Set<String>> getWorkflowsToUpgradeAndPlaceHolders(int p_limit, JDBCConnection p_dbConn)
            throws StorageServerException, SQLException {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        Map<String, Set<String>> l_wfIdsAndPlaceHolders = new HashMap<String, Set<String>>();
        
        try {
            // A limit of N is handed to the subclass SQL, so one call can return only part of the
            // pending rows.
            l_stmt = p_dbConn.prepareStatement(getSqlToFindWorkflowsToUpgradeWithPlaceHolders(p_limit));
            l_stmt.setString(1, CoreGlobalSchema72Upgrader.WF_SEARCH_VAR_PLACEHOLDER);
            l_stmt.setLong(2, Long.parseLong(CoreGlobalSchema72Upgrader.WF_SEARCH_VAR_PLACEHOLDER_INT));
            l_rset = l_stmt.executeQuery();
            // Rows are grouped by workflow id, and repeated placeholders collapse in the set. For
            // example, rows (w1,a), (w1,b), (w2,a) give {w1:{a,b}, w2:{a}}. No rows give an empty
            // map.
            while (l_rset.next()) {
                String l_wfId = l_rset.getString(1);
                Set<String> l_placeHolders = l_wfIdsAndPlaceHolders.get(l_wfId);
                if (l_placeHolders == null) {
                    l_placeHolders = new HashSet<String>();
                    l_wfIdsAndPlaceHolders.put(l_wfId, l_placeHolders);
                }
                l_placeHolders.add(l_rset.getString(2));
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
        return l_wfIdsAndPlaceHolders;
    }

}
