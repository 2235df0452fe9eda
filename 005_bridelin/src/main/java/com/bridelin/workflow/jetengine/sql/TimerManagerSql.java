/*
 * Inserts, deletes and queries rows of the XWFN_TIMER table through prepared statements on a
 * JDBCConnection passed into every method, so the class keeps no state of its own. Trigger times
 * are written as epoch milliseconds from Timestamp.getTime(), which is why the expiry queries bind
 * a plain long for the current time. SQLExceptions from the statements are rethrown as
 * JetEngineException. The insert, delete and existence methods close their statement in a finally
 * block, while the find methods close nothing on success and return the open statement and result
 * set inside the wrapper built by the connection.
 */
package com.bridelin.workflow.jetengine.sql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.tables.XWFN_TIMER;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

public class TimerManagerSql
{

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/sql/TimerManagerSql.java#8 $");
    }

    /**
     * A null p_triggerTime ends in a NullPointerException at the setLong call, and it is not
     * wrapped because only SQLException is caught.
     */
    public void createTimer(JDBCConnection p_dbcon, String p_id, String p_taskId, String p_flowId, String p_timerName, Timestamp p_triggerTime,
            String p_definitionId) throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        try {
            try {
                l_stmt = p_dbcon.prepareStatement("INSERT INTO XWFN_TIMER (ID, TASK_ID, FLOW_ID, TIMER_NAME, TRIGGER_TIME, DEFINITION_ID) VALUES (?, ?, ?, ?, ?, ?)");
                l_stmt.setString(1, p_id);
                l_stmt.setString(2, p_taskId);
                l_stmt.setString(3, p_flowId);
                l_stmt.setString(4, p_timerName);
                l_stmt.setLong(5, p_triggerTime.getTime());
                l_stmt.setString(6, p_definitionId);
                l_stmt.executeUpdate();

            } finally {
                // Runs even when executeUpdate throws, so the statement is closed either way; an
                // SQLException raised by close itself reaches the outer catch and is wrapped like
                // a failed insert.
                if (l_stmt != null)
                    l_stmt.close();
            }
        } catch (SQLException l_sqe) {
            throw new JetEngineException(l_sqe);
        }
    }

    public void deleteAllTimersOfWorkflow(JDBCConnection p_dbcon, String p_flowId) throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        try {
            try {
                // The placeholder text for FLOW_ID comes from the connection's getVarcharStmtParam
                // rather than a literal question mark, and the flow id is bound at index 1; every
                // timer row of that flow is removed, and a flow without timers simply deletes
                // nothing.
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XWFN_TIMER WHERE FLOW_ID = " + p_dbcon.getVarcharStmtParam(XWFN_TIMER.FLOW_ID));
                l_stmt.setString(1, p_flowId);
                l_stmt.executeUpdate();
            } finally {
                if (l_stmt != null) {
                    l_stmt.close();
                }
            }
        } catch (SQLException l_sqe) {
            // Unlike the task variant below, the flow id is passed to the exception along with the
            // cause.
            throw new JetEngineException(l_sqe, p_flowId);
        }
    }

    public void deleteAllTimersOfTask(JDBCConnection p_dbcon, String p_taskId) throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        try {
            try {
                // Same pattern keyed on TASK_ID, so all timers of one task go at once while other
                // tasks' timers in the same flow stay.
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XWFN_TIMER WHERE TASK_ID = " + p_dbcon.getVarcharStmtParam(XWFN_TIMER.TASK_ID));
                l_stmt.setString(1, p_taskId);
                l_stmt.executeUpdate();
            } finally {
                if (l_stmt != null) {
                    l_stmt.close();
                }
            }
        } catch (SQLException l_sqe) {
            throw new JetEngineException(l_sqe);
        }
    }

    public void deleteTimer(JDBCConnection p_dbcon, String p_id) throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try {
            try {
                // Removes the row or rows whose ID equals p_id; an id that matches nothing deletes
                // nothing and raises no error.
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XWFN_TIMER WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_TIMER.ID));
                l_stmt.setString(1, p_id);
                l_stmt.executeUpdate();
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                    l_rset = null;
                }

                if (l_stmt != null) {
                    l_stmt.close();
                }
            }
        } catch (SQLException l_sqe) {
            throw new JetEngineException(l_sqe);
        }
    }

    public boolean timersExistForWorkflow(JDBCConnection p_dbcon, String p_flowId) throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try {
            try {
                l_stmt = p_dbcon.prepareStatement("SELECT ID FROM XWFN_TIMER WHERE FLOW_ID = " + p_dbcon.getVarcharStmtParam(XWFN_TIMER.FLOW_ID));
                l_stmt.setString(1, p_flowId);
                l_rset = l_stmt.executeQuery();
                // Only the first row is read, so the answer is true as soon as one timer exists
                // for the flow; the value is computed before the finally block closes the result
                // set and statement.
                return l_rset.next();
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                    l_rset = null;
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
            }
        } catch (SQLException l_sqe) {
            throw new JetEngineException(l_sqe, p_flowId);
        }
    }

    public JDBCResultSetWrapper findExpiredTimersForDefinitions(JDBCConnection p_dbcon, List<String> p_defIds, long p_currTimeMillis) throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        // The time is the only parameter in this base text, so it is index 1, and the comparison
        // is strict: a timer whose TRIGGER_TIME equals p_currTimeMillis is not returned yet.
        StringBuilder l_sql = new StringBuilder("SELECT ID AS TIMER_ID, FLOW_ID, TASK_ID, TIMER_NAME, TRIGGER_TIME FROM XWFN_TIMER WHERE TRIGGER_TIME < ? ");

        try {
            // With an empty list no definition filter is added and the query behaves like
            // findExpiredTimers; a null list fails here with NullPointerException. For two ids the
            // text becomes TRIGGER_TIME < ? AND ( DEFINITION_ID=p OR DEFINITION_ID=p ) ORDER BY
            // TRIGGER_TIME ASC, with p the connection's placeholder text.
            if (p_defIds.size() > 0) {
                l_sql.append("AND ( ");
                boolean l_first = true;
                for (int i = 0; i < p_defIds.size(); i++) {
                    if (l_first) {
                        l_first = false;
                    } else {
                        l_sql.append(" OR ");
                    }
                    l_sql.append("DEFINITION_ID=").append(p_dbcon.getVarcharStmtParam(XWFN_TIMER.DEFINITION_ID));
                }

                l_sql.append(" ) ");
            }
            l_sql.append("ORDER BY TRIGGER_TIME ASC");

            l_stmt = p_dbcon.prepareStatement(l_sql.toString());
            l_stmt.setLong(1, p_currTimeMillis);

            // Definition ids fill indexes 2 onward in list order, matching the OR terms appended
            // above; for ids a and b, a goes to index 2 and b to index 3.
            for (int i = 0; i < p_defIds.size(); i++) {
                l_stmt.setString(i + 2, p_defIds.get(i));
            }

            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        } catch (SQLException l_sqe) {
            // Cleanup happens only on failure, and an error while closing is swallowed so the
            // caller sees the original query exception.
            try {
                if (l_rset != null)
                    l_rset.close();
                if (l_stmt != null)
                    l_stmt.close();
            } catch (SQLException l_sqe2) {
                // Ignore this error if query failed to close resources
            }
            throw new JetEngineException(l_sqe);
        }
    }

    public JDBCResultSetWrapper findTimersById(JDBCConnection p_dbcon, String p_id) throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try {
            // Uses the same column list and TIMER_ID alias as the expiry queries, so rows have the
            // same shape whichever find method produced them.
            l_stmt = p_dbcon.prepareStatement("SELECT ID AS TIMER_ID, FLOW_ID, TASK_ID, TIMER_NAME, TRIGGER_TIME FROM XWFN_TIMER WHERE ID = " + p_dbcon.getVarcharStmtParam(XWFN_TIMER.ID));
            l_stmt.setString(1, p_id);
            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        } catch (SQLException l_sqe) {
            try {
                if (l_rset != null)
                    l_rset.close();
                if (l_stmt != null)
                    l_stmt.close();
            } catch (SQLException l_sqe2) {
                // Ignore this error if query failed to close resources
            }
            throw new JetEngineException(l_sqe);
        }
    }

    public JDBCResultSetWrapper findExpiredTimers(JDBCConnection p_dbcon, long p_currTimeMillis) throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try {
            // Returns expired timers of every definition, earliest trigger time first, with the
            // same strict less-than test as the filtered variant.
            l_stmt = p_dbcon.prepareStatement("SELECT ID AS TIMER_ID, FLOW_ID, TASK_ID, TIMER_NAME, TRIGGER_TIME FROM XWFN_TIMER WHERE TRIGGER_TIME < ? ORDER BY TRIGGER_TIME ASC");
            l_stmt.setLong(1, p_currTimeMillis);

            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        } catch (SQLException l_sqe) {
            try {
                if (l_rset != null)
                    l_rset.close();
                if (l_stmt != null)
                    l_stmt.close();
            } catch (SQLException l_sqe2) {
                // Ignore this error if query failed to close resources
            }
            throw new JetEngineException(l_sqe);
        }
    }
}
