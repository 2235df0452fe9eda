/*
 * Runs an ordered list of schema upgrade steps that a subclass supplies, and records each finished
 * step in a restart table so that an interrupted upgrade resumes where it stopped. upgrade first
 * validates the step list and creates the restart table. It then finds the steps for the requested
 * major.minor.sub version and runs each one not yet recorded, records it, and commits the main,
 * global-schema and owner connections. Those connections are opened lazily, cached in fields that
 * every helper shares, and rolled back and closed when upgrade ends. Steps can call batchUpdate to
 * split a large update into key ranges, and each range is recorded as its own restart entry.
 */
package com.bridelin.installer.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.application.CoreModule;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.databases.HasDatabaseOwner;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.install.Installer;
import com.bridelin.installer.upgrade.upgradeSteps.NullUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.UpgradeStep;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.UPGRADE_RESTART;
import com.bridelin.util.IntEnumeration;
import com.bridelin.util.IntHashMap;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * Subclasses supply the step list, the restart-table prefix and the installer. The constructor
 * requires the DatabaseInfo to be a DatabaseInfoImpl, otherwise the cast fails.
 */
public abstract class Upgrader
{

    /**
     * Identifiers are consecutive indexes from 0, one per supported release. The three lookup
     * methods below translate them into major, minor and highest sub version.
     */
    private static final int VERSION_IDENTIFIER_42                 = 0;
    private static final int VERSION_IDENTIFIER_43                 = 1;

    private static final int VERSION_IDENTIFIER_50                 = 2;
    private static final int VERSION_IDENTIFIER_51                 = 3;

    private static final int VERSION_IDENTIFIER_60                 = 4;

    private static final int VERSION_IDENTIFIER_70                 = 5;

    private static final int VERSION_IDENTIFIER_71                 = 6;

    private static final int VERSION_IDENTIFIER_72                 = 7;

    /**
     * MIN and MAX bound the identifier range, so callers can loop from MIN to MAX inclusive over
     * every identifier the lookups accept.
     */
    public static final int VERSION_IDENTIFIER_MIN                 = VERSION_IDENTIFIER_42;
    public static final int VERSION_IDENTIFIER_MAX                 = VERSION_IDENTIFIER_72;

    static {
        // Registers this class's version string with ClassVersionCache when the class is loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/Upgrader.java#29 $");
    }

    /**
     * Returns the major version for an identifier; for example VERSION_IDENTIFIER_51 (3) gives 5.
     * Any value outside MIN..MAX throws IllegalArgumentException.
     */
    public static int getVersion1( int p_versionIdentifier  ) {
        if (p_versionIdentifier == VERSION_IDENTIFIER_42) return 4;
        if (p_versionIdentifier == VERSION_IDENTIFIER_43) return 4;

        if (p_versionIdentifier == VERSION_IDENTIFIER_50) return 5;
        if (p_versionIdentifier == VERSION_IDENTIFIER_51) return 5;

        if (p_versionIdentifier == VERSION_IDENTIFIER_60) return 6;

        if (p_versionIdentifier == VERSION_IDENTIFIER_70) return 7;

        if (p_versionIdentifier == VERSION_IDENTIFIER_71) return 7;
        if (p_versionIdentifier == VERSION_IDENTIFIER_72) return 7;

        throw new IllegalArgumentException("Upgrader:82 Unknown version "+p_versionIdentifier);
    }



    /**
     * Returns the minor version for an identifier; for example identifier 3 gives 1, so together
     * with getVersion1 it means release 5.1.
     */
    public static int getVersion2( int p_versionIdentifier ) {
        if (p_versionIdentifier == VERSION_IDENTIFIER_42) return 2;
        if (p_versionIdentifier == VERSION_IDENTIFIER_43) return 3;

        if (p_versionIdentifier == VERSION_IDENTIFIER_50) return 0;
        if (p_versionIdentifier == VERSION_IDENTIFIER_51) return 1;

        if (p_versionIdentifier == VERSION_IDENTIFIER_60) return 0;

        if (p_versionIdentifier == VERSION_IDENTIFIER_70) return 0;

        if (p_versionIdentifier == VERSION_IDENTIFIER_71) return 1;
        if (p_versionIdentifier == VERSION_IDENTIFIER_72) return 2;

        throw new IllegalArgumentException("Upgrader:100 Unknown version" + p_versionIdentifier );
    }



