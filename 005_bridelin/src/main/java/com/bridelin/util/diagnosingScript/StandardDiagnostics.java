/*
 * Gathers a diagnostic bundle on top of the SQL diagnostic script. runDiagnostics writes its
 * sections in a fixed order: arguments and current time, optional server logs, server, index and
 * local statistics, thread dumps and database info. It then runs SELECT queries against the global
 * store and then each document store, and ends with task pages unless tasks are omitted. Each
 * section is preceded by addHeadingToIndexHtml, so the index lists sections in call order. The log
 * size and task flag stored by setBridelinSpecificOptions are read only inside runDiagnostics, so
 * they must be set before it runs.
 */
package com.bridelin.util.diagnosingScript;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.admin.ParameterImpl;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.LogicalServerTask;
import com.bridelin.storageServer.admin.api.Server;
import com.bridelin.storageServer.admin.api.TaskDisplayUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.api.ApirunLogger;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class StandardDiagnostics extends DiagnosticSqlScript {

    /**
     * Accepts every product version; all four arguments are ignored.
     */
    @Override
    public boolean isVersionSupported ( int p_majorVersion, int p_minorVersion, int p_revision, int p_build ) {
        return true;
    }

    @Override
    public SeparationMethod getInputStatementsSeparator() {
        // Reports line-break separation to the base script, although this script reads no input
        // file and builds its statements in code.
        return SeparationMethod.LINE_BREAK;
    }

    @Override
    public boolean databaseAcceptedByScript ( DatabaseType p_database ) {
        return true;
    }

    @Override
    public void runDiagnostics() throws Exception {
        addArgumentsAndCurrentTime();

        // Logs are collected only when a positive limit was set through
        // setBridelinSpecificOptions; the default of 0 skips both the heading and the logs.
        if ( m_maxLogSize > 0 ) {
            addHeadingToIndexHtml( "Servers logs:" );
            addLogs( m_maxLogSize );
        }

        addHeadingToIndexHtml( "Servers statistics:" );
        outputServersStatistics();
        addHeadingToIndexHtml( "Index statistics:" );
        outputIndexingStatistics();
        addHeadingToIndexHtml( "Local statistics:" );
        outputLocalStatistics();
        addHeadingToIndexHtml( "Servers thread dumps:" );
        outputThreadDumps();

        addHeadingToIndexHtml( "Database info:" );
        logDatabaseInfo();

        addHeadingToIndexHtml( "SQL statements - global store:" );
        // Global-store queries: configuration tables are dumped whole, while tables that may grow
        // large are only counted, some with min/max IDs or dates to show the range of their rows.
        List<String> l_sqlQueriesGlobal = new ArrayList<String>();
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_ABILITIES" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_ABILITY_DEPENDS" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_CRIT_ERROR" );
        l_sqlQueriesGlobal.add( "SELECT NAME, FILE_SYSTEM_TYPE, DATABASE_TYPE, "
                + "JDBC_DRIVER_CLASS_NAME, JDBC_CONNECTION_URL, CONNECTION_EXPIRATION_MINUTES, "
                + "MAX_CONNECTIONS, MIN_CONNECTIONS, CONNECTION_DEAD_SECONDS, STORAGE_LOCATION, "
                + "TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS, "
                + "DISPLAY_NAME, FILTER_CLASS, DISPLAY_NAME FROM XY_FILE_SYSTEMS" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_LANGUAGES" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_LDAP_DOMAINS" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_LDAP_SERVERS" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_NETWORK_ADDRESS_ALIASES" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_PRINCIPAL_MANAGER_IMPLS" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_PROGRAMS" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_ROLE_ABILITIES" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_ROLES" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_RUNNING_SERVERS" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_SEARCH_PARSER_FACTORIES" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_SEARCH_PARSER_FCT_ATTRS" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_SEQUENCES" );
        // Grows into a chain of AND clauses appended after WHERE 1=1, so while it is empty the
        // queries stay unfiltered. Each hidden parameter adds one clause: with hidden parameters
        // named P1 and P2, the suffix becomes " AND PARAMETER_NAME != 'P1' AND PARAMETER_NAME !=
        // 'P2'".
        String l_hiddenParamsCondition = "";

        // Exclude parameters whose values are hidden
        for ( int i = 0; i < Parameters.PARAMETER_LIST_SIZE; i++ ) {
            // Visits every parameter index from 0 to PARAMETER_LIST_SIZE - 1, so one condition
            // string serves both the server-group and the virtual-server parameter tables.
            ParameterImpl l_parameter = ParameterData.getParameterInstance( i );
            if ( l_parameter.isValueHidden() ) {
                l_hiddenParamsCondition += " AND PARAMETER_NAME != '" + l_parameter.getName() + "'";
            }
        }
        // WHERE 1=1 keeps the statement valid whether or not any AND clauses follow.
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_SERVER_GROUP_PARAMETERS WHERE 1=1" + l_hiddenParamsCondition );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_SERVER_GROUPS" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_SESSION_MANAGER_IMPLS" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_SMB_SHARES" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_STORAGE_LOCATIONS" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_VIRTUAL_SERVERS" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_VSERVER_PARAMETERS WHERE 1=1" + l_hiddenParamsCondition );
        l_sqlQueriesGlobal.add( "SELECT * FROM XY_WEB_APPLICATION_MODULES" );
        l_sqlQueriesGlobal.add( "SELECT * FROM BRIDELIN_VERSION" );
        l_sqlQueriesGlobal.add( "SELECT * FROM XWF_DOCFLOW_TEMPLATE_HEADER" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_ACL_CFG" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*), MIN(ACTION_DATE) AS MIN_ACTION_DATE, "
                + "MAX(ACTION_DATE) AS MAX_ACTION_DATE FROM XY_ACTION_LOG" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*), COUNT(DISTINCT PRINCIPAL_ID) AS DISTINCT_PRICIPALS_COUNT "
                + "FROM XY_CACHED_PRINCIPALS" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_DIR_CFG" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_DOC_CLASS_PROPERTIES" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_DOCUMENT_CLASSES" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_EXPIRED_ENTRIES" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_INDEX_REMOVE" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_INDEXED_PROPERTIES" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_LDAP_USER_TEMPLATES" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_NAMESPACES" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*), MAX(NOTIFICATION_ID) AS MAX_ID, MIN(NOTIFICATION_ID) AS MIN_ID, "
                + "MIN(NOTIFICATION_DATE) AS MIN_NOTIF_DATE, MAX(NOTIFICATION_DATE) AS MAX_NOTIF_DATE FROM XY_NOTIFICATIONS" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_PRINCIPAL_LOOKUP_ALIASES" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_PRINCIPAL_LOOKUPS" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_PRIVATE_GROUPS" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_PROPERTIES" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_PROPERTY_DEFINITIONS" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_PROPERTY_NAMESPACES" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_PROPERTY_VALUE_CHOICES" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_RETENTION_SCHEDULES" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_ROLE_PRINCIPALS" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_ROOT_DIRECTORIES" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_USER_MATCH_INFO" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XY_USER_TEMPLATE" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM IDG_USERS" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM IDG_GLOBAL_GROUPS" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*), COUNT(DISTINCT PROCESS_ID) AS COUNT_PROCESS FROM XWFN_EXEC_POINTER" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XWFN_MULT_VAL" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*), MIN(START_DATE) AS MIN_START, MAX(START_DATE) AS MAX_START FROM XWFN_PROCESS" );
        l_sqlQueriesGlobal.add( "SELECT COUNT(*) FROM XWFN_VARIABLE" );

        changeDocstore( null ); // switch to the global store
        for ( String l_sql : l_sqlQueriesGlobal ) {
            // The label is the first word after the last " FROM " (6 characters, hence + 6);
            // substringBefore returns the whole remainder when no space follows. For example,
            // "SELECT * FROM XY_VSERVER_PARAMETERS WHERE 1=1" gives "XY_VSERVER_PARAMETERS".
            String l_label = StringUtils.substringBefore(
                    l_sql.substring( l_sql.toUpperCase().lastIndexOf( " FROM " ) + 6 ),
                    " " );
            // The server-group parameters query gets the fixed label "Parameters" instead of its
            // table name.
            if ( l_sql.contains( "XY_SERVER_GROUP_PARAMETERS" ) ) {
                l_label = "Parameters";
            }
            // Row count and value length are capped by the base script's limits.
            outputSqlQuery( l_label, l_sql, getMaxRows(), getMaxValueLength() );
        }

        // Store names are read under an admin context that is rolled back in finally whether or
        // not the lookup throws. If getContextForAdmin itself throws, l_context stays null and the
        // exception ends runDiagnostics.
        Context l_context = null;
        String[] l_docstores = null;
        try {
            l_context = AdminUtil.getContextForAdmin( "StandardDiagnostics:161" );
            l_docstores = DocumentStore.getAllDocumentStoreNames( l_context );
        } finally {
            if ( l_context != null ) {
                l_context.rollbackContext();
            }
        }

        // Each document store gets its own heading and becomes current through changeDocstore
        // before its queries run, so every statement built below targets that store.
        for ( String l_docStore : l_docstores ) {
            addHeadingToIndexHtml( "SQL statements - docstore " + l_docStore + ":" );
            changeDocstore( l_docStore );
            // The list is rebuilt for each store; its delete-history entry depends on the current
            // database type.
            List<String> l_sqlQueriesDocstore = new ArrayList<String>();
            // common tables
            l_sqlQueriesDocstore.add( "SELECT * FROM BRIDELIN_VERSION" );
            // docstore tables
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_ACTION_LOG" );
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_BANDWIDTH_USAGE" );
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_BLOBS" );
            l_sqlQueriesDocstore.add( "SELECT COUNT(*), COUNT(DISTINCT PRINCIPAL_ID) AS DISTINCT_PRICIPALS_COUNT "
                    + "FROM XYF_CACHED_PRINCIPALS" );
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_COMMENTS" );
            // Caps the delete-history listing at the 10000 newest rows by DELETION_DATE. Each
            // dialect below expresses that limit in its own syntax.
            String l_deleteHistoryMaxRows = "10000";
            switch ( getCurrentlyUsedDatabase() ) {
                case MSSQL:
                    l_sqlQueriesDocstore.add( "SELECT TOP(" + l_deleteHistoryMaxRows + ") * FROM XYF_DELETE_HISTORY "
                            + "ORDER BY DELETION_DATE DESC" );
                    break;
                case ORACLE:
                    // Oracle assigns ROWNUM before ORDER BY is applied, so the sorting is done in
                    // a subquery and the row limit is applied outside it.
                    l_sqlQueriesDocstore.add( "SELECT * FROM (SELECT * FROM XYF_DELETE_HISTORY ORDER BY DELETION_DATE DESC) "
                            + "WHERE ROWNUM <= " + l_deleteHistoryMaxRows );
                    break;
                case POSTGRESS:
                    l_sqlQueriesDocstore.add( "SELECT * FROM XYF_DELETE_HISTORY ORDER BY DELETION_DATE DESC LIMIT "
                            + l_deleteHistoryMaxRows );
                    break;
                // For any other database type no delete-history query is added and only the counts
                // run.
                default:
            }
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_ENTRY_ACLS" );
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_FILE_LOCKS" );
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_FILE_VERSIONS" );
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_FILES" );
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_INDEX_QUEUE" );
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_INDEXED_PROPERTIES" );
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_LOCKS" );
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_LOGS" );
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_PARSE_QUEUE" );
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_PRINCIPAL_LOOKUP_ALIASES" );
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_PRINCIPAL_LOOKUPS" );
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_PROPERTIES" );
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_PROPERTY_NAMESPACES" );
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_SIZE_OFFSET_COMMITTED" );
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_SIZE_OFFSET" );
            l_sqlQueriesDocstore.add( "SELECT COUNT(*) FROM XYF_URLS" );

            for ( String l_sql : l_sqlQueriesDocstore ) {
                // Labels are derived as for the global store. For the Oracle form, lastIndexOf
                // skips the outer "FROM (SELECT" and picks XYF_DELETE_HISTORY from the inner
                // query.
                String l_label = StringUtils.substringBefore(
                        l_sql.substring( l_sql.toUpperCase().lastIndexOf( " FROM " ) + 6 ),
                        " " );
                outputSqlQuery( l_label, l_sql, getMaxRows(), getMaxValueLength() );
            }
        }

        // Task pages are written last, and only when setBridelinSpecificOptions did not ask to
        // omit them.
        if ( !m_omitTasks ) {
            printTasks();
        }
    }

    @Override
    public void outputMainScriptMessage ( ApirunLogger p_output ) {
        // Text shown to the user describing what the produced ZIP file contains.
        p_output.log( "" );
        p_output.log( "This script creates a ZIP file containing" );
        p_output.log( "basic configuration data for your WFS installation." );
        p_output.log( "You should send the ZIP file to Bridelin support" );
        p_output.log( "if you need their assistance with an issue." );
        p_output.log( "The file does not contain any sensitive or user data." );
        p_output.log( "It only shows the details of your system configuration." );
        p_output.log( "Delivering the file to Bridelin can speed up diagnosing" );
        p_output.log( "your issue significantly." );
        p_output.log( "" );
    }

    @Override
    public boolean useInputFile() {
        // No input file is read; all statements are built inside runDiagnostics.
        return false;
    }

    @Override
    public void setBridelinSpecificOptions ( boolean p_omitTasks, int p_maxLogSize ) {
        // Stores the options that runDiagnostics reads later; changing them after it has run has
        // no effect on that run.
        m_omitTasks = p_omitTasks;
        m_maxLogSize = p_maxLogSize;
    }

    /**
     * Looks up the live servers under an admin context that is committed after the lookup and
     * passed to rollbackContext in finally. For each server it loads the tasks, writes detail
     * pages for the consistent ones and then a table page. With no live servers, only a note is
     * written to the index.
     */
    private void printTasks ()
            throws IOException, BridelinException {
        addHeadingToIndexHtml( "Tasks" );

        Context l_context = null;
        Server[] l_servers = null;
        try {
            l_context = AdminUtil.getContextForAdmin( "StandardDiagnostics.printTasks" );
            l_servers = Server.getAllLiveServers( l_context );
            l_context.commitContext();
            if ( l_servers.length == 0 ) {
                outputTextToIndex( "No live servers found." );
            } else {
                // Numbers servers from 1 and names each table page; for example, the second server
                // writes server_tasks_2.htm.
                int l_counter = 1;
                for ( Server l_server : l_servers ) {
                    //fetch all tasks displayed for each server
                    Set<LogicalServerTask> l_loadedTasks = loadTasks( l_server );

                    //print a details page for each task with consistent data
                    Set<LogicalServerTask> l_printedTasks = printTaskDetails( l_loadedTasks, l_server );

                    //we will print table with tasks details
                    printTaskTable( l_printedTasks, l_loadedTasks.size() - l_printedTasks.size(), l_server, l_counter );
                    l_counter++;
                }
            }

        } finally {
            if ( l_context != null ) {
                l_context.rollbackContext();
            }
        }
    }

    /**
     * Writes one HTML page for a server listing the given tasks. It returns early on an empty set,
     * so a server whose tasks were all dropped as inconsistent gets no page. p_inconsistentNumber
     * is the count that was loaded but not printed; for example, 12 loaded and 10 consistent gives
     * 2.
     */
    private void printTaskTable ( Set<LogicalServerTask> p_tasks, int p_inconsistentNumber, Server p_server,
            int p_serverCounter )
            throws BridelinException, IOException {
        if ( p_tasks.size() == 0 ) {
            return;
        }
        startNewStatementResults( "Tasks for server " + p_serverCounter + " - " + p_server.getIpAddress()
                + ":"
                + p_server.getPort(), "server_tasks_" + p_serverCounter + ".htm", true );

        outputText( "<html><body><h1>List of tasks for " + p_server.getIpAddress() + ":"
                + p_server.getPort() + "</h1>" );
        // Every label comes from the admin message bundle in English, and the same language code
        // is passed to each TaskDisplayUtil call below.
        String l_language = "en";
        MessageBundle l_bundle = MessageBundleFactory.getPreferredMessageBundle( AdminUtil.getAdminMessageBundleName(),
                l_language );

        //we print the server that produced the task table
        String l_serverIndentificator = l_bundle.getFormattedString( "XM_MESSAGE_PRODUCED_BY_SERVER",
                new Object[]
                {
                    TaskDisplayUtil.getServerStatusIdentification(
                            p_server.getIpAddress(),
                            p_server.getPort(),
                            p_server.getServerRunId(), new Timestamp( p_server.getServerTime().getTime() ) )
                } );

        outputText( l_serverIndentificator + "<br>" );
        outputText( "Printed tasks: " + p_tasks.size() + "<br>" );
        outputText( "Tasks that vanished during the script execution: " + p_inconsistentNumber );
        outputText( "<p><table border=\"1\">" );
        outputText( "<tr><td>ID</td><td>" + l_bundle.getString( "XM_TM_COL_OPERATION_TYPE" ) + "</td>"
                + "<td>" + l_bundle.getString( "XM_TM_COL_START_TIME" ) + "</td>" + "<td>"
                + l_bundle.getString( "XM_TM_COL_TASK_OWNER" ) + "</td>" + "<td>"
                + l_bundle.getString( "XM_TM_COL_BEGIN_TIME" ) + "</td>"
                + "<td>Thread</td>" + "<td>Status</td></tr>" );

        for ( LogicalServerTask l_task : p_tasks ) {
            outputText( "<tr>" );
            // Links to the detail page written by printTaskDetails, which uses the same
            // task_<id>.htm file name.
            outputText( "<td><a href=\"task_" + l_task.getTaskId() + ".htm\">" + l_task.getTaskId() + "</td>" );
            outputText( "<td>"
                    + TaskDisplayUtil.translateLogicalOperationCode( l_task.getOperationType(), l_language )
                    + "</td>" );
            // Shows the span from start time to finish time as formatted by TaskDisplayUtil.
            outputText( "<td>"
                    + TaskDisplayUtil.getDurationForDisplay( l_task.getStartTime(), l_task.getFinishTime(),
                            l_language ) + "</td>" );
            outputText( "<td>" + TaskDisplayUtil.getTaskOwnerDisplayName( l_task, l_language ) + "</td>" );
            // Shows the time elapsed from the task's start until the moment this row is written,
            // followed by " ago".
            outputText( "<td>"
                    + TaskDisplayUtil.getDurationForDisplay( l_task.getStartTime(),
                            new Timestamp( System.currentTimeMillis() ),
                            l_language ) + " ago</td>" );
            outputText( "<td>" + l_task.getThreadName() + "</td>" );
            // isRunning decides the status text; any task that is not running is reported as
            // Finished.
            if ( l_task.isRunning() ) {
                outputText( "<td>Running</td>" );
            } else {
                outputText( "<td>Finished</td>" );
            }
            outputText( "</tr>" );
        }

        outputText( "</table></body></html>" );
    }

    /**
     * Writes a task_<id>.htm page for each task whose data is consistent and returns exactly those
     * tasks. The caller subtracts the size of this result from the loaded count to report vanished
     * tasks. Display values are fetched for every task, including ones that are then skipped.
     */
    private Set<LogicalServerTask> printTaskDetails ( Set<LogicalServerTask> p_tasks, Server p_server )
            throws InternalException, IOException, BridelinException {
        Set<LogicalServerTask> l_result = new HashSet<LogicalServerTask>();

        for ( LogicalServerTask l_task : p_tasks ) {
            Map<String, String> l_valuesToPrint = TaskDisplayUtil.getTaskValuesToDisplay( l_task, "en" );
            //only tasks with consistent data are printed
            if ( l_task.isDataConsistent() ) {
                l_result.add( l_task );
                startNewStatementResults( "", "task_" + l_task.getTaskId() + ".htm", false );
                outputText( "<html><body><h1>Task " + l_task.getTaskId() + "</h1><table border=\"1\">" );
                // One row per map entry, in the key order of the returned map.
                for ( String l_leftColumn : l_valuesToPrint.keySet() ) {
                    outputText( "<tr><td>" + l_leftColumn + "</td><td>" + l_valuesToPrint.get( l_leftColumn )
                            + "</td></tr>" );
                }
                outputText( "</table></body></html>" );
            }
        }

        return l_result;
    }

    /**
     * Requests at most 100000 tasks through TaskSearchFilterWithMaxSize and copies them into a
     * HashSet. Tasks that are equal by equals collapse into one, and iteration order no longer
     * follows the task manager's order.
     */
    private Set<LogicalServerTask> loadTasks ( Server p_server )
        throws BridelinException
    {
        return new HashSet<LogicalServerTask>( p_server.getTaskManager().getTasks(new TaskSearchFilterWithMaxSize(100000)) );
    }

    /**
     * Tasks are included and logs are skipped until setBridelinSpecificOptions sets other values.
     */
    private boolean m_omitTasks = false;
    private int m_maxLogSize = 0;


    static {
        // Registers this class's revision string with ClassVersionCache when the class is loaded.
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/diagnosingScript/StandardDiagnostics.java#19 $" );
    }
}
