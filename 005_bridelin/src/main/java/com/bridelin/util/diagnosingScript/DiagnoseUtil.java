package com.bridelin.util.diagnosingScript;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.IndexingStatistics;
import com.bridelin.storageServer.admin.Statistics;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Server;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * DiagnoseUtil is a set of utility methods that are used by scripts
 * to make data gathering simpler.
 */
public class DiagnoseUtil
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/diagnosingScript/DiagnoseUtil.java#15 $");
    }

    // TODO: Add HTML semantics to output methods so that style matches the
    // user friendlyness of the rest of the UI

    // Constants

    private static final String SQL_STATEMENT_SELECT = "select";

    private static final String SQL_STATEMENT_EXPLAIN = "explain";

    private static final String SQL_STATEMENT_UPDATE = "update";

    private static final String SQL_STATEMENT_INSERT = "insert";

    private static final String SQL_STATEMENT_DELETE = "delete";

    private static final String NEW_LINE = "\n";

    private static final String HTML_BREAK = "<br />";

    private static final String LINE_BREAK = HTML_BREAK + NEW_LINE;

    // Configurable parameters

    private static final int THREAD_DUMPS_TO_TAKE_DEFAULT = 2;

    private static final int THREAD_DUMP_WAIT_TIME_DEFAULT = 15000;

    /**
     * For now hard-coded to english.
     */
    private static final String ENGLISH = "en";