    /**
     * Returns the highest sub version of a release; for example identifier 3 gives 31, meaning
     * 5.1.31. The newest identifier takes its limit from CoreModule, so that constant decides how
     * far 7.2 can be upgraded.
     */
    public static int getMaxVersion3( int p_versionIdentifier ) {
        if (p_versionIdentifier == VERSION_IDENTIFIER_42) return 33;
        if (p_versionIdentifier == VERSION_IDENTIFIER_43) return 47;

        if (p_versionIdentifier == VERSION_IDENTIFIER_50) return 27;
        if (p_versionIdentifier == VERSION_IDENTIFIER_51) return 31;

        if (p_versionIdentifier == VERSION_IDENTIFIER_60) return 58;

        if (p_versionIdentifier == VERSION_IDENTIFIER_70) return 60;

        if (p_versionIdentifier == VERSION_IDENTIFIER_71) return 43;
        if (p_versionIdentifier == VERSION_IDENTIFIER_72) return CoreModule.MAX_SUPPORTED_72_VERSION;

        throw new IllegalArgumentException("Upgrader:121 Unknown version"+p_versionIdentifier);
    }



    /**
     * Only steps whose major, minor and sub versions all equal the arguments are run. If none
     * match, the first loop ends at the array length and nothing runs.
     */
    public void upgrade(int p_version1, int p_version2, int p_version3)
            throws InstallModelException, BridelinException
    {
        // Validation runs before any connection or table is touched, so a badly ordered or
        // duplicated step list fails with IllegalStateException and the database stays unchanged.
        sanityCheckUpgradeSteps();
        try {
            String l_restartTable;

            try{
                l_restartTable = getRestartTableName();
                // The restart table must exist before isStepCompleted queries it. Its creation
                // uses a separate connection that is committed on its own.
                createRestartTable();
	       
                // search for the first step matching the params
                UpgradeStep[] l_steps = getUpgradeSteps();
                int i;
                // The sanity check guarantees the steps are sorted by version, so the steps of one
                // version form a contiguous run that starts at the first match.
                for (i = 0; i < l_steps.length; i++) {
                    if( l_steps[i].getStepMajorVersion()==p_version1 
                            && l_steps[i].getStepMinorVersion()==p_version2
                            && l_steps[i].getStepSubVersion()==p_version3)
                        break;
                }

                // run the consecutive steps of this version that are not yet completed
                for ( ; i < l_steps.length; i++){
                    // The run ends at the first step with a different version, so later versions
                    // are never executed by this call.
                    if (l_steps[i].getStepMajorVersion()!=p_version1) break;
                    if (l_steps[i].getStepMinorVersion()!=p_version2) break;
                    if (l_steps[i].getStepSubVersion()!=p_version3) break;

                    // Null steps are placeholders and are never recorded. A step already present
                    // in the restart table was finished in an earlier run and is skipped, which
                    // makes a rerun resume after the last recorded step.
                    if (l_steps[i] instanceof NullUpgradeStep ||
                            isStepCompleted(l_restartTable,l_steps[i].getStepID(), getConnection())) 
                        continue;

                    try{
                        l_steps[i].step(this);
                    }catch(Exception l_e){
                        // Any failure in a step is wrapped with the step ID. Because nothing of
                        // this step was committed, closeConnections rolls it back and the step is
                        // retried on the next run.
                        throw new InstallModelException("Upgrade:255", "An exception occurred in step "+ l_steps[i].getStepID(), l_e);
                    }

                    // Recording the step inserts its ID and commits the main connection. The
                    // step's own pending work on that connection is therefore committed in the
                    // same transaction as its restart entry.
                    setStepCompleted(l_restartTable, l_steps[i].getStepID(),
                            getConnection(), 
                            l_steps[i].getStepMsg(), 
                            l_steps[i].getStepMsgArgs());

                    getConnection().commit();
                    // The global-schema connection may be the same object as the main one, in
                    // which case this commit has nothing left to do. The owner connection exists
                    // only for owner-aware databases.
                    getGlobalSchemaConnection().commit();
                    if(getOwnerConnection() != null){
                        getOwnerConnection().commit();
                    }

                    // Statements the step prepared through getPreparedStatement are closed after
                    // every step, so they do not accumulate across a long run.
                    closePreparedStatements();
                }
            }finally{
                closePreparedStatements();
                // Closing rolls back whatever was not committed, which undoes a failed step's
                // partial work before the next attempt.
                closeConnections();
            }

        }catch (SQLException l_se){
            l_se.printStackTrace();
            // The message names only the major and minor version, not the sub version.
            String l_error = "Error upgrading to "+ p_version1 +"."+ p_version2;
            throw new InstallModelException("UPGRADE", l_error, l_se);
        }
        return;
    }




