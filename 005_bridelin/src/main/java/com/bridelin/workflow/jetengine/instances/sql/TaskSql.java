/*
 * Reads and writes rows of the XWFN_TASK table, plus one lookup in XY_ABILITIES, on a connection
 * the caller supplies. Query methods prepare a statement, bind the key and return the still-open
 * statement and result set together in a JDBCResultSetWrapper, so the caller reads the rows and is
 * left to close them. Update and insert methods run their statement and close it in a finally
 * block. Every SQLException is rethrown as a JetEngineException. The ID placeholder text comes
 * from getVarcharStmtParam, and parameters are always bound in the order their markers appear in
 * the finished SQL. Dates are stored as millisecond longs, not SQL timestamps.
 */
package com.bridelin.workflow.jetengine.instances.sql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.instances.ProcessBase;
import com.bridelin.workflow.tables.XWFN_TASK;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/*
 * SQL statements for task records (XWFN_TASK table).
 */
public class TaskSql
{
    /**
     * Registers this class's identifier string with ClassVersionCache once, when the class is
     * first loaded.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/instances/sql/TaskSql.java#6 $");
    }


    /**
     *
     * @param p_dbcon  JDBCConnection object with the database connection to work on
     * @param p_taskId ID of the task
     * @return result set with value of END_DATE field of XWFN_TASK table
     * @throws JetEngineException in case of a database error
     */
    public JDBCResultSetWrapper getEndTimestamp(JDBCConnection p_dbcon, String p_taskId) throws JetEngineException
    {
        // Both start as null so the catch block can tell which resources were opened before a
        // failure and close only those.
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // task info is not locked here
            String l_sql = "SELECT END_DATE FROM XWFN_TASK WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_TASK.ID);
            l_stmt = p_dbcon.prepareStatement(l_sql);
            // Binding at index 1 assumes the text from getVarcharStmtParam holds the statement's
            // only parameter marker. An unknown task ID gives an empty result set, not an
            // exception.
            l_stmt.setString(1, p_taskId);

            l_rset = l_stmt.executeQuery();

            // On success nothing is closed here: the statement and result set live on inside the
            // wrapper, and whoever receives it must close it.
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        }
        catch (SQLException l_sqe)
        {
            // Closes whatever was opened, result set before statement. Any error from closing is
            // swallowed, so the SQLException that is wrapped and thrown is always the original
            // one.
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

            // Query failures are wrapped without the task ID attached, unlike the failures in
            // storeTask.
            throw new JetEngineException(l_sqe);
        }
    }


    /**
     * Get value of START_DATE field of XWFN_TASK table
     */
    public JDBCResultSetWrapper getStartTimestamp(JDBCConnection p_dbcon, String p_taskId) throws JetEngineException
    {
        // Same pattern as getEndTimestamp. START_DATE comes back as the long written by
        // setStartTimestamp, or NULL if it was cleared or never set.
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // task info is not locked here
            String l_sql = "SELECT START_DATE FROM XWFN_TASK WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_TASK.ID);
            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_stmt.setString(1, p_taskId);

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
     * Get value of ACTOR and ACTOR_TYPE fields of XWFN_TASK table
     */
    public JDBCResultSetWrapper getActor(JDBCConnection p_dbcon, String p_taskId) throws JetEngineException
    {
        // Each row has two int columns: ACTOR holds the principal ID and ACTOR_TYPE the actor
        // kind, as written by setActor or storeTask.
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // task info is not locked here
            String l_sql = "SELECT ACTOR, ACTOR_TYPE FROM XWFN_TASK WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_TASK.ID);
            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_stmt.setString(1, p_taskId);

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
     * Set ACTOR and ACTOR_TYPE fields of XWFN_TASK table
     * @param p_taskId  ID of the task
     * @param p_internalPrincipalId  internal principal ID to assign to this task.
     * @param p_actorType  kind of actor to assign to this task.
     * @param p_dbcon  JDBCConnection object with the database connection to work on
     * @throws JetEngineException in case of a database error
     */
    public void setActor(String p_taskId, int p_internalPrincipalId, int p_actorType, JDBCConnection p_dbcon) throws JetEngineException
    {
        // The inner finally closes the statement on every path. If close itself throws, the outer
        // catch wraps that SQLException as well.
        try
        {
            PreparedStatement l_stmt = null;

            try
            {
                l_stmt = p_dbcon.prepareStatement("UPDATE XWFN_TASK SET ACTOR = ?, ACTOR_TYPE = ? WHERE ID = " + 
                    p_dbcon.getVarcharStmtParam(XWFN_TASK.ID));
                l_stmt.setInt(1, p_internalPrincipalId);
                l_stmt.setInt(2, p_actorType);
                // The task ID is bound last, at index 3, because ACTOR and ACTOR_TYPE take the
                // first two markers.
                l_stmt.setString(3, p_taskId);
        
                // The updated-row count is ignored, so an unknown task ID leaves the table
                // unchanged and raises no error.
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
            throw new JetEngineException(l_se);
        }
    }


    /**
     * Set STATUS field of XWFN_TASK table
     */
    public void setStatus(String p_taskId, int p_status, JDBCConnection p_dbcon) throws JetEngineException
    {
        try
        {
            PreparedStatement l_stmt = null;

            try
            {
                l_stmt = p_dbcon.prepareStatement("UPDATE XWFN_TASK SET STATUS = ? WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_TASK.ID));
                // p_status is written exactly as given; nothing here checks it against the
                // ProcessBase.Status codes.
                l_stmt.setInt(1, p_status);
                l_stmt.setString(2, p_taskId);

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
            throw new JetEngineException(l_se);
        }
    }


    /**
     * set a new value for the START_TAG field
     */
    public void updateStartTag(String p_taskId, long p_startTag, JDBCConnection p_dbcon) throws JetEngineException
    {
        try
        {
            PreparedStatement l_stmt = null;

            try
            {
                l_stmt = p_dbcon.prepareStatement("UPDATE XWFN_TASK SET START_TAG = ? WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_TASK.ID));
                // START_TAG is a long column; getTaskInfo and the task finders in WorkflowSql read
                // it back.
                l_stmt.setLong(1, p_startTag);
                l_stmt.setString(2, p_taskId);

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
            throw new JetEngineException(l_se);
        }
    }


    /**
     * Set START_DATE field of XWFN_TASK table
     */
    public void setStartTimestamp(String p_taskId, Timestamp p_timestamp, JDBCConnection p_dbcon) throws JetEngineException
    {
        try
        {
            PreparedStatement l_stmt = null;

            try
            {
                l_stmt = p_dbcon.prepareStatement("UPDATE XWFN_TASK SET START_DATE = ? WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_TASK.ID));
                // A non-null timestamp is stored as epoch milliseconds: a Timestamp whose
                // getTime() is 1500 stores 1500. Null clears the column, with the null typed as
                // BIGINT to match the long values.
                if (p_timestamp != null)
                {
                    l_stmt.setLong(1, p_timestamp.getTime());
                }
                else
                {
                    l_stmt.setNull(1, Types.BIGINT);
                }
                l_stmt.setString(2, p_taskId);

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
            throw new JetEngineException(l_se);
        }
    }


    /**
     * Set END_DATE field of XWFN_TASK table
     */
    public void setEndTimestamp(String p_taskId, Timestamp p_timestamp, JDBCConnection p_dbcon) throws JetEngineException
    {
        try
        {
            PreparedStatement l_stmt = null;

            try
            {
                l_stmt = p_dbcon.prepareStatement("UPDATE XWFN_TASK SET END_DATE = ? WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_TASK.ID));
                // Same null handling as setStartTimestamp, so passing null clears END_DATE.
                if (p_timestamp != null)
                {
                    l_stmt.setLong(1, p_timestamp.getTime());
                }
                else
                {
                    l_stmt.setNull(1, Types.BIGINT);
                }
                l_stmt.setString(2, p_taskId);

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
            throw new JetEngineException(l_se);
        }
    }


    /**
     * Get the stored fields of the task with given ID.
     */
    public JDBCResultSetWrapper getTaskInfo(JDBCConnection p_dbcon, String p_taskId) throws JetEngineException
    {
        // Returns every stored column except ID, which the caller already has. An unknown ID
        // yields an empty result set.
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // note that we do not lock task into the transaction (p_dbcon) here
            String l_sql = "SELECT PROCESS_ID, NODE_NAME, STATUS, ACTOR, ACTOR_TYPE, START_DATE, END_DATE, START_TAG FROM XWFN_TASK" +
                    " WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_TASK.ID);
            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_stmt.setString(1, p_taskId);

            l_rset = l_stmt.executeQuery();

            // As in the other queries, the open statement and result set pass to the wrapper, and
            // the caller must close them.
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
     * Create a new task in XWFN_TASK table
     */
    public void storeTask(String p_taskId, String p_processId, String p_nodeName, int p_status,
            int p_actor, int p_actorType, JDBCConnection p_dbcon) throws JetEngineException
    {
        try
        {
            PreparedStatement l_stmt = null;

            try
            {
                // Only six columns are written. START_DATE, END_DATE and START_TAG get whatever
                // value the table gives on insert, until setStartTimestamp, setEndTimestamp or
                // updateStartTag fill them.
                l_stmt = p_dbcon.prepareStatement("INSERT INTO XWFN_TASK(ID, PROCESS_ID, NODE_NAME, STATUS, ACTOR, ACTOR_TYPE) VALUES (?, ?, ?, ?, ?, ?)");
                l_stmt.setString(1, p_taskId);
                l_stmt.setString(2, p_processId);
                l_stmt.setString(3, p_nodeName);
                l_stmt.setInt(4, p_status);
                l_stmt.setInt(5, p_actor);
                l_stmt.setInt(6, p_actorType);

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
            // The process ID is attached to the exception, so a failed insert can be traced to its
            // workflow.
            throw new JetEngineException(l_se, p_processId);
        }

    }


    /**
     * Abort all tasks that belong to the workflow (with given ID) and are still running
     */
    public void abortAllTasksOfWorkflow(String p_processId, JDBCConnection p_dbcon) throws JetEngineException
    {
        try
        {
            PreparedStatement l_stmt = null;

            try
            {
                // Only rows still in RUNNING status are changed: each gets ABORTED and the same
                // END_DATE. Tasks in any other status keep both columns.
                l_stmt = p_dbcon.prepareStatement("UPDATE XWFN_TASK SET STATUS = ?, END_DATE = ? " +
                        "WHERE PROCESS_ID = " + p_dbcon.getVarcharStmtParam(XWFN_TASK.PROCESS_ID) +
                                " AND STATUS = ?");
                // Markers are bound in SQL order: 1 is ABORTED, 2 is END_DATE, 3 is the process ID
                // from getVarcharStmtParam and 4 is RUNNING as the filter. Task STATUS uses the
                // same ProcessBase.Status codes as workflow status.
                l_stmt.setInt(1, ProcessBase.Status.ABORTED.getDbCode());
                // END_DATE is the wall-clock milliseconds at the moment of the call, in the same
                // long format that setEndTimestamp writes.
                l_stmt.setLong(2, System.currentTimeMillis());
                l_stmt.setString(3, p_processId);
                l_stmt.setInt(4, ProcessBase.Status.RUNNING.getDbCode());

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
     * For a given ability ID, get int unique key associated with that ability
     */
    public JDBCResultSetWrapper getAbilityUniqueKey(JDBCConnection p_dbcon, int p_abilityId) throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // XY_ABILITIES is keyed by an int, so a plain ? marker with setInt is used instead of
            // getVarcharStmtParam.
            String l_sql = "SELECT UNIQUE_KEY FROM XY_ABILITIES WHERE ABILITY_ID = ?";
            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_stmt.setInt(1, p_abilityId);

            l_rset = l_stmt.executeQuery();

            // Each ability ID selects its UNIQUE_KEY rows; an ID with no entry gives an empty
            // result set.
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
}
