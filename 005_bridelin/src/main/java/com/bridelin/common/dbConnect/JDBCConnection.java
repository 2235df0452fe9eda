/*
 * Wraps a driver-level JDBC connection: most Connection calls are forwarded to it, while the
 * wrapper adds pool hooks, transaction flags and a per-connection prepared-statement cache. A
 * static factory picks a database-specific subclass from the configured database type and builds
 * it through reflection from the pool parameters. Subclasses supply statement wrapping, temp-table
 * handling and the LIKE escape clause. Commit and rollback clear the need-to-commit and dirty
 * flags when they succeed; when they fail, they roll back and mark the wrapper invalid. close()
 * hands the connection back to the pool, and only internalClose closes the driver connection. A
 * static registry maps class names to helper classes that hold their SQL; each helper is created
 * on first lookup and kept in a static cache that every connection shares.
 */
package com.bridelin.common.dbConnect;

import com.bridelin.common.CloudStorageLocationImpl;
import com.bridelin.common.ExternalStorageDocstoreWatchdog;
import com.bridelin.common.InternalException;
import com.bridelin.common.MultipleAppServerProgram;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.sql.ExternalStorageDocStoreWatchdogSql;
import com.bridelin.common.sql.MultipleAppServerProgramsSql;
import com.bridelin.common.sql.StorageLocationImplSql;
import com.bridelin.common.sql.TimedWaitDbLockerSql;
import com.bridelin.fileSystem.ChangeContentTypeScript;
import com.bridelin.fileSystem.FixCorruptBlobSizes;
import com.bridelin.fileSystem.FixInternalPrincipalIDs;
import com.bridelin.fileSystem.NonRemovableFolderFixScript;
import com.bridelin.fileSystem.SystemConsistencyChecker;
import com.bridelin.fileSystem.sql.ChangeContentTypeScriptSql;
import com.bridelin.fileSystem.sql.FixCorruptBlobSizesSql;
import com.bridelin.fileSystem.sql.FixInternalPrincipalIDsSql;
import com.bridelin.fileSystem.sql.InternalFileSystemUtilSql;
import com.bridelin.fileSystem.sql.NonRemovableFolderFixScriptSql;
import com.bridelin.fileSystem.sql.SystemConsistencyCheckerSql;
import com.bridelin.fileSystem.trash.TrashPruningTimerTask;
import com.bridelin.fileSystem.trash.sql.TrashPruningTimerTaskSql;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.security.GrantedAccessBaseUtil;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.ThreadContext;
import com.bridelin.security.api.sql.GrantedAccessBaseSql;
import com.bridelin.security.sql.ManagerCacheSql;
import com.bridelin.storageServer.admin.Statistics;
import com.bridelin.storageServer.admin.api.ExternalStoragePathResolver;
import com.bridelin.storageServer.admin.sql.CriticalErrorSql;
import com.bridelin.storageServer.admin.sql.ExternalStoragePathResolverSql;
import com.bridelin.storageServer.admin.sql.StatisticsSql;
import com.bridelin.storageServer.admin.taskmanager.SqlAgent;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.search.content.IndexManager;
import com.bridelin.storageServer.search.content.IndexSliceImpl;
import com.bridelin.storageServer.search.content.index.config.ChangeIndexParameterReconfigurator;
import com.bridelin.storageServer.search.content.index.config.IndexReconfiguratorBase;
import com.bridelin.storageServer.search.content.index.config.MarkSliceForProductionReconfigurator;
import com.bridelin.storageServer.search.content.index.config.SwitchIndexesToProductionReconfigurator;
import com.bridelin.storageServer.search.content.index.sql.ChangeIndexParameterOperationSql;
import com.bridelin.storageServer.search.content.index.sql.IndexManagerSql;
import com.bridelin.storageServer.search.content.index.sql.IndexOperationBaseSql;
import com.bridelin.storageServer.search.content.index.sql.IndexSliceImplSql;
import com.bridelin.storageServer.search.content.index.sql.MarkSliceForProductionOperationSql;
import com.bridelin.storageServer.search.content.index.sql.ReconfigureOperationSql;
import com.bridelin.storageServer.search.engine.IndexUnorphaner;
import com.bridelin.storageServer.search.engine.IndexingRequestManager;
import com.bridelin.storageServer.search.engine.sql.IndexUnorphanerSql;
import com.bridelin.storageServer.search.engine.sql.IndexingQueueManagerSql;
import com.bridelin.storageServer.search.engine.sql.IndexingRequestManagerSql;
import com.bridelin.storageServer.webApplication.sql.WebApplicationModuleSql;
import com.bridelin.util.LRU.LRUCacheEntry;
import com.bridelin.util.PeriodicLogger;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.docflow.TemplateManager;
import com.bridelin.workflow.api.security.WorkflowStandardSecurityManager;
import com.bridelin.workflow.docflowjet.sql.TemplateManagerSql;
import com.bridelin.workflow.jetengine.TimerManager;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.jetengine.definitions.AdvancedDefinitionStorage;
import com.bridelin.workflow.jetengine.definitions.DefinitionStorage;
import com.bridelin.workflow.jetengine.definitions.sql.AdvancedDefinitionStorageSql;
import com.bridelin.workflow.jetengine.definitions.sql.DefinitionStorageSql;
import com.bridelin.workflow.jetengine.instances.ExecutionPointer;
import com.bridelin.workflow.jetengine.instances.Task;
import com.bridelin.workflow.jetengine.instances.Workflow;
import com.bridelin.workflow.jetengine.instances.sql.ExecutionPointerSql;
import com.bridelin.workflow.jetengine.instances.sql.TaskSql;
import com.bridelin.workflow.jetengine.instances.sql.WorkflowSql;
import com.bridelin.workflow.jetengine.sql.TimerManagerSql;
import com.bridelin.workflow.jetengine.sql.VariableStorageSql;
import com.bridelin.workflow.jetengine.tabdefs.DefinitionDbLoader;
import com.bridelin.workflow.jetengine.tabdefs.DefinitionDbRemover;
import com.bridelin.workflow.jetengine.tabdefs.DefinitionDbStorage;
import com.bridelin.workflow.jetengine.tabdefs.sql.DefinitionDbLoaderSql;
import com.bridelin.workflow.jetengine.tabdefs.sql.DefinitionDbRemoverSql;
import com.bridelin.workflow.jetengine.tabdefs.sql.DefinitionDbStorageSql;
import com.bridelin.workflow.security.GlobalUserCacheManager;
import com.bridelin.workflow.security.sql.GlobalUserCacheManagerSql;
import com.bridelin.workflow.security.sql.WorkflowSecurityManagerSql;
import com.bridelin.workflow.upgrade.migrate71to72.PrincipalIdUpgrader72;
import com.bridelin.workflow.upgrade.migrate71to72.SearchUpgrade;
import com.bridelin.workflow.upgrade.migrate71to72.sql.PrincipalIdUpgrader72Sql;
import com.bridelin.workflow.upgrade.migrate71to72.sql.SearchUpgradeSql;
import com.bridelin.workflow.util.DeadlockLogger;
import com.bridelin.workflow.util.LostWFVariables;
import com.bridelin.workflow.util.sql.LostWFVariablesSql;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Executor;

