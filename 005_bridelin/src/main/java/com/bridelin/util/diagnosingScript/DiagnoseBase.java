package com.bridelin.util.diagnosingScript;

import com.bridelin.HotfixVersion;
import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.ServerRequest;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.Server;
import com.bridelin.storageServer.admin.api.TaskDisplayUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.content.VerifyIndex;
import com.bridelin.util.ApirunTableLogger;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ApirunLogger;
import com.bridelin.util.api.ServletUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
* Common interface for all of the Java based diagnosing scripts.
*/
public abstract class DiagnoseBase {

    public enum DatabaseType {
        ORACLE("Oracle"),
        MSSQL("MSSQL"),
        POSTGRESS("Postgres");

        private String m_value;

        DatabaseType(String _value){
            m_value = _value;
        }

        public String getValue(){
            return m_value;
        }
    }

    // classes derived from this one should implement one of these strategies depending on how they receive the input statements
    public static enum SeparationMethod {
        EMPTY_LINE, // The statements are separated from each other by an empty line
        LINE_BREAK // The statements are separated from each other by a line break
    }

    /**
     * Allows to decide whether the script should run the diagnostics on a specific version.
     * @param p_V1 -- current docstore version mayor version (for a version 1.S.P.F, p_V1 is 1)
     * @param p_V2 -- current docstore version medium version number (for a version 1.S.P.F, p_V2 is S)
     * @param p_V3 -- current docstore service patch version (for a version 1.S.P.F, p_V3 is P)
     * @param p_V4 -- current docstore hotfix version (for a version 1.S.P.F, p_V4 is F)
     * @return -- true if the versions is supported by the script; if the versions is not supported, the diagnosing script will not be run on it
     */
    public abstract boolean isVersionSupported(int p_V1, int p_V2, int p_V3, int p_V4);

    /**
     * Defines the input statement separation for the script. Used only when {@link #useInputFile()} returns true.
     * @return -- {@link SeparationMethod} param describing how separate input statement
     */
    public abstract SeparationMethod getInputStatementsSeparator();

    /**
     * Indicates whether the input statements will be taken from a file.
     * @return -- true if the statements will be taken from a file
     */
    public boolean useInputFile() { return false;}

    /**
     * Allows to decide whether the statement contained in an input file will run on a specific database.
     * @param _databaseType -- type of database
     * @return -- true if the script supports the database type
     */
    public abstract boolean databaseAcceptedByScript(DatabaseType _databaseType);

    /**
     * The class should implement this method in such a way that it will actually do the diagnostics
     * @throws Exception
     */
    public abstract void runDiagnostics() throws Exception;

    /**
     * Method receives parameters defined in the UI admin interface, specific for Bridelin due to the filters that exist
     * in the admin interface.
     * @param p_omitTasks
     * @param p_maxLogSize
     */
    public void setBridelinSpecificOptions(boolean p_omitTasks, int p_maxLogSize) {
        // do nothing by default; derived classes may use these options
    }