///////////////////////////// PUBLIC METHODS

    ///////////////////////////////////////////////////////////////////////////
    //	Methods available to the script
    ///////////////////////////////////////////////////////////////////////////

    // -----------------------------------------------------------------------
    // Database operations
    // -----------------------------------------------------------------------

    /**
     * Returns information about the database configuration.
     *
     * @param p_dbType type of database configured.
     * @param p_conn A valid database connection.
     * @return String that contains the information.
     * @throws SQLException For SQL errors.
     */
    public static String getDatabaseInfo(DiagnoseBase.DatabaseType p_dbType, JDBCConnection p_conn) throws SQLException
    {
        StringBuffer l_sb = new StringBuffer();

        l_sb.append("Database Product Name: " + p_conn.getMetaData().getDatabaseProductName()).append(HTML_BREAK).append(NEW_LINE);

        l_sb.append("Database Product Version: " + p_conn.getMetaData().getDatabaseProductVersion()).append(HTML_BREAK).append(NEW_LINE);

        l_sb.append("Database Driver Name: " + p_conn.getMetaData().getDriverName()).append(HTML_BREAK).append(NEW_LINE);

        l_sb.append("Database Driver Version: " + p_conn.getMetaData().getDriverVersion()).append(HTML_BREAK).append(NEW_LINE);

        switch (p_dbType)
        {
        case ORACLE :
        case MSSQL :
        case POSTGRESS :
            break;
        default :
            l_sb.append("Returning advanced database info isn't implemented for DB type: " + p_dbType);
        }

        return l_sb.toString();
    }

    // -----------------------------------------------------------------------
    // SQL commands
    // -----------------------------------------------------------------------

    /**
     * Runs a SQL statement and returns the result in string format.
     *
     * @param p_conn JDBCConnection
     * @param p_sql		  SQL string to run
     * @param p_maxResultLines Maximum number of data lines returned
     * @param p_maxItemLength how long are individual data items maximum length on the string
     * @exception BridelinException for Secutiry exception
     * @exception SQLException For SQL errors.
     * @return String result of the SQL statement
     */
    public static String runSQLForOutput(JDBCConnection p_conn, String p_sql, int p_maxResultLines, int p_maxItemLength)
        throws BridelinException, SQLException
    {
        StringBuffer l_sb = new StringBuffer();
        SqlStringResult l_result = null;

        // Only the leading keyword picks the path, compared in lower case: "SELECT ..." and
        // "Explain ..." both read rows. Leading whitespace or a comment before the keyword falls
        // through to the exception below.
        if (p_sql.toLowerCase().startsWith(SQL_STATEMENT_SELECT) || p_sql.toLowerCase().startsWith(SQL_STATEMENT_EXPLAIN))
        {
            l_result = runSelectForData(p_conn, p_sql, p_maxResultLines, p_maxItemLength);
        }
        else if (p_sql.toLowerCase().startsWith(SQL_STATEMENT_UPDATE) || p_sql.toLowerCase().startsWith(SQL_STATEMENT_INSERT) || p_sql.toLowerCase().startsWith(SQL_STATEMENT_DELETE))
        {
            // Statements starting with update, insert or delete go through executeUpdate, and only
            // the affected-row count is reported; no rows are returned.
            l_result = runUpdateForData(p_conn, p_sql);
        }
        else
        {
            // Any other statement type is refused, so DDL and stored-procedure calls never run
            // through this method.
            throw new ReadInputScriptException("Unsupported SQL statement type: " + p_sql);
        }

        // Both branches above return a non-null result, so in practice this check always passes.
        if (l_result != null)
        {
            l_sb.append(resultToHTML(l_result));
        }

        return l_sb.toString();
    }

    /**
     * Gets a plan for a sql statement from the database server.
     *
     * @param p_conn JDBCConnection
     * @param p_sql		  SQL string to run
     * @param p_dbType How the sql will be executed
     * @exception BridelinException for Secutiry exception
     * @exception SQLException For SQL errors.
     * @return String result of the SQL statement
     */
    public static String runSQLPlanForOutput(JDBCConnection p_conn, String p_sql, DiagnoseBase.DatabaseType p_dbType)
        throws BridelinException, SQLException
    {
        StringBuffer l_sb = new StringBuffer();

        switch (p_dbType)
        {
        case ORACLE :
            {
                // The sequence value tags this plan's rows in plan_table, so concurrent explains
                // do not read each other's plan rows.
                int l_uniqueId = SequenceGenerator.getNextval("xy_unique_identifier");

                // EXPLAIN PLAN cannot be prepared, so it runs as a plain statement, and p_sql is
                // pasted into it as is.
                String l_sql = "explain plan set statement_id = '" + l_uniqueId + "' for " + p_sql;
                runNonPreparableSql(p_conn, l_sql);

                // The rows are read back by the same statement_id and ordered by id, so the plan's
                // steps come out in plan order.
                l_sql = "SELECT operation, options, object_name, id, parent_id, position, cost, cardinality " + //
                    "from plan_table where statement_id = '" + l_uniqueId + "' order by id";

                // Both limits are Integer.MAX_VALUE, so the plan is never cut short and no value
                // is shortened.
                l_sb.append(runSQLForOutput(p_conn, l_sql, Integer.MAX_VALUE, Integer.MAX_VALUE));
            }
            break;

        case MSSQL :
            {
                // SHOWPLAN_ALL needs the SHOWPLAN permission, so check for it first.

                boolean hasShowplanPermission = false;

                // Check for SHOWPLAN permission
                SqlStringResult l_permissions = runSelectForData(p_conn, "select permission_name from fn_my_permissions(null, 'DATABASE')", Integer.MAX_VALUE,
                    Integer.MAX_VALUE);
                // Without the SHOWPLAN permission, SET SHOWPLAN_ALL would fail. Checking first
                // lets this case return a readable message instead.
                if (l_permissions != null && l_permissions.getNumberOfRowsInOutput() > 0)
                {

                    for (int l_row = 0; l_row < l_permissions.getNumberOfRowsInOutput(); l_row++)
                    {
                        // Only the first column, permission_name, is read. The display value is
                        // HTML-escaped and marked for null or empty, so a real null never matches.
                        String l_perm = getDefaultColumnDataDisplayValue(l_permissions, l_row, 0);

                        // This is a substring match, so any permission name containing "SHOWPLAN"
                        // counts.
                        if (StringUtils.contains(l_perm, "SHOWPLAN"))
                        {
                            hasShowplanPermission = true;
                            break;
                        }
                    }
                }

                if (hasShowplanPermission)
                {

                    try
                    {
                        // With SHOWPLAN_ALL on, this connection returns plans instead of running
                        // statements until it is turned off again.
                        runNonPreparableSql(p_conn, "SET SHOWPLAN_ALL ON");

                        // With SHOWPLAN_ALL on, the statement returns its plan instead of its data
                        SqlStringResult l_result = runSelectForData(p_conn, p_sql, Integer.MAX_VALUE, Integer.MAX_VALUE);

                        l_sb.append(resultToHTML(l_result));
                    }
                    finally
                    {
                        // This is in finally so the connection is never left in showplan mode,
                        // even if the plan query throws.
                        runNonPreparableSql(p_conn, "SET SHOWPLAN_ALL OFF");
                    }
                }
                else
                {
                    l_sb.append("SHOWPLAN not available - SHOWPLAN permission denied.");
                }
            }
            break;

        case POSTGRESS :
            {
                // On PostgreSQL the prefixed text starts with "explain", so runSQLForOutput sends
                // it down the select path.
                String l_sql = "explain " + p_sql;
                l_sb.append(runSQLForOutput(p_conn, l_sql, Integer.MAX_VALUE, Integer.MAX_VALUE));
            }
            break;

        default :
            l_sb.append("SQL plan functionality isn't implemented for DB type: " + p_dbType);
        }
        return l_sb.toString();
    }

    /**
     * Runs a SQL statement and returns the result.
     *
     * @param p_conn JDBCConnection
     * @param p_sql		  SQL string to run
     * @param p_maxResultLines Maximum number of data lines returned
     * @param p_maxItemLength how long are individual data items maximum length on the string
     * @exception BridelinException for Secutiry exception
     * @exception SQLException For SQL errors.
     * @return the result of the SQL statement
     */
    public static SqlStringResult runSelectForData(JDBCConnection p_conn, String p_sql, int p_maxResultLines, int p_maxItemLength)
        throws BridelinException, SQLException
    {
        // p_maxItemLength is handed to the result so it can shorten long values and remember which
        // ones were cut.
        SqlStringResult l_result = new SqlStringResult(p_maxItemLength);

        Statement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // A plain Statement is used here, so p_sql runs exactly as given and may be any query
            // text the driver takes, not just a parameterised one.
            l_stmt = p_conn.createNonPreparedStatementForSpecialPurpose();

            // The timing covers execution and reading all rows, including rows past the limit that
            // are only counted.
            long l_startTime = System.currentTimeMillis();
            l_rset = l_stmt.executeQuery(p_sql);

            ResultSetMetaData l_meta = l_rset.getMetaData();

            ArrayList<String> l_header = new ArrayList<String>();
            for (int i = 1; i <= l_meta.getColumnCount(); i++)
            {
                l_header.add(l_meta.getColumnName(i));
            }
            l_result.setHeaderRow(l_header);

            int l_totalNumberOfRows = 0;
            while (l_rset.next())
            {
                // Every row is counted, even those not kept, so the total reflects the full result
                // size.
                l_totalNumberOfRows++;

                // TODO: Decide if we should terminate processing when we
                // reach the maximum number of lines the output will have

                if (l_totalNumberOfRows > p_maxResultLines)
                {
                    // Rows past p_maxResultLines are skipped but still fetched, so a large result
                    // is read to the end.
                    continue;
                }

                ArrayList<String> l_row = new ArrayList<String>();
                for (int i = 1; i <= l_meta.getColumnCount(); i++)
                {
                    Object l_value = l_rset.getObject(i);
                    String l_str = null;
                    // wasNull is checked after getObject, so SQL NULL stays a null item and later
                    // shows as "<NULL>", not the string "null".
                    if (!l_rset.wasNull())
                    {
                        // TOOD: Decide if we need to put in special
                        // handling for BLOB data types.
                        l_str = l_value.toString();
                    }
                    l_row.add(l_str);
                }
                l_result.addRow(l_row);
            }

            // The total can exceed the rows kept in the output. For example, with 500 rows and a
            // limit of 100, 100 rows are shown and the total is 500.
            l_result.setTotalNumberOfRows(l_totalNumberOfRows);
            l_result.setSqlTime(System.currentTimeMillis() - l_startTime);
        }
        finally
        {
            // Close down JDBC resources in all cases

            if (l_rset != null)
            {
                // Close errors are swallowed so they never hide an exception from the query
                // itself.
                try
                {
                    l_rset.close();
                }
                catch (SQLException l_exNOP)
                {
                }
            }
            if (l_stmt != null)
            {
                try
                {
                    l_stmt.close();
                }
                catch (SQLException l_exNOP)
                {
                }
            }
        }

        // TODO: Decide if we should have the caller close the connection

        return l_result;
    }

    /**
     * Runs a SQL statement and returns the result.
     *
     * @param p_conn JDBCConnection
     * @param p_sql		  SQL string to run
     * @exception SQLException For SQL errors.
     * @return the result of the SQL statement
     */
    public static SqlStringResult runUpdateForData(JDBCConnection p_conn, String p_sql) throws SQLException
    {
        // An item length of 1 is enough because no header or data rows are added. Only the count
        // and the time are set.
        SqlStringResult l_result = new SqlStringResult(1);

        PreparedStatement l_stmt = null;

        try
        {
            // The statement is prepared with no parameters, so any values must already be written
            // into p_sql.
            l_stmt = p_conn.prepareStatement(p_sql);

            long l_startTime = System.currentTimeMillis();
            int l_affected = l_stmt.executeUpdate();

            // The affected count goes in the total field, and resultToHTML prints it as the total
            // number of affected rows.
            l_result.setTotalNumberOfRows(l_affected);
            l_result.setSqlTime(System.currentTimeMillis() - l_startTime);
        }
        finally
        {
            if (l_stmt != null)
            {
                try
                {
                    l_stmt.close();
                }
                catch (SQLException l_exNOP)
                {
                }
            }
        }

        // TODO: Decide if we should have the caller close the connection

        return l_result;
    }

    // -----------------------------------------------------------------------
    // Server statistics operations.
    // -----------------------------------------------------------------------

    /**
     * Returns the status of all servers as a Map of Strings
     *
     * @exception BridelinException for Secutiry exception
     * @return internal format that represents the server data
     */
    // TODO: How about we do more processing of the data as we go here, like
    // format it as proper HTML code or even filter it in some ways that makes
    // reading it easier for the end user.
    public static Map<String, String> getAllServersStatus() throws BridelinException
    {
        // TODO: Optimize how we go about getting this data, like have a special
        // cluster update request that asks all of the servers at once. Then we
        // dont need to make separate connections and calls to all the servers.
        Map<String, String> l_retValue = new HashMap<String, String>();
        StringBuffer l_sb = new StringBuffer();

        Context l_context = null;

        try
        {
            // An admin context is needed to list the servers and query them. It must be committed
            // on success or rolled back in finally.
            l_context = AdminUtil.getContextForAdmin("DiagnoseUtil:223");
            Server[] l_liveServers = Server.getAllLiveServers(l_context);

            for (Server l_server : l_liveServers)
            {
                StringBuilder l_statistics = new StringBuilder();

                // One block is added per statistics type, from 0 to STATISTICS_TYPE_COUNT - 1,
                // each followed by a separator line.
                for (int l_type = 0; l_type < Server.STATISTICS_TYPE_COUNT; l_type++)
                {
                    // TODO: Check if language should be something else besides english
                    l_statistics.append(l_server.getServerStatistics(l_type, ENGLISH, l_context));
                    l_statistics.append(NEW_LINE);
                    l_statistics.append("-----------------------------------------------------------------------------------------------");
                    l_statistics.append(NEW_LINE);
                    l_statistics.append(NEW_LINE);
                }

                // Make more browser safe and then replace with <br />

                l_sb.append(//
                    ServletUtil.makeHtmlSafe(l_statistics.toString())//
                        .replaceAll(NEW_LINE, LINE_BREAK)//
                    ).append(LINE_BREAK);

                // TODO: Include closing date for deleted servers

                l_retValue.put(getServerIdForDisplay(l_server.getIpAddress(), l_server.getPort()), l_sb.toString());
                // The buffer is renewed so each server's entry holds only its own statistics.
                l_sb = new StringBuffer(); // reset the buffer
            }

            if (l_context != null)
            {
                // Setting the context to null after commit stops the finally block from rolling
                // back an already committed context.
                l_context.commitContext();
                l_context = null;
            }
            // TODO: Get statistics on deleted servers

            return l_retValue;
        }
        finally
        {
            if (l_context != null)
            {
                l_context.rollbackContext();
            }
        }
    }

    /**
     * Returns the status of the local server as a String.
     *
     * @exception BridelinException for Secutiry exception
     * @return internal format that represents server
     */
    // TODO: Figure out if there is a better API call to use to get to the statistics
    // than looping over api calls
    public static String getLocalStatistics() throws BridelinException
    {
        // TODO: decide if we want language selection here instead of hardcoding to english

        StringBuilder l_statistics = new StringBuilder(Statistics.getStatistics("en"));
        l_statistics.append(IndexingStatistics.getStatistics("en"));

        // Escape first, then turn each newline into a break; this order keeps the added tags
        // intact.
        return ServletUtil.makeHtmlSafe(l_statistics.toString()).replaceAll(NEW_LINE, "<br />\n");
    }

    /**
     * Returns the detailed thread dumps for running servers.
     *
     * @return Map of Lists of Strings that represent the thread dumps for the servers
     * @exception BridelinException for Secutiry exception
     */
    // TODO: How about we do more processing of the date as we go here, like
    // format it as proper HTML code or even filter it in some ways that makes
    // reading it easier for the end user.
    public static Map<String, List<String>> getAllServersThreadDumps() throws BridelinException
    {
        // TODO: Optimize how we go about getting this data, like have a special
        // cluster update request that asks all of the servers at once. Then we
        // dont need to make separate connections and calls to all the servers.
        Map<String, List<String>> l_retValue = new HashMap<String, List<String>>();

        Context l_context = null;

        try
        {
            l_context = AdminUtil.getContextForAdmin("DiagnoseUtil:291");
            Server[] l_liveServers = Server.getAllLiveServers(l_context);

            // The number of dumps and the wait between them can be set in runtime properties. The
            // defaults are 2 dumps, 15000 ms apart.
            int l_dumpsToTake = RuntimeProperties.getInstance().getIntegerValue("DiagnoseUtil.threadDumpsCount", THREAD_DUMPS_TO_TAKE_DEFAULT);
            int l_waitTime = RuntimeProperties.getInstance().getIntegerValue("DiagnoseUtil.threadDumpWaitTime", THREAD_DUMP_WAIT_TIME_DEFAULT);

            // TODO: Can we reuse wfs connections to servers or do we need to get a new one again

            for (int l_rounds = 0; l_rounds < l_dumpsToTake; l_rounds++)
            {
                // Each round takes one dump from every live server. Taking several rounds spread
                // over time shows which threads stay stuck.
                for (Server l_server : l_liveServers)
                {
                    StringBuilder l_sb = new StringBuilder();

                    String l_dumps = l_server.getThreadDump(l_context);

                    l_dumps = ServletUtil.makeHtmlSafe(l_dumps);

                    l_dumps = l_dumps.replaceAll(NEW_LINE, LINE_BREAK);

                    l_sb.append(l_dumps).append(LINE_BREAK);

                    String l_key = getServerIdForDisplay(l_server.getIpAddress(), l_server.getPort());

                    // TODO: Check if this is correct that we don't want to
                    // always use a lock here, like if the getServers is not
                    // done in parallel
                    List<String> l_threadDumps = l_retValue.get(l_key);
                    // Each server's list is created on first use, then grows by one dump per
                    // round, in round order.
                    if (l_threadDumps == null)
                    {
                        l_threadDumps = new ArrayList<String>();
                        l_retValue.put(l_key, l_threadDumps);
                    }

                    l_threadDumps.add(l_sb.toString());
                }
                // There is no sleep after the last round. For example, 2 rounds with the defaults
                // wait 15 seconds in total.
                if (l_rounds < l_dumpsToTake - 1)
                {
                    try
                    {
                        Thread.sleep(l_waitTime);
                    }
                    catch (InterruptedException l_ie)
                    {
                        // An interrupt ends the whole gathering. The context is then rolled back
                        // in finally, and any dumps already taken are dropped.
                        throw new InternalException("Thread interrupted while waiting on a thread dump", l_ie);
                    }
                }
            }

            if (l_context != null)
            {
                l_context.commitContext();
                l_context = null;
            }

            return l_retValue;
        }
        finally
        {
            if (l_context != null)
            {
                l_context.rollbackContext();
            }
        }
    }

    /**
     * Returns the display string for a cell on a given row.
     * @param p_result the result object wehere the row is.
     * @param p_row the row for the operation. From 0 to number of non-header rows -1.
     * @param p_column the column for the operation. From 0 to number of columns on the response -1.
     *
     * @return a non-null data string that can be used to display the data. It will include the suffix
     * to signify that data was truncated, and also properly html escape all the double and single quotes.
     */
    public static String getDefaultColumnDataDisplayValue(SqlStringResult p_result, int p_row, int p_column)
    {
        // Since we use it in both places then put the default value here too
        String l_retValue = p_result.getDataItem(p_row, p_column);
        // Null and empty values get separate markers so they stay distinct from each other and
        // from real text.
        if (l_retValue == null)
        {
            l_retValue = "<NULL>";
        }
        else if (l_retValue.isEmpty())
        {
            l_retValue = "<EMPTY>";
        }
        else if (p_result.wasItemTooLong(p_row, p_column))
        {
            // The " ..." suffix goes on before escaping, so it is escaped along with the data.
            l_retValue = l_retValue + " ...";
        }

        // Make the string printable but potentially modified for human consumption in HTML forms
        l_retValue = ServletUtil.makeHtmlSafe(l_retValue);

        // These replacements run after makeHtmlSafe, so the entities added here are not escaped
        // again. Spaces become non-breaking, and newlines and tabs show as a backslash followed by
        // n or t.
        l_retValue = l_retValue.replaceAll(" ", "&nbsp;");
        l_retValue = l_retValue.replaceAll(NEW_LINE, "&#92;n");
        l_retValue = l_retValue.replaceAll("\t", "&#92;t");

        return l_retValue;
    }

