package blackboard.platform.tracking.util;

import blackboard.base.InitializationException;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.logging.Logger;
import blackboard.db.logging.StreamLogger;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseException;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Command-line style driver that runs sync and purge stored procedures against the main or stats
 * database of one virtual installation.
 */
public class PurgeAccumulatorUtil
{
public static final String     SYNC_STATS_COMMAND             = "sync-stats";
public static final String     PURGE_LIVE_COMMAND             = "purge-live";
public static final String     PURGE_STATS_COMMAND       = "purge-stats";

private static final LicenseComponent[] REQUIRED_LICENSE_COMPONENTS =
{ LicenseComponent.SYSTEM_REPORTING };

/**
 * Order is the execution order in syncStats; the CMS procedures always run after these.
 */
private static final String[] SYNC_STORED_PROCS = { "sync_activity_accumulator",
                                                    "sync_application",
                                                    "sync_course_main",
                                                    "sync_course_roles",
                                                    "sync_course_users",
                                                    "sync_data_source",
                                                    "sync_institution_roles",
                                                    "sync_navigation_item",
                                                    "sync_system_roles",
                                                    "sync_system_tracking",
                                                    "sync_users",
                                                    "sync_user_roles" };

private static final String[] SYNC_CMS_STORED_PROCS = {"sync_cms_file_access",
                                                       "sync_cms_file_operations",
                                                       "sync_cms_metadata_changes",
                                                       "sync_cms_perms_mods",
                                                       "sync_cms_comments"};

private PurgeAccumulatorUtil()
{
  // private constructor: don't instantiate this class
}

/**
 * Process the specified command
 *
 * @param targetCommand target command to execute
 * @param bbUid uid of the target virtual installation
 * @param beforeDate cutoff date for purging events from activity_accumulator.  This is only
 *        used when the command is "purge-stats".  This may be null if not needed by the command.
 * @param daysToKeep Specifies the number of days of data to keep in activity_accumulator.  This is only
 *        used during "purge-live" operations.
 * @throws PersistenceException
 * @throws InitializationException
 */
public static void processExecution(String targetCommand,
                                    String bbUid,
                                    String beforeDate,
                                    int daysToKeep)
                                    throws PersistenceException,
                                           InitializationException
{
  // Progress goes to standard output; the logger is closed even when the command throws.
  Logger log = new StreamLogger(System.out);

  try
  {
    processExecution(targetCommand, bbUid, beforeDate, daysToKeep, log);
  }
  finally
  {
    try
    {
      log.close();
    }
    catch (IOException e)
    {
      // A failure to close is only logged, so it never hides an exception from the command itself.
      LogServiceFactory.getInstance().logError("Couldn't close logger",
                                               e);
    }
  }
}

/**
 * Process the specified command
 *
 * @param targetCommand target command to execute
 * @param bbUid uid of the target virtual installation
 * @param beforeDate cutoff date for purging events from activity_accumulator.  This is only
 *        used when the command is "purge-stats".  This may be null if not needed by the command.
 * @param daysToKeep Specifies the number of days of data to keep in activity_accumulator.  This is only
 *        used during "purge-live" operations.
 * @param log Logger used to log progress
 * @throws PersistenceException
 * @throws InitializationException
 */
public static void processExecution(String targetCommand,
                                    String bbUid,
                                    String beforeDate,
                                    int daysToKeep,
                                    Logger log)
                                    throws PersistenceException, 
                                           InitializationException
{
  if (SYNC_STATS_COMMAND.equals(targetCommand))
  {
    syncStats(bbUid, log);
  }
  else if (PURGE_LIVE_COMMAND.equals(targetCommand))
  {
    purgeLiveAccumulator(bbUid, daysToKeep, log);
  }
  else if (PURGE_STATS_COMMAND.equals(targetCommand))
  {
    purgeStatsAccumulator(bbUid, beforeDate, log);
  }
  else
  {
    // Callers are expected to validate the command first; anything else here is treated as a
    // broken invariant.
    throw new InternalError("Argument check failed");
  }
}

/**
 * Sync the stats database with the current stats in the operational database
 *
 * @param bbUid
 * @param log
 * @throws PersistenceException
 */
private static void syncStats(String bbUid,
                              Logger log)
                              throws PersistenceException
{
  log.info("Beginning sync of stats database with main database...");
  
  List<String> procList = new ArrayList<String>();
  procList.addAll(Arrays.asList(SYNC_STORED_PROCS));
  procList.addAll(Arrays.asList(SYNC_CMS_STORED_PROCS));
  
  // Stops at the first failing procedure, leaving later ones unrun and earlier ones already
  // applied.
  for (String procName : procList) 
  {
    StoredProcedureQuery syncProc = new SyncProc(procName);
    log.info("Executing stored procedure " + procName);
    execStoredProc(bbUid, true, syncProc);
    log.info("Stored procedure " + procName + " executed successfully.");
  }

  log.info("Finished sync of stats database with main database.");
}

/**
 * Purge the live accumulator
 *
 * @param bbUid
 * @param daysToKeep Specifies the number of days of data to keep in activity_accumulator.
 * @param log
 * @throws PersistenceException
 * @throws InitializationException
 */
private static void purgeLiveAccumulator(String bbUid, 
                                         int daysToKeep, 
                                         Logger log)
                                         throws PersistenceException, 
                                                InitializationException
{
  log.info("Copying activity_accumulator data into system_tracking table " +
           "in the main database...");
  // Copies accumulator rows into system_tracking before the purge below deletes them; reversing
  // this order loses that data.
  execStoredProc(bbUid, false, new DailySystemTrackingProc());
  
  try 
  {
    // An unlicensed installation skips only the stats sync; the live purge still goes ahead.
    checkLicense(log);
    // The stats sync must also run before the purge so the stats database receives rows that are
    // about to be deleted.
    syncStats(bbUid, log);
  } 
  catch (LicenseException e) 
  {
    String msg = "This installation is not licensed to make changes to the stats database.";
    LogServiceFactory.getInstance().logInfo(msg, e); 
    log.info("Skipped sync with stats database");
  }
  
  log.info("Beginning purge of activity_accumulator table in main database...");

  StoredProcedureQuery purgeProc = new PurgeProc("purge_accumulator",
                                                 daysToKeep);
  log.info("Executing stored procedure purge_accumulator in main database.");
  execStoredProc(bbUid, false, purgeProc);

  log.info("Finished purge of activity_accumulator table in main database.");

  // Only purge statistics for the default instance
  if (StringUtil.isEqual(bbUid, BbDatabase.getDefaultInstanceName()))
  {
    // Statistics tables are shared, so only a run for the default instance purges them, and it
    // always targets the default instance.
    purgeLiveStatistics(daysToKeep, log);
  }
}

/**
 * @param daysToKeep
 * @param log
 * @throws PersistenceException
 */
private static void purgeLiveStatistics(final int daysToKeep,
                                        final Logger log)
                                        throws PersistenceException
{
  log.info("Beginning purge of statistics tables in main database...");

  StoredProcedureQuery purgeProc = new PurgeProc("purge_statistics",
                                                 daysToKeep);
  log.info("Executing stored procedure purge_statistics in main database.");

  execStoredProc(BbDatabase.getDefaultInstanceName(), false, purgeProc);

  log.info("Finished purge of statistics tables in main database.");
}

/**
 * Purge the stats accumulator
 *
 * @param bbUid
 * @param beforeDate the cutoff date to purge the stats accumulator
 * @param log
 * @throws PersistenceException
 */
private static void purgeStatsAccumulator(String bbUid,
                                          String beforeDate,
                                          Logger log)
                                          throws PersistenceException
{
  log.info("Beginning purge of activity_accumulator table in stats database...");

  StoredProcedureQuery purgeProc = new PurgeProc("purge_accumulator",
                                                 beforeDate);
  log.info("Executing stored procedure purge_accumulator in stats database.");

  execStoredProc(bbUid, true, purgeProc);

  log.info("Finished purge of activity_accumulator table in stats database.");

  // Only purge statistics for the default instance
  if (StringUtil.isEqual(bbUid, BbDatabase.getDefaultInstanceName()))
  {
    // As with the live purge, shared statistics are purged only when running for the default
    // instance.
    purgeStatsStatisticsAccumulator(beforeDate, log);
  }
}

/**
 * @param beforeDate
 * @param log
 * @throws PersistenceException
 */
private static void purgeStatsStatisticsAccumulator(final String beforeDate,
                                                    final Logger log)
                                                    throws PersistenceException
{
  log.info("Beginning purge of statistics tables in stats database...");

  StoredProcedureQuery purgeProc = new PurgeProc("purge_statistics",
                                                 beforeDate);
  log.info("Executing stored procedure purge_statistics in stats database.");

  execStoredProc(BbDatabase.getDefaultInstanceName(), true, purgeProc);

  log.info("Finished purge of statistics tables in stats database.");
}

/**
 * @param log
 * @throws InitializationException
 * @throws LicenseException
 */
private static void checkLicense(Logger log)
                                 throws InitializationException,
                                        LicenseException
{
  LicenseManager licenseMgr = null;

  try
  {
    // Any failure to obtain the manager becomes an InitializationException, unlike a failed
    // license assertion below.
    licenseMgr = LicenseManagerFactory.getInstance();
  }
  catch (Exception e)
  {
    throw new InitializationException(
                                      "Unable to load license for this installation.",
                                      e);
  }

  try
  {
    log.info("Checking license for required components...");
    
    int numComponents = REQUIRED_LICENSE_COMPONENTS.length;

    // Each required component must be licensed; the first missing one stops the check.
    for (int i = 0; i < numComponents; i++)
    {
      licenseMgr.assertIsLicensed(REQUIRED_LICENSE_COMPONENTS[i]);
    }
  }
  catch (Exception e)
  {
    // Any assertion failure, whatever its type, is reported as a LicenseException so callers can
    // skip the stats work.
    throw new LicenseException("This installation's "
                               + "license does not allow the requested operation.",
                               e);
  }
}

/**
 * Convenience method to perform all the leg work of setting context and producing
 * a database connection for us
 *
 * @param bbUid uid of the target virtual installation
 * @param stats if true, the stored procedure runs against the stats database;
 *        if false, against the main database
 * @param storedProc
 * @throws PersistenceException
 */
private static void execStoredProc(final String bbUid,
                                   final boolean stats,
                                   StoredProcedureQuery storedProc)
                                   throws PersistenceException
{
  ContextManager ctxMgr = null;
  VirtualInstallation vi = null;
  ConnectionManager connMgr = null;
  Connection conn = null;

  try
  {
    ctxMgr = ContextManagerFactory.getInstance();

    // The context is set to this installation before the database is resolved, and it is always
    // released in finally.
    vi = new VirtualInstallation();
    vi.setBbUid(bbUid);
    ctxMgr.setContext(vi);

    BbDatabase bbDb;
    
    if ( stats )
    	bbDb = BbDatabase.getStatisticsInstance( bbUid );
    else
    	bbDb = BbDatabase.getInstance( bbUid );

    // Without a database instance there is no connection manager to use
    if (null == bbDb)
    {
      // Wrapped below into a PersistenceException like every other failure in this method.
      throw new RuntimeException("Cannot proceed. Database instance is not available.");
    }

    connMgr = bbDb.getConnectionManager();
    conn = connMgr.getConnection();

    storedProc.run(conn);

  }
  catch (Exception e)
  {
    // Every failure, unchecked ones included, reaches the caller as a PersistenceException.
    throw new PersistenceException(e.getMessage(),
                                   e);
  }
  finally
  {
    if (connMgr != null)
    {
      // Releases only when a manager was obtained; conn may still be null if getConnection failed.
      connMgr.releaseConnection(conn);
    }

    if (ctxMgr != null)
    {
      ctxMgr.releaseContext();
    }
  }
}

/**
 * Stored procedure in the stats database that syncs the stats database with the main database
 */
private static class SyncProc
extends StoredProcedureQuery
{
  SyncProc(String procName)
  {
    super(procName);
  }

  /**
   * No parameters to bind.
   */
  @Override
  protected void marshallParams(CallableStatement stmt)
  {
    // Do nothing, no input params for this store proc
  }
}

/**
 * Stored procedure in the main database that copies
 * activity_accumulator data into the system_tracking table
 */
private static class DailySystemTrackingProc
extends StoredProcedureQuery
{
  public DailySystemTrackingProc()
  {
    super("daily_system_tracking");
  }

  @Override
  protected void marshallParams(CallableStatement stmt)
  {
    // Do nothing, no input params for this store proc
  }
}

/**
 * Purge stored procedure taking either a cutoff date or a number of days to keep
 */
private static class PurgeProc
extends StoredProcedureQuery
{
  /**
   * The two parameter names match the two constructors; each instance declares only one of them.
   */
  private static final String PARAM_1 = "before_date";
  private static final String[] PARAM_LIST_1 =
  { PARAM_1 };

  private static final String PARAM_2 = "days_to_keep";
  private static final String[] PARAM_LIST_2 =
  { PARAM_2 };
  
  private String _beforeDate = null;
  /**
   * -1 means no day count was given; 0 is a valid count.
   */
  private int _daysToKeep = -1;

  PurgeProc(String procedureName,
            String beforeDate)
  {
    super(procedureName,
          PARAM_LIST_1);
    _beforeDate = beforeDate;
  }
  
  PurgeProc(String procedureName,
          int daysToKeep)
  {
    super(procedureName,
          PARAM_LIST_2);
    _daysToKeep = daysToKeep;
  }

  @Override
  protected void marshallParams(CallableStatement stmt)
  throws SQLException
  {
    // A date takes precedence; a day count is used only when no date was given.
    if (_beforeDate != null)
    {
      stmt.setString(getColumnPosition(PARAM_1),
                   _beforeDate);
    }
    else if (_daysToKeep > -1)
      {
      // Example: daysToKeep 30 is bound as the long value 30.
      stmt.setLong(getColumnPosition(PARAM_2),
                   Integer.valueOf(_daysToKeep).longValue());
    }
    else
    {
      // Reached for a date constructor given null, or a negative day count, so the procedure is
      // never called without its argument.
      throw new SQLException("No valid parameters to marshall for this statement.");
    }
  }
}
}
