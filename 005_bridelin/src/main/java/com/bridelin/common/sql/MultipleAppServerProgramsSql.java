package com.bridelin.common.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.storageServer.tables.XY_PROGRAMS;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * @bridelinRestricted
 */
public class MultipleAppServerProgramsSql
{

    /**
     * Sets the last run date of the program to now if it was
     * before p_runBeforeDate, and returns true if a row was updated
     *
     * @param p_programName Program to update the last run date for
     * @param p_runBeforeDate Run only if lastRunDate is before this date
     * @param p_dbcon A JDBCConnection for the database
     */
    public boolean updateLastRunDateIfBefore(String p_programName, Timestamp p_runBeforeDate,
                                                    JDBCConnection p_dbcon)
            throws InternalException
    {
        // Placeholder order is new date, program name, then the cutoff date, matching
        // getUpdateRunDateSql.
        int l_index = 1;
        PreparedStatement l_stmt = null;
        boolean l_updated = false;
        try {
            try {
                l_stmt = p_dbcon.prepareStatement(getUpdateRunDateSql(p_dbcon));

                // Set new date to now.
                Timestamp l_now = ServletUtil.getGMT();
                l_stmt.setTimestamp(l_index++, l_now);
                l_stmt.setString(l_index++, p_programName);
                // The strict "less than" compare lets only one caller advance the date past a
                // cutoff, so this works as a claim between app servers.
                l_stmt.setTimestamp(l_index++, p_runBeforeDate);
                l_stmt.execute();

                // getUpdateCount() is -1 if the first result is not an update count
                // -1 is the same as 0 in the logic below
                l_updated = l_stmt.getUpdateCount() > 0;

            } finally {
                if (l_stmt != null) {
                    l_stmt.close();
                }
            }

            return l_updated;

        } catch (SQLException l_sqe) {
            throw new InternalException("MultipleAppServerProgramsSql:46", l_sqe);
        }
    }

    /**
     * Will insert a new row in the table if none exists for the program.
     * Locks the XY_NEW_PROGRAM_INSERT row before inserting
     * @param p_programName Program to insert
     * @param p_dbcon A JDBCConnection for the database
     */
    public void insertProgram(String p_programName, JDBCConnection p_dbcon)
            throws InternalException
    {
        int l_index = 1;
        PreparedStatement l_stmt = null;
        try {
            try {
                //---------------------
                //Lock row
                //---------------------
                l_stmt = p_dbcon.prepareStatement(getLockingSql(p_dbcon));
                // Locks the fixed XY_NEW_PROGRAM_INSERT row so concurrent inserts of the same
                // program wait instead of both passing NOT EXISTS; this relies on that row already
                // existing.
                l_stmt.setString(l_index++, "XY_NEW_PROGRAM_INSERT");
                l_stmt.execute();
                l_stmt.close();
                l_stmt = null;

                //---------------------
                //Insert
                //---------------------
                l_index = 1;
                l_stmt = p_dbcon.prepareStatement(getInsertSql(p_dbcon));
                l_stmt.setString(l_index++, p_programName);
                // The epoch timestamp makes the first updateLastRunDateIfBefore call with any
                // later cutoff succeed.
                l_stmt.setTimestamp(l_index++, new Timestamp(0));
                // The name is bound twice, once as the inserted value and once in the NOT EXISTS
                // check.
                l_stmt.setString(l_index++, p_programName);

                l_stmt.execute();

            } finally {
                if (l_stmt != null) {
                    l_stmt.close();
                }
            }

        } catch (SQLException l_sqe) {
            throw new InternalException("MultipleAppServerProgramsSql:90", l_sqe);
        }
    }