    /**
     * Lazily opens and caches the main connection. Every later caller shares it until
     * closeConnections clears the field.
     */
    public Connection getConnection()
            throws NoValueException, InstallModelException
    {
        if (m_dbcon == null){
            m_dbcon = getDatabaseInfo().createConnection();
        } 
        return m_dbcon;
    }

    /**
     * Returns null when the DatabaseInfo does not implement HasDatabaseOwner; callers such as
     * upgrade must check for that.
     */
    public Connection getOwnerConnection()
            throws NoValueException, InstallModelException
    {
        DatabaseInfo l_info = getDatabaseInfo();

        if (l_info instanceof HasDatabaseOwner){
            if(m_ownerCon == null){
                m_ownerCon = ((HasDatabaseOwner)l_info).createOwnerConnection();
            }
        }
        return m_ownerCon;
    }

    /** get a connection to the database that contains the tables
        of the global schema.
    */
    public Connection getGlobalSchemaConnection() 
            throws NoValueException, InstallModelException
    {
        // A docstore keeps the global schema in a separate database, so it gets its own cached
        // connection. Otherwise the main connection is reused, and commits and closes on either
        // field act on one object.
        if (m_globalDBCon == null){
            if (getDatabaseInfo() instanceof DocstoreInfo){
                m_globalDBCon = ((DatabaseInfoImpl)(
                    (DocstoreInfo)getDatabaseInfo()).getGlobalSchemaInfo()).createConnection();
            }else{
                m_globalDBCon = getConnection();
            }
        } 
        return m_globalDBCon;
    }


    /**
     * The statement is tracked in m_pstmts, so it is closed automatically after the current step.
     * Callers may also close it early with closePreparedStatement.
     */
    public PreparedStatement getPreparedStatement(String p_sql)
            throws InstallModelException, NoValueException
    {
        Connection l_dbcon = getConnection();

        try{
            return getPreparedStatement(l_dbcon, p_sql);
        }catch(SQLException l_sqle){
            throw new InstallModelException("UPGRADE","Can't prepare statement: "+ p_sql, l_sqle);
        }
    }




    /**
     * Same as getPreparedStatement but on the global-schema connection, which is the main
     * connection when the database is not a docstore.
     */
    public PreparedStatement getGlobalSchemaPreparedStatement(String p_sql)
            throws NoValueException, InstallModelException
    {
        Connection l_dbcon = getGlobalSchemaConnection();

        try{
            return getPreparedStatement(l_dbcon, p_sql);
        }catch(SQLException l_sqle){
            throw new InstallModelException("UPGRADE","Can't prepare statement: "+ p_sql, l_sqle);
        }
    }




    public DatabaseInfoImpl getDatabaseInfo()
    {
        return m_dbInfo;
    }

    /**
     * A step counts as done exactly when a row with its ID exists in the given table. The table
     * name is concatenated into the SQL and only the ID is bound.
     */
    public final boolean isStepCompleted(String p_stepTable, 
            String p_stepID, 
            Connection p_dbcon)
            throws SQLException{

        String l_sql = "SELECT " + "STEP"
                + " FROM " 
                + p_stepTable
                + " WHERE STEP"
                + " = ?";

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try{
            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_stmt.setString(1, p_stepID);
	
            l_rset = l_stmt.executeQuery();
	    	    
            if (l_rset.next()){
                return true;
            }

            return false;
		
        }finally{

            if (l_rset != null){
                l_rset.close();
            }
            if (l_stmt != null){
                l_stmt.close();
            }
        }
    }