    /**
     * Initializes needed parameters for the diagnosing script.
     * This method should be called before using the other methods in the class, as inner variables are initialized in it.
     *
     * @param _reader -- reader that sends in all the statements, one per line
     * @param _docstoreName -- docstore that the script should start with
     * @param _output -- the output object for the script
     * @param _inputScriptParameters -- parameters used when running the script
     * @throws BridelinException
     */
    public final void initialize(BufferedReader _reader, String _docstoreName, CombinedScriptOutput _output, String _inputScriptParameters) throws BridelinException {
        // An instance can be initialized only once, so statements and output are never replaced
        // halfway through a run.
        if (m_initialized) {
            throw new InternalException("The diagnose class was already initialized!");
        }

        m_output = _output;
        m_statements = new ArrayList<String>();
        m_inputScriptParameters = _inputScriptParameters;
        // The database type is resolved before any input is read, so an unknown docstore fails
        // before the reader is touched.
        changeDocstore(_docstoreName);

        if (useInputFile() && _reader != null) {
            String l_currentLine = null;
            try {
                boolean l_emptyLine = false;
                StringBuffer l_statement = new StringBuffer();

                while ((l_currentLine = _reader.readLine())!=null) {
                    // A blank or whitespace-only line only marks a boundary; with LINE_BREAK
                    // separation it is simply skipped.
                    if (StringUtils.isBlank(l_currentLine)) {
                        l_emptyLine = true;
                    } else {
                        // remove the leading and trailing whitespaces
                        l_currentLine = l_currentLine.trim();

                        if (getInputStatementsSeparator() == SeparationMethod.LINE_BREAK) {
                            m_statements.add(l_currentLine);
                        } else if (getInputStatementsSeparator() == SeparationMethod.EMPTY_LINE) {
                            // The pending statement is flushed only when a non-blank line follows
                            // a blank one, so runs of blank lines never yield empty statements.
                            // For example, "a", "b", "", "", "c" gives "a b" and "c".
                            if (l_emptyLine && l_statement.length() > 0) { // an entire statement was read
                                // the statement was concatenated, so we can now set it
                                m_statements.add(l_statement.toString());
                                l_statement = new StringBuffer();
                            }
                            l_emptyLine = false;

                            // Lines of one statement are joined with a single space, because each
                            // was trimmed above.
                            if (l_statement.length() > 0) {
                                l_statement.append(" ");
                            }
                            l_statement.append(l_currentLine);
                        }
                    }
                }

                // The last statement has no blank line after it, so it is flushed here once the
                // reader is exhausted.
                if (l_statement.length() > 0) {
                    m_statements.add(l_statement.toString());
                }
            } catch (IOException l_e) {
                throw new ReadInputScriptException("Failed to read data from the input file", l_e);
            }

        } else if (useInputFile() && _reader == null) {
            // The reader must be given exactly when useInputFile() is true; either mismatch is
            // rejected before initialization is marked complete.
            throw new InternalException("Should use the input file but can't access it (the reader is null).");
        } else if (!useInputFile() && _reader != null) {
            throw new InternalException("Received the input reader even if the input file shouldn't be processed.");
        }

        m_initialized = true;
    }

    public final DatabaseType getCurrentlyUsedDatabase() {
        return m_currentDbType;
    }

    /**
    *Writes one line of text into the output (may go to the output file or log,
    *depending on initialization
    * @param _text - line that is printed into the output
    * @throws InternalException
    */
    public final void outputText(String _text) throws InternalException {
        if (!m_initialized) {
            throw new InternalException("Internal error - diagnose class was not intialized");
        }
        try {
            m_output.writeLineToOutput(_text);
        } catch (IOException e) {
            throw new InternalException(e);
        }
    }

    /**
     * Sends a message at the beginning of the main script, allowing it to send the message to the UI admin or simply the console used
     * for running the test scripts.
     * @param _output -- the object used for the output (either the UI admin or the console)
     */
    public void outputMainScriptMessage(ApirunLogger _output) {
        // do nothing by default; derived classes may send a message
    }

    /**
    *Writes a line in the index file
    * @param _text - line that is printed into the output's index
    */
    public final void outputTextToIndex(String _text) {
        m_output.writeLineToIndexFile(_text);
    }

    public final void addHeadingToIndexHtml(String _label){
        m_output.addHeadingToIndex(_label);
    }

    /**
    * Starts new output that holds results of a single query and an entry to access the output file in the index.
    * If the output is sent to the server log, a separator line is added to it.
    * @param p_labelForIndex -- label in the index file
    * @param p_fileName -- name of the file where the results will be stored; should contain an extension
    * @param p_addToIndex -- adds the file to the index
    * @throws IOException
    * @throws InternalException
    */
    public final void startNewStatementResults(String p_labelForIndex, String p_fileName, boolean p_addToIndex) throws InternalException, IOException {
        m_output.startNewStatementResults(p_labelForIndex, p_fileName, p_addToIndex);
    }

     /**
     * Returns one statement from the input file or null, if there are no statements left
     * @return -- statement from the input file; null, if there are no statements
     */
    public final String getNextStatement() {
         String l_nextStatement = null;

        if (m_statements != null && m_statements.size() >0) {
            // The statements are consumed in input order and removed as they go, so each one is
            // returned only once.
            l_nextStatement = m_statements.remove(0);
        }

        return l_nextStatement;
    }