/**
 * An abstract java representation of a single jdbc connection to a database.  All jdbc classes used by the system should
 * be represented in this class and all database-specific connections should inherit from this class.
 *
 */
public abstract class JDBCConnection implements Connection {

    /**
     * Created on first use by getLogger, which is synchronized so that concurrent first calls
     * build only one logger. In this class it only carries the warnings from setSqlAgent.
     */
    private static PeriodicLogger	m_logger	=	null;

    /**
     * Map of class names of objects that maintain their own sql representaion and the name of the class that contains
     * their sql objects.
     */
    private static Map<String, String>	m_sqlClassNames = init();

    protected long m_locked;

    protected long m_created;

    /**
     * Unique ID of the connection within the connection pool.
     */
    protected int m_poolID;

    /**
     * String form of the pool ID, returned by getPoolID().
     */
    protected String m_poolIDString;

    /**
     * Precision and digit count of the score column in the temp table.
     */
    public static final int TEMP_TABLE_SCORE_COLUMN_PRECISION  = 15;
    public static final int TEMP_TABLE_SCORE_COLUMN_DIGITS_COUNT = 24;

    /**
     * One GMT calendar per connection, built with the instance. getGMTCalendar returns this same
     * mutable object on every call, so a caller that changes its fields changes them for the next
     * caller on this connection.
     */
    private Calendar		m_gmtCal	=	Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    /**
     * Runs once at class initialization, after m_sqlClassNames has been built by init() and before
     * m_sqlClasses is created, since static initializers run in textual order. It passes a fixed
     * identifier string to ClassVersionCache.addClass.
     */
    static
    {
        com.bridelin.common.api.ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/JDBCConnection.java#164 $" );
    } // static

    /**
     * Cache of instantiated sql classes, keyed by the name of the class they serve.
     */
    private static Map<String, Object> m_sqlClasses = new Hashtable<String, Object>( 101 );

    /**
     * Statement cache enabled flag.
     *
     */
    private boolean m_statementCacheEnabled = false;

    /**
     * Specifies whether this JDBCConnection is still usable; cleared when a commit or rollback fails.
     *
     */
    private boolean	m_valid	=	true;

    /**
     * The underlying jdbc connection.
     */
    protected Connection m_conn;

    /**
     * Stack trace text supplied through the protected setStacktrace and read back by
     * getStacktrace. Nothing in this class fills it in by itself.
     */
    private String m_lockedStacktrace;
    /**
     * Thread ID recorded through the protected setThreadId and exposed by getThreadId. Like the
     * stack trace, this class only stores it and never checks it.
     */
    private long   m_threadId;

    /**
     * Raised by prepareCall and by setNeedToCommit(true). Lowered by setNeedToCommit(false) or by
     * a successful commit or rollback. A failed commit or rollback leaves it as it was and clears
     * m_valid instead.
     */
    protected boolean m_needToCommit = false;
    /**
     * Statements keyed by SQL text. createStatement and prepareStatement consult it only while the
     * statement cache flag is on, and they remove the entry they use, so a statement that has been
     * handed out is no longer in the cache while the caller holds it.
     */
    protected JDBCPreparedStatementCache m_preparedStatements = new JDBCPreparedStatementCache(100);
    protected boolean m_dead = false;

    /**
     * Set by the package-private markAsDirty and reported by isDirty. Cleared together with
     * m_needToCommit after a successful commit or rollback, and left set if either one fails.
     */
    private boolean m_connectionDirty = false;
    /**
     * Starts as the not-connected agent rather than null, so getSqlAgent returns an agent until
     * someone calls setSqlAgent(null).
     */
    private SqlAgent m_sqlAgent = SqlAgent.getNotConnectedAgent();
    /**
     * Seconds, with -1 as the default. Only -1, zero and positive values get past
     * setTimeoutForSelectQueries, and this class stores the value without applying it to any
     * statement itself.
     */
    private int m_timeout = -1;

    public void setTimeoutForSelectQueries(int p_timeoutInSeconds) throws InternalException{
        // Rejects every negative value except -1. For example, -1, 0 and 30 are stored, while -2
        // throws an InternalException whose message names the rejected value, and m_timeout keeps
        // its previous value.
        if(p_timeoutInSeconds < 0 && p_timeoutInSeconds != -1){
            throw new InternalException("Query timeout value "+p_timeoutInSeconds+" not allowed");
        }
        m_timeout = p_timeoutInSeconds;
    }

    public int getTimeoutForSelectQueries(){
        return m_timeout;
    }

    /**
     * Swaps the agent that tracks the query running on this connection. A warning goes through the
     * periodic logger when the swap happens while the old agent still reports a query, and the new
     * agent is stored whatever the checks find, including null.
     */
    public void setSqlAgent(SqlAgent p_agentToUse){
        // First warning case: the old agent has a query in flight and the new agent is null. For
        // example, old query Q with p_agentToUse == null logs the nulling warning.
        if(m_sqlAgent != null && m_sqlAgent.getCurrentlyExecutedQuery() != null  &&  p_agentToUse == null){
            getLogger().log(36, "JDBCConnection:92",
                            "Warning: Nulling agent in the middle of a query: ", true);
        }

        // Second warning case: both agents exist and the new agent's current query differs from
        // the old one's. With old query Q, a new agent reporting Q logs nothing, one reporting R
        // logs the replacement warning, and one reporting no query also logs it, since
        // Q.equals(null) is false.
        if(m_sqlAgent != null && m_sqlAgent.getCurrentlyExecutedQuery() != null &&
           p_agentToUse != null && !m_sqlAgent.getCurrentlyExecutedQuery().equals(p_agentToUse.getCurrentlyExecutedQuery())){
            getLogger().log(36, "JDBCConnection:102",
                            "Warning: Replacing agent in the middle of a query", true);
        }

        m_sqlAgent = p_agentToUse;
    }

    public SqlAgent getSqlAgent(){
        return m_sqlAgent;
    }

    /**
     * Off by default. While it is off, createStatement and prepareStatement always ask the driver
     * for a new statement and never touch m_preparedStatements.
     */
    public void setStatementCacheEnabled(boolean p_statementCacheEnabled) {
        m_statementCacheEnabled = p_statementCacheEnabled;
    }

    public boolean isBridelinStatementCacheEnabled() {
        return m_statementCacheEnabled;
    }

    /**
     * Returns whether this JDBCConnection is still valid.
     *
     */
    public boolean	isValid() { return m_valid; }

    /**
     * Returns the pool ID string of this connection.
     *
     */
    public String	getPoolID() { return m_poolIDString; }