///////////////////////////// PRIVATE METHODS
    private static String resultToHTML(SqlStringResult p_result)
    {
        StringBuffer l_sb = new StringBuffer();

        if (p_result != null)
        {
            // Now lets figure out how to display the data
            if (p_result.getNumberOfRowsInOutput() > 0)
            {
                // The table is built only when rows were kept. Otherwise the no-rows message is
                // shown, while the total and time lines are still printed.
                l_sb.append("<table border=\"1\">").append(NEW_LINE);
                // first the header
                l_sb.append("<tr>").append(NEW_LINE);

                for (int l_column = 0; l_column < p_result.getNumberOfColumns(); l_column++)
                {
                    // TODO: consider if we want to write the label without any formatting

                    l_sb.append("<th>").append(ServletUtil.makeHtmlSafe(p_result.getHeaderItem(l_column))).append("</th>");
                }
                l_sb.append(NEW_LINE).append("</tr>").append(NEW_LINE);

                // Now all the column data
                for (int l_row = 0; l_row < p_result.getNumberOfRowsInOutput(); l_row++)
                {
                    l_sb.append("<tr>").append(NEW_LINE);

                    for (int l_column = 0; l_column < p_result.getNumberOfColumns(); l_column++)
                    {
                        String l_item = getDefaultColumnDataDisplayValue(p_result, l_row, l_column);

                        // Each cell comes through getDefaultColumnDataDisplayValue, so it is
                        // already escaped and must not be escaped again here.
                        l_sb.append("<td><span style=\"background: lightgray;\">").append(l_item).append("</span></td>");
                    }

                    l_sb.append(NEW_LINE).append("</tr>").append(NEW_LINE);
                }

                l_sb.append("</table>").append(NEW_LINE);
            }
            else
            {
                l_sb.append("The SQL statement returned no rows.").append(HTML_BREAK);
            }

            l_sb.append("Total number of affected rows: ").append(p_result.getTotalNumberOfRows()).append(HTML_BREAK);

            l_sb.append("Query time in ms: ").append(p_result.getSqlTime()).append(HTML_BREAK);
        }

        return l_sb.toString();
    }

    /**
     * This is for statements the driver will not prepare, such as EXPLAIN PLAN and SET
     * SHOWPLAN_ALL. Any results they give are ignored.
     */
    private static void runNonPreparableSql(JDBCConnection p_conn, String p_sql) throws SQLException
    {
        Statement l_stmt = null;

        try
        {
            l_stmt = p_conn.createNonPreparedStatementForSpecialPurpose();

            l_stmt.execute(p_sql);
        }
        finally
        {
            if (l_stmt != null)
            {
                try
                {
                    l_stmt.close();
                }
                catch (SQLException l_exNOP)
                {
                }
            }
        }
    }

    private static String getServerIdForDisplay(String p_ipAddress, int p_port)
    {
        return p_ipAddress + "@" + p_port;
    }
}