    /**
     * Logs information about the database
     * @throws BridelinException
     * @throws IOException
     * @throws SQLException
     */
    public final void logDatabaseInfo() throws BridelinException, IOException, SQLException {
        Context l_context = null;
        try {
            l_context = AdminUtil.getContextForAdmin("DiagnoseBase");
            JDBCConnection l_conn = getConnection(l_context);

            // Results go to a fresh output file before any text is written, so the text lands in
            // Database_Info.htm and not in the previous file.
            startNewStatementResults("Database_info", "Database_Info.htm", true);

            outputText(DiagnoseUtil.getDatabaseInfo(getCurrentlyUsedDatabase(), l_conn));
        } finally {
            // Each helper takes its own admin context and always rolls it back, so nothing done
            // for diagnostics stays committed through the context.
            if (l_context != null) {
                l_context.rollbackContext();
            }
        }
    }

    /**
     * Adds a sum of given number of megabytes of logs. Logs are held on all servers that are running.
     *
     * @param p_maxSumLogSizeMb maximum size of logs in megabytes. If it is 0 or less, no logs will be added to zip file.
     * @throws BridelinException if operation failed
     * @throws IOException if there was a problem while writing to the zip file
     */
    public final void addLogs(int p_maxSumLogSizeMb) throws BridelinException, NullPointerException, IOException {
        // Zero or a negative size means the caller wants no logs, so no servers are even queried.
        if (p_maxSumLogSizeMb <= 0) {
            return;
        }

        Context l_context = null;
        try {
            l_context = AdminUtil.getContextForAdmin("DiagnoseBase");

            Server[] l_servers = Server.getAllLiveServers(l_context);

            if (l_servers == null || l_servers.length == 0) {
                outputTextToIndex("Found no running servers.");
            } else {
                // get 1 mb (or more) from every server
                int l_oneServerLogSize = Math.max(1, p_maxSumLogSizeMb / l_servers.length);

                // go thru all servers and add their log files to the report,
                // each 1 mb or as much as they can provide
                m_output.writeLineToIndexFile("<ul>");

                for (Server l_oneServer : l_servers) {
                    m_output.writeLineToIndexFile("<li>");

                    InputStream l_stream = null;
                    try {
                        ServerRequest l_request = new ServerRequest("getServerLogFiles");

                        try {
                            l_stream = l_request.sendRequestForFile(l_oneServer, l_oneServerLogSize);
                        } catch (IOException | InternalException l_e) {
                            XSSLog.logException(0,"DiagnoseBase:346",l_e);
                            m_output.writeLineToIndexFile("Could not connect to server " + l_oneServer.getIpAddress() + "@" + l_oneServer.getPort());
                        }

                        // available() greater than zero is used as the test for whether there is
                        // content; a stream that reports zero is treated as having no logs.
                        if (l_stream != null && l_stream.available() > 0) {
                            m_output.writeFileStreamToZip(l_oneServer.getIpAddress() + "@" + l_oneServer.getPort() + "_log", l_stream);
                        } else {
                            m_output.writeLineToIndexFile("No logs found on server " + l_oneServer.getIpAddress() + "@" + l_oneServer.getPort());
                        }
                    } finally {
                        if (l_stream != null) {
                            l_stream.close();
                        }
                    }

                    m_output.writeLineToIndexFile("</li>");
                }

                m_output.writeLineToIndexFile("</ul>");
            }
        } finally {
            if (l_context != null) {
                l_context.rollbackContext();
            }
        }
    }