    /**
     * Creates a connection
     */
    public static JDBCConnection getConnectionFromPoolParameters( PoolParameters p_poolParameters, int p_poolInstanceID ) throws InternalException
    {
        String				l_connectionClassName;
        Constructor<?>				l_cons = null;

        // The subclass is chosen by comparing the configured type name with InstallerUtil's names
        // for type indexes 0, 1 and 2, which map to the three subclass names below in that order.
        // String.equals makes the match exact and case-sensitive.
        String	l_databaseType = p_poolParameters.getDBType();
        if (l_databaseType.equals(InstallerUtil.getDatabaseTypeName(0)))
        {
            l_connectionClassName = "com.bridelin.common.dbConnect.postgresql.PostgresqlJDBCConnection";
        }
        else if (l_databaseType.equals(InstallerUtil.getDatabaseTypeName(1)))
        {
            l_connectionClassName = "com.bridelin.common.dbConnect.oracle.OracleJDBCConnection";
        }
        else if (l_databaseType.equals(InstallerUtil.getDatabaseTypeName(2)))
        {
            l_connectionClassName = "com.bridelin.common.dbConnect.mssql.MssqlJDBCConnection";
        }
        else
        {
            // Any other type name, for example one that differs only in letter case from
            // InstallerUtil's name, stops here before any reflection happens.
            throw new InternalException( "Invalid database type '" + l_databaseType + "'" );
        }

        try {
            // Loading by name means only the chosen subclass is loaded. A subclass name that
            // cannot be found on the classpath ends up as the JDBCConnection:30 error.
            Class l_connectionClass = Class.forName( l_connectionClassName );

            Class[] l_params = null;
            l_params = new Class[5];
            l_params[0] = Class.forName( "java.lang.String" );
            l_params[1] = Class.forName( "java.lang.Integer" );
            l_params[2] = Class.forName( "java.lang.String" );
            l_params[3] = Class.forName( "java.lang.String" );
            l_params[4] = Class.forName( "java.lang.String" );

            // getConstructor finds only a public constructor whose parameter types are exactly
            // (String, Integer, String, String, String). A subclass that declares int instead of
            // Integer as the second parameter raises NoSuchMethodException, reported as
            // JDBCConnection:10.
            l_cons = l_connectionClass.getConstructor( l_params );

        } catch ( NoSuchMethodException l_nsme) {
            // Each lookup failure gets its own code: 10 for a missing constructor, 20 when a
            // security check blocks reflection, and 30 for a class that cannot be found.
            throw new InternalException( "JDBCConnection:10", l_nsme );
        } catch ( SecurityException l_se ) {
            throw new InternalException( "JDBCConnection:20", l_se );
        } catch ( ClassNotFoundException l_cnfe ) {
            throw new InternalException( "JDBCConnection:30", l_cnfe );
        }

        // second, create the new object
        try {

            Object[] l_initParam = null;
            l_initParam = new Object[5];
            // Arguments follow the constructor's parameter order: pool ID, this instance's number
            // within the pool boxed as an Integer, JDBC URL, user name and password.
            l_initParam[0] = p_poolParameters.getPoolID();
            l_initParam[1] = Integer.valueOf(p_poolInstanceID);
            l_initParam[2] = p_poolParameters.getJDBCConnectionURL();
            l_initParam[3] = p_poolParameters.getDBUserName();
            l_initParam[4] = p_poolParameters.getDBPassword();

            // Any exception thrown inside the subclass constructor arrives wrapped in an
            // InvocationTargetException, handled by the last catch below.
            return (JDBCConnection)l_cons.newInstance( l_initParam );

        } catch ( InstantiationException l_ie ) {
            // Failures while invoking the constructor use the JDBCConnectionPool:160 to :190
            // codes. Only the InvocationTargetException case adds connection details to the
            // message.
            throw new InternalException( "JDBCConnectionPool:160", l_ie );
        } catch ( IllegalAccessException l_iae ) {
            throw new InternalException( "JDBCConnectionPool:170", l_iae );
        } catch ( IllegalArgumentException l_iare ) {
            throw new InternalException( "JDBCConnectionPool:180", l_iare );
        } catch ( InvocationTargetException l_ite ) {
            // The message holds the target exception's own message, the pool ID, the user name and
            // the URL, but not the password given to the constructor. The target exception, not
            // the reflection wrapper, becomes the cause.
            throw new InternalException(
                "JDBCConnectionPool:190 - (" + l_ite.getTargetException().getMessage() + ") " +
                "InvocationTargetException: check database configuration settings for store '" + p_poolParameters.getPoolID() +
                    "', DB username '" + p_poolParameters.getDBUserName() +
                    "', at URL " + p_poolParameters.getJDBCConnectionURL(),
                l_ite.getTargetException() );
        }
    } // getConnectionFromPoolParameters()



    /**
     * Wraps the given jdbc prepared statement in the database-specific implementation.
     *
     * @param p_pstmt The jdbc.PreparedStatement object to create this class from.
     */
    protected abstract PreparedStatement createPreparedStatement( PreparedStatement p_pstmt, String p_sql, JDBCConnection p_conn );

    /**
     * The result set must be a JDBCResultSet, or the cast throws ClassCastException. The wrapper
     * is tied to this connection and to the given statement.
     */
    public JDBCResultSetWrapper getJDBCResultSetWrapper(Statement stmt, ResultSet resultSet) {
        return new JDBCResultSetWrapper(stmt, (JDBCResultSet) resultSet, this);
    }

    /**
     * Returns the cached sql helper object for the class name passed in, loading it if needed.
     */
    public Object sqlClassLookup( String p_className ) throws InternalException
    {
        // is there a sql methods object for this class name already?
        Object l_return = m_sqlClasses.get( p_className );

        // Miss path: loadClass builds the helper and stores it in the shared static cache, so
        // later lookups for the same name from any connection return that stored instance.
        if ( l_return == null )
        {
            l_return = loadClass( p_className );
        }

        return l_return;
    } // sqlClassLookup()

    /**
     * Prepares a temp table for use.
     * @param p_tableName The utility table that was chosen for use in this particular instance.
     * @return the name of the utility table that was chosen for use in this particular instance.
     * @throws InternalException
     */
    public abstract String initializeTemporaryTable( String p_tableName ) throws InternalException;

    /**
     * Cleans up a temp table that was previously initialized by calling initializeTemporaryTable() on this object.
     * @param p_tableName The utility table that was previously initialialized by calling
     *                    initializeTemporaryTable() on this object.
     * @throws InternalException
     */
    public abstract void cleanupTemporaryTable( String p_tableName ) throws InternalException;

    // Statement interface

    /**
     * @see java.sql.Connection#createStatement
     */
    public Statement createStatement() throws SQLException {
        Statement stmt = null;
        // With the cache on, a plain Statement is served as a prepared statement for the empty SQL
        // string, so it uses the cache entry keyed by "" like any other SQL text.
        if(isBridelinStatementCacheEnabled()) {
            // remove rather than get takes the cached statement out of the cache while the caller
            // uses it. Two createStatement calls in a row, with nothing re-adding the "" entry in
            // between, get two different statements.
            LRUCacheEntry e = m_preparedStatements.remove("");
            if (e == null) {
                // createPreparedStatement must return a JDBCPreparedStatement, because the result
                // is cast to that type for the cursor trace before it is returned.
                stmt = createPreparedStatement(m_conn.prepareStatement(""), "", this);
            } else {
                stmt = (PreparedStatement)(e.getObject());
            }
        } else {
            stmt = createPreparedStatement(m_conn.prepareStatement(""), "", this);
        }
        ((JDBCPreparedStatement)stmt).doOpenCursorsTrace();
        return stmt;
    }