    /**
     * Inserts the ID as the table's single value and commits the passed connection, then announces
     * the step message. An announcement is only made after the record is durable. p_stepType is
     * used as the announced message type.
     */
    public final void setStepCompleted(String p_stepTable,
            String p_stepID, 
            Connection p_dbcon,  
            String p_stepType, 
            String[] p_msgArgs)
            throws SQLException
    {
        String l_sql = "INSERT INTO " + p_stepTable + " VALUES (?)";
        PreparedStatement l_stmt = null;
   
        try{
            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_stmt.setString(1, p_stepID);
            l_stmt.executeUpdate();
            p_dbcon.commit();
	    
            getDatabaseInfo().getAnnouncer().announceShowMessage(
                p_stepType,
                p_msgArgs, 
                p_stepID);
		
        }finally{
            if (l_stmt != null){
                l_stmt.close();
            }
        }
    }



    /**
     * The subclass prefix keeps separate restart tables for different upgraders, so step IDs of
     * one schema cannot mark steps of another as done.
     */
    public String getRestartTableName()
    {
        return getUpgradePrefix() + "UPGRADE_RESTART";
    }



    public abstract String getUpgradePrefix();

    public abstract Installer getInstaller();


    /**
     * Close failures are swallowed. The statement is removed from the tracked list in every case,
     * so the later bulk close does not touch it again.
     */
    public void closePreparedStatement(PreparedStatement p_statement){
        try{
            if (p_statement != null){
                p_statement.close();   
            }
        }catch(Exception l_e){
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
        }
        m_pstmts.remove(p_statement);
    }

    /**
     * Reads MIN, MAX and COUNT of the key column in one aggregate query. Null or nullable key
     * columns are rejected because rows with a null key would fall outside every key range.
     */
    static public BatchRange getBatchRange(SqlTable p_table, IntColumn p_batchKey, Connection p_con)
            throws InstallModelException, SQLException, NoValueException
    {
        if (p_batchKey == null){
            throw new InstallModelException("Upgrader:351", "Batched update must have batch column defined: '" 
                    + p_table.getName() + ".'");
        }
        if (p_batchKey.canBeNull()){
            throw new InstallModelException("Upgrader:357", "Batched update can not be batched by a nullable column: '" 
                    + p_table.getName() + "." + p_batchKey.getName() + "'");
        }

        StringBuffer l_selectBuffer = new StringBuffer("SELECT MIN(");
        l_selectBuffer.append(p_batchKey.getName()); 
        l_selectBuffer.append("), MAX(");
        l_selectBuffer.append(p_batchKey.getName());
        l_selectBuffer.append("), COUNT(");
        l_selectBuffer.append(p_batchKey.getName());
        l_selectBuffer.append(") FROM ");
        l_selectBuffer.append(p_table.getName());

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try{
            l_stmt = p_con.prepareStatement(l_selectBuffer.toString());

            l_rset = l_stmt.executeQuery();
            // An aggregate query without GROUP BY returns one row even for an empty table. MIN and
            // MAX are then SQL NULL, which getInt reads as 0, giving the range 0, 0, 0.
            if (l_rset.next()){
                BatchRange l_ret = new BatchRange();
                l_ret.m_min = l_rset.getInt(1);
                l_ret.m_max = l_rset.getInt(2);
                l_ret.m_total = l_rset.getInt(3);

                return l_ret;
            }else{
                return null;
            }
        }finally{
            if (l_rset != null){
                l_rset.close();
            }
            if (l_stmt != null){
                l_stmt.close();
            }
        }
    }

