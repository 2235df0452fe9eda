/*
 * Runs a text diagnostic script against the current database. runDiagnostics first calls
 * parseStatements, which pulls statements from getNextStatement and turns each one into a setting
 * or a queued "<docstore>:<label>:<sql>" entry. The settings are database type, version range, row
 * and value limits, and flags. It then calls checkParameters, which throws unless the expected
 * database and version range fit the running system. After that it drains three queues in a fixed
 * order: explain plans for sqlplan entries, plans for every sql entry, then results of the sql
 * entries. The optional statistics and database info sections come last.
 */
package com.bridelin.util.diagnosingScript;

import com.bridelin.Version;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class DiagnosticSqlScript extends DiagnoseBase
{

    /**
     * Accepts any version here; the range from the script's own version statement is enforced
     * separately in checkParameters.
     */
    public boolean isVersionSupported( int p_v1, int p_v2, int p_v3, int p_v4 )
    {
        return true;
    }

    /**
     * Input statements are blocks separated by empty lines, so one statement may span several
     * lines.
     */
    public SeparationMethod getInputStatementsSeparator()
    {
        return SeparationMethod.EMPTY_LINE;
    }

    /**
     * Accepts every database type here; the script's database statement is compared with the
     * current database in checkParameters instead.
     */
    public boolean databaseAcceptedByScript( DatabaseType p_database )
    {
        return true;
    }

    public void runDiagnostics() throws Exception
    {
        // Parsing must come first: checkParameters reads the database type and version bounds that
        // parseStatements sets, and the loops below drain the queues it fills.
        parseStatements();
        checkParameters();

        String l_str = null;

        addHeadingToIndexHtml("SQL PLAN results:");

        while ((l_str = getNextSqlPlanStatement()) != null)
        {
            // Each entry is "<docstore>:<label>:<sql>", so the docstore is everything before the
            // first colon; the name "global" becomes null before it is passed to changeDocstore.
            String l_docstoreName = l_str.substring(0, l_str.indexOf(STATEMENT_SEPARATOR));
            if (GLOBAL_DOCSTORE_ID.equals(l_docstoreName))
            {
                l_docstoreName = null;
            }
            // The label ends at the next colon and the SQL is the whole rest, so colons inside the
            // SQL survive; e.g. "global:count:SELECT 'a:b'" gives docstore null, label "count" and
            // SQL "SELECT 'a:b'".
            String l_labelAndSql = l_str.substring(l_str.indexOf(STATEMENT_SEPARATOR) + 1, l_str.length());
            String l_label = l_labelAndSql.substring(0, l_labelAndSql.indexOf(STATEMENT_SEPARATOR));
            String l_sql = l_labelAndSql.substring(l_labelAndSql.indexOf(STATEMENT_SEPARATOR) + 1, l_labelAndSql.length());
            changeDocstore(l_docstoreName);
            outputSqlPlanQuery(l_label, l_sql);
        }

        addHeadingToIndexHtml("SQL automatically generated PLAN results:");

        // This queue holds the same entries as the sql queue, so each sql query is explained here
        // before the next loop executes it.
        while ((l_str = getNextAutoSqlPlanStatement()) != null)
        {
            String l_docstoreName = l_str.substring(0, l_str.indexOf(STATEMENT_SEPARATOR));
            if (GLOBAL_DOCSTORE_ID.equals(l_docstoreName))
            {
                l_docstoreName = null;
            }
            String l_labelAndSql = l_str.substring(l_str.indexOf(STATEMENT_SEPARATOR) + 1, l_str.length());
            String l_label = l_labelAndSql.substring(0, l_labelAndSql.indexOf(STATEMENT_SEPARATOR));
            String l_sql = l_labelAndSql.substring(l_labelAndSql.indexOf(STATEMENT_SEPARATOR) + 1, l_labelAndSql.length());
            changeDocstore(l_docstoreName);
            outputSqlPlanQuery(l_label, l_sql);
        }

        addHeadingToIndexHtml("SQL statement results:");

        // Executes each sql entry, with the row cap and value length from the maxrows and
        // maxvaluelen statements or their defaults.
        while ((l_str = getNextSqlStatement()) != null)
        {
            String l_docstoreName = l_str.substring(0, l_str.indexOf(STATEMENT_SEPARATOR));
            if (GLOBAL_DOCSTORE_ID.equals(l_docstoreName))
            {
                l_docstoreName = null;
            }
            String l_labelAndSql = l_str.substring(l_str.indexOf(STATEMENT_SEPARATOR) + 1, l_str.length());
            String l_label = l_labelAndSql.substring(0, l_labelAndSql.indexOf(STATEMENT_SEPARATOR));
            String l_sql = l_labelAndSql.substring(l_labelAndSql.indexOf(STATEMENT_SEPARATOR) + 1, l_labelAndSql.length());
            changeDocstore(l_docstoreName);
            outputSqlQuery(l_label, l_sql, getMaxRows(), getMaxValueLength());
        }

        // Both flags are set only by bare "serverstatus" and "dbinfo" statements and are false
        // otherwise.
        if (m_collectServerStatus)
        {
            addHeadingToIndexHtml("Servers statistics:");
            outputServersStatistics();

            addHeadingToIndexHtml("Index statistics:");
            outputIndexingStatistics();
        }

        if (m_collectDbInfo)
        {
            addHeadingToIndexHtml("Database info:");
            logDatabaseInfo();
        }
    }

    /**
     * Makes the base class feed statements from an input file, which parseStatements reads through
     * getNextStatement.
     */
    public boolean useInputFile()
    {
        return true;
    }

    public int getMaxRows()
    {
        return m_maxRows;
    }

    public int getMaxValueLength()
    {
        return m_maxValueLength;
    }

    public DatabaseType getExpectedDatabaseType()
    {
        return m_expectedDatabaseType;
    }

    public int getFromV1()
    {
        return m_fromV1;
    }

    public int getFromV2()
    {
        return m_fromV2;
    }

    public int getFromV3()
    {
        return m_fromV3;
    }

    public int getFromV4()
    {
        return m_fromV4;
    }

    public int getToV1()
    {
        return m_toV1;
    }

    public int getToV2()
    {
        return m_toV2;
    }

    public int getToV3()
    {
        return m_toV3;
    }

    public int getToV4()
    {
        return m_toV4;
    }

    /**
     * Pops entries in insertion order and returns null both when the queue is empty and before
     * parseStatements has run, which ends the loops in runDiagnostics; LinkedList makes remove(0)
     * cheap.
     */
    protected final String getNextSqlStatement()
    {
        String l_nextStatement = null;
        if (m_sqlStatements != null && m_sqlStatements.size() > 0)
        {
            l_nextStatement = m_sqlStatements.remove(0);
        }
        return l_nextStatement;
    }

    /**
     * Same queue handling as getNextSqlStatement, for the entries from sqlplan statements.
     */
    protected final String getNextSqlPlanStatement()
    {
        String l_nextStatement = null;
        if (m_sqlPlanStatements != null && m_sqlPlanStatements.size() > 0)
        {
            l_nextStatement = m_sqlPlanStatements.remove(0);
        }
        return l_nextStatement;
    }

    /**
     * Same queue handling as getNextSqlStatement, for the copies of the sql entries that are only
     * explained.
     */
    protected final String getNextAutoSqlPlanStatement()
    {
        String l_nextStatement = null;
        if (m_autoSqlPlanStatements != null && m_autoSqlPlanStatements.size() > 0)
        {
            l_nextStatement = m_autoSqlPlanStatements.remove(0);
        }
        return l_nextStatement;
    }

    /**
     * Rebuilds all three queues, so a second call drops earlier entries, while settings keep prior
     * values unless the input sets them again. Keywords are matched by prefix with startsWith, so
     * the value follows the keyword directly. Any statement that matches nothing aborts parsing
     * with ReadInputScriptException.
     */
    protected void parseStatements() throws ReadInputScriptException
    {
        m_sqlStatements = new LinkedList<>();
        m_sqlPlanStatements = new LinkedList<>();
        m_autoSqlPlanStatements = new LinkedList<>();

        String l_statement = null;
        while ((l_statement = getNextStatement()) != null)
        {

            if ( l_statement.startsWith( INPUT_FILE_STATEMENT_DATABASE) ) {

                // The value is compared case-insensitively with the DatabaseType values; only
                // ORACLE, MSSQL and POSTGRESS are accepted.
                String l_value = l_statement.substring(INPUT_FILE_STATEMENT_DATABASE.length()).trim();
                if (DatabaseType.ORACLE.getValue().equalsIgnoreCase(l_value))
                {
                    m_expectedDatabaseType = DatabaseType.ORACLE;
                }
                else if (DatabaseType.MSSQL.getValue().equalsIgnoreCase(l_value))
                {
                    m_expectedDatabaseType = DatabaseType.MSSQL;
                }
                else if (DatabaseType.POSTGRESS.getValue().equalsIgnoreCase(l_value))
                {
                    m_expectedDatabaseType = DatabaseType.POSTGRESS;
                }
                else {
                    throw new ReadInputScriptException("Unrecognized database type: " + l_value);
                }

            } else if ( l_statement.startsWith( INPUT_FILE_STATEMENT_VERSION ) ) {
                String l_value = l_statement.substring(INPUT_FILE_STATEMENT_VERSION.length()).trim();
                if (StringUtils.isBlank(l_value) || l_value.indexOf(".") < 0 || l_value.indexOf(" ") < 0)
                {
                    throw new ReadInputScriptException("Invalid version format: " + l_value);
                }
                // Each bound is split at the first space and then read as up to four dot-separated
                // integers. Missing parts keep their current value, which is 0 at first, and parts
                // beyond four are ignored. For example, "2.1 3.0.5" sets from to 2,1,0,0 and to to
                // 3,0,5,0.
                String l_versionFrom = l_value.substring(0, l_value.indexOf(" "));
                String l_versionTo = l_value.substring(l_value.indexOf(" ") + 1, l_value.length());
                StringTokenizer l_st = new StringTokenizer(l_versionFrom, ".");
                try
                {
                    if (l_st.hasMoreTokens())
                    {
                        m_fromV1 = Integer.valueOf(l_st.nextToken());
                    }
                    if (l_st.hasMoreTokens())
                    {
                        m_fromV2 = Integer.valueOf(l_st.nextToken());
                    }
                    if (l_st.hasMoreTokens())
                    {
                        m_fromV3 = Integer.valueOf(l_st.nextToken());
                    }
                    if (l_st.hasMoreTokens())
                    {
                        m_fromV4 = Integer.valueOf(l_st.nextToken());
                    }

                    l_st = new StringTokenizer(l_versionTo, ".");
                    if (l_st.hasMoreTokens())
                    {
                        m_toV1 = Integer.valueOf(l_st.nextToken());
                    }
                    if (l_st.hasMoreTokens())
                    {
                        m_toV2 = Integer.valueOf(l_st.nextToken());
                    }
                    if (l_st.hasMoreTokens())
                    {
                        m_toV3 = Integer.valueOf(l_st.nextToken());
                    }
                    if (l_st.hasMoreTokens())
                    {
                        m_toV4 = Integer.valueOf(l_st.nextToken());
                    }
                }
                catch (NumberFormatException l_nfe)
                {
                    // A non-numeric part rejects the whole version statement, quoting the full
                    // value.
                    throw new ReadInputScriptException("Invalid version format: " + l_value);
                }
            } else if ( l_statement.startsWith( INPUT_FILE_STATEMENT_MAX_ROWS ) ) {
                String l_value = l_statement.substring(INPUT_FILE_STATEMENT_MAX_ROWS.length()).trim();
                try
                {
                    m_maxRows = Integer.valueOf(l_value);
                }
                catch (NumberFormatException l_nfe)
                {
                    throw new ReadInputScriptException("Invalid maxrows value: " + l_value);
                }
            } else if ( l_statement.startsWith( INPUT_FILE_STATEMENT_MAX_VALUE_LENGTH) ) {
                String l_value = l_statement.substring(INPUT_FILE_STATEMENT_MAX_VALUE_LENGTH.length()).trim();
                try
                {
                    m_maxValueLength = Integer.valueOf(l_value);
                }
                catch (NumberFormatException l_nfe)
                {
                    throw new ReadInputScriptException("Invalid maxvaluelen value: " + l_value);
                }
            } else if ( l_statement.startsWith( INPUT_FILE_STATEMENT_SQL_PLAN + STATEMENT_SEPARATOR )) {
                // expected form: sqlplan:<docstore>:<label>:<sql>
                String[] l_tokens = l_statement.split( STATEMENT_SEPARATOR );
                // split drops trailing empty strings, so four tokens require keyword, docstore,
                // label and a non-empty SQL part; "sqlplan:global:x:" yields three tokens and is
                // rejected.
                if (l_tokens.length < 4)
                {
                    throw new ReadInputScriptException("Wrong SQL PLAN statement format: " + l_statement);
                }
                // Only the keyword and its colon are stripped, leaving the
                // "<docstore>:<label>:<sql>" form that runDiagnostics splits.
                String l_sqlPlanStatement = l_statement.substring(l_statement.indexOf(STATEMENT_SEPARATOR) + 1, l_statement.length());
                m_sqlPlanStatements.add(l_sqlPlanStatement);
            } else if ( l_statement.startsWith( INPUT_FILE_STATEMENT_SQL + STATEMENT_SEPARATOR )) {
                String[] l_tokens = l_statement.split( STATEMENT_SEPARATOR );
                if (l_tokens.length < 4)
                {
                    throw new ReadInputScriptException("Wrong SQL statement format: " + l_statement);
                }
                String l_sqlStatement = l_statement.substring(l_statement.indexOf(STATEMENT_SEPARATOR) + 1, l_statement.length());
                m_sqlStatements.add(l_sqlStatement);
                // The same entry goes into both queues, so every sql statement is explained and
                // then executed.
                m_autoSqlPlanStatements.add(l_sqlStatement);
            } else if ( l_statement.equals( INPUT_FILE_STATEMENT_DB_INFO)) {
                // dbinfo and serverstatus must match the whole statement exactly, unlike the
                // prefix-matched keywords above.
                m_collectDbInfo = true;
            } else if ( l_statement.equals( INPUT_FILE_STATEMENT_SERVER_STATUS)) {
                m_collectServerStatus = true;
            } else {
                throw new ReadInputScriptException("Unrecognized statement type: " + l_statement);
            }
        }
    }

    protected void checkParameters() throws InternalException
    {
        // Without a database statement the expected type stays null, so this identity check fails
        // unless the current database is null as well.
        if (getExpectedDatabaseType() != getCurrentlyUsedDatabase())
        {
            throw new InternalException("This diagnostic script can't be run on database: " + getCurrentlyUsedDatabase().getValue());
        }
        // Rejects the run when compareToCurrentVersion returns 1 for the lower bound or -1 for the
        // upper bound; a result of 0 for either bound does not reject.
        if (compareToCurrentVersion(getFromV1(), getFromV2(), getFromV3(), getFromV4()) == 1
                || compareToCurrentVersion(getToV1(), getToV2(), getToV3(), getToV4()) == -1)
        {
            throw new InternalException("This diagnostic script can't be run on WFS version: " + Version.getPatchVersion());
        }
    }

    /**
     * Default row cap passed to outputSqlQuery unless a maxrows statement overrides it.
     */
    private int m_maxRows = 200000;
    /**
     * Default value length passed to outputSqlQuery unless a maxvaluelen statement overrides it.
     */
    private int m_maxValueLength = 100;

    private DatabaseType m_expectedDatabaseType = null;

    /**
     * Bounds of the accepted version range, four parts each; they stay 0 unless a version
     * statement sets them.
     */
    private int m_fromV1;
    private int m_fromV2;
    private int m_fromV3;
    private int m_fromV4;
    private int m_toV1;
    private int m_toV2;
    private int m_toV3;
    private int m_toV4;

    /**
     * Queues filled by parseStatements and emptied by the getNext methods; they are null until the
     * first parse.
     */
    private List<String> m_sqlStatements = null;
    private List<String> m_sqlPlanStatements = null;
    private List<String> m_autoSqlPlanStatements = null;
    private boolean m_collectDbInfo;
    private boolean m_collectServerStatus;

    /**
     * The docstore and label parts can't contain this separator, but the SQL part can.
     */
    private static final String STATEMENT_SEPARATOR = ":";

    private static final String INPUT_FILE_STATEMENT_DATABASE = "database";
    private static final String INPUT_FILE_STATEMENT_VERSION = "version";
    private static final String INPUT_FILE_STATEMENT_MAX_ROWS = "maxrows";
    private static final String INPUT_FILE_STATEMENT_MAX_VALUE_LENGTH = "maxvaluelen";
    private static final String INPUT_FILE_STATEMENT_SQL = "sql";
    private static final String INPUT_FILE_STATEMENT_SQL_PLAN = "sqlplan";
    private static final String INPUT_FILE_STATEMENT_DB_INFO = "dbinfo";
    private static final String INPUT_FILE_STATEMENT_SERVER_STATUS = "serverstatus";

    /**
     * Docstore name that runDiagnostics maps to null before calling changeDocstore.
     */
    private static final String GLOBAL_DOCSTORE_ID = "global";


    /**
     * Registers the class's id string with ClassVersionCache when the class loads.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/diagnosingScript/DiagnosticSqlScript.java#5 $");
    }
}
