/*
 * Reads and writes workflow instance rows in XWFN_PROCESS and, for task lookups and bulk deletes,
 * the matching rows in XWFN_TASK, on a connection the caller supplies. Queries return the open
 * statement and result set in a JDBCResultSetWrapper for the caller to read and close. Inserts,
 * updates and deletes close their statement in a finally block. SQLExceptions become
 * JetEngineExceptions; every write path and lockWorkflow attach the process ID, while the plain
 * queries do not. Row locking uses SELECT ... FOR UPDATE in lockWorkflow, and in loadWorkflowById
 * on request, so the lock only matters inside an open transaction on that connection.
 */
package com.bridelin.workflow.jetengine.instances.sql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.instances.ProcessBase;
import com.bridelin.workflow.tables.XWFN_PROCESS;
import com.bridelin.workflow.tables.XWFN_TASK;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Neither the class nor its methods are final, and getInsertLock is protected, so a subclass can
 * replace statements or the default hooks at the end.
 */
public class WorkflowSql
{
    static
    {
        // Registers this class's identifier string with ClassVersionCache once, when the class is
        // first loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/instances/sql/WorkflowSql.java#11 $");
    }

    /**
     * Create a new workflow in database (XWFN_PROCESS table)
     */
    public void storeWorkflow(String p_id, String p_definitionId, int p_status, JDBCConnection p_dbcon) throws JetEngineException
    {
        try
        {
            PreparedStatement l_stmt = null;

            try
            {
                // getInsertLock() is spliced between the table name and the column list. With the
                // default empty string the text reads INSERT INTO XWFN_PROCESS  (ID,
                // DEFINITION_ID, STATUS), and the doubled space does no harm.
                l_stmt = p_dbcon.prepareStatement("INSERT INTO XWFN_PROCESS " + getInsertLock() + " (ID, DEFINITION_ID, STATUS) " +
                        "VALUES (?, ?, ?)");

                l_stmt.setString(1, p_id);
                l_stmt.setString(2, p_definitionId);
                // Only ID, DEFINITION_ID and STATUS are set. START_DATE and END_DATE stay as the
                // table leaves them until setStartTimestamp and setEndTimestamp run.
                l_stmt.setInt(3, p_status);

                l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_se)
        {
            throw new JetEngineException(l_se, p_id);
        }
    }


    /**
     * Find tasks in the workflow with given process instance ID
     */
    public JDBCResultSetWrapper findTasksExceptForNotStarted(JDBCConnection p_dbcon, String p_processId)
            throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // records are not locked into the DB transaction here
            String l_sql = "SELECT ID, NODE_NAME, STATUS, START_TAG FROM XWFN_TASK " +
                    "WHERE PROCESS_ID = " + p_dbcon.getVarcharStmtParam(XWFN_TASK.PROCESS_ID) +
                    " AND STATUS <> ?";
            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_stmt.setString(1, p_processId);
            // The NOT_STARTED code binds at index 2, after the process ID marker. Filtering with
            // <> also drops any row whose STATUS is NULL, since a comparison with NULL is never
            // true in SQL.
            l_stmt.setInt(2, ProcessBase.Status.NOT_STARTED.getDbCode());

            l_rset = l_stmt.executeQuery();

            // This selects the same four columns as findTasksForNodeName, so rows from either
            // finder can be read alike.
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        }
        catch (SQLException l_sqe)
        {
            // Cleanup works as in TaskSql's queries: the result set is closed, then the statement,
            // and secondary errors are swallowed so the original SQLException is the one thrown.
            try
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }

                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
            catch (SQLException l_sqe2)
            {
            }