    /**
     * Counts the rows whose key column holds one of the map's keys and returns that count as the
     * range 1..count. The range is a position range, not a key-value range.
     */
    static public BatchRange getBatchRange(SqlTable p_table,
            Column p_batchColumnKey,
            List<String> p_conditions,
            IntHashMap p_propertyDefinitionData,
            Connection p_con)
            throws InstallModelException, SQLException, NoValueException
    {
        if (p_batchColumnKey == null){
            throw new InstallModelException("Upgrader:397", "Batched update must have batch column defined: '" 
                    + p_table.getName() + ".'");
        }
        if (p_batchColumnKey.canBeNull()){
            throw new InstallModelException("Upgrader:403", "Batched update can not be batched by a nullable column: '" 
                    + p_table.getName() + "." + p_batchColumnKey.getName() + "'");
        }

        PreparedStatement l_numFilesToProcessStmt = null;
        ResultSet l_numFilesToProcessRset = null;
        // The SQL gets one placeholder per map entry. Extra conditions are appended verbatim after
        // the IN list, so each must start with its own connector such as AND.
        String l_totalPropsSql = getNumberOfFilePropsToProcessSql(p_table, p_batchColumnKey, p_conditions, p_propertyDefinitionData.size());
        try{
            l_numFilesToProcessStmt = p_con.prepareStatement(l_totalPropsSql);
            // The keys are bound in the map's enumeration order, starting at parameter 1, which
            // fills exactly the placeholders generated for p_propertyDefinitionData.size().
            IntEnumeration l_keys = p_propertyDefinitionData.keys();
            int l_keyCounter = 1;
            while (l_keys.hasMoreElements()) {
                int l_key = l_keys.nextElement();
                l_numFilesToProcessStmt.setInt(l_keyCounter, l_key);
                l_keyCounter++;
            } 
            l_numFilesToProcessRset  = l_numFilesToProcessStmt.executeQuery();
            int l_totalProps = 0;
            // If no row comes back the count stays 0, giving the range 1..0.
            if (l_numFilesToProcessRset.next()){
                l_totalProps = l_numFilesToProcessRset.getInt(1);
            }
            BatchRange l_range = new BatchRange();
            l_range.m_min = 1;
            l_range.m_max = l_totalProps;
            l_range.m_total = l_totalProps;
            return l_range;
        }finally{
            if (l_numFilesToProcessRset != null){
                l_numFilesToProcessRset.close();
            }
            if (l_numFilesToProcessStmt != null){
                l_numFilesToProcessStmt.close();
            }
        }
    }

    /**
     * Appends an open interval on the key column, so p_sql must already contain a WHERE clause.
     * For example "UPDATE T SET A=1 WHERE B=2" becomes "... WHERE B=2 AND ((K > ? ) AND (K < ? ))
     * ". The epilogue follows the interval, so the two interval parameters come right after the
     * caller's own binds.
     */
    static public String getBatchingUpdate(String p_sql, String p_epilogue, IntColumn p_column){
        StringBuffer l_sql = new StringBuffer(p_sql);

        l_sql.append(" AND ((");
        l_sql.append(p_column.getName());
        l_sql.append(" > ? ");
        l_sql.append(") AND (");
        l_sql.append(p_column.getName());
        l_sql.append(" < ? )) ");
        if (p_epilogue != null){
            l_sql.append(p_epilogue);
        }
        return l_sql.toString();
    }



//
// PROTECTED METHODS
//


    static public class BatchRange{
        /**
         * Lowest key, highest key and row count as read by getBatchRange. batchUpdate walks from
         * m_min to m_max, and m_total only appears in progress messages and batch IDs.
         */
        public int m_min;
        public int m_max;
        public int m_total;
    }

    /**
     * The downcast fixes that every DatabaseInfo passed in must be a DatabaseInfoImpl.
     */
    protected Upgrader(DatabaseInfo p_dbInfo)
    {
        m_dbInfo = (DatabaseInfoImpl)p_dbInfo;
    }

    /**
     * Steps must be sorted by major, minor and sub version and carry unique IDs that start with
     * the schema letter and version, as sanityCheckUpgradeSteps enforces.
     */
    protected abstract UpgradeStep[] getUpgradeSteps();

    protected final void batchUpdate(String p_updateSql, 
            SqlTable p_table, 
            String p_restartTable, 
            String p_stepID,
            int p_batchSize,
            IntColumn p_batchKey)
            throws InstallModelException, NoValueException
    {
        // Convenience form with no binds, no null types and an empty ID message, running on the
        // main connection.
        batchUpdate(p_updateSql, new Object[0], new int[0],
                p_table, 
                "",
                p_restartTable, 
                p_stepID,
                p_batchSize,
                p_batchKey);
    }

    protected final void batchUpdate(String p_updateSql, 
            Object[] p_binds, 
            int[] p_nullTypes,
            SqlTable p_table, 
            String p_idMessage, 
            String p_restartTable, 
            String p_stepID,
            int p_batchSize,
            IntColumn p_batchKey)
            throws InstallModelException, NoValueException
    {
        // Runs on the main connection with no epilogue.
        batchUpdate(getConnection(), p_updateSql, null, p_binds, p_nullTypes, 
            p_table, 
            p_idMessage, 
            p_restartTable, 
            p_stepID,
            p_batchSize,
            p_batchKey);
    }