    /**
     * @see java.sql.Connection#createStatement
     */
    public Statement createStatement(int p_type, int p_concurrency) throws SQLException {
        // Throws an unchecked RuntimeException rather than SQLException, so callers that catch
        // only SQLException will not intercept it.
        throw new RuntimeException("NOT IMPLEMENTED");
    }

    /**
     * Creates a plain, non-prepared statement on the underlying connection.
     */
    public Statement createNonPreparedStatementForSpecialPurpose() throws SQLException {

        // Returns the driver's own Statement. Unlike createStatement, it is not wrapped through
        // createPreparedStatement, not cached and not traced for open cursors.
        return m_conn.createStatement();

    }


    /**
     * @see java.sql.Connection#prepareStatement
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        PreparedStatement stmt;
        if(isBridelinStatementCacheEnabled()) {
            // Example with the cache on: a cached statement for "SELECT 1" is removed and
            // returned. A second prepareStatement("SELECT 1") before that entry is back in the
            // cache finds nothing and prepares a new statement on the driver.
            LRUCacheEntry e = m_preparedStatements.remove(sql);
            if (e == null) {
                stmt = createPreparedStatement(m_conn.prepareStatement(sql), sql, this);
            } else {
                stmt = (PreparedStatement)(e.getObject());
            }
        } else {
            // With the cache off, every call prepares a new driver statement and wraps it through
            // the subclass.
            stmt = createPreparedStatement(m_conn.prepareStatement(sql), sql, this);
        }
        ((JDBCPreparedStatement)stmt).doOpenCursorsTrace();
        return stmt;
    }

    /**
     * @see java.sql.Connection#prepareStatement
     */
    public PreparedStatement prepareStatement(String sql, int p_type, int p_concurrency) throws SQLException {
        // Unchecked like the other two-argument variant, unlike the SQLException thrown by the
        // holdability and generated-key variants further down.
        throw new RuntimeException("NOT IMPLEMENTED");
    }

    /**
     * @see java.sql.Connection#prepareCall
     */
    public CallableStatement prepareCall(String sql) throws SQLException {
        // The SQL text and the calling thread are logged only when SQL request tracing is on.
        if (XSSLog.m_bSqlReqTrace) {
            XSSLog.log(32, "JDBCConnection:228", toString() + " " + Thread.currentThread().toString() + " - " + sql);
        }
        m_needToCommit = true; // conservatively assume the call modifies data
        // Returns the driver's CallableStatement as it is: it is neither wrapped nor cached, and
        // no cursor tracing applies to it.
        return m_conn.prepareCall(sql);
    }

    /**
     * @see java.sql.Connection#prepareCall
     */
    public CallableStatement prepareCall(String sql, int p_type, int p_concurrency) throws SQLException {
        throw new RuntimeException("NOT IMPLEMENTED");
    }

    /**
     * @see java.sql.Connection#nativeSQL
     */
    public String nativeSQL(String sql) throws SQLException {
        return m_conn.nativeSQL(sql);
    }

    /**
     * @see java.sql.Connection#setAutoCommit
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Passed straight to the driver. When close() hands the connection back to the pool it
        // turns autocommit off again, so a true setting does not carry over into the pool.
        m_conn.setAutoCommit(autoCommit);

    }

    /**
     * @see java.sql.Connection#getAutoCommit
     */
    public boolean getAutoCommit() throws SQLException {
        return m_conn.getAutoCommit();
    }

    /**
     * @see java.sql.Connection#commit
     */
    public void commit() throws SQLException {
        try {

            if ( XSSLog.m_bSqlReqTrace || XSSLog.m_bJdbcConnPoolTrace ) {
                XSSLog.log( 32, "JDBCConnection:214", "Committing " + toString() + " in " + Thread.currentThread().toString() );
            }

            // With deadlock debugging enabled, the transaction is reported as ended successfully
            // before the driver commit runs. If the commit then fails, the catch block reports it
            // again as ended without success.
            if(com.bridelin.workflow.util.DeadlockLogger.ALLOW_DEADLOCK_DEBUGGING){
                DeadlockLogger.endTransaction(this, true);
            }
            // The flags are cleared only after the driver commit returns, so a failed commit
            // leaves m_needToCommit and m_connectionDirty set.
            m_conn.commit();
            m_needToCommit = false; // Set this to false since we just committed
            m_connectionDirty = false;

        } catch (SQLException l_se) {

            // Failure path: roll back the failed transaction and ignore any rollback failure apart
            // from an optional trace line. Then mark this wrapper invalid and rethrow the commit's
            // exception, not the rollback's.
            try {
                if(com.bridelin.workflow.util.DeadlockLogger.ALLOW_DEADLOCK_DEBUGGING){
                    DeadlockLogger.endTransaction(this, false);
                }
                m_conn.rollback();
            } catch ( SQLException l_sqle ) {
                if ( XSSLog.m_bJdbcConnPoolTrace ) {
                    XSSLog.log(14, "JDBCConnection:228", "SQLException on rollback of failed commit on connection - " + m_conn);
                }
            }

            // From here on isValid() returns false for the rest of this object's life. Nothing in
            // this class sets m_valid back to true.
            m_valid = false;
            throw l_se;

        }

    } // commit()

    /**
     * @see java.sql.Connection#rollback
     */
    public void rollback() throws SQLException {
        try {

            // Same order as commit: optional trace, deadlock-logger report, driver call, and then
            // both flags are cleared, but only if the driver rollback succeeds.
            if ( XSSLog.m_bSqlReqTrace || XSSLog.m_bJdbcConnPoolTrace ) {
                XSSLog.log( 32, "JDBCConnection:255", "Rolling back " + toString() + " in " + Thread.currentThread().toString() );
            }

            if(com.bridelin.workflow.util.DeadlockLogger.ALLOW_DEADLOCK_DEBUGGING){
                DeadlockLogger.endTransaction(this, false);
            }
            m_conn.rollback();
            m_needToCommit = false; // Set this to false since we just rolled back
            m_connectionDirty = false;

        } catch (SQLException l_se) {

            // A failed rollback is retried once. If the retry also fails, its exception is dropped
            // and, after the wrapper is marked invalid, the first exception is rethrown.
            try {
                if(com.bridelin.workflow.util.DeadlockLogger.ALLOW_DEADLOCK_DEBUGGING){
                    DeadlockLogger.endTransaction(this, false);
                }
                m_conn.rollback();
            } catch ( SQLException l_sqle ) {
                if ( XSSLog.m_bJdbcConnPoolTrace ) {
                    XSSLog.log(14, "JDBCConnection:263", "SQLException on rollback of failed rollback on connection - " + m_conn);
            }
            }

            m_valid = false;
            throw l_se;

        }

    } // rollback()

    /**
     * @see java.sql.Connection#close
     */
    public void close() throws SQLException {
        // The hand-back to the pool happens only when the current thread has no ThreadContext. If
        // one is present, this method returns without touching the connection or its autocommit
        // mode.
        if(ThreadContext.getThreadContext() == null) {
            try {
                // The connection goes back to the pool and therefore must be returned to a known state

                if(m_conn.getAutoCommit()) {
                    // Autocommit is switched off before the hand-back, so the connection goes back
                    // to the pool in manual-commit mode whatever a caller set with setAutoCommit.
                    m_conn.setAutoCommit(false);
                }
                JDBCConnectionPool.returnConnection(this);
            } catch (InternalException l_ie) {
                // The pool's InternalException becomes an SQLException carrying only its message,
                // to fit the Connection.close signature.
                throw new SQLException(l_ie.getMessage());
            }
        }
    } // close()

