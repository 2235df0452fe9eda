/*
 * Runs the etl_refreshdata stored procedure on a low-priority connection and records the outcome
 * in system registry entries, which getStatus reads back as an ETLStatus. run builds the procedure
 * name from database capabilities and executes it. On failure it stores the error trace and
 * failure time, then rethrows; only a completed call reaches logSuccess, which stamps the success
 * time and clears the failure time and message. Times are written by now() and parsed by _sdf with
 * the same pattern, so getStatus depends on the strings run stores.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.data.registry.SystemRegistryEntry;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbType;
import blackboard.db.DbTypeFunctions;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.registry.SystemRegistryEntryManager;
import blackboard.platform.registry.SystemRegistryEntryManagerFactory;
import blackboard.platform.reporting.ETLStatus;
import blackboard.platform.reporting.service.ETLManager;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ETLManagerImpl implements ETLManager {

    /**
     * Shared by now() for writing and _sdf for parsing; changing it makes timestamps already
     * stored fail to parse in getRegistryDate.
     */
    private static final String ETL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * The two timestamp keys hold plain string values, while the error message key uses the
     * entry's long value, so they are read and written through different paths.
     */
    private static final String ETL_LAST_UNSUCCESSFUL_RUN_ENDED = "ETL_last_unsuccessful_run_ended";
    private static final String ETL_LAST_SUCCESSFUL_RUN_ENDED = "ETL_last_successful_run_ended";
    private static final String ETL_ERROR_MESSAGE = "ETL_error_message";
    private static final String SYSTEM_REPORT_VIEW = "system.report.VIEW";
    /**
     * Used only by getRegistryDate; now() builds its own formatter on each call.
     */
    private final SimpleDateFormat _sdf;

    public ETLManagerImpl()
    {
        _sdf = new SimpleDateFormat(ETL_DATE_FORMAT);
    }

    @Override
    public void run() {
        // Passing false means the procedure's single parameter is bound as SQL NULL rather than
        // "Y".
        run(false);
    }

    @Override
    public void run(final boolean excludeActivity) {
        SecurityUtil.userHasEntitlement(SYSTEM_REPORT_VIEW);

        BbDatabase bbDatabase = BbDatabase.getDefaultInstance();
        DbType dbType = bbDatabase.getType();

        // The name is built as an optional stats schema prefix, then an optional user-function
        // schema prefix, then etl_refreshdata; with both flags set it reads
        // statsSchema.fnSchema.etl_refreshdata, and with neither just etl_refreshdata.
        StringBuilder sprocName = new StringBuilder();
        boolean supportsCrossDatabaseAccess =
                dbType.getProperties().supportsCrossDatabaseAccess();
        // With cross-database access the default database reaches the procedure through the stats
        // schema prefix; otherwise bbDatabase is swapped to the statistics instance before its
        // connection manager is taken below.
        if (supportsCrossDatabaseAccess) {
            sprocName.append(bbDatabase.getSchema().getStatsSchemaName()).append(".");
        } else {
            // if we don't support cross database, we should use the
            // statistics database instance
            bbDatabase = BbDatabase.getStatisticsDefaultInstance();
        }

        DbTypeFunctions functions = dbType.getFunctions();
        if (functions.requiresSchemaNameForUserFunctions()) {
            sprocName.append(functions.getSchemaNameForUserFunctions()).append(".");
        }

        sprocName.append("etl_refreshdata");

        ETLRefreshDataQuery q = new ETLRefreshDataQuery(sprocName.toString(), excludeActivity);
        ConnectionManager cm = bbDatabase.getConnectionManager();
        // Applies to the connection manager of whichever database was chosen above.
        cm.setThreadPriority(ConnectionManager.Priority.LOW);

        Connection con = null;
        try {
            con = cm.getConnection();
            q.run(con);
        } catch (ConnectionNotAvailableException | PersistenceException e) {
            LogServiceFactory.getInstance().logError("Error while executing ETL_REFRESHDATA procedure", e);
            logError(e.getFullMessageTrace());
            throw new RuntimeException(e);
        } finally {
            // Runs even when getConnection threw, in which case con is still null.
            cm.releaseConnection(con);
        }

        // Reached only when the procedure call returned without an exception.
        logSuccess();
    }

    /**
     * Binds the procedure's one input parameter, skip_aa_ind, at position 1.
     */
    private static final class ETLRefreshDataQuery extends StoredProcedureQuery {
        private final boolean _excludeActivity;

        public ETLRefreshDataQuery(final String sprocName, final boolean excludeActivity) {
            super(sprocName);
            _excludeActivity = excludeActivity;
            addInputParameter("skip_aa_ind");
        }

        @Override
        protected void marshallParams(CallableStatement stmt) throws SQLException {
            // "Y" asks the procedure to skip activity data; otherwise NULL is bound, never another
            // flag value.
            if (_excludeActivity)
            {
                stmt.setString(1, "Y");
            } else {
                stmt.setNull(1, Types.VARCHAR);
            }
        }
    }

    private void logSuccess() {
        SystemRegistryUtil.setString(ETL_LAST_SUCCESSFUL_RUN_ENDED, now());
        // Clearing the failure time and message means a status read after a success shows only the
        // success time.
        SystemRegistryUtil.setString(ETL_LAST_UNSUCCESSFUL_RUN_ENDED, null);
        setLongString(ETL_ERROR_MESSAGE, null);
    }

    private void logError(final String errMsg) {
        // Neither write touches the last successful time, so a status can show an older success
        // alongside a newer failure.
        setLongString(ETL_ERROR_MESSAGE, errMsg);
        SystemRegistryUtil.setString(ETL_LAST_UNSUCCESSFUL_RUN_ENDED, now());
    }

    /**
     * The entry must already exist; a missing key is logged and turned into a RuntimeException
     * instead of being created.
     */
    private void setLongString(final String key, final String value) {
        SystemRegistryEntryManager mgr = SystemRegistryEntryManagerFactory.getInstance();
        SystemRegistryEntry registryEntry;
        try {
            registryEntry = mgr.getByKey(key);
        } catch (KeyNotFoundException e) {
            LogServiceFactory.getInstance().logError("ETL Registry key not found: " + key, e);
            throw new RuntimeException(e);
        }
        registryEntry.setLongValue(value);
        mgr.update(registryEntry);
    }

    /**
     * Current time to the second, formatted with ETL_DATE_FORMAT in the JVM default time zone.
     */
    private static String now() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(ETL_DATE_FORMAT);
        return sdf.format(cal.getTime());
    }

    @Override
    public ETLStatus getStatus() {
        ETLStatus status = new ETLStatus();
        status.setLastSuccessfulRuntime(getRegistryDate(ETL_LAST_SUCCESSFUL_RUN_ENDED));
        status.setLastUnsuccessfulRuntime(getRegistryDate(ETL_LAST_UNSUCCESSFUL_RUN_ENDED));
        status.setErrorMsg(getLongRegistryValue(ETL_ERROR_MESSAGE));

        return status;
    }

    private Date getRegistryDate(String key) {
        String date = SystemRegistryUtil.getRawString(key, null);
        // An absent or empty value yields null; this is how the failure time reads after
        // logSuccess has cleared it.
        if (StringUtil.isEmpty(date)) {
            return null;
        }

        try {
            // A stored value that does not match ETL_DATE_FORMAT becomes a RuntimeException naming
            // the key.
            return _sdf.parse(date);
        } catch (ParseException e) {
            throw new RuntimeException("Error parsing ETL Status fields from system_registry for key: " + key, e);
        }
    }

    private String getLongRegistryValue(String key) {
        SystemRegistryEntryManager mgr = SystemRegistryEntryManagerFactory.getInstance();
        SystemRegistryEntry registryEntry;
        try {
            // As in setLongString, a missing key is fatal here rather than read as null.
            registryEntry = mgr.getByKey(key);
            return registryEntry.getLongValue();
        } catch (KeyNotFoundException e) {
            LogServiceFactory.getInstance().logError("ETL Registry key not found: " + key, e);
            throw new RuntimeException(e);
        }
    }

}