    /**
     * Walks the key range in windows and runs the update once per window. Each window is recorded
     * as its own restart entry, so an interrupted batch job resumes at the first unfinished
     * window.
     */
    protected final void batchUpdate(
            Connection p_con,
            String p_updateSql, 
            String p_epilogue,
            Object[] p_binds, 
            int[] p_nullTypes,
            SqlTable p_table, 
            String p_idMessage, 
            String p_restartTable, 
            String p_stepID,
            int p_batchSize,
            IntColumn p_batchKey)
            throws InstallModelException, NoValueException
    {
        try{
            PreparedStatement l_stmt = null;
            try{
                // The range is always read through the main connection, even when p_con is a
                // different connection.
                BatchRange l_range = getBatchRange(p_table, p_batchKey);
                if (l_range != null){
                    String l_sql = getBatchingUpdate(p_updateSql, p_epilogue, p_batchKey);
                    l_stmt = getPreparedStatement(p_con,l_sql);
                    // The caller's binds fill parameters 1..n once. Only the two interval bounds
                    // at n+1 and n+2 change per window.
                    bindPreparedStatement(l_stmt, p_binds, p_nullTypes);

                    // Windows are exclusive on both ends and overlap by one bound. With min 1, max
                    // 150 and batch size 100, the first window is 0..100 (keys 1-99), the second
                    // 99..199 (keys 100-198), and then the lower bound 198 exceeds 150 and the
                    // loop ends.
                    int l_greater = l_range.m_min -1;
                    int l_less = l_greater + p_batchSize;
                    while(l_greater <= l_range.m_max){
                        String l_rangeMsg = "(" + l_greater + " - " + l_less + " / " + l_range.m_total + ")";
                        // The batch ID embeds the bounds and the total row count, for example
                        // "X_batch(0 - 100 / 150)". A window is therefore recognised as done only
                        // when a rerun computes the same range and count.
                        String l_stepID = p_stepID + "_batch" + l_rangeMsg;
                        if (!isStepCompleted(p_restartTable,l_stepID, getConnection())){
                            l_stmt.setInt(p_binds.length + 1, l_greater);
                            l_stmt.setInt(p_binds.length + 2, l_less);

                            l_stmt.executeUpdate();
                            setStepCompleted(p_restartTable,l_stepID, getConnection(), 
                                "BATCHED_UPDATE",
                                new String[]{p_table.getName() + " " + p_idMessage + " " + l_rangeMsg});
                            // setStepCompleted already commits the main connection
                            if (p_con != getConnection()){
                                p_con.commit();
                            }
                        }
                        l_greater = l_less -1;
                        l_less = l_greater + p_batchSize;
                    }

                }
            }finally{
                if (l_stmt != null){
                    l_stmt.close();
                }
            }
        }catch(SQLException l_sqle){
            throw new InstallModelException("UPGRADE","Illegal batched update: '" + p_table.getName() +"'", l_sqle);
        }
    }

    /**
     * Parameters are bound by position 1..n from the array, and the setter is chosen by runtime
     * type. A value of any other type is left unbound.
     */
    protected void bindPreparedStatement(PreparedStatement p_stmt,
            Object[] p_binds,
            int[] p_nullTypes)
            throws SQLException
    {
        for (int l_iParam = 1; l_iParam <= p_binds.length; l_iParam++){
            Object l_obj = p_binds[l_iParam-1];
            if (l_obj instanceof String){
                p_stmt.setString(l_iParam, (String)l_obj);
            }else if (l_obj instanceof Integer){
                p_stmt.setInt(l_iParam, (Integer)l_obj);
            }else if (l_obj instanceof String[]){
                // A String array binds only its first element, through the DatabaseInfo's UTF-8
                // string setter.
                getDatabaseInfo().setUTF8String(p_stmt, l_iParam, ((String[])l_obj)[0]);
            }else if (l_obj instanceof Long){
                p_stmt.setLong(l_iParam, (Long)l_obj);
            }else if (l_obj instanceof byte[]){
                p_stmt.setBytes(l_iParam, (byte[])l_obj);
            }else if (l_obj instanceof Timestamp){
                p_stmt.setTimestamp(l_iParam, (Timestamp)l_obj);
            }else if (l_obj instanceof BigDecimal){
                p_stmt.setBigDecimal(l_iParam, (BigDecimal)l_obj);
            }else if (l_obj == null){
                // For a null value the SQL type is taken from p_nullTypes at the same index, so
                // that array must be at least as long as p_binds wherever nulls occur.
                p_stmt.setNull(l_iParam, p_nullTypes[l_iParam-1]);
            }
        }
    }