    /**
     * Closes the underlying jdbc.Connection
     */
    public void internalClose() throws SQLException
    {
        // Only an open connection is rolled back, which discards its uncommitted work. close() on
        // the driver connection is called either way.
        if ( !m_conn.isClosed() )
        {
            if(com.bridelin.workflow.util.DeadlockLogger.ALLOW_DEADLOCK_DEBUGGING){
                DeadlockLogger.endTransaction(this, false);
            }
            m_conn.rollback();
        }
        m_conn.close();
    } // internalClose()

    /**
     * @see java.sql.Connection#isClosed
     */
    public boolean isClosed() throws SQLException {
        // Reports only the driver connection's state; m_valid and the pool's view of this wrapper
        // are separate.
        return m_conn.isClosed();
    }

    /**
     * @see java.sql.Connection#getMetaData
     */
    public DatabaseMetaData getMetaData() throws SQLException {
        return m_conn.getMetaData();
    }

    /**
     * @see java.sql.Connection#setReadOnly
     */
    public void setReadOnly(boolean readOnly) throws SQLException {
        m_conn.setReadOnly(readOnly);
    }

    /**
     * @see java.sql.Connection#isReadOnly
     */
    public boolean isReadOnly() throws SQLException {
        return m_conn.isReadOnly();
    }

    /**
     * @see java.sql.Connection#setCatalog
     */
    public void setCatalog(String catalog) throws SQLException {
        m_conn.setCatalog(catalog);
    }

    /**
     * @see java.sql.Connection#getCatalog
     */
    public String getCatalog() throws SQLException {
        return m_conn.getCatalog();
    }

    /**
     * @see java.sql.Connection#setTransactionIsolation
     */
    public void setTransactionIsolation(int level) throws SQLException {
        m_conn.setTransactionIsolation(level);
    }

    /**
     * @see java.sql.Connection#getTransactionIsolation
     */
    public int getTransactionIsolation() throws SQLException {
        return m_conn.getTransactionIsolation();
    }

    /**
     * @see java.sql.Connection#getWarnings
     */
    public SQLWarning getWarnings() throws SQLException {
        return m_conn.getWarnings();
    }

    /**
     * @see java.sql.Connection#clearWarnings
     */
    public void clearWarnings() throws SQLException {
        m_conn.clearWarnings();
    }

    /**
     * @see java.sql.Connection#getTypeMap
     */
    public Map<String,Class<?>> getTypeMap() throws SQLException {
        return m_conn.getTypeMap();
    }

    /**
     * Flags this connection as needing a commit when it is returned to the pool.  Use this if you are partially
     * through a transaction which needs to be committed at some future point.
     */
    public void setNeedToCommit(boolean p_value) {
        m_needToCommit = p_value;
    }

    /**
     * @see setNeedToCommit
     */
    public boolean getNeedToCommit() {
        return m_needToCommit;
    }

