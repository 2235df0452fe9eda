package com.bridelin.util.trackers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.RuntimeProperties;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * SQL Queries Tracker selects and holds the Top queries of a short and a long tracking period.
 */
public class SqlTopQueriesTracker extends TopQueriesTracker
{

  /*#########  START OF SINGLETON METHODS ########*/
    private static SqlTopQueriesTracker m_instance = null;

    /**
     * Lazily creates the one shared tracker; synchronized so concurrent first callers cannot each
     * build a separate instance with its own top-query lists.
     */
    public static synchronized SqlTopQueriesTracker getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new SqlTopQueriesTracker();
        }
        return m_instance;
    }


    /**
     * Read once at class load from RuntimeProperties, defaulting to false; changing the property
     * later has no effect on this flag.
     */
    public final static boolean ALLOW_SQL_TRACKING = RuntimeProperties.getInstance().getBooleanValue("SqlTopQueriesTracker.allowed", false);

    /**
     * The following 3 methods are equivalents to JDBC execution methods with additional parameters.
     * If p_sqlToExecute is null then the original execution methods without parameters will be called.
     * If p_sqlToExecute is populated then another execution method variation with p_sqlToExecute is called.
     *
     * The query is tracked whether or not it succeeds; on a database error the exception class name is
     * appended to the logged parameters and the exception is rethrown.
     *
     * @param p_sqlToLog - a query to log against tracker. Must always be populated.
     * @param p_paramsToLog - placeholder container for query parameters. Used for debugging purposes only.
     * @param p_sqlToExecute - a query that is effectively executed via a corresponding variation of execute() method.
     *
     * @return value returned as a result of corresponding variation of execute() method.
     */
    public boolean execute (PreparedStatement p_stmt, String p_sqlToLog, String p_paramsToLog, String p_sqlToExecute) throws SQLException
    {
        // Stays false if execute throws, but then the exception is rethrown, so callers never see
        // this default.
        boolean l_ret = false;
        // Wall-clock start; the logged duration covers only the JDBC call itself.
        long l_startTimeInMillis = System.currentTimeMillis();
        SQLException l_exc = null;
        try
        {
            // A non-null SQL string uses the Statement variant that executes that text instead of
            // the prepared one.
            if (p_sqlToExecute != null)
                l_ret = p_stmt.execute(p_sqlToExecute);
            else
                l_ret = p_stmt.execute();
        }
        catch (SQLException e)
        {
            // The exception is held rather than thrown so the failed query is still recorded with
            // its duration before rethrowing.
            l_exc = e;
            // Only the exception class name is appended, e.g. " Exception: java.sql.SQLException";
            // a null p_paramsToLog becomes the text "null" followed by it.
            p_paramsToLog += " Exception: " + l_exc.getClass().getName();
        }
        // Runs on both success and failure, so slow failing queries also compete for the top
        // lists.
        this.addQuery(p_sqlToLog, p_paramsToLog, System.currentTimeMillis() - l_startTimeInMillis);
        // Rethrows the original exception object, keeping its stack trace and SQL state.
        if (l_exc != null) throw l_exc;
        return l_ret;
    }

    /**
     *
     * @param p_stmt - see detailed description in method above.
     * @param p_sqlToLog - see detailed description in method above.
     * @param p_paramsToLog - see detailed description in method above.
     * @param p_sqlToExecute - see detailed description in method above.
     * @return - see detailed description in method above.
     * @throws SQLException - upstream exception this call encounters.
     */
    public ResultSet executeQuery (PreparedStatement p_stmt, String p_sqlToLog, String p_paramsToLog, String p_sqlToExecute) throws SQLException
    {
        ResultSet l_ret = null;
        long l_startTimeInMillis = System.currentTimeMillis();
        SQLException l_exc = null;
        try
        {
            if (p_sqlToExecute != null)
                l_ret = p_stmt.executeQuery(p_sqlToExecute);
            else
                l_ret = p_stmt.executeQuery();
        }
        catch (SQLException e)
        {
            l_exc = e;
            p_paramsToLog += " Exception: " + l_exc.getClass().getName();
        }
        this.addQuery(p_sqlToLog, p_paramsToLog, System.currentTimeMillis() - l_startTimeInMillis);
        if (l_exc != null) throw l_exc;
        return l_ret;
    }

    /**
     *
     * @param p_stmt - see detailed description in method above.
     * @param p_sqlToLog - see detailed description in method above.
     * @param p_paramsToLog - see detailed description in method above.
     * @param p_sqlToExecute - see detailed description in method above.
     * @return - see detailed description in method above.
     * @throws SQLException - upstream exception this call encounters.
     */
    public int executeUpdate (PreparedStatement p_stmt, String p_sqlToLog, String p_paramsToLog, String p_sqlToExecute) throws SQLException
    {
        // Sentinel only visible if the update throws, and in that case the exception is rethrown
        // instead.
        int l_ret = -999;
        long l_startTimeInMillis = System.currentTimeMillis();
        SQLException l_exc = null;
        try
        {
            if (p_sqlToExecute != null)
                l_ret = p_stmt.executeUpdate(p_sqlToExecute);
            else
                l_ret = p_stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            l_exc = e;
            p_paramsToLog += " Exception: " + l_exc.getClass().getName();
        }
        // Same ordering as in execute: record first, then rethrow, so failures are never lost from
        // tracking.
        this.addQuery(p_sqlToLog, p_paramsToLog, System.currentTimeMillis() - l_startTimeInMillis);
        if (l_exc != null) throw l_exc;
        return l_ret;
    }


    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/SqlTopQueriesTracker.java#2 $");
    }
}