    /**
    *Outputs to the index the parameters used to run the script
    * along with the current time
    */
    public final void addArgumentsAndCurrentTime() {

        outputTextToIndex("Diagnostics was run using parameters [ " + m_inputScriptParameters + " ] at "
                + TaskDisplayUtil.printTimestamp(new Timestamp(System.currentTimeMillis()),
                MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Admin", "en")));
    }


    /**
    *Method to run a SQL statement and write the result into the output
    * @param - p_label - label for the index file
    * @param - _sql - SQL statement
    * @param - _maxResultLines - maximum number of lines that can be output
    * @param - _maxResultLineLength - if a line exceeds this, it is truncated
    * @throws - IOException, SQLException, BridelinException
    */
    public final void outputSqlQuery(String p_label, String _sql, int _maxResultLines, int _maxResultLineLength)
            throws IOException, BridelinException, SQLException {
        Context l_context = null;
        try {
            l_context = AdminUtil.getContextForAdmin("DiagnoseBase");
            JDBCConnection l_conn = getConnection(l_context);

            // The counter is shared with plan output, so every SQL and plan file gets a distinct
            // name: SQL_Statement_1, then SQL_Plan_Results_2, and so on.
            startNewStatementResults(p_label, "SQL_Statement_" + m_fileCounter++ + ".htm", true);

            outputText(CombinedScriptOutput.HTML_FILE_HEADER);
            outputText(DiagnoseUtil.runSQLForOutput(l_conn, _sql, _maxResultLines, _maxResultLineLength));
            outputText(CombinedScriptOutput.HTML_FILE_FOOTER);

            // The commit ends the read transaction on the connection before the context rollback
            // in the finally block.
            l_conn.commit();
        } finally {
            if (l_context != null) {
                l_context.rollbackContext();
            }
        }
    }


    /**
    * Outputs the execution plan for an arbitrary SQL.
    * Because SHOWPLAN may throw an exception, we catch exceptions to prevent the entire process of the diagnostics to be interrupted.
    *
    * @param p_label -- label for the index file
    * @param _sql -- SQL statement that the plan will be made for
    * @throws IOException
    * @throws SQLException
    * @throws BridelinException
    */
    public final void outputSqlPlanQuery(String p_label, String _sql) throws IOException, BridelinException, SQLException {
        try {
            Context l_context = null;
            try {
                l_context = AdminUtil.getContextForAdmin("DiagnoseBase");
                JDBCConnection l_conn = getConnection(l_context);

                startNewStatementResults(p_label, "SQL_Plan_Results_" + m_fileCounter++ + ".htm", true);

                outputText(CombinedScriptOutput.HTML_FILE_HEADER);
                outputText(DiagnoseUtil.runSQLPlanForOutput(l_conn, _sql, getCurrentlyUsedDatabase()));
            } finally {
                if (l_context != null) {
                    l_context.rollbackContext();
                }
            }
        } catch (Exception l_e) {
            outputText("<strong>Failed to receive the SHOWPLAN because of:</strong>\n");
            outputText("<p>" + ServletUtil.makeHtmlSafe(StringUtil.getExceptionStackTrace(l_e)) + "</p>");
        }
        // The footer is written on both the success path and the failure path, so the page is
        // always closed.
        outputText(CombinedScriptOutput.HTML_FILE_FOOTER);
    }


    /**
     * For every server that is running:
     *  - put into a map the name of the server and the server data
     *  - each of them will be saved in a separate entry in the index and a separate htm page in the zip file
     *
     * @throws BridelinException in case the servers cannot be found
     * @throws IOException if there is a problem in writing the result of the getServerData call
     */
    public final void outputServersStatistics() throws BridelinException, IOException {
        Map<String, String> l_serversStatistic = DiagnoseUtil.getAllServersStatus();

        if (l_serversStatistic == null || l_serversStatistic.size() == 0) {
            outputTextToIndex("Found no running servers.");
        } else {
            for (String l_key : l_serversStatistic.keySet()) {
                startNewStatementResults("Server_" + l_key, "Server_" + l_key + ".htm", true);
                outputText(CombinedScriptOutput.HTML_FILE_HEADER);
                outputText(l_serversStatistic.get(l_key));
                outputText(CombinedScriptOutput.HTML_FILE_FOOTER);
            }
        }
    }

    /**
     * Gathers indexing statistics from the {@link VerifyIndex} class.
     * @throws BridelinException
     * @throws IOException
     */
    public final void outputIndexingStatistics() throws BridelinException, IOException{
        if (SearchConfiguration.getInstance().isSearchReady()){
            ApirunLogger l_logger = new ApirunLogger() {

                public void log(Exception _ex) {}

                public void log(String _msg) {
                    try{
                        // The logger interface cannot throw checked exceptions, so output failures
                        // are wrapped in RuntimeException and escape from VerifyIndex.
                        outputText(_msg);
                    } catch (BridelinException l_ex) {
                        throw new RuntimeException(l_ex);
                    }
                }

                public void logToConsole(String _msg) {}
            };
            ApirunTableLogger l_tableLogger = new ApirunTableLogger(l_logger);
            startNewStatementResults("IndexStatistics", "IndexStatistics.htm", true);
            outputText(CombinedScriptOutput.HTML_FILE_HEADER);
            outputText("<pre>");
            VerifyIndex.indexStatistics(l_tableLogger);
            outputText("</pre>");
            outputText("<br>");
            // This goes through the logger rather than outputText, but both end up writing to the
            // same output file.
            l_logger.log("<pre>");
            VerifyIndex.indexEntryStatus(l_tableLogger);
            l_logger.log("</pre>");
            outputText(CombinedScriptOutput.HTML_FILE_FOOTER);
        } else {
            outputTextToIndex("Indexing has not been configured, no indexing statistics available.");
        }
    }

    public final void outputLocalStatistics() throws BridelinException, IOException {
        startNewStatementResults("Local statistics", "Local_statistics.htm", true);
        outputText(CombinedScriptOutput.HTML_FILE_HEADER);
        outputText(DiagnoseUtil.getLocalStatistics());
        outputText(CombinedScriptOutput.HTML_FILE_FOOTER);
    }

    /**
     * Method for outputting thread dumps for all servers in the system.
     * @throws BridelinException is thrown when unable to dump threads.
     * @throws IOException is thrown when unable to dump threads
     */
    public final void outputThreadDumps() throws BridelinException, IOException {

        Map<String, List<String>> l_threadDumps = DiagnoseUtil.getAllServersThreadDumps();

        if (l_threadDumps == null || l_threadDumps.size() == 0) {
            outputTextToIndex("Found no running server to do a thread dump.");
        } else {
        	int l_index;
            for (String l_key : l_threadDumps.keySet()) {
                String l_dumpKey = "Thread dumps for: " + l_key;
                outputTextToIndex(l_dumpKey);
                outputTextToIndex("<ul>");

                // Numbering starts again for each server, and the server key is part of the file
                // name so the names stay unique.
                l_index = 1;
                for (String l_dump : l_threadDumps.get(l_key)) {
                    // The index entries are written around startNewStatementResults because that
                    // call adds the link itself, which places the link inside the list item.
                    outputTextToIndex("<li>");

                    startNewStatementResults("ThreadDump_" + l_index, "ThreadDump_" + l_key + "_" + l_index + ".htm", true);

                    outputTextToIndex("</li>");

                    outputText(CombinedScriptOutput.HTML_FILE_HEADER);
                    outputText(l_dump);
                    outputText(CombinedScriptOutput.HTML_FILE_FOOTER);

                    l_index++;
                }
                outputTextToIndex("</ul>");
            }
        }
    }


    /**
     * Runs a select and returns the output of that select, expected to be a one-dimension array.
     * Intended to be used in getting short data, like names of tables, users, etc.
     * @param p_select
     * @return
     * @throws BridelinException
     * @throws SQLException
     */
    public final String[] getOneStringValueUsingSelect(String p_select) throws BridelinException, SQLException {
        Context l_context = null;
        JDBCConnection l_conn = null;
        try {
            l_context = AdminUtil.getContextForAdmin("DiagnoseBase");
            l_conn = getConnection(l_context);

            // Only one row is requested, each value is cut at 10000 characters, and only the first
            // column of that row is returned.
            SqlStringResult l_result = DiagnoseUtil.runSelectForData(l_conn, p_select, 1, 10000);
            l_conn.commit();

            // An empty result gives a zero-length array, never null.
            if (l_result.getNumberOfRowsInOutput() > 0) {
                String[] l_return = new String[1];
                l_return[0] = DiagnoseUtil.getDefaultColumnDataDisplayValue(l_result, 0, 0);
                return l_return;
            } else {
                return new String[0];
            }
        } finally {
            if (l_context != null) {
                l_context.rollbackContext();
            }
        }
    }

     /**
     * Copies provided files to output.
     *
     * @param _label heading of the separation of the files
     * @param _files files to be copied
     * @throws IOException if there is a problem writing to zip file
     */
    public void copyFilesToOutput(String _label, List<File> _files) throws IOException {
        m_output.copyFilesToOutput(_label, _files);
    }

    /**
     * Change the docstore that will be used in the script.
     * @param p_docstoreName -- docstore name
     * @throws BridelinException
     */
    public void changeDocstore(String p_docstoreName) throws BridelinException {
        m_docstoreName = p_docstoreName;

        // detect what is the underlying database of the docstore
        String l_dbType = null;

        // An empty or null name means the base database; that choice is kept in m_docstoreName so
        // getConnection makes the same choice.
        if (StringUtils.isEmpty(p_docstoreName)) {
            l_dbType = ParameterMaster.getBaseDBType();
        } else {
            Context l_context = null;
            try {
                l_context = AdminUtil.getContextForAdmin("DiagnoseBase");
                DocumentStore l_docStore = DocumentStore.findDocumentStore(p_docstoreName, l_context);
                l_dbType = l_docStore.getDBType();
            } finally {
                if (l_context != null) {
                    l_context.rollbackContext();
                    l_context = null;
                }
            }
        }

        // The codes 1, 2 and 0 are mapped to Oracle, MSSQL and Postgres. Any other type throws,
        // and m_docstoreName has already been changed by then.
        if (InstallerUtil.getDatabaseTypeName(1).equals(l_dbType)) {
            m_currentDbType = DatabaseType.ORACLE;
        } else if (InstallerUtil.getDatabaseTypeName(2).equals(l_dbType)) {
            m_currentDbType = DatabaseType.MSSQL;
        } else if (InstallerUtil.getDatabaseTypeName(0).equals(l_dbType)) {
            m_currentDbType = DatabaseType.POSTGRESS;
        } else {
            throw new InternalException("Unrecognized database type: " + l_dbType);
        }
    }

    // PROTECTED METHODS

    /**
     * Returns a DB connection according to how the script is running - whether or not there is a specific docstore
     * @param p_context -- security context
     * @return
     * @throws StorageServerException
     */
    protected JDBCConnection getConnection(Context p_context) throws StorageServerException {
        JDBCConnection l_conn = null;

        if (StringUtils.isEmpty(m_docstoreName)) {
            // The cast assumes the context came from AdminUtil, which is how every caller in this
            // class obtains it.
            l_conn = ((ContextImpl)p_context).getBaseDBConnection();
        } else {
            l_conn = ((ContextImpl)p_context).getDBConnection(m_docstoreName);
        }

        return l_conn;
    }

     /**
      * Compares the version sent in to the current version.
      * @param p_V1 -- mayor version
      * @param p_V2 -- medium version
      * @param p_V3 -- service patch version
      * @param p_V4 -- hotfix version
      * @return -1 if p_V1.p_V2.p_V3.p_V4 is older than the current version, 1 if it is newer and 0 if they are the same
      */
    protected int compareToCurrentVersion(int p_V1, int p_V2, int p_V3, int p_V4) {
        if (p_V1 < HotfixVersion.getV1()) {
            return -1;
        } else if (p_V1 > HotfixVersion.getV1()) {
            return 1;
        }

        if (p_V2 < HotfixVersion.getV2()) {
            return -1;
        } else if (p_V2 > HotfixVersion.getV2()) {
            return 1;
        }

        if (p_V3 < HotfixVersion.getV3()) {
            return -1;
        } else if (p_V3 > HotfixVersion.getV3()) {
            return 1;
        }

        if (p_V4 < HotfixVersion.getV4()) {
            return -1;
        } else if (p_V4 > HotfixVersion.getV4()) {
            return 1;
        }

        // all parts are equal
        return 0;
    }




    // PRIVATE ATTRIBUTES
     private boolean m_initialized = false;
    private CombinedScriptOutput m_output = null;
    private List<String> m_statements = null;
    private String m_docstoreName;
    private DatabaseType m_currentDbType = null;
    private int m_fileCounter = 1;
    private String m_inputScriptParameters;

     static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/diagnosingScript/DiagnoseBase.java#16 $");
    }
}