    public void setHoldability(int holdability) throws SQLException {
        // The holdability, savepoint and generated-key methods here all throw a checked
        // SQLException instead of delegating, so none of these features can be used through this
        // wrapper.
        throw new SQLException("Not Implimented");
    }
    public int getHoldability() throws SQLException {
        throw new SQLException("Not Implimented");
    }
    public Savepoint setSavepoint() throws SQLException {
        throw new SQLException("Not Implimented");
    }
    public Savepoint setSavepoint(String name) throws SQLException {
        throw new SQLException("Not Implimented");
    }
    public void rollback(Savepoint savepoint) throws SQLException {
        throw new SQLException("Not Implimented");
    }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new SQLException("Not Implimented");
    }
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new SQLException("Not Implimented");
    }
    public PreparedStatement prepareStatement(String sql, int resultSetType,int resultSetConcurrency, int resultSetHoldability ) throws SQLException {
        throw new SQLException("Not Implimented");
    }
    public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException {
        throw new SQLException("Not Implimented");
    }
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLException("Not Implimented");
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLException("Not Implimented");
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw new SQLException("Not Implimented");
    }

    public Calendar getGMTCalendar() {
        return m_gmtCal;

    }
    public String getStacktrace() {
        return m_lockedStacktrace;
    }

    protected void setStacktrace(String p_stacktrace) {
        // Protected, so only subclasses and classes in this package can record the stack trace
        // that getStacktrace exposes.
        m_lockedStacktrace = p_stacktrace;
    }

    /**
     * Sets the thread ID recorded for this connection.
     *
     * @param p_threadId
     */
    protected void setThreadId(long p_threadId) {
        m_threadId = p_threadId;
    }

    public long getThreadId() {
        return m_threadId;
    }

    /**
     * JDBC 4.0 methods are below.
     */

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        // The JDBC 4.0 creators and client-info calls are forwarded to the driver connection
        // unchanged. They return the driver's own objects, not objects wrapped by this class.
        return m_conn.createArrayOf(typeName, elements);
    }

    public Blob createBlob() throws SQLException {
        return m_conn.createBlob();
    }

    public Clob createClob() throws SQLException {
        return m_conn.createClob();
    }

    public NClob createNClob() throws SQLException {
        return m_conn.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException {
        return m_conn.createSQLXML();
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return m_conn.createStruct(typeName, attributes);
    }

    public Properties getClientInfo() throws SQLException {
        return m_conn.getClientInfo();
    }

    public String getClientInfo(String name) throws SQLException {
        return m_conn.getClientInfo(name);
    }

    /**
     * Asks the driver whether its connection is still alive within the timeout. This differs from
     * isValid() without arguments, which only reports whether a commit or rollback through this
     * wrapper has failed.
     */
    public boolean isValid(int timeout) throws SQLException {
        return m_conn.isValid(timeout);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        m_conn.setClientInfo(properties);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        m_conn.setClientInfo(name, value);
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        m_conn.setTypeMap(map);
    }

    /**
     * Both wrapper checks go straight to the driver connection instead of looking at this class's
     * own type.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return m_conn.isWrapperFor(iface);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return m_conn.unwrap(iface);
    }

    /**
     * Method for binding the right type to varchar variables
     */
    public String getVarcharStmtParam(Column p_column) throws SQLException {
        // by default, simply return a question mark
        return " ? ";
    }

    /**
     * Escapes the part of a LIKE string that applies.
     *
     * @see getEscapeClause
     */
    public String escapeLikeString(String p_string)
    {
        // Uses the standard escaping from JDBCUtil. Subclasses can override it, and
        // getEscapeClause supplies the matching clause for their database.
        return JDBCUtil.escapeStandardLikeString(p_string);
    } // escapeLikeString()

    /**
     * Handles the clause at the end of a LIKE process.  This method should be implemented by the database-specific
     * classes to handle the right escape clause for the database being used.
     */
    public abstract String getEscapeClause();

    /**
     * Gets the concatenation operator used by the database.
     */
    public String getConcatCharacter()
    {
        // Default SQL concatenation operator. A subclass whose database uses another operator can
        // override this method.
        return "||";
    } // getConcatCharacter()

    /**
     * Returns if an object in this connection has been changed or not
     *
     */
    public boolean isDirty()
    {
        // Unlike getNeedToCommit, this flag cannot be set by public callers: only markAsDirty sets
        // it, and only a successful commit or rollback clears it.
        return m_connectionDirty;
    } // isDirty()

    /**
     * Marks this connection as having uncommitted changes; cleared on commit or rollback.
     */
    void markAsDirty()
    {
        // Package-private, so only classes in this package can mark the connection as dirty.
        m_connectionDirty = true;
    } // markAsDirty()

    // ===== JDBC 4.1 methods below =====

    public void setNetworkTimeout(Executor p_executor, int p_millis) throws SQLException {
        // The JDBC 4.1 network-timeout, abort and schema calls go to the driver connection without
        // extra bookkeeping. In particular, abort changes neither m_valid nor the pool's state in
        // this class.
        m_conn.setNetworkTimeout(p_executor, p_millis);
    }

    public int getNetworkTimeout() throws SQLException {
        return m_conn.getNetworkTimeout();
    }

    public void abort(Executor p_executor) throws SQLException {
        m_conn.abort(p_executor);
    }

    public void setSchema(String p_schema) throws SQLException {
        m_conn.setSchema(p_schema);
    }

    public String getSchema() throws SQLException {
        return m_conn.getSchema();
    }

    /**
     * Rolls back and closes the underlying connection if it is still open.
     */
    protected void finalize() throws Throwable {
        // Runs when the garbage collector finalizes an unreachable wrapper. A driver connection
        // that is still open is rolled back and closed; an SQLException on the way is logged only
        // when info logging is on, and then super.finalize() runs.
        try {
            if (m_conn != null && !m_conn.isClosed()) {
                if(com.bridelin.workflow.util.DeadlockLogger.ALLOW_DEADLOCK_DEBUGGING){
                    DeadlockLogger.endTransaction(this, false);
                }
                m_conn.rollback();
                m_conn.close();
            }
        } catch (SQLException l_se) {
            if (XSSLog.m_bInfo) {
                XSSLog.logException(15, "JavaConnection:1010", l_se);
            }
        }
        super.finalize();
    }

    /**
     * Instantiates and caches the sql class registered for the class name passed in.
     *
     * @param p_className fully qualified name of the class whose sql class is wanted.
     */
    private static Object loadClass( String p_className ) throws InternalException {
        // Called on a cache miss. It builds one instance of the registered helper class and stores
        // it in m_sqlClasses under the served class name.
        Object l_return = null;
        try {

            // give the JDBCConnection the correct name to use for the class passed in
            String l_sqlClassName = m_sqlClassNames.get(p_className);
            // A name absent from m_sqlClassNames leaves l_return null and falls through to the
            // not-found error below.
            if ( l_sqlClassName != null )
            {
                // Class.newInstance needs an accessible no-argument constructor on the helper
                // class. Any failure here, including a ClassNotFoundException for a helper name
                // that does not resolve, is caught below.
                l_return = Class.forName(l_sqlClassName).newInstance();
            }

            // no sql class registered for this name
            if ( l_return == null )
            {
                // This InternalException is itself caught by the catch (Exception) below, so
                // callers receive the JDBCConnection:50 exception with this one as its cause.
                throw new InternalException( "JDBCConnection:40 -- class name '" + p_className + "' not found" );
            }

            // Keyed by the served class name, not the helper's, so two names mapped to the same
            // helper class each get their own instance.
            m_sqlClasses.put( p_className, l_return );

        } catch ( Exception l_e ){
            throw new InternalException( "JDBCConnection:50", l_e );
        }

        return l_return;
    } // loadClass()

    private static Map<String,String> init() {
        // Built once during static initialization and assigned to m_sqlClassNames; after that,
        // loadClass is its only reader. Keys are the exact strings that callers pass to
        // sqlClassLookup, and several keys share one helper class.
        Map<String, String> l_hash = new HashMap<String, String>(101);

        // map class names to the names of their sql classes
        l_hash.put( "com.bridelin.common.api.Language","com.bridelin.common.api.sql.LanguageSql" );
        l_hash.put( "com.bridelin.common.api.Timezone","com.bridelin.common.api.sql.TimezoneSql" );
        l_hash.put( "com.bridelin.common.ParameterMaster","com.bridelin.common.sql.ParameterMasterSql" );
        l_hash.put( "com.bridelin.common.PrincipalIDCache","com.bridelin.common.sql.PrincipalIDCacheSql" );
        l_hash.put( "com.bridelin.common.SequenceGenerator","com.bridelin.common.sql.SequenceGeneratorSql" );

        // database and document store classes
        l_hash.put( "com.bridelin.common.dbConnect.JDBCConnectionPool","com.bridelin.common.dbConnect.sql.JDBCConnectionPoolSql" );
        // ExternalStorageLocationImpl here and CloudStorageLocationImpl near the end both map to
        // StorageLocationImplSql, each with its own cached instance.
        l_hash.put( "com.bridelin.common.ExternalStorageLocationImpl", "com.bridelin.common.sql.StorageLocationImplSql" );
        // PoolParameters shares JDBCConnectionPoolSql with the JDBCConnectionPool entry above.
        l_hash.put( "com.bridelin.common.dbConnect.PoolParameters", "com.bridelin.common.dbConnect.sql.JDBCConnectionPoolSql" );
        l_hash.put( "com.bridelin.common.VirtualServerImpl",         "com.bridelin.common.sql.VirtualServerImplSql");

        // fileSystem package
        l_hash.put( "com.bridelin.fileSystem.BandwidthUsedListener","com.bridelin.fileSystem.sql.BandwidthUsedListenerSql" );
        l_hash.put( "com.bridelin.fileSystem.BinaryObject","com.bridelin.fileSystem.sql.BinaryObjectSql" );
        l_hash.put( "com.bridelin.fileSystem.CommentImpl","com.bridelin.fileSystem.sql.CommentImplSql" );
        l_hash.put( "com.bridelin.fileSystem.Directory","com.bridelin.fileSystem.sql.DirectorySql" );
        l_hash.put( "com.bridelin.fileSystem.DirectoryEntry","com.bridelin.fileSystem.sql.DirectoryEntrySql" );
        l_hash.put( "com.bridelin.fileSystem.DirectorySizeManagerThread","com.bridelin.fileSystem.sql.DirectorySizeManagerThreadSql" );
        // This thread class uses the same helper class as RecoveryManager further down,
        // RecoveryManagerSql.
        l_hash.put( "com.bridelin.fileSystem.ExternalStorageCheckThread", "com.bridelin.storageServer.admin.sql.RecoveryManagerSql" );
        l_hash.put( "com.bridelin.fileSystem.File","com.bridelin.fileSystem.sql.FileSql" );
        l_hash.put( "com.bridelin.fileSystem.Lock","com.bridelin.fileSystem.sql.LockSql" );
        l_hash.put( "com.bridelin.fileSystem.Revision","com.bridelin.fileSystem.sql.RevisionSql" );
        l_hash.put( "com.bridelin.fileSystem.TopLevelDirectory","com.bridelin.fileSystem.sql.TopLevelDirectorySql" );
        l_hash.put( "com.bridelin.fileSystem.StorageThread","com.bridelin.fileSystem.sql.StorageThreadSql" );
        l_hash.put( "com.bridelin.fileSystem.logger.AccessLogger","com.bridelin.fileSystem.logger.sql.AccessLogSql" );

        // DASL classes
        l_hash.put( "com.bridelin.common.properties.DeadProperty","com.bridelin.common.properties.sql.DeadPropertySql" );
        l_hash.put( "com.bridelin.common.properties.DeadPropertyDefinition","com.bridelin.common.properties.sql.DeadPropertyDefinitionSql" );
        l_hash.put( "com.bridelin.common.properties.Namespace","com.bridelin.common.properties.sql.NamespaceSql" );
        l_hash.put( "com.bridelin.common.properties.InlineView","com.bridelin.common.properties.sql.InlineViewDaslSql" );
        // This key is a package name, not a class name, so a lookup must pass exactly that package
        // string to reach DaslSql.
        l_hash.put("com.bridelin.common.properties", "com.bridelin.common.properties.sql.DaslSql");

        // security package
        l_hash.put("com.bridelin.security.ContextImpl", "com.bridelin.security.sql.ContextImplSql");
        l_hash.put( "com.bridelin.security.PrincipalUtil","com.bridelin.security.sql.PrincipalUtilSql");
        l_hash.put( "com.bridelin.security.api.GlobalGroup",        "com.bridelin.security.api.sql.GlobalGroupSql");
        // Class literals with getName() keep keys and values in step with the real class names,
        // and referring to a class literal does not initialize that class. Unlike the string
        // entries, a renamed class here breaks compilation rather than the lookup.
        l_hash.put(GrantedAccessBaseUtil.class.getName(), GrantedAccessBaseSql.class.getName());
        l_hash.put( "com.bridelin.security.api.UserBase","com.bridelin.security.api.sql.UserBaseSql");
        l_hash.put( "com.bridelin.security.api.SessionManagerBase","com.bridelin.security.api.sql.SessionManagerBaseSql");

        // directoryService package
        l_hash.put( "com.bridelin.storageServer.api.directoryService.Domain","com.bridelin.storageServer.directoryService.sql.DomainSql");


        // permissions
        l_hash.put("com.bridelin.storageServer.permissions.AccessControlEntryImpl", "com.bridelin.storageServer.permissions.sql.AccessControlEntryImplSql");
        l_hash.put( "com.bridelin.storageServer.permissions.TicketImpl","com.bridelin.storageServer.permissions.sql.TicketImplSql");

        // admin classes
        l_hash.put( "com.bridelin.storageServer.admin.api.BandwidthAdministrator","com.bridelin.storageServer.admin.sql.BandwidthAdministratorSql");
        // ServerGroup and DocumentStore share AdminSql, and each gets a separate cached instance.
        l_hash.put( "com.bridelin.storageServer.admin.api.ServerGroup","com.bridelin.storageServer.admin.sql.AdminSql");
        l_hash.put( "com.bridelin.storageServer.admin.api.DocumentStore","com.bridelin.storageServer.admin.sql.AdminSql");
        l_hash.put( "com.bridelin.storageServer.admin.api.Server","com.bridelin.storageServer.admin.sql.ServerSql");
        l_hash.put( "com.bridelin.storageServer.admin.api.RecoveryManager","com.bridelin.storageServer.admin.sql.RecoveryManagerSql");
        l_hash.put( "com.bridelin.storageServer.admin.api.SMBShare","com.bridelin.storageServer.smb.sql.SMBShareSql" );

        // action log package
        l_hash.put( "com.bridelin.storageServer.api.actionLog.ActionLogger","com.bridelin.storageServer.actionLog.sql.ActionLoggerSql");

        // user template package
        l_hash.put( "com.bridelin.storageServer.api.userTemplates.NewUserTemplate","com.bridelin.storageServer.userTemplates.sql.NewUserTemplateSql");
        l_hash.put( "com.bridelin.storageServer.api.userTemplates.DirectoryTemplate","com.bridelin.storageServer.userTemplates.sql.DirectoryTemplateSql");
        l_hash.put( "com.bridelin.storageServer.api.userTemplates.PermissionsTemplate","com.bridelin.storageServer.userTemplates.sql.PermissionsTemplateSql");

        l_hash.put( "com.bridelin.storageServer.notification.EventHistory","com.bridelin.storageServer.notification.sql.EventHistorySql");
        l_hash.put( "com.bridelin.storageServer.notification.SubscriptionManager","com.bridelin.storageServer.notification.sql.SubscriptionManagerSql");

        l_hash.put("com.bridelin.util.api.DigestAuthenticator", "com.bridelin.util.api.sql.DigestAuthenticatorSql");
        l_hash.put("com.bridelin.webdav.dasl.api.DaslStatement", "com.bridelin.webdav.dasl.api.sql.DaslStatementSql");
        l_hash.put("com.bridelin.storageServer.directoryService.LdapServerImpl","com.bridelin.storageServer.directoryService.sql.LdapServerSql");

	    l_hash.put( "com.bridelin.storageServer.search.content.index.MultiAppServerindexLock","com.bridelin.storageServer.search.content.index.sql.IndexLockSql");

	    // classification
	    l_hash.put( "com.bridelin.storageServer.classification.DocumentClassImpl","com.bridelin.storageServer.classification.sql.DocumentClassSql");
        l_hash.put( "com.bridelin.storageServer.classification.properties.DocumentClassPropertyManager","com.bridelin.storageServer.classification.sql.DocumentClassPropertySql");
        l_hash.put( "com.bridelin.storageServer.classification.RetentionScheduleImpl","com.bridelin.storageServer.classification.sql.RetentionScheduleSql");

        //permission templates
        l_hash.put("com.bridelin.storageServer.permissions.AccessControlTemplateImpl", "com.bridelin.storageServer.permissions.sql.AccessControlTemplateSql");
        l_hash.put("com.bridelin.storageServer.permissions.AccessControlTemplateEntryImpl", "com.bridelin.storageServer.permissions.sql.AccessControlTemplateEntrySql");

        //Directory Service Template Selector
        l_hash.put("com.bridelin.storageServer.api.directoryService.MappingNewUserTemplateSelector", "com.bridelin.storageServer.directoryService.sql.MappingNewUserTemplateSelectorSql");

     	l_hash.put( "com.bridelin.storageServer.properties.api.PropertyDefinitionValidator","com.bridelin.storageServer.properties.sql.PropertyDefinitionValidatorSql");

        l_hash.put( "com.bridelin.storageServer.classification.ExpiredEntriesReportImpl","com.bridelin.storageServer.classification.sql.ExpiredEntriesReportSql");

        l_hash.put("com.bridelin.storageServer.directoryService.util.GroupPrincipalUtil", "com.bridelin.storageServer.directoryService.util.sql.GroupPrincipalUtilSql");

        // role ability classes
        l_hash.put("com.bridelin.storageServer.security.roles.RoleImpl",       "com.bridelin.storageServer.security.roles.sql.RoleSql");
        // AbilityImpl and GlobalAbilityImpl share AbilitySql.
        l_hash.put("com.bridelin.storageServer.security.roles.AbilityImpl",    "com.bridelin.storageServer.security.roles.sql.AbilitySql");
        l_hash.put("com.bridelin.storageServer.security.roles.GlobalAbilityImpl",    "com.bridelin.storageServer.security.roles.sql.AbilitySql");
        l_hash.put("com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager", "com.bridelin.storageServer.api.directoryService.sql.DirectoryServicePrincipalManagerSql");

        l_hash.put("com.bridelin.storageServer.recordsManagement.reports.RolesReportImpl", "com.bridelin.storageServer.recordsManagement.reports.sql.RolesReportSql");

        // content parser factory
        l_hash.put("com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryBase", "com.bridelin.storageServer.search.content.parsers.sql.SearchParserFactorySql");

        // Total number of records report
        l_hash.put("com.bridelin.storageServer.recordsManagement.reports.TotalNumberOfRecordsReportImpl", "com.bridelin.storageServer.recordsManagement.reports.sql.TotalNumberOfRecordsReportSql");

        // Records 5015 Unique Property Definition Validator
        l_hash.put("com.bridelin.storageServer.api.recordsManagement.records5015.UniqueIDPropertyDefinitionValidator", "com.bridelin.storageServer.recordsManagement.records5015.sql.UniqueIDPropertyDefinitionValidatorSql");

        // workflow
        l_hash.put( WorkflowStandardSecurityManager.class.getName(),
                    WorkflowSecurityManagerSql.class.getName() );
        l_hash.put( GlobalUserCacheManager.class.getName(),
                    GlobalUserCacheManagerSql.class.getName() );
        l_hash.put( TemplateManager.class.getName(), TemplateManagerSql.class.getName() );
        l_hash.put( VariableStorage.class.getName(), VariableStorageSql.class.getName() );
        l_hash.put( DefinitionStorage.class.getName(), DefinitionStorageSql.class.getName() );
        l_hash.put( TimerManager.class.getName(), TimerManagerSql.class.getName() );
        l_hash.put( Workflow.class.getName(), WorkflowSql.class.getName() );
        l_hash.put ( ExternalStoragePathResolver.class.getName(), ExternalStoragePathResolverSql.class.getName() );
        l_hash.put ( MultipleAppServerProgram.class.getName(), MultipleAppServerProgramsSql.class.getName() );



        // workflow instances
        l_hash.put( Task.class.getName(), TaskSql.class.getName() );
        l_hash.put( ExecutionPointer.class.getName(), ExecutionPointerSql.class.getName() );

        l_hash.put ( MultipleAppServerProgram.class.getName(), MultipleAppServerProgramsSql.class.getName() );

        l_hash.put( WebApplicationModule.class.getName(), WebApplicationModuleSql.class.getName() );

        // Manager Cache
        l_hash.put( ManagerCache.class.getName(), ManagerCacheSql.class.getName() );


        //WorkflowDB
        l_hash.put( AdvancedDefinitionStorage.class.getName(), AdvancedDefinitionStorageSql.class.getName() );
        l_hash.put( DefinitionDbStorage.class.getName(), DefinitionDbStorageSql.class.getName() );
        l_hash.put( DefinitionDbLoader.class.getName(), DefinitionDbLoaderSql.class.getName() );
        l_hash.put( DefinitionDbRemover.class.getName(), DefinitionDbRemoverSql.class.getName() );

        // KEEP AT BOTTOM
        l_hash.put( FixCorruptBlobSizes.class.getName(),FixCorruptBlobSizesSql.class.getName() );
        l_hash.put( PrincipalIdUpgrader72.class.getName(), PrincipalIdUpgrader72Sql.class.getName() );
        l_hash.put( SearchUpgrade.class.getName(), SearchUpgradeSql.class.getName() );
        l_hash.put( LostWFVariables.class.getName(), LostWFVariablesSql.class.getName() );
        l_hash.put( NonRemovableFolderFixScript.class.getName(), NonRemovableFolderFixScriptSql.class.getName() );
        l_hash.put( com.bridelin.storageServer.admin.CriticalErrorReporterImpl.class.getName(),
                CriticalErrorSql.class.getName() );
        l_hash.put( SystemConsistencyChecker.class.getName(), SystemConsistencyCheckerSql.class.getName() );
        // These two entries map a helper class to itself, so that helper is looked up by its own
        // name.
        l_hash.put( InternalFileSystemUtilSql.class.getName(), InternalFileSystemUtilSql.class.getName() );
        l_hash.put( TimedWaitDbLockerSql.class.getName(), TimedWaitDbLockerSql.class.getName() );
        l_hash.put( FixInternalPrincipalIDs.class.getName(), FixInternalPrincipalIDsSql.class.getName() );

        l_hash.put( TrashPruningTimerTask.class.getName(), TrashPruningTimerTaskSql.class.getName() );
        l_hash.put( ExternalStorageDocstoreWatchdog.class.getName(),
                ExternalStorageDocStoreWatchdogSql.class.getName() );

        l_hash.put( IndexingRequestManager.class.getName(), IndexingRequestManagerSql.class.getName() );
        l_hash.put( IndexUnorphaner.class.getName(), IndexUnorphanerSql.class.getName() );
        l_hash.put( ChangeContentTypeScript.class.getName(), ChangeContentTypeScriptSql.class.getName() );

        l_hash.put( Statistics.class.getName(), StatisticsSql.class.getName() );

        l_hash.put( IndexManager.class.getName(), IndexManagerSql.class.getName() );
        l_hash.put( IndexSliceImpl.class.getName(), IndexSliceImplSql.class.getName() );
        // The reconfigurator base class and its three subclasses each map to their own operation
        // helper. Lookups use the exact class name passed in, so a subclass absent from this map
        // does not fall back to the base-class entry.
        l_hash.put( IndexReconfiguratorBase.class.getName(), IndexOperationBaseSql.class.getName() );
        l_hash.put( SwitchIndexesToProductionReconfigurator.class.getName(),
                    ReconfigureOperationSql.class.getName() );
        l_hash.put( ChangeIndexParameterReconfigurator.class.getName(),
                    ChangeIndexParameterOperationSql.class.getName() );
        l_hash.put( MarkSliceForProductionReconfigurator.class.getName(),
                    MarkSliceForProductionOperationSql.class.getName() );

        l_hash.put( com.bridelin.storageServer.search.engine.IndexingQueueManager.class.getName(),
                IndexingQueueManagerSql.class.getName() );

        l_hash.put( CloudStorageLocationImpl.class.getName(), StorageLocationImplSql.class.getName() );

        return l_hash;
    } // init()

    /**
     * Creates the shared logger on first use. The method is synchronized on the class, so the null
     * check and the assignment cannot interleave between threads.
     */
    private static synchronized PeriodicLogger getLogger()
    {
        if (m_logger == null)
        {
            // Constructed once, with the argument 3600000L, and kept for the life of the class.
            m_logger = new PeriodicLogger(3600000L);
        }
        return m_logger;
    }
}