    /**
     * Instance form used by batchUpdate, bound to the cached main connection.
     */
    protected BatchRange getBatchRange(SqlTable p_table, IntColumn p_batchKey)
            throws InstallModelException, SQLException, NoValueException
    {
        return getBatchRange(p_table, p_batchKey, getConnection());
    }


//
// PRIVATE METHODS
//

    private PreparedStatement getPreparedStatement(Connection p_dbcon, String p_sql)
            throws SQLException
    {
        // Every statement created here is tracked so that closePreparedStatements can release it
        // after each step and in the final cleanup.
        PreparedStatement l_pstmt = p_dbcon.prepareStatement( p_sql );
        m_pstmts.add(l_pstmt);
        return l_pstmt;    
    }



    private void closePreparedStatements(){
           // Synchronizing on the list keeps closing and clearing in one unit. Clearing in finally
           // empties the list even if iterating fails.
           synchronized(m_pstmts){  
            try{
                for(int i = 0; i < m_pstmts.size(); i++){
                    PreparedStatement l_pstmt= (PreparedStatement)m_pstmts.get(i);
                    try{
                        if( l_pstmt != null ){
                            l_pstmt.close();
                        }
                    }catch(Exception l_e){
                        CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
                    }
                }
            }finally{ 
                m_pstmts.clear();
            }
        }
    }
    private void closeConnections()
        throws SQLException
    {  	
        // Each open connection is rolled back before closing, which discards work not committed by
        // a finished step.
        if ( m_dbcon != null && !m_dbcon.isClosed() ) {
            m_dbcon.rollback();
            m_dbcon.close();
            m_dbcon=null;
        }      
        // If the global-schema connection was the main connection, it is already closed and this
        // block is skipped. The field is cleared unconditionally afterwards, so no stale reference
        // remains.
        if ( m_globalDBCon != null && !m_globalDBCon.isClosed() ) {
            m_globalDBCon.rollback();
            m_globalDBCon.close();
        }
        m_globalDBCon=null;
        if ( m_ownerCon != null && !m_ownerCon.isClosed() ) {
            m_ownerCon.rollback();
            m_ownerCon.close();
            m_ownerCon=null;
        }
    }

    /**
     * Uses its own short-lived connection rather than the cached ones, so the CREATE is committed
     * independently of any step.
     */
    private void createRestartTable()
            throws InstallModelException, NoValueException
    {
        Connection l_dbcon = null;
        try{
            try{

                l_dbcon = getDatabaseInfo().createConnection();
                UPGRADE_RESTART l_table = new UPGRADE_RESTART(getRestartTableName()); 
                Statement l_regStmt = l_dbcon.createStatement();


                TableHandler l_tableHandler  = getDatabaseInfo().getTableHandler();

                l_tableHandler.getCreateStatement(l_table);

                l_regStmt.execute(l_tableHandler.getCreateStatement(l_table));

                l_dbcon.commit();

                l_regStmt.close();
                l_dbcon.close();
                l_dbcon = null;
            }finally{
                if (l_dbcon != null){
                    l_dbcon.rollback();
                    l_dbcon.close();
                } 
            }
        }catch (SQLException l_se){
            // An SQLException that the DatabaseInfo accepts during creation is ignored, which lets
            // an upgrade proceed when the restart table is already present from an earlier run.
            // Any other exception aborts the upgrade.
            if (!getDatabaseInfo().isSQLExceptionOKDuringCreateUpgradeRestartTable(l_se)) {
                throw new InstallModelException("Upgrade:256", "CREATE_RESTART_TABLE_SQL_EXCEPTION", l_se); 
            }
        }
    }