    /**
     * Returns the last run date for a given program.
     * Note that this does not update the current run date so running this method several times in a row
     * will return the same result each time
     *
     * @param p_programName Program to fetch the last run date for
     * @param p_dbcon A JDBCConnection for the database
     */
    public Timestamp getLastRunDate(String p_programName, JDBCConnection p_dbcon)
            throws InternalException
    {
        int l_index = 1;
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try {
            try {
                l_stmt = p_dbcon.prepareStatement(getSelectSql(p_dbcon));
                l_stmt.setString(l_index++, p_programName);

                l_rset = l_stmt.executeQuery();
                if (l_rset.next()) {
                    return l_rset.getTimestamp(1);
                }
                // Null means no row exists yet for the program, not an empty date.
                return null; //record did not exist

            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
            }

        } catch (SQLException l_sqe) {
            throw new InternalException("MultipleAppServerProgramsSql:119", l_sqe);
        }
    }

    
    /**
     * SQL=
    SELECT PROGRAM_NAME FROM XY_PROGRAMS WHERE
    PROGRAM_NAME = ? FOR UPDATE
    END SQL
     * @bridelinCustomize
     * @bridelinPrivate
     */
    protected String getLockingSql(JDBCConnection p_dbcon) throws SQLException
    {
        StringBuilder l_sb = new StringBuilder(72);
        // FOR UPDATE holds the row lock until the caller's transaction ends; this method does not
        // commit.
        l_sb.append("SELECT PROGRAM_NAME FROM XY_PROGRAMS WHERE PROGRAM_NAME = ")
                .append(p_dbcon.getVarcharStmtParam(XY_PROGRAMS.PROGRAM_NAME))
                .append(" FOR UPDATE");
        return(l_sb.toString());
    }

    /**
     * SQL=
    UPDATE XY_PROGRAMS
    SET LAST_RUN_DATE=?
    WHERE
    PROGRAM_NAME = ?
    AND
    LAST_RUN_DATE<?
    END SQL
     * @bridelinCustomize
     * @bridelinPrivate
     */
    protected String getUpdateRunDateSql(JDBCConnection p_dbcon) throws SQLException
    {
        StringBuilder l_sb = new StringBuilder(126);
        l_sb.append("UPDATE XY_PROGRAMS SET LAST_RUN_DATE = ? WHERE PROGRAM_NAME = ")
                .append(p_dbcon.getVarcharStmtParam(XY_PROGRAMS.PROGRAM_NAME))
                .append(" AND LAST_RUN_DATE < ?");
        return(l_sb.toString());
    }

    /**
     * SQL=
    INSERT INTO XY_PROGRAMS (PROGRAM_NAME, LAST_RUN_DATE)
    SELECT ?, ? FROM BRIDELIN_DUAL
    WHERE NOT EXISTS (
    SELECT 1
    FROM XY_PROGRAMS
    WHERE PROGRAM_NAME = ?)


    END SQL
     * @bridelinCustomize
     * @bridelinPrivate
     */
    protected String getInsertSql(JDBCConnection p_dbcon) throws SQLException
    {
        StringBuilder l_sb = new StringBuilder(182);
        l_sb.append("INSERT INTO XY_PROGRAMS (PROGRAM_NAME, LAST_RUN_DATE) ")
                .append("SELECT ?, ? FROM BRIDELIN_DUAL ")
                .append("WHERE NOT EXISTS (")
                .append("SELECT 1 FROM XY_PROGRAMS WHERE PROGRAM_NAME = ")
                .append(p_dbcon.getVarcharStmtParam(XY_PROGRAMS.PROGRAM_NAME))
                .append(")");
        return(l_sb.toString());
    }

    /**
     * SQL=
    SELECT LAST_RUN_DATE FROM XY_PROGRAMS WHERE
    PROGRAM_NAME = ?
    END SQL
     * @bridelinCustomize
     * @bridelinPrivate
     */
    protected String getSelectSql(JDBCConnection p_dbcon) throws SQLException
    {
        StringBuilder l_sb = new StringBuilder(83);
        l_sb.append("SELECT LAST_RUN_DATE FROM XY_PROGRAMS WHERE PROGRAM_NAME = ")
                .append(p_dbcon.getVarcharStmtParam(XY_PROGRAMS.PROGRAM_NAME));
        return(l_sb.toString());
    }

	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/sql/MultipleAppServerProgramsSql.java#13 $"); }
}
