/*
 * Runs the JDBC statements that read and write rows of the XWFN_EXEC_POINTER table, where each row
 * is an execution pointer keyed by ID and grouped by PROCESS_ID. Each method takes a
 * JDBCConnection from the caller and builds a prepared statement, using getVarcharStmtParam for
 * varchar key placeholders. It binds values by position and wraps any SQLException in a
 * JetEngineException. Insert, update and delete methods close their statement before returning,
 * while query methods return a JDBCResultSetWrapper that keeps the statement and result set open.
 * The class holds no fields and never commits, so transaction boundaries belong to whoever
 * supplies the connection.
 */
package com.bridelin.workflow.jetengine.instances.sql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.instances.ExecutionPointer;
import com.bridelin.workflow.tables.XWFN_EXEC_POINTER;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * Stateless, so one instance can serve any number of connections; the readpast hook below is the
 * only point meant for overriding.
 */
public class ExecutionPointerSql
{
    /**
     * Returns a wrapper over at most one row with the TRANSITION column, or no rows if the ID is
     * unknown; the stored value is whatever updateTransition last wrote, or NULL since
     * createExecutionPointer never sets it.
     */
    public JDBCResultSetWrapper getTransitionToTake(String p_execPointerId, JDBCConnection p_dbcon)
    throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // The ID placeholder text comes from the connection rather than a literal "?", but the
            // bind index 1 below relies on it contributing exactly one parameter.
            l_stmt = p_dbcon.prepareStatement("SELECT TRANSITION "
                + "FROM XWFN_EXEC_POINTER "
                + "WHERE ID = " +  p_dbcon.getVarcharStmtParam(XWFN_EXEC_POINTER.ID));
            l_stmt.setString(1, p_execPointerId);
            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);     // on success, we hand off l_stmt & l_rset ownership to JDBCResultSetWrapper
        }
        catch (SQLException l_sqe)
        {
            // Both resources are closed here only on failure; a close error is dropped so that the
            // original query error is the one rethrown.
            try
            {
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
            }
            catch (SQLException l_sqe2)
            {
                // if exception on close, we can't do anything more, so swallow the exception
            }
            throw new JetEngineException(l_sqe);
        }
    }

    /**
     * Overwrites TRANSITION for one pointer; if no row has that ID the update count is ignored and
     * the call succeeds silently.
     */
    public void updateTransition(String p_execPointerId, String p_transition, JDBCConnection p_dbcon)
    throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        try
        {
            // The inner finally closes the statement on both success and failure, and the outer
            // catch also turns a failing close into a JetEngineException.
            try
            {
                l_stmt = p_dbcon.prepareStatement("UPDATE XWFN_EXEC_POINTER "
                    + "SET TRANSITION = ? "
                    + "WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_EXEC_POINTER.ID));
                // Parameter order follows the SQL text: the SET value is 1 and the ID in the WHERE
                // clause is 2.
                l_stmt.setString(1, p_transition);
                l_stmt.setString(2, p_execPointerId);
                l_stmt.executeUpdate();
            }
            finally
            {
                if(l_stmt != null) l_stmt.close();
            }
        }
        catch(SQLException l_se)
        {
            throw new JetEngineException(l_se);
        }
    }

    /**
     * Moves a pointer to another node by rewriting NODE_NAME only; status, transition and the
     * status timestamp are left as they were.
     */
    public void updateNodeName(String p_execPointerId, String p_nodeName, JDBCConnection p_dbcon)
    throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                l_stmt = p_dbcon.prepareStatement("UPDATE XWFN_EXEC_POINTER "
                    + "SET NODE_NAME = ? "
                    + "WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_EXEC_POINTER.ID));
                l_stmt.setString(1, p_nodeName);
                l_stmt.setString(2, p_execPointerId);
                l_stmt.executeUpdate();
            }
            finally
            {
                if(l_stmt != null) l_stmt.close();
            }
        }
        catch(SQLException l_se)
        {
            throw new JetEngineException(l_se);
        }
    }

    /**
     * Counts the rows whose PARENT_ID equals the given ID; because COUNT has no GROUP BY, the
     * result always holds exactly one row, with 0 when there are no children.
     */
    public JDBCResultSetWrapper getNumberOfChildren(String p_parentId, JDBCConnection p_dbcon)
    throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            l_stmt = p_dbcon.prepareStatement(
                "SELECT COUNT(*) AS NUMBER_OF_CHILDREN "
                + "FROM XWFN_EXEC_POINTER "
                + "WHERE PARENT_ID = " + p_dbcon.getVarcharStmtParam(XWFN_EXEC_POINTER.PARENT_ID));
            l_stmt.setString(1, p_parentId);
            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);     // on success, we hand off l_stmt & l_rset ownership to JDBCResultSetWrapper
        }
        catch (SQLException l_sqe)
        {
            try
            {
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
            }
            catch (SQLException l_sqe2)
            {
                // if exception on close, we can't do anything more, so swallow the exception
            }
            throw new JetEngineException(l_sqe);
        }
    }

    /**
     * Changes STATUS and stamps STATUS_CHANGED in the same statement, so the timestamp always
     * reflects the most recent status write made through this method or createExecutionPointer.
     */
    public void updateStatus(String p_execPointerId, int p_status, JDBCConnection p_dbcon)
    throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                l_stmt = p_dbcon.prepareStatement("UPDATE XWFN_EXEC_POINTER "
                    + "SET STATUS = ?, STATUS_CHANGED = ? "
                    + "WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_EXEC_POINTER.ID));
                l_stmt.setInt(1, p_status);
                // Wall-clock milliseconds since the epoch taken on this JVM, not the database
                // clock, so timestamps from different hosts are only as consistent as their
                // clocks.
                l_stmt.setLong(2, System.currentTimeMillis());
                l_stmt.setString(3, p_execPointerId);
                l_stmt.executeUpdate();
            }
            finally
            {
                if(l_stmt != null) l_stmt.close();
            }
        }
        catch(SQLException l_se)
        {
            throw new JetEngineException(l_se);
        }
    }

    /**
     * Loads the main columns of one pointer, but not STATUS_CHANGED or DEFINITION_ID; the ID
     * itself is not selected because the caller already has it.
     */
    public JDBCResultSetWrapper getExecutionPointerById(String p_id, JDBCConnection p_dbcon)
    throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // The readpast hint sits between the table name and WHERE, and the extra spaces keep
            // the SQL valid when the hint is empty.
            l_stmt = p_dbcon.prepareStatement("SELECT PROCESS_ID, NODE_NAME, STATUS, "
                + "PARENT_ID, TRANSITION, EXEC_USER "
                + "FROM XWFN_EXEC_POINTER " + getReadpastClause() + " "
                + "WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_EXEC_POINTER.ID));
            l_stmt.setString(1, p_id);
            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);     // on success, we hand off l_stmt & l_rset ownership to JDBCResultSetWrapper
        }
        catch (SQLException l_sqe)
        {
            try
            {
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
            }
            catch (SQLException l_sqe2)
            {
                // if exception on close, we can't do anything more, so swallow the exception
            }
            throw new JetEngineException(l_sqe);
        }
    }

    /**
     * Inserts a new pointer row with STATUS_CHANGED set to now; TRANSITION and EXEC_USER are left
     * out and are filled later by updateTransition and setExecutionUser.
     */
    public void createExecutionPointer(
        String p_id, 
        String p_processId,
        String p_nodeName,
        int p_status,
        String p_parentId,
        String p_definitionId,
        JDBCConnection p_dbcon)
    throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                l_stmt = p_dbcon.prepareStatement("INSERT INTO XWFN_EXEC_POINTER("
                    + "ID, "
                    + "PROCESS_ID, "
                    + "NODE_NAME, "
                    + "STATUS, "
                    + "PARENT_ID, "
                    + "DEFINITION_ID, "
                    + "STATUS_CHANGED"
                + ") VALUES(?, ?, ?, ?, ?, ?, ?)");

                l_stmt.setString(1, p_id);
                l_stmt.setString(2, p_processId);
                l_stmt.setString(3, p_nodeName);
                l_stmt.setInt(4, p_status);

                // A top-level pointer has no parent, so a null parent is bound as a typed SQL NULL
                // rather than passed to setString.
                if (p_parentId != null) l_stmt.setString(5, p_parentId);
                else l_stmt.setNull(5, Types.VARCHAR);

                l_stmt.setString(6, p_definitionId);
                l_stmt.setLong(7, System.currentTimeMillis());

                l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null) l_stmt.close();
            }
        }
        catch(SQLException l_se)
        {
            // The process ID is passed along with the cause so that the failure can be tied to its
            // workflow instance.
            throw new JetEngineException(l_se, p_processId);
        }
    }

    /**
     * Removes a single pointer by ID; rows whose PARENT_ID points to it are not touched here.
     */
    public void deleteExecutionPointer(String p_id, JDBCConnection p_dbcon)
    throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                l_stmt = p_dbcon.prepareStatement(
                    "DELETE FROM XWFN_EXEC_POINTER "
                    + "WHERE ID = " 
                        + p_dbcon.getVarcharStmtParam(XWFN_EXEC_POINTER.ID));
                l_stmt.setString(1, p_id);
                l_stmt.executeUpdate();
            }
            finally
            {
                if(l_stmt != null) l_stmt.close();
            }
        }
        catch(SQLException l_se)
        {
            throw new JetEngineException(l_se);
        }
    }

    /**
     * Returns a wrapper over the EXEC_USER column of one pointer; the column is NULL until
     * setExecutionUser has run for that ID.
     */
    public JDBCResultSetWrapper getExecutionUser(String p_id, JDBCConnection p_dbcon)
    throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            l_stmt = p_dbcon.prepareStatement("SELECT EXEC_USER "
                + "FROM XWFN_EXEC_POINTER "
                + "WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_EXEC_POINTER.ID));
            l_stmt.setString(1, p_id);
            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);     // on success, we hand off l_stmt & l_rset ownership to JDBCResultSetWrapper
        }
        catch (SQLException l_sqe)
        {
            try
            {
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
            }
            catch (SQLException l_sqe2)
            {
                // if exception on close, we can't do anything more, so swallow the exception
            }
            throw new JetEngineException(l_sqe);
        }
    }


    /**
     * Stores the user as an integer, bound with setInt, even though the pointer ID itself is a
     * string.
     */
    public void setExecutionUser(String p_id, int p_execUserIntId, JDBCConnection p_dbcon)
    throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                l_stmt = p_dbcon.prepareStatement("UPDATE XWFN_EXEC_POINTER "
                    + "SET EXEC_USER = ? "
                    + "WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_EXEC_POINTER.ID));
                l_stmt.setInt(1, p_execUserIntId);
                l_stmt.setString(2, p_id);
                l_stmt.executeUpdate();
            }
            finally
            {
                if(l_stmt != null) l_stmt.close();
            }
        }
        catch(SQLException l_se)
        {
            throw new JetEngineException(l_se);
        }
    }

    /**
     * Deletes every pointer of one workflow process in a single statement, parents and children
     * alike; an unknown process ID simply deletes nothing.
     */
    public void discardAllPointersOfWorkflow(String p_processId, JDBCConnection p_dbcon)
    throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XWFN_EXEC_POINTER "
                    + "WHERE PROCESS_ID = " + p_dbcon.getVarcharStmtParam(XWFN_EXEC_POINTER.PROCESS_ID));
                l_stmt.setString(1, p_processId);
                l_stmt.executeUpdate();
            }
            finally
            {
                if(l_stmt != null) l_stmt.close();
            }
        }
        catch(SQLException l_se)
        {
            throw new JetEngineException(l_se, p_processId);
        }
    }

    /**
     * Returns one row per PROCESS_ID holding that process's lowest pointer ID (IDX), restricted to
     * the given definitions and to pointers outside the four excluded states.
     */
    public JDBCResultSetWrapper loadPointersByDefininitionIds(List<String> p_definitionIds, JDBCConnection p_dbcon)
    throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        // WHERE is left open here because the definition filter is optional; if the list is empty
        // the status conditions follow WHERE directly.
        StringBuilder l_sql = new StringBuilder(
            "SELECT MIN(ID) AS IDX "
            + "FROM XWFN_EXEC_POINTER " + getReadpastClause() + " "
            + "WHERE ");

        try
        {
            // For two IDs the text becomes "( DEFINITION_ID = ? OR DEFINITION_ID = ? ) AND  STATUS
            // != ? ..."; the doubled space is harmless.
            if (p_definitionIds.size() > 0)
            {
                l_sql.append(" ( ");
                for (int i = 0; i < p_definitionIds.size(); i++)
                {
                    // Only the last term omits the trailing OR, so the parenthesised group never
                    // ends with a dangling operator.
                    if (i < p_definitionIds.size() - 1)
                        l_sql.append("DEFINITION_ID = ").append(p_dbcon.getVarcharStmtParam(XWFN_EXEC_POINTER.DEFINITION_ID)).append(" OR ");
                    else
                        l_sql.append("DEFINITION_ID = ").append(p_dbcon.getVarcharStmtParam(XWFN_EXEC_POINTER.DEFINITION_ID));
                }
                l_sql.append(" ) AND ");
            }

            // These four placeholders follow the definition IDs, so their indices shift by the
            // list size.
            l_sql.append(" STATUS != ? AND " 
                + "STATUS != ? AND "
                + "STATUS != ? AND "
                + "STATUS != ? "
                + "GROUP BY PROCESS_ID");
                
            l_stmt = p_dbcon.prepareStatement(l_sql.toString());

            // Definition IDs take parameters 1 to n in list order, matching the order of the OR
            // terms above.
            for (int i = 0; i < p_definitionIds.size(); i++)
            {
                l_stmt.setString((1 + i), p_definitionIds.get(i));
            }

            // With two definition IDs the state codes land on parameters 3, 4, 5 and 6.
            l_stmt.setInt((1 + p_definitionIds.size()), ExecutionPointer.State.WAITING.getDbCode());
            
            l_stmt.setInt((2 + p_definitionIds.size()), ExecutionPointer.State.WAITING_FOR_CHILDREN.getDbCode());
            
            l_stmt.setInt((3 + p_definitionIds.size()), ExecutionPointer.State.EXECUTE_PREPARE.getDbCode());
            
            l_stmt.setInt((4 + p_definitionIds.size()), ExecutionPointer.State.EXECUTE_AFTERFINISHED.getDbCode());

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);     // on success, we hand off l_stmt & l_rset ownership to JDBCResultSetWrapper
        }
        catch (SQLException l_sqe)
        {
            try
            {
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
            }
            catch (SQLException l_sqe2)
            {
                // if exception on close, we can't do anything more, so swallow the exception
            }
            throw new JetEngineException(l_sqe);
        }
    }

    public JDBCResultSetWrapper getExecutionPointerByNodeName(String p_nodeName, String p_processId, JDBCConnection p_dbcon)
    throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            l_stmt = p_dbcon.prepareStatement(
                "SELECT ID, NODE_NAME, " 
                    + "STATUS, PARENT_ID, "
                    + "TRANSITION, EXEC_USER, "
                    + "STATUS_CHANGED "
                + "FROM XWFN_EXEC_POINTER "
                + "WHERE NODE_NAME = " 
                    + p_dbcon.getVarcharStmtParam(XWFN_EXEC_POINTER.NODE_NAME) + " "
                    + "AND PROCESS_ID = " 
                    + p_dbcon.getVarcharStmtParam(XWFN_EXEC_POINTER.PROCESS_ID)   );
            l_stmt.setString(1, p_nodeName);
            l_stmt.setString(2, p_processId);
            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);     // on success, we hand off l_stmt & l_rset ownership to JDBCResultSetWrapper
        }
        catch (SQLException l_sqe)
        {
            try
            {
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
            }
            catch (SQLException l_sqe2)
            {
                // if exception on close, we can't do anything more, so swallow the exception
            }
            throw new JetEngineException(l_sqe);
        }
    }

    /**
     * Returns up to p_maxItems rows, one per process, each with the lowest matching pointer ID and
     * its PROCESS_ID; pointers in the four listed states or whose ID appears in p_uglyIds are
     * skipped.
     */
    public JDBCResultSetWrapper loadOldestPointers(List<String> p_uglyIds, int p_maxItems, JDBCConnection p_dbcon)
    throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        // Unlike loadPointersByDefininitionIds, the state conditions come first here, so their
        // parameters are always 1 to 4 whatever the list size.
        StringBuilder l_sql = new StringBuilder(
            "SELECT MIN(ID) AS IDX, PROCESS_ID "
            + "FROM XWFN_EXEC_POINTER " + getReadpastClause() + " "
            + "WHERE STATUS <> ? AND " 
            + "STATUS <> ? AND "
            + "STATUS <> ? AND "
            + "STATUS <> ? ");

        try
        {
            // Each listed ID adds an "ID <> ?" term joined by AND; for two IDs this gives "AND (ID
            // <> ? AND ID <> ?) ".
            if (p_uglyIds.size() > 0)
            {
                l_sql.append("AND (");
                for (int i = 0; i < p_uglyIds.size(); i++)
                {
                    l_sql.append("ID <> ").append(p_dbcon.getVarcharStmtParam(XWFN_EXEC_POINTER.ID));
                    if (i < p_uglyIds.size() - 1) l_sql.append(" AND ");
                }
                l_sql.append(") ");
            }

            // The row cap is applied to the grouped rows, so it limits the number of processes
            // returned, not the number of pointers.
            l_sql.append("GROUP BY PROCESS_ID LIMIT ?");

            l_stmt = p_dbcon.prepareStatement(l_sql.toString());

            //no point to load pointers for these states
            l_stmt.setInt(1, ExecutionPointer.State.WAITING.getDbCode());
            
            l_stmt.setInt(2, ExecutionPointer.State.WAITING_FOR_CHILDREN.getDbCode());
            
            l_stmt.setInt(3, ExecutionPointer.State.EXECUTE_PREPARE.getDbCode());
            
            l_stmt.setInt(4, ExecutionPointer.State.EXECUTE_AFTERFINISHED.getDbCode());

            // Excluded IDs take parameters 5 onwards in list order, matching the ID terms appended
            // above.
            for (int i = 0; i < p_uglyIds.size(); i++)
            {
                l_stmt.setString((5 + i), p_uglyIds.get(i));
            }

            // The limit is always the last parameter; with two excluded IDs it is parameter 7, and
            // with none it is parameter 5.
            l_stmt.setInt(5 + p_uglyIds.size(), p_maxItems);

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);     // on success, we hand off l_stmt & l_rset ownership to JDBCResultSetWrapper
        }
        catch (SQLException l_sqe)
        {
            try
            {
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
            }
            catch (SQLException l_sqe2)
            {
                // if exception on close, we can't do anything more, so swallow the exception
            }
            throw new JetEngineException(l_sqe);
        }
    }

    // Table hint inserted after the table name; empty unless a database-specific subclass supplies one
    protected String getReadpastClause()
    {
        return "";
    }

    /**
     * Runs once when the class loads and registers this class's identifier string with
     * ClassVersionCache.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/instances/sql/ExecutionPointerSql.java#4 $");
    }
}