            throw new JetEngineException(l_sqe);
        }
    }


    /**
     * Find tasks with given task name used in definition and in process instance ID
     */
    public JDBCResultSetWrapper findTasksForNodeName(JDBCConnection p_dbcon, String p_nodeName, String p_processId)
            throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // records are not locked into the DB transaction here
            String l_sql = "SELECT ID, NODE_NAME, STATUS, START_TAG FROM XWFN_TASK " +
                    "WHERE PROCESS_ID = " + p_dbcon.getVarcharStmtParam(XWFN_TASK.PROCESS_ID) +
                    " AND NODE_NAME = " + p_dbcon.getVarcharStmtParam(XWFN_TASK.NODE_NAME);
            l_stmt = p_dbcon.prepareStatement(l_sql);
            // Binding follows the SQL, not the parameter list: the process ID goes at 1 and the
            // node name at 2, though the method takes the node name first.
            l_stmt.setString(1, p_processId);
            l_stmt.setString(2, p_nodeName);

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        }
        catch (SQLException l_sqe)
        {
            try
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }

                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
            catch (SQLException l_sqe2)
            {
            }

            throw new JetEngineException(l_sqe);
        }
    }


    /**
     * Workflow definition ID is stored in the database (XWFN_PROCESS table) with process instance entry.
     * This method will find definition ID associated with the process instance ID.
     */
    public JDBCResultSetWrapper findDefinitionId(JDBCConnection p_dbcon, String p_processId) throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // the record is not locked into the DB transaction here
            String l_sql = "SELECT DEFINITION_ID FROM XWFN_PROCESS WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_PROCESS.ID);
            l_stmt = p_dbcon.prepareStatement(l_sql);
            // An unknown process ID yields an empty result set rather than an exception.
            l_stmt.setString(1, p_processId);

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        }
        catch (SQLException l_sqe)
        {
            try
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }

                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
            catch (SQLException l_sqe2)
            {
            }

            throw new JetEngineException(l_sqe);
        }
    }


    /**
     * Get START_DATE of workflow with given ID
     */
    public JDBCResultSetWrapper getStartTimestamp(JDBCConnection p_dbcon, String p_processId) throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // START_DATE is returned as stored, as the millisecond long from setStartTimestamp;
            // storeWorkflow does not set it, so before that call it holds whatever the insert
            // left.
            String l_sql = "SELECT START_DATE FROM XWFN_PROCESS WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_PROCESS.ID);
            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_stmt.setString(1, p_processId);

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        }
        catch (SQLException l_sqe)
        {
            try
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }

                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
            catch (SQLException l_sqe2)
            {
            }

            throw new JetEngineException(l_sqe);
        }
    }


    /**
     * Get END_DATE of workflow with given ID
     */
    public JDBCResultSetWrapper getEndTimestamp(JDBCConnection p_dbcon, String p_processId) throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // Read without a lock, like getStartTimestamp. END_DATE is the long written by
            // setEndTimestamp.
            String l_sql = "SELECT END_DATE FROM XWFN_PROCESS WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_PROCESS.ID);
            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_stmt.setString(1, p_processId);

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        }
        catch (SQLException l_sqe)
        {
            try
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }

                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
            catch (SQLException l_sqe2)
            {
            }

            throw new JetEngineException(l_sqe);
        }
    }


    /**
     * Set status of workflow instance with given ID.
     */
    public void setStatus(String p_processId, int p_status, JDBCConnection p_dbcon) throws JetEngineException
    {
        try
        {
            PreparedStatement l_stmt = null;

            try
            {
                l_stmt = p_dbcon.prepareStatement("UPDATE XWFN_PROCESS SET STATUS = ? WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_PROCESS.ID));
                l_stmt.setInt(1, p_status);
                l_stmt.setString(2, p_processId);

                // The update count is ignored, so a missing process ID changes nothing and raises
                // no error.
                l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_se)
        {
            throw new JetEngineException(l_se, p_processId);
        }
    }


    /**
     * set a new value for the END_DATE field
     */
    public void setEndTimestamp(String p_processId, Timestamp p_timestamp, JDBCConnection p_dbcon) throws JetEngineException
    {
        try
        {
            PreparedStatement l_stmt = null;

            try
            {
                l_stmt = p_dbcon.prepareStatement("UPDATE XWFN_PROCESS SET END_DATE = ? WHERE ID = " + 
                    p_dbcon.getVarcharStmtParam(XWFN_PROCESS.ID));
                // There is no null branch here: p_timestamp must be non-null. Otherwise getTime()
                // throws NullPointerException, which escapes unwrapped once finally has closed the
                // statement. TaskSql's date setters accept null instead.
                l_stmt.setLong(1, p_timestamp.getTime());
                l_stmt.setString(2, p_processId);

                l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_se)
        {
            throw new JetEngineException(l_se, p_processId);
        }
    }


    /**
     * Set a new value for the START_DATE field
     */
    public void setStartTimestamp(String p_processId, Timestamp p_timestamp, JDBCConnection p_dbcon)
            throws JetEngineException
    {
        try
        {
            PreparedStatement l_stmt = null;

            try
            {
                l_stmt = p_dbcon.prepareStatement("UPDATE XWFN_PROCESS SET START_DATE = ? WHERE ID = " + 
                    p_dbcon.getVarcharStmtParam(XWFN_PROCESS.ID));
                // Same non-null requirement as setEndTimestamp. The value is stored as epoch
                // milliseconds, so a getTime() of 2000 stores 2000.
                l_stmt.setLong(1, p_timestamp.getTime());
                l_stmt.setString(2, p_processId);

                l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_se)
        {
            throw new JetEngineException(l_se, p_processId);
        }
    }


    /**
     * Delete all workflow tasks for given workflow instance ID
     */
    public void deleteAllWorfklowTasks(String p_processId, JDBCConnection p_dbcon) throws JetEngineException
    {
        try
        {
            PreparedStatement l_stmt = null;

            try
            {
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XWFN_TASK WHERE PROCESS_ID = " + 
                    p_dbcon.getVarcharStmtParam(XWFN_TASK.PROCESS_ID));
                // Removes every task row of the process, whatever its status. The XWFN_PROCESS row
                // itself is removed separately by deleteWorfklow.
                l_stmt.setString(1, p_processId);

                l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_se)
        {
            throw new JetEngineException(l_se, p_processId);
        }
    }


    /**
     * Delete a workflow record from the database for given process instance ID
     */
    public void deleteWorfklow(String p_processId, JDBCConnection p_dbcon) throws JetEngineException
    {
        try
        {
            PreparedStatement l_stmt = null;

            try
            {
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XWFN_PROCESS WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_PROCESS.ID));
                // Removes only the XWFN_PROCESS row; its task rows remain unless
                // deleteAllWorfklowTasks is also called.
                l_stmt.setString(1, p_processId);

                l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_se)
        {
            throw new JetEngineException(l_se, p_processId);
        }
    }


    /**
     * enable the tx on this connection to lock the XWFN_PROCESS records
     */
    public boolean lockWorkflow(String p_flowElementId, JDBCConnection p_dbcon) throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            try
            {
                // FOR UPDATE makes the database hold a row lock in the connection's current
                // transaction until that transaction commits or rolls back. Closing the result set
                // below does not release it.
                l_stmt = p_dbcon.prepareStatement("SELECT ID FROM XWFN_PROCESS WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_PROCESS.ID) +
                    " FOR UPDATE ");
                l_stmt.setString(1, p_flowElementId);

                l_rset = l_stmt.executeQuery();

                // true means the row existed and is now locked. false means no such process
                // exists, so nothing was locked.
                if (l_rset.next())
                {
                    return (true);
                }
                else
                {
                    return (false);
                }
            }
            finally
            {
                // Both resources are closed here on every path because only the boolean leaves
                // this method, unlike the queries that hand them to a wrapper.
                if (l_rset != null)
                {
                    l_rset.close();
                    l_rset = null;
                }

                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_sqe)
        {
            // A SQLException from close in the finally block also lands here and is wrapped with
            // the ID.
            throw new JetEngineException(l_sqe, p_flowElementId);
        }
    }


    /**
     * Hook for setting a low deadlock priority for the workflow engine activity on the database server side.
     * Does nothing here.
     */
    public void setLowDeadlockPriority(JDBCConnection p_dbcon) throws JetEngineException
    {
    }


    /**
     * Load the XWFN_PROCESS record for a particular process instance ID,
     * locking it into the tx on this connection if requested
     */
    public JDBCResultSetWrapper loadWorkflowById(String p_processId, boolean p_lock, JDBCConnection p_dbcon) throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // When p_lock is true, " FOR UPDATE" is appended, locking the row for the rest of the
            // transaction, like lockWorkflow. When it is false, the SQL stays a plain read.
            String l_sql = "SELECT STATUS, START_DATE, END_DATE, DEFINITION_ID FROM XWFN_PROCESS WHERE ID = " +
                    p_dbcon.getVarcharStmtParam(XWFN_PROCESS.ID) + (p_lock ? " FOR UPDATE" : "");
            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_stmt.setString(1, p_processId);

            l_rset = l_stmt.executeQuery();

            // The result set is returned open. Any lock taken lasts until the transaction ends,
            // not until the wrapper is closed.
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        }
        catch (SQLException l_sqe)
        {
            try
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }

                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
            catch (SQLException l_sqe2)
            {
            }

            throw new JetEngineException(l_sqe);
        }
    }


    /**
     * Whether or not {@link #setLowDeadlockPriority setLowDeadlockPriority()} does anything
     * (returns <code>false</code> here).
     */
    public boolean isSettingDeadlockPrioritySupported()
    {
        // Callers can check this before relying on setLowDeadlockPriority; false here matches that
        // method's empty body.
        return (false);
    }


    /**
     * Lock clause placed after the table name in the INSERT statement; none by default.
     */
    protected String getInsertLock()
    {
        // Empty by default, so storeWorkflow issues a plain INSERT. A subclass can return a lock
        // clause to place after the table name.
        return ("");
    }
}