    /**
     * Makes three passes over the step list: ID uniqueness, ID prefix and version order. Null
     * steps are exempt from the first two but still count in the order check.
     */
    private void sanityCheckUpgradeSteps(){
        UpgradeStep[] l_steps = getUpgradeSteps();

        HashSet l_stepIDs = new HashSet();

        for (int i = 0; i < l_steps.length; i++){
            if (l_steps[i] instanceof NullUpgradeStep){
                continue;
            }

            if (l_stepIDs.contains(l_steps[i].getStepID())){
                throw new IllegalStateException("Duplicate stepID: '" + l_steps[i].getStepID() + "'");
            }

            l_stepIDs.add(l_steps[i].getStepID());
        }

        // Global-schema upgraders prefix step IDs with G and all others with D.
        String l_schema = (this instanceof GlobalSchemaUpgrader ? "G" : "D");

        for (int i = 0; i < l_steps.length; i++){
            if (l_steps[i] instanceof NullUpgradeStep){
                continue;
            }

            // For a step with version 7.2.5 in a D upgrader the ID must start with "D7.2.5", so an
            // ID copied from another version is caught here.
            String l_stepID = l_schema + l_steps[i].getStepMajorVersion() 
                    + "." + l_steps[i].getStepMinorVersion() + "."
                    + l_steps[i].getStepSubVersion();

            if (!l_steps[i].getStepID().startsWith(l_stepID)){
                throw new IllegalStateException("Wrong stepID: found '" + l_steps[i].getStepID()
                        + "' expected '" + l_stepID + "...'");	
            }
        }

        int l_version1 = 0;
        int l_version2 = 0;
        int l_version3 = 0;

        for (int i = 0; i < l_steps.length; i++){
            // Versions must be non-decreasing in (major, minor, sub) order. A higher major resets
            // the minor and sub, and a higher minor resets the sub. For example 7.1.40 followed by
            // 7.2.0 passes, but 7.1.3 after 7.2.0 fails on the minor check.
            if (l_steps[i].getStepMajorVersion() > l_version1){
                l_version1 = l_steps[i].getStepMajorVersion();
                l_version2 = 0;
                l_version3 = 0;
            }else if (l_steps[i].getStepMajorVersion() < l_version1){
                throw new IllegalStateException("Steps in wrong order: found step " + i + " with major version " 
                    + l_steps[i].getStepMajorVersion() 
                    + " after a step with major version " + l_version1);
            }

            if (l_steps[i].getStepMinorVersion() > l_version2){
                l_version2 = l_steps[i].getStepMinorVersion();
                l_version3 = 0;
            }else if (l_steps[i].getStepMinorVersion() < l_version2){
                throw new IllegalStateException("Steps in wrong order: found step " + i + " with minor version " 
                    + l_steps[i].getStepMinorVersion() 
                    + " after a step with minor version " + l_version2);
            }

            if (l_steps[i].getStepSubVersion() > l_version3){
                l_version3 = l_steps[i].getStepSubVersion();
            }else if (l_steps[i].getStepSubVersion() < l_version3){
                throw new IllegalStateException("Steps in wrong order: found step " + i + " with sub version " 
                    + l_steps[i].getStepSubVersion() 
                    + " after a step with sub version " + l_version3);
            }
        }
    }
    /**
     * Builds "SELECT COUNT(-1) FROM table WHERE key IN ( ?, ?, ? )" with p_size placeholders
     * separated by commas and no trailing comma, followed by the extra conditions.
     */
    private static String getNumberOfFilePropsToProcessSql(SqlTable p_table,
            Column p_batchColumnKey,
            List<String> p_conditions,
            int p_size)
    {
        StringBuilder l_sql = new StringBuilder();
        l_sql.append(" SELECT COUNT (-1)  ");              
        l_sql.append(" FROM  ");                              
        l_sql.append(p_table.getName());                     
        l_sql.append(" WHERE ");
        l_sql.append(p_batchColumnKey.getName()); 
        l_sql.append("  IN ( ");

        for (int i = 0; i < p_size; i++){
            if (i < p_size - 1) {
                l_sql.append(" ?, ");
            } else {
                l_sql.append(" ? ");
            }
        }
        l_sql.append(" ) ");

        if (p_conditions != null) {
            for (String l_condition : p_conditions){
                l_sql.append(" ");
                l_sql.append(l_condition);
                l_sql.append(" ");
            }
        }

        return l_sql.toString();
    }

    /**
     * Statements handed out by getPreparedStatement, closed after each step and at the end of
     * upgrade.
     */
    private  Vector                m_pstmts = new Vector();
    /**
     * Cached main connection, created on first use and closed and cleared by closeConnections.
     */
    private  Connection            m_dbcon;   
    private  Connection            m_ownerCon;   
    /**
     * Cached global-schema connection, which may refer to the same object as m_dbcon.
     */
    private  Connection            m_globalDBCon;   
    private  DatabaseInfoImpl      m_dbInfo;
}
